package unnamed;

import java.util.Vector;

/**
 * Searches the board for candidate moves and ranks them.
 * <ul>
 *   <li>{@link #search()} is the main entry point. It collects rotated,
 *       slide, push and spin moves, falling back to placement, single,
 *       rotation and diagonal moves when nothing else is found.</li>
 *   <li>{@link #addCandidate(UnitState)} scores each candidate and keeps it
 *       only if its score stays close to the best score so far.</li>
 *   <li>{@link #bestCandidate()} returns the candidate with the highest
 *       weight, or a random one when {@link #finished} is set.</li>
 * </ul>
 */
public final class InputHandler {

    // =================================================================
    // Instance state
    // =================================================================

    /**
     * All candidate moves found during the current search.
     * Cleared at the start of each {@link #search()} call.
     */
    private Vector candidates = new Vector(3, 3);

    /**
     * Highest-weighted candidates, filled by {@link #selectTopCandidates()}.
     * Holds at most {@link #maxCandidates} entries.
     */
    private UnitState[] selected = null;

    /**
     * Scratch solver used by {@link #trySlotMoves()} and
     * {@link #simulateMove(UnitState, int[], int[])}.
     */
    private ZoneSolver scratchBoard = new ZoneSolver();

    /**
     * Bitmask of balls that may be played. Read from
     * {@link PoolGame2#getShotValue()} at the start of each search.
     */
    private int activeMask = 0;

    /**
     * Bitmask of balls to attack, resolved through
     * {@link ZoneSolver#getResolvedMask(int)} from
     * {@link PoolGame2#getLegalMask()}.
     */
    private int attackMask = 0;

    /**
     * Ball mask used to pick the target region in {@link #applyBest()}.
     * Read from {@link PoolGame2#peekShotValue()}.
     */
    private int level = 0;

    /**
     * Target unit of the last chosen mode-1 candidate; passed to
     * {@link UnitState#updateWeight}.
     */
    private int preferredSlot = -1;

    /** The active board geometry. Set by {@link #attach(ZoneSolver, PoolGame2)}. */
    private ZoneSolver board;

    /** The active game state. Set by {@link #attach(ZoneSolver, PoolGame2)}. */
    private PoolGame2 gameState;

    // =================================================================
    // Constants and shared state
    // =================================================================

    /** Initial score threshold and upper clamp for a candidate's health. */
    public static int baseCost = 100;

    /** Score of the last accepted candidate. Reset to baseCost on each search. */
    public static int currentCost = 100;

    /** Fixed-point value set by {@link #configure(int, int, int, int)}. */
    public static int costScale = 655360;

    /** Step used by the binary searches over shot strength. */
    public static int costStep = 2;

    /** Maximum number of balls examined per selected candidate in {@link #trySlotMoves()}. */
    public static int attemptLimit = 1;

    /** Maximum number of candidates retained by {@link #selectTopCandidates()}. */
    public static int maxCandidates = 5;

    /** Set when only diagonal moves remain; {@link #bestCandidate()} then picks at random. */
    public static boolean finished = false;

    // =================================================================
    // Scratch buffers
    // =================================================================

    /** Scratch 2D point. */
    private static int[] tmpPoint = new int[2];

    /** Scratch 2D vector. */
    private static int[] tmpVector = new int[2];

    // =================================================================
    // Static lookup tables
    // =================================================================

    /** Cue-ball start positions for the opening. */
    public static final int[][] startOffsets = {
        {     0, -Config.penaltyDepth                              },
        {     0, -(Config.penaltyDepth + 786432)                   },
        {  Config.clampX, -Config.penaltyDepth              },
        { -Config.clampX, -Config.penaltyDepth              },
        {  Config.clampX >> 1, -Config.penaltyDepth         },
        { -(Config.clampX >> 1), -Config.penaltyDepth       },
    };

    /**
     * Alternative opening start positions, used when
     * {@link PoolGame2#isSoundOn()} is true.
     */
    public static final int[][] startOffsetsWide = {
        {  2 * Config.strokeWidth, -Config.penaltyDepth },
        { -2 * Config.strokeWidth, -Config.penaltyDepth },
        {  3 * Config.strokeWidth, -Config.penaltyDepth },
        { -3 * Config.strokeWidth, -Config.penaltyDepth },
    };

    // =================================================================
    // Scratch buffers for geometry queries
    // =================================================================

    /** Scratch rotated direction used in {@link #addPlacementMoves()}. */
    private static int[] tmpDelta = new int[2];

    /** Saved cue position [x, y, z], restored after {@link #addPlacementMoves()}. */
    private static int[] savedPos = new int[3];

    /** Scratch direction used in {@link #addPlacementMoves()}. */
    private static int[] tmpDiff = new int[2];

    /** Eight offsets around a ball tried as cue positions in {@link #addRingMoves()}. */
    private static final int[][] ringOffsets = {
        { 0, Config.strokeWidth * 3 },
        { Config.strokeWidth * 2,  Config.strokeWidth * 2 },
        { Config.strokeWidth * 3,  0 },
        { Config.strokeWidth * 2, -Config.strokeWidth * 2 },
        { 0, -Config.strokeWidth * 3 },
        { -Config.strokeWidth * 2, -Config.strokeWidth * 2 },
        { -Config.strokeWidth * 3, 0 },
        { -Config.strokeWidth * 2,  Config.strokeWidth * 2 },
    };

    /** Scratch point beside a ball. */
    private static int[] tmpSide = new int[2];

    /** Two side positions perpendicular to the approach. */
    private static int[][] sidePoints = new int[2][2];

    /** Speeds assigned to the two side positions. */
    private static int[] sideCosts = new int[2];

    /** Scratch direction vector. */
    private int[] tmpDir = new int[2];

    // =================================================================
    // Probe simulation helpers
    // =================================================================

    /** Ray direction used by {@link #probeHit}. */
    private static int[] probeState = new int[3];

    /** Cue-ball position at the start of a simulation step [x, y, z]. */
    private static int[] startPos = new int[3];

    /** Cue-ball position at the end of a simulation step [x, y, z]. */
    private static int[] endPos = new int[3];

    /** Intersection point found by {@link #probeAny}. */
    private static int[] hitPos = new int[3];

    /** Target point for {@link #fitScale(UnitState)}. */
    private static int[] moveDir = new int[2];

    /** Angle bounds for {@link #fitScale(UnitState)}. */
    private static int[] moveBounds = new int[2];

    /** Distance within which a position counts as near a pocket vertex. */
    public static final int tolerance = Config.strokeWidth * 3;

    // =================================================================
    // Region grid state
    // =================================================================

    /** Lower corner of the current region. */
    private static int[] regionMin     = new int[2];
    /** Upper corner of the current region. */
    private static int[] regionMax     = new int[2];

    /** Center of the current region. */
    private static int[] cellCenter    = new int[2];

    /** Unit axis (0, 1). */
    private static int[] axisUp   = { 0, 1  };
    /** Unit axis (0, -1). */
    private static int[] axisDown = { 0, -1 };
    /** Unit axis (-1, 0). */
    private static int[] axisLeft = { -1, 0 };
    /** Unit axis (1, 0). */
    private static int[] axisRight= {  1, 0 };

    /** Scores of the 3 x 6 region grid, filled by {@link #bestRegionFor(int)}. */
    private static int[] cellValues    = new int[18];

    /** Lowest region score reached by a probe. Reset to 100 in {@link #searchAroundCell(UnitState, int)}. */
    private static int bestProbe;

    /** Shot strength that reached {@link #bestProbe}. Reset to -1. */
    private static int bestProbeScale;

    // =================================================================
    // Setup
    // =================================================================

    /** Attach the board and game state used by the search. */
    public final void attach(ZoneSolver board, PoolGame2 gameState) {
        this.board     = board;
        this.gameState = gameState;
    }

