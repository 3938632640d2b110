/*
 * Stand-in for the phone's audio player (MMAPI Player), which MicroEmulator 2.0.4 lacks. Made by this folder's
 * Manager for file:/// locators and for wav/mp3 streams. It keeps the MMAPI state machine (UNREALIZED 100,
 * REALIZED 200, PREFETCHED 300, STARTED 400, CLOSED 0), a media time that runs while started, the loop count and
 * the PlayerListener events (started, stopped, endOfMedia, volumeChanged, closed), posted in order on one thread.
 * The duration comes from the file: wav (and whatever else javax.sound.sampled reads) through AudioSystem, mp3
 * from its frames. The sound goes out through javax.sound.sampled where the machine has an audio line and
 * AudioSystem can decode the file (wav; mp3 only with an mp3 decoder installed); elsewhere the player runs silent
 * on the clock. -Dstandin.audio=off forces silence. Controls: VolumeControl and a JSR-234 EqualizerControl
 * (5 bands, levels and presets kept; the sound itself is not filtered).
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import org.microemu.MIDletBridge;

/**
 * Reads the whole media into a byte array at realize, takes its length in microseconds from
 * javax.sound.sampled or from a scan of MPEG frame headers, and refuses media whose length it
 * cannot find. Each start, each setMediaTime while started and each new loop spawns a daemon
 * worker thread and records it in the worker field; a worker exits once that field names another
 * thread or null, or once the state leaves STARTED, so stop, close and a fresh start retire older
 * workers without joining them. Media time while started is the stored time plus the wall-clock
 * time since the last spawn, capped at the duration, and end of media is declared from that clock
 * once the decoded audio, if any, has run out. Events of every player go into one static queue
 * drained by a single daemon dispatcher thread, which calls a snapshot of each player's listeners
 * and prints whatever a listener throws.
 */
final class FilePlayer implements Player, Runnable {
    private static final String VOLUME = "javax.microedition.media.control.VolumeControl";
    private static final String EQUALIZER = "javax.microedition.amms.control.audioeffect.EqualizerControl";

    private FileConnection file;
    private InputStream stream;
    private final String type;
    private byte[] data;
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private long mediaTime;
    private long startedAt;
    private int loopCount = 1;
    private int loopsDone;
    private Thread worker;
    private SourceDataLine line;
    private final Vector listeners = new Vector();
    private final Volume volume = new Volume();
    private final Equalizer equalizer = new Equalizer();

    FilePlayer(FileConnection file, InputStream stream, String type) {
        this.file = file;
        this.stream = stream;
        this.type = type;
    }

    static boolean handles(String type) {
        return type.equals("audio/mpeg") || type.equals("audio/mp3") || type.equals("audio/x-wav")
                || type.equals("audio/wav");
    }

    static String typeOf(String locator) {
        String l = locator.toLowerCase();
        if (l.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return l.endsWith(".wav") ? "audio/x-wav" : null;
    }

    // ---- state machine ----

    public synchronized void realize() throws MediaException {
        checkClosed();
        if (state >= REALIZED) {
            return;
        }
        try {
            InputStream in = stream != null ? stream : file.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            if (file != null) {
                in.close();
                file.close();
                file = null;
            }
            data = out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        duration = sampledDuration(data);
        if (duration <= 0 && type.indexOf("mp") >= 0) {
            duration = mp3Duration(data);
        }
        if (duration <= 0) {
            data = null;
            throw new MediaException("cannot read " + type);
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        checkClosed();
        if (state < REALIZED) {
            realize();
        }
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        checkClosed();
        if (state == STARTED) {
            return;
        }
        prefetch();
        if (mediaTime >= duration) {
            mediaTime = 0;
        }
        state = STARTED;
        play();
        post(PlayerListener.STARTED, new Long(mediaTime));
    }

    public synchronized void stop() throws MediaException {
        checkClosed();
        if (state != STARTED) {
            return;
        }
        mediaTime = clock();
        state = PREFETCHED;
        worker = null;
        post(PlayerListener.STOPPED, new Long(mediaTime));
    }

    public synchronized void deallocate() {
        checkClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) { }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        worker = null;
        data = null;
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) { }
            file = null;
        }
        post(PlayerListener.CLOSED, null);
        MIDletBridge.removeMediaPlayer(this);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        mediaTime = Math.max(0, Math.min(now, duration));
        if (state == STARTED) {
            play();
        }
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkClosed();
        return state == STARTED ? clock() : mediaTime;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkClosed();
        return state == UNREALIZED ? TIME_UNKNOWN : duration;
    }

    public synchronized String getContentType() {
        checkRealized();
        return type;
    }

    public synchronized void setLoopCount(int count) {
        checkClosed();
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        if (count == 0 || count < -1) {
            throw new IllegalArgumentException("loop count " + count);
        }
        loopCount = count;
        loopsDone = 0;
    }

