/*
 * Fixed-point ball-motion helpers, where every value is a 16.16 integer and each product is taken
 * in long and shifted right by 16. The public methods share one chain of calls. stepDistance and
 * stopDistance/stopTime call computeDelta, computeWeightedDelta and combinedPulse, which solve a
 * quadratic for a step count. scaledOffset rounds that count to steps of 3276. applyFriction,
 * exchangeSpin, projectOntoAxis and correctPosition update caller-owned vectors in place, using
 * private static scratch arrays shared by every call. Calls must therefore not run concurrently.
 */
package unnamed;

public final class PhysicsMath {

    /**
     * Final scale applied to the axis length in projectOntoAxis.
     */
    public static final int SMALL_RATIO = FixedMath.parseFixed("0.75");
    public static final int restitution = FixedMath.parseFixed("0.95");
    public static final int MAX_SPEED = FixedMath.parseFixed("48.0");
    public static final int MAX_SPEED_X5 = MAX_SPEED * 5;
    /**
     * Reciprocal in 16.16, found by dividing 2^32 by the 16.16 value: 2^32 / (48 * 65536) = 1365,
     * about 1/48, so multiplying by it and shifting divides by MAX_SPEED.
     */
    public static final int INV_MAX_SPEED = (int)((1L << 32) / MAX_SPEED);
    public static final int TURN_RATE = FixedMath.parseFixed("5.5");
    /**
     * Same reciprocal trick: 2^32 / (5.5 * 65536) = 11915, about 1/5.5.
     */
    public static final int INV_TURN_RATE = (int)((1L << 32) / TURN_RATE);
    public static final int DAMPING_LIMIT = FixedMath.parseFixed("5.0");
    public static final int EPSILON = FixedMath.parseFixed("0.05");
    public static final int LIMIT_100 = FixedMath.parseFixed("100.0");
    public static final int maxSpeed = FixedMath.parseFixed("170.0");
    // acceleration toward the pocket centre near the pocket lip
    public static final int pocketPull;

    static {
        pocketPull = FixedMath.parseFixed("200.0");
        FixedMath.parseFixed("0.002");
    }

    public static final int ONE = FixedMath.parseFixed("1.0");
    public static final int HALF = FixedMath.parseFixed("0.5");
    public static final int spinFriction = FixedMath.parseFixed("48.0");
    /**
     * Computed once when the class initialises, from Config.rollingRadius as it reads at that
     * moment. The reciprocals below it follow the same rule, and a zero radius or stroke width
     * makes their division throw.
     */
    public static int SQUARED_SCALE = (int)(((long)Config.rollingRadius * Config.rollingRadius) >> 16);
    public static int INV_SQUARED_SCALE = (int)((1L << 32) / SQUARED_SCALE);
    public static int INV_PRIMARY_SCALE = (int)((1L << 32) / Config.rollingRadius);
    public static int INV_LIMIT_SCALE = (int)((1L << 32) / Config.strokeWidth);

    /**
     * Scratch vectors shared by all calls; each method overwrites them before reading, so no value
     * carries meaning between calls.
     */
    private static int[] scratchPair = new int[2]; // Reusable vector scratch
    private static int[] tmpVecB = new int[2];
    private static int[] tmpVecC = new int[2];
    private static int[] tmpVecD = new int[2];
    private static int[] tmpVecE = new int[3];
    private static int[] tmpVecF = new int[3];
    private static int[] tmpVecG = new int[2];

    // scale by 1/Config.rollingRadius
    public static int scaleByQ(int rawValue) {
        // Multiplies by the precomputed reciprocal instead of dividing, so the result is truncated
        // by the shift.
        return (int)(((long)rawValue * INV_PRIMARY_SCALE) >> 16);
    }

    /**
     * Returns val times clampedPositive(val), halved. For val = 5.5, clampedPositive gives 65520
     * (about 1.0), so the result is about 2.75.
     */
    private static int halfSignedProduct(int val) {
        int absVal = clampedPositive(val);
        return (((val ^ absVal) & 0x8000000) != 0 ? -(int)((long)-val * absVal >> 16)
                : (int)((long)val * absVal >> 16)) / 2;
    }

