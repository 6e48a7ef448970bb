package unnamed;

import javax.microedition.lcdui.Graphics;

/** One frame of an AnimatedImage as a widget of the frame's size. */
public class ImageButton extends Widget {
	/** Clip of the last button drawn. */
	public static int[] clipRect = new int[4];

	public AnimatedImage image;
	public int frame;

	public ImageButton(AnimatedImage image, int frame) {
		this.image = image;
		this.frame = frame;
		// Size is fixed from the frame at construction, so changing frame later does not resize
		// the widget.
		bounds.width = image.frameWidth(frame);
		bounds.height = image.frameHeight(frame);
	}

	public void paint(Graphics g) {
		clipRect[0] = bounds.x;
		clipRect[1] = bounds.y;
		clipRect[2] = bounds.width;
		clipRect[3] = bounds.height;
		image.draw(g, frame, bounds.x, bounds.y, clipRect);
	}
}
