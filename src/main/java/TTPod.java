import javax.microedition.amms.control.EffectControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the player, keeps the client identity for the
 * network services and watches the user's activity.
 */
public final class TTPod extends MIDlet {

	/**
	 * Application title line (decoded with StringUtil.decodeChars):
	 * "TTPod — музыкальный плеер"
	 */
	public static final int[] headerText = {-85, -86, -83, -115, -105, -38, -8219, -40, -1093, -1101, -1090, -1111,
			-1095, -1086, -1098, -1116, -1102, -1117, -1100, -52, -1108, -1105, -1100, -1101,
			-1113};
	/**
	 * Credits: "Русская версия: "
	 */
	public static final int[] creditPrefix = {-1057, -1093, -1092, -1093, -1087, -1078, -1110, -40, -1083, -1087, -1099, -1101,
			-1093, -1117, -73, -48};
	/**
	 * Credits: "перевод и адаптация интерфейса"
	 */
	public static final int[] creditBody = {-1088, -1079, -1091, -1081, -1079, -1092, -1083, -40, -1089, -42, -1083, -1088,
			-1085, -1101, -1105, -1088, -1111, -1098, -1122, -52, -1101, -1107, -1113, -1101,
			-1113, -1118, -1104, -1109, -1118, -1102};
	/**
	 * Credits: "Спасибо, что слушаете музыку с TTPod!"
	 */
	public static final int[] creditFooter = {-1058, -1089, -1075, -1093, -1085, -1079, -1093, -52, -41, -1105, -1101, -1098,
			-45, -1103, -1098, -1107, -1113, -1090, -1096, -1110, -1098, -54, -1107, -1115,
			-1104, -1125, -1109, -1119, -61, -1119, -63, -116, -117, -114, -146, -136,
			-70};

	/**
	 * Skin file suffixes tried inside a .tsk archive: /skin&lt;suffix&gt;.xml
	 */
	public static String primarySkinSuffix = "240x320";
	public static String secondarySkinSuffix = "176x208";

	/**
	 * Client id given by the cover server
	 */
	public static String uuid = null;

	/**
	 * Language file used when none is saved or the saved one fails
	 */
	private static final String DEFAULT_LANGUAGE = "resource://lang/ru.lng";

	/**
	 * Set by the constructor, so getInstance() returns null until the MIDlet object exists.
	 */
	private static TTPod instance;
	/**
	 * Set when the class loads, so the first key press counts idle time from then.
	 */
	private static long lastActivity = System.currentTimeMillis();
	private boolean started = false;

	public TTPod() {
		instance = this;
	}

	public static TTPod getInstance() {
		return instance;
	}

	/**
	 * Query suffix of the cover search: client, version and the uuid the
	 * server gave earlier
	 */
	public static String getRequestParams() {
		StringBuffer sb = new StringBuffer(getClientInfo());
		// The uid parameter is added only for a non-empty uuid, e.g. "&s=j2me&v=1.0&uid=abc".
		if (uuid != null && uuid.length() > 0) {
			sb.append("&uid=").append(StringUtil.urlEncode(uuid));
		}
		return sb.toString();
	}

	/**
	 * Query suffix of the recommendation list: client, version and platform
	 */
	public static String getClientInfo() {
		String version = null;
		if (instance != null) {
			version = instance.getAppProperty("MIDlet-Version");
		}
		String platform = System.getProperty("microedition.platform");
		StringBuffer sb = new StringBuffer("&s=j2me&v=");
		// Falls back to "1.0" when there is no instance yet or the descriptor has no
		// MIDlet-Version.
		sb.append(version != null ? version : "1.0");
		if (platform != null) {
			sb.append("&m=").append(StringUtil.urlEncode(platform));
		}
		return sb.toString();
	}

	/**
	 * The user pressed a key or touched the screen: restart the idle time and
	 * light the screen again if it should stay on
	 */
	public static void onUserActivity() {
		long now = System.currentTimeMillis();
		// The light is flashed again only after more than 10000 ms without input, so a run of
		// quick presses does not call flashBacklight each time.
		if (Settings.keepScreenOn && now - lastActivity > 10000L && instance != null) {
			try {
				Navigator.getDisplay().flashBacklight(Integer.MAX_VALUE);
			} catch (Throwable e) {
			}
		}
		// Updated whether or not keepScreenOn is set.
		lastActivity = now;
	}

	protected void startApp() {
		// A later call after pauseApp resumes the controller and shows the panel again, without
		// reloading settings or language.
		if (started) {
			Config.getInstance().start();
			Navigator.getInstance().back();
			return;
		}
		started = true;
		// 1. settings; the first run finds the storage folder and the formats
		Config.getInstance().probeEqualizer(); // the equalizer record is read only if there is an equalizer
		try {
			// A failure here is only logged; startup goes on with whatever the fields already
			// hold.
			new Settings().loadSettings();
			if (Config.equalizerEnabled) {
				EqualizerScreen.applyLevels(Settings.equalizerTable[0]);
			}
		} catch (Throwable e) {
			Log.writeLog(e.toString(), false);
		}
		// An empty saved uuid leaves the current one in place.
		if (Settings.uuid != null && Settings.uuid.length() > 0) {
			uuid = Settings.uuid;
		}
		// 2. the UI strings
		if (!LyricsReader.loadLanguage(Settings.languageUrl)) {
			// The result of the default language is not checked.
			LyricsReader.loadLanguage(DEFAULT_LANGUAGE);
		}
		// 3-6. skin, menus, controller and the first panel on screen
		Config.getInstance().start();
		Navigator.getInstance().back();
		// Filled once, and with an empty array when there is no EffectControl, so later readers
		// never see null.
		if (MenuFactory.presetNames == null) {
			if (EqualizerScreen.equalizer instanceof EffectControl) {
				MenuFactory.presetNames = ((EffectControl) EqualizerScreen.equalizer).getPresetNames();
			} else {
				MenuFactory.presetNames = new String[0];
			}
		}
	}

	protected void pauseApp() {
		// Suspended before saving, and suspended even if saving throws.
		Config.getInstance().setSuspended(true);
		try {
			new Settings().saveSettings();
		} catch (Throwable e) {
			Log.writeLog(e.toString(), false);
		}
	}

	protected void destroyApp(boolean unconditional) {
		try {
			// Shutdown errors are logged and not thrown back to the platform.
			Config.getInstance().shutdown();
		} catch (Throwable e) {
			Log.writeLog(e.toString(), false);
		}
	}
}
