/*
 * Keeps an ordered list of ClipView items with one selected index and stacks the visible items
 * vertically inside the screen bounds. The index moves with wraparound, stepping past disabled or
 * hidden items. onShow corrects the selection, has each item measure itself and then runs
 * initialize, so layout uses fresh sizes. update turns held keys into a move or into attaching the
 * selected item, and paint draws the visible items in list order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu2 extends ScreenBase
{
    /**
     * This order is both the selection order and the top-to-bottom layout order.
     */
    public Vector items;
    public int selected;
    /**
     * Value 1 centres each item on its own and 0x200 right-aligns. With neither, all items align
     * to the left edge of the widest item, centred.
     */
    public int layoutFlags;

    public Menu2()
    {
        this.selected = 0;
        this.layoutFlags = 1;
        items = new Vector();
    }

    public final void addItem(ClipView item)
    {
        items.addElement(item);
        // The item gets this menu as its action.
        item.action = this;
    }

    public final ClipView getSelected()
    {
        // Assumes at least one item and an index within range.
        return (ClipView)items.elementAt(selected);
    }

    private void selectPrevious()
    {
        // The search is limited to two passes over the list, so it still ends when no item is
        // selectable, leaving the index on the last item it reached.
        int count = items.size() * 2;
        ClipView item;
        do
        {
            selected--;
            // Wraps the index: with 3 items, 0 minus 1 becomes 2.
            while(selected < 0)
                selected += items.size();
            while(selected > items.size() - 1)
                selected -= items.size();
            item = (ClipView)items.elementAt(selected);
        }
        while(--count>0&&(!item.enabled||item.hidden));
    }

    public final void selectNext()
    {
        // Same bounded search as selectPrevious, but stepping forward: with 3 items, 2 plus 1
        // becomes 0.
        int count = items.size() * 2;
        ClipView item;
        do
        {
            selected++;
            while(selected < 0)
                selected += items.size();
            while(selected > items.size() - 1)
                selected -= items.size();
            item = (ClipView)items.elementAt(selected);
        }
        while(--count>0&&(!item.enabled||item.hidden));
    }

    private void activateSelected()
    {
        ((ClipView)items.elementAt(selected)).attach();
    }

    public final void onShow()
    {
        // step back first so the search starts at the current selection
        selected--;
        // If item 2 is selected and selectable, the index goes 2, 1, then back to 2 and stops. If
        // item 2 is hidden, the search moves on to the next selectable item.
        int count = items.size() * 2;
        ClipView item;
        do
        {
            selected++;
            while(selected < 0)
                selected += items.size();
            while(selected > items.size() - 1)
                selected -= items.size();
            item = (ClipView)items.elementAt(selected);
        }
        while(--count>0&&(!item.enabled||item.hidden));
        int i = 0;
        ClipView childItem;
        for(; i < items.size(); i++)
        {
            (childItem = (ClipView)items.elementAt(i)).measure();
        }
        // Runs after measuring so the layout uses the sizes just computed.
        initialize();
    }

    public final void onHide()
    {
    }

    public final void initialize()
    {
        // The first pass totals the heights and finds the widest visible item. Hidden items are
        // skipped in both passes and keep their old position.
        int count = items.size();
        int gapSum = 0;
        int itemCount = 0;
        int maxItemWidth = 0;
        int i = 0;
        ClipView item;
        for(; i < count; i++)
        {
            Widget widget = item = (ClipView)items.elementAt(i);
            if(!item.hidden)
            {
                gapSum += widget.bounds.height;
                if(widget.bounds.width > maxItemWidth)
                    maxItemWidth = widget.bounds.width;
                itemCount++;
            }
        }
        int vGap;
        // The gap is the smaller of a scaled 6 and the free height split into visibleCount+1
        // parts. With height 200 and three items of 40, that is 80/4 = 20, so the scaled 6 wins
        // when it is under 20. The +1 keeps the divisor at least 1 when no item is visible.
        int yStart = vGap = (Metrics.scaleY(6)<(bounds.height-gapSum)/(itemCount+1)) ? Metrics.scaleY(6) : (bounds.height-gapSum)/(itemCount+1);
        i = 0;
        Rect itemRect;
        for(; i < count; i++)
        {
            Widget widget = item = (ClipView)items.elementAt(i);
            if(!item.hidden)
            {
                // Positions are written into each item's own bounds object.
                itemRect = widget.bounds;
                if((layoutFlags&1)!=0)
                    itemRect.x = (short)(bounds.x+(bounds.width-itemRect.width)/2);
                else
                    if((layoutFlags&0x200)!=0)
                        itemRect.x = (short)(bounds.x + bounds.width - itemRect.width);
                    else
                        itemRect.x = (short)(bounds.x+(bounds.width-maxItemWidth)/2);
                itemRect.y = (short)(bounds.y+yStart);
                // The first item sits one gap below the top, and each next item one gap below the
                // previous one.
                yStart += itemRect.height + vGap;
            }
        }
    }

    public final void paint(Graphics g)
    {
        int count = items.size();
        int i = 0;
        ClipView item;
        for(; i < count; i++)
        {
            if(!(item = (ClipView)items.elementAt(i)).hidden)
            {
                item.paint(g);
            }
        }
    }

    public final void update()
    {
        // At most one action per update, checked in this order, using the key codes passed to
        // ScreenBase.isKeyHeld.
        if(ScreenBase.isKeyHeld(1))
            selectPrevious();
        else
            if(ScreenBase.isKeyHeld(8))
                selectNext();
            else
                if(ScreenBase.isKeyHeld(32784))
                    activateSelected();
    }
}
