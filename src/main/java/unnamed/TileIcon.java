/*
 * Draws framed animation frames and a shared corner icon. drawFocus paints a black shadow offset
 * by two pixels, the frame one pixel in, and a white outline. It records in
 * AnimatedImage.clipChanged whether it left a custom clip, so the next unclipped call resets it
 * first. paint copies the viewport into ImageButton.clipRect and draws the selected icons entry at
 * the top right when PoolGame2.playerCount is 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileIcon extends ImageButton {

	/**
	 * Any entry may stay null, and paint then draws nothing for it.
	 */
	public static Image[] icons = new Image[7];
	public static int iconIndex = 0;

	public TileIcon(AnimatedImage set, int index) {
		super(set, index);
		this.bounds.width += 3;
		this.bounds.height += 3;
	}

	public static void drawFocus(Graphics g, AnimatedImage set, int index,
			int x, int y, int[] clip) {
		if (clip == null) {
			if (AnimatedImage.clipChanged) {
				// A clip from the origin at twice the screen size undoes a clip left by an earlier
				// clipped draw.
				g.setClip(0, 0, Metrics.screenWidth << 1, Metrics.screenHeight
						<< 1);
				AnimatedImage.clipChanged = false;
			}
			g.setColor(0);
			g.fillRect(x + 2, y + 2, set.frameWidth(index) + 2,
					set.frameHeight(index) + 2);
			set.draw(g, index, x + 1, y + 1);
			if (AnimatedImage.clipChanged) {
				g.setClip(0, 0, Metrics.screenWidth << 1, Metrics.screenHeight
						<< 1);
				AnimatedImage.clipChanged = false;
			}
		} else {
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			AnimatedImage.clipChanged = true;
			g.setColor(0);
			g.fillRect(x + 2, y + 2, set.frameWidth(index) + 2,
					set.frameHeight(index) + 2);
			set.draw(g, index, x + 1, y + 1, clip);
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			AnimatedImage.clipChanged = true;
		}
		g.setColor(0xff << 16 | 0xff << 8 | 0xff);
		g.drawRect(x, y, set.frameWidth(index) + 1, set.frameHeight(index) + 1);
	}

	public final void paint(Graphics g) {
		ImageButton.clipRect[0] = Metrics.viewport.x;
		ImageButton.clipRect[1] = Metrics.viewport.y;
		ImageButton.clipRect[2] = Metrics.viewport.width;
		ImageButton.clipRect[3] = Metrics.viewport.height;
		if (PoolGame2.playerCount == 1 && icons[iconIndex] != null) {
			g.drawImage(icons[iconIndex], Metrics.screenWidth, 30,
					Graphics.TOP | Graphics.RIGHT);
		}
	}
}
