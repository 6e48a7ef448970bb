package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PoolGame extends ScreenBase implements Drawable {

    static public PoolGame2 gameState;
    static public boolean hudHidden = false;

    static public int[] frameWins = new int[2];

    static public int hudScale = 1;
    static public int heading = 64;
    static public int tiltX = 0;
    static public int mode2 = 0;
    static public int gravity = 32768;
    static public int cooldown = 0;

    // Per-tier step limits for the aim preview.
    static public final int[] coinTosses, baseLimitTable;
    static final private int[] minLimitTable, maxLimitTable;

    static public int[] normal;

    static public ImageBank fontHolder;
    static private AnimatedImage indicatorSprite;
    static public GameData gameData;
    static public Overlay overlay;

    static private String[] valueTexts;
    static private Rect textParams;

    static public int[] aimPoint;
    static public int[] ballY;
    static public int[] anchorA;
    static public int[] anchor;
    static public int[] anchorEnd;
    static public int[] anchorB;
    static private int[] savedPoint0, savedPoint1;
    static private int hitBallIndex;

    static public boolean autoSteer;

    static public int level;

    // Right edge used for the opponent's side of the HUD.
    static public int screenHeight;
    // Bottom edge of the HUD bar.
    static public int boardHeight;

    // Player-name slots: [0] = player-1, [1] = player-2 / AI label.
    static public String[] playerNames;

    // Center context label shown between the two names.
    static public String currentPlayerName;

    static public int[] ballNumbers;

    private static void initLabels() {
        if (PoolGame2.playerCount == 0) {
            if (PoolGame2.mode != 1) {
                for (int i = 0; i < PoolGame2.playerMode; ++i) {
                    playerNames[i] = playerName(i);
                    ballNumbers[i] = ScreenManager.textFont.stringWidth(playerNames[i]);
                }
                return;
            }
            playerNames[0] = "BREAK";
            playerNames[1] = "";
        } else {
            playerNames[0] = LevelCalculator.getName(PoolGame2.shotCount);
            // Opponent label: replay, survival, practice, versus opponent or the AI level name.
            if (MainMenuCanvas.gameMode == 3) {
                playerNames[1] = "\u5f55\u50cf";
            } else if (PoolGame2.mode == 2) {
                playerNames[1] = "$game.playername.survival$";
            } else if (PoolGame2.mode == 1) {
                playerNames[1] = "PRACTICE";
            } else if (MainMenuCanvas.gameMode == 1) {
                playerNames[1] = "\u7ade\u4e89\u5bf9\u624b";
            } else {
                playerNames[1] = LevelCalculator.getName(PoolGame2.level);
            }
        }
        ballNumbers[0] = ScreenManager.textFont.stringWidth(playerNames[0]);
        ballNumbers[1] = ScreenManager.textFont.stringWidth(playerNames[1]);
    }

    /**
     * Sets both name slots to the replay label; when {@code recording} is set the
     * second slot is left blank.
     */
    public static void updateRecordLabel(boolean recording) {
        playerNames[0] = "\u5f55\u50cf";
        ballNumbers[0] = ScreenManager.textFont.stringWidth(playerNames[0]);
        if (recording) {
            playerNames[1] = "";
            ballNumbers[1] = 0;
        } else {
            playerNames[1] = "\u5f55\u50cf";
            ballNumbers[1] = ScreenManager.textFont.stringWidth(playerNames[0]);
        }
    }

    public static void updateScoreText() {
        for (int i = 0; i < PoolGame2.playerMode; ++i) {
            valueTexts[i] = String.valueOf(PoolGame2.scores[i]);
        }
        currentPlayerName = (PoolGame2.mode == 0)
                ? frameWins[0] + "(" + hudScale + ")" + frameWins[1]
                : "";
    }

    private static void paintLabels(Graphics g) {
        short textHeight = ScreenManager.textFont.getHeight();
        int barTop = boardHeight - MainMenuCanvas.barImage.getHeight(0);
        int showOpponent = ((PoolGame2.mode != 2 && PoolGame2.mode != 1) ? 1 : 0);
        int textY = barTop + (MainMenuCanvas.barImage.getHeight(0) - textHeight) / 2;
        int arrowY = barTop + (MainMenuCanvas.barImage.getHeight(0) - indicatorSprite.getHeight(0)) / 2;
        int left = PoolGame2.playerMode <= 2 ? 0 : PoolGame2.currentPlayer;
        int right = PoolGame2.playerMode <= 2 ? 1 : PoolGame2.otherPlayer();
        boolean arrowLeft = !(PoolGame2.playerMode <= 2 && PoolGame2.currentPlayer != 0);

        short nameWidth = ScreenManager.textFont.stringWidth(playerNames[left]);
        textParams.x = (short) (scaleX(64) - nameWidth);
        textParams.y = (short) textY;
        textParams.width = (short) nameWidth;
        textParams.height = textHeight;

        ScreenManager.textFont.drawString(g, playerNames[left], textParams.x, textParams.y, textParams);
        if (showOpponent != 0) {
            short opponentNameWidth = ScreenManager.textFont.stringWidth(playerNames[right]);
            textParams.x = (short) (screenHeight - scaleX(64));
            textParams.y = (short) textY;
            textParams.width = (short) opponentNameWidth;
            textParams.height = textHeight;

            ScreenManager.textFont.drawString(g, playerNames[right], textParams.x, textParams.y, textParams);
        }
        short scoreWidth = ScreenManager.textFont.stringWidth(valueTexts[left]);
        textParams.x = (short) (scaleX(89) - scoreWidth);
        textParams.y = (short) textY;
        textParams.width = (short) scoreWidth;
        textParams.height = textHeight;

        ScreenManager.textFont.drawString(g, valueTexts[left], textParams.x, textParams.y, textParams);
        if (showOpponent != 0) {
            short opponentScoreWidth = ScreenManager.textFont.stringWidth(valueTexts[right]);
            textParams.x = (short) (screenHeight - scaleX(89));
            textParams.y = (short) textY;
            textParams.width = (short) opponentScoreWidth;
            textParams.height = textHeight;

            ScreenManager.textFont.drawString(g, valueTexts[right], textParams.x, textParams.y, textParams);
        }
        // Survival mode has no center label.
        if (PoolGame2.mode != 2) {
            short centerWidth = ScreenManager.textFont.stringWidth(currentPlayerName);
            textParams.x = (short) (screenHeight / 2 - centerWidth / 2);
            textParams.y = (short) textY;
            textParams.width = (short) centerWidth;
            textParams.height = textHeight;

            ScreenManager.textFont.drawString(g, currentPlayerName, textParams.x, textParams.y, textParams);
        }
        // Turn arrow on the left or right side of the bar.
        if (arrowLeft) {
            textParams.x = (short) (0 + scaleX(1));
            textParams.y = (short) arrowY;
            textParams.width = indicatorSprite.getWidth(0);
            textParams.height = indicatorSprite.getHeight(0);

            indicatorSprite.draw(g, 0, textParams.x, textParams.y);
        } else {
            textParams.x = (short) (screenHeight - scaleX(1) - indicatorSprite.getWidth(1));
            textParams.y = (short) arrowY;
            textParams.width = indicatorSprite.getWidth(0);
            textParams.height = indicatorSprite.getHeight(0);

            indicatorSprite.draw(g, 1, textParams.x, textParams.y);
        }
    }

    private void paintFrame(Graphics g) {
        paintState(g);
        if (!hudHidden && gameState.phase != 0) {
            paintLabels(g);
        }
        ScreenManager.hudFont.reset();
        drawButtonBar(g);
    }

    private static void updateCameraTrack() {
        // Aim direction from the heading angle.
        normal[0] = -FixedMath.interpolateSine(heading << 8);
        normal[1] = FixedMath.interpolateSine((heading << 8) + 4194304);
        savedPoint0[0] = PoolGame2.positions[0][0];
        savedPoint0[1] = PoolGame2.positions[0][1];
        savedPoint1[0] = PoolGame2.oldPositions[0][0];
        savedPoint1[1] = PoolGame2.oldPositions[0][1];
        gameState.aimAt(normal);
        gameState.clearPositions();
        boolean flag;
        if (!(flag = ScreenBase.isKeyDown(15))) {
            autoSteer = true;
        }
        gameState.launch(normal, gravity, tiltX, mode2);

        int i = gameState.moveCue(0, flag);
        int opponentId = 0;
        aimPoint[0] = PoolGame2.positions[0][0];
        aimPoint[1] = PoolGame2.positions[0][1];

        if (!flag) {
            int freeResult;
            int result;
            int tier = PoolGame2.difficulty;
            if (PoolGame2.mode == 2 || MainMenuCanvas.gameMode == 2) {
                tier = 0;
            }
            int maxStep = PoolGame.coinTosses[tier];
            if (PoolGame2.canPlaceCue) {
                maxStep >>= 1;
            }
            do {
                freeResult = gameState.moveCue(opponentId, false);
            } while (freeResult == -3);
            ballY[0] = PoolGame2.positions[0][0] - aimPoint[0];
            ballY[1] = PoolGame2.positions[0][1] - aimPoint[1];
            if (VectorMath.length(ballY) > maxStep) {
                // Cut the path short at maxStep along its direction.
                VectorMath.normalize(ballY, ballY);
                ballY[0] = aimPoint[0] + (((ballY[0] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -ballY[0] * maxStep >> 16)
                        : (int) ((long) ballY[0] * maxStep >> 16));
                ballY[1] = aimPoint[1] + (((ballY[1] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -ballY[1] * maxStep >> 16)
                        : (int) ((long) ballY[1] * maxStep >> 16));
                TableBounds.clamp(ballY);
                anchorA[0] = ballY[0];
                anchorA[1] = ballY[1];
            } else {
                if (freeResult != -1 && i == -1) {
                    i = freeResult;
                }
                ballY[0] = PoolGame2.positions[0][0];
                ballY[1] = PoolGame2.positions[0][1];
                do {
                    result = gameState.moveCue(opponentId, true);
                } while (result == -3);
                anchorA[0] = PoolGame2.positions[0][0] - ballY[0];
                anchorA[1] = PoolGame2.positions[0][1] - ballY[1];
                if (VectorMath.length(anchorA) < maxStep / 2) {
                    anchorA[0] = PoolGame2.positions[0][0];
                    anchorA[1] = PoolGame2.positions[0][1];
                } else {
                    VectorMath.normalize(anchorA, anchorA);
                    anchorA[0] = ballY[0] + (((anchorA[0] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -anchorA[0] * maxStep >> 16)
                            : (int) ((long) anchorA[0] * maxStep >> 16));
                    anchorA[1] = ballY[1] + (((anchorA[1] ^ maxStep) & 0x8000000) != 0 ? -(int) ((long) -anchorA[1] * maxStep >> 16)
                            : (int) ((long) anchorA[1] * maxStep >> 16));
                    TableBounds.clamp(anchorA);
                }
            }
            if (i > 0) {
                anchor[0] = PoolGame2.positions[i][0];
                anchor[1] = PoolGame2.positions[i][1];
                int distance = FixedMath.sqrt((int) ((long) (savedPoint0[0] - anchor[0]) * (savedPoint0[0] - anchor[0]) >> 16)
                        + (int) ((long) (savedPoint0[1] - anchor[1]) * (savedPoint0[1] - anchor[1]) >> 16));
                // The farther the hit ball is from the cue ball, the shorter its preview.
                int limit = baseLimitTable[tier] - distance;
                if (limit < minLimitTable[tier]) {
                    limit = minLimitTable[tier];
                } else if (limit > maxLimitTable[tier]) {
                    limit = maxLimitTable[tier];
                }
                if (PoolGame2.canPlaceCue) {
                    limit >>= 1;
                }
                do {
                    result = gameState.moveCue(i, false);
                } while (result == -3);
                anchorEnd[0] = PoolGame2.positions[i][0] - anchor[0];
                anchorEnd[1] = PoolGame2.positions[i][1] - anchor[1];
                if (VectorMath.length(anchorEnd) > limit) {
                    VectorMath.normalize(anchorEnd, anchorEnd);
                    anchorEnd[0] = anchor[0] + (((anchorEnd[0] ^ limit) & 0x8000000) != 0 ? -(int) ((long) -anchorEnd[0] * limit >> 16)
                            : (int) ((long) anchorEnd[0] * limit >> 16));
                    anchorEnd[1] = anchor[1] + (((anchorEnd[1] ^ limit) & 0x8000000) != 0 ? -(int) ((long) -anchorEnd[1] * limit >> 16)
                            : (int) ((long) anchorEnd[1] * limit >> 16));
                    TableBounds.clamp(anchorEnd);
                    anchorB[0] = anchorEnd[0];
                    anchorB[1] = anchorEnd[1];
                } else {
                    anchorEnd[0] = PoolGame2.positions[i][0];
                    anchorEnd[1] = PoolGame2.positions[i][1];
                    do {
                        result = gameState.moveCue(i, true);
                    } while (result == -3);
                    anchorB[0] = PoolGame2.positions[i][0] - anchorEnd[0];
                    anchorB[1] = PoolGame2.positions[i][1] - anchorEnd[1];
                    if (VectorMath.length(anchorB) < limit / 2) {
                        anchorB[0] = PoolGame2.positions[i][0];
                        anchorB[1] = PoolGame2.positions[i][1];
                    } else {
                        VectorMath.normalize(anchorB, anchorB);
                        anchorB[0] = anchorEnd[0] + (((anchorB[0] ^ limit) & 0x8000000) != 0 ? -(int) ((long) -anchorB[0] * limit >> 16)
                                : (int) ((long) anchorB[0] * limit >> 16));
                        anchorB[1] = anchorEnd[1] + (((anchorB[1] ^ limit) & 0x8000000) != 0 ? -(int) ((long) -anchorB[1] * limit >> 16)
                                : (int) ((long) anchorB[1] * limit >> 16));
                        TableBounds.clamp(anchorB);
                    }
                }
                PoolGame2.positions[i][0] = anchor[0];
                PoolGame2.positions[i][1] = anchor[1];
            }
        } else {
            if (i > 0) {
                anchor[0] = PoolGame2.positions[i][0];
                anchor[1] = PoolGame2.positions[i][1];
                anchorEnd[0] = PoolGame2.positions[i][0];
                anchorEnd[1] = PoolGame2.positions[i][1];
                anchorB[0] = PoolGame2.positions[i][0];
                anchorB[1] = PoolGame2.positions[i][1];
            }
            ballY[0] = aimPoint[0];
            ballY[1] = aimPoint[1];
            anchorA[0] = aimPoint[0];
            anchorA[1] = aimPoint[1];
        }

        // Put the cue ball back where it was before the preview.
        gameState.restoreSnapshot();
        PoolGame2.positions[0][0] = savedPoint0[0];
        PoolGame2.positions[0][1] = savedPoint0[1];
        PoolGame2.oldPositions[0][0] = savedPoint1[0];
        PoolGame2.oldPositions[0][1] = savedPoint1[1];
        hitBallIndex = i;
    }

    static private int getPrimaryColor(int colorId) {
        switch (colorId) {
            case 0: return 14939352;
            case 1: return 16772669;
            case 2: return 4325185;
            case 3: return 8272128;
            case 4: return 17630;
            case 5: return 16751268;
            case 6: return 789516;
            default: return 14811136;
        }
    }

    static private int getSecondaryColor(int colorId) {
        switch (colorId) {
            case 0: return 9881722;
            case 1: return 8364077;
            case 2: return 2978575;
            case 3: return 6576655;
            case 4: return 1399423;
            case 5: return 8360252;
            case 6: return 3232534;
            default: return 8346122;
        }
    }

}
