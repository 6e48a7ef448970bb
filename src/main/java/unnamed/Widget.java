/*
 * Base drawable item: bounds start as the full screen; measure and paint do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget {

	public Rect bounds = new Rect(0, 0, Metrics.screenWidth,
			Metrics.screenHeight);

	public void measure() {
	}

	public void paint(Graphics g) {
	}
}
