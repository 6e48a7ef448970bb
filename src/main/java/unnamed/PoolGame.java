/*
 * Runs the in-game table screen of a snooker-style game. Each update reads keys and advances a
 * numbered game state held in gameState, and paint draws the camera background, table markings,
 * depth-sorted ball sprites, HUD, aim guides and a 3-D cue. A state change goes through
 * requestState: it stores the target in drawMode, updateAnimation slides the HUD out before
 * committing it, and enterState prepares the state being entered. Static fields link aiming,
 * shooting, undo, replays and save games: the PoolGame2 positions and masks, the shot inputs
 * heading, tiltX, mode2 and shotPower, the snapshot stacks ballsStack and ballsSaved, and the
 * per-view matrices in shotTable. The constructor must run before any static method because it
 * allocates every scratch vector and menu. onShow then loads the images and stopGame drops them.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that draws the aim guides and the slab mesh for the current
 * shot. All geometry uses 16.16 fixed-point integer math.
 */
public final class PoolGame extends ScreenBase implements SelectionListener
{
   /**
    * The single PoolGame2 instance built by the constructor. Its state field selects the branch
    * taken in update, handleKeyPresses, paintStateOverlay and updateHud, and its setState method
    * commits a state change.
    */
   public static PoolGame2 gameState;
   public static boolean active = false;
   public static boolean cameraLocked = false;   // table camera images are loaded only while set
   public static int mode = 0;                   // training rack: 0 = 6 reds, 1 = 10 reds, 2 = 15 reds, 3 = colours
   /**
    * When set, update returns right after updateAnimation, so timers, key-driven play and physics
    * stop. finishReplay and the state 7 skip key then do nothing, restartReplay keeps no state to
    * return to, and drawButtonBar leaves out the bar image. resetGame clears it.
    */
   public static boolean cueLocked = false;
   /**
    * onShotEnded offers the break to the high score table only while this is null; resetGame sets
    * it back to null.
    */
   public static int[] cache = null;
   public static int[] coinTosses = new int[2];  // games won [0] and lost [1]
   /**
    * Frames in a match. isMatchOver and state 12 end the match once a side has matchFrames / 2 + 1
    * wins, e.g. 3 wins when matchFrames is 5. updateScoreText shows the value between the two win
    * counts.
    */
   public static int matchFrames = 1;
   /**
    * Aim direction, where 65536 is one full turn. Shifted left by 8 it becomes the sine-table
    * angle (full turn 0x1000000), so heading 16384 is a quarter turn. State 2 turns it,
    * enterState(1) points it at the nearest legal ball, and resetPhysics picks it at random from
    * 60..68.
    */
   public static int heading = 64;
   /**
    * Side position of the cue tip, a 16.16 value that state 3 keeps within -65536..65536; it is
    * snapped to thirds when the shot is taken.
    */
   public static int tiltX = 0;
   /**
    * Vertical position of the cue tip, with the same range as tiltX except that the floor is 0
    * while PoolGame2.canPlaceCue is set. paintSpinSelector draws positive values higher on the
    * grid.
    */
   public static int mode2 = 0;
   /**
    * Shot strength from 0 to 65536, so 32768 is half power. State 4 changes it, and it is snapped
    * to 28 steps before gameState.shoot.
    */
   public static int shotPower = 32768;
   public static int counter = 0;
   public static ImageBank fontHolder;
   public static ImageBank ballFile;
   public static ImageBank shadowFile;
   public static int[][] pointTable;
   public static int[][] stepTable;
   /**
    * Title text that updateTitle sets for the current state and drawTitle draws; null draws
    * nothing.
    */
   public static String message;
   /**
    * Set by onShotEnded when player 0 wins the frame, and kept in save games by saveReplay and
    * loadReplay.
    */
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
   public static ClipView retryItem;
   public static ClipView cheatItem;
   public static Menu2 optionsMenu;
   public static ClipView optionsTitleItem;
   public static ClipView soundItem;
   public static ClipView focusItem;
   /**
    * While set, update runs with menuLayer 1, key presses go only to activeMenu, and paint draws
    * the active panel over the table. When a menu action clears it, onItemSelected restores the
    * soft-key labels through updateHud.
    */
   public static boolean menuOpen;
   /**
    * While set, handleKeyPresses skips the menu branch even with menuOpen set and handles the
    * current game state instead; resetGame clears it.
    */
   public static boolean fadeComplete;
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
   /**
    * Panel painted under the message box in state 0 when the intro is shown. Its bounds are
    * recomputed from messageBox on every paint, and onShow and stopGame show and hide it.
    */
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
   /**
    * Set from Metrics.screenWidth. The constructor copies the same value into screenHeight, which
    * the drawing code uses as the horizontal extent when centring text and images.
    */
   public static int screenWidth;
    // Bottom edge of the HUD bar.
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
    // 底部半张的图片
   public Image[] backImages = new Image[3];
   public Image overlayImage = null;

   // ---- Screen transition ----
   public static int drawMode;                   // state to switch to when the transition ends
   public static int ballCount;                  // transition kind (0 = none, 2 = switching state)
   /**
    * Transition progress from 0 to 16384. updateAnimation advances it by Application.frameSpeed,
    * and it is reset to 0 whenever a slide starts or ends.
    */
   public static int animStep;
   /**
    * Slide position from 0 (hidden) to 65536 (fully shown), which HUD parts pass to lerp. It stays
    * at 65536 while no transition runs.
    */
   public static int animAngle;

   /**
    * Highest break in this game. Only updateBestScore raises it, and onShotEnded compares it with
    * the high score table.
    */
   public static int bestScore;
   /**
    * Serialized game states, one pushed by pushSnapshot for each shot of the current break.
    * Replays restore them in order, undoMove drops the newest, and serializeHistory and
    * loadHistory store them.
    */
   public static Vector ballsStack;
   /**
    * Copy of ballsStack taken whenever bestScore improves, so the best break can still be replayed
    * or saved after ballsStack has been cleared.
    */
   public static Vector ballsSaved;
   /**
    * Number of update calls whose frame time is forced to zero. loadViewImages sets it to 1, so
    * the time spent loading images is not played out as one long step.
    */
   public static int fadeCounter;
   /**
    * Half the amount by which the overhead image is taller than bankCount; it serves as the
    * image's centring offset and as scrollRange. A 400-pixel image over 300 visible pixels gives
    * 50.
    */
   public static int missCount;
   /**
    * Board height less one bar image: the part of the screen that the overhead view shows above
    * the bottom bar.
    */
   public static int bankCount;
   /**
    * Half of boardHeight minus bankCount, i.e. half the bar height; the scroll limits and the
    * overhead image offset are shifted by it.
    */
   public static int aimOffset;
   public static int currentShot;
   public static final int[] cushionIndexMap;
   public static final int[] leftDirs;
   /**
    * View whose camera matrices are currently loaded. -1 makes the next selectView rebuild them
    * even if aimMode has not changed.
    */
   private static int currentCushion;
    // Player-name slots: [0] = player-1, [1] = player-2 / AI label.
   public static String[] playerNames;
   /**
    * When set, drawBalls reprojects every ball and rebuilds the draw order, instead of
    * reprojecting only the moving balls. It is cleared after drawBalls sorts in a camera view, and
    * code that moves the camera or a ball sets it.
    */
   public static boolean needsRedraw;
   public static boolean keepCareer, keepSession;  // cleared by MainMenuCanvas for a new game of another mode; nothing reads them
   public static int helpMode;                     // 0 hides the intro panel in state 0, 3 shows only the prompt in state 6
   private static boolean hintHidden;              // hideHint: the message box stays hidden until the next message

   static {
      // per pocket (PoolGame2.findPocket), the camera views chooseFollowView tries for a ball running into it:
      // the three views that have that pocket nearest their view axis, nearest first
      candidateGroups = new int[][]{{8, 1, 2}, {2, 1, 8}, {7, 6, 8}, {3, 2, 4}, {6, 5, 4}, {4, 5, 6}};
      // aim turn rate per second (heading: 65536 = one turn) for the 4 step levels set in state 2 (ballsLeft)
      aimTurnRates = new int[]{256, 1024, 4096, 8192};
      // aim preview by difficulty tier (16.16 inches): cue ball legs, and the object ball's path
      // (baseLimit minus its distance from the cue ball, kept within min..max); shorter for stronger tiers
      stepLimitTable = new int[]{36 << 16, 24 << 16, 12 << 16};
      baseLimitTable = new int[]{120 << 16, 84 << 16, 48 << 16};
      minLimitTable = new int[]{24 << 16, 12 << 16, 6 << 16};
      maxLimitTable = new int[]{96 << 16, 60 << 16, 30 << 16};
      cueVector = new int[]{0, 0, 65536};         // up: crossed with a ball's velocity gives its rolling axis
      bounceVector = new int[]{65536, 0};         // the two axes that sort directions into 8 sprite sectors
      frictionVector = new int[]{0, 65536};
   }

   // Built once, after MainMenuCanvas has loaded the fonts and the bar image.
   public PoolGame() {
      gameState = new PoolGame2();
      // Both fields get the width: screenHeight is the horizontal extent used by most drawing
      // code, and boardHeight on the next line holds the real height.
      screenWidth = screenHeight = Metrics.screenWidth;
      boardHeight = Metrics.screenHeight;
      font = ScreenManager.messageFont;
      defaultFont = ScreenManager.defaultFont;
      ballsStack = new Vector();
      ballsSaved = new Vector();
      pauseMenu = new Menu2();
      optionsMenu = new Menu2();
      aimSprite = new Menu2();
      replayMenu = new Menu2();
      replayMenuSecond = new Menu2();
      pauseTitleItem = new ClipView(false);
      controlsItem = new ClipView(true);
      restartItem = new ClipView(true);
      abandonItem = new ClipView(true);
      optionsItem = new ClipView(true);
      quitItem = new ClipView(true);
      retryItem = new ClipView(true);
      cheatItem = new ClipView(true);
      optionsTitleItem = new ClipView(false);
      soundItem = new ClipView(true);
      focusItem = new ClipView(true);
      trainingTitleItem = new ClipView(false);
      setup6Item = new ClipView(true);
      setup10Item = new ClipView(true);
      setup15Item = new ClipView(true);
      setColoursItem = new ClipView(true);
      respotItem = new ClipView(true);
      undoItem = new ClipView(true);
      moveCueBallItem = new ClipView(true);
      mainMenuItem = new ClipView(true);
      replayTitleItem = new ClipView(false);
      lastShotReplayItem = new ClipView(true);
      pottingReplayItem = new ClipView(true);
      saveReplayItem = new ClipView(true);
      notPurchasedItem = new ClipView(false);
      dialog = new LayoutContainer();
      bottomPanel = new LayoutContainer();
      messageBox = new LayoutContainer();
      playerNames = new String[2];
      mPlayerNamesShort = playerNames;             // the names are the short ones already (VersusScreen.getShortName)
      ballNumbers = new int[2];
      valueTexts = new String[2];
      textParams = new Rect(0, 0, 0, 0);
      // Full-board rectangle that the HUD text calls pass to Font2.drawString as the clip area.
      boardRect = new Rect(0, 0, screenWidth, boardHeight);
      ballRanks = new int[2][6];
      tmpPoint = new int[3];
      tmpVec1 = new int[3];
      tmpVec2 = new int[3];
      tmpVec3 = new int[3];
      accelVector = new int[3];
      ballVector = new int[3];
      contactVector = new int[3];
      clampedPos = new int[3];
      ballPos = new int[3];
      projection = new int[3];
      projectedPoints = new int[2][3];
      dirVector = new int[3];
      tempVector = new int[3];
      resultVector = new int[3];
      unusedVector = new int[3];
      shotVector = new int[3];
      resultVec = new int[3];
      aimPoint = new int[3];
      ballY = new int[3];
      anchor = new int[3];
      anchorA = new int[3];
      anchorB = new int[3];
      anchorEnd = new int[3];
      savedPoint0 = new int[3];
      savedPoint1 = new int[3];
      scratchPoint = new int[3];
      delta = new int[3];
      normal = new int[3];
      rotated = new int[3];
      crossVec = new int[3];
      segmentPoints = new int[2][3];
      localPos = new int[3];
      velocityTmp = new int[3];
      scratchVector = new int[3];
      matrixA = new int[4][3];
      matrixB = new int[4][3];
      projected = new int[2][3];
      baseVerts = new int[4][3];
      sideVerts = new int[5][3];
      topVerts = new int[7][3];
      // Per-ball arrays sized for 22 balls. cuePos holds each ball's unit orientation axis, which
      // rotateBallAxes turns; cueAngle and cuePower hold the sprite frame index and flip code from
      // updateBallSprite; ballScreenPos and ballIndex hold the projected positions and draw order
      // used by drawBalls.
      cuePos = new int[22][3];
      cueAngle = new int[22];
      cuePower = new int[22];
      ballScreenPos = new int[22][3];
      ballIndex = new int[22];
      depths = new int[2];
      clipBounds = new int[4];
      // in-game sprites: images load when first drawn, are dropped by stopGame and reloaded by onShow
      ballFile = new ImageBank("/balls.is", false, false);
      shadowFile = new ImageBank("/shadows.is", false, false);
      fontHolder = new ImageBank("/hud.is", false, false);
      // Sprite sequences for ball ids 0..7: "ball<n>" for camera views and "rack<n>" for the
      // overhead view. Ball ids come from PoolGame2.clampRow.
      for (int i = 0; i < 8; i++) {
         ballImages[i] = ballFile.getSequence(new StringBuffer("ball").append(i).toString());
         rackSprites[i] = ballFile.getSequence(new StringBuffer("rack").append(i).toString());
      }
      ballShadowImage = shadowFile.getSequence("shadow");
      aimSprite2 = shadowFile.getSequence("rack-shadow");
      indicatorSprite = fontHolder.getSequence("turn");
      spinImage = fontHolder.getSequence("spin");
      tipImage = fontHolder.getSequence("tip");
      barImages[0] = fontHolder.getSequence("gauge-top");
      barImages[1] = fontHolder.getSequence("gauge-bottom");
      replaySprite = fontHolder.getSequence("replay");
      // one table (currentShot is always 0); initViews fills its names, weights and camera views
      labels = new String[1][];
      cushionImageNames = new String[1][];
      cushionWeights = new int[1][];
      // For each table and camera view, a 4x3 matrix. Rows 0..2 are the camera axes, with row 2
      // the viewing direction, and row 3 is the camera position, as selectView, isNearPocket and
      // transformPoint read them.
      shotTable = new int[1][cushionIndexMap.length][4][3];
      initViews(0, "/cam_", "10.0,2.5,2.6,2.3"); // images /cam_0..3 and the zoom of each camera pose
      cameraLocked = true;                          // the camera images may load from now on
      // These calls need the buffers and Config values set up above. buildArcPoints fills the D
      // arc, randomizeBallAxes seeds cuePos, and the menu builders read MainMenuCanvas.barImage
      // for their heights.
      buildArcPoints();
      randomizeBallAxes();
      buildGameMenu();
      buildSetupMenu();
      buildReplayMenu();
      buildPurchaseMenu();
   }

   // ScreenBase: the screen keeps the full-screen bounds every Widget starts with
   public final void initialize() {
   }

   public final void onHide() {
   }

   /**
    * Builds fresh Label children for the pause-menu rows: the title in the default font, the other
    * rows in the message font.
    */
   public static void initMenuItems() {
      Font2 font = ScreenManager.messageFont;
      pauseTitleItem.child = new Label(ScreenManager.defaultFont, "\u6e38\u620f\u83dc\u5355");
      controlsItem.child = new Label(font, "\u663e\u793a\u63a7\u5236");
      restartItem.child = new Label(font, "\u91cd\u65b0\u5f00\u59cb");
      abandonItem.child = new Label(font, "ABANDON GAME");
      optionsItem.child = new Label(font, "\u9009\u9879");
      quitItem.child = new Label(font, "\u9000\u51fa");
      retryItem.child = new Label(font, "RETRY");
   }

   // label of rack-size option i of the settings menu (PoolGame.mode 0, 1, 2 = 6, 10, 15 reds)
   public static String rackSizeLabel(int row, int i) {
      // Rack size from the option index: 0 gives 6, otherwise 5 * i + 5, so 1 gives 10 and 2 gives
      // 15. The label is that number followed by a fixed suffix.
      return new StringBuffer().append(i == 0 ? 6 : 5 * i + 5).append("\u4e2a\u7ea2\u7403").toString();
   }

   // default hot-seat player name
   private static String playerName(int i) {
      // The number shown is the slot plus one, so slot 0 is labelled 1.
      return new StringBuffer("\u73a9\u5bb6 ").append(i + 1).toString();
   }

   // name of a ball id: 0 white .. 6 black, 7 red (as getPrimaryColor)
   private static String colorName(int id) {
      // Picks one character of an eight-character string, so id must lie in 0..7 or substring
      // throws.
      return "\u767d\u9ec4\u7eff\u68d5\u84dd\u7c89\u9ed1\u7ea2".substring(id, id + 1);
   }

   // ring around a ball on the table; targetBall may hold a cushion index: skip what is no ball there
   private static void highlightBall(Graphics g, int ball) {
      // Draws only for an index that is an active ball. The ring sits at ball-centre height with
      // twice the ball radius, in the same colour as getPrimaryColor(0).
      if (ball >= 0 && ball < PoolGame2.ballCount && (PoolGame2.activeMask & 1 << ball) != 0) {
         drawCircle(g, PoolGame2.positions[ball][0], PoolGame2.positions[ball][1], Config.halfStroke, Config.halfStroke * 2, 14939352);
      }
   }

   // hides the referee / notice message box (showRefMessage, showNotice)
   private static void hideHint() {
      hintHidden = true;
   }

   // camera view to show after a message (selectView picks it up on the next paint)
   private static void setAimMode(int view) {
      aimMode = view;
   }

   // HUD of a new game: no pending message, scores redrawn
   private static void resetLayout() {
      clearText();
      updateScoreText();
   }

   static int scaleX(int v) {
      return Metrics.scaleX(v);
   }

   static int scaleY(int v) {
      return Metrics.scaleY(v);
   }

   static int scale(int v) {
      return Metrics.scaleX(v);
   }

   /**
    * soundItem and focusItem reuse the Label children of the main menu's sound and volume rows, so
    * a label change made there also shows here. optionsMenu.onShow refreshes the panel afterwards.
    */
   public static void initTrainingMenu() {
      Font2 font = ScreenManager.messageFont;
      trainingTitleItem.child = new Label(ScreenManager.defaultFont, "\u7ec3\u4e60\u6a21\u5f0f\u83dc\u5355");
      setup6Item.child = new Label(font, "SETUP 6 REDS");
      setup10Item.child = new Label(font, "SETUP 10 REDS");
      setup15Item.child = new Label(font, "SETUP 15 REDS");
      undoItem.child = new Label(font, "UNDO SHOT");
      moveCueBallItem.child = new Label(font, "MOVE CUE BALL");
      mainMenuItem.child = new Label(font, "MAIN MENU");
      setColoursItem.child = new Label(font, "\u8bbe\u7f6e\u989c\u8272");
      respotItem.child = new Label(font, "RESPOT COLOURS");
      optionsTitleItem.child = new Label(ScreenManager.defaultFont, "\u9009\u9879");
      soundItem.child = MainMenuCanvas.soundItem.child;
      focusItem.child = MainMenuCanvas.volumeItem.child;
      optionsMenu.onShow();
   }

