/**
 * Delete marked files thread
 */
final class ImportThread extends Thread {

    /**
     * Carousel obj
     */
    private ListBoxControl owner;

    /**
     * Constructor
     * 
     * @param owner carousel instance
     */
    ImportThread(ListBoxControl owner) {
        // All list, playlist, path and dialog access below goes through static ListBoxControl
        // accessors that take this owner.
        this.owner = owner;
    }

    /**
     * Run dialog task
     */
    public final void run() {

        new MediaFileHandler();
        // single item selected
        LabeledImage item;

        String path;

        SongInfo info;

        // Set when at least one deleted path was also removed from the library; it triggers the
        // playlist flag and the play mode reapply at the end.
        boolean match = false;
        
        // delete all marked	
        if (owner.getMode() == 2) {
            // Item 0 is skipped; in playlist views list item i pairs with playlist entry i-1.
            for (int i = 1; i < owner.getItemCount(); i++) {
                item = owner.getItem(i);
                
                if ((item != null) && item.isSelected() && item.isHidden()) {
                    if (ListBoxControl.pathOf(owner).startsWith("file:///")) {
                        path = ListBoxControl.pathOf(owner) + item.getText();
                    } else {
                        if (ListBoxControl.playlistOf(owner) == null) {
                            continue;
                        }
                        info = ListBoxControl.playlistOf(owner).getItemAt(i-1);
                        if (info == null) {
                            continue;
                        }

                        path = info.fields[0];
                    }
                    // Progress goes through the dialog, so without one the whole batch stops.
                    if (ListBoxControl.dialogOf(owner) == null) {
                        break;
                    }
                    ListBoxControl.dialogOf(owner).setItems(new String[]{LyricsReader.lines[191], item.getText()});
                    ListBoxControl.dialogOf(owner).fireEvent();
                    // A failed deletion is skipped silently, leaving the item and its playlist
                    // entry in place.
                    if (!MediaFileHandler.deleteFile(path)) {
                        continue;
                    }
                    // Both the playlist entry and the list item are removed, so the i to i-1
                    // pairing still holds for later items.
                    if (!ListBoxControl.pathOf(owner).startsWith("file:///")) {
                        ListBoxControl.playlistOf(owner).removeAt(i-1);
                    }

                    owner.removeItem(item);

                    if (ListBoxControl.removeLibraryEntry(owner, path))
                        match = true;
                    
                    // Removal shifts the next item into slot i, so i is stepped back to visit it;
                    // removing item 3 makes the old item 4 the new item 3.
                    i--;
                }
            }
        } else {
            item = owner.getSelectedItem();
            // single mode
            if ((item != null) && item.isSelected()) {
                if (ListBoxControl.pathOf(owner).startsWith("file:///")) {
                    path = ListBoxControl.pathOf(owner) + item.getText();
                } else {
                    if (ListBoxControl.playlistOf(owner) == null) {
                        return;
                    }
                    // Single mode uses the same one-off pairing with the selected index.
                    info = ListBoxControl.playlistOf(owner).getItemAt(owner.getSelectedIndex() - 1);
                    if (info == null) {
                        return;
                    }

                    path = info.fields[0];
                }

                // Unlike batch mode, a failed single deletion shows a message and returns before
                // the mode is reset or the popup is hidden.
                if (!MediaFileHandler.deleteFile(path)) {
                    ListBoxControl.showMessage(owner, null, LyricsReader.lines[113], new String[] {LyricsReader.lines[195],
                            LyricsReader.lines[196]}, 2);                    
                    return;
                }
                if (!ListBoxControl.pathOf(owner).startsWith("file:///")) {
                    ListBoxControl.playlistOf(owner).removeAt(owner.getSelectedIndex() - 1);
                }

                owner.removeItem(item);
                match = ListBoxControl.removeLibraryEntry(owner, path);
            }
        }

        if (match) {
            Playlist playList = Config.getInstance().getPlaylist();

            if (playList != null) {
                playList.setModified(true);
            }
            Config.getInstance().apply(Settings.playMode);
        }
        
        // Both branches end here: mode back to 0, popup hidden, dialog cleared.
        owner.setMode(0);
        ((ViewPanel) ListBoxControl.parentOf(owner)).hidePopup(Settings.animations);

        ListBoxControl.clearDialog(owner, null);
    }
}
