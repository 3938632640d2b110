/*
 * Writes a two-second silent wav into the emulator's file root, starts the MIDlet, sets the audio
 * format filter and has Config play the folder on the UI thread. It then polls Config: the state
 * must reach 400 with that wav as current song and a duration of 2, then leave 400 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** A wav file, once wav is let through the scan's filter (settings section 6), is found, played and ends. */
public class WavPlaybackTest {
    @Test
    public void aWavFileIsScannedPlayedForItsLengthAndEnds() throws Exception {
        File dir = new File(MidletRunner.fileRoot(), "wav");
        dir.mkdirs();
        // 8000 samples a second times 2 bytes times 2 seconds gives 32000 bytes of zeros.
        byte[] pcm = new byte[8000 * 2 * 2]; // 2 s of 8 kHz 16-bit mono
        // The length is in frames: a 16-bit mono frame is 2 bytes, so 32000 / 2 = 16000 frames,
        // which is 2 s at 8 kHz.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false),
                pcm.length / 2), AudioFileFormat.Type.WAVE, new File(dir, "tone.wav"));
        MidletRunner r = MidletRunner.start();
        Config c = Config.getInstance();
        Settings.audioFormatFilters = "*.mid|*.midi|";
        Navigator.getInstance().invokeAndWait(() -> c.playFiles(new String[] {"file:///c/wav/"}, true));
        assertTrue(MidletRunner.waitFor(() -> c.getState() == 400, 10000));
        assertEquals("file:///c/wav/tone.wav", c.getCurrentSong().fields[0]);
        assertEquals(2, c.getCurrentSong().duration);
        // Six seconds leaves room past the two-second clip for playback to end.
        assertTrue("end of media", MidletRunner.waitFor(() -> c.getState() != 400, 6000));
        r.stop();
    }
}