    /**
     * Divides val by TURN_RATE, rounds up to the next 3276 step and takes one step off, which
     * floors the quotient to a 3276 multiple; negatives give 0. Example: val = 5.5 gives quotient
     * 65536, then 21 * 3276 = 68796, minus 3276 = 65520.
     */
    private static int clampedPositive(int val) {
        // Both branches of this recurring pattern compute the same 16.16 product. The test on bit
        // 27 of the XOR only picks whether the shift of the product rounds down or toward zero.
        int scaledVal = ((val ^ INV_TURN_RATE) & 0x8000000) != 0 ? -(int)((long)-val * INV_TURN_RATE >> 16)
                : (int)((long)val * INV_TURN_RATE >> 16);
        int diff = scaledOffset(scaledVal) - 3276;
        if (diff > 0) {
            return diff;
        }
        return 0;
    }

    private static int scaledOffset(int delta) {
        // Rounds a non-negative value up to the next step of 3276 (about 0.05); negative values give 0.
        if (delta < 0) return 0;
        // q counts whole twentieths in delta. For delta = 65536 (1.0), q = 20 and the result is 21
        // * 3276 = 68796. For delta = 0 the result is one step, 3276.
        int q = (delta * 20) >> 16;
        int baseScale = (q + 1) << 16;
        return (int)(((long)baseScale * 3276) >> 16);
    }

    /**
     * Finds sign of target minus current/rollingRadius, then returns (rollingRadius*target -
     * current) times a fixed factor, divided by sign*MAX_SPEED, rounded up by scaledOffset.
     */
    public static int computeDelta(int current, int target) {
        int dist = (target - scaleByQ(current));
        int sign = dist > 0 ? 1 : (dist < 0 ? -1 : 0);
        // Returning early here keeps a zero sign out of the reciprocal product and skips the
        // minimum one-step result of scaledOffset.
        if (sign == 0) {
            return 0;
        }
        int offset = (((Config.rollingRadius ^ target) & 0x8000000) != 0
                ? -(int)((long)-Config.rollingRadius * target >> 16)
                : (int)((long)Config.rollingRadius * target >> 16)) - current;
        int innerTerm = ((offset ^ 0x4924) & 0x8000000) != 0 ? -(int)(-offset * 18724L >> 16)
                : (int)(offset * 18724L >> 16);
        // INV_MAX_SPEED * sign is a signed reciprocal, so this both divides by MAX_SPEED and flips
        // direction when target lies below current/rollingRadius.
        innerTerm = ((innerTerm ^ INV_MAX_SPEED * sign) & 0x8000000) != 0
                ? -(int)((long)-innerTerm * (INV_MAX_SPEED * sign) >> 16)
                : (int)((long)innerTerm * (INV_MAX_SPEED * sign) >> 16);
        return scaledOffset(innerTerm);
    }

    /**
     * Returns the step count t solving value*t - (TURN_RATE/2)*t^2 = remaining. The roots are
     * (value ± sqrt(value^2 - 2*TURN_RATE*remaining)) / TURN_RATE, and the chosen root is
     * quantized by scaledOffset.
     */
    private static int combinedPulse(int value, int remaining) {
        int scaled = ((value ^ INV_TURN_RATE) & 0x8000000) != 0 ? -(int)((long)-value * INV_TURN_RATE >> 16)
                : (int)((long)value * INV_TURN_RATE >> 16);
        // Radicand is value squared minus twice TURN_RATE*remaining; the result depends on how
        // FixedMath.sqrtFixed handles a negative radicand.
        int root = FixedMath.sqrtFixed((int)((long)value * value >> 16)
                - 2 * (((TURN_RATE ^ remaining) & 0x8000000) != 0 ? -(int)((long)-TURN_RATE * remaining >> 16)
                        : (int)((long)TURN_RATE * remaining >> 16)));
        int rootScaled = ((root ^ INV_TURN_RATE) & 0x8000000) != 0 ? -(int)((long)-root * INV_TURN_RATE >> 16)
                : (int)((long)root * INV_TURN_RATE >> 16);
        int sum = scaled + rootScaled;
        int difference = scaled - rootScaled;
        // Smaller root of the quadratic, or the larger one if the smaller is negative.
        int chosen = sum < difference ? sum : difference;
        if (chosen < 0) {
            chosen = sum > difference ? sum : difference;
        }
        return scaledOffset(chosen);
    }

