package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Game screen that draws the aim guides and the slab mesh for the current
 * shot. All geometry uses 16.16 fixed-point integer math.
 */
public final class PoolGame extends Container implements Drawable
{
    public static GameState     gameState;

    public static int           heading    = 64;

    public static int           mode2      = 0;

    public static int gravity = 32768;

    public static int[][] projected;

    public static int aimMode;
    public static int ballCount2;
    public static int currentShot;
    public static int[][][][] shotTable;

    public static int[] aimPoint;
    public static int[] ballY;
    public static int[] anchorA;
    public static int[] anchor;
    public static int[] anchorEnd;
    public static int[] anchorB;
    private static int hitBallIndex;
    private static int[] scratchPoint;
    private static int[] delta;
    public static int[] normal;

    // Direction along the slab and the vector across it, rebuilt every frame.
    private static int[]         rotated;
    private static int[]         crossVec;

    // Slab mesh vertices, recalculated every frame.
    private static int[][]       baseVerts;
    private static int[][]       sideVerts;
    private static int[][]       topVerts;

    // Index tables for the slab mesh faces and edges.
    private static final short[] indexTableA;
    private static final short[] indexTableB;
    private static final short[] indexTableC;

    private static final short[] indexTableD;
    private static final short[] indexTableE;

    // Half-widths of the slab at each row of vertices.
    private static final int[] normals;

