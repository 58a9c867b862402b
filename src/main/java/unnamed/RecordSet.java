/*
 * Keeps one named group's participant records and a short history of message items, with a cursor
 * and mark into that history. Records are looked up by display name for role and mute state, and
 * by jid for insert-or-update and removal. getCount reads the live vector size only once joined is
 * set; before that it reports the separately kept recordCount, which removeRecord decrements.
 * History is capped at twenty items, and the cursor and mark are shifted so they stay on the same
 * items when the oldest one is dropped.
 */
package unnamed;

import java.util.Vector;

public final class RecordSet {
    public String name;
    public String text;
    public int level;
    public Vector records;
    public Vector history;
    public boolean joined;
    public int recordCount;
    public int cursor;
    public int mark;
    public boolean active;
    public String label = "";

    public RecordSet() {
        this.name = "";
        this.level = 0;
        this.records = new Vector();
        this.history = new Vector();
        this.text = "";
        this.cursor = 0;
        this.mark = 0;
        this.active = true;
    }

    public RecordSet(String name, int level, String label) {
        this.name = name;
        this.level = level;
        this.records = new Vector();
        this.history = new Vector();
        this.cursor = 0;
        this.mark = 0;
        this.active = true;
        this.text = "";
        this.label = label;
    }

    public final String getRole(String displayName) {
        // Returned unchanged when no record's display name matches.
        String value = "notadmin";
        Participant participant = null;
        int count = this.records.size();

        for (int index = 0; index < count; ++index) {
            participant = (Participant) this.records.elementAt(index);
            if (participant.getDisplayName().equals(displayName)) {
                // Only the first matching record is used; the break stops the scan.
                value = participant.role;
                break;
            }
        }

        return value;
    }

    public final void setMuted(String displayName, boolean muted) {
        Participant participant = null;
        int count = this.records.size();

        // No break here, so every record with this display name gets the same mute state.
        for (int index = 0; index < count; ++index) {
            participant = (Participant) this.records.elementAt(index);
            if (participant.getDisplayName().equals(displayName)) {
                participant.muted = muted;
            }
        }

    }

    /**
     * Insert-or-update keyed on jid: an existing record keeps its object and takes only the new
     * role, and the passed participant is discarded.
     */
    public final void putRecord(Participant participant) {
        int count = this.records.size();

        for (int index = 0; index < count; ++index) {
            if (this.getRecord(index).jid.equals(participant.jid)) {
                if (!this.getRecord(index).role.equals(participant.role)) {
                    this.getRecord(index).role = participant.role;
                }

                return;
            }
        }

        this.records.addElement(participant);
    }

    public final Participant getRecord(int index) {
        // Clamps out-of-range indices: -1 becomes the first record, and anything at or past the
        // end becomes the last.
        if (index == -1) {
            index = 0;
        }

        if (index >= this.records.size()) {
            index = this.records.size() - 1;
        }

        return (Participant) this.records.elementAt(index);
    }

    public final void removeRecordAt(int index) {
        this.records.removeElementAt(index);
    }

    public final void removeRecord(String jid) {
        // The bound comes from getCount, so before joining it follows recordCount rather than the
        // vector size; getRecord's clamping handles an index past the end.
        int count = this.getCount();

        try {
            for (int index = 0; index < count; ++index) {

                Participant record;
                if ((record = this.getRecord(index)).jid.equals(jid)) {
                    // Only the first record with this jid is removed, and recordCount is kept in
                    // step with it.
                    --this.recordCount;
                    this.records.removeElementAt(index);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int getCount() {
        return this.joined ? this.records.size() : this.recordCount;
    }

    public final void clearRecords() {
        this.records.removeAllElements();
        System.gc();
    }

    public final void addEvent(MessageItem item) {
        this.history.addElement(item);
        // Drops the oldest item past twenty. For example, with twenty items and cursor 5, adding
        // one removes index 0 and moves cursor to 4, so it still points at the same item.
        if (this.history.size() > 20) {
            this.history.removeElementAt(0);
            if (this.cursor > 0) {
                --this.cursor;
            }

            if (this.mark > 0) {
                --this.mark;
            }
        }

    }

    public final MessageItem getEvent(int index) {
        return (MessageItem) this.history.elementAt(index);
    }

    public final int getEventCount() {
        return this.history.size();
    }

    // Sorts the records in place by rank, moving the lowest and highest of each remaining range to its ends.
    public final Vector sortRecords() {
        // The two ends close in by one each pass, so a list of zero or one record is returned
        // untouched.
        int high = this.records.size() - 1;

        for (int low = 0; low < high; ++low, --high) {
            int minIndex = low;
            int maxIndex = low;

            for (int index = low + 1; index <= high; ++index) {
                Participant min = (Participant) this.records.elementAt(minIndex);
                Participant max = (Participant) this.records.elementAt(maxIndex);
                Participant candidate;
                // Only an exact -1 or 1 from compareRank counts; equal ranks leave the chosen
                // index as it is.
                if ((candidate = (Participant) this.records.elementAt(index)).compareRank(min) == -1) {
                    minIndex = index;
                }

                if (candidate.compareRank(max) == 1) {
                    maxIndex = index;
                }
            }

            Participant smallest = (Participant) this.records.elementAt(minIndex);
            this.records.setElementAt(this.records.elementAt(low), minIndex);
            this.records.setElementAt(smallest, low);
            // The smallest was just swapped into low, so if the largest started at low it now sits
            // at minIndex and must be taken from there.
            if (maxIndex == low) {
                Participant largest = (Participant) this.records.elementAt(minIndex);
                this.records.setElementAt(this.records.elementAt(high), minIndex);
                this.records.setElementAt(largest, high);
            } else {
                Participant largest = (Participant) this.records.elementAt(maxIndex);
                this.records.setElementAt(this.records.elementAt(high), maxIndex);
                this.records.setElementAt(largest, high);
            }
        }

        return this.records;
    }
}