    /**
     * Returns the step count t solving current*t + (sign*MAX_SPEED/2)*t^2 = limit. It uses the
     * quadratic formula with 1/(sign*MAX_SPEED) as the reciprocal of the leading term.
     */
    private static int computeWeightedDelta(int current, int target, int limit) {
        int dist = target - scaleByQ(current);
        // When sign is 0 both root terms become 0, so chosen is 0 and the method returns the
        // single step 3276.
        int sign = dist > 0 ? 1 : (dist < 0 ? -1 : 0);
        int linear = -(((current ^ INV_MAX_SPEED * sign) & 0x8000000) != 0
                ? -(int)((long)-current * (INV_MAX_SPEED * sign) >> 16)
                : (int)((long)current * (INV_MAX_SPEED * sign) >> 16));
        // The discriminant is kept in long because current squared plus the limit term may exceed
        // int before the square root.
        long discriminant = ((long)current * current >> 16) + 2 * sign * (int)((long)MAX_SPEED * limit >> 16);
        int root = FixedMath.sqrtLong(discriminant);
        int rootScaled = ((root ^ INV_MAX_SPEED * sign) & 0x8000000) != 0
                ? -(int)((long)-root * (INV_MAX_SPEED * sign) >> 16)
                : (int)((long)root * (INV_MAX_SPEED * sign) >> 16);
        int sum = linear + rootScaled;
        int difference = linear - rootScaled;
        // Smaller root of the quadratic, or the larger one if the smaller is negative.
        int chosen = sum < difference ? sum : difference;
        if (chosen < 0) {
            chosen = sum > difference ? sum : difference;
        }
        return scaledOffset(chosen);
    }

    /**
     * Step count to push x toward -LIMIT_100 within scale, times MAX_SPEED_X5, divided by
     * Config.strokeWidth and by LIMIT_100, then negated.
     */
    public static int reduceTowardZero(int x, int scale) {
        int delta = computeWeightedDelta(x, -LIMIT_100, scale);
        int scaled = ((MAX_SPEED_X5 ^ delta) & 0x8000000) != 0 ? -(int)((long)-MAX_SPEED_X5 * delta >> 16)
                : (int)((long)MAX_SPEED_X5 * delta >> 16);
        int result = ((scaled ^ INV_LIMIT_SCALE) & 0x8000000) != 0 ? -(int)((long)-scaled * INV_LIMIT_SCALE >> 16)
                : (int)((long)scaled * INV_LIMIT_SCALE >> 16);
        // Shifting left by 16 before the long division keeps the quotient in 16.16.
        return -(int)(((long)result << 16) / LIMIT_100);
    }

    /**
     * Distance covered before stopping: a first phase of ds steps at constant MAX_SPEED change,
     * then a second phase decelerating at TURN_RATE from the reached value. The total is clamped
     * at 0.
     */
    public static int stopDistance(int current, int target) {
        int ds = computeDelta(current, target);
        // Value after the first phase: current plus MAX_SPEED*ds in the direction of target minus
        // current/rollingRadius. The sign test is written out inline rather than stored.
        int reached = current + (((MAX_SPEED ^ ds) & 0x8000000) != 0 ? -(int)(((-MAX_SPEED * (long)ds) >> 16)) : (int)(((long)MAX_SPEED * ds) >> 16)) * ((target - scaleByQ(current)) > 0 ? 1 : ((target - scaleByQ(current)) < 0 ? -1 : 0));
        // Trapezoid rule: the average of start and end values times the ds steps.
        int combined = (reached + current) / 2;
        combined = (((((combined ^ ds) & 0x8000000) != 0) ? -(int)(((-combined) * (long)ds) >> 16)
                                                                : (int)(((long)combined) * ds >> 16)));
        int posPart = reached > 0 ? reached : 0;
        // The second phase adds v * t / 2 with t = clampedPositive(v), roughly v^2 /
        // (2*TURN_RATE).
        int res = combined + halfSignedProduct(posPart);
        return res > 0 ? res : 0;
    }

    /**
     * Total step count of the two phases used by stopDistance: ds plus the TURN_RATE stopping
     * count of the reached value, clamped at 0.
     */
    public static int stopTime(int current, int target) {
        int ds = computeDelta(current, target);
        int combined = current + (((MAX_SPEED ^ ds) & 0x8000000) != 0 ? -(int)(((-MAX_SPEED * (long)ds) >> 16)) : (int)(((long)MAX_SPEED * ds) >> 16)) * ((target - scaleByQ(current)) > 0 ? 1 : ((target - scaleByQ(current)) < 0 ? -1 : 0));
        // A negative reached value is treated as 0, so only the first phase counts.
        int posPartFinal = clampedPositive(combined > 0 ? combined : 0);
        return (ds + posPartFinal) > 0 ? (ds + posPartFinal) : 0;
    }