    /*
     * Draws the aim guides and the slab mesh. The products below are 16.16
     * fixed-point multiplications that round toward zero when the operands'
     * signs differ.
     */
    private void drawScene(Graphics gfx)
    {
        if (gameState.state > 7 || gameState.state == 6)
            return;

        rotated[0] = -normal[0];
        rotated[1] = -normal[1];
        rotated[2] = 0;

        // Cross product of the slab direction with the shot's third axis row.
        int[] axisRow = shotTable[currentShot][aimMode][2];
        crossVec[0] = (((rotated[1] ^ axisRow[2]) & 0x8000000) != 0 ? -(int) ((long) -rotated[1] * axisRow[2] >> 16)
                : (int) ((long) rotated[1] * axisRow[2] >> 16)) - (((rotated[2] ^ axisRow[1]) & 0x8000000) != 0
                ? -(int) ((long) -rotated[2] * axisRow[1] >> 16) : (int) ((long) rotated[2] * axisRow[1] >> 16));
        crossVec[1] = (((rotated[2] ^ axisRow[0]) & 0x8000000) != 0 ? -(int) ((long) -rotated[2] * axisRow[0] >> 16)
                : (int) ((long) rotated[2] * axisRow[0] >> 16)) - (((rotated[0] ^ axisRow[2]) & 0x8000000) != 0
                ? -(int) ((long) -rotated[0] * axisRow[2] >> 16) : (int) ((long) rotated[0] * axisRow[2] >> 16));
        crossVec[2] = (((rotated[0] ^ axisRow[1]) & 0x8000000) != 0 ? -(int) ((long) -rotated[0] * axisRow[1] >> 16)
                : (int) ((long) rotated[0] * axisRow[1] >> 16)) - (((rotated[1] ^ axisRow[0]) & 0x8000000) != 0
                ? -(int) ((long) -rotated[1] * axisRow[0] >> 16) : (int) ((long) rotated[1] * axisRow[0] >> 16));

        int baseY = 786432 + gravity * 12 + Config.ballRadius;
        boolean visible = true;

        // Animate the slab distance in three timed phases; hidden afterwards.
        if (gameState.state == 5 || gameState.state == 7) {
            int friction = gameState.getFriction();
            if (gameState.stateTimer < friction) {
                int t = gameState.stateTimer < 0 ? 0 :
                    gameState.stateTimer > friction ? friction : gameState.stateTimer;
                t = (int) (((long) t << 16) / friction);

                t = ((t ^ 0x800000) & 0x8000000) != 0 ? -(int) (-t * 8388608L >> 16)
                                                      : (int) (t * 8388608L >> 16);
                int mult = 65536 - Fx.sin(t);
                if (t > 4194304) {
                    mult *= 2;
                }
                mult = 65536 - mult;
                baseY += ((mult ^ baseY) & 0x8000000) != 0 ? -(int) ((long) -mult * baseY >> 16)
                                                           : (int) ((long) mult * baseY >> 16);
            }
            else if (gameState.stateTimer < friction * 2) {
                baseY -= baseY;
            }
            else if (gameState.stateTimer < friction * 3) {
                int t = gameState.stateTimer - friction * 2;
                if (t < 0) t = 0;
                else if (t > friction) t = friction;
                t = (int) (((long) t << 16) / friction);
                int s = Fx.sin(((t ^ 0x400000) & 0x8000000) != 0 ? -(int) (-t * 4194304L >> 16)
                                                                  : (int) (t * 4194304L >> 16));

                baseY += (((s ^ 0x600000) & 0x8000000) != 0 ? -(int) (-s * 6291456L >> 16)
                        : (int) (s * 6291456L >> 16)) - baseY;
            }
            else {
                visible = false;
            }
        }
        if (!visible) return;

        // Points along the slab direction at fixed distances past baseY.
        projected[0][0] = GameState.lastPos[0] + (((rotated[0] ^ baseY) & 0x8000000) != 0
                ? -(int) ((long) -rotated[0] * baseY >> 16) : (int) ((long) rotated[0] * baseY >> 16));
        projected[0][1] = GameState.lastPos[1] + (((rotated[1] ^ baseY) & 0x8000000) != 0
                ? -(int) ((long) -rotated[1] * baseY >> 16) : (int) ((long) rotated[1] * baseY >> 16));
        projected[0][2] = GameState.lastPos[2] + (((rotated[2] ^ baseY) & 0x8000000) != 0
                ? -(int) ((long) -rotated[2] * baseY >> 16) : (int) ((long) rotated[2] * baseY >> 16));
        projected[1][0] = GameState.lastPos[0] + (((rotated[0] ^ baseY + 3932160) & 0x8000000) != 0
                ? -(int) ((long) -rotated[0] * (baseY + 3932160) >> 16) : (int) ((long) rotated[0] * (baseY + 3932160) >> 16));
        projected[1][1] = GameState.lastPos[1] + (((rotated[1] ^ baseY + 3932160) & 0x8000000) != 0
                ? -(int) ((long) -rotated[1] * (baseY + 3932160) >> 16) : (int) ((long) rotated[1] * (baseY + 3932160) >> 16));
        projected[1][2] = GameState.lastPos[2] + (((rotated[2] ^ baseY + 3932160) & 0x8000000) != 0
                ? -(int) ((long) -rotated[2] * (baseY + 3932160) >> 16) : (int) ((long) rotated[2] * (baseY + 3932160) >> 16));

        baseVerts[0][0] = projected[0][0]; baseVerts[0][1] = projected[0][1]; baseVerts[0][2] = projected[0][2];
        baseVerts[3][0] = projected[1][0]; baseVerts[3][1] = projected[1][1]; baseVerts[3][2] = projected[1][2];

        baseVerts[1][0] = GameState.lastPos[0] + (((rotated[0] ^ baseY + 2752512) & 0x8000000) != 0
                ? -(int) ((long) -rotated[0] * (baseY + 2752512) >> 16) : (int) ((long) rotated[0] * (baseY + 2752512) >> 16));
        baseVerts[1][1] = GameState.lastPos[1] + (((rotated[1] ^ baseY + 2752512) & 0x8000000) != 0
                ? -(int) ((long) -rotated[1] * (baseY + 2752512) >> 16) : (int) ((long) rotated[1] * (baseY + 2752512) >> 16));
        baseVerts[1][2] = GameState.lastPos[2] + (((rotated[2] ^ baseY + 2752512) & 0x8000000) != 0
                ? -(int) ((long) -rotated[2] * (baseY + 2752512) >> 16) : (int) ((long) rotated[2] * (baseY + 2752512) >> 16));

        baseVerts[2][0] = GameState.lastPos[0] + (((rotated[0] ^ baseY + 3866624) & 0x8000000) != 0
                ? -(int) ((long) -rotated[0] * (baseY + 3866624) >> 16) : (int) ((long) rotated[0] * (baseY + 3866624) >> 16));
        baseVerts[2][1] = GameState.lastPos[1] + (((rotated[1] ^ baseY + 3866624) & 0x8000000) != 0
                ? -(int) ((long) -rotated[1] * (baseY + 3866624) >> 16) : (int) ((long) rotated[1] * (baseY + 3866624) >> 16));
        baseVerts[2][2] = GameState.lastPos[2] + (((rotated[2] ^ baseY + 3866624) & 0x8000000) != 0
                ? -(int) ((long) -rotated[2] * (baseY + 3866624) >> 16) : (int) ((long) rotated[2] * (baseY + 3866624) >> 16));

        // Side vertices: base points pushed to either side along crossVec.
        sideVerts[0][0] = baseVerts[0][0] + (((crossVec[0] ^ normals[0]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[0] * normals[0] >> 16) : (int) ((long) crossVec[0] * normals[0] >> 16));
        sideVerts[0][1] = baseVerts[0][1] + (((crossVec[1] ^ normals[0]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[1] * normals[0] >> 16) : (int) ((long) crossVec[1] * normals[0] >> 16));
        sideVerts[0][2] = baseVerts[0][2] + (((crossVec[2] ^ normals[0]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[2] * normals[0] >> 16) : (int) ((long) crossVec[2] * normals[0] >> 16));
        sideVerts[1][0] = baseVerts[0][0] + (((crossVec[0] ^ -normals[0]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[0] * -normals[0] >> 16) : (int) ((long) crossVec[0] * -normals[0] >> 16));
        sideVerts[1][1] = baseVerts[0][1] + (((crossVec[1] ^ -normals[0]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[1] * -normals[0] >> 16) : (int) ((long) crossVec[1] * -normals[0] >> 16));
        sideVerts[1][2] = baseVerts[0][2] + (((crossVec[2] ^ -normals[0]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[2] * -normals[0] >> 16) : (int) ((long) crossVec[2] * -normals[0] >> 16));
        sideVerts[2][0] = baseVerts[1][0] + (((crossVec[0] ^ -normals[1]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[0] * -normals[1] >> 16) : (int) ((long) crossVec[0] * -normals[1] >> 16));
        sideVerts[2][1] = baseVerts[1][1] + (((crossVec[1] ^ -normals[1]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[1] * -normals[1] >> 16) : (int) ((long) crossVec[1] * -normals[1] >> 16));
        sideVerts[2][2] = baseVerts[1][2] + (((crossVec[2] ^ -normals[1]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[2] * -normals[1] >> 16) : (int) ((long) crossVec[2] * -normals[1] >> 16));
        sideVerts[3][0] = baseVerts[1][0] + (((crossVec[0] ^ normals[1]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[0] * normals[1] >> 16) : (int) ((long) crossVec[0] * normals[1] >> 16));
        sideVerts[3][1] = baseVerts[1][1] + (((crossVec[1] ^ normals[1]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[1] * normals[1] >> 16) : (int) ((long) crossVec[1] * normals[1] >> 16));
        sideVerts[3][2] = baseVerts[1][2] + (((crossVec[2] ^ normals[1]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[2] * normals[1] >> 16) : (int) ((long) crossVec[2] * normals[1] >> 16));
        sideVerts[4][0] = baseVerts[2][0]; sideVerts[4][1] = baseVerts[2][1]; sideVerts[4][2] = baseVerts[2][2];

        // Top vertices: the far rows pushed along crossVec, plus three shared
        // with the side vertices.
        topVerts[0][0] = baseVerts[3][0] + (((crossVec[0] ^ normals[3]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[0] * normals[3] >> 16) : (int) ((long) crossVec[0] * normals[3] >> 16));
        topVerts[0][1] = baseVerts[3][1] + (((crossVec[1] ^ normals[3]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[1] * normals[3] >> 16) : (int) ((long) crossVec[1] * normals[3] >> 16));
        topVerts[0][2] = baseVerts[3][2] + (((crossVec[2] ^ normals[3]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[2] * normals[3] >> 16) : (int) ((long) crossVec[2] * normals[3] >> 16));
        topVerts[1][0] = baseVerts[3][0] + (((crossVec[0] ^ -normals[3]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[0] * -normals[3] >> 16) : (int) ((long) crossVec[0] * -normals[3] >> 16));
        topVerts[1][1] = baseVerts[3][1] + (((crossVec[1] ^ -normals[3]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[1] * -normals[3] >> 16) : (int) ((long) crossVec[1] * -normals[3] >> 16));
        topVerts[1][2] = baseVerts[3][2] + (((crossVec[2] ^ -normals[3]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[2] * -normals[3] >> 16) : (int) ((long) crossVec[2] * -normals[3] >> 16));
        topVerts[2][0] = baseVerts[2][0] + (((crossVec[0] ^ -normals[2]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[0] * -normals[2] >> 16) : (int) ((long) crossVec[0] * -normals[2] >> 16));
        topVerts[2][1] = baseVerts[2][1] + (((crossVec[1] ^ -normals[2]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[1] * -normals[2] >> 16) : (int) ((long) crossVec[1] * -normals[2] >> 16));
        topVerts[2][2] = baseVerts[2][2] + (((crossVec[2] ^ -normals[2]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[2] * -normals[2] >> 16) : (int) ((long) crossVec[2] * -normals[2] >> 16));
        topVerts[3][0] = baseVerts[2][0] + (((crossVec[0] ^ normals[2]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[0] * normals[2] >> 16) : (int) ((long) crossVec[0] * normals[2] >> 16));
        topVerts[3][1] = baseVerts[2][1] + (((crossVec[1] ^ normals[2]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[1] * normals[2] >> 16) : (int) ((long) crossVec[1] * normals[2] >> 16));
        topVerts[3][2] = baseVerts[2][2] + (((crossVec[2] ^ normals[2]) & 0x8000000) != 0
                ? -(int) ((long) -crossVec[2] * normals[2] >> 16) : (int) ((long) crossVec[2] * normals[2] >> 16));
        topVerts[4][0] = sideVerts[4][0]; topVerts[4][1] = sideVerts[4][1]; topVerts[4][2] = sideVerts[4][2];
        topVerts[5][0] = sideVerts[2][0]; topVerts[5][1] = sideVerts[2][1]; topVerts[5][2] = sideVerts[2][2];
        topVerts[6][0] = sideVerts[3][0]; topVerts[6][1] = sideVerts[3][1]; topVerts[6][2] = sideVerts[3][2];

        // Reset the clip to the full screen once when requested.
        if (Item.clipDirty) {
            gfx.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);
            Item.clipDirty = false;
        }

        // Aim guides, shown only while aiming.
        if (gameState.state >= 2 && gameState.state < 5)
        {
            int primary   = getPrimaryColor(0) ;
            int secondary = getSecondaryColor(0);

            // Start of the cue line: two ball radii back from the cue ball.
            scratchPoint[0] = GameState.positions[0][0] + (((rotated[0] ^ -Config.ballRadius * 2) & 0x8000000) != 0
                    ? -(int) ((long) -rotated[0] * (-Config.ballRadius * 2) >> 16)
                    : (int) ((long) rotated[0] * (-Config.ballRadius * 2) >> 16));
            scratchPoint[1] = GameState.positions[0][1] + (((rotated[1] ^ -Config.ballRadius * 2) & 0x8000000) != 0
                    ? -(int) ((long) -rotated[1] * (-Config.ballRadius * 2) >> 16)
                    : (int) ((long) rotated[1] * (-Config.ballRadius * 2) >> 16));

            drawSegment(gfx, scratchPoint, aimPoint, primary, secondary);
            drawMarker(gfx, aimPoint[0], aimPoint[1], Config.ballRadius, Config.ballRadius, primary );

            // When the path bends, draw both legs with a marker at the bend.
            if (anchorA[0] != ballY[0] || anchorA[1] != ballY[1]) {
                drawSegment(gfx, aimPoint, ballY, primary, secondary);
                drawMarker(gfx, ballY[0], ballY[1], Config.ballRadius, Config.ballRadius, primary );
                drawSegment(gfx, ballY, anchorA, primary, secondary);
            } else {
                drawSegment(gfx, aimPoint, ballY, primary, secondary);
            }

            // Path of the ball that is hit first.
            if (hitBallIndex > 0) {
                int p2 = getPrimaryColor(hitBallIndex) ;
                int s2 = getSecondaryColor(hitBallIndex) ;

                delta[0] = anchorEnd[0] - anchor[0];
                delta[1] = anchorEnd[1] - anchor[1];
                Matrix.normalize(delta, delta);

                // Line start: two ball radii from anchor towards anchorEnd.
                scratchPoint[0] = anchor[0] + (((delta[0] ^ Config.ballRadius * 2) & 0x8000000) != 0
                        ? -(int) ((long) -delta[0] * (Config.ballRadius * 2) >> 16)
                        : (int) ((long) delta[0] * (Config.ballRadius * 2) >> 16));
                scratchPoint[1] = anchor[1] + (((delta[1] ^ Config.ballRadius * 2) & 0x8000000) != 0
                        ? -(int) ((long) -delta[1] * (Config.ballRadius * 2) >> 16)
                        : (int) ((long) delta[1] * (Config.ballRadius * 2) >> 16));

                if (PurchaseDialog.assistUnlocked) {
                    drawSegment(gfx, scratchPoint, anchorEnd, p2, s2);
                }

                // Second leg when that ball's path bends.
                if ((anchorB[0] != anchorEnd[0] || anchorB[1] != anchorEnd[1]) && PurchaseDialog.assistUnlocked) {
                    drawMarker(gfx, anchorEnd[0], anchorEnd[1], Config.ballRadius, Config.ballRadius, primary );
                    drawSegment(gfx, anchorEnd, anchorB, p2, s2);
                }
            }
        }

        Palette.setColor(gfx, 0x9f866b);
        Vector2.fillFaces(gfx, sideVerts, indexTableB);

        Palette.setColor(gfx, 0x775e43);
        Vector2.fillFaces(gfx, topVerts, indexTableE);

        Palette.setColor(gfx, 0xd1b89d);
        Vector2.strokeFaces(gfx, sideVerts, indexTableA);

        Palette.setColor(gfx, 0x2f2f2f);
        Vector2.fillFaces(gfx, sideVerts, indexTableC);

        Palette.setColor(gfx, 0x502b04);
        Vector2.strokeFaces(gfx, topVerts, indexTableD);
    }

}
