package unnamed;

import javax.microedition.lcdui.Graphics;

/** A page of text (content) with a vertical scroll bar at its right edge. */
public final class HelpPage extends ScreenBase {
	private static final int BAR_WIDTH = 4;

	public LayoutContainer content = new LayoutContainer();
	public ProgressBar scrollBar = new ProgressBar(0);

	public final void onShow() {
		initialize();
	}

	public final void onHide() {
		content.onHide();
	}

	public final void initialize() {
		content.bounds.width = (short) (bounds.width - BAR_WIDTH);
		content.bounds.height = bounds.height;
		content.initialize();
		scrollBar.bounds.width = BAR_WIDTH;
		scrollBar.bounds.height = bounds.height;
		scrollBar.max = content.contentRect.height;
		scrollBar.span = bounds.height;
		scrollBar.setValue(0);
	}

	public final void paint(Graphics g) {
		// the bounds are where the parent paints this page
		content.bounds.x = bounds.x;
		content.bounds.y = bounds.y;
		scrollBar.bounds.x = (short) (bounds.x + bounds.width - BAR_WIDTH);
		scrollBar.bounds.y = bounds.y;
		content.paint(g);
		scrollBar.paint(g);
	}

	public final void update() {
	}
}
