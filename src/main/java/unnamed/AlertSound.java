/*
 * Plays a notification tone through one lazily built MMAPI Player. On first use, playAlert builds
 * and prefetches the player from either the stored custom tone locator or a bundled MIDI resource.
 * On every call it then rewinds the player, sets the volume and starts playback. setTone swaps the
 * locator and drops the player, so the next playAlert rebuilds it. A media failure while building
 * turns playback off for the rest of the process through a static flag.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AlertSound {
    public Player player;
    public VolumeControl volumeControl;
    private static boolean enabled = true;
    private static AlertSound instance;

    /**
     * Read once, when the singleton is built. The value "Default.mid" acts as a marker meaning the
     * bundled resource, not a real locator.
     */
    public String alertTone = SettingsStore.getInstance().getSetting("alertmsgtone", "Default.mid");

    private AlertSound() {
    }

    public static AlertSound getInstance() {
        if (instance == null)
            instance = new AlertSound();

        return instance;
    }

    public final void playAlert(int level, boolean playCustom) {
        if (player == null) {
            try {
                // The custom locator is used only when it is requested and differs from the
                // default marker; otherwise the bundled MIDI stream is played.
                if (playCustom && !alertTone.equals("Default.mid"))
                    player = Manager.createPlayer(alertTone);
                else
                    player = Manager.createPlayer(getClass()
                            .getResourceAsStream("/org/d3s/ybjava/ybnet/sound/files/ybmsg.mid"), "audio/midi");
                player.prefetch();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
            } catch (MediaException ex) {
                ex.printStackTrace();
                enabled = false;
            } catch (IOException ex) {
                // On an I/O failure the custom tone is given up: the call is retried with the
                // bundled tone, and both the field and the stored setting are reset to the default
                // marker.
                player = null;
                playAlert(level, false);
                alertTone = "Default.mid";
                SettingsStore.getInstance().put("alertmsgtone", "Default.mid");
                ex.printStackTrace();
            }
        }
        // enabled is static, so once a build fails it stays false for every later call.
        if (!enabled)
            return;
        try {
            // level goes straight to VolumeControl, which uses 0 to 100. Rewinding to time 0 makes
            // each alert play from its start. Failures here are ignored, and the finally block
            // still tries to start playback.
            volumeControl.setLevel(level);
            player.setMediaTime(0L);
        } catch (MediaException ex) {
        } finally {
            try {
                player.start();
            } catch (MediaException ex2) {
            }
        }
    }

    public final void setTone(String file) {
        // A null or empty name is ignored, which keeps both the current tone and the built player.
        if ((file != null) && (!file.equals(""))) {
            alertTone = file;
            player = null;
        }
    }
}
