package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.util.Vector;

public final class PoolGame extends ScreenBase implements SelectionListener
{
    private static final int[][] candidateGroups;

    public static PoolGame2 gameState;

    public static boolean aimLocked             = false;
    public static boolean cameraLocked          = false;
    public static int     mode                  = 0;
    public static boolean cueLocked             = false;
    public static int[]   cache                 = null;
    public static int[]   coinTosses            = new int[2];
    public static int     hudScale              = 1;
    public static int     heading               = 64;
    public static int     tiltX                 = 0;
    public static int     mode2                 = 0;
    public static int     gravity               = 32768;
    public static int     cooldown              = 0;
    public static ImageBank fontHolder;
    public static ImageBank ballFile;
    public static boolean finished        = false;
    public static Font2   font;
    public static String  emptyText;
    private static int[]  tmpPoint;
    public static Menu2   activeMenu;
    public static ClipView  breakLabel;
    public static Menu2   aimGuide;
    public static ClipView  itemA;
    public static ClipView  playerOneEntry;
    public static ClipView  focusItem;
    public static boolean fadingOut;
    public static boolean overlayVisible;
    public static ClipView  buttonDown;
    public static ClipView  arrowLeft;
    public static ClipView  arrowRight;
    public static ClipView  arrowUp;
    public static ClipView  arrowDown;
    public static ClipView  hintLabel;
    public static ClipView  helpButton;
    public static LayoutContainer dialog;
    public static int     ballsLeft;
    public static int     aimMode;
    public static boolean humanTurn;
    public static int     cursorMode;
    public static int     activeIndex;
    public static int     ballCount2;
    public static int     screenHeight;
    public static int     boardHeight;
    public static int     ballCount;
    public static int     animStep;
    public static int     animAngle;
    private static int    clickX;
    private static int    clickY;
    private static boolean introShown;
    private static int[]  tmpVec1;
    private static int[]  tmpVec2;
    private static int[]  tmpVec3;
    public static byte[]  dataBytes;
    public static int     lastScore;
    public static int     bestScore;
    public static byte[]    currentSnapshot;
    public static byte[]    auxBytes;
    public static Vector    ballsStack;
    public static Vector    ballsSaved;
    private static int    idleTimeout;
    private static boolean forceRefresh;
    public static int     currentShot;
    public static int [][][][] shotTable;
    private static int    currentCushion;
    private static String foulText;
    private static String resultText;
    public static String[] playerNames;
    public static boolean autoSteer;
    public static int[]   normal;

    private static boolean pathClear(int[] from, int[] to, int targetIndex)
    {
        tmpVec1[0] = from[0] - to[0];
        tmpVec1[1] = from[1] - to[1];
        VectorMath.normalize2D(tmpVec1, tmpVec1);
        int hit;
        return (hit = PoolGame2.findNearest(PoolGame2.positions, to, tmpVec1, null, PoolGame2.activeMask)) == targetIndex;
    }

    private static int findNearestBall()
    {
        int best = -1;
        int ballIndex = gameState.getShotValue();
        int i2 = 0;
        int bestDist = Integer.MAX_VALUE;
        int[] origin = PoolGame2.positions[0];
        while ((i2 = FixedMath.findNextSetBit(ballIndex, i2)) != -1)
        {
            int[] other;
            int dist;
            if ((dist = (int) ((long)((other = PoolGame2.positions[i2])[0] - origin[0]) * (other[0] - origin[0]) >> 16) + (int) ((long)(other[1] - origin[1]) * (other[1] - origin[1]) >> 16)) < bestDist &&
                    pathClear(other, origin, i2))
            {
                best = i2;
                bestDist = dist;
            }
        }
        return best;
    }

