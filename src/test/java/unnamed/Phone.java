package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, as the phone does (a 240x320
 * resizable device, the JAD's properties, in-memory record stores), presses its keys on the event
 * thread and waits for the game to get somewhere. One phone per test JVM (surefire forks one per
 * test class). The game's classes come from the system class loader, so tests read them directly.
 */
public final class Phone {
	/**
	 * Key codes handed straight to the stage's keyPressed and keyReleased.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds();
	}

	private static boolean started;

	/** Starts the MIDlet and waits until its start-up has run. */
	public static synchronized void start() {
		// Later calls in the same JVM return at once and reuse the running MIDlet.
		if (started)
			return;
		started = true;
		Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
				"--resizableDevice", "240", "320", "com.dorbeno.j2me.game.GameApp", "--propertiesjad",
				"src/main/jad/Snooker.jad" });
		waitFor("the MIDlet to start", 30000, new Condition() {
			public boolean holds() {
				return Application.initialized && Metrics.shownState > 0;
			}
		});
	}

	/** Starts the MIDlet and goes through the title and the music prompt (music off) to the main menu. */
	public static void toMainMenu() {
		toMusicPrompt();
		press(RIGHT_SOFT);
		waitForScreen(MainMenuCanvas.mainMenu);
	}

	/** Starts the MIDlet and goes through the title to the music prompt. */
	public static void toMusicPrompt() {
		start();
		waitFor("the title", 20000, new Condition() {
			public boolean holds() {
				return GameApp.state == 0 && ScreenManager.currentScreen == null && MainMenuCanvas.titleImage != null;
			}
		});
		// Fire every 300 ms until the music prompt's message box is current.
		while (ScreenManager.currentScreen != ScreenManager.messageBox) {
			press(FIRE);
			pause(300);
		}
	}

	/** Runs r on the event thread, after the frames already queued, and waits for it. */
	public static void onEventThread(final Runnable r) {
		// A one-element array, so the inner class can set the flag that also serves as the lock.
		final boolean[] done = new boolean[1];
		Display.getDisplay(Application.instance).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					// In finally, so a throwing r still wakes the waiter.
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			// After 10 s this returns without error, whether or not r has run.
			long end = System.currentTimeMillis() + 10000;
			while (!done[0] && System.currentTimeMillis() < end)
				try {
					done.wait(50);
				} catch (InterruptedException e) {
				}
		}
	}

	/** Holds a key for ms milliseconds (a press seen by the next frame), then lets it go. */
	public static void hold(final int keyCode, int ms) {
		onEventThread(new Runnable() {
			public void run() {
				GameApp.stage.keyPressed(keyCode);
			}
		});
		pause(ms);
		onEventThread(new Runnable() {
			public void run() {
				GameApp.stage.keyReleased(keyCode);
			}
		});
		// The pause after release keeps two presses apart, so the next one is seen on its own.
		pause(60);
	}

	public static void press(int keyCode) {
		hold(keyCode, 60);
	}

	/** Moves the selection of the current menu (or of the open in-game menu) to row and chooses it. */
	public static void choose(ClipView row) {
		Menu2 menu = ScreenManager.currentScreen instanceof Menu2 ? (Menu2) ScreenManager.currentScreen : PoolGame.activeMenu;
		for (int i = 0; menu.getSelected() != row; i++) {
			// More presses than rows means the row is never reached.
			if (i > menu.items.size())
				throw new AssertionError("the row is not in the current menu or cannot be selected");
			press(DOWN);
		}
		press(FIRE);
	}

	public static void waitForScreen(final ScreenBase screen) {
		waitFor("a screen", 10000, new Condition() {
			public boolean holds() {
				return ScreenManager.currentScreen == screen;
			}
		});
	}

	public static void waitFor(String what, long ms, Condition c) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; the game is in state " + GameApp.state
						+ " on " + ScreenManager.currentScreen);
			pause(20);
		}
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