    /**
     * First-phase trapezoid distance of stopDistance alone, clamped at 0; stepDistance compares it
     * with its limit.
     */
    private static int positivePart(int current, int target) {
        int ds = computeDelta(current, target);
        int candidate = current + (((MAX_SPEED ^ ds) & 0x8000000) != 0 ? -(int)(((-MAX_SPEED * (long)ds) >> 16)) : (int)(((long)MAX_SPEED * ds) >> 16)) * ((target - scaleByQ(current)) > 0 ? 1 : ((target - scaleByQ(current)) < 0 ? -1 : 0));
        candidate = candidate + current;
        candidate /= 2;
        candidate = (((((candidate ^ ds) & 0x8000000) != 0) ? -(int)(((-candidate) * (long)ds) >> 16)
                                                                : (int)(((long)candidate) * ds >> 16)));
        return candidate > 0 ? candidate : 0;
    }

    /**
     * base minus the 16.16 product of multiplier and amount; a negative multiplier makes it an
     * addition.
     */
    private static int subtractScaled(int base, int amount, int multiplier) {
        return base - (((((multiplier ^ amount) & 0x8000000) != 0) ? -(int)(((-multiplier * (long)amount) >> 16))
                                                                : (int)(((long)multiplier) * amount >> 16)));
    }

    /**
     * Takes the sign from current minus target/rollingRadius, with the arguments in the opposite
     * role to computeDelta. Then subtracts 5*sign*param1*param2 divided by Config.strokeWidth.
     */
    public static int spinAfterSlide(int current, int target, int param1, int param2) {
        int costDiff = (current - scaleByQ(target));
        int sign = costDiff > 0 ? 1 : (costDiff < 0 ? -1 : 0);
        int product = ((param1 ^ param2) & 0x8000000) != 0
                        ? -(int)((long)-param1 * param2 >> 16)
                        : (int)((long)param1 * param2 >> 16);
        int multiplied = 5 * sign * product;
        int totalScaled = ((multiplied ^ INV_LIMIT_SCALE) & 0x8000000) != 0
                ? -(int)((long)-multiplied * INV_LIMIT_SCALE >> 16)
                : (int)((long)multiplied * INV_LIMIT_SCALE >> 16);
        return current - totalScaled;
    }

    /**
     * Moves value toward zero by DAMPING_LIMIT*limit without crossing it. For value 2.0 and limit
     * 0.1, product is 0.5 and the result is 1.5; for value 0.3 the result is 0.
     */
    public static int clampedStep(int value, int limit) {
        int sign = value > 0 ? 1 : (value < 0 ? -1 : 0);
        int product = sign * ((((DAMPING_LIMIT ^ limit) & 0x8000000) != 0) ? -(int)(((-DAMPING_LIMIT * (long)limit) >> 16))
                                                                                 : (int)(((long)DAMPING_LIMIT * limit >> 16)));
        // Compares magnitudes so the step sets the value to 0 instead of overshooting past zero.
        if (product < 0 ? -product > (value < 0 ? -value : value) : product > (value < 0 ? -value : value)) {
            return 0;
        } else {
            return value - product;
        }
    }

