/*
 * Simulates a cue-sports table in 16.16 fixed point, referees each shot, and saves and restores
 * the table as a list of ints. Static arrays indexed by ball slot (up to 22) and bitmasks such as
 * activeMask and movingMask hold the table state, and PoolGame reads and writes that state too. A
 * shot enters through shoot, shootAtAngle or playComputerShot, and each of these ends in launch,
 * which sets the cue ball's velocity and spin and clears the per-shot masks. refreshTimers then
 * calls advanceSimulation every frame, which runs stepPhysics in fixed sub-steps until no ball
 * moves. advanceTurn then picks the foul or event, scores it, respots balls and asks PoolGame for
 * the next state, and setState prepares the next turn. moveCue and checkCueObstruction predict a
 * path on the live arrays and then roll it back from a position snapshot.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PoolGame2 {
    /**
     * Bitmask that only grows: updateBallMask ORs in every slot from 7 upward that is active at
     * that moment, and no method here clears a bit. isSettled, filterAllowed, filterMask and
     * scoreShot compare other masks against it.
     */
    public static int pocketed = 0;
    /**
     * Rebuilt by updateBallMask as bit 0, bits 1 to 6 (0x7E) and the bits of pocketed;
     * pottedExcept masks the balls pocketed in a shot with it.
     */
    public static int legalMask = 0;
    /**
     * Home spots for slots 0 to 6 as {x, y}, built from Config distances. getHomePos returns these
     * unless mode is 2, and initBall, resetPositions and findFreeSpot place balls on them.
     */
    public static final int[][] restPositions = {
            {Config.dRadius / 2, -Config.penaltyDepth - Config.strokeWidth},
            {Config.dRadius, -Config.penaltyDepth},
            {-Config.dRadius, -Config.penaltyDepth},
            {0, -Config.penaltyDepth},
            {0, 0},
            {0, Config.halfY},
            {0, Config.blackSpotY},
    };
    /**
     * Home spots that getHomePos returns in place of restPositions when mode is 2; it has the same
     * seven {x, y} rows.
     */
    public static final int[][] alternatePositions = new int[7][2];
    public static int[] scratchVector = new int[2];
    /**
     * tickFrame steps frameIndex up once every 2000 units of Application.frameDelta while
     * frameTimer runs and frameIndex is below frameCount - 1; launch resets all three to zero.
     */
    public static int frameIndex = 0;
    public static int frameCount = 0;
    public static int frameTimer = 0;
    /**
     * Created and seeded from the clock in the constructor; randomRange is the only reader here,
     * so randomRange must not run before a PoolGame2 has been built.
     */
    public static SeededRandom rng;
    public ZoneSolver renderer;
    public static InputHandler input;
    /**
     * Current and previous state numbers; setState is the only writer, and it copies state into
     * prevState before it overwrites state.
     */
    public int state = -1;
    public int prevState = -1;
    /**
     * Set to zero on every setState and raised by Application.frameSpeed in refreshTimers; in
     * states 5 and 7 the simulation does not start until it passes getStrokeTime.
     */
    public int stateTimer;
    /**
     * 3.0 in 16.16. In state 7 with PoolGame.cueLocked, advanceSimulation multiplies dt by it and
     * getStrokeTime divides the stroke delay by it, so that playback runs three times as fast.
     */
    public int fieldScale = 196608;
    /**
     * Per-slot x, y and height. A ball resting on the cloth has height Config.halfStroke.
     * dropIntoPocket lowers the height, which takes the ball out of friction and collision checks,
     * and stepPhysics pockets the ball once the height falls below -pocketDepth.
     */
    public static int[][] positions = new int[22][3];
    /**
     * Per-slot x, y and vertical speed in 16.16 units per unit of dt; stepPhysics adds velocity
     * times dt to positions.
     */
    public static int[][] velocities = new int[22][3];
    /**
     * Two spin terms per slot. launch fills the cue ball's pair from spinX and spinY, PhysicsMath
     * uses them for friction and sliding, and collideBalls passes them between balls through
     * exchangeSpin.
     */
    public static int[][] forces = new int[22][2];
    /**
     * Unit direction of travel per slot, reset to the motion direction with VectorMath.normalize
     * after bounces; moveCue compares it with the velocity direction to tell rolling from sliding.
     */
    public static int[][] impulses = new int[22][2];
    /**
     * contactMask[i] has bit j while balls i and j are touching since their last collision.
     * collideBalls sets the bits for both balls and clearContacts drops them once the balls
     * separate; findFirstHit skips such pairs so that one touch is not resolved twice.
     */
    public static int[] contactMask = new int[22];
    /**
     * Balls within contactRadius of each other, worked out by updateNeighbors at launch.
     * resolveMultiContact clears pairs as it handles them, so each cluster of touching balls
     * splits its momentum only once.
     */
    public static int[] neighborMask = new int[22];
    /**
     * Number of slots in use. tableSizeFromSetting sets it from PoolGame.mode, and layoutBalls
     * rounds it to 7, 13, 17 or 22 to match the rack it builds.
     */
    public static int ballCount = 22;
    /**
     * Bit i is set while ball i is on the table. pocketBall clears the bit; layoutBalls,
     * resetPositions, respotColours and moveBall set bits.
     */
    public static int activeMask = 0;
    /**
     * Per-ball flag passed into PhysicsMath.applyFriction and replaced by its result. A cushion
     * bounce sets it, and collideBalls clears it for both balls.
     */
    public static int stoppedMask = 0;
    /**
     * Rebuilt from zero on every stepPhysics call with the balls still moving; advanceSimulation
     * ends the shot when it is zero after a batch of sub-steps.
     */
    public static int movingMask = 0;
    /**
     * Balls that have moved since the renderer was last updated; advanceTurn hands it to
     * renderer.applyPointsMasked and then clears it.
     */
    public static int dirtyMask = 0;
    /**
     * dropIntoPocket sets a bit for every ball except the cue ball that starts to fall, and
     * stepPhysics sets a bit for a ball that bounces off a cushion after the cue ball has hit
     * something. chooseEvent reads it.
     */
    public static int foulMask = 0;
    public static int railMask = 0;
    /**
     * Holds both balls of every collision in which neither ball is the cue ball.
     */
    public static int cueHitMask = 0;
    public static int targetBall = -1;
    /**
     * Shot clock in seconds, indexed by difficulty; armTimer multiplies the entry by 1000, so
     * difficulty 1 gives 35000.
     */
    public static final int[] timeLimits = {50, 35, 25};
    /**
     * Counts down in refreshTimers while the player aims and is -1 when not armed. Reaching zero
     * runs advanceTurn, and chooseEvent then reports event 9.
     */
    public static int timeoutTicks = -1;
    public static int playerCount = 1;
    public static int mode = 0;
    public static int shotCount = 0;
    public static int level = 0;
    public static int currentPlayer = 0;
    public static int firstHit = -1;
    public static int secondHit = -1;
    public static int firstHitTarget = -1;
    /**
     * Stroke delay in 16.16, set by launch to 1.5 minus the shot power: full power (65536) gives
     * 32768 and zero power gives 98304.
     */
    public static int frictionScale = 1 << 16;
    public static int playerMode = 2;
    public static int difficulty = 1;
    public static int shotTarget = -1;
    public static boolean shouldPlay = false;
    public static boolean matchOver = true;
    public static int lastResult = -1;
    /**
     * Only entries 0 and 1 take part in scoring; resetTable fills all eight with the starting
     * score.
     */
    public static int[] scores = new int[8];
    public static int turnCounter = 0;
    /**
     * Points scored in the current turn; resetTurn clears it. finishTurn compares it with
     * minScore, and mode 0 records it as a best score.
     */
    public static int scoreThisShot = 0;
    /**
     * Bits of the balls pocketed during the current shot, set by pocketBall and cleared by launch.
     */
    public static int ballsHitMask = 0;
    /**
     * Both this and ballsOnTable are taken from filterAllowed(activeMask) at launch, before any
     * ball moves, so they keep the targets that were legal when the shot started.
     */
    public static int ballsToCheck = 0;
    public static int ballsOnTable = 0;
    public static int ballsLegal = 0;
    public static int ownBall = 0;
    /**
     * Outcome code chosen in advanceTurn from foul, score and end-of-game checks; the switch
     * blocks there map each code to the next step, and setState clears it for the next turn.
     */
    public static int shotResult = 0;
    /**
     * Event code set by chooseEvent; 0 means the shot was clean, and scoreShot and foulCodeFor
     * turn any other value into penalty points and an outcome.
     */
    public static int foulType = 0;
    public static int foulPoints = 0;
    /**
     * First ball the cue ball touches in a shot; it stays 0 until stepPhysics records the first
     * contact.
     */
    public static int activeBall = 0;
    /**
     * Index from Config.nearestPocket for the first ball pocketed in the shot, or -1; isSameShot
     * compares it in modes 3 and 4.
     */
    public static int firstCollision = -1;
    /**
     * The ball at the end of the chain of contacts so far. stepPhysics moves it along each time
     * the followed ball strikes another and requests a view change, and scoreBall favours it.
     */
    public static int lastActive = 0;
    public static boolean wasMoved = false;
    public static boolean isBreak = false;
    public static boolean shotFinished = false;
    public static boolean ballInHand = false;
    public static boolean needsReposition = false;
    public static boolean justStarted = false;
    public static boolean canPlaceCue = false;
    public static boolean turnOver = false;
    public static boolean cueVisible = true;
    public static boolean pendingFlag = false;
    public static boolean bounce = false;
    public static boolean timerArmed = false;
    public static int delayCounter = 0;
    public static boolean wasMovingBefore = true;
    public static int distanceTravelled = 0;
    /**
     * In modes 3 and 4 setState sets it to 1 at the start of each turn, and advanceTurn sets it to
     * 3, or to 2 when a repeated shot is detected. Only a value of 0 makes advanceTurn record
     * savedMask, savedActive and savedFirstHit for later comparison.
     */
    public static int stillCounter = -1;
    public static int savedMask = 0;
    public static int savedActive = 0;
    public static int savedFirstHit = -1;
    /**
     * Attempts left in modes 3 and 4; advanceTurn lowers it on each non-replay shot and reports a
     * failure when it reaches zero without a match.
     */
    public static int retryCounter = 0;
    public static int[] savedPos = new int[2];
    /**
     * In mode 4 a repeated shot also needs the cue ball to stop within this distance of savedPos;
     * zero or less turns the distance test off.
     */
    public static int proximityThreshold = 0;
    /**
     * Second countdown. refreshTimers lowers it only outside the listed idle states and only while
     * any ball other than the cue ball is on the table; -1 means off.
     */
    public static int shotTimer = -1;
    public static int minScore = 0;
    /**
     * Depth in 16.16 (1.0) that a falling ball's height must drop below before stepPhysics counts
     * it as pocketed.
     */
    private static int pocketDepth = 1 << 16;
    /**
     * Cue ball position at the moment of launch.
     */
    public static int[] lastPos = new int[3];
    /**
     * Stroke sound chosen by shoot (5 above half power, otherwise 4); refreshTimers plays it once
     * the stroke delay passes and then sets it back to -1 so that it plays only once.
     */
    public static int soundId = -1;
    public static int power = 0;
    public int startPlayer = 1;
    public static boolean awaitingShot = true;
    public static boolean sameState = false;
    public static boolean sameAim = false;
    // Match and screen state read by PoolGame and the menus.
    public static int winner = 0;
    public static int replayIndex = 0;
    public static int highlightedBall = -1;
    public static int overrideBall = -1;
    public static boolean autoPlay = false;
    public static boolean foulPending = false;
    public static boolean matchStarted = false;
    public static boolean restartLocked = false;
    public static boolean retryAllowed = false;
    public static int matchType = 0;
    public static int multiplayerState = 0;
    public static int practiceLevel = 0;
    public static int killerLives = 0;
    public static int bonusIndex = 0;
    public static int bonusTimer = 0;
    public static int[] timeBonuses = new int[1];
    public int controlMode = 0;
    private static int[] savedA = new int[2];
    private static int[] savedB = new int[2];
    /**
     * Half the value of Config.halfStroke (32768 is 0.5); playComputerShot passes it to
     * randomSigned to scatter the computer's aim point.
     */
    private static final int jitterAmount = ((Config.halfStroke ^ 0x8000) & 0x8000000) != 0
            ? -(int) (-Config.halfStroke * 32768L >> 16) : (int) (Config.halfStroke * 32768L >> 16);
    private static int[] aimVector = new int[2];
    private static int[] aimTarget = new int[2];
    private static int[] relVector = new int[2];
    private static int[] relVectorB = new int[2];
    private static int[] relVectorC = new int[2];
    private static int[] hitPoint = new int[2];
    private static int[] intersectPoint = new int[2];
    private static int[] offsetVec = new int[2];
    private static int[] reflectPoint = new int[2];
    private static int[] perpDir = new int[2];
    public int pathLength = 0;
    /**
     * lastBall, lastPosition and stuckCount let moveCue notice when repeated steps of the same
     * ball barely move it; clearPositions resets them.
     */
    private static int lastBall = -1;
    private static int[] lastPosition = new int[2];
    private static int stuckCount = 0;
    /**
     * Positions saved by moveCue the first time each ball steps, with snapshotMask marking which
     * rows are valid; restoreSnapshot copies them back and clears the mask.
     */
    public static int[][] oldPositions = new int[22][2];
    private static int snapshotMask = 0;
    private static int[] candidatePos = new int[2];
    private static int[] edgePoint = new int[2];
    private static int[] lastDir = new int[2];
    private static int[] newDir = new int[2];
    /**
     * Velocity factor of 0.95 that moveCue applies to a rolling ball; dampingHigh (0.99) is the
     * dot-product threshold above which moveCue treats a ball as rolling rather than sliding.
     */
    public static final int damping = FixedMath.parseFixed("0.95");
    public static final int dampingHigh = FixedMath.parseFixed("0.99");
    /**
     * pocketRadius and contactRadius are both strokeWidth + 0.125. findOverlap uses the first for
     * blocked spots and isClose uses the second for neighbours.
     */
    public static final int pocketRadius = Config.strokeWidth + (1 << 13);
    public static final int contactRadius = Config.strokeWidth + (1 << 13);
    private static int[] diffVec = new int[2];
    /**
     * strokeWidth - 1/32: the box test resolveCollisions uses before it measures the real distance
     * of a pair.
     */
    public static final int closeRadius = Config.strokeWidth - (1 << 11);
    private static int[] diffA = new int[2];
    private static int[] diffB = new int[2];
    /**
     * strokeWidth + 0.5: clearContacts keeps a contact bit while two balls stay within this
     * distance on both axes.
     */
    public static final int overlapRadius = Config.strokeWidth + (1 << 15);
    private static int[] oldPos = new int[2];
    public static int[] normal = new int[2];
    private static int[] pocketDelta = new int[2];
    private static int stepCounter = 0;
    private static int[] segmentDir = new int[2];
    private static int[] contactPoint = new int[2];
    private static int[] contactDir = new int[2];
    private static int[] impulseScaled = new int[3];
    private static int[] impulseTmp = new int[3];
    private static int[] impulseDelta = new int[2];
    private static int[] velocityCopy = new int[2];
    /**
     * Time left over from the last frame that is too short for a full 3276-unit physics step;
     * advanceSimulation carries it into the next frame, and launch sets it to zero.
     */
    private static int timeAccumulator = 0;
    /**
     * Four lines, each given as a point from Config.vertexPairs and a unit direction along x or y;
     * findPocket casts a ball's velocity ray against them to find where it meets a cushion.
     */
    public static final int[][][] cushionSegments = {
            {Config.vertexPairs[0], {1 << 16, 0, 0}},
            {Config.vertexPairs[4], {1 << 16, 0, 0}},
            {Config.vertexPairs[4], {0, 1 << 16, 0}},
            {Config.vertexPairs[5], {0, 1 << 16, 0}}
    };
    private static int[] probeVel = new int[3];
    private static int[] probePos = new int[3];
    private static int[] bestCushion = new int[3];
    private static int[] cushionPoint = new int[3];

    /**
     * True when no ball among the pocketed bits is still active; while any remains,
     * firstActiveBall returns 0 and filterAllowed and filterMask offer those balls instead of a
     * single colour.
     */
    private static boolean isSettled() {
        return (activeMask & pocketed) == 0;
    }

    /**
     * Ball values: slot 0 scores nothing, slots 1 to 6 score their index plus one (slot 4 scores
     * 5) and every higher slot scores 1.
     */
    public static int scoreForBall(int index) {
        if (index == 0) {
            return 0;
        }
        if (index <= 6) {
            return index + 1;
        }
        return 1;
    }

    /**
     * Used only in modes 0 to 2; any other mode returns mask unchanged. With the ball in hand, the
     * pocketed set plus colours 1 to 6 are allowed. Otherwise turnOver allows all colours (126),
     * and if not, the lowest active colour is allowed once the table is settled, or the active
     * pocketed balls while it is not.
     */
    private int filterAllowed(int mask) {
        if (mode != 0 && mode != 1 && mode != 2) {
            return mask;
        }
        if (ballInHand) {
            return pocketed | 0x7E;
        }
        if (isSettled()) {
            if (turnOver) {
                return 126;
            }
            return 1 << firstActiveBall();
        }
        if (turnOver) {
            return 126;
        }
        return pocketed & mask;
    }

    /**
     * Same choice as filterAllowed but for modes 0 and 1 and for a given mask. If mask holds no
     * pocketed ball the lowest active colour is offered; otherwise turnOver offers the pocketed
     * balls in mask and a normal turn offers the colours in mask.
     */
    public final int filterMask(int mask) {
        if (mode != 0 && mode != 1) {
            return mask;
        }
        // Example: with mask holding two balls from the pocketed set, count is 2 and the else
        // branches apply.
        int count = FixedMath.bitCount(mask & pocketed);
        int result;
        if (!turnOver) {
            if (count == 0) {
                result = 1 << firstActiveBall();
            } else {
                result = 126 & mask;
            }
        } else if (count == 0) {
            result = 1 << firstActiveBall();
        } else {
            result = pocketed & mask;
        }
        return result;
    }

    public final int getLegalMask() {
        return filterAllowed(activeMask);
    }

    private void updateLegal() {
        ballsLegal = getLegalMask();
    }

    public static boolean isGameOver() {
        return false;
    }

    private static boolean isReplay() {
        return false;
    }

    /**
     * Both bits are read from the pocketed mask.
     */
    public static boolean bothPocketed(int a, int b) {
        return (pocketed & 1 << a) != 0 && (pocketed & 1 << b) != 0;
    }

    /**
     * Slot 6 is the only one that reports false; chooseEvent calls it to decide whether event 6
     * can be raised.
     */
    private static boolean isPlayable(int index) {
        switch (index) {
            case 6:
                return false;
            default:
                return true;
        }
    }

    public static boolean isWaiting() {
        return false;
    }

    public static boolean hasBonus() {
        return false;
    }

    public static boolean isSoundOn() {
        return true;
    }

    public static boolean isReady() {
        return true;
    }

    public static boolean isPaused() {
        return false;
    }

    private static boolean isNetworkGame() {
        return false;
    }

    /**
     * Clamps into 0..7.
     */
    public static int clampRow(int row) {
        if (row < 0) {
            return 0;
        }
        if (row > 7) {
            return 7;
        }
        return row;
    }

    private static boolean isFirstShot() {
        return true;
    }

    /**
     * Puts the cue ball back on its home spot on the cloth and marks it active, without touching
     * its velocity or spin.
     */
    public static void resetPositions() {
        activeMask |= 1;
        positions[0][0] = getHomePos(0)[0];
        positions[0][1] = getHomePos(0)[1];
        positions[0][2] = Config.halfStroke;
    }

    /**
     * Builds the rack. Except in modes 2, 3 and 4 it first resets slots 0 to 6 to their home
     * spots, and then stacks rows of 1, 2, 3... balls from slot 7 upward behind Config.halfY. In
     * every mode it then activates and stops all ballCount slots.
     */
    public final void layoutBalls() {
        if (mode != 3 && mode != 4 && mode != 2) {
            for (int i = 0; i < 7; i++) {
                initBall(i);
            }
        }
        int currBall = 7;
        // Row spacing: strokeWidth scaled by 0.886 in 16.16.
        int distance = ((Config.strokeWidth ^ FixedMath.parseFixed("0.886")) & 0x8000000) != 0 ? -(int) ((long) -Config.strokeWidth * FixedMath.parseFixed("0.886") >> 16)
                : (int) ((long) Config.strokeWidth * FixedMath.parseFixed("0.886") >> 16);
        int rowCount;
        int rowLength;
        // Rack size by ballCount: 22 or more gives rows 1 to 5 (15 balls, 7 + 15 = 22 slots), 13
        // or fewer gives rows 1 to 3 (6 balls, 13 slots), 14 to 17 gives rows 1 to 4 (10 balls, 17
        // slots), and 7 or fewer gives no rows.
        if (ballCount >= 22) {
            rowCount = 6;
            rowLength = 22;
        } else if (ballCount <= 7) {
            rowCount = 0;
            rowLength = 7;
        } else if (ballCount <= 13) {
            rowCount = 4;
            rowLength = 13;
        } else {
            rowCount = 5;
            rowLength = 17;
        }
        // Rounds ballCount to the slot count of the rack just chosen, so a setting of 15 becomes
        // 17.
        ballCount = rowLength;
        if (mode != 3 && mode != 4 && mode != 2) {
            for (int i = 1; i < rowCount; i++) {
                // Row i holds i balls, and each row sits one spacing further along y than the row
                // before.
                placeRow(currBall, i, Config.halfY + Config.halfStroke + distance * i);
                currBall += i;
            }
        }
        activeMask = 0;
        // Every slot up to ballCount becomes active and motionless, including slots whose
        // positions were not reset above in modes 2 to 4.
        for (int i = 0; i < ballCount; i++) {
            velocities[i][0] = 0;
            velocities[i][1] = 0;
            velocities[i][2] = 0;
            forces[i][0] = 0;
            forces[i][1] = 0;
            activeMask |= 1 << i;
        }
        // Must come after activeMask is rebuilt, because updateBallMask copies active slots from 7
        // upward into pocketed and legalMask.
        updateBallMask();
        turnCounter = 0;
        if (mode == 0) {
            renderer.applyPointsMasked(positions, legalMask, activeMask);
        }
    }

    /**
     * ORs each active slot from 7 upward into pocketed, then rebuilds legalMask from the result.
     */
    private static void updateBallMask() {
        for (int i = 7; i < ballCount; i++) {
            if ((activeMask & 1 << i) != 0) {
                pocketed |= 1 << i;
            }
        }
        legalMask = 1 | pocketed | 0x7E;
    }

    /**
     * Centres a row of count balls on x = 0 at strokeWidth spacing: for count 3 the x values are
     * -w, 0 and +w, and every ball gets resting height halfStroke.
     */
    private static void placeRow(int startSlot, int count, int offsetY) {
        for (int i = 0; i < count; i++) {
            positions[startSlot + i][0] = -Config.strokeWidth * (count - 1) / 2 + Config.strokeWidth * i;
            positions[startSlot + i][1] = offsetY;
            positions[startSlot + i][2] = Config.halfStroke;
        }
    }

    /**
     * True when even taking every ball left on the table, at sumBallWeights values, would leave
     * the current player below the opponent.
     */
    public final boolean isBehind() {
        return sumBallWeights(turnOver) + scores[currentPlayer] - scores[1 - currentPlayer] < 0;
    }

    /**
     * Colours in slots 1 to 6 count their index plus one (2 to 7, 27 when all six remain), each
     * active slot from 7 upward counts 8, and includeCue adds a further 7.
     */
    private static int sumBallWeights(boolean includeCue) {
        int total = 0;
        for (int i = 1; i <= 6; i++) {
            if ((activeMask & 1 << i) != 0) {
                total += i + 1;
            }
        }
        for (int i = 7; i < ballCount; i++) {
            if ((activeMask & 1 << i) != 0) {
                total += 8;
            }
        }
        if (includeCue) {
            total += 7;
        }
        return total;
    }

    /**
     * True while the deficit against the other player is no larger than the points left on the
     * table plus 8; setState uses it to show or hide the cue.
     */
    private boolean canStillWin(int index) {
        return scores[1 - index] - scores[index] <= sumBallWeights(turnOver) + 8;
    }

    /**
     * Credits the current player on a clean shot, or the opponent on a foul. A clean shot scores
     * the value of the lowest pocketed ball, multiplied by the number of balls pocketed when that
     * ball is in the pocketed set. A foul costs at least 4, raised to the value of the first
     * colour struck and to the highest colour pocketed, and event 9 sets it to exactly 5.
     */
    private static void scoreShot() {
        int hit = ballsHitMask & ballsOnTable;
        if (foulType == 0) {
            int firstBall = FixedMath.findNextSetBit(hit, 0);
            int score = (pocketed & 1 << firstBall) != 0 ? scoreForBall(firstBall) * FixedMath.bitCount(hit) : scoreForBall(firstBall);
            scores[currentPlayer] += score;
            scoreThisShot += score;
            return;
        }
        foulPoints = 4;
        int oppHit = 0x7E & ballsHitMask;
        if ((0x7E & 1 << activeBall) != 0) {
            // Example: the cue ball first touches slot 5 (worth 6) in a foul, so foulPoints
            // becomes max(4, 6) = 6.
            foulPoints = foulPoints > scoreForBall(activeBall) ? foulPoints : scoreForBall(activeBall);
        }
        if (oppHit != 0) {
            // findPrevSetBit from -1 selects the highest pocketed colour, whose value is the
            // largest because colour values rise with slot number.
            int highestBall = FixedMath.findPrevSetBit(oppHit, -1);
            foulPoints = foulPoints > scoreForBall(highestBall) ? foulPoints : scoreForBall(highestBall);
        }
        if (foulType == 9) {
            foulPoints = 5;
        }
        scores[1 - currentPlayer] += foulPoints;
    }

    private static int[] getHomePos(int index) {
        if (mode == 2) {
            return alternatePositions[index];
        }
        return restPositions[index];
    }

    /**
     * Stops the ball and puts it on the cloth; only slots 0 to 6 are also moved to their home
     * spot, while higher slots keep their x and y.
     */
    private static void initBall(int index) {
        if (index < 7) {
            positions[index][0] = getHomePos(index)[0];
            positions[index][1] = getHomePos(index)[1];
        }
        positions[index][2] = Config.halfStroke;
        velocities[index][0] = 0;
        velocities[index][1] = 0;
        velocities[index][2] = 0;
        forces[index][0] = 0;
        forces[index][1] = 0;
    }

    /**
     * True when any active ball lies within pocketRadius of the slot's home spot; an exclude mask
     * of 0 means no ball is skipped.
     */
    private static boolean isBlocked(int index) {
        return findOverlap(getHomePos(index), activeMask, 0) != -1;
    }

    private static boolean isCueActive() {
        return turnOver || ballInHand;
    }

    /**
     * Respot rule: use the ball's own spot if it is free, otherwise (for colours) the free spot of
     * the highest colour from 6 down to 1. If none is free, or the ball is the cue ball, start
     * from its own spot and push the copy clear of other balls with separateFromBall.
     */
    private int[] findFreeSpot(int index) {
        if (!isBlocked(index)) {
            return getHomePos(index);
        }
        if (index > 0) {
            for (int i = 6; i > 0; i--) {
                if (!isBlocked(i)) {
                    return getHomePos(i);
                }
            }
        }
        int[] result = new int[2];
        result[0] = getHomePos(index)[0];
        result[1] = getHomePos(index)[1];
        separateFromBall(result, index);
        return result;
    }

    /**
     * Puts colours back on the table after a shot. Colours pocketed outside the targets legal at
     * launch are always respotted, and while turnOver or ballInHand is set the legal colours are
     * respotted as well. The loop runs from high to low slots so that higher colours claim their
     * spots first.
     */
    private void respotColours() {
        int hit = ballsHitMask & ballsOnTable;
        int oppHit = ballsHitMask & ~hit;
        int clearMask = oppHit & 0x7E;
        if (isCueActive()) {
            clearMask |= hit & 0x7E;
        }
        if (clearMask > 0) {
            PoolGame.needsRedraw = true;
        }
        for (int idx = ballCount - 1; idx >= 0; idx--) {
            if ((clearMask & 1 << idx) != 0) {
                int[] spot = findFreeSpot(idx);
                positions[idx][0] = spot[0];
                positions[idx][1] = spot[1];
                positions[idx][2] = Config.halfStroke;
            }
        }
        // Must follow the loop: findFreeSpot checks the earlier activeMask, so balls respotted in
        // this pass do not block each other's spots.
        activeMask |= clearMask;
    }

    /**
     * Respots one ball through the findFreeSpot rules and reactivates it, without touching its
     * velocity.
     */
    public final void moveBall(int index) {
        PoolGame.needsRedraw = true;
        int[] spot = findFreeSpot(index);
        positions[index][0] = spot[0];
        positions[index][1] = spot[1];
        activeMask |= 1 << index;
    }

    /**
     * In mode 2 the game ends when at most the cue ball remains. In other modes it also ends when
     * only the cue ball and slot 6 remain (activeMask 65), nothing legal was pocketed and the
     * score gap is over 7: with scores 20 and 10 the gap of 10 ends it.
     */
    private static boolean shouldEndTurn() {
        int hit = ballsHitMask & ballsOnTable;
        if (mode == 2) {
            return activeMask <= 1;
        }
        int diff = scores[0] - scores[1];
        if (activeMask > 1 && (hit != 0 || activeMask != 65 || (diff < 0 ? -diff : diff) <= 7)) {
            return false;
        }
        return true;
    }

    /**
     * Outcome -5 is used in mode 1 always, and in other modes only when the scores differ; the
     * local winner is 2 for a tie.
     */
    private static void markWrongPlayer() {
        int winner = scores[0] > scores[1] ? 0 : scores[0] < scores[1] ? 1 : 2;
        if (mode == 1 || winner != 2) {
            shotResult = -5;
        }
    }

    /**
     * Outcome 1 when a ball from the pocketed set went down this shot, otherwise 2.
     */
    private static void setShotOutcome() {
        shotResult = (ballsHitMask & pocketed) == 0 ? 2 : 1;
    }

    /**
     * Outcome -8 when only the cue ball remains with level scores. A clean outcome 2 becomes -7
     * when the turn's points plus everything left on the table cannot reach minScore.
     */
    private void checkEndGame() {
        if (activeMask == 1 && scores[0] == scores[1]) {
            shotResult = -8;
        }
        if (shotResult == 2 && scoreThisShot + sumBallWeights(turnOver) < minScore) {
            shotResult = -7;
        }
    }

    private static void setTurnOver() {
        turnOver = true;
    }

    /**
     * turnOver is set only while at least one colour is still on the table.
     */
    private static void setPending() {
        if ((0x7E & activeMask) != 0) {
            turnOver = true;
        }
    }

    public static int otherPlayer() {
        return 1 - currentPlayer;
    }

    /**
     * In mode 0 shouldPlay is true in a two-player game, or in a one-player game when player 1 is
     * at the table; every other mode clears it.
     */
    public static void updateSoundFlag() {
        if (mode == 0) {
            shouldPlay = playerCount == 2 || playerCount == 1 && currentPlayer == 1;
            return;
        }
        shouldPlay = false;
    }

    /**
     * Outcome -6 in mode 0 re-racks the table and marks it as awaiting the first shot.
     */
    private void resetIfReplay() {
        if (mode == 0 && shotResult == -6) {
            layoutBalls();
            awaitingShot = true;
            turnCounter = 0;
            justStarted = true;
        }
    }

    /**
     * When the cue ball's first contact was a colour, only that colour is returned; otherwise the
     * legal balls pocketed.
     */
    private static int currentHitMask() {
        int hit = ballsHitMask & ballsOnTable;
        if ((0x7E & 1 << activeBall) != 0) {
            hit = 1 << activeBall;
        }
        return hit;
    }

    /**
     * Balls pocketed this shot that are in legalMask but not in exclude.
     */
    private static int pottedExcept(int exclude) {
        return ballsHitMask & ~exclude & legalMask;
    }

    /**
     * Maps foulType to a shotResult code for advanceTurn. Mode 2 gives 3 except for event 10;
     * other modes give -2, -1 or -7 by event and -3 for anything else, including 5, 7 and 8.
     */
    private static int foulCodeFor() {
        if (mode == 2) {
            if (foulType == 10) {
                return -7;
            }
            return 3;
        }
        switch (foulType) {
            case 1:
            case 9:
                return -2;
            case 2:
            case 3:
            case 4:
            case 6:
                return -1;
            case 10:
                return -7;
            default:
                return -3;
        }
    }

    /**
     * Sets ballCount from PoolGame.mode (13, 17, 22 or 7 for modes 0 to 3, unchanged otherwise)
     * and returns 0, which resetTable uses as the starting score.
     */
    public static int tableSizeFromSetting() {
        int size;
        switch (PoolGame.mode) {
            case 0:
                size = 13;
                break;
            case 1:
                size = 17;
                break;
            case 2:
                size = 22;
                break;
            case 3:
                size = 7;
                break;
            default:
                return 0;
        }
        ballCount = size;
        return 0;
    }

    // The "TIME BONUS" banner stays up while bonusTimer runs down.
    public static void updateBonus() {
        if (bonusTimer > 0) {
            bonusTimer -= Application.frameDelta;
        }
    }

    // Practice rack set-up (PoolGame's training menu, after resetTable).
    public static void startFrame(int players) {
        setPlayers(players);
    }

    public static void setupBalls() {
        tableSizeFromSetting();
    }

    public final void prepare() {
        layoutBalls();
    }

    // targetBall holds the first cushion hit (stepPhysics), never a ball to highlight.
    public final boolean hasTarget() {
        return false;
    }

    public static int getMaxPlayers() {
        return 2;
    }

    /**
     * Each time the frame timer runs out, the index moves to the next frame and the 2000-unit
     * timer restarts; it stops on the last frame.
     */
    public static void tickFrame() {
        if (frameTimer > 0) {
            frameTimer -= Application.frameDelta;
            if (frameTimer <= 0 && frameIndex < frameCount - 1) {
                frameIndex++;
                frameTimer = 2000;
            }
        }
    }

    /**
     * Seeds rng from the low 32 bits of the clock, then hands the new renderer and this game to
     * the input handler, which plays the computer's shots.
     */
    public PoolGame2() {
        rng = new SeededRandom();
        renderer = new ZoneSolver();
        input = new InputHandler();
        int seed = (int) System.currentTimeMillis();
        rng.seed(seed);
        input.attach(renderer, this);
    }

    /**
     * True in mode 0 while the opening shot is still awaited: on the first turn, or on the second
     * turn while in state 7.
     */
    public final boolean isStateReady() {
        if (mode == 0 && awaitingShot && turnCounter == 0) {
            return true;
        }
        if (mode == 0 && awaitingShot && state == 7 && turnCounter == 1) {
            return true;
        }
        return false;
    }

    /**
     * Sets the computer player's strength. Accuracy below 30 gives decision value 6, below 70
     * gives 4 and anything higher gives 2; accuracy 55 gives decision 4 with a final argument of
     * 5.
     */
    public static void setLevel(int newLevel) {
        level = newLevel;
        int style = VersusScreen.getBaseStat(level, 2);
        int accuracy = VersusScreen.getStat(level, 1, difficulty);
        int decision = 2;
        if (accuracy < 30) {
            decision = 6;
        } else if (accuracy < 70) {
            decision = 4;
        }
        InputHandler.configure(style, 15, decision, accuracy / 10);
    }

    /**
     * Lowest active colour from 1 to 6. It returns 0 when no colour is active or when the table is
     * not settled.
     */
    private static int firstActiveBall() {
        if (isSettled()) {
            for (int i = 1; i < 7; i++) {
                if ((activeMask & 1 << i) != 0) {
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Inclusive on both ends: randomRange(0, 2) returns 0, 1 or 2.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Swaps currentPlayer for one call and swaps it back, so the caller sees currentPlayer
     * unchanged afterwards.
     */
    public final int peekShotValue() {
        currentPlayer = 1 - currentPlayer;
        int result = getShotValue();
        currentPlayer = 1 - currentPlayer;
        return result;
    }

    public final int getShotValue() {
        return filterAllowed(activeMask);
    }

    private static boolean isInteractive() {
        return mode == 0 || mode == 4;
    }

    /**
     * Picks the single event for the finished shot in priority order: shot clock (9), second timer
     * (10), the mode-0 opening case (5), cue ball pocketed (2), more than one ball pocketed while
     * turnOver is set (3), and in mode 0 a miss (1). After those, a first contact outside the
     * legal targets gives 4, and a legal first contact is checked further below.
     */
    private void chooseEvent() {
        foulType = 0;
        int hit = currentHitMask();
        int legal = pottedExcept(hit);
        evaluate:
        {
            int evt;
            if (timeoutTicks == 0) {
                evt = 9;
            } else if (shotTimer == 0) {
                evt = 10;
            } else if (mode == 0 && isStateReady() && !isFirstShot()) {
                evt = 5;
            } else if ((ballsHitMask & 1) != 0) {
                evt = 2;
            } else if (turnOver && FixedMath.bitCount(ballsHitMask) > 1) {
                evt = 3;
            } else if (mode == 0 && activeBall == 0 && (!ballInHand || !isNetworkGame())) {
                evt = 1;
            } else if ((ballsToCheck & 1 << activeBall) != 0) {
                // With a legal first contact: any other legal ball pocketed gives 3, a mismatched
                // target pocket gives 8, and otherwise event 6 is raised only when slot 6 is
                // playable and no ball dropped or touched a cushion after contact; if not, the
                // labelled break leaves foulType at 0.
                if (legal > 0) {
                    evt = 3;
                } else if ((legal & 1 << ownBall) != 0) {
                    evt = 3;
                } else if (hit > 0 && firstHit != -1 && secondHit != firstHitTarget) {
                    evt = 8;
                } else {
                    if (!isPlayable(6) || foulMask != 0) {
                        break evaluate;
                    }
                    evt = 6;
                }
            } else {
                evt = 4;
            }
            foulType = evt;
        }
        // Any foul that also pocketed ownBall becomes event 7.
        if (foulType != 0 && ownBall > 0 && (ballsHitMask & 1 << ownBall) != 0) {
            foulType = 7;
        }
    }

    public static void setPlayers(int count) {
        playerMode = count;
    }

    /**
     * Records the ball as pocketed, notes its nearest pocket as the shot's first pocket and as the
     * target pocket of firstHit, and removes it from the table.
     */
    private void pocketBall(int index) {
        ballsHitMask |= 1 << index;
        int side = Config.nearestPocket(positions[index]);
        if (index == firstHit) {
            firstHitTarget = side;
        }
        if (firstCollision == -1) {
            firstCollision = side;
        }
        activeMask &= ~(1 << index);
    }

    /**
     * Turns an angle into a direction with FixedMath.interpolateSine and fires through shoot with
     * the given power and spin.
     */
    private void shootAtAngle(int angle, int shotPower, int spinX, int spinY) {
        impulses[0][0] = -FixedMath.interpolateSine(angle);
        impulses[0][1] = FixedMath.interpolateSine(angle + 4194304);
        shoot(impulses[0], shotPower, spinX, spinY);
    }

    /**
     * Publishes the shot vector, power and spin to PoolGame, where writeTable saves them and
     * pushSnapshot stores the table before the shot. armTimer runs before launch because it reads
     * isStateReady while awaitingShot is still as the previous turn left it.
     */
    public final void shoot(int[] target, int shotPower, int spinX, int spinY) {
        soundId = shotPower > 32768 ? 5 : 4;
        power = shotPower;
        PoolGame.normal[0] = target[0];
        PoolGame.normal[1] = target[1];
        PoolGame.shotPower = shotPower;
        PoolGame.tiltX = spinX;
        PoolGame.mode2 = spinY;
        PoolGame.pushSnapshot();
        armTimer();
        justStarted = false;
        bounce = false;
        launch(target, shotPower, spinX, spinY);
    }

    /**
     * Starts a new match: fills every score with the starting value, picks the player who did not
     * start last time (player 0 when there are no players), clears every turn flag, racks the
     * balls and enters state 1 in mode 1 or state 0 otherwise.
     */
    public final void resetTable() {
        int startScore = tableSizeFromSetting();
        for (int i = 0; i < 8; i++) {
            scores[i] = startScore;
        }
        PoolGame.updateScoreText();
        scoreThisShot = 0;
        turnCounter = 0;
        currentPlayer = 1 - startPlayer;
        if (playerCount == 0) {
            currentPlayer = 0;
        }
        updateSoundFlag();
        wasMoved = false;
        isBreak = isReplay();
        turnOver = false;
        bounce = false;
        firstHit = -1;
        secondHit = -1;
        shotResult = 0;
        foulType = 0;
        awaitingShot = true;
        matchOver = false;
        ballInHand = false;
        lastResult = -1;
        cueVisible = true;
        minScore = 0;
        shotTimer = -1;
        justStarted = mode == 0;
        layoutBalls();
        if (mode == 1) {
            playerMode = 1;
            setState(1);
        } else {
            playerMode = 2;
            setState(0);
        }
        PoolGame.clearCounterRow(0);
    }

    /**
     * With minScore set, it reports pass or fail against the target and stops there. Otherwise an
     * active second timer reports 1, and the turn is handed over (shotFinished) at once when
     * keepGoing is set or after delayCounter runs down; the first handover also records
     * startPlayer.
     */
    private void finishTurn(boolean keepGoing) {
        if (minScore > 0) {
            PoolGame.onShotEnded(scoreThisShot >= minScore ? 0 : 1);
            return;
        }
        if (shotTimer > 0) {
            PoolGame.onShotEnded(1);
        }
        if (keepGoing || --delayCounter <= 0) {
            shotFinished = true;
            if (awaitingShot) {
                startPlayer = currentPlayer;
                awaitingShot = false;
            }
            delayCounter = 1;
        }
    }

    /**
     * Runs once after all balls stop or a timer expires. The order matters: chooseEvent sets
     * foulType before requestState and scoreShot read it, the outcome code is chosen before
     * checkEndGame adjusts it, and respotting and the renderer update follow scoring. The code
     * then branches by mode.
     */
    private void advanceTurn() {
        if (matchOver) {
            if (state != 12 && state != 16) {
                PoolGame.requestState(12);
            }
            return;
        }
        chooseEvent();
        // A foul leads to state 17 unless MainMenuCanvas.gameMode is 3; a clean shot leads to
        // state 6.
        PoolGame.requestState(foulType != 0 && MainMenuCanvas.gameMode != 3 ? 17 : 6);
        scoreShot();
        shotResult = 0;
        if (foulType == 0) {
            int hit = ballsHitMask & ballsOnTable;
            if (state != 7 && currentPlayer == 0 && hit > 0) {
                PoolGame.addCounter(0, 1, 1);
            }
            if (shouldEndTurn()) {
                markWrongPlayer();
            } else if ((ballsHitMask & ballsLegal) != 0) {
                setShotOutcome();
            }
        } else if (shouldEndTurn()) {
            markWrongPlayer();
        } else {
            shotResult = foulCodeFor();
        }
        checkEndGame();
        PoolGame.updateScoreText();
        turnCounter++;
        if (state != 7 && currentPlayer == 0) {
            PoolGame.addCounter(0, 0, 1);
        }
        respotColours();
        if (mode == 0) {
            renderer.applyPointsMasked(positions, dirtyMask, activeMask);
        }
        dirtyMask = 0;
        // Mode 0 outcomes: codes -11, -7 and -5 end the match with a winner; the foul codes, -9
        // and -10 hand over the turn at once; code 0 waits for the delay; code 1 keeps turnOver
        // set; code 2 clears it.
        if (mode == 0) {
            switch (shotResult) {
                case -11:
                    lastResult = currentPlayer == 1 ? 1 : 0;
                    PoolGame.onShotEnded(lastResult);
                    break;
                case -10:
                    finishTurn(true);
                    delayCounter = 2;
                    break;
                case -9:
                    finishTurn(true);
                    break;
                case -8:
                    finishTurn(false);
                    bounce = true;
                    break;
                case -7:
                    lastResult = currentPlayer == 0 ? 1 : 0;
                    PoolGame.onShotEnded(lastResult);
                    break;
                case -5:
                    lastResult = scores[0] > scores[1] ? 0 : 1;
                    PoolGame.onShotEnded(lastResult);
                    break;
                case -4:
                case 3:
                    finishTurn(true);
                    break;
                case -3:
                    finishTurn(true);
                    break;
                case -2:
                    finishTurn(true);
                    break;
                case -1:
                    finishTurn(true);
                    break;
                case 0:
                    finishTurn(false);
                    break;
                case 1:
                    setTurnOver();
                    break;
                case 2:
                    turnOver = false;
                    break;
                default:
                    break;
            }
            // While the same player continues, the next state is 15 if PoolGame has a message to
            // show and 1 otherwise, except when MainMenuCanvas.gameMode is 3.
            if (!shotFinished && !matchOver) {
                if (!PoolGame.hasPendingMessage()) {
                    int legalCheck = getShotValue();
                    if ((ownBall <= 0 || (legalCheck & 1 << ownBall) == 0) && scoreThisShot > 1) {
                        randomRange(0, 2);
                    }
                }
                if (MainMenuCanvas.gameMode != 3) {
                    int nextState;
                    if (PoolGame.hasPendingMessage()) {
                        PoolGame.clearanceDelay = 1;
                        nextState = 15;
                    } else {
                        nextState = 1;
                    }
                    PoolGame.requestState(nextState);
                }
            }
            if (shotResult == -6) {
                PoolGame.requestState(6);
            }
            if (shotFinished && !matchOver && currentPlayer == 0 && state != 7) {
                PoolGame.setMaxCounter(0, 5, scoreThisShot);
                PoolGame.updateBestScore(scoreThisShot);
            }
        } else if (mode == 2) {
            if (foulType == 0) {
                PoolGame.requestState(1);
            }
            switch (shotResult) {
                case -7:
                    PoolGame.onShotEnded(1);
                    break;
                case -5:
                    PoolGame.onShotEnded(0);
                    break;
                case 1:
                    setPending();
                    break;
                case 2:
                    turnOver = false;
                    break;
                default:
                    turnOver = false;
                    break;
            }
        } else if (mode == 1) {
            if (foulType == 0) {
                PoolGame.requestState(1);
            }
            switch (shotResult) {
                case -5:
                    PoolGame.requestState(6);
                    break;
                case 0:
                    if (scoreThisShot > 0) {
                        PoolGame.requestState(6);
                    }
                    turnOver = false;
                    break;
                case 1:
                    setPending();
                    break;
                case 2:
                    turnOver = false;
                    break;
                default:
                    turnOver = false;
                    break;
            }
        } else if (mode == 3 || mode == 4) {
            // Modes 3 and 4: the first outcome is recorded as the reference. Each later non-replay
            // attempt uses up a retry, reports success when it repeats the reference (isSameShot)
            // and failure when retries run out.
            if (stillCounter == 0) {
                if (savedMask == 0) {
                    savedMask = activeMask;
                    savedActive = activeBall;
                    savedFirstHit = firstCollision;
                    if (mode == 4) {
                        savedPos[0] = positions[0][0];
                        savedPos[1] = positions[0][1];
                    }
                    turnCounter = 0;
                }
            } else if (state != 7) {
                stillCounter = 3;
                retryCounter--;
                if (isSameShot()) {
                    stillCounter = 2;
                    PoolGame.onShotEnded(0);
                } else if (retryCounter == 0) {
                    PoolGame.onShotEnded(1);
                }
                finishTurn(true);
            }
        }
        // A delay of 2 set by code -10 is cut to 1 if the turn did not end.
        if (!shotFinished && delayCounter == 2) {
            delayCounter = 1;
        }
        ballInHand = false;
        PoolGame.updateScoreText();
    }

    /**
     * A repeat needs the same balls left on the table and, if the reference shot moved anything,
     * the same first contact and first pocket, with no cue-ball pocket event. In mode 4 the cue
     * ball must also stop near savedPos: offsets of 0.6 and 0.8 give a distance of 1.0, which
     * passes when proximityThreshold is above 1.0.
     */
    private static boolean isSameShot() {
        sameState = savedMask == activeMask;
        sameAim = !wasMovingBefore || savedActive == activeBall && savedFirstHit == firstCollision;
        if (sameState && sameAim && foulType != 2) {
            if (mode == 4 && proximityThreshold > 0) {
                int dx = savedPos[0] - positions[0][0];
                int dy = savedPos[1] - positions[0][1];
                int dist = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16);
                return FixedMath.sqrtFixed(dist) < proximityThreshold;
            }
            return true;
        }
        return false;
    }

    /**
     * Ends the match for the current turn: value 0 makes lastResult 4 and reports result 1, any
     * other value makes it 5 and reports 0, and player 0's turn score is recorded first.
     */
    public static void concede(int value) {
        lastResult = value == 0 ? 4 : 5;
        if (currentPlayer == 0) {
            PoolGame.setMaxCounter(0, 5, scoreThisShot);
            PoolGame.updateBestScore(scoreThisShot);
        }
        PoolGame.addCounterRow(1, 0);
        PoolGame.onShotEnded(value == 0 ? 1 : 0);
    }

    /**
     * Mode 0 passes the turn to the other player; other modes always give it to player 0. All
     * per-turn counters and flags are cleared.
     */
    private void resetTurn() {
        if (mode == 0) {
            currentPlayer = otherPlayer();
            updateSoundFlag();
        } else {
            currentPlayer = 0;
        }
        shotFinished = false;
        turnOver = false;
        turnCounter = 0;
        scoreThisShot = 0;
    }

    /**
     * True when hasCollision finds no straight line from the cue ball to any legal target.
     */
    private boolean isSnookered() {
        return !hasCollision(getShotValue());
    }

    private void updateRepositionFlag() {
        // Only checked in mode 0 after the opening shot; otherwise the reposition flag is false.
        needsReposition = mode == 0 && !justStarted ? isSnookered() : false;
    }

    public final boolean isTimerRunning() {
        return timerArmed && !isStateReady();
    }

    /**
     * Starts the shot clock from timeLimits in milliseconds when a timer is armed and the opening
     * shot is not pending, and turns it off (-1) otherwise.
     */
    private void armTimer() {
        timeoutTicks = isTimerRunning() ? 1000 * timeLimits[difficulty] : -1;
    }

    /**
     * Switches state and prepares a new turn on state 1. It respots a missing cue ball, re-racks
     * after a replay reset, hands the turn over if the last shot finished, and decides whether the
     * computer plays or the cue is placed by hand. PoolGame.enterState runs before any redirect,
     * so PoolGame sees state 1 before the recursive call moves on to 2 or 8.
     */
    public final void setState(int newState) {
        Metrics.flushInput();
        prevState = state;
        state = newState;
        stateTimer = 0;
        int redirect = -1;
        switch (state) {
            case 1: {
                boolean cueRespotted = false;
                if ((activeMask & 1) == 0) {
                    resetPositions();
                    cueRespotted = true;
                }
                resetIfReplay();
                activeBall = 0;
                firstCollision = -1;
                lastActive = 0;
                armTimer();
                if (shotFinished) {
                    resetTurn();
                    updateRepositionFlag();
                } else {
                    updateRepositionFlag();
                    updateSoundFlag();
                    // When no human is due to play, no reposition is needed and this is not an
                    // opening, the turn goes on: state 2 if PoolGame.humanTurn is set, otherwise
                    // state 8, with state set to 2 first so that prevState reads 2.
                    if (!shouldPlay && !needsReposition && !justStarted) {
                        if (PoolGame.humanTurn) {
                            redirect = 2;
                        } else {
                            state = 2;
                            redirect = 8;
                        }
                    }
                }
                cueVisible = canStillWin(currentPlayer);
                if ((shotResult == -9 || cueRespotted) && isInteractive()) {
                    justStarted = true;
                }
                // A foul that needs a reposition after the opening, or outcome -10, gives the next
                // player the ball in hand; both flags are set before foulType and shotResult are
                // cleared below.
                if (foulType != 0 && !justStarted && needsReposition || shotResult == -10) {
                    ballInHand = true;
                    turnOver = true;
                }
                foulType = 0;
                shotResult = 0;
                if (mode == 3 || mode == 4) {
                    stillCounter = 1;
                }
                break;
            }
            default:
                break;
        }
        PoolGame.enterState(newState);
        if (redirect != -1) {
            setState(redirect);
        }
    }

    /**
     * Example: a full-power shot (frictionScale 32768) played back in state 7 with the cue locked
     * gives 32768 / 3.0 = 10922.
     */
    public final int getStrokeTime() {
        int value = frictionScale;
        if (state == 7 && PoolGame.cueLocked) {
            value = (int) (((long) value << 16) / fieldScale);
        }
        return value;
    }

    /**
     * Per-frame driver. It runs the shot clock in aiming states 2, 3, 4 and 8 and the second timer
     * outside idle states, and ends the turn when either reaches zero. It then advances the
     * physics in states 5 and 7 once the stroke delay has passed.
     */
    public final void refreshTimers() {
        int delta = Application.frameSpeed;
        if ((state == 8 || state == 2 || state == 3 || state == 4) && timeoutTicks > 0) {
            // Clamped at zero so the == 0 check below fires exactly once.
            timeoutTicks = timeoutTicks - Application.frameDelta > 0 ? timeoutTicks - Application.frameDelta : 0;
            if (timeoutTicks == 0) {
                advanceTurn();
            }
        }
        stateTimer += delta;
        if (shotTimer > 0 && state != 0 && state != 6 && state != 7 && state != 17 && state != 11 && state != 12 && activeMask != 1) {
            shotTimer = shotTimer - Application.frameDelta > 0 ? shotTimer - Application.frameDelta : 0;
            if (shotTimer == 0 && state != 5) {
                advanceTurn();
            }
        }
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
                return;
            case 5:
            case 7:
                if (stateTimer > getStrokeTime()) {
                    if (soundId >= 0) {
                        MusicPlayer.playTrack(1, soundId, false);
                        soundId = -1;
                    }
                    if (movingMask != 0) {
                        advanceSimulation();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Predicts one step of the cue ball moving away from target at full power. If that step ends
     * on a ball or a cushion within 3.0 units of the start (squared distance 9.0, which is
     * 589824), canPlaceCue is set. The snapshot moveCue takes lets restoreSnapshot put the cue
     * ball back afterwards.
     */
    public final void checkCueObstruction(int[] target) {
        savedA[0] = positions[0][0];
        savedA[1] = positions[0][1];
        clearPositions();
        savedB[0] = -target[0];
        savedB[1] = -target[1];
        launch(savedB, 1 << 16, 0, 0);
        int newHit = moveCue(0, true);
        canPlaceCue = false;
        if (newHit >= 0 || newHit == -1) {
            int dx = positions[0][0] - savedA[0];
            int dy = positions[0][1] - savedA[1];
            int dist = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16);
            if (dist <= 589824) {
                canPlaceCue = true;
            }
        }
        restoreSnapshot();
    }

    /**
     * Picks a whole number from 10 to 30, optionally negates it, multiplies it by magnitude and
     * divides by 100 (6553600 is 100 in 16.16). For magnitude 21845 and a pick of 20 the result is
     * 20 * 21845 / 100 = 4369, so results lie between 10% and 30% of magnitude. The first
     * parameter is used only as this multiplier.
     */
    private static int randomSigned(int magnitude, boolean allowNegative) {
        int mag = randomRange(10, 30) << 16;
        if (allowNegative && randomRange(0, 1) == 0) {
            mag = -mag;
        }
        int result = ((mag ^ magnitude) & 0x8000000) != 0 ? -(int) ((long) -mag * magnitude >> 16)
                : (int) ((long) mag * magnitude >> 16);
        return (int) (((long) result << 16) / 6553600L);
    }

    /**
     * Computer turn. It serializes the table into PoolGame.dataBytes, lets the input handler
     * search for shots and takes the best one. It then lowers accuracy by level, by a roll when
     * aiming at ownBall, and when the cue is hemmed in, and finally fires with random scatter.
     * With no candidate it shoots at angle 0 with half power.
     */
    public final void playComputerShot() {
        shotTarget = -1;
        foulType = 0;
        shotResult = 0;
        PoolGame.dataBytes = serialize();
        input.search();
        if (input.hasCandidates()) {
            UnitState shot = input.bestCandidate();
            short second;
            if (isWaiting() && !shot.isMoving()) {
                firstHit = shot.targetIndex;
                second = shot.pathIndex;
            } else {
                firstHit = -1;
                second = -1;
            }
            secondHit = second;
            shotTarget = shot.targetIndex;
            aimTarget[0] = shot.targetPos[0];
            aimTarget[1] = shot.targetPos[1];
            // Flag 2 means the chosen shot moves the cue ball first; the new position is written
            // both to the physics arrays and to the renderer's points.
            if (shot.hasFlag(2)) {
                positions[0][0] = shot.prevPos[0];
                positions[0][1] = shot.prevPos[1];
                renderer.points[0][0] = shot.prevPos[0];
                renderer.points[0][1] = shot.prevPos[1];
            }
            int baseAim = VersusScreen.getStat(level, 0, difficulty);
            if (shot.targetIndex == ownBall) {
                int probability = VersusScreen.getBaseStat(level, 3);
                if (randomRange(0, 100) >= probability) {
                    baseAim >>= 1;
                }
            }
            aimVector[0] = aimTarget[0] - positions[0][0];
            aimVector[1] = aimTarget[1] - positions[0][1];
            VectorMath.normalize(aimVector, aimVector);
            checkCueObstruction(aimVector);
            if (canPlaceCue) {
                baseAim >>= 1;
            }
            int powerJitter = 0;
            int spinJitter = 0;
            // Scatter chance: baseAim 60 with a shot result of 40 gives 60 - 40 + 30 = 50, clamped
            // to 10..99; a roll above it, or any opening shot, adds the jitter.
            int scatter = baseAim - shot.result + baseAim / 2;
            scatter = scatter < 10 ? 10 : scatter > 99 ? 99 : scatter;
            // a missed roll scatters the aim point, power and spin
            if (randomRange(0, 100) > scatter || isStateReady()) {
                int jx = randomSigned(jitterAmount, true);
                int jy = randomSigned(jitterAmount, true);
                aimTarget[0] += jx;
                aimTarget[1] += jy;
                powerJitter = randomSigned(21845, false);
                spinJitter = randomSigned(21845, false);
            }
            aimVector[0] = aimTarget[0] - positions[0][0];
            aimVector[1] = aimTarget[1] - positions[0][1];
            VectorMath.normalize(aimVector, aimVector);
            // Power is the candidate's dx plus jitter, clamped to 0..65536 (full power).
            int shotPower = shot.dx + powerJitter < 0 ? 0 : shot.dx + powerJitter > 65536 ? 65536 : shot.dx + powerJitter;
            shoot(aimVector, shotPower, shot.speed + spinJitter, shot.dy + spinJitter);
        } else {
            shootAtAngle(0, 32768, 0, 0);
        }
        Metrics.flushInput();
        Application.lastFrameTime = System.currentTimeMillis();
        PoolGame.requestState(5);
    }

    /**
     * True when the cue ball has a clear line to any ball in mask. For each target it tries the
     * centre line and then two lines aimed past either edge of the target, offset sideways by
     * strokeWidth - 0.25, and accepts a line only if findHitBall returns that same ball first.
     */
    private static boolean hasCollision(int mask) {
        int[] self = positions[0];
        for (int i = 0; i < ballCount; i++) {
            if ((mask & 1 << i) != 0) {
                int[] other = positions[i];
                relVector[0] = other[0] - self[0];
                relVector[1] = other[1] - self[1];
                VectorMath.normalize(relVector, relVector);
                if (findHitBall(positions, self, relVector, hitPoint, activeMask) == i) {
                    return true;
                }
                relVector[0] = ((relVector[0] ^ Config.strokeWidth - 16384) & 0x8000000) != 0 ? -(int) ((long) -relVector[0] * (Config.strokeWidth - 16384) >> 16)
                        : (int) ((long) relVector[0] * (Config.strokeWidth - 16384) >> 16);
                relVector[1] = ((relVector[1] ^ Config.strokeWidth - 16384) & 0x8000000) != 0 ? -(int) ((long) -relVector[1] * (Config.strokeWidth - 16384) >> 16)
                        : (int) ((long) relVector[1] * (Config.strokeWidth - 16384) >> 16);
                // aim past either edge of the target ball
                relVectorB[0] = -relVector[1];
                relVectorB[1] = relVector[0];
                relVectorB[0] = relVectorB[0] + other[0];
                relVectorB[1] = relVectorB[1] + other[1];
                relVectorB[0] = relVectorB[0] - self[0];
                relVectorB[1] = relVectorB[1] - self[1];
                VectorMath.normalize(relVectorB, relVectorB);
                if (findHitBall(positions, self, relVectorB, hitPoint, activeMask) == i) {
                    return true;
                }
                relVectorC[0] = relVector[1];
                relVectorC[1] = -relVector[0];
                relVectorC[0] = relVectorC[0] + other[0];
                relVectorC[1] = relVectorC[1] + other[1];
                relVectorC[0] = relVectorC[0] - self[0];
                relVectorC[1] = relVectorC[1] - self[1];
                VectorMath.normalize(relVectorC, relVectorC);
                if (findHitBall(positions, self, relVectorC, hitPoint, activeMask) == i) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns a unit direction, power (0..65536) and spin into the cue ball's velocity and spin.
     * Speed is power times PhysicsMath.maxSpeed, the spins are scaled by power and then by
     * LIMIT_100, and the side spin is stored negated. Every per-shot mask and counter is then
     * reset so the referee code sees a fresh shot.
     */
    public final void launch(int[] dir, int shotPower, int spinX, int spinY) {
        int speed = ((shotPower ^ PhysicsMath.maxSpeed) & 0x8000000) != 0 ? -(int) ((long) -shotPower * PhysicsMath.maxSpeed >> 16)
                : (int) ((long) shotPower * PhysicsMath.maxSpeed >> 16);
        int side = ((spinX ^ shotPower) & 0x8000000) != 0 ? -(int) ((long) -spinX * shotPower >> 16) : (int) ((long) spinX * shotPower >> 16);
        int top = ((spinY ^ shotPower) & 0x8000000) != 0 ? -(int) ((long) -spinY * shotPower >> 16) : (int) ((long) spinY * shotPower >> 16);
        impulses[0][0] = velocities[0][0] = dir[0];
        impulses[0][1] = velocities[0][1] = dir[1];
        velocities[0][2] = 0;
        velocities[0][0] = ((velocities[0][0] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -velocities[0][0] * speed >> 16)
                : (int) ((long) velocities[0][0] * speed >> 16);
        velocities[0][1] = ((velocities[0][1] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -velocities[0][1] * speed >> 16)
                : (int) ((long) velocities[0][1] * speed >> 16);
        forces[0][0] = ((-side ^ PhysicsMath.LIMIT_100) & 0x8000000) != 0 ? -(int) ((long) side * PhysicsMath.LIMIT_100 >> 16)
                : (int) ((long) -side * PhysicsMath.LIMIT_100 >> 16);
        forces[0][1] = ((top ^ PhysicsMath.LIMIT_100) & 0x8000000) != 0 ? -(int) ((long) -top * PhysicsMath.LIMIT_100 >> 16)
                : (int) ((long) top * PhysicsMath.LIMIT_100 >> 16);
        lastPos[0] = positions[0][0];
        lastPos[1] = positions[0][1];
        activeBall = 0;
        firstCollision = -1;
        lastActive = 0;
        timeAccumulator = 0;
        shotResult = 0;
        foulType = 0;
        distanceTravelled = 0;
        movingMask = 1;
        stoppedMask = 0;
        dirtyMask = 1;
        railMask = 0;
        cueHitMask = 0;
        foulMask = 0;
        targetBall = -1;
        frameCount = 0;
        frameIndex = 0;
        frameTimer = 0;
        frictionScale = 65536 - shotPower + 32768;
        ballsHitMask = 0;
        // Legal targets are fixed here, before any ball moves.
        ballsToCheck = getShotValue();
        ballsOnTable = getLegalMask();
        firstHitTarget = -1;
        updateLegal();
        // Neighbours are computed once per shot from the starting positions; resolveMultiContact
        // then uses them up.
        updateNeighbors();
    }

    /**
     * Nearest ball in mask, ignoring slot 0, that a ray from from along dir would touch. Only
     * balls in front (positive dot product) count, and they are ranked by centre distance from the
     * start, up to 256 units (1 << 24). outPoint, when not null, gets the contact point of the
     * ball chosen.
     */
    public static int findHitBall(int[][] all, int[] from, int[] dir, int[] outPoint, int mask) {
        int bestDist = 1 << 24;
        int bestIndex = -1;
        for (int i = 1; i < ballCount; i++) {
            if ((mask & 1 << i) != 0) {
                int[] other = all[i];
                offsetVec[0] = other[0] - from[0];
                offsetVec[1] = other[1] - from[1];
                VectorMath.normalize(offsetVec, offsetVec);
                int dot = (((offsetVec[0] ^ dir[0]) & 0x8000000) != 0 ? -(int) ((long) -offsetVec[0] * dir[0] >> 16)
                        : (int) ((long) offsetVec[0] * dir[0] >> 16)) + (((offsetVec[1] ^ dir[1]) & 0x8000000) != 0
                        ? -(int) ((long) -offsetVec[1] * dir[1] >> 16) : (int) ((long) offsetVec[1] * dir[1] >> 16));
                int dist;
                if (dot > 0 && reflectCircle(intersectPoint, from, dir, other)
                        && (dist = FixedMath.sqrtFixed((int) ((long) (from[0] - other[0]) * (from[0] - other[0]) >> 16)
                        + (int) ((long) (from[1] - other[1]) * (from[1] - other[1]) >> 16))) < bestDist) {
                    bestDist = dist;
                    bestIndex = i;
                    if (outPoint != null) {
                        outPoint[0] = intersectPoint[0];
                        outPoint[1] = intersectPoint[1];
                    }
                }
            }
        }
        return bestIndex;
    }

    /**
     * Drops a perpendicular from center onto the ray. If the foot lies within strokeWidth of the
     * centre, the two circles touch along the ray, and Config.reflectCircle writes the contact
     * point into out.
     */
    private static boolean reflectCircle(int[] out, int[] from, int[] dir, int[] center) {
        perpDir[0] = -dir[1];
        perpDir[1] = dir[0];
        Config.intersectSegments(reflectPoint, from, dir, center, perpDir);
        int dist = FixedMath.sqrtFixed((int) ((long) (center[0] - reflectPoint[0]) * (center[0] - reflectPoint[0]) >> 16)
                + (int) ((long) (center[1] - reflectPoint[1]) * (center[1] - reflectPoint[1]) >> 16));
        if (dist < Config.strokeWidth) {
            Config.reflectCircle(out, from, reflectPoint, center, Config.halfStroke, Config.halfStroke);
            return true;
        }
        return false;
    }

    /**
     * Zeroes every slot's motion, spin, direction and contact bits and the stall tracking, without
     * moving any ball.
     */
    public final void clearPositions() {
        pathLength = 0;
        lastBall = -1;
        lastPosition[0] = 0;
        lastPosition[1] = 0;
        stuckCount = 0;
        for (int i = 0; i < 22; i++) {
            contactMask[i] = 0;
            forces[i][0] = 0;
            forces[i][1] = 0;
            velocities[i][0] = 0;
            velocities[i][1] = 0;
            velocities[i][2] = 0;
            impulses[i][0] = 0;
            impulses[i][1] = 0;
        }
    }

    /**
     * Puts back only balls that were both saved and are still active, sets them on the cloth and
     * clears all motion, so a prediction leaves no trace.
     */
    public final void restoreSnapshot() {
        for (int i = 0; i < 22; i++) {
            if ((snapshotMask & 1 << i) != 0 && (activeMask & 1 << i) != 0) {
                int[] pos = positions[i];
                int[] snap = oldPositions[i];
                pos[0] = snap[0];
                pos[1] = snap[1];
                pos[2] = Config.halfStroke;
            }
        }
        snapshotMask = 0;
        clearPositions();
    }

    /**
     * Moves one ball by one prediction step on the live arrays. It returns the index of a ball
     * hit, -1 for a cushion, -3 for a step that ended still sliding, and -2 when the ball stopped,
     * left the table, stalled for over 20 steps or had no speed. With checkPath false it also
     * applies collision and cushion effects and adds to pathLength.
     */
    public final int moveCue(int ball, boolean checkPath) {
        // Only the first step of each ball is saved, so restoreSnapshot returns it to where
        // prediction began.
        if ((snapshotMask & 1 << ball) == 0) {
            int[] pos = positions[ball];
            int[] snap = oldPositions[ball];
            snap[0] = pos[0];
            snap[1] = pos[1];
            snapshotMask |= 1 << ball;
        }
        if (isOutOfBounds(ball)) {
            return -2;
        }
        if (ball != lastBall) {
            lastBall = ball;
            stuckCount = 0;
        } else {
            // Squared distance since the last step of this ball; 1.0 or less counts as no
            // progress.
            int moved = (int) ((long) (lastPosition[0] - positions[ball][0]) * (lastPosition[0] - positions[ball][0]) >> 16)
                    + (int) ((long) (lastPosition[1] - positions[ball][1]) * (lastPosition[1] - positions[ball][1]) >> 16);
            if (moved <= 65536) {
                stuckCount++;
                if (stuckCount > 20) {
                    return -2;
                }
            } else {
                stuckCount = 0;
            }
        }
        lastPosition[0] = positions[ball][0];
        lastPosition[1] = positions[ball][1];
        int[] pos = positions[ball];
        int[] spin = forces[ball];
        int[] vel = velocities[ball];
        int speed = VectorMath.normalize(lastDir, vel);
        int dot = (((impulses[ball][0] ^ lastDir[0]) & 0x8000000) != 0 ? -(int) ((long) -impulses[ball][0] * lastDir[0] >> 16)
                : (int) ((long) impulses[ball][0] * lastDir[0] >> 16)) + (((impulses[ball][1] ^ lastDir[1]) & 0x8000000) != 0
                ? -(int) ((long) -impulses[ball][1] * lastDir[1] >> 16) : (int) ((long) impulses[ball][1] * lastDir[1] >> 16));
        // Travel direction within 0.99 of the stored direction counts as rolling, and the velocity
        // loses 5%.
        if ((dot < 0 ? -dot : dot) >= dampingHigh) {
            vel[0] = ((vel[0] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -vel[0] * damping >> 16)
                    : (int) ((long) vel[0] * damping >> 16);
            vel[1] = ((vel[1] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -vel[1] * damping >> 16)
                    : (int) ((long) vel[1] * damping >> 16);
        }
        if (speed == 0) {
            return -2;
        }
        // Rolling moves the whole stopping distance in one step; the velocity is zeroed at the end
        // when result stays -2.
        int maxStep = PhysicsMath.stopDistance(speed, spin[1]);
        int stepLimit = PhysicsMath.stopTime(speed, spin[1]);
        int result = -2;
        // Sliding: the step lasts at most 0.125 time units. Friction pushes the velocity along the
        // stored direction toward the rolling speed, the distance is capped by the average speed
        // over the step, and spin is updated. If the direction flips or the slip changes sign,
        // spin and direction are reset to pure rolling.
        if ((dot < 0 ? -dot : dot) < dampingHigh) {
            int alt = PhysicsMath.computeDelta(speed, spin[1]);
            stepLimit = 8192 < alt ? 8192 : alt;
            result = -3;
            int magnitude = ((PhysicsMath.spinFriction ^ stepLimit) & 0x8000000) != 0 ? -(int) ((long) -PhysicsMath.spinFriction * stepLimit >> 16)
                    : (int) ((long) PhysicsMath.spinFriction * stepLimit >> 16);
            int diffRaw = spin[1] - PhysicsMath.scaleByQ(speed);
            int sign = diffRaw > 0 ? 1 : diffRaw < 0 ? -1 : 0;
            int correction = magnitude * sign;
            vel[0] += ((impulses[ball][0] ^ correction) & 0x8000000) != 0 ? -(int) ((long) -impulses[ball][0] * correction >> 16)
                    : (int) ((long) impulses[ball][0] * correction >> 16);
            vel[1] += ((impulses[ball][1] ^ correction) & 0x8000000) != 0 ? -(int) ((long) -impulses[ball][1] * correction >> 16)
                    : (int) ((long) impulses[ball][1] * correction >> 16);
            int newSpeed = VectorMath.normalize(newDir, vel);
            int cap = (int) ((long) stepLimit * ((speed + newSpeed) / 2) >> 16);
            maxStep = maxStep < cap ? maxStep : cap;
            spin[1] = PhysicsMath.spinAfterSlide(spin[1], speed, stepLimit, PhysicsMath.spinFriction);
            spin[0] = PhysicsMath.clampedStep(spin[0], stepLimit);
            int cross = (((lastDir[0] ^ newDir[0]) & 0x8000000) != 0 ? -(int) ((long) -lastDir[0] * newDir[0] >> 16)
                    : (int) ((long) lastDir[0] * newDir[0] >> 16)) + (((lastDir[1] ^ newDir[1]) & 0x8000000) != 0
                    ? -(int) ((long) -lastDir[1] * newDir[1] >> 16) : (int) ((long) lastDir[1] * newDir[1] >> 16));
            if (cross < 0) {
                spin[1] = -spin[1];
            } else {
                int a2 = PhysicsMath.scaleByQ(newSpeed);
                if (sign != (spin[1] - a2 > 0 ? 1 : spin[1] - a2 < 0 ? -1 : 0)) {
                    VectorMath.normalize(impulses[ball], vel);
                    spin[1] = a2;
                }
            }
            lastDir[0] = newDir[0];
            lastDir[1] = newDir[1];
        }
        candidatePos[0] = pos[0] + (((lastDir[0] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -lastDir[0] * maxStep >> 16)
                : (int) ((long) lastDir[0] * maxStep >> 16));
        candidatePos[1] = pos[1] + (((lastDir[1] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -lastDir[1] * maxStep >> 16)
                : (int) ((long) lastDir[1] * maxStep >> 16));
        int hit;
        // findFirstHit shortens candidatePos to the contact point when a ball lies in the way.
        if ((hit = findFirstHit(pos, candidatePos, 0)) != -1) {
            int bx = pos[0] - candidatePos[0];
            int by = pos[1] - candidatePos[1];
            if ((bx < 0 ? -bx : bx) < maxStep && (by < 0 ? -by : by) < maxStep) {
                int total = FixedMath.sqrtFixed((int) ((long) (pos[0] - candidatePos[0]) * (pos[0] - candidatePos[0]) >> 16)
                        + (int) ((long) (pos[1] - candidatePos[1]) * (pos[1] - candidatePos[1]) >> 16));
                // Near the table limits, a cushion that comes before the ball contact wins, and
                // the ball hit is dropped.
                if ((candidatePos[0] < -Config.limitX + 64 || candidatePos[0] > Config.limitX - 64
                        || candidatePos[1] < -Config.limitY + 64 || candidatePos[1] > Config.limitY - 64)
                        && Config.closestEdge(edgePoint, pos, lastDir) != -1
                        && FixedMath.sqrtFixed((int) ((long) (pos[0] - edgePoint[0]) * (pos[0] - edgePoint[0]) >> 16)
                        + (int) ((long) (pos[1] - edgePoint[1]) * (pos[1] - edgePoint[1]) >> 16)) < total) {
                    hit = -1;
                }
                if (total < maxStep && hit != -1) {
                    pos[0] = candidatePos[0];
                    pos[1] = candidatePos[1];
                    if (!checkPath) {
                        pathLength += PhysicsMath.stepDistance(vel, spin, impulses[ball], total);
                        collideBalls(ball, hit);
                        VectorMath.normalize(impulses[hit], velocities[hit]);
                    }
                    return hit;
                }
            }
        }
        // With no ball hit, closestEdge overwrites candidatePos with the cushion point along
        // lastDir; a cushion within this step is handled here.
        if (hit == -1 && Config.closestEdge(candidatePos, pos, lastDir) != -1) {
            int bx = pos[0] - candidatePos[0];
            int by = pos[1] - candidatePos[1];
            int dist;
            if ((bx < 0 ? -bx : bx) < maxStep && (by < 0 ? -by : by) < maxStep
                    && (dist = FixedMath.sqrtFixed((int) ((long) (pos[0] - candidatePos[0]) * (pos[0] - candidatePos[0]) >> 16)
                    + (int) ((long) (pos[1] - candidatePos[1]) * (pos[1] - candidatePos[1]) >> 16))) < maxStep) {
                // edgePoint is a fallback spot twice the margin past the cushion point, used only
                // if the ball then ends up out of bounds.
                edgePoint[0] = pos[0] + (((lastDir[0] ^ dist + Config.margin * 2) & 0x8000000) != 0
                        ? -(int) ((long) -lastDir[0] * (dist + Config.margin * 2) >> 16) : (int) ((long) lastDir[0] * (dist + Config.margin * 2) >> 16));
                edgePoint[1] = pos[1] + (((lastDir[1] ^ dist + Config.margin * 2) & 0x8000000) != 0
                        ? -(int) ((long) -lastDir[1] * (dist + Config.margin * 2) >> 16) : (int) ((long) lastDir[1] * (dist + Config.margin * 2) >> 16));
                int chosen = dist + 16384 > maxStep ? dist + 16384 : maxStep;
                candidatePos[0] = pos[0] + (((lastDir[0] ^ chosen) & 0x8000000) != 0 ? -(int) ((long) -lastDir[0] * chosen >> 16)
                        : (int) ((long) lastDir[0] * chosen >> 16));
                candidatePos[1] = pos[1] + (((lastDir[1] ^ chosen) & 0x8000000) != 0 ? -(int) ((long) -lastDir[1] * chosen >> 16)
                        : (int) ((long) lastDir[1] * chosen >> 16));
                // The ball stops 0.25 short of the cushion, and resolveBoundary then reflects it
                // from there toward candidatePos.
                pos[0] += ((lastDir[0] ^ dist - 16384) & 0x8000000) != 0 ? -(int) ((long) -lastDir[0] * (dist - 16384) >> 16)
                        : (int) ((long) lastDir[0] * (dist - 16384) >> 16);
                pos[1] += ((lastDir[1] ^ dist - 16384) & 0x8000000) != 0 ? -(int) ((long) -lastDir[1] * (dist - 16384) >> 16)
                        : (int) ((long) lastDir[1] * (dist - 16384) >> 16);
                if (Config.resolveBoundary(pos, normal, pos, candidatePos) != -1) {
                    if (!checkPath) {
                        pathLength += PhysicsMath.stepDistance(vel, spin, impulses[ball], dist);
                        spin[0] = PhysicsMath.projectOntoAxis(spin[0], vel, normal);
                        VectorMath.normalize(impulses[ball], vel);
                    }
                } else {
                    // When resolveBoundary finds nothing, the ball goes to candidatePos and stops;
                    // if that spot is off the table it is placed at edgePoint and -2 is returned.
                    pos[0] = candidatePos[0];
                    pos[1] = candidatePos[1];
                    vel[0] = 0;
                    vel[1] = 0;
                    if (isOutOfBounds(ball)) {
                        pos[0] = edgePoint[0];
                        pos[1] = edgePoint[1];
                        return -2;
                    }
                }
                return -1;
            }
        }
        // No contact in range: the ball moves the full step.
        pos[0] += ((lastDir[0] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -lastDir[0] * maxStep >> 16)
                : (int) ((long) lastDir[0] * maxStep >> 16);
        pos[1] += ((lastDir[1] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -lastDir[1] * maxStep >> 16)
                : (int) ((long) lastDir[1] * maxStep >> 16);
        if (result == -2) {
            vel[0] = 0;
            vel[1] = 0;
        }
        pathLength += stepLimit;
        return result;
    }

    /**
     * Starts a ball falling. The drop sound is chosen by speed (track 3 above half of maxSpeed),
     * the ball moves straight down at 3 << 20, and its height is set just below halfStroke. Every
     * resting-height test then skips it until stepPhysics pockets it.
     */
    private static void dropIntoPocket(int ball) {
        int speedValue = VectorMath.length(velocities[ball]);
        int track;
        if (speedValue > PhysicsMath.maxSpeed / 2) {
            track = 3;
        } else {
            track = 2;
        }
        MusicPlayer.playTrack(1, track, false);
        velocities[ball][0] = 0;
        velocities[ball][1] = 0;
        velocities[ball][2] = -3 << 20;
        positions[ball][2] = Config.halfStroke - (1 << 12);
        if (ball > 0) {
            foulMask |= 1 << ball;
        }
    }

    /**
     * First ball in mask, not in exclude, whose centre is within pocketRadius of target, or -1. A
     * cheap box test on each axis runs before the square root.
     */
    public static int findOverlap(int[] target, int mask, int exclude) {
        for (int i = 0; i < ballCount; i++) {
            if ((mask & 1 << i) != 0 && (exclude & 1 << i) == 0) {
                int[] other = positions[i];
                int dxRaw = target[0] - other[0];
                int dx = dxRaw < 0 ? -dxRaw : dxRaw;
                int dyRaw = target[1] - other[1];
                int dy = dyRaw < 0 ? -dyRaw : dyRaw;
                if (dx < pocketRadius && dy < pocketRadius && FixedMath.sqrtFixed((int) ((long) (target[0] - other[0]) * (target[0] - other[0]) >> 16)
                        + (int) ((long) (target[1] - other[1]) * (target[1] - other[1]) >> 16)) < pocketRadius) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same box-then-distance test as findOverlap, with contactRadius.
     */
    private static boolean isClose(int[] a, int[] b) {
        int dxRaw = a[0] - b[0];
        int dx = dxRaw < 0 ? -dxRaw : dxRaw;
        int dyRaw = a[1] - b[1];
        int dy = dyRaw < 0 ? -dyRaw : dyRaw;
        return dx < contactRadius && dy < contactRadius && FixedMath.sqrtFixed((int) ((long) (a[0] - b[0]) * (a[0] - b[0]) >> 16)
                + (int) ((long) (a[1] - b[1]) * (a[1] - b[1]) >> 16)) < contactRadius;
    }

    /**
     * Rebuilt from scratch for every active pair, which costs ballCount squared tests per launch.
     */
    private void updateNeighbors() {
        for (int i = 0; i < ballCount; i++) {
            neighborMask[i] = 0;
            if ((activeMask & 1 << i) != 0) {
                int[] pos = positions[i];
                for (int j = 0; j < ballCount; j++) {
                    if ((activeMask & 1 << j) != 0 && i != j && isClose(pos, positions[j])) {
                        neighborMask[i] |= 1 << j;
                    }
                }
            }
        }
    }

    /**
     * Pushes pos away from every active ball except exclude until the gap is strokeWidth + 0.5. A
     * centre within 16 raw units of another gets a random direction first. Repeats up to 100
     * passes, because moving away from one ball can push pos into another.
     */
    public static void separateFromBall(int[] pos, int exclude) {
        int iterations = 100;
        boolean adjusted;
        do {
            adjusted = false;
            for (int i = 0; i < ballCount; i++) {
                if ((activeMask & 1 << i) != 0 && exclude != i) {
                    diffVec[0] = pos[0] - positions[i][0];
                    diffVec[1] = pos[1] - positions[i][1];
                    if (diffVec[0] > -16 && diffVec[0] < 16 && diffVec[1] > -16 && diffVec[1] < 16) {
                        diffVec[0] = randomRange(-65536, 65536);
                        diffVec[1] = randomRange(-65536, 65536);
                    }
                    int baseLen;
                    if ((diffVec[0] < 0 ? -diffVec[0] : diffVec[0]) < Config.strokeWidth && (diffVec[1] < 0 ? -diffVec[1] : diffVec[1]) < Config.strokeWidth
                            && (baseLen = VectorMath.normalize(diffVec, diffVec)) < Config.strokeWidth) {
                        // overlap is negative, so pos moves outward by strokeWidth + 0.5 - baseLen
                        // along the unit direction: at baseLen 0.7 with strokeWidth 1.0 it moves
                        // 0.8.
                        int overlap = baseLen - (Config.strokeWidth + 32768);
                        pos[0] += ((diffVec[0] ^ -overlap) & 0x8000000) != 0 ? -(int) ((long) -diffVec[0] * -overlap >> 16)
                                : (int) ((long) diffVec[0] * -overlap >> 16);
                        pos[1] += ((diffVec[1] ^ -overlap) & 0x8000000) != 0 ? -(int) ((long) -diffVec[1] * -overlap >> 16)
                                : (int) ((long) diffVec[1] * -overlap >> 16);
                        adjusted = true;
                    }
                }
            }
        } while (adjusted && --iterations > 0);
    }

    /**
     * Separates every overlapping active pair, moving each ball half the overlap and keeping each
     * inside the cushions through resolveBoundary. It then decides which ball struck which and
     * calls collideBalls.
     */
    private void resolveCollisions() {
        for (int i = 0; i < ballCount; i++) {
            if ((activeMask & 1 << i) != 0) {
                int[] pos = positions[i];
                for (int j = 0; j < ballCount; j++) {
                    if ((activeMask & 1 << j) != 0 && i != j) {
                        int[] other = positions[j];
                        int dxRaw = pos[0] - other[0];
                        int dx = dxRaw < 0 ? -dxRaw : dxRaw;
                        int dyRaw = pos[1] - other[1];
                        int dy = dyRaw < 0 ? -dyRaw : dyRaw;
                        if (dx < closeRadius && dy < closeRadius) {
                            diffVec[0] = pos[0] - other[0];
                            diffVec[1] = pos[1] - other[1];
                            int dist;
                            if ((dist = VectorMath.normalize(diffVec, diffVec)) < Config.strokeWidth - 2048) {
                                // push the overlapping pair apart by half the overlap each
                                int half = (dist - Config.strokeWidth) / 2;
                                oldPos[0] = pos[0];
                                oldPos[1] = pos[1];
                                pos[0] += ((diffVec[0] ^ -half) & 0x8000000) != 0 ? -(int) ((long) -diffVec[0] * -half >> 16)
                                        : (int) ((long) diffVec[0] * -half >> 16);
                                pos[1] += ((diffVec[1] ^ -half) & 0x8000000) != 0 ? -(int) ((long) -diffVec[1] * -half >> 16)
                                        : (int) ((long) diffVec[1] * -half >> 16);
                                Config.resolveBoundary(pos, normal, oldPos, pos);
                                oldPos[0] = pos[0];
                                oldPos[1] = pos[1];
                                other[0] += ((diffVec[0] ^ half) & 0x8000000) != 0 ? -(int) ((long) -diffVec[0] * half >> 16)
                                        : (int) ((long) diffVec[0] * half >> 16);
                                other[1] += ((diffVec[1] ^ half) & 0x8000000) != 0 ? -(int) ((long) -diffVec[1] * half >> 16)
                                        : (int) ((long) diffVec[1] * half >> 16);
                                Config.resolveBoundary(other, normal, oldPos, other);
                                int striker;
                                int struck;
                                // A pair already marked in contact collides again only if one ball
                                // is moving (speed 1024 or more) and the two are closing. The
                                // faster ball's direction is compared with the direction from the
                                // slower ball toward the faster one; a negative dot product means
                                // they close, and the faster ball becomes the striker.
                                if ((contactMask[i] & 1 << j) != 0 && (contactMask[j] & 1 << i) != 0) {
                                    int lenA = VectorMath.normalize(diffA, velocities[i]);
                                    int lenB = VectorMath.normalize(diffB, velocities[j]);
                                    if (lenA < 1024 && lenB < 1024) {
                                        continue;
                                    }
                                    if (lenA < lenB) {
                                        diffA[0] = positions[j][0] - positions[i][0];
                                        diffA[1] = positions[j][1] - positions[i][1];
                                        VectorMath.normalize(diffA, diffA);
                                    } else {
                                        diffB[0] = positions[i][0] - positions[j][0];
                                        diffB[1] = positions[i][1] - positions[j][1];
                                        VectorMath.normalize(diffB, diffB);
                                    }
                                    int dot = (((diffA[0] ^ diffB[0]) & 0x8000000) != 0 ? -(int) ((long) -diffA[0] * diffB[0] >> 16)
                                            : (int) ((long) diffA[0] * diffB[0] >> 16)) + (((diffA[1] ^ diffB[1]) & 0x8000000) != 0
                                            ? -(int) ((long) -diffA[1] * diffB[1] >> 16) : (int) ((long) diffA[1] * diffB[1] >> 16));
                                    if (dot >= 0) {
                                        continue;
                                    }
                                    if (lenA > lenB) {
                                        striker = i;
                                        struck = j;
                                    } else {
                                        striker = j;
                                        struck = i;
                                    }
                                } else if (VectorMath.normalize(diffA, velocities[i]) > VectorMath.normalize(diffB, velocities[j])) {
                                    striker = i;
                                    struck = j;
                                } else {
                                    striker = j;
                                    struck = i;
                                }
                                collideBalls(striker, struck);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops contact bits with balls that have left the table or moved apart beyond overlapRadius.
     * A pair still close on both axes also loses its bit when both balls are nearly still (every
     * component within 16 raw units).
     */
    private static void clearContacts(int ball) {
        boolean slow = velocities[ball][0] > -16 && velocities[ball][0] < 16 && velocities[ball][1] > -16 && velocities[ball][1] < 16;
        int[] pos = positions[ball];
        for (int i = 0; i < ballCount; i++) {
            if ((contactMask[ball] & 1 << i) != 0) {
                if ((activeMask & 1 << i) != 0 && ball != i) {
                    int[] other = positions[i];
                    int dxRaw = pos[0] - other[0];
                    int dx = dxRaw < 0 ? -dxRaw : dxRaw;
                    int dyRaw = pos[1] - other[1];
                    int dy = dyRaw < 0 ? -dyRaw : dyRaw;
                    if (dx <= overlapRadius && dy <= overlapRadius) {
                        if (!slow || velocities[i][0] <= -16 || velocities[i][0] >= 16 || velocities[i][1] <= -16 || velocities[i][1] >= 16) {
                            continue;
                        }
                    } else {
                        diffVec[0] = pos[0] - other[0];
                        diffVec[1] = pos[1] - other[1];
                        if (VectorMath.normalize(diffVec, diffVec) <= overlapRadius) {
                            continue;
                        }
                    }
                }
                contactMask[ball] &= ~(1 << i);
            }
        }
    }

    /**
     * Past the playing area (halfOuter minus halfStroke and margin) on either axis, a ball still
     * inside the outer rectangle counts as out only inside a pocket circle from
     * Config.hexVertices, and beyond the outer rectangle it always counts as out.
     */
    public static boolean isOutOfBounds(int ball) {
        int[] pos = positions[ball];
        if ((pos[0] < 0 ? -pos[0] : pos[0]) > Config.halfOuterX - Config.halfStroke - Config.margin
                || (pos[1] < 0 ? -pos[1] : pos[1]) > Config.halfOuterY - Config.halfStroke - Config.margin) {
            if ((pos[0] < 0 ? -pos[0] : pos[0]) <= Config.halfOuterX && (pos[1] < 0 ? -pos[1] : pos[1]) <= Config.halfOuterY) {
                for (int i = 0; i < 6; i++) {
                    pocketDelta[0] = Config.hexVertices[i][0] - pos[0];
                    pocketDelta[1] = Config.hexVertices[i][1] - pos[1];
                    int radius = Config.hexVertices[i][2];
                    if (VectorMath.normalize(pocketDelta, pocketDelta) < radius) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Pulls a ball that fell outside the outer rectangle back inside the nearest pocket circle, so
     * that its centre sits no more than radius - halfStroke from the pocket centre. If no pocket
     * lies within 256 units of the ball, its position is clamped to the outer rectangle instead.
     */
    private static void pushInsideCushion(int ball) {
        int[] pos = positions[ball];
        int bestDist = 1 << 24;
        int bestIndex = -1;
        for (int i = 0; i < 6; i++) {
            pocketDelta[0] = Config.hexVertices[i][0] - pos[0];
            pocketDelta[1] = Config.hexVertices[i][1] - pos[1];
            int absDx = pocketDelta[0] < 0 ? -pocketDelta[0] : pocketDelta[0];
            int absDy = pocketDelta[1] < 0 ? -pocketDelta[1] : pocketDelta[1];
            int dist;
            if (absDx < bestDist && absDy < bestDist && (dist = VectorMath.normalize(pocketDelta, pocketDelta)) < bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        if (bestIndex == -1) {
            pos[0] = pos[0] < -Config.halfOuterX ? -Config.halfOuterX : pos[0] > Config.halfOuterX ? Config.halfOuterX : pos[0];
            pos[1] = pos[1] < -Config.halfOuterY ? -Config.halfOuterY : pos[1] > Config.halfOuterY ? Config.halfOuterY : pos[1];
            return;
        }
        int radius = Config.hexVertices[bestIndex][2];
        pocketDelta[0] = Config.hexVertices[bestIndex][0] - pos[0];
        pocketDelta[1] = Config.hexVertices[bestIndex][1] - pos[1];
        int dist = VectorMath.normalize(pocketDelta, pocketDelta);
        if (dist > radius - Config.halfStroke) {
            int stretch = dist - radius + Config.halfStroke;
            pos[0] += ((pocketDelta[0] ^ stretch) & 0x8000000) != 0 ? -(int) ((long) -pocketDelta[0] * stretch >> 16)
                    : (int) ((long) pocketDelta[0] * stretch >> 16);
            pos[1] += ((pocketDelta[1] ^ stretch) & 0x8000000) != 0 ? -(int) ((long) -pocketDelta[1] * stretch >> 16)
                    : (int) ((long) pocketDelta[1] * stretch >> 16);
        }
    }

    /**
     * For a ball beyond the cushion lines: inside a pocket's reach (its radius plus 0.5), a
     * resting ball close to the centre starts to drop, one farther out is pulled toward the centre
     * by force times PhysicsMath.pocketPull, and a ball already falling stops sideways. Outside
     * the outer rectangle, a resting ball starts to drop and is pulled back into the nearest
     * pocket.
     */
    private void applyCushionForce(int ball, int force) {
        int[] pos = positions[ball];
        int[] vel = velocities[ball];
        if ((pos[0] < 0 ? -pos[0] : pos[0]) <= Config.halfOuterX && (pos[1] < 0 ? -pos[1] : pos[1]) <= Config.halfOuterY) {
            for (int i = 0; i < 6; i++) {
                pocketDelta[0] = Config.hexVertices[i][0] - pos[0];
                pocketDelta[1] = Config.hexVertices[i][1] - pos[1];
                int threshold = Config.hexVertices[i][2] + 32768;
                int absDx = pocketDelta[0] < 0 ? -pocketDelta[0] : pocketDelta[0];
                int absDy = pocketDelta[1] < 0 ? -pocketDelta[1] : pocketDelta[1];
                int dist;
                if (absDx < threshold && absDy < threshold && (dist = VectorMath.normalize(pocketDelta, pocketDelta)) < threshold) {
                    if (positions[ball][2] == Config.halfStroke) {
                        if (dist < threshold - Config.halfStroke) {
                            dropIntoPocket(ball);
                            continue;
                        }
                        // pull the ball towards the pocket centre
                        int scaledForce = ((PhysicsMath.pocketPull ^ force) & 0x8000000) != 0 ? -(int) ((long) -PhysicsMath.pocketPull * force >> 16)
                                : (int) ((long) PhysicsMath.pocketPull * force >> 16);
                        vel[0] += ((pocketDelta[0] ^ scaledForce) & 0x8000000) != 0 ? -(int) ((long) -pocketDelta[0] * scaledForce >> 16)
                                : (int) ((long) pocketDelta[0] * scaledForce >> 16);
                        vel[1] += ((pocketDelta[1] ^ scaledForce) & 0x8000000) != 0 ? -(int) ((long) -pocketDelta[1] * scaledForce >> 16)
                                : (int) ((long) pocketDelta[1] * scaledForce >> 16);
                    } else {
                        vel[0] = 0;
                        vel[1] = 0;
                    }
                }
            }
            return;
        }
        if (pos[2] == Config.halfStroke) {
            dropIntoPocket(ball);
            pushInsideCushion(ball);
            return;
        }
        velocities[ball][0] = 0;
        velocities[ball][1] = 0;
    }

    /**
     * One fixed sub-step for all balls. Still balls are zeroed; moving balls get friction (only
     * while on the cloth), move, are pocketed once deep enough, and are tested against other balls
     * and the cushions. Afterwards all overlaps are resolved. Returns true when any collision or
     * cushion bounce happened, so the caller can redraw.
     */
    private boolean stepPhysics(int dt) {
        movingMask = 0;
        boolean collided = false;
        boolean cushionHit = false;
        stepCounter++;
        for (int i = 0; i < ballCount; i++) {
            if ((activeMask & 1 << i) != 0) {
                int[] pos = positions[i];
                int[] vel = velocities[i];
                int[] force = forces[i];
                // A ball counts as still when every velocity component and the rolling spin are
                // within 16 raw units.
                if (vel[0] > -16 && vel[0] < 16 && vel[1] > -16 && vel[1] < 16 && vel[2] > -16 && vel[2] < 16
                        && force[1] > -16 && force[1] < 16) {
                    force[0] = 0;
                    impulses[i][0] = 0;
                    impulses[i][1] = 0;
                } else {
                    movingMask |= 1 << i;
                    if (pos[2] == Config.halfStroke) {
                        stoppedMask = PhysicsMath.applyFriction(dt, vel, force, impulses[i], (stoppedMask & 1 << i) != 0) ? stoppedMask | 1 << i : stoppedMask & ~(1 << i);
                    }
                    oldPos[0] = pos[0];
                    oldPos[1] = pos[1];
                    pos[0] += ((vel[0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -vel[0] * dt >> 16)
                            : (int) ((long) vel[0] * dt >> 16);
                    pos[1] += ((vel[1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -vel[1] * dt >> 16)
                            : (int) ((long) vel[1] * dt >> 16);
                    pos[2] += ((vel[2] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -vel[2] * dt >> 16)
                            : (int) ((long) vel[2] * dt >> 16);
                    if (pos[2] < -pocketDepth) {
                        pocketBall(i);
                        vel[2] = 0;
                        vel[1] = 0;
                        vel[0] = 0;
                        movingMask &= ~(1 << i);
                    } else {
                        int hit;
                        // Only a resting ball can strike; findFirstHit moves pos back to the
                        // contact point before collideBalls runs.
                        if (positions[i][2] == Config.halfStroke && (hit = findFirstHit(oldPos, pos, i)) != -1) {
                            collided = true;
                            VectorMath.length(vel);
                            collideBalls(i, hit);
                            // The cue ball's first contact fixes activeBall for the referee and
                            // starts the camera chain; later hits by the followed ball pass the
                            // chain on.
                            if (i == 0 && activeBall == 0) {
                                activeBall = hit;
                                lastActive = hit;
                                movingMask |= 1 << activeBall;
                                PoolGame.requestViewChange();
                            } else if (i == lastActive) {
                                lastActive = hit;
                                PoolGame.requestViewChange();
                            }
                            if (i != 0 && hit != 0) {
                                cueHitMask |= 1 << i;
                                cueHitMask |= 1 << hit;
                            }
                        }
                        if (((pos[0] < 0 ? -pos[0] : pos[0]) >= Config.limitX || (pos[1] < 0 ? -pos[1] : pos[1]) >= Config.limitY)
                                && Config.resolveBoundary(pos, normal, oldPos, pos) != -1) {
                            // Cushion contacts count toward railMask, foulMask and the first side
                            // touched only after the cue ball has hit a ball.
                            if (activeBall > 0) {
                                railMask |= 1 << i;
                                foulMask |= 1 << i;
                                if (targetBall == -1) {
                                    targetBall = Config.nearestSide(pos);
                                }
                            }
                            force[0] = PhysicsMath.projectOntoAxis(force[0], vel, normal);
                            stoppedMask |= 1 << i;
                            cushionHit = true;
                        }
                        // Still beyond the cushion line after the bounce means the ball is in a
                        // pocket mouth, so pocket pull or a drop follows.
                        if ((pos[0] < 0 ? -pos[0] : pos[0]) >= Config.limitX || (pos[1] < 0 ? -pos[1] : pos[1]) >= Config.limitY) {
                            applyCushionForce(i, dt);
                        }
                    }
                }
                if (contactMask[i] != 0) {
                    clearContacts(i);
                }
            }
        }
        dirtyMask |= movingMask;
        resolveCollisions();
        if (collided) {
            MusicPlayer.playTrack(1, 0, false);
        }
        return collided || cushionHit;
    }

    /**
     * Nearest ball whose circle the segment from a to b crosses, not counting id, balls in contact
     * with id, balls off the cloth or balls outside the segment's bounding box widened by
     * strokeWidth. b is shortened to the contact point in place, so callers find their target
     * position moved back. A segment spanning 128 units or more on either axis falls back to the
     * largest int as the starting limit.
     */
    private static int findFirstHit(int[] a, int[] b, int id) {
        int result = -1;
        boolean isFirst = true;
        int minX = (a[0] < b[0] ? a : b)[0] - Config.strokeWidth;
        int minY = (a[1] < b[1] ? a : b)[1] - Config.strokeWidth;
        int maxX = (a[0] > b[0] ? a : b)[0] + Config.strokeWidth;
        int maxY = (a[1] > b[1] ? a : b)[1] + Config.strokeWidth;
        int bestDist = maxX - minX < (1 << 23) && maxY - minY < (1 << 23)
                ? (int) ((long) (a[0] - b[0]) * (a[0] - b[0]) >> 16)
                + (int) ((long) (a[1] - b[1]) * (a[1] - b[1]) >> 16)
                : Integer.MAX_VALUE;
        for (int other = 0; other < ballCount; other++) {
            int[] otherPos = positions[other];
            if (other != id
                    && (activeMask & 1 << other) != 0
                    && otherPos[2] == Config.halfStroke
                    && (contactMask[other] & 1 << id) == 0
                    && otherPos[0] > minX
                    && otherPos[0] < maxX
                    && otherPos[1] > minY
                    && otherPos[1] < maxY) {
                if (isFirst) {
                    segmentDir[0] = b[0] - a[0];
                    segmentDir[1] = b[1] - a[1];
                    VectorMath.normalize(segmentDir, segmentDir);
                    isFirst = false;
                }
                int dist;
                if (reflectCircle(contactPoint, a, segmentDir, otherPos)
                        && (dist = (int) ((long) (a[0] - contactPoint[0]) * (a[0] - contactPoint[0]) >> 16)
                        + (int) ((long) (a[1] - contactPoint[1]) * (a[1] - contactPoint[1]) >> 16)) < bestDist) {
                    bestDist = dist;
                    result = other;
                    b[0] = contactPoint[0];
                    b[1] = contactPoint[1];
                }
            }
        }
        return result;
    }

    /**
     * Shares second's new velocity among the neighbours it is pushing into (positive dot product
     * with its direction). One such neighbour gets a normal correctPosition exchange. For several,
     * the velocity is scaled by 1 / total weight (2^32 / totalWeight), each neighbour exchanges
     * with its own copy, and the changes are added back to second. Handled pairs are removed from
     * neighborMask.
     */
    private void resolveMultiContact(int first, int second) {
        neighborMask[second] &= ~(1 << first);
        neighborMask[first] &= ~(1 << second);
        int count = 0;
        int totalWeight = 0;
        int contactMaskTmp = 0;
        VectorMath.normalize(velocityCopy, velocities[second]);
        for (int i = 0; i < ballCount; i++) {
            if ((neighborMask[second] & 1 << i) != 0 && second != first) {
                if (isClose(positions[i], positions[second])) {
                    contactDir[0] = positions[i][0] - positions[second][0];
                    contactDir[1] = positions[i][1] - positions[second][1];
                    VectorMath.normalize(contactDir, contactDir);
                    int mulSum = (((velocityCopy[0] ^ contactDir[0]) & 0x8000000) != 0 ? -(int) ((long) -velocityCopy[0] * contactDir[0] >> 16)
                            : (int) ((long) velocityCopy[0] * contactDir[0] >> 16)) + (((velocityCopy[1] ^ contactDir[1]) & 0x8000000) != 0
                            ? -(int) ((long) -velocityCopy[1] * contactDir[1] >> 16) : (int) ((long) velocityCopy[1] * contactDir[1] >> 16));
                    if (mulSum > 0) {
                        totalWeight += mulSum;
                        count++;
                        contactMaskTmp |= 1 << i;
                    }
                } else {
                    neighborMask[second] &= ~(1 << i);
                    neighborMask[i] &= ~(1 << second);
                }
            }
        }
        if (count > 0) {
            if (count == 1) {
                for (int i = 0; i < ballCount; i++) {
                    if ((contactMaskTmp & 1 << i) != 0) {
                        PhysicsMath.correctPosition(velocities[second], velocities[i], positions[second], positions[i]);
                        neighborMask[second] &= ~(1 << i);
                        neighborMask[i] &= ~(1 << second);
                    }
                }
                return;
            }
            // split the momentum over all touching balls
            int scale = (int) (4294967296L / totalWeight);
            impulseScaled[0] = ((velocities[second][0] ^ scale) & 0x8000000) != 0 ? -(int) ((long) -velocities[second][0] * scale >> 16)
                    : (int) ((long) velocities[second][0] * scale >> 16);
            impulseScaled[1] = ((velocities[second][1] ^ scale) & 0x8000000) != 0 ? -(int) ((long) -velocities[second][1] * scale >> 16)
                    : (int) ((long) velocities[second][1] * scale >> 16);
            for (int i = 0; i < ballCount; i++) {
                if ((contactMaskTmp & 1 << i) != 0) {
                    impulseTmp[0] = impulseScaled[0];
                    impulseTmp[1] = impulseScaled[1];
                    impulseTmp[2] = impulseScaled[2];
                    PhysicsMath.correctPosition(impulseTmp, velocities[i], positions[second], positions[i]);
                    impulseDelta[0] = impulseTmp[0] - impulseScaled[0];
                    impulseDelta[1] = impulseTmp[1] - impulseScaled[1];
                    velocities[second][0] = velocities[second][0] + impulseDelta[0];
                    velocities[second][1] = velocities[second][1] + impulseDelta[1];
                    neighborMask[second] &= ~(1 << i);
                    neighborMask[i] &= ~(1 << second);
                }
            }
        }
    }

    /**
     * Resolves one strike: PhysicsMath.correctPosition exchanges velocity, the striker keeps its
     * velocity scaled by restitution, touching neighbours of the struck ball share the push, spin
     * is swapped, and the pair is marked in contact so that findFirstHit skips it next step.
     */
    private void collideBalls(int first, int second) {
        PhysicsMath.correctPosition(velocities[first], velocities[second], positions[first], positions[second]);
        velocities[first][0] = ((velocities[first][0] ^ PhysicsMath.restitution) & 0x8000000) != 0 ? -(int) ((long) -velocities[first][0] * PhysicsMath.restitution >> 16)
                : (int) ((long) velocities[first][0] * PhysicsMath.restitution >> 16);
        velocities[first][1] = ((velocities[first][1] ^ PhysicsMath.restitution) & 0x8000000) != 0 ? -(int) ((long) -velocities[first][1] * PhysicsMath.restitution >> 16)
                : (int) ((long) velocities[first][1] * PhysicsMath.restitution >> 16);
        velocities[first][2] = ((velocities[first][2] ^ PhysicsMath.restitution) & 0x8000000) != 0 ? -(int) ((long) -velocities[first][2] * PhysicsMath.restitution >> 16)
                : (int) ((long) velocities[first][2] * PhysicsMath.restitution >> 16);
        if (neighborMask[second] != 0) {
            try {
                resolveMultiContact(first, second);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PhysicsMath.exchangeSpin(forces[first], forces[second]);
        contactMask[first] |= 1 << second;
        contactMask[second] |= 1 << first;
        stoppedMask &= ~(1 << second | 1 << first);
    }

    /**
     * Feeds frame time into fixed steps of 3276 (about 0.05), capping each frame at 6553 so that a
     * long pause cannot flood steps: a frame of 5000 runs one step and carries 1724. When nothing
     * moves any more, the snapshot is restored and the turn is refereed. In state 7 that waits
     * until PoolGame has no replay step left to play, except in mode 5.
     */
    private void advanceSimulation() {
        int dt = Application.frameSpeed;
        if (state == 7 && PoolGame.cueLocked) {
            dt = ((dt ^ fieldScale) & 0x8000000) != 0 ? -(int) ((long) -dt * fieldScale >> 16) : (int) ((long) dt * fieldScale >> 16);
        }
        timeAccumulator += dt < 6553 ? dt : 6553;
        while (timeAccumulator > 3276) {
            distanceTravelled += 3276;
            boolean stepped = stepPhysics(3276);
            PoolGame.rotateBallAxes(3276);
            timeAccumulator -= 3276;
            if (stepped) {
                PoolGame.needsRedraw = true;
            }
        }
        if (movingMask == 0) {
            restoreSnapshot();
            if (state == 7) {
                if (mode == 5 || !PoolGame.playNextReplayStep()) {
                    advanceTurn();
                    if (PoolGame.cueLocked) {
                        PoolGame.cueLocked = false;
                        turnCounter = 0;
                        PoolGame.pushSnapshot();
                        return;
                    }
                }
            } else {
                // pendingFlag sends play back to aiming state 2 once instead of refereeing the
                // shot.
                if (pendingFlag) {
                    pendingFlag = false;
                    setState(2);
                    return;
                }
                advanceTurn();
            }
        }
    }

    /**
     * Rates how interesting a moving ball is to watch: three times its speed as a share of
     * maxSpeed (0 to 3.0), plus 5 if it is the ball being followed and 6 if findPocket sees it
     * heading into a pocket.
     */
    private static int scoreBall(int ball) {
        int len = VectorMath.length(velocities[ball]);
        int ratio = (int) (((long) len << 16) / PhysicsMath.maxSpeed);
        int score = 0 + (((ratio ^ 0x30000) & 0x8000000) != 0 ? -(int) (-ratio * 196608L >> 16) : (int) (ratio * 196608L >> 16));
        if (ball == lastActive) {
            score += 5 << 16;
        }
        if (findPocket(ball, 5 << 16) != -1) {
            score += 6 << 16;
        }
        return score;
    }

    /**
     * Moving ball with the highest scoreBall rating, or 0 when nothing moves.
     */
    public final int currentBall() {
        if (movingMask == 0) {
            return 0;
        }
        int pending = movingMask;
        int bestScore = -1 << 16;
        int bestBall = 0;
        int ball = -1;
        while ((ball = FixedMath.findNextSetBit(pending, ball)) != -1) {
            int score;
            if ((score = scoreBall(ball)) > bestScore) {
                bestScore = score;
                bestBall = ball;
            }
        }
        return bestBall;
    }

    /**
     * Projects the ball forward by velocity times distFactor and casts its direction against the
     * four cushion lines. It keeps the nearest crossing (measured as the larger of the x and y
     * gaps) that is no farther than that travel. Returns the nearest pocket to the crossing if it
     * lies within 12 units, otherwise -1.
     */
    public static int findPocket(int ball, int distFactor) {
        probeVel[0] = velocities[ball][0];
        probeVel[1] = velocities[ball][1];
        probeVel[2] = 0;
        int[] pos = positions[ball];
        probePos[0] = pos[0] + (((probeVel[0] ^ distFactor) & 0x8000000) != 0 ? -(int) ((long) -probeVel[0] * distFactor >> 16)
                : (int) ((long) probeVel[0] * distFactor >> 16));
        probePos[1] = pos[1] + (((probeVel[1] ^ distFactor) & 0x8000000) != 0 ? -(int) ((long) -probeVel[1] * distFactor >> 16)
                : (int) ((long) probeVel[1] * distFactor >> 16));
        probePos[2] = pos[2] + (((probeVel[2] ^ distFactor) & 0x8000000) != 0 ? -(int) ((long) -probeVel[2] * distFactor >> 16)
                : (int) ((long) probeVel[2] * distFactor >> 16));
        int len = VectorMath.normalize(probeVel, probeVel);
        int bestDist = ((len ^ distFactor) & 0x8000000) != 0 ? -(int) ((long) -len * distFactor >> 16)
                : (int) ((long) len * distFactor >> 16);
        boolean found = false;
        for (int side = 0; side < 4; side++) {
            if (Config.intersectSegments(cushionPoint, pos, probeVel, cushionSegments[side][0], cushionSegments[side][1])) {
                int dx = pos[0] - cushionPoint[0];
                int dy = pos[1] - cushionPoint[1];
                int absDx = dx < 0 ? -dx : dx;
                int absDy = dy < 0 ? -dy : dy;
                int dist = absDx > absDy ? absDx : absDy;
                if (dist < bestDist) {
                    bestDist = dist;
                    bestCushion[0] = cushionPoint[0];
                    bestCushion[1] = cushionPoint[1];
                    found = true;
                }
            }
        }
        if (found) {
            int pocket = Config.nearestPocket(bestCushion);
            int dist = FixedMath.sqrtFixed((int) ((long) (Config.vertexPairs[pocket][0] - bestCushion[0]) * (Config.vertexPairs[pocket][0] - bestCushion[0]) >> 16)
                    + (int) ((long) (Config.vertexPairs[pocket][1] - bestCushion[1]) * (Config.vertexPairs[pocket][1] - bestCushion[1]) >> 16));
            if (dist < 12 << 16) {
                return pocket;
            }
        }
        return -1;
    }

    /**
     * Initial capacity in bytes for serialize, counting four bytes per int; ByteArrayOutputStream
     * grows if more is written.
     */
    private static int bufferSize() {
        return (2 + 2 * ballCount + 5 + 5) * 4;
    }

    /**
     * Writes balls, then turn state, then shot parameters as big-endian ints; readAll must read
     * them back in the same order.
     */
    public final byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize());
        DataOutputStream dos = new DataOutputStream(baos);
        writeBalls(dos);
        writeState(dos);
        writeTable(dos);
        return baos.toByteArray();
    }

    public final void deserialize(byte[] data) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        readAll(dis);
        PoolGame.needsRedraw = true;
    }

    private void readAll(DataInputStream din) {
        readBalls(din);
        readState(din);
        readTable(din);
    }

    /**
     * restoreSnapshot runs first so that a pending prediction snapshot cannot later overwrite the
     * positions read here. The read activeMask feeds updateBallMask, every ball is put on the
     * cloth, and the renderer is updated. A read error is printed and the values read so far are
     * kept.
     */
    public final void readBalls(DataInputStream din) {
        try {
            restoreSnapshot();
            ballCount = din.readInt();
            activeMask = din.readInt();
            updateBallMask();
            for (int i = 0; i < ballCount; i++) {
                positions[i][0] = din.readInt();
                positions[i][1] = din.readInt();
                positions[i][2] = Config.halfStroke;
            }
            renderer.applyPointsMasked(positions, activeMask, activeMask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void readState(DataInputStream din) {
        try {
            currentPlayer = din.readInt();
            scores[0] = din.readInt();
            scores[1] = din.readInt();
            firstHit = din.readInt();
            PoolGame.mode = din.readInt();
            // Flag bits: 1 turnOver, 2 isBreak, 4 wasMoved, 16 ballInHand, 32 justStarted, 64
            // awaitingShot; bit 8 is not used.
            int flags = din.readInt();
            turnOver = (flags & 1) != 0;
            isBreak = (flags & 2) != 0;
            wasMoved = (flags & 4) != 0;
            ballInHand = (flags & 16) != 0;
            justStarted = (flags & 32) != 0;
            awaitingShot = (flags & 64) != 0;
            // When mode is 2, ball in hand and the opening flag are always cleared, whatever was
            // saved.
            if (mode == 2) {
                justStarted = false;
                ballInHand = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PoolGame.updateScoreText();
    }

    /**
     * Six ints in the order readState expects; the flag bits match readState's decoding.
     */
    public static void writeState(DataOutputStream dout) {
        try {
            dout.writeInt(currentPlayer);
            dout.writeInt(scores[0]);
            dout.writeInt(scores[1]);
            dout.writeInt(firstHit);
            dout.writeInt(PoolGame.mode);
            int flags = 0;
            if (turnOver) {
                flags = 1;
            }
            if (isBreak) {
                flags |= 2;
            }
            if (wasMoved) {
                flags |= 4;
            }
            if (ballInHand) {
                flags |= 16;
            }
            if (justStarted) {
                flags |= 32;
            }
            if (awaitingShot) {
                flags |= 64;
            }
            dout.writeInt(flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Count, active mask, then x and y for each slot; heights are not written and readBalls resets
     * them to the cloth.
     */
    public static void writeBalls(DataOutputStream dout) {
        try {
            dout.writeInt(ballCount);
            dout.writeInt(activeMask);
            for (int i = 0; i < ballCount; i++) {
                dout.writeInt(positions[i][0]);
                dout.writeInt(positions[i][1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the last shot's direction, spin and power into PoolGame in the order writeTable
     * wrote them.
     */
    public static void readTable(DataInputStream din) {
        try {
            PoolGame.normal[0] = din.readInt();
            PoolGame.normal[1] = din.readInt();
            PoolGame.tiltX = din.readInt();
            PoolGame.mode2 = din.readInt();
            PoolGame.shotPower = din.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeTable(DataOutputStream dout) {
        try {
            dout.writeInt(PoolGame.normal[0]);
            dout.writeInt(PoolGame.normal[1]);
            dout.writeInt(PoolGame.tiltX);
            dout.writeInt(PoolGame.mode2);
            dout.writeInt(PoolGame.shotPower);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
