package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget {

	public Rect bounds = new Rect(0, 0, AppCanvas.tileWidth,
			AppCanvas.tileHeight);

	public void measure() {
	}

	public void paint(Graphics g) {
	}
}
