/*
 * Wraps a single child widget: it takes the child's size, and paints the child shifted by its own
 * position and trimmed so the child never runs past its right or bottom edge. When enabled, attach
 * reports this view to the owner of action through onItemSelected and, if a callback screen was
 * given, also calls onToggle with it and true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClipView extends Widget
{
    public Rect bounds2;
    public Rect savedBounds;
    public boolean hidden;
    public Widget child;
    public ScreenBase action;
    public boolean enabled;
    public ScreenBase callback;

    public ClipView(boolean enabled) {
        this.hidden = false;
        this.enabled = false;
        this.callback = null;
        this.bounds2 = new Rect(0, 0, 0, 0);
        this.enabled = enabled;
    }

    /**
     * Passing a callback screen forces enabled on, so attach makes both owner calls.
     */
    public ClipView(ScreenBase callback) {
        this.hidden = false;
        this.enabled = false;
        this.callback = null;
        this.bounds2 = new Rect(0, 0, 0, 0);
        this.callback = callback;
        this.enabled = true;
    }

    public final void measure() {
        if(this.child != null) {
            this.child.measure();
            this.bounds.width = this.child.bounds.width;
            this.bounds.height = this.child.bounds.height;
        }

    }

    public final void paint(Graphics g) {
        if(this.child != null) {
            // paint the child with its bounds offset by and clipped to this view
            this.savedBounds = this.child.bounds;
            this.bounds2.x = (short)(this.bounds.x + this.child.bounds.x);
            this.bounds2.y = (short)(this.bounds.y + this.child.bounds.y);
            // The width is the child's own unless it would pass this view's right edge; e.g.
            // bounds x=10 width=100 and child x=80 width=50 give bounds2.x=90 and width 110-90=20.
            this.bounds2.width = (short)(this.bounds2.x + this.child.bounds.width < this.bounds.x + this.bounds.width?this.child.bounds.width:this.bounds.x + this.bounds.width - this.bounds2.x);
            this.bounds2.height = (short)(this.bounds2.y + this.child.bounds.height < this.bounds.y + this.bounds.height?this.child.bounds.height:this.bounds.y + this.bounds.height - this.bounds2.y);
            // The child's Rect is swapped only for this paint call and restored after, so its
            // stored position stays relative to this view.
            this.child.bounds = this.bounds2;
            this.child.paint(g);
            this.child.bounds = this.savedBounds;
        }

    }

    public final void attach() {
        if(this.enabled) {
            this.action.owner.onItemSelected(this.action, this);
            if(this.callback != null) {
                this.action.owner.onToggle(this.callback, true);
                return;
            }
        }

    }
}
