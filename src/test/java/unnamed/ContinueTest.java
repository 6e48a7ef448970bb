package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** Continue a saved game, or start anew over it. */
public class ContinueTest {
	/**
	 * Quitting a quick match from its pause menu saves it to the "quick" slot; 开始 then offers 新游戏 and, under
	 * -继续-, 快速开始. Starting anew warns that the saved game would be lost (否 keeps it); 快速开始 continues the match
	 * as it was. Quitting again and confirming the warning drops the slot and goes on to a new game's levels.
	 */
	@Test
	public void aQuitMatchContinues() {
		Phone.toMainMenu();
		FrontEnd.startQuickMatch();
		FrontEnd.playAShot();
		// Deep copy: each row is its own int[], so cloning only the outer array would share rows
		// with the game.
		int[][] balls = copy(PoolGame2.positions);
		int[] scores = (int[]) PoolGame2.scores.clone();
		int player = PoolGame2.currentPlayer;
		FrontEnd.quitMatch();
		// The quick match is saved to slot 1 only; slot 2 must stay empty.
		assertTrue(GameApp.slotExists(1));
		assertFalse(GameApp.slotExists(2));

		FrontEnd.open(MainMenuCanvas.mainMenu, "开始");
		FrontEnd.ready(MainMenuCanvas.startMenu);
		assertFalse(MainMenuCanvas.newGameItem.hidden || MainMenuCanvas.continueItem.hidden
				|| MainMenuCanvas.quickStartItem.hidden);
		// With a saved game, the start menu shows 新游戏, -继续- and 快速开始, and hides the game-mode
		// title and multiplayer row.
		assertTrue(MainMenuCanvas.gameModeTitle.hidden && MainMenuCanvas.multiplayerItem.hidden);
		startAnew();
		// 否 keeps slot 1, so 快速开始 under -继续- still has a match to continue.
		Phone.press(Phone.RIGHT_SOFT); // 否
		FrontEnd.open(MainMenuCanvas.startMenu, "快速开始");
		Phone.waitFor("the match to go on", 10000, new Phone.Condition() {
			public boolean holds() {
				// The same state startQuickMatch waits for once a match runs.
				return GameApp.state == 2;
			}
		});
		assertTrue(PoolGame.isRunning());
		assertArrayEquals(balls, PoolGame2.positions);
		assertArrayEquals(scores, PoolGame2.scores);
		assertEquals(player, PoolGame2.currentPlayer);

		FrontEnd.quitMatch();
		FrontEnd.open(MainMenuCanvas.mainMenu, "开始");
		startAnew();
		// 是 drops slot 1; the skill menu follows, as for a new quick match.
		Phone.press(Phone.LEFT_SOFT); // 是
		FrontEnd.ready(MainMenuCanvas.skillMenu);
		assertFalse(GameApp.slotExists(1));
	}

	// 新游戏 → 快速开始 over the saved game: the warning
	private static void startAnew() {
		FrontEnd.open(MainMenuCanvas.startMenu, "新游戏");
		FrontEnd.open(MainMenuCanvas.startMenu, "快速开始");
		assertTrue(FrontEnd.message().startsWith("开始一个新游戏将会中断"));
	}

	/**
	 * Copies every row so the snapshot stays as it was while the match goes on.
	 */
	private static int[][] copy(int[][] a) {
		int[][] b = new int[a.length][];
		for (int i = 0; i < a.length; i++)
			b[i] = (int[]) a[i].clone();
		return b;
	}
}
