/*
 * Builds the application's menu tree from one shared array of MenuItems whose positions are fixed
 * by initMenus, so every other method picks items by index. getMenu dispatches on a four-letter
 * key and calls initMenus on first use. Most menus are built once and cached in menus, and later
 * requests only reset the selection to the top. The context menus MITM, MLIB, MLST and FLST share
 * slot 1 and are rebuilt on each call, while submenus on shared items are created only while the
 * item has none. The skin and language menus merge bundled entries listed in idx.ini with files
 * found under Settings.storagePath.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.amms.control.EffectControl;

/**
 * Builds and caches the application's menus.
 */
public final class MenuFactory {
    /**
     * Filled by getEqualizerMenu with the device's preset names, or with an empty array when the
     * equalizer offers none.
     */
    public static String[] presetNames;
    /**
     * Filled by initMenus. Every method here refers to items by index, so inserting or removing an
     * entry shifts every later reference.
     */
    public static MenuItem[] items;
    /**
     * Cache slots: 0 main, 1 the current context menu, 2 lyrics, 3 equalizer, 4 skins, 5
     * languages, 6 graphics.
     */
    private static final ScrollableMenu[] menus = new ScrollableMenu[8];

    /**
     * Returns the menu for the given key, or null for a null or unknown key. Cached menus come
     * back with their first entry selected, except the equalizer and graphics menus, which are
     * returned as they are.
     */
    public static ScrollableMenu getMenu(String name) {
        if (items == null) {
            initMenus();
        }
        if (name != null) {
            if (name.equals("MAIN")) {
                ViewPanel[] viewPanels;
                ScrollableMenu menu;
                // Building MAIN also builds and attaches every submenu reachable from it,
                // including the language and skin menus. Those menus are therefore already cached
                // when later requested by their own key.
                if (menus[0] == null) {
                    // First instantiation
                    menu = menus[0] = new ScrollableMenu("MAIN", LyricsReader.lines[5]);

                    int i = 0;
                    // The top level holds items 0 to 3, then 7, 4 and 8, in that order.
                    for (; i < 4; i++) {
                        menu.appendItem(items[i]);
                    }

                    menu.appendItem(items[7]);
                    menu.appendItem(items[4]);
                    menu.appendItem(items[8]);

                    // From here on, menu is reused for each submenu, while menus[0] keeps the top
                    // level.
                    menu = new ScrollableMenu(items[0].getText());
                    menu.appendItem(items[9]);
                    menu.appendItem(items[10]);
                    // Without configured view panels, this submenu keeps only items 9 and 10.
                    if ((viewPanels = Config.getInstance().viewPanels) != null) {
                        int panel;
                        for (panel = 0; panel < viewPanels.length; panel++) {
                            if (viewPanels[panel] != null) {
                                if (viewPanels[panel].getName() != null) {
                                    for (i = 11; i < 15; i++) {
                                        // Both strings are interned, so the identity test matches
                                        // equal names.
                                        if (viewPanels[panel].getName().intern() == items[i].getName().intern()) {
                                            menu.appendItem(items[i]);
                                            break;
                                        }
                                    }

                                    // i reaches 15 only when none of items 11 to 14 has this
                                    // panel's name. Such a panel gets a new item labelled with its
                                    // text, or with its name when the text is null.
                                    if (i == 15) {
                                        if (viewPanels[panel].getText() != null) {
                                            menu.appendItem(new MenuItem(viewPanels[panel].getName(), viewPanels[panel].getText(), null));
                                        } else {
                                            menu.appendItem(new MenuItem(viewPanels[panel].getName(), viewPanels[panel].getName(), null));
                                        }
                                    }
                                }
                            }
                        }

                        // every view item whose panel the skin has
                        for (i = 11; i < 15; i++) {
                            for (panel = 0; panel < viewPanels.length; panel++) {
                                if (viewPanels[panel] != null && viewPanels[panel].getName() != null) {
                                    if (viewPanels[panel].getName().intern() == items[i].getName().intern()) {
                                        menu.appendItem(items[i]);
                                    }
                                }
                            }
                        }

                    }
                    items[0].setSubMenu(menu);

                    menu = new ScrollableMenu(items[1].getText());
                    int index;
                    for (index = 15; index < 23; index++) {
                        menu.appendItem(items[index]);
                    }
                    items[1].setSubMenu(menu);

                    menu = new ScrollableMenu(items[2].getText());
                    for (index = 23; index < 27; index++) {
                        items[index].setSelected(true);
                        menu.appendItem(items[index]);
                    }
                    items[2].setSubMenu(menu);
                    // Settings.playMode indexes the four items 23 to 26 just added, and that one
                    // entry is flagged hidden. Only values 0 to 3 pick one of them.
                    menu.getItem(Settings.playMode).setHidden(true);

                    menu = new ScrollableMenu(items[3].getText());
                    for (index = 27; index < 33; index++) {
                        menu.appendItem(items[index]);
                    }
                    items[3].setSubMenu(menu);

                    // This submenu has no title and hangs under item 102, which is itself added to
                    // item 4's submenu just below.
                    menu = new ScrollableMenu();
                    menu.appendItem(items[33]);
                    menu.appendItem(items[34]);
                    items[102].setSubMenu(menu);

                    // Items 5, 102, 103 and 104 appear here and each gets its own submenu, some of
                    // them only further down.
                    menu = new ScrollableMenu(items[4].getText());
                    menu.appendItem(items[5]);
                    menu.appendItem(items[6]);
                    menu.appendItem(items[102]);
                    menu.appendItem(items[104]);
                    items[38].setSelected(true);
                    menu.appendItem(items[38]);
                    menu.appendItem(items[36]);
                    menu.appendItem(items[39]);
                    menu.appendItem(items[103]);
                    items[4].setSubMenu(menu);

                    menu = new ScrollableMenu(items[5].getText());
                    for (index = 41; index < 47; index++) {
                        menu.appendItem(items[index]);
                    }
                    menu.appendItem(items[96]);
                    items[5].setSubMenu(menu);

                    menu = new ScrollableMenu(items[103].getText());
                    menu.appendItem(items[40]);
                    menu.appendItem(items[97]);
                    menu.appendItem(items[47]);
                    items[103].setSubMenu(menu);

                    menu = new ScrollableMenu(items[104].getText());
                    items[105].setSelected(true);
                    // Item 105's hidden flag follows whether customBackground is above 0. Items
                    // 35, 98 and 37 follow keepScreenOn, rememberPosition and vibrate in the same
                    // way.
                    items[105].setHidden(Settings.customBackground > 0);
                    menu.appendItem(items[105]);
                    menu.appendItem(items[37]);
                    items[35].setSelected(true);
                    items[35].setHidden(Settings.keepScreenOn);
                    menu.appendItem(items[35]);
                    items[98].setSelected(true);
                    items[98].setHidden(Settings.rememberPosition);
                    menu.appendItem(items[98]);
                    items[104].setSubMenu(menu);

                    // Language menu
                    items[6].setSubMenu(getLanguageMenu());

                    // Skin menu
                    items[7].setSubMenu(getSkinMenu());

                    // The label of item 39 depends on whether fadeIn is zero. setText replaces the
                    // whole label, so the hotkeys[17] text built in initMenus is appended again
                    // below.
                    if (Settings.fadeIn == 0)
                        items[39].setText(LyricsReader.lines[49]);
                    else
                        items[39].setText(LyricsReader.lines[48]);
                    items[39].setText(items[39].getText() + ' ' +
                            EqualizerItem.format(Settings.hotkeys[17], false));

                    // Whether the view item at index 14 is available follows
                    // Config.equalizerEnabled.
                    items[14].setAvailable(Config.equalizerEnabled);

                    items[37].setSelected(true);
                    items[37].setHidden(Settings.vibrate);
                } else {
                    // Later calls reuse the cached tree and only move the selection back to the
                    // first entry.
                    menus[0].setSelectedIndex(0);
                }

                return menus[0];
            }

            // EXIT and RETN come back as new menus on every call, carrying only a key and a title;
            // no items are added here.
            if (name.equals("EXIT")) {
                return new ScrollableMenu("EXIT", LyricsReader.lines[14]);
            }

            if (name.equals("RETN")) {
                return new ScrollableMenu("RETN", LyricsReader.lines[4]);
            }

            if (name.equals("LANG")) {
                return getLanguageMenu();
            }

            if (name.equals("LYRC")) {
                return getLyricsMenu();
            }

            if (name.equals("MITM")) {
                // Slot 1 holds whichever context menu was built last. That menu is emptied before
                // the slot gets a new one, and the same shared MenuItems are then appended to the
                // new menu.
                if (menus[1] != null) {
                    menus[1].clearItems();
                }

                menus[1] = new ScrollableMenu("MITM", LyricsReader.lines[68]);
                menus[1].appendItem(items[48]);
                menus[1].appendItem(items[55]);
                menus[1].appendItem(items[56]);

                menus[1].appendItem(items[57]);

                menus[1].appendItem(items[50]);
                menus[1].appendItem(items[51]);
                menus[1].appendItem(items[59]);

                menus[1].appendItem(items[60]);
                menus[1].appendItem(items[52]);

                // The tools submenu hangs on the shared item 57, so it is built once and reused by
                // later MITM requests.
                if (items[57].getSubMenu() == null) {
                    ScrollableMenu toolMenu = new ScrollableMenu(items[57].getText());
                    toolMenu.appendItem(items[99]);
                    toolMenu.appendItem(items[58]);
                    toolMenu.appendItem(items[86]);
                    toolMenu.appendItem(items[100]);
                    items[57].setSubMenu(toolMenu);
                }

                // Each helper builds its submenu only if the item has none yet.
                buildTrackSubmenu();
                buildEncodingSubmenu();

                return menus[1];
            }

            // MLIB offers only items 48 and 52.
            if (name.equals("MLIB")) {
                if (menus[1] != null)
                    menus[1].clearItems();

                menus[1] = new ScrollableMenu("MLIB", LyricsReader.lines[68]);
                menus[1].appendItem(items[48]);
                menus[1].appendItem(items[52]);
                return menus[1];
            }

            // MLST and FLST both include the track submenu on item 51, but not the encoding
            // submenu.
            if (name.equals("MLST")) {
                if (menus[1] != null) {
                    menus[1].clearItems();
                }

                menus[1] = new ScrollableMenu("MLST", LyricsReader.lines[68]);
                menus[1].appendItem(items[48]);
                menus[1].appendItem(items[49]);
                menus[1].appendItem(items[101]);
                menus[1].appendItem(items[51]);
                menus[1].appendItem(items[52]);
                buildTrackSubmenu();
                return menus[1];
            }

            if (name.equals("SKIN"))  // Skin chooser
                return getSkinMenu();

            if (name.equals("FLST"))
            {
                if (menus[1] != null)
                    menus[1].clearItems();

                menus[1] = new ScrollableMenu("FLST", LyricsReader.lines[68]);
                menus[1].appendItem(items[48]);
                menus[1].appendItem(items[95]);
                menus[1].appendItem(items[54]);
                menus[1].appendItem(items[55]);
                menus[1].appendItem(items[49]);
                menus[1].appendItem(items[101]);
                menus[1].appendItem(items[51]);
                menus[1].appendItem(items[52]);
                buildTrackSubmenu();
                return menus[1];
            }

            if (name.equals("EQ"))  // Equalizer menu
                return getEqualizerMenu();

            if (name.equals("GRPH"))  // Graphics menu
                return getGraphicsMenu();
        }

        return null;
    }