    /**
     * Advances one step of length limit and updates pos, vel and theta in place. The return value
     * is the step count used.
     */
    public static int stepDistance(int[] pos, int[] vel, int[] theta, int limit) {
        // args holds the magnitude returned by normalize; later pos is multiplied by a new
        // magnitude component by component.
        int args = VectorMath.normalize(pos, pos);
        int pp = positivePart(args, vel[1]);
        int d = computeDelta(args, vel[1]);
        int s = (vel[1] - scaleByQ(args)) > 0 ? 1 : ((vel[1] - scaleByQ(args)) < 0 ? -1 : 0);
        // If the first phase ends inside the limit, the remainder is spent decelerating at
        // TURN_RATE. Otherwise the whole limit is covered by the first phase.
        if (pp < limit) {
            if (pp > 0) {
                // Only when the first phase covers a positive distance is args moved by
                // s*MAX_SPEED*d to its value at the end of that phase.
                args = subtractScaled(args, d, -s * MAX_SPEED);
            }
            // r2 is what is left of limit after the first phase, and combinedPulse turns it into a
            // TURN_RATE step count.
            int r2 = limit - pp;
            int wd = combinedPulse(args, r2);
            // divisor is the magnitude left after wd steps of TURN_RATE deceleration.
            int divisor = subtractScaled(args, wd, TURN_RATE);
            pos[0] = (((((pos[0] ^ divisor) & 0x8000000) != 0) ? -(int)(((-pos[0] * (long)divisor) >> 16))
                                                                    : (int)(((long)pos[0]) * divisor >> 16)));
            pos[1] = (((((pos[1] ^ divisor) & 0x8000000) != 0) ? -(int)(((-pos[1] * (long)divisor) >> 16))
                                                                    : (int)(((long)pos[1]) * divisor >> 16)));
            // vel[1] is tied to the new magnitude through 1/rollingRadius.
            vel[1] = scaleByQ(divisor);
            vel[0] = clampedStep(vel[0], d + wd);
            // theta is written only in this branch; the other branch leaves it unchanged.
            VectorMath.normalize(theta, pos);
            return d + wd;
        } else {
            // The whole limit is covered in the first phase, so its step count comes from the
            // MAX_SPEED quadratic.
            int wdLarge = computeWeightedDelta(args, vel[1], limit);
            int modifiedVel = spinAfterSlide(vel[1], args, wdLarge, MAX_SPEED);
            vel[1] = modifiedVel;
            vel[0] = clampedStep(vel[0], wdLarge);
            // End magnitude after wdLarge steps, moved by s*MAX_SPEED each step.
            int finalPos = subtractScaled(args, wdLarge, -s * MAX_SPEED);
            pos[0] = (((((pos[0] ^ finalPos) & 0x8000000) != 0) ? -(int)(((-pos[0] * (long)finalPos) >> 16))
                                                                    : (int)(((long)pos[0]) * finalPos >> 16)));
            pos[1] = (((((pos[1] ^ finalPos) & 0x8000000) != 0) ? -(int)(((-pos[1] * (long)finalPos) >> 16))
                                                                    : (int)(((long)pos[1]) * finalPos >> 16)));
            return wdLarge;
        }
    }

