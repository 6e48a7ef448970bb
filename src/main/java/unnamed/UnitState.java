/*
 * Holds one candidate's planning state and turns it into integer ratings using 16.16 fixed-point
 * arithmetic. computeScore sums weighted terms from the offsets, the mask, the range and distances
 * between ZoneSolver points, caps the sum at 100.0 and maps it into the low-high pair STAGE_RANGES
 * gives for the mode. computeValue maps a distance-scaled evaluate result into result the same
 * way. updateWeight reads score, so computeScore must run first for the weight to match the
 * current state.
 */
package unnamed;

public final class UnitState
{
    /**
     * One {low, high} row per mode. mode indexes this table, so it must be 0 to 7; row 0 is {0,
     * 0}.
     */
    public static final int[][]STAGE_RANGES = {new int[2],{10,90},{50,100},{30,100},{60,100},{10,50},{30,80},{50,90}};
    public int dx;
    public int dy;
    public int speed;
    public int[]targetPos;
    public int[]prevPos;
    public int[]homePos;
    public int range;
    public int mask;
    public short targetIndex;
    public short partnerIndex;
    public short pathIndex;
    public short angleLimit;
    public short targetUnit;
    public short targetPoint;
    public short ownerIndex;
    public int flags;
    public int score;
    public int mode;
    public int weight;
    public int health;
    public int result;
    /**
     * Distance scales computed once from Config.outerWidth when the class loads.
     */
    public static final int MAX_DISTANCE = Config.outerWidth * 2;
    public static final int UNIT_DISTANCE = Config.outerWidth;

    public UnitState()
    {
        targetPos = new int[2];
        prevPos = new int[2];
        homePos = new int[2];
        // -1 means no target unit; updateWeight then skips its two distance terms.
        targetUnit = -1;
        flags = 0;
        health = 100;
    }

    /**
     * Position arrays are copied into the new object's own arrays, so changing the copy's
     * positions leaves this state unchanged.
     */
    public final UnitState copy()
    {
        UnitState copy;
        (copy=new UnitState()).dx=dx;
        copy.dy=dy;
        copy.speed=speed;
        copy.targetPos[0]=targetPos[0];
        copy.targetPos[1]=targetPos[1];
        copy.homePos[0]=homePos[0];
        copy.homePos[1]=homePos[1];
        copy.prevPos[0]=prevPos[0];
        copy.prevPos[1]=prevPos[1];
        copy.targetIndex=targetIndex;
        copy.partnerIndex=partnerIndex;
        copy.targetUnit=targetUnit;
        copy.targetPoint=targetPoint;
        copy.pathIndex=pathIndex;
        copy.angleLimit=angleLimit;
        copy.weight=weight;
        copy.mode=mode;
        copy.score=score;
        copy.range=range;
        copy.mask=mask;
        copy.flags=flags;
        copy.ownerIndex=ownerIndex;
        copy.health=health;
        copy.result=result;
        return copy;
    }

    public final boolean isMoving()
    {
        // Only modes 5, 6 and 7 count as moving, and this choice decides which distance
        // computeScore measures.
        if(mode!= 5&&mode!=6&&mode!=7)
            return false;
        return true;
    }

