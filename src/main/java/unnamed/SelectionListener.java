package unnamed;

public interface SelectionListener
{

    public abstract void onItemSelected(Container container, ClipView clipview);

    public abstract void onToggle(Container container, boolean flag);
}