    /**
     * Applies one step of d to the vector xWorld, to state[1] and to state[0]. Returns true when
     * the step reverses or closes the gap between state[1] and xWorld's length/rollingRadius, or
     * when plain deceleration leaves a positive magnitude.
     */
    public static boolean applyFriction(int d, int[] xWorld, int[] state, int[] yWorld, boolean flag) {
        // tmpVecG keeps the direction used by the second branch; theta2 is the returned length.
        int theta2 = VectorMath.normalize(tmpVecG, xWorld);
        int t = state[1];
        int dot = (int)(((long)theta2) * INV_PRIMARY_SCALE >> 16);
        int magnitude;
        boolean collided;
        // The first branch is taken unless flag is set or state[1] is already within 16 raw units
        // of dot.
        if (!flag && (state[1] - dot <= -16 || state[1] - dot >= 16)) {
            collided = false;
            // magnitudeTerm moves xWorld along yWorld, and magnitudeTermScaled, using 5*MAX_SPEED
            // and 1/strokeWidth, moves state[1].
            int magnitudeTerm = (int)(((long)MAX_SPEED * d) >> 16);
            int magCandidateRaw = (int)(((long)MAX_SPEED_X5 * d) >> 16);
            int magnitudeTermScaled = (int)(((long)magCandidateRaw * INV_LIMIT_SCALE) >> 16);
            if (state[1] < dot) {
                xWorld[0] += ((yWorld[0] ^ -magnitudeTerm) & 0x8000000) != 0
                        ? -(int)((long)-yWorld[0] * -magnitudeTerm >> 16)
                        : (int)((long)yWorld[0] * -magnitudeTerm >> 16);
                xWorld[1] += ((yWorld[1] ^ -magnitudeTerm) & 0x8000000) != 0
                        ? -(int)((long)-yWorld[1] * -magnitudeTerm >> 16)
                        : (int)((long)yWorld[1] * -magnitudeTerm >> 16);
                // state[1] is clamped to ±LIMIT_100 and then capped at dot, so it approaches dot
                // without passing it.
                state[1] = state[1] + magnitudeTermScaled < -LIMIT_100 ? -LIMIT_100
                        : state[1] + magnitudeTermScaled > LIMIT_100 ? LIMIT_100 : state[1] + magnitudeTermScaled;
                // Capping at dot means state[1] never ends above dot in this branch; the else
                // branch floors it at dot instead.
                state[1] = state[1] < dot ? state[1] : dot;
            } else {
                xWorld[0] += ((yWorld[0] ^ magnitudeTerm) & 0x8000000) != 0
                        ? -(int)((long)-yWorld[0] * magnitudeTerm >> 16)
                        : (int)((long)yWorld[0] * magnitudeTerm >> 16);
                xWorld[1] += ((yWorld[1] ^ magnitudeTerm) & 0x8000000) != 0
                        ? -(int)((long)-yWorld[1] * magnitudeTerm >> 16)
                        : (int)((long)yWorld[1] * magnitudeTerm >> 16);
                state[1] -= magnitudeTermScaled;
                state[1] = state[1] > dot ? state[1] : dot;
            }
            magnitude = VectorMath.length(xWorld);
        } else {
            // Plain deceleration: the length drops by TURN_RATE*d and is floored at 0.
            int r = theta2 - (int)(((long)TURN_RATE * d) >> 16);
            magnitude = r > 0 ? r : 0;
            collided = magnitude != 0;
            xWorld[0] = ((tmpVecG[0] ^ magnitude) & 0x8000000) != 0 ? -(int)((long)-tmpVecG[0] * magnitude >> 16)
                    : (int)((long)tmpVecG[0] * magnitude >> 16);
            xWorld[1] = ((tmpVecG[1] ^ magnitude) & 0x8000000) != 0 ? -(int)((long)-tmpVecG[1] * magnitude >> 16)
                    : (int)((long)tmpVecG[1] * magnitude >> 16);
            // In this branch state[1] is set equal to newVelocity below, so the later sign test
            // compares against 0.
            state[1] = (int)(((long)magnitude) * INV_PRIMARY_SCALE >> 16);
            yWorld[0] = tmpVecG[0];
            yWorld[1] = tmpVecG[1];
        }

        int newVelocity = (int)(((long)magnitude) * INV_PRIMARY_SCALE >> 16);
        // The first sign is the gap before the step (dot minus the old state[1]); the second is
        // the gap after it. Any difference, including the gap reaching zero, sets the result true.
        if (((dot - t) > 0 ? 1 : ((dot - t) < 0 ? -1 : 0)) != ((newVelocity - state[1]) > 0 ? 1 : ((newVelocity - state[1]) < 0 ? -1 : 0))
         && magnitude > 0 && !flag) {
            collided = true;
        }

        // Damp state[0] toward zero by DAMPING_LIMIT * d.
        if (state[0] <= -16 || state[0] >= 16) {
            int delta = (int)( ((long)DAMPING_LIMIT * d) >> 16 );
            // Example: state[0] = 0.2 and a delta of 0.5 give 0; state[0] = 1.0 gives 0.5.
            if (delta > (state[0] < 0 ? -state[0] : state[0])) {
                state[0] = 0;
            } else {
                state[0] = state[0] - (state[0] > 0 ? 1 : (state[0] < 0 ? -1 : 0)) * delta;
            }
        }
        return collided;
    }

    /**
     * Removes EPSILON of the summed vector from both pos and vel. The difference pos - vel is kept
     * and the sum shrinks by a factor of 0.9. Example: pos (1,0), vel (0,0) become (0.95,0) and
     * (-0.05,0).
     */
    public static void exchangeSpin(int[] pos, int[] vel) {
        scratchPair[0] = pos[0] + vel[0];
        scratchPair[1] = pos[1] + vel[1];
        scratchPair[0] = ((scratchPair[0] ^ EPSILON) & 0x8000000) != 0 ? -(int)((long)-scratchPair[0] * EPSILON >> 16)
                                                                    : (int)((long)scratchPair[0] * EPSILON >> 16);
        scratchPair[1] = ((scratchPair[1] ^ EPSILON) & 0x8000000) != 0 ? -(int)((long)-scratchPair[1] * EPSILON >> 16)
                                                                    : (int)((long)scratchPair[1] * EPSILON >> 16);
        pos[0] = pos[0] - scratchPair[0];
        pos[1] = pos[1] - scratchPair[1];
        vel[0] = vel[0] - scratchPair[0];
        vel[1] = vel[1] - scratchPair[1];
    }

    /**
     * val squared over 2, with the product kept in long before the shift.
     */
    private static int halfSquare(int val) {
        return (int)(((long)val * val) >> 16) / 2;
    }