    public static void enterState(int state)
    {
        if (GameApp.state == 2)
        {
            AppCanvas.refresh();
        }
        animStep = 0;
        ballCount = 1;
        animAngle = 0;
        switch (state)
        {
        case 18: // '\022'
        {
            PoolGame2.currentPlayer = PoolGame2.randomRange(0, 100) > 50 ? 0 : 1;
            if (MainMenuCanvas.gameMode == 1)
            {
                PoolGame2.currentPlayer = 0;
            }
            PoolGame2.resetPositions();
            PoolGame2.breakShot = true;
            PoolGame2.foulPending = false;
            gameState.moveBall(6);
            gameState.renderer.setBalls(PoolGame2.positions, PoolGame2.activeMask, PoolGame2.activeMask);
            String first = PoolGame2.currentPlayer == 1 ? playerNames[0] : playerNames[1];
            String second = PoolGame2.currentPlayer == 0 ? playerNames[0] : playerNames[1];
            showRefMessage(new StringBuffer(String.valueOf(first)).append(" \u63b7\u5e01\u80dc\u51fa ").append(second).append(" \u5c06\u4f1a\u5148\u51fb\u7403.").toString());
            break;
        }

        default:
            break;

        case 12: // '\f'
        {
            if (PoolGame2.result == 0 || PoolGame2.result == 5 || PoolGame2.opponent == 0)
            {
                MusicPlayer.playTrack(1, 7, false);
            }
            chooseMode();
            dialog.clear();
            LayoutContainer dialog1;
            Font2 font1;
            String text1;
            if (MainMenuCanvas.gameMode == 0)
            {
                int p1Wins = PoolGame2.opponent == 0 ? 1 : 0;
                String label;
                String name;
                switch (PoolGame2.result)
                {
                default:
                    label = "ERROR!";
                    break;

                case 0: // '\0'
                    label = p1Wins != 0 ? "\u73a9\u5bb6 1 \u80dc\u5229": "\u4f60\u8d62\u4e86";
                    break;

                case 1: // '\001'
                    label = p1Wins != 0 ? "\u73a9\u5bb6 2 \u80dc\u5229" : "\u4f60\u8f93\u4e86";
                    break;

                case 4: // '\004'
                    name = playerNames[0];
                    label = name;
                    break;

                case 5: // '\005'
                    name = playerNames[1];
                    label = name;
                    break;
                }
                dialog.addText(font, new StringBuffer(String.valueOf(label)).append("\n").toString());
                if (PoolGame2.result == 4 || PoolGame2.result == 5)
                {
                    dialog1 = dialog;
                    font1 = font;
                    text1 = "\u5c06\u7403\u78b0\u51fa\u5e95\u7ebf\n";
                    dialog1.addText(font1, text1);
                }
            }
            else if (MainMenuCanvas.gameMode != 1 && MainMenuCanvas.gameMode == 4 && PoolGame2.playMode == 2)
            {
                if (PoolGame2.result == 0)
                {
                    dialog1 = dialog;
                    font1 = font;
                    text1 = "\u4f60\u8d62\u4e86";
                }
                else
                {
                    dialog1 = dialog;
                    font1 = font;
                    text1 = "\u4f60\u8f93\u4e86";
                }
                dialog1.addText(font1, text1);
            }
            dialog.pack();
            ScreenManager.resetPopup();
            dialog.bounds.height = (short) (ScreenManager.bodyFont.getHeight() * 2);
            ScreenManager.showPopup(dialog, 17, 500, 500);
            break;
        }

        case 15: // '\017'
        {
            hasInputText();
            int unusedCount = 0;
            int unusedIndex = 0;
            setSelection(VersusScreen.selectedItem, 1, 0, 0, 0);
            showLabel(emptyText, 1, 0);
            break;
        }

        case 2: // '\002'
            if (gameState.controlMode == 1)
            {
                aimMode = humanTurn && !PoolGame2.autoPlay ? 0 : findNearestPoint(PoolGame2.positions[0], 1, 8);
            }
            autoSteer = false;
            break;

        case 5: // '\005'
            if (!PoolGame2.autoPlay)
            {
                humanTurn = aimMode == 0;
            }
            MainMenuCanvas.levelsNormal = false;
            break;

        case 6: // '\006'
        {
            if (PoolGame2.playMode == 1)
            {
                resultText = buildBreakText();
                showNotice(resultText);
            }
            else
            {
                resultText = buildScoreText();
                showRefMessage(resultText);
            }
            gameState.getClass();
            if (PoolGame2.currentBreak > 10)
            {
                MusicPlayer.playTrack(1, 7, false);
            }
            break;
        }

        case 17: // '\021'
            if (PoolGame2.playMode == 1)
            {
                foulText = buildFoulMessage();
                showNotice(foulText);
            }
            else
            {
                foulText = buildStatusText();
                showRefMessage(foulText);
            }
            break;

        case 1: // '\001'
        {
            resetPowerMeter();
            tiltX = 0;
            mode2 = 0;
            gravity = 32768;
            ballsLeft = 3;
            autoSteer = false;
            clickX = 0;
            clickY = 0;
            updateScoreText();
            int aimValue;
            if (!PoolGame2.breakShot && (!humanTurn || PoolGame2.autoPlay))
            {
                aimMode = 5;
                aimValue = 1;
            }
            else
            {
                aimMode = 0;
                aimValue = 0;
            }
            cursorMode = aimValue;
            int target;
            if (!gameState.isStateReady() && (target = findNearestBall()) != -1)
            {
                int[] ball = PoolGame2.positions[target];
                tmpVec2[0] = ball[0] - PoolGame2.positions[0][0];
                tmpVec2[1] = ball[1] - PoolGame2.positions[0][1];
                heading = 65536 - (int)(((long)FieldGeometry.angleOf(tmpVec2) << 16) / 0x1000000L);
            }
            break;
        }

        case 21: // '\025'
        {
            StringBuffer buffer;
            String suffix;
            if (MainMenuCanvas.gameMode == 1 && !PoolGame2.matchStarted)
            {
                PoolGame2.currentPlayer = 0;
                buffer = new StringBuffer(String.valueOf(playerNames[0]));
                suffix = " to play";
            }
            else if (coinTosses[0] == 0 && coinTosses[1] == 0)
            {
                PoolGame2.currentPlayer = PoolGame2.randomRange(0, 1);
                buffer = new StringBuffer(String.valueOf(playerNames[PoolGame2.currentPlayer]));
                suffix = " \u5c06\u4f1a\u9996\u5148\u51fb\u7403.";
            }
            else
            {
                PoolGame2.currentPlayer = 1 - gameState.breakingPlayer;
                buffer = new StringBuffer(String.valueOf(playerNames[PoolGame2.currentPlayer]));
                suffix = " to break.";
            }
            showRefMessage(buffer.append(suffix).toString());
            PoolGame2.updateSoundFlag();
            break;
        }

        case 0: // '\0'
            introShown = false;
            if (MainMenuCanvas.gameMode == 1)
            {
                break;
            }
            if (MainMenuCanvas.gameMode == 2)
            {
                introShown = true;
                showNotice("Welcome to my practice room. Here we will work on your break-building and try to hone your skills.\n\nRemember, if you make a mistake you can always undo!");
            }
            else
            {
                introShown = true;
            }
            break;

        case 10: // '\n'
            aimMode = 0;
            cursorMode = 0;
            dataBytes = null;
            dataBytes = gameState.serialize();
            break;
        }
        if (MainMenuCanvas.levelsNormal)
        {
            showHelpPrompt();
        }
        setButtonLabels(state);
        updateTitle();
    }

