/*
 * Label keeps its bounds sized to its text. Both constructors and setText call measure, and paint
 * draws the text from the bounds' corner, clipped to those bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A line of text in a Font2; a fixed width > 0 replaces the measured one. */
public final class Label extends Widget {
	public Font2 font;
	public String text;
	private int fixedWidth;

	public Label(Font2 font, String text) {
		this(font, text, 0);
	}

	public Label(Font2 font, String text, int fixedWidth) {
		this.font = font;
		this.text = text;
		this.fixedWidth = fixedWidth;
		measure();
	}

	public final void setText(String text) {
		this.text = text;
		measure();
	}

	public final void measure() {
		// Any fixedWidth of 0 or below falls back to the font's measured width, which counts only
		// chars the font has.
		bounds.width = (short) (fixedWidth > 0 ? fixedWidth : font.stringWidth(text));
		bounds.height = font.getHeight();
	}

	public final void paint(Graphics g) {
		font.drawString(g, text, bounds.x, bounds.y, bounds);
	}
}