    /**
     * Reflects the axis vector against direction vec1. It rewrites axis in place as a vector of
     * length 0.75 times its old length, and returns a new distance term built from dist and the
     * change in half-squared length.
     */
    public static int projectOntoAxis(int dist, int[] axis, int[] vec1) {
        int proj = VectorMath.normalize(tmpVecB, axis);
        int negDist = -dist;
        // A zero-length axis leaves axis untouched and returns dist unchanged.
        if (proj == 0) {
            return dist;
        }
        int projection = (((tmpVecB[0] ^ vec1[0]) & 0x8000000) != 0 ? -(int)((long)-tmpVecB[0] * vec1[0] >> 16)
                : (int)((long)tmpVecB[0] * vec1[0] >> 16))
                + (((tmpVecB[1] ^ vec1[1]) & 0x8000000) != 0 ? -(int)((long)-tmpVecB[1] * vec1[1] >> 16)
                : (int)((long)tmpVecB[1] * vec1[1] >> 16));

        // tmpVecD is vec1 turned a quarter turn; orthProj is the axis direction's component across
        // vec1.
        tmpVecD[0] = vec1[1];
        tmpVecD[1] = -vec1[0];
        int orthProj = (((tmpVecB[0] ^ tmpVecD[0]) & 0x8000000) != 0 ? -(int)((long)-tmpVecB[0] * tmpVecD[0] >> 16)
                : (int)((long)tmpVecB[0] * tmpVecD[0] >> 16))
                + (((tmpVecB[1] ^ tmpVecD[1]) & 0x8000000) != 0 ? -(int)((long)-tmpVecB[1] * tmpVecD[1] >> 16)
                : (int)((long)tmpVecB[1] * tmpVecD[1] >> 16));
        int absOrthProj = orthProj < 0 ? -orthProj : orthProj;
        int absProj = projection < 0 ? -projection : projection;
        // The along- and across-components of the axis direction, each scaled by the axis length.
        int normSq = ((proj ^ absProj) & 0x8000000) != 0 ? -(int)((long)-proj * absProj >> 16)
                : (int)((long)proj * absProj >> 16);
        int normAbsProj = ((proj ^ absOrthProj) & 0x8000000) != 0 ? -(int)((long)-proj * absOrthProj >> 16)
                : (int)((long)proj * absOrthProj >> 16);
        int dotRelation = ((negDist ^ absOrthProj) & 0x8000000) != 0 ? -(int)((long)-negDist * absOrthProj >> 16)
                : (int)((long)negDist * absOrthProj >> 16);
        if (projection < 0) {
            dotRelation = -dotRelation;
        }
        // Half of -dist times the across-component, with its sign flipped when the axis points
        // against vec1.
        int computedDist = ((dotRelation ^ HALF) & 0x8000000) != 0 ? -(int)((long)-dotRelation * HALF >> 16)
                : (int)((long)dotRelation * HALF >> 16);
        int halfProj = proj >> 1;
        // The added term is clamped to ±proj/2. For proj = 2.0 the along-component can move by at
        // most 1.0.
        int clampedValue = normSq + (computedDist < -halfProj ? -halfProj : (computedDist > halfProj ? halfProj : computedDist));

        tmpVecC[0] = ((vec1[0] ^ clampedValue) & 0x8000000) != 0 ? -(int)((long)-vec1[0] * clampedValue >> 16)
                : (int)((long)vec1[0] * clampedValue >> 16);
        tmpVecC[1] = ((vec1[1] ^ clampedValue) & 0x8000000) != 0 ? -(int)((long)-vec1[1] * clampedValue >> 16)
                : (int)((long)vec1[1] * clampedValue >> 16);

        if (projection < 0) {
            tmpVecC[0] = -tmpVecC[0];
            tmpVecC[1] = -tmpVecC[1];
        }

        tmpVecD[0] = ((tmpVecD[0] ^ normAbsProj) & 0x8000000) != 0 ? -(int)((long)-tmpVecD[0] * normAbsProj >> 16)
                : (int)((long)tmpVecD[0] * normAbsProj >> 16);
        tmpVecD[1] = ((tmpVecD[1] ^ normAbsProj) & 0x8000000) != 0 ? -(int)((long)-tmpVecD[1] * normAbsProj >> 16)
                : (int)((long)tmpVecD[1] * normAbsProj >> 16);

        axis[0] = tmpVecD[0] + tmpVecC[0];
        axis[1] = tmpVecD[1] + tmpVecC[1];

        // Length from the two rebuilt components, used to measure the drop in half-squared length.
        int newSpeed = FixedMath.sqrtFixed((int)((long)normAbsProj * normAbsProj >> 16) + (int)((long)clampedValue * clampedValue >> 16));
        int energyLoss = halfSquare(proj) - halfSquare(newSpeed);
        // Subtracts five times the absolute drop, divided by rollingRadius squared, from dist
        // squared.
        int radicand = (int)((long)negDist * negDist >> 16)
                - (int)((long)(5 * (energyLoss < 0 ? -energyLoss : energyLoss)) * INV_SQUARED_SCALE >> 16);
        int negateRoot = negDist < 0 ? 1 : 0;
        // The square root is taken of the absolute radicand and then given the opposite sign of
        // dist, so a positive dist yields a negative root.
        int computed = FixedMath.sqrtFixed(radicand < 0 ? -radicand : radicand);

        if (negateRoot != 0) {
            computed = -computed;
        }

        // Across-to-total ratio of the axis, with the long shift before dividing to stay in 16.16;
        // proj is non-zero here because of the early return.
        int ratio = (int)(((long)normAbsProj << 16) / proj);
        if (projection < 0) {
            ratio = -ratio;
        }
        int angleTerm = ((normSq ^ ratio) & 0x8000000) != 0 ? -(int)((long)-normSq * ratio >> 16)
                : (int)((long)normSq * ratio >> 16);
        int result = computed + (((angleTerm ^ ONE) & 0x8000000) != 0 ? -(int)((long)-angleTerm * ONE >> 16)
                : (int)((long)angleTerm * ONE >> 16));
        // The rebuilt axis keeps only its direction and is rescaled to SMALL_RATIO of the original
        // length.
        int newLength = ((proj ^ SMALL_RATIO) & 0x8000000) != 0 ? -(int)((long)-proj * SMALL_RATIO >> 16)
                : (int)((long)proj * SMALL_RATIO >> 16);
        VectorMath.normalize(axis, axis);
        axis[0] = ((axis[0] ^ newLength) & 0x8000000) != 0 ? -(int)((long)-axis[0] * newLength >> 16)
                : (int)((long)axis[0] * newLength >> 16);
        axis[1] = ((axis[1] ^ newLength) & 0x8000000) != 0 ? -(int)((long)-axis[1] * newLength >> 16)
                : (int)((long)axis[1] * newLength >> 16);
        return -result;
    }

