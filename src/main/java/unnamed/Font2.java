package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font over the single sequence of a font bank: glyph i is the char
 * ImageBank.stringKey.charAt(i). Chars not in the font are skipped.
 */
public final class Font2 {
	private String chars;
	private AnimatedImage glyphs;
	private int[] box = new int[4];

	public Font2(String name) {
		ImageBank bank = new ImageBank("/" + name + ".is", false, true);
		chars = ImageBank.stringKey;
		glyphs = bank.getSequence(name);
	}

	/** A copy sharing the glyphs of font. */
	public Font2(Font2 font) {
		chars = font.chars;
		glyphs = font.glyphs;
	}

	public final short getHeight() {
		return glyphs.frameHeight(0);
	}

	public final short stringWidth(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			int glyph = chars.indexOf(s.charAt(i));
			if (glyph >= 0)
				width += glyphs.frameWidth(glyph);
		}
		return (short) width;
	}

	/** Draws s from (x, y), clipped to clip and the current Metrics.viewport. */
	public final void drawString(Graphics g, String s, int x, int y, Rect clip) {
		Rect view = Metrics.viewport;
		box[0] = Math.max(clip.x, view.x);
		box[1] = Math.max(clip.y, view.y);
		box[2] = Math.min(clip.x + clip.width, view.x + view.width) - box[0];
		box[3] = Math.min(clip.y + clip.height, view.y + view.height) - box[1];
		if (box[2] <= 0 || box[3] <= 0)
			return;
		for (int i = 0; i < s.length(); i++) {
			int glyph = chars.indexOf(s.charAt(i));
			if (glyph >= 0 && glyphs.frameWidth(glyph) > 0) {
				glyphs.draw(g, glyph, x, y, box);
				x += glyphs.frameWidth(glyph);
			}
		}
	}
}
