package unnamed;

import com.dorbeno.j2me.game.GameApp;

/** Test helper for the front-end jobs: picks menu rows by their labels, reads page texts, starts a quick match. */
public final class FrontEnd {
	/** Waits until screen is shown and takes keys (its slide-in has ended). */
	public static void ready(final ScreenBase screen) {
		Phone.waitFor("a screen to take keys", 10000, new Phone.Condition() {
			public boolean holds() {
				// GameApp.state must be 1; during a match it is 2, and a menu behind the match
				// would not count.
				return ScreenManager.currentScreen == screen && ScreenManager.state == 1 && GameApp.state == 1;
			}
		});
	}

	/** Waits for a message box to take keys and returns its text. */
	public static String message() {
		Phone.waitFor("a message", 10000, new Phone.Condition() {
			public boolean holds() {
				// Unlike ready, GameApp.state is not checked.
				return ScreenManager.currentScreen == ScreenManager.messageBox && ScreenManager.state == 1;
			}
		});
		return text(ScreenManager.messageBox);
	}

	/** The row of menu labelled text. */
	public static ClipView row(Menu2 menu, String text) {
		for (int i = 0; i < menu.items.size(); i++) {
			ClipView row = (ClipView) menu.items.elementAt(i);
			// Rows are ClipViews around a Label; rows holding anything else are skipped, and the
			// first match wins.
			if (row.child instanceof Label && text.equals(((Label) row.child).text))
				return row;
		}
		// A wrong label fails at once instead of waiting out a timeout.
		throw new AssertionError("no row " + text);
	}

	/** Chooses the row labelled text of menu once the menu takes keys. */
	public static void open(Menu2 menu, String text) {
		ready(menu);
		Phone.choose(row(menu, text));
	}

	/** The text of a page or message box, its lines joined. */
	public static String text(LayoutContainer page) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < page.items.size(); i++)
			if (page.items.elementAt(i) instanceof Label)
				sb.append(((Label) page.items.elementAt(i)).text);
		return sb.toString();
	}

	/** From the main menu, starts a quick match: 菜鸟, 3局, 6个红球, the first opponent. */
	public static void startQuickMatch() {
		open(MainMenuCanvas.mainMenu, "开始");
		open(MainMenuCanvas.startMenu, "快速开始");
		open(MainMenuCanvas.skillMenu, "菜鸟");
		open(MainMenuCanvas.roundsMenu, "3局");
		open(MainMenuCanvas.settingsMenu, "6个红球");
		ready(MainMenuCanvas.versusScreen);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the match", 10000, new Phone.Condition() {
			public boolean holds() {
				return GameApp.state == 2;
			}
		});
	}

	/** Plays the match on (fire goes on, aims and shoots) until a shot has been played and the table is still. */
	public static void playAShot() {
		Phone.waitFor("a shot to be played", 90000, new Phone.Condition() {
			public boolean holds() {
				int state = PoolGame.gameState.state;
				// Polled by waitFor, this condition also plays the match. It is done once
				// ballsStack is not empty, the state is 2 or 10 and ballCount is 0.
				if (PoolGame.ballsStack.size() > 0 && (state == 2 || state == 10) && PoolGame.ballCount == 0)
					return true;
				// No fire is pressed in states 5 and 7.
				if (state != 5 && state != 7)
					Phone.press(Phone.FIRE);
				// Paces the presses so each one is handled before the next poll.
				Phone.pause(300);
				return false;
			}
		});
	}

	/** Right soft key (菜单), then 退出 in the pause menu: back to the main menu; the match is saved to its slot. */
	public static void quitMatch() {
		Phone.waitFor("the pause menu", 10000, new Phone.Condition() {
			public boolean holds() {
				if (PoolGame.activeMenu == PoolGame.pauseMenu && PoolGame.menuOpen)
					return true;
				Phone.press(PoolGame.gameState.state == 1 ? Phone.FIRE : Phone.RIGHT_SOFT); // go on from a turn's start
				Phone.pause(200);
				return false;
			}
		});
		// At most 8 DOWN presses. FIRE follows even if quitItem was not reached, and then ready
		// below times out.
		for (int i = 0; PoolGame.pauseMenu.getSelected() != PoolGame.quitItem && i < 8; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		ready(MainMenuCanvas.mainMenu);
	}
}
