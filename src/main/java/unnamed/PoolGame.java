package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class PoolGame extends ScreenBase implements SelectionListener
{
   public static PoolGame2 gameState;
   public static boolean active = false;
   public static boolean cameraLocked = false;   // table camera images are loaded only while set
   public static int mode = 0;                   // training rack: 0 = 6 reds, 1 = 10 reds, 2 = 15 reds, 3 = colours
   public static boolean cueLocked = false;
   public static int[] cache = null;
   public static int[] coinTosses = new int[2];  // games won [0] and lost [1]
   public static int hudScale = 1;
   public static int heading = 64;
   public static int tiltX = 0;
   public static int mode2 = 0;
   public static int gravity = 32768;
   public static int counter = 0;
   public static ResourceSet fontHolder;
   public static ResourceSet ballFile;
   public static ResourceSet shadowFile;
   public static int[][] pointTable;
   public static int[][] stepTable;
   public static String message;
   public static boolean hasBreak;

   // ---- Menu panels ----
   public static Menu2 activeMenu;               // currently shown menu panel
   public static Menu2 pauseMenu;
   public static ClipView pauseTitleItem;
   public static ClipView controlsItem;
   public static ClipView restartItem;
   public static ClipView abandonItem;
   public static ClipView optionsItem;
   public static ClipView quitItem;
   public static ClipView conditionalItem;
   public static ClipView cheatItem;
   public static Menu2 optionsMenu;
   public static ClipView optionsTitleItem;
   public static ClipView soundItem;
   public static ClipView volumeItem;
   public static boolean menuOpen;
   public static boolean exitPending;
   public static Menu2 aimSprite;                // training menu
   public static ClipView trainingTitleItem;
   public static ClipView setup6Item;
   public static ClipView setup10Item;
   public static ClipView setup15Item;
   public static ClipView setColoursItem;
   public static ClipView respotItem;
   public static ClipView undoItem;
   public static ClipView moveCueBallItem;
   public static ClipView mainMenuItem;
   public static LayoutContainer bottomPanel;
   public static Menu2 replayMenu;
   public static ClipView replayTitleItem;
   public static ClipView lastShotReplayItem;
   public static ClipView pottingReplayItem;
   public static ClipView saveReplayItem;
   public static Menu2 replayMenuSecond;         // shown when replay recording is not purchased
   public static ClipView notPurchasedItem;

   // ---- Layout ----
   public static int activeIndex;
   public static int activeColumn;
   public static int screenWidth;
   public static int boardHeight;

   private static boolean hitTopCushion;         // set when winning the stage unlocks the next opponent
   private int loadedTable = -1;                 // currently loaded table index (-1 = none)
   public static String[][] labels;              // table image names per shot
   public static String[][] cushionImageNames;   // cushion image names per shot
   private static int cameraHeight;              // height of the current camera image
   public int imageTable = -1;                   // camera image index for the current table (-1 = none)
   private static byte[][] tableImageData;
   private static byte[][] cushionImageData;
   public Image[] camImages = new Image[4];
   public Image[] backImages = new Image[3];
   public Image overlayImage = null;

   // ---- Screen transition ----
   public static int drawMode;                   // state to switch to when the transition ends
   public static int ballCount;                  // transition kind (0 = none, 2 = switching state)
   public static int animStep;
   public static int animAngle;

   public static int bestScore;
   public static Vector ballsStack;
   public static Vector ballsSaved;
   public static int fadeCounter;
   public static int missCount;
   public static int bankCount;
   public static int aimOffset;
   public static int currentShot;
   public static final int[] cushionIndexMap;
   public static final int[] leftDirs;
   private static int currentCushion;
   public static String[] playerNames;
   public static boolean needsRedraw;

   public static void initTrainingMenu() {
      Font2 font = MenuScreen.messageFont;
      trainingTitleItem.child = new Label(MenuScreen.defaultFont, "\u7ec3\u4e60\u6a21\u5f0f\u83dc\u5355");
      setup6Item.child = new Label(font, "SETUP 6 REDS");
      setup10Item.child = new Label(font, "SETUP 10 REDS");
      setup15Item.child = new Label(font, "SETUP 15 REDS");
      undoItem.child = new Label(font, "UNDO SHOT");
      moveCueBallItem.child = new Label(font, "MOVE CUE BALL");
      mainMenuItem.child = new Label(font, "MAIN MENU");
      setColoursItem.child = new Label(font, "\u8bbe\u7f6e\u989c\u8272");
      respotItem.child = new Label(font, "RESPOT COLOURS");
      optionsTitleItem.child = new Label(MenuScreen.defaultFont, "\u9009\u9879");
      soundItem.child = MainMenuCanvas.soundToggle.child;
      volumeItem.child = MainMenuCanvas.volumeSlider.child;
      optionsMenu.refresh();
   }

   public static void initReplayMenu() {
      Font2 font = MenuScreen.messageFont;
      replayTitleItem.child = new Label(MenuScreen.defaultFont, "\u56de\u653e\u83dc\u5355");
      lastShotReplayItem.child = new Label(font, "\u6700\u540e\u4e00\u6746\u56de\u653e");
      pottingReplayItem.child = new Label(font, "\u5355\u6746\u8fdb\u7403\u56de\u653e");
      saveReplayItem.child = new Label(font, "\u5b58\u50a8\u56de\u653e\u5f55\u50cf");
      replayMenu.refresh();
   }

   public static void initPurchaseMenu() {
      Font2 font = MenuScreen.messageFont;
      notPurchasedItem.child = new Label(font, "\u60a8\u8fd8\u6ca1\u6709\u8d2d\u4e70\u6b64\u529f\u80fd");
      replayMenu.refresh();
   }

   private void buildGameMenu() {
      initMenuItems();
      cheatItem.child = new Label(MenuScreen.messageFont, "CHEAT: FORCE WIN");
      pauseMenu.addItem(pauseTitleItem);
      pauseMenu.addItem(controlsItem);
      pauseMenu.addItem(abandonItem);
      pauseMenu.addItem(restartItem);
      pauseMenu.addItem(cheatItem);
      pauseMenu.addItem(optionsItem);
      pauseMenu.addItem(quitItem);
      pauseMenu.bounds.width = (short)screenWidth;
      pauseMenu.bounds.x = 0;
      pauseMenu.bounds.y = (short)((boardHeight - pauseMenu.bounds.height) / 2);
      pauseMenu.owner = this;
      layoutMenu(pauseMenu);
      pauseMenu.activate();
      optionsMenu.addItem(optionsTitleItem);
      optionsMenu.addItem(soundItem);
      optionsMenu.addItem(volumeItem);
      optionsMenu.owner = this;
      layoutMenu(optionsMenu);
      optionsMenu.activate();
   }

   // sizes the menu to its visible items and centres it vertically
   private static void layoutMenu(Menu2 menu) {
      menu.bounds.height = 0;

      for(int index = 0; index < menu.items.size(); ++index) {
         ClipView item = (ClipView)menu.items.elementAt(index);
         if (!item.hidden) {
            menu.bounds.height += item.bounds.height;
         }
      }

      menu.bounds.y = (short)((boardHeight - menu.bounds.height) / 2);
   }

   private void buildSetupMenu() {
      initTrainingMenu();
      aimSprite.bounds.width = (short)screenWidth;
      aimSprite.bounds.x = 0;
      aimSprite.bounds.height = (short)(10 * MainMenuCanvas.barImage.getItemHeight(0));
      aimSprite.bounds.y = (short)((boardHeight - aimSprite.bounds.height) / 2);
      aimSprite.addItem(trainingTitleItem);
      aimSprite.addItem(moveCueBallItem);
      aimSprite.addItem(setup6Item);
      aimSprite.addItem(setup10Item);
      aimSprite.addItem(setup15Item);
      aimSprite.addItem(setColoursItem);
      aimSprite.addItem(respotItem);
      aimSprite.addItem(undoItem);
      aimSprite.addItem(optionsItem);
      aimSprite.addItem(mainMenuItem);
      aimSprite.owner = this;
      aimSprite.activate();
      optionsMenu.addItem(optionsTitleItem);
      optionsMenu.addItem(soundItem);
      optionsMenu.addItem(volumeItem);
      optionsMenu.owner = this;
      layoutMenu(optionsMenu);
      optionsMenu.activate();
   }

   private void buildReplayMenu() {
      initReplayMenu();
      replayMenu.bounds.width = (short)screenWidth;
      replayMenu.bounds.x = 0;
      replayMenu.bounds.height = (short)(4 * MainMenuCanvas.barImage.getItemHeight(0));
      replayMenu.bounds.y = (short)((boardHeight - replayMenu.bounds.height) / 2);
      replayMenu.addItem(replayTitleItem);
      replayMenu.addItem(lastShotReplayItem);
      replayMenu.addItem(pottingReplayItem);
      replayMenu.addItem(saveReplayItem);
      replayMenu.owner = this;
      replayMenu.activate();
   }

   private void buildPurchaseMenu() {
      initPurchaseMenu();
      replayMenuSecond.bounds.width = (short)screenWidth;
      replayMenuSecond.bounds.x = 0;
      replayMenuSecond.bounds.height = (short)(4 * MainMenuCanvas.barImage.getItemHeight(0));
      replayMenuSecond.bounds.y = (short)((boardHeight - replayMenuSecond.bounds.height) / 2);
      replayMenuSecond.addItem(notPurchasedItem);
      replayMenuSecond.owner = this;
      replayMenuSecond.activate();
   }

   public final void showMenu(ScreenBase menu, boolean animate) {
      activeMenu = (Menu2)menu;
      layoutMenu(activeMenu);
      activeMenu.activate();
   }

   private static void updateUndoItem() {
      undoItem.hidden = gameState.state == 5;
   }

   private void showPauseMenu() {
      updateHud(-1);
      MusicPlayer.stopPlayback(1);
      Menu2 menu;
      if (PoolGame2.gameType == 1) {
         updateUndoItem();
         menu = aimSprite;
      } else {
         if (hasHint()) {
            Label label = (Label)controlsItem.child;
            String text;
            if (MainMenuCanvas.levelsNormal) {
               text = "\u9690\u85cf\u63a7\u5236";
            } else {
               text = "\u663e\u793a\u63a7\u5236";
            }

            label.setText(text);
            controlsItem.hidden = false;
         } else {
            controlsItem.hidden = true;
         }

         abandonItem.hidden = MainMenuCanvas.gameMode != 1;
         cheatItem.hidden = !AppCanvas.cheatsEnabled;
         restartItem.hidden = MainMenuCanvas.gameMode == 3 || PoolGame2.restartLocked;
         conditionalItem.hidden = PoolGame2.gameType != 3 || !PoolGame2.retryAllowed || gameState.state == 5;
         layoutMenu(pauseMenu);
         menu = pauseMenu;
      }

      showMenu(menu, true);
      menuOpen = true;
   }

   private void showAfterShot() {
      if (!PurchaseDialog.recordUnlocked) {
         menuOpen = true;
         updateHud(-2);
         replayMenuSecond.refresh();
         showMenu(replayMenuSecond, true);
      } else {
         menuOpen = true;
         updateHud(-1);
         replayMenu.refresh();
         showMenu(replayMenu, true);
      }

   }

   public static void onShotEnded(int winner) {
      if (MainMenuCanvas.gameMode != 3) {
         PoolGame2.gameOver = true;
         PoolGame2.winner = winner;
         hasBreak = winner == 0;
         if (gameState.state != 7) {
            if (PoolGame2.activePlayer == 0) {
               setMaxCounter(0, 5, PoolGame2.breakScore);
               updateBestScore(PoolGame2.breakScore);
               if (bestScore >= 100) {
                  addCounter(0, 2, 1);
               }
            }

            addCounterRow(1, 0);
            addCounter(1, 3, 1);
            if (winner == 0) {
               coinTosses[0]++;
               addCounter(1, 4, 1);
            } else {
               coinTosses[1]++;
            }
         }

         if (cache == null && gameState.state != 7 && PoolGame2.playerCount == 1 && PoolGame2.gameType == 0) {
            int slot = GameApp.hiscoreTable.count(2);
            int lowest = GameApp.hiscoreTable.lowest(2);
            if (bestScore > lowest && bestScore >= 2) {
               Vector saved = new Vector();
               copyVector(ballsStack, saved);
               copyVector(ballsSaved, ballsStack);
               if (GameApp.saveReplay("BREAK", 5 + slot) != 1) {
                  GameApp.hiscoreTable.put(2, slot, bestScore);
                  GameApp.hiscoreTable.put(2, slot, playerNames[1]);
               }

               copyVector(saved, ballsStack);
            }
         }

         requestState(12);
      }
   }

   public final void onItemSelected(ScreenBase menu, ClipView item) {
      if (menu == pauseMenu) {
         if (item == quitItem) {
            if (MainMenuCanvas.levelType != -1) {
               GameApp.saveAll();
               PoolGame2.gameOver = true;
            }

            GameApp.resetGame();
         }

         if (item == restartItem) {
            GameApp.resetGame();
            MainMenuCanvas.instance.showMessage("确定重新开始吗?", 23, 24, true);
         }

         if (item == abandonItem) {
            GameApp.resetGame();
            MainMenuCanvas.instance.showMessage("Abandon current game and return to Timeline?", 29, 30, true);
         }

         if (item == optionsItem) {
            showMenu(optionsMenu, false);
         }

         if (item == controlsItem) {
            MainMenuCanvas.levelsNormal = !MainMenuCanvas.levelsNormal;
            if (MainMenuCanvas.levelsNormal) {
               resetHintState();
               gameState.stateTimer = 0;
            }

            menuOpen = false;
         }

         if (item == cheatItem) {
            if (PoolGame2.activePlayer == 0) {
               updateBestScore(PoolGame2.breakScore);
            }

            if (PoolGame2.activePlayer == 0) {
               setMaxCounter(0, 5, PoolGame2.breakScore);
            }

            PoolGame2.stillCounter = 2;
            onShotEnded(0);
            menuOpen = false;
         }
      }

      if (menu == optionsMenu && item == soundItem) {
         MainMenuCanvas.instance.onItemSelected(MainMenuCanvas.optionsMenu, MainMenuCanvas.soundToggle);
      }

      if (menu == replayMenu) {
         if (item == lastShotReplayItem) {
            replayLast();
            menuOpen = false;
         }

         if (item == pottingReplayItem) {
            restartReplay();
            menuOpen = false;
         }

         if (item == saveReplayItem) {
            MainMenuCanvas.saveReplayMode = true;
            GameApp.setScreen(MainMenuCanvas.saveReplayMenu);
            menuOpen = false;
         }
      }

      if (menu == aimSprite) {
         if (item == optionsItem) {
            showMenu(optionsMenu, false);
         }

         if (item == mainMenuItem) {
            GameApp.saveAll();
            PoolGame2.gameOver = true;
            GameApp.resetGame();
         }

         if (item == undoItem) {
            undoMove();
            menuOpen = false;
         }

         if (item == moveCueBallItem) {
            PoolGame2.ballInHand = true;
            activeIndex = 0;
            requestState(10);
            menuOpen = false;
         }

         if (item == setup6Item || item == setup10Item || item == setup15Item || item == setColoursItem) {
            mode = item == setup6Item ? 0 : (item == setup10Item ? 1 : (item == setup15Item ? 2 : 3));
            resetGame();
            PoolGame2.startFrame(1);
            PoolGame2.setupBalls();
            gameState.prepare();
            PoolGame2.ballInHand = true;
            activeIndex = 0;
            requestState(10);
            menuOpen = false;
         }

         if (item == respotItem) {
            for(int ball = 1; ball < 7; ++ball) {
               PoolGame2.pottedColours &= ~(1 << ball);
            }

            for(int ball = 1; ball < 7; ++ball) {
               gameState.respotBall(ball);
            }

            menuOpen = false;
         }
      }

      if (!menuOpen) {
         updateHud(gameState.state);
      }

   }

   private static void handleGameStart() {
      if (GameApp.state == 2) {
         if (MainMenuCanvas.gameMode == 3) {
            PoolGame2.gameOver = true;
            GameApp.setState(1);
            MainMenuCanvas.instance.exitScreen(false);
            MainMenuCanvas.instance.showMenu(MainMenuCanvas.purchaseMenu, false);
            if (MainMenuCanvas.savingReplay) {
               MainMenuCanvas.instance.showMenu(MainMenuCanvas.saveReplayMenu, false);
            } else {
               MainMenuCanvas.instance.showMenu(MainMenuCanvas.loadReplayMenu, false);
            }

            MainMenuCanvas.instance.enterScreen(MenuScreen.currentScreen);
         } else {
            hitTopCushion = false;
            if (MainMenuCanvas.gameMode == 0 && PoolGame2.winner == 0) {
               int stageIndex = VersusScreen.indexOfStage(PoolGame2.stageId);
               int nextStage = -1;
               if (stageIndex < VersusScreen.opponentIds.length - 1) {
                  nextStage = stageIndex + 1;
               }

               if (nextStage != -1 && MainMenuCanvas.upgradeSetting(0, nextStage)) {
                  hitTopCushion = true;
               }
            }

            if (MainMenuCanvas.gameMode == 0) {
               GameApp.deleteSlot(MainMenuCanvas.levelType);
               switch(PoolGame2.gameType) {
               case 0:
                  if (PoolGame2.playerCount == 0) {
                     GameApp.setScreen(MainMenuCanvas.mainMenu);
                  } else if (hitTopCushion) {
                     int opponent = VersusScreen.opponentIds[MainMenuCanvas.settings[0]];
                     GameApp.resetGame();
                     MainMenuCanvas.instance.showMessage(new StringBuffer("\u5389\u5bb3\u554a!\n\n\u4f60\u89e3\u9501\u4e86\n ").append(VersusScreen.getPlayerName(opponent)).toString(), 19, -1, true);
                  } else {
                     GameApp.setScreen(MainMenuCanvas.mainMenu);
                  }
                  break;
               case 2:
               case 3:
                  GameApp.setScreen(MainMenuCanvas.playMenu);
                  break;
               default:
                  GameApp.resetGame();
               }
            } else if (MainMenuCanvas.gameMode == 2) {
               GameApp.setScreen(MainMenuCanvas.mainMenu);
            } else if (MainMenuCanvas.gameMode == 4) {
               GameApp.deleteSlot(MainMenuCanvas.levelType);
               GameApp.setScreen(MainMenuCanvas.playMenu);
            } else {
               GameApp.resetGame();
            }

         }
      }
   }

   private void startGame() {
      currentCushion = -1;
      loadedTable    = -1;
      imageTable     = -1;
      bottomPanel.attach();

      try {
         loadTableResources();
         fontHolder.load();
         ballFile.load();
         shadowFile.load();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void stopGame() {
      bottomPanel.detach();

      try {
         unloadTable();
         fontHolder.unload();
         ballFile.unload();
         shadowFile.unload();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void loadTableResources() {
      try {
         currentShot = 0;
         loadImageData();
         selectTable(0);
         layoutMenu(pauseMenu);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void releaseImageData() {
      int index;
      if (tableImageData != null) {
         for(index = 0; index < tableImageData.length; ++index) {
            tableImageData[index] = null;
         }

         tableImageData = null;
      }

      if (cushionImageData != null) {
         for(index = 0; index < cushionImageData.length; ++index) {
            cushionImageData[index] = null;
         }

         cushionImageData = null;
      }

   }

   private static byte[] loadResourceBytes(String path) {
      InputStream input;
      try {
         input = Application.instance.getClass().getResourceAsStream(path);
      } catch (Exception e) {
         return null;
      }

      if (input == null) {
         return null;
      } else {
         try {
            int available;
            if ((available = input.available()) <= 0) {
               return null;
            } else {
               DataInputStream stream = new DataInputStream(input);
               byte[] data = new byte[available];
               stream.readFully(data);
               return data;
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   private void loadImageData() {
      releaseImageData();
      tableImageData = new byte[labels[currentShot].length][];
      cushionImageData = new byte[labels[currentShot].length][];

      int index;
      for(index = 0; index < tableImageData.length; ++index) {
         tableImageData[index] = loadResourceBytes(new StringBuffer().append(labels[currentShot][index]).append(".png").toString());
      }

      for(index = 0; index < cushionImageData.length; ++index) {
         cushionImageData[index] = loadResourceBytes(new StringBuffer().append(cushionImageNames[currentShot][index]).append(".png").toString());
      }

   }

   private void selectTable(int tableIndex) {
      if (loadedTable != tableIndex && cameraLocked) {
         needsRedraw = true;

         try {
            for(int index = 0; index < 4; ++index) {
               if (camImages[index] == null) {
                  camImages[index] = Image.createImage(new StringBuffer().append("/cam_").append(index).append(".png").toString());
               }
            }

            for(int index = 0; index < 3; ++index) {
               if (backImages[index] == null) {
                  backImages[index] = Image.createImage(new StringBuffer().append("/cam_").append(index + 1).append("-cushion.png").toString());
               }
            }
         } catch (Exception e) {
            System.out.println("load table image error");
         }

         if (imageTable != cushionIndexMap[tableIndex]) {
            if (PoolGame2.playerCount == 1) {
               try {
                  overlayImage = null;
                  if (cushionIndexMap[tableIndex] != 1 && cushionIndexMap[tableIndex] != 0) {
                     overlayImage = Image.createImage(new StringBuffer().append("/im/player").append(VersusScreen.selectOpponent()).append(cushionIndexMap[tableIndex]).append(".png").toString());
                  }
               } catch (Exception e) {
                  System.out.println(new StringBuffer().append("load table player error = player").append(VersusScreen.selectOpponent()).append(cushionIndexMap[tableIndex]).toString());
               }
            }

            imageTable = cushionIndexMap[tableIndex];
         }

         cameraHeight = camImages[imageTable] != null ? camImages[imageTable].getHeight() : 0;
         if (tableIndex == 0) {
            bankCount = boardHeight - MainMenuCanvas.barImage.getItemHeight(0);
            missCount = (cameraHeight - bankCount) / 2;
            aimOffset = (boardHeight - bankCount) / 2;
         }

         loadedTable = tableIndex;
         fadeCounter = 1;
      }
   }

   private void unloadTable() {
      overlayImage = null;
      loadedTable = -1;
      imageTable = -1;

      for(int index = 0; index < 4; ++index) {
         camImages[index] = null;
      }

      backImages[0] = null;
      backImages[1] = null;
      backImages[2] = null;
      releaseImageData();
   }

   public static void setReplaySpeed(int value) {
      resetScores();
      hudScale = value;
   }

   private static void resetScores() {
      coinTosses[0] = 0;
      coinTosses[1] = 0;
      hasBreak = false;
   }

   private static void resetPhysics() {
      heading = PoolGame2.randomRange(60, 68);
      tiltX = 0;
      mode2 = 0;
      gravity = 32768;
   }

   public static void resetGame() {
      menuOpen = false;
      exitPending = false;
      needsRedraw = true;
      ballsStack.removeAllElements();
      bestScore = 0;
      resetPhysics();
      currentCushion = -1;
      chooseMode();
      cache = null;
      cueLocked = false;
      gameState.clear();
      resetLayout();
      initLabels();
      Application.collectGarbage();
   }

   public static void stopMusic() {
      MusicPlayer.stopPlayback(0);
   }

   public static boolean isRunning() {
      return !PoolGame2.gameOver;
   }

   // 要求状态
   public static void requestState(int state) {
      if (ballCount != 2 || drawMode != state) {
         if (ballCount == 2 || gameState.state != state) {
            drawMode = state;
            ballCount = 2;
         }
      }
   }

   private static void updateAnimation() {
      if (ballCount != 0) {
         animStep += Application.frameSpeed;
         if (animStep < 0) {
            animStep = 0;
         } else if (animStep > 16384) {
            animStep = 16384;
         }

         // fixed-point: animStep * 4 maps 0..16384 onto 0..65536
         int scaled = ((animStep ^ 0x40000) & 0x8000000) != 0 ? -(int)(-animStep * 262144L >> 16) : (int)(animStep * 262144L >> 16);
         if (ballCount == 1) {
            animAngle = scaled;
         } else {
            animAngle = 65536 - scaled;
         }

         if (animStep >= 16384) {
            animStep = 0;
            if (ballCount == 2) {
               gameState.setState(drawMode);
               return;
            }

            ballCount = 0;
         }
      } else {
         animAngle = 65536;
      }

   }
}