    private static boolean isOnTable(int index)
    {
        FixedMath2.toScreen(tmpPoint, PoolGame2.positions[index]);
        int x = tmpPoint[0] < 0 ? -(-tmpPoint[0] >> 16) : tmpPoint[0] >> 16;
        int y = tmpPoint[1] < 0 ? -(-tmpPoint[1] >> 16) : tmpPoint[1] >> 16;
        if (x > 32 && x < screenHeight - 32 && y > 0 && y < boardHeight)
        {
            return true;
        }
        return false;
    }

    private static boolean isNearPocket(int cell, int ball)
    {
        tmpVec3[0] = PoolGame2.positions[ball][0] - shotTable[currentShot][cell][3][0];
        tmpVec3[1] = PoolGame2.positions[ball][1] - shotTable[currentShot][cell][3][1];
        tmpVec3[2] = PoolGame2.positions[ball][2] - shotTable[currentShot][cell][3][2];
        VectorMath.normalize3D(tmpVec3, tmpVec3);
        int dist;
        if ((dist = 0x400000 - FixedMath.interpolateCurve((((tmpVec3[0] ^ shotTable[currentShot][cell][2][0]) & 0x8000000) != 0 ? -(int)((long)-tmpVec3[0] * shotTable[currentShot][cell][2][0] >> 16) : (int)((long)tmpVec3[0] * shotTable[currentShot][cell][2][0] >> 16)) + (((tmpVec3[1] ^ shotTable[currentShot][cell][2][1]) & 0x8000000) != 0 ? -(int)((long)-tmpVec3[1] * shotTable[currentShot][cell][2][1] >> 16) : (int)((long)tmpVec3[1] * shotTable[currentShot][cell][2][1] >> 16)) + (((tmpVec3[2] ^ shotTable[currentShot][cell][2][2]) & 0x8000000) != 0 ? -(int)((long)-tmpVec3[2] * shotTable[currentShot][cell][2][2] >> 16) : (int)((long)tmpVec3[2] * shotTable[currentShot][cell][2][2] >> 16)))) < 0x180000)
        {
            return true;
        }
        return false;
    }

