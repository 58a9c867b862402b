/*
 * Singleton that plays MIDI notification and splash tones through MIDP media players. The
 * constructor splits the stored "name|file" setting. playTone builds and prefetches one player on
 * demand and replays it by rewinding it, and setTone drops that player and saves a new preset
 * file. The static canPlay flag is cleared by a MediaException while building a player and blocks
 * both tones from then on.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * A Singleton class to handle all tone playback-related functions
 * This class reads the tone choice from the stored settings
 * playTone is the default notification tone-player, and playSplash is
 * the splash screen tone-player
 */
public final class ToneManager {
	
	private static ToneManager instance;
	public String fileName;
	private Player player;
	private String toneName = "preset";

	private VolumeControl volumeControl;
	private static boolean canPlay = true;
	private Player splashPlayer = null;
	
	private ToneManager() {
		// Text before the first '|' becomes toneName and the rest the file name; the default
		// yields "preset" and ybmsg.mid, and a stored value without '|' would throw.
		String defaultTone = RecordStoreCache.getInstance().readString("mainSettings", "defaultTone", "preset|ybmsg.mid");
		toneName = defaultTone.substring(0, defaultTone.indexOf("|"));
		fileName = defaultTone.substring(defaultTone.indexOf("|") + 1, defaultTone.length());
	}

	public static ToneManager getInstance() {
		if (instance == null) instance = new ToneManager();
		return instance;
	}
	
	public final void playSplash() {
		// The splash player is created only once, and a realize failure is ignored because start
		// is still tried in finally.
		if (splashPlayer == null) {
			InputStream playerInput = getClass().getResourceAsStream("/files/splash.mid");
	
			try {
				splashPlayer = Manager.createPlayer(playerInput, "audio/midi");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (MediaException me) {
				me.printStackTrace();
				canPlay = false;
			}
		}
		
		if (canPlay) {
			try {
				splashPlayer.realize();
			} catch (MediaException me) {
			} finally {
				try {
					splashPlayer.start();
				} catch (MediaException me) {
				}
			}
		}
	}
	
	public final void stopSplash() {
		try {
			if (splashPlayer != null) {
				splashPlayer.stop();
				// Dropping the player makes the next playSplash build a fresh one.
				splashPlayer = null;
			}
		}
		catch (MediaException me) {
			me.printStackTrace();
		}
	}

	// Use this method to play a tone
	// Volume is specified as a percentage (0-100)
	// Boolean switch is necessary to distinguish between preset and custom tone
	public final void playTone(int volume, boolean isCustom) {

		if (player == null) {
			try {
				if (isCustom) {
					// For a custom tone that is not "preset", toneName is used as the media
					// locator.
					if (toneName.equals("preset")) {
						player = Manager.createPlayer(getClass().getResourceAsStream("/files/" + fileName), "audio/midi");
					} else {
						player = Manager.createPlayer(toneName);
					}
				} else {
					player = Manager.createPlayer(getClass().getResourceAsStream("/files/" + fileName), "audio/midi");
				}
				player.prefetch();
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
			} catch (MediaException me) {
				me.printStackTrace();
				canPlay = false;
			}
			catch (IOException ioe) {
				// If the stream fails to load, a custom tone falls back to the bundled file by
				// recursing with isCustom false, and toneName reverts to "preset".
				player = null;
				if (isCustom && !toneName.equals("preset")) {
					playTone(volume, false);
				}
				toneName = "preset";
				ioe.printStackTrace();
			}
		}
		
		if (canPlay && player != null) {
			try {
				// Rewinding to 0 lets the cached player replay from the start; errors here are
				// ignored and start is still tried.
				volumeControl.setLevel(volume);
				player.setMediaTime(0);
			} catch (MediaException me) {
			} finally {
				try {
					player.start();
				} catch (MediaException me) {
				}
			}
		}
	}
	
	public final void setTone(String fileName) {
		if (fileName == null || fileName.equals("")) return;
	
		// Clearing player makes the next playTone build a player for the new file, and the setting
		// is saved in the same "preset|file" form the constructor reads.
		player = null;
		this.fileName = fileName;
		toneName = "preset";
		String pathName = "preset|" + fileName;

		RecordStoreCache.getInstance().writeRecord("mainSettings", "defaultTone", pathName.getBytes(), 'S');
	}
}
