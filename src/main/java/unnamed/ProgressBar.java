/*
 * Draws a bordered track with a bar whose offset and length are value and span as fractions of
 * max. The bar is horizontal when orientation is 1 and vertical otherwise. setValue keeps the bar
 * inside the track, and paint records in drawn whether anything was painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {
	private int orientation;

	public int max = Metrics.defaultSpan;

	public int value = 0;

	/**
	 * Length of the bar in the same units as max and value.
	 */
	public int span = Metrics.defaultSpan;

	public int borderColor = -5263441;

	public int trackColor = -5263441;

	public int barColor = -1;

	public int borderWidth = 1;

	/**
	 * False after a paint that skipped drawing because max was below span or not positive.
	 */
	public boolean drawn = true;

	public ProgressBar( int orientation ) {
		this.orientation = orientation;
	}

	/**
	 * Clamps into 0..max-span so the bar's end never passes max. For example, with max 100 and
	 * span 20, a value of 90 becomes 80.
	 */
	public final void setValue( int newValue ) {
		this.value = newValue < 0 ? 0 : ( newValue > this.max - this.span ? this.max - this.span : newValue );
	}

	public final void paint( Graphics graphics ) {
		boolean visible = true;
		if ( !( ( max < span ) || max <= 0 ) ) {
			graphics.setClip( bounds.x, bounds.y, bounds.width, bounds.height );
			// The clip is overwritten here, so the flag is raised for AnimatedImage.
			AnimatedImage.clipChanged = true;
			graphics.setColor( borderColor );
			// Each pass draws one rectangle one pixel further in, giving a border borderWidth
			// pixels thick.
			for ( int i = 0; i < borderWidth; ++i ) {
				graphics.drawRect( bounds.x + i, bounds.y + i, bounds.width - 1 - i * 2,
						bounds.height - 1 - i * 2 );
			}
			graphics.setColor( trackColor );
			graphics.fillRect( bounds.x + borderWidth, bounds.y + borderWidth, bounds.width - borderWidth * 2,
					bounds.height - borderWidth * 2 );
			graphics.setColor( barColor );
			if ( orientation == 1 ) {
				// Offset and length scale the inner size by value/max and span/max. For example,
				// an inner width of 100 with max 200, value 50 and span 40 gives an offset of 25
				// and a length of 20.
				graphics.fillRect(
						bounds.x + borderWidth + this.value * ( bounds.width - borderWidth * 2 ) / this.max,
						bounds.y + borderWidth,
						this.span * ( bounds.width - borderWidth * 2 ) / this.max,
						bounds.height - borderWidth * 2 );
			} else {
				graphics.fillRect(
						bounds.x + borderWidth,
						bounds.y + borderWidth + this.value * ( bounds.height - borderWidth * 2 ) / this.max,
						bounds.width - borderWidth * 2,
						this.span * ( bounds.height - borderWidth * 2 ) / this.max );
			}
		} else {
			visible = false;
		}
		drawn = visible;
	}
}
