package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolGame extends ScreenBase implements SelectionListener {
    public static PoolGame2 gameState;
    public static boolean aimLocked = false;

    public static boolean cameraLocked = false;

    public static boolean cueLocked = false;

    public static int[] cache = null;
    public static int hudScale = 1;

    public static int heading = 64;

    public static int tiltX = 0;

    public static int mode2 = 0;

    public static int gravity = 32768;

    public static int cooldown = 0;

    public static ImageBank fontHolder;

    public static boolean finished = false;

    private static AnimatedImage[] ballImages = new AnimatedImage[8];
    // Ball sprites used in the top-down view
    private static AnimatedImage[] rackSprites = new AnimatedImage[8];
    private static AnimatedImage ballShadowImage;
    private static AnimatedImage aimSprite2;

    private static AnimatedImage overlaySprite;

    public static Font2 font;

    public static Menu2 activeMenu;
    public static Menu2 aimGuide;

    public static ClipView focusItem;

    public static boolean fadingOut;

    public static Menu2 aimSprite;

    private static boolean blinkOn;

    /** 0 = top-down view, otherwise one of the camera views. */
    public static int aimMode;

    public static int ballCount2;

    public static int screenHeight;

    public static int boardHeight;

    public static Rect boardRect;

    private static int spriteHeight;

    public int imageTable = -1;

    public Image[] camImages = new Image[4];
    // 底部半张的图片
    public Image[] backImages = new Image[3];
    public Image overlayImage = null;
    public static int animAngle;

    public static Vector ballsStack;
    public static int aimX;

    public static int missCount;

    public static int aimOffset;

    public static int currentShot;
    public static int[][][][] shotTable;
    public static final int[] spinTable;

    // Projection buffers for batch 3D→2D transform
    private static int[] projection;

    private static int[][] projectedPoints;

    // Reusable ball screen position buffers (avoids allocation every frame)
    private static int[][] ballScreenPos;

    private static int[] ballIndex;

    // Bit i is set if ball i is visible this frame.
    private static int visibleMask;

    public static final int[] bounceVector;
    public static final int[] frictionVector;
    private static int[] scratchVector;
    public static boolean needsRedraw;

    private static int[] clipBounds;
    public static String leftLabel;
    public static String hintText;
    public static int leftLabelStyle;
    public static int rightLabelStyle;
    public static boolean leftLabelChanged;
    public static boolean rightLabelChanged;
    private static int slideOffset;

    /**
     * Picks one of eight sprite sectors (0..7) for a direction.
     */
    private static int sectorOf(int[] ball) {
        VectorMath.normalize(scratchVector, ball);
        int dotCue = (((scratchVector[0] ^ bounceVector[0]) & 0x8000000) != 0
                ? -(int) ((long) -scratchVector[0] * bounceVector[0] >> 16)
                : (int) ((long) scratchVector[0] * bounceVector[0] >> 16))
                + (((scratchVector[1] ^ bounceVector[1]) & 0x8000000) != 0
                ? -(int) ((long) -scratchVector[1] * bounceVector[1] >> 16)
                : (int) ((long) scratchVector[1] * bounceVector[1] >> 16));
        if (dotCue < 0) dotCue = -dotCue;

        int dotFriction = (((scratchVector[0] ^ frictionVector[0]) & 0x8000000) != 0
                ? -(int) ((long) -scratchVector[0] * frictionVector[0] >> 16)
                : (int) ((long) scratchVector[0] * frictionVector[0] >> 16))
                + (((scratchVector[1] ^ frictionVector[1]) & 0x8000000) != 0
                ? -(int) ((long) -scratchVector[1] * frictionVector[1] >> 16)
                : (int) ((long) scratchVector[1] * frictionVector[1] >> 16));
        if (dotFriction < 0) dotFriction = -dotFriction;

        if (dotFriction > 46341) { // cos 45 degrees in 16.16 fixed point
            // sectors 0..3
            int t = (65536 - dotCue) * 4;
            int s = t < 0 ? -(-t >> 16) : t >> 16;
            return s < 0 ? 0 : s > 3 ? 3 : s;
        } else {
            // sectors 4..7
            int t = dotCue * 4;
            int s = 4 + (t < 0 ? -(-t >> 16) : t >> 16);
            return s < 4 ? 4 : s > 7 ? 7 : s;
        }
    }

    /**
     * Picks a sprite sector (0..6) from the direction's z and x components.
     */
    private static int sectorFromSide(int[] ball) {
        scratchVector[0] = ball[2];
        scratchVector[1] = ball[0];
        VectorMath.normalize(scratchVector, scratchVector);

        int dotCue = (((scratchVector[0] ^ bounceVector[0]) & 0x8000000) != 0
                ? -(int) ((long) -scratchVector[0] * bounceVector[0] >> 16)
                : (int) ((long) scratchVector[0] * bounceVector[0] >> 16))
                + (((scratchVector[1] ^ bounceVector[1]) & 0x8000000) != 0
                ? -(int) ((long) -scratchVector[1] * bounceVector[1] >> 16)
                : (int) ((long) scratchVector[1] * bounceVector[1] >> 16));
        if (dotCue < 0) dotCue = -dotCue;

        int dotFriction = (((scratchVector[0] ^ frictionVector[0]) & 0x8000000) != 0
                ? -(int) ((long) -scratchVector[0] * frictionVector[0] >> 16)
                : (int) ((long) scratchVector[0] * frictionVector[0] >> 16))
                + (((scratchVector[1] ^ frictionVector[1]) & 0x8000000) != 0
                ? -(int) ((long) -scratchVector[1] * frictionVector[1] >> 16)
                : (int) ((long) scratchVector[1] * frictionVector[1] >> 16));
        if (dotFriction < 0) dotFriction = -dotFriction;

        if (dotFriction > 46341) { // sectors 4..6
            int t = 3 * dotCue;
            int s = 4 + (t < 0 ? -(-t >> 16) : t >> 16);
            return s < 4 ? 4 : s > 6 ? 6 : s;
        } else { // sectors 0..3
            int t = (65536 - dotCue) * 4;
            int s = t < 0 ? -(-t >> 16) : t >> 16;
            return s < 0 ? 0 : s > 3 ? 3 : s;
        }
    }

    /**
     * Combines two sector indices into one frame index.
     */
    private static int toFrameIndex(int pocket, int cue) {
        int p = pocket;
        int c = cue;
        if (finished) {
            return c;
        }
        if (c >= 4) c -= 4;
        if (p >= 4) p = 8 - p - 1;
        return c * 4 + p;
    }

    private static int mirrorFlags(int pocket, int cue) {
        if (finished) return 0;
        boolean rightSided = cue >= 4;
        boolean rightPocket = pocket >= 4;
        if (rightSided && rightPocket) return 6;
        if (rightSided) return 5;
        if (rightPocket) return 3;
        return 0;
    }

    /**
     * Draws the visible balls at their projected screen positions,
     * shadows first so the balls cover them.
     */
    private static void drawBalls(Graphics g) {
        int scaleFactor;
        if (needsRedraw) {
            visibleMask = 0;
        }
        int visibleCount = 0;
        for (int i = 0; i < PoolGame2.ballCount; i++) {
            if (needsRedraw) {
                ballIndex[i] = i;
            }
            if ((PoolGame2.activeMask & 1 << i) == 0) {
                ballScreenPos[i][2] = 16777216;
                visibleMask &= ~(1 << i);
                continue;
            }
            if (!needsRedraw && (PoolGame2.movingMask & 1 << i) == 0) {
                continue;
            }
            ballScreenPos[i][2] = 16777216;
            visibleMask &= ~(1 << i);
            FixedMath2.project(ballScreenPos[i], PoolGame2.positions[i]);
            visibleMask |= 1 << i;
            ++visibleCount;
            // Map the projected depth to a 16.16 scale factor
            ballScreenPos[i][2] = (int) (((long) (0x20000 - (ballScreenPos[i][2] + 65536)) << 16) / 0x20000L);
            if (aimMode == 0) {
                ballScreenPos[i][2] = FieldGeometry.speedFactor;
                continue;
            }
            if (PoolGame2.positions[i][2] >= 0) continue;
            int dx = PoolGame2.positions[i][0] - shotTable[currentShot][aimMode][3][0];
            int dy = PoolGame2.positions[i][1] - shotTable[currentShot][aimMode][3][1];
            int tdx = dx < 0 ? -dx : dx;
            int tdy = dy < 0 ? -dy : dy;
            if ((tdx > tdy ? tdx : tdy) <= 0x240000) continue;
            visibleMask &= ~(1 << i);
            --visibleCount;
        }
        if (aimMode == 0) {
            projection[0] = FieldGeometry.cornerPoints[0][0];
            projection[1] = FieldGeometry.cornerPoints[0][1];
            projection[2] = FieldGeometry.halfStroke;
            FixedMath2.project(projectedPoints[0], projection);
            projection[0] = FieldGeometry.cornerPoints[1][0];
            projection[1] = FieldGeometry.cornerPoints[1][1];
            projection[2] = FieldGeometry.halfStroke;
            FixedMath2.project(projectedPoints[1], projection);
            clipBounds[0] = (projectedPoints[0][0] < 0 ? -(-projectedPoints[0][0] >> 16) : projectedPoints[0][0] >> 16) - 2;
            clipBounds[1] = (projectedPoints[1][1] < 0 ? -(-projectedPoints[1][1] >> 16) : projectedPoints[1][1] >> 16) - 2;
            clipBounds[2] = (projectedPoints[1][0] - projectedPoints[0][0] < 0 ? -(-(projectedPoints[1][0] - projectedPoints[0][0]) >> 16) : projectedPoints[1][0] - projectedPoints[0][0] >> 16) + 4;
            clipBounds[3] = (projectedPoints[0][1] - projectedPoints[1][1] < 0 ? -(-(projectedPoints[0][1] - projectedPoints[1][1]) >> 16) : projectedPoints[0][1] - projectedPoints[1][1] >> 16) + 4;
        } else if (needsRedraw || visibleCount > 0) {
            projectBalls(ballIndex, ballScreenPos);
            needsRedraw = false;
        }
        if (ballShadowImage != null) {
            for (int i = 0; i < PoolGame2.ballCount; i++) {
                int shadowUserIdx = aimMode == 0 ? i : ballIndex[i];
                if ((visibleMask & 1 << shadowUserIdx) == 0) continue;
                int cx = ballScreenPos[shadowUserIdx][0] < 0 ? -(-ballScreenPos[shadowUserIdx][0] >> 16) : ballScreenPos[shadowUserIdx][0] >> 16;
                int cy = ballScreenPos[shadowUserIdx][1] < 0 ? -(-ballScreenPos[shadowUserIdx][1] >> 16) : ballScreenPos[shadowUserIdx][1] >> 16;
                if (aimMode != 0) {
                    if (PoolGame2.positions[shadowUserIdx][2] != FieldGeometry.halfStroke) continue;
                    try {
                        int h = ballShadowImage.frameCount;
                        int raw = ballScreenPos[shadowUserIdx][2];
                        int scaled = raw * h;
                        int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                        if (frame < 0) frame = 0;
                        else if (frame > h - 1) frame = h - 1;
                        int shadowScreenX = h - 1 - frame;
                        cx -= ballShadowImage.frameWidth(shadowScreenX) >> 1;
                        cy += ballImages[0].frameHeight(shadowScreenX) - ballShadowImage.frameHeight(shadowScreenX) >> 1;
                        ballShadowImage.draw(g, shadowScreenX, cx, cy);
                    } catch (Exception ignored2) {
                        // skip shadow if out of range
                    }
                } else {
                    // Top-down view: offset the shadow by the ball's world position
                    int dx = (PoolGame2.positions[shadowUserIdx][0] < 0
                            ? -(-PoolGame2.positions[shadowUserIdx][0] >> 16)
                            : PoolGame2.positions[shadowUserIdx][0] >> 16) / 12;
                    int dyScreen = (PoolGame2.positions[shadowUserIdx][1] < 0
                            ? -(-PoolGame2.positions[shadowUserIdx][1] >> 16)
                            : PoolGame2.positions[shadowUserIdx][1] >> 16);
                    // World Y is inverted on screen
                    cx += dx - (aimSprite2.frameWidth(0) >> 1);
                    cy += -dyScreen / 18 - (aimSprite2.frameHeight(0) >> 1);
                    aimSprite2.draw(g, 0, cx, cy, clipBounds);
                }
            }
        }
        for (int i = 0; i < PoolGame2.ballCount; i++) {
            int colorUserIdx = aimMode == 0 ? i : ballIndex[i];
            if ((visibleMask & 1 << colorUserIdx) == 0) continue;
            int ballId = PoolGame2.clampRow(colorUserIdx);
            int bx = ballScreenPos[colorUserIdx][0] < 0 ? -(-ballScreenPos[colorUserIdx][0] >> 16) : ballScreenPos[colorUserIdx][0] >> 16;
            int by = ballScreenPos[colorUserIdx][1] < 0 ? -(-ballScreenPos[colorUserIdx][1] >> 16) : ballScreenPos[colorUserIdx][1] >> 16;
            // Pick the sprite frame from the scale factor
            scaleFactor = ballScreenPos[colorUserIdx][2];
            int dh = ballImages[ballId].frameCount;
            scaleFactor = scaleFactor * dh;
            int clamped = scaleFactor < 0 ? -(-scaleFactor >> 16) : scaleFactor >> 16;
            if (clamped < 0) {
                clamped = 0;
            } else if (clamped > dh - 1) {
                clamped = dh - 1;
            }
            clamped = dh - 1 - clamped;
            int drawCX, drawCY, drawFrame;
            AnimatedImage drawImage;
            if (aimMode == 0) {
                // The top-down view always uses the first frame
                drawCX = bx;
                drawCY = by;
                drawFrame = 0;
                drawImage = rackSprites[ballId];
            } else {
                drawCX = bx;
                drawCY = by;
                drawFrame = clamped;
                drawImage = ballImages[ballId];
            }
            try {
                short dw = drawImage.frameWidth(drawFrame);
                short dhh = drawImage.frameHeight(drawFrame);
                // anchor the sprite centre at drawCX, drawCY
                int ds = drawCX - (dw >> 1);
                drawImage.draw(g, drawFrame, ds, drawCY - (dhh >> 1));
            } catch (Exception ignored2) {
                // skip ball if out of range
            }
        }
    }

    private void drawFrame(Graphics g) {
        drawWorld(g);

        if (blinkOn) {
            overlaySprite.draw(g, 0, scaleX(4), scaleX(4));
        }
    }

    /**
     * Draws the table view: background images, balls and the overlays above them.
     */
    private void drawWorld(Graphics g) {
        selectCushion(aimMode);
        if (!fadingOut) {
            followTarget();
        }
        if (AnimatedImage.clipChanged) {
            g.setClip(0, 0, AppCanvas.halfWidth * 2, AppCanvas.halfHeight * 2);
            AnimatedImage.clipChanged = false;
        }
        if (aimMode != 0) {
            // Camera views whose spinTable entry is 1 draw the background mirrored
            int flip = spinTable[aimMode] == 1 ? 2 : 0;
            if (camImages[imageTable] != null) {
                try {
                    g.drawRegion(camImages[imageTable], 0, 0, screenHeight, spriteHeight, flip, 0, 0, 20);
                    if (PoolGame2.playerCount == 1) {
                        if (imageTable == 3) {
                            g.drawImage(overlayImage, screenHeight, 155, 40);
                        }
                        if (imageTable == 2) {
                            if (flip == 2) {
                                g.drawRegion(overlayImage, 0, 0, overlayImage.getWidth(), overlayImage.getHeight(), flip, 10, 147, 36);
                            } else {
                                g.drawImage(overlayImage, screenHeight - 7, 147, 40);
                            }
                        }
                    }
                } catch (Exception ignored2) {
                    // skip background on error
                }
            }
        } else {
            int dy = -missCount + aimX + aimOffset;
            if (camImages[imageTable] != null) {
                g.drawImage(camImages[imageTable], 0, dy, 20);
            }
            // Fill the area below the background image
            if (dy + spriteHeight < boardHeight) {
                Palette.setColor(g, 0);
                g.fillRect(0, dy + spriteHeight, screenHeight, boardHeight);
            }
        }

        drawOverlay(g);

        // Ring around the saved position: green while ball 0 is inside it, red otherwise
        if (PoolGame2.mode == 4 && PoolGame2.proximityThreshold > 0
                && (gameState.state == 6 || gameState.state == 12)) {
            int rix = PoolGame2.savedPos[0] - PoolGame2.positions[0][0];
            int riy = PoolGame2.savedPos[1] - PoolGame2.positions[0][1];
            int dist = FixedMath.sqrtFixed((int) ((long) rix * rix >> 16)
                    + (int) ((long) riy * riy >> 16));
            int col = dist < PoolGame2.proximityThreshold ? 0x00FF00 : 0xFF0000;
            drawCircle(g, PoolGame2.savedPos[0], PoolGame2.savedPos[1],
                    FieldGeometry.halfStroke, PoolGame2.proximityThreshold, col);
            drawCircle(g, PoolGame2.savedPos[0], PoolGame2.savedPos[1],
                    FieldGeometry.halfStroke, PoolGame2.proximityThreshold, col);
        }

        drawBalls(g);

        // Bottom image of the camera view
        if (aimMode != 0) {
            int flip = spinTable[aimMode] == 1 ? 2 : 0;
            if (backImages[imageTable - 1] != null) {
                try {
                    g.drawRegion(backImages[imageTable - 1], 0, 0, backImages[imageTable - 1].getWidth(), backImages[imageTable - 1].getHeight(), flip, 0, boardHeight - backImages[imageTable - 1].getHeight(), 20);
                } catch (Exception e) {
                    System.out.println(("draw t error"));
                }
            }
        }

        drawHud(g);

        drawScene(g);
    }

    /**
     * Draws a horizontally centered string.
     */
    private static void drawCenteredText(Graphics g, Font2 f, String
            s, int y) {
        short w = f.stringWidth(s);
        f.drawString(g, s, screenHeight - w >> 1, y, boardRect);
    }

    /**
     * Sets the soft-key labels and their styles for the given state.
     */
    private static void setButtonLabels(int state) {
        String left = null;
        String right = null;
        int ls = leftLabelStyle, rs = rightLabelStyle;
        switch (state) {
            case 10:
                left = "视角";
                ls = 5;
                right = "菜单";
                rs = 4;
                break;
            case 6:
                left = "确定";
                ls = 0;
                if (MainMenuCanvas.gameMode != 3 && ballsStack.size() > 0) {
                    right = "回放";
                    rs = 3;
                }
                break;
            case 15:
                left = "确定";
                ls = 0;
                right = "菜单";
                rs = 4;
                break;
            case 8:
                left = "击球";
                ls = 0;
                right = "菜单";
                rs = 4;
                break;
            case 5:
                right = "菜单";
                rs = 4;
                break;
            case 9:
                left = "视角";
                ls = 5;
                right = "菜单";
                rs = 4;
                break;
            case 13:
            case 14:
                left = "选择";
                ls = 0;
                right = "返回";
                rs = 2;
                break;
            case 7:
                if (!cueLocked) {
                    left = "跳过";
                    ls = 6;
                    if (MainMenuCanvas.gameMode != 3) {
                        right = "菜单";
                        rs = 4;
                    }
                }
                break;
            case -1:
                left = "确定";
                ls = 0;
                right = "关闭";
                rs = 1;
                break;
            case -2:
                left = "";
                ls = 6;
                right = "关闭";
                rs = 1;
                break;
            case 17:
                left = "确定";
                ls = 0;
                if (ballsStack.size() > 0) {
                    right = "回放";
                    rs = 3;
                }
                break;
            case 12:
                left = "确定";
                ls = 0;
                if (ballsStack.size() > 0) {
                    right = "回放";
                    rs = 3;
                }
                break;
            case 2:
                left = "视角";
                ls = 5;
                right = "菜单";
                rs = 4;
                if (gameState.state <= 2 && !PoolGame2.justStarted) {
                    right = "菜单";
                    rs = 4;
                } else {
                    right = "返回";
                    rs = 2;
                }
                break;
            case 3:
                left = "视角";
                ls = 5;
                right = "菜单";
                rs = 4;
                if (gameState.state <= 2 && !PoolGame2.justStarted) {
                    right = "菜单";
                    rs = 4;
                } else {
                    right = "返回";
                    rs = 2;
                }
                break;
            case 4:
                left = "视角";
                ls = 5;
                right = "菜单";
                rs = 4;
                if (gameState.state <= 2 && !PoolGame2.justStarted) {
                    right = "菜单";
                    rs = 4;
                } else {
                    right = "返回";
                    rs = 2;
                }
                break;
        }
        if (left != null && !left.equals(leftLabel)) {
            leftLabelChanged = true;
        }
        if (right != null && !right.equals(hintText)) {
            rightLabelChanged = true;
        }
        leftLabel = left;
        leftLabelStyle = ls;
        hintText = right;
        rightLabelStyle = rs;
    }

    /**
     * Draws the bar and the left/right soft-key labels at the bottom.
     */
    private static void drawButtonBar(Graphics g) {
        short bh = MainMenuCanvas.barImage.frameHeight(0);
        int by = boardHeight - bh;

        if (!cueLocked && gameState.state != 0) {
            MainMenuCanvas.barImage.draw(g, 0, 0, by);
            by -= bh;
        }

        if (fadingOut) {
            slideOffset = 0;
            // The left label is hidden while the guide menu has focusItem selected
            if (activeMenu != aimGuide || aimGuide.getSelected() != focusItem) {
                ScreenManager.drawLabel(g, 0, leftLabel, by, bh, 0, leftLabelStyle);
            }
            ScreenManager.drawLabel(g, 1, hintText, by, bh, 0, rightLabelStyle);
        } else {
            slideOffset = 0x10000 - animAngle;
            // Changed labels slide in once the state timer passes 0x30000
            if (gameState.stateTimer > 0x30000) {
                slideOffset = gameState.stateTimer - 0x30000;
                if (slideOffset < 0) slideOffset = 0;
                else if (slideOffset > 0x10000) slideOffset = 0x10000;

                if (slideOffset == 0x10000) {
                    leftLabelChanged = false;
                    rightLabelChanged = false;
                }
            }

            if (leftLabel != null) {
                ScreenManager.drawLabel(g, 0, leftLabel, by, bh, leftLabelChanged ? slideOffset : 0x10000, leftLabelStyle);
            }
            if (hintText == null) {
                return;
            } else {
                ScreenManager.drawLabel(g, 1, hintText, by, bh - 2, rightLabelChanged ? slideOffset : 0x10000, rightLabelStyle);
            }
        }
    }

    public final void paint(Graphics g) {
        boolean isPaused = gameState.state == 7 && !PoolGame2.paused;
        if (isPaused) {
            drawFrame(g);
        } else {
            drawWorld(g);
        }
        if (fadingOut) {
            if (AnimatedImage.clipChanged) {
                g.setClip(0, 0, AppCanvas.halfWidth * 2, AppCanvas.halfHeight * 2);
                AnimatedImage.clipChanged = false;
            }
            // Menu panel background
            Palette.setColor(g, 0x1D4A2D);
            g.fillRect(activeMenu.bounds.x, activeMenu.bounds.y, activeMenu.bounds.width, activeMenu.bounds.height + ScreenManager.messageFont.height() / 2);
            // Top and bottom borders
            Palette.setColor(g, 0x4D0A0A);
            g.fillRect(activeMenu.bounds.x, activeMenu.bounds.y, activeMenu.bounds.width, 2);
            g.fillRect(activeMenu.bounds.x, activeMenu.bounds.y + activeMenu.bounds.height + ScreenManager.messageFont.height() / 2 - 2, activeMenu.bounds.width, 2);
            MainMenuCanvas.instance.drawSelectedItem(g, activeMenu);
            activeMenu.paint(g);
            if (activeMenu == aimGuide) {
                MainMenuCanvas.drawVolumeBar(g, focusItem);
            }
        }
    }
}
