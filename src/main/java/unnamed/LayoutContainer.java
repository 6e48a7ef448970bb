package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * LayoutContainer is a scrollable and dynamic container that arranges elements
 * in rows and manages their alignment, spacing, and scrolling.
 */
public final class LayoutContainer extends ScreenBase {

	/** Collection of widgets contained in this container. */
	public Vector items;

	/** Stores indices where new rows begin. */
	public Vector rowStarts = new Vector();

	/** Alignment flags for positioning items within the container. */
	public int align = 0;

	/** Vertical gap between rows. If -1, the tallest item of each row is used. */
	public int gap = -1;

	/** Flag to indicate a forced line break. */
	public boolean newlineFlag = false;

	/** Bounding rectangle of the complete content area. */
	public Rect contentRect = new Rect(0, 0, 0, 0);

	/** Current horizontal scroll offset in pixels. */
	public int scrollX = 0;

	/** Current vertical scroll offset in pixels. */
	public int scrollY = 0;

	/** Whether the layout is up to date and may be painted. */
	public boolean valid = true;

	/** Current scroll position in fixed-point format. */
	public int scrollPosition = 0;

	/** Temporary variable for saving item boundaries during painting. */
	public Rect old_bounds;

	/** Cached rectangle for drawing calculations. */
	public Rect cache_rect = new Rect(0, 0, 0, 0);

	/**
	 * Creates a new instance of LayoutContainer.
	 */
	public LayoutContainer() {
		this.items = new Vector();
	}

	/**
	 * Adds an item to the container.
	 *
	 * @param item The widget to add to the container.
	 */
	private void addItem(Widget item) {
		this.items.addElement(item);
	}

	/**
	 * Removes all items and row starts from the container.
	 */
	public final void clear() {
		// Resetting newlineFlag keeps a break left over from earlier text from starting the first
		// new row.
		this.newlineFlag = false;

		this.items.removeAllElements();
		this.rowStarts.removeAllElements();
		this.contentRect.height = 0;

		// paint draws nothing until initialize runs again.
		this.valid = false;
	}

	/**
	 * Called when the container is displayed.
	 * Lays out all contained items again.
	 */
	public final void onShow() {
		this.initialize();
	}

	/**
	 * Called when the container is hidden.
	 * Clears all items from the container.
	 */
	public final void onHide() {
		// Hiding empties the container, so content has to be appended again before the next
		// onShow.
		this.clear();
	}

	/**
	 * Adds a row start index.
	 *
	 * @param row The index of the item that starts a new row.
	 */
	private void addRowStart(int row) {
		this.rowStarts.addElement(new Integer(row));
	}

