/*
 * Keeps the player's settings in static fields and stores them in a MIDP record store, with one
 * record for each group of settings. loadSettings reads records 1 to 11 into the fields and
 * saveSettings writes them back. Each record is built with a DataOutputStream and parsed by a
 * DataInputStream in the same field order. Every save helper writes through the shared recordStore
 * handle, so openStore must run before it and closeStore after it. When the main store is missing
 * or a record cannot be fetched, resetStore deletes it, recreates it with blank records and
 * detects the audio formats and storage path again. The device id, sample limit, boot count and
 * shuffle mode also live in a separate one-record backup store that resetStore does not delete.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * 设置类.
 */
public final class Settings {
  /**
   * 样本限制.
   */
  public static int sampleLimit = 65535;

  /**
   * 启动次数.
   */
  public static int bootCount = 0;

  /**
   * 随机播放模式.
   */
  public static int shuffleMode = 0;

  /**
   * 网络超时.
   */
  public static int networkTimeout = 30000;

  /**
   * 播放模式.
   */
  public static int playMode;

  /**
   * 低音级别.
   */
  public static int bassLevel = 50;

  /**
   * 高音级别.
   */
  public static int trebleLevel = 10;

  /**
   * 步长.
   */
  public static int seekStep;

  /**
   * 屏幕方向.
   */
  public static int orientation = 1;

  /**
   * 缓冲区大小.
   */
  public static int bufferSize = 1200;

  /**
   * 是否淡入播放.
   */
  public static int fadeIn = 0;

  /**
   * 当前界面.
   */
  public static int screenIndex = 0;

  /**
   * 音量.
   */
  public static int volume = 50;

  /**
   * 网络连接方式.
   */
  public static int networkRoute = 0;

  /**
   * 是否自动播放.
   */
  public static boolean autoPlay = false;

  /**
   * 是否显示歌词.
   */
  public static boolean showLyrics = true;

  /**
   * 是否保持屏幕常亮.
   */
  public static boolean keepScreenOn = false;

  /**
   * 是否显示窗口动画.
   */
  public static boolean animations = true;

  /**
   * 是否震动.
   */
  public static boolean vibrate = false;

  /**
   * 是否显示通知.
   */
  public static boolean notifications = false;

  /**
   * 存储路径.
   */
  public static String storagePath;

  /**
   * 服务器分配的 uuid.
   */
  public static String uuid = "";

  /**
   * 是否记住播放位置.
   */
  public static boolean rememberPosition = true;

  /**
   * 歌词字体.
   */
  public static int lyricsFont = 0;

  /**
   * 菜单字体.
   */
  public static int menuFont = 0;

  /**
   * 列表字体.
   */
  public static int listFont = 0;

  /**
   * 是否定时开始播放.
   */
  public static boolean startTimerEnabled = false;

  /**
   * 是否定时停止播放.
   */
  public static boolean stopTimerEnabled = false;

  /**
   * 开始时间.
   */
  public static int startTime = 0;

  /**
   * 停止时间.
   */
  public static int stopTime = 50400000;

  /**
   * 是否自动下载歌词.
   */
  public static boolean lyricsAutoLoad = false;

  /**
   * 是否仅 Wi-Fi.
   */
  public static boolean wifiOnly = true;

  /**
   * 是否后台播放.
   */
  public static boolean backgroundPlay = false;

  /**
   * 是否渐变显示歌词行.
   */
  public static boolean lyricsFade = true;

  /**
   * 歌词是否按时间平滑滚动.
   */
  public static boolean smoothScroll = true;

  /**
   * 是否卡拉OK式显示歌词.
   */
  public static boolean karaoke = false;

  /**
   * 歌词对齐方式.
   */
  public static int lyricsAlign = Painter.ANCHOR_CENTER;

  /**
   * 歌词文件夹.
   */
  public static String lyricsFolder = null;

  /**
   * 是否启用均衡器.
   */
  public static boolean equalizerEnabled = false;

  /**
   * 是否启用混响.
   */
  public static boolean reverbEnabled = false;

  /**
   * 是否自动下载封面.
   */
  public static boolean coverAutoLoad = false;

