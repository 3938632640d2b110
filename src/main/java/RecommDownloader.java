/*
 * Downloads a compressed recommendation list over HTTP on a thread, stores it as Recomm.dat in the
 * storage data folder, and parses that file into a tree of RecommNode objects. The static
 * downloadState is 1 while a download runs, 2 after success and -1 after failure. A call made
 * while the state is 1 waits up to five seconds and then returns without downloading. loadRecomm
 * builds a root node whose text holds the version and whose children are type nodes, each holding
 * the item nodes read under it. cachedRecomm is cleared whenever a new file is written.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RecommDownloader extends Thread {
	
	public static RecommNode cachedRecomm = null;

	public static int downloadState = 0;	// 0:未开始 1:正在更新 2:更新成功 -1:更新失败

	/**
	 * Network route captured at the start and restored after a successful download when showPopup
	 * is true.
	 */
	private int savedRoute = 0;

	public final void run() {
		// Thread runs use showPopup false, which lets the device id be sent.
		download(false);
	}

	public final void download(boolean showPopup) {
		
		// Polls every 200 ms for up to 25 rounds; it returns in every case, so this call starts no
		// second download.
		if (downloadState == 1) {
			// 正在更新时最多等待5秒
			int t = 5000;
			while (downloadState == 1) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				t -= 200;
				if (t <= 0)
					return;
			}
			return;
		}
		downloadState = 1;
		System.out.println("Start download recomm");
		savedRoute = Settings.networkRoute;
		StringBuffer urlstring = new StringBuffer();
		// Host passed to HttpOpener together with the path built below.
		String site = StringUtil.decodeChars(new int[] {-104, -105, -49, -120, -121, -118, -118, -108, -55, -109, -122, -121, -71, -70, -63, -65, -66});
		urlstring.append("gg/client/client_gg.php?&ggv=");
		
		if (showPopup == false && Settings.deviceId != null) {
			urlstring.append(StringUtil.urlEncode(Settings.deviceId));
		}
		urlstring.append(TTPod.getClientInfo());
		HttpConnection conn = null;
		InputStream urlin = null;
		Config.getInstance().showLoading(true, true);
		try {
			conn = HttpOpener.openConnection(urlstring.toString(), site);
			// 替换Device Id
			String file = conn.getFile();
			// Device id comes from the connection's file name, between the last '_' and the last
			// '.'; example: "/d/file_123.dat" gives "123", and a name with no '_' is taken from
			// its start.
			if (file != null) {
				int start = file.lastIndexOf('_') + 1;
				int end = file.lastIndexOf('.');
				if (end < 0) {
					end = file.length();
				}
				if (start < 0 || start > end) {
					start = 0;
				}
				Settings.deviceId = file.substring(start, end);
			}
			// 获取Recomm数据
			try {
				urlin = conn.openInputStream();
				// The first read fills up to 16384 inflated bytes; only more than 40 bytes
				// replaces the stored file, so short or empty replies keep the old one.
				byte[] buffer = new byte[16384];
				InputStream in =
					new DeflateInputStream(urlin, 1, false);
				int i = in.read(buffer);
				System.out.println(Settings.storagePath + "data/" + "Recomm.dat");
				if (i > 40) {
					FileConnection fc =
						(FileConnection) Connector.open(
							Settings.storagePath + "data/" + "Recomm.dat");

					OutputStream out = null;
					try {
						// Deleting and recreating the file drops any previous, longer contents.
						if (fc.exists())
							fc.delete();
						fc.create();
						out = fc.openOutputStream();
						// Writes the chunk already read, then keeps reading until a read returns 0
						// or less.
						for (;;) {
							out.write(buffer, 0, i);
							i = in.read(buffer);
							if (i <= 0)
								break;
						}
					} finally {
						if (out != null)
							out.close();
						fc.close();
					}

					//更新tip
					String s = "";

					int hotkey = Settings.hotkeys[19];
					// A tip text is added only when hotkey 19 is set and has bits above its low 8.
					if (hotkey != 0 && (hotkey >> 8) != 0)
						s = s + "40,Быстрый доступ" + EqualizerItem.format(hotkey, true);

					Config.getInstance().setTip(s);

					//tip end

					cachedRecomm = null;
				}
				// Success is recorded even when the reply was too short to replace the file.
				downloadState = 2;
				if (showPopup) {
					Settings.networkRoute = savedRoute;
				}
			} catch (Exception ex) {
				// 下载失败
				downloadState = -1;
			} finally {
				urlin.close();
			}
		} catch (Exception ex) {
			downloadState = -1;
			System.out.println("WEIRE:" + ex.getMessage());
		} finally {
			try {
				conn.close();
			} catch (Exception e) {
				System.out.println("Recomm HttpConnection Close Error:" + e.getMessage());
			}
		}
		Config.getInstance().showLoading(false, true);
	}

	// 读取推荐
	public static RecommNode loadRecomm() {
		try {
			// Returns null unless at least 100 KB is free after a collection.
			System.gc();
			if (Runtime.getRuntime().freeMemory()
				< 100 * 1024) {
				return null;
			}
			Log.writeLog(Settings.storagePath + "data/" + "Recomm.dat", false);
			
			// 读取文件
			InputStream in =
				Connector.openInputStream(
					Settings.storagePath + "data/" + "Recomm.dat");
			int length = in.available();
			FileConnection fileConn = null;
			// If available() reports nothing, the file is reopened through FileConnection and its
			// fileSize gives the length.
			if(length <= 0){
				in.close();
				fileConn =
					(FileConnection) Connector.open(
						Settings.storagePath + "data/" + "Recomm.dat");				
				length = (int)fileConn.fileSize();
				in = fileConn.openInputStream();
			}
			
			byte[] content = new byte[length];
			// a read may give fewer bytes than asked for
			new DataInputStream(in).readFully(content);
			in.close();
			if (fileConn != null)
				fileConn.close();
			// Content that is not UTF-8 is rejected.
			if (!EncodingReader.isUtf8(content)) {
				return null;
			}
			EncodingReader reader =
				new EncodingReader(new ByteArrayInputStream(content), 3);

			// 辅助变量
			RecommNode result = new RecommNode();
			RecommNode type = null;
			Vector types = new Vector();
			Vector vector = null;
			// 读取XML
			try {
				XmlParser parser = new XmlParser();
				parser.setInput(reader);
				parser.nextTag();
				// A different root tag throws XmlPullParserException, caught below, so the result
				// comes back with no children.
				parser.require(XmlPullParser.START_TAG, null, "ttpod_tj_list");
				int event = parser.getEventType();
				for (; event != XmlPullParser.END_DOCUMENT;
					event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if ("ttpod_tjversion".equals(tag)) {	// 推荐版本号
							result.text = parser.getAttributeValue(null, "value");
							// The list version becomes the device id whenever the two differ.
							if (Settings.deviceId == null || Settings.deviceId.equals(result.text) == false)							{
								Settings.deviceId = result.text;
							}
							continue;
						}
						if ("ttpod_type".equals(tag)) {			// 推荐列表类型
							type = new RecommNode();
							type.text = parser.getAttributeValue(null, "value");
							vector = new Vector();
							continue;
						}
						// Items met before any type tag are skipped because vector is still null.
						if ("ttpod_tj".equals(tag) && vector != null) {	// 推荐项
							RecommNode node = new RecommNode();
							node.name = parser.getAttributeValue(null, "name");
							node.text = parser.getAttributeValue(null, "intro");
							parser.getAttributeValue(null, "send");
							node.url = parser.getAttributeValue(null, "url");
							vector.addElement(node);
							continue;
						}
					} else if (event == XmlPullParser.END_TAG) {
						String tagName = parser.getName();
						if ("ttpod_type".equals(tagName)
							&& type != null
							&& vector != null) {
							// Closing a type turns its collected items into an array and adds the
							// type to the root.
							type.children = new RecommNode[vector.size()];
							vector.copyInto(type.children);
							types.addElement(type);
							continue;
						}
					}
				}
			} catch (XmlPullParserException e) {
				System.out.println(e.getMessage());
			}
			reader.close();

			// Types finished before any parse error are still returned.
			result.children = new RecommNode[types.size()];
			types.copyInto(result.children);
			return result;
		} catch (Throwable ex) {
			// Any failure, including memory errors, is logged and gives null.
			Log.writeLog("RECOMM>" + ex.getMessage(), false);
		}
		return null;
	}
}
