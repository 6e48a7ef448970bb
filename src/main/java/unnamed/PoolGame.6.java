package unnamed;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class PoolGame extends ScreenBase implements SelectionListener {
    public static PoolGame2 gameState;
    public static boolean finished = false;
    public static boolean confirmPending = false;
    public static int cooldown = 0;
    public static boolean isFramePaused = false;
    public static int[] coinTosses = null;
    public static int[] cache = new int[2];
    public static int turnCounter = 0;
    public static int animAngle = 0;
    public static int attemptCount = 0;
    public static ImageBank fontHolder;
    public static ImageBank ballFile;
    public static boolean humanTurn = false;
    private static AnimatedImage[] ballImages = new AnimatedImage[8];
    public static Font2 font;
    public static ClipView foulLabel;
    public static ClipView breakLabel;
    public static ClipView menuHead;
    public static ClipView menuTail;
    public static ClipView ballLabel;
    public static Menu2 aimGuide;
    public static ClipView itemLabel;
    public static ClipView focusItem;
    public static boolean fadingOut;
    public static boolean fadeDone;
    public static Menu2 aimSprite;
    public static ClipView buttonUp;
    public static ClipView arrowUp;
    public static ClipView arrowDown;
    public static ClipView hintLabel;
    public static ClipView helpButton;
    public static LayoutContainer dialog;
    public static LayoutContainer bottomPanel;
    public static Menu2 replayMenu;
    public static Menu2 replayMenuSecond;
    private static boolean blinkOn;
    public static int ballsLeft;
    public static int clearanceDelay;
    public static boolean cueLocked;
    public static int replayIndex;
    public static int cursorMode;
    public static int activeIndex;
    public static int ballCount2;
    public static int savedAimMode;
    public static int screenHeight;
    public static int boardHeight;
    public static Rect boardRect;
    public static int aimMode;
    public static int ballCount;
    public static int tiltX;
    public static int animStep;
    public static boolean aimLocked;
    private static boolean introShown;
    public static byte[] dataBytes;
    public static int lastScore;
    private int arrowSize = scale(10);
    private static String foulText;
    private static String resultText;
    private static int powerPhase;
    private int promptY;
    private static int nextBallWidth;
    private static int powerTimer;
    private static int powerLevel;
    private static int lastShotBall;
    public static String[] mPlayerNamesShort;
    private static int hitBallIndex;
    public static LayoutContainer headerPanel;
    
    private static String buildFoulMessage() {
    	foulText = "That's a foul mate.\n";
    	
    	switch (PoolGame2.foulType)
    	{
    		case 1:
    			foulText = "You didn't hit any ball. Careful with your aiming and power.";
    			break;
    		case 2:
    			foulText += "You sunk the white, careful with the cueball control.";
    			break;			
    		case 3:
    			foulText += "You potted an illegal ball. Try not to lose control of the cue ball.";
    			break;
    		case 4:
    			foulText += "You hit an illegal ball. Keep an eye on the next ball indicator in the top right corner.";
    			break;	
    	}
    	
    	return foulText;
    }

    private static String buildScoreText() {
    	resultText = "";
    	
    	switch (PoolGame2.shotResult) {
    		case -3:
    		case -2:
    		case -1:
    		case 0:
    			if (PoolGame2.scoreThisShot == 0) {
    				resultText = mPlayerNamesShort[PoolGame2.currentPlayer] + ": \u6ca1\u6709\u5f97\u5206";
    			} else {
    				resultText = mPlayerNamesShort[PoolGame2.currentPlayer] + ": " + PoolGame2.scoreThisShot + "\u5206";
    			}
				break;				
    		case -5:
    			resultText += "\u6e38\u620f\u7ed3\u675f";		
    			break;
    	}
    	
    	return resultText;
    }

    private static String buildBreakText() {
    	resultText = "";
    	
    	switch (PoolGame2.shotResult) {
    		case -3:
    		case -2:
    		case -1:
    		case 0:		
    		case -5:
    			
    			resultText = PoolGame2.scoreThisShot < 20 ? "Not bad mate, but you've still got a long way to go!" :
    						 PoolGame2.scoreThisShot < 40 ? "That's a decent break mate, you're almost ready for some competition." :
    						 PoolGame2.scoreThisShot < 80 ? "That's some excellent break-building there!" :
    						 PoolGame2.scoreThisShot < 100 ? "Wow, you're almost making centuries! Keep up the good work!" :
    						 PoolGame2.scoreThisShot >= 100 && PoolGame2.scoreThisShot < 140 ? "You made a century! You could be world champion material." :
    						 PoolGame2.scoreThisShot < 147 ? "Amazing clearance! So close to a maximum too!" :
    						 "147!!! You got a maximum. Stop wasting your time practicing!";
    						 
    			resultText += "\nBREAK: " + PoolGame2.scoreThisShot;
    			
    			break;	    	
    	}
    	
    	return resultText;
    }

    // Draws the "press 5 or center key" prompt when it is visible in the current blink phase.
    private void paintContinuePrompt(Graphics graphics, boolean visible) {
        Font2 promptFont = ScreenManager.promptFont;
        if (!fadingOut && visible) {
            if (PoolGame2.mode == 1 && gameState.state == 0) {
                drawCenteredText(graphics, promptFont, "\u63095\u6216\u4e2d\u95f4\u952e", ScreenLayout.bottomEdge - promptFont.getHeight());
            } else {
                drawCenteredText(graphics, promptFont, "\u63095\u6216\u4e2d\u95f4\u952e", promptY);
            }
        }
    }

    private void paintStateOverlay(Graphics graphics) {
        int topY = ScreenManager.promptFont.getHeight() * 5;
        short lineHeight = ScreenManager.messageFont.getHeight();
        promptY = boardHeight - GameHud.softkeyBar.getFrameHeight(0) * 2 - lineHeight;
        int statusY = promptY - lineHeight * 2;
        if (gameState.hasTarget()) {
            switch (gameState.state) {
                case 2:
                case 3:
                case 4:
                    highlightBall(graphics, PoolGame2.targetBall);
                    break;
                default:
                    break;
            }
        }
        if (PoolGame2.highlightedBall >= 0) {
            switch (gameState.state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    highlightBall(graphics, PoolGame2.highlightedBall);
                    break;
                default:
                    break;
            }
        }
        switch (gameState.state) {
            case 0:
                if ((PoolGame2.mode == 0 || PoolGame2.mode == 1 || PoolGame2.mode == 2) && GameHud.helpMode != 0) {
                    paintScoreBar(graphics);
                    bottomPanel.bounds.y = (short) (headerPanel.bounds.y + headerPanel.bounds.height);
                    bottomPanel.bounds.height = (short) (promptY - bottomPanel.bounds.y);
                    if (introShown) {
                        bottomPanel.paint(graphics);
                    }
                }
                paintContinuePrompt(graphics, blinkOn);
                break;
            case 1:
                {
                    if (!PoolGame2.shouldPlay && PoolGame2.mode == 2 && PoolGame2.foulType != 0) {
                        drawCenteredText(graphics, ScreenManager.messageFont, "FOUL -5 SECONDS", boardHeight - lineHeight * 5);
                    }
                    int iconX = screenHeight - Sprites.playerIcons.getFrameWidth(0) >> 1;
                    int iconY = (boardHeight - Sprites.playerIcons.getFrameHeight(0) >> 1) - lineHeight;
                    if (PoolGame2.playerCount == 1 && PoolGame2.currentPlayer == 0) {
                        SpriteRenderer.drawFrame(graphics, Sprites.playerIcons, PoolGame2.currentPlayer, iconX, iconY, null);
                    }
                    drawCenteredText(graphics, ScreenManager.promptFont, mPlayerNamesShort[PoolGame2.currentPlayer], iconY + Sprites.playerIcons.getFrameHeight(0) + 4);
                    if (PoolGame2.placingCueBall) {
                        drawCenteredText(graphics, ScreenManager.promptFont, "\u653e\u7f6e\u6bcd\u7403", statusY + 12);
                    } else if (PoolGame2.ballInHand) {
                        drawCenteredText(graphics, ScreenManager.promptFont, "\u81ea\u7531\u7403", statusY + 12);
                    } else if (PoolGame2.snookered) {
                        drawCenteredText(graphics, ScreenManager.promptFont, "\u88ab\u505a\u65af\u8bfa\u514b", statusY + 12);
                    }
                    if (tiltX <= 8192 && ballCount != 0 && ballCount != 2) {
                        break;
                    }
                    if (PoolGame2.shouldPlay) {
                        drawCenteredText(graphics, ScreenManager.messageFont, "\u601d\u8003\u4e2d...", promptY);
                        break;
                    }
                    if (ballCount == 0) {
                        paintContinuePrompt(graphics, blinkOn);
                    }
                    break;
                }
            case 2:
                paintAimState(graphics);
                break;
            case 3:
                paintShotState(graphics);
                break;
            case 4:
                paintShotState(graphics);
                paintSpinSelector(graphics);
                break;
            case 5:
                PoolGame2.updateBonus();
                if (PoolGame2.bonusTimer > 0) {
                    int bonusY = boardHeight / 2 - lineHeight / 2;
                    drawCenteredText(graphics, font, "TIME BONUS", bonusY);
                    drawCenteredText(graphics, font, "+" + PoolGame2.timeBonuses[PoolGame2.bonusIndex] + " SECONDS", bonusY + lineHeight);
                }
                break;
            case 6:
                if (GameHud.helpMode == 3) {
                    if (ballCount == 0) {
                        paintContinuePrompt(graphics, blinkOn);
                    }
                    break;
                }
                paintScoreBar(graphics);
                if (PoolGame2.mode == 0) {
                    if (ballCount == 0 && gameState.stateTimer > 81920) {
                        if (PoolGame2.mode != 0 || !PoolGame2.shouldPlay || PoolGame2.shotInProgress || PoolGame2.frameEnded || GameHud.helpMode == 3) {
                            paintContinuePrompt(graphics, blinkOn);
                            break;
                        }
                        drawCenteredText(graphics, ScreenManager.messageFont, "\u601d\u8003\u4e2d...", promptY);
                    }
                    break;
                }
                paintContinuePrompt(graphics, blinkOn);
                break;
            case 8:
                {
                    // Arrows blink between yellow and a darker yellow.
                    int arrowColor = blinkOn ? 16776960 : 12566272;
                    if (cursorMode == 0) {
                        int arrowY = lerp(animStep, boardHeight, boardHeight - GameHud.softkeyBar.getFrameHeight(0) - arrowSize);
                        fillTriangle(graphics, screenHeight / 2 - arrowSize / 2, arrowY, screenHeight / 2 + arrowSize / 2, arrowY, screenHeight / 2, arrowY + arrowSize, arrowColor);
                    }
                    if (cursorMode == 1 || cursorMode == 2) {
                        int arrowY = lerp(animStep, -arrowSize, 0);
                        fillTriangle(graphics, screenHeight / 2 - arrowSize / 2, arrowY + arrowSize, screenHeight / 2 + arrowSize / 2, arrowY + arrowSize, screenHeight / 2, arrowY, arrowColor);
                    }
                    if (cursorMode != 1 && cursorMode != 2) {
                        break;
                    }
                    int leftX = lerp(animStep, -arrowSize, 0);
                    int rightX = lerp(animStep, screenHeight + arrowSize, screenHeight);
                    fillTriangle(graphics, leftX + arrowSize, boardHeight / 2 - arrowSize / 2, leftX + arrowSize, boardHeight / 2 + arrowSize / 2, leftX, boardHeight / 2, arrowColor);
                    fillTriangle(graphics, rightX - arrowSize, boardHeight / 2 - arrowSize / 2, rightX - arrowSize, boardHeight / 2 + arrowSize / 2, rightX, boardHeight / 2, arrowColor);
                    break;
                }
            case 9:
                drawRing(graphics, PoolGame2.ballPositions[activeIndex][0], PoolGame2.ballPositions[activeIndex][1], Table.ballRadius, Table.ballRadius * 2, 14939352);
                break;
            case 10:
                drawRing(graphics, PoolGame2.ballPositions[activeIndex][0], PoolGame2.ballPositions[activeIndex][1], Table.ballRadius, Table.ballRadius * 3 / 2, 14939352);
                break;
            case 12:
                if (gameState.stateTimer > 32768) {
                    if (!fadingOut) {
                        dialog.paint(graphics);
                    }
                    if (gameState.stateTimer > 65536) {
                        paintContinuePrompt(graphics, blinkOn);
                    }
                }
                break;
            case 13:
                {
                    powerPhase += Application.s;
                    if (powerPhase > 65536) {
                        powerPhase = 0;
                    }
                    // Pulsing ring: radius grows from one to two ball radii (16.16 fixed point).
                    int phase = (int) (((long) powerPhase << 16) / 65536L);
                    int ringRadius = Table.ballRadius + (((Table.ballRadius ^ phase) & 0x8000000) != 0 ? -(int) ((long) -Table.ballRadius * phase >> 16)
                            : (int) ((long) Table.ballRadius * phase >> 16));
                    if (PoolGame2.pulseBall != -1) {
                        drawRing(graphics, PoolGame2.ballPositions[PoolGame2.pulseBall][0], PoolGame2.ballPositions[PoolGame2.pulseBall][1], Table.ballRadius, ringRadius, 14939352);
                    }
                    break;
                }
            case 14:
                {
                    powerPhase += Application.s;
                    if (powerPhase > 65536) {
                        powerPhase = 0;
                    }
                    int phase = (int) (((long) powerPhase << 16) / 65536L);
                    int outerRadius = Table.ballRadius + (((Table.ballRadius ^ phase) & 0x8000000) != 0 ? -(int) ((long) -Table.ballRadius * phase >> 16)
                            : (int) ((long) Table.ballRadius * phase >> 16));
                    int innerRadius = ((Table.ballRadius ^ phase) & 0x8000000) != 0 ? -(int) ((long) -Table.ballRadius * phase >> 16)
                            : (int) ((long) Table.ballRadius * phase >> 16);
                    if (PoolGame2.selectedPocket != -1) {
                        drawRing(graphics, Table.pocketPositions[PoolGame2.selectedPocket][0], Table.pocketPositions[PoolGame2.selectedPocket][1], Table.ballRadius, outerRadius, 14939352);
                        drawRing(graphics, Table.pocketPositions[PoolGame2.selectedPocket][0], Table.pocketPositions[PoolGame2.selectedPocket][1], Table.ballRadius, innerRadius, 14939352);
                    }
                    break;
                }
            case 15:
                paintScoreBar(graphics);
                if (gameState.stateTimer > 327680) {
                    hideHint();
                    setAimMode(savedAimMode);
                }
                paintContinuePrompt(graphics, blinkOn);
                break;
            case 17:
                paintScoreBar(graphics);
                break;
            case 18:
                paintScoreBar(graphics);
                break;
            case 19:
                {
                    drawCenteredText(graphics, ScreenManager.messageFont, "$game.killer.howmany1$", topY + lineHeight * 3);
                    drawCenteredText(graphics, ScreenManager.messageFont, "$game.killer.howmany2$", topY + lineHeight * 4);
                    drawCenteredText(graphics, ScreenManager.messageFont, "" + PoolGame2.killerLives, topY + lineHeight * 5);
                    short countWidth = font.stringWidth("" + PoolGame2.killerLives);
                    int triangleSize = scale(8);
                    int upX = screenHeight / 2 - countWidth;
                    int downX = screenHeight / 2 + countWidth;
                    int upY = topY + lineHeight * 5 + triangleSize + lineHeight / 4;
                    fillTriangle(graphics, upX - triangleSize / 2, upY, upX + triangleSize / 2, upY, upX, upY - triangleSize, 16776960);
                    int downY = topY + lineHeight * 5 + lineHeight / 4;
                    fillTriangle(graphics, downX - triangleSize / 2, downY, downX + triangleSize / 2, downY, downX, downY + triangleSize, 16776960);
                    paintContinuePrompt(graphics, blinkOn);
                    break;
                }
            case 20:
                if (gameState.stateTimer > 98304) {
                    paintContinuePrompt(graphics, blinkOn);
                }
                break;
            case 21:
                paintScoreBar(graphics);
                if (gameState.stateTimer > 327680) {
                    hideHint();
                    setAimMode(1);
                }
                break;
            default:
                break;
        }
        paintTopBar(graphics);
        if (PoolGame2.mode == 0 || PoolGame2.mode == 2 || PoolGame2.mode == 1) {
            paintNextBall(graphics);
        }
        if (GameHud.helpVisible && canShowHint() && ballCount == 0 && gameState.stateTimer < 327680 && dialog != null && !fadingOut) {
            dialog.paint(graphics);
        }
    }

    private static void resetPowerMeter() {
        powerTimer = 0;
        powerLevel = nextBallWidth < 0 ? -(-nextBallWidth << 16) : nextBallWidth << 16;
        lastShotBall = -1;
    }

    // Draws the "next ball" indicator, which slides in from the top right corner.
    private static void paintNextBall(Graphics graphics) {
        if (!aimLocked && gameState.state != 0 && (gameState.state < 6 || gameState.state == 10) && aimMode != 6) {
            Font2 textFont = ScreenManager.textFont;
            int shotValue = gameState.getShotValue();
            boolean wrongBallHit;
            if (gameState.state >= 2 && gameState.state <= 4 && hitBallIndex != -1) {
                wrongBallHit = (shotValue & 1 << hitBallIndex) == 0;
            } else {
                wrongBallHit = false;
            }

            int nextBall = FixedMath.findNextSetBit(shotValue, -1);
            if (PoolGame2.shouldPlay && PoolGame2.overrideBall != -1) {
                nextBall = PoolGame2.overrideBall;
            }

            if (!wrongBallHit) {
                ballCount2 = hitBallIndex;
            }

            if (PoolGame2.mode == 0 || PoolGame2.mode == 2 || PoolGame2.mode == 1) {
                int ballSize = ballImages[0].size * 4 / 7;
                short labelWidth = textFont.stringWidth("\u4e0b\u4e00\u4e2a:");
                nextBallWidth = labelWidth + ballImages[0].scaledWidth(ballSize);
                String ballText = "";
                String text;
                if (PoolGame2.ballInHand) {
                    text = "\u81ea\u7531\u7403";
                    ballText = text;
                } else if (PoolGame2.turnOver) {
                    text = "\u989c\u8272";
                    ballText = text;
                } else if ((PoolGame2.pocketed & nextBall) != 0) {
                    text = "$game.reds$";
                    ballText = text;
                } else if (nextBall != -1) {
                    text = colorName(PoolGame2.clampRow(nextBall));
                    ballText = text;
                }

                short textWidth;
                if ((textWidth = textFont.stringWidth(ballText)) > nextBallWidth) {
                    nextBallWidth = textWidth;
                }

                if (ballCount == 0) {
                    if (nextBall != lastShotBall || wrongBallHit) {
                        powerTimer = 0;
                        lastShotBall = nextBall;
                    }

                    powerTimer += Application.s;
                    if (powerTimer > 196608 && powerLevel < nextBallWidth << 16) {
                        powerLevel += nextBallWidth * Application.s * 2;
                    }

                    if (powerTimer < 196608 && powerLevel > 0) {
                        powerLevel -= nextBallWidth * Application.s * 2;
                    }

                    powerLevel = powerLevel < 0 ? 0 : (powerLevel > nextBallWidth << 16 ? nextBallWidth << 16 : powerLevel);
                }

                int slideOffset = powerLevel < 0 ? -(-powerLevel >> 16) : powerLevel >> 16;
                short lineHeight = textFont.getHeight();
                int ballX = screenHeight - ballImages[0].scaledWidth(ballSize);
                if (nextBall != -1) {
                    int colorIndex = PoolGame2.clampRow(nextBall);
                    if (PoolGame2.turnOver && !PoolGame2.shouldPlay) {
                        // Cycle through the colours while any colour may be played.
                        int cycle;
                        colorIndex = PoolGame2.clampRow(1 + ((cycle = (int) (((long) gameState.stateTimer << 16) / 32768L)) < 0 ? -(-cycle >> 16) : cycle >> 16) % 6);
                    }

                    ballImages[colorIndex].draw(graphics, ballSize, slideOffset + ballX, 0);
                }

                textFont.drawString(graphics, "\u4e0b\u4e00\u4e2a:", slideOffset + ballX - labelWidth, 0, boardRect);
                textWidth = textFont.stringWidth(ballText);
                textFont.drawString(graphics, ballText, slideOffset + screenHeight - textWidth, lineHeight, boardRect);
                if (blinkOn) {
                    short markWidth;
                    if (nextBall == -1) {
                        markWidth = textFont.stringWidth("?");
                        textFont.drawString(graphics, "?", slideOffset + ballX + (ballImages[0].scaledWidth(ballSize) >> 1) - (markWidth >> 1), 0, boardRect);
                    } else {
                        if (!wrongBallHit) {
                            return;
                        }

                        markWidth = textFont.stringWidth("!");
                        textFont.drawString(graphics, "!", slideOffset + ballX + (ballImages[0].scaledWidth(ballSize) >> 1) - (markWidth >> 1), 0, boardRect);
                    }
                }

            }
        }
    }
}
