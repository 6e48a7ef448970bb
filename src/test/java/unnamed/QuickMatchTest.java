package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** A quick match against the computer. */
public class QuickMatchTest {
	/**
	 * 开始 → 快速开始 → 业余 → 3局 → 15个红球, then the opponent (left and back right to the last one unlocked). The
	 * player looks through the camera views, aims, sets spin and power and shoots; the computer plays its turns.
	 * Two frames won on the last black win the match, which unlocks the next opponent and records the best break
	 * into the honours table with its replay.
	 */
	@Test
	public void winningAMatchUnlocksTheNextOpponent() {
		Phone.toMainMenu();
		FrontEnd.open(MainMenuCanvas.mainMenu, "开始");
		FrontEnd.open(MainMenuCanvas.startMenu, "快速开始");
		FrontEnd.open(MainMenuCanvas.skillMenu, "业余");
		FrontEnd.open(MainMenuCanvas.roundsMenu, "3局");
		FrontEnd.open(MainMenuCanvas.settingsMenu, "15个红球");
		FrontEnd.ready(MainMenuCanvas.versusScreen);
		// The selection starts on index 3, the last opponent unlocked.
		assertEquals(3, VersusScreen.selectedIndex);
		Phone.press(Phone.LEFT);
		assertEquals(2, VersusScreen.selectedIndex);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT); // no further than the opponents unlocked
		assertEquals(3, VersusScreen.selectedIndex);
		Phone.press(Phone.FIRE);
		Play.waitState(0);
		// 业余 gives difficulty 1.
		assertEquals(1, PoolGame2.difficulty);
		assertEquals(3, PoolGame.matchFrames);
		assertEquals(22, PoolGame2.ballCount);
		assertEquals(VersusScreen.opponentIds[3], PoolGame2.level);

		// the player's turn: views, aim, spin, power, shot; then play on until the computer has taken a turn
		Play.toAim(0);
		Phone.press(Phone.LEFT_SOFT); // 视角
		Play.waitState(8);
		Phone.press(Phone.DOWN); // the 3-D cameras, 1 to 8 round the table
		int view = PoolGame.aimMode;
		Phone.press(Phone.RIGHT); // the next camera round (8 follows 1)
		// Right steps down one camera and 1 wraps to 8: 1 gives 8, 5 gives 4.
		assertEquals(view < 2 ? view + 7 : view - 1, PoolGame.aimMode);
		// At most one full round, until a view shows the opponent by the table.
		for (int i = 0; i < 8 && GameApp.session.imageTable < 2; i++)
			Phone.press(Phone.RIGHT); // to a camera whose view shows the opponent by the table
		assertNotNull(GameApp.session.overlayImage);
		Phone.press(Phone.FIRE);
		Play.waitState(2);
		int heading = PoolGame.heading;
		Phone.hold(Phone.LEFT, 300);
		assertNotEquals(heading, PoolGame.heading);
		Phone.press(Phone.FIRE);
		Play.waitState(3);
		Phone.hold(Phone.UP, 200); // top spin
		Phone.press(Phone.FIRE);
		Play.waitState(4);
		Phone.hold(Phone.DOWN, 200); // softer
		int power = PoolGame.shotPower;
		// 32768 is half of full power in 16.16.
		assertTrue(power < 32768);
		Phone.press(Phone.FIRE);
		Play.waitState(5);
		assertTrue("top spin", PoolGame2.forces[0][1] > 0);
		// Within 1 << 11 = 2048, a 32nd of full power.
		assertEquals(power, PoolGame2.power, 1 << 11);
		Phone.waitFor("the computer's turn", 90000, new Phone.Condition() {
			public boolean holds() {
				if (PoolGame.gameState.state == 5 && PoolGame2.currentPlayer == 1)
					return true;
				if (PoolGame.gameState.state == 2)
					Play.shootByKeys();
				else if (PoolGame.gameState.state != 5)
					Phone.press(Phone.FIRE);
				return false;
			}
		});
		Play.rest();

		// two frames, each won by potting the last black into the middle pocket
		for (int frame = 1; frame <= 2; frame++) {
			// Only the cue ball at 8 inches and the black (ball 6) at 16 inches, both on y = 0,
			// with no score.
			Play.position(new int[][] { { 0, 8, 0 }, { 6, 16, 0 } }, 0, 0, 0);
			Play.toAim(0);
			Play.shootByKeys();
			Play.waitState(12);
			assertEquals("你赢了", FrontEnd.text(PoolGame.dialog).trim());
			// coinTosses[0] counts the frames the player has won.
			assertEquals(frame, PoolGame.coinTosses[0]);
			Play.endFrame();
			if (frame == 1)
				Play.waitState(0); // the next frame
		}
		// The closing message names opponent 4, the one the win unlocks.
		assertTrue(FrontEnd.message().endsWith(VersusScreen.getPlayerName(VersusScreen.opponentIds[4])));
		assertEquals(4, MainMenuCanvas.unlocks[0]);
		Phone.press(Phone.FIRE);
		FrontEnd.ready(MainMenuCanvas.mainMenu);

		String opponent = VersusScreen.getShortName(VersusScreen.opponentIds[3]);
		for (int slot = 0; slot < 2; slot++) { // each frame's best break, with its replay
			// The black is worth 7, so each frame's best break is 7, and the two frames fill slots
			// 0 and 1.
			assertEquals(7, GameApp.hiscoreTable.getValue(2, slot));
			assertEquals(opponent, GameApp.hiscoreTable.getLabel(2, slot));
			PoolGame.ballsStack.removeAllElements();
			// Slot i's replay is in record 5 + i.
			assertTrue(GameApp.loadReplay(5 + slot));
			assertNotEquals(0, PoolGame.ballsStack.size());
		}
	}
}
