package unnamed;

import javax.microedition.lcdui.Graphics;

/** Colour and plain drawing helpers. */
public final class Palette {

	/** Blends c0 into c1 per channel; t is 16.16, clamped to 0 (c0) .. 1.0 (c1). */
	public static int blend(int t, int c0, int c1) {
		t = t < 0 ? 0 : (t > 65536 ? 65536 : t);
		int color = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int a = c0 >> shift & 0xff;
			int b = c1 >> shift & 0xff;
			color |= a + (int) ((long) (b - a) * t >> 16) << shift;
		}
		return color;
	}

	public static void setColor(Graphics g, int color) {
		g.setColor(color);
	}

	public static void drawDot(Graphics g, int x, int y) {
		g.fillRect(x - 1, y - 1, 3, 3);
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/** Fills the band behind a message box. */
	public static void fillBackground(Graphics g, int style, int x, int y, int w, int h) {
		g.setColor(0);
		g.fillRect(x, y, w, h);
	}
}