    /**
     * Attaches items 64 to 67 under item 51, but only on the first call; later calls keep the
     * existing submenu.
     */
    private static void buildTrackSubmenu() {
        if (items[51].getSubMenu() == null) {
            ScrollableMenu menu = new ScrollableMenu(items[51].getText());
            for (int i = 64; i < 68; i++) {
                menu.appendItem(items[i]);
            }
            items[51].setSubMenu(menu);
        }
    }

    /**
     * Attaches items 61 to 63 plus one newly created item under item 50, once only. The extra item
     * is therefore created just on the first call.
     */
    private static void buildEncodingSubmenu() {
        if (items[50].getSubMenu() == null) {
            ScrollableMenu menu = new ScrollableMenu(items[50].getText());
            for (int i = 61; i < 64; i++) {
                menu.appendItem(items[i]);
            }
            menu.appendItem(new MenuItem(LyricsReader.lines[211]));
            items[50].setSubMenu(menu);
        }
    }

    /**
     * Built once into slot 2; later calls only reset the selection to the first entry.
     */
    private static ScrollableMenu getLyricsMenu() {
        ScrollableMenu menu;
        if (menus[2] == null) {
            menus[2] = new ScrollableMenu("LYRC", LyricsReader.lines[19]);
            int i = 68;
            // The loop leaves i at 75, which is where the submenu below starts.
            for (i = 68; i < 75; i++) {
                menus[2].appendItem(items[i]);
            }
            items[72].setSelected(true);
            // Item 72 is flagged hidden only when vibrate is off and bootCount is odd, and it is
            // available only when vibrate is off.
            items[72].setHidden(!Settings.vibrate && ((Settings.bootCount & 1) == 1));
            items[72].setAvailable(!Settings.vibrate);
            items[74].setSelected(true);
            items[74].setHidden(Settings.lyricsAutoLoad);
            // The submenu of item 71 receives items 75 and 85, then 76 to 79, in that order, all
            // marked selectable.
            menu = new ScrollableMenu(items[71].getText());
            items[i].setSelected(true);
            menu.appendItem(items[i++]);
            items[85].setSelected(true);
            menu.appendItem(items[85]);
            for (; i < 80; i++) {
                items[i].setSelected(true);
                menu.appendItem(items[i]);
            }
            items[71].setSubMenu(menu);
            items[75].setHidden(Settings.smoothScroll);
            items[76].setHidden(Settings.karaoke);
            items[85].setHidden(Settings.lyricsFade);
            // All three alignment items are unflagged first, then at most one is flagged hidden to
            // match lyricsAlign. An alignment other than center, left or right leaves all three
            // unflagged.
            items[77].setHidden(false);
            items[78].setHidden(false);
            items[79].setHidden(false);
            if (Settings.lyricsAlign == Painter.ANCHOR_CENTER)
                items[77].setHidden(true);
            else if (Settings.lyricsAlign == Painter.ANCHOR_LEFT)
                items[78].setHidden(true);
            else if (Settings.lyricsAlign == Painter.ANCHOR_RIGHT)
                items[79].setHidden(true);
        } else {
            menus[2].setSelectedIndex(0);
        }
        return menus[2];
    }