    public void addPlayerListener(PlayerListener l) {
        checkClosed();
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        checkClosed();
        listeners.removeElement(l);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] { volume, equalizer };
    }

    public synchronized Control getControl(String name) {
        checkRealized();
        if (name == null) {
            throw new IllegalArgumentException();
        }
        if (name.indexOf('.') < 0) {
            name = "javax.microedition.media.control." + name;
        }
        return VOLUME.equals(name) ? (Control) volume : EQUALIZER.equals(name) ? equalizer : null;
    }

    private void checkClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private void checkRealized() {
        checkClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
    }

    // ---- playing ----

    private long clock() {
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
    }

    /** Starts a worker that plays from mediaTime; the one before it stops. */
    private void play() {
        startedAt = System.currentTimeMillis();
        worker = new Thread(this, "FilePlayer");
        worker.setDaemon(true);
        worker.start();
    }

    public void run() {
        Thread me = Thread.currentThread();
        AudioInputStream audio = null;
        SourceDataLine out = null;
        byte[] b = null;
        try {
            synchronized (this) {
                if (worker == me && !"off".equals(System.getProperty("standin.audio"))) {
                    audio = openAudio(data, mediaTime);
                    if (audio != null) {
                        out = AudioSystem.getSourceDataLine(audio.getFormat());
                        out.open(audio.getFormat());
                        line = out;
                        volume.apply();
                        out.start();
                        b = new byte[out.getBufferSize() / 4 + 1];
                    }
                }
            }
        } catch (Throwable e) {
            // no audio line or no decoder: silent, on the clock
            audio = null;
        }
        try {
            while (true) {
                synchronized (this) {
                    if (worker != me || state != STARTED) {
                        if (out != null) {
                            out.flush();
                        }
                        return;
                    }
                }
                int n = -1;
                if (audio != null && out != null) {
                    try {
                        n = audio.read(b, 0, b.length - b.length % audio.getFormat().getFrameSize());
                        if (n > 0) {
                            out.write(b, 0, n);
                        } else {
                            out.drain();
                        }
                    } catch (IOException e) {
                        n = -1;
                    }
                    if (n <= 0) {
                        audio = null;
                    }
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) { }
                }
                synchronized (this) {
                    if (worker == me && state == STARTED && audio == null && clock() >= duration) {
                        endOfMedia();
                        if (worker != me) {
                            return;
                        }
                    }
                }
            }
        } finally {
            if (out != null) {
                out.close();
                synchronized (this) {
                    if (line == out) {
                        line = null;
                    }
                }
            }
        }
    }

    private void endOfMedia() {
        mediaTime = duration;
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
        loopsDone++;
        if (loopCount == -1 || loopsDone < loopCount) {
            mediaTime = 0;
            play();
        } else {
            loopsDone = 0;
            state = PREFETCHED;
            worker = null;
        }
    }

    private static AudioInputStream openAudio(byte[] data, long from) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
        AudioFormat f = in.getFormat();
        if (f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && f.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16,
                    f.getChannels(), f.getChannels() * 2, f.getSampleRate(), false);
            in = AudioSystem.getAudioInputStream(pcm, in);
            f = pcm;
        }
        long skip = (long) (from / 1000000.0 * f.getFrameRate()) * f.getFrameSize();
        while (skip > 0) {
            long k = in.skip(skip);
            if (k <= 0) {
                break;
            }
            skip -= k;
        }
        return in;
    }

    /** Duration in microseconds as javax.sound.sampled reads it, or -1. */
    private static long sampledDuration(byte[] data) {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            long frames = in.getFrameLength();
            float rate = in.getFormat().getFrameRate();
            in.close();
            if (frames > 0 && rate > 0) {
                return (long) (frames * 1000000.0 / rate);
            }
        } catch (Throwable e) { }
        return -1;
    }

    /** Duration in microseconds of the MPEG audio frames, ID3 tags skipped, or -1. */
    static long mp3Duration(byte[] d) {
        int p = 0;
        int end = d.length;
        if (end > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            p = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f))
                    + ((d[5] & 0x10) != 0 ? 10 : 0);
        }
        if (end >= 128 && d[end - 128] == 'T' && d[end - 127] == 'A' && d[end - 126] == 'G') {
            end -= 128;
        }
        long samples = 0;
        int rate = 0;
        while (p + 4 <= end) {
            int h = (d[p] & 0xff) << 24 | (d[p + 1] & 0xff) << 16 | (d[p + 2] & 0xff) << 8 | (d[p + 3] & 0xff);
            int ver = (h >> 19) & 3, layer = (h >> 17) & 3, br = (h >> 12) & 15, sr = (h >> 10) & 3;
            if ((h & 0xffe00000) != 0xffe00000 || ver == 1 || layer == 0 || br == 0 || br == 15 || sr == 3) {
                p++;
                continue;
            }
            int r = new int[] { 44100, 48000, 32000 }[sr] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
            int kbps = BITRATES[ver == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][br];
            int pad = (h >> 9) & 1;
            int len = layer == 3 ? (12000 * kbps / r + pad) * 4
                    : (layer == 1 && ver != 3 ? 72000 : 144000) * kbps / r + pad;
            if (p + len > end) {
                break;
            }
            rate = rate == 0 ? r : rate;
            samples += layer == 3 ? 384 : (layer == 1 && ver != 3 ? 576 : 1152);
            p += len;
        }
        return rate == 0 ? -1 : samples * 1000000 / rate;
    }

    private static final int[][] BITRATES = {
        { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
        { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
        { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 }
    };

    // ---- events: one thread for all players, so that they arrive in order ----

    private static final Vector queue = new Vector();
    private static Thread dispatcher;

    private void post(String event, Object value) {
        synchronized (queue) {
            queue.addElement(new Object[] { this, event, value });
            if (dispatcher == null) {
                dispatcher = new Thread("PlayerListener events") {
                    public void run() {
                        dispatch();
                    }
                };
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
            queue.notifyAll();
        }
    }

    private static void dispatch() {
        while (true) {
            Object[] e;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                e = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            FilePlayer p = (FilePlayer) e[0];
            Object[] ls;
            synchronized (p.listeners) {
                ls = new Object[p.listeners.size()];
                p.listeners.copyInto(ls);
            }
            for (int i = 0; i < ls.length; i++) {
                try {
                    ((PlayerListener) ls[i]).playerUpdate(p, (String) e[1], e[2]);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    // ---- controls ----

    /** Volume 0..100 and mute, put on the audio line's gain when there is one. */
    final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                apply();
                post(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int l) {
            l = Math.max(0, Math.min(100, l));
            if (l != level) {
                level = l;
                apply();
                post(PlayerListener.VOLUME_CHANGED, this);
            }
            return level;
        }

        public int getLevel() {
            return level;
        }

        void apply() {
            SourceDataLine l = line;
            if (l == null) {
                return;
            }
            try {
                if (l.isControlSupported(BooleanControl.Type.MUTE)) {
                    ((BooleanControl) l.getControl(BooleanControl.Type.MUTE)).setValue(muted);
                }
                if (l.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    FloatControl g = (FloatControl) l.getControl(FloatControl.Type.MASTER_GAIN);
                    float db = level == 0 ? g.getMinimum() : (float) (20 * Math.log(level / 100.0) / Math.log(10));
                    g.setValue(Math.max(g.getMinimum(), Math.min(g.getMaximum(), db)));
                }
            } catch (Throwable e) { }
        }
    }

    /** JSR-234 equalizer: 5 bands from -12 to +12 dB (in millibels), presets by name; the levels are kept. */
    static final class Equalizer implements EqualizerControl {
        private static final String[] PRESETS = { "Обычный", "Поп", "Рок", "Джаз", "Классика", "Басы" };
        private static final int[][] LEVELS = {
            { 0, 0, 0, 0, 0 },
            { -100, 300, 500, 300, -100 },
            { 500, 300, -100, 300, 500 },
            { 400, 200, -200, 200, 400 },
            { 500, 300, -200, 400, 400 },
            { 800, 500, 0, 0, 0 }
        };
        private final int[] levels = new int[5];
        private boolean enabled = true;
        private String preset = PRESETS[0];

        public int getNumberOfBands() {
            return levels.length;
        }

        public int getMinBandLevel() {
            return -1200;
        }

        public int getMaxBandLevel() {
            return 1200;
        }

        public void setBandLevel(int level, int band) {
            if (band < 0 || band >= levels.length || level < getMinBandLevel() || level > getMaxBandLevel()) {
                throw new IllegalArgumentException("band " + band + " level " + level);
            }
            levels[band] = level;
            preset = null;
        }

        public int getBandLevel(int band) {
            if (band < 0 || band >= levels.length) {
                throw new IllegalArgumentException("band " + band);
            }
            return levels[band];
        }

        public void setEnabled(boolean enable) {
            enabled = enable;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setPreset(String name) {
            for (int i = 0; i < PRESETS.length; i++) {
                if (PRESETS[i].equals(name)) {
                    System.arraycopy(LEVELS[i], 0, levels, 0, levels.length);
                    preset = name;
                    return;
                }
            }
            throw new IllegalArgumentException("preset " + name);
        }

        public String getPreset() {
            return preset;
        }

        public String[] getPresetNames() {
            return (String[]) PRESETS.clone();
        }
    }
}
