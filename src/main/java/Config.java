/*
 * Runs the music player and acts as the app's controller, shared as one instance from getInstance.
 * start loads the saved lists and a skin, builds the skin panels and restores the last song, then
 * starts a ticker thread. That thread queues run() on the Navigator's event thread, where tick()
 * handles the end of a song, fade-in, lyrics time, widgets, timers and the status line. Panel
 * events come back through handleEvent and go to menu items, hotkeys and widget handlers, which
 * call the play, list and skin methods. A music scan fills the library on its own thread through
 * the static scan helpers and ends in finishScan. shutdown saves the position, the lists and the
 * settings.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Ядро плеера и контроллер приложения (одиночка).
 * <p>
 * Плеер: один MMAPI Player для текущей песни, списки (сейчас играет,
 * медиатека, недавние), поиск музыки (PathScanThread, RootScanThread).
 * Контроллер: панели скина, меню MAIN, горячие клавиши, строка состояния,
 * применение настроек.
 */
public final class Config implements Callback2, PlayerListener, Runnable {

	/** Идентификаторы панелей скина: 0 плеер, 1 список, 2 текст песни, 3 эквалайзер. */
	public static final String[] panelIds = { "Player", "List", "Lyric", "Equalizer" };

	/** Номера панелей для showScreen(int). */
	public static final int[] screens = { 0, 1, 2, 3 };

	/** Аргумент play(int): 0 с начала, 1 с запомненной позиции. */
	public static final int[] playFrom = { 0, 1 };

	/**
	 * Shared by both shuffle models in nextShuffled, so every random pick in the player draws from
	 * one generator.
	 */
	public static final Random random = new Random();

	/** Устройство предлагает эквалайзер JSR-234. */
	public static boolean equalizerEnabled = false;

	/** Режимы порядка воспроизведения (Settings.playMode, пункты меню 23-26). */
	public static final int MODE_ORDER = 0;
	public static final int MODE_REPEAT_ONE = 1;
	public static final int MODE_REPEAT_ALL = 2;
	/**
	 * Any other playMode value falls to the default branch of next(), which wraps like repeat-all.
	 */
	public static final int MODE_SHUFFLE = 3;

	/**
	 * Passed to getControl by both probeEqualizer and openPlayer, so both find the equalizer the
	 * same way.
	 */
	private static final String EQ_CONTROL = "javax.microedition.amms.control.audioeffect.EqualizerControl";
	/**
	 * Minimum gap in milliseconds between two full tick() runs, enforced through nextTick in
	 * run().
	 */
	private static final int TICK = 200;
	/**
	 * The ticker thread also sleeps this long on each loop, so while a song plays the lyrics get
	 * its time about every 20 ms.
	 */
	private static final int LYRICS_TICK = 20; // текст песни: шаг его анимации (LyricsView.animLimit)
	/**
	 * addRecent trims the recent list back to this many songs after each insert.
	 */
	private static final int RECENT_MAX = 30;

	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static Config instance;

	/** Панели загруженного скина. */
	public ViewPanel[] viewPanels;
	/** Сохранённый заголовок (сбрасывается при смене скина). */
	public String savedTitle;

	/**
	 * The skin panel last shown through show(); getView prefers pushed over it.
	 */
	private ViewPanel current;
	/**
	 * An image view stacked over current by pushView; it is released in popView or setView(null).
	 */
	private ViewPanel pushed;
	private int currentScreen = 0;
	/**
	 * Orientation the panels were built for, -1 before the first rebuild; applyGeneralSettings
	 * compares it with Settings.orientation to decide whether the skin must be reloaded.
	 */
	private int orientation = -1;
	/**
	 * Reset to true whenever popView closes an image view.
	 */
	private boolean itemMode = true;
	private Image skinBackground;
	/**
	 * Filled by rebuild from the children of the skin panels and emptied on each rebuild, so it
	 * only ever holds widgets of the skin in use.
	 */
	private Vector lyricsViews = new Vector();
	/**
	 * Same rule as lyricsViews: the list boxes of the current skin, as rebuild found them.
	 */
	private Vector listBoxes = new Vector();

	private Playlist playlist;
	private Playlist library;
	private Playlist recent;
	/**
	 * Row of the playing song in playlist; -1 means no row is chosen.
	 */
	private int index = -1;
	private SongInfo currentSong;
	/**
	 * Rows left behind in shuffle mode, newest last; previous() pops them to walk back.
	 */
	private Vector history = new Vector();
	/**
	 * Permutation used by the classic shuffle model; any change of list, mode or settings sets it
	 * to null so it is rebuilt.
	 */
	private int[] shuffleOrder;
	/**
	 * Next slot of shuffleOrder to hand out; once it reaches the list size a fresh permutation is
	 * made.
	 */
	private int shufflePos;

	private Player player;
	/**
	 * Only set when the player had to be fed from a stream; closePlayer closes it and the stream
	 * after the player.
	 */
	private FileConnection playerConnection;
	private InputStream playerStream;
	private VolumeControl volumeControl;
	/**
	 * Holds the silent probe player only while it carries the equalizer control; it is closed once
	 * a song's player offers its own control, or at shutdown.
	 */
	private Player probePlayer;
	private boolean muted;
	/**
	 * Fade-in progress in percent; -1 means no fade is running.
	 */
	private int fade = -1;
	/**
	 * Set on the player's listener thread and cleared on the event thread in tick(), hence
	 * volatile.
	 */
	private volatile boolean endOfMedia;
	/**
	 * resume() uses it to restore the saved position only before the first song of this launch has
	 * played.
	 */
	private boolean played; // после запуска уже играла песня
	/**
	 * Last state sent to the widgets; setting it to -1 makes the next tick resend the state even
	 * if nothing changed.
	 */
	private int lastState = -1;
	/**
	 * Starts at -2 so the first tick sees a change even when index is still -1.
	 */
	private int lastRow = -2;
	/**
	 * The loader for the current song; a new song interrupts the old one before starting another.
	 */
	private CoverLoader coverLoader;

	private Thread ticker;
	/**
	 * Cleared by shutdown to end the ticker loop in run().
	 */
	private volatile boolean running;
	/**
	 * True while a run() call is queued on the event thread, so the ticker never queues a second
	 * one.
	 */
	private volatile boolean tickPending;
	/**
	 * Time in ms before which a queued run() only feeds the lyrics instead of doing a full tick.
	 */
	private volatile long nextTick;
	/**
	 * Makes start() do its full setup only once.
	 */
	private boolean started;
	private boolean suspended;

	/**
	 * Non-null while a scan is running; startScan refuses to begin another, and finishScan clears
	 * it last.
	 */
	private Playlist scanList;
	private ListDialog scanDialog;
	/**
	 * Set on the event thread when the scan dialog is cancelled, read by the scan thread between
	 * files, hence volatile.
	 */
	private volatile boolean scanStopped;
	private boolean scanPlayNow;
	private String[] scanUrls;
	/**
	 * Songs added by the current scan, shown in the progress and final messages.
	 */
	private int scanCount;

	/**
	 * Non-null while keys are locked; tick() checks it for a long press that unlocks.
	 */
	private HintCanvas lockCanvas;
	/**
	 * Timer times as passed to setTimers, -1 when off; minuteOf turns them into a minute of the
	 * day.
	 */
	private int startTime = -1;
	private int endTime = -1;
	/**
	 * Minute of the day last checked, so each timer fires at most once per minute.
	 */
	private int lastMinute = -1;

	/**
	 * Key code held down since its press event, matched against repeat and release events in
	 * onKey.
	 */
	private int heldKey;
	/**
	 * True once a hold command ran for heldKey, so the release does not also run the plain
	 * command.
	 */
	private boolean holdFired;

	private String status;
	/**
	 * tick() clears a non-empty message once more than 4000 ms have passed since this time.
	 */
	private long statusTime; // когда показано сообщение строки состояния

	private Config() {
	}

	/**
	 * Synchronized so two threads asking at once cannot build two instances.
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	// ------------------------------------------------------------------
	// Запуск, пауза, выход
	// ------------------------------------------------------------------

	/**
	 * Первый запуск: меню, скин, панели, списки, таймер плеера. Повторный
	 * вызов только снимает паузу.
	 */
	public final synchronized void start() {
		// Later calls only clear the pause flag; panels, lists and the ticker already exist.
		if (started) {
			setSuspended(false);
			return;
		}
		started = true;
		// The lists are read before the skin, because rebuild and the group restore below look at
		// the playlist and the list boxes.
		loadLists();
		// A skin that fails to load falls back to the first bundled skin, or the fixed default
		// path.
		if (!loadSkin(Settings.lastFile)) {
			loadSkin(defaultSkin());
		}
		// rebuild already calls initMenus, so this only runs when both skin loads failed and no
		// menus exist yet.
		if (MenuFactory.items == null) {
			MenuFactory.initMenus();
		}
		applyGeneralSettings();
		setTimers(Settings.startTimerEnabled ? Settings.startTime : -1,
				Settings.stopTimerEnabled ? Settings.stopTime : -1);
		// A saved screen number is kept only if the loaded skin has that many panels; otherwise
		// the first panel shows.
		int screen = Settings.screenIndex;
		if (viewPanels == null || screen < 0 || screen >= viewPanels.length) {
			screen = 0;
		}
		showScreen(screen);
		// A library group path can only be resolved through a list box, which exists only after
		// the skin is built.
		if (Settings.lastSong != null && Settings.lastSong.startsWith("library:///") && listBoxes.size() > 0) {
			Playlist group = ((ListBoxControl) listBoxes.elementAt(0)).getPlaylistByPath(Settings.lastSong);
			if (group != null) {
				playlist = group; // a group of the library was played last
			}
		}
		if (playlist != null && playlist.size() > 0) {
			// Clamps the saved row into the list: a saved 12 in a 10-row list becomes 9, a saved
			// -3 becomes 0.
			index = Math.max(0, Math.min(Settings.lastSongIndex, playlist.size() - 1));
			currentSong = playlist.getItemAt(index);
			playlist.setCurrentIndex(index);
			updateSongWidgets();
			if (Settings.autoPlay) {
				// With rememberPosition the song resumes at Settings.lastSongPos seconds,
				// otherwise from the start.
				play(Settings.rememberPosition ? playFrom[1] : playFrom[0]);
			}
		}
		// The ticker starts last, so its first tick sees the panels, the list and the song already
		// in place.
		running = true;
		ticker = new Thread(this);
		ticker.start();
	}

	/** true, пока мидлет на паузе (hideNotify/pauseApp). */
	public final boolean isSuspended() {
		return suspended;
	}

