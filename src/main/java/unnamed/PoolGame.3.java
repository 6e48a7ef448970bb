package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

public final class PoolGame extends ScreenBase implements SelectionListener {
    public static PoolGame2 gameState;
    public static boolean cameraLocked = false;
    public static boolean aimLocked = false;
    public static int mode = 0;
    public static boolean shopMode = false;
    public static int[] cache = null;
    public static int[] coinTosses = new int[2];
    public static int frameCount = 1;
    public static int heading = 64;
    public static int tiltX = 0;
    public static int tiltY = 0;
    public static int gravity = 32768;
    public static int scrollX = 0;
    public static ImageBank ballFile;
    public static boolean demoMode = false;
    public static Font2 font;
    public static int[][] ballRanks;
    public static int[][] ballOrder;
    public static String emptyText;
    public static ClipView menuBody;
    public static ClipView menuTail;
    public static Menu2 activeMenu;
    public static Menu2 aimGuide;
    public static Menu2 aimSprite;
    public static Menu2 bannerImage;
    public static ClipView menuHead;
    public static boolean cueLocked;
    public static ClipView ballLabel;
    public static Menu2 pauseMenu;
    public static Menu2 resultMenu;
    public static Menu2 optionsMenu;
    public static Menu2 confirmMenu;
    public static Menu2 helpMenu;
    public static Menu2 quitMenu;
    private int blinkTimer = 0;
    private int blinkPeriod = 500;
    private static boolean blinkOn;
    public static int sizeIndex;
    public static int aimMode;
    public static int screenRotation;
    public static int cursorMode;
    public static int activeIndex;
    public static int targetBall;
    public static int screenWidth;
    public static int screenHeight;
    public static int menuLayer;
    public static boolean confirmPending;
    public static byte[] dataBytes; // game state saved before the shot
    public static int lastScore;
    public static final int[] ballSizes;
    private static int idleTimeout;
    private int lastSelection = 0;
    private static boolean forceRefresh;
    public static int fadeCounter;
    private static int[] accelVector;
    private static int[] ballVector;
    private static int[] contactVector;
    public static int aimX;
    public static int scrollRange;
    public static int bankCount;
    public static int aimOffset;
    private static int[] clampedPos;
    private static int[] ballPos;
    public static boolean accelerating;
    public static boolean bottomHighlight;
    private static int hitBallIndex;
    public static boolean autoSteer;
    public static int[] normal;
    private static int[] projection;
    private static int[][] projectedPoints;
    public static boolean needsRedraw;

    // Scrolls the view step by step toward the projected position.
    private static void updateCamera(int[] pos) {
        projection[0] = pos[0];
        projection[1] = pos[1];
        projection[2] = Config.ballZ;
        FixedMath2.setViewport(0, 0, screenWidth, screenHeight);
        FixedMath2.project(projectedPoints[0], projection);
        int sy = (projectedPoints[0][1] < 0) ? -(-projectedPoints[0][1] >> 16) : projectedPoints[0][1] >> 16;
        int scy = sy - bankCount / 2;
        int maxScy = scrollRange;
        scy = -4 * maxScy * scy / bankCount;
        if (scy < -maxScy) {
            scy = -maxScy;
        } else if (scy > maxScy) {
            scy = maxScy;
        }
        scy -= (screenHeight - bankCount) / 2;
        if (scy != aimX) {
            int diff = aimX - scy;
            if (diff < 0) {
                diff = -diff;
            }
            diff *= 3;
            if (75 > diff) {
                diff = 75;
            }
            int fixedDiff = (diff < 0) ? -(-diff << 16) : (diff << 16);
            int speed = Application.frameSpeed;
            int signBits = (fixedDiff ^ speed) & 0x8000000;
            int v;
            if (signBits != 0) {
                v = -(int)((long)(-fixedDiff) * (long)speed >> 16);
            } else {
                v = (int)((long)fixedDiff * (long)speed >> 16);
            }
            if (v < 0) {
                v = -((-v) >> 16);
            } else {
                v = v >> 16;
            }
            for (; v > 0; --v) {
                int newX;
                if (scy < aimX) {
                    newX = aimX - 1;
                } else if (scy > aimX) {
                    newX = aimX + 1;
                } else {
                    continue;
                }
                aimX = newX;
            }
        }
        FixedMath2.setViewport(0, aimX, screenWidth, screenHeight);
        needsRedraw = true;
    }

