/*
 * Scans every file-system root the platform lists on a background thread, then saves the scan list
 * as a playlist. It then updates the scan dialog, stores the last-song settings and reports
 * completion to Config.
 */
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

final class RootScanThread extends Thread {
    private Config owner;
    private final boolean fast;

    RootScanThread(Config owner, boolean fast) {
        this.owner = owner; this.fast = fast;
    }
    public final void run() {
        if (!fast)  Config.scanListOf(owner).startRescan();

        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            String root = (String) roots.nextElement();
            Config.scanPath(owner, "file:///"+root, fast);
        }

        Config.scanListOf( owner ).setScanDone( true );
        if ( !fast )
            Config.scanListOf( owner ).endRescan();
        
        // Saving comes after setScanDone and, for full scans, endRescan, so the saved list is the
        // finished one.
        Playlist.save( Config.scanListOf( owner ) );
        Config.scanDialogOf( owner ).setText( LyricsReader.lines[110] );
        Config.scanDialogOf( owner ).setButtons( 1 );
        Settings.lastSong = Config.scanListOf( owner ).getPath();
        Settings.lastSongIndex = 0;
        Config.onScanFinished( owner );
        Config.scanDialogOf( owner ).fireEvent();
    }

}
