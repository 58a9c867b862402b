/*
 * Draws presence icons for contacts from three sprite sheets that the shared instance cuts from
 * bundled images once. A sprite registered for the status key takes priority. Otherwise the frame
 * depends on the presence value and on which service name appears in the contact's jid. Most
 * chat-service icons also get a small 8x8 badge when presence is 2 or more. When the session has
 * never connected, presence is treated as 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class PresenceIcons {
    /**
     * 16x16 frames indexed directly by the presence value.
     */
    public Sprite defaultIcon;
    private Sprite chatIcons;
    private Sprite smallIcons;
    private static PresenceIcons instance;
    private String lastService;

    public static PresenceIcons getInstance() {
        if (PresenceIcons.instance == null) {
            PresenceIcons.instance = new PresenceIcons();
        }
        return PresenceIcons.instance;
    }

    /**
     * The three createImage calls sit between loadData and releaseData, which bracket all reads
     * from the image resources.
     */
    public PresenceIcons() {
        ImageResources.loadData();
        this.defaultIcon = new Sprite(ImageResources.createImage(13), 16, 16);
        this.chatIcons = new Sprite(ImageResources.createImage(9), 16, 16);
        this.smallIcons = new Sprite(ImageResources.createImage(12), 8, 8);
        ImageResources.releaseData();
    }

    public final void paintStatus(final Contact contact, final Graphics graphics, final int x, final int y, final String domain) {
        if (contact != null) {
            final Sprite sprite;
            // A registered sprite is drawn as it is, with no presence check and no badge.
            if ((sprite = StatusRegistry.getInstance().findSprite(contact.statusKey)) != null) {
                sprite.setPosition(x, y + 5);
                sprite.paint(graphics);
                return;
            }
            int presence = contact.presence;
            this.lastService = contact.jid;
            if (!ImController.getInstance().imSession.wasConnected) {
                presence = 0;
            }
            final int presenceBit = presence & 0x1;
            // Presence 0, set directly or forced by a disconnected session, always draws frame 0
            // of the default sheet, whatever the service.
            if (presence == 0) {
                this.defaultIcon.setFrame(presence);
                this.defaultIcon.setPosition(x, y + 5);
                this.defaultIcon.paint(graphics);
                return;
            }
            // Services are matched by substring in this order, and the first hit wins. For
            // example, a jid containing both "yahoo" and "aim" gets the yahoo frame 0.
            if (this.lastService.indexOf("yahoo") != -1) {
                this.chatIcons.setFrame(0);
                this.chatIcons.setPosition(x, y + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(x, y + 5, graphics, presence);
                return;
            }
            if (this.lastService.indexOf("icq") != -1) {
                this.chatIcons.setFrame(3);
                this.chatIcons.setPosition(x, y + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(x, y + 5, graphics, presence);
                return;
            }
            if (this.lastService.indexOf("gmail") != -1) {
                this.chatIcons.setFrame(1);
                this.chatIcons.setPosition(x, y + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(x, y + 5, graphics, presence);
                return;
            }
            if (this.lastService.indexOf("hotmail") != -1) {
                this.chatIcons.setFrame(2);
                // This frame replaces the one just set, based on the presence parity. Presence 3
                // draws frame 7, and its badge uses frame 1.
                this.chatIcons.setFrame(presenceBit + 6);
                this.chatIcons.setPosition(x, y + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(x, y + 5, graphics, presence);
                return;
            }
            if (this.lastService.indexOf("aim") != -1) {
                this.chatIcons.setFrame(4);
                this.chatIcons.setPosition(x, y + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(x, y + 5, graphics, presence);
                return;
            }
            // Draws a fixed default-sheet frame with no badge, whatever the presence.
            if (this.lastService.indexOf("textportal") != -1) {
                this.defaultIcon.setFrame(6);
                this.defaultIcon.setPosition(x, y + 5);
                this.defaultIcon.paint(graphics);
                return;
            }
            // Contacts whose jid contains the caller's domain use the default sheet indexed by
            // presence, with no badge.
            if (this.lastService.indexOf(domain) != -1) {
                this.defaultIcon.setFrame(presence);
                this.defaultIcon.setPosition(x, y + 5);
                this.defaultIcon.paint(graphics);
                return;
            }
            // Any other service gets chat frame 5 plus the badge.
            this.chatIcons.setFrame(5);
            this.chatIcons.setPosition(x, y + 5);
            this.chatIcons.paint(graphics);
            this.paintBadge(x, y + 5, graphics, presence);
        }
    }

    /**
     * The badge frame is presence minus 2, so presence 4 draws badge frame 2, offset 10 right and
     * 8 down from the icon. Values below 2 draw nothing.
     */
    private void paintBadge(final int x, final int y, final Graphics graphics, final int frame) {
        if (frame >= 2) {
            this.smallIcons.setFrame(frame - 2);
            this.smallIcons.setPosition(x + 10, y + 8);
            this.smallIcons.paint(graphics);
        }
    }

    /**
     * Unlike paintStatus, this lowercases the key before the registry lookup and never picks a
     * service frame.
     */
    public final void paintIcon(final int presence, final String statusKey, final Graphics graphics, final int x, final int y) {
        final Sprite sprite;
        if ((sprite = StatusRegistry.getInstance().findSprite(statusKey.toLowerCase())) != null) {
            sprite.setPosition(x, y + 5);
            sprite.paint(graphics);
            return;
        }
        int frame = presence;
        if (!ImController.getInstance().imSession.wasConnected) {
            frame = 0;
        }
        this.defaultIcon.setFrame(frame);
        this.defaultIcon.setPosition(x, y + 5);
        this.defaultIcon.paint(graphics);
    }
}
