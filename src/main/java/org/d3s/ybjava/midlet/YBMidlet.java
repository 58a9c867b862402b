/*
 * Startup, resume and shutdown of the MIDlet, plus static helpers for the chat screens. startApp
 * draws a loading canvas, loads settings, starts the memory monitor thread, sets up the chat
 * controller and roster, then opens either a relogin or a first-time dialog. The helpers format
 * chat lines with inline smiley markers, word-wrap text to a font width, fetch server-resized
 * images, scale images, pick fonts, send a captured photo and blend ARGB colours. httpPostImage
 * writes its result to the static imgbytefrmPage field and getImagefrmUrl returns that field, so
 * every caller shares one result slot.
 */
package org.d3s.ybjava.midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConstants;
import unnamed.AppState;
import unnamed.ChatController;
import unnamed.Contact;
import unnamed.EntryRegistry;
import unnamed.GameScreen;
import unnamed.LoadingCanvas;
import unnamed.MemoryMonitor;
import unnamed.QueryBuilder;
import unnamed.SettingsStore;

public class YBMidlet extends MIDlet {

	/**
	 * When true, the next startApp reattaches this MIDlet, shows the roster and canvas again, then
	 * clears the flag.
	 */
	public static boolean isMinimized = false;
	/**
	 * Body of the last httpPostImage response; null after an error, an empty response or a short
	 * read.
	 */
	public static byte[] imgbytefrmPage = null;