    private void followTarget() {
        if (aimMode != 0) {
            return;
        }
        try {
            if (gameState.state == 9 || gameState.state == 10) {
                updateCamera(PoolGame2.positions[activeIndex]);
            } else if (gameState.state == 13) {
                updateCamera(PoolGame2.positions[PoolGame2.firstHit]);
            } else if (gameState.state == 14) {
                updateCamera(Config.pocketPositions[PoolGame2.secondHit]);
            } else if (gameState.state < 5) {
                if (autoSteer) {
                    computeAim(clampedPos, ballPos);
                    if (hitBallIndex > 0) {
                        if (clampedPos[1] < PoolGame2.positions[hitBallIndex][1] - Config.cameraMargin) {
                            clampedPos[1] = PoolGame2.positions[hitBallIndex][1] - Config.cameraMargin;
                        } else if (clampedPos[1] > PoolGame2.positions[hitBallIndex][1] + Config.cameraMargin) {
                            clampedPos[1] = PoolGame2.positions[hitBallIndex][1] + Config.cameraMargin;
                        }
                    }
                    updateCamera(clampedPos);
                }
            } else if (gameState.state != 8) {
                int idx = gameState.currentBall();
                updateCamera(PoolGame2.positions[idx]);
            }
        } catch (Exception e2) {
            aimX = 0;
            needsRedraw = true;
            e2.printStackTrace();
        }
    }

    private static boolean isRoundOver() {
        int half = frameCount / 2 + 1;
        if (coinTosses[0] < half && coinTosses[1] < half) {
            return coinTosses[0] + coinTosses[1] == frameCount;
        }
        return true;
    }