    private int pickBestCandidate(int ball, int group)
    {
        int length = candidateGroups[group].length;
        int bestCount = 0;
        int bestIndex = -1;
        for (int k = 0; k < length; k++)
        {
            int cand = candidateGroups[group][k];
            int total;
            int first;
            if ((total = (first = 0 + (isNearPocket(cand, ball) ? 1 : 0)) + (isNearPocket(cand, 0) ? 1 : 0)) > bestCount)
            {
                bestIndex = cand;
                bestCount = total;
            }
        }
        if (bestIndex == -1)
        {
            return 0;
        }
        return bestIndex;
    }

    private int chooseShot(int ball)
    {
        int found;
        if ((found = PoolGame2.findPocket(ball, 327680)) != -1)
        {
            int candidate;
            return candidate = pickBestCandidate(ball, found);
        }
        return 5;
    }

    private static void copyVector(Vector source, Vector target)
    {
        if (source == null || target == null)
        {
            return;
        }
        target.removeAllElements();
        for (int i = 0; i < source.size(); i++)
        {
            target.addElement(source.elementAt(i));
        }

    }

    public static void updateBestScore(int score)
    {
        if (score > bestScore)
        {
            bestScore = score;
            copyVector(ballsStack, ballsSaved);
        }
    }

    public static void pushSnapshot()
    {
        if (PoolGame2.replayIndex == 0 || PoolGame2.currentBreak == 0)
        {
            ballsStack.removeAllElements();
        }
        currentSnapshot = gameState.serialize();
        ballsStack.addElement(currentSnapshot);
    }

    private static void undoMove()
    {
        if (dataBytes != null && ballsStack.size() > 0)
        {
            ballsStack.removeElement(ballsStack.lastElement());
            PoolGame2.replayIndex = ballsStack.size();
            gameState.deserialize(dataBytes);
            PoolGame2.scores[0] = lastScore;
            PoolGame2.currentBreak = lastScore;
            updateScoreText();
        }
    }

    public static byte[] serializeHistory()
    {
        int total = 0;
        for (int i = 0; i < ballsStack.size(); i++)
        {
            total += ((byte[])ballsStack.elementAt(i)).length + 1;
        }

        total++;
        byte[] out;
        (out = new byte[total])[0] = (byte)ballsStack.size();
        int pos = 1;
        for (int n = 0; n < ballsStack.size(); n++)
        {
            byte[] entry = (byte[])ballsStack.elementAt(n);
            out[pos] = (byte)entry.length;
            pos++;
            System.arraycopy(entry, 0, out, pos, entry.length);
            pos += entry.length;
        }

        return out;
    }

    public static void loadHistory(DataInputStream stream)
    {
        ballsStack.removeAllElements();
        try
        {
            int count = stream.readByte() & 0xff;
            for (int idx = 0; idx < count; idx++)
            {
                int len;
                byte[] data = new byte[len = stream.readByte() & 0xff];
                stream.readFully(data, 0, len);
                ballsStack.addElement(data);
            }

        }
        catch (Exception ex) { }
    }

    private static void restartReplay()
    {
        auxBytes = cueLocked ? null : PoolGame2.playMode == 3 ? dataBytes : gameState.serialize();
        PoolGame2.replayIndex = 0;
        playNextReplayStep();
    }

    private static void replayLast()
    {
        auxBytes = PoolGame2.playMode == 3 ? dataBytes : gameState.serialize();
        PoolGame2.replayIndex = ballsStack.size() - 1;
        playNextReplayStep();
    }

    public static boolean playNextReplayStep()
    {
        if (PoolGame2.replayIndex < ballsStack.size())
        {
            gameState.deserialize((byte[])ballsStack.elementAt(PoolGame2.replayIndex));
            gameState.setState(7);
            PoolGame2.shotStyle = gravity > 32768 ? 5 : 4;
            if (PoolGame2.replayIndex == 0 && MainMenuCanvas.gameMode == 3)
            {
                PoolGame2.currentBreak = 0;
            }
            gameState.launch(normal, gravity, tiltX, mode2);
            PoolGame2.replayIndex++;
            return true;
        }
        else
        {
            return false;
        }
    }

    private static void finishReplay()
    {
        if (!cueLocked)
        {
            if (auxBytes != null)
            {
                if (PoolGame2.gameOver)
                {
                    requestState(12);
                }
                else
                {
                    gameState.setState(6);
                }
                gameState.deserialize(auxBytes);
            }
            if (MainMenuCanvas.gameMode == 3)
            {
                handleGameStart();
            }
        }
    }

    public static void resetShots()
    {
        PoolGame2.currentBreak = 0;
        startReplayAt(0);
    }