    /** 16.16 fixed-point multiply. */
    private static int fixedMul7x16(int a, int b) {
        // Same pattern as in Config: the product is taken in long, and when bit 27 of a ^ b is set
        // it is formed as −((−a · b) >> 16). Example: 0x20000 × 0x18000 (2.0 × 1.5) gives 0x30000.
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    // =================================================================
    // Candidate selection
    // =================================================================

    /**
     * Select the top K candidates by weight, storing them in
     * {@code selected}. K = min(maxCandidates, candidates.size()).
     */
    private void selectTopCandidates() {
        // K never exceeds the list size, so each round finds an entry not yet used.
        selected = new UnitState[Math.min(maxCandidates, candidates.size())];
        // One bit per candidate index. Java masks the shift count to 5 bits, so only the first 32
        // entries can be told apart.
        int usedMask = 0;
        for (int k = 0; k < selected.length; k++) {
            int bestScoreK = -2147483647;
            int bestIdx = -1;
            for (int i = 0; i < candidates.size(); i++) {
                if ((usedMask & (1 << i)) != 0) continue;
                UnitState c = (UnitState) candidates.elementAt(i);
                // Strict comparison, so on equal weights the earlier candidate wins.
                if (c.weight > bestScoreK) {
                    bestScoreK = c.weight;
                    bestIdx = i;
                }
            }
            if (bestIdx >= 0) {
                candidates.size();
            }
            if (k >= 0) {
                candidates.size();
            }
            usedMask |= (1 << bestIdx);
            selected[k] = (UnitState) candidates.elementAt(bestIdx);
        }
    }

    /**
     * Main entry point: search all moves and populate the candidate list.
     *
     * <ol>
     *   <li>If the game state is ready for the opening, {@link #startOpening()} handles it.</li>
     *   <li>Otherwise placement moves may be added first, then, unless
     *       {@link PoolGame2#isBehind()}, the regular moves are expanded.</li>
     *   <li>If nothing was found, {@link #runPhases()} runs the fallbacks.</li>
     * </ol>
     */
    public final void search() {
        // All per-search state is reset before any early return, so the opening path also starts
        // clean.
        candidates.removeAllElements();
        finished = false;
        activeMask = gameState.getShotValue();
        attackMask = board.getResolvedMask(gameState.getLegalMask());
        level = gameState.peekShotValue();
        // currentCost is the moving acceptance threshold in addCandidate. Resetting it here keeps
        // one search from limiting the next.
        currentCost = baseCost;

        if (gameState.isStateReady()) {
            startOpening();
            return;
        }

        // Placement moves found here also make the regular expansion skip, since it runs only
        // while the list is empty.
        if (PoolGame2.justStarted && !PoolGame2.isSoundOn())
            addPlacementMoves();

        boolean behind = gameState.isBehind();

        if (!behind) {
            if (!hasCandidates())
                expandMoves();
            // When regular moves exist, the fallback phases are skipped entirely.
            if (hasCandidates()) {
                selectTopCandidates();
                if (!PoolGame2.isPaused())
                    trySlotMoves();
                return;
            }
        }

        runPhases();
    }

    /** Dispatch one move type for a (ball, side) pair. */
    private void dispatchExpansion(int type, int ball, int side) {
        switch (type) {
        case 0:
            return;
        case 1:
            addRotatedMoves(ball, side);
            break;
        case 2:
            addSlideMoves(ball, side);
            break;
        case 3:
            addPushMoves(ball, side);
            break;
        case 4:
            addSpinMoves(ball, side);
            break;
        default:
            break;
        }
    }

    // -----------------------------------------------------------------
    // Regular move expansion
    // -----------------------------------------------------------------

    /**
     * For every attacked ball and each of its sides, try every move type
     * whose stage range is within reach of the current cost. Push moves
     * (type 3) are tried for any ball, the others only for active balls.
     */
    private void expandMoves() {
        int ball = -1;
        while ((ball = FixedMath.findNextSetBit(attackMask, ball)) != -1) {
            int sideMask = board.getFlagsOf(ball);
            int side = -1;
            // Reset for each ball, so a low score on one ball does not tighten the threshold for
            // the next.
            currentCost = baseCost;

            while ((side = FixedMath.findNextSetBit(sideMask, side)) != -1) {
                for (int type = 1; type < 5; type++) {
                    // Push moves treat the attacked ball as the one pushed, so it need not be
                    // active; the other types need it active.
                    if (type == 3 || (activeMask & (1 << ball)) != 0) {
                        // A type is tried only when its stage range starts below currentCost + 10,
                        // the same margin addCandidate applies.
                        if (UnitState.STAGE_RANGES[type][0] < currentCost + 10) {
                            dispatchExpansion(type, ball, side);
                        }
                    }
                }
            }
        }
    }

    /**
     * Try a direct move on an active ball with each of the four owner
     * indices, if the side can be reached safely.
     */
    private void addRotatedMoves(int ball, int side) {
        if ((activeMask & (1 << ball)) == 0)
            return;
        if (!isSafeMove(ball, side))
            return;
        // slotAngle becomes ownerIndex, which scoreProbe reads as shotMode: 0 gives no spin, 1 a
        // value derived from strength and distance, 2 gives -0.75 and 3 gives +0.75.
        for (int slotAngle = 0; slotAngle < 4; slotAngle++) {
            board.getOffsetPoint(tmpVector, ball, side, 1);
            UnitState move = makeCandidate(ball, ball, side, -1, 1,
                slotAngle, 0, tmpVector);
            if (fitStepSize(move))
                addCandidate(move);
        }
    }

    /**
     * Try sliding an active ball along one of its reachable sides.
     */
    private void addSlideMoves(int ball, int side) {
        if ((activeMask & (1 << ball)) == 0)
            return;
        // 1572864 is 24.0, so only sides within 24 units of the ball qualify, and sideOffsets
        // keeps those away from the pocket. These bits follow the regionCode numbering.
        int mask = Config.regionCode(board.points[ball], 1572864);
        mask &= Config.getSideOffset(side);
        int pathSide = -1;
        while ((pathSide = FixedMath.findNextSetBit(mask, pathSide)) != -1) {
            if (!board.compareEdge(pathSide, ball))  continue;
            if (board.findBlocker(board.points[ball], Config.midpoints[side], 0) != -1) continue;

            // Strike point: step one stroke width from the ball, away from
            // the point on the path side.
            int edgeIdx = Config.sideTableLookup(side, pathSide);
            // The image is the partner pocket across pathSide's axis, shifted by the full inner
            // length or width.
            Config.setPointOnSide(tmpPoint, edgeIdx, pathSide);
            tmpVector[0] = board.points[ball][0] - tmpPoint[0];
            tmpVector[1] = board.points[ball][1] - tmpPoint[1];
            VectorMath.normalize(tmpVector, tmpVector);

            tmpVector[0] = board.points[ball][0] + fixedMul7x16(Config.strokeWidth, tmpVector[0]);
            tmpVector[1] = board.points[ball][1] + fixedMul7x16(Config.strokeWidth, tmpVector[1]);

            // Throughout this class, findBlocker returning -1 is treated as a clear path.
            if (board.findBlocker(board.points[0], tmpVector, ball) != -1) continue;

            UnitState move = makeCandidate(ball, ball, side, pathSide, 2, 0, 0, tmpVector);
            if (fitStepSize(move))
                addCandidate(move);
        }
    }

    /**
     * Try pushing the primary ball with another active ball.
     */
    private void addPushMoves(int primary, int side) {
        int pusher = -1;
        while ((pusher = FixedMath.findNextSetBit(activeMask, pusher)) != -1) {
            if (pusher == primary)  continue;
            board.getOffsetPoint(tmpVector, primary, side, 1);
            if (!PoolGame2.bothPocketed(pusher, primary))  continue;
            if (board.findBlocker(board.points[pusher], tmpVector, primary) != -1) continue;

            board.projectPoint(tmpVector, pusher);

            if (board.findBlocker(board.points[0], tmpVector, pusher) != -1)
                continue;

            // The target is the pushed ball and the partner is the pusher. probeSecond requires
            // the cue ball to hit the partner first, and the partner to hit the target.
            UnitState move = makeCandidate(primary, pusher, side, -1, 3, 0, 0, tmpVector);
            if (fitStepSize(move))
                addCandidate(move);
        }
    }

    /**
     * Try moves at points shifted along each side in the target's extent.
     */
    private void addSpinMoves(int ball, int target) {
        if ((activeMask & (1 << ball)) == 0)
            return;
        // The bits of sideExtents are the sides meeting at the pocket; the aim point is reflected
        // across each side's inner line in turn.
        int mask = Config.getSideExtent(target);
        board.getOffsetPoint(tmpVector, ball, target, 1);
        int edge = -1;
        while ((edge = FixedMath.findNextSetBit(mask, edge)) != -1) {
            // Reloaded on each pass because mirrorAcrossSide changes tmpPoint in place.
            tmpPoint[0] = tmpVector[0];
            tmpPoint[1] = tmpVector[1];
            Config.mirrorAcrossSide(tmpPoint, edge);

            UnitState move = makeCandidate(ball, ball, target, edge, 4, 0, 0, tmpPoint);
            if (fitStepSize(move))
                addCandidate(move);
        }
    }

    /** Build a candidate with the given indices, mode and target position. */
    private static UnitState makeCandidate(int target, int partner, int path, int angle,
                                           int mode, int owner, int speed, int[] pos) {
        // targetUnit -1 marks a move with no follow-up target; trySlotMoves fills it in.
        UnitState move = new UnitState();
        move.targetIndex = (short) target;
        move.partnerIndex = (short) partner;
        move.targetUnit = -1;
        move.pathIndex = (short) path;
        move.angleLimit = (short) angle;
        move.mode = (short) mode;
        move.ownerIndex = (short) owner;
        move.speed = (short) speed;
        move.targetPos[0] = pos[0];
        move.targetPos[1] = pos[1];
        return move;
    }

    // -----------------------------------------------------------------
    // Fallback phases
    // -----------------------------------------------------------------

    /**
     * Run all fallback phases in order: ring placement, single-ball
     * moves, rotations, diagonal moves, then region aiming.
     */
    private void runPhases() {
        // Same guard as the placement moves in search.
        if (PoolGame2.justStarted && !PoolGame2.isSoundOn()) {
            addRingMoves();
        }

        if (!hasCandidates()) {
            addSingleMoves();
            if (PoolGame2.ballInHand && !hasCandidates()) {
                addSingleMoves();
            }
        }

        if (!hasCandidates())
            addRotations();

        // Set before the diagonal moves, so bestCandidate picks among them at random and applyBest
        // is skipped.
        if (!hasCandidates()) {
            finished = true;
            addDiagonalMoves();
        }

        hasCandidates();
        if (!finished && hasCandidates())
            applyBest();
    }

    /**
     * Pick the best region for the current level and try to steer each
     * selected candidate's cue ball into it.
     */
    private void applyBest() {
        // bestRegionFor calls computeRegion for every cell and leaves the last cell's bounds
        // behind, so computeRegion(region) must come after it.
        selectTopCandidates();
        int region = bestRegionFor(level);
        computeRegion(region);
        for (int j = 0; j < selected.length; j++) {
            // Works on a copy, so the selected candidate stays in the list unchanged and the copy
            // is added separately.
            UnitState move = selected[j].copy();
            if (searchAroundCell(move, region)) {
                move.targetUnit = 0;
                addCandidate(move);
            }
        }
    }

    // -----------------------------------------------------------------
    // Opening
    // -----------------------------------------------------------------

    /**
     * Handle the opening: choose a random start offset and either add a
     * move toward the nearest ball or place the cue ball there and search.
     */
    private void startOpening() {
        // activeMask must have a set bit here. With none, nearBall stays -1 and board.points[-1]
        // throws.
        if (!PoolGame2.isReady()) {
            int[][] offsets = PoolGame2.isSoundOn() ? startOffsetsWide : startOffsets;
            int[] offset = offsets[PoolGame2.randomRange(0, offsets.length - 1)];

            // Find the active ball nearest to the cue ball
            int nearBall = -1;
            int nearDist = 0x7FFFFFFF;
            int bi = -1;
            while ((bi = FixedMath.findNextSetBit(activeMask, bi)) != -1) {
                int dx = board.points[bi][0] - board.points[0][0];
                int dy = board.points[bi][1] - board.points[0][1];
                int d = FixedMath.sqrtFixed((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));
                if (d < nearDist) {
                    nearDist = d;
                    nearBall = bi;
                }
            }

            UnitState swapMove = makeCandidate(nearBall, nearBall, -1, -1, 0, 0, 0,
                board.points[nearBall]);
            // Both branches yield r << 16 for a fresh draw r in [-1, 1], so dy ends up as -1.0, 0
            // or 1.0.
            swapMove.dy = PoolGame2.randomRange(-1, 1) < 0
                ? -(-PoolGame2.randomRange(-1, 1) << 16)
                : PoolGame2.randomRange(-1, 1) << 16;
            swapMove.dx = 65536;
            // Flag 2 accompanies a cue placement in prevPos, as in addPlacementMoves and
            // addRingMoves.
            swapMove.prevPos[0] = offset[0];
            swapMove.prevPos[1] = offset[1];
            swapMove.setFlag(2);
            addCandidate(swapMove);
        } else {
            // Place the cue ball at a random start offset and search from there.
            int[][] offsets = PoolGame2.isSoundOn() ? startOffsetsWide : startOffsets;
            int[] offset = offsets[PoolGame2.randomRange(0, offsets.length - 1)];
            // The cue ball is moved in both PoolGame2.positions and board.points, and unlike
            // addPlacementMoves this method does not restore it.
            PoolGame2.positions[0][0] = offset[0];
            PoolGame2.positions[0][1] = offset[1];
            board.points[0][0] = offset[0];
            board.points[0][1] = offset[1];
            PoolGame2.positions[0][2] = Config.halfStroke;

            addSingleMoves();
            if (!hasCandidates())
                addRotations();
            applyBest();
            if (!hasCandidates())
                return;
        }
    }

    // -----------------------------------------------------------------
    // Placement moves
    // -----------------------------------------------------------------

    /**
     * Find the active ball with the fewest sides whose side point is free
     * and closest, then add three placement moves around it.
     */
    private void addPlacementMoves() {
        int bestBall = -1, bestSide = -1;
        // Starting at 6 means a ball with more than six sides is never chosen.
        int bestCount = 6;
        int bestDist = Integer.MAX_VALUE;
        int[] bestPoint = new int[2];

        // Save the cue position; it is moved during the probes.
        savedPos[0] = PoolGame2.positions[0][0];
        savedPos[1] = PoolGame2.positions[0][1];
        savedPos[2] = PoolGame2.positions[0][2];

        int bi = -1;
        while ((bi = FixedMath.findNextSetBit(activeMask, bi)) != -1) {
            int edges = board.getFlagsOf(bi);
            int ec = FixedMath.bitCount(edges);
            if (ec > bestCount) continue;

            int ei = -1;
            while ((ei = FixedMath.findNextSetBit(edges, ei)) != -1) {
                int dx = Config.vertexPairs[ei][0] - board.points[bi][0];
                int dy = Config.vertexPairs[ei][1] - board.points[bi][1];
                // Squared distance in 16.16, compared only with other squared distances.
                int dist = (int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16);

                // A side replaces the current best when its ball has fewer sides, or the same
                // number of sides and a nearer pocket vertex.
                if (dist >= bestDist && ec >= bestCount)
                    continue;

                board.getOffsetPoint(tmpVector, bi, ei, 3);
                // The point from getOffsetPoint(..., 3) must lie in the inner rectangle, and
                // findOverlap must find nothing there.
                if (!Config.isInsideInner(tmpVector))
                    continue;

                // Check for blockers at the candidate location
                int blocker = PoolGame2.findOverlap(tmpVector, board.activeMask, 1 << bi);
                if (blocker != -1)
                    continue;

                bestBall = bi;
                bestSide = ei;
                bestDist = dist;
                bestPoint[0] = tmpVector[0];
                bestPoint[1] = tmpVector[1];
                bestCount = ec;
            }
        }

        if (bestBall != -1) {
            // Three variants: the direction rotated one way, unrotated, and rotated the other way.
            for (int variant = 0; variant < 3; variant++) {
                UnitState move = new UnitState();
                move.mode = 1;
                move.dy = 0;
                board.getOffsetPoint(move.targetPos, bestBall, bestSide, 1);

                // Direction from the side midpoint toward the ball
                tmpDiff[0] = board.points[bestBall][0] - Config.midpoints[bestSide][0];
                tmpDiff[1] = board.points[bestBall][1] - Config.midpoints[bestSide][1];
                VectorMath.normalize(tmpDiff, tmpDiff);

                if (variant == 0) {
                    // 4849664 = 655360 + 0x400000, a quarter turn on. Variant 2 uses 20316160 and
                    // 16121856, which are 0x400000 − 655360 and −655360, each plus one full turn.
                    // So variants 0 and 2 are mirror-image rotations.
                    tmpDelta[0] = fixedMul7x16(tmpDiff[0], FixedMath.interpolateSine(4849664))
                                - fixedMul7x16(tmpDiff[1], FixedMath.interpolateSine(655360));
                    tmpDelta[1] = fixedMul7x16(tmpDiff[0], FixedMath.interpolateSine(655360))
                                + fixedMul7x16(tmpDiff[1], FixedMath.interpolateSine(4849664));
                } else if (variant == 1) {
                    tmpDelta[0] = tmpDiff[0];
                    tmpDelta[1] = tmpDiff[1];
                } else if (variant == 2) {
                    tmpDelta[0] = fixedMul7x16(tmpDiff[0], FixedMath.interpolateSine(20316160))
                                - fixedMul7x16(tmpDiff[1], FixedMath.interpolateSine(16121856));
                    tmpDelta[1] = fixedMul7x16(tmpDiff[0], FixedMath.interpolateSine(16121856))
                                + fixedMul7x16(tmpDiff[1], FixedMath.interpolateSine(20316160));
                }

                // Cue position: ball center + 3 stroke widths along the direction
                move.prevPos[0] = board.points[bestBall][0]
                             + fixedMul7x16(tmpDelta[0], Config.strokeWidth * 3);
                move.prevPos[1] = board.points[bestBall][1]
                             + fixedMul7x16(tmpDelta[1], Config.strokeWidth * 3);
                move.setFlag(2);

                move.partnerIndex = (short) bestBall;
                move.targetIndex = (short) bestBall;
                move.pathIndex = (short) bestSide;
                move.targetUnit = -1;
                move.ownerIndex = 0;

                // Put the cue ball at the candidate location for the simulation
                PoolGame2.positions[0][0] = move.prevPos[0];
                PoolGame2.positions[0][1] = move.prevPos[1];
                board.points[0][0] = move.prevPos[0];
                board.points[0][1] = move.prevPos[1];
                PoolGame2.positions[0][2] = Config.halfStroke;
                // fitStepSize simulates from the cue position, so it must run after the cue ball
                // is moved above.
                if (fitStepSize(move))
                    addCandidate(move);
            }
        }

        // Restore the cue position
        PoolGame2.positions[0][0] = savedPos[0];
        PoolGame2.positions[0][1] = savedPos[1];
        PoolGame2.positions[0][2] = savedPos[2];
        board.points[0][0] = savedPos[0];
        board.points[0][1] = savedPos[1];
    }

    /**
     * Place the cue ball at each ring offset around every active ball and
     * add the resulting single moves, stopping a ball's ring once five
     * candidates exist.
     */
    private void addRingMoves() {
        int[] testPos = new int[2];
        int ball = -1;
        // This local savedPos hides the static one, so the static buffer used by addPlacementMoves
        // is not touched.
        int[] savedPos = new int[3];
        savedPos[0] = PoolGame2.positions[0][0];
        savedPos[1] = PoolGame2.positions[0][1];
        savedPos[2] = PoolGame2.positions[0][2];
        while ((ball = FixedMath.findNextSetBit(activeMask, ball)) != -1) {
            for (int i = 0; i < ringOffsets.length; i++) {
                // The axis offsets are 3 stroke widths (6.75) from the ball, and the diagonals
                // about 2.83 stroke widths (6.36).
                testPos[0] = board.points[ball][0] + ringOffsets[i][0];
                testPos[1] = board.points[ball][1] + ringOffsets[i][1];

                if (!Config.isInsideInner(testPos))
                    continue;
                if (PoolGame2.findOverlap(testPos, board.activeMask, 1 << ball) != -1)
                    continue;

                PoolGame2.positions[0][0] = testPos[0];
                PoolGame2.positions[0][1] = testPos[1];
                PoolGame2.positions[0][2] = Config.halfStroke;
                board.points[0][0] = testPos[0];
                board.points[0][1] = testPos[1];
                UnitState move = makeSingleMove(ball);
                if (move != null) {
                    move.prevPos[0] = testPos[0];
                    move.prevPos[1] = testPos[1];
                    move.setFlag(2);
                    addCandidate(move);
                }
                // The break ends only this ball's ring. Each later ball skips filtered offsets
                // without reaching this check, so it stops only after one offset passes both
                // filters.
                if (candidates.size() >= 5)
                    break;
            }
        }

        // Restore the cue position
        PoolGame2.positions[0][0] = savedPos[0];
        PoolGame2.positions[0][1] = savedPos[1];
        PoolGame2.positions[0][2] = savedPos[2];
        board.points[0][0] = savedPos[0];
        board.points[0][1] = savedPos[1];
    }

    // =================================================================
    // Slot moves
    // =================================================================

    /**
     * Find the set bit before {@code p} in {@code bo}.
     * See: {@link #trySlotMoves()}.
     */
    private static int prevSetBit(int bo, int p) {
        return FixedMath.findPrevSetBit(bo, p);
    }

    /**
     * For each selected candidate, try follow-up targets on the other
     * balls. Examines at most {@link #attemptLimit} balls with sides and
     * accepts at most three moves per candidate.
     * Returns true if any move was added.
     */
    private boolean trySlotMoves() {
        boolean found = false;
        for (int k = 0; k < selected.length; k++) {
            UnitState stored = selected[k];
            int origEdges = board.activeMask;
            // scratchBoard copies the board minus the target ball, so follow-up positions are
            // judged as if that ball were gone.
            scratchBoard.setAllPoints(board.points);
            scratchBoard.activeMask = origEdges & ~(1 << stored.targetIndex);
            int statusMask = gameState.filterMask(scratchBoard.activeMask);
            // The AND limits the result to balls still present on the scratch board.
            statusMask &= scratchBoard.activeMask;

            int iter = 3;
            int maxPop = attemptLimit;
            int ball = -1;
            // iter and maxPop are checked only when moving to the next ball, so one ball's sides
            // can add more than three moves. A ball with no sides does not use up maxPop.
            while ((ball = prevSetBit(statusMask, ball)) != -1 && maxPop > 0 && iter > 0) {
                int entry = scratchBoard.getFlagsOf(ball);
                if (entry != 0) {
                    maxPop--;
                }
                int side = -1;
                while ((side = FixedMath.findNextSetBit(entry, side)) != -1) {
                    // Owner indices run from the candidate's own upward, so a candidate with
                    // ownerIndex 3 tries only 3.
                    for (int g = stored.ownerIndex; g < 4; g++) {
                        UnitState probe = stored.copy();
                        probe.targetUnit  = (short) ball;
                        probe.targetPoint = (short) side;
                        probe.ownerIndex  = (short) g;
                        if (fitScale(probe)) {
                            if (addCandidate(probe)) {
                                iter--;
                                found = true;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    // =================================================================
    // Candidate management
    // =================================================================

    /**
     * Return true if any candidates are in the list.
     */
    public final boolean hasCandidates() {
        if (candidates.isEmpty())
            return false;
        return true;
    }

    /**
     * Score a candidate and add it to the list unless its score exceeds
     * the current cost by more than 10 (ignored when paused or when the
     * candidate is still moving).
     */
    private boolean addCandidate(UnitState state) {
        // Scored before the threshold test; value and weight are computed only for accepted
        // candidates.
        state.computeScore(board);

        if (!PoolGame2.isPaused() && state.score > currentCost + 10 && !state.isMoving())
            return false;

        // The threshold follows the last accepted score, not the best one, so it can rise as well
        // as fall within a search.
        currentCost = state.score;
        state.computeValue(board);
        // Uses the preferredSlot left by the previous bestCandidate call.
        state.updateWeight(board, preferredSlot);
        candidates.addElement(state);
        return true;
    }

    /**
     * Pick a random candidate from the list, or null if it is empty.
     */
    private UnitState pickRandomCandidate() {
        if (candidates.isEmpty())
            return null;
        int idx = PoolGame2.randomRange(0, candidates.size() - 1);
        return (UnitState) candidates.elementAt(idx);
    }

    /**
     * Return the candidate with the highest weight, or a random
     * candidate when {@link #finished} is set.
     */
    public final UnitState bestCandidate() {
        if (finished)
            return pickRandomCandidate();
        UnitState best = null;
        // Starting at -1 means that if every weight is -1 or below, null is returned. Ties keep
        // the earliest candidate.
        int bestWeight = -1;
        for (int i = 0; i < candidates.size(); i++) {
            UnitState c = (UnitState) candidates.elementAt(i);
            if (c.weight > bestWeight) {
                bestWeight = c.weight;
                best = c;
            }
        }
        // Kept for updateWeight during the next search.
        if (best != null && best.mode == 1) {
            preferredSlot = best.targetUnit;
        }
        return best;
    }

    // =================================================================
    // Geometry helpers
    // =================================================================

    /**
     * Test whether the cue ball can reach the given side of a ball
     * without anything in the way.
     */
    private boolean isSafeMove(int ball, int side) {
        if (!board.isPointClear(board.points[0], ball, side))
            return false;
        board.getOffsetPoint(tmpVector, ball, side, 1);
        if (board.findBlocker(board.points[0], tmpVector, ball) != -1)
            return false;
        return true;
    }

    /**
     * Compute the spin value for a shot toward {@code base}.
     * Mode 1 derives it from strength and distance, mode 2 gives -49152,
     * mode 3 gives 49152, anything else 0.
     */
    private int scoreProbe(int[] base, int offset, int shotMode) {
        int dx = base[0] - board.points[0][0];
        int dy = base[1] - board.points[0][1];
        int dist = FixedMath.sqrtFixed((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));
        int val;
        switch (shotMode) {
        case 1:
            // maxSpeed × offset in 16.16. offset must be nonzero here, or the division below
            // throws.
            int cosVal = fixedMul7x16(PhysicsMath.maxSpeed, offset);
            cosVal = PhysicsMath.reduceTowardZero(cosVal, dist);
            val = (int)(((long)cosVal << 16) / offset);
            // Any result below -1.0 is replaced by -0.75 (-49152).
            if (val < -65536)
                val = -49152;
            break;
        case 2:
                val = -49152;
            break;
        case 3:
            val =  49152;
            break;
        default:
            val = 0;
            break;
        }
        return val;
    }

    /**
     * Quadrant test of {@code n} relative to {@code back}: true if
     * {@code n} is below and left of it, or not below and right of it.
     */
    private static boolean isBeyond(int[] back, int[] n) {
        return (n[1] < back[1]) ? (n[0] < back[0]) : (n[0] > back[0]);
    }

    /**
     * Compute the two positions beside a ball, perpendicular to the
     * direction from {@code origin} to the ball. One gets cost -65536,
     * the other +65536, depending on {@link #isBeyond(int[], int[])}.
     *
     * @param origin the reference position
     * @param ball   the ball index
     * @param costs  output: costs of the two positions
     * @param outPos output: the two positions [2][2]
     */
    private void computeSides(int[] origin, int ball,
                                      int[] costs, int[][] outPos) {
        tmpDir[0] = board.points[ball][0] - origin[0];
        tmpDir[1] = board.points[ball][1] - origin[1];
        // origin must differ from the ball position, or there is no direction.
        VectorMath.normalize(tmpDir, tmpDir);

        // strokeWidth − 16384 is 2.25 − 0.25 = 2.0, the distance of each side point from the ball
        // centre.
        tmpDir[0] = fixedMul7x16(tmpDir[0], Config.strokeWidth - 16384);
        tmpDir[1] = fixedMul7x16(tmpDir[1], Config.strokeWidth - 16384);

        // When isBeyond holds, slot 0 (tried first by makeSingleMove) is the left point with -1.0;
        // otherwise slot 0 is the right point with +1.0.
        int dispatch = isBeyond(board.points[ball], origin) ? 0 : 1;

        // Perpendicular-left point, cost -65536
        tmpSide[0] = -tmpDir[1];
        tmpSide[1] =  tmpDir[0];
        tmpSide[0] += board.points[ball][0];
        tmpSide[1] += board.points[ball][1];
        outPos[dispatch][0] = tmpSide[0];
        outPos[dispatch][1] = tmpSide[1];
        costs[dispatch] = -0x10000;

        // Perpendicular-right point, cost +65536
        int alt = 1 - dispatch;
        tmpSide[0] =  tmpDir[1];
        tmpSide[1] = -tmpDir[0];
        tmpSide[0] += board.points[ball][0];
        tmpSide[1] += board.points[ball][1];
        outPos[alt][0] = tmpSide[0];
        outPos[alt][1] = tmpSide[1];
        costs[alt] = 0x10000;
    }

    // =================================================================
    // Single, rotation and diagonal moves
    // =================================================================

    /**
     * Build a move toward one of the two side positions of a ball and
     * return the first one that {@link #fitPlacement(UnitState)} accepts.
     */
    private UnitState makeSingleMove(int ball) {
        computeSides(board.points[0], ball, sideCosts, sidePoints);
        for (int i = 0; i < 2; i++) {
            if (board.findBlocker(board.points[0], sidePoints[i], ball) != -1)
                continue;
            UnitState move = new UnitState();
            move.targetPos[0] = sidePoints[i][0];
            move.targetPos[1] = sidePoints[i][1];
            // The side's cost becomes the speed value passed to launch.
            move.speed = sideCosts[i];
            move.targetIndex = (short) ball;
            move.pathIndex = -1;
            move.targetUnit = -1;
            move.mode = 5;
            move.ownerIndex = 0;
            // The first slot that passes wins; slot 1 is tried only if slot 0 is blocked or
            // rejected.
            if (fitPlacement(move))
                return move;
        }
        return null;
    }

    /**
     * For each active ball, add the result of {@link #makeSingleMove(int)}.
     */
    private void addSingleMoves() {
        int ball = -1;
        while ((ball = FixedMath.findNextSetBit(activeMask, ball)) != -1) {
            UnitState move = makeSingleMove(ball);
            if (move != null) {
                addCandidate(move);
            }
        }
    }

    /**
     * For each active ball, try both side positions shifted along each
     * of the four sides, and add those accepted by
     * {@link #fitPlacement(UnitState)}.
     */
    private void addRotations() {
        int ball = -1;
        while ((ball = FixedMath.findNextSetBit(activeMask, ball)) != -1) {
            computeSides(board.points[0], ball, sideCosts, sidePoints);
            for (int i = 0; i < 2; i++) {
                for (int slot = 0; slot < 4; slot++) {

                    tmpPoint[0] = sidePoints[i][0];
                    tmpPoint[1] = sidePoints[i][1];
                    Config.mirrorAcrossSide(tmpPoint, slot);

                    UnitState move = new UnitState();
                    move.targetPos[0] = tmpPoint[0];
                    move.targetPos[1] = tmpPoint[1];
                    move.targetIndex = (short) ball;
                    move.partnerIndex = (short) ball;
                    move.angleLimit = (short) slot;
                    move.pathIndex = -1;
                    move.targetUnit = -1;
                    move.mode = 6;
                    move.speed = 0;

                    if (fitPlacement(move)) {
                        addCandidate(move);
                    }
                }
            }
        }
    }

    /**
     * Generate diagonal moves around each active ball: the ball position
     * shifted along two perpendicular sides, kept if it is away from the
     * side midpoint, unblocked, and not lost in simulation.
     */
    private void addDiagonalMoves() {
        int ball = -1;
        while ((ball = FixedMath.findNextSetBit(activeMask, ball)) != -1) {
            for (int dir1 = 0; dir1 < 4; dir1++) {
                for (int dir2 = 0; dir2 < 4; dir2++) {
                    // Keep only perpendicular pairs: an even side with an odd one.
                    if (!((dir1 == 0 || dir1 == 2) && (dir2 == 1 || dir2 == 3) || (dir1 == 1 || dir1 == 3) && (dir2 == 0 || dir2 == 2)))
                        continue;
                    tmpPoint[0] = board.points[ball][0];
                    tmpPoint[1] = board.points[ball][1];
                    // Reflections across an x side and a y side commute, so (dir1, dir2) and
                    // (dir2, dir1) give the same point. Each point is therefore tried twice, with
                    // a different angleLimit.
                    Config.mirrorAcrossSide(tmpPoint, dir1);
                    Config.mirrorAcrossSide(tmpPoint, dir2);

                    // Check the resulting position isn't too close to the side midpoint.
                    int side = Config.nearestPocket(tmpPoint);
                    int dx = tmpPoint[0] - Config.midpoints[side][0];
                    int dy = tmpPoint[1] - Config.midpoints[side][1];
                    int dist = (int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16);

                    // dist is squared in 16.16, so 25 corresponds to a distance of about 0.02
                    // (√(25 / 65536)).
                    if (dist > 25) {
                        if (board.findBlocker(board.points[0], tmpPoint, 0) == -1) {
                            UnitState move = new UnitState();
                            move.targetPos[0] = tmpPoint[0];
                            move.targetPos[1] = tmpPoint[1];
                            move.targetIndex = (short) ball;
                            move.partnerIndex = (short) ball;
                            move.pathIndex = -1;
                            move.targetUnit = -1;
                            move.angleLimit = (short) dir1;
                            // Fixed strength of 0.75 (49152).
                            move.dx = 49152;
                            move.mode = 7;
                            move.speed = 0;
                            if (!losesCueBall(move)) {
                                addCandidate(move);
                            }
                        }
                    }
                }
            }
        }
    }

    // =================================================================
    // Ray probes
    // =================================================================

    /**
     * Intersect a ray from {@code ball} at angle {@code dir} with the
     * segment through {@code start} along {@code end}; true if the
     * intersection lies inside the field.
     */
    private static boolean probeHit(int[] ball, int dir,
                                            int[] start, int[] end, int[] output) {
        // The two components come from angles a quarter turn (0x400000) apart, giving a direction
        // for dir.
        probeState[0] = FixedMath.interpolateSine(dir);
        probeState[1] = FixedMath.interpolateSine(dir + 0x400000);
        probeState[2] = 0;
        // intersectSegments reads only the first two entries of probeState.
        if (Config.intersectSegments(output, ball, probeState, start, end)) {
            if (Config.isInside(output)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether the movement from {@code start} to {@code end} crosses
     * a ray from {@code ball} at either bound angle.
     */
    private boolean probeAny(int[] start, int[] end,
                                     int[] ball, int[] bounds, int[] output) {
        tmpDir[0] = end[0] - start[0];
        tmpDir[1] = end[1] - start[1];
        // Overwrites the shared tmpDir; simulateMove has already passed its copy to launch before
        // calling here.
        VectorMath.normalize(tmpDir, tmpDir);
        for (int i = 0; i < 2; i++) {
            // The bound ray is intersected with the whole line of this step, not just the step
            // itself.
            if (probeHit(ball, bounds[i], start, tmpDir, output)) {
                return true;
            }
        }
        return false;
    }

    // =================================================================
    // Shot simulations
    // =================================================================

    /**
     * Simulate a follow-up shot and classify it: 1 if the cue ball ends
     * near the target point within the bounds and unblocked, 2 if its path
     * crossed a bound ray nearby, 3 on a wrong first contact, 4 if a ball
     * is lost or the target is not pocketed, else 0.
     */
    private int simulateMove(UnitState move, int[] ball, int[] bounds) {
        // Every return below calls restoreSnapshot, and any new exit must do the same.
        gameState.clearPositions();
        tmpDir[0] = move.targetPos[0] - PoolGame2.positions[0][0];
        tmpDir[1] = move.targetPos[1] - PoolGame2.positions[0][1];
        VectorMath.normalize(tmpDir, tmpDir);
        gameState.launch(tmpDir, move.dx, move.speed, move.dy);

        int hit;
        // -1 and -3 are skipped. The first other result, a stop (-2) included, must be the target,
        // or the shot rates 3.
        do {
            hit = gameState.moveCue(0, false);
        } while (hit == -1 || hit == -3);
        if (hit != move.targetIndex) {
            gameState.restoreSnapshot();
            return 3;
        }

        // Runs the target until it stops; the shot counts only if the target then leaves the table
        // bounds.
        do {
            hit = gameState.moveCue(move.targetIndex, false);
        } while (hit != -2);

        if (!PoolGame2.isOutOfBounds(move.targetIndex)) {
            gameState.restoreSnapshot();
            return 4;
        }

        startPos[0] = PoolGame2.positions[0][0];
        startPos[1] = PoolGame2.positions[0][1];
        startPos[2] = PoolGame2.positions[0][2];

        int totalDist = 0;
        int ballsKey = 0;
        boolean hasFragile = false;

        do {
            hit = gameState.moveCue(0, false);
            endPos[0] = PoolGame2.positions[0][0];
            endPos[1] = PoolGame2.positions[0][1];
            endPos[2] = PoolGame2.positions[0][2];

            if (PoolGame2.isOutOfBounds(0)) {
                gameState.restoreSnapshot();
                return 4;
            }

            if (isNearAnchor(0, PoolGame2.positions[0])) {
                move.setFlag(0);
            }

            int dx = endPos[0] - startPos[0];
            int dy = endPos[1] - startPos[1];
            totalDist += FixedMath.sqrtFixed((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));

            if (hit > 0) {
                // One bit per ball index hit; the result is stored in move.mask.
                ballsKey |= (1 << hit);
                if (hit == move.targetUnit)
                    move.setFlag(1);
            }

            if (!hasFragile) {
                if (probeAny(startPos, endPos, ball, bounds, hitPos)) {
                    int hx = hitPos[0] - ball[0];
                    int hy = hitPos[1] - ball[1];
                    int hitDist = FixedMath.sqrtFixed((int)((long)hx * hx >> 16) + (int)((long)hy * hy >> 16));
                    // Only bound-ray crossings between 2.0 (0x20000) and 48.0 (0x300000) from the
                    // target point count.
                    if (hitDist < 0x300000 && hitDist > 0x20000) {
                        hasFragile = true;
                    }
                }
            }

            startPos[0] = endPos[0];
            startPos[1] = endPos[1];
            startPos[2] = endPos[2];
        } while (hit != -2);

        move.homePos[0] = PoolGame2.positions[0][0];
        move.homePos[1] = PoolGame2.positions[0][1];
        move.range = totalDist;
        move.mask = ballsKey;

        tmpDir[0] = PoolGame2.positions[0][0] - ball[0];
        tmpDir[1] = PoolGame2.positions[0][1] - ball[1];
        int mag = VectorMath.normalize(tmpDir, tmpDir);

        int angle = Config.angleOf(tmpDir);

        hit = (hasFragile ? 2 : 0);
        // The cue ball must stop within 48.0 of the target point, inside the wrapped angle range,
        // with a clear line back. This result overrides 2.
        if (mag < 0x300000 && ZoneSolver.isWithinWrapped(angle, bounds[0], bounds[1])
                && scratchBoard.findBlocker(move.homePos, ball, move.targetUnit) == -1) {
            hit = 1;
        }

        gameState.restoreSnapshot();
        return hit;
    }

    /**
     * Convert a whole-number strength into the fixed-point shot strength.
     */
    private static int normalizeScale(int val) {
        // Converts a whole strength to a 16.16 fraction of 28.0: 14 gives 0x8000 (0.5) and 22
        // about 0.786. val << 16 overflows int from 32768 upward.
        val <<= 16;
        return (int)(((long) val << 16) / 0x1C0000L);
    }

    /**
     * Binary search over shot strength for a follow-up shot that
     * {@link #simulateMove(UnitState, int[], int[])} rates 1.
     */
    private boolean fitScale(UnitState move) {
        // Here hi is the lower bound, climbing from the current strength, and lo falls from 28 (14
        // for pockets 2 and 3). The loop runs while hi < lo.
        int lo = 28;
        if (move.pathIndex == 2 || move.pathIndex == 3) {
            lo = 14;
        }
        // The inverse of normalizeScale, truncated to a whole strength: 0x8000 gives 14.
        int hi = fixedMul7x16(0x1C0000, move.dx) >> 16;
        move.dx = normalizeScale(hi);
        // dy is set once from the starting strength and kept for every probe.
        move.dy = scoreProbe(move.targetPos, move.dx, move.ownerIndex);
        int mid = hi;

        moveBounds[0] = board.getRangeHigh(move.targetUnit, move.targetPoint);
        moveBounds[1] = board.getRangeLow(move.targetUnit, move.targetPoint);
        board.getOffsetPoint(moveDir, move.targetUnit, move.targetPoint, 1);

        int result;
        do {
            move.dx = normalizeScale(mid);
            result = simulateMove(move, moveDir, moveBounds);
            if (result == 1) break;
            if (result == 0) hi = mid + costStep;
            else if (result == 3) hi = mid + costStep;
            else if (result == 4) hi = mid + costStep;
            else lo = mid - costStep;
            // Midpoint of the two bounds; hi 12 and lo 28 give 20. Results 0, 3 and 4 move hi up
            // past mid, and 2 moves lo down below it.
            mid = hi + ((lo - hi) >= 0 ? (lo - hi) >> 1 : ((lo - hi) + 1) >> 1);
        } while (result != 1 && hi < lo);

        return result == 1;
    }

    /**
     * Simulate a shot that must first touch the target ball.
     * Returns 3 if the cue ball stopped first, 7 on a wrong first contact,
     * 4 if the cue ball is lost, otherwise 6.
     */
    private int probeFirst(UnitState move) {
        gameState.clearPositions();
        tmpDir[0] = move.targetPos[0] - PoolGame2.positions[0][0];
        tmpDir[1] = move.targetPos[1] - PoolGame2.positions[0][1];
        VectorMath.normalize(tmpDir, tmpDir);
        gameState.launch(tmpDir, move.dx, move.speed, move.dy);

        int hit;
        do {
            hit = gameState.moveCue(0, false);
        } while (hit == -1 || hit == -3);
        // The stop is checked before the target test, so a shot that touches nothing rates 3
        // rather than 7.
        if (hit == -2) { gameState.restoreSnapshot(); return 3; }
        if (hit != move.targetIndex) { gameState.restoreSnapshot(); return 7; }

        int coll = awaitResult();
        if (coll == 4) { gameState.restoreSnapshot(); return 4; }

        if (coll == 8) {
            // The cue ball came near a pocket vertex.
            move.setFlag(0);
        }
        gameState.restoreSnapshot();
        return 6;
    }

    /**
     * Simulate a shot that must touch the partner ball, which then must
     * hit the target ball into a pocket. Returns 5 on success, 3 on a
     * wrong first contact, otherwise 4.
     */
    private int probeSecond(UnitState move) {
        gameState.clearPositions();
        tmpDir[0] = move.targetPos[0] - PoolGame2.positions[0][0];
        tmpDir[1] = move.targetPos[1] - PoolGame2.positions[0][1];
        VectorMath.normalize(tmpDir, tmpDir);
        gameState.launch(tmpDir, move.dx, move.speed, move.dy);

        int hit;
        do {
            hit = gameState.moveCue(0, false);
        } while (hit == -1 || hit == -3);
        // No stop check here, so a shot that stops before any contact also rates 3.
        if (hit != move.partnerIndex) {
            gameState.restoreSnapshot(); return 3;
        }

        int coll = awaitResult();
        if (coll == 4) { gameState.restoreSnapshot(); return 4; }

        if (coll == 8) {
            // The cue ball came near a pocket vertex.
            move.setFlag(0);
        }
        // Recorded after awaitResult's cap of 100 steps, even if the cue ball is still moving.
        move.homePos[0] = PoolGame2.positions[0][0];
        move.homePos[1] = PoolGame2.positions[0][1];

        // The partner ball must hit the target ball
        if (move.partnerIndex != move.targetIndex) {
            // Runs only when partner and target differ. Only -3 continues; any other result, a
            // stop included, must be the target.
            do {
                hit = gameState.moveCue(move.partnerIndex, false);
            } while (hit == -3);
            if (hit != move.targetIndex) { gameState.restoreSnapshot(); return 4; }
        }

        // Run the target ball until it stops
        do {
            hit = gameState.moveCue(move.targetIndex, false);
        } while (hit != -2);

        if (!PoolGame2.isOutOfBounds(move.targetIndex)) {
            gameState.restoreSnapshot(); return 4;
        }

        gameState.restoreSnapshot();
        return 5;
    }

    /**
     * Find a shot strength that pockets the target ball. Tries the
     * maximum strength first (22, or 14 at a sharp angle to the pocket),
     * then steps up from 4.
     */
    private boolean fitStepSize(UnitState move) {
        int s  = 4;
        int hi = 22;
        // pathIndex must be a pocket index from 0 to 5.
        tmpDir[0] = board.points[move.targetIndex][0] - Config.vertexPairs[move.pathIndex][0];
        tmpDir[1] = board.points[move.targetIndex][1] - Config.vertexPairs[move.pathIndex][1];
        VectorMath.normalize(tmpDir, tmpDir);
        int ang = Config.angleOf(tmpDir);
        // A plain difference with no wraparound, so a direction near 0 compared with pocket 5 (7/8
        // turn) counts as a wide angle.
        ang = (ang - Config.pocketAngles[move.pathIndex]) < 0
            ? -(ang - Config.pocketAngles[move.pathIndex])
            : (ang - Config.pocketAngles[move.pathIndex]);
        // 0x200000 is 1/8 turn; past it the strength cap drops from 22 to 14.
        if (ang >= 0x200000) hi = 14;

        move.dx = normalizeScale(hi);
        move.dy = scoreProbe(move.targetPos, move.dx, move.ownerIndex);
        int r1 = probeSecond(move);
        // The full-strength probe must succeed, or the move is rejected.
        if (r1 != 5) return false;

        int result;
        // Linear search from strength 4 in steps of costStep, where the first success wins.
        // costStep must be positive or s never advances. The loop stops once s reaches hi, so hi
        // itself is not retried.
        do {
            int mid = s;
            move.dx = normalizeScale(mid);
            result = probeSecond(move);
            if (result == 5) return true;
            if (result == 3) s = mid + costStep;
            else if (result == 4) s = mid + costStep;
            else if (result == 4) return false;
        } while (result != 1 && s < hi);

        return false;
    }

    // =================================================================
    // Configuration and probe helpers
    // =================================================================

    /**
     * Configure search parameters.
     */
    public static void configure(int maxCands, int maxResults,
                                  int depth, int breadth) {
        // Parameters map by position: maxCands to baseCost, maxResults to costScale (as 16.16),
        // depth to costStep and breadth to attemptLimit.
        baseCost        = maxCands;
        costScale       = maxResults << 16;
        costStep        = depth;
        attemptLimit = breadth;
    }

    /**
     * True if {@code oldPos} is within {@link #tolerance} of the vertex of
     * the sector that contains the given ball.
     */
    private static boolean isNearAnchor(int ball, int[] oldPos) {
        // The sector comes from the ball's own position. The test is a square of half-side
        // tolerance (6.75) around that pocket vertex, not a circle.
        int sector = Config.nearestPocket(PoolGame2.positions[ball]);
        int dx = (oldPos[0] - Config.vertexPairs[sector][0]) < 0 ? -(oldPos[0] - Config.vertexPairs[sector][0]) : (oldPos[0] - Config.vertexPairs[sector][0]);
        int dy = (oldPos[1] - Config.vertexPairs[sector][1]) < 0 ? -(oldPos[1] - Config.vertexPairs[sector][1]) : (oldPos[1] - Config.vertexPairs[sector][1]);
        if (dx < tolerance && dy < tolerance) {
            return true;
        }
        return false;
    }

    /**
     * Run the cue ball for at most 100 steps until it stops.
     * Returns 4 if it is lost, 8 if it passed near a pocket vertex,
     * otherwise 9.
     */
    private int awaitResult() {
        int hit = 0;
        int status = 9;
        int iter = 100;
        // At most 100 steps. Status 8 sticks once set, and a lost cue ball returns at once.
        while (hit != -2 && iter-- > 0) {
            hit = gameState.moveCue(0, false);
            if (PoolGame2.isOutOfBounds(0))  return 4;
            if (isNearAnchor(0, PoolGame2.positions[0]))  status = 8;
        }
        return status;
    }

    /**
     * Simulate the move and return true if the cue ball is lost.
     */
    private boolean losesCueBall(UnitState move) {
        // accepted becomes true when the cue ball is lost.
        boolean accepted = false;
        gameState.clearPositions();

        tmpDir[0] = move.targetPos[0] - PoolGame2.positions[0][0];
        tmpDir[1] = move.targetPos[1] - PoolGame2.positions[0][1];
        VectorMath.normalize(tmpDir, tmpDir);
        gameState.launch(tmpDir, move.dx, move.speed, move.dy);

        if (awaitResult() == 4) {
            accepted = true;
        }

        gameState.restoreSnapshot();

        return accepted;
    }

    /**
     * Find a shot strength at which {@link #probeFirst(UnitState)} succeeds.
     * Tries strength 22 first, then steps up from 3.
     */
    private boolean fitPlacement(UnitState move) {
        int step = 3;
        int high = 22;
        // Success at 22 only qualifies the move. The strength kept comes from the stepped search,
        // which stops before reaching 22.
        move.dx = normalizeScale(high);
        move.dy = 0;
        int r1 = probeFirst(move);
        if (r1 != 6) return false;

        int result;
        do {
            int mid = step;
            move.dx = normalizeScale(mid);
            result = probeFirst(move);
            if (result == 6) return true;
            // A wrong first contact or a lost cue ball ends the search.
            if (result == 7) return false;
            if (result == 3) step = mid + costStep;
            else if (result == 10) step = mid + costStep;
            else if (result == 4) return false;
        } while (result != 1 && step < high);

        return false;
    }

    // =================================================================
    // Region grid (3 x 6 cells)
    // =================================================================

    /**
     * Compute the rectangle of region {@code idx}.
     */
    private static void computeRegion(int idx) {
        int x = idx % 3;
        int y = idx / 3;
        // Cells are 24.0 (1572864) square, starting at (-halfOuterX, -halfOuterY), with index x +
        // 3y. 3 × 24 = 72 and 6 × 24 = 144 fall short of the outer size (about 77.3 by 147.7), so
        // the last column and row stop short of the far walls.
        regionMin[0] = x * 1572864 - Config.halfOuterX;
        regionMin[1] = y * 1572864 - Config.halfOuterY;
        regionMax[0] = regionMin[0] + 1572864;
        regionMax[1] = regionMin[1] + 1572864;
    }

    /**
     * Set cellCenter to the centre of region {@code idx}.
     */
    private void setCellCenterFromIndex(int idx) {
        setCellCenter(idx % 3, idx / 3);
    }

    /**
     * Set cellCenter to the centre of the cell at {@code (x, y)}.
     */
    private static void setCellCenter(int x, int y) {
        // 786432 is half a cell (12.0).
        cellCenter[0] = x * 1572864 - Config.halfOuterX + 786432;
        cellCenter[1] = y * 1572864 - Config.halfOuterY + 786432;
    }

    /**
     * Return the stored score of the cell containing {@code pos}.
     */
    private static int cellValueAt(int[] pos) {
        // ((offset << 16) / 24.0) >> 16 is offset / 24 rounded down for non-negative offsets. The
        // clamp below maps points beyond the grid, or off the table, to the edge cells.
        int x = (int)(((long)(Config.halfOuterX + pos[0]) << 16) / 1572864L);
        int y = (int)(((long)(Config.halfOuterY + pos[1]) << 16) / 1572864L);
        x >>= 16;
        y >>= 16;
        // Clamp x to [0, 3) and y to [0, 6).
        if (x < 0) {
            x = 0;
        } else if (x >= 3) {
            x = 2;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= 6) {
            y = 5;
        }
        return cellValues[x + y * 3];
    }

    /**
     * Score cell {@code (x, y)} for the balls in {@code cat}: each ball
     * adds more the closer it is to the cell center, and each of its sides
     * that is clear from the center adds more the closer the ball is.
     */
    private int scoreRegion(int cat, int x, int y) {
        int idx = -1;
        int score = 0;
        setCellCenter(x, y);
        while ((idx = FixedMath.findNextSetBit(cat, idx)) != -1) {
            int[] pos = board.points[idx];
            int dx = pos[0] - cellCenter[0];
            int dy = pos[1] - cellCenter[1];
            int dist = FixedMath.sqrtFixed((int)((long)dx * dx >> 16)
                + (int)((long)dy * dy >> 16));
            // Closeness to the cell centre as a fraction of outerWidth; the term is 5 at distance
            // 0. At 30 units away it is 5 × 117.7 / 147.7 ≈ 3.98, kept as 3.
            int ratio = (int)(((long)(Config.outerWidth - dist) << 16)
                / Config.outerWidth);
            int term = fixedMul7x16(0x50000, ratio);
            // Keeps the whole part, rounding toward zero for either sign.
            score += term < 0 ? -(-term >> 16) : term >> 16;

            int cm = board.getFlagsOf(idx);
            int ptIdx = -1;
            while ((ptIdx = FixedMath.findNextSetBit(cm, ptIdx)) != -1) {
                int side = ptIdx;
                if (!board.isPointClear(cellCenter, idx, side))
                    continue;
                // The same vector as dx, dy reversed, so edgeDist equals dist.
                int ex = cellCenter[0] - pos[0];
                int ey = cellCenter[1] - pos[1];
                int edgeDist = FixedMath.sqrtFixed((int)((long)ex * ex >> 16)
                    + (int)((long)ey * ey >> 16));
                // 6291456 is 96.0. Each clear side adds 10 × (96 − dist) / 96, which is 6 at
                // distance 30 (6.875 truncated); beyond 96 it subtracts.
                int closeness = (int)(((long)(6291456 - edgeDist) << 16)
                    / 6291456L);
                int bonus = fixedMul7x16(0xA0000, closeness);
                score += bonus < 0 ? -(-bonus >> 16) : bonus >> 16;
            }
        }
        return score;
    }

    /**
     * Test whether the segment {@code a -> b} crosses the rectangle
     * {@link #regionMin} / {@link #regionMax} through any of its edges.
     */
    private boolean crossesRegion(int[] a, int[] b) {
        // Both ends lie beyond the same edge, so there is no crossing.
        if (a[0] < regionMin[0] && b[0] < regionMin[0])  return false;
        if (a[0] >= regionMax[0] && b[0] >= regionMax[0])  return false;
        if (a[1] < regionMin[1] && b[1] < regionMin[1])  return false;
        if (a[1] >= regionMax[1] && b[1] >= regionMax[1])  return false;
        tmpDir[0] = b[0] - a[0];
        tmpDir[1] = b[1] - a[1];
        VectorMath.normalize(tmpDir, tmpDir);
        int t;
        t = Config.rayParam(regionMin, axisUp,      a, tmpDir);
        if (t >= 0 && t < 1572864)  return true;
        t = Config.rayParam(regionMin, axisRight, a, tmpDir);
        if (t >= 0 && t < 1572864)  return true;
        t = Config.rayParam(regionMax, axisDown,   a, tmpDir);
        if (t >= 0 && t < 1572864)  return true;
        t = Config.rayParam(regionMax, axisLeft, a, tmpDir);
        if (t >= 0 && t < 1572864)  return true;
        return false;
    }

    /**
     * Score every cell and return the index of the lowest one.
     * On a tie the first cell found wins.
     *
     * @param ball the ball mask passed to {@link #scoreRegion(int, int, int)}
     * @return the winning region index (index = x + y*3)
     */
    private int bestRegionFor(int ball) {
        int bestIdx = -1;
        int bestValue = Integer.MAX_VALUE;
        // x is the outer loop and y the inner one, so ties go to the smallest x, then the smallest
        // y, not to the smallest index.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 6; y++) {
                int idx = x + y * 3;
                int sc = scoreRegion(ball, x, y);
                // Leaves regionMin and regionMax at the last cell scored.
                computeRegion(idx);
                cellValues[idx] = sc;
                // The lowest score wins: the cell least close to the balls and to their clear
                // sides.
                if (sc < bestValue) {
                    bestValue = sc;
                    bestIdx = idx;
                }
            }
        }
        return bestIdx;
    }

    // =================================================================
    // Region search
    // =================================================================

    /**
     * Simulate the shot and check where the cue ball ends.
     * Returns 1 if it stops near the cell center, 3 on a wrong first
     * contact, 4 if it is lost, 2 if its path crossed the region, else 0.
     * When it misses, the lowest cell score reached is recorded in
     * {@link #bestProbe} with its strength.
     */
    private int probeWithTrace(UnitState move) {
        gameState.clearPositions();
        tmpDir[0] = move.targetPos[0] - PoolGame2.positions[0][0];
        tmpDir[1] = move.targetPos[1] - PoolGame2.positions[0][1];
        VectorMath.normalize(tmpDir, tmpDir);
        gameState.launch(tmpDir, move.dx, move.speed, move.dy);

        int hit;
        do {
            hit = gameState.moveCue(0, false);
        } while (hit == -1 || hit == -3);
        if (hit != move.targetIndex) {
            gameState.restoreSnapshot();
            return 3;
        }

        // Walk the cue ball, tracking path length, hit balls,
        // and whether the path crossed the region.
        startPos[0] = PoolGame2.positions[0][0]; startPos[1] = PoolGame2.positions[0][1]; startPos[2] = PoolGame2.positions[0][2];
        int totalDist = 0;
        int ballsKey = 0;
        boolean crossedRegion = false;
        int hitsOnce = 0;
        do {
            hit = gameState.moveCue(0, false);
            endPos[0] = PoolGame2.positions[0][0]; endPos[1] = PoolGame2.positions[0][1]; endPos[2] = PoolGame2.positions[0][2];
            if (PoolGame2.isOutOfBounds(0)) {
                gameState.restoreSnapshot();
                return 4;
            }
            if (isNearAnchor(0, PoolGame2.positions[0]))  move.setFlag(0);
            int dx = endPos[0] - startPos[0];
            int dy = endPos[1] - startPos[1];
            totalDist += FixedMath.sqrtFixed((int)((long)dx * dx >> 16)
                + (int)((long)dy * dy >> 16));
            if (hit > 0) {
                ballsKey |= (1 << hit);
            }
            if (!crossedRegion) {
                if (crossesRegion(startPos, endPos)) {
                    crossedRegion = true;
                    // hitsOnce becomes the result 2 when the cue ball misses the cell.
                    hitsOnce = 2;
                }
            }
            startPos[0] = endPos[0]; startPos[1] = endPos[1]; startPos[2] = endPos[2];
        } while (hit != -2);

        move.homePos[0] = PoolGame2.positions[0][0];
        move.homePos[1] = PoolGame2.positions[0][1];
        move.range = totalDist;
        move.mask = ballsKey;

        // Stopped near the cell center = success.
        int dx = PoolGame2.positions[0][0] - cellCenter[0];
        int dy = PoolGame2.positions[0][1] - cellCenter[1];
        int dist = FixedMath.sqrtFixed((int)((long)dx * dx >> 16)
            + (int)((long)dy * dy >> 16));
        // The success radius is a whole cell width (24.0) around the centre.
        if (dist <= 1572864) {
            hit = 1;
        } else {
            // Only misses update bestProbe; the strength stored is the 16.16 value.
            int score = cellValueAt(PoolGame2.positions[0]);
            if (score < bestProbe) {
                bestProbe = score;
                bestProbeScale = move.dx;
            }
            hit = hitsOnce;
        }
        gameState.restoreSnapshot();
        return hit;
    }

    /**
     * Binary-search the shot strength so the cue ball stops in the given
     * region. On success, or if any probe reached a lower-scored cell,
     * sets the move's health and strength and returns true.
     */
    private boolean searchAroundCell(UnitState move, int region) {
        computeRegion(region);
        setCellCenterFromIndex(region);
        // A cell score of 100 or more can never be used as a fallback.
        bestProbe = 100;
        bestProbeScale = -1;

        int hi = 22;
        // Starts two whole steps above the candidate's current strength, with 22 as the upper
        // bound. If the start is already 22 or more, only one probe runs.
        int lo = (fixedMul7x16(0x1C0000, move.dx) >> 16) + 2;
        move.dx = normalizeScale(lo);
        move.dy = 0;
        int mid = lo;
        int result;
        do {
            move.dx = normalizeScale(mid);
            result = probeWithTrace(move);
            if (result == 1) {
                // The cue ball stopped in the region: keep this strength, scored as the region's cell
                int contrib = cellValues[region] < 0 ? 0 : (cellValues[region] > baseCost ? baseCost : cellValues[region]);
                move.health = contrib;
                return true;
            }
            // Results 0 and 3 raise the lower bound by costStep, 4 lowers the upper bound by
            // costStep, and 2 lowers it by 1.
            if (result == 0) lo = mid + costStep;
            else if (result == 3) lo = mid + costStep;
            else if (result == 4) hi = mid - costStep;
            else hi = mid - 1;
            mid = lo + (hi - lo) / 2;
        } while (result != 1 && lo < hi);
        if (bestProbe < 100) {
            // 0x3333 is about 0.2, roughly 5.6 whole strength steps (0.2 × 28) above the best
            // probe.
            move.dx = bestProbeScale + 0x3333;
            int contrib = bestProbe < 0 ? 0 : (bestProbe > baseCost ? baseCost : bestProbe);
            move.health = contrib;
            return true;
        }
        return false;
    }

}
