package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class PresenceIcons {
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

    public PresenceIcons() {
        final PresenceIcons presenceIcons = this;
        ImageResources.loadData();
        presenceIcons.defaultIcon = new Sprite(ImageResources.createImage(13), 16, 16);
        presenceIcons.chatIcons = new Sprite(ImageResources.createImage(9), 16, 16);
        presenceIcons.smallIcons = new Sprite(ImageResources.createImage(12), 8, 8);
        ImageResources.releaseData();
    }

    public final void paintStatus(final Contact statusEntry, final Graphics graphics, final int n, final int n2, final String s) {
        if (statusEntry != null) {
            final Sprite sprite;
            if ((sprite = StatusRegistry.getInstance().findSprite(statusEntry.statusKey)) != null) {
                sprite.setPosition(n, n2 + 5);
                sprite.paint(graphics);
                return;
            }
            int presence = statusEntry.presence;
            this.lastService = statusEntry.jid;
            if (!ImController.getInstance().imSession.wasConnected) {
                presence = 0;
            }
            final int n3 = presence & 0x1;
            if (presence == 0) {
                this.defaultIcon.setFrame(presence);
                this.defaultIcon.setPosition(n, n2 + 5);
                this.defaultIcon.paint(graphics);
                return;
            }
            if (this.lastService.indexOf("yahoo") != -1) {
                this.chatIcons.setFrame(0);
                this.chatIcons.setPosition(n, n2 + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(n, n2 + 5, graphics, presence);
                return;
            }
            if (this.lastService.indexOf("icq") != -1) {
                this.chatIcons.setFrame(3);
                this.chatIcons.setPosition(n, n2 + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(n, n2 + 5, graphics, presence);
                return;
            }
            if (this.lastService.indexOf("gmail") != -1) {
                this.chatIcons.setFrame(1);
                this.chatIcons.setPosition(n, n2 + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(n, n2 + 5, graphics, presence);
                return;
            }
            if (this.lastService.indexOf("hotmail") != -1) {
                this.chatIcons.setFrame(2);
                this.chatIcons.setFrame(n3 + 6);
                this.chatIcons.setPosition(n, n2 + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(n, n2 + 5, graphics, presence);
                return;
            }
            if (this.lastService.indexOf("aim") != -1) {
                this.chatIcons.setFrame(4);
                this.chatIcons.setPosition(n, n2 + 5);
                this.chatIcons.paint(graphics);
                this.paintBadge(n, n2 + 5, graphics, presence);
                return;
            }
            if (this.lastService.indexOf("textportal") != -1) {
                this.defaultIcon.setFrame(6);
                this.defaultIcon.setPosition(n, n2 + 5);
                this.defaultIcon.paint(graphics);
                return;
            }
            if (this.lastService.indexOf(s) != -1) {
                this.defaultIcon.setFrame(presence);
                this.defaultIcon.setPosition(n, n2 + 5);
                this.defaultIcon.paint(graphics);
                return;
            }
            this.chatIcons.setFrame(5);
            this.chatIcons.setPosition(n, n2 + 5);
            this.chatIcons.paint(graphics);
            this.paintBadge(n, n2 + 5, graphics, presence);
        }
    }

    private void paintBadge(final int n, final int n2, final Graphics graphics, final int frame) {
        if (frame >= 2) {
            this.smallIcons.setFrame(frame - 2);
            this.smallIcons.setPosition(n + 10, n2 + 8);
            this.smallIcons.paint(graphics);
        }
    }

    public final void paintIcon(final int n, final String s, final Graphics graphics, final int n2, final int n3) {
        final Sprite sprite;
        if ((sprite = StatusRegistry.getInstance().findSprite(s.toLowerCase())) != null) {
            sprite.setPosition(n2, n3 + 5);
            sprite.paint(graphics);
            return;
        }
        int frame = n;
        if (!ImController.getInstance().imSession.wasConnected) {
            frame = 0;
        }
        this.defaultIcon.setFrame(frame);
        this.defaultIcon.setPosition(n2, n3 + 5);
        this.defaultIcon.paint(graphics);
    }
}
