package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A match of two players on one phone, and on its table the rules a frame of snooker follows:
 * each rule's case sets a position up in a new frame and plays the shot as the power state does,
 * through the game's own physics and scoring.
 */
public class RulesTest {
	/**
	 * Runs once for the whole class, so every test plays inside this one two-player, five-frame,
	 * ten-red match and shares its totals.
	 */
	@BeforeClass
	public static void startATwoPlayerMatch() {
		Phone.toMainMenu();
		// Items are picked by their shown label, each from the menu the previous choice opens, so
		// the order of these calls matters.
		FrontEnd.open(MainMenuCanvas.mainMenu, "开始");
		FrontEnd.open(MainMenuCanvas.startMenu, "多人模式");
		FrontEnd.open(MainMenuCanvas.roundsMenu, "5局");
		FrontEnd.open(MainMenuCanvas.settingsMenu, "10个红球");
		Play.waitState(0);
	}

	// a new frame, as the next one after a frame's end
	private static void newFrame() {
		// The reset runs on the event thread, so it does not interleave with the game's own
		// updates there.
		Phone.onEventThread(new Runnable() {
			public void run() {
				PoolGame.resetGame();
			}
		});
	}

	// a new frame with only balls on the table
	private static void frame(int[][] balls, int score0, int score1) {
		// The new frame comes first so the position below replaces the full rack rather than
		// adding to a frame in play.
		newFrame();
		// Each row is {ball, x, y}: ball 0 is the cue ball, 1 to 6 the colours and 7 upward the
		// reds, as the masks checked below show (0x7E is balls 1 to 6; 3 << 7 is reds 7 and 8).
		Play.position(balls, 0, score0, score1);
	}

	/** 开始 → 多人模式 → 5局 → 10个红球: both players aim and shoot with the keys, turn about. */
	@Test
	public void twoPlayersTakeTheirTurnsByKeys() {
		newFrame();
		assertEquals(0, PoolGame2.playerCount);
		assertEquals(5, PoolGame.matchFrames);
		// 17 balls are the cue ball, 6 colours and the 10 reds chosen in the menu.
		assertEquals(17, Integer.bitCount(PoolGame2.activeMask));
		assertEquals("玩家 1", PoolGame.playerNames[0]);
		assertEquals("玩家 2", PoolGame.playerNames[1]);
		for (int player = 0; player < 2; player++) {
			Play.toAim(player); // the other player shoots as aimed meanwhile
			assertFalse(PoolGame2.shouldPlay);
			Play.shootByKeys();
		}
	}

	/**
	 * A miss, the cue ball potted and the wrong ball hit first are fouls: the opponent gets 4, or the value of the
	 * ball involved when higher, and the turn. A foul that leaves the opponent snookered gives a free ball.
	 */
	@Test
	public void foulsScoreForTheOpponent() {
		frame(new int[][] { { 0, 0, -40 }, { 7, 0, 40 }, { 6, 0, 59 } }, 0, 0);
		Play.shoot(-1, 1 << 12); // along the baulk line, hitting nothing
		assertEquals(1, PoolGame2.foulType);
		// Nothing is hit, so the foul is worth the minimum of 4.
		assertEquals(4, PoolGame2.scores[1]);
		Play.waitState(17);

		frame(new int[][] { { 0, 33, 0 }, { 7, -20, 30 }, { 6, 0, 59 } }, 0, 0);
		Play.shoot(-1, 1 << 13); // into the middle pocket
		assertEquals(2, PoolGame2.foulType);
		assertEquals(4, PoolGame2.scores[1]);

		frame(new int[][] { { 0, 0, 0 }, { 6, 0, 20 }, { 7, 20, 40 } }, 0, 0);
		Play.shoot(6, 1 << 13); // the black first while a red is on
		assertEquals(4, PoolGame2.foulType);
		// The black, ball 6, is worth 7, which beats the minimum of 4; the striker scores nothing.
		assertEquals(7, PoolGame2.scores[1]);
		assertEquals(0, PoolGame2.scores[0]);

		// cue ball left behind the black, the red beyond it: the next player is snookered
		frame(new int[][] { { 0, 0, 0 }, { 6, 0, 20 }, { 7, 0, 40 }, { 5, 10, -10 } }, 0, 0);
		Play.shoot(-1, 0);
		assertEquals(1, PoolGame2.foulType);
		Play.waitState(17);
		Phone.press(Phone.FIRE);
		Play.waitState(6);
		Phone.press(Phone.FIRE);
		Play.waitState(1);
		assertEquals("the turn passes", 1, PoolGame2.currentPlayer);
		assertTrue("free ball", PoolGame2.ballInHand);
		// Every ball still on the table except the cue ball counts as on.
		assertEquals("any ball is on", PoolGame2.activeMask & ~1, PoolGame.gameState.getShotValue() & PoolGame2.activeMask);
	}