    /**
     * Built once into slot 3, including the preset lists. Unlike the other cached menus, its
     * selection is not reset on later calls.
     */
    private static ScrollableMenu getEqualizerMenu() {
        if (menus[3] == null) {
            menus[3] = new ScrollableMenu("EQ", LyricsReader.lines[20]);
            // Presets come from the equalizer only when it is an EffectControl from the Advanced
            // Multimedia Supplements API. Otherwise the list is empty and only the stored
            // equalizer names are offered.
            if (EqualizerScreen.equalizer instanceof EffectControl) {
                presetNames = ((EffectControl) EqualizerScreen.equalizer).getPresetNames();
            } else {
                presetNames = new String[0];
            }
            int i = 80;
            for (i = 80; i < 85; i++) {
                menus[3].appendItem(items[i]);
            }

            ScrollableMenu menu = new ScrollableMenu(LyricsReader.lines[97]);
            // Settings.equalizerCount encodes the current choice. A positive value n flags device
            // preset n - 1 as hidden, so 2 flags the second preset.
            int coefIndex = Settings.equalizerCount - 1;
            for (int j = 0; j < presetNames.length; j++) {
                MenuItem item = new MenuItem(presetNames[j], presetNames[j], null);
                item.setSelected(true);
                menu.appendItem(item);
                if (j == coefIndex) {
                    item.setHidden(true);
                }
            }

            // A negative value flags a stored entry instead: -3 gives coefIndex 2, so the stored
            // name at index 2 is flagged. Zero gives -1 in both loops, so nothing is flagged.
            coefIndex = -Settings.equalizerCount - 1;
            for (int j = 0; j < Settings.equalizerNames.length; j++) {
                if (Settings.equalizerNames[j] != null) {
                    // Stored entries are named by their array index as a string, while device
                    // presets are named by the preset name itself. Null slots are skipped in this
                    // list.
                    MenuItem item = new MenuItem(String.valueOf(j), Settings.equalizerNames[j], null);
                    item.setSelected(true);
                    menu.appendItem(item);
                    if (j == coefIndex) {
                        item.setHidden(true);
                    }
                }
            }
            items[82].setSubMenu(menu);

            menu = new ScrollableMenu(LyricsReader.lines[98]);
            // The next two submenus list every stored slot, with empty slots shown under a
            // placeholder label. Each slot yields exactly one item, so item positions equal
            // equalizerNames indices.
            for (int j = 0; j < Settings.equalizerNames.length; j++) {
                MenuItem item;
                if (Settings.equalizerNames[j] != null) {
                    item = new MenuItem(Settings.equalizerNames[j]);
                } else {
                    item = new MenuItem(LyricsReader.lines[105]);
                }
                menu.appendItem(item);
            }
            items[83].setSubMenu(menu);

            menu = new ScrollableMenu(LyricsReader.lines[77]);
            for (int j = 0; j < Settings.equalizerNames.length; j++) {
                MenuItem item;
                if (Settings.equalizerNames[j] != null) {
                    item = new MenuItem(Settings.equalizerNames[j]);
                } else {
                    item = new MenuItem(LyricsReader.lines[105]);
                }
                menu.appendItem(item);
            }
            items[84].setSubMenu(menu);

        }
        return menus[3];
    }

