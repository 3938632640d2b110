import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

final class RootScanThread extends Thread {
    private Config owner;
    private final boolean fast;

    RootScanThread(Config owner, boolean fast) {
        this.owner = owner; this.fast = fast;
    }
    public final void run() {
        if (!fast)  Config.getPlaylist(owner).startRescan();

        Enumeration _roots = FileSystemRegistry.listRoots();
        while (_roots.hasMoreElements()) {
            String r = (String) _roots.nextElement();
            Config.scanPath(owner, "file:///"+r, fast);
        }

        Config.getPlaylist( owner ).setScanDone( true );
        if ( !fast )
            Config.getPlaylist( owner ).endRescan();
        
        Playlist.save( Config.getPlaylist( owner ) );
        Config.getView( owner ).setText( LyricsReader.lines[110] );
        Config.getView( owner ).setButtons( 1 );
        Settings.lastSong = Config.getPlaylist( owner ).getPath();
        Settings.lastSongIndex = 0;
        Config.onScanFinished( owner );
        Config.getView( owner ).fireEvent();
    }

}