    public final void update() {
        if (Application.pausePending) {
            return;
        }
        handleInput();
        handleHeldKeys();
        accelerating = ScreenBase.isKeyDown(1);
        bottomHighlight = ScreenBase.isKeyDown(8);
        if (fadeCounter > 0) {
            Application.frameDelta = 0;
            Application.frameSpeed = 0;
            fadeCounter--;
        }
        updateAnimation();
        if (cueLocked) {
            return;
        }
        blinkTimer += Application.frameDelta;
        if (blinkTimer > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTimer -= blinkPeriod;
        }
        idleTimeout -= Application.frameDelta;
        int g = gameState.state;
        if ((g == 2 || g == 3 || g == 4)) {
            int r = PoolGame2.randomRange(0, 5000);
            if (r < 5 && MusicPlayer.currentIndex != 6) {
                PoolGame2.randomRange(0, 70);
                MusicPlayer.playTrack(1, 6, false);
            }
        }
        int speed = Application.frameSpeed;
        if (menuLayer == 0) {
            switch (gameState.state) {
                case 1:
                    PoolGame2.updateSoundFlag();
                    if (PoolGame2.shouldPlay && !PoolGame2.paused) {
                        if (gameState.stateTime > 131072 || MusicPlayer.currentIndex == -1) {
                            if (PoolGame2.cueVisible) {
                                gameState.nextTurn();
                            } else {
                                PoolGame2.showResult(PoolGame2.currentPlayer);
                            }
                        }
                        break;
                    }
                    if (ScreenBase.isKeyHeld(16) && !confirmPending) {
                        requestState(PoolGame2.justStarted ? 0xa : 2);
                    }
                    break;
                case 2:
                    if (ScreenBase.isKeyDown(2)) {
                        heading += ((speed ^ ballSizes[sizeIndex]) & 0x8000000) != 0 ? -(int)((long)(-speed) * (long)ballSizes[sizeIndex] >> 16) : (int)((long)speed * (long)ballSizes[sizeIndex] >> 16);
                        autoSteer = false;
                    }
                    if (ScreenBase.isKeyDown(4)) {
                        heading -= ((speed ^ ballSizes[sizeIndex]) & 0x8000000) != 0 ? -(int)((long)(-speed) * (long)ballSizes[sizeIndex] >> 16) : (int)((long)speed * (long)ballSizes[sizeIndex] >> 16);
                        autoSteer = false;
                    }
                    while (heading < 0) {
                        heading += 0x10001;
                    }
                    while (heading > 0x10000) {
                        heading -= 0x10001;
                    }
                    if (ScreenBase.isKeyHeld(16)) {
                        requestState(3);
                    }
                    break;
                case 3:
                    if (ScreenBase.isKeyDown(2)) {
                        tiltX -= ((speed ^ 0x10000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 65536L >> 16) : (int)((long)speed * 65536L >> 16);
                    }
                    if (ScreenBase.isKeyDown(4)) {
                        tiltX += ((speed ^ 0x10000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 65536L >> 16) : (int)((long)speed * 65536L >> 16);
                    }
                    if (ScreenBase.isKeyDown(1)) {
                        tiltY += ((speed ^ 0x10000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 65536L >> 16) : (int)((long)speed * 65536L >> 16);
                    }
                    if (ScreenBase.isKeyDown(8)) {
                        tiltY -= ((speed ^ 0x10000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 65536L >> 16) : (int)((long)speed * 65536L >> 16);
                    }
                    if (tiltX < -65536) {
                        tiltX = -65536;
                    } else if (tiltX > 65536) {
                        tiltX = 65536;
                    }
                    {
                        int minVal = PoolGame2.canPlaceCue ? 0 : -65536;
                        if (tiltY < minVal) {
                            tiltY = PoolGame2.canPlaceCue ? 0 : -65536;
                        } else if (tiltY > 65536) {
                            tiltY = 65536;
                        }
                    }
                    {
                        // Keep the spin point inside the diamond |x| + |y| <= 1
                        int xMag = tiltX < 0 ? -tiltX : tiltX;
                        int yMag = tiltY < 0 ? -tiltY : tiltY;
                        int knob = xMag + yMag;
                        if (knob > 65536) {
                            if (xMag > yMag) {
                                int sign = tiltY > 0 ? 1 : (tiltY < 0 ? -1 : 0);
                                tiltY = sign * (65536 - xMag);
                            } else {
                                int sign = tiltX > 0 ? 1 : (tiltX < 0 ? -1 : 0);
                                tiltX = sign * (65536 - yMag);
                            }
                        }
                    }
                    if (ScreenBase.isKeyHeld(16)) {
                        requestState(4);
                    }
                    break;
                case 4:
                    if (ScreenBase.isKeyHeld(16)) {
                        normal[0] = -FixedMath.interpolateSine(heading << 8);
                        normal[1] = FixedMath.interpolateSine((heading << 8) + 0x400000);
                        gravity = fixedDivide(gravity, 28);
                        tiltX = fixedDivide(tiltX, 3);
                        tiltY = fixedDivide(tiltY, 3);
                        if (!PoolGame2.isWaiting()) {
                            PoolGame2.justStarted = false;
                            dataBytes = gameState.saveState();
                            lastScore = PoolGame2.scores[0];
                        }
                        gameState.shoot(normal, gravity, tiltX, tiltY);
                        if (PoolGame2.isWaiting()) {
                            PoolGame2.firstHit = targetBall != -1 ? targetBall : 0;
                            PoolGame2.secondHit = Config.nearestPocket(PoolGame2.positions[PoolGame2.firstHit]);
                            aimMode = 0;
                        } else {
                            PoolGame2.secondHit = PoolGame2.firstHit = -1;
                            requestState(5);
                        }
                        break;
                    }
                    if (ScreenBase.isKeyDown(1)) {
                        gravity += ((speed ^ 0x8000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 32768L >> 16) : (int)((long)speed * 32768L >> 16);
                    }
                    if (ScreenBase.isKeyDown(8)) {
                        gravity -= ((speed ^ 0x8000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 32768L >> 16) : (int)((long)speed * 32768L >> 16);
                    }
                    if (gravity < 0) {
                        gravity = 0;
                    } else if (gravity > 65536) {
                        gravity = 65536;
                    }
                    break;
                case 5:
                case 7:
                    if (idleTimeout >= 0 && !forceRefresh) {
                        break;
                    }
                    {
                        int moving = FixedMath.bitCount(PoolGame2.movingMask);
                        if (moving >= 5) {
                            aimMode = 5;
                            idleTimeout = 4000;
                            break;
                        }
                        int newSlot = gameState.currentBall();
                        if (newSlot != lastSelection) {
                            lastSelection = newSlot;
                        }
                        boolean advanced = isOnTable(newSlot);
                        if (forceRefresh || !advanced) {
                            forceRefresh = false;
                            aimMode = chooseShot(newSlot);
                            idleTimeout = 1000;
                        }
                    }
                    break;
                case 6:
                    if (ScreenBase.isKeyHeld(0x8010)) {
                        if (MainMenuCanvas.gameMode == 3) {
                            handleGameStart();
                        } else if (PoolGame2.paused) {
                            requestState(0xc);
                        } else {
                            switch (PoolGame2.mode) {
                                case 0:
                                case 2:
                                    clearText();
                                    requestState(PoolGame2.bounce ? 0x12 : 1);
                                    break;
                                case 1: {
                                    clearText();
                                    PoolGame2.scoreThisShot = 0;
                                    PoolGame2.scores[0] = 0;
                                    int state = 1;
                                    if (PoolGame2.activeMask == 1) {
                                        PoolGame2.setPlayers(1);
                                        PoolGame2.tableSizeFromSetting();
                                        gameState.resetTable();
                                        PoolGame2.justStarted = true;
                                        activeIndex = 0;
                                        state = 0xa;
                                    }
                                    requestState(state);
                                    updateScoreText();
                                    break;
                                }
                                case 3:
                                case 4: {
                                    int oldmode = mode;
                                    gameState.loadState(dataBytes);
                                    mode = oldmode;
                                    requestState(1);
                                    break;
                                }
                                default:
                                    requestState(1);
                                    break;
                            }
                        }
                    }
                    if (PoolGame2.mode == 0 && menuLayer == 0 && (gameState.stateTime > 163840 || MusicPlayer.currentIndex == -1) && PoolGame2.shouldPlay && !PoolGame2.shotFinished && !PoolGame2.paused && MainMenuCanvas.gameMode != 3) {
                        gameState.nextTurn();
                    }
                    break;
                case 8:
                    if (aimMode != 0) {
                        break;
                    }
                    if (ScreenBase.isKeyDown(2)) {
                        aimX += 8;
                        needsRedraw = true;
                    }
                    if (ScreenBase.isKeyDown(4)) {
                        aimX -= 8;
                        needsRedraw = true;
                    }
                    {
                        int maxShared = scrollRange;
                        int off = aimOffset;
                        if (aimX < - (maxShared + off)) {
                            aimX = -(maxShared + off);
                        } else if (aimX > (maxShared - off)) {
                            aimX = maxShared - off;
                        }
                    }
                    FixedMath2.setViewport(0, aimX, screenWidth, screenHeight);
                    break;
                case 9:
                    if (ScreenBase.isKeyHeld(16)) {
                        requestState(0xa);
                    }
                    break;
                case 10:
                    PoolGame2.activeMask |= 1 << activeIndex;
                    PoolGame2.positions[activeIndex][2] = Config.ballZ;
                    {
                        int dx = 0;
                        int dy = 0;
                        if (ScreenBase.isKeyDown(2)) {
                            dx += ((speed ^ 0xa0000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 655360L >> 16) : (int)((long)speed * 655360L >> 16);
                            needsRedraw = true;
                        }
                        if (ScreenBase.isKeyDown(4)) {
                            dx -= ((speed ^ 0xa0000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 655360L >> 16) : (int)((long)speed * 655360L >> 16);
                            needsRedraw = true;
                        }
                        if (ScreenBase.isKeyDown(1)) {
                            dy += ((speed ^ 0xa0000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 655360L >> 16) : (int)((long)speed * 655360L >> 16);
                            needsRedraw = true;
                        }
                        if (ScreenBase.isKeyDown(8)) {
                            dy -= ((speed ^ 0xa0000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 655360L >> 16) : (int)((long)speed * 655360L >> 16);
                            needsRedraw = true;
                        }
                        PoolGame2.positions[activeIndex][0] = PoolGame2.positions[activeIndex][0] + (((accelVector[0] ^ dy) & 0x8000000) != 0 ? -(int)((long)(-accelVector[0]) * (long)dy >> 16) : (int)((long)accelVector[0] * (long)dy >> 16));
                        PoolGame2.positions[activeIndex][1] = PoolGame2.positions[activeIndex][1] + (((accelVector[1] ^ dy) & 0x8000000) != 0 ? -(int)((long)(-accelVector[1]) * (long)dy >> 16) : (int)((long)accelVector[1] * (long)dy >> 16));
                        PoolGame2.positions[activeIndex][0] = PoolGame2.positions[activeIndex][0] + (((ballVector[0] ^ dx) & 0x8000000) != 0 ? -(int)((long)(-ballVector[0]) * (long)dx >> 16) : (int)((long)ballVector[0] * (long)dx >> 16));
                        PoolGame2.positions[activeIndex][1] = PoolGame2.positions[activeIndex][1] + (((ballVector[1] ^ dx) & 0x8000000) != 0 ? -(int)((long)(-ballVector[1]) * (long)dx >> 16) : (int)((long)ballVector[1] * (long)dx >> 16));
                        if (PoolGame2.mode == 1 || !PoolGame2.isSoundOn()) {
                            if (PoolGame2.mode != 1 && (gameState.isBreakPending() || !PoolGame2.isGameOver())) {
                                PoolGame2.positions[activeIndex][1] = PoolGame2.positions[activeIndex][1] < -Config.halfLength ? -Config.halfLength : (PoolGame2.positions[activeIndex][1] > -Config.baulkLine ? -Config.baulkLine : PoolGame2.positions[activeIndex][1]);
                                PoolGame2.positions[activeIndex][0] = PoolGame2.positions[activeIndex][0] < -Config.halfWidth ? -Config.halfWidth : (PoolGame2.positions[activeIndex][0] > Config.halfWidth ? Config.halfWidth : PoolGame2.positions[activeIndex][0]);
                            } else {
                                PoolGame2.positions[activeIndex][0] = PoolGame2.positions[activeIndex][0] < -Config.halfWidth ? -Config.halfWidth : (PoolGame2.positions[activeIndex][0] > Config.halfWidth ? Config.halfWidth : PoolGame2.positions[activeIndex][0]);
                                PoolGame2.positions[activeIndex][1] = PoolGame2.positions[activeIndex][1] < -Config.halfLength ? -Config.halfLength : (PoolGame2.positions[activeIndex][1] > Config.halfLength ? Config.halfLength : PoolGame2.positions[activeIndex][1]);
                            }
                        } else {
                            // Keep the ball inside the half circle behind the baulk line
                            PoolGame2.positions[activeIndex][0] = PoolGame2.positions[activeIndex][0] < -Config.dRadius ? -Config.dRadius : (PoolGame2.positions[activeIndex][0] > Config.dRadius ? Config.dRadius : PoolGame2.positions[activeIndex][0]);
                            PoolGame2.positions[activeIndex][1] = PoolGame2.positions[activeIndex][1] < -Config.baulkLine - Config.dRadius ? -Config.baulkLine - Config.dRadius : (PoolGame2.positions[activeIndex][1] > -Config.baulkLine ? -Config.baulkLine : PoolGame2.positions[activeIndex][1]);
                            contactVector[0] = PoolGame2.positions[activeIndex][0] - Config.dCenter[0];
                            contactVector[1] = PoolGame2.positions[activeIndex][1] - Config.dCenter[1];
                            int mag = VectorMath.normalize(contactVector, contactVector);
                            if (mag > Config.dRadius) {
                                PoolGame2.positions[activeIndex][0] = Config.dCenter[0] + (((contactVector[0] ^ Config.dRadius) & 0x8000000) != 0 ? -(int)((long)(-contactVector[0]) * (long)Config.dRadius >> 16) : (int)((long)contactVector[0] * (long)Config.dRadius >> 16));
                                PoolGame2.positions[activeIndex][1] = Config.dCenter[1] + (((contactVector[1] ^ Config.dRadius) & 0x8000000) != 0 ? -(int)((long)(-contactVector[1]) * (long)Config.dRadius >> 16) : (int)((long)contactVector[1] * (long)Config.dRadius >> 16));
                            }
                        }
                        PoolGame2.separateFromBall(PoolGame2.positions[activeIndex], activeIndex);
                        if (ScreenBase.isKeyHeld(16)) {
                            requestState(2);
                        }
                    }
                    break;
                case 11:
                    if (ScreenBase.isKeyHeld(16)) {
                        requestState(1);
                    }
                    break;
                case 12:
                    if (ScreenBase.isKeyHeld(0x8010) && gameState.stateTime > 65536) {
                        if (MainMenuCanvas.gameMode == 1) {
                            boolean roundOver = isRoundOver();
                            if (!roundOver) {
                                GameApp.saveSlot();
                                requestState(0);
                                break;
                            }
                            handleGameStart();
                        } else if (MainMenuCanvas.gameMode == 0) {
                            int half = frameCount / 2 + 1;
                            if (coinTosses[0] < half && coinTosses[1] < half) {
                                resetGame();
                            } else {
                                handleGameStart();
                            }
                        } else {
                            handleGameStart();
                        }
                    }
                    break;
                case 16:
                    if (ScreenBase.isKeyHeld(16) && gameState.stateTime > 65536) {
                        handleGameStart();
                    }
                    break;
                case 18:
                    if (ScreenBase.isKeyHeld(16)) {
                        clearText();
                        PoolGame2.bounce = false;
                        requestState(1);
                    }
                    break;
                case 19:
                    if (ScreenBase.isKeyHeld(16) && gameState.stateTime > 13107) {
                        initLabels();
                        requestState(1);
                    }
                    break;
                case 20:
                    if (ScreenBase.isKeyHeld(16) && gameState.stateTime > 65536) {
                        requestState(1);
                    }
                    break;
                default:
                    break;
            }
        }
        if (menuLayer == 0) {
            gameState.updatePhysics();
        }
        if ((menuLayer == 0 || menuLayer == 1) && !autoSteer && !PoolGame2.shouldPlay && gameState.state >= 2 && gameState.state <= 4) {
            updateAimGuide();
        }
    }

    private static void chooseMode() {
        int menu, cursor;
        if ((MainMenuCanvas.gameMode == 1 || MainMenuCanvas.gameMode == 2) && MainMenuCanvas.gameMode != 3) {
            menu = 9;
            cursor = 1;
        } else {
            menu = 5;
            cursor = 0;
        }
        aimMode = menu;
        cursorMode = cursor;
    }

}