	/** A red potted scores 1 and puts a colour on for the same player; a colour potted scores and is re-spotted. */
	@Test
	public void redsThenColours() {
		frame(new int[][] { { 0, 20, 0 }, { 7, 30, 0 }, { 8, -20, 30 }, { 6, 0, 59 } }, 0, 0);
		Play.shoot(7, 1 << 15);
		assertEquals(0, PoolGame2.foulType);
		assertEquals(1, PoolGame2.scores[0]);
		assertTrue("a colour is on", PoolGame2.turnOver);
		// 0x7E sets bits 1 to 6: any colour may be played.
		assertEquals(0x7E, PoolGame.gameState.getShotValue());

		Play.position(new int[][] { { 0, 20, 0 }, { 6, 30, 0 }, { 8, -20, 30 } }, 0, 1, 0);
		Phone.onEventThread(new Runnable() {
			public void run() {
				PoolGame2.turnOver = true; // the colour after the red
			}
		});
		Play.shoot(6, 1 << 15);
		assertEquals(0, PoolGame2.foulType);
		// 1 for the earlier red plus 7 for the black.
		assertEquals(8, PoolGame2.scores[0]);
		assertTrue("the black is back on its spot", (PoolGame2.activeMask & 1 << 6) != 0 && Play.onSpot(6));
		assertFalse("the reds are on", PoolGame2.turnOver);
		assertEquals(0, PoolGame2.currentPlayer);

		// no red left: the colours in order, the lowest first
		Play.position(new int[][] { { 0, 20, 0 }, { 3, 30, 0 }, { 2, -20, 30 }, { 6, 0, 59 } }, 0, 0, 0);
		// No shot is needed: placing the balls alone decides what is on; ball 2 is the lowest
		// colour left.
		assertEquals(1 << 2, PoolGame.gameState.getShotValue());
	}

	/**
	 * The last black potted ends the frame for the player ahead, and one frame of five is not the match: fire
	 * starts the next. On equal scores the black is re-spotted and played again.
	 */
	@Test
	public void theLastBlackEndsTheFrame() {
		// Frames won build up across the whole match, so this test checks the change rather than a
		// fixed count.
		int won = PoolGame.coinTosses[0];
		frame(new int[][] { { 0, 8, 0 }, { 6, 16, 0 } }, 0, 0);
		Play.shoot(6, 1 << 15);
		Play.waitState(12);
		assertEquals(7, PoolGame2.scores[0]);
		assertEquals(0, PoolGame2.lastResult);
		assertEquals(won + 1, PoolGame.coinTosses[0]);
		assertEquals("玩家 1 胜利", FrontEnd.text(PoolGame.dialog).trim());
		Play.endFrame();
		Play.waitState(0); // the next frame
		assertEquals(17, Integer.bitCount(PoolGame2.activeMask));
		assertEquals(0, PoolGame2.scores[0]);

		// At 0 to 7, potting the black makes the scores level at 7 each.
		frame(new int[][] { { 0, 8, 0 }, { 6, 16, 0 } }, 0, 7);
		Play.shoot(6, 1 << 15);
		Play.waitState(6);
		assertTrue(PoolGame.isRunning());
		Phone.press(Phone.FIRE);
		Play.waitState(18);
		assertTrue("the black is re-spotted", (PoolGame2.activeMask & 1 << 6) != 0 && Play.onSpot(6));
		// A tie wins no frame, so the count is unchanged.
		assertEquals(won + 1, PoolGame.coinTosses[0]);
	}

	/** The computer aims at a ball on: a colour after a red, a red otherwise. */
	@Test
	public void theComputerChoosesABallOn() {
		int[][] balls = { { 0, 0, -40 }, { 7, 10, 20 }, { 8, -20, 30 }, { 1, 12, -43 }, { 4, 0, 0 }, { 6, 0, 59 } };
		for (int colourOn = 0; colourOn < 2; colourOn++) {
			frame(balls, 0, 0);
			final boolean colour = colourOn == 1;
			final int[] on = new int[1];
			Phone.onEventThread(new Runnable() {
				public void run() {
					PoolGame2.setLevel(VersusScreen.opponentIds[3]);
					PoolGame2.currentPlayer = 1;
					PoolGame2.turnOver = colour;
					// Read before the computer's shot, so it holds what was on when it chose.
					on[0] = PoolGame.gameState.getShotValue();
					PoolGame.gameState.playComputerShot(); // the computer's turn, as state 1 plays it
				}
			});
			// With no colour on, only the two reds, balls 7 and 8, are on.
			assertEquals(colour ? 0x7E : 3 << 7, on[0]);
			assertTrue("ball " + PoolGame2.shotTarget + " is on", (on[0] & 1 << PoolGame2.shotTarget) != 0);
			// Waiting for the shot to finish keeps the next frame from resetting a table still in
			// motion.
			Play.waitState(5); // the shot is played
		}
	}

