package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** In game: the pause menu and the replay menu. */
public class PauseMenuTest {
	/**
	 * The right soft key (菜单) opens the pause menu: 显示控制 / 隐藏控制 turns the control hints on or off and its
	 * row then says the other; 选项 opens the sound rows. After a shot (here at no power: a miss) the same key opens
	 * the replay menu, which says the feature is not bought. 重新开始 asks first: 否 plays on, 是 starts the frame
	 * again. 退出 leaves for the main menu.
	 */
	@Test
	public void pauseAndReplayMenus() {
		Phone.toMainMenu();
		FrontEnd.startQuickMatch();
		pause();
		// levelsNormal tells whether the control hints show, and the row offers the opposite.
		boolean hints = MainMenuCanvas.levelsNormal;
		assertEquals("游戏菜单 " + hints(hints) + " 重新开始 选项 退出 ", rows(PoolGame.pauseMenu));
		Phone.choose(PoolGame.controlsItem);
		assertEquals(!hints, MainMenuCanvas.levelsNormal);
		// Choosing a row closes the menu.
		assertFalse(PoolGame.menuOpen);
		pause();
		assertEquals(hints(!hints), ((Label) PoolGame.controlsItem.child).text);
		Phone.choose(PoolGame.optionsItem);
		assertSame(PoolGame.optionsMenu, PoolGame.activeMenu);
		boolean music = MainMenuCanvas.musicOn;
		Phone.choose(PoolGame.soundItem);
		assertEquals(!music, MainMenuCanvas.musicOn);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(PoolGame.menuOpen);

		Play.toAim(0);
		Phone.press(Phone.FIRE);
		Play.waitState(3);
		Phone.press(Phone.FIRE);
		Play.waitState(4);
		// With no power the cue ball misses; state 17 with foulType 1 shows it.
		Phone.hold(Phone.DOWN, 1500); // power down to nothing
		Phone.press(Phone.FIRE);
		Play.waitState(17);
		assertEquals(1, PoolGame2.foulType);
		Phone.press(Phone.RIGHT_SOFT);
		// After a shot, the same key opens the replay menu instead of the pause menu.
		assertSame(PoolGame.replayMenuSecond, PoolGame.activeMenu);
		assertTrue(PoolGame.menuOpen);
		assertEquals("您还没有购买此功能 ", rows(PoolGame.replayMenuSecond));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(PoolGame.menuOpen);

		pause();
		// Clone, so the comparison is against the scores as they were, not the same array.
		int[] scores = (int[]) PoolGame2.scores.clone();
		Phone.choose(PoolGame.restartItem);
		assertEquals("确定重新开始吗?", FrontEnd.message());
		Phone.press(Phone.RIGHT_SOFT); // 否
		Phone.waitFor("the match", 10000, new Phone.Condition() {
			public boolean holds() {
				return GameApp.state == 2;
			}
		});
		assertArrayEquals(scores, PoolGame2.scores);
		pause();
		Phone.choose(PoolGame.restartItem);
		FrontEnd.message();
		Phone.press(Phone.LEFT_SOFT); // 是
		Play.waitState(0);
		assertEquals(0, PoolGame2.scores[0] + PoolGame2.scores[1]);
		// After 是 every ball is back: one active bit per ball.
		assertEquals(PoolGame2.ballCount, Integer.bitCount(PoolGame2.activeMask));

		pause();
		Phone.choose(PoolGame.quitItem);
		FrontEnd.ready(MainMenuCanvas.mainMenu);
		assertFalse(PoolGame.isRunning());
	}

	private static String hints(boolean shown) {
		return shown ? "隐藏控制" : "显示控制";
	}

	// goes on (fire) to one of the player's states (aim, spin, power, views, cue ball in hand), then opens the menu
	private static void pause() {
		Phone.waitFor("the pause menu", 30000, new Phone.Condition() {
			public boolean holds() {
				// Right soft opens the menu only in the player's states; during a shot (state 5)
				// nothing is pressed.
				if (PoolGame.activeMenu == PoolGame.pauseMenu && PoolGame.menuOpen)
					return true;
				int state = PoolGame.gameState.state;
				if (state == 2 || state == 3 || state == 4 || state == 8 || state == 10)
					Phone.press(Phone.RIGHT_SOFT);
				else if (state != 5)
					Phone.press(Phone.FIRE);
				return false;
			}
		});
	}

	private static String rows(Menu2 menu) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < menu.items.size(); i++) {
			ClipView row = (ClipView) menu.items.elementAt(i);
			// Hidden rows are left out; each row shown is followed by one space, the title row
			// included.
			if (!row.hidden)
				sb.append(((Label) row.child).text).append(' ');
		}
		return sb.toString();
	}
}
