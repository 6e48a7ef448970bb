/*
 * Declares two callbacks that take a screen plus either a ClipView or a boolean.
 */
package unnamed;

public interface SelectionListener
{

    public abstract void onItemSelected(ScreenBase container, ClipView clipview);

    public abstract void onToggle(ScreenBase container, boolean flag);
}
