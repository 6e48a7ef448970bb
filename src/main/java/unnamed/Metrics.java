package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The one Canvas of the game (ScreenManager extends it). All state is static:
 * the logical screen size and scaling, the key masks latched once per frame,
 * the frame hooks Application calls and the clip stack of the widgets.
 */
public abstract class Metrics extends Canvas {
	/**
	 * Set only by setScreenSize. scaleX and scaleY map a 240 by 320 layout onto these.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/** Current clip rectangle; pushClip narrows it, popClip restores it. */
	public static Rect viewport = new Rect(0, 0, 0, 0);

	/** 16.16 scale of the scrolling speeds: 1.0 at a height of 320. */
	public static int scrollSpeed = 65536;

	/** Default max and span of a ProgressBar. */
	public static int defaultSpan = 1;

	/** 0 while the canvas is hidden or the game not started, 1 while shown. */
	public static int shownState = 0;

	public static boolean paused = false;
	public static boolean cheatsEnabled = false;
	public static boolean quietMode = false;

	private static Canvas canvas;
	private static Vector clipStack = new Vector();

	// key masks: held keys, the edges seen this frame and those since the last frame
	private static int down;
	private static int pressed;
	private static int released;
	private static int pendingPressed;
	private static int pendingReleased;

	public Metrics() {
		setFullScreenMode(true);
	}

	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		viewport = new Rect(0, 0, width, height);
		// 16.16 ratio of the height to 320. A height of 240 gives (240 << 16) / 320 = 49152, that
		// is 0.75.
		scrollSpeed = (height << 16) / 320;
	}

	/** Makes the canvas current unless it is (MicroEmulator sends hideNotify for a repeated setCurrent). */
	private static void show() {
		if (Application.display.getCurrent() != canvas)
			Application.display.setCurrent(canvas);
	}

	public static void setScreenManager(ScreenManager manager) {
		canvas = manager;
		show();
	}

	public static void onStart() {
		show();
		// Drops keys held or pressed before the start, so they do not act on the first frame.
		flushInput();
		shownState = 1;
	}

	public static void resumeDisplay() {
		show();
	}

	public static void resumeScreen() {
		flushInput();
		canvas.repaint();
		Application.instance.resumeMusic();
	}

	/** Latches the key edges for this frame. */
	public static void beginFrame() {
		// Pending edges are cleared once latched. Each press or release is therefore seen in
		// exactly one frame, even if several arrive between frames.
		pressed = pendingPressed;
		released = pendingReleased;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	public static void endFrame() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public static void flushMemory() {
	}

	public void tick() {
	}

	public static boolean isKeyDown(int mask) {
		return (down & mask) != 0;
	}

	/** True if one of the keys was pressed since the last frame. */
	public static boolean isKeyHeld(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean wasKeyReleased(int mask) {
		return (released & mask) != 0;
	}

	public static void flushInput() {
		down = pressed = released = pendingPressed = pendingReleased = 0;
	}

	public static int scaleX(int v) {
		// Multiplies before dividing to keep precision, so 120 on a 480-wide screen gives 240. v *
		// screenWidth must stay within int.
		return v * screenWidth / 240;
	}

	public static int scaleY(int v) {
		return v * screenHeight / 320;
	}

	public static void pushClip(Rect rect) {
		Rect old = viewport;
		// Every pushClip needs a matching popClip. Popping an empty stack throws, as lastElement
		// does on an empty Vector.
		clipStack.addElement(old);
		int x = Math.max(old.x, rect.x);
		int y = Math.max(old.y, rect.y);
		// The new clip is the intersection of the two. Disjoint rectangles give a width or height
		// of 0, never a negative one.
		viewport = new Rect(x, y, Math.max(0, Math.min(old.x + old.width, rect.x + rect.width) - x),
				Math.max(0, Math.min(old.y + old.height, rect.y + rect.height) - y));
	}

	public static void popClip() {
		viewport = (Rect) clipStack.lastElement();
		clipStack.removeElementAt(clipStack.size() - 1);
	}

	/** The game's key mask: 1 up, 2 left, 4 right, 8 down, 16 fire, 32 << digit, 32768 / 65536 soft keys. */
	private int keyMask(int keyCode) {
		switch (keyCode) {
		case -6:
		case -21:
			return 32768;
		case -7:
		case -22:
			return 65536;
		case 42:
			return 1 << 17;
		case 35:
			return 1 << 18;
		case 50:
			// These digits set both a direction bit and their digit bit. '2' gives 1 | 128, so it
			// works as up and as digit 2.
			return 1 | 32 << 2;
		case 52:
			return 2 | 32 << 4;
		case 53:
			return 16 | 32 << 5;
		case 54:
			return 4 | 32 << 6;
		case 56:
			return 8 | 32 << 8;
		}
		// Other digits get only 32 << digit: '0' is 32 and '9' is 16384.
		if (keyCode >= 48 && keyCode <= 57)
			return 32 << keyCode - 48;
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case LEFT:
			return 2;
		case RIGHT:
			return 4;
		case DOWN:
			return 8;
		case FIRE:
			return 16;
		}
		// Keys with no mapping share bit 19, so they never alias a game key.
		return 1 << 19;
	}

	protected void keyPressed(int keyCode) {
		int mask = keyMask(keyCode);
		// the purchase screen takes the keys itself
		if (GameApp.state == 4) {
			PurchaseDialog.keyPressed(mask);
			return;
		}
		down |= mask;
		pendingPressed |= mask;
	}

	protected void keyRepeated(int keyCode) {
		// Repeats add press edges but no down bits, and are dropped while the purchase screen is
		// up.
		if (GameApp.state != 4)
			pendingPressed |= keyMask(keyCode);
	}

	protected void keyReleased(int keyCode) {
		int mask = keyMask(keyCode);
		// Releases are never filtered by game state. A key pressed before the purchase screen
		// opened therefore does not stay held.
		down &= ~mask;
		pendingReleased |= mask;
	}

	protected void showNotify() {
		shownState = 1;
	}

	protected void hideNotify() {
		shownState = 0;
	}
}