	/**
	 * Checks whether a given index starts a new row.
	 *
	 * @param item_index The index of the item to check.
	 * @return true if the item starts a row, otherwise false.
	 */
	private boolean isRowStart(int item_index) {
		// Linear search, run for every item in both layout passes.
		for (int j = 0; j < this.rowStarts.size(); j++) {
			if (((Integer) this.rowStarts.elementAt(j)).intValue() == item_index) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Updates the container by recalculating the position and size of all contained items.
	 * This method implements the main layout logic that calculates:
	 * - Item positions based on size and available space
	 * - Row breaks for text wrapping
	 * - Alignment of items
	 * - Scroll boundaries
	 * - Size of the container, depending on the alignment flags
	 */
	public final void initialize() {
		// Variable declarations for internal calculations
		int prev_item_row = 0;
		int contentMaxWidth = 0;
		int item_xpos_on_row = 0;
		int container_height = 0;
		int items_on_row_n = 0;
		Vector row_width = new Vector();
		Vector items_on_row = new Vector();
		short tallest_in_row = 0;

		// Reset content container and scrolling
		this.valid = false;
		scrollX = 0;
		scrollY = 0;
		scrollPosition = 0;

		int items_n = this.items.size();

		// 1. Measure each child
		for (int i = 0; i < items_n; i++) {
			Widget curr_item = (Widget) this.items.elementAt(i);
			// Measuring comes first because row wrapping reads each item's width and height.
			curr_item.measure();
		}

		// Flag 0x80: wrap rows against the screen width, then shrink to the widest row
		if ((this.align & 0x80) != 0) {
			this.bounds.width = (short) Metrics.screenWidth;
		}

		// 2. Layout rows
		for (int i = 0; i < items_n; i++) {
			Widget curr_item = (Widget) this.items.elementAt(i);
			// The items_on_row_n > 0 test keeps an item wider than the container on a row of its
			// own, with no empty row before it.
			Rect c_bounds = curr_item.bounds;

			// Check for row wrapping OR explicit row start
			if ((items_on_row_n > 0 && item_xpos_on_row + c_bounds.width > this.bounds.width) || isRowStart(i)) {
				// Start a new row below the previous one
				container_height += (this.gap == -1) ? tallest_in_row : this.gap;
				contentMaxWidth = (contentMaxWidth > item_xpos_on_row) ? contentMaxWidth : item_xpos_on_row;

				// Save row data
				row_width.addElement(new Integer(item_xpos_on_row));
				items_on_row.addElement(new Integer(items_on_row_n));

				// Reset for new row
				item_xpos_on_row = 0;
				items_on_row_n = 0;
				tallest_in_row = 0;
			}

			tallest_in_row = (tallest_in_row > c_bounds.height) ? tallest_in_row : c_bounds.height;
			// Positions are relative to the container; paint adds bounds.x, bounds.y and the
			// scroll offset.
			c_bounds.x = (short) item_xpos_on_row;
			c_bounds.y = (short) container_height; // Set Y position based on current container height
			item_xpos_on_row += c_bounds.width;
			items_on_row_n++;
		}
		// With gap -1 each row advances by its tallest item, otherwise by gap whatever the item
		// heights. With no items one empty row is still recorded, giving height gap, or 0 when gap
		// is -1.
		container_height += (this.gap == -1) ? tallest_in_row : this.gap;

		// Ensure contentMaxWidth includes the last row
		contentMaxWidth = (contentMaxWidth > item_xpos_on_row) ? contentMaxWidth : item_xpos_on_row;
		row_width.addElement(new Integer(item_xpos_on_row));
		items_on_row.addElement(new Integer(items_on_row_n));

		// Shrink this container to the widest row
		if ((this.align & 0x80) != 0) {
			this.bounds.width = (short) contentMaxWidth;
		}

		// 3. Align rows
		if (this.align != 0) {
			int curr_row_index = 0;
			int total_rows = row_width.size();
			// Element 0 always exists, because the last row is always recorded above.
			int curr_row_items_n = ((Integer) items_on_row.elementAt(0)).intValue();
			int curr_row_width = ((Integer) row_width.elementAt(0)).intValue();
			int row_item_index = 0;
			int max_height_in_row = 0;

			for (int i = 0; i < items_n; i++) {
				Widget curr_item = (Widget) this.items.elementAt(i);
				Rect c_bounds = curr_item.bounds;

				// Check if we moved to a new row
				if (prev_item_row != c_bounds.y || isRowStart(i)) {
					// prev_item_row takes y before this item is shifted below, so later items of
					// the row still compare against the unshifted row y.
					prev_item_row = c_bounds.y;
					row_item_index = 0;
					curr_row_index++;
					curr_row_items_n = ((Integer) items_on_row.elementAt(curr_row_index)).intValue();
					curr_row_width = ((Integer) row_width.elementAt(curr_row_index)).intValue();
					max_height_in_row = 0;
				}

				max_height_in_row = (max_height_in_row > c_bounds.height) ? max_height_in_row : c_bounds.height;

				// Horizontal alignment
				if ((this.align & 0x1) != 0) {
					// Example: width 100 and a 60-wide row shift every item of that row by 20.
					c_bounds.x += (this.bounds.width - curr_row_width) / 2;
				} else if ((this.align & 0x4) != 0) {
					if ((this.align & 0x14) != 0) {
						if (curr_row_items_n > 1) {
							// Spreads the slack over the gaps. Example: width 100 and a 70-wide
							// row of 4 items give offsets 0, 10, 20, 30, so the last item ends at
							// the right edge. A single item is centred instead.
							c_bounds.x += ((this.bounds.width - curr_row_width) * row_item_index) / (curr_row_items_n - 1);
						} else {
							c_bounds.x += (this.bounds.width - curr_row_width) / 2;
						}
					} else {
						c_bounds.x += ((this.bounds.width - curr_row_width) * (row_item_index + 1)) / (curr_row_items_n + 2);
					}
				} else if ((this.align & 0x200) != 0) {
					c_bounds.x += this.bounds.width - curr_row_width;
				}

				// Vertical alignment
				if ((this.align & 0x2) != 0) {
					int left_space;

					// Only positive slack is applied, so content taller than the container stays
					// at the top.
					if ((left_space = (this.bounds.height - container_height) / 2) > 0) {
						// Center the content vertically
						c_bounds.y += left_space;
					}
				} else if ((this.align & 0x8) != 0) {
					if ((this.align & 0x28) != 0) {
						if (total_rows > 1) {
							// The first row stays at the top and the last reaches the bottom; a
							// single row is not moved.
							c_bounds.y += ((this.bounds.height - container_height) * curr_row_index) / (total_rows - 1);
						}
					} else {
						// Center the block of rows vertically
						c_bounds.y += (this.bounds.height - container_height) / 2;
					}
				}

				// Centres the item within the row pitch: within gap when fixed, otherwise within
				// the tallest item of the row up to and including this one.
				if (this.gap != -1 && this.gap > c_bounds.height) {
					c_bounds.y += (this.gap - c_bounds.height) >> 1;
				}
				if (this.gap == -1 && max_height_in_row > c_bounds.height) {
					c_bounds.y += (max_height_in_row - c_bounds.height) >> 1;
				}

				row_item_index++;
			}
		}

		// 4. Finalize list geometry
		this.contentRect.x = 0;
		// Matches the centring offset of flag 0x2, clamped at 0; scrollBy uses it as the upper
		// scroll limit.
		this.contentRect.y = (short) (((this.align & 0x2) != 0) ? ((this.bounds.height - container_height) / 2) : 0);
		this.contentRect.y = (this.contentRect.y < 0) ? (byte) 0 : this.contentRect.y;
		this.contentRect.width = this.bounds.width;
		this.contentRect.height = (short) container_height;

		if ((this.align & 0x100) != 0) {
			// Flag 0x100 makes the container exactly as tall as its rows.
			this.bounds.height = this.contentRect.height;
		}


		this.valid = true;
	}

	/**
	 * Appends text to the container.
	 * The text is split into one label per word; newlines force a new row.
	 *
	 * @param text The font used for the labels.
	 * @param string The text to append.
	 */
	public final void appendText(Font2 text, String string) {
		// paint skips the container until initialize lays out the new labels.
		this.valid = false;
		int block_start = 0;
		int a_txt = 0;
		int prev_block_start;
		short stringWidth = 0;

		// With flag 0x40, every label gets the width of the whole string
		if ((this.align & 0x40) != 0) {
			stringWidth = text.stringWidth(string);
		}

		// An empty string adds no labels.
		while (block_start < string.length()) {
			// If a row break was requested, the next item starts a new row
			if (this.newlineFlag) {
				// The index is that of the label about to be added. newlineFlag survives across
				// calls, so text ending in '\n' breaks before the first label of the next append.
				this.addRowStart(this.items.size());
				this.newlineFlag = false;
			}

			prev_block_start = block_start;

			// Find the next space or newline character
			a_txt = string.indexOf(' ', block_start) + 1;
			// Each word keeps its trailing space or newline. Example: "ab cd\nef" gives "ab ",
			// "cd\n" and "ef", with a row start before "ef".
			int n_txt = string.indexOf('\n', block_start) + 1;

			if (a_txt > 0 && (a_txt < n_txt || n_txt == 0)) {
				// Found a space that is earlier than the next newline
				block_start = a_txt;
			} else if (n_txt > 0) {
				// Found a newline
				block_start = n_txt;
				this.newlineFlag = true; // Set newline flag for next iteration to create a row break
			} else {
				// No more spaces or newlines, end of text
				block_start = string.length();
			}

			// Extract the text block and create the widget
			String str_bit = string.substring(prev_block_start, block_start);
			this.addItem(new Label(text, str_bit, stringWidth));
		}
	}

	/** Paints the container and its contained items.
	 * Implements clipping within the container's bounds.
	 *
	 * @param g The Graphics context for drawing.
	 */
	public final void paint(Graphics g) {
		if (!this.valid) {
			return;
		}

		// Saves the current clipping area
		Metrics.pushClip(this.bounds);

		// Iterate through all contained items
		for (int i = 0; i < this.items.size(); i++) {
			Widget curr_item = (Widget) this.items.elementAt(i);

			// Check if the item is within the visible area (optimization)
			if ((curr_item.bounds.x + curr_item.bounds.width + this.scrollX) > 0 && curr_item.bounds.x + this.scrollX < 0 + this.bounds.width && curr_item.bounds.y + curr_item.bounds.height + this.scrollY > 0 && curr_item.bounds.y + this.scrollY < 0 + this.bounds.height) {
				if (!this.valid) {
					break;
				}
				old_bounds = curr_item.bounds;

				// Calculates the item's position considering container offset and scroll
				this.cache_rect.x = (short) (this.bounds.x + curr_item.bounds.x + this.scrollX);
				this.cache_rect.y = (short) (this.bounds.y + curr_item.bounds.y + this.scrollY);
				// Width and height are cut at the container's right and bottom edges; the left and
				// top edges are left to the clip pushed above.
				this.cache_rect.width = (short) (((this.cache_rect.x + curr_item.bounds.width) < (this.bounds.x + this.bounds.width)) ? (this.cache_rect.x + curr_item.bounds.width - this.cache_rect.x) : (this.bounds.x + this.bounds.width - this.cache_rect.x));
				this.cache_rect.height = (short) (((this.cache_rect.y + curr_item.bounds.height) < (this.bounds.y + this.bounds.height)) ? (this.cache_rect.y + curr_item.bounds.height - this.cache_rect.y) : (this.bounds.y + this.bounds.height - this.cache_rect.y));

				// The item paints through its bounds in screen coordinates, and the original
				// rectangle is put back afterwards. cache_rect is shared by all items, so an item
				// must not keep this reference.
				curr_item.bounds = this.cache_rect;
				curr_item.paint(g);
				curr_item.bounds = old_bounds; // Restore item's original bounds
			}
		}
		// Restore the previous clipping area
		Metrics.popClip();
	}

	/**
	 * Does nothing for this container.
	 */
	public final void update() {}

	/**
	 * Scrolls the container content by a specified amount.
	 *
	 * @param amount The amount to scroll in fixed-point units.
	 *               The position is clamped to the content area.
	 * @return true if the position changed or amount is zero,
	 *         false if scrolling was blocked due to boundaries.
	 */
	public final boolean scrollBy(int amount) {
		// Returns false only when a non-zero amount is absorbed entirely by the clamp. Only
		// scrollY follows the position; scrollX is not touched here.
		int old_position = this.scrollPosition;
		int max_offset = -this.contentRect.y;
		// Example: content 300 high, bounds 200 high and contentRect.y 0 allow positions -100.0 to
		// 0, so scrollY stays within -100..0.
		int min_offset = -((this.contentRect.height - this.bounds.height < 0) ? 0 : (this.contentRect.height - this.bounds.height));

		// Update scroll position with boundary checking
		this.scrollPosition = (this.scrollPosition + amount < ((min_offset < 0) ? -(-min_offset << 16) : (min_offset << 16))) ? ((min_offset < 0) ? -(-min_offset << 16) : (min_offset << 16)) : ((this.scrollPosition + amount > ((max_offset < 0) ? -(-max_offset << 16) : (max_offset << 16))) ? ((max_offset < 0) ? -(-max_offset << 16) : (max_offset << 16)) : (this.scrollPosition + amount));

		// Convert fixed-point position to pixel offset
		this.scrollY = (this.scrollPosition < 0) ? -(-this.scrollPosition >> 16) : (this.scrollPosition >> 16);

		// Return true if content actually moved, false otherwise
		return (old_position != this.scrollPosition || amount == 0);
	}


}
