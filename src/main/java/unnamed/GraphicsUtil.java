/*
 * Static drawing helpers for MIDP images: vertical colour gradients, a flat translucent fill,
 * nearest-pixel scaling, a shaded image made of nested rectangles, and wrapping text into lines
 * that fit a width. Colour ramps come from interpolateColors, which createShadedImage and
 * fillGradientRect share; createGradientImage repeats the same 8.8 fixed-point stepping inline.
 * wrapText splits text on newlines and passes each piece that is too wide to wrapLine, which
 * breaks lines at spaces or tabs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Builds an image whose rows ramp from startColor to endColor, stepping each ARGB channel in
     * 8.8 fixed point. For height 3 with red going from 0 to 255, rInc is (255<<8)/2 = 32640, so
     * row 1 gets red 32640>>8 = 127. height must be at least 2, or the division by height - 1
     * throws ArithmeticException.
     */
    public static Image createGradientImage(int width, int height, int startColor, int endColor, int steps) {
        int heights = height;
        int row = 0;
        Image img = Image.createImage(width, height);
        int[] colors = new int[heights];
        Graphics buffer = img.getGraphics();
        int a1 = startColor >>> 24;
        int r1 = startColor >>> 16 & 255;
        int g1 = startColor >>> 8 & 255;
        int b1 = startColor & 255;
        int a2 = endColor >>> 24;
        int r2 = endColor >>> 16 & 255;
        int g2 = endColor >>> 8 & 255;
        int b2 = endColor & 255;
        int aInc = ((a2 - a1) << 8) / (heights - 1);
        int rInc = ((r2 - r1) << 8) / (heights - 1);
        int gInc = ((g2 - g1) << 8) / (heights - 1);
        int bInc = ((b2 - b1) << 8) / (heights - 1);
        int a = a1 << 8;
        int r = r1 << 8;
        int g = g1 << 8;
        int b = b1 << 8;
        colors[0] = startColor;
        for (int i = 1; i < heights; i++) {
            a += aInc;
            r += rInc;
            g += gInc;
            b += bInc;
            // Each 8.8 value is shifted back into its byte: alpha into bits 24-31, red into 16-23,
            // green into 8-15 and blue into 0-7.
            colors[i] = (a << 16) & 0xFF000000
                    | (r << 8) & 0xFF0000
                    | (g) & 0xFF00
                    | (b >>> 8);
        }
        int length = colors.length;
        buffer.setColor(startColor);
        for (int y = 0; y < length; y++) {
            // the gradient starts five rows down and stops changing after row 99
            if (y >= 5 && y < 100) {
                buffer.setColor(colors[y - 5]);
            }
            buffer.drawLine(0, row, 0 + width, row);
            row++;
        }
        return img;
    }

    /**
     * Returns a width x height image filled with argb, with its alpha kept by createRGBImage. When
     * the alpha byte is zero the pixel array stays all 0, which is fully transparent.
     */
    public static Image createTranslucentImage(int width, int height, int argb) {
        int rgbData = argb & 0x00FFFFFF;
        int[] rgb = new int[width * height];
        int[] alpha = new int[width * height];
        if ((argb & 0xFF000000) != 0) {
            for (int i = alpha.length; --i >= 0; ) {
                alpha[i] = rgbData;
            }
            for (int i = 0; i < width * height; i++) {
                rgb[i] = argb;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Scales by nearest pixel. For each target pixel the clip is set to that one pixel and the
     * whole source is drawn shifted, so that source pixel (dx, dy) lands on (x, y). Scaling a
     * width of 100 down to 50, x = 10 gives dx = 20, so the source is drawn at x = -10.
     */
    public static Image scaleImage(Image source, int width, int height) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        Image scaled = Image.createImage(width, height);
        Graphics g = scaled.getGraphics();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                g.setClip(x, y, 1, 1);
                int dx = x * sourceWidth / width;
                int dy = y * sourceHeight / height;
                g.drawImage(source, x - dx, y - dy, Graphics.LEFT | Graphics.TOP);
            }
        }
        System.gc();
        return scaled;
    }

    /**
     * Paints radius nested rectangles, ramping from topLeftColor on the outermost to
     * bottomRightColor inward. Each step shrinks the width by 4 and the height by 2. The offset is
     * computed after each fill, so the first two rectangles both start at (0, 0). For a 30 x 28
     * image, radius is 13 and x grows toward 15 * 12 / 13 = 13.
     */
    public static Image createShadedImage(int width, int height, int topLeftColor, int bottomRightColor) {
        Image img = Image.createImage(width, height);
        int radius = (Math.min(width, height) >> 1) - 1;
        int color = 0;
        int w = width;
        int h = height;
        int x = 0;
        int y = 0;
        int x_incr = w >> 1;
        int y_incr = h >> 1;
        int[] colors = interpolateColors(topLeftColor, bottomRightColor, radius);
        Graphics g = img.getGraphics();
        g.setColor(bottomRightColor);
        for (int r = 0; r < radius; r++) {
            color = colors[r];
            g.setColor(color);
            g.fillRect(x, y, w, h);
            x = 0 + (x_incr * r) / radius;
            y = 0 + (y_incr * r) / radius;
            w -= 4;
            h -= 2;
        }
        return img;
    }

    /**
     * Fills height rows with a ramp from colorTop to colorBottom. Each row's fillRect runs to the
     * bottom and the next row paints over everything below its first line, so row i ends up in
     * colors[i]. height must be at least 2 for interpolateColors.
     */
    public static void fillGradientRect(int startX, int startY, int width, int height, int colorTop, int colorBottom, int tileSize, Graphics g) {
        int repeat = height;
        int row = 0;
        int color = 0;
        int[] colors = interpolateColors(colorTop, colorBottom, repeat);
        for (; row < repeat; row++) {
            color = colors[row];
            g.setColor(color);
            g.fillRect(startX, startY + row, width, height - row);
        }
    }

    /**
     * Returns lines of text that fit: the first line may be maxWidth wide and later lines
     * nextLineWidth. Text with no newline that fits comes back as one line. Otherwise each
     * newline-separated piece is kept whole if it fits, or passed to wrapLine if it does not. A
     * non-positive width gives an empty Vector.
     */
    public static Vector wrapText(String text, Font font, int maxWidth, int nextLineWidth) {
        if (maxWidth <= 0 || nextLineWidth <= 0) return new Vector();
        Vector lines = null;
        boolean fits = false;
        // 10 is the newline character.
        boolean breaks = text.indexOf(10) != -1;
        if (font.stringWidth(text) <= maxWidth && !breaks) {
            fits = true;
        }
        if (fits) {
            lines = new Vector();
            lines.addElement(text);
            return lines;
        }
        lines = new Vector();
        if (!breaks) {
            wrapLine(text, font, maxWidth, nextLineWidth, lines);
        } else {
            char[] chars = text.toCharArray();
            int lastIndex = 0;
            char c = 32;
            for (int i = 0; i < chars.length; i++) {
                c = chars[i];
                // The last character closes the final piece and is included in it.
                if (c == '\n' || i == chars.length - 1) {
                    String token = null;
                    if (i == chars.length - 1) {
                        token = new String(chars, lastIndex, i + 1 - lastIndex);
                    } else {
                        token = new String(chars, lastIndex, i - lastIndex);
                    }
                    int tokenWidth = font.stringWidth(token);
                    if (tokenWidth <= maxWidth) {
                        lines.addElement(token);
                    } else {
                        wrapLine(token, font, maxWidth, nextLineWidth, lines);
                    }
                    lastIndex = i + 1;
                    // Only the first piece is measured against the original maxWidth.
                    maxWidth = nextLineWidth;
                }
            }
            // A text ending in a newline gets a trailing empty line.
            if (c == '\n') {
                lines.addElement("");
            }
        }
        return lines;
    }

    /**
     * Appends the wrapped lines of text to into. Character widths are summed; once the sum reaches
     * maxWidth, the line breaks at the last space or tab, which is dropped, or, if there is none,
     * just before the current character. Later lines use nextLineWidth, and whatever remains after
     * the loop is always appended.
     */
    private static void wrapLine(String text, Font font, int maxWidth, int nextLineWidth, Vector into) {
        char[] chars = text.toCharArray();
        int lastIndex = 0;
        int lastBreakIndex = -1;
        int lastSpace = 0;
        int charWidth = 0;
        int currentWidth = 0;
        int i = 0;
        for (; i < chars.length; i++) {
            char ch = chars[i];
            charWidth = font.charWidth(ch);
            currentWidth += charWidth;
            if (ch == '\n') {
                into.addElement(new String(chars, lastIndex, i - lastIndex));
                lastBreakIndex = -1;
                lastIndex = i + 1;
                currentWidth = 0;
                maxWidth = nextLineWidth;
                i = lastIndex;
            } else if (currentWidth >= maxWidth && i > 0) {
                String token = null;
                if (lastBreakIndex == -1) {
                    // Step back so the character that overflowed starts the next line; the loop's
                    // i++ visits it again.
                    i--;
                    token = new String(chars, lastIndex, i - lastIndex);
                    if (!token.equals("")) {
                        into.addElement(token);
                    }
                    lastIndex = i;
                    currentWidth = 0;
                } else {
                    // Only the width of the characters after the space is kept, since they carry
                    // over to the new line.
                    currentWidth -= lastSpace;
                    token = new String(chars, lastIndex, lastBreakIndex - lastIndex);
                    into.addElement(token);
                    lastIndex = lastBreakIndex + 1;
                    lastBreakIndex = -1;
                }
                maxWidth = nextLineWidth;
            } else if (ch == ' ' || ch == '\t') {
                lastBreakIndex = i;
                lastSpace = currentWidth;
            }
        }
        into.addElement(new String(chars, lastIndex, chars.length - lastIndex));
    }

    /**
     * Returns increments colours from topLeftColor to bottomRightColor, stepping each ARGB channel
     * in 8.8 fixed point, with entry 0 exactly topLeftColor. Integer division can leave the last
     * entry short: red from 0 to 100 over 4 entries steps by 25600/3 = 8533 and ends at 25599>>8 =
     * 99. increments must be at least 2, since 1 divides by zero.
     */
    public static int[] interpolateColors(int topLeftColor, int bottomRightColor, int increments) {
        int a1 = topLeftColor >>> 24;
        int r1 = topLeftColor >>> 16 & 255;
        int g1 = topLeftColor >>> 8 & 255;
        int b1 = topLeftColor & 255;
        int a2 = bottomRightColor >>> 24;
        int r2 = bottomRightColor >>> 16 & 255;
        int g2 = bottomRightColor >>> 8 & 255;
        int b2 = bottomRightColor & 255;
        int a = a1 << 8;
        int r = r1 << 8;
        int g = g1 << 8;
        int b = b1 << 8;
        int aInc = ((a2 - a1) << 8) / (increments - 1);
        int rInc = ((r2 - r1) << 8) / (increments - 1);
        int gInc = ((g2 - g1) << 8) / (increments - 1);
        int bInc = ((b2 - b1) << 8) / (increments - 1);
        int[] colors = new int[increments];
        colors[0] = topLeftColor;
        for (int i = 1; i < increments; i++) {
            a += aInc;
            r += rInc;
            g += gInc;
            b += bInc;
            colors[i] = (a << 16) & 0xFF000000
                    | (r << 8) & 0xFF0000
                    | (g) & 0xFF00
                    | (b >>> 8);
        }
        return colors;
    }
}
