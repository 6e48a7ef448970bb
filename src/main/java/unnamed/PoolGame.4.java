package unnamed;

public final class PoolGame extends Container implements SelectionListener {

    public static int mode2 = 0;

    public static ImageBank ballFile;

    public static Font2 font;

    public static int[][] ballRanks;

    public static int ballCount2;

    public static int screenHeight;

    public static int boardHeight;

    public static String[][] labels;

    public static String[][] cushionImageNames;

    private static int[] accelVector;
    private static int[] ballVector;
    private static int[][] matrixA;
    private static int[][] currentMatrix;
    private static int[][] matrixB;

    public static int[][] cushionWeights;

    public static final int[][] ballOffsetX;

    public static final int[][] ballOffsetY;

    public static final int baseWidth;

    public static int aimX;

    public static int currentShot;

    public static int[][][][] shotTable;

    public static final int[] cushionIndexMap;

    public static final int[] cueDirs;

    public static final int[] rightDirs;

    public static final int[] leftDirs;

    private static int currentCushion;
    private static int[] resultVec;

    public static int[] aimPoint;

    public static int[] anchor;

    public static int[] anchorEnd;

    private static int hitBallIndex;

    public static int[] normal;

    private static void initCushions(int table, String prefix, String rangeSpec) {
        int one = FixedMath.parseFixed("1.0");
        int count = FixedMath2.parseRange(rangeSpec, -FieldGeometry.circleRadius, one);
        labels[table] = new String[count];
        cushionImageNames[table] = new String[count];
        cushionWeights[table] = new int[count];
        for (int i = 0; i < count; i++) {
            labels[table][i] = new StringBuffer(String.valueOf(prefix)).append(i).toString();
            cushionImageNames[table][i] = new StringBuffer(String.valueOf(labels[table][i])).append("-cushion").toString();
            cushionWeights[table][i] = FixedMath2.weights[i];
        }
        for (int k = 0; k < cushionIndexMap.length; k++) {
            FixedMath2.copyMatrix(shotTable[table][k], FixedMath2.presets[cushionIndexMap[k]]);
            // 16.16 fixed-point scaling of the preset matrix rows
            switch (k) {
                case 4:
                    shotTable[table][k][1][0] = ((shotTable[table][k][1][0] ^ rightDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][0] * rightDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][1][0] * rightDirs[0] >> 16);
                    shotTable[table][k][1][1] = ((shotTable[table][k][1][1] ^ rightDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][1] * rightDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][1][1] * rightDirs[1] >> 16);
                    shotTable[table][k][1][2] = ((shotTable[table][k][1][2] ^ rightDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][2] * rightDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][1][2] * rightDirs[2] >> 16);
                    shotTable[table][k][2][0] = ((shotTable[table][k][2][0] ^ rightDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][2][0] * rightDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][2][0] * rightDirs[0] >> 16);
                    shotTable[table][k][2][1] = ((shotTable[table][k][2][1] ^ rightDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][2][1] * rightDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][2][1] * rightDirs[1] >> 16);
                    shotTable[table][k][2][2] = ((shotTable[table][k][2][2] ^ rightDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][2][2] * rightDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][2][2] * rightDirs[2] >> 16);
                    // row 0 becomes the cross product of rows 1 and 2
                    shotTable[table][k][0][0] = (((shotTable[table][k][1][1] ^ shotTable[table][k][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][1] * shotTable[table][k][2][2] >> 16)
                            : (int) ((long) shotTable[table][k][1][1] * shotTable[table][k][2][2] >> 16)) - (((shotTable[table][k][1][2]
                            ^ shotTable[table][k][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][2] * shotTable[table][k][2][1] >> 16)
                            : (int) ((long) shotTable[table][k][1][2] * shotTable[table][k][2][1] >> 16));
                    shotTable[table][k][0][1] = (((shotTable[table][k][1][2] ^ shotTable[table][k][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][2] * shotTable[table][k][2][0] >> 16)
                            : (int) ((long) shotTable[table][k][1][2] * shotTable[table][k][2][0] >> 16)) - (((shotTable[table][k][1][0]
                            ^ shotTable[table][k][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][0] * shotTable[table][k][2][2] >> 16)
                            : (int) ((long) shotTable[table][k][1][0] * shotTable[table][k][2][2] >> 16));
                    shotTable[table][k][0][2] = (((shotTable[table][k][1][0] ^ shotTable[table][k][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][0] * shotTable[table][k][2][1] >> 16)
                            : (int) ((long) shotTable[table][k][1][0] * shotTable[table][k][2][1] >> 16)) - (((shotTable[table][k][1][1]
                            ^ shotTable[table][k][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][1] * shotTable[table][k][2][0] >> 16)
                            : (int) ((long) shotTable[table][k][1][1] * shotTable[table][k][2][0] >> 16));
                    shotTable[table][k][3][0] = ((shotTable[table][k][3][0] ^ rightDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][3][0] * rightDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][3][0] * rightDirs[0] >> 16);
                    shotTable[table][k][3][1] = ((shotTable[table][k][3][1] ^ rightDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][3][1] * rightDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][3][1] * rightDirs[1] >> 16);
                    shotTable[table][k][3][2] = ((shotTable[table][k][3][2] ^ rightDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][3][2] * rightDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][3][2] * rightDirs[2] >> 16);
                    break;
                case 5:
                case 6:
                case 7:
                    shotTable[table][k][0][0] = ((shotTable[table][k][0][0] ^ leftDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][0][0] * leftDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][0][0] * leftDirs[0] >> 16);
                    shotTable[table][k][0][1] = ((shotTable[table][k][0][1] ^ leftDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][0][1] * leftDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][0][1] * leftDirs[1] >> 16);
                    shotTable[table][k][0][2] = ((shotTable[table][k][0][2] ^ leftDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][0][2] * leftDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][0][2] * leftDirs[2] >> 16);
                    shotTable[table][k][1][0] = ((shotTable[table][k][1][0] ^ leftDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][0] * leftDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][1][0] * leftDirs[0] >> 16);
                    shotTable[table][k][1][1] = ((shotTable[table][k][1][1] ^ leftDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][1] * leftDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][1][1] * leftDirs[1] >> 16);
                    shotTable[table][k][1][2] = ((shotTable[table][k][1][2] ^ leftDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][2] * leftDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][1][2] * leftDirs[2] >> 16);
                    shotTable[table][k][2][0] = ((shotTable[table][k][2][0] ^ leftDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][2][0] * leftDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][2][0] * leftDirs[0] >> 16);
                    shotTable[table][k][2][1] = ((shotTable[table][k][2][1] ^ leftDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][2][1] * leftDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][2][1] * leftDirs[1] >> 16);
                    shotTable[table][k][2][2] = ((shotTable[table][k][2][2] ^ leftDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][2][2] * leftDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][2][2] * leftDirs[2] >> 16);
                    shotTable[table][k][3][0] = ((shotTable[table][k][3][0] ^ leftDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][3][0] * leftDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][3][0] * leftDirs[0] >> 16);
                    shotTable[table][k][3][1] = ((shotTable[table][k][3][1] ^ leftDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][3][1] * leftDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][3][1] * leftDirs[1] >> 16);
                    shotTable[table][k][3][2] = ((shotTable[table][k][3][2] ^ leftDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][3][2] * leftDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][3][2] * leftDirs[2] >> 16);
                    break;
                case 8:
                    shotTable[table][k][1][0] = ((shotTable[table][k][1][0] ^ cueDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][0] * cueDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][1][0] * cueDirs[0] >> 16);
                    shotTable[table][k][1][1] = ((shotTable[table][k][1][1] ^ cueDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][1] * cueDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][1][1] * cueDirs[1] >> 16);
                    shotTable[table][k][1][2] = ((shotTable[table][k][1][2] ^ cueDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][2] * cueDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][1][2] * cueDirs[2] >> 16);
                    shotTable[table][k][2][0] = ((shotTable[table][k][2][0] ^ cueDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][2][0] * cueDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][2][0] * cueDirs[0] >> 16);
                    shotTable[table][k][2][1] = ((shotTable[table][k][2][1] ^ cueDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][2][1] * cueDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][2][1] * cueDirs[1] >> 16);
                    shotTable[table][k][2][2] = ((shotTable[table][k][2][2] ^ cueDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][2][2] * cueDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][2][2] * cueDirs[2] >> 16);
                    // row 0 becomes the cross product of rows 1 and 2
                    shotTable[table][k][0][0] = (((shotTable[table][k][1][1] ^ shotTable[table][k][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][1] * shotTable[table][k][2][2] >> 16)
                            : (int) ((long) shotTable[table][k][1][1] * shotTable[table][k][2][2] >> 16)) - (((shotTable[table][k][1][2]
                            ^ shotTable[table][k][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][2] * shotTable[table][k][2][1] >> 16)
                            : (int) ((long) shotTable[table][k][1][2] * shotTable[table][k][2][1] >> 16));
                    shotTable[table][k][0][1] = (((shotTable[table][k][1][2] ^ shotTable[table][k][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][2] * shotTable[table][k][2][0] >> 16)
                            : (int) ((long) shotTable[table][k][1][2] * shotTable[table][k][2][0] >> 16)) - (((shotTable[table][k][1][0]
                            ^ shotTable[table][k][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][0] * shotTable[table][k][2][2] >> 16)
                            : (int) ((long) shotTable[table][k][1][0] * shotTable[table][k][2][2] >> 16));
                    shotTable[table][k][0][2] = (((shotTable[table][k][1][0] ^ shotTable[table][k][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][0] * shotTable[table][k][2][1] >> 16)
                            : (int) ((long) shotTable[table][k][1][0] * shotTable[table][k][2][1] >> 16)) - (((shotTable[table][k][1][1]
                            ^ shotTable[table][k][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][1][1] * shotTable[table][k][2][0] >> 16)
                            : (int) ((long) shotTable[table][k][1][1] * shotTable[table][k][2][0] >> 16));
                    shotTable[table][k][3][0] = ((shotTable[table][k][3][0] ^ cueDirs[0]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][3][0] * cueDirs[0] >> 16)
                            : (int) ((long) shotTable[table][k][3][0] * cueDirs[0] >> 16);
                    shotTable[table][k][3][1] = ((shotTable[table][k][3][1] ^ cueDirs[1]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][3][1] * cueDirs[1] >> 16)
                            : (int) ((long) shotTable[table][k][3][1] * cueDirs[1] >> 16);
                    shotTable[table][k][3][2] = ((shotTable[table][k][3][2] ^ cueDirs[2]) & 0x8000000) != 0
                            ? -(int) ((long) -shotTable[table][k][3][2] * cueDirs[2] >> 16)
                            : (int) ((long) shotTable[table][k][3][2] * cueDirs[2] >> 16);
                    break;
                default:
                    break;
            }
        }
        FixedMath2.flush();
    }

    private void selectCushion(int cushionIndex) {
        if (currentCushion != cushionIndex) {
            currentCushion = cushionIndex;
            onCushionChanged(cushionIndex);
            currentMatrix = shotTable[currentShot][cushionIndex];
            int presetIndex = cushionIndexMap[cushionIndex];
            FixedMath2.setMatrix(matrixA, currentMatrix[3], currentMatrix[0], currentMatrix[1], currentMatrix[2]);
            FixedMath2.setOffsets(matrixB, ballOffsetX[currentShot][presetIndex], ballOffsetY[currentShot][presetIndex],
                    cushionWeights[currentShot][presetIndex], baseWidth);
            FixedMath2.transformInto(matrixA, matrixB, currentMatrix[3]);
            int viewX;
            int viewY;
            if (cushionIndex == 0) {
                VectorMath.normalize(accelVector, currentMatrix[1]);
                viewX = 0;
                viewY = aimX;
            } else {
                VectorMath.normalize(accelVector, currentMatrix[2]);
                viewX = 0;
                viewY = 0;
            }
            FixedMath2.setViewport(viewX, viewY, screenHeight, boardHeight);
            VectorMath.normalize(ballVector, shotTable[currentShot][cushionIndex][0]);
            for (int ball = 0; ball < PoolGame2.ballCount; ball++) {
                if ((PoolGame2.activeMask & 1 << ball) != 0 && PoolGame2.isRunning()) {
                    updateBall(ball);
                }
            }
        }
    }

    private static int findNearestBall(int from, int[] direction, boolean reverse) {
        int bestDistance = Integer.MAX_VALUE;
        int best = from;
        for (int ball = 0; ball < PoolGame2.ballCount; ball++) {
            if ((PoolGame2.activeMask & 1 << ball) != 0 && ball != from) {
                resultVec[0] = PoolGame2.positions[ball][0] - PoolGame2.positions[from][0];
                resultVec[1] = PoolGame2.positions[ball][1] - PoolGame2.positions[from][1];
                int distance = VectorMath.normalize(resultVec, resultVec);
                int alignment = (((resultVec[0] ^ direction[0]) & 0x8000000) != 0 ? -(int) ((long) -resultVec[0] * direction[0] >> 16)
                        : (int) ((long) resultVec[0] * direction[0] >> 16)) + (((resultVec[1] ^ direction[1]) & 0x8000000) != 0
                        ? -(int) ((long) -resultVec[1] * direction[1] >> 16) : (int) ((long) resultVec[1] * direction[1] >> 16));
                if (reverse) {
                    alignment = -alignment;
                }
                // 46341 is cos(45 degrees) in 16.16 fixed point
                if (alignment >= 46341 && distance < bestDistance) {
                    bestDistance = distance;
                    best = ball;
                }
            }
        }
        return best;
    }

    private static void computeAim(int[] target, int[] direction) {
        direction[0] = anchorEnd[0] - anchor[0];
        direction[1] = anchorEnd[1] - anchor[1];
        VectorMath.normalize(direction, direction);
        int alignment = (((direction[0] ^ normal[0]) & 0x8000000) != 0 ? -(int) ((long) -direction[0] * normal[0] >> 16)
                : (int) ((long) direction[0] * normal[0] >> 16)) + (((direction[1] ^ normal[1]) & 0x8000000) != 0
                ? -(int) ((long) -direction[1] * normal[1] >> 16) : (int) ((long) direction[1] * normal[1] >> 16));
        if (hitBallIndex != -1 && alignment > 16384) {
            FieldGeometry.clampToCorners(target, anchor, direction);
            return;
        }
        direction[0] = aimPoint[0] - PoolGame2.positions[0][0];
        direction[1] = aimPoint[1] - PoolGame2.positions[0][1];
        VectorMath.normalize(direction, direction);
        target[0] = aimPoint[0];
        target[1] = aimPoint[1];
    }
}