    public static void correctPosition(int[] state, int[] pos, int[] to1, int[] to2) {
        // Moves pos and state apart along the direction from to1 to to2 when state points along it.
        tmpVecE[0] = to2[0] - to1[0];
        tmpVecE[1] = to2[1] - to1[1];
        VectorMath.normalize(tmpVecE, tmpVecE);
        // orthogonal is the 3D length returned by normalize3D, and tmpVecF holds the direction it
        // writes.
        int orthogonal = VectorMath.normalize3D(tmpVecF, state);
        int corr = (((tmpVecF[0] ^ tmpVecE[0]) & 0x8000000) != 0 ? -(int)((long)-tmpVecF[0] * tmpVecE[0] >> 16)
                : (int)((long)tmpVecF[0] * tmpVecE[0] >> 16))
                + (((tmpVecF[1] ^ tmpVecE[1]) & 0x8000000) != 0 ? -(int)((long)-tmpVecF[1] * tmpVecE[1] >> 16)
                : (int)((long)tmpVecF[1] * tmpVecE[1] >> 16))
                + (((tmpVecF[2] ^ tmpVecE[2]) & 0x8000000) != 0 ? -(int)((long)-tmpVecF[2] * tmpVecE[2] >> 16)
                : (int)((long)tmpVecF[2] * tmpVecE[2] >> 16));

        if (corr > 0) {
            // adjustment is the component of state along the to1-to2 direction. Only the first two
            // components of pos and state change, by equal and opposite amounts.
            int adjustment = ((corr ^ orthogonal) & 0x8000000) != 0 ? -(int)((long)-corr * orthogonal >> 16)
                    : (int)((long)corr * orthogonal >> 16);
            tmpVecE[0] = ((tmpVecE[0] ^ adjustment) & 0x8000000) != 0 ? -(int)((long)-tmpVecE[0] * adjustment >> 16)
                    : (int)((long)tmpVecE[0] * adjustment >> 16);
            tmpVecE[1] = ((tmpVecE[1] ^ adjustment) & 0x8000000) != 0 ? -(int)((long)-tmpVecE[1] * adjustment >> 16)
                    : (int)((long)tmpVecE[1] * adjustment >> 16);
            pos[0] += tmpVecE[0];
            pos[1] += tmpVecE[1];
            state[0] = state[0] - tmpVecE[0];
            state[1] = state[1] - tmpVecE[1];
        }
    }
}
