/*
 * Keeps the known emoticons and converts chat text between typed codes, numbered tags and drawn
 * sprites. addEntry files each Emoticon in three places: in entries, whose positions are the tag
 * numbers; in a Bucket per code; and, when it has a groupName, in an ItemList per group name.
 * selectEntry picks, for each code, which Bucket entry replaceWithTags uses, and sortNames
 * reorders the codes that replaceWithTags walks. replaceWithTags writes tags such as <S007},
 * expandTags turns tags back into codes, and drawText paints tags as sprites from ImageCache. One
 * shared instance is reached through getInstance, which is also how drawText finds the registry.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class EmoticonRegistry {
    /**
     * Created on the first getInstance call.
     */
    private static EmoticonRegistry instance;
    /**
     * Maps an emoticon code to the Bucket holding every added emoticon with that code.
     */
    public Hashtable groupsByName;
    /**
     * Maps a group name to the ItemList of that group's emoticons, with at most one emoticon per
     * code.
     */
    public Hashtable listsByKey;
    /**
     * Distinct codes in the order they were first added, until sortNames reorders them;
     * replaceWithTags walks this list.
     */
    private Vector names;
    /**
     * Every added emoticon; an emoticon's position here is the number written into its tag.
     */
    public Vector entries;

    public static EmoticonRegistry getInstance() {
        if (instance == null) instance = new EmoticonRegistry();
        return instance;
    }

    public EmoticonRegistry() {
        groupsByName = new Hashtable();
        listsByKey = new Hashtable();
        entries = new Vector();
        names = new Vector();
    }

    /**
     * Returns null for an index outside entries, or when ImageCache has no sprite for the
     * emoticon's image file; otherwise the sprite is set to the emoticon's frame.
     */
    public final Sprite createSprite(int indexOfEmoticon) {
        if (indexOfEmoticon >= entries.size() || indexOfEmoticon < 0) return null;
        Sprite sprite = null;
        Emoticon item = (Emoticon)entries.elementAt(indexOfEmoticon);
        String id = item.imageFile;
        int frame = item.getFrame();
        if ((sprite = ImageCache.getInstance().getSprite(id)) != null) sprite.setFrame(frame);
        return sprite;
    }

    /**
     * Adding a code that already exists in the same group updates the stored emoticon's image, row
     * and column and adds nothing. An emoticon without a groupName is always added, even if its
     * code is a repeat.
     */
    public final void addEntry(Emoticon smiley) {
        boolean added = true;
        Bucket group;
        if ((group = (Bucket)groupsByName.get(smiley.code)) == null) {
            group = new Bucket();
            groupsByName.put(smiley.code, group);
            names.addElement(smiley.code);
        }
        if (smiley.groupName != null) {
            ItemList list;
            if ((list = (ItemList)listsByKey.get(smiley.groupName)) == null) {
                list = new ItemList();
                listsByKey.put(smiley.groupName, list);
            }
            int size = list.items.size();
            for (int i = 0; i < size; i++) {
                Emoticon next = (Emoticon)list.items.elementAt(i);
                if (next.code.equals(smiley.code)) {
                    next.row = smiley.row;
                    next.imageFile = smiley.imageFile;
                    next.column = smiley.column;
                    // Row and column changed, so the frame is derived again.
                    next.updateFrame();
                    added = false;
                    break;
                }
            }
            if (added) list.items.addElement(smiley);
        }
        // Only new emoticons get a new tag number; an update keeps the number of the emoticon it
        // changed.
        if (added) {
            group.entries.addElement(smiley);
            entries.addElement(smiley);
        }
    }

    public final Bucket getGroup(String code) {
        return (Bucket)groupsByName.get(code);
    }

    /**
     * For each emoticon in the named group, points its code's Bucket level at the first Bucket
     * entry from that same group, so replaceWithTags then uses this group's images. An unknown
     * group name changes nothing, and codes the group lacks keep their current level.
     */
    public final void selectEntry(String groupName) {
        ItemList list;
        if ((list = (ItemList)listsByKey.get(groupName)) == null) return;
        int listSize = list.items.size();
        for (int i = 0; i < listSize; i++) {
            Emoticon emoticon = (Emoticon)list.items.elementAt(i);
            Bucket set;
            if ((set = (Bucket)groupsByName.get(emoticon.code)) == null) continue;
            int setSize = set.entries.size();
            for (int j = 0; j < setSize; j++) {
                Emoticon candidate = (Emoticon)set.entries.elementAt(j);
                // Matches by groupName only; the first match in the Bucket wins.
                if (emoticon.groupName.equals(candidate.groupName)) {
                    if (set.entries.size() != 0) set.level = j;
                    break;
                }
            }
        }
    }

    /**
     * Replaces every case-insensitive occurrence of each code in names with a tag holding the
     * entries index of the Bucket entry chosen by level, padded to three digits: index 7 gives "
     * <S007} " and index 42 gives " <S042} ". Codes are handled in names order, so text replaced
     * by an earlier code is no longer there when a later code is searched.
     */
    public final String replaceWithTags(String str) {
        int size = names.size();
        for (int n = 0; n < size; n++) {
            String stringToMatch = (String)names.elementAt(n);
            Bucket set;
            if ((set = (Bucket)groupsByName.get(stringToMatch)) == null) continue;
            Emoticon alias = (Emoticon)set.entries.elementAt(set.level);
            int index;
            // A chosen entry without a tag number leaves its code untouched.
            if ((index = entries.indexOf(alias)) == -1) continue;
            String replaceStr = "";
            if (index < 10) replaceStr = "00";
            else if (index < 100) replaceStr = "0";
            replaceStr += index;
            int matchIndex = str.toLowerCase().indexOf(stringToMatch.toLowerCase());
            while (matchIndex != -1) {
                int replaceLen = stringToMatch.length();
                // The tag is wrapped in spaces; expandTags trims them away again.
                str = str.substring(0, matchIndex) + " <S" + replaceStr + "} " + str.substring(matchIndex + replaceLen);
                matchIndex = matchIndex + 5 + 2; // continue searching behind the inserted tag
                matchIndex = str.toLowerCase().indexOf(stringToMatch.toLowerCase(), matchIndex);
            }
        }
        return str;
    }

    /**
     * Turns each tag back into its emoticon's code and trims the whitespace on both sides of the
     * tag, so "hi <S007} x" becomes "hi" + code + "x". After each replacement the search restarts
     * from the start of the text.
     */
    public final String expandTags(String text) {
        int startIndex = text.indexOf("<S");
        while (startIndex != -1) {
            int endIndex = text.indexOf("}", startIndex);
            if (endIndex == -1) break;
            // A '}' more than five characters past "<S" means this is not a tag of at most three
            // digits, so the search moves on to the next "<S".
            if (endIndex > startIndex + 5) {
                startIndex = text.indexOf("<S", startIndex + 2);
                continue;
            }
            String indexStr = text.substring(startIndex + 2, endIndex);
            int index = 0;
            try {
                index = Integer.parseInt(indexStr);
            } catch (Exception e) {
                index = 0;
            }
            if (index < 0 || index >= this.entries.size()) {
                // no such emoticon: the tag stays as it is
                startIndex = text.indexOf("<S", startIndex + 2);
                continue;
            }
            Emoticon smiley = (Emoticon)this.entries.elementAt(index);
            // Cuts out six characters from "<S", the length of a three-digit tag such as <S007}.
            text = text.substring(0, startIndex).trim() + smiley.code + text.substring(startIndex + 6).trim();
            startIndex = text.indexOf("<S");
        }
        return text;
    }

    /**
     * Draws one line of text at (left, top) and paints each tag as its emoticon's sprite. A tag
     * whose number does not parse, or that has no sprite, is drawn as its first five characters of
     * text. Each piece advances left by its own width plus one pixel, so the next piece starts
     * after it.
     */
    public static void drawText(String text, int left, int top, Graphics graphics) {
        int startIndex = text.indexOf("<S");
        while (startIndex != -1) {
            int endIndex = text.indexOf("}", startIndex);
            if (endIndex == -1) break;
            if (endIndex > startIndex + 5) {
                startIndex = text.indexOf("<S", startIndex + 2);
                continue;
            }
            String code = text.substring(startIndex + 2, endIndex);
            String before = text.substring(0, startIndex);
            graphics.drawString(before, left, top, Graphics.TOP | Graphics.LEFT);
            left += graphics.getFont().stringWidth(before) + 1;
            boolean drawPlain = false;
            try {
                int indexOfEmoticon = Integer.parseInt(code);
                Sprite sprite;
                if ((sprite = EmoticonRegistry.getInstance().createSprite(indexOfEmoticon)) != null) {
                    sprite.setPosition(left, top);
                    sprite.paint(graphics);
                    left += sprite.getWidth() + 1;
                } else {
                    drawPlain = true;
                }
            } catch (Exception e) {
                drawPlain = true;
            }
            if (drawPlain) {
                String tag;
                graphics.drawString(tag = text.substring(startIndex, startIndex + 5), left, top, Graphics.TOP | Graphics.LEFT);
                left += graphics.getFont().stringWidth(tag) + 1;
            }
            // Drawing continues with the text after the tag, so the search positions start again
            // at zero.
            text = text.substring(endIndex + 1);
            startIndex = text.indexOf("<S");
        }
        graphics.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each pass swaps the longest remaining name to begin and the shortest to end, then narrows
     * both ends by one, so longer codes move toward the front of names. On equal lengths the first
     * index found is kept.
     */
    public final void sortNames() {
        Vector vec = this.names;
        int end = vec.size() - 1;
        int begin = 0;
        while (begin < end) {
            String low = null;
            int longestIndex = begin;
            int shortestIndex = begin;
            int i = begin + 1;
            while (i <= end) {
                String longest = (String)vec.elementAt(longestIndex);
                String shortest = (String)vec.elementAt(shortestIndex);
                String candidate = (String)vec.elementAt(i);
                if (candidate.length() > longest.length()) {
                    longestIndex = i;
                }
                if (candidate.length() < shortest.length()) {
                    shortestIndex = i;
                }
                i++;
            }
            low = (String)vec.elementAt(longestIndex);
            vec.setElementAt(vec.elementAt(begin), longestIndex);
            vec.setElementAt(low, begin);
            int swapIndex;
            // If the shortest name was at begin, the first swap moved it to longestIndex.
            if (shortestIndex == begin) {
                swapIndex = longestIndex;
                low = (String)vec.elementAt(swapIndex);
                vec.setElementAt(vec.elementAt(end), swapIndex);
                vec.setElementAt(low, end);
            } else {
                swapIndex = shortestIndex;
                low = (String)vec.elementAt(swapIndex);
                vec.setElementAt(vec.elementAt(end), swapIndex);
                vec.setElementAt(low, end);
            }
            end--;
            begin++;
        }
    }
}
