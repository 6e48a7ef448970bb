package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileIcon extends ImageButton {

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
			if (AnimatedImage.clipped) {
				g.setClip(0, 0, AppCanvas.tileWidth << 1, AppCanvas.tileHeight
						<< 1);
				AnimatedImage.clipped = false;
			}
			g.setColor(0);
			g.fillRect(x + 2, y + 2, set.getWidth(index) + 2,
					set.getHeight(index) + 2);
			set.paint(g, index, x + 1, y + 1);
			if (AnimatedImage.clipped) {
				g.setClip(0, 0, AppCanvas.tileWidth << 1, AppCanvas.tileHeight
						<< 1);
				AnimatedImage.clipped = false;
			}
		} else {
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			AnimatedImage.clipped = true;
			g.setColor(0);
			g.fillRect(x + 2, y + 2, set.getWidth(index) + 2,
					set.getHeight(index) + 2);
			set.paint(g, index, x + 1, y + 1, clip);
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			AnimatedImage.clipped = true;
		}
		g.setColor(0xff << 16 | 0xff << 8 | 0xff);
		g.drawRect(x, y, set.getWidth(index) + 1, set.getHeight(index) + 1);
	}

	public final void paint(Graphics g) {
		ImageButton.focusBounds[0] = AppCanvas.viewport.x;
		ImageButton.focusBounds[1] = AppCanvas.viewport.y;
		ImageButton.focusBounds[2] = AppCanvas.viewport.width;
		ImageButton.focusBounds[3] = AppCanvas.viewport.height;
		if (PoolGame2.playerCount == 1 && icons[iconIndex] != null) {
			g.drawImage(icons[iconIndex], AppCanvas.tileWidth, 30,
					Graphics.TOP | Graphics.RIGHT);
		}
	}
}
