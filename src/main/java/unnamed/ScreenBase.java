/*
 * Defines what ScreenManager requires of each screen: show and hide hooks, a per-frame update and
 * paint, and initialize, which measure runs. The key queries pass straight to Metrics, and owner
 * is filled in when the screen is pushed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenBase extends Widget {
   public SelectionListener owner;

   public final void measure() {
      this.initialize();
   }

   public abstract void onShow();

   public abstract void onHide();

   public abstract void initialize();

   public abstract void paint(Graphics gfx);

   public abstract void update();

   public static final boolean isKeyDown(int mask) {
      return Metrics.isKeyDown(mask);
   }

   public static final boolean isKeyHeld(int mask) {
      return Metrics.isKeyHeld(mask);
   }

   public static final boolean wasKeyReleased(int mask) {
      return Metrics.wasKeyReleased(mask);
   }
}
