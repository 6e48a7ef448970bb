/*
 * Provides the shared base for the MIDlet: it records the singleton instance and Display, then
 * run() starts a loop that calls updateFrame repeatedly until destroyApp sets destroyed. Each
 * updateFrame picks one of three paths: the waiting path, a plain refresh when Metrics.shownState
 * is 0, or a timed frame. A timed frame measures the frame time over a five-slot ring buffer and
 * clamps it. It then publishes frameDelta and frameSpeed as statics for other classes, and runs
 * update() between Metrics.beginFrame and endFrame. Subclasses supply initGame, prepare, refresh,
 * update and the MIDlet lifecycle methods.
 */
package com.dorbeno.j2me.lib.sys;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Metrics;
import unnamed.MusicPlayer;
import unnamed.ScreenManager;

public abstract class Application extends MIDlet implements Runnable {

	public static Application instance = null;

	public static Display display = null;

	public static boolean initialized = false;

	public static boolean waiting = false;

	public static boolean pausePending = false;

	public static boolean loading = false;

	/**
	 * Captured once when the class loads, so printMemoryStatus reports usage relative to that
	 * moment.
	 */
	public static long initialFreeMemory = Runtime.getRuntime().freeMemory();

	public static int colorScheme = 0;

	public static long lastSleepTime;

	/**
	 * Ring buffer of the last five frame timestamps; the slot at frameIndex holds the time from
	 * five frames ago.
	 */
	private static long[] frameTimes = new long[5];

	/**
	 * -1 means the buffer has not been seeded yet; updateFrame seeds it on its first timed frame.
	 */
	private static int frameIndex = -1;

	public static long lastFrameTime = System.currentTimeMillis();

	/**
	 * Milliseconds per frame, kept within 10..100 by updateFrame, or 0 while Metrics.paused.
	 */
	public static int frameDelta = 20;

	public static int frameSpeed = 0;

	public Thread gameThread;

	public static boolean destroyed = false;

	public Application() {
		instance = this;
		display = Display.getDisplay( this );
		printMemoryStatus();
	}

	public abstract void initGame();

	public static void printMemoryStatus() {
		collectGarbage();
		long freeMemory = Runtime.getRuntime().freeMemory();
		// Used memory is initialFreeMemory minus current free memory, measured after a gc request
		// so released objects are not counted.
		System.out.println( new StringBuffer().append( "Memory Status: " ).append( initialFreeMemory - freeMemory ).append( " / " ).append( initialFreeMemory ).append( " [" ).append( freeMemory ).append( " free]" ).toString() );
	}

	/**
	 * Enforces a minimum of 2500 ms between successive calls by sleeping off the remainder; an
	 * interrupted sleep just returns early.
	 */
	public static void throttleFrame() {
		long remaining;
		if ( ( remaining = 2500L - ( System.currentTimeMillis() - lastSleepTime ) ) > 0L )
			try {
				Thread.sleep( remaining );
			} catch ( Exception e ) {
			}
		lastSleepTime = System.currentTimeMillis();
	}

	/**
	 * Only the first call with a non-zero scheme takes effect. Calling it with 0 leaves
	 * colorScheme at 0 but still sets the default background color. Schemes other than 1..4 also
	 * get the default color.
	 */
	public static void setColorScheme( int scheme ) {
		if ( colorScheme == 0 ) {
			colorScheme = scheme;
			int color = 0xff7f7f;
			switch ( scheme ) {
			case 1:
				color = 0xff0000;
				break;
			case 2:
				color = 0xff00ff;
				break;
			case 3:
				color = 0xffff00;
				break;
			case 4:
				color = 0xff00;
			}
			ScreenManager.current.backgroundColor = color;
		}
	}


	/**
	 * Runs this object's run() on a new thread; an Error while creating or starting it exits the
	 * application.
	 */
	public final void startThread() {
		try {
			Thread thread = new Thread( this );
			thread.start();
		} catch ( Error e ) {
			exitApp();
		}
	}

	public abstract void prepare();

	public abstract void refresh();

	/**
	 * Does nothing while loading. Otherwise it sets pausePending so the next timed frame restarts
	 * its clock, and sleeps around Metrics.flushMemory.
	 */
	public static void pauseLoop() {
		if ( !loading ) {
			pausePending = true;
			try {
				Thread.sleep( 50L );
			} catch ( Exception e ) {
			}
			Metrics.flushMemory();
			try {
				Thread.sleep( 50L );
			} catch ( Exception e ) {
			}
		}
	}

