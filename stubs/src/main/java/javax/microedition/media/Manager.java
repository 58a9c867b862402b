/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135), whose createPlayer(String)
 * gives no player. It shadows the emulator's class, so target/classes must come before the MicroEmulator
 * jar on the class path. "capture://image" and "capture://video" give the stand-in camera
 * (standin.device.CameraPlayer); other locators (a file:// tone) are read through Connector and, like
 * createPlayer(InputStream, type), handed to MicroEmulator's own MIDI and sampled-audio players.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import org.microemu.MIDletBridge;

import standin.device.CameraPlayer;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://image") || locator.equals("capture://video")) {
            return new CameraPlayer();
        }
        String name = locator.toLowerCase();
        if (name.endsWith(".mid") || name.endsWith(".midi")) {
            return createPlayer(Connector.openInputStream(locator), "audio/midi");
        }
        if (name.endsWith(".wav")) {
            return createPlayer(Connector.openInputStream(locator), "audio/x-wav");
        }
        throw new MediaException("Unsupported locator " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }
}