   public static void initReplayMenu() {
      Font2 font = ScreenManager.messageFont;
      replayTitleItem.child = new Label(ScreenManager.defaultFont, "\u56de\u653e\u83dc\u5355");
      lastShotReplayItem.child = new Label(font, "\u6700\u540e\u4e00\u6746\u56de\u653e");
      pottingReplayItem.child = new Label(font, "\u5355\u6746\u8fdb\u7403\u56de\u653e");
      saveReplayItem.child = new Label(font, "\u5b58\u50a8\u56de\u653e\u5f55\u50cf");
      replayMenu.onShow();
   }

   public static void initPurchaseMenu() {
      Font2 font = ScreenManager.messageFont;
      notPurchasedItem.child = new Label(font, "\u60a8\u8fd8\u6ca1\u6709\u8d2d\u4e70\u6b64\u529f\u80fd");
      replayMenu.onShow();
   }

   /**
    * Fills pauseMenu in top-to-bottom order, then optionsMenu. showPauseMenu sets the hidden flags
    * of the pause rows later, and layoutMenu recomputes height and position from the visible rows.
    */
   private void buildGameMenu() {
      initMenuItems();
      cheatItem.child = new Label(ScreenManager.messageFont, "CHEAT: FORCE WIN");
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
      pauseMenu.onShow();
      optionsMenu.addItem(optionsTitleItem);
      optionsMenu.addItem(soundItem);
      optionsMenu.addItem(focusItem);
      optionsMenu.owner = this;
      layoutMenu(optionsMenu);
      optionsMenu.onShow();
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

   /**
    * Builds the training menu. optionsItem is the same ClipView object here and in pauseMenu,
    * which is why onItemSelected checks the menu before the item.
    */
   private void buildSetupMenu() {
      initTrainingMenu();
      aimSprite.bounds.width = (short)screenWidth;
      aimSprite.bounds.x = 0;
      // Starting height of ten bar heights for the ten rows added below; onToggle later replaces
      // it through layoutMenu.
      aimSprite.bounds.height = (short)(10 * MainMenuCanvas.barImage.frameHeight(0));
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
      aimSprite.onShow();
      // optionsMenu's rows are added once, by buildGameMenu
      optionsMenu.owner = this;
      layoutMenu(optionsMenu);
      optionsMenu.onShow();
   }

   private void buildReplayMenu() {
      replayMenu.bounds.width = (short)screenWidth;
      replayMenu.bounds.x = 0;
      replayMenu.bounds.height = (short)(4 * MainMenuCanvas.barImage.frameHeight(0));
      replayMenu.bounds.y = (short)((boardHeight - replayMenu.bounds.height) / 2);
      replayMenu.addItem(replayTitleItem);
      replayMenu.addItem(lastShotReplayItem);
      replayMenu.addItem(pottingReplayItem);
      replayMenu.addItem(saveReplayItem);
      // labels after the rows: refreshing an empty Menu2 never ends (Menu2.onShow)
      initReplayMenu();
      replayMenu.owner = this;
      replayMenu.onShow();
   }

   private void buildPurchaseMenu() {
      initPurchaseMenu();
      replayMenuSecond.bounds.width = (short)screenWidth;
      replayMenuSecond.bounds.x = 0;
      replayMenuSecond.bounds.height = (short)(4 * MainMenuCanvas.barImage.frameHeight(0));
      replayMenuSecond.bounds.y = (short)((boardHeight - replayMenuSecond.bounds.height) / 2);
      replayMenuSecond.addItem(notPurchasedItem);
      replayMenuSecond.owner = this;
      replayMenuSecond.onShow();
   }

   /**
    * Every menu switch goes through here. The menu becomes activeMenu and is laid out again, so
    * rows hidden since it was built take no space.
    */
   public final void onToggle(ScreenBase menu, boolean animate) {
      activeMenu = (Menu2)menu;
      layoutMenu(activeMenu);
      activeMenu.onShow();
   }

   /**
    * Undo is hidden in state 5, while the balls of a shot are still moving.
    */
   private static void updateUndoItem() {
      undoItem.hidden = gameState.state == 5;
   }

   /**
    * Opens the training menu in practice (PoolGame2.mode 1) and the pause menu otherwise. It first
    * sets the menu's soft keys and stops music channel 1.
    */
   private void showPauseMenu() {
      updateHud(-1);
      MusicPlayer.stopPlayback(1);
      Menu2 menu;
      if (PoolGame2.mode == 1) {
         updateUndoItem();
         menu = aimSprite;
      } else {
         // The controls row is offered only in states that have a control hint (hasHint), and its
         // label depends on the current levelsNormal value.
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

         // Row visibility: abandon only in gameMode 1; the cheat row only with
         // Metrics.cheatsEnabled; restart neither while a stored replay is watched (gameMode 3)
         // nor when PoolGame2.restartLocked is set; retry only in PoolGame2.mode 3, when a retry
         // is allowed and no shot is in motion.
         abandonItem.hidden = MainMenuCanvas.gameMode != 1;
         cheatItem.hidden = !Metrics.cheatsEnabled;
         restartItem.hidden = MainMenuCanvas.gameMode == 3 || PoolGame2.restartLocked;
         retryItem.hidden = PoolGame2.mode != 3 || !PoolGame2.retryAllowed || gameState.state == 5;
         // Layout must follow the visibility changes above, because hidden rows are left out of
         // the height.
         layoutMenu(pauseMenu);
         menu = pauseMenu;
      }

      onToggle(menu, true);
      menuOpen = true;
   }

   /**
    * Without the purchased recording feature, the one-row notice menu opens with soft-key set -2
    * (blank left label); otherwise the replay menu opens with set -1.
    */
   private void showAfterShot() {
      if (!PurchaseDialog.recordUnlocked) {
         menuOpen = true;
         updateHud(-2);
         replayMenuSecond.onShow();
         onToggle(replayMenuSecond, true);
      } else {
         menuOpen = true;
         updateHud(-1);
         replayMenu.onShow();
         onToggle(replayMenu, true);
      }

   }

   /**
    * Ends a frame. It records the winner and statistics, may store the best break in the high
    * score table, then requests the results state 12. Nothing happens while a stored replay is
    * watched (gameMode 3).
    */
   public static void onShotEnded(int winner) {
      if (MainMenuCanvas.gameMode != 3) {
         PoolGame2.matchOver = true;
         PoolGame2.winner = winner;
         hasBreak = winner == 0;
         // A frame that ends during replay playback (state 7) counts toward neither the statistics
         // nor the win counts.
         if (gameState.state != 7) {
            if (PoolGame2.currentPlayer == 0) {
               // ballRanks statistics. While player 0 is at the table, row 0 column 5 keeps the
               // highest break, and row 0 column 2 gains one when bestScore is at least 100. Row 0
               // is then added into row 1, and row 1 columns 3 and 4 count frames played and
               // frames won.
               setMaxCounter(0, 5, PoolGame2.scoreThisShot);
               updateBestScore(PoolGame2.scoreThisShot);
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

         // The best break goes to high score table 2 only under these conditions: playerCount 1,
         // PoolGame2.mode 0, cache null, and not in replay playback. It must also beat the table's
         // lowest entry and be at least 2.
         if (cache == null && gameState.state != 7 && PoolGame2.playerCount == 1 && PoolGame2.mode == 0) {
            int slot = GameApp.hiscoreTable.slotForNewEntry(2);
            int lowest = GameApp.hiscoreTable.lowest(2);
            if (bestScore > lowest && bestScore >= 2) {
               Vector saved = new Vector();
               // saveReplay stores ballsStack, so the best-break snapshots are swapped in for the
               // save and the current break's snapshots are put back afterwards. The score and
               // name are entered only when the save returns 0.
               copyVector(ballsStack, saved);
               copyVector(ballsSaved, ballsStack);
               if (GameApp.saveReplay("BREAK", 5 + slot) == 0) {
                  GameApp.hiscoreTable.put(2, slot, bestScore);
                  GameApp.hiscoreTable.put(2, slot, playerNames[1]);
               }

               copyVector(saved, ballsStack);
            }
         }

         // Both the win path and the loss path end in the results state.
         requestState(12);
      }
   }

   /**
    * Handles a row chosen in any in-game menu. Each test below is independent, and if the action
    * closed the menu, the soft-key labels are reset at the end.
    */
   public final void onItemSelected(ScreenBase menu, ClipView item) {
      if (menu == pauseMenu) {
         // Quitting saves everything first when a save slot is in use and marks the match over,
         // then GameApp.resetGame leaves the game.
         if (item == quitItem) {
            if (MainMenuCanvas.selectedMode != -1) {
               GameApp.saveAll();
               PoolGame2.matchOver = true;
            }

            GameApp.resetGame();
         }

         // Restart and abandon only ask MainMenuCanvas to show a confirmation with the given
         // message ids.
         if (item == restartItem) {
            GameApp.resetGame();
            MainMenuCanvas.instance.showMessage("确定重新开始吗?", 23, 24, true);
         }

         if (item == abandonItem) {
            GameApp.resetGame();
            MainMenuCanvas.instance.showMessage("Abandon current game and return to Timeline?", 29, 30, true);
         }

         if (item == optionsItem) {
            onToggle(optionsMenu, false);
         }

         // Toggles the on-screen control hints. Turning them on rebuilds the hint and zeroes
         // stateTimer, because hints are painted only while stateTimer is below 327680 (5.0 in
         // 16.16).
         if (item == controlsItem) {
            MainMenuCanvas.levelsNormal = !MainMenuCanvas.levelsNormal;
            if (MainMenuCanvas.levelsNormal) {
               resetCueAim();
               gameState.stateTimer = 0;
            }

            menuOpen = false;
         }

         // The cheat wins the frame for player 0 as if it had ended normally, after recording the
         // current break.
         if (item == cheatItem) {
            if (PoolGame2.currentPlayer == 0) {
               updateBestScore(PoolGame2.scoreThisShot);
            }

            if (PoolGame2.currentPlayer == 0) {
               setMaxCounter(0, 5, PoolGame2.scoreThisShot);
            }

            PoolGame2.stillCounter = 2;
            onShotEnded(0);
            menuOpen = false;
         }
      }

      // The sound row is handed to the main menu's own handler, so both menus share one setting.
      if (menu == optionsMenu && item == soundItem) {
         MainMenuCanvas.instance.onItemSelected(MainMenuCanvas.optionsMenu, MainMenuCanvas.soundItem);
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
            GameApp.setScreen(MainMenuCanvas.savedReplayMenu);
            menuOpen = false;
         }
      }

      // Training menu rows. Each rack option sets PoolGame.mode 0..3, racks the table again and
      // starts with the cue ball in hand in placement state 10.
      if (menu == aimSprite) {
         if (item == optionsItem) {
            onToggle(optionsMenu, false);
         }

         if (item == mainMenuItem) {
            GameApp.saveAll();
            PoolGame2.matchOver = true;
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

         // All six colour balls are first removed from activeMask, and only then is each put back
         // with moveBall.
         if (item == respotItem) {
            for(int ball = 1; ball < 7; ++ball) {
               PoolGame2.activeMask &= ~(1 << ball);
            }

            for(int ball = 1; ball < 7; ++ball) {
               gameState.moveBall(ball);
            }

            menuOpen = false;
         }
      }

      if (!menuOpen) {
         updateHud(gameState.state);
      }

   }

   /**
    * Leaves the table once a match or a stored replay is over, choosing the next screen from the
    * game mode. It does nothing unless GameApp.state is 2.
    */
   private static void handleGameStart() {
      if (GameApp.state == 2) {
         // After a stored replay, goes back to the honours menu and then to the saved-replay or
         // best-break list that started it.
         if (MainMenuCanvas.gameMode == 3) {
            PoolGame2.matchOver = true;
            GameApp.setState(1);
            MainMenuCanvas.instance.exitScreen(false);
            MainMenuCanvas.instance.onToggle(MainMenuCanvas.honorsMenu, false);
            if (MainMenuCanvas.playingSavedReplay) {
               MainMenuCanvas.instance.onToggle(MainMenuCanvas.savedReplayMenu, false);
            } else {
               MainMenuCanvas.instance.onToggle(MainMenuCanvas.bestBreakReplayMenu, false);
            }

            MainMenuCanvas.instance.enterScreen(ScreenManager.currentScreen);
         } else {
            // hitTopCushion is set only when a career game (gameMode 0) is won and
            // MainMenuCanvas.upgradeSetting accepts the next opponent index. The last entry of
            // VersusScreen.opponentIds has no next index.
            hitTopCushion = false;
            if (MainMenuCanvas.gameMode == 0 && PoolGame2.winner == 0) {
               int stageIndex = VersusScreen.indexOfOpponent(PoolGame2.level);
               int nextStage = -1;
               if (stageIndex < VersusScreen.opponentIds.length - 1) {
                  nextStage = stageIndex + 1;
               }

               if (nextStage != -1 && MainMenuCanvas.upgradeSetting(0, nextStage)) {
                  hitTopCushion = true;
               }
            }

            // Career games delete their save slot when they finish. PoolGame2.mode 0 then goes to
            // the main menu or shows the unlock message naming the unlocked opponent; modes 2 and
            // 3 go to the start menu.
            if (MainMenuCanvas.gameMode == 0) {
               GameApp.deleteSlot(MainMenuCanvas.selectedMode);
               switch(PoolGame2.mode) {
               case 0:
                  if (PoolGame2.playerCount == 0) {
                     GameApp.setScreen(MainMenuCanvas.mainMenu);
                  } else if (hitTopCushion) {
                     int opponent = VersusScreen.opponentIds[MainMenuCanvas.unlocks[0]];
                     GameApp.resetGame();
                     MainMenuCanvas.instance.showMessage(new StringBuffer("\u5389\u5bb3\u554a!\n\n\u4f60\u89e3\u9501\u4e86\n ").append(VersusScreen.getPlayerName(opponent)).toString(), 19, -1, true);
                  } else {
                     GameApp.setScreen(MainMenuCanvas.mainMenu);
                  }
                  break;
               case 2:
               case 3:
                  GameApp.setScreen(MainMenuCanvas.startMenu);
                  break;
               default:
                  GameApp.resetGame();
               }
            } else if (MainMenuCanvas.gameMode == 2) {
               GameApp.setScreen(MainMenuCanvas.mainMenu);
            } else if (MainMenuCanvas.gameMode == 4) {
               GameApp.deleteSlot(MainMenuCanvas.selectedMode);
               GameApp.setScreen(MainMenuCanvas.startMenu);
            } else {
               GameApp.resetGame();
            }

         }
      }
   }

   /**
    * The -1 values make the next selectView and loadViewImages reload the camera images even if
    * the same view is still selected.
    */
   public final void onShow() {
      currentCushion = -1;
      loadedTable    = -1;
      imageTable     = -1;
      bottomPanel.onShow();

      // Table images load before the image banks reload. Any exception is printed, and the screen
      // goes on without the missing images.
      try {
         loadTableResources();
         fontHolder.reloadAll();
         ballFile.reloadAll();
         shadowFile.reloadAll();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Mirror of onShow: hides the bottom panel, drops the camera images and raw image bytes, and
    * unloads the three image banks.
    */
   public final void stopGame() {
      bottomPanel.onHide();

      try {
         unloadTable();
         fontHolder.unloadAll();
         ballFile.unloadAll();
         shadowFile.unloadAll();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Only table 0 exists, so currentShot is set to 0 before the raw images and view 0's camera
    * images load; the pause menu is then laid out again.
    */
   private void loadTableResources() {
      try {
         currentShot = 0;
         loadImageData();
         loadViewImages(0);
         layoutMenu(pauseMenu);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Clears each entry before dropping the arrays. Either array may be null when nothing was
    * loaded.
    */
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

   /**
    * Reads a whole resource into a byte array whose size comes from available(). Returns null when
    * the resource is missing, reports no bytes, or a read fails. The stream is closed once it has
    * been opened.
    */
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
         } finally {
            try {
               input.close();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Loads one byte array per camera pose for the table image and one for its cushion image, named
    * from labels and cushionImageNames plus ".png", e.g. "/cam_0.png" and "/cam_0-cushion.png".
    * Missing files leave null entries.
    */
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

   /**
    * tableIndex is the camera view (aimMode) passed in by selectView. Work happens only when the
    * view changes and cameraLocked is set, and camera images that are already loaded are kept.
    */
   private void loadViewImages(int tableIndex) {
      if (loadedTable != tableIndex && cameraLocked) {
         needsRedraw = true;

         try {
            for(int index = 0; index < 4; ++index) {
               if (camImages[index] == null) {
                  camImages[index] = Image.createImage(new StringBuffer().append("/cam_").append(index).append(".png").toString());
               }
            }

            // Cushion images exist only for poses 1..3 and are stored one index lower, which is
            // why drawWorld reads backImages[imageTable - 1].
            for(int index = 0; index < 3; ++index) {
               if (backImages[index] == null) {
                  backImages[index] = Image.createImage(new StringBuffer().append("/cam_").append(index + 1).append("-cushion.png").toString());
               }
            }
         } catch (Exception e) {
            System.out.println("load table image error");
         }

         // In single-player games, poses 2 and 3 also get a player overlay image whose path joins
         // the selected opponent and the pose number. Poses 0 and 1 have no overlay.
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

         // For the overhead view (0), the scroll layout comes from the image height. With
         // boardHeight 320 and a 20-pixel bar, bankCount is 300; a 400-pixel image then gives
         // missCount and scrollRange 50, and aimOffset is 10.
         cameraHeight = camImages[imageTable] != null ? camImages[imageTable].getHeight() : 0;
         spriteHeight = cameraHeight;
         if (tableIndex == 0) {
            bankCount = boardHeight - MainMenuCanvas.barImage.frameHeight(0);
            missCount = (cameraHeight - bankCount) / 2;
            aimOffset = (boardHeight - bankCount) / 2;
            scrollRange = missCount;           // the overhead image may scroll until its edge meets the screen's
         }

         loadedTable = tableIndex;
         // The next update runs with zero frame time, so the load time is not fed into animations
         // and physics.
         fadeCounter = 1;
      }
   }

   /**
    * Forgetting loadedTable and imageTable makes the next selectView load everything again.
    */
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

   /**
    * Starting a new match length clears the win counts.
    */
   public static void setMatchFrames(int value) {
      resetScores();
      matchFrames = value;
   }

   private static void resetScores() {
      coinTosses[0] = 0;
      coinTosses[1] = 0;
      hasBreak = false;
   }

   /**
    * Each new game aims close to a quarter turn (60..68 out of 65536), with no spin and half
    * power.
    */
   private static void resetPhysics() {
      heading = PoolGame2.randomRange(60, 68);
      tiltX = 0;
      mode2 = 0;
      shotPower = 32768;
   }

   /**
    * Full reset for a new game. Menus close, the ball draw order is rebuilt, snapshots and the
    * best break are cleared, shot inputs are reset, and the view and cursor are chosen for the
    * game mode; then the table is reset and the HUD text rebuilt.
    */
   public static void resetGame() {
      menuOpen = false;
      fadeComplete = false;
      needsRedraw = true;
      ballsStack.removeAllElements();
      bestScore = 0;
      resetPhysics();
      currentCushion = -1;
      chooseMode();
      cache = null;
      cueLocked = false;
      gameState.resetTable();
      resetLayout();
      initLabels();
      Application.collectGarbage();
   }

   public static void stopMusic() {
      MusicPlayer.stopPlayback(0);
   }

   public static boolean isRunning() {
      return !PoolGame2.matchOver;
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

   /**
    * Drives the HUD slide: ballCount 1 slides in, 2 slides out, and 0 is idle.
    */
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
         // animStep 0..16384 times 4 gives 0..65536, so animStep 8192 gives 32768. The slide-in
         // uses that value directly and the slide-out uses 65536 minus it.
         if (ballCount == 1) {
            animAngle = scaled;
         } else {
            animAngle = 65536 - scaled;
         }

         // When a slide-out ends, the queued state is committed and the method returns with
         // ballCount still 2; enterState then sets it to 1 for the slide-in. A finished slide-in
         // simply goes idle.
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

    /**
     * For each pocket index from PoolGame2.findPocket, the views that pickBestCandidate tries.
     */
    private static final int[][] candidateGroups;

    /**
     * When set, paintNextBall draws nothing. The flag is stored in save games.
     */
    public static boolean aimLocked             = false;
    /**
     * Lower bound for the message box height in showMessageBox.
     */
    public static int     minMessageHeight      = 0;
    /**
     * When set, toFrameIndex returns the direction sector alone and mirrorFlags returns 0.
     */
    public static boolean finished        = false;
    public static Font2   font;
    /**
     * Pending message text. clearText sets it to "", hasPendingMessage tests it, and entering
     * state 15 shows it.
     */
    public static String  emptyText;
    private static int[]  tmpPoint;
    public static ClipView  breakLabel;
    public static ClipView  itemA;
    public static ClipView  playerOneEntry;
    public static ClipView  buttonDown;
    public static ClipView  arrowLeft;
    public static ClipView  arrowRight;
    public static ClipView  arrowUp;
    public static ClipView  arrowDown;
    public static ClipView  hintLabel;
    public static ClipView  helpButton;
    public static LayoutContainer dialog;
    /**
     * Aim turn speed level 0..3, an index into aimTurnRates. State 1 starts it at 3, keys in state
     * 2 change it, and drawLevelBars lights ballsLeft + 1 bars.
     */
    public static int     ballsLeft;
    /** 0 = top-down view, otherwise one of the camera views. */
    public static int     aimMode;
    /**
     * Set on entering state 5 when the shot was taken in the overhead view. With
     * gameState.controlMode 1, state 2 then starts in the overhead view unless PoolGame2.autoPlay
     * is set.
     */
    public static boolean humanTurn;
    /**
     * View cursor in state 8: 0 is the overhead view with a down arrow, and 1 is a camera view
     * with up, left and right arrows.
     */
    public static int     cursorMode;
    public static int     lastLegalHitBall;
    // Right edge used for the opponent's side of the HUD.
    public static int     screenHeight;
    /**
     * Count presses of key masks 2 and 4 in state 2. When both pass 6, the control hints turn on
     * and both counts are set to -10, so seventeen more presses of each are needed to trigger it
     * again; mask 9 resets them.
     */
    private static int    clickX;
    private static int    clickY;
    /**
     * Set on entering state 0 outside gameMode 1. If it is still clear, the first confirm in state
     * 0 sets it, and the next confirm starts play.
     */
    private static boolean introShown;
    private static int[]  tmpVec1;
    private static int[]  tmpVec2;
    private static int[]  tmpVec3;
    /**
     * Player 0's score before the last shot, which undoMove restores.
     */
    public static int     lastScore;
    public static byte[]    currentSnapshot;
    /**
     * Game state to return to after a replay; finishReplay and saveReplay restore it.
     */
    public static byte[]    auxBytes;
    /**
     * Milliseconds until states 5 and 7 reconsider the camera view; each update subtracts
     * frameDelta.
     */
    private static int    idleTimeout;
    /**
     * Makes the next state 5/7 check choose a follow view even if the followed ball is still on
     * screen.
     */
    private static boolean forceRefresh;
    public static int [][][][] shotTable;
    private static String foulText;
    private static String resultText;
    /**
     * Whether the overhead camera follows the aim preview target. updateAimPreview sets it unless
     * key mask 15 is held; turning the aim, changing spin or releasing a power key clears it.
     */
    public static boolean autoSteer;
    /**
     * Unit aim direction on the table, (-sin, cos) of heading. updateAimPreview and the shot in
     * state 4 rebuild it before using it.
     */
    public static int[]   normal;

    /**
     * True when the first ball hit by a ray from `to` toward `from` is targetIndex, i.e. no other
     * active ball blocks the line.
     */
    private static boolean pathClear(int[] from, int[] to, int targetIndex)
    {
        tmpVec1[0] = from[0] - to[0];
        tmpVec1[1] = from[1] - to[1];
        VectorMath.normalize(tmpVec1, tmpVec1);
        return PoolGame2.findHitBall(PoolGame2.positions, to, tmpVec1, null, PoolGame2.activeMask) == targetIndex;
    }

    /**
     * Returns the legal ball (bit set in gameState.getShotValue) nearest the cue ball with a clear
     * line from it, by squared 16.16 distance, or -1 if there is none. For balls at offsets (2,0)
     * and (0,3), it compares 4.0 with 9.0 and picks the first.
     */
    private static int findNearestBall()
    {
        int best = -1;
        int ballIndex = gameState.getShotValue();
        int i2 = 0;
        int bestDist = Integer.MAX_VALUE;
        int[] origin = PoolGame2.positions[0];
        // findNextSetBit walks the mask's set bits from i2 and returns -1 after the last one.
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

    /**
     * Prepares a newly committed state: flushes input during play, starts the HUD slide-in, runs
     * the state's own setup, then resets hints, soft keys and title.
     */
    public static void enterState(int state)
    {
        if (GameApp.state == 2)
        {
            Metrics.flushInput();
        }
        animStep = 0;
        ballCount = 1;
        animAngle = 0;
        switch (state)
        {
        // Coin toss before the break. It picks a random starting player (player 0 in gameMode 1)
        // and resets the balls; the referee message puts the other player's name first and the
        // starting player's second.
        case 18: // '\022'
        {
            PoolGame2.currentPlayer = PoolGame2.randomRange(0, 100) > 50 ? 0 : 1;
            if (MainMenuCanvas.gameMode == 1)
            {
                PoolGame2.currentPlayer = 0;
            }
            PoolGame2.resetPositions();
            PoolGame2.isBreak = true;
            PoolGame2.foulPending = false;
            gameState.moveBall(6);
            gameState.renderer.applyPointsMasked(PoolGame2.positions, PoolGame2.activeMask, PoolGame2.activeMask);
            String first = PoolGame2.currentPlayer == 1 ? playerNames[0] : playerNames[1];
            String second = PoolGame2.currentPlayer == 0 ? playerNames[0] : playerNames[1];
            showRefMessage(new StringBuffer(String.valueOf(first)).append(" \u63b7\u5e01\u80dc\u51fa ").append(second).append(" \u5c06\u4f1a\u5148\u51fb\u7403.").toString());
            break;
        }

        default:
            break;

        // Results screen. A track plays for lastResult 0 or 5 or in hot-seat games, then a dialog
        // of at most two lines slides in. In career mode the text depends on PoolGame2.lastResult,
        // and results 4 and 5 show a player name followed by a second line.
        case 12: // '\f'
        {
            if (PoolGame2.lastResult == 0 || PoolGame2.lastResult == 5 || PoolGame2.playerCount == 0)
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
                // p1Wins is set for hot-seat games (playerCount 0), where results 0 and 1 name the
                // winning player number.
                int p1Wins = PoolGame2.playerCount == 0 ? 1 : 0;
                String label;
                String name;
                switch (PoolGame2.lastResult)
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
                dialog.appendText(font, new StringBuffer(String.valueOf(label)).append("\n").toString());
                if (PoolGame2.lastResult == 4 || PoolGame2.lastResult == 5)
                {
                    dialog1 = dialog;
                    font1 = font;
                    text1 = "\u5c06\u7403\u78b0\u51fa\u5e95\u7ebf\n";
                    dialog1.appendText(font1, text1);
                }
            }
            else if (MainMenuCanvas.gameMode != 1 && MainMenuCanvas.gameMode == 4 && PoolGame2.mode == 2)
            {
                if (PoolGame2.lastResult == 0)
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
                dialog1.appendText(font1, text1);
            }
            // The height is fixed at two message-font lines, whatever text was added.
            dialog.initialize();
            ScreenManager.clearEffects();
            dialog.bounds.height = (short) (ScreenManager.messageFont.getHeight() * 2);
            ScreenManager.slideEffect(dialog, 17, 500, 500);
            break;
        }

        // Shows the pending message text with portrait count 1.
        case 15: // '\017'
        {
            hasPendingMessage();
            int unusedCount = 0;
            int unusedIndex = 0;
            setSelection(VersusScreen.portraitCanvas, 1, 0, 0, 0);
            showMessageBox(emptyText, 1, 0);
            break;
        }

        // With gameState.controlMode 1, the view is overhead for a human shot and otherwise the
        // camera view among 1..7 nearest the cue ball.
        case 2: // '\002'
            if (gameState.controlMode == 1)
            {
                aimMode = humanTurn && !PoolGame2.autoPlay ? 0 : findNearestView(PoolGame2.positions[0], 1, 8);
            }
            autoSteer = false;
            break;

        // Shot in motion: remembers whether it was taken in the overhead view and hides the
        // control hints.
        case 5: // '\005'
            if (!PoolGame2.autoPlay)
            {
                humanTurn = aimMode == 0;
            }
            MainMenuCanvas.levelsNormal = false;
            break;

        // After-shot message: a coaching line in practice, otherwise the referee's score line.
        // Shots scoring more than 10 also play a track.
        case 6: // '\006'
        {
            if (PoolGame2.mode == 1)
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
            if (PoolGame2.scoreThisShot > 10)
            {
                MusicPlayer.playTrack(1, 7, false);
            }
            break;
        }

        // Foul message: coaching text in practice, otherwise the referee's text naming the foul
        // and the points given to the other player.
        case 17: // '\021'
            if (PoolGame2.mode == 1)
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

        // New turn: the shot inputs return to their defaults and the turn speed to level 3.
        // Computer turns after the break watch from view 5 with cursor 1; other turns use the
        // overhead view.
        case 1: // '\001'
        {
            resetPowerMeter();
            tiltX = 0;
            mode2 = 0;
            shotPower = 32768;
            ballsLeft = 3;
            autoSteer = false;
            clickX = 0;
            clickY = 0;
            updateScoreText();
            int aimValue;
            if (!PoolGame2.isBreak && (!humanTurn || PoolGame2.autoPlay))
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
            // Unless gameState.isStateReady, the aim starts at the nearest legal ball.
            // Config.angleOf uses 0x1000000 as a full turn, so an angle of 0x400000 becomes
            // heading 65536 - 16384 = 49152.
            if (!gameState.isStateReady() && (target = findNearestBall()) != -1)
            {
                int[] ball = PoolGame2.positions[target];
                tmpVec2[0] = ball[0] - PoolGame2.positions[0][0];
                tmpVec2[1] = ball[1] - PoolGame2.positions[0][1];
                heading = 65536 - (int)(((long)Config.angleOf(tmpVec2) << 16) / 0x1000000L);
            }
            break;
        }

        // Who breaks: player 0 in a gameMode 1 match not yet started, a random player in a match's
        // first frame, and afterwards the player other than gameState.startPlayer.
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
                PoolGame2.currentPlayer = 1 - gameState.startPlayer;
                buffer = new StringBuffer(String.valueOf(playerNames[PoolGame2.currentPlayer]));
                suffix = " to break.";
            }
            showRefMessage(buffer.append(suffix).toString());
            PoolGame2.updateSoundFlag();
            break;
        }

        // Intro: nothing in gameMode 1, the practice welcome in gameMode 2, and otherwise
        // introShown is set at once.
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

        // Cue ball placement starts in the overhead view and saves the game state, which undoMove
        // and the retry path restore.
        case 10: // '\n'
            aimMode = 0;
            cursorMode = 0;
            dataBytes = null;
            dataBytes = gameState.serialize();
            break;
        }
        // With hints on, the hint text is rebuilt for the new state.
        if (MainMenuCanvas.levelsNormal)
        {
            resetCueAim();
        }
        updateHud(state);
        updateTitle();
    }

    /**
     * Whether a ball projects inside the board, with a 32-pixel margin at the left and right. x
     * and y are rounded toward zero from 16.16.
     */
    private static boolean isOnScreen(int index)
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

    /**
     * cell is a camera view index. The test takes the dot product of the view's direction (row 2)
     * with the unit direction from the camera position (row 3) to the ball, maps it through
     * FixedMath.interpolateCurve, and accepts when 0x400000 minus the result is below 0x180000.
     */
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

    /**
     * Scores each candidate view 0..2 by how many of the followed ball and the cue ball it sees. A
     * later view must score strictly higher to win, so ties keep the earlier view. For {8, 1, 2},
     * if view 8 sees only the ball and view 1 sees both, view 1 wins. With no view scoring, 0
     * (overhead) is returned.
     */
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

    /**
     * View for following a moving ball: a candidate for the pocket PoolGame2.findPocket reports
     * when given 327680 (5.0 in 16.16), otherwise the general view 5.
     */
    private int chooseFollowView(int ball)
    {
        int found;
        if ((found = PoolGame2.findPocket(ball, 327680)) != -1)
        {
            int candidate;
            return candidate = pickBestCandidate(ball, found);
        }
        return 5;
    }

    /**
     * Replaces target's contents with source's elements; the snapshot arrays themselves are
     * shared. Does nothing if either Vector is null.
     */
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

    /**
     * A new best break copies the current snapshots, so ballsSaved holds the shots of the best
     * break.
     */
    public static void updateBestScore(int score)
    {
        if (score > bestScore)
        {
            bestScore = score;
            copyVector(ballsStack, ballsSaved);
        }
    }

    /**
     * Appends the current state to ballsStack. When PoolGame2.replayIndex or scoreThisShot is 0,
     * the stack is emptied first, so a new break starts a new list.
     */
    public static void pushSnapshot()
    {
        if (PoolGame2.replayIndex == 0 || PoolGame2.scoreThisShot == 0)
        {
            ballsStack.removeAllElements();
        }
        currentSnapshot = gameState.serialize();
        ballsStack.addElement(currentSnapshot);
    }

    /**
     * Restores the state saved before the last shot (dataBytes), drops the newest snapshot, and
     * puts player 0's score and the break back to lastScore. It needs a saved state and at least
     * one snapshot.
     */
    private static void undoMove()
    {
        if (dataBytes != null && ballsStack.size() > 0)
        {
            ballsStack.removeElement(ballsStack.lastElement());
            PoolGame2.replayIndex = ballsStack.size();
            gameState.deserialize(dataBytes);
            PoolGame2.scores[0] = lastScore;
            PoolGame2.scoreThisShot = lastScore;
            updateScoreText();
        }
    }

    /**
     * Packs ballsStack as a count byte followed, for each snapshot, by a length byte and the
     * snapshot bytes. Snapshots of 40 and 50 bytes give 1 + 41 + 51 = 93 bytes. loadHistory reads
     * the count and lengths back as unsigned bytes.
     */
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

    /**
     * Reverse of serializeHistory, filling ballsStack. A read error stops quietly and keeps the
     * snapshots read so far.
     */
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

    /**
     * Replays the whole break from its first snapshot. auxBytes keeps the state to come back to:
     * none when cueLocked, the pre-shot state in PoolGame2.mode 3, otherwise the current state.
     */
    private static void restartReplay()
    {
        auxBytes = cueLocked ? null : PoolGame2.mode == 3 ? dataBytes : gameState.serialize();
        PoolGame2.replayIndex = 0;
        playNextReplayStep();
    }

    /**
     * Replays only the last shot, the newest snapshot.
     */
    private static void replayLast()
    {
        auxBytes = PoolGame2.mode == 3 ? dataBytes : gameState.serialize();
        PoolGame2.replayIndex = ballsStack.size() - 1;
        playNextReplayStep();
    }

    /**
     * Plays the snapshot at replayIndex: restores it, switches to replay state 7, picks the cue
     * sound by power, and launches again with the current normal, shotPower, tiltX and mode2.
     * Returns false once every snapshot has been played.
     */
    public static boolean playNextReplayStep()
    {
        if (PoolGame2.replayIndex < ballsStack.size())
        {
            gameState.deserialize((byte[])ballsStack.elementAt(PoolGame2.replayIndex));
            gameState.setState(7);
            PoolGame2.soundId = shotPower > 32768 ? 5 : 4;
            if (PoolGame2.replayIndex == 0 && MainMenuCanvas.gameMode == 3)
            {
                PoolGame2.scoreThisShot = 0;
            }
            gameState.launch(normal, shotPower, tiltX, mode2);
            PoolGame2.replayIndex++;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Ends a replay early. When there is a state to return to, it goes to results (match over) or
     * to the after-shot state 6, then restores auxBytes. After a stored replay (gameMode 3) the
     * table is left.
     */
    private static void finishReplay()
    {
        if (!cueLocked)
        {
            if (auxBytes != null)
            {
                if (PoolGame2.matchOver)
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

    /**
     * Plays the stored break from its start with the break score at zero.
     */
    public static void playReplayFromStart()
    {
        PoolGame2.scoreThisShot = 0;
        startReplayAt(0);
    }

    private static void startReplayAt(int index)
    {
        menuOpen = false;
        currentCushion = -1;
        PoolGame2.replayIndex = index;
        playNextReplayStep();
    }

    /**
     * Sets the rack option and starts the mode. Practice gets one player and state 0; normal play
     * gets two players, and hot-seat games that allow more than two ask for the count in state 19;
     * PoolGame2.mode 3 or 4 goes to state 11.
     */
    public static void setMode(int newMode)
    {
        mode = newMode;
        if (PoolGame2.mode == 1)
        {
            PoolGame2.setPlayers(1);
            gameState.layoutBalls();
            gameState.setState(0);
        }
        if (PoolGame2.mode == 0)
        {
            PoolGame2.setPlayers(2);
            gameState.layoutBalls();
            if (PoolGame2.playerCount == 0 && PoolGame2.getMaxPlayers() > 2)
            {
                gameState.setState(19);
            }
        }
        if (PoolGame2.mode == 3 || PoolGame2.mode == 4)
        {
            gameState.setState(11);
        }
    }

    /**
     * gameMode 1 restarts at the intro state without a reset; other modes reset the game and start
     * the same rack again.
     */
    public static void restartGame()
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

    /**
     * States that have a control hint: aiming 2, spin 3, power 4, view choice 8 and cue ball
     * placement 10.
     */
    private static boolean hasHint()
    {
        if (gameState.state != 2 && gameState.state != 3 && gameState.state != 4 && gameState.state != 8 && gameState.state != 10)
        {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the hint dialog with the text for the current state, then slides it in. For view
     * choice the text also depends on whether the overhead view is shown. Outside hint states
     * nothing happens.
     */
    private static void resetCueAim()
    {
        if (hasHint())
        {
            dialog.clear();
        }
        if (hasHint())
        {
            LayoutContainer dialog1;
            Font2 font1;
            String text;
            switch (gameState.state)
            {
            case 2: // '\002'
                dialog1 = dialog;
                font1 = ScreenManager.messageFont;
                text = "\u4e0a,\u4e0b\u6216\u6570\u5b57\u952e2,8\u8c03\u6574\u51c6\u5fc3\n\n\u79fb\u52a8\u8de8\u5ea6\u5de6,\u53f3\u6216\u6570\u5b57\u952e4,6\u7784\u51c6";
                dialog1.appendText(font1, text);
                break;

            case 3: // '\003'
                dialog1 = dialog;
                font1 = ScreenManager.messageFont;
                text = "\u5bfc\u822a\u952e\u6216\u6570\u5b57\u952e2,4,6,8\n\n\u6539\u53d8\u51fb\u7403\u90e8\u4f4d";
                dialog1.appendText(font1, text);
                break;

            case 4: // '\004'
                dialog1 = dialog;
                font1 = ScreenManager.messageFont;
                text = "\u4e0a,\u4e0b\u6216\u6570\u5b57\u952e2,8\u8c03\u6574\u51fb\u7403\u529b\u91cf\n\n\u4e2d\u95f4\u952e\u6216\u6570\u5b57\u952e5\u51fb\u7403";
                dialog1.appendText(font1, text);
                break;

            case 8: // '\b'
                if (aimMode == 0)
                {
                    dialog1 = dialog;
                    font1 = ScreenManager.messageFont;
                    text = "\u5de6,\u53f3\u6216\u6570\u5b57\u952e4,6\u6765\u6eda\u52a8\u684c\u9762\n\n\u89c6\u89d2\u4e0b\u62168\u5207\u6362\u5230\u4fa7\u89c6\u89d2";
                } else
                {
                    dialog1 = dialog;
                    font1 = ScreenManager.messageFont;
                    text = "\u5de6,\u53f3\u6216\u6570\u5b57\u952e4,6\u6539\u53d8\n\n\u4fa7\u89c6\u89d2\u955c\u5934\n\n\u4e0a\u6216\u6570\u5b57\u952e2\u5207\u6362\u5230\u4fef\u89c6\u89d2\n\n";
                }
                dialog1.appendText(font1, text);
                break;

            case 10: // '\n'
                dialog1 = dialog;
                font1 = ScreenManager.messageFont;
                text = "\u5bfc\u822a\u952e\u62162,4,6,8\u952e\u6765\u79fb\u52a8\u6bcd\u7403\n\n\u4e2d\u95f4\u952e\u62165\u952e\u6765\u653e\u7f6e\u6bcd\u7403\n\n\u5230\u6307\u5b9a\u4f4d\u7f6e";
                dialog1.appendText(font1, text);
                break;

            default:
                break;
            }
            dialog.initialize();
            ScreenManager.clearEffects();
            dialog.bounds.height = (short) (ScreenManager.messageFont.getHeight() * 2);
            ScreenManager.slideEffect(dialog, 24, 0, 500);
        }
    }

    /**
     * Forces the next state 5/7 update to choose a follow view, whatever idleTimeout says.
     */
    public static void requestViewChange()
    {
        idleTimeout = 2000;
        forceRefresh = true;
    }

    public static boolean shopMode = false;
    public static int scrollX = 0;
    public static boolean demoMode = false;
    public static int[][] ballRanks;
    public static int[][] ballOrder;
    public static ClipView menuBody;
    public static ClipView menuTail;
    public static Menu2 bannerImage;
    public static ClipView menuHead;
    public static ClipView ballLabel;
    public static Menu2 resultMenu;
    public static Menu2 confirmMenu;
    public static Menu2 helpMenu;
    public static Menu2 quitMenu;
    private int blinkTimer = 0;
    private int blinkPeriod = 500;
    private static boolean blinkOn;
    public static int screenRotation;
    /**
     * Ball used as the first nominated ball when a shot needs a nomination; -1 falls back to ball
     * 0.
     */
    public static int targetBall;
    /**
     * 1 while a menu is open, 0 otherwise; set at the start of each update.
     */
    public static int menuLayer;
    /**
     * When set, state 1 ignores confirm, and in state 8 the confirm keys open the replay menu
     * instead of returning.
     */
    public static boolean confirmPending;
    public static byte[] dataBytes; // game state saved before the shot
    public static final int[] aimTurnRates;
    /**
     * Last ball index seen by the state 5/7 follow check.
     */
    private int lastSelection = 0;
    /**
     * Unit table direction that moves up on screen in the current view, set by selectView. State
     * 10 moves the ball along it, and states 9 and 13 pick balls along it.
     */
    private static int[] accelVector;
    /**
     * Unit table direction that moves right on screen: row 0 of the current view.
     */
    private static int[] ballVector;
    /**
     * Offset of the placed ball from the D centre, used by the state 10 clamp.
     */
    private static int[] contactVector;
    /**
     * Vertical scroll of the overhead view in pixels, moved by updateCamera and by keys in state
     * 8. selectView and updateCamera use it as the viewport's y offset.
     */
    public static int aimX;
    /**
     * Largest overhead scroll in either direction, set from missCount when the overhead view
     * loads.
     */
    public static int scrollRange;
    private static int[] clampedPos;
    private static int[] ballPos;
    /**
     * True while key mask 1 is held, so drawBarFrame shows frame 1 of the upper arrow;
     * bottomHighlight does the same for mask 8.
     */
    public static boolean accelerating;
    public static boolean bottomHighlight;
    /**
     * First ball hit in the aim preview, as returned by gameState.moveCue. Values above 0 are
     * object balls whose path is drawn.
     */
    private static int hitBallIndex;
    // Projection buffers for batch 3D→2D transform
    private static int[] projection;
    private static int[][] projectedPoints;

    // Scrolls the view step by step toward the projected position.
    private static void updateCamera(int[] pos) {
        projection[0] = pos[0];
        projection[1] = pos[1];
        projection[2] = Config.halfStroke;
        FixedMath2.setViewport(0, 0, screenWidth, boardHeight);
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
        scy -= (boardHeight - bankCount) / 2;
        if (scy != aimX) {
            int diff = aimX - scy;
            if (diff < 0) {
                diff = -diff;
            }
            // Speed in pixels per time unit is three times the distance, but at least 75; times
            // frameSpeed it gives this frame's pixel count. A distance of 20 at frameSpeed 3277
            // (0.05) moves 3 pixels.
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
            // Moving one pixel at a time stops exactly at the target instead of passing it.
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
        // The new scroll takes effect in the projection, and all balls are reprojected on the next
        // draw.
        FixedMath2.setViewport(0, aimX, screenWidth, boardHeight);
        needsRedraw = true;
    }

    /**
     * Only the overhead view scrolls. It follows the ball being chosen or placed, the nominated
     * ball (13), the nominated pocket (14), or the aim preview target while aiming. Other states
     * follow the ball gameState.currentBall returns, except view choice (8), which scrolls by
     * keys.
     */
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
                updateCamera(Config.vertexPairs[PoolGame2.secondHit]);
            } else if (gameState.state < 5) {
                // The preview target is kept within Config.halfY of the hit ball in y, so the
                // object ball stays near the screen even when the target is far away.
                if (autoSteer) {
                    computeAim(clampedPos, ballPos);
                    if (hitBallIndex > 0) {
                        if (clampedPos[1] < PoolGame2.positions[hitBallIndex][1] - Config.halfY) {
                            clampedPos[1] = PoolGame2.positions[hitBallIndex][1] - Config.halfY;
                        } else if (clampedPos[1] > PoolGame2.positions[hitBallIndex][1] + Config.halfY) {
                            clampedPos[1] = PoolGame2.positions[hitBallIndex][1] + Config.halfY;
                        }
                    }
                    updateCamera(clampedPos);
                }
            } else if (gameState.state != 8) {
                int idx = gameState.currentBall();
                updateCamera(PoolGame2.positions[idx]);
            }
        } catch (Exception e2) {
            // If following fails, the scroll returns to 0.
            aimX = 0;
            needsRedraw = true;
            e2.printStackTrace();
        }
    }

    /**
     * True when either side has a majority of matchFrames or all frames have been played. With 5
     * frames, 2-1 continues and 3-1 ends.
     */
    private static boolean isMatchOver() {
        int half = matchFrames / 2 + 1;
        if (coinTosses[0] < half && coinTosses[1] < half) {
            return coinTosses[0] + coinTosses[1] == matchFrames;
        }
        return true;
    }

    /**
     * Per-frame logic: keys, transition and timers first, then the current state's input and play,
     * then gameState timers and the aim preview. A pending pause skips all of it.
     */
    public final void update() {
        if (Application.pausePending) {
            return;
        }
        menuLayer = menuOpen ? 1 : 0;  // an open in-game menu holds play, physics and the keys it takes
        handleKeyPresses();
        handleKeyReleases();
        accelerating = ScreenBase.isKeyDown(1);
        bottomHighlight = ScreenBase.isKeyDown(8);
        // The frame after an image load runs with zero time (see fadeCounter).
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
        // While aiming there is a 5 in 5001 chance per frame of starting track 6 on music channel
        // 1, unless it is already playing.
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
                // Turn start. The computer shoots once stateTimer passes 131072 (2.0) or the music
                // stops, or concedes when PoolGame2.cueVisible is clear. A human confirms either
                // to place the cue ball (10) on a fresh start or to aim (2).
                case 1:
                    PoolGame2.updateSoundFlag();
                    if (PoolGame2.shouldPlay && !PoolGame2.matchOver) {
                        if (gameState.stateTimer > 131072 || MusicPlayer.currentIndex == -1) {
                            if (PoolGame2.cueVisible) {
                                gameState.playComputerShot();
                            } else {
                                PoolGame2.concede(PoolGame2.currentPlayer);
                            }
                        }
                        break;
                    }
                    if (ScreenBase.isKeyHeld(16) && !confirmPending) {
                        requestState(PoolGame2.justStarted ? 0xa : 2);
                    }
                    break;
                // Aim: masks 2 and 4 turn heading by aimTurnRates[ballsLeft] per time unit. Level
                // 1 (1024) at frameSpeed 6554 (0.1) turns it by 102.
                case 2:
                    if (ScreenBase.isKeyDown(2)) {
                        heading += ((speed ^ aimTurnRates[ballsLeft]) & 0x8000000) != 0 ? -(int)((long)(-speed) * (long)aimTurnRates[ballsLeft] >> 16) : (int)((long)speed * (long)aimTurnRates[ballsLeft] >> 16);
                        autoSteer = false;
                    }
                    if (ScreenBase.isKeyDown(4)) {
                        heading -= ((speed ^ aimTurnRates[ballsLeft]) & 0x8000000) != 0 ? -(int)((long)(-speed) * (long)aimTurnRates[ballsLeft] >> 16) : (int)((long)speed * (long)aimTurnRates[ballsLeft] >> 16);
                        autoSteer = false;
                    }
                    // Wraps by 65537 so heading stays within 0..65536; -100 becomes 65437.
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
                // Spin: each key moves its value by 1.0 per time unit. tiltX is clamped to ±65536
                // and mode2 to -65536..65536, with 0 as the floor while canPlaceCue is set.
                case 3:
                    if (ScreenBase.isKeyDown(2)) {
                        tiltX -= ((speed ^ 0x10000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 65536L >> 16) : (int)((long)speed * 65536L >> 16);
                    }
                    if (ScreenBase.isKeyDown(4)) {
                        tiltX += ((speed ^ 0x10000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 65536L >> 16) : (int)((long)speed * 65536L >> 16);
                    }
                    if (ScreenBase.isKeyDown(1)) {
                        mode2 += ((speed ^ 0x10000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 65536L >> 16) : (int)((long)speed * 65536L >> 16);
                    }
                    if (ScreenBase.isKeyDown(8)) {
                        mode2 -= ((speed ^ 0x10000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 65536L >> 16) : (int)((long)speed * 65536L >> 16);
                    }
                    if (tiltX < -65536) {
                        tiltX = -65536;
                    } else if (tiltX > 65536) {
                        tiltX = 65536;
                    }
                    {
                        int minVal = PoolGame2.canPlaceCue ? 0 : -65536;
                        if (mode2 < minVal) {
                            mode2 = PoolGame2.canPlaceCue ? 0 : -65536;
                        } else if (mode2 > 65536) {
                            mode2 = 65536;
                        }
                    }
                    {
                        // Keep the spin point inside the diamond |x| + |y| <= 1
                        int xMag = tiltX < 0 ? -tiltX : tiltX;
                        int yMag = mode2 < 0 ? -mode2 : mode2;
                        int knob = xMag + yMag;
                        // Example: tiltX 49152 and mode2 32768 sum to 98304. tiltX is the larger,
                        // so mode2 becomes 65536 - 49152 = 16384, which puts the point on the
                        // diamond's edge.
                        if (knob > 65536) {
                            if (xMag > yMag) {
                                int sign = mode2 > 0 ? 1 : (mode2 < 0 ? -1 : 0);
                                mode2 = sign * (65536 - xMag);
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
                // Power: confirming fixes the direction from heading, snaps power to 28 steps and
                // spin to thirds, saves the pre-shot state unless a nomination is waiting, and
                // shoots.
                case 4:
                    if (ScreenBase.isKeyHeld(16)) {
                        normal[0] = -FixedMath.interpolateSine(heading << 8);
                        normal[1] = FixedMath.interpolateSine((heading << 8) + 0x400000);
                        shotPower = fixedDivide(shotPower, 28);
                        tiltX = fixedDivide(tiltX, 3);
                        mode2 = fixedDivide(mode2, 3);
                        if (!PoolGame2.isWaiting()) {
                            PoolGame2.justStarted = false;
                            dataBytes = gameState.serialize();
                            lastScore = PoolGame2.scores[0];
                        }
                        gameState.shoot(normal, shotPower, tiltX, mode2);
                        // When the shot needs a nomination, the nominated ball starts at
                        // targetBall and the pocket at the one nearest it, shown in the overhead
                        // view. Otherwise nothing is nominated and the balls run in state 5.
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
                    // Masks 1 and 8 change power by 0.5 per time unit, clamped to 0..65536.
                    if (ScreenBase.isKeyDown(1)) {
                        shotPower += ((speed ^ 0x8000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 32768L >> 16) : (int)((long)speed * 32768L >> 16);
                    }
                    if (ScreenBase.isKeyDown(8)) {
                        shotPower -= ((speed ^ 0x8000) & 0x8000000) != 0 ? -(int)((long)(-speed) * 32768L >> 16) : (int)((long)speed * 32768L >> 16);
                    }
                    if (shotPower < 0) {
                        shotPower = 0;
                    } else if (shotPower > 65536) {
                        shotPower = 65536;
                    }
                    break;
                // Balls running (5) or replay (7): the view is checked only when idleTimeout runs
                // out or a refresh is forced. With five or more balls moving it shows view 5 for
                // 4000 ms; otherwise, when the followed ball is off screen or a refresh is forced,
                // it picks a follow view and checks again after 1000 ms.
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
                        boolean advanced = isOnScreen(newSlot);
                        if (forceRefresh || !advanced) {
                            forceRefresh = false;
                            aimMode = chooseFollowView(newSlot);
                            idleTimeout = 1000;
                        }
                    }
                    break;
                // After-shot message: a continue key (mask 0x8010, i.e. 16 or 32768) leaves a
                // stored replay, shows results when the match is over, or starts the next turn
                // according to the mode.
                case 6:
                    if (ScreenBase.isKeyHeld(0x8010)) {
                        if (MainMenuCanvas.gameMode == 3) {
                            handleGameStart();
                        } else if (PoolGame2.matchOver) {
                            requestState(0xc);
                        } else {
                            switch (PoolGame2.mode) {
                                case 0:
                                case 2:
                                    clearText();
                                    // Normal and survival play go to the coin toss state 18 when
                                    // PoolGame2.bounce is set, otherwise to a new turn.
                                    requestState(PoolGame2.bounce ? 0x12 : 1);
                                    break;
                                case 1: {
                                    clearText();
                                    PoolGame2.scoreThisShot = 0;
                                    PoolGame2.scores[0] = 0;
                                    int state = 1;
                                    // In practice the break score is cleared. Once only the cue
                                    // ball is left (activeMask 1), the table is racked again and
                                    // play starts with cue ball placement.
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
                                // Modes 3 and 4 retry the shot from the saved pre-shot state; the
                                // rack option is kept across deserialize.
                                case 3:
                                case 4: {
                                    int oldmode = mode;
                                    gameState.deserialize(dataBytes);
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
                    // In normal play the computer continues by itself after 163840 (2.5) or when
                    // the music stops. It does not when the shot is finished, the match is over,
                    // or a stored replay is being watched.
                    if (PoolGame2.mode == 0 && menuLayer == 0 && (gameState.stateTimer > 163840 || MusicPlayer.currentIndex == -1) && PoolGame2.shouldPlay && !PoolGame2.shotFinished && !PoolGame2.matchOver && MainMenuCanvas.gameMode != 3) {
                        gameState.playComputerShot();
                    }
                    break;
                // View choice in the overhead view: masks 2 and 4 scroll 8 pixels per frame,
                // within -(scrollRange + aimOffset) .. scrollRange - aimOffset.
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
                    FixedMath2.setViewport(0, aimX, screenWidth, boardHeight);
                    break;
                case 9:
                    if (ScreenBase.isKeyHeld(16)) {
                        requestState(0xa);
                    }
                    break;
                // Placement: the ball is made active at ball-centre height, then moved 10.0 per
                // time unit (0xa0000) along the screen axes accelVector and ballVector.
                case 10:
                    PoolGame2.activeMask |= 1 << activeIndex;
                    PoolGame2.positions[activeIndex][2] = Config.halfStroke;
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
                        // Allowed area: in practice, the whole table box. Outside practice, when
                        // PoolGame2.isSoundOn is clear, the box behind the baulk line (y from
                        // -clampY to -penaltyDepth), or the whole box when isStateReady is clear
                        // and isGameOver is set. When isSoundOn is set, the D.
                        if (PoolGame2.mode == 1 || !PoolGame2.isSoundOn()) {
                            if (PoolGame2.mode != 1 && (gameState.isStateReady() || !PoolGame2.isGameOver())) {
                                PoolGame2.positions[activeIndex][1] = PoolGame2.positions[activeIndex][1] < -Config.clampY ? -Config.clampY : (PoolGame2.positions[activeIndex][1] > -Config.penaltyDepth ? -Config.penaltyDepth : PoolGame2.positions[activeIndex][1]);
                                PoolGame2.positions[activeIndex][0] = PoolGame2.positions[activeIndex][0] < -Config.clampX ? -Config.clampX : (PoolGame2.positions[activeIndex][0] > Config.clampX ? Config.clampX : PoolGame2.positions[activeIndex][0]);
                            } else {
                                PoolGame2.positions[activeIndex][0] = PoolGame2.positions[activeIndex][0] < -Config.clampX ? -Config.clampX : (PoolGame2.positions[activeIndex][0] > Config.clampX ? Config.clampX : PoolGame2.positions[activeIndex][0]);
                                PoolGame2.positions[activeIndex][1] = PoolGame2.positions[activeIndex][1] < -Config.clampY ? -Config.clampY : (PoolGame2.positions[activeIndex][1] > Config.clampY ? Config.clampY : PoolGame2.positions[activeIndex][1]);
                            }
                        } else {
                            // Keep the ball inside the half circle behind the baulk line
                            PoolGame2.positions[activeIndex][0] = PoolGame2.positions[activeIndex][0] < -Config.dRadius ? -Config.dRadius : (PoolGame2.positions[activeIndex][0] > Config.dRadius ? Config.dRadius : PoolGame2.positions[activeIndex][0]);
                            PoolGame2.positions[activeIndex][1] = PoolGame2.positions[activeIndex][1] < -Config.penaltyDepth - Config.dRadius ? -Config.penaltyDepth - Config.dRadius : (PoolGame2.positions[activeIndex][1] > -Config.penaltyDepth ? -Config.penaltyDepth : PoolGame2.positions[activeIndex][1]);
                            // A radius test from the D centre follows the box clamp: a ball at 1.2
                            // * dRadius from the centre is pulled back along the same direction to
                            // exactly dRadius.
                            contactVector[0] = PoolGame2.positions[activeIndex][0] - Config.dCenter[0];
                            contactVector[1] = PoolGame2.positions[activeIndex][1] - Config.dCenter[1];
                            int mag = VectorMath.normalize(contactVector, contactVector);
                            if (mag > Config.dRadius) {
                                PoolGame2.positions[activeIndex][0] = Config.dCenter[0] + (((contactVector[0] ^ Config.dRadius) & 0x8000000) != 0 ? -(int)((long)(-contactVector[0]) * (long)Config.dRadius >> 16) : (int)((long)contactVector[0] * (long)Config.dRadius >> 16));
                                PoolGame2.positions[activeIndex][1] = Config.dCenter[1] + (((contactVector[1] ^ Config.dRadius) & 0x8000000) != 0 ? -(int)((long)(-contactVector[1]) * (long)Config.dRadius >> 16) : (int)((long)contactVector[1] * (long)Config.dRadius >> 16));
                            }
                        }
                        // Pushes the ball off any ball it overlaps; confirming then goes to
                        // aiming.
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
                // Results: after 65536 (1.0) a continue key moves on. gameMode 1 saves and starts
                // the next frame unless the match is over; gameMode 0 resets for the next frame
                // until a side has the majority; other modes leave.
                case 12:
                    if (ScreenBase.isKeyHeld(0x8010) && gameState.stateTimer > 65536) {
                        if (MainMenuCanvas.gameMode == 1) {
                            boolean roundOver = isMatchOver();
                            if (!roundOver) {
                                GameApp.saveSlot();
                                requestState(0);
                                break;
                            }
                            handleGameStart();
                        } else if (MainMenuCanvas.gameMode == 0) {
                            int half = matchFrames / 2 + 1;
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
                    if (ScreenBase.isKeyHeld(16) && gameState.stateTimer > 65536) {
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
                // Player count chosen: confirming after 13107 (0.2) rebuilds the names and starts
                // the turn.
                case 19:
                    if (ScreenBase.isKeyHeld(16) && gameState.stateTimer > 13107) {
                        initLabels();
                        requestState(1);
                    }
                    break;
                case 20:
                    if (ScreenBase.isKeyHeld(16) && gameState.stateTimer > 65536) {
                        requestState(1);
                    }
                    break;
                default:
                    break;
            }
        }
        if (menuLayer == 0) {
            gameState.refreshTimers();
        }
        // The preview is recomputed only in aiming states 2..4, while PoolGame2.shouldPlay and
        // autoSteer are clear. updateAimPreview sets autoSteer again unless key mask 15 is held,
        // so it normally runs once after each input that clears autoSteer.
        if ((menuLayer == 0 || menuLayer == 1) && !autoSteer && !PoolGame2.shouldPlay && gameState.state >= 2 && gameState.state <= 4) {
            updateAimPreview();
        }
    }

    /**
     * Default view for the game mode: gameMode 1 or 2 starts in view 9 with cursor 1, other modes
     * in view 5 with cursor 0.
     */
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

    private static int[][] matrixA;
    /**
     * shotTable entry of the view that selectView last loaded; transformPoint reads its camera
     * position and axes.
     */
    private static int[][] currentMatrix;
    private static int[][] matrixB;

    /**
     * For each table and pose, the zoom that initViews parses.
     */
    public static int[][] cushionWeights;

    public static final int[][] ballOffsetX;

    public static final int[][] ballOffsetY;

    public static final int baseWidth;

    public static final int[] cueDirs;

    public static final int[] rightDirs;

    private static int[] resultVec;

    /**
     * Cue ball position after the first preview step, where the cue line ends and the ghost ball
     * is drawn.
     */
    public static int[] aimPoint;

    /**
     * Position of the first ball hit, at the preview's contact; anchorEnd is where that ball's
     * first path leg ends.
     */
    public static int[] anchor;

    public static int[] anchorEnd;

    /**
     * Builds one table's data: the names and zooms of each camera pose from rangeSpec, then a
     * camera matrix for every view by copying the view's preset pose and mirroring or turning it.
     */
    private static void initViews(int table, String prefix, String rangeSpec) {
        int one = FixedMath.parseFixed("1.0");
        // parseRange returns how many comma-separated values it read (4 for the constructor's
        // spec) and leaves them in FixedMath2.weights.
        int count = FixedMath2.parseRange(rangeSpec, -Config.circleRadius, one);
        labels[table] = new String[count];
        cushionImageNames[table] = new String[count];
        cushionWeights[table] = new int[count];
        for (int i = 0; i < count; i++) {
            labels[table][i] = new StringBuffer(String.valueOf(prefix)).append(i).toString();
            cushionImageNames[table][i] = new StringBuffer(String.valueOf(labels[table][i])).append("-cushion").toString();
            cushionWeights[table][i] = FixedMath2.weights[i];
        }
        // The preset rows are multiplied component by component by a sign vector. leftDirs (-1,
        // -1, 1) turns a position (10, -40, 20) into (-10, 40, 20), a half turn around the
        // vertical axis.
        for (int k = 0; k < cushionIndexMap.length; k++) {
            FixedMath2.copyMatrix(shotTable[table][k], FixedMath2.presets[cushionIndexMap[k]]);
            // 16.16 fixed-point scaling of the preset matrix rows
            switch (k) {
                // View 4 flips only the y components of rows 1..3, which is a mirror, so row 0 is
                // rebuilt below as row 1 x row 2 to keep the axes right-handed. spinTable marks
                // this view for a mirrored background.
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
                // Views 5..7 multiply all four rows by the same signs. Flipping x and y together
                // is a rotation, so no axis needs rebuilding.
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
                // View 8 flips x in rows 1..3 and rebuilds row 0 from the cross product, as view 4
                // does.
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

    /**
     * Loads a camera view: its images, its projection through FixedMath2, the screen-direction
     * vectors used for key movement, and new sprite frames for the balls. Calling it again with
     * the same view does nothing.
     */
    private void selectView(int cushionIndex) {
        if (currentCushion != cushionIndex) {
            currentCushion = cushionIndex;
            loadViewImages(cushionIndex);
            currentMatrix = shotTable[currentShot][cushionIndex];
            int presetIndex = cushionIndexMap[cushionIndex];
            FixedMath2.setMatrix(matrixA, currentMatrix[3], currentMatrix[0], currentMatrix[1], currentMatrix[2]);
            // The pose's offsets and zoom, with baseWidth, set the projection scale; the pose
            // index, not the view index, selects them.
            FixedMath2.setOffsets(matrixB, ballOffsetX[currentShot][presetIndex], ballOffsetY[currentShot][presetIndex],
                    cushionWeights[currentShot][presetIndex], baseWidth);
            FixedMath2.transformInto(matrixA, matrixB, currentMatrix[3]);
            int viewX;
            int viewY;
            // The overhead view uses row 1 as screen-up and scrolls by aimX. Camera views use the
            // viewing direction as screen-up, with no scroll.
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
            // Sprite frames depend on the camera, so each active ball's frame is recomputed for
            // the new view.
            for (int ball = 0; ball < PoolGame2.ballCount; ball++) {
                if ((PoolGame2.activeMask & 1 << ball) != 0 && PoolGame.isRunning()) {
                    updateBallSprite(ball);
                }
            }
        }
    }

    /**
     * Moves the selection from ball `from` to the nearest active ball within 45 degrees of
     * direction (of its opposite when reverse). It stays on `from` when no ball qualifies. A ball
     * 30 degrees off gives a dot product of 0.866 and qualifies.
     */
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
            Config.intersectWalls(target, anchor, direction);
            return;
        }
        direction[0] = aimPoint[0] - PoolGame2.positions[0][0];
        direction[1] = aimPoint[1] - PoolGame2.positions[0][1];
        VectorMath.normalize(direction, direction);
        target[0] = aimPoint[0];
        target[1] = aimPoint[1];
    }

   private static AnimatedImage spinImage;

   private static AnimatedImage tipImage;

   private static AnimatedImage[] barImages = new AnimatedImage[2];

   public static Rect boardRect;

   private static int[] dirVector;

   private static int[] tempVector;

   private static int[] resultVector;

   private static int[] unusedVector;

   private static int[] shotVector;

   private final int rowHeightTop = scaleY(4);

   private final Rect topRect = new Rect(scaleX(6), scaleY(90), scaleX(12), rowHeightTop * 28 + 1);

   private final int rowHeightBottom = scaleY(6);

   private final Rect bottomRect = new Rect(scaleX(4), scaleY(138), scaleX(12), rowHeightBottom * 4 + 1);

   private static int titleY;


   private static int findViewAlongAim(int start, int limit)
   {
      int nearestPocketIndex = 0;

      int shortestDistance = 65536;

      computeAim(shotVector, unusedVector);

      for (int index1 = start; index1 < limit; index1++)
      {
         int localIndex = index1;

         VectorMath.normalize(dirVector, shotTable[currentShot][localIndex][2]);

         int distance1;

         if (localIndex != 1 && localIndex != 8)
         {
            tempVector[0] = shotTable[currentShot][localIndex][3][0] +
                            (((dirVector[0] ^ Config.halfOuterX / 2) & 0x8000000) != 0 ? -(int)
                             ((long) -dirVector[0] * (long)(Config.halfOuterX / 2) >> 16) : (int)
                             ((long) dirVector[0] * (long)(Config.halfOuterX / 2) >> 16));

            tempVector[1] = shotTable[currentShot][localIndex][3][1] +
                            (((dirVector[1] ^ Config.halfOuterX / 2) & 0x8000000) != 0 ? -(int)
                             ((long) -dirVector[1] * (long)(Config.halfOuterX / 2) >> 16) : (int)
                             ((long) dirVector[1] * (long)(Config.halfOuterX / 2) >> 16));
         }
         else
         {
            tempVector[0] = shotTable[currentShot][localIndex][3][0] +
                            (((dirVector[0] ^ Config.halfOuterX / 2) & 0x8000000) != 0 ? -(int)
                             ((long) -dirVector[0] * (long)(Config.halfOuterX / 2) >> 16) : (int)
                             ((long) dirVector[0] * (long)(Config.halfOuterX / 2) >> 16));

            tempVector[1] = shotTable[currentShot][localIndex][3][1] +
                            (((dirVector[1] ^ Config.halfOuterX / 2) & 0x8000000) != 0 ? -(int)
                             ((long) -dirVector[1] * (long)(Config.halfOuterX / 2) >> 16) : (int)
                             ((long) dirVector[1] * (long)(Config.halfOuterX / 2) >> 16));

            distance1 = shotVector[0] - tempVector[0] < 0 ?
                        -(shotVector[0] - tempVector[0]) : shotVector[0] - tempVector[0];

            // side pockets further than this horizontally are skipped
            if (distance1 > 786432)
            {
               continue;
            }
         }

         unusedVector[0] = tempVector[0] - anchor[0];

         unusedVector[1] = tempVector[1] - anchor[1];

         VectorMath.normalize(unusedVector, unusedVector);

         // dot product of the normalised offset with the pocket direction (16.16 fixed point)
         int distance2 = (((unusedVector[0] ^ dirVector[0]) & 0x8000000) != 0 ? -(int)
                          ((long) -unusedVector[0] * (long)dirVector[0] >> 16) : (int)
                          ((long) unusedVector[0] * (long)dirVector[0] >> 16)) +
                         (((unusedVector[1] ^ dirVector[1]) & 0x8000000) != 0 ? -(int)
                          ((long) -unusedVector[1] * (long)dirVector[1] >> 16) : (int)
                          ((long) unusedVector[1] * (long)dirVector[1] >> 16));

         int distanceX = shotVector[0] - tempVector[0] < 0 ?
                         -(shotVector[0] - tempVector[0]) : shotVector[0] - tempVector[0];

         int distanceY = shotVector[1] - tempVector[1] < 0 ?
                         -(shotVector[1] - tempVector[1]) : shotVector[1] - tempVector[1];

         if (distanceX < Config.halfOuterX / 2 &&
             distanceY < Config.halfOuterY / 2 &&
             distance2 < shortestDistance)
         {
            shortestDistance = distance2;

            nearestPocketIndex = localIndex;
         }
      }

      return nearestPocketIndex;
   }


   private static int findNearestView(int[] targetPoint, int start, int limit)
   {
      int nearestIndex = 0;

      int shortestDistance = Integer.MAX_VALUE;

      for (int index = start; index < limit; index++)
      {
         VectorMath.normalize(tempVector, shotTable[currentShot][index][2]);

         if (index == 1 || index == 8)
         {
            resultVector[0] = shotTable[currentShot][index][3][0] +
                              (((tempVector[0] ^ 3 * Config.outerLength / 4) & 0x8000000) != 0 ? -(int)
                               ((long) -tempVector[0] * (long)(3 * Config.outerLength / 4) >> 16) : (int)
                               ((long) tempVector[0] * (long)(3 * Config.outerLength / 4) >> 16));

            resultVector[1] = shotTable[currentShot][index][3][1] +
                              (((tempVector[1] ^ 3 * Config.outerLength / 4) & 0x8000000) != 0 ? -(int)
                               ((long) -tempVector[1] * (long)(3 * Config.outerLength / 4) >> 16) : (int)
                               ((long) tempVector[1] * (long)(3 * Config.outerLength / 4) >> 16));
         }
         else
         {
            resultVector[0] = shotTable[currentShot][index][3][0] +
                              (((tempVector[0] ^ Config.halfOuterX) & 0x8000000) != 0 ? -(int)
                               ((long) -tempVector[0] * (long)Config.halfOuterX >> 16) : (int)
                               ((long) tempVector[0] * (long)Config.halfOuterX >> 16));

            resultVector[1] = shotTable[currentShot][index][3][1] +
                              (((tempVector[1] ^ Config.halfOuterX) & 0x8000000) != 0 ? -(int)
                               ((long) -tempVector[1] * (long)Config.halfOuterX >> 16) : (int)
                               ((long) tempVector[1] * (long)Config.halfOuterX >> 16));
         }

         resultVector[0] = targetPoint[0] - resultVector[0];

         resultVector[1] = targetPoint[1] - resultVector[1];

         int distance = VectorMath.normalize(resultVector, resultVector);

         if (distance < shortestDistance)
         {
            shortestDistance = distance;

            nearestIndex = index;
         }
      }

      return nearestIndex;
   }


   private static void drawBarFrame(Graphics graphics, Rect barRect)
   {
      if (AnimatedImage.clipChanged)
      {
         graphics.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);

         AnimatedImage.clipChanged = false;
      }

      Palette.setColor(graphics, 0);

      graphics.fillRect(barRect.x - 3, barRect.y, 3, barRect.height);

      graphics.fillRect(barRect.x + barRect.width, barRect.y, 3, barRect.height);

      Palette.setColor(graphics, 8618883);

      graphics.drawLine(barRect.x - 2, barRect.y, barRect.x - 2, barRect.y + barRect.height);

      graphics.drawLine(barRect.x + barRect.width + 1, barRect.y,
              barRect.x + barRect.width + 1, barRect.y + barRect.height);

      barImages[0].draw(graphics, accelerating ? 1 : 0,
              barRect.x - 3, barRect.y - barImages[0].frameHeight(0));

      barImages[1].draw(graphics, bottomHighlight ? 1 : 0,
              barRect.x - 3, barRect.y + barRect.height);
   }


   private void drawGauge(Graphics graphics)
   {
      topRect.x = (short) lerp(animAngle, -topRect.width, scaleX(4));

      topRect.width = (short)(barImages[0].frameWidth(0) - 6);

      drawBarFrame(graphics, topRect);

      if (AnimatedImage.clipChanged)
      {
         graphics.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);

         AnimatedImage.clipChanged = false;
      }

      int k1;
      int q = fixedDivide(shotPower, 28);
      int r = q * 28 + 64;

      int fillRows = r < 0 ? -(-r >> 16) : r >> 16;

      fillRows = fillRows < 0 ? 0 : fillRows > 28 ? 28 : fillRows;

      for (int row = 0; row < 28; row++)
      {
         // row / 27 as a 16.16 fixed-point fraction
         k1 = row < 0 ? -(-row << 16) : row << 16;
         
         k1 = (int)((long)k1 << 16 >> 16) / 27;

         int lineColor, fillColor;

         if (row < fillRows)
         {
            lineColor = Palette.blend(k1, 707, 49980);

            fillColor = (k1 < 32768) ?
                        Palette.blend(2 * k1, 4337151, 3014653) :
                        Palette.blend(2 * k1, 3014504, 3014653);
         }
         else
         {
            lineColor = 2039583;

            fillColor = 4144959;
         }

         Palette.setColor(graphics, lineColor);

         graphics.drawRect(topRect.x,
                         topRect.y + (28 - row - 1) * rowHeightTop,
                         topRect.width - 1,
                         rowHeightTop);

         Palette.setColor(graphics, fillColor);

         graphics.fillRect(topRect.x + 1,
                         topRect.y + (28 - row - 1) * rowHeightTop + 1,
                         topRect.width - 2,
                         rowHeightTop - 1);
      }
   }


   private void paintSpinSelector(Graphics graphics)
   {
      int cellSize = spinImage.frameWidth(0) / 7;

      int gridOffsetX = spinImage.frameWidth(0) - cellSize >> 1;

      int gridOffsetY = spinImage.frameHeight(0) - cellSize >> 1;

      int gridShift = 0;

      if ((gameState.prevState == 8 && ballCount == 1) ||
          (drawMode != 3 && drawMode != 4 && ballCount == 2) ||
          (gameState.prevState == 2 && gameState.state == 3 && ballCount == 1) ||
          (gameState.state == 4 && drawMode != 3 && ballCount == 2))
      {
         gridShift = lerp(animAngle, -spinImage.frameWidth(0), 0);
      }

      spinImage.draw(graphics, PoolGame2.canPlaceCue ? 1 : 0, gridShift, 0);

      if (AnimatedImage.clipChanged)
      {
         graphics.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);

         AnimatedImage.clipChanged = false;
      }

      int tiltCol = fixedDivide(tiltX, 3) * 4 < 0 ? 
                    -(-(fixedDivide(tiltX, 3) * 4) >> 16) : 
                    fixedDivide(tiltX, 3) * 4 >> 16;

      int tiltRow = -fixedDivide(mode2, 3) * 4 < 0 ? 
                    -(-(-fixedDivide(mode2, 3) * 4) >> 16) : 
                    -fixedDivide(mode2, 3) * 4 >> 16;

      tiltCol = tiltCol < -3 ? -3 : tiltCol > 3 ? 3 : tiltCol;

      tiltRow = tiltRow < -3 ? -3 : tiltRow > 3 ? 3 : tiltRow;

      for (int row = -3; row < 4; row++)
      {
         for (int col = 0; col < 7 - (row < 0 ? -row : row) * 2; col++)
         {
            int cellX = gridOffsetX + col * cellSize -
                        cellSize * (3 - (row < 0 ? -row : row)) + gridShift;

            int cellY = gridOffsetY + row * cellSize;

            if (tiltCol == col - (3 - (row < 0 ? -row : row)) && tiltRow == row)
            {
               if (tipImage != null)
               {
                  tipImage.draw(graphics, 0, cellX, cellY);
               }
               else
               {
                  Palette.setColor(graphics, 65280);

                  graphics.fillRect(cellX, cellY, cellSize, cellSize);

                  Palette.setColor(graphics, 0);

                  graphics.drawRect(cellX, cellY, cellSize, cellSize);
               }
            }
         }
      }
   }


   // 16.16 fixed-point interpolation from 'from' to 'to', with t clamped to [0, 1]
   private static int lerp(int t, int from, int to)
   {
      int clamped = t < 0 ? 0 : t > 65536 ? 65536 : t;

      int span = to - from;

      return (((span ^ clamped) & 0x8000000) != 0 ? -(int)
                    ((long) -span * (long) clamped >> 16) : (int)
                    ((long) span * (long) clamped >> 16)) + from;
   }


   private void drawLevelBars(Graphics graphics)
   {
      int barHeight = animAngle;

      if (aimMode == 0)
      {
         int velocity = aimX + aimOffset < 0 ? -(aimX + aimOffset) : aimX + aimOffset;

         velocity = velocity < 0 ? -(-velocity << 16) : velocity << 16;

         velocity = velocity / bottomRect.height;

         barHeight = velocity < barHeight ? velocity : barHeight;
      }

      bottomRect.x = (short) lerp(barHeight, -bottomRect.width, scaleX(4));

      bottomRect.width = (short)(barImages[0].frameWidth(0) - 6);

      drawBarFrame(graphics, bottomRect);

      if (blinkOn && MainMenuCanvas.levelsNormal && ballCount == 0 && gameState.stateTimer < 327680)
      {
         Palette.setColor(graphics, 16776960);

         if (AnimatedImage.clipChanged)
         {
            graphics.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);

            AnimatedImage.clipChanged = false;
         }

         graphics.drawRect(bottomRect.x - scaleX(3),
                         bottomRect.y - scaleY(8),
                         bottomRect.width + scaleX(6),
                         bottomRect.height + scaleY(16));
      }

      int ballsCount = ballsLeft + 1;

      if (AnimatedImage.clipChanged)
      {
         graphics.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);

         AnimatedImage.clipChanged = false;
      }

      for (int level = 0; level < 4; level++)
      {
         int fillColor = 0;

         if (level < ballsCount)
         {
            switch (level)
            {
               case 0:
                  fillColor = 244929;
                  break;
               case 1:
                  fillColor = 2424777;
                  break;
               case 2:
                  fillColor = 2293628;
                  break;
               case 3:
                  fillColor = 2424648;
                  break;
            }
         }
         else
         {
            fillColor = 4144959;
         }

         Palette.setColor(graphics, 0);

         graphics.drawRect(bottomRect.x,
                         bottomRect.y + (4 - level - 1) * rowHeightBottom,
                         bottomRect.width - 1,
                         rowHeightBottom);

         Palette.setColor(graphics, fillColor);

         graphics.fillRect(bottomRect.x + 1,
                         bottomRect.y + (4 - level - 1) * rowHeightBottom + 1,
                         bottomRect.width - 2,
                         rowHeightBottom - 1);
      }
   }


   private static void drawTime(Graphics graphics, int time)
   {
      if (!PoolGame2.shouldPlay)
      {
         int seconds = time / 1000 % 60;

         int minutes = time / 60000;

         String timeString = new StringBuffer().append(minutes).append(":").append(
                 Application.padNumber(seconds, 2, '0')).toString();

         ScreenManager.defaultFont.drawString(graphics, timeString, spinImage.frameWidth(0), 0, boardRect);
      }
   }


   private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int fillColor)
   {
      if (AnimatedImage.clipChanged)
      {
         graphics.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);

         AnimatedImage.clipChanged = false;
      }

      Palette.setColor(graphics, fillColor);

      Palette.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);

      Palette.setColor(graphics, 0);

      graphics.drawLine(x1, y1, x2, y2);

      graphics.drawLine(x2, y2, x3, y3);

      graphics.drawLine(x3, y3, x1, y1);
   }


   private static void updateTitle()
   {
      String localMessage;

      switch (gameState.state)
      {
         case 2:
            localMessage = "瞄准模式";
            break;

         case 3:
            localMessage = "偏杆模式";
            break;

         case 4:
            localMessage = "力量模式";
            break;

         case 8:
            localMessage = "视角选择";
            break;

         case 9:
            localMessage = "选择球";
            break;

         case 10:
            localMessage = "移动球";
            break;

         case 11:
            return;

         case 12:
         default:
            localMessage = null;
            break;

         case 13:
            localMessage = "$game.nominateball$";
            break;

         case 14:
            localMessage = "$game.nominatepocket$";
            break;

         case 19:
            localMessage = "$menu.game.select.killer$";
            break;

         case 20:
            localMessage = "$game.killer.livesleft$";
      }

      message = localMessage;
   }


   private static void drawTitle(Graphics graphics)
   {
      if (message != null)
      {
         short width = ScreenManager.defaultFont.getHeight();

         int barWidth = animAngle;

         if (gameState.state >= 2 && gameState.state <= 4)
         {
            int progress = gameState.stateTimer > 196608 ?
                           65536 - (gameState.stateTimer - 196608) : 65536;

            progress = progress < 0 ? 0 : progress > 65536 ? 65536 : progress;

            progress = progress < animAngle ? progress : animAngle;

            barWidth = progress;
         }

         titleY = lerp(barWidth, -width, width);

         drawCenteredText(graphics, ScreenManager.defaultFont, message, titleY);

         if (message.indexOf("视角选择") != -1)
         {
            short titleWidth = ScreenManager.defaultFont.stringWidth("视角选择");

            int iconOffset = titleY + (ScreenManager.defaultFont.getHeight() >> 1) -
                    (ScreenManager.iconSet.frameHeight(3) >> 1);

            ScreenManager.iconSet.draw(graphics, 2,
                    (Metrics.screenWidth >> 1) - (titleWidth >> 1) - ScreenManager.iconSet.frameWidth(2) - 1,
                    iconOffset);

            ScreenManager.iconSet.draw(graphics, 3,
                    (Metrics.screenWidth >> 1) + (titleWidth >> 1) + 1,
                    iconOffset);
         }
      }
   }


   private static String buildStatusText()
   {
      foulText = "犯规!\n";

      switch (PoolGame2.foulType)
      {
         case 1:
            foulText = "犯规,未击中球";
            break;

         case 2:
            foulText += "母球落袋";
            break;

         case 3:
            foulText += "入袋球错误";
            break;

         case 4:
            foulText += "击球错误";
            break;

         case 5:
         case 6:
         case 7:
         default:
            break;

         case 8:
            foulText += "$game.outcome.notnominated$";
            break;

         case 9:
            foulText = "TIME FOUL";
      }

      foulText += "\n\n";

      foulText += PoolGame2.mode != 1 ?
                  playerNames[PoolGame2.otherPlayer()] + " +" + PoolGame2.foulPoints :
                  "Keep trying mate!";

      return foulText;
   }

    public static boolean isFramePaused = false;
    public static int turnCounter = 0;
    private static AnimatedImage[] ballImages = new AnimatedImage[8];
    public static ClipView foulLabel;
    public static ClipView itemLabel;
    public static ClipView buttonUp;
    public static int clearanceDelay;
    public static int replayIndex;
    public static int savedAimMode;
    private int arrowSize = scale(10);
    private static int powerPhase;
    private int promptY;
    private static int nextBallWidth;
    private static int powerTimer;
    private static int powerLevel;
    private static int lastShotBall;
    public static String[] mPlayerNamesShort;
    public static LayoutContainer messageBox;
    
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
        Font2 promptFont = ScreenManager.messageFont;
        if (!menuOpen && visible) {
            if (PoolGame2.mode == 1 && gameState.state == 0) {
                drawCenteredText(graphics, promptFont, "\u63095\u6216\u4e2d\u95f4\u952e", boardHeight - promptFont.getHeight());
            } else {
                drawCenteredText(graphics, promptFont, "\u63095\u6216\u4e2d\u95f4\u952e", promptY);
            }
        }
    }

    private void paintStateOverlay(Graphics graphics) {
        int topY = ScreenManager.messageFont.getHeight() * 5;
        short lineHeight = ScreenManager.messageFont.getHeight();
        promptY = boardHeight - MainMenuCanvas.barImage.frameHeight(0) * 2 - lineHeight;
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
                if ((PoolGame2.mode == 0 || PoolGame2.mode == 1 || PoolGame2.mode == 2) && helpMode != 0) {
                    paintMessageBox(graphics);
                    bottomPanel.bounds.y = (short) (messageBox.bounds.y + messageBox.bounds.height);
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
                    int iconX = screenHeight - VersusScreen.portraitCanvas.frameWidth(0) >> 1;
                    int iconY = (boardHeight - VersusScreen.portraitCanvas.frameHeight(0) >> 1) - lineHeight;
                    if (PoolGame2.playerCount == 1 && PoolGame2.currentPlayer == 0) {
                        TileIcon.drawFocus(graphics, VersusScreen.portraitCanvas, PoolGame2.currentPlayer, iconX, iconY, null);
                    }
                    drawCenteredText(graphics, ScreenManager.messageFont, mPlayerNamesShort[PoolGame2.currentPlayer], iconY + VersusScreen.portraitCanvas.frameHeight(0) + 4);
                    if (PoolGame2.justStarted) {
                        drawCenteredText(graphics, ScreenManager.messageFont, "\u653e\u7f6e\u6bcd\u7403", statusY + 12);
                    } else if (PoolGame2.ballInHand) {
                        drawCenteredText(graphics, ScreenManager.messageFont, "\u81ea\u7531\u7403", statusY + 12);
                    } else if (PoolGame2.needsReposition) {
                        drawCenteredText(graphics, ScreenManager.messageFont, "\u88ab\u505a\u65af\u8bfa\u514b", statusY + 12);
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
                drawLevelBars(graphics);
                break;
            case 3:
                paintSpinSelector(graphics);
                break;
            case 4:
                paintSpinSelector(graphics);
                drawGauge(graphics);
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
                if (helpMode == 3) {
                    if (ballCount == 0) {
                        paintContinuePrompt(graphics, blinkOn);
                    }
                    break;
                }
                paintMessageBox(graphics);
                if (PoolGame2.mode == 0) {
                    if (ballCount == 0 && gameState.stateTimer > 81920) {
                        if (PoolGame2.mode != 0 || !PoolGame2.shouldPlay || PoolGame2.shotFinished || PoolGame2.matchOver || helpMode == 3) {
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
                        int arrowY = lerp(animStep, boardHeight, boardHeight - MainMenuCanvas.barImage.frameHeight(0) - arrowSize);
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
                drawCircle(graphics, PoolGame2.positions[activeIndex][0], PoolGame2.positions[activeIndex][1], Config.halfStroke, Config.halfStroke * 2, 14939352);
                break;
            case 10:
                drawCircle(graphics, PoolGame2.positions[activeIndex][0], PoolGame2.positions[activeIndex][1], Config.halfStroke, Config.halfStroke * 3 / 2, 14939352);
                break;
            case 12:
                if (gameState.stateTimer > 32768) {
                    if (!menuOpen) {
                        dialog.paint(graphics);
                    }
                    if (gameState.stateTimer > 65536) {
                        paintContinuePrompt(graphics, blinkOn);
                    }
                }
                break;
            case 13:
                {
                    powerPhase += Application.frameSpeed;
                    if (powerPhase > 65536) {
                        powerPhase = 0;
                    }
                    // Pulsing ring: radius grows from one to two ball radii (16.16 fixed point).
                    int phase = (int) (((long) powerPhase << 16) / 65536L);
                    int ringRadius = Config.halfStroke + (((Config.halfStroke ^ phase) & 0x8000000) != 0 ? -(int) ((long) -Config.halfStroke * phase >> 16)
                            : (int) ((long) Config.halfStroke * phase >> 16));
                    if (PoolGame2.firstHit != -1) {
                        drawCircle(graphics, PoolGame2.positions[PoolGame2.firstHit][0], PoolGame2.positions[PoolGame2.firstHit][1], Config.halfStroke, ringRadius, 14939352);
                    }
                    break;
                }
            case 14:
                {
                    powerPhase += Application.frameSpeed;
                    if (powerPhase > 65536) {
                        powerPhase = 0;
                    }
                    int phase = (int) (((long) powerPhase << 16) / 65536L);
                    int outerRadius = Config.halfStroke + (((Config.halfStroke ^ phase) & 0x8000000) != 0 ? -(int) ((long) -Config.halfStroke * phase >> 16)
                            : (int) ((long) Config.halfStroke * phase >> 16));
                    int innerRadius = ((Config.halfStroke ^ phase) & 0x8000000) != 0 ? -(int) ((long) -Config.halfStroke * phase >> 16)
                            : (int) ((long) Config.halfStroke * phase >> 16);
                    if (PoolGame2.secondHit != -1) {
                        drawCircle(graphics, Config.vertexPairs[PoolGame2.secondHit][0], Config.vertexPairs[PoolGame2.secondHit][1], Config.halfStroke, outerRadius, 14939352);
                        drawCircle(graphics, Config.vertexPairs[PoolGame2.secondHit][0], Config.vertexPairs[PoolGame2.secondHit][1], Config.halfStroke, innerRadius, 14939352);
                    }
                    break;
                }
            case 15:
                paintMessageBox(graphics);
                if (gameState.stateTimer > 327680) {
                    hideHint();
                    setAimMode(savedAimMode);
                }
                paintContinuePrompt(graphics, blinkOn);
                break;
            case 17:
                paintMessageBox(graphics);
                break;
            case 18:
                paintMessageBox(graphics);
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
                paintMessageBox(graphics);
                if (gameState.stateTimer > 327680) {
                    hideHint();
                    setAimMode(1);
                }
                break;
            default:
                break;
        }
        drawTitle(graphics);
        if (PoolGame2.mode == 0 || PoolGame2.mode == 2 || PoolGame2.mode == 1) {
            paintNextBall(graphics);
        }
        if (MainMenuCanvas.levelsNormal && hasHint() && ballCount == 0 && gameState.stateTimer < 327680 && dialog != null && !menuOpen) {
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
                lastLegalHitBall = hitBallIndex;
            }

            if (PoolGame2.mode == 0 || PoolGame2.mode == 2 || PoolGame2.mode == 1) {
                int ballSize = ballImages[0].frameCount * 4 / 7;
                short labelWidth = textFont.stringWidth("\u4e0b\u4e00\u4e2a:");
                nextBallWidth = labelWidth + ballImages[0].frameWidth(ballSize);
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

                    powerTimer += Application.frameSpeed;
                    if (powerTimer > 196608 && powerLevel < nextBallWidth << 16) {
                        powerLevel += nextBallWidth * Application.frameSpeed * 2;
                    }

                    if (powerTimer < 196608 && powerLevel > 0) {
                        powerLevel -= nextBallWidth * Application.frameSpeed * 2;
                    }

                    powerLevel = powerLevel < 0 ? 0 : (powerLevel > nextBallWidth << 16 ? nextBallWidth << 16 : powerLevel);
                }

                int slideOffset = powerLevel < 0 ? -(-powerLevel >> 16) : powerLevel >> 16;
                short lineHeight = textFont.getHeight();
                int ballX = screenHeight - ballImages[0].frameWidth(ballSize);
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
                        textFont.drawString(graphics, "?", slideOffset + ballX + (ballImages[0].frameWidth(ballSize) >> 1) - (markWidth >> 1), 0, boardRect);
                    } else {
                        if (!wrongBallHit) {
                            return;
                        }

                        markWidth = textFont.stringWidth("!");
                        textFont.drawString(graphics, "!", slideOffset + ballX + (ballImages[0].frameWidth(ballSize) >> 1) - (markWidth >> 1), 0, boardRect);
                    }
                }

            }
        }
    }

    static public boolean hudHidden = false;

    // Per-tier step limits for the aim preview.
    static public final int[] stepLimitTable, baseLimitTable;
    static final private int[] minLimitTable, maxLimitTable;

    static private AnimatedImage indicatorSprite;

    static private String[] valueTexts;
    static private Rect textParams;

    static public int[] ballY;
    static public int[] anchorA;
    static public int[] anchorB;
    static private int[] savedPoint0, savedPoint1;

    static public int level;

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
            playerNames[0] = VersusScreen.getShortName(PoolGame2.shotCount);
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
                playerNames[1] = VersusScreen.getShortName(PoolGame2.level);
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
                ? coinTosses[0] + "(" + matchFrames + ")" + coinTosses[1]
                : "";
    }

    private static void paintLabels(Graphics g) {
        short textHeight = ScreenManager.textFont.getHeight();
        int barTop = boardHeight - MainMenuCanvas.barImage.frameHeight(0);
        int showOpponent = ((PoolGame2.mode != 2 && PoolGame2.mode != 1) ? 1 : 0);
        int textY = barTop + (MainMenuCanvas.barImage.frameHeight(0) - textHeight) / 2;
        int arrowY = barTop + (MainMenuCanvas.barImage.frameHeight(0) - indicatorSprite.frameHeight(0)) / 2;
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
            textParams.width = indicatorSprite.frameWidth(0);
            textParams.height = indicatorSprite.frameHeight(0);

            indicatorSprite.draw(g, 0, textParams.x, textParams.y);
        } else {
            textParams.x = (short) (screenHeight - scaleX(1) - indicatorSprite.frameWidth(1));
            textParams.y = (short) arrowY;
            textParams.width = indicatorSprite.frameWidth(0);
            textParams.height = indicatorSprite.frameHeight(0);

            indicatorSprite.draw(g, 1, textParams.x, textParams.y);
        }
    }

    private void paintFrame(Graphics g) {
        paintStateOverlay(g);
        if (!hudHidden && gameState.state != 0) {
            paintLabels(g);
        }
        ScreenManager.iconSet.reload();
        drawButtonBar(g);
    }

    private static void updateAimPreview() {
        // Aim direction from the heading angle.
        normal[0] = -FixedMath.interpolateSine(heading << 8);
        normal[1] = FixedMath.interpolateSine((heading << 8) + 4194304);
        savedPoint0[0] = PoolGame2.positions[0][0];
        savedPoint0[1] = PoolGame2.positions[0][1];
        savedPoint1[0] = PoolGame2.oldPositions[0][0];
        savedPoint1[1] = PoolGame2.oldPositions[0][1];
        gameState.checkCueObstruction(normal);
        gameState.clearPositions();
        boolean flag;
        if (!(flag = ScreenBase.isKeyDown(15))) {
            autoSteer = true;
        }
        gameState.launch(normal, shotPower, tiltX, mode2);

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
            int maxStep = PoolGame.stepLimitTable[tier];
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
                Config.clampToBounds(ballY);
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
                    Config.clampToBounds(anchorA);
                }
            }
            if (i > 0) {
                anchor[0] = PoolGame2.positions[i][0];
                anchor[1] = PoolGame2.positions[i][1];
                int distance = FixedMath.sqrtFixed((int) ((long) (savedPoint0[0] - anchor[0]) * (savedPoint0[0] - anchor[0]) >> 16)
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
                    Config.clampToBounds(anchorEnd);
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
                        Config.clampToBounds(anchorB);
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

    public static int[][] projected;

    private static int[] scratchPoint;
    private static int[] delta;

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
    private void drawCueAndGuides(Graphics gfx)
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

        int baseY = 786432 + shotPower * 12 + Config.halfStroke;
        boolean visible = true;

        // Animate the slab distance in three timed phases; hidden afterwards.
        if (gameState.state == 5 || gameState.state == 7) {
            int friction = gameState.getStrokeTime();
            if (gameState.stateTimer < friction) {
                int t = gameState.stateTimer < 0 ? 0 :
                    gameState.stateTimer > friction ? friction : gameState.stateTimer;
                t = (int) (((long) t << 16) / friction);

                t = ((t ^ 0x800000) & 0x8000000) != 0 ? -(int) (-t * 8388608L >> 16)
                                                      : (int) (t * 8388608L >> 16);
                int mult = 65536 - FixedMath.interpolateSine(t);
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
                int s = FixedMath.interpolateSine(((t ^ 0x400000) & 0x8000000) != 0 ? -(int) (-t * 4194304L >> 16)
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
        projected[0][0] = PoolGame2.lastPos[0] + (((rotated[0] ^ baseY) & 0x8000000) != 0
                ? -(int) ((long) -rotated[0] * baseY >> 16) : (int) ((long) rotated[0] * baseY >> 16));
        projected[0][1] = PoolGame2.lastPos[1] + (((rotated[1] ^ baseY) & 0x8000000) != 0
                ? -(int) ((long) -rotated[1] * baseY >> 16) : (int) ((long) rotated[1] * baseY >> 16));
        projected[0][2] = PoolGame2.lastPos[2] + (((rotated[2] ^ baseY) & 0x8000000) != 0
                ? -(int) ((long) -rotated[2] * baseY >> 16) : (int) ((long) rotated[2] * baseY >> 16));
        projected[1][0] = PoolGame2.lastPos[0] + (((rotated[0] ^ baseY + 3932160) & 0x8000000) != 0
                ? -(int) ((long) -rotated[0] * (baseY + 3932160) >> 16) : (int) ((long) rotated[0] * (baseY + 3932160) >> 16));
        projected[1][1] = PoolGame2.lastPos[1] + (((rotated[1] ^ baseY + 3932160) & 0x8000000) != 0
                ? -(int) ((long) -rotated[1] * (baseY + 3932160) >> 16) : (int) ((long) rotated[1] * (baseY + 3932160) >> 16));
        projected[1][2] = PoolGame2.lastPos[2] + (((rotated[2] ^ baseY + 3932160) & 0x8000000) != 0
                ? -(int) ((long) -rotated[2] * (baseY + 3932160) >> 16) : (int) ((long) rotated[2] * (baseY + 3932160) >> 16));

        baseVerts[0][0] = projected[0][0]; baseVerts[0][1] = projected[0][1]; baseVerts[0][2] = projected[0][2];
        baseVerts[3][0] = projected[1][0]; baseVerts[3][1] = projected[1][1]; baseVerts[3][2] = projected[1][2];

        baseVerts[1][0] = PoolGame2.lastPos[0] + (((rotated[0] ^ baseY + 2752512) & 0x8000000) != 0
                ? -(int) ((long) -rotated[0] * (baseY + 2752512) >> 16) : (int) ((long) rotated[0] * (baseY + 2752512) >> 16));
        baseVerts[1][1] = PoolGame2.lastPos[1] + (((rotated[1] ^ baseY + 2752512) & 0x8000000) != 0
                ? -(int) ((long) -rotated[1] * (baseY + 2752512) >> 16) : (int) ((long) rotated[1] * (baseY + 2752512) >> 16));
        baseVerts[1][2] = PoolGame2.lastPos[2] + (((rotated[2] ^ baseY + 2752512) & 0x8000000) != 0
                ? -(int) ((long) -rotated[2] * (baseY + 2752512) >> 16) : (int) ((long) rotated[2] * (baseY + 2752512) >> 16));

        baseVerts[2][0] = PoolGame2.lastPos[0] + (((rotated[0] ^ baseY + 3866624) & 0x8000000) != 0
                ? -(int) ((long) -rotated[0] * (baseY + 3866624) >> 16) : (int) ((long) rotated[0] * (baseY + 3866624) >> 16));
        baseVerts[2][1] = PoolGame2.lastPos[1] + (((rotated[1] ^ baseY + 3866624) & 0x8000000) != 0
                ? -(int) ((long) -rotated[1] * (baseY + 3866624) >> 16) : (int) ((long) rotated[1] * (baseY + 3866624) >> 16));
        baseVerts[2][2] = PoolGame2.lastPos[2] + (((rotated[2] ^ baseY + 3866624) & 0x8000000) != 0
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
        if (AnimatedImage.clipChanged) {
            gfx.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);
            AnimatedImage.clipChanged = false;
        }

        // Aim guides, shown only while aiming.
        if (gameState.state >= 2 && gameState.state < 5)
        {
            int primary   = getPrimaryColor(0) ;
            int secondary = getSecondaryColor(0);

            // Start of the cue line: two ball radii back from the cue ball.
            scratchPoint[0] = PoolGame2.positions[0][0] + (((rotated[0] ^ -Config.halfStroke * 2) & 0x8000000) != 0
                    ? -(int) ((long) -rotated[0] * (-Config.halfStroke * 2) >> 16)
                    : (int) ((long) rotated[0] * (-Config.halfStroke * 2) >> 16));
            scratchPoint[1] = PoolGame2.positions[0][1] + (((rotated[1] ^ -Config.halfStroke * 2) & 0x8000000) != 0
                    ? -(int) ((long) -rotated[1] * (-Config.halfStroke * 2) >> 16)
                    : (int) ((long) rotated[1] * (-Config.halfStroke * 2) >> 16));

            drawSegment(gfx, scratchPoint, aimPoint, primary, secondary);
            drawCircle(gfx, aimPoint[0], aimPoint[1], Config.halfStroke, Config.halfStroke, primary );

            // When the path bends, draw both legs with a marker at the bend.
            if (anchorA[0] != ballY[0] || anchorA[1] != ballY[1]) {
                drawSegment(gfx, aimPoint, ballY, primary, secondary);
                drawCircle(gfx, ballY[0], ballY[1], Config.halfStroke, Config.halfStroke, primary );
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
                VectorMath.normalize(delta, delta);

                // Line start: two ball radii from anchor towards anchorEnd.
                scratchPoint[0] = anchor[0] + (((delta[0] ^ Config.halfStroke * 2) & 0x8000000) != 0
                        ? -(int) ((long) -delta[0] * (Config.halfStroke * 2) >> 16)
                        : (int) ((long) delta[0] * (Config.halfStroke * 2) >> 16));
                scratchPoint[1] = anchor[1] + (((delta[1] ^ Config.halfStroke * 2) & 0x8000000) != 0
                        ? -(int) ((long) -delta[1] * (Config.halfStroke * 2) >> 16)
                        : (int) ((long) delta[1] * (Config.halfStroke * 2) >> 16));

                if (PurchaseDialog.assistUnlocked) {
                    drawSegment(gfx, scratchPoint, anchorEnd, p2, s2);
                }

                // Second leg when that ball's path bends.
                if ((anchorB[0] != anchorEnd[0] || anchorB[1] != anchorEnd[1]) && PurchaseDialog.assistUnlocked) {
                    drawCircle(gfx, anchorEnd[0], anchorEnd[1], Config.halfStroke, Config.halfStroke, primary );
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

	public static int[] pauseModeActions = null;
	public static int selectedBallAccuracy = 64;
	public static int selectedCue = 0;
	public static int availableBreaks = 0;
	public static boolean ignoreSideBits = false;
	public static int status;
	private static int[][] segmentPoints;
	private static final int[][] baulkLine;
	private static int[][] arcPoints;
	private static int[] depths;
	public static int[] cueAngle;
	public static int[] cuePower;
	public static int[][] cuePos;
	private static int[] localPos;
	private static int[] velocityTmp;
	public static final int[] cueVector;
	public int[] aimVector = new int[3];
	public int[] spinVector = new int[3];
	public int[] tipVector = new int[3];

	// Draws a 16-segment circle of the given radius around a point at height centerZ.
	private static void drawCircle(Graphics g, int centerX, int centerY, int centerZ, int radius, int color) {
		if (AnimatedImage.clipChanged) {
			g.setClip(0, 0, Metrics.screenWidth << 1, Metrics.screenHeight << 1);
			AnimatedImage.clipChanged = false;
		}
		Palette.setColor(g, color);
		int thisIndex = 0;
		for (int i = 0; i < 17; ++i) {
			int x = FixedMath.interpolateSine((i < 0 ? -(-i << 16) : (i << 16)) * 16);
			int y = FixedMath.interpolateSine((i < 0 ? -(-i << 16) : (i << 16)) * 16 + 0x400000);
			projection[0] = centerX + (((x ^ radius) & 0x8000000) != 0 ? -(int) ((long) -x * (long) radius >> 16)
					: (int) ((long) x * (long) radius >> 16));
			projection[1] = centerY + (((y ^ radius) & 0x8000000) != 0 ? -(int) ((long) -y * (long) radius >> 16)
					: (int) ((long) y * (long) radius >> 16));
			projection[2] = centerZ;
			FixedMath2.project(projectedPoints[thisIndex], projection);

			if (i > 0) {
				int startX = projectedPoints[thisIndex][0] < 0 ? -(-projectedPoints[thisIndex][0] >> 16)
						: projectedPoints[thisIndex][0] >> 16;
				int startY = projectedPoints[thisIndex][1] < 0 ? -(-projectedPoints[thisIndex][1] >> 16)
						: projectedPoints[thisIndex][1] >> 16;
				int endX = projectedPoints[1 - thisIndex][0] < 0 ? -(-projectedPoints[1 - thisIndex][0] >> 16)
						: projectedPoints[1 - thisIndex][0] >> 16;
				int endY = projectedPoints[1 - thisIndex][1] < 0 ? -(-projectedPoints[1 - thisIndex][1] >> 16)
						: projectedPoints[1 - thisIndex][1] >> 16;
				g.drawLine(startX, startY, endX, endY);
			}
			thisIndex = 1 - thisIndex;
		}
	}

	private static void drawPoint(Graphics g, int worldX, int worldY) {
		if (AnimatedImage.clipChanged) {
			g.setClip(0, 0, Metrics.screenWidth << 1, Metrics.screenHeight << 1);
			AnimatedImage.clipChanged = false;
		}
		scratchPoint[0] = worldX;
		scratchPoint[1] = worldY;
		scratchPoint[2] = 0;
		FixedMath2.project(projectedPoints[0], scratchPoint);
		int screenX = projectedPoints[0][0] < 0 ? -(-projectedPoints[0][0] >> 16) : projectedPoints[0][0] >> 16;
		int screenY = projectedPoints[0][1] < 0 ? -(-projectedPoints[0][1] >> 16) : projectedPoints[0][1] >> 16;
		Palette.setColor(g, 9881722);
		Palette.drawDot(g, screenX, screenY);
		Palette.setColor(g, 14939352);
		g.drawLine(screenX, screenY, screenX, screenY);
	}

	private static void drawPolyline(Graphics g, int[][] worldPoints, int startIndex, int endIndex, int lineColor,
			int outlineColor) {
		if (AnimatedImage.clipChanged) {
			g.setClip(0, 0, Metrics.screenWidth << 1, Metrics.screenHeight << 1);
			AnimatedImage.clipChanged = false;
		}
		int idx = 0;
		int efLen = endIndex < startIndex ? startIndex : endIndex > worldPoints.length ? worldPoints.length
				: endIndex;
		int sfLen = startIndex < 0 ? 0 : startIndex > efLen - 1 ? efLen - 1 : startIndex;

		for (int i = sfLen; i < efLen; ++i) {
			FixedMath2.project(projectedPoints[idx], worldPoints[i]);
			depths[idx] = FixedMath2.camera.depthOf(worldPoints[i]);
			// Only segments whose both ends lie beyond the near plane are drawn
			if (i > sfLen && depths[idx] > FixedMath2.nearPlane && depths[1 - idx] > FixedMath2.nearPlane) {
				int dx = projectedPoints[idx][0] - projectedPoints[1 - idx][0];
				dx = dx < 0 ? (-dx) : dx;
				int dy = projectedPoints[idx][1] - projectedPoints[1 - idx][1];
				dy = dy < 0 ? (-dy) : dy;
				int offset;
				Palette.setColor(g, outlineColor);
				if (dx > dy) {
					if (dy > 0) {
						offset = dx / dy >> 1;
						offset = offset < 1 ? 1 : (offset > 2 ? 2 : offset);
						FixedMath2.drawLine(g,
								(projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16)
										: (projectedPoints[idx][0] >> 16)) - offset,
								projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16,
								(projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16)
										: (projectedPoints[1 - idx][0] >> 16)) - offset,
								projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : (projectedPoints[1 - idx][1] >> 16));
						FixedMath2.drawLine(g,
								(projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16)
										: (projectedPoints[idx][0] >> 16)) + offset,
								projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16,
								(projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16)
										: (projectedPoints[1 - idx][0] >> 16)) + offset,
								projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : projectedPoints[1 - idx][1] >> 16);
					}
				} else if (dx > 0) {
					offset = dy / dx >> 1;
					offset = offset < 1 ? 1 : (offset > 2 ? 2 : offset);
					FixedMath2.drawLine(g, projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16) : projectedPoints[idx][0] >> 16,
							(projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16) - offset,
							projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16) : projectedPoints[1 - idx][0] >> 16,
							(projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : projectedPoints[1 - idx][1] >> 16) - offset);
					FixedMath2.drawLine(g, projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16) : projectedPoints[idx][0] >> 16,
							(projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16) + offset,
							projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16) : projectedPoints[1 - idx][0] >> 16,
							(projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : projectedPoints[1 - idx][1] >> 16) + offset);
				}
				Palette.setColor(g, lineColor);
				FixedMath2.drawLine(g, projectedPoints[idx][0] < 0 ? -(-projectedPoints[idx][0] >> 16) : projectedPoints[idx][0] >> 16,
						projectedPoints[idx][1] < 0 ? -(-projectedPoints[idx][1] >> 16) : projectedPoints[idx][1] >> 16,
						projectedPoints[1 - idx][0] < 0 ? -(-projectedPoints[1 - idx][0] >> 16) : (projectedPoints[1 - idx][0] >> 16),
						projectedPoints[1 - idx][1] < 0 ? -(-projectedPoints[1 - idx][1] >> 16) : projectedPoints[1 - idx][1] >> 16);
			}
			projectedPoints[1 - idx][0] = projectedPoints[idx][0];
			projectedPoints[1 - idx][1] = projectedPoints[idx][1];
			depths[1 - idx] = depths[idx];
			idx = 1 - idx;
		}
	}

	private static void drawSegment(Graphics g, int[] startPoint, int[] endPoint, int lineColor,
			int outlineColor) {
		segmentPoints[0][0] = startPoint[0];
		segmentPoints[0][1] = startPoint[1];
		segmentPoints[1][0] = endPoint[0];
		segmentPoints[1][1] = endPoint[1];
		segmentPoints[0][2] = segmentPoints[1][2] = Config.halfStroke;
		drawPolyline(g, segmentPoints, 0, 2, lineColor, outlineColor);
	}

	private static void buildArcPoints() {
		arcPoints = new int[11][3];
		int arcRadius = Config.dRadius;
		// Half a turn split into 10 steps
		int angleStep = (int) (549755813888L / (10 << 16));
		int yOffset = -Config.penaltyDepth;
		for (int i = 0; i <= 10; ++i) {
			int t = i < 0 ? -(-i << 16) : (i << 16);
			int x = FixedMath.interpolateSine((((t ^ angleStep) & 0x8000000) != 0
					? -(int) ((long) -t * (long) angleStep >> 16) : (int) ((long) t * (long) angleStep >> 16)) + 0x400000);
			int y = FixedMath.interpolateSine((((t ^ angleStep) & 0x8000000) != 0
					? -(int) ((long) -t * (long) angleStep >> 16) : (int) ((long) t * (long) angleStep >> 16))
					+ 0x400000 + 0x400000);
			arcPoints[i][0] = (((x ^ arcRadius) & 0x8000000) != 0 ? -(int) ((long) -x * (long) arcRadius >> 16)
					: (int) ((long) x * (long) arcRadius >> 16)) + 0;
			arcPoints[i][1] = (((y ^ arcRadius) & 0x8000000) != 0 ? -(int) ((long) -y * (long) arcRadius >> 16)
					: (int) ((long) y * (long) arcRadius >> 16)) + yOffset;
			arcPoints[i][2] = 0;
		}
	}

	private void drawTable(Graphics g) {
		drawPolyline(g, baulkLine, 0, baulkLine.length, 14939352, 9881722);
		if (PoolGame2.isSoundOn()) {
			drawPolyline(g, arcPoints, 0, arcPoints.length, 14939352, 9881722);
		}
		drawPoint(g, 0, Config.blackSpotY);
	}

	// Sorts the ball indices by descending z of the given points
	private static void sortByDepth(int[] sortedIndices, int[][] balls) {
		int first = 0;
		int last = PoolGame2.ballCount - 1;
		while (first < last) {
			int lim = last;
			int start = first;
			first = sortedIndices.length;
			for (int j = start; j < lim; ++j) {
				if (balls[sortedIndices[j]][2] < balls[sortedIndices[j + 1]][2]) {
					int t = sortedIndices[j];
					sortedIndices[j] = sortedIndices[j + 1];
					sortedIndices[j + 1] = t;
					if (j < first) {
						if ((first = j - 1) < 0) {
							first = 0;
						}
					} else if (j > last) {
						last = j + 1;
					}
				}
			}
		}
	}

	// Turns the axes of every moving ball by its spin over the given time step
	public static void rotateBallAxes(int angle) {
		for (int i = 0; i < PoolGame2.ballCount; i++) {
			if ((PoolGame2.movingMask & 1 << i) != 0) {
				int[] fo = PoolGame2.forces[i];
				if (fo[0] <= -16 || fo[0] >= 16) {
					int spin_0 = -((((fo[0] << 2) ^ angle) & 0x8000000) != 0
							? -(int) ((long) -(fo[0] << 2) * (long) angle >> 16)
							: (int) ((long) (fo[0] << 2) * (long) angle >> 16));
					while (spin_0 < 0) {
						spin_0 += (1 << 24) + 1;
					}
					while (spin_0 > 1 << 24) {
						spin_0 -= (1 << 24) + 1;
					}
					FixedMath2.rotateSpin(cuePos[i], spin_0);
				}
				if (fo[1] <= -16 || fo[1] >= 16) {
					int spin_1 = -((((fo[1] << 4) ^ angle) & 0x8000000) != 0
							? -(int) ((long) -(fo[1] << 4) * (long) angle >> 16)
							: (int) ((long) (fo[1] << 4) * (long) angle >> 16));
					while (spin_1 < 0) {
						spin_1 += (1 << 24) + 1;
					}
					while (spin_1 > 1 << 24) {
						spin_1 -= (1 << 24) + 1;
					}
					VectorMath.normalize(velocityTmp, PoolGame2.velocities[i]);
					crossVec[0] = (((velocityTmp[1] ^ cueVector[2]) & 0x8000000) != 0
							? -(int) ((long) -velocityTmp[1] * (long) cueVector[2] >> 16)
							: (int) ((long) velocityTmp[1] * (long) cueVector[2] >> 16))
							- (((velocityTmp[2] ^ cueVector[1]) & 0x8000000) != 0
									? -(int) ((long) -velocityTmp[2] * (long) cueVector[1] >> 16)
									: (int) ((long) velocityTmp[2] * (long) cueVector[1] >> 16));
					crossVec[1] = (((velocityTmp[2] ^ cueVector[0]) & 0x8000000) != 0
							? -(int) ((long) -velocityTmp[2] * (long) cueVector[0] >> 16)
							: (int) ((long) velocityTmp[2] * (long) cueVector[0] >> 16))
							- (((velocityTmp[0] ^ cueVector[2]) & 0x8000000) != 0
									? -(int) ((long) -velocityTmp[0] * (long) cueVector[2] >> 16)
									: (int) ((long) velocityTmp[0] * (long) cueVector[2] >> 16));
					crossVec[2] = (((velocityTmp[0] ^ cueVector[1]) & 0x8000000) != 0
							? -(int) ((long) -velocityTmp[0] * (long) cueVector[1] >> 16)
							: (int) ((long) velocityTmp[0] * (long) cueVector[1] >> 16))
							- (((velocityTmp[1] ^ cueVector[0]) & 0x8000000) != 0
									? -(int) ((long) -velocityTmp[1] * (long) cueVector[0] >> 16)
									: (int) ((long) velocityTmp[1] * (long) cueVector[0] >> 16));
					FixedMath2.rotateAroundAxis(cuePos[i], crossVec, spin_1);
				}
			}
		}
	}

	private void updateBallSprite(int ball) {
		transformPoint(localPos, PoolGame2.positions[ball], cuePos[ball]);
		int sector = sectorOf(localPos);
		int side = ignoreSideBits ? 0 : sectorFromSide(localPos);
		cueAngle[ball] = toFrameIndex(side, sector);
		cuePower[ball] = mirrorFlags(side, sector);
	}

	private static void randomizeBallAxes() {
		for (int i = 0; i < PoolGame2.ballCount; i++) {
			cuePos[i][0] = 65536 * PoolGame2.randomRange(0, 10);
			cuePos[i][1] = 65536 * PoolGame2.randomRange(0, 10);
			cuePos[i][2] = 65536 * PoolGame2.randomRange(0, 10);
			VectorMath.normalize(cuePos[i], cuePos[i]);
		}
	}

	// Expresses a direction in the frame that looks from the camera towards worldPoint
	private void transformPoint(int[] controlPoint, int[] worldPoint, int[] assignment) {
		tipVector[0] = worldPoint[0] - currentMatrix[3][0];
		tipVector[1] = worldPoint[1] - currentMatrix[3][1];
		tipVector[2] = worldPoint[2] - currentMatrix[3][2];
		VectorMath.normalize(tipVector, tipVector);

		spinVector[0] = (((currentMatrix[1][1] ^ tipVector[2]) & 0x8000000) != 0
				? -(int) ((long) -currentMatrix[1][1] * (long) tipVector[2] >> 16)
				: (int) ((long) currentMatrix[1][1] * (long) tipVector[2] >> 16))
				- (((currentMatrix[1][2] ^ tipVector[1]) & 0x8000000) != 0
						? -(int) ((long) -currentMatrix[1][2] * (long) tipVector[1] >> 16)
						: (int) ((long) currentMatrix[1][2] * (long) tipVector[1] >> 16));
		spinVector[1] = (((currentMatrix[1][2] ^ tipVector[0]) & 0x8000000) != 0
				? -(int) ((long) -currentMatrix[1][2] * (long) tipVector[0] >> 16)
				: (int) ((long) currentMatrix[1][2] * (long) tipVector[0] >> 16))
				- (((currentMatrix[1][0] ^ tipVector[2]) & 0x8000000) != 0
						? -(int) ((long) -currentMatrix[1][0] * (long) tipVector[2] >> 16)
						: (int) ((long) currentMatrix[1][0] * (long) tipVector[2] >> 16));
		spinVector[2] = (((currentMatrix[1][0] ^ tipVector[1]) & 0x8000000) != 0
				? -(int) ((long) -currentMatrix[1][0] * (long) tipVector[1] >> 16)
				: (int) ((long) currentMatrix[1][0] * (long) tipVector[1] >> 16))
				- (((currentMatrix[1][1] ^ tipVector[0]) & 0x8000000) != 0
						? -(int) ((long) -currentMatrix[1][1] * (long) tipVector[0] >> 16)
						: (int) ((long) currentMatrix[1][1] * (long) tipVector[0] >> 16));

		aimVector[0] = (((tipVector[1] ^ spinVector[2]) & 0x8000000) != 0
				? -(int) ((long) -tipVector[1] * (long) spinVector[2] >> 16)
				: (int) ((long) tipVector[1] * (long) spinVector[2] >> 16))
				- (((tipVector[2] ^ spinVector[1]) & 0x8000000) != 0
						? -(int) ((long) -tipVector[2] * (long) spinVector[1] >> 16)
						: (int) ((long) tipVector[2] * (long) spinVector[1] >> 16));
		aimVector[1] = (((tipVector[2] ^ spinVector[0]) & 0x8000000) != 0
				? -(int) ((long) -tipVector[2] * (long) spinVector[0] >> 16)
				: (int) ((long) tipVector[2] * (long) spinVector[0] >> 16))
				- (((tipVector[0] ^ spinVector[2]) & 0x8000000) != 0
						? -(int) ((long) -tipVector[0] * (long) spinVector[2] >> 16)
						: (int) ((long) tipVector[0] * (long) spinVector[2] >> 16));
		aimVector[2] = (((tipVector[0] ^ spinVector[1]) & 0x8000000) != 0
				? -(int) ((long) -tipVector[0] * (long) spinVector[1] >> 16)
				: (int) ((long) tipVector[0] * (long) spinVector[1] >> 16))
				- (((tipVector[1] ^ spinVector[0]) & 0x8000000) != 0
						? -(int) ((long) -tipVector[1] * (long) spinVector[0] >> 16)
						: (int) ((long) tipVector[1] * (long) spinVector[0] >> 16));

		controlPoint[0] = (((assignment[0] ^ spinVector[0]) & 0x8000000) != 0
				? -(int) ((long) -assignment[0] * (long) spinVector[0] >> 16)
				: (int) ((long) assignment[0] * (long) spinVector[0] >> 16))
				+ (((assignment[1] ^ aimVector[0]) & 0x8000000) != 0
						? -(int) ((long) -assignment[1] * (long) aimVector[0] >> 16)
						: (int) ((long) assignment[1] * (long) aimVector[0] >> 16))
				+ (((assignment[2] ^ tipVector[0]) & 0x8000000) != 0
						? -(int) ((long) -assignment[2] * (long) tipVector[0] >> 16)
						: (int) ((long) assignment[2] * (long) tipVector[0] >> 16));
		controlPoint[1] = (((assignment[0] ^ spinVector[1]) & 0x8000000) != 0
				? -(int) ((long) -assignment[0] * (long) spinVector[1] >> 16)
				: (int) ((long) assignment[0] * (long) spinVector[1] >> 16))
				+ (((assignment[1] ^ aimVector[1]) & 0x8000000) != 0
						? -(int) ((long) -assignment[1] * (long) aimVector[1] >> 16)
						: (int) ((long) assignment[1] * (long) aimVector[1] >> 16))
				+ (((assignment[2] ^ tipVector[1]) & 0x8000000) != 0
						? -(int) ((long) -assignment[2] * (long) tipVector[1] >> 16)
						: (int) ((long) assignment[2] * (long) tipVector[1] >> 16));
		controlPoint[2] = (((assignment[0] ^ spinVector[2]) & 0x8000000) != 0
				? -(int) ((long) -assignment[0] * (long) spinVector[2] >> 16)
				: (int) ((long) assignment[0] * (long) spinVector[2] >> 16))
				+ (((assignment[1] ^ aimVector[2]) & 0x8000000) != 0
						? -(int) ((long) -assignment[1] * (long) aimVector[2] >> 16)
						: (int) ((long) assignment[1] * (long) aimVector[2] >> 16))
				+ (((assignment[2] ^ tipVector[2]) & 0x8000000) != 0
						? -(int) ((long) -assignment[2] * (long) tipVector[2] >> 16)
						: (int) ((long) assignment[2] * (long) tipVector[2] >> 16));
	}

    // Ball sprites used in the top-down view
    private static AnimatedImage[] rackSprites = new AnimatedImage[8];
    private static AnimatedImage ballShadowImage;
    private static AnimatedImage aimSprite2;

    private static AnimatedImage replaySprite;

    private static int spriteHeight;

    public static final int[] spinTable;

    // The 3-D view: camera views, the cue stick mesh and the table markings
    static {
        // camera view (aimMode 0-9) -> pose and image cam_<n> (FixedMath2.presets: 0 overhead, 1 end, 2 corner, 3 side);
        // views 1-8 go round the table from behind the baulk cushion, 4-8 being poses turned or mirrored by initViews
        cushionIndexMap = new int[]{0, 1, 2, 3, 2, 1, 2, 3, 2, 1};
        rightDirs = new int[]{65536, -65536, 65536};  // view 4: the corner view mirrored to the black's end
        leftDirs = new int[]{-65536, -65536, 65536};  // views 5-7: turned half round the table
        cueDirs = new int[]{-65536, 65536, 65536};    // view 8: the corner view mirrored to the right-hand side
        spinTable = new int[]{0, 0, 0, 0, 1, 0, 0, 0, 1, 0}; // the mirrored views draw their image flipped
        ballOffsetX = new int[][]{{0, 0, 0, 0}};      // [table][pose] view axis off the screen centre, pixels
        ballOffsetY = new int[][]{{0, -4, -8, -8}};
        baseWidth = 240;                              // focal length = zoom * baseWidth / 2 pixels
        normals = new int[]{13107, 29491, 39322, 39322}; // cue half-widths at the tip, 42 in, 59 in and the butt (60 in)
        indexTableB = new short[]{0, 1, 2, 0, 2, 3};  // shaft (sideVerts)
        indexTableE = new short[]{6, 5, 1, 6, 1, 0};  // butt (topVerts)
        indexTableA = new short[]{0, 3};              // shaft highlight
        indexTableC = new short[]{2, 3, 4};           // ebony point
        indexTableD = new short[]{2, 3, 0, 1};        // butt rings
        baulkLine = new int[][]{{-Config.halfOuterX + Config.margin, -Config.penaltyDepth, 0},
                {Config.halfOuterX - Config.margin, -Config.penaltyDepth, 0}}; // the baulk line
    }

    // Reusable ball screen position buffers (avoids allocation every frame)
    private static int[][] ballScreenPos;

    private static int[] ballIndex;

    // Bit i is set if ball i is visible this frame.
    private static int visibleMask;

    public static final int[] bounceVector;
    public static final int[] frictionVector;
    private static int[] scratchVector;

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
                ballScreenPos[i][2] = Config.overheadBallScale;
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
            projection[0] = Config.cornerPoints[0][0];
            projection[1] = Config.cornerPoints[0][1];
            projection[2] = Config.halfStroke;
            FixedMath2.project(projectedPoints[0], projection);
            projection[0] = Config.cornerPoints[1][0];
            projection[1] = Config.cornerPoints[1][1];
            projection[2] = Config.halfStroke;
            FixedMath2.project(projectedPoints[1], projection);
            clipBounds[0] = (projectedPoints[0][0] < 0 ? -(-projectedPoints[0][0] >> 16) : projectedPoints[0][0] >> 16) - 2;
            clipBounds[1] = (projectedPoints[1][1] < 0 ? -(-projectedPoints[1][1] >> 16) : projectedPoints[1][1] >> 16) - 2;
            clipBounds[2] = (projectedPoints[1][0] - projectedPoints[0][0] < 0 ? -(-(projectedPoints[1][0] - projectedPoints[0][0]) >> 16) : projectedPoints[1][0] - projectedPoints[0][0] >> 16) + 4;
            clipBounds[3] = (projectedPoints[0][1] - projectedPoints[1][1] < 0 ? -(-(projectedPoints[0][1] - projectedPoints[1][1]) >> 16) : projectedPoints[0][1] - projectedPoints[1][1] >> 16) + 4;
        } else if (needsRedraw || visibleCount > 0) {
            sortByDepth(ballIndex, ballScreenPos);
            needsRedraw = false;
        }
        if (ballShadowImage != null) {
            for (int i = 0; i < PoolGame2.ballCount; i++) {
                int shadowUserIdx = aimMode == 0 ? i : ballIndex[i];
                if ((visibleMask & 1 << shadowUserIdx) == 0) continue;
                int cx = ballScreenPos[shadowUserIdx][0] < 0 ? -(-ballScreenPos[shadowUserIdx][0] >> 16) : ballScreenPos[shadowUserIdx][0] >> 16;
                int cy = ballScreenPos[shadowUserIdx][1] < 0 ? -(-ballScreenPos[shadowUserIdx][1] >> 16) : ballScreenPos[shadowUserIdx][1] >> 16;
                if (aimMode != 0) {
                    if (PoolGame2.positions[shadowUserIdx][2] != Config.halfStroke) continue;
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
            replaySprite.draw(g, 0, scaleX(4), scaleX(4));
        }
    }

    /**
     * Draws the table view: background images, balls and the overlays above them.
     */
    private void drawWorld(Graphics g) {
        selectView(aimMode);
        if (!menuOpen) {
            followTarget();
        }
        if (AnimatedImage.clipChanged) {
            g.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);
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

        drawTable(g);

        // Ring around the saved position: green while ball 0 is inside it, red otherwise
        if (PoolGame2.mode == 4 && PoolGame2.proximityThreshold > 0
                && (gameState.state == 6 || gameState.state == 12)) {
            int rix = PoolGame2.savedPos[0] - PoolGame2.positions[0][0];
            int riy = PoolGame2.savedPos[1] - PoolGame2.positions[0][1];
            int dist = FixedMath.sqrtFixed((int) ((long) rix * rix >> 16)
                    + (int) ((long) riy * riy >> 16));
            int col = dist < PoolGame2.proximityThreshold ? 0x00FF00 : 0xFF0000;
            drawCircle(g, PoolGame2.savedPos[0], PoolGame2.savedPos[1],
                    Config.halfStroke, PoolGame2.proximityThreshold, col);
            drawCircle(g, PoolGame2.savedPos[0], PoolGame2.savedPos[1],
                    Config.halfStroke, PoolGame2.proximityThreshold, col);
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

        paintFrame(g);

        drawCueAndGuides(g);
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
    private static void updateHud(int state) {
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

        if (menuOpen) {
            slideOffset = 0;
            // The left label is hidden while the guide menu has focusItem selected
            if (activeMenu != optionsMenu || optionsMenu.getSelected() != focusItem) {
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
        boolean isPaused = gameState.state == 7 && !PoolGame2.matchOver;
        if (isPaused) {
            drawFrame(g);
        } else {
            drawWorld(g);
        }
        if (menuOpen) {
            if (AnimatedImage.clipChanged) {
                g.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);
                AnimatedImage.clipChanged = false;
            }
            // Menu panel background
            Palette.setColor(g, 0x1D4A2D);
            g.fillRect(activeMenu.bounds.x, activeMenu.bounds.y, activeMenu.bounds.width, activeMenu.bounds.height + ScreenManager.messageFont.getHeight() / 2);
            // Top and bottom borders
            Palette.setColor(g, 0x4D0A0A);
            g.fillRect(activeMenu.bounds.x, activeMenu.bounds.y, activeMenu.bounds.width, 2);
            g.fillRect(activeMenu.bounds.x, activeMenu.bounds.y + activeMenu.bounds.height + ScreenManager.messageFont.getHeight() / 2 - 2, activeMenu.bounds.width, 2);
            MainMenuCanvas.instance.drawSelectedItem(g, activeMenu);
            activeMenu.paint(g);
            if (activeMenu == optionsMenu) {
                MainMenuCanvas.drawVolumeBar(g, focusItem);
            }
        }
    }

	public static boolean replayRunning = false;
	public static Font2 defaultFont = null;
	public static ClipView buttonStart;
	public static ClipView buttonSelect;
	public static int attemptCount;
	public static int keyStatus;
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

	private void handleKeyPresses() {
		if(menuOpen && !fadeComplete) {
			if(ScreenBase.isKeyHeld(65536)) {
				menuOpen = false;
				updateHud(gameState.state);
				return;
			} else {
				activeMenu.update();
				if(activeMenu == optionsMenu && optionsMenu.getSelected() == focusItem) {
					MainMenuCanvas.adjustVolume();
				}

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
					finishReplay();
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
					activeIndex = findNearestBall(activeIndex, ballVector, false);
				} else if(ScreenBase.isKeyHeld(4)) {
					activeIndex = findNearestBall(activeIndex, ballVector, true);
				} else if(ScreenBase.isKeyHeld(1)) {
					activeIndex = findNearestBall(activeIndex, accelVector, false);
				} else if(ScreenBase.isKeyHeld(8)) {
					activeIndex = findNearestBall(activeIndex, accelVector, true);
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
						if((pocket = findViewAlongAim(1, 8)) != 0) {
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
						shotPower -= 512;
					}

					if(ScreenBase.isKeyHeld(1)) {
						shotPower += 512;
					}
				}
			}

		}
	}

	private void handleKeyReleases() {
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
				shotPower = fixedDivide(shotPower, 28);
				autoSteer = false;
			}
		}

	}

	private static void setSelection(AnimatedImage image, int count, int type, int offsetX, int offsetY) {
		selectedType = type;
		selectedCount = count;
	}

	private static void showMessageBox(String text, int count, int type) {
		hintHidden = false;
		int hidePortrait = type == 2 ? 1 : 0;
		Rect bounds;
		int width;
		int margin;
		if(showRank && hidePortrait == 0) {
			bounds = messageBox.bounds;
			width = screenHeight - scaleX(rowUnits) * 2 - VersusScreen.portraitCanvas.frameWidth(0);
			margin = 3;
		} else {
			bounds = messageBox.bounds;
			width = screenHeight;
			margin = scaleX(rowUnits) * 2;
		}

		bounds.width = (short)(width - margin);
		messageBox.clear();
		messageBox.appendText(defaultFont, text);
		messageBox.initialize();
		messageBox.bounds.height = (short)(minMessageHeight > messageBox.contentRect.height + defaultFont.getHeight() / 2 ? minMessageHeight : messageBox.contentRect.height + defaultFont.getHeight() / 2);
		messageBox.initialize();
		selectedType = type;
		selectedCount = count;
	}

	private static void paintMessageBox(Graphics graphics) {
		if(menuOpen || hintHidden) {
			return;
		}

		int commentator = selectedType == VersusScreen.indexOfName("COMMENTATOR") ? 1 : 0;
		int margin = scaleX(rowUnits);
		int targetX = screenHeight - messageBox.bounds.width - scaleX(rowUnits);
		messageBox.bounds.x = (short)lerp(gameState.stateTimer * 4 - 32768, screenHeight, targetX);
		messageBox.bounds.y = 0;
		paintBar(graphics, messageBox);
		short boxHeight = messageBox.bounds.height;
		short portraitHeight = VersusScreen.portraitSheet.frameHeight(0);
		if(showRank && commentator == 0) {
			TileIcon.drawFocus(graphics, VersusScreen.portraitCanvas, selectedCount, margin, 0 + (boxHeight - portraitHeight) / 2, null);
		}
	}

	private static void paintBar(Graphics graphics, LayoutContainer box) {
		VersusScreen.indexOfName("COMMENTATOR");
		if(AnimatedImage.clipChanged) {
			graphics.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);
			AnimatedImage.clipChanged = false;
		}

		short top = box.bounds.y;
		short height = box.bounds.height;
		int progress = gameState.stateTimer * 8 < 0 ? 0 : (gameState.stateTimer * 8 > 65536 ? 65536 : gameState.stateTimer * 8);
		int center = top + height / 2;
		int barHeight = height * progress < 0 ? -(-(height * progress) >> 16) : height * progress >> 16;
		int barTop = center - barHeight / 2;
		Palette.fillBackground(graphics, 0, 0, barTop, screenHeight, barHeight);
		box.paint(graphics);
		Palette.setColor(graphics, 16777148);
		graphics.drawLine(0, barTop, screenHeight, barTop);
		graphics.drawLine(0, barTop + barHeight, screenHeight, barTop + barHeight);
	}

	private static void showRefMessage(String text) {
		int refType = VersusScreen.indexOfName("REF");
		savedAimMode = aimMode;
		aimMode = 5;
		setSelection(VersusScreen.portraitCanvas, 2, refType, 0, 0);
		showMessageBox(text, 2, refType);
	}

	private static void showNotice(String text) {
		savedAimMode = aimMode;
		aimMode = PoolGame2.mode != 1 && PoolGame2.mode != 2 ? 5 : 9;
		setSelection(VersusScreen.portraitCanvas, 0, 0, 0, 0);
		showMessageBox(text, 0, 0);
	}

	private static void clearText() {
		emptyText = "";
	}

	public static boolean hasPendingMessage() {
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
			stream.writeInt(matchFrames);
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
			matchFrames = stream.readInt();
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
