/*
 * Streams a theme configuration XML document through the kXML pull parser, turning smiley and
 * status elements into registry entries and theme color and URL elements into lookup tables.
 * Section flags and a stack of open tag names decide how each start tag, end tag and text event is
 * handled. Start tags create the pending entry, text events fill its fields, and end tags finish
 * and register it. Opening a themes element rebuilds the colors from ImController's defaults and
 * points themeUrls at the Theme image table, so URLs are written straight into that shared table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  Parser for the theme configuration XML that loads smiley entries,
 *  status entries and theme colors, URLs and descriptions.
 */
public final class ThemeConfigParser {

	/**
	 *  Returns the singleton instance.
	 */
	public static ThemeConfigParser getInstance() {
		// Created on the first call; later calls return the same parser and the tables it filled.
		if (instance == null)
			instance = new ThemeConfigParser();
		return instance;
	}

	/**
	 *  Returns whether the theme config loaded successfully.
	 */
	public final boolean isLoaded() {
		return success;
	}

	/**
	 *  Parses the theme configuration from the given InputStream.
	 *  Populates themeColors, themeUrls, themeDesc, the EmoticonRegistry
	 *  and the EntryRegistry.
	 */
	public final void parse(InputStream inputstream) throws IOException, XmlPullParserException {
		KXmlParser parser = new KXmlParser();
		parser.setInput(inputstream, null);
		// running is only ever set true here, so the loop stops only at END_DOCUMENT; a parser
		// exception leaves success false.
		success = false;
		running = true;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && running; event = parser.next()) {
			if (event == XmlPullParser.START_DOCUMENT)
				continue;
			if (event == XmlPullParser.END_DOCUMENT)
				continue;
			if (event == XmlPullParser.START_TAG) {
				Hashtable attrMap = null;
				int attrCount;
				// Collect attributes
				if ((attrCount = parser.getAttributeCount()) > 0) {
					attrMap = new Hashtable();
					for (int i = 0; i < attrCount; i++)
						attrMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				currentTag = parser.getName();
				// Pushed before any continue, so every start tag has a matching pop in the END_TAG
				// branch.
				tagStack.addElement(currentTag);
				if ("yb".equals(currentTag)) {
					currentId = (String) attrMap.get("id");
				} else if ("smileys".equals(currentTag)) {
					inSmileys = true;
					continue;
				} else if ("statuses".equals(currentTag)) {
					inStatuses = true;
					continue;
				} else if ("themes".equals(currentTag)) {
					// Save the theme-id before overwriting currentId
					pendingThemeId = currentId;
					// Rebuilt on each themes element, so parsed colors overlay a fresh copy of the
					// defaults.
					loadDefaultColors();
					themeUrls = Theme.getInstance().images;
					inThemes = true;
					continue;
				}
				if (inSmileys) {
					if ("smiley".equals(currentTag)) {
						currentSmiley = new Emoticon();
						currentSmiley.imageFile = (String) attrMap.get("img");
						currentSmiley.groupName = currentId;
						continue;
					}
					continue;
				}
				if (inStatuses) {
					if ("status".equals(currentTag)) {
						currentStatus = new ValueSequence();
						currentStatus.imageFile = (String) attrMap.get("img");
						currentStatus.groupName = currentId;
					}
					continue;
				}
				if (!inThemes)
					continue;
				if ("theme".equals(currentTag)) {
					currentThemeId = (String) attrMap.get("id");
					continue;
				} else if ("themedesc".equals(currentTag)) {
					inThemeDesc = true;
					themeDesc = new String[3];
					themeDesc[0] = currentId;
					continue;
				} else
					continue;
			} else if (event == XmlPullParser.END_TAG) {
				// currentTag names the tag being closed, because nested closes restored it from
				// the stack; for <smiley><symbol>:)</symbol></smiley>, closing symbol restores
				// "smiley" before the smiley end tag arrives.
				if ("yb".equals(currentTag))
					currentId = null;
				else if ("smileys".equals(currentTag))
					inSmileys = false;
				else if ("statuses".equals(currentTag))
					inStatuses = false;
				else if ("themes".equals(currentTag))
					inThemes = false;
				// The section flags were cleared just above, so closing smileys or statuses itself
				// registers nothing.
				if (inSmileys) {
					if ("smiley".equals(currentTag)) {
						currentSmiley.parseFrames();
						EmoticonRegistry.getInstance().addEntry(currentSmiley);
						currentSmiley = null;
					}
				} else if (inStatuses) {
					if ("status".equals(currentTag)) {
						currentStatus.parseChoices();
						StatusRegistry.getInstance().addEntry(currentStatus);
						currentStatus = null;
					}
				} else if (inThemes && "themedesc".equals(currentTag))
					inThemeDesc = false;
				// Pop the closed tag and restore the enclosing one
				tagStack.removeElementAt(tagStack.size() - 1);
				if (tagStack.size() > 0)
					currentTag = (String) tagStack.elementAt(tagStack.size() - 1);
				continue;
			} else if (event == XmlPullParser.TEXT) {
				String s;
				if ((s = parser.getText()).trim().equals("\n"))
					continue;
				// Whitespace-only text between tags is dropped; other text is stored untrimmed.
				if (s.trim().length() == 0)
					continue;
				if (inSmileys) {
					if ("symbol".equals(currentTag))
						currentSmiley.code = s;
					else if ("indexes".equals(currentTag))
						currentSmiley.frameSpec = s;
					else if ("description".equals(currentTag))
						currentSmiley.description = s;
					continue;
				}
				if (inStatuses) {
					if ("keyword".equals(currentTag))
						currentStatus.key = s;
					else if ("indexes".equals(currentTag))
						currentStatus.choiceList = s;
					else if ("description".equals(currentTag))
						currentStatus.label = s;
					continue;
				}
				if (!inThemes)
					continue;
				if (inThemeDesc) {
					if (currentTag.equals("name"))
						themeDesc[1] = s;
					else if (currentTag.equals("description"))
						themeDesc[2] = s;
				} else {
					if ("color".equals(currentTag)) {
						// The first character is dropped and the rest read as hex, so "#FF0000" is
						// stored as the decimal string "16711680".
						themeColors.put(currentThemeId, String.valueOf(Integer.parseInt(s.substring(1), 16)));
						continue;
					}
					if ("url".equals(currentTag))
						themeUrls.put(currentThemeId, s);
					continue;
				}
			}
		}
		// True only when the loop reached END_DOCUMENT without an exception.
		success = running;
	}

	/**
	 *  Copies the default theme colors from ImController
	 *  into the themeColors hashtable.
	 */
	private void loadDefaultColors() {
		// Entries are copied into a new table, so parsed colors never overwrite ImController's
		// table.
		themeColors = new Hashtable();
		for (Enumeration e = ImController.getInstance().themeColors.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			themeColors.put(key, ImController.getInstance().themeColors.get(key));
		}
	}

	// Singleton instance and parsing state
	private static ThemeConfigParser instance;
	private boolean running;
	private boolean success = false;
	/**
	 * Open tag names, innermost last, used to restore currentTag after each end tag.
	 */
	private Vector tagStack = new Vector();
	private Emoticon currentSmiley;
	private ValueSequence currentStatus;
	private String currentTag;
	private String currentId;
	private boolean inSmileys;
	private boolean inStatuses;
	private boolean inThemes;
	private boolean inThemeDesc = false;
	private String currentThemeId;
	/**
	 * The yb id that was current when the themes element opened.
	 */
	public String pendingThemeId = null;

	public Hashtable themeColors;
	public Hashtable themeUrls;
	/**
	 * Three slots: the yb id, then the name and description texts from themedesc.
	 */
	public String themeDesc[];

}
