package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PoolGame
extends ScreenBase
implements SelectionListener {
	public static PoolGame2 gameState;
	public static boolean aimLocked = false;
	public static boolean replayRunning = false;
	public static boolean cameraLocked = false;
	public static int mode = 0;
	public static boolean cueLocked = false;
	public static int[] coinTosses = new int[2];
	public static int hudScale = 1;
	public static int tiltX = 0;
	public static int mode2 = 0;
	public static int gravity = 32768;
	public static int cooldown = 0;
	public static ImageBank ballFile;
	public static Font2 defaultFont = null;
	public static int[][] ballRanks;
	public static String emptyText;
	public static boolean hasBreak;
	public static Menu2 activeMenu;
	public static Menu2 aimGuide;
	public static ClipView itemA;
	public static ClipView focusItem;
	public static boolean fadingOut;
	public static boolean fadeComplete;
	public static ClipView buttonDown;
	public static ClipView buttonStart;
	public static ClipView buttonSelect;
	public static int ballsLeft;
	public static int aimMode;
	public static int attemptCount;
	public static int cursorMode;
	public static int keyStatus;
	public static int activeIndex;
	public static int clearanceDelay;
	public static int screenHeight;
	public static int ballCount;
	public static boolean confirmPending;
	private static int clickX;
	private static int clickY;
	private static boolean introShown;
	public static byte[] dataBytes;
	public static int lastScore;
	public static int bestScore;
	public static byte[] auxBytes;
	public static Vector ballsStack;
	public static Vector ballsSaved;
	private static int[] accelVector;
	private static int[] ballVector;
	public static boolean autoSteer;
	public static LayoutContainer cueBall;
	public static int selectedType;
	public static int selectedCount;
	private static int rowUnits;
	private static boolean showRank;

	// Rounds value * divisor away from zero to a whole 16.16 unit, then divides back.
	private static int fixedDivide(int value, int divisor) {
		int product;
		if((product = value * divisor) < 32768) {
			product -= 32768;
		} else {
			product += 32768;
		}

		return (product < 0 ? -(-product & -65536) : product & -65536) / divisor;
	}

	private void updateDelay() {
		if(fadingOut && !fadeComplete) {
			if(ScreenBase.isKeyHeld(65536)) {
				fadingOut = false;
				setButtonLabels(gameState.state);
				return;
			} else {
				activeMenu.update();
				if(activeMenu == aimGuide && aimGuide.getSelected() == focusItem) {
					MainMenuCanvas.adjustVolume();
				}

				GameCanvas.tick();
				return;
			}
		} else {
			switch(gameState.state) {
			case 0:
				if(ScreenBase.isKeyHeld(16)) {
					if(introShown) {
						if(cueLocked) {
							chooseMode();
							restartReplay();
						} else if(PoolGame2.mode == 0) {
							aimMode = 0;
							requestState(21);
						} else {
							aimMode = 5;
							requestState(1);
						}
					} else {
						introShown = true;
					}
				}
				break;
			case 1:
			case 11:
			case 16:
			case 18:
			case 20:
			default:
				break;
			case 2:
				if(ScreenBase.isKeyHeld(2)) {
					++clickX;
				}

				if(ScreenBase.isKeyHeld(4)) {
					++clickY;
				}

				if(ScreenBase.isKeyHeld(9)) {
					clickY = clickX = 0;
				}

				if(clickX > 6 && clickY > 6) {
					resetCueAim();
					MainMenuCanvas.levelsNormal = true;
					gameState.stateTimer = 0;
					clickX = clickY = -10;
				}
			case 3:
			case 4:
				if(ScreenBase.isKeyHeld(32768)) {
					requestState(8);
					return;
				}

				if(ScreenBase.isKeyHeld(65536)) {
					if(gameState.state == 2) {
						if(PoolGame2.justStarted) {
							requestState(10);
						} else {
							showPauseMenu();
						}

						return;
					}

					if(gameState.state > 2 && gameState.state < 5) {
						requestState(gameState.state - 1);
					}
					return;
				}
				break;
			case 5:
				if(ScreenBase.isKeyHeld(65536)) {
					showPauseMenu();
					return;
				}
				break;
			case 6:
				if(MainMenuCanvas.gameMode != 3 && ballsStack.size() > 0 && ScreenBase.isKeyHeld(65536)) {
					showAfterShot();
				}
				break;
			case 7:
				if(ScreenBase.isKeyHeld(32768) && !cueLocked) {
					continueMatch();
				}

				if(ScreenBase.isKeyHeld(65536) && !cueLocked && MainMenuCanvas.gameMode != 3) {
					showPauseMenu();
				}
				break;
			case 8:
				if(confirmPending) {
					if((ScreenBase.isKeyHeld(32768) || ScreenBase.isKeyHeld(16)) && ballsStack.size() > 0) {
						showAfterShot();
					}
				} else if(ScreenBase.isKeyHeld(32768) || ScreenBase.isKeyHeld(16)) {
					requestState(gameState.prevState);
					return;
				}

				if(ScreenBase.isKeyHeld(65536)) {
					showPauseMenu();
					return;
				}
				break;
			case 9:
				if(ScreenBase.isKeyHeld(2)) {
					keyStatus = findNearestBall(keyStatus, ballVector, false);
				} else if(ScreenBase.isKeyHeld(4)) {
					keyStatus = findNearestBall(keyStatus, ballVector, true);
				} else if(ScreenBase.isKeyHeld(1)) {
					keyStatus = findNearestBall(keyStatus, accelVector, false);
				} else if(ScreenBase.isKeyHeld(8)) {
					keyStatus = findNearestBall(keyStatus, accelVector, true);
				}
				break;
			case 10:
				if(ScreenBase.isKeyHeld(32768)) {
					requestState(8);
					return;
				}

				if(ScreenBase.isKeyHeld(65536)) {
					showPauseMenu();
					return;
				}
				break;
			case 12:
				if(ScreenBase.isKeyHeld(65536) && ballsStack.size() > 0) {
					showAfterShot();
				}
				break;
			case 13:
				if(ScreenBase.isKeyHeld(2)) {
					PoolGame2.firstHit = findNearestBall(PoolGame2.firstHit, ballVector, false);
				} else if(ScreenBase.isKeyHeld(4)) {
					PoolGame2.firstHit = findNearestBall(PoolGame2.firstHit, ballVector, true);
				} else if(ScreenBase.isKeyHeld(1)) {
					PoolGame2.firstHit = findNearestBall(PoolGame2.firstHit, accelVector, false);
				} else if(ScreenBase.isKeyHeld(8)) {
					PoolGame2.firstHit = findNearestBall(PoolGame2.firstHit, accelVector, true);
				} else {
					if(ScreenBase.isKeyHeld(16)) {
						requestState(14);
						break;
					}

					if(ScreenBase.isKeyHeld(65536)) {
						requestState(4);
					}
				}
				break;
			case 14:
				if(ScreenBase.isKeyHeld(2) && PoolGame2.secondHit % 2 != 0) {
					PoolGame2.secondHit = PoolGame2.secondHit - 1 < 0 ? 0 : (PoolGame2.secondHit - 1 > 4 ? 4 : PoolGame2.secondHit - 1);
				}

				if(ScreenBase.isKeyHeld(4) && PoolGame2.secondHit % 2 == 0) {
					PoolGame2.secondHit = PoolGame2.secondHit + 1 < 1 ? 1 : (PoolGame2.secondHit + 1 > 5 ? 5 : PoolGame2.secondHit + 1);
				}

				if(ScreenBase.isKeyHeld(1) && PoolGame2.secondHit > 1) {
					PoolGame2.secondHit = PoolGame2.secondHit - 2 < 0 ? 0 : (PoolGame2.secondHit - 2 > 3 ? 3 : PoolGame2.secondHit - 2);
				}

				if(ScreenBase.isKeyHeld(8) && PoolGame2.secondHit < 4) {
					PoolGame2.secondHit = PoolGame2.secondHit + 2 < 2 ? 2 : (PoolGame2.secondHit + 2 > 5 ? 5 : PoolGame2.secondHit + 2);
				}

				if(ScreenBase.isKeyHeld(16)) {
					PoolGame2.justStarted = false;
					dataBytes = gameState.serialize();
					lastScore = PoolGame2.scores[0];
					requestState(5);
				} else if(ScreenBase.isKeyHeld(65536)) {
					requestState(13);
				}
				break;
			case 15:
				if(ScreenBase.isKeyHeld(32784)) {
					clearText();
					requestState(clearanceDelay);
				}

				if(ScreenBase.isKeyHeld(65536)) {
					showPauseMenu();
					return;
				}
				break;
			case 17:
				if(ScreenBase.isKeyHeld(32784)) {
					clearText();
					requestState(PoolGame2.mode == 2 ? 1 : 6);
				}

				if(ScreenBase.isKeyHeld(65536) && ballsStack.size() > 0) {
					showAfterShot();
					return;
				}
				break;
			case 19:
				if(ScreenBase.isKeyHeld(1)) {
					PoolGame2.playerMode = PoolGame2.playerMode + 1 < 2 ? 2 : (PoolGame2.playerMode + 1 > PoolGame2.getMaxPlayers() ? PoolGame2.getMaxPlayers() : PoolGame2.playerMode + 1);
				}

				if(ScreenBase.isKeyHeld(8)) {
					PoolGame2.playerMode = PoolGame2.playerMode - 1 < 2 ? 2 : (PoolGame2.playerMode - 1 > PoolGame2.getMaxPlayers() ? PoolGame2.getMaxPlayers() : PoolGame2.playerMode - 1);
				}
				break;
			case 21:
				if(ScreenBase.isKeyHeld(16)) {
					requestState(1);
				}
			}

			if(gameState.state == 8 && ballCount == 0) {
				if(ScreenBase.isKeyHeld(2) && cursorMode == 1) {
					if(++aimMode < 1) {
						while(aimMode < 1) {
							aimMode += 8;
						}
					} else if(aimMode > 8) {
						while(aimMode > 8) {
							aimMode -= 8;
						}
					}
				}

				if(ScreenBase.isKeyHeld(4) && cursorMode == 1) {
					if(--aimMode < 1) {
						while(aimMode < 1) {
							aimMode += 8;
						}
					} else if(aimMode > 8) {
						while(aimMode > 8) {
							aimMode -= 8;
						}
					}
				}

				if(ScreenBase.isKeyHeld(1) && cursorMode == 1) {
					cursorMode = 0;
					attemptCount = aimMode;
					aimMode = 0;
					if(MainMenuCanvas.levelsNormal) {
						gameState.stateTimer = 0;
						resetCueAim();
					}
				}

				if(ScreenBase.isKeyHeld(8)) {
					if(cursorMode == 0) {
						++cursorMode;
						aimMode = attemptCount;
						if(MainMenuCanvas.levelsNormal) {
							gameState.stateTimer = 0;
							resetCueAim();
						}
					} else if(cursorMode == 1) {
						int pocket;
						if((pocket = findNearestPocket(1, 8)) != 0) {
							aimMode = pocket;
						}
					}
				}
			}

			if(ballCount == 0) {
				if(gameState.state == 2) {
					if(ScreenBase.isKeyHeld(8) && ballsLeft > 0) {
						--ballsLeft;
					}

					if(ScreenBase.isKeyHeld(1) && ballsLeft < 3) {
						++ballsLeft;
					}
				}

				if(gameState.state == 3) {
					if(ScreenBase.isKeyHeld(8)) {
						mode2 -= 11946;
					}

					if(ScreenBase.isKeyHeld(1)) {
						mode2 += 11946;
					}

					if(ScreenBase.isKeyHeld(2)) {
						tiltX -= 11946;
					}

					if(ScreenBase.isKeyHeld(4)) {
						tiltX += 11946;
					}
				}

				if(gameState.state == 4) {
					if(ScreenBase.isKeyHeld(8)) {
						gravity -= 512;
					}

					if(ScreenBase.isKeyHeld(1)) {
						gravity += 512;
					}
				}
			}

		}
	}

	private void handleHeldKeys() {
		if(ballCount == 0) {
			if(gameState.state == 3) {
				if(ScreenBase.wasKeyReleased(8)) {
					mode2 = fixedDivide(mode2, 3);
					autoSteer = false;
				}

				if(ScreenBase.wasKeyReleased(1)) {
					mode2 = fixedDivide(mode2, 3);
					autoSteer = false;
				}

				if(ScreenBase.wasKeyReleased(2)) {
					tiltX = fixedDivide(tiltX, 3);
					autoSteer = false;
				}

				if(ScreenBase.wasKeyReleased(4)) {
					tiltX = fixedDivide(tiltX, 3);
					autoSteer = false;
				}
			}

			if(gameState.state == 4 && ScreenBase.wasKeyReleased(9)) {
				gravity = fixedDivide(gravity, 28);
				autoSteer = false;
			}
		}

	}

	private static void setSelection(AnimatedImage image, int count, int type, int offsetX, int offsetY) {
		selectedType = type;
		selectedCount = count;
	}

	private static void showLabel(String text, int count, int type) {
		int hidePortrait = type == 2 ? 1 : 0;
		Rect bounds;
		int width;
		int margin;
		if(showRank && hidePortrait == 0) {
			bounds = cueBall.bounds;
			width = screenHeight - scaleX(rowUnits) * 2 - Assets.portraitCanvas.getFrameWidth(0);
			margin = 3;
		} else {
			bounds = cueBall.bounds;
			width = screenHeight;
			margin = scaleX(rowUnits) * 2;
		}

		bounds.width = (short)(width - margin);
		cueBall.clear();
		cueBall.appendText(defaultFont, text);
		cueBall.initialize();
		cueBall.bounds.height = (short)(cooldown > cueBall.extent.height + defaultFont.getHeight() / 2 ? cooldown : cueBall.extent.height + defaultFont.getHeight() / 2);
		cueBall.initialize();
		selectedType = type;
		selectedCount = count;
	}

	private static void paintEntry(Graphics graphics) {
		if(fadingOut) {
			return;
		}

		int commentator = selectedType == Assets.indexOfName("COMMENTATOR") ? 1 : 0;
		int margin = scaleX(rowUnits);
		int targetX = screenHeight - cueBall.bounds.width - scaleX(rowUnits);
		cueBall.bounds.x = (short)lerp(gameState.stateTimer * 4 - 32768, screenHeight, targetX);
		cueBall.bounds.y = 0;
		paintBar(graphics, cueBall);
		short boxHeight = cueBall.bounds.height;
		short portraitHeight = Assets.portraitSheet.getFrameHeight(0);
		Hud.overlay.refresh();
		if(showRank && commentator == 0) {
			FrameDrawer.drawFocus(graphics, Assets.portraitCanvas, selectedCount, margin, 0 + (boxHeight - portraitHeight) / 2, null);
		}
	}

	private static void paintBar(Graphics graphics, LayoutContainer box) {
		Assets.indexOfName("COMMENTATOR");
		if(AnimatedImage.clipDirty) {
			graphics.setClip(0, 0, GameCanvas.canvasWidth * 2, GameCanvas.canvasHeight * 2);
			AnimatedImage.clipDirty = false;
		}

		short top = box.bounds.y;
		short height = box.bounds.height;
		int progress = gameState.stateTimer * 8 < 0 ? 0 : (gameState.stateTimer * 8 > 65536 ? 65536 : gameState.stateTimer * 8);
		int center = top + height / 2;
		int barHeight = height * progress < 0 ? -(-(height * progress) >> 16) : height * progress >> 16;
		int barTop = center - barHeight / 2;
		DrawUtil.fillBackground(graphics, 0, 0, barTop, screenHeight, barHeight);
		box.paint(graphics);
		DrawUtil.setColor(graphics, 16777148);
		graphics.drawLine(0, barTop, screenHeight, barTop);
		graphics.drawLine(0, barTop + barHeight, screenHeight, barTop + barHeight);
	}

	private static void showRefMessage(String text) {
		int refType = Assets.indexOfName("REF");
		aimMode = 5;
		setSelection(Assets.portraitCanvas, 2, refType, 0, 0);
		showLabel(text, 2, refType);
	}

	private static void showNotice(String text) {
		aimMode = PoolGame2.mode != 1 && PoolGame2.mode != 2 ? 5 : 9;
		setSelection(Assets.portraitCanvas, 0, 0, 0, 0);
		showLabel(text, 0, 0);
	}

	private static void clearText() {
		emptyText = "";
	}

	public static boolean hasInputText() {
		return emptyText.length() > 0 ? true : false;
	}

	public static void saveReplay(DataOutputStream stream) {
		try {
			if(!isRunning() || MainMenuCanvas.gameMode == 3) {
				stream.writeBoolean(false);
				return;
			}

			stream.writeBoolean(true);
			if(gameState.state == 7) {
				gameState.deserialize(auxBytes);
			}

			if(gameState.state == 5) {
				gameState.deserialize(dataBytes);
				PoolGame2.turnCounter--;
			}

			stream.writeBoolean(aimLocked);
			stream.writeBoolean(replayRunning);
			stream.writeInt(PoolGame2.mode);
			stream.writeInt(mode);
			stream.writeInt(hudScale);
			stream.writeInt(coinTosses[0]);
			stream.writeInt(coinTosses[1]);
			stream.writeInt(PoolGame2.playerCount);
			stream.writeInt(PoolGame2.level);
			stream.writeInt(PoolGame2.shotCount);
			stream.writeBoolean(PoolGame2.shotFinished);
			stream.writeInt(PoolGame2.turnCounter);
			stream.writeInt(PoolGame2.scoreThisShot);
			stream.writeInt(PoolGame2.delayCounter);
			stream.writeInt(PoolGame2.playerMode);

			for(int index = 2; index < PoolGame2.playerMode; ++index) {
				stream.writeInt(PoolGame2.scores[index]);
			}

			PoolGame2.writeBalls(stream);
			PoolGame2.writeState(stream);
			PoolGame2.writeTable(stream);

			for(int index = 0; index < 6; ++index) {
				stream.writeInt(ballRanks[0][index]);
				stream.writeInt(ballRanks[1][index]);
			}

			stream.writeInt(bestScore);
			stream.writeInt(PoolGame2.difficulty);
			stream.writeInt(PoolGame2.shotTimer);
			stream.writeInt(PoolGame2.timeoutTicks);
			stream.writeInt(PoolGame2.minScore);
			stream.writeInt(PoolGame2.retryCounter);
			stream.writeBoolean(hasBreak);
			GameApp.saveReplay("CurrentReplay", 11);
			Vector current = new Vector();
			copyVector(ballsStack, current);
			copyVector(ballsSaved, ballsStack);
			GameApp.saveReplay("BestBreak", 10);
			copyVector(current, ballsStack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadReplay(DataInputStream stream) throws IOException {
		try {
			if(!stream.readBoolean()) {
				return;
			}

			aimLocked = stream.readBoolean();
			replayRunning = stream.readBoolean();
			PoolGame2.mode = stream.readInt();
			int savedMode = stream.readInt();
			hudScale = stream.readInt();
			coinTosses[0] = stream.readInt();
			coinTosses[1] = stream.readInt();
			PoolGame2.playerCount = stream.readInt();
			int savedLevel = stream.readInt();
			PoolGame2.difficulty = 2;
			PoolGame2.setLevel(savedLevel);
			PoolGame2.shotCount = stream.readInt();
			resetGame();
			setMode(savedMode);
			PoolGame2.shotFinished = stream.readBoolean();
			PoolGame2.turnCounter = stream.readInt();
			if(PoolGame2.turnCounter < 0) {
				PoolGame2.turnCounter = 0;
			}

			PoolGame2.scoreThisShot = stream.readInt();
			PoolGame2.delayCounter = stream.readInt();
			PoolGame2.playerMode = stream.readInt();

			int index;
			for(index = 2; index < PoolGame2.playerMode; ++index) {
				PoolGame2.scores[index] = stream.readInt();
			}

			gameState.readBalls(stream);
			PoolGame2.readState(stream);
			PoolGame2.readTable(stream);
			gameState.setState(1);

			for(index = 0; index < 6; ++index) {
				ballRanks[0][index] = stream.readInt();
				ballRanks[1][index] = stream.readInt();
			}

			bestScore = stream.readInt();
			PoolGame2.difficulty = stream.readInt();
			PoolGame2.shotTimer = stream.readInt();
			PoolGame2.timeoutTicks = stream.readInt();
			PoolGame2.minScore = stream.readInt();
			PoolGame2.retryCounter = stream.readInt();
			hasBreak = stream.readBoolean();
			GameApp.loadReplay(10);
			copyVector(ballsStack, ballsSaved);
			GameApp.loadReplay(11);
			if(PoolGame2.turnCounter == 0 && PoolGame2.awaitingShot) {
				PoolGame2.justStarted = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void setCounter(int row, int column, int value) {
		ballRanks[row][column] = value;
	}

	public static void addCounter(int row, int column, int amount) {
		setCounter(row, column, ballRanks[row][column] + amount);
	}

	public static void setMaxCounter(int row, int column, int value) {
		if(value > ballRanks[row][column]) {
			setCounter(row, column, value);
		}

	}

	public static void addCounterRow(int target, int source) {
		int column;
		for(column = 0; column < 5; ++column) {
			setCounter(target, column, ballRanks[target][column] + ballRanks[source][column]);
		}

		for(column = 5; column < 6; ++column) {
			if(ballRanks[source][column] > ballRanks[target][column]) {
				setCounter(target, column, ballRanks[source][column]);
			}
		}

	}

	public static void clearCounterRow(int row) {
		for(int column = 0; column < 6; ++column) {
			ballRanks[row][column] = 0;
		}

	}
}