	public void startApp() {
		// One-time setup runs only while AppState reports it is not initialized; later calls to
		// startApp skip it.
		if (!AppState.getInstance().initialized) {
			// Init MemoryMonitor, SettingsStore
			LoadingCanvas loadingCanvas = new LoadingCanvas();
			Display.getDisplay(this).setCurrent(loadingCanvas);
			loadingCanvas.repaint();

			MemoryMonitor.getInstance().start();
			// A settings load failure is only printed, and startup goes on.
			try {
				SettingsStore.getInstance().load();
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppState.getInstance().initialize();
			new Thread(MemoryMonitor.getInstance()).start();



			try {

				ChatController.getInstance().midlet = this;
				ChatController instance = ChatController.getInstance();
				// Forces the pending repaint so the loading screen is drawn before the
				// controller's initialize runs.
				loadingCanvas.serviceRepaints();
				instance.initialize();
				ChatController.getInstance().showRoster();
				ChatController.getInstance().restoreCanvas();
				AppState.defaultGroup = AppConstants.brandName;
				String defaultJid = AppState.getInstance().username;
				// An SMS connection is opened only when the platform reports an SMSC address
				// property.
				if (System.getProperty("wireless.messaging.sms.smsc") != null) {
					AppState.getInstance().openSmsConnection();
				}
				// A stored username leads to the relogin prompt; an empty one starts the
				// first-time wizard.
				if (defaultJid.length() > 0) {
					ChatController.getInstance().pushDialog("DIALOG", "WIZ_ASK_RELOGIN", "Login in now as " + defaultJid + "?", "");
				} else {
					ChatController.getInstance().pushDialog("DIALOG", "WIZ_ASK_FIRST_TIME", AppConstants.step1Prompt,
							"");
				}

			} catch (Exception e) {

				e.printStackTrace();

			}
		}

		if (isMinimized) {
			ChatController.getInstance().midlet = this;
			 ChatController.getInstance().showRoster();
			 ChatController.getInstance().restoreCanvas();
			 isMinimized = false;
		}

	}

	public void destroyApp(boolean unconditional) {
		// Lets the controller release its resources before the MIDlet reports itself destroyed.
		ChatController.getInstance().disposeAll();
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	/**
	 * Picks a display name from the part of jid before '@', or from the registry nickname if
	 * present. Own messages become "alias: body", or "You: body" when the alias is blank. Others
	 * become "<name> body", with nameTitle used for groups. Example: "bob@host" with no contact
	 * and body "hi" gives "<bob> hi" before smiley processing.
	 */
	public static String formatConvMessage(String jid, String body, String nameTitle, boolean isGroup) {
		String element = jid;
		int delPos;
		if ( (delPos = jid.indexOf("@"))!=-1) {
			element = element.substring(0, delPos);
		}
		Contact c;
		if ((c = EntryRegistry.getInstance().getEntry(jid)) != null)
			element = c.nickname;

		// Substring test, so "me@host/phone" counts as our own when the own jid is "me@host".
		if (jid.indexOf(AppState.getInstance().jid) != -1) {
			String n = AppState.getInstance().alias;
			if (n == null || n.trim().length() == 0) {
				n = "You";
			}
			element = n + ": " + body;
		} else {
			if (isGroup)
				element = "<" + nameTitle + "> " + body;
			else
				element = "<" + element + "> " + body;
		}
		return processSmileys(element);
	}

	/**
	 * Each emoticon entry holds its text code at index 0 and its numeric image index at index 1.
	 * Every case-insensitive match is replaced by " <Snn} ", with the index padded to two digits.
	 * Example: code ":)" with index "3" turns "hi :)" into "hi  <S03} ".
	 */
	public static String processSmileys(String str) {
		String data = "";
		int size = ChatController.getInstance().emoArray.size();

		for (int j = 0; j < size; j++) {
			data = ChatController.getInstance().getSmileyIconIndex(j)[0];
			String imgCode = ChatController.getInstance().getSmileyIconIndex(j)[1];
			int lenData = data.length();
			int position = 0;
			// The image index must parse as an integer. Only values below 10 get the leading zero.
			int val = Integer.parseInt(imgCode);
			if (val < 10) {
				imgCode = "0" + val;
			}
			position = str.toLowerCase().indexOf(data.toLowerCase());

			while (position != -1) {
				// Spaces before and after the code so it can be
				// wrapped properly
				str = str.substring(0, (position)) + " <S" + imgCode + "} " + str.substring(position + lenData);
				// Resumes 7 characters after the match start, the length of a two-digit marker
				// with its spaces, so inserted marker text is not scanned again.
				position = str.toLowerCase().indexOf(data.toLowerCase(), position + 7);
			}
		}
		return str;
	}

	/**
	 * Posts form-encoded params and reads the reply into imgbytefrmPage. Without a Content-Length
	 * the body is read in 1024-byte chunks until end of stream. bytesSent counts the characters of
	 * params.
	 */
	public static void httpPostImage(String httpConnStr, String params) {
		try {

			HttpConnection hc = null;
			DataInputStream dis = null;

			hc = (HttpConnection) Connector.open(httpConnStr);
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream oss;
			oss = hc.openOutputStream();
			AppState.getInstance().bytesSent += params.length();
			oss.write(params.getBytes());
			oss.close();
			dis = hc.openDataInputStream();
			byte retData[] = null;
			ByteArrayOutputStream dos = new ByteArrayOutputStream();
			int len = (int) hc.getLength();
			AppState.getInstance().bytesReceived += hc.getLength();
			// A zero length stores null without reading.
			if (len != 0) {
				retData = new byte[len > 0 ? len : 1024]; // -1: no content length, read to the end
				int result = 0;
				while ((result = dis.read(retData, 0, retData.length)) != -1) {
					dos.write(retData, 0, result);
				}
				dos.flush();
				byte retArray[];
				retArray = dos.toByteArray();

				// Data is kept when no length was announced, or when the bytes read match it
				// exactly.
				if (len < 0 || retArray.length == len) {
					imgbytefrmPage = retArray;

				} else {
					imgbytefrmPage = null;
				}

			} else {
				imgbytefrmPage = null;
			}
			dos.close();
			dis.close();
			hc.close();
		} catch (Exception e) {
			imgbytefrmPage = null;
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			MemoryMonitor.getInstance().trimCaches();
			imgbytefrmPage = null;
			e.printStackTrace();
		}
		// The canvas is repainted on every path, failures included.
		ChatController.getInstance().repaintCanvas();
	}


	/**
	 * Returns an empty Vector when either width is not positive. A string that fits and has no
	 * newlines becomes one line. Otherwise each newline-separated segment is added whole or
	 * wrapped by the other wrap. The first line may use totalSpace and every later line uses
	 * indentSpace. Example: "ab\ncd" at ample width gives "ab" and "cd".
	 */
	public static Vector wrap(final String str, final Font font, int totalSpace, final int indentSpace) {
		Vector v = null;
		if ((totalSpace <= 0) || (indentSpace <= 0)) {
			return new Vector();
		}

		boolean containsNewlines = str.indexOf('\n') != -1;
		int sw = 0;
		final int strw;
		if ((strw = font.stringWidth(str)) <= totalSpace && !containsNewlines) { // fits on a single line
			v = new Vector();
			v.addElement(str);
		} else { // doesn't fit on a single line or contains line breaks
			v = new Vector();
			if (!containsNewlines) {
				wrap(str, font, strw, totalSpace, indentSpace, v);
			} else {
				final char[] strarr = str.toCharArray();
				int start = 0;
				String s = "";
				char c = ' ';
				for (int i = 0; i < strarr.length; i++) {
					c = strarr[i];
					if (c == '\n' || i == strarr.length - 1) {
						if (i == strarr.length - 1)
							s = new String(strarr, start, i + 1 - start);
						else
							s = new String(strarr, start, i - start);
						if ((sw = font.stringWidth(s)) <= totalSpace) {
							v.addElement(s);
						} else {
							wrap(s, font, sw, totalSpace, indentSpace, v);
						}
						start = i + 1;
						// following lines use the indent width
						totalSpace = indentSpace;
					}
				}
				// A string ending in '\n' gets an extra empty line.
				if (c == '\n') {
					v.addElement("");
				}
			}
		}
		return v;
	}

	/**
	 * Sums character widths. Once the running width reaches totalSpace, it breaks at the last
	 * space or tab seen, dropping that space and keeping only the width after it. The limit then
	 * becomes indentSpace.
	 */
	public static void wrap(String str, Font font, int sw, int totalSpace, int indentSpace, Vector v) {
		char[] strarr = str.toCharArray();
		int start = 0, lastSpacePos = -1, lastSpaceWidth = 0;
		int i, k = 0, totalCharWidth = 0;
		for (i = 0; i < strarr.length; i++) {
			char c = strarr[i];
			// Update the total character width
			totalCharWidth += font.charWidth(c);
			if (c == '\n') {
				v.addElement(new String(strarr, start, (i - start)));
				// Reset last space variable
				lastSpacePos = -1;
				start = i + 1;
				// Reset widths
				k = totalCharWidth = 0;
				totalSpace = indentSpace;
				i = start;
			} else if (totalCharWidth >= totalSpace && i > 0) {
				// do wrap
				if (lastSpacePos == -1) {
					// With no space on the line, the line ends before the character preceding the
					// overflowing one, the next line starts at that preceding character, and the
					// loop's increment revisits the overflowing character with the width reset.
					i--;
					k = i;
					String subStr = new String(strarr, start, k - start);
					if (!subStr.equals("")) {
						v.addElement(subStr);
					}
					start = k;
					totalCharWidth = 0;
				} else {
					k = lastSpacePos;
					totalCharWidth = totalCharWidth - lastSpaceWidth;
					v.addElement(new String(strarr, start, k - start));
					start = k + 1;
					lastSpacePos = -1;
				}
				totalSpace = indentSpace;
			} else { // no wrap
				if (c == ' ' || c == '\t') {
					lastSpacePos = i;
					lastSpaceWidth = totalCharWidth;
				}
			}

		}
		// The rest of the text is always appended, even when empty.
		v.addElement(new String(strarr, start, strarr.length - start));

	}

	/**
	 * Replaces non-overlapping matches from left to right and returns s unchanged when str is
	 * absent. Example: replace("aaa", "aa", "b") gives "ba".
	 */
	public static String replace(String s, String str, String with) {
		int loc = 0;
		// check exists
		loc = s.indexOf(str);
		// if str is found
		if (loc != -1) {
			StringBuffer sBuf = new StringBuffer();
			int strLen = str.length();

			int startLoc = 0;
			// continue until you have no more matches
			do {
				// copy the part before the match
				sBuf.append(s.substring(startLoc, loc));

				// append the replacement
				sBuf.append(with);

				// continue searching after the match
				startLoc = loc + strLen;

				// search the next occurance of str in s
				loc = s.indexOf(str, startLoc);

			} while (loc != -1);

			// append the rest after the last match
			sBuf.append(s.substring(startLoc));

			// set your return value
			s = sBuf.toString();

		}
		return s;
	}


	public static byte[] getImagefrmUrl(String imgurl, int ht, int wdt) {

		imgurl = imgurl.trim();
		QueryBuilder qb = new QueryBuilder();
		qb.addParam("URL", imgurl);
		// Heights above 128 shrink both sides by 40% with integer division, then 10 is taken off
		// each. Example: 200x150 is sent as height 110, width 80.
		if (ht > 128) {
			ht = ht - ((ht * 40) / 100);
			wdt = wdt - ((wdt * 40) / 100);
		}
		qb.addIntParam("height", ht - 10);
		qb.addIntParam("width", wdt - 10);
		httpPostImage("http://m.imageservice.example:80/YSPImageManager/ImageManagerServlet", qb.query);
		ChatController.getInstance().repaintCanvas();
		return imgbytefrmPage;
	}


	/**
	 * Nearest-neighbour scaling. For each destination pixel, a 1x1 clip is set and the whole
	 * source is drawn offset so source pixel (x*sourceWidth/destWidth, y*sourceHeight/destHeight)
	 * lands there. Example: destination x 10 from source width 200 to 100 gives dx -10, so source
	 * pixel 20 shows at 10. Costs destWidth*destHeight draws.
	 */
	public static Image resize(byte[] bufIn, int destWidth, int destHeight) {
		Image image = Image.createImage(bufIn, 0, bufIn.length);
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();

		Image imageOut = Image.createImage(destWidth, destHeight);
		Graphics g = imageOut.getGraphics();

		for (int y = 0; y < destHeight; y++) {
			for (int x = 0; x < destWidth; x++) {
				g.setClip(x, y, 1, 1);
				int dx = x - (x * sourceWidth / destWidth);
				int dy = y - (y * sourceHeight / destHeight);
				g.drawImage(image, dx, dy, Graphics.LEFT | Graphics.TOP);
			}
		}

		// Returns an immutable copy of the mutable drawing buffer.
		Image immutableImage = Image.createImage(imageOut);
		return immutableImage;
	}

	/**
	 * Chat text uses chatFontSize and other text uses fontSize. "small" gives the plain small font
	 * for chat and the bold small font otherwise. "medium" and "large" give bold fonts. Any other
	 * value falls back to the plain small font.
	 */
	public static Font getFontSizeStyle(boolean forChat) {
		Font retVal = GameScreen.smallFont;
		String size = AppState.getInstance().chatFontSize;
		if (!forChat) {
			size = AppState.getInstance().fontSize;
		}
		if (size.equals("small")) {
			retVal = GameScreen.smallFont;
			if (!forChat) {
				retVal = GameScreen.smallBoldFont;
			}
		} else if (size.equals("medium")) {
			retVal = GameScreen.mediumBoldFont;
		} else if (size.equals("large")) {
			retVal = GameScreen.largeBoldFont;
		}
		return retVal;

	}

	/**
	 * Does nothing but clear the photo unless a captured photo exists. A null recipient shows a
	 * retry alert instead of sending. A failed send is only printed.
	 */
	public static void sendImagetoSender(String sendTo, String imgorvideo) {

		ChatController controller = ChatController.getInstance();
		if (controller.capturedPhoto != null) {

			controller.canvas.showProgress("Sending image");

			String filename = createfileName(imgorvideo);
			if (sendTo != null) {
				try {

					AppState.getInstance().sendFile(sendTo, filename, controller.capturedPhoto.length,
							controller.capturedPhoto);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				controller.pushDialog("ALERT", "", "Please Try again", "");
			}

		}
		// The captured photo is cleared on every path, so a failed send is not retried with it.
		controller.capturedPhoto = null;

	}

	/**
	 * Joins "YBJava", the alias with '.' replaced by '0', unpadded month (1-based), day, hour,
	 * minute and second, and the suffix. Example: alias "a.b" at 07-03 09:05:07 with ".jpg" gives
	 * "YBJavaa0b73957.jpg".
	 */
	public static String createfileName(String imgorvideo) {
		String nickname = AppState.getInstance().alias.replace('.', '0');
		String filename = "YBJava" + nickname;
		String timePart = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
		filename = filename + timePart;
		timePart = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		filename = filename + timePart;
		timePart = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		filename = filename + timePart;
		timePart = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
		filename = filename + timePart;
		timePart = String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
		filename = filename + timePart;
		filename = filename + imgorvideo;
		return filename;
	}

	/**
	 * Height must be at least 2, because each channel step divides by height-1 so the last row
	 * reaches colorB. Steps are kept in 8-bit fixed point. Direction 0 draws one horizontal line
	 * per row. Any other direction draws round rectangles whose height shrinks by 2 per row.
	 */
	public static void drawGradient(int x, int y, int width, int height, int colorA, int colorB, int direction,
			Graphics g) {
		int a1 = colorA >>> 24;
		int r1 = (colorA >>> 16) & 0xFF;
		int g1 = (colorA >>> 8) & 0xFF;
		int b1 = colorA & 0xFF;

		int a2 = colorB >>> 24;
		int r2 = (colorB >>> 16) & 0xFF;
		int g2 = (colorB >>> 8) & 0xFF;
		int b2 = colorB & 0xFF;

		// per-line steps in 8-bit fixed point
		int da = ((a2 - a1) << 8) / (height - 1);
		int dr = ((r2 - r1) << 8) / (height - 1);
		int dg = ((g2 - g1) << 8) / (height - 1);
		int db = ((b2 - b1) << 8) / (height - 1);
		a1 <<= 8;
		r1 <<= 8;
		g1 <<= 8;
		b1 <<= 8;

		int c;
		int a;
		int r;
		int gr;
		int b;

		c = colorA;

		for (int i = 0; i < height; i++) {

			g.setColor(c);
			if (direction == 0) {
				g.drawLine(x, y + i, x + width, y + i);
			} else {
				g.drawRoundRect(x, y + i, width, height - i * 2, 15, 15);
			}

			// Repacks the fixed-point channels. Alpha is shifted up by 16 and red by 8, green
			// already sits in bits 8-15, and blue is shifted down by 8. Example: alpha 0x80 held
			// as 0x8000 becomes 0x80000000. The first row always uses colorA exactly.
			a1 += da;
			a = (a1 << 16) & 0xFF000000;
			r1 += dr;
			r = (r1 << 8) & 0x00FF0000;
			g1 += dg;
			gr = g1 & 0x0000FF00;
			b1 += db;
			b = b1 >>> 8;
			c = a | r | gr | b;

		}
	}

	/**
	 * percent is in thousandths, from 0 to 1000, blended linearly per channel with truncation.
	 * Example: 0x00000000 to 0x000000FF at 500 gives 0x0000007F.
	 */
	public final static int getGradientColor(int startColor, int endColor, int percent) {
		int a1 = startColor >>> 24;
		int r1 = (startColor >>> 16) & 0xFF;
		int g1 = (startColor >>> 8) & 0xFF;
		int b1 = startColor & 0xFF;

		int a2 = endColor >>> 24;
		int r2 = (endColor >>> 16) & 0xFF;
		int g2 = (endColor >>> 8) & 0xFF;
		int b2 = endColor & 0xFF;

		int a = a1 + (((a2 - a1) * percent / 1000));
		int r = r1 + (((r2 - r1) * percent / 1000));
		int g = g1 + (((g2 - g1) * percent / 1000));
		int b = b1 + (((b2 - b1) * percent / 1000));

		// Combine the component values
		a <<= 24;
		r <<= 16;
		g <<= 8;
		return a | r | g | b;
	}

}
