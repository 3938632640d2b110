/**
 * Scans each given path in order on a background thread, stopping early once Config reports the
 * scan stopped. A full scan, one where fast is false, brackets the work with startRescan and
 * endRescan on the owner's scan list. Afterwards it marks the list done, sets the scan dialog's
 * text and buttons, and stores the list's path as the last song at index 0. It then calls
 * onScanFinished and finally fires the dialog's event.
 */
final class PathScanThread extends Thread {
    private Config owner;
    private final boolean fast;
    private final String[] paths;

    PathScanThread(Config owner, boolean fast, String[] paths) {
        this.owner = owner; this.fast = fast; this.paths = paths;
    }
    public final void run() {
        if (!fast)  Config.scanListOf(owner).startRescan();

        for ( int i = 0; i < paths.length; i++ ) {
            Config.scanPath( owner, paths[i], fast );
            if ( Config.isScanStopped( owner ) )
                break;
        }

        Config.scanListOf( owner ).setScanDone( true );
        if ( !fast )
            Config.scanListOf( owner ).endRescan();

        Config.scanDialogOf( owner ).setText( LyricsReader.lines[110] );
        Config.scanDialogOf( owner ).setButtons( 1 );
        Settings.lastSong = Config.scanListOf( owner ).getPath();
        Settings.lastSongIndex = 0;
        Config.onScanFinished( owner );
        Config.scanDialogOf( owner ).fireEvent();
    }

}