  /**
   * 标志隐藏.
   */
  private static boolean flagHidden = false;

  /**
   * 封面显示方式.
   */
  public static int coverMode = 1;

  /**
   * 封面文件夹.
   */
  public static String coverFolder = null;

  /**
   * 自定义背景: 正数为开, 绝对值减一为显示方式.
   */
  public static int customBackground = 0;

  /**
   * 自定义背景图片.
   */
  public static String customBackgroundImage = null;

  /**
   * Display mode of the panels' background picture, the playing song's cover (Config.getSkinBackground):
   * 1 centred; -1 = not used (not saved).
   */
  public static int skinBackgroundMode = 1;

  /**
   * 均衡器版本.
   */
  private static int equalizerVersion = 0;

  /**
   * 均衡器数量.
   */
  public static int equalizerCount = 0;

  /**
   * 均衡器表.
   */
  public static int[][] equalizerTable = new int[6][];

  /**
   * 均衡器名称数组.
   */
  public static String[] equalizerNames = new String[5];

  /**
   * 热键表.
   */
  public static int[] hotkeys = new int[] { 53, 65589, 54, 52, 55, 51,
      65587, 48, 65591, 0, 0, 0, 0, 50, 56, 0, 0, 0, 65571, 65584 };

  /**
   * 支持的音频格式.
   */
  public static String audioFormats = null;

  /**
   * 音频格式过滤器.
   */
  public static String audioFormatFilters = null;

  /**
   * 是否读取 mp3 的 id3v1 标签.
   */
  public static boolean readId3v1 = false;

  /**
   * 是否显示隐藏文件.
   */
  public static boolean showHidden = true;

  /**
   * 是否按升序排序.
   */
  public static boolean sortAscending = false;

  /**
   * 是否读取 mp3 的 id3v2 标签.
   */
  public static boolean readId3v2 = false;

  /**
   * 是否从播放器取时长.
   */
  public static boolean durationFromPlayer = true;

  /**
   * 上一次文件.
   */
  public static String lastFile = null;

  /**
   * 界面语言文件的 URL.
   */
  public static String languageUrl = null;

  /**
   * 上一首歌曲.
   */
  public static String lastSong = null;

  /**
   * 上一首歌曲索引.
   */
  public static int lastSongIndex = 0;

  /**
   * 上一首歌曲位置.
   */
  public static int lastSongPos = 0;

  /**
   * 上一首歌曲长度.
   */
  public static int lastSongLength = 0;

  /**
   * 设备 ID.
   */
  public static String deviceId = null;

  /**
   * 记录存储.
   */
  private static RecordStore recordStore = null;

  /**
   * 是否第一次运行.
   */
  public static boolean firstRun = true;