    // all arithmetic below is 16.16 fixed point
    public final void computeScore(ZoneSolver zone)
    {
        // Mode 0 scores zero and skips the STAGE_RANGES mapping.
        score=0;
        if(mode==0)
            return;
        // Each ternary of this shape is a 16.16 multiply: the product shifted right by 16, with
        // the branch choosing how the shift rounds. Here it is 10.0 times dx.
        score+=((655360^dx)&0x8000000)!=0 ? -(int)((-655360L*dx)>>16)
                                          : (int)((655360L*dx)>>16);
        // Adds 10.0 times the absolute dy, then 10.0 per set bit of mask.
        score+=((655360^(dy<0?-dy:dy))&0x8000000)!=0 ? -(int)((-655360L*(dy<0?-dy:dy))>>16)
                                                     : (int)((655360L*(dy<0?-dy:dy))>>16);
        if(mask!=0)
            score+=655360*FixedMath.bitCount(mask);
        // Adds range over MAX_DISTANCE, capped at 1.0 and weighted 20.0. Flag 0 adds a further
        // 30.0.
        int rangeRatio = (int)(((long)range<<16)/MAX_DISTANCE);
        int clampedRange = 65536<rangeRatio?65536:rangeRatio;
        score+=((clampedRange^0x140000)&0x8000000)!=0 ? -(int)((-clampedRange*1310720L)>>16)
                                                      : (int)((clampedRange*1310720L)>>16);
        if(hasFlag(0))
            score+=1966080;
        if(!isMoving())
        {
            // When not moving, adds the distance from point 0 to the partner over UNIT_DISTANCE,
            // capped at 1.0 and weighted 70.0, plus 20.0 times evaluate.
            int offX = zone.points[0][0]-zone.points[partnerIndex][0];
            int offY = zone.points[0][1]-zone.points[partnerIndex][1];
            int distance = FixedMath.sqrtFixed((int)((long)offX*offX>>16)+(int)((long)offY*offY>>16));
            int ratio = (int)(((long)distance<<16)/UNIT_DISTANCE);
            int clamped = 65536<ratio?65536:ratio;
            score+=((clamped^0x460000)&0x8000000)!=0 ? -(int)((-clamped*4587520L)>>16)
                                                     : (int)((clamped*4587520L)>>16);
            int eval = evaluate(zone);
            score+=((eval^0x140000)&0x8000000)!=0 ? -(int)((-eval*1310720L)>>16)
                                                  : (int)((eval*1310720L)>>16);
        }
        else
        {
            // When moving, the same 70.0 term is measured to the target point instead, with no
            // evaluate term.
            int offX = zone.points[0][0]-zone.points[targetIndex][0];
            int offY = zone.points[0][1]-zone.points[targetIndex][1];
            int distance = FixedMath.sqrtFixed((int)((long)offX*offX>>16)+(int)((long)offY*offY>>16));
            int ratio = (int)(((long)distance<<16)/UNIT_DISTANCE);
            int clamped = 65536<ratio?65536:ratio;
            score+=((clamped^0x460000)&0x8000000)!=0 ? -(int)((-clamped*4587520L)>>16)
                                                     : (int)((clamped*4587520L)>>16);
        }
        int maxScore = 6553600;
        // There is only an upper cap, so a negative dx term can push the sum, and with it the
        // result, below the mode's low bound.
        score = score < 6553600 ? score : 6553600;
        int pct = (int)(((long)score<<16)/maxScore);
        int range1 = STAGE_RANGES[mode][1]-STAGE_RANGES[mode][0];
        int span = range1<0?-(-range1<<16):range1<<16;
        // Computes low + (high - low) * sum/100, truncated toward zero. In mode 2, {50, 100}, a
        // sum of 40.0 gives 50 + 50 * 0.4 = 70.
        score=(STAGE_RANGES[mode][0]<0?-(-STAGE_RANGES[mode][0]<<16):STAGE_RANGES[mode][0]<<16)
                +(((span^pct)&0x8000000)!=0 ? -(int)(((long)-span*pct)>>16)
                                            : (int)(((long)span*pct)>>16));
        score= score < 0 ? -(-score>>16) : score>>16;
    }

    public final void computeValue(ZoneSolver zone)
    {
        int offX = zone.points[0][0]-zone.points[partnerIndex][0];
        int offY = zone.points[0][1]-zone.points[partnerIndex][1];
        int distance = FixedMath.sqrtFixed((int)((long)offX*offX>>16)+(int)((long)offY*offY>>16));
        // Half of UNIT_DISTANCE is full scale here, so this factor reaches 1.0 at half the
        // distance computeScore needs.
        int ratio = (int)(((long)distance<<16)/(UNIT_DISTANCE>>1));
        int clamped = 65536<ratio?65536:ratio;
        int score = evaluate(zone);
        int weighted = ((score^clamped)&0x8000000)!=0 ? -(int)(((long)-score*clamped)>>16)
                                                      : (int)(((long)score*clamped)>>16);
        int range1 = STAGE_RANGES[mode][1]-STAGE_RANGES[mode][0];
        int span = range1<0?-(-range1<<16):range1<<16;
        // Mapped like score: in mode 3, {30, 100}, a weighted value of 0.5 gives 30 + 70 * 0.5 =
        // 65.
        result=(STAGE_RANGES[mode][0]<0?-(-STAGE_RANGES[mode][0]<<16):STAGE_RANGES[mode][0]<<16)
                +(((span^weighted)&0x8000000)!=0 ? -(int)(((long)-span*weighted)>>16)
                                                 : (int)(((long)span*weighted)>>16));
        result= result < 0 ? -(-result>>16)
                           : result>>16;
    }

