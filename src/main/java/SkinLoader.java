/*
 * Reads an XML theme ("Theme" root) from a plain path or from a TskArchive when the path ends in
 * "tsk", and turns it into panels of widgets. loadTheme parses only the root: it stores the
 * metadata attributes in static fields and fills the static bitmapPaths map from each Bitmap ID to
 * a resolved path. loadPanels reopens the same XML (the archive, or Settings.lastFile that a
 * successful loadTheme records), picks one View by orientation and builds a ViewPanel per Panel,
 * filling FrameData objects through readCommonAttributes and the parse helpers. Those helpers look
 * bitmap IDs up in bitmapPaths, so bitmaps resolve only after a successful loadTheme.
 * applyAttributes later copies a FrameData's common fields onto a Widget.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;

import org.xmlpull.v1.XmlPullParser;

public class SkinLoader {
	/**
	 * Bitmap ID to resolved file path. Static, so every SkinLoader instance shares it; loadTheme
	 * clears and refills it, parseBitmap reads it, and an ID missing from it makes parseBitmap
	 * return null.
	 */
	private static Hashtable bitmapPaths = new Hashtable();
	/**
	 * Result of the last loadTheme call; set true only after the whole Theme element has been
	 * read.
	 */
	private static boolean loaded = false;
	/**
	 * Root attribute values of the Theme element, null when absent; a load that fails before the
	 * root check leaves the previous values in place.
	 */
	public static String themeName = null;
	public static String themeAuthor = null;
	public static String themeVersion = null;
	public static String themeEmail = null;
	public static String themeWebPage = null;
	/**
	 * Non-null only after loadTheme is given a "tsk" path; loadPanels then reads the XML from it
	 * instead of reopening Settings.lastFile.
	 */
	public static TskArchive themeArchive = null;
	/**
	 * Splits multi-part attributes, e.g. "bg|128" gives a bitmap ID or colour list first and an
	 * alpha, region or scale flag after it.
	 */
	private String separator = "|";
	
	/**
	 * Returns true when the theme root and its Bitmap list were read; any exception is logged and
	 * gives false.
	 */
	public static boolean loadTheme(String path) {
		// A null path returns false without touching any static state.
		if (path == null) return false;
		EncodingReader reader = null;
		try {
			boolean tskType = false;
			themeArchive = null;
			InputStream in;
			// The test is on the last three letters in any case and needs no dot, so "SKIN.TSK" is
			// read as an archive.
			if (path.toLowerCase().endsWith("tsk")) {
				themeArchive = new TskArchive(path);
				
				tskType = true;
				// Archive entries are tried in order: "/skin" plus the primary suffix, then the
				// secondary suffix, then "/skin.xml"; if the last also throws, the outer catch
				// ends the load with false.
				try {
					in = new ByteArrayInputStream(themeArchive
							.readEntry(new StringBuffer()
									.append("/skin").append(TTPod.primarySkinSuffix)
									.append(".xml").toString()));
				} catch (Exception e) {
					try {
						in = new ByteArrayInputStream(themeArchive
								.readEntry(new StringBuffer()
										.append("/skin").append(TTPod.secondarySkinSuffix)
										.append(".xml").toString()));
					} catch (Exception e2) {
						in = new ByteArrayInputStream(themeArchive
								.readEntry("/skin.xml"));
					}
				}
			} else {
				in = openResource(path);
			}
			reader = new EncodingReader(in);
			XmlParser parser = new XmlParser();
			parser.setInput(reader);
			// The first event must be the Theme start tag; require throws otherwise and the load
			// fails.
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "Theme");
			// Cleared only after the root check passes, so a file that is not a theme leaves the
			// previous map intact.
			bitmapPaths.clear();
			themeName = parser.getAttributeValue(null, "Name");
			themeAuthor = parser.getAttributeValue(null, "Author");
			themeVersion = parser.getAttributeValue(null, "Ver");
			themeEmail = parser.getAttributeValue(null, "EMail");
			themeWebPage = parser.getAttributeValue(null, "WebPage");
			String baseUrl;
				if (!tskType)
					baseUrl = path.substring(0, path
						.lastIndexOf('/'));
				else 
					baseUrl = new StringBuffer()
							.append(path)
							.append('|')
							.toString();
			
			String name;
			String filePath;
			// Reads until the Theme end tag; every element other than Bitmap is skipped with its
			// subtree.
			while (parser.next() != XmlPullParser.END_TAG
					|| !"Theme".equals(parser.getName())) {
				if ("Bitmap".equals(parser.getName())) {
					name = parser.getAttributeValue(null, "ID");
					filePath = parser.getAttributeValue(null, "File");
					// A Bitmap missing ID or File is ignored; a repeated ID replaces the earlier
					// entry.
					if (name != null && filePath != null) {
						if (filePath.startsWith("/"))
							filePath = new StringBuffer(String
									.valueOf(baseUrl)).append(filePath)
									.toString();
						bitmapPaths.put(name, filePath);
					}
				} else {
					parser.skipSubTree();
				}
			}
			loaded = true;
			// loadPanels reopens this path when no archive is set.
			Settings.lastFile = path;
			Log.writeLog(path, true);
		} catch (Exception e) {
			// Metadata and bitmapPaths may already be partly updated when this is reached.
			Log.writeLog(e.getMessage(), true);
			loaded = false;
		}
		// The reader is still null when the failure came before it was made; the resulting
		// exception is swallowed.
		try {
			reader.close();
		} catch (Exception e) {
			 
		}
		return loaded;
	}

	/**
	 * orient below 4 reads the portrait View (mode 0), anything else the landscape View (mode 1).
	 * Returns null when no panel was built, on a parse error, or when no archive entry can be
	 * read.
	 */
	public final ViewPanel[] loadPanels(int orient) {
		Vector panels = new Vector(4);
		EncodingReader reader;
		// Same three-entry fallback as loadTheme; null is returned at once when none of the
		// entries can be read.
		if (themeArchive != null) {
			try {
				reader = new EncodingReader(new ByteArrayInputStream(themeArchive
								.readEntry(new StringBuffer()
										.append("/skin").append(TTPod.primarySkinSuffix)
										.append(".xml").toString())));
			} catch (Exception e) {
				try {
					reader = new EncodingReader(new ByteArrayInputStream(themeArchive
							.readEntry(new StringBuffer()
									.append("/skin").append(TTPod.secondarySkinSuffix)
									.append(".xml").toString())));
				} catch (Exception e2) {
					try {
						reader = new EncodingReader(new ByteArrayInputStream(themeArchive
								.readEntry("/skin.xml")));
					} catch (Exception e3) {
						return null;
					}
				}
			}
		} else {
			
			reader = new EncodingReader(openResource(Settings.lastFile));
		}
		ViewPanel[] arPanels = null;
		try {
			XmlParser parser = new XmlParser();
			parser.setInput(reader);
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "Theme");
			int tMode;
			if(orient < 4) {
				tMode = 0;
			} else {
				tMode = 1;
			}
			while (parser.next() != XmlPullParser.END_TAG
					|| !"Theme".equals(parser.getName())) {
				// A View matches on ID "Portait" (spelled as written) in mode 0, ID "Landscape" in
				// mode 1, or a Transform equal to the mode; a missing Transform counts as 0, so in
				// portrait any View without it matches. E.g. orient 5 gives mode 1, matched by
				// ID="Landscape" or Transform="1".
				if ("View".equals(parser.getName())
						&& ((tMode == 0 && "Portait".equals(parser.getAttributeValue(null,
								"ID")))
								|| (tMode != 0 && "Landscape".equals(parser.getAttributeValue(
										null, "ID"))) || tMode == parseInt(
								parser.getAttributeValue(null, "Transform"), 0))) {
					while (parser.next() != XmlPullParser.END_TAG
							|| !"View".equals(parser.getName())) {
						if ("Panel".equals(parser.getName())) {
							String name = parser.getAttributeValue(null, "ID");
							// With the equalizer off, the panel whose ID equals Config.panelIds[3]
							// is skipped whole.
							if (!Config.equalizerEnabled && Config.panelIds[3].equals(name)) {
								parser.skipSubTree();
								continue;
							}
							FrameData tFD = new FrameData();
							ViewPanel panel;
							readCommonAttributes(tFD, parser);
							// TransRect becomes the only sectionsCopy entry; it is null when
							// absent or malformed.
							tFD.sectionsCopy = new Rect[]{parseRect(parser.getAttributeValue(null, "TransRect"),
									null)};
							String tPart[];
							if((tPart = StringUtil.splitString(parser.getAttributeValue(null, "BackgroundFill"), separator)) != null)
								tFD.codesCopy = new int[][]{parseColors(tPart, 0, 0xff000000, 0, 0)};
							Log.writeLog(name, true);
							panel = new ViewPanel(name);
							panel.setFrameStyle(tFD);
							// The full-screen flag comes from flags[1], the slot
							// readCommonAttributes fills from "Visible".
							panel.setFullScreen(tFD.flags[1]);
							panel.setText(tFD.name);
							// Only start tags are handled. A child's subtree is not skipped, so
							// tags nested inside a child are handled as if they sat directly in
							// the Panel; unknown tags read common attributes and are dropped.
							while (parser.next() != XmlPullParser.END_TAG
									|| !"Panel".equals(parser.getName())) {
								FrameData elemData;
								ChoiceItem icon;
								if (parser.getEventType() != XmlPullParser.START_TAG)
									continue;
								String start = parser.getName();
								elemData = new FrameData();
								readCommonAttributes(elemData, parser);
								if ("Button".equals(start)) {
									AnimatedWidget button;
									button = new AnimatedWidget(parser.getAttributeValue(
											null, "ID"), null);
									// Button counts are {StateNum default 1, CurrentState default
									// 0}; Pressed defaults to true.
									elemData.countsCopy = new int[]{parseInt(parser.getAttributeValue(null, "StateNum"), 1),
											parseInt(parser.getAttributeValue(null, "CurrentState"),
													0)};
									elemData.flagsCopy = new boolean[]{parseBoolean(parser.getAttributeValue(null,
											"Pressed"), true)};
									elemData.groupsCopy = new ImageProcessor[]{parseBitmap(StringUtil
											.splitString(parser.getAttributeValue(null, "Bitmap"),
													separator), null)};
									button.setSource(elemData);
									panel.addChild(button);
									// Named widgets are registered on the panel under their ID so
									// they can be found later; unnamed ones are only added as
									// children.
									if (button.getName() != null)
										panel.setProperty(button.getName(),
												button);
								} else if ("Text".equals(start)) {
									AnimatedText widget;
									widget = new AnimatedText(parser.getAttributeValue(
											null, "ID"), null);
									// Text counts in order: ScrollMode 0, ScrollDelay 30,
									// ScrollStep 1, Align 0, ScrollStartDelay 2000 (all defaults).
									elemData.countsCopy = new int[]{parseInt(parser.getAttributeValue(null, "ScrollMode"), 0),
											parseInt(parser.getAttributeValue(null, "ScrollDelay"),
													30),
											parseInt(parser.getAttributeValue(null, "ScrollStep"),
													1),
											parseInt(parser.getAttributeValue(null, "Align"),
													0),
											parseInt(parser.getAttributeValue(null,
													"ScrollStartDelay"), 2000)};
									elemData.groupsCopy = new ImageProcessor[]{parseBitmap(StringUtil
											.splitString(parser.getAttributeValue(null,
													"DigitalBitmap"),
													separator), null)};
									// alpha argument 256 adds nothing, since 256 & 0xFF is 0; the
									// shadow keeps the opaque black default unless "FontShadow"
									// gives colours or an alpha of 0 to 255.
									elemData.codesCopy = new int[][]{parseColors(
											StringUtil.splitString(parser.getAttributeValue(null,
													"FontShadow"), separator),
											0xff000000, 0xff000000, 0, 256)};
									widget.setStyle(elemData);
									panel.addChild(widget);
									if (widget.getName() != null)
										panel.setProperty(widget
												.getName(), widget);
								} else if ("Icon".equals(start)) {
									icon = new ChoiceItem(
											parser.getAttributeValue(null, "ID"));
									// Checked after the item is built but before anything is
									// added, so with the equalizer off this icon never reaches the
									// panel.
									if (icon.getName() != null && icon.getName().equals(Config.panelIds[3])
											&& !Config.equalizerEnabled)
										continue;
									// Icon counts are {CurrentIcon default 0, IconNum default 1}.
									elemData.countsCopy = new int[]{parseInt(parser.getAttributeValue(null, "CurrentIcon"), 0),
											parseInt(parser.getAttributeValue(null, "IconNum"), 1)};
									elemData.groupsCopy = new ImageProcessor[]{parseBitmap(StringUtil
											.splitString(parser.getAttributeValue(null, "Bitmap"),
													separator), null)};
									icon.setStyle(elemData);
									panel.addChild(icon);
									if (icon.getName() != null)
										panel.setProperty(icon.getName(), icon);
								} else if ("Slide".equals(start)) {
									SliderBar widget;
									widget = new SliderBar(parser.getAttributeValue(null, "ID"));
									// The Slide and Handle strings are read twice: as bitmap IDs
									// and as colour lists. When an ID resolves, its colour
									// defaults are 0; otherwise they are opaque black and the
									// first part is parsed as colours.
									elemData.countsCopy = new int[]{parseInt(parser.getAttributeValue(null, "Style"), 0),
											parseInt(parser.getAttributeValue(null, "HandlePix"),
													0)};
									elemData.groupsCopy = new ImageProcessor[]{parseBitmap(StringUtil
											.splitString(parser.getAttributeValue(null, "Slide"),
													separator), null),
											parseBitmap(StringUtil.splitString(
													parser.getAttributeValue(null, "Handle"),
													separator), null)};
									elemData.codesCopy = new int[][]{parseColors(
											StringUtil.splitString(parser.getAttributeValue(null,
													"Slide"), separator),
											elemData.groupsCopy[0] != null ? 0 : 0xff000000, elemData.groupsCopy[0] != null ? 0 : 0xff000000, 0,
											0),
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"Handle"), separator),
													elemData.groupsCopy[1] != null ? 0 : 0xff000000, elemData.groupsCopy[1] != null ? 0 : 0xff000000, 0,
													0)};
									widget.setStyle(elemData);
									panel.addChild(widget);
									if (widget.getName() != null)
										panel.setProperty(widget.getName(), widget);
								} else if ("Menu".equals(start)) {
									// Menu and ListBox share the scroll attribute set; Menu is a
									// panel style, not a child widget.
									readScrollAttributes(elemData, parser);
									panel.setMenuStyle(elemData);
									elemData.sections[0] = null;
								} else if ("MenuBar".equals(start)) {
									panel.setMenuBarStyle(elemData);
								} else if ("ListBox".equals(start)) {
									ListBoxControl lb;
									int pos;
									lb = new ListBoxControl(parser.getAttributeValue(null,
											"ID"));
									// readScrollAttributes gives four images and five counts
									// (ItemSpace, ButtonSize1, ButtonSize2, ScrollStyle,
									// SlidePix). The images are copied into a five-slot array
									// whose slot 4 holds IconBitmap.
									readScrollAttributes(elemData, parser);
									ImageProcessor[] tImgs = elemData.groupsCopy;
									elemData.groupsCopy = new ImageProcessor[5];
									if (tImgs != null)
										System.arraycopy(tImgs, 0, elemData.groupsCopy, 0, Math.min(tImgs.length, 4));
									elemData.groupsCopy[4] = parseBitmap(StringUtil
											.splitString(parser.getAttributeValue(null, "IconBitmap"),
													separator), null);
									// readScrollAttributes always sets countsCopy, so this block
									// always runs here, appending ScrollMode 0, ScrollDelay 30,
									// ScrollStep 2, ScrollStartDelay 2000 at indices 5 to 8.
									if (elemData.countsCopy != null) {
										int[] tInts = elemData.countsCopy;
										pos = tInts.length;
										elemData.countsCopy = new int[pos + 4];
										System.arraycopy(tInts, 0, elemData.countsCopy, 0, pos);
										elemData.countsCopy[pos++] = parseInt(parser.getAttributeValue(null, "ScrollMode"),
												0);
										elemData.countsCopy[pos++] = parseInt(parser.getAttributeValue(null, "ScrollDelay"),
												30);
										elemData.countsCopy[pos++] = parseInt(parser.getAttributeValue(null, "ScrollStep"),
												2);
										elemData.countsCopy[pos] = parseInt(parser.getAttributeValue(null,
														"ScrollStartDelay"), 2000);
									}
									lb.setConfig(elemData);
									panel.addChild(lb);
									if (lb.getName() != null)
										panel.setProperty(lb.getName(), lb);
								} else if ("Animation".equals(start)) {
									FrameAnimation animation;
									animation = new FrameAnimation(parser.getAttributeValue(
											null, "ID"));
									// Animation counts are {CurrentFrame 0, FrameNum 1, FrameRate
									// 5}; Repeat defaults to true.
									elemData.countsCopy = new int[]{parseInt(parser.getAttributeValue(null,
													"CurrentFrame"), 0),
											parseInt(parser.getAttributeValue(null, "FrameNum"), 1),
											parseInt(parser.getAttributeValue(null, "FrameRate"), 5)};
									elemData.flagsCopy = new boolean[]{parseBoolean(parser.getAttributeValue(null,
													"Repeat"), true)};
									elemData.groupsCopy = new ImageProcessor[]{parseBitmap(StringUtil
											.splitString(parser.getAttributeValue(null, "Bitmap"),
													separator), null)};
									animation.setModel(elemData);
									panel.addChild(animation);
									if (animation.getName() != null)
										panel.setProperty(animation
												.getName(), animation);
								} else if ("Dialog".equals(start)) {
									// Dialog builds no widget: six counts, four images and eight
									// colour sets go to the panel as its dialog style.
									elemData.countsCopy = new int[]{parseInt(parser.getAttributeValue(null, "TitleFont"), 0),
											parseInt(parser.getAttributeValue(null, "CommandFont"),
													0),
											parseInt(parser.getAttributeValue(null,
													"ButtonSize1"), 0),
											parseInt(parser.getAttributeValue(null,
													"ButtonSize2"), 0),
											parseInt(parser.getAttributeValue(null, "ScrollStyle"),
													0),
											parseInt(parser.getAttributeValue(null, "SlidePix"),
													10)};
									elemData.groupsCopy = new ImageProcessor[]{
											parseBitmap(
													StringUtil.splitString(parser.getAttributeValue(null,
															"SelectBackground"),
															separator), null),
											parseBitmap(
													StringUtil.splitString(parser.getAttributeValue(null,
															"ScrollHandle"),
															separator), null),
											parseBitmap(
													StringUtil.splitString(parser.getAttributeValue(null,
															"ScrollButton1"),
															separator), null),
											parseBitmap(
													StringUtil.splitString(parser.getAttributeValue(null,
															"ScrollButton2"),
															separator), null)};
									elemData.codesCopy = new int[][]{
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"Title"), separator),
													0, 0, 0, 256),
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"Command"),
															separator),
													0, 0, 0, 256),
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"ScrollForeground"),
															separator),
													0xffffff, 0xffffff, 0, 256),
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"ScrollBackground"),
															separator),
													0xff000000, 0xff000000, 0, 256),
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"ScrollBorder"),
															separator),
													0xff000000, 0, 0, 256),
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"ScrollShadow"),
															separator),
													0xff000000, 0, 0, 256),
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"ScrollButton"),
															separator), 0xFF,
													0xFF, 0, 256),
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"ScrollHandle"),
															separator), 0xFF00,
													0xFF00, 0, 256)};
									panel.setDialogStyle(elemData);
								} else if ("Equalizer".equals(start)) {
									// With the equalizer off the element is read for common
									// attributes only and nothing is added.
									if (Config.equalizerEnabled) {

										EqualizerScreen mEqualizer;
										mEqualizer = new EqualizerScreen(
												parser.getAttributeValue(null, "ID"));
										elemData.countsCopy = new int[]{parseInt(parser.getAttributeValue(null, "SlideWidth"), 10)};
										elemData.groupsCopy = new ImageProcessor[]{
												parseBitmap(
														StringUtil.splitString(parser.getAttributeValue(null,
																"SlideSelectBackground"),
																separator), null),
												parseBitmap(
														StringUtil.splitString(parser.getAttributeValue(null,
																"SlideBackground"),
																separator), null),
												parseBitmap(
														StringUtil.splitString(parser.getAttributeValue(null,
																"Slide"),
																separator), null),
												parseBitmap(
														StringUtil.splitString(parser.getAttributeValue(null,
																"SlideHandle"),
																separator), null)};
										// SlideBorder's default -1 has every bit set, i.e. opaque
										// white.
										elemData.codesCopy = new int[][]{
												parseColors(
														StringUtil.splitString(parser.getAttributeValue(null,
																"SlideBackground"),
																separator), 0xffffff,
														0xffffff, 0, 256),
												parseColors(
														StringUtil.splitString(parser.getAttributeValue(null,
																"SlideBorder"),
																separator), -1,
														-1, 0, 256),
												parseColors(
														StringUtil.splitString(parser.getAttributeValue(null,
																"Slide"), separator),
														elemData.groupsCopy[2] != null ? 0
																: 0xff000000, elemData.groupsCopy[2] != null ? 0
																: 0xff000000, 0,
														0),
												parseColors(
														StringUtil.splitString(parser.getAttributeValue(null,
																"SlideHandle"),
																separator),
														elemData.groupsCopy[3] != null ? 0
																: 0xff000000, elemData.groupsCopy[3] != null ? 0
																: 0xff000000, 0,
														0),
												parseColors(
														StringUtil.splitString(parser.getAttributeValue(null,
																"SlideSelectBackground"),
																separator), 0xffffff,
														0xffffff, 0, 256)};
										mEqualizer.setModel(elemData);
										
										panel.addChild(mEqualizer);
										if (mEqualizer.getName() != null)
											panel.setProperty(
													mEqualizer.getName(),
													mEqualizer);
									}
								} else if ("LyricShow".equals(start)) {
									LyricsView mLyricsView;
									mLyricsView = new LyricsView(parser.getAttributeValue(
											null, "ID"));
									elemData.codesCopy = new int[][]{parseColors(
											StringUtil.splitString(parser.getAttributeValue(null,
													"FontColorSelected"), separator),
											0xffffff, 0xffffff, 0, 256)};
									elemData.countsCopy = new int[]{
											parseInt(parser.getAttributeValue(null, "Style"), 0),
											parseInt(parser.getAttributeValue(null, "ItemSpace"), 0)};
									mLyricsView.setLyrics(elemData);
									panel.addChild(mLyricsView);
									if (mLyricsView.getName() != null)
										panel.setProperty(mLyricsView
												.getName(), mLyricsView);
								} else if ("Analyzer".equals(start)) {
									ReelAnimation mAnimation;
									mAnimation = new ReelAnimation(parser.getAttributeValue(
											null, "ID"));
									// Analyzer counts are {SlideNum 18, SlideWidth 5, Style 0,
									// FadeSize 0}.
									elemData.countsCopy = new int[]{
											parseInt(parser.getAttributeValue(null, "SlideNum"), 18),
											parseInt(parser.getAttributeValue(null, "SlideWidth"), 5),
											parseInt(parser.getAttributeValue(null, "Style"),
													0),
											parseInt(parser.getAttributeValue(null, "FadeSize"),
													0)};
									// alpha argument 0xff makes the background default opaque:
									// 0x000000 becomes 0xff000000. The foreground and fade sets
									// carry 1 in their third slot.
									elemData.codesCopy = new int[][]{parseColors(
											StringUtil.splitString(parser.getAttributeValue(null,
													"SlideBackground"), separator),
											0x000000, 0x000000, 0, 0xff),
											parseColors(
													StringUtil.splitString(parser
															.getAttributeValue(null,
																	"SlideForeground"),
															separator),
													0xffffff, 0xffffff, 1, 256),
											parseColors(
													StringUtil.splitString(parser.getAttributeValue(null,
															"SlideFade"), separator),
													0xffffff, 0xffffff, 1, 256)};
									elemData.groupsCopy = new ImageProcessor[]{
											parseBitmap(
													StringUtil.splitString(parser.getAttributeValue(null,
															"SlideBackground"),
															separator), null),
											parseBitmap(
													StringUtil.splitString(parser.getAttributeValue(null,
															"SlideForeground"),
															separator), null),
											parseBitmap(
													StringUtil.splitString(parser.getAttributeValue(null,
															"SlideFade"), separator),
													null)};
									mAnimation.setConfig(elemData);
									panel.addChild(mAnimation);
									if (mAnimation.getName() != null)
										panel.setProperty(mAnimation
												.getName(), mAnimation);
								}
							}
							// Added only after the Panel end tag, so children appear in document
							// order.
							panels.addElement(panel);
						} else {
							parser.skipSubTree();
						}
					}

					// Only the first matching View is read; later Views are never looked at.
					break;
				} else {
					parser.skipSubTree();
				}
			}
			// arPanels stays null when the View had no panels, which callers see the same as a
			// failure.
			if (panels.size() > 0) {
				arPanels = new ViewPanel[panels.size()];
				panels.copyInto(arPanels);
			}
			Log.writeLog("SKIN LOAD OVER", true);
		} catch (Exception e) {
			Log.writeLog(e.getMessage(), true);
		} finally {
			// reader is always set here, since every path that leaves it unset has already
			// returned.
			reader.close();
		}
		return arPanels;
	}

	/**
	 * Writes fixed slots of data.sections, groups, codes, counts and flags, which must already
	 * exist with room for them. Enable and Visible fall back to data's current flags. Rect and
	 * Padding are null when absent or malformed.
	 */
	private void readCommonAttributes(FrameData data, XmlParser parser) {
		data.name = parser.getAttributeValue(null, "Name");
		data.sections[0] = parseRect(parser.getAttributeValue(null, "Rect"), null);
		data.sections[1] = parseRect(parser.getAttributeValue(null, "Padding"), null);
		// Background is "id|alpha" or "colours|alpha". E.g. "bg|128" with bg mapped gives a bitmap
		// with alpha 128, colours 0x80000000, and slot 3 then set to 128 from the bitmap.
		String[] pBack = StringUtil.splitString(parser.getAttributeValue(null, "Background"), separator);
		data.groups[0] = parseBitmap(pBack, null);
		//bg
		if (data.groups[0] == null)
			data.codes[1] = parseColors(pBack, 0, 0, 0, 256);
		else 
			data.codes[1] = parseColors(pBack, 0, 0, 0, 0);
		// BackgroundLayout becomes the widget's draw mode in applyAttributes.
		data.counts[0] = parseInt(parser.getAttributeValue(null, "BackgroundLayout"), 0);
		if (data.groups[0] != null)
			data.codes[1][3] = data.groups[0].getAlpha();
		// fg
		data.codes[0] = parseColors(StringUtil.splitString(parser.getAttributeValue(null,
				"Foreground"), separator), 0xFF, 0xFF, 0, 256);
		// border
		data.codes[2] = parseColors(StringUtil.splitString(parser.getAttributeValue(null,
				"Border"), separator), 0xff000000, 0, 0, 0);
		// shadow
		data.codes[3] = parseColors(StringUtil.splitString(parser.getAttributeValue(null,
				"Shadow"), separator), 0xff000000, 0xff000000, 0, 256);
		// enable
		data.flags[0] = parseBoolean(parser.getAttributeValue(null, "Enable"), data.flags[0]);
		// visible
		data.flags[1] = parseBoolean(parser.getAttributeValue(null, "Visible"), data.flags[1]);

		// Font holds the packed size, style and face code that decodeFont unpacks.
		data.type = parseInt(parser.getAttributeValue(null, "Font"), 0);
	}

	/**
	 * Replaces groupsCopy, codesCopy, flagsCopy and countsCopy outright, so element-specific
	 * values must be added after this call, as ListBox does.
	 */
	private void readScrollAttributes(FrameData data, XmlParser parser) {
		// skins
		data.groupsCopy = new ImageProcessor[]{
				parseBitmap(
						StringUtil.splitString(parser.getAttributeValue(null, "BarSelected"),
								separator), null),
				parseBitmap(
						StringUtil.splitString(parser.getAttributeValue(null, "ScrollHandle"),
								separator), null),
				parseBitmap(
						StringUtil.splitString(parser.getAttributeValue(null, "ScrollButton1"),
								separator), null),
				parseBitmap(
						StringUtil.splitString(parser.getAttributeValue(null, "ScrollButton2"),
								separator), null)};

		// color
		data.codesCopy = new int[][]{
				parseColors(
						StringUtil.splitString(parser.getAttributeValue(null,
								"FontColorSelected"), separator), 0xffffff,
						0xffffff, 0, 256),
				parseColors(StringUtil.splitString(parser.getAttributeValue(null,
						"BarSelected"), separator), 0xffffff, 0xffffff, 0,
						256),
				parseColors(StringUtil.splitString(parser.getAttributeValue(null,
						"ScrollForeground"), separator), 0xffffff, 0xffffff,
						0, 256),
				parseColors(StringUtil.splitString(parser.getAttributeValue(null,
						"ScrollBackground"), separator), 0x000000, 0x000000,
						0, 256),
				parseColors(StringUtil.splitString(parser.getAttributeValue(null,
						"ScrollBorder"), separator), 0xff000000, 0, 0, 256),
				parseColors(StringUtil.splitString(parser.getAttributeValue(null,
						"ScrollShadow"), separator), 0xff000000, 0, 0, 256),
				parseColors(StringUtil.splitString(parser.getAttributeValue(null,
						"ScrollButton"), separator), 0xFF, 0xFF, 0, 256),
				parseColors(StringUtil.splitString(parser.getAttributeValue(null,
						"ScrollHandle"), separator), 0xFF00, 0xFF00, 0, 256)};
		// When BarSelected resolves to a bitmap, that bitmap's alpha overrides the alpha slot of
		// the BarSelected colours.
		if (data.groupsCopy[0] != null)
			data.codesCopy[1][3] = data.groupsCopy[0].getAlpha();
		data.flagsCopy = new boolean[]{parseBoolean(parser.getAttributeValue(null, "DrawScrollBar"),
				true)};

		data.countsCopy = new int[]{parseInt(parser.getAttributeValue(null, "ItemSpace"), 2),
				parseInt(parser.getAttributeValue(null, "ButtonSize1"), 0),
				parseInt(parser.getAttributeValue(null, "ButtonSize2"), 0),
				parseInt(parser.getAttributeValue(null, "ScrollStyle"), 0),
				parseInt(parser.getAttributeValue(null, "SlidePix"), 10)};

	}

	/**
	 * The temp argument is ignored; a new object is always built. Returns null for null data or an
	 * ID missing from bitmapPaths. E.g. "btn|0,0,20,10|128|1" gives mask (0,0,20,10), alpha 128
	 * and scaling on, while "btn|1" gives alpha 1, not scaling.
	 */
	private ImageProcessor parseBitmap(String[] data, ImageProcessor temp) {
		if (data == null)
			return null;

		temp = new ImageProcessor();
		temp.setPath(data[0] != null ? (String) bitmapPaths.get(data[0]) : null);
		
		if (temp.getPath() != null) {
			if (data.length > 1) {
				// The second part is tried as a rect, then as an integer alpha, then as a scale
				// flag; e.g. "true" fails parseInt, so alpha is 0 and scaling is on.
				temp.setMask(parseRect(data[1], null));
				if (temp.getMask() == null) {
					temp.setAlpha(parseInt(data[1], -1));

					if (temp.getAlpha() < 0) {
						temp.setAlpha(0);
						temp.setScaled(parseBoolean(data[1], false));
					}
				}
				if (data.length > 2) {
					// A third part overrides the alpha; if it is not an integer, alpha goes back
					// to 0 and the part is read as a scale flag.
					temp.setAlpha(parseInt(data[2], -1));

					if (temp.getAlpha() < 0) {
						temp.setAlpha(0);
						temp.setScaled(parseBoolean(data[2], false));
					}
				}

				if (data.length > 3) {

					temp.setScaled(parseBoolean(data[3], false));
				}
			}
		} else
			temp = null;
		return temp;
	}

	/**
	 * Accepts "0", "1", and "true" or "false" in any case; null and anything else give def.
	 */
	private static boolean parseBoolean(String data, boolean def) {
		if (data == null)
			return def;

		if (data.equals("0") || data.toLowerCase().equals("false"))
			return false;
		if (data.equals("1") || data.toLowerCase().equals("true"))
			return true;

		return def;
	}

	/**
	 * "#" or "0x" prefixes are hex, else decimal. Parsing as long then casting lets "#80FFFFFF"
	 * give 0x80FFFFFF, a negative int. Null, empty or malformed text gives def.
	 */
	private static int parseInt(String data, int def) {
		try {
			data = data.trim();
			if (data.startsWith("#")) {
				return (int) Long.parseLong(data.substring(1), 16);
			} else if (data.startsWith("0x") || data.startsWith("0X")) {
				return (int) Long.parseLong(data.substring(2), 16);
			} else {
				return (int)Long.parseLong(data);
			}
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Returns {first colour, second colour, third value, alpha}. The low byte of tU is ORed into
	 * both default colours, so 0xff makes them opaque and 256 adds nothing. E.g. "#FF0000|128"
	 * with defaults 0,0,0,256 gives {0x80FF0000, 0x80FF0000, 0, 128}.
	 */
	private int[] parseColors(String[] data, int tR, int tS, int tT, int tU) {
		tR |= ((tU & 0xFF) << 24);
		tS |= ((tU & 0xFF) << 24);
		int[] values = { tR, tS, tT, tU };
		if (data != null) {
			String[] cx;
			if ((cx = StringUtil.splitString(data[0], ",")) != null) {
				values[0] = parseInt(cx[0], tR);

				if (cx.length > 1) {
					values[1] = parseInt(cx[1], tS);

					if (cx.length > 2) {
						values[2] = parseInt(cx[2], tT);
					}
				} else {
					// A single colour is copied to the second slot only when both defaults are
					// equal; otherwise the second keeps its default.
					if (tR == tS)
						values[1] = values[0];
				}
			} else if (tR == tS)
				values[1] = values[0];
			if (data.length > 1) {
				// An alpha outside 0 to 255 is kept in slot 3 but not applied. OR can only add
				// bits, so an alpha already in a colour is not lowered.
				if ((values[3] = parseInt(data[1], tU)) >= 0 && values[3] < 256) {
					values[0] |= ((values[3] & 0xFF) << 24);
					values[1] |= ((values[3] & 0xFF) << 24);
				}
			}
		}

		return values;
	}

	/**
	 * Expects "x,y,w,h", each part parsed by parseInt so hex works and a bad part becomes 0; e.g.
	 * "10, 20,0x40,30" gives (10,20,64,30). Null input or fewer than three commas gives null; in
	 * "1,2,3,4,5" the height part "4,5" becomes 0. temp is ignored.
	 */
	private Rect parseRect(String data, Rect temp) {
		try {
			Rect tRect = new Rect();
			int idx = data.indexOf(',');
			tRect.setX(parseInt(data.substring(0, idx).trim(), 0));
			data = data.substring(idx + 1);
			idx = data.indexOf(',');
			tRect.setY(parseInt(data.substring(0, idx).trim(), 0));
			data = data.substring(idx + 1);
			idx = data.indexOf(',');
			tRect.setWidth(parseInt(data.substring(0, idx).trim(), 0));
			tRect.setHeight(parseInt(data.substring(idx + 1).trim(), 0));

			return tRect;
		} catch (Exception e) {
			return null;
		}
	}

	// bits 0-3 select the size, bits 4-7 the style, bits 8-11 the face
	public static TextFont decodeFont(int code) {
		// E.g. code 0x112 gives face 1 monospace, style 1 bold, size 2 large; size 1 and face 2
		// map to literal 0, and bits above 11 are ignored.
		int size;
		switch (code & 0xF) {
		case 1:
			size = 0;
			break;
		case 2:
			size = TextFont.SIZE_LARGE;
			break;
		default:
			size = TextFont.SIZE_SMALL;
		}
		code >>= 4;
		int style;
		switch (code & 0xF) {
		case 1:
			style = TextFont.STYLE_BOLD;
			break;
		case 2:
			style = TextFont.STYLE_ITALIC;
			break;
		case 3:
			style = TextFont.STYLE_UNDERLINED;
			break;
		default:
			style = 0;
		}
		code >>= 4;
		int face;
		switch (code & 0xF) {
		case 1:
			face = TextFont.FACE_MONOSPACE;
			break;
		case 2:
			face = 0;
			break;
		default:
			face = TextFont.FACE_PROPORTIONAL;
		}
		return TextFont.createFont(face, style, size);
	}

	public static InputStream openResource(String path) {
		InputStream stream = null;
		try {
			if (path.startsWith("file:")) {
				stream = Connector.openInputStream(path);
			} else if (path.startsWith("resource:")) {
				// skip the scheme, its colon and the character after it
				stream = SkinLoader.class
						.getResourceAsStream(path.substring(path.indexOf(':') + 2));
			}
		} catch (Exception e) {
		}
		return stream;
	}

	/**
	 * No-op when either argument is null. Bounds are copied before the bitmap is handled, so a
	 * scaled bitmap takes the widget's new width and height.
	 */
	public static void applyAttributes(FrameData data, Widget widget) {
		if (data == null || widget == null)
			return;
		widget.setFont(decodeFont(data.type));
		if (data.name != null)
			widget.setText(data.name);
		widget.setEnabled2(data.flags[0]);
		widget.setVisible(data.flags[1]);
		widget.setTextColor(data.codes[0][0]);
		widget.setBackgroundColor(data.codes[1][0]);
		widget.setBorderColor(data.codes[2][0]);
		widget.setArcWidth(data.codes[2][1]);
		widget.setArcHeight(data.codes[2][2]);
		widget.setBorderStyle(data.codes[2][3]);
		widget.setShadowColor(data.codes[3][0]);
		widget.copyBounds(data.sections[0]);
		widget.setMargin(data.sections[1]);
		widget.setDrawMode(data.counts[0]);

		if (data.groups[0] != null) {
			if (data.groups[0].isScaled()) {
				data.groups[0].setWidth(widget.getWidth2());
				data.groups[0].setHeight(widget.getHeight2());
			}
			widget.setIcon(data.groups[0].createImage());
			widget.setIconRegion(data.groups[0].getMask());
			// Any bitmap alpha above 0 ORs 0x01000000 into the background colour.
			if (data.groups[0].getAlpha() > 0)
				widget.setBackgroundColor(0x0001000000 | widget
						.getBackgroundColor());
		} else {
			widget.setIcon(null);
			widget.setIconRegion(null);
		}
		// without a bitmap, build the background from its colours
		if (widget.getIcon() == null && widget.getWidth2() > 0
				&& widget.getHeight2() > 0) {
			int tW = widget.getWidth2(), tH = widget.getHeight2();
			// Two different colours make a gradient. When their alpha bytes differ, the image is
			// cut to an eighth of its height (third value 0) or width (otherwise) and draw mode 2
			// is set, e.g. 80x40 with third value 0 becomes 80x5; equal alphas keep full size with
			// mode 0.
			if (data.codes[1][0] != data.codes[1][1]) {
				if ((data.codes[1][0] & ~0xFFFFFF) != (data.codes[1][1] & ~0xFFFFFF)) {
					if(data.codes[1][2] == 0)
						tH >>= 3;
					else
						tW >>= 3;
					widget.setDrawMode(2);
				} else {
					widget.setDrawMode(0);
				}
				widget.setIcon(PixelBuffer.createGradientImage(tW, tH,
						data.codes[1][0], data.codes[1][1], data.codes[1][2]));
				return;
			}
			// A single colour with partial alpha (1 to 254) gives a solid image with its longer
			// side divided by 8, e.g. 80x40 becomes 10x40, drawn in mode 2; an opaque or fully
			// transparent colour makes no image.
			if ((widget.getBackgroundColor() >>> 24) > 0
					&& (widget.getBackgroundColor() >>> 24) < 255) {
				if (tW > tH)
					tW >>= 3;

				else
					tH >>= 3;

				widget.setIcon(PixelBuffer.createSolidImage(tW, tH,
						data.codes[1][0]));
				widget.setDrawMode(2);
			}
		}
	}
}