  /**
   * 不经声明地重新抛出异常.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so any Throwable, checked ones included, leaves here
    // with its real type. The RuntimeException return type only lets callers write throw
    // sneakyThrow(ex), so the compiler treats the call as ending the block. A RecordStoreException
    // from openStore therefore still reaches the catch (Exception) blocks in loadSettings and
    // saveSettings.
    throw (T) thrown;
  }

  /**
   * 写入备份.
   */
  private static void writeBackup() {
    // prepare backup data
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The backup record holds, in this order, the device id as a UTF string, then the sample
    // limit, boot count and shuffle mode as ints; loadSettings reads them back in the same order.
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      if (deviceId == null) {
        // A zero short is the same two bytes that writeUTF("") produces, so a null id is stored as
        // an empty string and loads back as "" rather than null.
        dos.writeShort(0);
      } else {
        dos.writeUTF(deviceId);
      }
      dos.writeInt(sampleLimit);
      dos.writeInt(bootCount);
      dos.writeInt(shuffleMode);
    } catch (Exception ex) {
    }
    // writeUTF throws when the encoded id exceeds 65535 bytes; such a failure is swallowed above,
    // so data then holds only the fields written before it.
    byte[] data = baos.toByteArray();
    // open and save the record
    RecordStore rs = null;
    try {
      // The store is opened without creating it first, so an existing backup keeps its record 1
      // and setRecord below overwrites it.
      rs = RecordStore.openRecordStore("TTPOD_1", false);
    } catch (Exception ex) {
      try {
        // The backup store does not exist yet, so it is created with one blank record, because
        // setRecord can only replace a record id that already exists; the loop body runs once, for
        // i = 0.
        rs = RecordStore.openRecordStore("TTPOD_1", true);
        for (int i = 0; i <= 0; i++) {
          rs.addRecord(new byte[1], 0, 1);
        }
      } catch (Exception ex2) {
      }
    }
    try {
      // Replacing record 1 instead of adding a record keeps the backup at a single record, which
      // loadSettings reads by that id.
      rs.setRecord(1, data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // close streams
    try {
      dos.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 打开存储.
   */
  public static void openStore() {
    try {
      // Does nothing when the store is already open, so nested calls share one handle. The store
      // is opened without create, so on first run RecordStore throws RecordStoreNotFoundException,
      // which loadSettings and saveSettings answer with resetStore.
      if (recordStore == null) {
        recordStore = RecordStore.openRecordStore("TTPOD", false);
      }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 关闭存储.
   */
  public static void closeStore() {
    try {
      // Clearing the field after closing lets the next openStore reopen the store rather than
      // reuse a closed handle; when nothing is open this does nothing.
      if (recordStore != null) {
        recordStore.closeRecordStore();
        recordStore = null;
      }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 重置存储.
   */
  private void resetStore() {
    try {
      // The store is closed before deleteRecordStore, which refuses a store that is still open; a
      // failed delete, as when no store exists yet, is ignored.
      closeStore();
      try {
        RecordStore.deleteRecordStore("TTPOD");
      } catch (Exception ex) {
      }
      // The new store is left open in recordStore, so saveSettings can write into it right after
      // the reset; the caller's finally block closes it.
      recordStore = RecordStore.openRecordStore("TTPOD", true);
      // A new store gives out record ids from 1, so ids 1 to 15 exist afterwards for the save
      // helpers. Each one-byte placeholder is too short for the readers in loadSettings, whose
      // inner catch blocks then keep the fields' current values.
      for (int i = 0; i < 15; i++) {
        recordStore.addRecord(new byte[1], 0, 1);
      }
      // Both results go only to the static fields; they reach the store on the next saveSettings.
      Settings.detectAudioFormats();
      Settings.detectStoragePath();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 检测存储路径.
   */
  private static void detectStoragePath() {
    // detect the storage path
    String path = null;
    String prefix = "file:///";
    path = System.getProperty("fileconn.dir.memorycard");
    if (path == null || !path.toLowerCase().startsWith(prefix)) {
      Enumeration roots = FileSystemRegistry.listRoots();
      String root = "";
      while (roots.hasMoreElements()) {
        root = (String) roots.nextElement();
      }
      path = new StringBuffer(prefix).append(root).toString();
    }
    // test the default path
    String testPath = new StringBuffer(path).append("ttpod/").toString();
    // The first candidate for which createDirectories returns true becomes storagePath and ends
    // the search.
    if (Playlist.createDirectories(testPath)) {
      storagePath = testPath;
      return;
    }
    // some usual paths
    String[] paths = new String[] { "other/", "sounds/", "others/", "sound/" };
    for (int i = 0; i < paths.length; i++) {
      testPath = new StringBuffer(path).append(paths[i]).append("ttpod/")
          .toString();
      if (Playlist.createDirectories(testPath)) {
        storagePath = testPath;
        return;
      }
    }
    // try fileconn.dir.tones
    String tonesPath = System.getProperty("fileconn.dir.tones");
    if (tonesPath != null && tonesPath.toLowerCase().startsWith(prefix)) {
      testPath = new StringBuffer(tonesPath).append("ttpod/").toString();
      if (Playlist.createDirectories(testPath)) {
        storagePath = testPath;
        return;
      }
    }
    // fall back to the default path
    storagePath = new StringBuffer(path).append("ttpod/").toString();
  }

  /**
   * 检测音频格式.
   */
  private static void detectAudioFormats() {
    // search supported MIME content-type
    String[] formats = Manager.getSupportedContentTypes(null);
    // map each supported content type to its file patterns
    Hashtable table = new Hashtable();
    // getSupportedContentTypes(null) lists content types for all protocols; a null result leaves
    // the table empty and audioFormats becomes an empty string.
    if (formats != null) {
      for (int i = 0; i < formats.length; i++) {
        // Types are matched only by prefix and suffix, and the first matching branch wins.
        // audio/amr-wb ends in wb and becomes *.awb, while plain audio/amr falls through to the
        // amr branch.
        if (formats[i].startsWith("audio")) {
          if (formats[i].endsWith("mp3") || formats[i].endsWith("mpeg")
              || formats[i].endsWith("mpg3") || formats[i].endsWith("mpeg3")) {
            // Keying the table by pattern makes several content types for one format, such as
            // audio/mpeg and audio/mp3, collapse into one entry holding the last type seen.
            table.put("*.mp3", formats[i]);
          } else if (formats[i].endsWith("wav") || formats[i].endsWith("basic")) {
            table.put("*.wav", formats[i]);
          } else if (formats[i].endsWith("wma")) {
            table.put("*.wma", formats[i]);
          } else if (formats[i].endsWith("aac")) {
            // One key can hold alternatives separated by '|', which join the joined list
            // unchanged.
            table.put("*.aac|*.m4a", formats[i]);
          } else if (formats[i].endsWith("au")) {
            table.put("*.au", formats[i]);
          } else if (formats[i].endsWith("wb")) {
            table.put("*.awb", formats[i]);
          } else if (formats[i].endsWith("mid") || formats[i].endsWith("midi")) {
            table.put("*.mid|*.midi", formats[i]);
          } else if (formats[i].endsWith("xmf")) {
            table.put("*.xmf", formats[i]);
          } else if (formats[i].endsWith("seq")) {
            table.put("*.jts", formats[i]);
          } else if (formats[i].endsWith("amr")) {
            table.put("*.amr", formats[i]);
          }
        } else if (formats[i].startsWith("video")) {
          if (formats[i].endsWith("3gp") || formats[i].endsWith("3gpp")) {
            table.put("*.3gp", formats[i]);
          } else if (formats[i].endsWith("mpeg")) {
            table.put("*.mp4", formats[i]);
          }
        } else if (formats[i].endsWith("realmedia")) {
          // Any type that starts with neither audio nor video but ends in realmedia maps to the
          // three RealMedia patterns.
          table.put("*.ra|*.rm|*.rv", formats[i]);
        }
      }
    }
    StringBuffer supportedFormats = new StringBuffer();
    Enumeration keys = table.keys();
    // A '|' follows each key, so the result ends in '|' and follows Hashtable enumeration order
    // rather than detection order; *.mp3 and *.amr give either *.mp3|*.amr| or *.amr|*.mp3|.
    while (keys.hasMoreElements()) {
      supportedFormats.append((String) keys.nextElement());
      supportedFormats.append('|');
    }
    audioFormats = supportedFormats.toString();

    // The filter list is a fixed string that does not depend on what the device reports; it also
    // ends in '|'.
    audioFormatFilters = "*.mp4|*.3gp|*.rm|*.ra|*.rv|*.xmf|*.jts|*.amr|*.mid|*.midi|*.au|*.awb|*.wav|";

    Log.writeLog(
        new StringBuffer("SUPPORT AUDIO FORMATION:").append(audioFormats)
            .toString(), true);
  }

  /**
   * 保存基本信息.
   */
  private static void saveGeneralSettings() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Record 1 layout is ten ints, six booleans, two UTF strings and one boolean, which
      // loadSettings reads field for field; adding or moving a field here without changing the
      // reader shifts every later value.
      dos.writeInt(playMode);
      dos.writeInt(bassLevel);
      dos.writeInt(trebleLevel);
      dos.writeInt(seekStep);
      dos.writeInt(orientation);
      dos.writeInt(bufferSize);
      dos.writeInt(fadeIn);
      dos.writeInt(screenIndex);
      dos.writeInt(volume);
      dos.writeInt(networkRoute);
      dos.writeBoolean(keepScreenOn);
      dos.writeBoolean(autoPlay);
      dos.writeBoolean(showLyrics);
      dos.writeBoolean(animations);
      dos.writeBoolean(vibrate);
      dos.writeBoolean(notifications);
      // writeUTF does not accept null, so null strings are written as empty strings; on load an
      // empty storagePath fails the path check and triggers detectStoragePath.
      dos.writeUTF(storagePath == null ? "" : storagePath);
      dos.writeUTF(uuid == null ? "" : uuid);
      dos.writeBoolean(rememberPosition);
      byte[] data = baos.toByteArray();
      // setRecord only replaces an existing record and needs recordStore open, so openStore must
      // run first; id 1 exists in any store made by resetStore.
      recordStore.setRecord(1, data, 0, data.length);
      // close streams
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 保存标志.
   */
  private static void saveFlags() {
    try {
      // create and write data
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Record 2 layout is six booleans, then the alignment int, then the lyrics folder.
      dos.writeBoolean(lyricsAutoLoad);
      dos.writeBoolean(wifiOnly);
      dos.writeBoolean(backgroundPlay);
      dos.writeBoolean(lyricsFade);
      dos.writeBoolean(smoothScroll);
      dos.writeBoolean(karaoke);
      dos.writeInt(lyricsAlign);
      if (lyricsFolder == null) {
        // A null folder is written as a zero-length UTF string, so it loads back as "" rather than
        // null.
        dos.writeShort(0);
      } else {
        dos.writeUTF(lyricsFolder);
      }
      // save data
      byte[] data = baos.toByteArray();
      // Any failure here, including a null recordStore, is rethrown with its own type through
      // sneakyThrow to the caller.
      recordStore.setRecord(2, data, 0, data.length);
      // close streams
      baos.close();
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 保存限制.
   */
  private static void saveLimits() {
    try {
      // create and write data
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Record 3 layout is the start and stop timer flags, then the two times as ints, read back
      // by loadSettings in this order.
      dos.writeBoolean(startTimerEnabled);
      dos.writeBoolean(stopTimerEnabled);
      dos.writeInt(startTime);
      dos.writeInt(stopTime);
      // save data
      byte[] data = baos.toByteArray();
      recordStore.setRecord(3, data, 0, data.length);
      // close streams
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 加载均衡器.
   */
  private static void loadEqualizer() {
    try {
      // Record 4, written by saveEqualizer, is read into new arrays: version, count, band count
      // and preset count first, then the base bands, then each preset's name followed, for named
      // presets, by its bands.
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          recordStore.getRecord(4)));
      // A truncated record stops the reading silently, leaving the arrays partly filled with the
      // unread slots null or zero.
      try {
        equalizerVersion = dis.readInt();
        equalizerCount = dis.readInt();
        // Masking keeps only the low byte, so both counts fall between 0 and 255 and can never be
        // negative array sizes; e.g. a stored 266 becomes 10.
        int bands = dis.readInt() & 0xFF;
        int customs = dis.readInt() & 0xFF;
        equalizerNames = new String[customs];
        // Slot 0 holds the base band values and slot i + 1 holds the bands of the preset named
        // equalizerNames[i], so the table is one longer than the name array.
        equalizerTable = new int[customs + 1][];
        equalizerTable[0] = new int[bands];
        for (int i = 0; i < bands; i++) {
          equalizerTable[0][i] = dis.readInt();
        }
        for (int i = 0; i < customs; i++) {
          equalizerNames[i] = dis.readUTF();
          // A blank name, including the zero-length string that saveEqualizer writes for null,
          // becomes null. No bands are read for it and its slot stays null, matching the writer,
          // which writes no bands after a null name.
          if (equalizerNames[i] != null && equalizerNames[i].trim().length() == 0) {
            equalizerNames[i] = null;
          }
          if (equalizerNames[i] != null) {
            equalizerTable[i + 1] = new int[bands];
            for (int j = 0; j < bands; j++) {
              equalizerTable[i + 1][j] = dis.readInt();
            }
          }
        }
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 保存均衡器.
   */
  private static void saveEqualizer() {
    try {
      // create and write data
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(equalizerVersion);
      dos.writeInt(equalizerCount);
      // The band count comes from slot 0 and the preset count from the name array, so slot 0 and
      // the slot of every named preset must be filled before saving, as loadEqualizer leaves them.
      dos.writeInt(equalizerTable[0].length);
      // Counts above 255 do not survive a round trip, since loadEqualizer keeps only the low byte
      // of each.
      dos.writeInt(equalizerNames.length);
      for (int i = 0; i < equalizerTable[0].length; i++) {
        dos.writeInt(equalizerTable[0][i]);
      }
      for (int i = 0; i < equalizerNames.length; i++) {
        if (equalizerNames[i] == null) {
          // A null name is written as a zero-length UTF string with no bands after it;
          // loadEqualizer turns it back into null.
          dos.writeShort(0);
        } else {
          dos.writeUTF(equalizerNames[i]);
          for (int j = 0; j < equalizerTable[i + 1].length; j++) {
            dos.writeInt(equalizerTable[i + 1][j]);
          }
        }
      }
      // save data
      byte[] data = baos.toByteArray();
      recordStore.setRecord(4, data, 0, data.length);
      // close streams
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 保存字体设置.
   */
  private static void saveFonts() {
    try {
      // create and write data
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Record 5 holds the menu, lyrics and list fonts in this order, the order loadSettings reads
      // them.
      dos.writeInt(menuFont);
      dos.writeInt(lyricsFont);
      dos.writeInt(listFont);
      // save data
      byte[] data = baos.toByteArray();
      recordStore.setRecord(5, data, 0, data.length);
      // close streams
      baos.close();
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 加载热键表.
   */
  private static void loadHotkeys() {
    try {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(6)));
      try {
        // Fills the existing hotkeys array in place from record 6; a short record stops at the
        // first missing int, and the later keys keep their current values.
        for (int i = 0; i < hotkeys.length; i++) {
          hotkeys[i] = dis.readInt();
        }
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 保存热键表.
   */
  private static void saveHotkeys() {
    try {
      // create and write data
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // The number of ints written is the array's length, which is exactly what loadHotkeys reads
      // back.
      for (int i = 0; i < hotkeys.length; i++) {
        dos.writeInt(hotkeys[i]);
      }
      // save data
      byte[] data = baos.toByteArray();
      recordStore.setRecord(6, data, 0, data.length);
      // close streams
      baos.close();
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 保存最后一个文件.
   */
  private static void saveLastFile() {
    try {
      // create and write data
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Record 7 holds only the last file path, with null stored as an empty string.
      dos.writeUTF(lastFile == null ? "" : lastFile);
      // save data
      byte[] data = baos.toByteArray();
      recordStore.setRecord(7, data, 0, data.length);
      // close streams
      baos.close();
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 保存界面语言文件的 URL.
   */
  public static void saveLanguageUrl() {
    // Writes record 8; saveSettings does not write it, so the language URL is stored only when
    // this is called, as LyricsReader.loadLanguage does between openStore and closeStore.
    try {
      // create and write data
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(languageUrl == null ? "" : languageUrl);
      // save data
      byte[] data = baos.toByteArray();
      recordStore.setRecord(8, data, 0, data.length);
      // close streams
      baos.close();
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 保存最后一首歌.
   */
  private static void saveLastSong() {
    try {
      // create and write data
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // The null is replaced in the field itself, so after a save lastSong reads as "" and not
      // null.
      if (lastSong == null) {
        lastSong = "";
      }
      // Record 10 layout is the song name, then its index, position and length as ints.
      dos.writeUTF(lastSong);
      dos.writeInt(lastSongIndex);
      dos.writeInt(lastSongPos);
      dos.writeInt(lastSongLength);
      // save data
      byte[] data = baos.toByteArray();
      recordStore.setRecord(10, data, 0, data.length);
      // close streams
      baos.close();
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 保存效果.
   */
  private static void saveEffects() {
    try {
      // create and write data
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Record 11 layout is four booleans, the cover mode, the cover folder, the custom background
      // value and the background image path, with null strings stored as zero-length UTF strings.
      dos.writeBoolean(equalizerEnabled);
      dos.writeBoolean(reverbEnabled);
      dos.writeBoolean(coverAutoLoad);
      dos.writeBoolean(flagHidden);
      dos.writeInt(coverMode);
      if (coverFolder == null) {
        dos.writeShort(0);
      } else {
        dos.writeUTF(coverFolder);
      }
      dos.writeInt(customBackground);
      if (customBackgroundImage == null) {
        dos.writeShort(0);
      } else {
        dos.writeUTF(customBackgroundImage);
      }
      // save data
      byte[] data = baos.toByteArray();
      recordStore.setRecord(11, data, 0, data.length);
      // close streams
      baos.close();
      dos.close();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * 加载设置.
   */
  public final void loadSettings() {
    try {
      // On first run openStore throws because the store is not created, and the outer catch resets
      // it; a failing getRecord below does the same. Each record is parsed in its own inner try,
      // so a short or placeholder record keeps the rest of its fields at their current values
      // instead of ending the load.
      Settings.openStore();
      // open main streams to read data
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          recordStore.getRecord(1)));
      try {
        playMode = dis.readInt();
        bassLevel = dis.readInt();
        trebleLevel = dis.readInt();
        seekStep = dis.readInt();
        orientation = dis.readInt();
        bufferSize = dis.readInt();
        fadeIn = dis.readInt();
        screenIndex = dis.readInt();
        volume = dis.readInt();
        networkRoute = dis.readInt();
        keepScreenOn = dis.readBoolean();
        autoPlay = dis.readBoolean();
        showLyrics = dis.readBoolean();
        animations = dis.readBoolean();
        vibrate = dis.readBoolean();
        notifications = dis.readBoolean();
        // readUTF does not return null, so a stored empty path comes back as "" and is caught by
        // the check below.
        storagePath = dis.readUTF();
        uuid = dis.readUTF();
        rememberPosition = dis.readBoolean();
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
      if (storagePath == null || storagePath.trim().length() == 0
          || storagePath.indexOf(':') <= 0) {
        detectStoragePath();
      }
      // open main streams to read data
      dis = new DataInputStream(new ByteArrayInputStream(
          recordStore.getRecord(2)));
      try {
        lyricsAutoLoad = dis.readBoolean();
        wifiOnly = dis.readBoolean();
        backgroundPlay = dis.readBoolean();
        lyricsFade = dis.readBoolean();
        smoothScroll = dis.readBoolean();
        karaoke = dis.readBoolean();
        lyricsAlign = dis.readInt();
        lyricsFolder = dis.readUTF();
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
      // load equalizer record
      if (Config.equalizerEnabled) {
        // Record 4 is read only under Config.equalizerEnabled, the same condition under which
        // saveSettings writes it.
        loadEqualizer();
      }

      // open main streams to read data
      dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
      try {
        startTimerEnabled = dis.readBoolean();
        stopTimerEnabled = dis.readBoolean();
        startTime = dis.readInt();
        stopTime = dis.readInt();
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
      // open main streams to read data
      dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(5)));
      try {
        menuFont = dis.readInt();
        lyricsFont = dis.readInt();
        listFont = dis.readInt();
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
      // load hotkeys record
      loadHotkeys();
      // open main streams to read data
      dis = new DataInputStream(new ByteArrayInputStream(
          recordStore.getRecord(7)));
      try {
        lastFile = dis.readUTF();
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
      // open main streams to read data
      dis = new DataInputStream(new ByteArrayInputStream(
          recordStore.getRecord(8)));
      try {
        languageUrl = dis.readUTF();
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
      // open main streams to read data
      dis = new DataInputStream(new ByteArrayInputStream(
          recordStore.getRecord(9)));
      try {
        // Record 9 holds the two format strings first, then five booleans, in the order
        // saveSettings writes them.
        audioFormats = dis.readUTF();
        audioFormatFilters = dis.readUTF();
        showHidden = dis.readBoolean();
        readId3v1 = dis.readBoolean();
        readId3v2 = dis.readBoolean();
        sortAscending = dis.readBoolean();
        durationFromPlayer = dis.readBoolean();
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
      if (audioFormatFilters == null) {
        audioFormatFilters = "";
      }
      // An empty format list means none was saved or the record is still a placeholder, so
      // detection runs again; the filter string only needs to be non-null.
      if (audioFormats == null || audioFormats.length() == 0) {
        Settings.detectAudioFormats();
      }
      // open main streams to read data
      dis = new DataInputStream(new ByteArrayInputStream(
          recordStore.getRecord(10)));
      try {
        lastSong = dis.readUTF();
        lastSongIndex = dis.readInt();
        lastSongPos = dis.readInt();
        lastSongLength = dis.readInt();
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
      // open main streams to read data
      dis = new DataInputStream(new ByteArrayInputStream(
          recordStore.getRecord(11)));
      try {
        equalizerEnabled = dis.readBoolean();
        reverbEnabled = dis.readBoolean();
        coverAutoLoad = dis.readBoolean();
        flagHidden = dis.readBoolean();
        coverMode = dis.readInt();
        // A null folder or image path saved as a zero-length string comes back as "" here, not
        // null.
        coverFolder = dis.readUTF();
        customBackground = dis.readInt();
        customBackgroundImage = dis.readUTF();
      } catch (Exception ex) {
      }
      // close streams
      dis.close();
    } catch (Exception e) {
      // Fields already loaded keep their values when the store is recreated. If resetStore itself
      // throws, the finally block still closes the store, and the exception leaves loadSettings
      // before the backup is read.
      resetStore();
    } finally {
      // Closing on every path clears recordStore, so the next openStore opens the store again.
      closeStore();
    }
    // read the backup store
    sampleLimit = 0;
    // sampleLimit was just set to 0, so without a readable backup record it stays 0 rather than
    // its default of 65535; the backup lives in its own store and survives resetStore.
    try {
      // open the backup record
      RecordStore rs = RecordStore.openRecordStore("TTPOD_1", false);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          rs.getRecord(1)));
      // Fields are read in the order writeBackup writes them; a failure at any field ends the read
      // and keeps the values read so far.
      deviceId = dis.readUTF();
      sampleLimit = dis.readInt();
      bootCount = dis.readInt();
      shuffleMode = dis.readInt();
      // close streams
      dis.close();
      rs.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * 保存设置.
   */
  public final void saveSettings() {
    try {
      // openStore runs first because every helper writes through recordStore; the finally closes
      // it, and writeBackup runs only after that.
      Settings.openStore();
      Settings.saveGeneralSettings();
      Settings.saveFlags();
      if (Config.equalizerEnabled) {
        Settings.saveEqualizer();
      }
      Settings.saveLimits();
      Settings.saveFonts();
      // save the format record
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Record 9 is built here: format list and filters as UTF strings, then the five list and tag
      // flags, in the order loadSettings reads them.
      dos.writeUTF(audioFormats == null ? "" : audioFormats);
      dos.writeUTF(audioFormatFilters == null ? "" : audioFormatFilters);
      dos.writeBoolean(showHidden);
      dos.writeBoolean(readId3v1);
      dos.writeBoolean(readId3v2);
      dos.writeBoolean(sortAscending);
      dos.writeBoolean(durationFromPlayer);
      byte[] data = baos.toByteArray();
      recordStore.setRecord(9, data, 0, data.length);
      // close streams
      baos.close();
      dos.close();
      Settings.saveHotkeys();
      Settings.saveLastFile();
      Settings.saveLastSong();
      Settings.saveEffects();
    } catch (Exception e) {
      // After a failed write the store is recreated and the helpers run again, rewriting the same
      // records except record 9. That record stays a placeholder, so the next load detects formats
      // again. An exception in the retry leaves after the finally closes the store, and
      // writeBackup is skipped.
      resetStore();
      Settings.saveGeneralSettings();
      Settings.saveFlags();
      if (Config.equalizerEnabled) {
        Settings.saveEqualizer();
      }
      Settings.saveLimits();
      Settings.saveFonts();
      Settings.saveHotkeys();
      Settings.saveLastFile();
      Settings.saveLastSong();
      Settings.saveEffects();
    } finally {
      // The main store is closed before writeBackup, which opens and closes the backup store on
      // its own.
      closeStore();
    }
    // write the backup store
    writeBackup();
  }
}