    private static void startReplayAt(int index)
    {
        fadingOut = false;
        currentCushion = -1;
        PoolGame2.replayIndex = index;
        playNextReplayStep();
    }

    public static void setMode(int newMode)
    {
        mode = newMode;
        if (PoolGame2.playMode == 1)
        {
            PoolGame2.setPlayers(1);
            gameState.layoutBalls();
            gameState.setState(0);
        }
        if (PoolGame2.playMode == 0)
        {
            PoolGame2.setPlayers(2);
            gameState.layoutBalls();
            if (PoolGame2.opponent == 0 && PoolGame2.getMaxPlayers() > 2)
            {
                gameState.setState(19);
            }
        }
        if (PoolGame2.playMode == 3 || PoolGame2.playMode == 4)
        {
            gameState.setState(11);
        }
    }

    public static void restart2()
    {
        if (MainMenuCanvas.gameMode == 1)
        {
            requestState(0);
            return;
        } else
        {
            resetGame();
            setMode(mode);
            return;
        }
    }

    private static boolean isRoundOver()
    {
        if (gameState.phase != 2 && gameState.phase != 3 && gameState.phase != 4 && gameState.phase != 8 && gameState.phase != 10)
        {
            return false;
        }
        return true;
    }

    private static void showHelpPrompt()
    {
        if (isRoundOver())
        {
            dialog.clear();
        }
        if (isRoundOver())
        {
            LayoutContainer dialog1;
            Font2 font1;
            String text;
            switch (gameState.phase)
            {
            case 2: // '\002'
                dialog1 = dialog;
                font1 = ScreenManager.hintFont;
                text = "\u4e0a,\u4e0b\u6216\u6570\u5b57\u952e2,8\u8c03\u6574\u51c6\u5fc3\n\n\u79fb\u52a8\u8de8\u5ea6\u5de6,\u53f3\u6216\u6570\u5b57\u952e4,6\u7784\u51c6";
                dialog1.addText(font1, text);
                break;

            case 3: // '\003'
                dialog1 = dialog;
                font1 = ScreenManager.hintFont;
                text = "\u5bfc\u822a\u952e\u6216\u6570\u5b57\u952e2,4,6,8\n\n\u6539\u53d8\u51fb\u7403\u90e8\u4f4d";
                dialog1.addText(font1, text);
                break;

            case 4: // '\004'
                dialog1 = dialog;
                font1 = ScreenManager.hintFont;
                text = "\u4e0a,\u4e0b\u6216\u6570\u5b57\u952e2,8\u8c03\u6574\u51fb\u7403\u529b\u91cf\n\n\u4e2d\u95f4\u952e\u6216\u6570\u5b57\u952e5\u51fb\u7403";
                dialog1.addText(font1, text);
                break;

            case 8: // '\b'
                if (aimMode == 0)
                {
                    dialog1 = dialog;
                    font1 = ScreenManager.viewFont;
                    text = "\u5de6,\u53f3\u6216\u6570\u5b57\u952e4,6\u6765\u6eda\u52a8\u684c\u9762\n\n\u89c6\u89d2\u4e0b\u62168\u5207\u6362\u5230\u4fa7\u89c6\u89d2";
                } else
                {
                    dialog1 = dialog;
                    font1 = ScreenManager.viewFont;
                    text = "\u5de6,\u53f3\u6216\u6570\u5b57\u952e4,6\u6539\u53d8\n\n\u4fa7\u89c6\u89d2\u955c\u5934\n\n\u4e0a\u6216\u6570\u5b57\u952e2\u5207\u6362\u5230\u4fef\u89c6\u89d2\n\n";
                }
                dialog1.addText(font1, text);
                break;

            case 10: // '\n'
                dialog1 = dialog;
                font1 = ScreenManager.hintFont;
                text = "\u5bfc\u822a\u952e\u62162,4,6,8\u952e\u6765\u79fb\u52a8\u6bcd\u7403\n\n\u4e2d\u95f4\u952e\u62165\u952e\u6765\u653e\u7f6e\u6bcd\u7403\n\n\u5230\u6307\u5b9a\u4f4d\u7f6e";
                dialog1.addText(font1, text);
                break;

            default:
                break;
            }
            dialog.pack();
            ScreenManager.resetPopup();
            dialog.bounds.height = (short) (ScreenManager.bodyFont.getHeight() * 2);
            ScreenManager.showPopup(dialog, 24, 0, 500);
        }
    }

    public static void resetIdleTimer()
    {
        idleTimeout = 2000;
        forceRefresh = true;
    }
}
