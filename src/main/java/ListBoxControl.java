import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The control registers itself as its own change and callback listener while it is active, and it
 * also serves as the command listener for every LCDUI screen it opens, so most results arrive back
 * here.
 */
public final class ListBoxControl extends CarouselView
        implements ChangeListener, ConfigurableAnimation, Callback2,
        CommandListener, ItemCommandListener {
    
    /**
     * The scroll bar must be an ImageLayoutItem because applyConfig casts getScrollBar() back to
     * that type. The root rows are built now but get no images until applyConfig fills the images
     * array.
     */
    public ListBoxControl(String id) {
        setName(id);
        setScrollBar(new ImageLayoutItem());
        initRootItems();
    }
    
    public final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Only clears the dirty flag held by the superclass; no rows are rebuilt here.
     */
    public final void refreshIfDirty() {
        if (isDirty()) {
            super.clearDirty();
        }
    }
    
    public final void initRootItems() {
        rootItems = new LabeledImage[] {
            new LabeledImage("playlist:///", null, LyricsReader.lines[57]), //$NON-NLS-1$
            new LabeledImage("library:///", null, LyricsReader.lines[59]), //$NON-NLS-1$
            new LabeledImage("favourite:///", null, LyricsReader.lines[58]), //$NON-NLS-1$
            new LabeledImage("file:///", null, LyricsReader.lines[61]), //$NON-NLS-1$
            new LabeledImage("recenet:///", null, LyricsReader.lines[60]), //$NON-NLS-1$
            new LabeledImage("recomment:///", null, LyricsReader.lines[62]) //$NON-NLS-1$
        };
        
        // upItem has a null name but is recognised in onEvent by reference, before any name-based
        // branch, so its text is never appended to the path.
        upItem = new LabeledImage(null, null, LyricsReader.lines[4]);
        upItem.setLabel(LyricsReader.lines[210]);
        upItem.setSelected(false);
    }
    
    /**
     * Reads images filled by applyConfig; if it runs before that or after release, every root row
     * gets a null image.
     */
    public final void updateRootIcons() {
        for (int i = 0; i < rootItems.length; i++)
            rootItems[i].setImage(images[2]);
        
        upItem.setImage(images[10]);
    }
    
    public final FrameData getConfig() {
        return frameData;
    }
    
    public final void setConfig(FrameData config) {
        this.frameData = config;
    }
    
    /**
     * Copies skin settings from frameData onto this view and builds a separate FrameData for the
     * scroll bar. After that it applies the font, honours a pending path, shows the root when the
     * list is empty and registers with the container. Only the frameData part is skipped when
     * frameData is null; the icon update, navigation and registration steps run every time.
     */
    public final void applyConfig() {
        if (frameData != null) {
            FrameData config;
            Image image;
            Rect mapping;
            ImageLayoutItem item;
            
            // The new FrameData collects only the entries meant for the scroll bar. config.codes
            // is written without being allocated here, so the FrameData constructor must provide
            // it with at least four slots.
            config = new FrameData();
            // codesCopy row 0 holds the selected text colour and row 1 the selection colour and
            // gradient. Rows 2 to 5 go to the scroll bar's codes and rows 6 and 7 to its
            // codesCopy. Each length check lets a shorter skin array configure fewer slots.
            if (frameData.codesCopy != null && frameData.codesCopy[0] != null) {
                setSelectedTextColor(frameData.codesCopy[0][0]);
                if (frameData.codesCopy.length > 1 &&
                        frameData.codesCopy[1] != null) {
                    setSelectionColor(frameData.codesCopy[1][0]);
                    setSelectionGradient(frameData.codesCopy[1][1]);
                }
                
                if (frameData.codesCopy.length > 2)
                    config.codes[0] = frameData.codesCopy[2];
                
                if (frameData.codesCopy.length > 3)
                    config.codes[1] = frameData.codesCopy[3];
                
                if (frameData.codesCopy.length > 4)
                    config.codes[2] = frameData.codesCopy[4];
                
                if (frameData.codesCopy.length > 5)
                    config.codes[3] = frameData.codesCopy[5];
                
                
                // Two rows are always allocated, even when the skin supplies neither entry 6 nor
                // entry 7; missing rows stay null.
                config.codesCopy = new int[2][];
                if (frameData.codesCopy.length > 6)
                    config.codesCopy[0] = frameData.codesCopy[6];
                
                if (frameData.codesCopy.length > 7)
                    config.codesCopy[1] = frameData.codesCopy[7];
            }
            // Only the first flag is read; it decides whether the scroll bar is shown.
            if (frameData.flagsCopy != null)
                setScrollBarVisible(frameData.flagsCopy[0]);
            
            // groupsCopy entry 0 is the selection image, entries 1 to 3 are passed to the scroll
            // bar, and entry 4 is the icon strip that fills the images array.
            if (frameData.groupsCopy != null) {
                if (frameData.groupsCopy[0] != null)
                    setSelectionImage(frameData.groupsCopy[0].createImage());
                
                // Three slots are allocated whether or not the skin supplies entries 1 to 3.
                config.groupsCopy = new ImageProcessor[3];
                if (frameData.groupsCopy.length > 1 &&
                        frameData.groupsCopy[1] != null) {
                    config.groupsCopy[0] = frameData.groupsCopy[1];
                }
                if (frameData.groupsCopy.length > 2 &&
                        frameData.groupsCopy[2] != null) {
                    config.groupsCopy[1] = frameData.groupsCopy[2];
                }
                if (frameData.groupsCopy.length > 3 &&
                        frameData.groupsCopy[3] != null) {
                    config.groupsCopy[2] = frameData.groupsCopy[3];
                }
                
                if (frameData.groupsCopy.length > 4 &&
                        frameData.groupsCopy[4] != null) {
                    // The strip is cut into images.length frames of equal width, taken from the
                    // mask rectangle when one is given and from the whole image otherwise.
                    if ((image = frameData.groupsCopy[4].createImage()) !=
                            null) {
                        int x;
                        int y;
                        int frameWidth;
                        int frameHeight;
                        
                        if ((mapping = frameData.groupsCopy[4].getMask())
                                != null) {
                            // Integer division drops any remainder: a 290-pixel strip split into
                            // 14 frames gives frames 20 pixels wide, and the last 10 pixels are
                            // never used.
                            frameWidth = mapping.getWidth() / images.length;
                            frameHeight = mapping.getHeight();
                            x = mapping.getX();
                            y = mapping.getY();
                        } else {
                            frameWidth = image.getWidth() / images.length;
                            frameHeight = image.getHeight();
                            x = 0;
                            y = 0;
                        }
                        
                        // the strip holds one frame per entry of images
                        for (int i = 0; i < images.length; i++)
                            images[i] = Image.createImage(image,
                                    x + i * frameWidth, y, frameWidth,
                                    frameHeight, 0);
                        
                        // Frames 0 and 1 also serve as the two selector images, so the strip's
                        // first two frames play a double role.
                        setAltSelectorImage(images[0]);
                        setSelectorImage(images[1]);
                    }
                }
            }
            // countsCopy must hold at least nine entries. Entry 0 is the item gap, entries 1 to 4
            // are copied to the scroll bar, and entries 5 to 8 set scroll direction, repeat delay,
            // scroll speed and hold delay.
            if (frameData.countsCopy != null) {
                setItemGap(frameData.countsCopy[0]);
                
                config.countsCopy = new int[4];
                for (int i = 0; i < 4; i++) {
                    config.countsCopy[i] =
                            frameData.countsCopy[i + 1];
                }
                
                setScrollDirection(frameData.countsCopy[5]);
                setRepeatDelay(frameData.countsCopy[6]);
                setScrollSpeed(frameData.countsCopy[7]);
                setHoldDelay(frameData.countsCopy[8]);
            }
            
            // The scroll bar receives its own config and then applies it. applyAttributes runs
            // before applyConfig, so the attributes are in place when the item configures itself.
            item = (ImageLayoutItem)getScrollBar();
            item.setSource(config);
            SkinLoader.applyAttributes(config, item);
            item.applyConfig();
            
            // Bits 16 to 19 of Settings.listFont select the source. For listFont 0x10023 the
            // nibble is 1, so setFontCode keeps the low byte 0x23 and sets the font. Any other
            // nibble takes the skin's type as fontCode without calling setFont.
            if (((Settings.listFont >> 16) & 0xF) == 1) {
                setFontCode(Settings.listFont);
            } else {
                fontCode = frameData.type;
            }
        }
        updateRootIcons();
        
        // A pending path is used once and cleared. navigateTo(null) only runs when it differs from
        // the path already shown.
        if (pendingPath != null && !pendingPath.equals(currentPath)) {
            currentPath = pendingPath;
            pendingPath = null;
            navigateTo(null);
        }
        
        // An empty list, for example on the first configuration, falls back to the root rows.
        if (getItemCount() == 0) {
            showRoot();
        }
        
        LayerGroup container;
        // The container must already exist; otherwise configuration stops with an exception after
        // everything above has been applied.
        if ((container = getContainer2()) == null) {
            throw new IllegalArgumentException(
                    "This method cannot be called before the Text is fully initialized"); //$NON-NLS-1$
        }
        container.addListener((Widget) this);
    }
    
    /**
     * Drops every icon frame and the icon. Until applyConfig runs again, updateRootIcons and the
     * row builders place null images.
     */
    public final void release() {
        setIcon(null);
        
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        
        clearDragStart();
    }
    
    /**
     * Pairs with onDeactivate; the casts pick which addListener overload receives this control.
     */
    protected final void onActivate() {
        addListener((Callback2)this);
        addListener((ChangeListener)this);
    }
    
    protected final void onDeactivate() {
        removeListener((Callback2)this);
        removeListener((ChangeListener)this);
    }
    
    /**
     * Dispatches on the event's value type: a LabeledImage is a row being opened, a MenuItem is a
     * menu pick, and a ListDialog is a button on the popup opened by showWait.
     */
    public final void onEvent(PixelBuffer event) {
        LabeledImage label;
        Widget widget;
        
        String name;
        int lastSep,
        index;
        
        if (event.getValue() instanceof LabeledImage) {
            label = (LabeledImage)event.getValue();
            if (label == null || label == upItem) {
                lastSep = currentPath.lastIndexOf('/',
                        currentPath.length() - 2) + 1;
                
                if (currentPath.endsWith(":///")) { //$NON-NLS-1$
                    name = currentPath;
                } else {
                    name = currentPath.substring(lastSep);
                }
                currentPath = currentPath.substring(0, lastSep);
                // Going up always leaves multi-select mode, and direction 1 sets the side the
                // slide animation enters from.
                setMode(0);
                direction = 1;
                navigateTo(name);
            } else if (getMode() == 0) {
                // Rows with a null name, such as folders, files and songs, append their own text,
                // for example "Music/" or a song title. A title without a trailing slash makes
                // navigateTo treat the path as a leaf.
                if (label.getName() == null) {
                    currentPath += label.getText();
                } else if (label.getName() == "PN") { //$NON-NLS-1$
                    currentPath += "|" + //$NON-NLS-1$
                            indexOf(label) + "/"; //$NON-NLS-1$
                } else if (label.getName() == "CN") { //$NON-NLS-1$
                    currentPath += "|" + //$NON-NLS-1$
                            indexOf(label);
                } else if (label.getName() == "PI") { //$NON-NLS-1$
                    currentPath += "|" + //$NON-NLS-1$
                            label.getText() + "/"; //$NON-NLS-1$
                } else {
                    currentPath += label.getName();
                }
                // Going down slides the other way from going up; id null means no row is
                // reselected by name.
                direction = -1;
                navigateTo(null);
            }
        } else if (event.getValue() instanceof MenuItem) {
            MenuItem menu;
            menu = (MenuItem)event.getValue();
            
            // Menu entries are recognised by reference against the MenuFactory.items table. This
            // entry behaves exactly like choosing the up row.
            if (menu == MenuFactory.items[48]) {
                onEvent(new PixelBuffer(upItem));
            } else if (menu == MenuFactory.items[64]) {
                // Toggles the hidden flag of the selected row and enters mode 2. In mode 2, rows
                // whose isSelected and isHidden flags are both set are the ones the bulk actions
                // later act on.
                widget = getSelectedItem();
                if (widget != null && widget.isSelected()) {
                    widget.setHidden(!widget.isHidden());
                    setMode(2);
                }
            } else if (menu == MenuFactory.items[65]) {
                // Sets the hidden flag on every row that reports isSelected; the next entry
                // inverts the flag instead.
                for (Enumeration en = getItems(); en.hasMoreElements(); ) {
                    widget = (LabeledImage)en.nextElement();
                    if (widget != null && widget.isSelected()) {
                        widget.setHidden(true);
                    }
                }
                setMode(2);
            } else if (menu == MenuFactory.items[66]) {
                for (Enumeration en = getItems(); en.hasMoreElements(); ) {
                    widget = (LabeledImage)en.nextElement();
                    if (widget != null && widget.isSelected()) {
                        widget.setHidden(!widget.isHidden());
                    }
                }
                setMode(2);
            } else if (menu == MenuFactory.items[95]) {
                // Only inside a ViewPanel: a "GL" popup is shown and ReleaseThread does the work
                // with this control.
                if (getParent() instanceof ViewPanel) {
                    showWait("GL", //$NON-NLS-1$
                            LyricsReader.lines[112],
                            new String[] {LyricsReader.lines[190]},
                            0);
                    
                    (new ReleaseThread(this)).start();
                }
            } else if (menu == MenuFactory.items[53]) {
                applyToSelection(false);
            } else if (menu == MenuFactory.items[54]) {
                applyToSelection(true);
            } else if (menu == MenuFactory.items[49]) {
                // The rename box is recognised later by its title reference. A trailing "/" is
                // removed so the user edits only the name, and commandAction adds it back for
                // folders.
                TextBox box;
                
                box = new TextBox(LyricsReader.lines[69],
                        null,
                        128, TextField.ANY);
                box.addCommand(new Command(LyricsReader.lines[1],
                        Command.OK, 0));
                box.addCommand(new Command(LyricsReader.lines[3],
                        Command.CANCEL, 3));
                
                if ((name = getSelectedItem().getText()) != null &&
                        name.endsWith("/")) { //$NON-NLS-1$
                    name = name.substring(0, name.length() - 1);
                }
                
                box.setString(name);
                box.setCommandListener(this);
                Navigator.getInstance().show(box);
            } else if (menu == MenuFactory.items[56]) {
                Form form;
                TextField field;
                StringItem text;
                String type;
                int sep;
                
                // Row index minus one gives the song, since row 0 is upItem. Tags are read here
                // only if they were not read before.
                editedSong = currentPlaylist.getItemAt(
                        getSelectedIndex() - 1);
                if (!editedSong.tagsRead)
                    ProgressSource.readTags(editedSong, Settings.readId3v1, false);
                
                // The first four form items must stay the TextFields for fields 2 to 5:
                // commandAction reads form.get(0) to get(3), and the genre list writes into
                // get(3).
                form = new Form(LyricsReader.lines[76]);
                type = editedSong.fields[1].toLowerCase();
                field = new TextField(LyricsReader.lines[81],
                        editedSong.fields[2], 255, TextField.ANY);
                field.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(field);
                
                field = new TextField(LyricsReader.lines[66],
                        editedSong.fields[3], 255, TextField.ANY);
                field.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(field);
                
                field = new TextField(LyricsReader.lines[65],
                        editedSong.fields[4], 255, TextField.ANY);
                field.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(field);
                
                field = new TextField(LyricsReader.lines[67],
                        editedSong.fields[5], 255, TextField.ANY);
                // The fourth field's default command opens the genre list through the Item
                // commandAction; editForm remembers the form so that list can return to it.
                field.setDefaultCommand(new Command(
                        LyricsReader.lines[171],
                        Command.HELP, 0));
                field.setItemCommandListener(this);
                editForm = form;
                field.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(field);
                
                // The bitrate, sample rate and channel mode rows are only added when the
                // lower-cased fields[1] ends with ".mp3" or ".wma".
                if (type.endsWith(".mp3") || type.endsWith(".wma")) { //$NON-NLS-1$ //$NON-NLS-2$
                    text = new StringItem(LyricsReader.lines[197],
                            String.valueOf(editedSong.bitrate));
                    text.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    form.append(text);
                    
                    text = new StringItem(LyricsReader.lines[198],
                            String.valueOf(editedSong.sampleRate));
                    text.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    form.append(text);
                    
                    text = new StringItem(LyricsReader.lines[199],
                            ProgressSource.modeNames[editedSong.channelMode]);
                    text.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    form.append(text);
                }
                
                form.addCommand(new Command(LyricsReader.lines[1],
                        Command.OK, 0));
                
                text = new StringItem(LyricsReader.lines[83],
                        editedSong.fields[1]);
                text.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(text);
                
                name = editedSong.fields[0];
                
                // skip the "file:///" prefix of the song url
                if ((sep = name.lastIndexOf('/') + 1) > 8) {
                    text = new StringItem(LyricsReader.lines[64],
                            sanitizePath(name.substring(8, sep)));
                    
                    text.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    form.append(text);
                }
                
                text = new StringItem(LyricsReader.lines[118],
                        StringUtil.formatDuration(editedSong.duration));
                
                text.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(text);
                
                form.addCommand(new Command(LyricsReader.lines[3],
                        Command.CANCEL, 0));
                form.setCommandListener(this);
                
                Navigator.getInstance().show(form);
            } else if (menu == MenuFactory.items[55]) {
                // Entry 0 of this list asks for a new playlist name. The other entries are the
                // .m3u files in the favourite folder, shown without their extension. If listing
                // fails the error is ignored and only entry 0 is offered.
                List list;
                Enumeration store;
                
                list = new List(new String(new StringBuffer(String.valueOf(LyricsReader.lines[163])).append("")), //$NON-NLS-1$
                        List.IMPLICIT);
                list.append(LyricsReader.lines[63], null);
                store = null;
                
                try {
                    FileConnection conn;
                    conn = (FileConnection)Connector
                            .open(new StringBuffer(String.valueOf(Settings.storagePath))
                            .append("favorite/").toString(), Connector.READ); //$NON-NLS-1$
                    store = conn.list();
                    conn.close();
                } catch (Exception ex) {}
                
                if (store != null) {
                    String type = ".m3u";   //$NON-NLS-1$
                    
                    for (; store.hasMoreElements(); ) {
                        String url;
                        if ((url = (String)store.nextElement())
                        .toLowerCase().endsWith(type)) {
                            list.append(
                                    url.substring(0, url.lastIndexOf('.')),
                                    images[7]);
                        }
                    }
                }
                list.addCommand(new Command(LyricsReader.lines[1],
                        Command.OK, 0));
                list.addCommand(new Command(LyricsReader.lines[3],
                        Command.CANCEL, 3));
                list.setCommandListener(this);
                
                Navigator.getInstance().show(list);
            } else if (menu == MenuFactory.items[67]) {
                setMode(0);
            } else if (menu == MenuFactory.items[100] ||
                    menu == MenuFactory.items[101]) {
                // In favourites, removal happens at once. Elsewhere a "DC" popup with button set 3
                // asks first, and its confirm result in this method starts ImportThread.
                if (currentPath.startsWith("favourite:///")) { //$NON-NLS-1$
                    removeSelected();
                } else if (getParent() instanceof ViewPanel) {
                    showWait("DC", //$NON-NLS-1$
                            LyricsReader.lines[112],
                            new String[] {
                        LyricsReader.lines[200],
                        LyricsReader.lines[201] + "?"}, //$NON-NLS-1$
                        3);
                }
            } else if (menu == MenuFactory.items[99]) {
                removeSelected();
            } else if (menu == MenuFactory.items[58] ||
                    menu == MenuFactory.items[86]) {
                // Both entries share one worker; TaskThread receives 0 for the first entry and 1
                // for the second.
                index = menu == MenuFactory.items[58]
                    ? 0 : 1;
                if (getParent() instanceof ViewPanel) {
                    showWait("D", //$NON-NLS-1$
                            LyricsReader.lines[112],
                            new String[] {LyricsReader.lines[191]},
                            2);
                    
                    (new TaskThread(this, index)).start();
                }
            } else if (menu == MenuFactory.items[59]) {
                // Moves the selected song up; row 1 is the first song, so it must be above 1. The
                // post-decrement passes the old and new row: with row 5 selected, swapChildren(5,
                // 4) runs, then the playlist swaps songs 4 and 3, and row 4 is selected. The
                // playlist is only swapped if the view swap succeeded.
                if ((index = getSelectedIndex()) > 1 &&
                        swapChildren(index--, index) &&
                        currentPlaylist.swap(index, index - 1)) {
                    currentPlaylist.setModified(true);
                    selectAndScroll(index);
                    fireEvent();
                }
            } else if (menu == MenuFactory.items[60]) {
                // Moves down: row 5 gives swapChildren(5, 6), a playlist swap of songs 4 and 5,
                // and selection of row 6. selectionChanged disables this entry on the last row.
                if ((index = getSelectedIndex()) > 0 &&
                        swapChildren(index, index + 1) &&
                        currentPlaylist.swap(index - 1, index)) {
                    currentPlaylist.setModified(true);
                    selectAndScroll(index + 1);
                    fireEvent();
                }
            } else if (menu == MenuFactory.items[52]) {
                showSearchBox();
            } else if (menu.getParentId() == MenuFactory.items[50].getId()) {
                SongInfo song;
                
                if (menu == MenuFactory.items[63]) {
                    currentPlaylist.setSortOrder(1);
                } else if (menu == MenuFactory.items[62]) {
                    currentPlaylist.setSortOrder(3);
                } else if (menu == MenuFactory.items[61]) {
                    currentPlaylist.setSortOrder(2);
                } else {
                    currentPlaylist.setSortOrder(255);
                }
                song = currentPlaylist.getItemAt(getSelectedIndex() - 1);
                currentPlaylist.sort();
                index = currentPlaylist.indexOf(song);
                
                // The rows are rebuilt from scratch with upItem first, keeping row n + 1 for song
                // n.
                resetItems();
                addItem(upItem);
                loadPlaylistItems(currentPlaylist);
                
                if (index >= 0)
                    selectAndScroll(index + 1);
                
                resetTextScroll();
                currentPlaylist.setModified(true);
                fireEvent();
            }
        } else if (event.getValue() instanceof ListDialog) {
            ListDialog dlg;
            dlg = (ListDialog)event.getValue();
            
            // Result 1 is confirm. A "DC" popup turns into the "D" progress popup and starts
            // ImportThread. A "DL" popup switches to button set 2, shows a fixed wait message and
            // starts ReloadTask.
            if (dlg.getResult() == 1) {
                if (dlg.getName() == "DC") { //$NON-NLS-1$
                    dlg.setName("D"); //$NON-NLS-1$
                    dlg.setItems(new String[] {LyricsReader.lines[191]});
                    dlg.setButtons(2);
                    
                    (new ImportThread(this)).start();
                } else if (dlg.getName() == "DL") { //$NON-NLS-1$
                    dialog.setButtons(2);
                    dialog.setMessage(
                            "Список обновляется каждый день, пожалуйста, подождите..."); //$NON-NLS-1$
                    
                    (new ReloadTask(this)).start();
                }
            } else if (dlg.getResult() == 2) {
                dialog = null;
                if (getParent() instanceof ViewPanel) {
                    ((ViewPanel)getParent()).hidePopup(Settings.animations);
                }
            }
        }
    }
    
    /**
     * The command priority doubles as the search direction: selectMatching searches forward for
     * priorities 0 and 1 and backward for 2. The cancel command is ignored, and the previous
     * search text is offered again.
     */
    public final void showSearchBox() {
        TextBox box;
        
        box = new TextBox(LyricsReader.lines[72],
                null,
                128, TextField.ANY);
        
        if (searchText != null)
            box.setString(searchText);
        
        box.addCommand(new Command(LyricsReader.lines[1], Command.OK, 0));
        box.addCommand(new Command(LyricsReader.lines[156], Command.SCREEN, 1));
        
        box.addCommand(new Command(LyricsReader.lines[155], Command.SCREEN, 2));
        box.addCommand(new Command(LyricsReader.lines[3], Command.CANCEL, 3));
        box.setCommandListener(this);
        Navigator.getInstance().show(box);
    }
    
    /**
     * In mode 2 every marked row is played, and mode returns to 0. Otherwise only the selected row
     * is played. Each path is currentPath plus the row text, and with no selected row a null array
     * reaches playFiles.
     */
    private void applyToSelection(boolean playNow) {
        Vector hidden;
        Enumeration en;
        Widget widget;
        String[] selected;
        
        selected = null;
        if (getMode() == 2) {
            en = getItems();
            hidden = new Vector();
            
            for (; en.hasMoreElements();) {
                widget = (LabeledImage)en.nextElement();
                if (widget != null && widget.isSelected() && widget.isHidden()) {
                    hidden.addElement(currentPath + widget.getText());
                }
            }
            selected = new String[hidden.size()];
            hidden.copyInto(selected);
            setMode(0);
        } else {
            widget = getSelectedItem();
            if (widget != null) {
                selected = new String[] {
                    currentPath + widget.getText()
                };
            }
        }
        Config.getInstance().playFiles(selected, playNow);
    }
    
    /**
     * Null input is ignored; otherwise MediaFileHandler fills the playlist from the folder.
     */
    private static void scanFolder(Playlist playlist, String path) {
        if (playlist == null || path == null)
            return;
        
        MediaFileHandler handler;
        
        (handler = new MediaFileHandler()).scanDirectory(playlist, path);
    }
    
    /**
     * Removes the marked rows or the selected row from whatever the path prefix points at. The
     * playing playlist is then reapplied, or currentPlaylist saved, and mode and scrolling are
     * reset. In the file branch, removal only asks for confirmation.
     */
    private void removeSelected() {
        int index;
        Widget widget;
        String text;
        
        boolean update;
        Playlist playlist;
        LabeledImage label;
        
        update = false;
        playlist = Config.getInstance().getLibrary();
        if (currentPath.startsWith("playlist:///")) { //$NON-NLS-1$
            if (getMode() == 2) {
                // Starts at row 1 to skip upItem. After a successful removal the following rows
                // shift down, so --i both turns the row into its song position and makes the loop
                // visit the same index again. With rows 2 and 3 marked, both remove song 1, the
                // second time the former song 2.
                for (int i = 1; i < this.getItemCount(); i++) {
                    if ((widget = getItem(i)) != null && widget.isSelected() &&
                            widget.isHidden()) {
                        if (removeItem(i)) {
                            currentPlaylist.removeAt(--i);
                            update = true;
                        }
                    }
                }
            } else if ((widget = getSelectedItem()) != null &&
                    widget.isSelected()) {
                index = getSelectedIndex();
                if (removeItem(index)) {
                    currentPlaylist.removeAt(--index);
                    update = true;
                }
            }
        } else if (currentPath.startsWith("favourite:///")) { //$NON-NLS-1$
            // The last segment of the path decides the case. Inside a favourite playlist it starts
            // with "|" and songs are removed; otherwise the rows are files in a favourite folder.
            text = currentPath.substring(
                    currentPath.lastIndexOf('/',
                    currentPath.length() - 2) + 1);
            if (text.startsWith("|")) { //$NON-NLS-1$
                if (getMode() == 2) {
                    for (int i = 1; i < this.getItemCount(); i++) {
                        if ((widget = getItem(i)) != null && widget.isSelected()
                        && widget.isHidden()) {
                            if (removeItem(i)) {
                                currentPlaylist.removeAt(--i);
                                update = true;
                            }
                        }
                    }
                } else if ((widget = getSelectedItem()) != null &&
                        widget.isSelected()) {
                    index = getSelectedIndex();
                    if (removeItem(index)) {
                        currentPlaylist.removeAt(--index);
                        update = true;
                    }
                }
            } else {
                new MediaFileHandler();
                
                if (getMode() == 2) {
                    for (int i = 1; i < getItemCount(); i++) {
                        if ((widget = getItem(i)) != null && widget.isSelected()
                        && widget.isHidden()) {
                            if (removeItem(i)) {
                                text = widget.getText();
                                // A row without a trailing slash is a playlist shown without its
                                // extension, so ".m3u" is added back before deleting the file;
                                // folder rows are deleted by their name.
                                if (!text.endsWith("/")) //$NON-NLS-1$
                                    text += ".m3u"; //$NON-NLS-1$
                                MediaFileHandler.deleteFile(
                                        new StringBuffer(String.valueOf(Settings
                                        .storagePath))
                                .append("favorite/").append(text).toString() //$NON-NLS-1$
                                );
                                // Compensates for the shift after removing the row, as in the
                                // other loops.
                                i--;
                            }
                        }
                    }
                } else if ((label = getSelectedItem()) != null &&
                        label.isSelected() && removeItem(label)) {
                    text = label.getText();
                    if (!text.endsWith("/")) //$NON-NLS-1$
                        text += ".m3u"; //$NON-NLS-1$
                    MediaFileHandler.deleteFile(
                            new StringBuffer(String.valueOf(Settings
                            .storagePath))
                    .append("favorite/").append(text).toString() //$NON-NLS-1$
                    );
                }
            }
        } else if (currentPath.startsWith("library:///")) { //$NON-NLS-1$
            if (getMode() == 2) {
                for (int i = 1; i < this.getItemCount(); i++) {
                    if ((widget = getItem(i)) != null && widget.isSelected() &&
                            widget.isHidden()) {
                        if (removeItem(i)) {
                            // Removing from the library marks it modified only if the song was
                            // found. When currentPlaylist is a library group it must lose the song
                            // too; when it is the library itself, the song is already gone and
                            // clearProperties(null) is called instead.
                            if (playlist.removeItem(
                                    currentPlaylist.getItemAt(--i))) {
                                playlist.setModified(true);
                            }
                            if (currentPlaylist != playlist) {
                                currentPlaylist.removeAt(i);
                            } else {
                                clearProperties(null);
                            }
                            update = true;
                        }
                    }
                }
            } else if ((widget = getSelectedItem()) != null &&
                    widget.isSelected()) {
                index = getSelectedIndex();
                if (removeItem(index)) {
                    if (playlist.removeItem(currentPlaylist.getItemAt(--index)))
                        playlist.setModified(true);
                    
                    if (currentPlaylist != playlist) {
                        currentPlaylist.removeAt(index);
                    } else {
                        clearProperties(null);
                    }
                    update = true;
                }
            }
        } else if (currentPath.startsWith("file:///")) { //$NON-NLS-1$
            // Files are not removed here: only the "DC" confirmation popup opens. Returning early
            // skips the save and the mode reset, so mode 2 marks survive for the worker started
            // after confirming.
            if (getParent() instanceof ViewPanel) {
                showWait("DC", //$NON-NLS-1$
                        LyricsReader.lines[112],
                        new String[] {
                    LyricsReader.lines[200],
                    LyricsReader.lines[201] + "?" //$NON-NLS-1$
                },
                        3);
            }
            
            return;
        } else if (currentPath.startsWith("recenet:///")) { //$NON-NLS-1$
            Playlist recent;
            recent = Config.getInstance().getRecent();
            
            if (getMode() == 2) {
                // Here --i always runs before the bounds check, so the recent list is indexed by
                // song position and the loop revisits the index after each removal.
                for (int i = 1; i < this.getItemCount(); i++) {
                    if ((label = getItem(i)) != null &&
                            label.isSelected() && label.isHidden()) {
                        if (--i >= 0 && i < recent.size()) {
                            recent.removeAt(i);
                        }
                        removeItem(label);
                        update = true;
                    }
                }
            } else if ((label = getSelectedItem()) != null &&
                    label.isSelected()) {
                index = getSelectedIndex() - 1;
                if (index >= 0 && index < recent.size()) {
                    recent.removeAt(index);
                }
                removeItem(label);
                update = true;
            }
        }
        // After any change, if currentPlaylist is the playing playlist (same path), the player is
        // reapplied with the current play mode. Otherwise currentPlaylist is saved, but only when
        // the playing playlist is not the library.
        if (update && currentPlaylist != null) {
            currentPlaylist.setModified(true);
            playlist = Config.getInstance().getPlaylist();
            if (playlist != null && playlist.getPath()
            .equals(currentPlaylist.getPath())) {
                Config.getInstance().apply(Settings.playMode);
            } else if (playlist != Config.getInstance().getLibrary()) {
                Playlist.save(currentPlaylist);
            }
        }
        setMode(0);
        resetTextScroll();
    }
    
    /**
     * The root has no playlist and no scroll bar. It shows the six root rows and the EXIT menu.
     */
    private void showRoot() {
        resetItems();
        currentPlaylist = null;
        setScrollBarVisible(false);
        setLargeLayout(false);
        clearProperties(null);
        
        for (int i = 0; i < rootItems.length; i++) {
            rootItems[i].setImage(images[2]);
            addItem(rootItems[i]);
        }
        showMenu(MenuFactory.getMenu("EXIT")); //$NON-NLS-1$
        setMode(0);
        resetTextScroll();
    }
    
    /**
     * The container must be a ViewPanel. Registering this control on the menu lets the menu's
     * picks come back as onEvent calls.
     */
    private void showMenu(ScrollableMenu menu) {
        ViewPanel  panel;
        
        (panel = (ViewPanel)getContainer2()).setRightMenu(menu);
        menu.addListener(this);
    }
    
    /**
     * Shows the playing playlist and selects the playing song, one row below its index because of
     * upItem.
     */
    private void showPlaylistRoot() {
        Config config;
        
        enterPath("playlist:///"); //$NON-NLS-1$
        
        config = Config.getInstance();
        currentPlaylist = config.getPlaylist();
        loadPlaylistItems(currentPlaylist);
        selectAndScroll(config.getIndex() + 1);
    }
    
    /**
     * Lists the favourite folder under the storage path, with the MLST menu.
     */
    private void showFavouritesRoot() {
        enterPath("favourite:///"); //$NON-NLS-1$
        loadFavourites(
                new StringBuffer(String.valueOf(Settings.storagePath))
        .append("favorite/").toString() //$NON-NLS-1$
        );
        setLargeLayout(false);
        showMenu(MenuFactory.getMenu("MLST")); //$NON-NLS-1$
    }
    
    /**
     * Only ".m3u" files (matched case-insensitively) and folders become rows. A playlist gets the
     * "PI" name and its file name without extension; a folder gets a null name so its text is
     * appended to the path. A listing failure is logged and leaves the list as it is.
     */
    private void loadFavourites(String path) {
        String url;
        Enumeration list;
        
        list = null;
        try {
            FileConnection conn;
            conn = (FileConnection)
                Connector.open(path, Connector.READ);
            list = conn.list();
            conn.close();
        } catch (Exception ex) {
            Log.writeLog(ex.getMessage(), false);
        }
        if (list != null) {
            String type;
            type = ".m3u"; //$NON-NLS-1$
            
            for (; list.hasMoreElements(); ) {
                if ((url = (String)list.nextElement()).toLowerCase()
                .endsWith(type)) {
                    addItem(new LabeledImage("PI",  //$NON-NLS-1$
                            images[7],
                            url.substring(0, url.lastIndexOf('.'))));
                } else if (url.endsWith("/")) { //$NON-NLS-1$
                    addItem(new LabeledImage(null, images[12], url));
                }
            }
        }
    }
    
    private void showFileRoot() {
        enterPath("file:///"); //$NON-NLS-1$

        Enumeration roots;

        roots = FileSystemRegistry.listRoots();
        
        while (roots.hasMoreElements()) {
            addItem(new LabeledImage(null, images[11],
                    (String)roots.nextElement()));
        }
        showMenu(MenuFactory.getMenu("FLST")); //$NON-NLS-1$
    }
    
    private void showRecentRoot() {
        enterPath("recenet:///"); //$NON-NLS-1$
        
        currentPlaylist = Config.getInstance().getRecent();
        loadPlaylistItems(currentPlaylist);
    }
    
    /**
     * Without a cached tree a "DL" popup appears and UpdateTask fetches it. Animations are
     * switched off only while the popup opens and are restored right after.
     */
    private void showRecommRoot() {
        enterPath("recomment:///"); //$NON-NLS-1$
        
        if (RecommDownloader.cachedRecomm == null) {
            boolean animations;
            
            animations = Settings.animations;
            Settings.animations = false;
            showWait("DL", //$NON-NLS-1$
                    LyricsReader.lines[112],
                    new String[] {LyricsReader.lines[190]},
                    0);
            Settings.animations = animations;
            
            (new UpdateTask(this)).start();
        } else {
            addRecomm(RecommDownloader.cachedRecomm);
        }
        showMenu(MenuFactory.getMenu("MLIB")); //$NON-NLS-1$
    }
    
    /**
     * Records the folder as recommRoot, which the leaf branch of navigateTo indexes with the
     * selected row. Children that have children become "PN" rows labelled by text; the rest become
     * "CN" rows labelled by name. Returns false for a null folder or a leaf.
     */
    private boolean addRecomm(RecommNode folder) {
        LabeledImage recomm;
        
        if (folder != null && folder.children != null) {
            recommRoot = folder;
            for (int i = 0; i < folder.children.length; i++) {
                if (folder.children[i].children != null) {
                    recomm = new LabeledImage("PN", images[12], //$NON-NLS-1$
                            folder.children[i].text);
                } else {
                    recomm = new LabeledImage("CN", images[2], //$NON-NLS-1$
                            folder.children[i].name);
                }
                addItem(recomm);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Keeps the rule that every branch view starts with upItem at row 0.
     */
    private void enterPath(String path) {
        resetItems();
        currentPath = path;
        addItem(upItem);
        setScrollBarVisible(false);
    }
    
    /**
     * A null path stands for the playlist root. The value waits until applyConfig consumes it.
     */
    public final void setPendingPath(String path) {
        if (path == null) {
            this.pendingPath = "playlist:///"; //$NON-NLS-1$
        } else {
            this.pendingPath = path;
        }
    }
    
    public final Playlist getPlaylistByPath(String uri) {
        String path;
        int index;
        Playlist library,
        result;
        Vector content;
        
        result = null;
        index = -1;
        if (uri != null) {
            if (currentPlaylist != null && uri.equalsIgnoreCase(
                    currentPlaylist.getPath())) {
                return currentPlaylist;
            }
            library = Config.getInstance().getLibrary();
            if (uri.equals(library.getPath())) {
                return library;
            }
            result = Config.getInstance().getRecent();
            if (uri.equals(result.getPath())) {
                return result;
            }
            if (uri.startsWith("file:///")) { //$NON-NLS-1$
                result = new Playlist(uri);
            } else if (uri.startsWith("library:///")) { //$NON-NLS-1$
                int start = "library:///".length(); //$NON-NLS-1$
                path = uri.substring(start);
                if (path.startsWith("FOLDER/")) { //$NON-NLS-1$
                    index = 0;
                } else if (path.startsWith("ARTIST/")) { //$NON-NLS-1$
                    index = 1;
                } else if (path.startsWith("ALBUM/")) { //$NON-NLS-1$
                    index = 2;
                } else if (path.startsWith("GENRE/")) { //$NON-NLS-1$
                    index = 3;
                }
                // Groups are rebuilt from the whole library on each call rather than read from the
                // cache kept by the view. Parse and range errors are only logged.
                if ((content = buildLibraryGroups(index)) != null) {
                    path = path.substring(path.indexOf("/") + 1); //$NON-NLS-1$
                    try {
                        Object[] data;
                        data = (Object[])content.elementAt(Integer.parseInt(
                                path.substring(1,
                                path.indexOf("/"))) - 1); //$NON-NLS-1$
                        
                        result = (Playlist)data[1];
                        result.setPath(uri);
                    } catch (Exception ex) {
                        Log.writeLog(ex.getMessage(), false);
                    }
                }
            } else if (uri.startsWith("recenet:///")) { //$NON-NLS-1$
                // Opening the recent list by path also sets Settings.lastSongIndex to 1.
                Settings.lastSongIndex = 1;
                result = Config.getInstance().getRecent();
            }
        }
        return result;
    }
    
    /**
     * Rebuilds the rows for currentPath and, when id is given, reselects the row it came from.
     * When animations are on and this view's panel is current, the old rows slide out one way and
     * the new ones slide in from the other, with direction giving the sign.
     */
    public final void navigateTo(String id) {
        int x,
        y;
        LabeledImage item;
        SlideTransition trans;
        
        x = 0;
        y = 0;
        trans = null;
        if (Settings.animations && getParent() != null &&
                getParent() == Navigator.getInstance().getCurrentPanel()) {
            x = getAbsoluteX();
            y = getAbsoluteY();
            
            (trans = new SlideTransition()).setSecondItem(this);
            trans.setSecondFrom(x, y);
            trans.setSecondTo(getParent().getX() +
                    direction * getParent().getWidth2(), y);
        }
        
        if (currentPath == null || currentPath.endsWith("://") || //$NON-NLS-1$
                currentPath == "") { //$NON-NLS-1$
            currentPath = ""; //$NON-NLS-1$
            showRoot();
            direction = 1;
        } else {
            // Folder paths clear the rows and put upItem back first. Leaf paths keep the current
            // rows so the selected index still points at the chosen song, and they drop the slide
            // because the view does not change.
            if (currentPath.endsWith("/")) { //$NON-NLS-1$
                resetItems();
                addItem(upItem);
            } else if (!currentPath.endsWith("//")) { //$NON-NLS-1$
                trans = null;
            }
            // A path ending in "//" is a branch root and gets that branch's root view.
            if (currentPath.endsWith("//")) { //$NON-NLS-1$
                if (currentPath.startsWith("playlist:///")) { //$NON-NLS-1$
                    showPlaylistRoot();
                } else if (currentPath.startsWith("favourite:///")) { //$NON-NLS-1$
                    showFavouritesRoot();
                } else if (currentPath.startsWith("library:///")) { //$NON-NLS-1$
                    showLibraryRoot();
                } else if (currentPath.startsWith("recenet:///")) { //$NON-NLS-1$
                    showRecentRoot();
                } else if (currentPath.startsWith("file:///")) { //$NON-NLS-1$
                    showFileRoot();
                } else if (currentPath.startsWith("recomment:///")) { //$NON-NLS-1$
                    showRecommRoot();
                }
            } else {
                if (currentPath.startsWith("playlist:///")) { //$NON-NLS-1$
                    if (currentPath.endsWith("//")) { //$NON-NLS-1$
                        showPlaylistRoot();
                    } else {
                        currentPath = currentPath.substring(0,
                                currentPath.lastIndexOf('/') + 1);
                        openPlaylistAt(currentPath);
                        Settings.lastSong = currentPath;
                        Settings.lastSongIndex = getSelectedIndex();
                    }
                } else if (currentPath.startsWith("favourite:///")) { //$NON-NLS-1$
                    if (currentPath.endsWith("//")) { //$NON-NLS-1$
                        showFavouritesRoot();
                        showMenu(MenuFactory.getMenu("MLST")); //$NON-NLS-1$
                    } else if (currentPath.endsWith("/")) { //$NON-NLS-1$
                        int sep,
                        prefix;
                        String path;
                        
                        sep = currentPath.indexOf("|"); //$NON-NLS-1$
                        prefix = currentPath.indexOf("//") + 3; //$NON-NLS-1$
                        
                        if (sep > 0) {
                            path = new StringBuffer(String.valueOf(Settings
                            .storagePath))
                            .append("favorite/") //$NON-NLS-1$
                            .append(currentPath.substring(
                                    prefix,
                                    sep))
                            .append(currentPath.substring(sep + 1,
                                    currentPath.length() - 1))
                            .append(".m3u").toString(); //$NON-NLS-1$
                            
                            if (currentPlaylist == null || !path
                                    .equalsIgnoreCase(
                                    currentPlaylist.getPath())) {
                                currentPlaylist = new Playlist(path);
                            }
                            loadPlaylistItems(currentPlaylist);
                        } else {
                            // Without "|" the path is a subfolder of the favourite folder, listed
                            // like its root.
                            loadFavourites(
                                    new StringBuffer(String.valueOf(Settings.storagePath))
                            .append("favorite/") //$NON-NLS-1$
                            .append(currentPath.substring(prefix)).toString());
                            showMenu(MenuFactory.getMenu("MLST")); //$NON-NLS-1$
                        }
                    } else {
                        currentPath = currentPath.substring(0,
                                currentPath.lastIndexOf('/') + 1);
                        openPlaylistAt(currentPath);
                    }
                } else if (currentPath.startsWith("library:///")) { //$NON-NLS-1$
                    showLibraryNavigation();
                } else if (currentPath.startsWith("recenet:///")) { //$NON-NLS-1$
                    if (currentPath.endsWith("//")) { //$NON-NLS-1$
                        showRecentRoot();
                    } else {
                        currentPath = currentPath.substring(
                                0,
                                currentPath.lastIndexOf('/') + 1);
                        openPlaylistAt(currentPath);
                    }
                } else if (currentPath.startsWith("file:///")) { //$NON-NLS-1$
                    showFileBrowser();
                } else if (currentPath.startsWith("recomment:///")) { //$NON-NLS-1$
                    if (currentPath.endsWith("//")) { //$NON-NLS-1$
                        showRecommRoot();
                    } else if (currentPath.endsWith("/") && RecommDownloader //$NON-NLS-1$
                            .cachedRecomm.children != null) {
                        int index;
                        
                        index = -1;
                        
                        try {
                            index =  Integer.parseInt(
                                    currentPath.substring(currentPath
                                    .lastIndexOf('|') + 1,
                                    currentPath.length() - 1)
                            ) - 1;
                        } catch (Exception ex) {}
                        
                        if (index >= 0 && index < RecommDownloader.cachedRecomm
                        .children.length) {
                            addRecomm(RecommDownloader.cachedRecomm
                                    .children[index]);
                        }
                    } else {
                        int index;
                        
                        currentPath = currentPath.substring(0,
                                currentPath.lastIndexOf('/') + 1);
                        
                        if (recommRoot != null &&
                                recommRoot.children != null &&
                                (index = getSelectedIndex() - 1) >= 0 &&
                        index < recommRoot.children.length) {
                            System.out.println(StringUtil.urlEncode(
                                    Settings.deviceId));
                            Config.getInstance().open(
                                    new StringBuffer(String.valueOf(recommRoot
                                    .children[index].url))
                            .append("&ggv=") //$NON-NLS-1$
                            .append(StringUtil.urlEncode(
                                    Settings.deviceId)).toString());
                        }
                    }
                }
            }
        }
        resetTextScroll();
        
        // Reselects the row the user came from. An id like "|3/" parses to 3, the row of the group
        // it stood for. If there is no "|" or the text does not parse, the rows are searched
        // instead.
        if (id != null) {
            int i,
            bindex,
            eindex;
            
            i = 1;
            bindex = id.indexOf("|") + 1; //$NON-NLS-1$
            
            if (bindex > 0) {
                try {
                    selectAndScroll(Integer.parseInt(
                            id.substring(bindex, id.length() - 1)));
                    i = 0;
                } catch (Exception ex) {}
            }
            
            if (i > 0) {
                eindex = 0;
                
                // eindex counts rows from 0 including upItem, so it is a row index. "PI" rows
                // compare the id without its "|" and "/", named rows compare by name (such as
                // "ARTIST/" or a root prefix), and other rows compare by text (such as "Music/").
                for (Enumeration en = getItems(); en.hasMoreElements(); ) {
                    item = (LabeledImage)en.nextElement();
                    
                    if (item.getName() == "PI") { //$NON-NLS-1$
                        if (id.substring(1, id.length() - 1)
                        .equals(item.getText())) {
                            selectAndScroll(eindex);
                            break;
                        }
                    } else if (item.getName() != null) {
                        if (id.equals(item.getName())) {
                            selectAndScroll(eindex);
                            break;
                        }
                    } else {
                        if (id.equals(item.getText())) {
                            selectAndScroll(eindex);
                            break;
                        }
                    }
                    eindex++;
                }
            }
        }
        // The first item enters from the far side. Each step moves a quarter of the view's width,
        // 60 pixels for a 240-pixel view, and drawing is clipped to the view's bounds.
        if (trans != null) {
            trans.setFirstItem(this);
            trans.setFirstFrom(
                    getParent().getX() -
                    (direction * getParent().getWidth2()), y);
            trans.setFirstTo(x, y);
            
            trans.setStep(getWidth2() >> 2, 0);
            trans.setClip(new Rect(x, y, getWidth2(), getHeight2()));
            Navigator.getInstance().playTransition(trans);
        }
        // Unlike the check above, this call needs a parent to be set.
        getParent().fireEvent();
    }
    
    /**
     * Reports a player change for song index. It only acts when currentPlaylist has the same path,
     * ignoring case, as the playing playlist. An inactive row is filled from the song before its
     * icon is set from the state.
     */
    public final void postChange(int index, int state) {
        final Playlist playlist;
        String meta;
        LabeledImage item;
        SongInfo song;
        
        playlist = Config.getInstance().getPlaylist();
        
        if (index >= 0 && currentPlaylist != null && playlist != null &&
                currentPlaylist.getPath().equalsIgnoreCase(
                playlist.getPath())) {
            index++;
            item = getItem(index);
            if (item == null)
                return;
            
            if (!item.isActive()) {
                song = currentPlaylist.getItemAt(index - 1);
                
                if (song == null)
                    return;
                
                // The title falls back to fields[1] when fields[2] is blank, and the label falls
                // back to lines[111] when fields[3] is blank, as in loadPlaylistItems.
                if ((meta = song.fields[2]) == null ||
                        meta.trim().length() == 0) {
                    meta = song.fields[1];
                }
                item.setText(sanitizeName(meta));
                
                if ((meta = song.fields[3]) == null ||
                        meta.trim().length() == 0) {
                    meta = LyricsReader.lines[111];
                }
                item.setLabel(meta);
                item.setCaption(StringUtil.formatDuration(song.duration));
                item.setActive(true);
            }
            
            // Only states 0, 400 and 300 change the icon; any other state leaves it. State 400
            // also remembers the row so clearHighlight can restore it.
            switch (state) {
                case 0:
                    item.setImage(images[3]);
                    break;
                case 400:
                    item.setImage(images[8]);
                    highlightedItem = item;
                    break;
                case 300:
                    item.setImage(images[9]);
                    break;
            }
            resetTextScroll();
        }
        fireEvent();
    }
    
    /**
     * Puts the plain song icon back on the row last marked by state 400 and forgets it.
     */
    public final void clearHighlight() {
        if (highlightedItem != null) {
            highlightedItem.setImage(images[3]);
            highlightedItem = null;
        }
    }
    
    /**
     * Adds one row per song, titled like postChange does, and marks each row inactive. It then
     * reports the player's current index and state so the playing song's icon is set, and selects
     * it when this is the playing playlist. A null playlist adds nothing.
     */
    private void loadPlaylistItems(Playlist playlist) {
        String meta;
        SongInfo song;
        LabeledImage item;
        
        if (playlist != null) {
            setScrollBarVisible(true);
            
            for (Enumeration en = playlist.enumerate(); en.hasMoreElements();) {
                song = (SongInfo)en.nextElement();
                if ((meta = song.fields[2]) == null ||
                        meta.trim().length() == 0) {
                    meta = song.fields[1];
                }
                item = new LabeledImage(null, images[3], sanitizeName(meta));
                
                // A zero or negative duration leaves the caption empty.
                if (song.duration > 0)
                    item.setCaption(StringUtil.formatDuration(song.duration));
                
                if ((meta = song.fields[3]) == null ||
                        meta.trim().length() == 0) {
                    meta = LyricsReader.lines[111];
                }
                item.setLabel(meta);
                addItem(item);
                item.setActive(false);
            }
            
            Config config = Config.getInstance();
            postChange(config.getIndex(), config.getState());
            
            if (config.getPlaylist() != null && playlist.getPath()
            .equalsIgnoreCase(
                    config.getPlaylist().getPath())) {
                selectAndScroll(config.getIndex() + 1);
            }
            setShowExtras(true);
            setLargeLayout(true);
            
            showMenu(MenuFactory.getMenu("MITM")); //$NON-NLS-1$
        }
    }
    
    private void showLibraryRoot() {
        enterPath("library:///"); //$NON-NLS-1$
        
        // The "TITLE/" row stands for the whole library; its caption is the library size followed
        // by lines[206].
        LabeledImage all = new LabeledImage("TITLE/", images[3], LyricsReader.lines[203]); //$NON-NLS-1$
        Playlist library;
        
        if ((library = Config.getInstance().getLibrary()) != null) {
            all.setCaption(library.size() + LyricsReader.lines[206]);
        }
        addItem(all);
        
        // The array order of the four groups matches the grouping ids 0 to 3 of
        // buildLibraryGroups.
        LabeledImage[] groups = {
            new LabeledImage("FOLDER/", images[12], LyricsReader.lines[64]), //$NON-NLS-1$
            new LabeledImage("ARTIST/", images[4], LyricsReader.lines[66]), //$NON-NLS-1$
            new LabeledImage("ALBUM/", images[5], LyricsReader.lines[65]), //$NON-NLS-1$
            new LabeledImage("GENRE/", images[6], LyricsReader.lines[67]) //$NON-NLS-1$
        };
        
        String prefix;
        Vector content;
        
        for (int index = 0; index < groups.length; index++) {
            prefix = currentPath + groups[index].getName();
            if ((content = (Vector)getProperty(prefix)) == null) {
                content = buildLibraryGroups(index);
            }
            if (content != null) {
                groups[index].setCaption(content.size() + LyricsReader.lines[206]);
                setProperty(prefix, content);
            } else {
                groups[index].setCaption(String.valueOf('0') + LyricsReader.lines[206]);
            }
            
            addItem(groups[index]);
        }
        setLargeLayout(true);
        setShowExtras(false);
        
        showMenu(MenuFactory.getMenu("MLIB")); //$NON-NLS-1$
    }
    
    /**
     * Library paths: "//" is the root. A path ending in a group name lists that group's values.
     * "TITLE/" shows the whole library. A path ending in "|n/" opens one group. Anything else is a
     * song chosen inside a group.
     */
    private void showLibraryNavigation() {
        int id;
        Config config;
        
        if (currentPath.endsWith("//")) { //$NON-NLS-1$
            showLibraryRoot();
        } else if (currentPath.endsWith("/")) { //$NON-NLS-1$
            if (!currentPath.endsWith("TITLE/")) { //$NON-NLS-1$
                // the image used for the group entries
                if (currentPath.endsWith("FOLDER/")) { //$NON-NLS-1$
                    id = 12;
                } else if (currentPath.endsWith("ARTIST/")) { //$NON-NLS-1$
                    id = 4;
                } else if (currentPath.endsWith("ALBUM/")) { //$NON-NLS-1$
                    id = 5;
                } else if (currentPath.endsWith("GENRE/")) { //$NON-NLS-1$
                    id = 6;
                } else {
                    id = -1;
                }
                
                if (id < 0) {
                    String name;
                    int end,
                    start;
                    Vector content;
                    
                    if (currentPlaylist == null ||
                            !currentPlaylist.getPath().equals(currentPath)) {
                        end = currentPath.length() - 2;
                        start = currentPath.lastIndexOf('/', end) + 1;
                        
                        if ((content = (Vector)getProperty(
                                currentPath.substring(0, start))) != null) {
                            name = currentPath.substring(start + 1, end + 1);
                            
                            try {
                                Object[] data;
                                Playlist p;
                                data = (Object[])content.elementAt(
                                        Integer.parseInt(name) - 1);
                                
                                p = (Playlist)data[1];
                                
                                p.setPath(currentPath);
                                currentPlaylist = p;
                            } catch (Exception ex) {
                                for (int index = 0; index < content.size();
                                index++) {
                                    Object[] data;
                                    Playlist p;
                                    data = (Object[])content.elementAt(index);
                                    
                                    if (name.equals(data[0])) {
                                        p = (Playlist)data[1];
                                        p.setPath(currentPath);
                                        currentPlaylist = p;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    loadPlaylistItems(currentPlaylist);
                } else {
                    currentPlaylist = null;
                    
                    Vector content;
                    
                    if ((content = (Vector)getProperty(currentPath)) != null
                            || (content = buildLibraryGroups(id == 12 ? 0 : id - 3)) != null) {
                        setProperty(currentPath, content);
                        setScrollBarVisible(false);
                        for (int index = 0; index < content.size(); index++) {
                            Object[] data;
                            data = (Object[])content.elementAt(index);
                            
                            LabeledImage item;
                            item = new LabeledImage("PN", images[id], //$NON-NLS-1$
                                    (String)data[0]);
                            
                            Playlist p = (Playlist)data[1];
                            
                            item.setCaption(p.size() + LyricsReader.lines[206]);
                            addItem(item);
                        }
                    }
                    setShowExtras(false);
                    showMenu(MenuFactory.getMenu("MLIB")); //$NON-NLS-1$
                }
            } else {
                config = Config.getInstance();
                currentPlaylist = config.getLibrary();
                loadPlaylistItems(currentPlaylist);
                if (currentPlaylist == config.getPlaylist()) {
                    selectAndScroll(config.getIndex() + 1);
                }
            }
        } else {
            // The selected song inside a group: trim back to the group path and open the group
            // playlist at the selected row.
            currentPath = currentPath.substring(
                    0, currentPath.lastIndexOf('/') + 1);
            openPlaylistAt(currentPath);
        }
    }
    
    /**
     * Groups the library by folder (0), or by fields 3, 4 or 5 (1 to 3). Each entry is {label,
     * Playlist}. Labels match case-insensitively with a linear search, so the first spelling seen
     * labels the group and groups appear in first-seen order. Other ids return null; the library
     * must be non-null.
     */
    static Vector buildLibraryGroups(int id) {
        String property;
        Playlist library;
        Playlist group;
        Enumeration items;
        SongInfo item;
        Object[] prop;
        Vector content;
        
        content = new Vector();
        library = Config.getInstance().getLibrary();
        
        switch (id) {
            case 0:
                
                for (items = library.enumerate(); items.hasMoreElements();) {
                    item = (SongInfo)items.nextElement();
                    // the folder part of the url, without "file:///"
                    property = sanitizePath(item.fields[0].substring(8,
                            item.fields[0].lastIndexOf('/') + 1
                    ));
                    
                    int index = 0;
                    for (; index < content.size(); index++) {
                        prop = (Object[])content.elementAt(index);
                        if (property.equalsIgnoreCase((String)prop[0])) {
                            ((Playlist)prop[1]).addItem(item);
                            break;
                        }
                    }
                    
                    if (index == content.size()) {
                        group = new Playlist();
                        group.addItem(item);
                        content.addElement(new Object[] {
                            property, group
                        });
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                int prIndex;
                
                if (id == 1)
                    prIndex = 3;
                else if (id == 2)
                    prIndex = 4;
                else
                    prIndex = 5;
                
                for (items = library.enumerate(); items.hasMoreElements();) {
                    item = (SongInfo)items.nextElement();
                    // Blank values all become lines[111] through sanitizePath, so songs with an
                    // empty tag share one group.
                    property = sanitizePath(item.fields[prIndex]);
                    int index = 0;
                    for (; index < content.size(); index++) {
                        prop = (Object[])content.elementAt(index);
                        if (property.equalsIgnoreCase((String)prop[0])) {
                            ((Playlist)prop[1]).addItem(item);
                            break;
                        }
                    }
                    
                    if (index == content.size()) {
                        group = new Playlist();
                        group.addItem(item);
                        content.addElement(new Object[] {
                            property, group
                        });
                    }
                }
                break;
            default:
                return null;
        }
        return content;
    }
    
    /**
     * Makes currentPlaylist the playing playlist, creating it from prefix when there is none. It
     * is only handed to Config when the paths differ, ignoring case, and the play index is set to
     * the selected row minus one.
     */
    private void openPlaylistAt(String prefix) {
        String path;
        Config config;
        Playlist playlist;
        
        config = Config.getInstance();
        playlist = config.getPlaylist();
        
        if (currentPlaylist == null) {
            path = prefix;
            currentPlaylist = new Playlist(path);
        } else {
            path = currentPlaylist.getPath();
        }
        
        if (playlist == null || !path.equalsIgnoreCase(
                playlist.getPath())) {
            config.setPlaylist(currentPlaylist);
        }
        
        Config.getInstance().setIndex(getSelectedIndex() - 1);
    }
    
    /**
     * Lists a folder path directly, giving folder rows and file rows different images. For a file
     * path a "GL" popup opens and FileOperationTask takes over with this control.
     */
    private void showFileBrowser() {
        if (currentPath.endsWith("//")) { //$NON-NLS-1$
            showFileRoot();
        } else if (currentPath.endsWith("/")) { //$NON-NLS-1$
            LabeledImage lb;
            Enumeration list;
            list = null;
            try {
                FileConnection conn;
                conn = (FileConnection)Connector.open(currentPath,
                        Connector.READ);
                list = conn.list();
                conn.close();
            } catch (Exception ex) {
                Log.writeLog(ex.getMessage(), false);
            }
            
            if (list != null) {
                while (list.hasMoreElements()) {
                    lb = new LabeledImage((String)list.nextElement());
                    if (lb.getText().endsWith("/")) //$NON-NLS-1$
                        lb.setImage(images[12]);
                    else
                        lb.setImage(images[13]);
                    
                    addItem(lb);
                }
            }
        } else {
            showWait("GL", //$NON-NLS-1$
                    LyricsReader.lines[112],
                    new String[] {LyricsReader.lines[185] + "..."}, //$NON-NLS-1$
                    0);
            
            (new FileOperationTask(this)).start();
        }
    }
    
    /**
     * Blank input becomes lines[111]. Replacing "/" and "|" keeps labels free of the separator and
     * marker characters that path parsing in this class searches for. Slashes turn into
     * backslashes, so folder labels stay readable.
     */
    private static String sanitizePath(String path) {
        if (path == null || path.trim().length() == 0)
            return LyricsReader.lines[111];
        
        return path.trim()
        .replace('/', '\\')
        .replace('|', '_');
    }
    
    /**
     * Song titles are appended to the path when a song is chosen. Without these replacements, a
     * "/" in a title would move the trimming point in navigateTo.
     */
    private static String sanitizeName(String name) {
        if (name == null || name.trim().length() == 0)
            return LyricsReader.lines[111];
        
        return name.trim()
        .replace('/', '_')
        .replace('|', '_');
    }
    
    public final String getCurrentPath() {
        return currentPath;
    }
    
    public final void setPath(String path) {
        currentPath = path;
        navigateTo(null);
    }
    
    /**
     * Only the low byte matters for both the new and the stored code. The font is always set, but
     * a change event is only sent when the byte differs.
     */
    public final void setFontCode(int code) {
        code &= 0xFF;
        fontCode &= 0xFF;
        setFont(SkinLoader.decodeFont(code));
        
        if (fontCode != code) {
            fontCode = code;
            fireEvent();
        }
    }
    
    /**
     * Change events are dropped while this view's panel is not the one on screen.
     */
    public final void fireEvent() {
        if (getParent() == Navigator.getInstance().getCurrentPanel())
            super.fireEvent();
    }
    
    /**
     * Handles commands from the screens opened by this control. They are told apart by type and by
     * comparing titles by reference with the LyricsReader.lines entries they were created with.
     * Every path that does not return early forgets editForm and goes back one screen.
     */
    public final void commandAction(Command cmd, Displayable d) {
        Form form;
        TextBox box;
        String name;
        
        if (d instanceof List) {
            List list;
            list = (List)d;
            // The genre list writes "(index)name" into the form's fourth field, for example
            // "(17)Rock", unless cancelled. It then returns to the edit form instead of going
            // back.
            if (list.getTitle() == LyricsReader.lines[67]) {
                if (editForm != null) {
                    if (cmd.getCommandType() != Command.CANCEL &&
                            editForm.get(3) instanceof TextField) {
                        TextField field;
                        field = (TextField)editForm.get(3);
                        field.setString(new StringBuffer("(") //$NON-NLS-1$
                        .append(list.getSelectedIndex())
                        .append(")") //$NON-NLS-1$
                        .append(list.getString(
                                list.getSelectedIndex())).toString());
                    }
                    Navigator.getInstance().show(editForm);
                    return;
                }
            } else if (cmd.getCommandType() != Command.CANCEL) {
                // Entry 0 asks for a new playlist name. That box's title is list.getString(0), so
                // its OK is handled by the last TextBox branch below.
                if (list.isSelected(0)) {
                    TextBox box2;
                    (box2 = new TextBox(
                            list.getString(0),
                            "", 128, TextField.ANY)) //$NON-NLS-1$
                    .addCommand(new Command(LyricsReader.lines[1],
                            Command.OK, 0));
                    box2.addCommand(new Command(LyricsReader.lines[3],
                            Command.CANCEL, 3));
                    box2.setCommandListener(this);
                    Navigator.getInstance().show(box2);
                    return;
                } else {
                    // Any other entry exports the selection into the existing .m3u of that name.
                    exportSelection(
                            new StringBuffer(String.valueOf(Settings.storagePath))
                    .append("favorite/").append(list.getString( //$NON-NLS-1$
                            list.getSelectedIndex()))
                            .append(".m3u").toString()); //$NON-NLS-1$
                }
            }
        } else if (d instanceof TextBox) {
            if ((box = (TextBox)d).getTitle() == LyricsReader.lines[72]) {
                if (cmd.getCommandType() != Command.CANCEL) {
                    searchText = box.getString();
                    selectMatching(searchText, cmd.getPriority());
                }
            } else if (box.getTitle() == LyricsReader.lines[69]) {
                if (cmd.getCommandType() != Command.CANCEL) {
                    boolean isLibrary;
                    
                    isLibrary = false;
                    String old,
                    path;
                    
                    name = box.getString().trim();
                    old = name;
                    
                    // In favourites the .m3u file is renamed, and the new name needs the extension
                    // added. Elsewhere the entry is currentPath plus the row text, and the library
                    // entry with that URL is renamed too.
                    if (currentPath.startsWith("favourite:///")) { //$NON-NLS-1$
                        path = new StringBuffer(String.valueOf(Settings.storagePath))
                        .append("favorite/") //$NON-NLS-1$
                        .append(getSelectedItem().getText())
                        .append(".m3u").toString(); //$NON-NLS-1$
                        name += ".m3u"; //$NON-NLS-1$
                    } else {
                        path = currentPath + getSelectedItem().getText();
                        
                        isLibrary = true;
                    }
                    
                    new MediaFileHandler();
                    
                    if (MediaFileHandler.renameFile(path, name)) {
                        if (isLibrary) {
                            renameEntry(
                                    path,
                                    currentPath + name);
                        }
                        // A folder keeps its trailing "/" in its row text. A favourite shows the
                        // name the user typed, without ".m3u".
                        if (path != null && path.endsWith("/")) //$NON-NLS-1$
                            name += "/"; //$NON-NLS-1$
                        
                        if (currentPath.startsWith("favourite:///")) //$NON-NLS-1$
                            name = old;
                        
                        getSelectedItem().setText(name);
                    } else {
                        // A failed rename shows a message popup with no name and button set 2.
                        showWait(null, LyricsReader.lines[113], new String[] {
                            LyricsReader.lines[202]
                        }, 2);
                    }
                }
            } else if (cmd.getCommandType() == Command.OK) {
                // Characters that are not allowed in file names become "_", and a blank name falls
                // back to lines[111], before the selection is exported to a new .m3u.
                String t = box.getString();
                
                // strip characters not allowed in file names
                t = t != null && t.trim().length() != 0
                ? t.trim()
                .replace('/', '_')
                .replace('|', '_')
                .replace('*', '_')
                .replace('\\', '_')
                .replace(':', '_')
                .replace('*', '_')
                .replace('?', '_')
                .replace('"', '_')
                .replace('<', '_')
                .replace('>', '_')
                : LyricsReader.lines[111];
                
                exportSelection(new StringBuffer(String.valueOf(Settings.storagePath))
                .append("favorite/").append(t) //$NON-NLS-1$
                .append(".m3u").toString()); //$NON-NLS-1$
            }
        } else if (d instanceof Form) {
            if (editedSong != null) {
                if (cmd.getCommandType() == Command.OK) {
                    String fieldOne,
                    fieldTwo,
                    fieldThree,
                    fieldFour;
                    
                    String oldFieldOne,
                    oldFieldTwo,
                    oldFieldThree,
                    oldFieldFour;
                    
                    form = (Form)d;
                    
                    // Values are trimmed and null becomes "" on both sides, so only a real change
                    // to title, artist, album or genre (fields 2 to 5) is stored.
                    fieldOne = ((TextField)form.get(0)).getString();
                    fieldTwo = ((TextField)form.get(1)).getString();
                    fieldThree = ((TextField)form.get(2)).getString();
                    fieldFour = ((TextField)form.get(3)).getString();
                    
                    oldFieldOne = editedSong.fields[2];
                    oldFieldTwo = editedSong.fields[3];
                    oldFieldThree = editedSong.fields[4];
                    oldFieldFour = editedSong.fields[5];
                    
                    if (fieldOne == null) {
                        fieldOne = ""; //$NON-NLS-1$
                    } else {
                        fieldOne = fieldOne.trim();
                    }
                    if (fieldTwo == null) {
                        fieldTwo = ""; //$NON-NLS-1$
                    } else {
                        fieldTwo = fieldTwo.trim();
                    }
                    if (fieldThree == null) {
                        fieldThree = ""; //$NON-NLS-1$
                    } else {
                        fieldThree = fieldThree.trim();
                    }
                    if (fieldFour == null) {
                        fieldFour = ""; //$NON-NLS-1$
                    } else {
                        fieldFour = fieldFour.trim();
                    }
                    if (oldFieldOne == null) {
                        oldFieldOne = ""; //$NON-NLS-1$
                    } else {
                        oldFieldOne = oldFieldOne.trim();
                    }
                    if (oldFieldTwo == null) {
                        oldFieldTwo = ""; //$NON-NLS-1$
                    } else {
                        oldFieldTwo = oldFieldTwo.trim();
                    }
                    if (oldFieldThree == null) {
                        oldFieldThree = ""; //$NON-NLS-1$
                    } else {
                        oldFieldThree = oldFieldThree.trim();
                    }
                    if (oldFieldFour == null) {
                        oldFieldFour = ""; //$NON-NLS-1$
                    } else {
                        oldFieldFour = oldFieldFour.trim();
                    }
                    
                    if (!fieldOne.equals(oldFieldOne) ||
                            !fieldTwo.equals(oldFieldTwo) ||
                            !fieldThree.equals(oldFieldThree) ||
                            !fieldFour.equals(oldFieldFour)) {
                        
                        editedSong.fields[2] = fieldOne;
                        editedSong.fields[3] = fieldTwo;
                        editedSong.fields[4] = fieldThree;
                        editedSong.fields[5] = fieldFour;
                        name = editedSong.fields[1].toLowerCase();
                        
                        // Names not ending in ".mp3", ".aac" or ".wma" keep the edit in memory
                        // only: fields[9] becomes "USER" and the row is refreshed at once.
                        if (!(name.endsWith(".mp3") || name.endsWith(".aac") || //$NON-NLS-1$ //$NON-NLS-2$
                                name.endsWith(".wma"))) { //$NON-NLS-1$
                            editedSong.fields[9] = "USER"; //$NON-NLS-1$
                            
                            applyPlaylistEdit();
                        } else {
                            // For these formats playback stops if this song is playing. Then
                            // PlaybackCheckTask and ProgressAlertThread start, and the early
                            // return skips the shared back() below.
                            if (editedSong == Config.getInstance().getCurrentSong())
                                Config.getInstance().stop();
                            
                            PlaybackCheckTask task;
                            ProgressAlertThread proc;
                            task = new PlaybackCheckTask(this, name);
                            proc = new ProgressAlertThread(this);
                            
                            proc.start();
                            task.start();
                            return;
                        }
                    }
                } else if (cmd.getCommandType() == Command.CANCEL) {
                    
                }
            }
        } else if (d instanceof Alert) {
            Alert alert;
            
            // An INFO alert is shown again and nothing else happens; other alerts fall through to
            // going back.
            if ((alert = (Alert)d).getType() == AlertType.INFO) {
                Navigator.getInstance().show(alert);
                return;
            }
        }
        editForm = null;
        Navigator.getInstance().back();
    }
    
    /**
     * Marks the edited row inactive so postChange rewrites its text from the new tags, passing the
     * player's state for the playing song and 0 otherwise. The row is left inactive again
     * afterwards. tagsRead is cleared so the next edit reads tags again.
     */
    private void applyPlaylistEdit() {
        int id;
        LabeledImage item;
        
        if ((id = currentPlaylist.indexOf(editedSong)) >= 0 &&
                (item = getItem(id + 1)) != null) {
            
            item.setActive(false);
            
            if (editedSong == Config.getInstance().getCurrentSong()) {
                postChange(id, Config.getInstance().getState());
            } else {
                postChange(id, 0);
            }
            item.setActive(false);
            currentPlaylist.setModified(true);
        }
        editedSong.tagsRead = false;
        editedSong = null;
    }
    
    private static boolean renameEntry(String oldId, String newId) {
        int sep;
        SongInfo entry;
        Playlist library;
        
        if (oldId != null && ((library = Config.getInstance().getLibrary()) != null)) {
            if (newId == null) {
                library.renameItem(oldId, newId);
                
                return true;
            } else if ((entry = library.findByUrl(oldId)) != null) {
                if ((sep = newId.lastIndexOf('/') + 1) > 0) {
                    entry.fields[1] = newId.substring(sep);
                    entry.fields[0] = newId;
                    library.renameItem(oldId, newId);
                    return true;
                }
            }
        }
        return false;
    }
    
    private void showWait(String name, String title, String[] items, int bflags) {
        // An open popup is reused and updated in place. Its name is what onEvent compares later
        // ("GL", "DC", "D", "DL" or null).
        if (dialog != null && dialog.isActive()) {
            dialog.setName(name);
            dialog.setText(title);
            dialog.setItems(items);
            dialog.setButtons(bflags);
            dialog.fireEvent();
        } else {
            // A new popup stays open until a button closes it, reports to this control, and is
            // only shown when a parent panel exists; the parent must be a ViewPanel.
            dialog = new ListDialog(name, title, items, bflags);
            dialog.setAutoClose(false);
            dialog.addListener((Callback2)this);
            ViewPanel panel;
            if ((panel = (ViewPanel)getParent()) != null) {
                panel.showPopup(dialog, Settings.animations);
            }
        }
    }
    
    /**
     * The target is the playing playlist when its path equals path, otherwise a new playlist for
     * that file. Songs are added from the marked rows or the selected row, and the result is
     * marked modified and saved.
     */
    private void exportSelection(String path) {
        int file;
        int index;
        String name,
        extension;
        Widget item;
        Playlist playlist;
        
        playlist = Config.getInstance().getPlaylist();
        
        if (playlist.getPath() == null || !playlist.getPath().equals(path)) {
            playlist = new Playlist(path);
        }
        
        if (currentPlaylist != null) {
            if (getMode() == 2) {
                // file counts rows including upItem, so row k adds song k - 1.
                file = 0;
                for (Enumeration items = getItems(); items.hasMoreElements();) {
                    if ((item = (LabeledImage)items.nextElement()) != null &&
                            item.isSelected() && item.isHidden()) {
                        playlist.addItem(
                                currentPlaylist.getItemAt(file - 1));
                    }
                    file++;
                }
                setMode(0);
            } else {
                if ((index = getSelectedIndex() - 1) >= 0)
                    playlist.addItem(currentPlaylist.getItemAt(index));
            }
        } else {
            if (getMode() == 2) {
                for (Enumeration items = getItems(); items.hasMoreElements();) {
                    if ((item = (LabeledImage)items.nextElement()) != null &&
                            item.isSelected() && item.isHidden()) {
                        name = item.getText();
                        // Without a playlist the rows are files. "Song.MP3" gives ".mp3|", which
                        // must occur in Settings.audioFormats past position 0 and not in
                        // Settings.audioFormatFilters.
                        if ((file = name.lastIndexOf('.')) > 0) {
                            extension = new String(new StringBuffer()
                            .append(name.substring(file))
                            .append('|')).toLowerCase();
                            
                            if (Settings.audioFormats.indexOf(extension) > 0 &&
                                    Settings.audioFormatFilters.indexOf(
                                    extension) < 0) {
                                SongInfo song;
                                song = new SongInfo();
                                song.fields[1] = name;
                                song.fields[0] = currentPath + name;
                                
                                playlist.addItem(song);
                            }
                        }
                    }
                }
                setMode(0);
            } else {
                if ((item = getSelectedItem()) != null &&
                        (file = (name = item.getText()).lastIndexOf('.')) >
                        0) {
                    extension = new String(new StringBuffer()
                    .append(name.substring(file)).append('|'))
                    .toLowerCase();
                    
                    if (Settings.audioFormats.indexOf(extension) > 0 &&
                            Settings.audioFormatFilters.indexOf(extension) < 0) {
                        SongInfo song;
                        song = new SongInfo();
                        song.fields[1] = name;
                        song.fields[0] = currentPath + name;
                        playlist.addItem(song);
                    }
                }
            }
        }
        playlist.setModified(true);
        Playlist.save(playlist);
    }
    
    /**
     * Selects the next row whose text contains pattern, ignoring case and surrounding spaces. The
     * search wraps around and stops when it returns to the selected row; a null row ends it. index
     * comes from the command priority, and any value above 1 searches backward.
     */
    private void selectMatching(String pattern, int index) {
        int i,
        count;
        boolean reverse;
        Widget item;
        
        if (pattern == null || (pattern = pattern.trim()).length() == 0)
            return;
        
        reverse = false;
        count = 0;
        pattern = pattern.toLowerCase();
        
        if (index >= 0) {
            count = getSelectedIndex();
            if (index > 1) {
                reverse = true;
            }
        }
        if (reverse) {
            // With 10 rows and row 3 selected, the backward search checks rows 2 and 1, wraps to
            // row 9 and goes down to row 4. Row 0 is skipped when wrapping.
            for (i = count - 1; i != count;) {
                if ((item = getItem(i)) == null) {
                    return;
                }
                if (item.getText() != null &&
                        item.getText().toLowerCase().indexOf(pattern) >= 0) {
                    selectAndScroll(i);
                    return;
                }
                if (--i <= 0)
                    i = getItemCount() - 1;
            }
        } else {
            // Forward from row 3 of 10 checks rows 4 to 9, then rows 0 to 2.
            for (i = (count + 1) % getItemCount(); i != count; i = (i + 1) % getItemCount()) {
                if ((item = getItem(i)) == null)
                    return;
                if (item.getText() != null &&
                        item.getText().toLowerCase().indexOf(pattern) >= 0) {
                    selectAndScroll(i);
                    return;
                }
            }
        }
    }
    
    /**
     * On upItem, the item-specific menu entries are disabled; leaving upItem enables them again.
     * Entry 59 (move up) is disabled on row 1 and entry 60 (move down) on the last row. Each is
     * re-enabled when the selection leaves that row. Only transitions are handled, so every change
     * must be reported.
     */
    public final void selectionChanged(int oldIndex, int index) {
        if (index == 0) {
            MenuFactory.items[59].setEnabled(false);
            MenuFactory.items[56].setEnabled(false);
            MenuFactory.items[57].setEnabled(false);
            MenuFactory.items[58].setEnabled(false);
            MenuFactory.items[55].setEnabled(false);
            MenuFactory.items[64].setEnabled(false);
            MenuFactory.items[49].setEnabled(false);
            MenuFactory.items[53].setEnabled(false);
            MenuFactory.items[54].setEnabled(false);
            MenuFactory.items[60].setEnabled(false);
            MenuFactory.items[101].setEnabled(false);
            MenuFactory.items[95].setEnabled(false);
        } else if (oldIndex != index) {
            if (oldIndex == 0) {
                MenuFactory.items[59].setEnabled(true);
                MenuFactory.items[56].setEnabled(true);
                MenuFactory.items[57].setEnabled(true);
                MenuFactory.items[58].setEnabled(true);
                MenuFactory.items[55].setEnabled(true);
                MenuFactory.items[64].setEnabled(true);
                MenuFactory.items[49].setEnabled(true);
                MenuFactory.items[53].setEnabled(true);
                MenuFactory.items[54].setEnabled(true);
                MenuFactory.items[60].setEnabled(true);
                MenuFactory.items[101].setEnabled(true);
                MenuFactory.items[95].setEnabled(true);
            } else if (oldIndex == 1) {
                MenuFactory.items[59].setEnabled(true);
            } else if (oldIndex == getItemCount() - 1) {
                MenuFactory.items[60].setEnabled(true);
            }
            if (index == 1) {
                MenuFactory.items[59].setEnabled(false);
            }
            if (index == getItemCount() - 1) {
                MenuFactory.items[60].setEnabled(false);
            }
        }
    }
    
    /**
     * The genre field's default command opens the list of ProgressSource.genres. Its title lets
     * the other commandAction write the choice back into the form.
     */
    public final void commandAction(Command cmd, Item item) {
        final List list;
        
        (list = new List(LyricsReader.lines[67], List.IMPLICIT)).addCommand(
                new Command(LyricsReader.lines[1], Command.OK, 0));
        
        list.addCommand(new Command(LyricsReader.lines[3], Command.CANCEL, 1));
        
        for (int index = 0; index < ProgressSource.genres.length; index++)
            list.append(ProgressSource.genres[index], null);
        
        list.setCommandListener(this);
        
        Navigator.getInstance().show(list);
    }
    
    public final void notifyPressed(int flags) {
        super.notifyPressed(flags);
        // After the base handling, a flags value of -8 removes the marked or selected rows.
        if (flags == -8) {
            removeSelected();
        }
    }
    
    /**
     * Builds a temporary playlist stored under "data/Default.db" and plays it from its first song.
     * In mode 2, folders are scanned and files filtered by format. For a single row, a ".m3u"
     * opens directly and returns, a folder is scanned, and any other file is added without a
     * format check.
     */
    static void playSelection(ListBoxControl listBox) {
        int i;
        Enumeration items;
        SongInfo song;
        LabeledImage item;
        Playlist playlist;
        String name,
        url,
        extension;
        
        playlist = new Playlist();
        playlist.setPath(new StringBuffer(String.valueOf(Settings.storagePath))
            .append("data/") //$NON-NLS-1$
            .append("Default.db").toString()); //$NON-NLS-1$
        
        if (listBox.getMode() == 2) {
            // The loop also stops once dialog becomes null, so closing the popup ends the scan
            // early.
            for (items = listBox.getItems(); listBox.dialog != null &&
                    items.hasMoreElements();) {
                if ((item = (LabeledImage)items.nextElement()) != null &&
                        item.isSelected() && item.isHidden()) {
                    name = item.getText();
                    url = listBox.currentPath + name;
                    
                    if (name.endsWith("/")) { //$NON-NLS-1$
                        scanFolder(playlist, url);
                    } else if ((i = name.lastIndexOf('.')) > 0) {
                        extension = new String(new StringBuffer()
                            .append(name.substring(i))
                            .append('|')).toLowerCase();
                        
                        if (Settings.audioFormats.indexOf(extension) > 0 &&
                                Settings.audioFormatFilters
                                .indexOf(extension) < 0) {
                            song = new SongInfo();
                            song.fields[1] = name;
                            song.fields[0] = url;
                            playlist.addItem(song);
                        }
                    }
                }
            }
            listBox.setMode(0);
        } else if ((item = listBox.getSelectedItem()) != null &&
                item != listBox.upItem) {
            // name is lower-cased for the checks and is also what is stored as the song's
            // fields[1]; the url keeps the original case.
            name = item.getText().toLowerCase();
            url = listBox.currentPath + item.getText();
            
            if (name.endsWith(".m3u")) { //$NON-NLS-1$
                (new MediaFileHandler()).openMedia(url, null);
                return;
            } else if (name.endsWith("/")) { //$NON-NLS-1$
                scanFolder(playlist, url);
            } else {
                song = new SongInfo();
                song.fields[1] = name;
                song.fields[0] = url;
                playlist.addItem(song);
            }
        }
        // The index is reset before the playlist is handed to Config, and playback starts at song
        // 0.
        playlist.setCurrentIndex(-1);
        
        Config.getInstance().setPlaylist(playlist);
        Config.getInstance().setIndex(0);
        Config.getInstance().play(Config.playFrom[0]);
    }
    
    /**
     * dlg is not used; clearing the field is what stops the worker loops that poll dialog.
     */
    static void clearDialog(ListBoxControl listBox, ListDialog dlg) {
        listBox.dialog = null;
    }
    
    /**
     * Static accessors like these let other classes in the package read private state of a given
     * control.
     */
    static Widget parentOf(ListBoxControl listBox) {
        return listBox.getParent();
    }
    
    /**
     * Row index minus one gives the song. Each marked row updates the popup text before its lyric
     * files are deleted, and a null dialog stops the loop. In mode 2 with no popup open, nothing
     * is deleted but the mode is still reset.
     */
    static void deleteLyrics(ListBoxControl listBox) {
        Widget item;
        MediaFileHandler handler;
        
        if (listBox.currentPlaylist != null) {
            handler = new MediaFileHandler();
            
            if (listBox.getMode() == 2) {
                for (int index = 1; index < listBox.getItemCount(); index++) {
                    item = listBox.getItem(index);
                    if (listBox.dialog == null)
                        break;
                    if (item != null && item.isSelected() && item.isHidden()) {
                        listBox.dialog.setItems(new String[] {
                            LyricsReader.lines[191], item.getText()
                        });
                        listBox.dialog.fireEvent();
                        handler
                                .deleteLyricFiles(listBox.currentPlaylist
                                .getItemAt(
                                index - 1));
                    }
                }
                listBox.setMode(0);
            } else if ((item = listBox.getSelectedItem()) != null &&
                    item.isSelected()) {
                handler.deleteLyricFiles(listBox.currentPlaylist.getItemAt(
                        listBox.getSelectedIndex() - 1));
            }
        }
    }
    
    /**
     * Works like deleteLyrics, but deletes cover files.
     */
    static void deleteCovers(ListBoxControl listBox) {
        LabeledImage item;
        MediaFileHandler handler;
        
        if (listBox.currentPlaylist != null) {
            handler = new MediaFileHandler();
            
            if (listBox.getMode() == 2) {
                for (int index = 1; index < listBox.getItemCount(); index++) {
                    item = listBox.getItem(index);
                    if (listBox.dialog == null)
                        break;
                    if (item != null && item.isSelected() && item.isHidden()) {
                        listBox.dialog.setItems(new String[] {
                            LyricsReader.lines[191], item.getText()
                        });
                        listBox.dialog.fireEvent();
                        handler
                                .deleteCoverFiles(listBox.currentPlaylist
                                .getItemAt(
                                index - 1));
                    }
                }
                listBox.setMode(0);
            } else if ((item = listBox.getSelectedItem()) !=
                    null && item.isSelected()) {
                handler.deleteCoverFiles(listBox.currentPlaylist.getItemAt(
                        listBox.getSelectedIndex() - 1));
            }
        }
    }
    
    static String pathOf(ListBoxControl listBox) {
        return listBox.currentPath;
    }
    
    static Playlist playlistOf(ListBoxControl listBox) {
        return listBox.currentPlaylist;
    }
    
    static ListDialog dialogOf(ListBoxControl listBox) {
        return listBox.dialog;
    }
    
    /**
     * listBox is not used; the null new name makes renameEntry call library.renameItem(url, null).
     */
    static boolean removeLibraryEntry(ListBoxControl listBox, String url) {
        return renameEntry(url, null);
    }
    
    /**
     * name and bflags are ignored: the popup always has no name and button set 2, so onEvent's
     * name checks never match it.
     */
    static void showMessage(ListBoxControl listBox, String name, String title, String[] items, int bflags) {
        listBox.showWait(null, title, items, 2);
    }
    
    static boolean addRecommTo(ListBoxControl listBox, RecommNode folder) {
        return listBox.addRecomm(folder);
    }
    
    /**
     * Sets the path without calling navigateTo, unlike setPath.
     */
    static void assignPath(ListBoxControl listBox, String path) {
        listBox.currentPath = path;
    }
    
    static SongInfo songOf(ListBoxControl listBox) {
        return listBox.editedSong;
    }
    
    static void finishEdit(ListBoxControl listBox) {
        listBox.applyPlaylistEdit();
    }
    
    /**
     * The song shown in the tag form. It stays set until applyPlaylistEdit clears it.
     */
    private SongInfo editedSong = null;
    /**
     * The popup opened by showWait; null means none, and worker loops stop when it becomes null.
     */
    private ListDialog dialog = null;
    /**
     * Fourteen icon frames cut from the skin strip in applyConfig. Each entry stays null before
     * that and after release.
     */
    private Image[] images = new Image[14];
    /**
     * Only its low byte is compared in setFontCode.
     */
    private int fontCode;
    /**
     * The navigation state: a scheme prefix and segments, "" at the root.
     */
    private String currentPath = ""; //$NON-NLS-1$
    /**
     * A path to open at the next applyConfig; null when none is waiting.
     */
    private String pendingPath = null;
    private String searchText = null;
    /**
     * The playlist behind rows 1 to n. It is null at the root and in group lists.
     */
    private Playlist currentPlaylist = null;
    private LabeledImage highlightedItem;
    /**
     * Sign of the slide offset: 1 when going up, -1 when going down.
     */
    private int direction = 0;
    
    private FrameData frameData;
    /**
     * The last folder passed to addRecomm; recomment leaf rows index its children.
     */
    private RecommNode recommRoot = null;
    /**
     * The tag form that the genre list returns to; commandAction sets it back to null.
     */
    private Form editForm = null;
    
    private LabeledImage[] rootItems = null;
    /**
     * Always row 0 of branch views, and recognised by reference in onEvent and playSelection.
     */
    private LabeledImage upItem;
}