	// runs the computer's private search step name on its InputHandler, on the event thread, and returns its result
	private static Object search(final String name, final Class[] types, final Object[] args) {
		// A one-element array carries the result out of the Runnable, which can only capture final
		// locals.
		final Object[] result = new Object[1];
		Phone.onEventThread(new Runnable() {
			public void run() {
				try {
					// getDeclaredMethod sees only InputHandler's own methods, and the types must
					// match exactly: int.class, not Integer.class.
					Method m = InputHandler.class.getDeclaredMethod(name, types);
					m.setAccessible(true);
					result[0] = m.invoke(PoolGame2.input, args);
				} catch (Exception e) {
					// The exception becomes the result, so the caller's assertion fails and shows
					// it.
					result[0] = e;
				}
			}
		});
		// Valid only if onEventThread has waited for the Runnable to finish.
		return result[0];
	}

	// a private field of the computer's InputHandler
	private static Field field(String name) throws Exception {
		Field f = InputHandler.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The computer's search simulates its shots as they would run, first contacts and strengths included. */
	@Test
	public void theComputersSearchSimulatesItsShots() throws Exception {
		// a follow-up shot: the cue ball, sent at the side cushion, comes off it into the red, which it has hit first
		frame(new int[][] { { 0, 0, 10 }, { 1, 29, 22 }, { 7, -20, 40 } }, 0, 0);
		UnitState move = new UnitState();
		move.targetIndex = 1;
		move.targetPos[0] = Config.limitX;
		move.targetPos[1] = 20 * Play.IN;
		move.dx = 20000;
		assertEquals("the red, hit first, is not potted", Integer.valueOf(4), search("simulateMove", new Class[] {
				UnitState.class, int[].class, int[].class }, new Object[] { move, new int[] { 0, 30 * Play.IN }, new int[2] }));
		// steering the cue ball, by a cut on the red, into region 10 (around the centre spot): the first, softest
		// strength stops it there
		frame(new int[][] { { 0, 0, 10 }, { 1, 0, 16 } }, 0, 0);
		move = new UnitState();
		move.targetIndex = 1;
		// Aimed 1.5 IN beside the red's centre, so the cue ball cuts it.
		move.targetPos[0] = PoolGame2.positions[1][0] + Play.IN * 3 / 2;
		move.targetPos[1] = PoolGame2.positions[1][1];
		assertEquals(Boolean.TRUE, search("searchAroundCell", new Class[] { UnitState.class, int.class }, new Object[] { move,
				Integer.valueOf(10) }));
		assertEquals("the strength kept stops the cue ball in the region", Integer.valueOf(1), search("probeWithTrace",
				new Class[] { UnitState.class }, new Object[] { move }));
		// pushing the red into the right middle pocket: the yellow behind it and the green beside that each make a plant
		frame(new int[][] { { 0, 11, -5 }, { 1, 30, 0 }, { 2, 21, 0 }, { 3, 22, -4 } }, 0, 0);
		final Vector candidates = (Vector) field("candidates").get(PoolGame2.input);
		Phone.onEventThread(new Runnable() {
			public void run() {
				PoolGame2.pocketed = 0xE; // the red, the yellow and the green are on
				InputHandler.currentCost = 1 << 30; // no candidate is too dear
				// Emptied so that only the moves added by the call below are counted.
				candidates.removeAllElements();
			}
		});
		field("activeMask").setInt(PoolGame2.input, 0xE);
		search("addPushMoves", new Class[] { int.class, int.class }, new Object[] { Integer.valueOf(1), Integer.valueOf(3) });
		StringBuffer pushers = new StringBuffer();
		for (int i = 0; i < candidates.size(); i++)
			pushers.append(((UnitState) candidates.elementAt(i)).partnerIndex).append(' ');
		// One plant per ball behind the red, the yellow before the green.
		assertEquals("2 3 ", pushers.toString());
	}

	/** A hard break into the full rack: every ball comes to rest on the bed of the table, no two overlapping. */
	@Test
	public void aShotEndsWithTheBallsAtRest() {
		newFrame();
		Play.shoot(7, 1 << 16);
		// shoot has returned only once nothing is moving.
		assertEquals(0, PoolGame2.movingMask);
		int potted = 0;
		for (int i = 0; i < PoolGame2.ballCount; i++) {
			int[] p = PoolGame2.positions[i];
			if ((PoolGame2.activeMask & 1 << i) == 0) {
				potted++;
				continue;
			}
			assertTrue("ball " + i + " on the table", Math.abs(p[0]) < Config.halfOuterX && Math.abs(p[1]) < Config.halfOuterY);
			assertEquals(Config.halfStroke, p[2]);
			assertEquals(0, PoolGame2.velocities[i][0] | PoolGame2.velocities[i][1]);
			for (int j = 0; j < i; j++) {
				int[] q = PoolGame2.positions[j];
				if ((PoolGame2.activeMask & 1 << j) != 0)
					assertTrue(i + " and " + j + " apart", Math.hypot(p[0] - q[0], p[1] - q[1]) > Config.strokeWidth - Play.IN / 8);
			}
		}
		// Every ball missing from the mask counts as potted.
		assertEquals(PoolGame2.ballCount - potted, Integer.bitCount(PoolGame2.activeMask));
		assertTrue(GameApp.state == 2);
	}
}