    /**
     * Returns a value from 0 to 1.0: a distance clamped to a mode-specific maximum, divided by
     * that maximum, then squared. Modes other than 1 to 4 give 0.
     */
    private int evaluate(ZoneSolver zone)
    {
        int score=0;
        switch(mode)
        {
            case 1:
            case 2:
            {
                int offX = zone.points[targetIndex][0]-Config.midpoints[pathIndex][0];
                int offY = zone.points[targetIndex][1]-Config.midpoints[pathIndex][1];
                int dist = FixedMath.sqrtFixed((int)((long)offX*offX>>16)+(int)((long)offY*offY>>16));
                // Clamped to [0, 84.0] and divided, so a distance of 42.0 gives 0.5, which is
                // squared to 0.25 on return.
                score=(int)(((long)(dist<0?0:dist>5505024?5505024:dist)<<16)/5505024L);
                break;
            }
            case 3:
            {
                int offX = zone.points[partnerIndex][0]-zone.points[targetIndex][0];
                int offY = zone.points[partnerIndex][1]-zone.points[targetIndex][1];
                int dist = FixedMath.sqrtFixed((int)((long)offX*offX>>16)+(int)((long)offY*offY>>16));
                // 12.0 is full scale for the distance from partner to target.
                score=(int)(((long)(dist<0?0:dist>786432?786432:dist)<<16)/786432L);
                break;
            }
            case 4:
            {
                // Side coordinate from Config for the target point and angleLimit, with full scale
                // 24.0.
                int side = Config.sideCoordinate(zone.points[targetIndex], angleLimit);
                score=(int)(((long)(side<0?0:side>1572864?1572864:side)<<16)/1572864L);
                break;
            }
            default:
                break;
        }
        if(((score^score)&0x8000000)!=0)
            return -(int)(((long)-score*score)>>16);
        return (int)(((long)score*score)>>16);
    }

    /**
     * Needs score from computeScore: the summed terms are scaled by (100 - score)/100, so a weight
     * of 50.0 with a score of 60 ends as 20. A preferredBall of -1 matches nothing.
     */
    public final void updateWeight(ZoneSolver zone, int preferredBall)
    {
        weight=0;
        if(targetUnit!=-1)
        {
            // Adds up to 40.0 when home is near the target unit: full at distance 0, zero at 48.0
            // and below zero past that, since this ratio has no clamp.
            int offX = homePos[0]-zone.points[targetUnit][0];
            int offY = homePos[1]-zone.points[targetUnit][1];
            int distance = FixedMath.sqrtFixed((int)((long)offX*offX>>16)+(int)((long)offY*offY>>16));
            int ratio = (int)(((long)(3145728-distance)<<16)/3145728L);
            weight+=((0x280000^ratio)&0x8000000)!=0 ? -(int)((-2621440L*ratio)>>16)
                                                    : (int)((2621440L*ratio)>>16);
            // Adds up to 20.0 when the target unit is near midpoint targetPoint, falling to zero
            // at 84.0.
            offX = zone.points[targetUnit][0]-Config.midpoints[targetPoint][0];
            offY = zone.points[targetUnit][1]-Config.midpoints[targetPoint][1];
            distance = FixedMath.sqrtFixed((int)((long)offX*offX>>16)+(int)((long)offY*offY>>16));
            ratio = (int)(((long)(5505024-distance)<<16)/5505024L);
            weight+=((0x140000^ratio)&0x8000000)!=0 ? -(int)((-1310720L*ratio)>>16)
                                                    : (int)((1310720L*ratio)>>16);
        }
        if(preferredBall!=-1&&targetIndex==preferredBall)
            weight+=1310720;
        if(mode==5||mode==6)
        {
            // Writes the clamped health back to the field. Lower health adds more weight, 1.0 per
            // point.
            health = health < 0 ? 0 : health;
            weight+=(100-health)<<16;
        }
        else
        {
            weight+=655360*PoolGame2.scoreForBall(targetIndex);
            // The bonus of 10.0 per pocketed bit in mask applies only when the resolved mask has
            // at most two set bits.
            int remaining = FixedMath.bitCount(zone.getResolvedMask(PoolGame2.pocketed));
            if(remaining<=2)
                weight+=655360*FixedMath.bitCount(mask&PoolGame2.pocketed);
        }
        int keepScore = (int)(((long)(6553600-(score<0?-(-score<<16):score<<16))<<16)/6553600L);
        weight=((weight^keepScore)&0x8000000)!=0 ? -(int)(((long)-weight*keepScore)>>16)
                                                 : (int)(((long)weight*keepScore)>>16);
        weight= weight < 0 ? -(-weight>>16) : weight>>16;
    }

    public final boolean hasFlag(int flagBit)
    {
        // Java masks the shift distance, so only the low five bits of flagBit matter.
        if((flags&(1<<flagBit))!=0)
            return true;
        return false;
    }

    public final void setFlag(int flagBit)
    {
        flags|=(1<<flagBit);
    }
}