    /**
     * Built once into slot 6 with items 89 and 90, and item 89 gets a submenu of items 91 to 93.
     */
    private static ScrollableMenu getGraphicsMenu() {
        if (menus[6] == null) {
            menus[6] = new ScrollableMenu("GRPH", LyricsReader.lines[68]);
            int i = 89;
            for (i = 89; i < 91; i++) {
                menus[6].appendItem(items[i]);
            }
            ScrollableMenu menu = new ScrollableMenu(items[89].getText());
            for (i = 91; i < 94; i++) {
                items[i].setSelected(true);
                items[i].setHidden(false);
                menu.appendItem(items[i]);
            }
            // Flags one background item by the magnitude of customBackground, ignoring its sign:
            // 0, 1 or -1 picks 91, ±2 picks 92, and ±3 picks 93.
            items[91 + Math.max(Math.abs(Settings.customBackground) - 1, 0)].
                    setHidden(true);
            items[89].setSubMenu(menu);
        }
        return menus[6];
    }

    private static ScrollableMenu getSkinMenu() {
        if (menus[4] == null) {
            menus[4] = new ScrollableMenu("SKIN", LyricsReader.lines[13]);
            String selected = Settings.lastFile;
            // When the last file is not a .tsk file, only its directory part with the trailing
            // slash is kept, so a/b/c.ini becomes a/b/. That matches how folder items are named
            // below. Without any slash, the value is kept whole.
            if (selected != null && !selected.toLowerCase().endsWith(".tsk")) {
                int p = selected.lastIndexOf('/') + 1;
                if (p > 0)
                    selected = selected.substring(0, p);
            }
            // Bundled skins come first, followed by whatever lies in the skin folder on storage.
            addIndexedItems(menus[4], "resource://skin", selected);
            String dir = Settings.storagePath + "skin/";
            Enumeration fileList;
            FileConnection folder = null;
            try {
                // The listing is taken before the folder is closed. If anything here throws, the
                // menu keeps only the bundled skins. If open itself failed, folder is still null,
                // and the inner catch swallows the exception from the close attempt.
                folder = (FileConnection) Connector.open(dir, Connector.READ);
                fileList = folder.list();
                folder.close();
            } catch (Exception e) {
                try {
                    folder.close();
                } catch (Exception e2) {
                }
                return menus[4];
            }
            while (fileList.hasMoreElements()) {
                String fileName = (String) fileList.nextElement();
                // A subfolder becomes an item named by its full path with the trailing slash, and
                // labelled without that slash.
                if (fileName.endsWith("/")) {
                    MenuItem folderItem = new MenuItem(dir + fileName,
                            fileName.substring(0, fileName.length() - 1), null);
                    folderItem.setSelected(true);
                    if (folderItem.getName().equals(selected)) {
                        folderItem.setHidden(true);
                    }
                    menus[4].appendItem(folderItem);
                } else if (fileName.toLowerCase().endsWith(".tsk")) {
                    MenuItem fileItem = new MenuItem(dir + fileName,
                            fileName.substring(0, fileName.length() - 4), null);
                    fileItem.setSelected(true);
                    if (fileItem.getName().equals(selected)) {
                        fileItem.setHidden(true);
                    }
                    menus[4].appendItem(fileItem);
                }
            }
        } else {
            menus[4].setSelectedIndex(0);
        }
        return menus[4];
    }

