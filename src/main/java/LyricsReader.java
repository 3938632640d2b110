import java.io.InputStream;

/**
 * 歌词读取器.
 */
public final class LyricsReader {

  /**
   * 歌词行.
   */
  public static String[] lines = new String[250];

  /**
   * 加载界面语言文件.
   *
   * @param url 语言文件 URL
   * @return 是否加载成功
   */
  public static boolean loadLanguage(String url) {
    if (url == null) {
      return false;
    }

    LineReader stream = null;
    InputStream is = null;
    try {
      // open the language file
      is = SkinLoader.openResource(url);
      stream = new LineReader(new EncodingReader(is));
      // read its lines into the table
      int i = 0;
      String line;
      // Blank lines are skipped without using a slot, and reading stops once all 250 slots are
      // filled, even if the file has more lines.
      while (i < lines.length && (line = stream.readLine()) != null) {
        if (line.trim().length() != 0) {
          lines[i++] = line;
        }
      }
      is.close();

      // save config
      Settings.languageUrl = url;
      try {
        Settings.openStore();
        Settings.saveLanguageUrl();
        Settings.closeStore();
      } catch (Exception e) {
      }

      // clean the rest if need
      for (; i < lines.length; i++) {
        // Slots after the last line read are overwritten, so no entry from an earlier language
        // file is left behind.
        lines[i] = "UNAVAILABLE";
      }
      return true;
    } catch (Exception ex) {
      try {
        stream.close();
      } catch (Exception ex2) {
      }
      try {
        is.close();
      } catch (Exception ex2) {
      }
      return false;
    }
  }
}
