package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** Practice: the practice table and its in-game menu. */
public class PracticeTest {
	/**
	 * 开始 → 练习模式 starts a practice table of 15 reds; its menu sets up 6 reds or the colours with the cue
	 * ball in hand, respots the colours, undoes a shot, moves the cue ball, and goes back to the main menu,
	 * keeping the table in the practice slot.
	 */
	@Test
	public void practiceTableAndItsMenu() {
		Phone.toMainMenu();
		FrontEnd.open(MainMenuCanvas.mainMenu, "开始");
		FrontEnd.open(MainMenuCanvas.startMenu, "练习模式");
		Play.waitState(0);
		assertEquals(1, PoolGame2.mode);
		// 22 balls: 15 reds, 6 colours and the cue ball.
		assertEquals(22, Integer.bitCount(PoolGame2.activeMask));
		Play.toAim(0);

		choose(PoolGame.setup6Item);
		Play.waitState(10);
		// 13 balls: 6 reds, 6 colours and the cue ball.
		assertEquals(13, Integer.bitCount(PoolGame2.activeMask));
		choose(PoolGame.setColoursItem);
		Play.waitState(10);
		// 0x7F sets bits 0 to 6: the cue ball and the six colours, no reds.
		assertEquals(0x7F, PoolGame2.activeMask);
		Play.toAim(0);

		Phone.onEventThread(new Runnable() {
			public void run() { // the blue potted, the pink knocked off its spot
				// Bit 4 is ball 4, the blue.
				PoolGame2.activeMask &= ~(1 << 4);
				PoolGame2.positions[5][0] += 10 * Play.IN;
			}
		});
		choose(PoolGame.respotItem);
		assertEquals(0x7F, PoolGame2.activeMask);
		for (int ball = 1; ball < 7; ball++)
			assertTrue("colour " + ball + " on its spot", Play.onSpot(ball));

		// Copy the coordinates, since the position arrays change in place during the shot.
		int[][] table = new int[7][];
		for (int ball = 0; ball < 7; ball++)
			table[ball] = new int[] { PoolGame2.positions[ball][0], PoolGame2.positions[ball][1] };
		Play.shootByKeys();
		Play.rest();
		Play.toAim(0);
		// The shot moved the cue ball, so the undo below has something to restore.
		assertNotEquals(table[0][1], PoolGame2.positions[0][1]);
		choose(PoolGame.undoItem);
		for (int ball = 0; ball < 7; ball++)
			assertArrayEquals(table[ball], new int[] { PoolGame2.positions[ball][0], PoolGame2.positions[ball][1] });

		choose(PoolGame.moveCueBallItem);
		Play.waitState(10);
		// In state 10, holding right moves the cue ball.
		Phone.hold(Phone.RIGHT, 300);
		assertNotEquals(table[0][0], PoolGame2.positions[0][0]);
		Phone.press(Phone.FIRE);
		Play.waitState(2);

		choose(PoolGame.mainMenuItem);
		FrontEnd.ready(MainMenuCanvas.mainMenu);
		// Slot 4 holds the practice table.
		assertTrue(GameApp.slotExists(4));
	}

	// the right soft key until the practice menu is open, then its row
	private static void choose(ClipView row) {
		Phone.waitFor("the practice menu", 10000, new Phone.Condition() {
			public boolean holds() {
				// Open, the practice menu is PoolGame.aimSprite.
				if (PoolGame.activeMenu == PoolGame.aimSprite && PoolGame.menuOpen)
					return true;
				Phone.press(Phone.RIGHT_SOFT);
				return false;
			}
		});
		Phone.choose(row);
	}
}