    static void addIndexedItems(ScrollableMenu menu, String path, String selected) {
        InputStream input = SkinLoader.openResource(path + "/idx.ini");
        if (input != null) {
            LineReader reader = new LineReader(new EncodingReader(input));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int p = line.indexOf('=');
                    if (p > 0) {
                        MenuItem entry = new MenuItem(line.substring(p + 1),
                                line.substring(0, p), null);
                        if (entry.getName().startsWith("/"))
                            entry.setName(path + entry.getName());
                        entry.setSelected(true);
                        if (entry.getName().equals(selected)) {
                            entry.setHidden(true);
                        }
                        menu.appendItem(entry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                input.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Built once into slot 5: bundled languages from idx.ini come first, then .lng files in the
     * storage lang folder. If that folder cannot be listed, only the bundled entries remain.
     */
    private static ScrollableMenu getLanguageMenu() {
        if (menus[5] == null) {
            menus[5] = new ScrollableMenu("LANG", LyricsReader.lines[12]);
            addIndexedItems(menus[5], "resource://lang", Settings.languageUrl);
            String dir = Settings.storagePath + "lang/";
            Enumeration fileList;
            try {
                FileConnection folder = (FileConnection) Connector.open(dir, Connector.READ);
                fileList = folder.list("*.lng", false);
                folder.close();
            } catch (Exception e) {
                return menus[5];
            }
            while (fileList.hasMoreElements()) {
                String fileName = (String) fileList.nextElement();
                // The label drops everything from the last dot, so x.lng shows as x. The name is
                // the full path, which is compared with Settings.languageUrl to flag the current
                // language.
                MenuItem fileItem = new MenuItem(dir + fileName,
                        fileName.substring(0, fileName.lastIndexOf('.')), null);
                fileItem.setSelected(true);
                if (fileItem.getName().equals(Settings.languageUrl)) {
                    fileItem.setHidden(true);
                }
                menus[5].appendItem(fileItem);
            }
        } else {
            menus[5].setSelectedIndex(0);
        }
        return menus[5];
    }

    /**
     * Empties and drops every cached menu so that the next getMenu rebuilds it. It then recreates
     * all items from the current LyricsReader.lines and hotkeys, so labels only change after this
     * runs again.
     */
    public static void initMenus() {
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null) {
                menus[i].clearItems();
                menus[i] = null;
            }
        }

        // Entry order defines the indices used throughout this class. Items 11 to 14 carry
        // Config.panelIds as their names so they can be matched to view panels by name.
        MenuFactory.items = new MenuItem[]{
                new MenuItem(LyricsReader.lines[6]),
                new MenuItem(LyricsReader.lines[7]),
                new MenuItem(LyricsReader.lines[8]),
                new MenuItem(LyricsReader.lines[9]),
                new MenuItem(LyricsReader.lines[10]),
                new MenuItem(LyricsReader.lines[11]),
                new MenuItem(LyricsReader.lines[12]),
                new MenuItem(LyricsReader.lines[13]),
                new MenuItem(LyricsReader.lines[14]),
                new MenuItem(LyricsReader.lines[15]),
                new MenuItem(LyricsReader.lines[16]),
                new MenuItem(Config.panelIds[0], LyricsReader.lines[17] + ' ' +
                        EqualizerItem.format(Settings.hotkeys[9], false), null),
                new MenuItem(Config.panelIds[1], LyricsReader.lines[18] + ' ' +
                        EqualizerItem.format(Settings.hotkeys[10], false), null),
                new MenuItem(Config.panelIds[2], LyricsReader.lines[19] + ' ' +
                        EqualizerItem.format(Settings.hotkeys[11], false), null),
                new MenuItem(Config.panelIds[3], LyricsReader.lines[20] + ' ' +
                        EqualizerItem.format(Settings.hotkeys[12], false), null),
                new MenuItem(LyricsReader.lines[21] + ' ' + EqualizerItem.format(Settings.hotkeys[0], false)),
                new MenuItem(LyricsReader.lines[23] + ' ' + EqualizerItem.format(Settings.hotkeys[1], false)),
                new MenuItem(LyricsReader.lines[27] + ' ' + EqualizerItem.format(Settings.hotkeys[3] | 0x10000, false)),
                new MenuItem(LyricsReader.lines[26] + ' ' + EqualizerItem.format(Settings.hotkeys[2] | 0x10000, false)),
                new MenuItem(LyricsReader.lines[25] + ' ' + EqualizerItem.format(Settings.hotkeys[3], false)),
                new MenuItem(LyricsReader.lines[24] + ' ' + EqualizerItem.format(Settings.hotkeys[2], false)),
                new MenuItem(LyricsReader.lines[28] + ' ' + EqualizerItem.format(Settings.hotkeys[13], false)),
                new MenuItem(LyricsReader.lines[29] + ' ' + EqualizerItem.format(Settings.hotkeys[14], false)),
                new MenuItem(LyricsReader.lines[32]),
                new MenuItem(LyricsReader.lines[30]),
                new MenuItem(LyricsReader.lines[31]),
                new MenuItem(LyricsReader.lines[33]),
                new MenuItem(LyricsReader.lines[36]),
                new MenuItem(LyricsReader.lines[37]),
                new MenuItem(LyricsReader.lines[35]),
                new MenuItem(LyricsReader.lines[34]),
                new MenuItem(LyricsReader.lines[38]),
                new MenuItem(LyricsReader.lines[39]),
                new MenuItem(LyricsReader.lines[40] + ' ' + EqualizerItem.format(Settings.hotkeys[5], false)),
                new MenuItem(LyricsReader.lines[42] + ' ' + EqualizerItem.format(Settings.hotkeys[6], false)),
                new MenuItem(LyricsReader.lines[44] + ' ' + EqualizerItem.format(Settings.hotkeys[15], false)),
                new MenuItem(LyricsReader.lines[45] + ' ' + EqualizerItem.format(Settings.hotkeys[8], false)),
                new MenuItem(LyricsReader.lines[46] + ' ' + EqualizerItem.format(Settings.hotkeys[16], false)),
                new MenuItem(LyricsReader.lines[47] + ' ' + EqualizerItem.format(Settings.hotkeys[7], false)),
                new MenuItem(LyricsReader.lines[49] + ' ' + EqualizerItem.format(Settings.hotkeys[17], false)),
                new MenuItem(LyricsReader.lines[50]),
                new MenuItem(LyricsReader.lines[51]),
                new MenuItem(LyricsReader.lines[19]),
                new MenuItem(LyricsReader.lines[52]),
                new MenuItem(LyricsReader.lines[53]),
                new MenuItem(LyricsReader.lines[54]),
                new MenuItem(LyricsReader.lines[55]),
                new MenuItem(LyricsReader.lines[56]),
                new MenuItem(LyricsReader.lines[4]),
                new MenuItem(LyricsReader.lines[69]),
                new MenuItem(LyricsReader.lines[70]),
                new MenuItem(LyricsReader.lines[71]),
                new MenuItem(LyricsReader.lines[72]),
                new MenuItem(LyricsReader.lines[16]),
                new MenuItem(LyricsReader.lines[74]),
                new MenuItem(LyricsReader.lines[75]),
                new MenuItem(LyricsReader.lines[76]),
                new MenuItem(LyricsReader.lines[77]),
                new MenuItem(LyricsReader.lines[78]),
                new MenuItem(LyricsReader.lines[79]),
                new MenuItem(LyricsReader.lines[80]),
                new MenuItem(LyricsReader.lines[81]),
                new MenuItem(LyricsReader.lines[82]),
                new MenuItem(LyricsReader.lines[83]),
                new MenuItem(LyricsReader.lines[84]),
                new MenuItem(LyricsReader.lines[85]),
                new MenuItem(LyricsReader.lines[86]),
                new MenuItem(LyricsReader.lines[87]),
                new MenuItem(LyricsReader.lines[91]),
                new MenuItem(LyricsReader.lines[92]),
                new MenuItem(LyricsReader.lines[93]),
                new MenuItem(LyricsReader.lines[101]),
                new MenuItem(LyricsReader.lines[230]),
                new MenuItem(LyricsReader.lines[78]),
                new MenuItem(LyricsReader.lines[89]),
                new MenuItem(LyricsReader.lines[154]),
                new MenuItem(LyricsReader.lines[153]),
                new MenuItem(LyricsReader.lines[103]),
                new MenuItem(LyricsReader.lines[102]),
                new MenuItem(LyricsReader.lines[104]),
                new MenuItem(LyricsReader.lines[95]),
                new MenuItem(LyricsReader.lines[96]),
                new MenuItem(LyricsReader.lines[97]),
                new MenuItem(LyricsReader.lines[98]),
                new MenuItem(LyricsReader.lines[77]),
                new MenuItem(LyricsReader.lines[166]),
                new MenuItem(LyricsReader.lines[225]),
                new MenuItem(LyricsReader.lines[216]),
                new MenuItem(LyricsReader.lines[217]),
                new MenuItem(LyricsReader.lines[218]),
                new MenuItem(LyricsReader.lines[222]),
                new MenuItem(LyricsReader.lines[0]),
                new MenuItem(LyricsReader.lines[219]),
                new MenuItem(LyricsReader.lines[220]),
                new MenuItem(LyricsReader.lines[221]),
                new MenuItem(LyricsReader.lines[21]),
                new MenuItem(LyricsReader.lines[167]),
                new MenuItem(LyricsReader.lines[168]),
                new MenuItem(LyricsReader.lines[169]),
                new MenuItem(LyricsReader.lines[226]),
                new MenuItem(LyricsReader.lines[224]),
                new MenuItem(LyricsReader.lines[77]),
                new MenuItem(LyricsReader.lines[227]),
                new MenuItem(LyricsReader.lines[228]),
                new MenuItem(LyricsReader.lines[229]),
                new MenuItem(LyricsReader.lines[223])
        };
    }
}