	public final void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/** Сохраняет настройки и списки, закрывает плеер. */
	public final void shutdown() {
		// Stops the ticker loop first, so no tick runs while the player and lists are being
		// closed.
		running = false;
		if (currentSong != null && player != null && Settings.rememberPosition) {
			// Media time is in microseconds; dividing by 1,000,000 stores whole seconds, e.g.
			// 95,400,000 becomes 95.
			Settings.lastSongPos = (int) (player.getMediaTime() / 1000000L);
		}
		// The player is closed before the lists are saved, which releases the song's file.
		closePlayer();
		for (int i = 0; i < lyricsViews.size(); i++) {
			((LyricsView) lyricsViews.elementAt(i)).stopLoading(); // сохраняет изменённый сдвиг текста
		}
		if (probePlayer != null) {
			probePlayer.close();
			probePlayer = null;
		}
		if (playlist != null) {
			Settings.lastSong = playlist.getPath();
			// Saves at least 0, so a list with no chosen row still stores a valid row.
			Settings.lastSongIndex = Math.max(index, 0);
			if (playlist.getPath() != null && playlist.getPath().endsWith(".db")) {
				playlist.setModified(true); // a list made in memory (a file or the marked files played) is kept
			}
			// The library and recent lists are saved on their own lines as well, whichever list is
			// playing.
			Playlist.save(playlist);
		}
		Playlist.save(library);
		Playlist.save(recent);
		try {
			// A failed settings save is only logged; shutdown does not stop on it.
			new Settings().saveSettings();
		} catch (Exception e) {
			Log.writeLog(e.getMessage(), false);
		}
	}

	/** Меню "Выход": сохранить всё и закрыть мидлет. */
	public final void exit() {
		// Everything is saved before notifyDestroyed, because the MIDlet ends right after that
		// call.
		shutdown();
		((MIDlet) TTPod.getInstance()).notifyDestroyed();
	}

	/** Открывает адрес (рекомендованная загрузка) через platformRequest. */
	public final void open(String url) {
		// A failed platformRequest is logged and reported on the status line instead of being
		// thrown.
		try {
			((MIDlet) TTPod.getInstance()).platformRequest(url);
		} catch (Exception e) {
			Log.writeLog(e.getMessage(), false);
			showStatus(LyricsReader.lines[113]);
		}
	}

	private String defaultSkin() {
		ScrollableMenu skins = new ScrollableMenu();
		MenuFactory.addIndexedItems(skins, "resource://skin", null); // the first skin of the skin menu
		// Falls back to the fixed default skin path when the skin menu found no entries.
		return skins.size() > 0 ? skinUrl(skins.getItem(0).getName()) : "resource://skin/default/skin.xml";
	}

	private static String skinUrl(String url) {
		if (url != null && url.endsWith("/")) {
			return url + "skin.xml";
		}
		return url;
	}

	/** Проверяет, есть ли у плеера устройства EqualizerControl (JSR-234). */
	final void probeEqualizer() {
		// A tiny silent WAV is realized only to ask the device for an EqualizerControl before any
		// song is played.
		try {
			byte[] wav = silentWav();
			Player p = Manager.createPlayer(new java.io.ByteArrayInputStream(wav), "audio/x-wav");
			p.realize();
			Object eq = p.getControl(EQ_CONTROL);
			if (eq != null) {
				EqualizerScreen.equalizer = eq;
				equalizerEnabled = true;
				probePlayer = p;
				// Both the band count and the stored levels feed the size check below.
				int bands = ((EqualizerControl) eq).getNumberOfBands();
				int[] levels = Settings.equalizerTable[0];
				// Grows the first equalizer row to the device's band count, keeping old levels: 5
				// stored levels on a 10-band device give a 10-slot row with the first 5 copied and
				// the rest 0.
				if (levels == null || levels.length < bands) {
					Settings.equalizerTable[0] = new int[bands];
					for (int i = 0; levels != null && i < levels.length; i++) {
						Settings.equalizerTable[0][i] = levels[i];
					}
				}
			} else {
				// Without an equalizer the probe player has no use and is closed at once.
				p.close();
			}
		} catch (Throwable e) {
			// Catching Throwable also covers errors, such as a missing JSR-234 class on the
			// device, not just exceptions.
			Log.writeLog("EQ: " + e, true);
		}
	}

	private static byte[] silentWav() {
		// 800 sample bytes of data after a 44-byte WAV header.
		int n = 800;
		byte[] b = new byte[44 + n];
		String h = "RIFF";
		for (int i = 0; i < 4; i++) b[i] = (byte) h.charAt(i);
		// RIFF chunk size: the whole buffer minus the 8 bytes of "RIFF" and the size field, i.e.
		// 36 + 800.
		ProgressSource.setLe(b, 4, 36 + n, 4);
		h = "WAVEfmt ";
		for (int i = 0; i < 8; i++) b[8 + i] = (byte) h.charAt(i);
		ProgressSource.setLe(b, 16, 16, 4);
		// Format 1 (PCM) at offset 20 and one channel at offset 22.
		b[20] = 1; b[22] = 1;
		// Sample rate 8000 Hz; the byte rate at offset 28 is also 8000 because each sample is a
		// single byte.
		ProgressSource.setLe(b, 24, 8000, 4);
		ProgressSource.setLe(b, 28, 8000, 4);
		// Block align 1 and 8 bits per sample.
		b[32] = 1; b[34] = 8;
		h = "data";
		for (int i = 0; i < 4; i++) b[36 + i] = (byte) h.charAt(i);
		ProgressSource.setLe(b, 40, n, 4);
		// In 8-bit PCM WAV the zero level is 0x80, so every sample is silence.
		for (int i = 44; i < b.length; i++) b[i] = (byte) 0x80;
		return b;
	}

	// ------------------------------------------------------------------
	// Скин и панели
	// ------------------------------------------------------------------

	/** Загружает скин, строит панели и меню. */
	public final boolean loadSkin(String path) {
		// path may be a skin folder; skinUrl turns it into its skin.xml before loading.
		path = skinUrl(path);
		if (path == null || !SkinLoader.loadTheme(path)) {
			return false;
		}
		// The theme only becomes the app's panels if rebuild succeeds; a false here means no
		// panels were built from it.
		return rebuild();
	}

	/** Строит панели и меню темы, уже загруженной SkinLoader.loadTheme. */
	public final boolean rebuild() {
		// Settings.orientation - ориентация: 1 вертикальная (по умолчанию), 0 горизонтальная
		orientation = Settings.orientation;
		// Orientation 0 asks loadPanels for set 4 first and set 0 otherwise; if the preferred set
		// gives no panels, the other is tried.
		ViewPanel[] panels = loadPanels(Settings.orientation == 0 ? 4 : 0);
		if (panels == null || panels.length == 0) {
			panels = loadPanels(Settings.orientation == 0 ? 0 : 4);
		}
		if (panels == null || panels.length == 0) {
			return false;
		}
		// The old panels stay alive until the new ones are in place, then are released below.
		ViewPanel[] old = viewPanels;
		viewPanels = panels;
		// Panel state tied to the old skin is dropped together with it.
		savedTitle = null;
		current = null;
		pushed = null;
		// Menus are rebuilt for each skin, so menu item flags set before this call are reset to
		// what initMenus gives.
		MenuFactory.initMenus();
		// Item 38's hidden flag mirrors the orientation setting, as onMenuItem case 38 reads it
		// back.
		MenuFactory.items[38].setHidden(Settings.orientation == 0);
		lyricsViews.removeAllElements();
		listBoxes.removeAllElements();
		for (int i = 0; i < panels.length; i++) {
			panels[i].applyConfig();
			panels[i].addListener(this);
			// Each panel's LyricsView and ListBoxControl children are collected; every other child
			// is skipped by the continue.
			for (Enumeration e = panels[i].getChildren(); e.hasMoreElements();) {
				Object w = e.nextElement();
				if (w instanceof LyricsView) {
					lyricsViews.addElement(w);
				} else if (w instanceof ListBoxControl) {
					listBoxes.addElement(w);
				} else {
					continue;
				}
				// the list and the lyrics take the panel's keys
				panels[i].selectChild((Widget) w);
			}
		}
		// Releasing only after the swap means the screen never refers to a released panel.
		if (old != null) {
			for (int i = 0; i < old.length; i++) {
				if (old[i] != null) {
					old[i].release();
				}
			}
		}
		// The new widgets get the current mode, song, time and volume, and lastState = -1 makes
		// the next tick send the player state too.
		updatePlayMode();
		updateSongWidgets();
		lastState = -1;
		// A song that was already playing gets its lyrics loaded into the new skin's lyrics views.
		if (currentSong != null) {
			for (int i = 0; i < lyricsViews.size(); i++) {
				((LyricsView) lyricsViews.elementAt(i)).load(currentSong, false);
			}
		}
		return true;
	}

	/**
	 * Any failure to build the panels is logged and returned as null, which rebuild treats like an
	 * empty set.
	 */
	private static ViewPanel[] loadPanels(int orient) {
		try {
			return new SkinLoader().loadPanels(orient);
		} catch (Exception e) {
			Log.writeLog(e.getMessage(), false);
			return null;
		}
	}

	/** Картинка фона панелей: обложка играющей песни. */
	public final Image getSkinBackground() {
		return skinBackground;
	}

	/** Обложка, найденная CoverLoader (или null): фон панелей, если обложка показывается "Фоном". */
	public final void setCover(Image cover) {
		// The cover is kept as background only in coverMode 1; in any other mode the background is
		// cleared.
		skinBackground = Settings.coverMode == 1 ? cover : null;
		// The redraw is queued on the Navigator's event thread instead of being done by the
		// caller.
		Navigator.getInstance().invokeLater(new Runnable() {
			public void run() {
				refreshDisplay();
			}
		});
	}

	/** Показывает панель скина с этим номером. */
	public final void showScreen(int screen) {
		// Without panels, as after a failed skin load, nothing can be shown.
		if (viewPanels == null || viewPanels.length == 0) {
			return;
		}
		// An out-of-range screen falls back to the first panel instead of failing.
		if (screen < 0 || screen >= viewPanels.length) {
			screen = 0;
		}
		pushed = null;
		currentScreen = screen;
		// Stored in Settings so start() can reopen the same panel next launch.
		Settings.screenIndex = screen;
		show(viewPanels[screen]);
	}

