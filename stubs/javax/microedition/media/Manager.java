/*
 * Stand-in for the phone's media engine (MMAPI Manager), which MicroEmulator 2.0.4 lacks: its own Manager lists
 * no content types and its createPlayer(String) returns null. Compiled into target/classes, this class comes
 * before MicroEmulator's on the class path, so it keeps all of that class's public members (PCTonePlayer calls
 * playTone). Players of files and of wav/mp3 streams are FilePlayer (stand-in); midi streams still go to
 * MicroEmulator's MidiAudioPlayer.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    /** The content types the stand-in player handles, as a phone lists them. */
    private static final String[] TYPES = { "audio/mpeg", "audio/mp3", "audio/x-wav", "audio/wav" };

    private static PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null || "file".equals(protocol)) {
            return (String[]) TYPES.clone();
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null || FilePlayer.handles(contentType)) {
            return new String[] { "file" };
        }
        return new String[0];
    }

    /** Opens a file:/// locator through the emulator's FileConnection. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        if (!locator.startsWith("file:")) {
            throw new MediaException("unsupported protocol: " + locator);
        }
        String type = FilePlayer.typeOf(locator);
        if (type == null) {
            throw new MediaException("unsupported content: " + locator);
        }
        FileConnection fc = (FileConnection) Connector.open(locator, Connector.READ);
        try {
            if (!fc.exists() || fc.isDirectory()) {
                throw new IOException("no such file: " + locator);
            }
        } catch (IOException e) {
            fc.close();
            throw e;
        }
        return register(new FilePlayer(fc, null, type));
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        if (type != null && FilePlayer.handles(type)) {
            return register(new FilePlayer(null, stream, type));
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        throw new MediaException("unsupported content: " + type);
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    private static Player register(Player p) {
        MIDletBridge.addMediaPlayer(p);
        return p;
    }
}
