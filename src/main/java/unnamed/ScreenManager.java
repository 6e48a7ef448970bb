/*
 * Runs a stack of screens and a small state machine that shows, hides and slides between them.
 * Each frame, tick advances timers and effects. When no transition is running, it sends key
 * presses to the message box or to the current screen's owner, then updates the screen. A push or
 * pop either happens at once or waits in state 2 or 3 until handleAction(1) performs it,
 * optionally behind a slide that an id-2 timer ends after 500 units of frameDelta. Static fields
 * hold the one active manager, the current screen, the fonts, and the effect and timer lists.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenManager extends Metrics implements SelectionListener {
   /**
    * Screens in push order; after a push or a pop the top element is the current screen.
    * popCurrentScreen removes by identity, so a screen added twice loses only its first entry.
    */
   public Vector screenStack;
   public static ScreenManager current;
   public static ScreenBase currentScreen;
   public static ScreenBase nextScreen;
   public Image backgroundImage;
   public int backgroundColor;
   /**
    * Bit 0 lets the key tested as 65536 pop the screen in tick; pushScreen resets it to 0 for each
    * new screen.
    */
   public int inputState;
   public int bottomMargin;
   public static LayoutContainer messageBox;
   /**
    * Action ids that tick passes to handleAction when the message box is confirmed or cancelled; a
    * cancelAction of -1 turns cancelling off.
    */
   public static int confirmAction;
   public static int cancelAction;
   public static Font2 defaultFont;
   public static Font2 messageFont;
   public static Font2 textFont;
   public static AnimatedImage iconSet;
   /**
    * 0 is idle, and 1 is the only state in which tick handles keys; being static, it is shared
    * across managers.
    */
   public static int state;
   public static ClipView softKeyLeft;
   public static ClipView softKeyRight;
   /**
    * Direction bits for slideEffect; zero means deferred pushes and pops happen without a
    * transition.
    */
   public static int pendingEffect;
   /**
    * Receives the frame painted by startTransition; null until the constructor creates it at
    * screen size.
    */
   public static Image screenBuffer;
   public static ClipView transitionEffect;
   public static Rect screenRect;
   public static boolean transitioning;
   private static Vector effects;
   /**
    * Each entry is int[]{actionId, remaining}; ids below 2 count as state timers.
    */
   private static Vector timers;
   /**
    * Holds the inverse of showMessage's cancelable flag and is passed to exitScreen, so true gives
    * a deferred pop and false an immediate one.
    */
   private boolean backEnabled;
   private static Rect textBounds;

   public ScreenManager() {
      this.backgroundImage = null;
      this.backgroundColor = -1;
      this.inputState = 0;
      this.bottomMargin = 16;
      this.backEnabled = false;
      // Registers this manager as the one that the static timer code calls back into.
      current = this;
      this.screenStack = new Vector();
      screenBuffer = Image.createImage(screenWidth, screenHeight);
   }

   public abstract void startScreen();

   public abstract void enterScreen(ScreenBase screenBase);

   public abstract void onItemSelected(ScreenBase screenBase, ClipView clipView);

   public final void setBackground(String string) {
      this.backgroundImage = ImageBank.loadImage(string);
      if(this.backgroundImage != null) {
         this.repaint();
      }

   }

   /**
    * Clears the stack and pushes at once through onToggle, which leaves state 1, then returns to
    * idle.
    */
   public final void setRootScreen(ScreenBase screenBase) {
      this.screenStack.setSize(0);
      this.onToggle(screenBase, false);
      setState(0);
   }

   /**
    * Drops the top entry without hiding it or changing currentScreen; on an empty stack Vector
    * throws ArrayIndexOutOfBoundsException.
    */
   public final void removeTopScreen() {
      this.screenStack.removeElementAt(this.screenStack.size() - 1);
   }

   /**
    * With remove true, only nextScreen is recorded, and state 2 waits for handleAction(1) to push
    * it; otherwise the push happens now and the state becomes 1.
    */
   public final void onToggle(ScreenBase nextScr, boolean remove) {
      nextScreen = nextScr;
      if(remove) {
         setState(2);
      } else {
         setState(1);
         this.pushScreen();
      }

   }

   /**
    * True defers the pop to state 3; false pops immediately and leaves state 1.
    */
   public final void exitScreen(boolean resetStack) {
      if(resetStack) {
         setState(3);
      } else {
         setState(1);
         this.popCurrentScreen();
      }

   }

   /**
    * Hides and removes the current screen, then re-enters and shows the one below it, falling back
    * to startScreen when none is left. The result reports whether a screen is current afterwards,
    * including one set by startScreen.
    */
   protected boolean popCurrentScreen() {
      flushInput();
      if(currentScreen != null) {
         currentScreen.onHide();
         this.screenStack.removeElement(currentScreen);
         if(this.screenStack.size() > 0) {
            currentScreen = (ScreenBase)this.screenStack.elementAt(this.screenStack.size() - 1);
            this.enterScreen(currentScreen);
            currentScreen.onShow();
         } else {
            currentScreen = null;
         }
      }

      if(currentScreen == null) {
         this.startScreen();
      }

      return currentScreen != null;
   }

   public final ScreenBase getPreviousScreen() {
      return this.screenStack.size() > 1?(ScreenBase)this.screenStack.elementAt(this.screenStack.size() - 2):null;
   }

   /**
    * The old screen is hidden before currentScreen changes. enterScreen is skipped for
    * GameApp.session, and flushInput runs just before onShow.
    */
   private void pushScreen() {
      if(currentScreen != null) {
         currentScreen.onHide();
      }

      currentScreen = nextScreen;
      this.screenStack.addElement(nextScreen);
      if(currentScreen.owner == null) {
         currentScreen.owner = this;
      }

      this.inputState = 0;
      if(nextScreen != GameApp.session) {
         this.enterScreen(nextScreen);
      }

      flushInput();
      currentScreen.onShow();
   }

   /**
    * A non-cancelable message becomes a deferred push (state 2) and, because backEnabled is then
    * true, is closed by a deferred pop. A cancelable one is pushed now and popped at once when
    * answered.
    */
   public final void showMessage(String msg, int confirm, int cancel, boolean cancelable) {
      confirmAction = confirm;
      cancelAction = cancel;
      this.backEnabled = !cancelable;
      messageBox = new LayoutContainer();
      messageBox.align = 3;
      messageBox.bounds.y = 0;
      // The box fills the screen above bottomMargin, which is 16 pixels unless changed.
      messageBox.bounds.height = (short)(screenHeight - this.bottomMargin);
      messageBox.appendText(messageFont, msg);
      this.onToggle(messageBox, !cancelable);
   }

   /**
    * Trace with the default ids: confirming a non-cancelable box calls exitScreen(true), which
    * sets state 3, and then handleAction(1) pops the box in the same tick. Id 2 comes from the
    * timer that startTransition schedules.
    */
   public void handleAction(int id) {
      switch(id) {
      case 1:
         // States 2 and 3 are a deferred push and a deferred pop
         switch(state) {
         case 0:
            // From idle, action 1 only opens input; control then falls through to the break.
            this.setState(1);
         case 1:
         default:
            break;
         case 2:
            if(pendingEffect != 0) {
               this.startTransition();
            }

            current.pushScreen();
            this.setState(0);
            return;
         case 3:
            if(pendingEffect != 0) {
               this.startTransition();
            }

            current.popCurrentScreen();
            this.setState(0);
         }

         return;
      case 2:
         pendingEffect = 0;
         transitioning = false;
         this.setState(0);
      }

   }

   /**
    * Captures the frame as it stands before the pending push or pop into screenBuffer, puts
    * transitionEffect at the origin and slides it by pendingEffect over 500. The id-2 timer of the
    * same length then calls handleAction(2) to clear transitioning.
    */
   public final void startTransition() {
      this.paint(screenBuffer.getGraphics());
      transitionEffect.bounds.x = 0;
      transitionEffect.bounds.y = 0;
      slideEffect(transitionEffect, pendingEffect, 0, 500);
      addTimer(2, 500);
      transitioning = true;
   }

   /**
    * Draws a label in the band that starts at yOff and spans height. Text and icon are centred
    * vertically and clamped so neither passes the screen bottom. Side 0 reserves an icon column on
    * the left, one frame-4 width plus scaleX(4) wide; any other side puts it on the right. align
    * is a 16.16 fraction of the text width: with width 40 and align 32768 the pivot is 20, which
    * moves the text 20 pixels left on side 0 and 20 pixels right otherwise.
    */
   public static void drawLabel(Graphics gfx, int side, String text, int yOff, int height, int align, int iconIdx) {
      int textY = yOff + (height - textFont.getHeight()) / 2;
      int iconY = yOff + (height - iconSet.frameHeight(iconIdx)) / 2;
      textY = textY < screenHeight - textFont.getHeight()?textY:screenHeight - textFont.getHeight();
      iconY = iconY < screenHeight - iconSet.frameHeight(iconIdx)?iconY:screenHeight - iconSet.frameHeight(iconIdx);
      int iconOffset = iconSet.frameWidth(4) + scaleX(4);
      // textBounds is one static Rect that every call reuses and passes to drawString.
      textBounds.width = textFont.stringWidth(text);
      textBounds.height = textFont.getHeight();
      textBounds.y = (short)textY;
      int pivot;
      if(side == 0) {
         // A negative product is shifted by its magnitude, so the pivot rounds toward zero.
         pivot = textBounds.width * align < 0?-(-(textBounds.width * align) >> 16):textBounds.width * align >> 16;
         textBounds.x = (short)iconOffset;
         textFont.drawString(gfx, text, iconOffset - pivot, textY, textBounds);
         iconSet.draw(gfx, iconIdx, (iconOffset - iconSet.frameWidth(iconIdx)) / 2, iconY);
      } else {
         textBounds.x = (short)(screenWidth - textBounds.width - iconOffset);
         pivot = textBounds.width * align < 0?-(-(textBounds.width * align) >> 16):textBounds.width * align >> 16;
         textFont.drawString(gfx, text, screenWidth - textBounds.width - iconOffset + pivot, textY, textBounds);
         iconSet.draw(gfx, iconIdx, screenWidth - iconOffset + (iconOffset - iconSet.frameWidth(iconIdx)) / 2, iconY);
      }

   }

   /**
    * With no screen, the background colour (initially -1) fills the screen and the image is
    * centred; anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   public void paint(Graphics gfx) {
      if(currentScreen == null) {
         gfx.setColor(this.backgroundColor);
         gfx.fillRect(0, 0, screenWidth, screenHeight);
      }

      if(currentScreen != null) {
         currentScreen.paint(gfx);
      } else if(this.backgroundImage != null) {
         gfx.drawImage(this.backgroundImage, (screenWidth - this.backgroundImage.getWidth()) / 2, (screenHeight - this.backgroundImage.getHeight()) / 2, 20);
      }

   }

   /**
    * Timers run before the transitioning check, so a timer that ends a transition lets input
    * through in the same tick. While transitioning, key handling and screen updates are skipped.
    */
   public void tick() {
      super.tick();
      if(!paused) {
         updateTimers();
         updateEffects();
         if(!transitioning) {
            if(currentScreen == messageBox) {
               if(state == 1) {
                  // exitScreen must run before the action, so that a pop deferred to state 3 is
                  // the one handleAction(1) performs.
                  if(isKeyHeld(32784)) {
                     this.exitScreen(this.backEnabled);
                     this.handleAction(confirmAction);
                     return;
                  }

                  if(isKeyHeld(65536) && cancelAction != -1) {
                     this.exitScreen(this.backEnabled);
                     this.handleAction(cancelAction);
                     return;
                  }
               }
            } else {
               if(state == 1) {
                  // When bit 0 of inputState is set, this key defers a pop to state 3 and ends the
                  // tick.
                  if((this.inputState & 1) != 0 && isKeyHeld(65536)) {
                     this.exitScreen(true);
                     return;
                  }

                  // Both soft keys can fire in one tick; each goes to the screen's owner, which
                  // pushScreen set to this manager if none was assigned.
                  if(isKeyHeld(32768)) {
                     currentScreen.owner.onItemSelected(currentScreen, softKeyLeft);
                  }

                  if(isKeyHeld(65536)) {
                     currentScreen.owner.onItemSelected(currentScreen, softKeyRight);
                  }
               }

               // update runs in every state, not only in state 1; the null check covers a pop that
               // emptied the stack.
               if(currentScreen != null) {
                  currentScreen.update();
               }

            }
         }
      }
   }

   /**
    * The direction bits choose an offset that carries the widget 16 pixels past an edge: 1 left, 2
    * right, 4 top, 8 bottom. Bit 2 overrides bit 1, and bit 8 overrides bit 4. Example: on a
    * 240-wide screen, a widget at x 0 with width 240 and bit 1 gets startX -256.
    */
   public static final void slideEffect(Widget widget, int direction, int time, int interval) {
      int startX = 0;
      int startY = 0;
      if((direction & 1) != 0) {
         startX = -(widget.bounds.x + widget.bounds.width + 16);
      }

      if((direction & 2) != 0) {
         startX = screenWidth - widget.bounds.x + 16;
      }

      if((direction & 4) != 0) {
         startY = -(widget.bounds.y + widget.bounds.height + 16);
      }

      if((direction & 8) != 0) {
         startY = screenHeight - widget.bounds.y + 16;
      }

      // Reverse the slide: start off-screen and move back into place
      if((direction & 16) != 0) {
         // In the example, x becomes -256 at once and the tween receives +256.
         widget.bounds.x += startX;
         widget.bounds.y += startY;
         startX = -startX;
         startY = -startY;
      }

      addEffect(new MoveTween(time, interval, widget, 0, startX, startY));
   }

   /**
    * Leaving idle for a deferred push or pop drops running effects and state timers, but keeps the
    * id-2 timer that ends a transition.
    */
   public void setState(int newState) {
      if(state == 0 && (newState == 2 || newState == 3)) {
         clearEffects();
         cancelStateTimers();
      }

      state = newState;
   }

   public static final void addEffect(MoveTween effect) {
      effects.addElement(effect);
   }

   public static final void clearEffects() {
      effects.removeAllElements();
   }

   public static final void removeEffect(MoveTween effect) {
      effects.removeElement(effect);
   }

   public static final void updateEffects() {
      for(int i = 0; i < effects.size(); ++i) {
         MoveTween tween;
         (tween = (MoveTween)effects.elementAt(i)).update();
      }

   }

   /**
    * Subtracts Application.frameDelta from each entry. An expired entry calls current.handleAction
    * with its id and is then removed, and the index steps back so the following entry is not
    * skipped.
    */
   public static final void updateTimers() {
      for(int i = 0; i < timers.size(); ++i) {
         int[] timer = (int[])timers.elementAt(i);
         int[] entry = timer;
         timer[1] -= Application.frameDelta;
         if(entry[1] <= 0) {
            current.handleAction(entry[0]);
            timers.removeElementAt(i);
            --i;
         }
      }

   }

   public static final void addTimer(int id, int interval) {
      int[] timer = new int[]{id, interval};
      timers.addElement(timer);
   }

   /**
    * Keeps timers whose id is 2 or more, stepping the index back after each removal as
    * updateTimers does.
    */
   public static final void cancelStateTimers() {
      for(int i = 0; i < timers.size(); ++i) {
         int[] timer;
         if((timer = (int[])timers.elementAt(i))[0] < 2) {
            timers.removeElementAt(i);
            --i;
         }
      }

   }

   static {
      messageBox = new LayoutContainer();
      confirmAction = 1;
      cancelAction = 2;
      state = 0;
      effects = new Vector();
      timers = new Vector();
      softKeyLeft = new ClipView(true);
      softKeyRight = new ClipView(true);
      pendingEffect = 0;
      screenBuffer = null;
      transitionEffect = new ClipView(false);
      screenRect = new Rect(0, 0, screenWidth, screenHeight);
      transitioning = false;
      textBounds = new Rect(0, 0, 0, 0);
   }
}