	/** Показывает панель скина по её ID. */
	public final boolean showScreen(String id) {
		// Returns false when no panel has that name, so callers such as showList can skip work on
		// a skin without that panel.
		if (viewPanels != null && id != null) {
			for (int i = 0; i < viewPanels.length; i++) {
				if (viewPanels[i] != null && id.equals(viewPanels[i].getName())) {
					showScreen(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * current is set first, so getView already returns it while the screen update is still queued.
	 */
	private void show(ViewPanel panel) {
		current = panel;
		Navigator nav = Navigator.getInstance();
		// Off the event thread the layer update is handed to a ScreenUpdateTask through
		// invokeLater.
		if (nav.isEventThread()) {
			nav.updateLayer(panel);
		} else {
			nav.invokeLater(new ScreenUpdateTask(nav, panel));
		}
	}

	/** Панель на экране (просмотр картинки, если он открыт). */
	public final ViewPanel getView() {
		// An image view pushed over a panel takes priority, so popups and status go to what is
		// really on screen.
		return pushed != null ? pushed : current;
	}

	/**
	 * Ставит панель на экран; null закрывает просмотр картинки без показа.
	 */
	public final void setView(ViewPanel view) {
		// Null only closes an open image view; no panel is shown in its place.
		if (view == null) {
			if (pushed != null) {
				pushed.release();
				pushed = null;
			}
			return;
		}
		pushed = null;
		// When the view is one of the skin panels, currentScreen follows it so popView can return
		// there later.
		for (int i = 0; viewPanels != null && i < viewPanels.length; i++) {
			if (viewPanels[i] == view) {
				currentScreen = i;
			}
		}
		show(view);
	}

	/** Кладёт панель (просмотр картинки) поверх текущей. */
	public final void pushView(ViewPanel view) {
		// Replacing one image view with another releases the first; pushing the same view again
		// keeps it.
		if (pushed != null && pushed != view) {
			pushed.release();
		}
		// A view with a skin config gets it applied; one without only gets its soft keys.
		if (view.getConfig() != null) {
			view.applyConfig();
		} else {
			view.buildSoftKeys();
		}
		view.addListener(this);
		pushed = view;
		Navigator nav = Navigator.getInstance();
		if (nav.isEventThread()) {
			nav.updateLayer(view);
		} else {
			nav.invokeLater(new ScreenUpdateTask(nav, view));
		}
	}

	/** true: файл открыт как музыка; false: как картинка. */
	public final void setItemMode(boolean itemMode) {
		this.itemMode = itemMode;
	}

	/**
	 * Back from an image view returns to the panel under it; with no image view open it goes to
	 * the first panel, and on the first panel it does nothing.
	 */
	private void popView() {
		if (pushed != null) {
			pushed.release();
			pushed = null;
			itemMode = true;
			showScreen(currentScreen);
		} else if (currentScreen != 0) {
			showScreen(0);
		}
	}

	/**
	 * Finds a panel by its name from panelIds, not by position, so skins may order their panels
	 * freely; returns null when the skin lacks it.
	 */
	private ViewPanel panelOf(int screen) {
		if (viewPanels == null) {
			return null;
		}
		for (int i = 0; i < viewPanels.length; i++) {
			if (viewPanels[i] != null && panelIds[screen].equals(viewPanels[i].getName())) {
				return viewPanels[i];
			}
		}
		return null;
	}

	/** Именованный элемент панели плеера. */
	private Widget widget(String id) {
		// Every named widget this class updates is looked up on the "Player" panel only.
		ViewPanel panel = panelOf(0);
		if (panel == null) {
			return null;
		}
		Object w = panel.getProperty(id); // the skin loader registers every named element under its name
		return w instanceof Widget ? (Widget) w : null;
	}

	/**
	 * Null text is written as an empty string, and the widget fires an event so it redraws.
	 */
	private void setWidgetText(String id, String text) {
		Widget w = widget(id);
		if (w != null) {
			w.setText(text == null ? "" : text);
			w.fireEvent();
		}
	}

	/**
	 * Reads currentSong once, so the whole update uses the same song.
	 */
	private void updateSongWidgets() {
		SongInfo song = currentSong;
		String title = null, artist = null, album = null;
		if (song != null) {
			// Field 2 is the title; a blank title falls back to field 1, which scanPath fills with
			// the file name.
			title = song.fields[2];
			if (title == null || title.trim().length() == 0) {
				title = song.fields[1];
			}
			artist = song.fields[3];
			if (artist == null || artist.trim().length() == 0) {
				// A blank artist shows a text from LyricsReader.lines instead.
				artist = LyricsReader.lines[111];
			}
			album = song.fields[4];
		}
		setWidgetText("Title", title);
		setWidgetText("Artist", artist);
		setWidgetText("Album", album);
		setWidgetText("Duration", StringUtil.formatDuration(song == null ? 0 : song.duration));
		// Media time is in microseconds; dividing by 1000 gives the milliseconds updateTime takes.
		updateTime(player == null ? 0 : (int) (player.getMediaTime() / 1000L));
		updateVolume();
	}

	/**
	 * Updates the elapsed time text and the progress bar from a time in milliseconds.
	 */
	private void updateTime(int ms) {
		setWidgetText("Time", StringUtil.formatDuration(ms / 1000));
		Widget w = widget("Progress");
		if (w instanceof SliderBar) {
			SliderBar bar = (SliderBar) w;
			int total = currentSong == null ? 0 : currentSong.duration * 1000;
			bar.setMax(1000);
			// The bar runs 0..1000; a 200 s song gives total 200,000 ms, so at 50,000 ms the
			// position is 250. The long cast keeps ms * 1000 from overflowing an int on long
			// songs.
			bar.setPosition(total > 0 ? (int) ((long) ms * 1000 / total) : 0);
			bar.fireEvent();
		}
	}

	private void updateVolume() {
		Widget w = widget("Volume");
		if (w instanceof SliderBar) {
			((SliderBar) w).setMax(100);
			((SliderBar) w).setPosition(muted ? 0 : Settings.volume);
			w.fireEvent();
		}
	}

	/**
	 * Sets the PlayMode widget and hides the menu item of the active mode among items 23 to 26,
	 * e.g. mode 2 hides items[25].
	 */
	private void updatePlayMode() {
		Widget w = widget("PlayMode");
		if (w instanceof ChoiceItem) {
			((ChoiceItem) w).setIndex(Settings.playMode);
			w.fireEvent();
		}
		if (MenuFactory.items != null) {
			for (int i = 0; i < 4; i++) {
				MenuFactory.items[23 + i].setHidden(i == Settings.playMode);
			}
		}
	}

	/** Отправляет состояние плеера элементам панелей. */
	private void updateState(int state) {
		// 400 is Player.STARTED: the PlayPause widget shows frame 1 while playing and frame 0
		// otherwise.
		Widget w = widget("PlayPause");
		if (w instanceof AnimatedWidget) {
			((AnimatedWidget) w).setFrameIndex(state == 400 ? 1 : 0);
			w.fireEvent();
		}
		for (int i = 0; i < listBoxes.size(); i++) {
			ListBoxControl lb = (ListBoxControl) listBoxes.elementAt(i);
			if (state == 400) {
				lb.clearHighlight(); // the row that played before; postChange records the playing row only
			}
			// Each list box is told the playing row and state so it can mark it.
			lb.postChange(index, state);
		}
		// Menu item 15's label is swapped between two texts by play state, keeping any suffix
		// after its last space.
		if (MenuFactory.items != null) MenuFactory.items[15].setText(replaceLabel(MenuFactory.items[15].getText(),
				LyricsReader.lines[state == 400 ? 22 : 21]));
	}

	/**
	 * Keeps the part from the last space onward: "Play [5]" with label "Pause" gives "Pause [5]";
	 * text without a space gives just the label.
	 */
	private static String replaceLabel(String text, String label) {
		int pos = text == null ? -1 : text.lastIndexOf(' ');
		return pos < 0 ? label : label + text.substring(pos);
	}

	// ------------------------------------------------------------------
	// Списки
	// ------------------------------------------------------------------

	private void loadLists() {
		// All saved lists live in the data folder under Settings.storagePath.
		String data = Settings.storagePath + "data/";
		library = new Playlist(data + "Library.db");
		library.rebuildIndex();
		recent = new Playlist(data + "Recent.db");
		recent.rebuildIndex();
		String last = Settings.lastSong;
		// Only a saved file list is reopened here; a saved library group path is resolved later in
		// start(), once the list boxes exist.
		if (last != null && last.startsWith("file:///")) {
			// When the saved path is the library or recent file, the same object is reused instead
			// of a second copy of it.
			if (last.equals(library.getPath())) {
				playlist = library;
			} else if (last.equals(recent.getPath())) {
				playlist = recent;
			} else {
				playlist = new Playlist(last);
			}
		}
		// With no usable saved list, the default list in the data folder becomes "now playing".
		if (playlist == null) {
			playlist = new Playlist(data + "Default.db");
		}
		playlist.rebuildIndex();
	}

	/** Список "сейчас играет" (может быть пустым). */
	public final Playlist getPlaylist() {
		return playlist;
	}

	/** Делает список текущим ("сейчас играет"). */
	public final void setPlaylist(Playlist list) {
		// A null list is ignored and the current list stays.
		if (list == null) {
			return;
		}
		// The list being left is saved unless it is the library or recent, which are saved on
		// their own.
		if (playlist != null && playlist != list && playlist != library && playlist != recent) {
			Playlist.save(playlist);
		}
		playlist = list;
		// Shuffle order and history refer to rows of the old list, so both are dropped.
		shuffleOrder = null;
		history.removeAllElements();
		// The new list's own current row becomes the playing row and is remembered in Settings.
		index = list.getCurrentIndex();
		Settings.lastSong = list.getPath();
		Settings.lastSongIndex = Math.max(index, 0);
	}

	public final int getIndex() {
		return index;
	}

	/** Запускает песню с этим номером текущего списка. */
	public final void setIndex(int i) {
		// Out-of-range rows and a missing list are ignored, with the current song left playing.
		if (playlist == null || i < 0 || i >= playlist.size()) {
			return;
		}
		// In shuffle mode the row being left is pushed to history so previous() can come back to
		// it; choosing the same row adds nothing.
		if (Settings.playMode == MODE_SHUFFLE && index >= 0 && index != i) {
			history.addElement(new Integer(index));
		}
		index = i;
		playlist.setCurrentIndex(i);
		Settings.lastSongIndex = i;
		currentSong = playlist.getItemAt(i);
		// Always starts the chosen song from its beginning.
		startSong(0);
	}

	public final SongInfo getCurrentSong() {
		return currentSong;
	}

	public final Playlist getLibrary() {
		return library;
	}

	public final Playlist getRecent() {
		return recent;
	}

	/** Останавливает песню и забывает текущий список. */
	public final void clearList() {
		closePlayer();
		if (playlist != null && playlist != library && playlist != recent) {
			Playlist.save(playlist);
		}
		currentSong = null;
		index = -1;
		shuffleOrder = null;
		history.removeAllElements();
		updateSongWidgets();
		updateState(0);
	}

	/**
	 * После правки текущего списка: находит играющую песню заново, ставит
	 * режим порядка и сохраняет список.
	 */
	public final void apply(int mode) {
		// Only a valid mode that differs from the current one is applied; any other value keeps
		// the mode.
		if (mode >= 0 && mode < 4 && mode != Settings.playMode) {
			setPlayMode(mode);
		}
		shuffleOrder = null;
		history.removeAllElements();
		if (playlist == null) {
			return;
		}
		// The playing song is found again by identity after the edit, since rows may have moved.
		int i = currentSong == null ? -1 : playlist.indexOf(currentSong);
		if (i < 0 && currentSong != null) {
			// играющую песню убрали из списка
			closePlayer();
			currentSong = null;
			// The player stops, and the song now at the old row is chosen, clamped to the list:
			// old row 7 in a list of 5 gives row 4; an empty list gives -1 and no song.
			i = Math.min(index, playlist.size() - 1);
			if (i >= 0) {
				currentSong = playlist.getItemAt(i);
			}
			updateSongWidgets();
		}
		index = i;
		playlist.setCurrentIndex(i);
		playlist.setModified(true);
		// The library is not saved here; shutdown and finishScan save it.
		if (playlist != library) {
			Playlist.save(playlist);
		}
		// Forces the next tick to resend the state and the playing row to the list boxes.
		lastState = -1;
	}

	private void addRecent(SongInfo song) {
		if (recent == null || song == null || playlist == recent) { // the playing list keeps its order: the song is in it
			return;
		}
		// A song already in recent is found by URL and moved instead of being listed twice.
		SongInfo old = recent.findByUrl(song.fields[0]);
		if (old != null) {
			recent.removeItem(old);
		}
		recent.insertItem(song, 0);
		// Drops the oldest entries at the end until at most RECENT_MAX remain.
		while (recent.size() > RECENT_MAX) {
			recent.removeAt(recent.size() - 1);
		}
		recent.setModified(true);
		Playlist.save(recent);
		for (int i = 0; i < listBoxes.size(); i++) { // an open Recent shows the saved order
			ListBoxControl lb = (ListBoxControl) listBoxes.elementAt(i);
			if (lb.getCurrentPlaylist() == recent) {
				lb.setPath(lb.getCurrentPath());
			}
		}
	}

	// ------------------------------------------------------------------
	// Воспроизведение
	// ------------------------------------------------------------------

	/** Состояние плеера (0 нет, 100, 200, 300 пауза, 400 играет). */
	public final int getState() {
		// Copies the field so a concurrent closePlayer cannot clear it between the check and the
		// call.
		Player p = player;
		if (p == null) {
			return 0;
		}
		int state = p.getState();
		// No player reports 0, the same value a closed player gives.
		return state == Player.CLOSED ? 0 : state;
	}

	/** Играет текущую песню: playFrom[0] с начала, playFrom[1] с запомненной позиции. */
	public final void play(int from) {
		// An empty or missing list leaves the player untouched.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// An invalid row falls back to the first song.
		if (index < 0 || index >= playlist.size()) {
			index = 0;
		}
		currentSong = playlist.getItemAt(index);
		// Only playFrom[1] uses the saved position in seconds; any other value starts at 0.
		startSong(from == playFrom[1] ? Settings.lastSongPos : 0);
	}

	private void startSong(int seconds) {
		SongInfo song = currentSong;
		if (song == null) {
			return;
		}
		// Marks that a song has been started in this launch, which changes what resume() does.
		played = true;
		// The previous player and its file are released before the next one is opened.
		closePlayer();
		updateSongWidgets();
		try {
			openPlayer(song);
			if (seconds > 0) {
				try {
					// Seconds become microseconds for setMediaTime; a player that cannot seek just
					// starts at the beginning.
					player.setMediaTime(seconds * 1000000L);
				} catch (Exception e) {
				}
			}
			// The volume starts at 0 only when fade-in is on and the player has a volume control;
			// tick() then raises it.
			if (Settings.fadeIn != 0 && volumeControl != null) {
				// плавное нарастание громкости
				fade = 0;
				// This must follow openPlayer, whose applyVolume sets fade back to -1 and the
				// level to full.
				volumeControl.setLevel(0);
			}
			player.start();
		} catch (Throwable e) {
			// A song that fails to open is logged and reported; the steps below still run, so the
			// widgets, recent list and lyrics follow the chosen song.
			Log.writeLog("PLAY " + song.fields[0] + ": " + e, false);
			showStatus(LyricsReader.lines[113]);
		}
		updateSongWidgets();
		// The list path is only updated when there is a list; otherwise the stored one is kept.
		Settings.lastSong = playlist == null ? Settings.lastSong : playlist.getPath();
		Settings.lastSongIndex = Math.max(index, 0);
		// Every started song, even one that failed to open, is moved to the front of recent.
		addRecent(song);
		for (int i = 0; i < lyricsViews.size(); i++) {
			((LyricsView) lyricsViews.elementAt(i)).stopLoading(); // сохраняет изменённый сдвиг текста
			((LyricsView) lyricsViews.elementAt(i)).load(song, false);
		}
		// The cover search of the previous song is stopped before a new one starts for this song.
		if (coverLoader != null) {
			coverLoader.interrupt();
		}
		Navigator nav = Navigator.getInstance();
		coverLoader = new CoverLoader(song, nav.getWidth(), nav.getHeight(), 0, 3, false);
		coverLoader.start();
		// Makes the next tick push the new player state and row to the panels.
		lastState = -1;
	}

	/**
	 * Opens, realizes and prefetches a player for the song's URL in field 0, then sets volume,
	 * equalizer and duration from it.
	 */
	private void openPlayer(SongInfo song) throws Exception {
		String url = song.fields[0];
		Player p = null;
		// The URL is tried directly first; any failure leaves p null and falls to the stream path.
		try {
			p = Manager.createPlayer(url);
		} catch (Exception e) {
			p = null;
		}
		if (p == null) {
			// Fallback: the file is read through a FileConnection, and the connection and stream
			// are kept in fields so closePlayer can close them.
			playerConnection = (FileConnection) Connector.open(url, Connector.READ);
			playerStream = playerConnection.openInputStream();
			p = Manager.createPlayer(playerStream, contentType(url));
		}
		// The listener is added before realize, so END_OF_MEDIA from this player reaches
		// playerUpdate.
		p.addPlayerListener(this);
		try {
			p.realize();
			p.prefetch();
		} catch (Exception e) {
			p.removePlayerListener(this);
			p.close();
			throw e;
		}
		player = p;
		// Asks for the volume control by its short name first, then by its full class name.
		Object vc = p.getControl("VolumeControl");
		if (vc == null) {
			vc = p.getControl("javax.microedition.media.control.VolumeControl");
		}
		volumeControl = (VolumeControl) vc;
		// Applies the saved level and mute state to the new player.
		applyVolume();
		Object eq = p.getControl(EQ_CONTROL);
		// Once a real player offers the equalizer, the saved levels are applied to it and the
		// probe player is not needed any more.
		if (eq != null) {
			EqualizerScreen.equalizer = eq;
			equalizerEnabled = true;
			try {
				EqualizerScreen.applyLevels(Settings.equalizerTable[0]);
			} catch (Exception e) {
			}
			if (probePlayer != null) {
				probePlayer.close();
				probePlayer = null;
			}
		}
		// With this setting the player's duration in microseconds replaces the song's stored
		// duration in seconds, when the player knows it.
		if (Settings.durationFromPlayer) {
			long d = p.getDuration();
			if (d > 0) {
				song.duration = (int) (d / 1000000L);
			}
		}
	}

	private static String contentType(String url) {
		// The text after the last dot, lower-cased; a URL with no dot yields the whole URL, which
		// matches no case and falls to "audio/mpeg".
		String ext = url.substring(url.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("wav")) return "audio/x-wav";
		if (ext.equals("mid") || ext.equals("midi")) return "audio/midi";
		if (ext.equals("amr")) return "audio/amr";
		if (ext.equals("aac") || ext.equals("m4a")) return "audio/aac";
		if (ext.equals("wma")) return "audio/x-ms-wma";
		if (ext.equals("au")) return "audio/basic";
		if (ext.equals("awb")) return "audio/amr-wb";
		return "audio/mpeg";
	}

	/**
	 * The fields are cleared before closing, so code reading them afterwards sees no player.
	 */
	private void closePlayer() {
		Player p = player;
		player = null;
		volumeControl = null;
		if (p != null) {
			try {
				// The listener is removed before close, so the closing player cannot set
				// endOfMedia.
				p.removePlayerListener(this);
				p.close();
			} catch (Exception e) {
			}
		}
		// The stream and connection are closed after the player, and each failure is ignored so
		// the next step still runs.
		try {
			if (playerStream != null) playerStream.close();
		} catch (Exception e) {
		}
		try {
			if (playerConnection != null) playerConnection.close();
		} catch (Exception e) {
		}
		playerStream = null;
		playerConnection = null;
	}

	/** Останавливает песню и освобождает файл. */
	public final void stop() {
		// A stopped song is not resumed mid-way at the next start.
		if (player != null && Settings.rememberPosition) {
			Settings.lastSongPos = 0;
		}
		closePlayer();
		// The time widget and progress bar go back to 0.
		updateTime(0);
		lastState = -1;
	}

	public final void pause() {
		Player p = player;
		// Only a started player is paused; in any other state this does nothing.
		if (p != null && p.getState() == Player.STARTED) {
			try {
				p.stop();
			} catch (Exception e) {
			}
		}
	}

	public final void resume() {
		Player p = player;
		if (p == null) {
			// With no player, the saved position is used only if no song has played in this
			// launch, so a resume after stop starts from the beginning.
			play(Settings.rememberPosition && !played ? playFrom[1] : playFrom[0]);
			return;
		}
		try {
			p.start();
		} catch (Exception e) {
			Log.writeLog(e.getMessage(), false);
		}
	}

	/** Играть / пауза. */
	public final void togglePlay() {
		// A started player pauses; a paused, stopped or missing player plays.
		if (getState() == Player.STARTED) {
			pause();
		} else {
			resume();
		}
	}

	/** Следующая песня; auto - по концу песни. */
	public final void next(boolean auto) {
		// An empty or missing list leaves the song unchanged.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		int size = playlist.size();
		int i;
		switch (Settings.playMode) {
		case MODE_REPEAT_ONE:
			// Repeat-one replays the same row at the end of a song, but a user's "next" still
			// moves on, wrapping to row 0.
			i = auto ? Math.max(index, 0) : (index + 1) % size;
			break;
		case MODE_SHUFFLE:
			// Shuffle picks the row from nextShuffled.
			i = nextShuffled(size);
			break;
		case MODE_ORDER:
			i = index + 1;
			if (i >= size) {
				// In plain order, the end of the list stops playback when the song ended by
				// itself, and wraps to row 0 when the user pressed next.
				if (auto) {
					stop(); // a song that ended the list is not remembered near its end
					return;
				}
				i = 0;
			}
			break;
		default:
			// Repeat-all and any other mode value wrap: row 4 of 5 goes to row 0.
			i = (index + 1) % size;
		}
		setIndex(i);
	}

	/** Предыдущая песня. */
	public final void previous() {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		int size = playlist.size();
		// Shuffle walks back through history while it has rows; otherwise it steps one row up.
		if (Settings.playMode == MODE_SHUFFLE && history.size() > 0) {
			int i = ((Integer) history.lastElement()).intValue();
			history.removeElementAt(history.size() - 1);
			// A history row beyond the list size, left after the list shrank, is dropped and plain
			// stepping is used.
			if (i < size) {
				// index is reset so setIndex does not push the row being left back into history.
				index = -1;
				setIndex(i);
				return;
			}
		}
		int i = index - 1;
		// Stepping back from row 0 wraps to the last row.
		if (i < 0) {
			i = size - 1;
		}
		setIndex(i);
	}

	private int nextShuffled(int size) {
		// A one-song list can only return row 0; this also keeps nextInt(size - 1) below from
		// getting 0.
		if (size == 1) {
			return 0;
		}
		// An odd shuffleMode, positive or negative, selects the permutation model; an even one
		// selects the draw model.
		if (Math.abs(Settings.shuffleMode) % 2 == 1) {
			// классическая модель: случайная перестановка всего списка
			if (shuffleOrder == null || shuffleOrder.length != size || shufflePos >= size) {
				shuffleOrder = new int[size];
				for (int k = 0; k < size; k++) shuffleOrder[k] = k;
				// Fisher-Yates shuffle: each slot from the end swaps with a random slot at or
				// before it, giving every order the same chance.
				for (int k = size - 1; k > 0; k--) {
					int j = random.nextInt(k + 1);
					int t = shuffleOrder[k];
					shuffleOrder[k] = shuffleOrder[j];
					shuffleOrder[j] = t;
				}
				shufflePos = 0;
			}
			int i = shuffleOrder[shufflePos++];
			// If the next slot is the playing row and more slots remain, the one after it is taken
			// instead, so the same song is not repeated right away.
			return i == index && shufflePos < size ? shuffleOrder[shufflePos++] : i;
		}
		// современная модель: любая другая песня
		int i = random.nextInt(size - 1);
		return i >= index ? i + 1 : i;
	}

	/** Перемотка на seconds секунд (отрицательное - назад). */
	public final void seekBy(int seconds) {
		// No player means no seek.
		Player p = player;
		if (p == null) {
			return;
		}
		try {
			// Seconds become microseconds, the target is clamped at 0 and, when the duration is
			// known, at the end; a seek error is ignored.
			long t = p.getMediaTime() + seconds * 1000000L;
			if (t < 0) t = 0;
			long d = p.getDuration();
			if (d > 0 && t > d) t = d;
			p.setMediaTime(t);
		} catch (Exception e) {
		}
	}

	/** Перемотка на долю permille (0..1000) песни. */
	public final void seekTo(int permille) {
		// No player or no song means no seek.
		Player p = player;
		if (p == null || currentSong == null) {
			return;
		}
		// When the player's duration is unknown, the song's stored seconds are used instead.
		long d = p.getDuration();
		if (d <= 0) {
			d = currentSong.duration * 1000000L;
		}
		try {
			// 500 permille of a 180,000,000 µs song seeks to 90,000,000 µs; d is a long, so the
			// product does not overflow.
			p.setMediaTime(d * permille / 1000);
		} catch (Exception e) {
		}
	}

	/**
	 * Falls back to 10 seconds when no positive step is set.
	 */
	private int seekStep() {
		return Settings.seekStep > 0 ? Settings.seekStep : 10;
	}

	public final void setVolume(int level) {
		// Clamps to 0..100, so Settings.volume + 10 from the menu never goes past 100; setting a
		// level also unmutes.
		Settings.volume = Math.max(0, Math.min(100, level));
		muted = false;
		applyVolume();
		updateVolume();
		// The new level is shown as a number on the status line.
		showStatus(String.valueOf(Settings.volume));
	}

	/**
	 * Resetting fade means any volume change stops a running fade-in at the new level.
	 */
	private void applyVolume() {
		VolumeControl vc = volumeControl;
		fade = -1;
		if (vc != null) {
			vc.setLevel(Settings.volume);
			vc.setMute(muted);
		}
	}

	public final void toggleMute() {
		muted = !muted;
		applyVolume();
		updateVolume();
	}

	/** Режим порядка: 0 по порядку, 1 повтор песни, 2 повтор списка, 3 случайно. */
	public final void setPlayMode(int mode) {
		// Wraps into 0..3 for any int: 4 becomes 0 and -1 becomes 3, so "next mode" can simply add
		// 1.
		Settings.playMode = ((mode % 4) + 4) % 4;
		// A new mode drops the shuffle order and history, as they belong to the old mode.
		shuffleOrder = null;
		history.removeAllElements();
		updatePlayMode();
	}

	public final void playerUpdate(Player p, String event, Object data) {
		// Events from a player that was already replaced are ignored; the next song is started on
		// the event thread in tick(), not here.
		if (p == player && PlayerListener.END_OF_MEDIA.equals(event)) {
			endOfMedia = true;
		}
	}

	// ------------------------------------------------------------------
	// Такт плеера
	// ------------------------------------------------------------------

	/** Такт: раз в TICK мс ставит tick() в очередь потока интерфейса, между ними - время для текста песни. */
	public final void run() {
		// run() has two roles: on the ticker thread it loops and queues itself; on any other
		// thread it is one queued pass of work.
		if (Thread.currentThread() != ticker) {
			// Cleared first so the ticker may queue the next pass while this one runs.
			tickPending = false;
			try {
				// Before nextTick only the lyrics time is updated; this is what the ticker's 20 ms
				// queueing gives while a song plays.
				if (System.currentTimeMillis() < nextTick) {
					feedLyrics();
					return;
				}
				// nextTick is set before tick(), so a slow tick still gives a gap of TICK ms from
				// its start.
				nextTick = System.currentTimeMillis() + TICK;
				tick();
			} catch (Throwable e) {
				// Any error in a pass is logged so it cannot end the event thread's work.
				Log.writeLog("TICK " + e, true);
			}
			return;
		}
		// Runs until shutdown clears running.
		while (running) {
			try {
				Thread.sleep(LYRICS_TICK);
			} catch (InterruptedException e) {
			}
			// While playing, a pass is queued on each loop for the lyrics; when not playing, only
			// once a full tick is due.
			if (!tickPending && (getState() == Player.STARTED || System.currentTimeMillis() >= nextTick)) {
				tickPending = true;
				Navigator.getInstance().invokeLater(this);
			}
		}
	}

	/**
	 * One full pass on the event thread; its steps touch player, widgets and lists that the UI
	 * also changes.
	 */
	private void tick() {
		// The end of a song is handled here, on the event thread, instead of in playerUpdate.
		if (endOfMedia) {
			endOfMedia = false;
			next(true);
		}
		int state = getState();
		// The time is read from the player only while it plays; -1 leaves the time widget and
		// saved position as they were.
		int ms = feedLyrics();
		if (ms >= 0) {
			updateTime(ms);
			if (Settings.rememberPosition) {
				// Stored in whole seconds so a later start can resume near this point.
				Settings.lastSongPos = ms / 1000;
			}
		}
		VolumeControl vc = volumeControl;
		// Fade-in raises the level 10 percent per tick while playing: with volume 80, ticks give
		// 8, 16, ... 80, so about 10 ticks or 2 s; then fade ends.
		if (fade >= 0 && vc != null && state == Player.STARTED) {
			fade += 10;
			vc.setLevel(Settings.volume * Math.min(fade, 100) / 100);
			if (fade >= 100) {
				fade = -1;
			}
		}
		Widget w = widget("Analyzer");
		if (w instanceof ReelAnimation) {
			ReelAnimation reel = (ReelAnimation) w;
			// The Analyzer reel is updated while playing, and after a stop keeps advancing until
			// it reports it has finished.
			if (state == Player.STARTED) {
				reel.update();
				w.fireEvent();
			} else if (!reel.isFinished()) {
				reel.advance();
				w.fireEvent();
			}
		}
		if (playlist != null && playlist.getCurrentIndex() >= 0) {
			// The list panel may move the current row; index follows it so next and previous step
			// from the right place.
			index = playlist.getCurrentIndex(); // the list panel may have moved or sorted the rows
		}
		// The widgets and list boxes are only updated when the state or the playing row changes.
		if (state != lastState || index != lastRow) {
			lastState = state;
			lastRow = index;
			updateState(state);
		}
		HintCanvas lock = lockCanvas;
		// A long press on the lock screen unlocks the keys.
		if (lock != null) {
			lock.tick();
			lock.repaint();
			if (lock.isLongPress()) {
				setKeyLock(false);
			}
		}
		checkTimers();
		// A non-empty message is cleared once more than 4 s have passed since showStatus set it.
		if (status != null && status.length() > 0 && System.currentTimeMillis() - statusTime > 4000) {
			showStatus(""); // сообщение гаснет через 4 с
		}
	}

	/** Время играющей песни (мс, -1 - не играет) - текстам песни. */
	private int feedLyrics() {
		Player p = player;
		// The time is only read while the player is started; otherwise -1 is returned and no
		// lyrics view is fed.
		int ms = p != null && getState() == Player.STARTED ? (int) (p.getMediaTime() / 1000L) : -1;
		for (int i = 0; ms >= 0 && i < lyricsViews.size(); i++) {
			((LyricsView) lyricsViews.elementAt(i)).onTimeChanged(ms);
		}
		return ms;
	}

	/** Таймеры включения и выключения (время DateField, -1 выключен). */
	public final void setTimers(int start, int end) {
		// lastMinute is reset so a timer set to the current minute can still fire in the next
		// tick.
		startTime = start;
		endTime = end;
		lastMinute = -1;
	}

	private void checkTimers() {
		// With both timers off, the calendar is not read at all.
		if (startTime == -1 && endTime == -1) {
			return;
		}
		Calendar c = Calendar.getInstance();
		// Minute of the day in the phone's time zone: 07:30 gives 450.
		int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		// Each minute is handled once, even though ticks come every 200 ms.
		if (minute == lastMinute) {
			return;
		}
		lastMinute = minute;
		// At the start minute a song that is not playing is resumed; at the end minute a playing
		// song is paused.
		if (minute == minuteOf(startTime) && getState() != Player.STARTED) {
			resume();
		}
		if (minute == minuteOf(endTime) && getState() == Player.STARTED) {
			pause();
		}
	}

	/** Минута суток времени таймера (DateField, TIME) в поясе телефона; -1 - таймер выключен. */
	private static int minuteOf(int time) {
		// -1 stays -1, which never equals a real minute of the day, so a timer that is off never
		// fires.
		if (time == -1) {
			return -1;
		}
		Calendar c = Calendar.getInstance();
		// The timer value is used as milliseconds for a Date and read back as local hour and
		// minute.
		c.setTime(new Date(time));
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	// ------------------------------------------------------------------
	// Поиск музыки
	// ------------------------------------------------------------------

	/**
	 * Добавляет папки и файлы в медиатеку; playNow - затем сразу играть
	 * найденное (FileBrowser: "Добавить" - false, второй пункт - true).
	 */
	public final void playFiles(String[] urls, boolean playNow) {
		// Nothing is scanned for an empty or missing selection.
		if (urls == null || urls.length == 0) {
			return;
		}
		startScan(urls, playNow);
	}

	/** Полный поиск музыки на всех дисках (медиатека строится заново). */
	public final void scanLibrary() {
		startScan(null, false);
	}

	/**
	 * Synchronized with the scanList check, so two scans cannot start at once; a request made
	 * while one runs is dropped.
	 */
	private synchronized void startScan(String[] urls, boolean playNow) {
		if (scanList != null) {
			return;
		}
		// Every scan adds to the library.
		scanList = library;
		scanStopped = false;
		scanPlayNow = playNow;
		scanUrls = urls;
		scanCount = 0;
		// The dialog closes itself and reports back to handleEvent, where cancelling sets
		// scanStopped.
		scanDialog = new ListDialog("SCAN", LyricsReader.lines[112], null, 2);
		scanDialog.setAutoClose(true);
		scanDialog.setMessage(LyricsReader.lines[185]);
		scanDialog.addListener(this);
		ViewPanel view = getView();
		if (view != null) {
			view.showPopup(scanDialog, Settings.animations);
		}
		// No URLs means every disk is searched by RootScanThread; otherwise PathScanThread walks
		// the given folders and files.
		if (urls == null) {
			new RootScanThread(this, false).start();
		} else {
			new PathScanThread(this, true, urls).start();
		}
	}

	/** Список, в который идёт поиск (медиатека). */
	static Playlist scanListOf(Config owner) {
		// Static accessors let the scan threads, which get this Config, read the scan state kept
		// in private fields.
		return owner.scanList;
	}

	/** Окно хода поиска. */
	static ListDialog scanDialogOf(Config owner) {
		return owner.scanDialog;
	}

	static boolean isScanStopped(Config owner) {
		return owner.scanStopped;
	}

	/**
	 * Добавляет в список поиска звуковые файлы из папки url (с подпапками);
	 * fast - уже известные файлы пропускаются.
	 */
	static void scanPath(Config owner, String url, boolean fast) {
		// A stop request ends the walk at the next file or folder.
		if (owner.scanStopped || url == null) {
			return;
		}
		Playlist list = owner.scanList;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			if (fc.isDirectory()) {
				// Lists every entry, with hidden ones included only when the setting asks for
				// them.
				Enumeration content = fc.list("*", Settings.showHidden);
				// The folder connection is closed before recursing, so the walk keeps at most one
				// connection open.
				fc.close();
				fc = null;
				owner.scanProgress(url);
				if (!url.endsWith("/")) {
					url = url + "/";
				}
				// Subfolders are walked depth first, checking for a stop before each entry.
				while (content.hasMoreElements() && !owner.scanStopped) {
					scanPath(owner, url + (String) content.nextElement(), fast);
				}
				return;
			}
			// A file: its name decides whether it is audio, and the connection is closed before
			// tags are read.
			String name = fc.getName();
			fc.close();
			fc = null;
			if (!isAudio(name)) {
				return;
			}
			// With fast set, a song already in the list is skipped; otherwise its existing entry
			// is reused so its tags can be read.
			SongInfo song = list.findByUrl(url);
			if (song != null) {
				if (fast) {
					return;
				}
			} else {
				song = new SongInfo();
				song.fields[0] = url;
				song.fields[1] = name;
			}
			// Tags are read once per song; a failure is logged and the song is still added.
			if (!song.tagsRead) {
				try {
					ProgressSource.readTags(song, Settings.readId3v1, true);
				} catch (Throwable e) {
					Log.writeLog(e.toString(), true);
				}
			}
			// Only new songs are added and counted.
			if (list.indexOf(song) < 0) {
				list.addItem(song);
				owner.scanCount++;
			}
		} catch (Exception e) {
			// A file or folder that cannot be read is logged and closed, and the walk goes on with
			// the next entry.
			Log.writeLog(url + ": " + e.getMessage(), true);
			try {
				if (fc != null) fc.close();
			} catch (Exception e2) {
			}
		}
	}

	/** Файл проходит по Settings.audioFormats и не скрыт audioFormatFilters. */
	static boolean isAudio(String name) {
		// A name with no dot, or with the dot first, like ".hidden", is never audio.
		int dot = name == null ? -1 : name.lastIndexOf('.');
		if (dot <= 0 || Settings.audioFormats == null) {
			return false;
		}
		// The extension with a trailing '|' is looked up: "Song.MP3" gives ".mp3|", so a shorter
		// ".mp" cannot match inside ".mp3|". It must be found in audioFormats past index 0 and not
		// be in audioFormatFilters.
		String ext = (name.substring(dot) + '|').toLowerCase();
		return Settings.audioFormats.indexOf(ext) > 0
				&& (Settings.audioFormatFilters == null || Settings.audioFormatFilters.indexOf(ext) < 0);
	}

	private void scanProgress(String url) {
		ListDialog d = scanDialog;
		if (d != null) {
			String dir = url;
			if (dir.startsWith("file:///")) {
				dir = dir.substring(7);
			}
			// Shows the songs added so far and the folder being read.
			d.setMessage(LyricsReader.lines[185] + " (" + scanCount + ")\n" + dir);
			d.fireEvent();
		}
	}

	/** Номер первой песни списка из папок и файлов последнего поиска. */
	private int firstScanned(Playlist list) {
		// Finds the first row whose URL is a scanned file or lies under a scanned folder (one
		// ending in '/'); -1 for a full scan or no match.
		for (int i = 0; scanUrls != null && i < list.size(); i++) {
			String url = list.getItemAt(i).fields[0];
			for (int k = 0; k < scanUrls.length; k++) {
				if (url != null && (url.equals(scanUrls[k]) || scanUrls[k].endsWith("/") && url.startsWith(scanUrls[k]))) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Поиск окончен: сохранить медиатеку, обновить списки, играть найденное. */
	static void onScanFinished(Config owner) {
		// Called by the scan thread at the end of a scan.
		owner.finishScan();
	}

	private void finishScan() {
		Playlist list = scanList;
		// The library is saved first, so the lists rebuilt below come from the scanned state.
		Playlist.save(list);
		if (scanDialog != null) {
			scanDialog.setMessage(LyricsReader.lines[110] + " (" + scanCount + ")");
		}
		String at = playlist == null ? null : playlist.getPath();
		boolean playingGroup = at != null && at.startsWith("library:///");
		if (playingGroup) { // a playing group: its songs as scanned
			String groups = at.substring(0, at.lastIndexOf('/', at.length() - 2) + 1);
			// The group kind follows the path's last folder: FOLDER 0, ARTIST 1, ALBUM 2, any
			// other 3.
			Vector content = ListBoxControl.buildLibraryGroups(groups.endsWith("FOLDER/") ? 0
					: groups.endsWith("ARTIST/") ? 1 : groups.endsWith("ALBUM/") ? 2 : 3);
			for (int k = 0; content != null && k < content.size(); k++) {
				Playlist group = (Playlist) ((Object[]) content.elementAt(k))[1];
				// The group holding the playing song becomes the new playlist, with a path
				// pointing at its new position, e.g. the 5th group gets "|5/".
				if (group.indexOf(currentSong) >= 0) { // the group that holds the song playing
					playlist = group;
					group.setPath(groups + "|" + (k + 1) + "/");
				}
			}
		}
		for (int i = 0; i < listBoxes.size(); i++) {
			final ListBoxControl lb = (ListBoxControl) listBoxes.elementAt(i);
			final String path = lb.getCurrentPath();
			// Each list box's parent path, computed as for the playing group, is used to look up
			// its cached groups.
			final String groups = path == null ? null : path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
			final Playlist shown = lb.getCurrentPlaylist();
			// The group list from before the scan is read before clearProperties drops the cache.
			final Vector old = groups == null ? null : (Vector) lb.getProperty(groups); // the groups before the scan
			lb.clearProperties(null);
			if (path != null && (path.startsWith("library:///") || path.startsWith("playlist:///"))) {
				// The list boxes are repathed later on the event thread, after this method
				// returns.
				Navigator.getInstance().invokeLater(new Runnable() {
					public void run() {
						if (groups.startsWith("library:///") && groups.length() > 11) {
							lb.setPath(groups); // the songs of a group are taken from the groups built anew
							int k = indexOfGroup(old, shown);
							// Finds the shown playlist's old entry, then the new group with that
							// entry's name, wherever it sorts now.
							k = k < 0 ? -1 : indexOfGroup((Vector) lb.getProperty(groups), ((Object[]) old.elementAt(k))[0]);
							if (k >= 0) { // the group of the same name, wherever it sorts now; if it is gone, its groups show
								lb.setPath(groups + "|" + (k + 1) + "/");
							}
						} else {
							// Playlists and the library root are simply reloaded.
							lb.setPath(path); // the rows show the list as scanned
						}
					}
				});
			}
		}
		// A play-now scan switches to the library and starts at the first song from the scanned
		// folders or files.
		int first = scanPlayNow ? firstScanned(list) : -1;
		if (first >= 0) {
			list.setCurrentIndex(first);
			setPlaylist(list);
			setIndex(first);
		} else if (playlist != null) {
			Settings.lastSong = playlist.getPath();
			Settings.lastSongIndex = Math.max(index, 0);
		}
		// When the library or one of its groups is playing, apply finds the playing row again
		// after the scan changed the rows.
		if (playlist == library || playingGroup) {
			apply(Settings.playMode);
		}
		// Cleared last, so a new scan can only start after everything above is done.
		scanList = null;
	}

	/** Номер группы (Object[] {имя, Playlist}) из content с этим именем или списком; -1, если нет. */
	private static int indexOfGroup(Vector content, Object key) {
		for (int k = 0; content != null && k < content.size(); k++) {
			Object[] group = (Object[]) content.elementAt(k);
			// A group matches by its name in slot 0 or by the very same Playlist object in slot 1.
			if (group[0].equals(key) || group[1] == key) {
				return k;
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------
	// События: меню, клавиши, касания
	// ------------------------------------------------------------------

	public final void onEvent(PixelBuffer event) {
		handleEvent(event);
	}

	/** События панелей: пункты меню, софт-клавиши, клавиши, касания элементов. */
	public final void handleEvent(PixelBuffer event) {
		// Routes each event by the class of its value; an event whose value matches no case is
		// ignored.
		Object value = event.getValue();
		int type = event.getType();
		if (value instanceof MenuItem) {
			// Menu items act only on event type -1.
			if (type == -1) {
				onMenuItem((MenuItem) value);
			}
		} else if (value instanceof ScrollableMenu) {
			// A menu named "EXIT" leaves the app; "RETN" goes back one view.
			String name = ((Widget) value).getName();
			if ("EXIT".equals(name)) {
				exit();
			} else if ("RETN".equals(name)) {
				popView();
			}
		} else if (value instanceof ListDialog) {
			ListDialog d = (ListDialog) value;
			// Only result 2 of the scan dialog stops a scan; the scan thread sees scanStopped at
			// its next file.
			if (d.getResult() == 2 && "SCAN".equals(d.getName())) {
				scanStopped = true;
			}
		} else if (value instanceof ViewPanel) {
			onKey((ViewPanel) value, event.getKeyCode(), type);
		} else if (value instanceof Widget) {
			onWidget((Widget) value, type);
		}
	}

	private void onWidget(Widget w, int type) {
		String id = w.getName();
		if (id == null) {
			return;
		}
		if (w instanceof SliderBar) {
			// Sliders react to types 3, 4 and 5; the progress bar seeks only on 4, the volume bar
			// changes on all three.
			if (type == 3 || type == 4 || type == 5) {
				SliderBar bar = (SliderBar) w;
				// Keeps the divisor at least 1, so a slider with max 0 cannot divide by zero.
				int max = Math.max(1, bar.getMax());
				if (id.equals("Progress")) {
					if (type == 4) {
						// Converts the position to permille: position 30 on a 60-step bar seeks to
						// 500, halfway.
						seekTo(bar.getPosition() * 1000 / max);
					}
				} else if (id.equals("Volume")) {
					// Scales to 0..100: position 40 on a 100-step bar sets volume 40.
					setVolume(bar.getPosition() * 100 / max);
				}
			}
			return;
		}
		// Other widgets act only on event type 4.
		if (type != 4) {
			return;
		}
		if (id.equals("PlayPause")) {
			togglePlay();
		} else if (id.equals("Prev")) {
			previous();
		} else if (id.equals("Next")) {
			next(false);
		} else if (id.equals("PlayMode")) {
			// setPlayMode wraps, so mode 3 plus 1 becomes 0.
			setPlayMode(Settings.playMode + 1);
		}
	}

	private void onKey(ViewPanel panel, int code, int type) {
		// On an image view, codes -201 and -202 step back and forth through pictures on the type 1
		// event, and go no further.
		if (panel == pushed && (code == -201 || code == -202)) {
			if (type == 1) {
				stepImage(panel, code == -201 ? -1 : 1);
			}
			return;
		}
		if (code == 0) {
			return;
		}
		// Type 0 records the key; type 2 runs its hold command once, marked by 0x10000; type 1
		// runs the plain command unless the hold command already ran.
		if (type == 0) {
			heldKey = code;
			holdFired = false;
		} else if (type == 2) {
			if (code == heldKey && !holdFired) {
				// Only the low 16 bits of the key code are kept, e.g. code 53 held looks up
				// 0x10035.
				holdFired = runHotkey((code & 0xffff) | 0x10000);
			}
		} else if (type == 1) {
			if (!(holdFired && code == heldKey)) {
				runHotkey(code & 0xffff);
			}
			heldKey = 0;
			holdFired = false;
		}
	}

	/** Выполняет команду, привязанную к клавише (Settings.hotkeys). */
	public final boolean runHotkey(int value) {
		// Finds the first row of the hotkey table equal to this value and runs that row's command;
		// 0 means an unbound row.
		int[] hotkeys = Settings.hotkeys;
		for (int k = 0; k < hotkeys.length; k++) {
			if (hotkeys[k] == value && hotkeys[k] != 0) {
				runCommand(k);
				return true;
			}
		}
		// A hold with no row of its own seeks: holding the key of row 2 (next song) seeks forward,
		// holding the key of row 3 (previous song) seeks back.
		if ((value & 0x10000) != 0) {
			if (hotkeys[2] != 0 && (hotkeys[2] | 0x10000) == value) {
				seekBy(seekStep());
				return true;
			}
			if (hotkeys[3] != 0 && (hotkeys[3] | 0x10000) == value) {
				seekBy(-seekStep());
				return true;
			}
		}
		return false;
	}

	/** Просмотр картинок: предыдущая (-1) или следующая (1) картинка той же папки. */
	private void stepImage(ViewPanel view, int step) {
		// The view's "path" property names the shown picture; without it there is nothing to step
		// from.
		Object p = view.getProperty("path");
		if (!(p instanceof String)) {
			return;
		}
		String path = (String) p;
		String dir = path.substring(0, path.lastIndexOf('/') + 1);
		Vector names = new Vector();
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(dir, Connector.READ);
			// Collects the .jpg, .png and .bmp names of the picture's folder, in the order the
			// file system lists them.
			for (Enumeration e = fc.list(); e.hasMoreElements();) {
				String n = (String) e.nextElement();
				String ext = n.toLowerCase();
				if (ext.endsWith(".jpg") || ext.endsWith(".png") || ext.endsWith(".bmp")) {
					names.addElement(n);
				}
			}
			fc.close();
		} catch (Exception e) {
			// If the folder cannot be read, the connection is closed and the picture stays.
			try {
				fc.close();
			} catch (Exception e2) {
			}
			return;
		}
		int i = names.indexOf(path.substring(dir.length()));
		// Needs at least two pictures and the shown one among them.
		if (names.size() < 2 || i < 0) {
			return;
		}
		// Wraps around: with 3 pictures at position 0, step -1 gives (0 - 1 + 3) % 3 = 2.
		i = (i + step + names.size()) % names.size();
		String next = dir + (String) names.elementAt(i);
		// The old picture leaves the cache before the next one is loaded.
		ImageCache.removeImage(path);
		Image img = ImageCache.loadImage(next, false);
		if (img != null) {
			view.setIcon(img);
			view.setProperty("path", next);
			view.fireEvent();
		}
	}

	/** Команда горячей клавиши k (строка таблицы Settings.hotkeys). */
	public final void runCommand(int k) {
		// Each table row maps to a menu item or a direct call; a row with no case does nothing.
		MenuItem[] items = MenuFactory.items;
		switch (k) {
		case 0: onMenuItem(items[15]); break;
		case 1: onMenuItem(items[16]); break;
		case 2: onMenuItem(items[20]); break;
		case 3: onMenuItem(items[19]); break;
		// After changing mode, the new mode's menu text is shown as status.
		case 4: setPlayMode(Settings.playMode + 1); showStatus(items[23 + Settings.playMode].getText()); break;
		case 5: onMenuItem(items[33]); break;
		case 6: onMenuItem(items[34]); break;
		// The hidden flag is flipped first because onMenuItem reads item.isHidden() as the new
		// setting; cases 15 and 16 do the same.
		case 7: items[38].setHidden(!items[38].isHidden()); onMenuItem(items[38]); break;
		case 8: setKeyLock(true); break;
		// Rows 9 to 12 show the panels named in panelIds, in that order.
		case 9: case 10: case 11: case 12: showScreen(panelIds[k - 9]); break;
		case 13: onMenuItem(items[21]); break;
		case 14: onMenuItem(items[22]); break;
		case 15: items[35].setHidden(!items[35].isHidden()); onMenuItem(items[35]); break;
		case 16: items[37].setHidden(!items[37].isHidden()); onMenuItem(items[37]); break;
		case 17: onMenuItem(items[39]); break;
		case 18: toggleMute(); break;
		case 19: showDownloads(); break;
		}
	}

	private void showDownloads() {
		showList("recomment:///");
	}

	/** Панель списка с этим корнем (playlist:///, recomment:/// ...). */
	private void showList(String root) {
		// The list boxes are only repathed when the skin has a "List" panel.
		if (showScreen(panelIds[1])) {
			for (int i = 0; i < listBoxes.size(); i++) {
				((ListBoxControl) listBoxes.elementAt(i)).setPath(root);
			}
		}
	}

	private void refreshLists() {
		// List boxes showing a playlist go back to the playlist root, so the edited list is read
		// again.
		for (int i = 0; i < listBoxes.size(); i++) {
			ListBoxControl lb = (ListBoxControl) listBoxes.elementAt(i);
			String path = lb.getCurrentPath();
			if (path != null && path.startsWith("playlist:///")) {
				lb.setPath("playlist:///");
			}
		}
		lastState = -1;
	}

	/** "Очистить список": остановить и опустошить список "сейчас играет". */
	public final void clearNowPlaying() {
		closePlayer();
		// When the library or recent is playing, a fresh default list takes its place first, so
		// those lists are not emptied.
		if (playlist == null || playlist == library || playlist == recent) {
			setPlaylist(new Playlist(Settings.storagePath + "data/Default.db"));
		}
		playlist.clear();
		playlist.rebuildIndex();
		// No row is current after clearing.
		playlist.setCurrentIndex(-1);
		playlist.setModified(true);
		Playlist.save(playlist);
		currentSong = null;
		index = -1;
		history.removeAllElements();
		shuffleOrder = null;
		updateSongWidgets();
		refreshLists();
	}

	/** "Перемешать список". */
	public final void shuffleNowPlaying() {
		// A list with fewer than two songs has nothing to reorder.
		if (playlist == null || playlist.size() < 2) {
			return;
		}
		playlist.setSortOrder(255);
		playlist.sort();
		// Sorting moves rows, so the playing song is looked up again to keep index on it.
		index = currentSong == null ? -1 : playlist.indexOf(currentSong);
		playlist.setCurrentIndex(index);
		playlist.setModified(true);
		if (playlist != library) {
			Playlist.save(playlist);
		}
		refreshLists();
	}

	/** "Сохранить список": копия в избранное (favorite/*.m3u). */
	public final String saveNowPlaying() {
		if (playlist == null || playlist.size() == 0) {
			return null;
		}
		String name = playlist.getPath();
		// The saved file takes the list's file name without extension: "data/Default.db" gives
		// "Default".
		name = name == null ? "Playlist" : name.substring(name.lastIndexOf('/') + 1);
		if (name.indexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		String dir = Settings.storagePath + "favorite/";
		String path = dir + name + ".m3u";
		// Taken names get a number: Default.m3u, then Default2.m3u up to Default99.m3u.
		for (int n = 2; n < 100 && MediaFileHandler.fileExists(path); n++) {
			path = dir + name + n + ".m3u";
		}
		// A new Playlist with the same songs is saved under the new path, and the playing list
		// itself is left unchanged.
		Playlist copy = new Playlist();
		copy.setPath(path);
		for (Enumeration e = playlist.enumerate(); e.hasMoreElements();) {
			copy.addItem((SongInfo) e.nextElement());
		}
		copy.setModified(true);
		Playlist.save(copy);
		// Shows the saved file name without the favorite folder.
		showStatus(path.substring(dir.length()));
		return path;
	}

	/** Окно со строками поверх панели (кнопка OK). */
	private ListDialog showInfo(String title, String[] lines) {
		// The dialog is created even when no view is on screen, and returned to the caller.
		ListDialog d = new ListDialog("INFO", title, lines, 1);
		ViewPanel v = getView();
		if (v != null) {
			v.showPopup(d, Settings.animations);
		}
		return d;
	}

	/** "Информация о песне". */
	public final ListDialog showSongInfo() {
		SongInfo s = currentSong;
		if (s == null) {
			return null;
		}
		String[] l = LyricsReader.lines;
		// Lines for title, artist, album, field 5, duration and file name, with missing fields
		// shown as empty text.
		return showInfo(l[38], new String[] {
				l[81] + ": " + nz(s.fields[2]),
				l[66] + ": " + nz(s.fields[3]),
				l[65] + ": " + nz(s.fields[4]),
				l[67] + ": " + nz(s.fields[5]),
				l[118] + ": " + StringUtil.formatDuration(s.duration),
				l[83] + ": " + nz(s.fields[1]) });
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** "Справка": команды и их горячие клавиши. */
	public final ListDialog showHelp() {
		MenuItem[] it = MenuFactory.items;
		// These menu items' texts make up the help lines.
		int[] list = { 15, 16, 20, 19, 18, 17, 21, 22, 33, 34, 36, 35, 37, 38, 39 };
		String[] lines = new String[list.length];
		for (int i = 0; i < list.length; i++) {
			lines[i] = it[list[i]].getText();
		}
		return showInfo(LyricsReader.lines[168], lines);
	}

	/** "Обложка": искать обложку песни, в том числе в сети. */
	public final void findCover() {
		if (currentSong == null) {
			return;
		}
		if (coverLoader != null) {
			coverLoader.interrupt();
		}
		Navigator nav = Navigator.getInstance();
		// Unlike the automatic loader in startSong, this one runs with searchRequested set and
		// other option bits.
		coverLoader = new CoverLoader(currentSong, nav.getWidth(), nav.getHeight(), 0, 0x8003, false);
		coverLoader.searchRequested = true;
		coverLoader.start();
	}

	/** "Свернуть": увести мидлет в фон. */
	public final void minimize() {
		try {
			Navigator.getDisplay().setCurrent(null); // the canvas's hideNotify marks the pause
		} catch (Throwable e) {
		}
	}

	/** Ориентация (Settings.orientation): панели скина строятся заново. */
	public final void setOrientation(int mode) {
		// Reloads the last skin so its panels follow the new orientation, then reopens the screen,
		// clamped to the new panel count.
		Settings.orientation = mode;
		if (Settings.lastFile != null && loadSkin(Settings.lastFile)) {
			showScreen(Math.min(currentScreen, viewPanels.length - 1));
		}
	}

	private void onMenuItem(MenuItem item) {
		MenuItem[] items = MenuFactory.items;
		ScrollableMenu parent = item.getParentMenu();
		// Items of the skin submenu (under item 7) and the language submenu (under item 6) carry a
		// URL in their name.
		if (parent != null && parent == items[7].getSubMenu()) {
			changeSkinLater(item.getName());
			return;
		}
		if (parent != null && parent == items[6].getSubMenu()) {
			changeLanguage(item.getName());
			return;
		}
		int k = -1;
		// The item's position in MenuFactory.items decides the action; an item not in the array
		// gets k = -1.
		for (int i = 0; i < items.length; i++) {
			if (items[i] == item) {
				k = i;
				break;
			}
		}
		Navigator nav = Navigator.getInstance();
		switch (k) {
		case 8: exit(); return;
		case 9: scanLibrary(); return;
		case 10: nav.show(new FileBrowser()); return;
		case 15: togglePlay(); return;
		case 16: stop(); return;
		case 17: seekBy(-seekStep()); return;
		case 18: seekBy(seekStep()); return;
		case 19: previous(); return;
		case 20: next(false); return;
		case 21: setVolume(Settings.volume + 10); return;
		case 22: setVolume(Settings.volume - 10); return;
		case 23: case 24: case 25: case 26: setPlayMode(k - 23); return;
		case 35:
			// For items 35, 37, 38 and 98 the item's hidden flag is the new value of the setting
			// it stands for.
			Settings.keepScreenOn = item.isHidden();
			applyBacklight();
			return;
		case 36: setKeyLock(true); return;
		case 37:
			Settings.vibrate = item.isHidden();
			// Item 72 is only available while vibration is off.
			items[72].setAvailable(!Settings.vibrate);
			return;
		case 38:
			Settings.orientation = item.isHidden() ? 0 : 1;
			// A new orientation needs the skin built anew, after the menu is done with the key.
			changeSkinLater(Settings.lastFile);
			return;
		case 39:
			// Flips fade-in between 0 and 1 and swaps the item's label to match.
			Settings.fadeIn = Settings.fadeIn == 0 ? 1 : 0;
			item.setText(replaceLabel(item.getText(), LyricsReader.lines[Settings.fadeIn == 0 ? 49 : 48]));
			return;
		case 40: nav.show(new SmsForm()); return;
		case 41: case 42: case 43: case 44: case 45: case 46:
			nav.show(new SettingsForm(k - 41));
			return;
		case 96: nav.show(new SettingsForm(6)); return;
		case 47: nav.show(new CreditsCanvas()); return;
		case 98: Settings.rememberPosition = item.isHidden(); return;
		case 105:
			// On, the value becomes positive and at least 1; off, it becomes negative, keeping its
			// magnitude so it comes back.
			Settings.customBackground = item.isHidden() ? Math.max(1, Math.abs(Settings.customBackground))
					: -Math.abs(Settings.customBackground);
			refreshDisplay();
			return;
		case 27: showList("playlist:///"); return;
		case 28: saveNowPlaying(); return;
		case 29: shuffleNowPlaying(); return;
		case 30: clearNowPlaying(); return;
		case 31: showSongInfo(); return;
		case 32: findCover(); return;
		case 33: minimize(); return;
		case 34:
			Settings.keepScreenOn = false;
			// Turning the light off also clears keepScreenOn and shows item 35 again.
			MenuFactory.items[35].setHidden(false);
			try {
				Navigator.getDisplay().flashBacklight(0);
			} catch (Throwable e) {
			}
			return;
		case 97: showHelp(); return;
		}
		// An item with no case but a name shows the panel of that name.
		if (item.getName() != null) {
			showScreen(item.getName());
		}
	}

	/** Скин меняется, когда меню закончит разбор клавиши: старые панели с меню освобождаются. */
	private void changeSkinLater(final String url) {
		// The switch is queued on the event thread, so the menu finishes with the key before its
		// panels are released.
		Navigator.getInstance().invokeLater(new Runnable() {
			public void run() {
				changeSkin(url);
			}
		});
	}

	private void changeSkin(String url) {
		String old = Settings.lastFile;
		// Open menus lose focus before the panels holding them are released.
		closeMenus();
		boolean loaded = loadSkin(url);
		// a broken skin: the old one's panels and menus anew, as after a good switch: only the skin in use is ticked
		if (loaded || old != null && loadSkin(old)) {
			showScreen(Math.min(currentScreen, viewPanels.length - 1));
		}
		if (!loaded) {
			showStatus(LyricsReader.lines[113]);
		}
	}

	private void changeLanguage(String url) {
		// A language that fails to load leaves the current one and reports the error.
		if (url == null || !LyricsReader.loadLanguage(url)) {
			showStatus(LyricsReader.lines[113]);
			return;
		}
		Settings.languageUrl = url;
		// Menus are rebuilt in the new language, and each panel's soft keys are rebuilt and
		// styled.
		MenuFactory.initMenus();
		for (int i = 0; viewPanels != null && i < viewPanels.length; i++) {
			viewPanels[i].buildSoftKeys();
			viewPanels[i].styleSoftKeys();
		}
		updatePlayMode();
		// Restores item 38's flag and the play-mode items, which initMenus resets.
		MenuFactory.items[38].setHidden(Settings.orientation == 0);
		lastState = -1;
		showScreen(currentScreen);
	}

	private void closeMenus() {
		ViewPanel v = getView();
		if (v != null && v.getScene() != null) {
			v.getScene().setFocused(false);
		}
	}

	/** Блокировка клавиш: экран HintCanvas до удержания клавиши разблокировки. */
	public final void setKeyLock(boolean on) {
		// Locking twice does not stack lock screens; unlocking goes back to the screen shown
		// before the lock.
		Navigator nav = Navigator.getInstance();
		if (on) {
			if (lockCanvas == null) {
				lockCanvas = new HintCanvas();
				nav.show(lockCanvas);
			}
		} else if (lockCanvas != null) {
			lockCanvas = null;
			nav.back();
		}
	}

	public final boolean isKeyLocked() {
		return lockCanvas != null;
	}

	private void applyBacklight() {
		try {
			Display d = Navigator.getDisplay();
			if (d != null) {
				// Integer.MAX_VALUE keeps the backlight on; 0 stops it.
				d.flashBacklight(Settings.keepScreenOn ? Integer.MAX_VALUE : 0);
			}
		} catch (Throwable e) {
		}
	}

	// ------------------------------------------------------------------
	// Строка состояния
	// ------------------------------------------------------------------

	/** Короткое сообщение в строке состояния. */
	public final void showStatus(String text) {
		// The time is noted so tick() can clear a non-empty message after 4 s.
		status = text;
		statusTime = System.currentTimeMillis();
		Widget w = widget("Status");
		if (w != null) {
			w.setText(text == null ? "" : text);
			w.fireEvent();
		}
		// Non-empty messages are also written to the log.
		if (text != null && text.length() > 0) {
			Log.writeLog(text, true);
		}
	}

	public final String getStatus() {
		return status;
	}

	/** Индикатор загрузки (network - идёт обмен по сети). */
	public final void showLoading(boolean on, boolean network) {
		Widget w = widget("Loading");
		// Only a FrameAnimation named "Loading" is shown or hidden; a skin without one ignores the
		// call.
		if (w instanceof FrameAnimation) {
			w.setVisible(on);
			w.fireEvent();
		}
	}

	/** Мигание индикатора активности. */
	public final void setActivity(boolean on) {
		showLoading(on, false);
	}

	/** Подсказка (например, о горячей клавише загрузок). */
	public final void setTip(String text) {
		// Empty tips are ignored, so they never clear a status message.
		if (text != null && text.length() > 0) {
			showStatus(text);
		}
	}

	// ------------------------------------------------------------------
	// Применение настроек
	// ------------------------------------------------------------------

	/** Раздел "Общие": громкость, модель случайного порядка, подсветка. */
	public final void applyGeneralSettings() {
		// A new shuffle model takes effect at once, as the next shuffled pick builds a fresh
		// order.
		shuffleOrder = null;
		applyVolume();
		updateVolume();
		applyBacklight();
		MenuFactory.items[38].setHidden(Settings.orientation == 0);
		// A changed orientation reloads the skin, but only once panels exist, so the call inside
		// start() does not build them twice.
		if (viewPanels != null && orientation != Settings.orientation) {
			setOrientation(Settings.orientation);
		}
	}

	/** Раздел "Вид": шрифты списка и текста песни. */
	public final void applyTrackSettings() {
		// Each panel reapplies its skin config, so new fonts show.
		for (int i = 0; viewPanels != null && i < viewPanels.length; i++) {
			viewPanels[i].applyConfig();
		}
	}

	/** После сохранения настроек: состояние меню и плеера. */
	public final void applySettings() {
		if (MenuFactory.items != null) {
			// Writes the settings back into the hidden flags that onMenuItem reads as the
			// settings' values.
			MenuFactory.items[35].setHidden(Settings.keepScreenOn);
			MenuFactory.items[37].setHidden(Settings.vibrate);
			MenuFactory.items[98].setHidden(Settings.rememberPosition);
			MenuFactory.items[105].setHidden(Settings.customBackground > 0);
		}
		updatePlayMode();
		applyVolume();
		// Forces the next tick to resend the player state.
		lastState = -1;
	}

	/** Перерисовать панели (фон, стили). */
	public final void refreshDisplay() {
		for (int i = 0; viewPanels != null && i < viewPanels.length; i++) {
			// Styles are reapplied to every panel before the song widgets and the view on screen
			// redraw.
			viewPanels[i].applyStyles();
		}
		updateSongWidgets();
		ViewPanel v = getView();
		if (v != null) {
			v.fireEvent();
		}
	}
}
