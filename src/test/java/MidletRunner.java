import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the TTPod MIDlet in MicroEmulator headless, in this JVM (as org.microemu.app.Headless does), with the
 * system class loader, so that a test sees the program's own singletons. user.home is a fresh folder, so the
 * file-system roots (user.home/.microemulator/filesystem/c, URL file:///c/) and the RecordStores are the test's.
 */
public final class MidletRunner {
    private static File home;

    /** Sets user.home to a fresh folder (once per JVM: MicroEmulator reads it once). */
    public static synchronized File freshHome() {
        // Only the first call picks a folder. Later calls return it, because MicroEmulator has
        // already read user.home.
        if (home == null) {
            try {
                home = Files.createTempDirectory("ttpod-home").toFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Both properties must be set before MicroEmulator or AWT read them. Headless mode
            // means no window is needed.
            System.setProperty("user.home", home.getAbsolutePath());
            System.setProperty("java.awt.headless", "true");
            // Both file-system roots must exist, c and e.
            new File(home, ".microemulator/filesystem/c").mkdirs();
            new File(home, ".microemulator/filesystem/e").mkdirs();
        }
        return home;
    }

    /** The folder of the file-system root "c", that the program reaches as file:///c/. */
    public static File fileRoot() {
        return new File(freshHome(), ".microemulator/filesystem/c");
    }

    /** Starts TTPod and waits until it has shown its first screen. */
    public static MidletRunner start() {
        freshHome();
        // A file RecordStore, the system class loader and the JSR-75 file system. The MIDlet then
        // shares this JVM's classes and statics with the tests.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "TTPod"});
        MidletRunner r = new MidletRunner();
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms, up to 20 s, until the MIDlet has put a Displayable on the screen.
        while (r.current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("TTPod showed nothing");
            }
            pause(50);
        }
        return r;
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Null until a MIDlet is running.
        return access == null ? null : access.getDisplayAccess();
    }

    /** The Displayable on the emulator's screen. */
    public Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases a key of the device (MicroEmulator's codes: -1..-5 arrows and fire, -6/-7 soft keys). */
    public void key(int keyCode) {
        display().keyPressed(keyCode);
        // The pauses give the emulator time to handle the press before the release, and the
        // release before the next key.
        pause(60);
        display().keyReleased(keyCode);
        pause(120);
    }

    /** Holds a key long enough to repeat, then releases it. */
    public void hold(int keyCode) {
        display().keyPressed(keyCode);
        pause(60);
        // Eight repeats 60 ms apart keep the key down about half a second.
        for (int i = 0; i < 8; i++) {
            display().keyRepeated(keyCode);
            pause(60);
        }
        display().keyReleased(keyCode);
        pause(120);
    }

    /** Ends the MIDlet as the phone would (destroyApp(true)). */
    public void stop() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The MIDlet is told to destroy itself first, then the emulator is notified that it ended.
        MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext());
    }

    /** Waits until the condition holds, at most ms milliseconds; returns whether it held. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition runs on the caller's thread and is checked before any sleep, so one that
        // already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller. The sleep may end early.
            Thread.currentThread().interrupt();
        }
    }
}
