import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A proportional bitmap font. The metrics entry holds CR LF lines of decimal text: the glyph
 * height, the first character code, the character count, then each character's width; the glyphs
 * stand side by side in one row of the image, in that order. '|' breaks lines in drawText.
 */
public final class BitmapFont {
	private Image glyphs;
	private int height;
	private int firstChar;
	private int[] widths;
	private int[] offsets;

	public BitmapFont(String metrics, Image glyphs) {
		this.glyphs = glyphs;
		byte[] data = GameResources.loadEntryBytes(metrics);
		// A file of n bytes holds at most n lines, so this array is big enough.
		int[] values = new int[data.length];
		int count = 0;
		for (int pos = 0; pos < data.length; ) {
			String line = GameResources.readStringAt(data, pos);
			values[count++] = Integer.parseInt(line);
			// The 2 skips the CR LF after each number.
			pos += line.length() + 2;
		}
		height = values[0];
		firstChar = values[1];
		// values[2] is the character count, and the widths follow from values[3].
		widths = new int[values[2]];
		offsets = new int[values[2]];
		for (int i = 0, x = 0; i < widths.length; ++i) {
			widths[i] = values[3 + i];
			// Offsets are running sums of the widths. For example, widths 3, 5, 4 give offsets 0,
			// 3, 8.
			offsets[i] = x;
			x += widths[i];
		}
	}

	public final int getHeight() {
		return height;
	}

	public final int lineHeight() {
		return height + 2;
	}

	private int charWidth(char c) {
		int i = c - firstChar;
		// Characters outside the table are measured with the first glyph's width.
		return i >= 0 && i < widths.length ? widths[i] : widths[0];
	}

	public final int substringWidth(String s, int start, int len) {
		int width = 0;
		for (int i = start; i < start + len; ++i) {
			width += charWidth(s.charAt(i));
		}
		return width;
	}

	public final int stringWidth(String s) {
		return substringWidth(s, 0, s.length());
	}

	/** Draws s with its top left corner at (x, y), inside the current clip. */
	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		for (int i = 0; i < s.length(); ++i) {
			int c = s.charAt(i) - firstChar;
			// Characters outside the table, and the first one, draw nothing but still move x by
			// their width.
			if (c > 0 && c < widths.length) {
				// clipRect intersects with the current clip, so only this glyph's cell of the
				// strip shows. The saved clip is put back before the next character.
				g.clipRect(x, y, widths[c], height);
				// 20 is Graphics.TOP | Graphics.LEFT. Shifting the strip left by the offset puts
				// this glyph at x.
				g.drawImage(glyphs, x - offsets[c], y, 20);
				g.setClip(clipX, clipY, clipW, clipH);
			}
			x += charWidth(s.charAt(i));
		}
	}

	/**
	 * Draws the '|' separated lines from y down, skipping those wholly outside top..bottom, and
	 * returns the y below the last line.
	 */
	public final int drawText(Graphics g, String text, int x, int y, int a, int top, int bottom) {
		int start = 0;
		// Using <= gives an empty string one line, and a trailing '|' an empty last line.
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end == -1) {
				end = text.length();
			}
			if (y + height > top && y < bottom) {
				drawString(g, text.substring(start, end), x, y, 0);
			}
			y += lineHeight();
			start = end + 1;
		}
		return y;
	}

	/** Draws the text in a box centred above (x, y), kept inside the 120 pixel play field. */
	public final void drawBubble(Graphics g, String text, int x, int y, int a, int b, int maxWidth) {
		int lines = 0;
		int width = 0;
		for (int start = 0; start < text.length(); ++lines) {
			int end = text.indexOf('|', start);
			if (end == -1) {
				end = text.length();
			}
			if (substringWidth(text, start, end - start) > width) {
				width = substringWidth(text, start, end - start);
			}
			start = end + 1;
		}
		// The box has 3 pixels of padding on each side. For example, width 40 at x = 60 gives left
		// 37 and a box 46 wide.
		int left = x - (width >> 1) - 3;
		int top = y - lines * lineHeight() - 2;
		if (left < 0) {
			left = 0;
		} else if (left + width + 6 > 120) {
			// 114 is 120 - 6, so the box's right edge sits on the field's edge at 120.
			left = 114 - width;
		}
		g.setColor(2236962);
		g.fillRect(left, top, width + 6, lines * lineHeight() + 2);
		g.setColor(13421772);
		g.drawRect(left, top, width + 6, lines * lineHeight() + 2);
		drawText(g, text, left + 3, top + 2, 0, top, y + 2);
	}
}
