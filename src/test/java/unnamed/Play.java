package unnamed;

import com.dorbeno.j2me.game.GameApp;

/** Test helper for the match jobs: waits for the game screen's states and sets positions up on its table. */
public final class Play {
	/**
	 * 1 << 16 = 65536, so 8 inches is 524288.
	 */
	public static final int IN = 1 << 16; // an inch in the table's 16.16 units

	/** Waits until the game screen has settled in state (no change of state under way). */
	public static void waitState(final int state) {
		Phone.waitFor("game state " + state, 30000, new Phone.Condition() {
			public boolean holds() {
				// ballCount 0 is read as no change of state under way.
				return PoolGame.gameState.state == state && PoolGame.ballCount == 0;
			}
		});
	}

	/** Goes on with fire (messages, the computer's turns, the cue ball in hand) until player aims (state 2). */
	public static void toAim(final int player) {
		Phone.waitFor("player " + player + " to aim", 90000, new Phone.Condition() {
			public boolean holds() {
				int state = PoolGame.gameState.state;
				if (PoolGame.ballCount != 0) // a change of state under way
					return false;
				if (state == 2 && PoolGame2.currentPlayer == player)
					return true;
				// Fire through messages and the computer's turns; during a shot (state 5) nothing
				// is pressed.
				if (state != 2 && state != 5)
					Phone.press(Phone.FIRE);
				else if (state == 2 && PoolGame2.currentPlayer != player) // the other's turn: shoot as aimed
					shootByKeys();
				// Pace the presses so each is seen before the next check.
				Phone.pause(100);
				return false;
			}
		});
	}

	/** At a frame's result (state 12): fire until the game takes it (after showing the result for a second). */
	public static void endFrame() {
		waitState(12);
		Phone.waitFor("the result to be taken", 10000, new Phone.Condition() {
			public boolean holds() {
				// Done as soon as anything moves on: the match left, another state, or a change
				// starting.
				if (GameApp.state != 2 || PoolGame.gameState.state != 12 || PoolGame.ballCount != 0)
					return true;
				Phone.press(Phone.FIRE);
				return false;
			}
		});
	}

	/** From aiming (state 2): fire, fire, fire through spin and power; the shot starts (state 5). */
	public static void shootByKeys() {
		// Each fire moves one state on: spin 3, power 4, shot 5.
		for (int state = 3; state <= 5; state++) {
			Phone.press(Phone.FIRE);
			waitState(state);
		}
	}

	/**
	 * On the event thread, between two frame updates: only the balls {id, x, y} (inches) stand on the table, the
	 * scores are as given, and player starts a turn in the middle of a frame, reds on (state 1, which aims at the
	 * nearest ball on).
	 */
	public static void position(final int[][] balls, final int player, final int score0, final int score1) {
		Phone.onEventThread(new Runnable() {
			public void run() {
				// Clear the mask so only the listed balls stay on the table.
				PoolGame2.activeMask = 0;
				for (int i = 0; i < balls.length; i++) {
					int[] ball = PoolGame2.positions[balls[i][0]];
					// One bit per ball id: balls 0 and 6 give mask 0x41.
					PoolGame2.activeMask |= 1 << balls[i][0];
					// Inches to the table's 16.16 units.
					ball[0] = balls[i][1] * IN;
					ball[1] = balls[i][2] * IN;
				}
				PoolGame2.currentPlayer = player;
				PoolGame2.scores[0] = score0;
				PoolGame2.scores[1] = score1;
				PoolGame2.scoreThisShot = 0;
				// Clear the per-shot flags so the turn starts as if no shot had been played.
				PoolGame2.awaitingShot = PoolGame2.justStarted = PoolGame2.shotFinished = false;
				PoolGame2.turnOver = PoolGame2.ballInHand = false;
				PoolGame2.updateSoundFlag(); // whether the computer is to play
				// Hand the renderer the new positions of the balls in the mask.
				PoolGame.gameState.renderer.applyPointsMasked(PoolGame2.positions, PoolGame2.activeMask,
						PoolGame2.activeMask);
				PoolGame.requestState(1);
			}
		});
	}

	/**
	 * Plays a shot as the power state does on fire: the cue ball towards ball target (or along +x for -1) with
	 * power (16.16, 1.0 = full), no spin; waits until the balls are at rest and the result is shown.
	 */
	public static void shoot(final int target, final int power) {
		Phone.onEventThread(new Runnable() {
			public void run() {
				// Without a target the direction is +x with a length of one inch.
				int[] dir = { IN, 0 };
				if (target >= 0) {
					dir[0] = PoolGame2.positions[target][0] - PoolGame2.positions[0][0];
					dir[1] = PoolGame2.positions[target][1] - PoolGame2.positions[0][1];
					// Normalized in place, so only the direction counts and power sets the
					// strength.
					VectorMath.normalize(dir, dir);
				}
				PoolGame.gameState.shoot(dir, power, 0, 0);
				PoolGame.requestState(5);
			}
		});
		waitState(5);
		rest();
	}

	/** Waits until the shot under way has ended: the balls at rest, the next state shown. */
	public static void rest() {
		Phone.waitFor("the balls to come to rest", 30000, new Phone.Condition() {
			public boolean holds() {
				return PoolGame.gameState.state != 5 && PoolGame.ballCount == 0;
			}
		});
	}

	/** Whether ball stands on its spot. */
	public static boolean onSpot(int ball) {
		// Exact comparison of the 16.16 values; one unit off is off the spot.
		return PoolGame2.positions[ball][0] == PoolGame2.restPositions[ball][0]
				&& PoolGame2.positions[ball][1] == PoolGame2.restPositions[ball][1];
	}
}
