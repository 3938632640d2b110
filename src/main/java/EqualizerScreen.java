/*
 * Shows one vertical slider per band of a shared audio equalizer and lets the user change levels,
 * pick built-in presets, and save, load or remove user profiles. The constructor sizes the sliders
 * from the static equalizer control, then setModel and applyConfig lay them out and style them.
 * Key handlers move the highlighted band or nudge its level. Menu events arrive through onEvent,
 * and saving finishes in commandAction after a text box is dismissed. Current levels live in row 0
 * of Settings.equalizerTable and user profiles in the rows after it, while Settings.equalizerCount
 * records which source the current levels came from.
 */
import javax.microedition.amms.control.EffectControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EqualizerScreen extends ContainerWidget implements ConfigurableAnimation, Callback2, CommandListener {

    private SliderBar[] bands;
    /**
     * Shared control, cast to EqualizerControl and EffectControl wherever it is used. It has to be
     * set before any instance is built; otherwise the constructor's calls throw, the exception is
     * only logged, and bands stays null.
     */
    public static Object equalizer = null;
    private int minLevel = 0;
    private int maxLevel = 0;
    /**
     * Level change per key press; the constructor replaces the initial 5 with one 24th of the
     * level range.
     */
    private int step = 5;
    private int bandCount = 0;
    /**
     * Index of the highlighted band; the key handlers keep it within 0..bandCount-1 by wrapping at
     * both ends.
     */
    private int selectedBand = 0;

    /**
     * The Top fields style the highlighted band and the Bottom fields every other band;
     * applyConfig fills them from the model.
     */
    private int colorTop = 0;
    private int colorBottom = 0;
    private Image imageTop = null;
    private Image imageBottom = null;
    private Rect regionTop = null;
    private Rect regionBottom = null;

    /**
     * Skin data supplied by setModel and read by applyConfig.
     */
    private FrameData model = null;

    public FrameData getConfig() {
        return model;
    }

    public EqualizerScreen(String name) {
        super();
        setName(name);
        try {
            EqualizerControl u = (EqualizerControl) equalizer;
            bandCount = u.getNumberOfBands();
            minLevel = u.getMinBandLevel();
            maxLevel = u.getMaxBandLevel();
            // Sliders work in offsets from minLevel, so their maximum is the full range. For
            // example, levels -1200..1200 give a slider range of 2400, and after the division by
            // 24 below, a step of 100.
            step = maxLevel - minLevel;
            bands = new SliderBar[bandCount];
            for (int i = 0; i < bands.length; i++) {
                bands[i] = new SliderBar();
                bands[i].setParent(this);
                bands[i].setMax(step);
                // Seeds each slider from the saved current levels in row 0, which must hold at
                // least bandCount entries.
                bands[i].setPosition(Settings.equalizerTable[0][i] - minLevel);
            }
            step /= 24;
        } catch (Exception e) {
            Log.writeLog(e.getMessage(), false);
        }
    }

    /**
     * Reads widths, colours and images from the model, then gives each band its own FrameData and
     * lays the bands out side by side across the widget width.
     */
    public void applyConfig() {
        int frameWidth = 0;
        if (model != null) {
            // countsCopy[0] is the width of one band. codesCopy[0] and codesCopy[4] give the
            // normal and highlighted colours, and groupsCopy[0] and groupsCopy[1] give the
            // highlighted and normal images.
            if (model.countsCopy != null) frameWidth = model.countsCopy[0];
            if (model.codesCopy != null) {
                if (model.codesCopy[0] != null) colorBottom = model.codesCopy[0][0];
                if (model.codesCopy.length > 4 && model.codesCopy[4] != null) colorTop = model.codesCopy[4][0];
            }
            if (model.groupsCopy != null) {
                if (model.groupsCopy[0] != null) {
                    imageTop = model.groupsCopy[0].createImage();
                    regionTop = model.groupsCopy[0].getMask();
                    // A positive alpha on the image group sets bit 24 of the matching colour.
                    if (model.groupsCopy[0].getAlpha() > 0) {
                        colorTop = 0x1000000 | colorTop;
                    }
                }
                if (model.groupsCopy.length > 1 && model.groupsCopy[1] != null) {
                    imageBottom = model.groupsCopy[1].createImage();
                    regionBottom = model.groupsCopy[1].getMask();
                    if (model.groupsCopy[1].getAlpha() > 0) {
                        colorBottom = 0x1000000 | colorBottom;
                    }
                }
            }
        }

        int delta = frameWidth * bandCount;
        // The leftover width is split over bandCount-1 gaps, rounded up. For example, width 100,
        // frame 10 and 5 bands give (100-50+3)/4 = 13, so bands start at 0, 23, 46, 69 and 92, and
        // the last one reaches the right edge.
        int spacing = frameWidth + (getWidth2() - delta + bandCount - 2) / (bandCount - 1);
        for (int i = 0; i < bands.length; i++) {
            FrameData sp = new FrameData();
            sp.sections = new Rect[] { new Rect(i * spacing, 0, frameWidth, getHeight2()), null };
            // The normal image goes in as the band's default group; onEnter swaps the highlight in
            // later.
            if (imageBottom != null) sp.groups[0] = model.groupsCopy[1];
            sp.codes = new int[][] { new int[4], model.codesCopy[0], model.codesCopy[1], { 0xFF000000, 0xFF000000, 0, 0 } };
            sp.groupsCopy = new ImageProcessor[] { model.groupsCopy[2], model.groupsCopy[3] };
            sp.codesCopy = new int[][] { model.codesCopy[2], model.codesCopy[3] };
            sp.countsCopy = new int[] { Graphics.TOP | Graphics.HCENTER, 0 };
            bands[i].setStyle(sp);
            // Order matters: the style is set, skin attributes are applied to it, and then the
            // band lays itself out from that style.
            SkinLoader.applyAttributes(sp, bands[i]);
            bands[i].applyConfig();
        }

        // Only when hosted in the panel named by Config.panelIds[3] does the screen attach the EQ
        // menu as the parent's right menu and listen to it. If the screen is already selected,
        // onEnter draws the highlight right away.
        if (getParent() != null && Config.panelIds[3].equals(getParent().getName())) {
            ScrollableMenu messageListOverlay = MenuFactory.getMenu("EQ");
            messageListOverlay.addListener(this);
            ViewPanel parent = (ViewPanel) getParent();
            parent.setRightMenu(messageListOverlay);
            if (parent.getSelectedChild() == this) {
                onEnter();
            }
        }
    }

    /**
     * Drops the image references; applyConfig has to run again to restore them.
     */
    public void release() {
        setIcon(null);
        imageTop = null;
        imageBottom = null;
    }

    public void setModel(FrameData model) {
        this.model = model;
    }

    protected void paint(Painter g) {
        super.paint(g);
        // The clip is saved first because clipRect only narrows it. Restoring it after each band
        // keeps every later band from being clipped to the previous band's bounds.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        for (int i = 0; i < bands.length; i++) {
            // Each band paints in its own coordinates, so the graphics origin moves to the band
            // and back.
            g.translate(bands[i].getX(), bands[i].getY());
            g.clipRect(0, 0, bands[i].getWidth2(), bands[i].getHeight2());
            bands[i].paint(g);
            g.translate(-bands[i].getX(), -bands[i].getY());
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Gives the selected band the highlight image, region and colour, then notifies listeners;
     * onExit puts the normal ones back.
     */
    protected void onEnter() {
        bands[selectedBand].setIcon(imageTop);
        bands[selectedBand].setIconRegion(regionTop);
        bands[selectedBand].setBackgroundColor(colorTop);
        fireEvent();
    }

    protected void onExit() {
        bands[selectedBand].setIcon(imageBottom);
        bands[selectedBand].setIconRegion(regionBottom);
        bands[selectedBand].setBackgroundColor(colorBottom);
    }

    /**
     * Keys -203 and -204 move the highlight to the previous or next band with wraparound, while
     * -201 and -202 raise or lower the selected level by step. onExit runs before selectedBand
     * changes so the old band loses its highlight.
     */
    public void notifyPressed(int key) {
        switch (key) {
            case -203: {
                onExit();
                selectedBand--;
                if (selectedBand < 0) selectedBand = bandCount - 1;
                onEnter();
                break;
            }
            case -204: {
                onExit();
                selectedBand = (selectedBand + 1) % bandCount;
                onEnter();
                break;
            }
            case -201: {
                // The slider position is clamped to 0..getMax(), stored as an absolute level by
                // adding minLevel, and applied to the control. For example, with minLevel -1200
                // and step 100, position 2350 becomes 2450, clamps to 2400 and gives level 1200.
                int p = bands[selectedBand].getPosition() + step;
                if (p > bands[selectedBand].getMax()) p = bands[selectedBand].getMax();
                bands[selectedBand].setPosition(p);
                Settings.equalizerTable[0][selectedBand] = p + minLevel;
                ((EqualizerControl) equalizer).setBandLevel(Settings.equalizerTable[0][selectedBand], selectedBand);
                // Zero marks the current levels as hand-set, not taken from any preset or profile.
                Settings.equalizerCount = 0;
                break;
            }
            case -202: {
                int p = bands[selectedBand].getPosition() - step;
                if (p < 0) p = 0;
                bands[selectedBand].setPosition(p);
                Settings.equalizerTable[0][selectedBand] = p + minLevel;
                ((EqualizerControl) equalizer).setBandLevel(Settings.equalizerTable[0][selectedBand], selectedBand);
                Settings.equalizerCount = 0;
                break;
            }
        }
        fireEvent();
    }

    /**
     * Held keys repeat the same action as single presses.
     */
    public void notifyRepeated(int key) {
        notifyPressed(key);
    }

    public void onEvent(PixelBuffer e) {
        if (!(e.getValue() instanceof MenuItem)) return;

        MenuItem item = (MenuItem) e.getValue();
        ScrollableMenu menu;
        // items[80] toggles focus to this screen and swaps its caption between two text lines.
        if (item == MenuFactory.items[80]) {
            ViewPanel parent = (ViewPanel) getContainer2();
            if (parent != null) {
                if (!isFocused()) {
                    parent.selectChild(this);
                    MenuFactory.items[80].setText(LyricsReader.lines[152]);
                } else {
                    parent.setSelectedIndex(-1);
                    MenuFactory.items[80].setText(LyricsReader.lines[95]);

                    // Leaving focus with hand-set levels unchecks every preset so none looks
                    // active.
                    if (Settings.equalizerCount == 0) {
                        deselectAll(MenuFactory.items[82].getSubMenu());
                    }
                }
            }
        } else if (item == MenuFactory.items[81]) {
            // Reset sets every band to level 0, then stores what the control reports back, so row
            // 0 and the sliders mirror the control.
            EqualizerControl u = (EqualizerControl) equalizer;
            for (int i = 0; i < bandCount; i++) {
                u.setBandLevel(0, i);
                Settings.equalizerTable[0][i] = u.getBandLevel(i);
                bands[i].setPosition(Settings.equalizerTable[0][i] - minLevel);
            }
            Settings.equalizerCount = 0;
            deselectAll(MenuFactory.items[82].getSubMenu());
            ((EffectControl) equalizer).setEnabled(true);
        } else if ((menu = item.getParentMenu()) == MenuFactory.items[82].getSubMenu()) {
            // In the preset menu, the first presetNames.length entries are built-in presets
            // applied by name; any later entry names a user profile slot.
            EqualizerControl u = (EqualizerControl) equalizer;
            int idx = menu.indexOf(item);
            if (idx >= 0) {
                deselectAll(menu);
                item.setChecked(true);
                if (idx < MenuFactory.presetNames.length) {
                    ((EffectControl) u).setPreset(item.getName());
                    // update sliders
                    for (int i = 0; i < bands.length; i++) {
                        // Built-in presets are applied by the control, so the levels are read back
                        // into row 0 and the sliders. equalizerCount becomes idx+1, so it is
                        // positive for presets.
                        Settings.equalizerTable[0][i] = ((EqualizerControl) equalizer).getBandLevel(i);
                        bands[i].setPosition(Settings.equalizerTable[0][i] - minLevel);
                    }
                    Settings.equalizerCount = idx + 1;
                } else {
                    int j;
                    try {
                        // A profile item's name is its slot number, so slot s lives in table row
                        // s+1 and equalizerCount becomes -(s+1). A name that is not a number ends
                        // the handler without firing an event.
                        j = Integer.parseInt(item.getName()) + 1;
                    } catch (Exception e2) {
                        return;
                    }
                    Settings.equalizerCount = -j;
                    int[] preset = Settings.equalizerTable[j];
                    for (int i = 0; i < bandCount; i++) {
                        Settings.equalizerTable[0][i] = preset[i];
                        u.setBandLevel(preset[i], i);
                        bands[i].setPosition(preset[i] - minLevel);
                    }
                }
                ((EffectControl) equalizer).setEnabled(true);
            }
        } else if (menu == MenuFactory.items[83].getSubMenu()) { // save
            // menu was assigned while testing the preset branch above; this branch and the next
            // compare that same value, so that test has to stay ahead of them.
            int idx = menu.indexOf(item);
            if (idx >= 0) {
                // The text box offers a default name made of a fixed prefix and the slot number,
                // up to 10 characters. Both commands carry the slot in their priority, and the
                // handler returns without firing an event because commandAction finishes the save.
                TextBox g = new TextBox("", "\u041f\u0440\u043E\u0444." + (idx + 1), 10, TextField.ANY);
                g.addCommand(new Command(LyricsReader.lines[1], Command.OK, idx));
                g.addCommand(new Command(LyricsReader.lines[3], Command.CANCEL, idx + 1));
                g.setCommandListener(this);
                Navigator.getInstance().show(g);
                return;
            }
        } else if (menu == MenuFactory.items[84].getSubMenu()) { // remove
            int idx = menu.indexOf(item);
            if (idx >= 0) {
                removePreset(idx);
            }
        }

        fireEvent();
    }

    /**
     * Does nothing for an empty slot. Otherwise it shows the placeholder text lines[105] in the
     * save and remove menus and deletes the matching profile item, found by its slot-number name
     * among the entries after the built-in presets. The saved levels in the table are left as they
     * are.
     */
    private static void removePreset(int idx) {
        if (Settings.equalizerNames[idx] == null) return;
        Settings.equalizerNames[idx] = null;
        ScrollableMenu presets = MenuFactory.items[84].getSubMenu();
        MenuItem item = (MenuItem) presets.getItem(idx);
        item.setText(LyricsReader.lines[105]);
        item = (MenuItem) MenuFactory.items[83].getSubMenu().getItem(idx);
        item.setText(LyricsReader.lines[105]);
        presets = MenuFactory.items[82].getSubMenu();
        String key = String.valueOf(idx);
        for (int i = MenuFactory.presetNames.length; i < presets.size(); i++) {
            item = (MenuItem) presets.getItem(i);
            String itemName = item.getName();
            if (key.equals(itemName)) {
                presets.removeItem(i);
                break;
            }
        }
    }

    private static void deselectAll(ScrollableMenu menu) {
        for (int i = 0; i < menu.size(); i++) {
            ((MenuItem) menu.getItem(i)).setChecked(false);
        }
    }

    /**
     * Pushes levels[i] to band i for each entry, then enables the effect; a null array is ignored.
     */
    public static void applyLevels(int[] levels) {
        if (levels == null) return;
        EqualizerControl ec = (EqualizerControl) equalizer;
        for (int i = 0; i < levels.length; i++) {
            ec.setBandLevel(levels[i], i);
        }
        ((EffectControl) equalizer).setEnabled(true);
    }

    public void commandAction(Command c, Displayable s) {
        if (s instanceof TextBox) {
            if (c.getCommandType() == Command.OK) {
                // The OK command's priority was set to the slot index when the text box was built.
                int idx = c.getPriority();
                String name = ((TextBox) s).getString().trim();
                // A blank name falls back to the same default shown in the text box.
                if (name.length() == 0) name = "\u041f\u0440\u043E\u0444." + (idx + 1);
                Settings.equalizerNames[idx] = name;
                // Slot idx saves a copy of the current levels in row idx+1, so later edits to row
                // 0 leave the profile unchanged.
                Settings.equalizerTable[idx + 1] = new int[bandCount];
                System.arraycopy(Settings.equalizerTable[0], 0, Settings.equalizerTable[idx + 1], 0, bandCount);

                MenuItem item;
                ScrollableMenu menu = MenuFactory.items[83].getSubMenu();
                item = (MenuItem) menu.getItem(idx);
                item.setText(name);

                menu = MenuFactory.items[84].getSubMenu();
                item = (MenuItem) menu.getItem(idx);
                item.setText(name);

                ScrollableMenu presets = MenuFactory.items[82].getSubMenu();
                deselectAll(presets);
                // The saved profile becomes the active source, using the same negative encoding as
                // when a profile is loaded.
                Settings.equalizerCount = -(idx + 1);

                // linear search
                String key = String.valueOf(idx);
                int pos;
                // Profile items after the built-in presets are kept in String order of their slot
                // names, so the loop stops at the first larger name. An existing item only gets
                // the new text, and pos becomes -1. With names 0, 1 and 3, saving slot 2 stops at
                // 3 and inserts there. String order puts 10 before 2.
                for (pos = MenuFactory.presetNames.length; pos < presets.size(); pos++) {
                    item = (MenuItem) presets.getItem(pos);
                    String itemName = item.getName();
                    if (key.equals(itemName)) {
                        item = (MenuItem) presets.getItem(pos);
                        item.setText(name);
                        pos = -1;
                        break;
                    } else if (key.compareTo(itemName) < 0) break;
                }
                // A new item is inserted checked and selected at the position found.
                if (pos >= 0) {
                    item = new MenuItem(key, name, null);
                    item.setSelected(true);
                    item.setChecked(true);
                    presets.insertItem(item, pos);
                }
            }
            // Both OK and cancel close the text box.
            Navigator.getInstance().back();
        }
    }

    /**
     * Leaving the screen with hand-set levels unchecks every preset.
     */
    protected void onDeactivate() {
        if (Settings.equalizerCount == 0) {
            deselectAll(MenuFactory.items[82].getSubMenu());
        }
    }
}
