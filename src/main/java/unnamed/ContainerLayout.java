/*
 * Lays out child widgets in rows of cells inside this container's bounds. Row heights are shared
 * out by the row weights in widths, and cell widths by the weights in weights. A negative weight
 * keeps the tallest widget's height or the cell's measured width. Rows must be set up with initRow
 * and filled with setCell before onShow runs the layout. Child bounds are relative to the
 * container.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ContainerLayout extends ScreenBase {

	/**
	 * Indexed by row, then column; a row never passed to initRow stays null and is skipped
	 * everywhere.
	 */
	public Widget[][] cells;
	public int[][] weights;
	/**
	 * Bit 1 centres horizontally, 0x200 right-aligns and 2 centres vertically; otherwise the
	 * widget is stretched to fill its cell.
	 */
	public int[][] styles;
	/**
	 * Vertical weight of each row, not a pixel width; a negative value sizes the row to its
	 * tallest widget.
	 */
	public int[] widths;
	public int[] heights;
	public int rows;
	public Rect savedBounds;
	/**
	 * Reused for every child during paint, so it holds only the current child's values.
	 */
	public Rect tempBounds = new Rect(0, 0, 0, 0);

	public ContainerLayout(int rows) {
		this.rows = rows;
		this.cells = new Widget[rows][];
		this.weights = new int[rows][];
		this.styles = new int[rows][];
		this.widths = new int[rows];
		this.heights = new int[rows];
	}

	/**
	 * Every cell starts at weight 1 and style 0, so it stretches over an equal share; call this
	 * before setCell for the row.
	 */
	public final void initRow(int row, int numCells, int width, int height) {
		this.widths[row] = width;
		this.heights[row] = height;
		this.weights[row] = new int[numCells];
		for (int i = 0; i < numCells; i++) {
			this.weights[row][i] = 1;
		}
		this.styles[row] = new int[numCells];
		this.cells[row] = new Widget[numCells];
	}

	public final void setRowSize(int row, int width, int height) {
		this.widths[row] = width;
		this.heights[row] = height;
	}

	public final void setCell(int row, int column, Widget cell, int weight,
			int style) {
		this.weights[row][column] = weight;
		this.styles[row][column] = style;
		this.cells[row][column] = cell;
	}

	public void onShow() {
		initialize();
	}

	public void onHide() {
		for (int row = 0; row < this.rows; row++) {
			if (this.cells[row] != null) {
				for (int column = 0; column < this.cells[row].length; column++) {
					Widget cell;
					if ((cell = this.cells[row][column]) instanceof ScreenBase) {
						ScreenBase canvas;
						(canvas = (ScreenBase) cell).onHide();
					}
				}
			}
		}
	}

	/**
	 * Measures the children, sets row tops and heights, then cell lefts and widths, then lays out
	 * nested containers; any exception silently ends the layout.
	 */
	public void initialize() {
		try {
			// Sum of the non-negative row weights
			int rowWeightTotal = 0;
			for (int row = 0; row < this.rows; row++) {
				if (this.widths[row] >= 0) {
					rowWeightTotal += this.widths[row];
				}
			}
			int[] y = new int[this.rows];
			int[] rowHeights = new int[this.rows];
			int rowWeightSum = 0;
			int fixedHeight = 0;
			int height = this.bounds.height;

			// Measure widgets; rows with a negative weight take the height of
			// their tallest widget
			for (int row = 0; row < this.rows; row++) {
				int maxHeight = 0;
				if (this.cells[row] != null) {
					for (int column = 0; column < this.cells[row].length; column++) {
						if (this.cells[row][column] != null) {
							try {
								this.cells[row][column].measure();
								maxHeight = (maxHeight > this.cells[row][column].bounds.height) ? maxHeight
										: this.cells[row][column].bounds.height;
							} catch (Exception e) {
							}
						}
					}
				}
				if (this.widths[row] < 0) {
					fixedHeight += maxHeight;
				}
			}
			int spareHeight;
			// With nothing to share or no weighted row, the container shrinks to the fixed rows
			// and the total becomes 1, so later divisions cannot divide by zero.
			if ((spareHeight = height - fixedHeight) == 0
					|| rowWeightTotal == 0) {
				spareHeight = 0;
				this.bounds.height = (short) fixedHeight;
				rowWeightTotal = 1;
			}

			// Calculate vertical position and height of each row
			int offsetTotal = 0;
			for (int row = 0; row < this.rows; row++) {
				// Boundaries come from the running weight sum, so rounding never accumulates.
				// Weights {1, -1, 2}, height 100 and a 20-pixel fixed row leave spare 80, giving
				// tops 0, 26, 46 and heights 26, 20, 54.
				y[row] = offsetTotal + rowWeightSum * spareHeight
						/ rowWeightTotal;
				if (this.widths[row] >= 0) {
					rowWeightSum += this.widths[row];
				} else {
					int maxHeight = 0;
					if (this.cells[row] != null) {
						for (int column = 0; column < this.cells[row].length; column++) {
							if (this.cells[row][column] != null) {
								maxHeight = (maxHeight > this.cells[row][column].bounds.height) ? maxHeight
										: this.cells[row][column].bounds.height;
							}
						}
					}
					offsetTotal += maxHeight;
				}
				rowHeights[row] = offsetTotal + rowWeightSum * spareHeight
						/ rowWeightTotal - y[row];
			}

			// Calculate horizontal position and pixel width/height of each
			// widget
			int width = 0;
			for (int row = 0; row < this.rows; row++) {
				if (this.weights[row] != null) {
					int dividend = 0;
					int fixedWidth = 0;
					int xoffset = 0;
					int widthAvailable = this.bounds.width;
					for (int column = 0; column < this.weights[row].length; column++) {
						if (this.weights[row][column] >= 0) {
							dividend += this.weights[row][column];
						} else {
							// A negatively weighted cell must hold a widget, or this read throws
							// and ends the whole layout.
							fixedWidth += this.cells[row][column].bounds.width;
						}
					}
					int spareWidth;
					// Without room to share, dividend becomes 1 to avoid dividing by zero, and the
					// running width keeps the widest fixed total, which is later written to the
					// container.
					if ((spareWidth = widthAvailable - fixedWidth) != 0
							&& dividend != 0) {
						width = this.bounds.width;
					} else {
						spareWidth = 0;
						width = (width > fixedWidth) ? width : fixedWidth;
						dividend = 1;
					}
					try {
						int position = 0;
						for (int column = 0; column < this.weights[row].length; column++) {
							Widget widget;
							if ((widget = this.cells[row][column]) != null) {
								// Width 120, weights {1, -1, 1} and a 20-pixel fixed cell give
								// spare 100, dividend 2, lefts 0, 50, 70 and widths 50, 20, 50.
								int x = xoffset * spareWidth / dividend
										+ position;
								int top = y[row];
								if (this.weights[row][column] >= 0) {
									xoffset += this.weights[row][column];
								} else {
									position += widget.bounds.width;
								}
								int cellWidth = xoffset * spareWidth / dividend
										+ position - x;
								int cellHeight = rowHeights[row];
								// set y coordinate and optional height
								if ((this.styles[row][column] & 2) != 0) {
									if (cellHeight - widget.bounds.height > 0) {
										widget.bounds.y = (short) (top + (cellHeight - widget.bounds.height)
												/ 2);
									} else {
										widget.bounds.y = (short) top;
									}
								} else {
									widget.bounds.y = (short) top;
									widget.bounds.height = (short) cellHeight;
								}
								// set x coordinate and optional width
								if ((this.styles[row][column] & 1) != 0) {
									if (cellWidth - widget.bounds.width > 0) {
										widget.bounds.x = (short) (x + (cellWidth - widget.bounds.width) / 2);
									} else {
										widget.bounds.x = (short) x;
									}
								} else if ((this.styles[row][column] & 0x200) != 0) {
									widget.bounds.x = (short) (x + (cellWidth - widget.bounds.width));
								} else {
									widget.bounds.x = (short) x;
									widget.bounds.width = (short) cellWidth;
								}
								if (widget instanceof ScreenBase) {
									ScreenBase canvas;
									(canvas = (ScreenBase) widget)
											.initialize();
								}
							} else {
								// An empty cell still takes its weighted share, which keeps later
								// cells in place.
								xoffset += this.weights[row][column];
							}
						}
					} catch (Exception e) {
					}
				}
			}
			if (width != 0) {
				this.bounds.width = (short) width;
			}
		} catch (Exception e) {
		}
	}

	public void paint(Graphics g) {
		for (int i = 0; i < this.rows; i++) {
			if (this.cells[i] == null || this.widths[i] == 0) {
				continue;
			}
			for (int j = 0; j < this.cells[i].length; j++) {
				Widget widget = this.cells[i][j];
				try {
					if (widget != null) {
						this.savedBounds = widget.bounds;
						// Shifts the child by the container's position and cuts its size at the
						// container's right and bottom edges.
						this.tempBounds.x = (short) (this.bounds.x + widget.bounds.x);
						this.tempBounds.y = (short) (this.bounds.y + widget.bounds.y);
						this.tempBounds.width = (short) (this.tempBounds.x
								+ widget.bounds.width < this.bounds.x
								+ this.bounds.width ? this.tempBounds.x
								+ widget.bounds.width - this.tempBounds.x
								: this.bounds.x + this.bounds.width
										- this.tempBounds.x);
						this.tempBounds.height = (short) (this.tempBounds.y
								+ widget.bounds.height < this.bounds.y
								+ this.bounds.height ? this.tempBounds.y
								+ widget.bounds.height - this.tempBounds.y
								: this.bounds.y + this.bounds.height
										- this.tempBounds.y);
						// The child paints with the shared rectangle as its bounds, then gets its
						// own bounds back.
						widget.bounds = this.tempBounds;
						widget.paint(g);
						widget.bounds = this.savedBounds;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Only ScreenBase cells receive the update.
	 */
	public void update() {
		for (int i = 0; i < this.rows; i++) {
			if (this.cells[i] == null) {
				continue;
			}
			for (int j = 0; j < this.cells[i].length; j++) {
				Widget widget;
				if ((widget = this.cells[i][j]) != null
						&& widget instanceof ScreenBase) {
					ScreenBase canvas;
					(canvas = (ScreenBase) widget).update();
				}
			}
		}
	}
}
