package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame sequence of an ImageBank: 8 shorts per frame [x, y, w, h, px, py, -, -]
 * over the bank's PNGs, which are loaded when first drawn.
 */
public final class AnimatedImage {
	/** Set when a draw narrowed the clip; the next unclipped draw resets it. */
	public static boolean clipChanged = false;

	public int frameCount;
	public short[] frameData;
	/** Image of each frame; null when the bank has a single image. */
	public byte[] imageIndexes;
	public Image[] images;
	/** PNG names without the leading "/", shared by all sequences of a bank. */
	public Vector paths;

	public final void addPath(String path) {
		if (!paths.contains(path))
			paths.addElement(path);
	}

	public final int indexOfPath(String path) {
		return paths.indexOf(path);
	}

	public final void setFrame(int frame, short x, short y, short w, short h, short px, short py) {
		int i = frame * 8;
		frameData[i] = x;
		frameData[i + 1] = y;
		frameData[i + 2] = w;
		frameData[i + 3] = h;
		frameData[i + 4] = px;
		frameData[i + 5] = py;
	}

	public final short frameWidth(int frame) {
		return frameData[frame * 8 + 2];
	}

	public final short frameHeight(int frame) {
		return frameData[frame * 8 + 3];
	}

	public final void draw(Graphics g, int frame, int x, int y) {
		if (clipChanged) {
			g.setClip(0, 0, Metrics.screenWidth << 1, Metrics.screenHeight << 1);
			clipChanged = false;
		}
		blit(g, frame, x, y);
	}

	public final void draw(Graphics g, int frame, int x, int y, int[] clip) {
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		clipChanged = true;
		blit(g, frame, x, y);
	}

	private Image image(int frame) {
		int k = imageIndexes != null ? imageIndexes[frame] : 0;
		if (images[k] == null)
			images[k] = ImageBank.loadImage("/" + paths.elementAt(k));
		return images[k];
	}

	private void blit(Graphics g, int frame, int x, int y) {
		int i = frame * 8;
		g.drawRegion(image(frame), frameData[i], frameData[i + 1], frameData[i + 2], frameData[i + 3], 0,
				x + frameData[i + 4], y + frameData[i + 5], Graphics.TOP | Graphics.LEFT);
	}

	/** Copies frame srcFrame of src into frame slot of this mutable image. */
	public final void drawFrame(AnimatedImage src, int srcFrame, int slot) {
		Graphics g = images[0].getGraphics();
		int i = slot * 8;
		g.setClip(frameData[i], frameData[i + 1], frameData[i + 2], frameData[i + 3]);
		src.blit(g, srcFrame, frameData[i], frameData[i + 1]);
	}

	private static AnimatedImage single(Image image, int frames) {
		AnimatedImage seq = new AnimatedImage();
		seq.frameCount = frames;
		seq.frameData = new short[frames * 8];
		seq.images = new Image[] { image };
		seq.paths = new Vector();
		return seq;
	}

	/** A blank mutable image of n frames side by side. */
	public static AnimatedImage create(int w, int h, int n) {
		AnimatedImage seq = single(Image.createImage(w, h), n);
		for (int i = 0; i < n; i++)
			seq.setFrame(i, (short) (i * w / n), (short) 0, (short) (w / n), (short) h, (short) 0, (short) 0);
		return seq;
	}

	/** A one-frame sequence over one PNG. */
	public static AnimatedImage load(String path) {
		Image image = ImageBank.loadImage(path);
		AnimatedImage seq = single(image, 1);
		seq.addPath(path.substring(1));
		seq.setFrame(0, (short) 0, (short) 0, (short) image.getWidth(), (short) image.getHeight(), (short) 0, (short) 0);
		return seq;
	}

	public final void reload() {
		for (int f = 0; f < frameCount; f++)
			image(f);
	}

	public final void unload() {
		if (paths.size() > 0)
			for (int k = 0; k < images.length; k++)
				images[k] = null;
	}
}
