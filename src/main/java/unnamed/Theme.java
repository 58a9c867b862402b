/*
 * Shared holder of the UI look, created lazily by getInstance: a color table keyed by name, image
 * resource paths keyed by name, and seven system fonts built once when the class loads. Colors are
 * kept as decimal strings of parsed hex values and read back as ints by getInt, while put writes
 * into the same color table.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class Theme {

	/**
	 * getInt casts each value to String and parses it as decimal, so put must store decimal digit
	 * strings; any other object makes getInt throw.
	 */
	public Hashtable colors = new Hashtable();
	public Hashtable images;

	public static final Font fontMono;
	public static final Font fontSmallBold;
	public static final Font fontSmallItalic;
	public static final Font fontMediumBold;
	public static final Font fontMedium;
	public static final Font fontLargeBold;
	public static final Font fontLarge;

	private static Theme instance;

	static {
		// fontMono is a small, plain, proportional face, not a monospace one.
		fontMono = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontSmallItalic = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		fontMediumBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontLargeBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	public Theme() {
		// Each hex color is stored as its decimal text; for example, "FF9933" becomes "16750899".
		colors.put("DLG_FILL", String.valueOf(Integer.parseInt("000000", 16)));
		colors.put("DLG_BORDER", String.valueOf(Integer.parseInt("FFFFFF", 16)));
		colors.put("DLG_TXT", String.valueOf(Integer.parseInt("FFFFFF", 16)));
		colors.put("DLG_BTN_BORDER", String.valueOf(Integer.parseInt("FF9933", 16)));
		colors.put("STAT_BAR_FILL", String.valueOf(Integer.parseInt("555555", 16)));
		colors.put("STAT_BAR_BORDER", String.valueOf(Integer.parseInt("CCCCCC", 16)));
		colors.put("STAT_BAR_TEXT", String.valueOf(Integer.parseInt("555555", 16)));
		colors.put("TICKER_BORDER", String.valueOf(Integer.parseInt("000000", 16)));
		colors.put("TICKER_TEXT", String.valueOf(Integer.parseInt("FFFFFF", 16)));
		colors.put("TICKER_MSG_TEXT", String.valueOf(Integer.parseInt("000000", 16)));
		colors.put("TICKER_FILL", String.valueOf(Integer.parseInt("D7AF04", 16)));
		colors.put("TICKER_FILL", String.valueOf(Integer.parseInt("777777", 16)));

		images = new Hashtable();
		images.put("frameImage", "/image/frameImage.png");
		images.put("formscreen", "/image/formscreen.png");
		images.put("fold", "/image/fold.png");
		images.put("Wallpaper", "/image/Wallpaper.png");
	}

	public final static Theme getInstance() {
		if (instance == null) {
			instance = new Theme();
		}

		return instance;
	}

	public final void put(String key, Object value) {
		colors.put(key, value);
	}

	/**
	 * An unknown key returns 0; "DLG_BTN_BORDER" returns 16750899.
	 */
	public final int getInt(String key) {
		String colorStr;
		int val = 0;
		if ((colorStr = (String) (colors.get(key))) != null) {
			val = Integer.parseInt(colorStr);
		}

		return val;
	}

	/**
	 * Returns null for a name that has no image path.
	 */
	public final String getImagePath(String name) {
		String imagePath = null;
		if ((imagePath = (String) images.get(name)) != null) {
			return imagePath;
		}
		return imagePath;
	}
}