	public final void run() {
		// initialized only becomes true after initGame and Metrics.onStart have both returned.
		initGame();
		Metrics.onStart();
		initialized = true;
		lastFrameTime = System.currentTimeMillis();
		try {
			// The runnable executes its first frame on gameThread. callSerially then re-queues it
			// on the display event thread, so later frames run there, paced by the 5 ms sleep,
			// until destroyed is set.
			gameThread = new Thread( new Runnable() {
				public final void run() {
					if ( !destroyed ) {
						updateFrame();
						display.callSerially( this );
						try {
							Thread.sleep( 5L );
						} catch ( InterruptedException e ) {
							e.printStackTrace();
						}
					}
				}
			} );
			gameThread.start();
		} catch ( Error e ) {
			destroyApp( false );
			notifyDestroyed();
		}
	}

	public final void updateFrame() {
		// prepare runs only on the waiting path and only while something is shown.
		if ( Metrics.shownState > 0 && waiting )
			prepare();
		if ( waiting ) {
			try {
				synchronized ( this ) {
					this.wait( 50L );
				}
			} catch ( Exception e ) {
			}
			// Resetting the clock keeps the waiting time out of the next frame's delta.
			lastFrameTime = System.currentTimeMillis();
		} else if ( Metrics.shownState == 0 ) {
			refresh();
		} else {
			long now = System.currentTimeMillis();
			// After a pause, the gap since the last frame is discarded instead of being measured
			// as one long frame.
			if ( pausePending ) {
				pausePending = false;
				lastFrameTime = now;
			}
			// A gap over 4 s is treated as a resume: the screen is refreshed and no update runs
			// for that frame.
			if ( now - lastFrameTime > 4000L ) {
				lastFrameTime = now;
				refresh();
			} else {
				frameDelta = (int) ( now - lastFrameTime );
				lastFrameTime = now;
				// Seeding spaces the slots 32 ms apart. On the very first frame slot 0 equals now,
				// so the average is 0 and the clamp raises it to 10.
				if ( frameIndex == -1 ) {
					for ( int i = 0; i < 5; ++i )
						frameTimes[i] = lastFrameTime - (long) ( i * 32 );
					frameIndex = 0;
				}
				// average the frame time over the last five frames
				frameDelta = (int) ( lastFrameTime - frameTimes[frameIndex] ) / 5;
				// Example: if the stored time is 100 ms older than now, frameDelta becomes 20; the
				// slot is then overwritten with now for use five frames later.
				frameTimes[frameIndex++] = lastFrameTime;
				if ( frameIndex >= 5 )
					frameIndex = 0;
				frameDelta = frameDelta < 10 ? 10 : ( frameDelta > 100 ? 100 : frameDelta );
				// For a 20 ms frame frameSpeed is 1320.
				frameSpeed = frameDelta * 66;
				if ( Metrics.paused )
					frameDelta = frameSpeed = 0;
				MusicPlayer.update();
				Metrics.beginFrame();
				// Catching here lets Metrics.endFrame and flushMemory still run when update
				// throws.
				try {
					update();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				Metrics.endFrame();
				Metrics.flushMemory();
			}
		}
	}

	public abstract void update();

	public void destroyApp( boolean unconditional ) {
		try {
			destroyed = true;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public abstract void startApp() throws MIDletStateChangeException;

	public abstract void pauseApp();

	public abstract void resumeMusic();

	/**
	 * Requires instance to be set; afterwards instance is null.
	 */
	public static final void exitApp() {
		try {
			instance.destroyApp( true );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		instance.notifyDestroyed();
		instance = null;
	}

	public static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Each position below width whose power of ten exceeds value adds one padChar. For example (7,
	 * 3, '0') gives "007" and (42, 3, '0') gives "042". Zero prints as padChars only: (0, 3, '0')
	 * gives "000".
	 */
	public static final String padNumber( int value, int width, char padChar ) {
		String result = "";
		int divisor = 1;
		for ( int digit = 1; digit < width; ++digit ) {
			if ( value / divisor < 10 )
				result = new StringBuffer().append( result ).append( padChar ).toString();
			divisor *= 10;
		}
		if ( value == 0 )
			return new StringBuffer().append( result ).append( padChar ).toString();
		else
			return new StringBuffer().append( result ).append( value ).toString();
	}

}
