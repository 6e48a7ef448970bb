/*
 * Runs the front end of a snooker game: it builds the menus, help pages and labels, turns item
 * selections and numbered actions into game-state changes, and paints the splash, menu and
 * purchase screens according to GameApp.state. initMenus has to run before startScreen,
 * enterScreen or paint in menu state, because it creates the fonts, image banks, list items and
 * the four-row layout that the other methods use. enterScreen places a screen in row 2 of
 * menuLayout and sets the inputState bits, which tick and drawMenuButtons read back; setState
 * starts slide effects and a timer for each transition. Unlocks, the level lock and volume persist
 * through saveSettings and loadSettings in one fixed order, and operator "more games" support
 * reads application properties into static fields.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static and shared by every instance, and the constructor records the latest
 * instance in instance.
 */
public final class MainMenuCanvas extends ScreenManager {
	/**
	 * Subtracted from the y of the "请按任意键" prompt in paint, which lifts the prompt above the
	 * bottom edge of the screen.
	 */
	public static int pressKeyOffset = 0;
	public static MainMenuCanvas instance;
	/**
	 * True while the start menu shows the continue layout from enableModeButtons, where picking a
	 * mode loads its save slot instead of starting fresh. resetStartMenu clears it, and so does
	 * enterScreen whenever it shows any screen other than startMenu.
	 */
	private static boolean continueMenuActive = false;
	/**
	 * setupGetMoreGames adds this item to mainMenu and gives it a label only in modes 1 and 2 with
	 * a name and URL, so a non-null child tells loadOperatorProperties that the item is live.
	 */
	public static ClipView moreGamesItem = new ClipView(true);

	// --- GMG / Operator ---
	public static int gmgMode = 0;
	/**
	 * gmgMode selects the operator link behaviour: 0 off, 1 opens gmgUrl and quits on success, 2
	 * opens it and stays, 3 shows a logo or gmgMessage. These strings come from
	 * readOperatorProperty.
	 */
	public static String gmgUrl = null;
	public static String gmgPrompt = null;
	public static String gmgLogo = null;
	public static String gmgMessage = null;
	public static String gmgMenuName = null;

	/**
	 * findDelimiter treats each of these as a place where showOperatorMessage may break a line,
	 * and the break falls just after the delimiter.
	 */
	public String[] urlDelimiters = {
			"/", "?", "."
	};

	/**
	 * The values set in the code are 0 for quick start and multiplayer, 2 for practice
	 * (startNewGame) and 3 for replays (startReplay). startGame keeps career data only when the
	 * value is 1, and updateLevelState maps each value to a save slot.
	 */
	public static int gameMode = 0;
	/**
	 * Save-slot index of the chosen mode: 1 quick start, 2 multiplayer, 4 practice. It is reset to
	 * -1 whenever the main menu is entered.
	 */
	public static int selectedMode = -1;
	public static boolean musicOn = false;
	/**
	 * Persisted by saveSettings; unlockAllLevels clears it and resetLockedLevels sets it.
	 */
	public static boolean levelsLocked = true;
	// show the control hints in game (cleared when the first shot is taken)
	public static boolean levelsNormal = true;

	/**
	 * Rows: 0 holds the title button, 3 holds bottomPanel, and 2 receives the active screen from
	 * enterScreen. enterScreen resizes rows 0 and 1 for each kind of screen.
	 */
	public static ContainerLayout menuLayout = new ContainerLayout(4);
	/**
	 * Its height is the larger of the text height and icon frame 2. Its y is the baseline for the
	 * soft-key labels and the stick image.
	 */
	public Widget bottomPanel;
	/**
	 * Stays null if its constructor throws in initMenus, since that failure is only printed.
	 */
	public static VersusScreen versusScreen;
	public static Menu2 mainMenu = new Menu2();
	public static Menu2 honorsMenu = new Menu2();
	public static Menu2 extraMenu = new Menu2();
	public static Menu2 optionsMenu = new Menu2();
	public static Menu2 helpMenu = new Menu2();
	public static Menu2 startMenu = new Menu2();
	public static Menu2 settingsMenu = new Menu2();
	public static Menu2 skillMenu = new Menu2();
	public static Menu2 roundsMenu = new Menu2();
	static {
		new Menu2();
	}
	public static Menu2 savedReplayMenu = new Menu2();
	public static Menu2 bestBreakReplayMenu = new Menu2();
	private static HelpPage controlsPage = new HelpPage();
	private static HelpPage howToPlayPage = new HelpPage();
	private static HelpPage rulesPage = new HelpPage();
	private static HelpPage aboutPage = new HelpPage();
	public static HelpPage replayHelpPage = new HelpPage();
	/**
	 * tick scrolls this page automatically and leaves it when scrollBy reports that no movement is
	 * left.
	 */
	public static LayoutContainer creditsPage = new LayoutContainer();
	static {
		new ClipView(false);
	}

	public static ClipView startItem = new ClipView(true);
	private static ClipView optionsItem = new ClipView(true);
	private static ClipView helpItem = new ClipView(true);
	private static ClipView exitItem = new ClipView(true);
	public static ClipView gameModeTitle = new ClipView(false);
	public static ClipView quickStartItem = new ClipView(true);
	static {
		new ClipView(true);
	}
	public static ClipView multiplayerItem = new ClipView(true);
	public static ClipView practiceItem = new ClipView(true);
	public static ClipView settingsTitle = new ClipView(false);
	/**
	 * The elements stay null until initMenus fills the array. The same holds for skillItems,
	 * roundItems and the replay slot arrays.
	 */
	public static ClipView[] settingsItems = new ClipView[3];
	public static ClipView continueItem = new ClipView(false);
	public static ClipView continueLabel = new ClipView(true);
	public static ClipView newGameItem = new ClipView(true);
	public static ClipView skillTitle = new ClipView(false);
	public static ClipView[] skillItems = new ClipView[3];
	public static ClipView roundsTitle = new ClipView(false);
	public static ClipView[] roundItems = new ClipView[3];
	public static ClipView practiceTitle = new ClipView(false);
	public static ClipView breakBuildingItem = new ClipView(true);
	public static ClipView honorsItem = new ClipView(true);
	public static ClipView honorsTitle = new ClipView(false);
	public static ClipView savedReplaysItem = new ClipView(savedReplayMenu);
	public static ClipView bestBreakReplaysItem = new ClipView(bestBreakReplayMenu);
	public static ClipView savedReplayTitle = new ClipView(false);
	public static ClipView bestBreakReplayTitle = new ClipView(false);
	/**
	 * Saved replays occupy replay indices 0–4. Best-break replays in bestBreakReplaySlots use
	 * indices 5–9 when passed to startReplay.
	 */
	public static ClipView[] savedReplaySlots = new ClipView[5];
	public static ClipView[] bestBreakReplaySlots = new ClipView[5];
	private static ClipView optionsTitle = new ClipView(false);
	public static ClipView volumeItem = new ClipView(true);
	public static ClipView soundItem = new ClipView(true);
	/**
	 * Both are created in initLabels; soundToggle shows frame 0 when music is on and frame 1 when
	 * it is off, so loadSettings checks it for null.
	 */
	private static Label soundLabel;
	private static ImageButton soundToggle;
	/**
	 * Despite its name, selecting this calls resetLockedLevels. Both cheat items are hidden unless
	 * Metrics.cheatsEnabled is true (see updateCheatItems).
	 */
	private static ClipView resetHiscoresCheat = new ClipView(true);
	private static ClipView unlockAllCheat = new ClipView(true);
	private static ClipView helpTitle = new ClipView(false);
	private static ClipView controlsItem = new ClipView(controlsPage);
	private static ClipView howToPlayItem = new ClipView(howToPlayPage);
	private static ClipView rulesItem = new ClipView(rulesPage);
	private static ClipView creditsItem = new ClipView(creditsPage);
	private static ClipView aboutItem = new ClipView(aboutPage);
	private static ClipView replayHelpItem = new ClipView(replayHelpPage);
	public static Menu2 shopMenu = new Menu2();
	private static ClipView shopItem = new ClipView(true);
	private static ClipView buyReplayItem = new ClipView(true);
	private static ClipView unlockOpponentsItem = new ClipView(true);
	private static ClipView unlockProItem = new ClipView(true);
	private static ClipView buyAimLineItem = new ClipView(true);
	/**
	 * When true, the OK label reads 确定 instead of 选择, the credits page drops its soft keys and
	 * gains an extra line, and help pages accept select instead of back.
	 */
	public static boolean gameCompleted = false;
	/**
	 * When true, picking a slot in savedReplayMenu stores the last shot there instead of playing
	 * it back. saveReplay and the cancel key clear it.
	 */
	public static boolean saveReplayMode = false;

	// --- Animation / Chalk cursor ---
	private static int chalkTimer = 0;
	/**
	 * chalkTimer gathers frameSpeed each paint and moves chalkFrame forward one frame every time
	 * it passes 21845.
	 */
	private static int chalkFrame = 0;
	private static ImageButton titleButton;
	/**
	 * Slots 0–2 slide in with staggered delays and slot 3 comes last. paint draws them from 2 down
	 * to 0 and then 3, and only when slot 0 is set.
	 */
	private static ImageButton[] splashImages = new ImageButton[4];
	private static ImageButton leftArrow;
	private static ImageButton rightArrow;

	// --- Menu Bars ---
	public static ImageBank menuBank;
	public static ImageBank menuBarsBank;
	/**
	 * paint draws the menu state only after this is loaded, which keeps painting idle until
	 * initMenus has run.
	 */
	public static AnimatedImage barImage;

	// --- Chalk cursor / sticks ---
	public static AnimatedImage stickImage;
	public static AnimatedImage titleImage;
	public static AnimatedImage chalkAnim;
	public static AnimatedImage leftTriangle;
	public static AnimatedImage rightTriangle;

	// --- Background images ---
	public Image[] backgroundLayers = new Image[2];
	/**
	 * Paired with backgroundLayers: layer 0 is drawn at the top and layer 1 at a y scaled from a
	 * design value of 287.
	 */
	public static int[] backgroundLayerY = {
			0, Metrics.scaleY(287)
	};

	/**
	 * True when the replay comes from a saved slot, false for a best-break replay.
	 */
	public static boolean playingSavedReplay = false;
	/**
	 * Copied into each Menu2 that enterScreen lays out. The constructor sets it to 1.
	 */
	public int menuLayoutFlags;
	/**
	 * resetLockedLevels copies these values back into unlocks.
	 */
	public static final int[] defaultUnlocks = {
			0, 1, 0
	};
	/**
	 * Index 0 is set to the opponent count by unlockAllLevels; index 1 is the highest skill index
	 * shown, so 1 shows the first two skills and hides the third. Each entry is saved as an int
	 * and only ever raised by upgradeSetting.
	 */
	public static int[] unlocks = {
			3, 1, 0
	};
	/**
	 * Set before saving or before the overwrite prompt, so that action 21 can save to the slot the
	 * player picked.
	 */
	private static int saveSlotIndex = -1;
	/**
	 * Cycles through 0–1000 in frame-delta units; the press-key prompt is drawn while the value is
	 * above 500.
	 */
	private static int blinkTimer = 0;
	/**
	 * Drives the back-and-forth pan in drawBackground.
	 */
	private int scrollTimer = 0;

	// --- GMG helper methods ---

	private void openOperatorUrl() {
		// In modes 1 and 2, with no prompt the URL opens at once through action 25. Otherwise a
		// message box asks first, with OK mapped to 25 and cancel to 3. Mode 3 shows the operator
		// message instead.
		if (gmgMode == 1 || gmgMode == 2) {
			if (gmgPrompt == null || gmgPrompt.length() == 0) {
				handleAction(25);
			} else {
				// The box is shown with empty text first and then refilled, so that the prompt is
				// laid out in textFont.
				showMessage("", 25, 3, true);
				messageBox.clear();
				messageBox.appendText(textFont, gmgPrompt);
				messageBox.initialize();
			}
		} else if (gmgMode == 3) {
			showOperatorMessage();
		}
	}

	private void launchOperatorUrl() {
		// Music stops before control passes to the platform request.
		MusicPlayer.shutdown();
		try {
			System.out.println(new StringBuffer()
					.append("Attempting to connect to: ").append(gmgUrl)
					.toString());
			// On success, mode 1 quits through action 2 and mode 2 stays in the game. On failure,
			// the message is shown only if one is configured.
			if (openPlatformUrl(gmgUrl)) {
				if (gmgMode == 1) {
					System.out.println("Connected OK, quitting...");
					handleAction(2);
				}
			} else if (gmgMessage != null && gmgMessage.length() != 0) {
				System.out.println("Failed to connect, showing error message...");
				showOperatorMessage();
			}
		} catch (Exception ex) {
			System.out
					.println(new StringBuffer()
							.append("Exception reading app property: ")
							.append(ex).toString());
			handleAction(2);
		}
	}

	/**
	 * Operator-Mode takes priority over GameLinkEnabled. Digits are tested in the order 0, 1, 2,
	 * 3, so a value holding both "0" and "1" gives mode 0, and a value with no digit leaves the
	 * mode unchanged. GameLinkEnabled in any of the three casings of true gives mode 2.
	 */
	private void setupGetMoreGames() {
		String appProperty;
		if ((appProperty = ((MIDlet) Application.instance)
				.getAppProperty("Operator-Mode")) != null) {
			if (appProperty.indexOf("0") != -1) {
				gmgMode = 0;
			} else if (appProperty.indexOf("1") != -1) {
				gmgMode = 1;
			} else if (appProperty.indexOf("2") != -1) {
				gmgMode = 2;
			} else if (appProperty.indexOf("3") != -1) {
				gmgMode = 3;
			}
		} else {
			String appProperty1;
			if ((appProperty1 = ((MIDlet) Application.instance)
					.getAppProperty("GameLinkEnabled")) != null) {
				if (appProperty1.indexOf("TRUE") != -1
						|| appProperty1.indexOf("True") != -1
						|| appProperty1.indexOf("true") != -1) {
					gmgMode = 2;
				}
			}
		}
		if (gmgMode != 0) {
			loadOperatorProperties();
			// Without an Operator-Logo property the logo name defaults to gmg.png.
			if ((gmgLogo = readOperatorProperty("Operator-Logo")) == null) {
				gmgLogo = "gmg.png";
			}
			if (gmgMode != 3) {
				if (gmgMode == 1 || gmgMode == 2) {
					// A missing menu name or URL turns the feature off and returns before any menu
					// item is added.
					if (gmgMenuName == null || gmgUrl == null || gmgMenuName.length() == 0 || gmgUrl.length() == 0) {
						System.out
								.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
						gmgMode = 0;
						return;
					}
					moreGamesItem.child = new Label(textFont, gmgMenuName);
					mainMenu.addItem(moreGamesItem);
				}
			} else {
				// In mode 3 the logo is loaded as the background. If it fails to load, gmgLogo is
				// cleared so that checkMoreGamesMessage falls back to the text message.
				Application.throttleFrame();
				setBackground(new StringBuffer().append("/").append(gmgLogo)
						.toString());
				if (super.backgroundImage == null) {
					gmgLogo = null;
				}
			}
		}
	}

	/**
	 * Returns the smallest index of any delimiter found after start, or -1. The search begins at
	 * start + 1, so repeated calls step forward: for "A/B.C", start 0 gives 1 and start 1 gives 3.
	 */
	private int findDelimiter(String s, int start) {
		int nearest = -1;
		for (int index = 0; index < urlDelimiters.length; index++) {
			int found;
			if ((found = s.indexOf(urlDelimiters[index], 1 + start)) != -1
					&& (found < nearest || nearest == -1)) {
				nearest = found;
			}
		}
		return nearest;
	}

	private static String decodeUnicodeEscapes(String s) {
		int pos = 0;
		int len = s.length();
		StringBuffer sb = new StringBuffer();
		while (pos < len) {
			char c;
			if ((c = s.charAt(pos)) == '\\' && pos + 6 <= len
					&& s.charAt(pos + 1) == 'u') {
				String hex;
				int val = Integer
						.parseInt(hex = s.substring(pos + 2, pos + 6), 16);
				sb.append((char) val);
				pos += 6;
			} else {
				sb.append(c);
				pos++;
			}
		}
		return sb.toString();
	}

	/**
	 * Tries key-<language> first, then key-gn, then the bare key, and decodes the first value
	 * found. It returns null when none exists or when any step throws.
	 */
	private String readOperatorProperty(String s) {
		try {
			String language = StringTable.current();
			String value;
			if ((value = ((MIDlet) Application.instance)
					.getAppProperty(new StringBuffer().append(s).append("-")
							.append(language).toString())) == null)
				value = ((MIDlet) Application.instance)
						.getAppProperty(new StringBuffer().append(s).append(
								"-gn").toString());
			if (value == null)
				value = ((MIDlet) Application.instance).getAppProperty(s);
			if (value != null) {
				String decoded;
				return decoded = decodeUnicodeEscapes(value);
			}
			return null;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * The URL falls back to GameUrl and the menu name to GameLinkName. Prompt, message and menu
	 * name are uppercased.
	 */
	private void loadOperatorProperties() {
		try {
			gmgUrl = readOperatorProperty("Operator-URL");
			if (gmgUrl == null) {
				gmgUrl = readOperatorProperty("GameUrl");
			}
			gmgPrompt = readOperatorProperty("Operator-Prompt");
			if (gmgPrompt != null) {
				gmgPrompt = gmgPrompt.toUpperCase();
			}
			gmgMessage = readOperatorProperty("Operator-Message");
			if (gmgMessage != null) {
				gmgMessage = gmgMessage.toUpperCase();
			}
			gmgMenuName = readOperatorProperty("Operator-Menu");
			if (gmgMenuName == null) {
				gmgMenuName = readOperatorProperty("GameLinkName");
			}
			if (gmgMenuName != null) {
				gmgMenuName = gmgMenuName.toUpperCase();
			}
			// The label is replaced only when the item already has one, which means
			// setupGetMoreGames has already added it to the main menu.
			if (moreGamesItem.child != null) {
				moreGamesItem.child = new Label(textFont, gmgMenuName);
			}
		} catch (Exception ex) {
			// Any failure here only switches the color scheme, and the fields keep whatever was
			// read before the exception.
			Application.setColorScheme(4);
		}
	}

	// Breaks the operator message into lines that fit the screen width and shows it; OK goes on to the main menu.
	private void showOperatorMessage() {
		try {
			String upper = gmgMessage.toUpperCase();
			String s = "";
			String remainder;
			// Each pass keeps the last delimiter whose prefix, without the delimiter, fits in the
			// screen width minus 16 scaled pixels. For "AAA.BBB/CCC", if both "AAA" and "AAA.BBB"
			// fit but the whole string does not, the output is "AAA.BBB/ " and the next pass
			// handles "CCC".
			for (; upper != null; upper = remainder) {
				int delim = findDelimiter(upper, 0);
				int breakPoint = -1;
				for (; delim != -1 && messageFont
						.stringWidth(upper.substring(0, delim)) < Metrics.screenWidth
						- Metrics.scaleX(16); delim = findDelimiter(upper, delim)) {
					breakPoint = delim;
				}
				// A break is taken only when the rest of the text is too wide and a fitting
				// delimiter exists. Otherwise the rest is appended whole and the loop ends.
				if (breakPoint != -1
						&& messageFont.stringWidth(upper) > Metrics.screenWidth
								- Metrics.scaleX(16)) {
					s = new StringBuffer().append(s).append(
							upper.substring(0, breakPoint + 1)).append(" ")
							.toString();
					remainder = upper.substring(breakPoint + 1,
							upper.length());
				} else {
					s = new StringBuffer().append(s).append(upper).toString();
					remainder = null;
				}
			}
			// OK maps to action 26, which returns to the main screen through startScreen.
			showMessage(s, 26, -1, true);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Returns true only in mode 3 with no usable logo and a non-empty message, after showing that
	 * message. A missing message turns the feature off, and actions 17 and 18 then go straight to
	 * startScreen.
	 */
	private boolean checkMoreGamesMessage() {
		if (gmgMode == 3) {
			if (gmgLogo == null || gmgLogo.length() == 0) {
				if (gmgMessage != null && gmgMessage.length() != 0) {
					System.out.println("GetMoreGames: showing screen");
					showOperatorMessage();
					return true;
				}
				System.out
						.println("GetMoreGames: error reading Operator-Message from JAD");
				gmgMode = 0;
			}
		}
		System.out.println("GetMoreGames: Message not active");
		System.out.println(new StringBuffer().append("gmgMode=").append(gmgMode)
				.append(" gmgLogo=").append(gmgLogo).toString());
		return false;
	}

	/**
	 * Wraps MIDlet.platformRequest and reports any exception as false.
	 */
	private static boolean openPlatformUrl(String url) {
		try {
			((MIDlet) Application.instance).platformRequest(url);
			return true;
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return false;
		}
	}

	// --- String helpers ---

	private static String getSkillLabel(int i) {
		// Indices 0–2 map to novice, amateur and professional labels; any other value gives an
		// empty string.
		switch (i) {
			case 0: {
				return "菜鸟";
			}
			case 1: {
				return "业余";
			}
			case 2: {
				return "专业";
			}
			default: {
				return "";
			}
		}
	}

	/**
	 * Index r maps to the match length 2r+1 used in onItemSelected: 0 is a single frame, 1 is
	 * three frames, 2 is five frames.
	 */
	private static String getRoundLabel(int i) {
		switch (i) {
			case 0: {
				return "单局";
			}
			case 1: {
				return "3局";
			}
			case 2: {
				return "5局";
			}
			default: {
				return "";
			}
		}
	}

	// --- Main Lifecycle ---

	public MainMenuCanvas() {
		menuLayoutFlags = 1;
		instance = this;
	}

	/**
	 * Career data is kept only for gameMode 1, and session data only for gameMode 1 or
	 * PoolGame2.mode 2. The game is then reset, its current mode reapplied, and the app switches
	 * to state 2.
	 */
	public static void startGame() {
		if (gameMode != 1) {
			PoolGame.keepCareer = false;
		}
		if (gameMode != 1 && PoolGame2.mode != 2) {
			PoolGame.keepSession = false;
		}
		PoolGame.resetGame();
		PoolGame.setMode(PoolGame.mode);
		GameApp.setState(2);
	}

	/**
	 * The order matters: fonts must exist before any Label, iconSet before bottomPanel and
	 * soundToggle, and the arrow buttons before initLabels puts them in the volume row.
	 */
	public final void initMenus() {
		//smallfont
		new ImageBank("/smallfont.is", false, true);
		messageFont = new Font2("smallfont");

		//mediumfont
		new ImageBank("/mediumfont.is", false, true);
		defaultFont = new Font2("mediumfont");

		
		// textFont is built from messageFont, so text labels and message text use the same glyphs.
		textFont = new Font2(messageFont);
		
		//菜单条图片 menubars.is
		menuBarsBank = new ImageBank("/menubars.is", true, false);
		
		//顶部菜单的背景条
		barImage = menuBarsBank.getSequence("bar");
		
		//标题图片
		titleImage = AnimatedImage.load("/menu-title_00.png");
		
		//menu.is
		menuBank = new ImageBank("/menu.is", true, false);
		
		//底部的小框框
		iconSet = menuBank.getSequence("button-icon");
		
		stickImage = menuBank.getSequence("stick");
		
		// "<", ">" 切换按钮
		leftTriangle = menuBank.getSequence("left-tri");
		rightTriangle = menuBank.getSequence("right-tri");
		
		//粉笔动画
		chalkAnim = menuBank.getSequence("chalk");
		leftArrow = new ImageButton(leftTriangle, 0);
		rightArrow = new ImageButton(rightTriangle, 0);

		Application.throttleFrame();
		setBackground("/zhsd.png");

		titleButton = new ImageButton(titleImage, 0);
		
		//底部按钮栏
		bottomPanel = new Widget();
		// The bottom bar must fit both the soft-key text and icon frame 2.
		bottomPanel.bounds.height = textFont.getHeight() > iconSet
				.frameHeight(2) ? textFont.getHeight() : iconSet.frameHeight(2);
		// Row 2 stays empty until enterScreen places a screen in it.
		menuLayout.initRow(0, 1, -1, 0);
		menuLayout.initRow(1, 1, 1, 0);
		menuLayout.initRow(2, 1, 6, 0);
		menuLayout.initRow(3, 1, -1, 0);

		menuLayout.setCell(0, 0, titleButton, 1, 3);
		menuLayout.setCell(3, 0, bottomPanel, 1, 0);
		
		try {
			versusScreen = new VersusScreen();
			versusScreen.bounds.y = 0;
			// The versus screen spans from the top of the screen down to the bottom margin.
			versusScreen.bounds.height = (short) (Metrics.screenHeight - super.bottomMargin);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		/*
		初始化小标签
		*/
		for (int i = 0; i < 5; i++) {
			// Each slot starts with an empty ClipView; initLabels gives it a label afterwards.
			savedReplaySlots[i] = new ClipView(true);
			bestBreakReplaySlots[i] = new ClipView(true);
		}
		for (int i = 0; i < 3; i++) {
			settingsItems[i] = new ClipView(true);
		}
		for (int i = 0; i < 3; i++) {
			skillItems[i] = new ClipView(true);
		}
		for (int i = 0; i < 3; i++) {
			roundItems[i] = new ClipView(true);
		}

		
		//主菜单---菜单项"开始","荣誉"...
		initLabels();
		// Items appear in the order they are added. Because setupGetMoreGames runs before exitItem
		// is added, the operator item, when present, sits just above Exit.
		mainMenu.addItem(startItem);
		mainMenu.addItem(honorsItem);
		mainMenu.addItem(replayHelpItem);
		mainMenu.addItem(shopItem);
		mainMenu.addItem(optionsItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(aboutItem);
		// Setup "[Get More Games]" menu item on main menu screen.
		try {
			setupGetMoreGames();
		} catch (Exception ex) {
			System.out.println("Exception in setupGetMoreGames()");
		}
		mainMenu.addItem(exitItem);

		// 开始菜单
		startMenu.addItem(newGameItem);
		startMenu.addItem(continueItem);
		startMenu.addItem(gameModeTitle);
		startMenu.addItem(quickStartItem);
		startMenu.addItem(multiplayerItem);
		startMenu.addItem(practiceItem);
		// 游戏设置
		settingsMenu.addItem(settingsTitle);
		for (int i = 0; i < 3; i++) {
			settingsMenu.addItem(settingsItems[i]);
		}
		// 水平菜单
		skillMenu.addItem(skillTitle);
		// 菜单项"菜鸟"\"业余"\"专业"
		for (int i = 0; i < 3; i++) {
			skillMenu.addItem(skillItems[i]);
		}
		// 菜单项"局数"
		roundsMenu.addItem(roundsTitle);
		// The loop starts at 1, so the rounds menu offers only roundItems 1 and 2, which are three
		// and five frames.
		for (int i = 1; i < 3; i++) {
			roundsMenu.addItem(roundItems[i]);
		}
		// 菜单项 荣誉列表
		honorsMenu.addItem(honorsTitle);
		// 单杆最高分录像，已存储的录像
		honorsMenu.addItem(bestBreakReplaysItem);
		honorsMenu.addItem(savedReplaysItem);

		savedReplayMenu.addItem(savedReplayTitle);
		bestBreakReplayMenu.addItem(bestBreakReplayTitle);

		for (int i = 0; i < 5; i++) {
			savedReplayMenu.addItem(savedReplaySlots[i]);
			bestBreakReplayMenu.addItem(bestBreakReplaySlots[i]);
		}

		optionsMenu.addItem(optionsTitle);
		optionsMenu.addItem(soundItem);
		optionsMenu.addItem(volumeItem);
		optionsMenu.addItem(unlockAllCheat);
		optionsMenu.addItem(resetHiscoresCheat);

		helpMenu.addItem(helpTitle);
		helpMenu.addItem(controlsItem);
		helpMenu.addItem(howToPlayItem);
		helpMenu.addItem(rulesItem);

		// Unlike the other menus, the shop menu has no title item.
		shopMenu.addItem(buyReplayItem);
		shopMenu.addItem(unlockOpponentsItem);
		shopMenu.addItem(unlockProItem);
		shopMenu.addItem(buyAimLineItem);

		return;
	}

	/*
	start menu items.
	*/
	private void initLabels() {
		// Operator strings are read here and read again by setupGetMoreGames. moreGamesItem has no
		// label yet at this point, so nothing is relabelled.
		loadOperatorProperties();
		
		continueItem.child = new Label(messageFont, "-继续-");
		continueLabel.child = new Label(messageFont, "-继续-");
		
		/*菜单项*/
		newGameItem.child = new Label(messageFont, "新游戏");
		startItem.child = new Label(messageFont, "开始");
		honorsItem.child = new Label(messageFont, "荣誉");
		optionsItem.child = new Label(messageFont, "选项");
		helpItem.child = new Label(messageFont, "帮助");
		exitItem.child = new Label(messageFont, "退出");
		replayHelpItem.child = new Label(messageFont, "录像系统");
		shopItem.child = new Label(messageFont, "商城");

		gameModeTitle.child = new Label(defaultFont, "游戏模式");
		quickStartItem.child = new Label(messageFont, "快速开始");
		multiplayerItem.child = new Label(messageFont, "多人模式");
		practiceItem.child = new Label(messageFont, "练习模式");

		Font2 itemFont = messageFont;
		settingsTitle.child = new Label(defaultFont, "游戏设置");
		for (int i = 0; i < 3; i++) {
			// The labels come from PoolGame.rackSizeLabel; the chosen index later becomes
			// PoolGame.mode.
			settingsItems[i].child = new Label(itemFont,
					PoolGame.rackSizeLabel(0, i));
		}
		// A placeholder; updateLevelLabel replaces it before the skill menu is shown.
		skillTitle.child = new Label(messageFont, "DIFF_DUMMY");
		// Skill menu items.
		for (int i = 0; i < 3; i++) {
			skillItems[i].child = new Label(itemFont, getSkillLabel(i));
		}
		roundsTitle.child = new Label(messageFont, "局数");
		for (int i = 0; i < 3; i++) {
			roundItems[i].child = new Label(itemFont, getRoundLabel(i));
		}

		practiceTitle.child = new Label(defaultFont, "练习模式");
		breakBuildingItem.child = new Label(messageFont, "$menu.game.practice.breakbuilding$");
		honorsTitle.child = new Label(defaultFont, "荣誉列表");
		savedReplaysItem.child = new Label(itemFont, "已存储的录像");
		bestBreakReplaysItem.child = new Label(itemFont, "单杆最高分录像");
		savedReplayTitle.child = new Label(itemFont, "录像回放");
		bestBreakReplayTitle.child = new Label(itemFont, "单杆最高分录像");

		for (int i = 0; i < 5; i++) {
			savedReplaySlots[i].child = new Label(itemFont, "空");
			// Best-break slots start as "N.REPLAY" until updateVsReplayLabels writes scores or 空
			// into them.
			bestBreakReplaySlots[i].child = new Label(itemFont, new StringBuffer()
					.append(i).append(".REPLAY").toString());
		}
		optionsTitle.child = new Label(defaultFont, "选项");
		
		Label volumeLabel = new Label(messageFont, " 音量 ");
		ContainerLayout volumeRow;
		(volumeRow = new ContainerLayout(1)).initRow(0, 3, -1, 0);
		volumeRow.setCell(0, 0, leftArrow, -1, 2);
		volumeRow.setCell(0, 1, volumeLabel, -1, 2);
		volumeRow.setCell(0, 2, rightArrow, -1, 2);
		volumeRow.initialize();
		volumeItem.child = volumeRow;
		soundLabel = new Label(messageFont, "声音 ");
		// The starting frame follows musicOn at the time the labels are built.
		soundToggle = new ImageButton(iconSet, musicOn ? 0 : 1);
		ContainerLayout soundRow;
		(soundRow = new ContainerLayout(1)).initRow(0, 2, -1, 0);
		soundRow.setCell(0, 0, soundLabel, -1, 2);
		soundRow.setCell(0, 1, soundToggle, -1, 2);
		soundRow.initialize();
		soundItem.child = soundRow;
		resetHiscoresCheat.child = new Label(messageFont, "CHEAT: RESET HISCORES");
		unlockAllCheat.child = new Label(messageFont, "CHEAT: UNLOCK ALL");
		helpTitle.child = new Label(defaultFont, "帮助");
		controlsItem.child = new Label(messageFont, "控制说明");
		aboutItem.child = new Label(messageFont, "关于");
		controlsPage.content.align = 1;
		howToPlayPage.content.align = 1;
		rulesPage.content.align = 1;
		howToPlayItem.child = new Label(messageFont, "如何游戏");
		rulesItem.child = new Label(messageFont, "游戏规则");
		creditsItem.child = new Label(messageFont, "开发组");
		creditsPage.align = 1;
		aboutPage.content.align = 1;
		buyReplayItem.child = new Label(messageFont, "购买录像及回放功能");
		unlockOpponentsItem.child = new Label(messageFont, "解锁所有对手");
		unlockProItem.child = new Label(messageFont, "解锁专业模式");
		buyAimLineItem.child = new Label(messageFont, "购买击球辅助线功能");
	}
	
	/*
	HelpPages
	*/
	private static void showReplayHelp() {
		// The page text is rebuilt on every entry, after pauseLoop, so it starts fresh each time.
		Application.pauseLoop();
		replayHelpPage.content.clear();
		replayHelpPage.content.appendText(defaultFont, "===单杆最高分录像===\n");
		replayHelpPage.content.appendText(messageFont,
				"游戏中系统会自动录制玩家\n每盘的单杆最高分过程,帮\n助玩家记录精彩瞬间,\n进入主菜单->荣誉->\n单杆最高分录像,然后选择\n相应内容即可观赏录像\n");
		replayHelpPage.content.appendText(defaultFont, "\n===已储存的录像===\n");
		replayHelpPage.content.appendText(messageFont,
				"游戏中,玩家每结束一次击球\n,游戏窗口右下角即会出现\n回放菜单,进入\n回放菜单->储存回放录像,\n选择相应位置即可存储玩家\n或对手的进球录像\n");
		replayHelpPage.content.appendText(defaultFont, "\n===小提示===\n");
		replayHelpPage.content
				.appendText(
						messageFont,
						"游戏中,进入回放菜单可选\n择观看玩家或对手的最后一\n杆录像,并且也可观看玩家\n或对手的单杆所有进球录像,\n请尽情享受吧!");
	}

	private static void showAbout() {
		Application.pauseLoop();
		aboutPage.content.clear();
		aboutPage.content.appendText(defaultFont, "\n关于\n");
		// The version comes from the MIDlet-Version application property.
		aboutPage.content.appendText(messageFont, new StringBuffer()
				.append("\n极品斯诺克-夜店大师\nV")
				.append(((MIDlet) Application.instance).getAppProperty("MIDlet-Version"))
				.append("\n\n\n").toString());
		aboutPage.content.appendText(messageFont, "示例工作室版权所有.\n\n");
	}

	private static void showControls() {
		Application.pauseLoop();
		controlsPage.content.clear();
		controlsPage.content.appendText(defaultFont, "\n控制\n");
		controlsPage.content
				.appendText(
						messageFont,
						"\n\n侧视图模式\n=========\n\n向左切换视角:\n左或数字键4\n\n向右切换视角:\n右或数字键6\n\n俯视角:\n上或数字键2\n\n最佳视角:\n下或数字键8\n\n切换到击球模式:\n中间键或数字键5\n\n游戏菜单:\n右软键\n \n\n");
		controlsPage.content
				.appendText(
						messageFont,
						"\n瞄准/偏杆/力量模式\n================\n\n切换观察模式:\n左软键\n\n下个模式:\n中间键或数字键5\n\n上一个模式:\n右软键\n\n瞄准模式\n======\n\n向右移动准心:\n右或数字键6\n\n向左移动准心:\n左或数字键4\n\n加大准心移动距离:\n上或数字键2\n\n减小准心移动距离:\n下或数字键8\n\n偏杆模式\n=======\n\n改变击球部位:\n方向键或数字键2, 4, 6,8\n\n力量模式\n=========\n\n增加击球力量:\n上或数字键2\n\n减小击球力量:\n下或数字键8\n\n击球:\n中间键或数字键5\n \n\n");
	}

	private static void showHowToPlay() {
		Application.pauseLoop();
		howToPlayPage.content.clear();
		howToPlayPage.content.appendText(defaultFont, "\n如何游戏\n\n");
		howToPlayPage.content
				.appendText(
						messageFont,
						"快速开始\n===========\n\n简单的设置你所喜欢的玩法， 然后快速进入游戏享受吧\n\n");
		howToPlayPage.content
				.appendText(
						messageFont,
						"多人模式\n===========\n\n朋友不服气？想和你单挑？ 没问题叫上他一起来游戏吧 \n\n");
	}

	private static void showRules() {
		Application.pauseLoop();
		rulesPage.content.clear();
		rulesPage.content.appendText(defaultFont, "游戏规则");
		rulesPage.content
				.appendText(
						messageFont,
						"\n\n斯诺克盛行于英国、爱尔兰、 加拿大、澳大利亚和印度 等英联邦国家以及香港。 使用的球分为1个白球， 15个红球和6个彩球（黄、 绿、棕、蓝、粉红、黑） 共22个球。击球顺序为一 个红球、一个彩球直到红 球全部落袋，然后以黄、 绿、棕、蓝、粉红、黑的 顺序逐个击球，最后以得 分高者为胜。\n\n");
	}
	/*
	制作组
	*/
	private void showCredits() {
		Application.pauseLoop();
		String text = "";
		int remaining = bottomPanel.bounds.y - titleImage.frameHeight(0);
		while (remaining > 0) {
			remaining -= defaultFont.getHeight();
			text = new StringBuffer(String.valueOf(text)).append("\n")
					.toString();
		}
		
		// The page is refilled from the start with leading blank lines, so the text begins low and
		// scrolls up as tick moves it.
		creditsPage.clear();
		
		creditsPage.appendText(defaultFont, "\n\n\n\n\n\n\n\n\n\n\n");
		creditsPage.appendText(messageFont, "***\n\n");
		
		creditsPage.appendText(defaultFont, "真人3D斯诺克");
		creditsPage.appendText(messageFont, "\n\n***\n\n\n");
		
		creditsPage.appendText(messageFont, "由示例工作室开发");
		creditsPage.appendText(messageFont, "\n\n\n***\n\n\n\n");
		
		// The congratulation line appears only after the game has been completed.
		if (gameCompleted) {
			creditsPage.appendText(messageFont, "太牛了，你居然通关了!\n\n\n\n\n");
		}
	}

	private static void updateCheatItems() {
		resetHiscoresCheat.hidden = !Metrics.cheatsEnabled;
		unlockAllCheat.hidden = !Metrics.cheatsEnabled;
	}

	/*
	更新水平选择菜单
	*/
	private static void updateLevelLabel() {
		// The title depends on whether the quick-start slot (1) is selected. Skill i is hidden
		// when i is above unlocks[1]; for example, unlocks[1] of 1 hides skill 2.
		Label label = (Label) skillTitle.child;
		label.setText(selectedMode == 1 ? "您的水平是?" : "CAREER LEVEL");
		for (int i = 0; i < 3; i++) {
			skillItems[i].hidden = !isSettingUnlocked(1, i);
		}
	}

	/**
	 * Switches to the fresh-start layout: the mode title and all three modes are visible, New Game
	 * and Continue are hidden, and the selection is reset.
	 */
	private static void resetStartMenu() {
		continueMenuActive = false;
		gameModeTitle.hidden = false;
		quickStartItem.hidden = false;
		multiplayerItem.hidden = false;
		practiceItem.hidden = false;
		newGameItem.hidden = true;
		continueItem.hidden = true;
		startMenu.selected = 0;
		startMenu.initialize();
	}

	/*
	shows the continue options for saved games.
	*/
	private static void enableModeButtons() {
		// Switches to the continue layout. Each mode shows only if its slot exists (1, 2 or 4),
		// and Continue hides when none does; with only slot 2 saved, just Multiplayer and Continue
		// appear beside New Game.
		startMenu.selected = 0;
		continueMenuActive = true;
		gameModeTitle.hidden = true;
		newGameItem.hidden = false;
		quickStartItem.hidden = !GameApp.slotExists(1);
		multiplayerItem.hidden = !GameApp.slotExists(2);
		practiceItem.hidden = !GameApp.slotExists(4);
		continueItem.hidden = quickStartItem.hidden && multiplayerItem.hidden && practiceItem.hidden;
		startMenu.initialize();
	}

	/**
	 * A name that is missing, or that starts with EMPTY in any case, is shown as 空. The title
	 * changes with saveReplayMode.
	 */
	private static void updateSavedReplayLabels() {
		String[] replayNames = GameApp.loadReplayNames();
		for (int i = 0; i < 5; i++) {
			Label label = (Label) savedReplaySlots[i].child;
			label.setText(replayNames != null && i < replayNames.length
					&& !replayNames[i].regionMatches(true, 0, "EMPTY", 0,
							"EMPTY".length()) ? replayNames[i]
							: "空");
		}
		Label label = (Label) savedReplayTitle.child;
		label.setText(saveReplayMode ? "存储回放" : "录像回放");
	}

	private static void updateVsReplayLabels() {
		// Each entry of hiscore table 2 fills one slot: a positive score shows as "VS label :
		// score", and anything else shows as 空.
		for (int i = 0; i < GameApp.hiscoreTable.getSize(2); i++) {
			Label label = (Label) bestBreakReplaySlots[i].child;
			int score;
			label.setText((score = GameApp.hiscoreTable.getValue(2, i)) > 0 ? new StringBuffer()
					.append("VS ")
					.append(GameApp.hiscoreTable.getLabel(2, i))
					.append(" : ")
					.append(score).toString() : "空");
		}
	}

	/*
	 * 显示标题图
	 */
	public final void showTitle() {
		// The old background is dropped and garbage collected before the title image loads, so
		// both never have to be held at once. If title.png fails, menu-title_00.png is used
		// instead.
		Application.throttleFrame();
		Application.pauseLoop();
		super.backgroundImage = null;
		Application.collectGarbage();
		setBackground("/title.png");
		if (super.backgroundImage == null) {
			setBackground("/menu-title_00.png");
		}
		super.backgroundColor = -1;
		super.inputState = 4;
	}

	/**
	 * The first three images get the delays 400, 800 and 1200 with effect 17; the fourth uses
	 * effect 18 and 1600.
	 */
	public static void drawSplashImages() {
		for (int i = 0; i < 3; i++) {
			if (splashImages[i] != null)
				slideEffect(splashImages[i], 17, 400 * (i + 1), 500);
		}
		if (splashImages[3] != null)
			slideEffect(splashImages[3], 18, 1600, 500);
	}

	/**
	 * Hides the current screen, then frees the title frames, splash slots 0–2, the background and
	 * both layers, printing memory status between steps. loadMenuAssets restores them.
	 */
	public final void releaseMenuImages() {
		Application.printMemoryStatus();
		if (currentScreen != null)
			currentScreen.onHide();
		titleImage.unload();
		for (int i = 0; i < 3; i++) {
			splashImages[i] = null;
		}
		super.backgroundImage = null;
		Application.printMemoryStatus();
		for (int i = 0; i < backgroundLayers.length; i++)
			backgroundLayers[i] = null;
		Application.printMemoryStatus();
	}

	/*
	 * 加载菜单背景及图片资源
	 */
	public final void loadMenuAssets() {
		// Reloads the backgrounds, every menu bank frame and the title image, then flushes input
		// so that keys pressed during loading are not acted on.
		Application.printMemoryStatus();
		loadBackgrounds();
		menuBank.reloadAll();
		if (titleImage != null)
			titleImage.reload();
		Application.printMemoryStatus();
		Metrics.flushInput();
	}

	/*
	 * 背景图
	 */
	private void loadBackgrounds() {
		// Layers load only when layer 0 is missing. If menu-bg_0 still fails, the single
		// menu_bg.png background is used and drawBackground paints that instead.
		if (backgroundLayers[0] == null) {
			for (int i = 0; i < backgroundLayers.length; i++) {
				backgroundLayers[i] = ImageBank
						.loadImage(new StringBuffer().append(
								"/menu-bg_").append(i).append(".png")
								.toString());
			}
		}
		//background
		if (backgroundLayers[0] == null)
			setBackground("/menu_bg.png");
	}

	public final void startScreen() {
		// Makes mainMenu the root screen and restarts track 0 only if music is on and another
		// track is active.
		super.setRootScreen(mainMenu);
		super.backgroundColor = 0;
		if (musicOn && MusicPlayer.currentIndex != 0)
			MusicPlayer.playTrack(0, 0, true);
	}

	private static void resetLockedLevels() {
		unlocks[0] = defaultUnlocks[0];
		unlocks[1] = defaultUnlocks[1];
		unlocks[2] = defaultUnlocks[2];
		levelsLocked = true;
	}

	private static void unlockAllLevels() {
		// Setting index 1 to 2 makes all three skills visible in updateLevelLabel.
		unlocks[0] = VersusScreen.opponentIds.length;
		unlocks[1] = 2;
		unlocks[2] = 0;
		levelsLocked = false;
	}

	/**
	 * Only raises a value and reports whether it changed: with unlocks[0] at 3, a value of 5
	 * stores 5 and returns true, while a value of 2 returns false.
	 */
	public static boolean upgradeSetting(int index, int value) {
		if (unlocks[index] < value) {
			unlocks[index] = value;
			return true;
		} else {
			return false;
		}
	}

	private static boolean isSettingUnlocked(int index, int value) {
		if (value <= unlocks[index]) {
			return true;
		}
		return false;
	}

	/*
	把 menuLayout 的 row2/col0 设为 screen
	screen：菜单
	*/
	public final void enterScreen(ScreenBase screen) {
		// The game session screen never goes into the layout. A versus screen collapses rows 0 and
		// 1, pages collapse only row 1, and menus get both rows back.
		if (screen != GameApp.session) {
			menuLayout.setCell(2, 0, screen, 1, 0);
			if (screen instanceof Menu2) {
				Menu2 menu = (Menu2) screen;
				menu.layoutFlags = menuLayoutFlags;
			}
			if (screen == versusScreen) {
				menuLayout.setRowSize(0, 0, 0);
				menuLayout.setRowSize(1, 0, 0);
			} else if (screen instanceof LayoutContainer
					|| screen instanceof HelpPage) {
				menuLayout.setRowSize(0, -1, 0);
				menuLayout.setRowSize(1, 0, 0);
			} else {
				menuLayout.setRowSize(0, -1, 0);
				menuLayout.setRowSize(1, 1, 0);
			}
			
			menuLayout.initialize();
			
		}
		if (screen instanceof Menu2) {
			Menu2 menu = (Menu2) screen;
			// Clearing the selection before selectNext makes each entry land on the first item
			// selectNext accepts, instead of keeping the previous choice.
			menu.selected = -1;
			menu.selectNext();
			if (menu == mainMenu) {
				// inputState bit 1 means back and bit 2 means select, as drawMenuButtons shows.
				// The main menu offers only select, and submenus offer both.
				inputState = 2;
			} else {
				inputState = 3;
			}
		}
		// Pages offer back, or select after completion. The four help pages checked next override
		// this with back only, because they are tested later.
		if (screen instanceof HelpPage || screen instanceof LayoutContainer) {
			if (gameCompleted) {
				inputState = 2;
			} else {
				inputState = 1;
			}
		}
		if (screen == aboutPage || screen == controlsPage || screen == rulesPage || screen == howToPlayPage) {
			inputState = 1;
		}
		if (screen == replayHelpPage) {
			showReplayHelp();
		}
		if (screen == aboutPage) {
			showAbout();
		}
		if (screen == controlsPage) {
			showControls();
		}
		if (screen == howToPlayPage) {
			showHowToPlay();
		}
		if (screen == rulesPage) {
			showRules();
		}
		if (screen == creditsPage) {
			if (gameCompleted) {
				// After completion the credits page shows no soft keys.
				inputState = 0;
			} else {
				inputState = 1;
			}
			showCredits();
		}
		if (screen == messageBox) {
			// Select is always offered; back is offered only when a cancel action is set.
			inputState = 2 | (cancelAction == -1 ? 0 : 1);
		}
		if (screen == versusScreen) {
			// Value 4 makes drawMenuButtons show both OK and Back, and in tick it means any key
			// leaves the screen, though tick skips that for versusScreen.
			if (gameMode == 1) {
				inputState = 2;
			} else {
				inputState = 4;
			}
		}
		if (screen == savedReplayMenu) {
			updateSavedReplayLabels();
			inputState = 2;
		}
		if (screen == bestBreakReplayMenu) {
			updateVsReplayLabels();
		}
		if (screen == mainMenu) {
			selectedMode = -1;
			optionsItem.hidden = false;
		}
		if (musicOn && MusicPlayer.currentIndex != 0)
			MusicPlayer.playTrack(0, 0, true);
		boolean bool;
		if (screen == startMenu) {
			// True when any save slot from 0 to 4 exists.
			bool = (!GameApp.slotExists(0) && !GameApp.slotExists(1)
					&& !GameApp.slotExists(2) && !GameApp.slotExists(3) && !GameApp
						.slotExists(4)) ? false : true;
			// The fresh layout is shown when there are no saves, when the continue layout is
			// already active, or when New Game re-entered startMenu over itself. In that last case
			// the duplicate entry is popped first.
			if (!bool
					|| getPreviousScreen() == startMenu
					|| continueMenuActive) {
				if (getPreviousScreen() == startMenu) {
					popCurrentScreen();
				}
				resetStartMenu();
			} else {
				enableModeButtons();
			}
		} else {
			continueMenuActive = false;
		}
	}

	private static void forfeitGame() {
		PoolGame.onShotEnded(1);
	}

	/**
	 * A name containing 练习模式 marks a practice replay at level 9. The state changes to play only if
	 * the replay loads.
	 */
	private static void startReplay(int i, String s) {
		gameMode = 3;
		boolean bool = false;
		if (s.indexOf("练习模式") != -1) {
			PoolGame2.mode = 1;
			PoolGame2.practiceLevel = 9;
			bool = true;
		} else {
			PoolGame2.practiceLevel = 0;
			PoolGame2.mode = 0;
		}
		PoolGame.resetGame();
		PoolGame.setMode(0);
		boolean loaded = GameApp.loadReplay(i);
		PoolGame.updateRecordLabel(bool);
		if (loaded) {
			GameApp.setState(2);
			PoolGame.playReplayFromStart();
		}
	}

	/**
	 * The name is "player : score", prefixed with "VS " for match type 0 at level 5 or above, and
	 * replaced by the practice label in practice modes. For example, a second player named P2
	 * scoring 42 at level 6 gives "VS P2 : 42". A result of 0 means success, and OK returns to the
	 * game through action 20.
	 */
	private void saveReplay() {
		int slot = saveSlotIndex;
		String s = new StringBuffer()
				.append(PoolGame.playerNames[1])
				.append(" : ")
				.append(PoolGame2.scoreThisShot).toString();
		if (PoolGame2.matchType == 0 && PoolGame.gameState.level >= 5)
			s = new StringBuffer().append("VS ").append(s)
					.toString();
		if (PoolGame2.mode == 1 || PoolGame2.mode == 2)
			s = new StringBuffer().append("练习模式 : ")
					.append(PoolGame2.scoreThisShot).toString();
		showMessage(GameApp.saveReplay(s, slot) != 0 ? "存储录像\n\n存储录像失败!"
				: new StringBuffer().append("存储录像\n\n录像 '")
						.append(s).append("' 存储成功.").toString(),
				20, -1, false);
		saveReplayMode = false;
	}

	/**
	 * Sets up practice on slot 4. From the continue layout it loads the slot; if an unfinished
	 * save exists it asks first, with action 4 to overwrite; otherwise it starts at once.
	 */
	private void startNewGame() {
		PoolGame2.playerCount = 0;
		PoolGame.mode = 2;
		PoolGame2.mode = 1;
		PoolGame2.practiceLevel = 9;
		gameMode = 2;
		selectedMode = 4;
		if (continueMenuActive) {
			GameApp.slotExists(selectedMode);
			endGameSession();
		} else if (GameApp.slotExists(selectedMode)) {
			showMessage("开始一个新游戏将会中断 之前未完成的游戏，确定 开始吗? ", 4, 3, false);
		} else {
			startGame();
		}
	}

	/**实时知道你选取的是1个什么菜单项
	 * @param container 你选取的menu
	 * @param targetWidget 你选取的menu的item
	 */
	public final void onItemSelected(ScreenBase container,
			ClipView targetWidget) {
		// Selections are ignored in menu state unless ScreenManager.state is 1.
		if (ScreenManager.state != 1 && GameApp.state == 1) {
			return;
		}
		
		if (targetWidget == moreGamesItem)
			openOperatorUrl();
		/* 主菜单---菜单项"开始","荣誉"...*/
		if (container == mainMenu) {
			if (targetWidget == startItem) {
				// 开始菜单项
				onToggle(startMenu, true);
			}
			if (targetWidget == honorsItem) {
				// 荣誉菜单项
				if (!PurchaseDialog.recordUnlocked) {
					showMessage("您还没有购买此功能", -1, -1, false);
				} else {
					onToggle(honorsMenu, true);
				}

			}
			if (targetWidget == helpItem) {
				// 帮助菜单项
				onToggle(helpMenu, true);
			}
			if (targetWidget == optionsItem) {
				// 选项菜单项
				updateCheatItems();
				onToggle(optionsMenu, true);
			}
			if (targetWidget == exitItem) {
				// 退出菜单项
				showMessage("确定退出吗? ", 2, 3, false);
			}
		}
		// 商城+辅助功能
		if (targetWidget == shopItem) {
			onToggle(shopMenu, true);
		}
		if (container == skillMenu) {
			int skill = -1;
			for (int index = 0; index < 3; index++) {
				if (targetWidget == skillItems[index]) {
					skill = index;
					break;
				}
			}
			// The chosen skill becomes the difficulty, and the flow moves on to the rounds menu.
			if (skill != -1 && selectedMode != 0) {
				PoolGame2.difficulty = skill;
				onToggle(roundsMenu, true);
			}
		}
		if (container == roundsMenu) {
			int round = -1;
			for (int index = 0; index < 3; index++) {
				if (targetWidget == roundItems[index]) {
					round = index;
					break;
				}
			}
			if (round != -1) {
				int rounds;
				// Round 1 gives three frames and round 2 gives five.
				PoolGame.setMatchFrames(rounds = 2 * round + 1);
				onToggle(settingsMenu, true);
			}
		}
		if (container == startMenu) {
			if (targetWidget == newGameItem) {
				onToggle(startMenu, true);
			}
			// A single player later goes through versusScreen from the settings menu, while
			// multiplayer starts directly.
			if (targetWidget == quickStartItem) {
				PoolGame2.playerCount = 1;
				gameMode = 0;
				PoolGame2.mode = 0;
				selectedMode = 1;
				if (continueMenuActive) {
					GameApp.slotExists(selectedMode);
					endGameSession();
				} else if (GameApp.slotExists(selectedMode)) {
					showMessage("开始一个新游戏将会中断 之前未完成的游戏，确定 开始吗? ", 4, 3, false);
				} else {
					updateLevelLabel();
					onToggle(skillMenu, true);
				}
			}
			if (targetWidget == multiplayerItem) {
				PoolGame2.playerCount = 0;
				gameMode = 0;
				PoolGame2.mode = 0;
				selectedMode = 2;
				if (continueMenuActive) {
					GameApp.slotExists(selectedMode);
					endGameSession();
				} else {
					// Multiplayer state is reset only for a fresh game, never when continuing.
					PoolGame2.multiplayerState = 0;
					if (GameApp.slotExists(selectedMode)) {
						showMessage("开始一个新游戏将会中断 之前未完成的游戏，确定 开始吗? ", 4, 3, false);
					} else {
						onToggle(roundsMenu, true);
					}
				}
			}
			if (targetWidget == practiceItem) {
				startNewGame();
			}
		}
		if (container == settingsMenu) {
			int index;
			// The index reaches 3 when the item is not one of the settings items.
			for (index = 0; index < 3
					&& targetWidget != settingsItems[index]; index++)
				/* empty */
				;
			if (index != 3) {
				PoolGame2.mode = 0;
				PoolGame.mode = index;
				if (PoolGame2.playerCount == 1) {
					onToggle(versusScreen, true);
				} else {
					startGame();
				}
			}
		}
		if (container == savedReplayMenu) {
			// The right soft key cancels a save and returns to the game, or backs out while
			// browsing.
			if (targetWidget != softKeyRight) {
				for (int index = 0; index < 5; index++) {
					if (targetWidget == savedReplaySlots[index]) {
						Label label;
						String text = (label = (Label) savedReplaySlots[index].child).text;
						// Slots are recognised as empty by their 空 label.
						boolean bool = text
								.regionMatches(true, 0, "空", 0, "空"
										.length());
						if (saveReplayMode) {
							saveSlotIndex = index;
							if (bool) {
								saveReplay();
							} else {
								showMessage(new StringBuffer()
												.append("存储录像\n\n你确定要覆盖这个记录吗 '")
												.append(text).append("' ?")
												.toString(), 21, 22, false);
							}
						} else if (bool) {
							showMessage(
									"这个存储点是空的. 您可以在游戏中调出回放菜单 来存储游戏录像.",
									-1, -1, false);
						} else {
							playingSavedReplay = true;
							startReplay(index, text);
						}
					}
				}
			} else {
				if (saveReplayMode) {
					saveReplayMode = false;
					GameApp.setState(2);
				} else {
					exitScreen(true);
				}
			}
		}
		if (container == bestBreakReplayMenu) {
			for (int index = 0; index < 5; index++) {
				if (targetWidget == bestBreakReplaySlots[index]) {
					Label label;
					String text = (label = (Label) bestBreakReplaySlots[index].child).text;
					if (text.regionMatches(true, 0, "空", 0, "空"
							.length())) {
						showMessage(
								"这个存储点是空的. 游戏会将您的单杆最高分 录像自动存储在这里.",
								-1, -1, false);
					} else {
						playingSavedReplay = false;
						// Best-break replays use indices 5–9.
						startReplay(index + 5, text);
					}
				}
			}
		}
		if (container == optionsMenu) {
			if (targetWidget == soundItem) {
				// In menu state, turning sound back on restarts the menu track; anywhere else it
				// stops game music.
				musicOn = !musicOn;
				soundToggle.frame = musicOn ? 0 : 1;
				MusicPlayer.setEnabled(musicOn);
				if (GameApp.state == 1) {
					MusicPlayer.playTrack(0, 0, true);
				} else {
					PoolGame.stopMusic();
				}
			}
			if (targetWidget == unlockAllCheat) {
				unlockAllLevels();
				showMessage("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.",
						-1, -1, false);
			} else if (targetWidget == resetHiscoresCheat) {
				resetLockedLevels();
				showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
			}
		}
		if (container == shopMenu) {
			if (targetWidget == buyReplayItem) {
				// The item index is stored before the prompt, and OK maps to action 31, which
				// opens the purchase dialog in state 4.
				PurchaseDialog.selectedItem = 0;
				if (PurchaseDialog.recordUnlocked) {
					showMessage("此功能已购买", -1, -1, false);
				} else {
					showMessage(
							"购买此功能后，即可任意 查看玩家储存的游戏录像片段， 及游戏自动储存的单杆最高分 录像。帮助玩家提高球技。",
							31, 0, false);
				}
			}
			if (targetWidget == unlockOpponentsItem) {
				PurchaseDialog.selectedItem = 1;
				if (PurchaseDialog.opponentsPurchased) {
					showMessage("此功能已购买", -1, -1, false);
				} else {
					showMessage(
							"购买此功能后，即可解锁 所有游戏对手，玩家无需花 更多时间通关即可跟任意对手 对战",
							31, 0, false);
				}
			}
			if (targetWidget == unlockProItem) {
				PurchaseDialog.selectedItem = 2;
				if (PurchaseDialog.proPurchased) {
					showMessage("此功能已购买", -1, -1, false);
				} else {
					showMessage(
							"购买此功能后，即可解锁专业 模式，增加游戏难度， 挑战高超球技。",
							31, 0, false);
				}
			}
			if (targetWidget == buyAimLineItem) {
				PurchaseDialog.selectedItem = 3;
				if (PurchaseDialog.assistUnlocked) {
					showMessage("此功能已购买", -1, -1, false);
				} else {
					showMessage(
							"击球辅助线是非常有用的工具 它能帮助您准确判断击球后母 球及色球的走向， 并可根据您击球的力度自动判 断球的偏移量.此道具能大幅 提高游戏乐趣,帮助玩家更 轻松游戏.",
							31, 0, false);
				}
			}
		}
	}

	/**
	 * Loads the chosen slot, then enters play only if the game reports that it is running.
	 * Practice mode 2 under gameMode 4 stays in the menus.
	 */
	private static void endGameSession() {
		GameApp.loadSlot(selectedMode);
		if (gameMode == 4 && PoolGame2.mode == 2) {
			return;
		}
		if (PoolGame.isRunning())
			GameApp.setState(2);
		else
			return;
	}

	/*
	 * 更新帮助项的ScrollPage
	 */
	private static void updateScrollPage(HelpPage helppage) {
		// Scrolls only when the content is taller than the page. The speed is 128 × scrollSpeed in
		// 16.16 fixed point, and each step is frameSpeed × speed >> 16, with the magnitude shifted
		// so rounding goes toward zero. Keys 1 and 8 scroll one way and the other, and the scroll
		// bar follows -scrollY.
		if (helppage.content.contentRect.height > helppage.bounds.height) {
			int speed = ((Metrics.scrollSpeed ^ 0x800000) & 0x8000000) != 0 ? -(int) (-8388608L * Metrics.scrollSpeed >> 16)
					: (int) (8388608L * Metrics.scrollSpeed >> 16);
			int step = ((speed ^ Application.frameSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameSpeed * speed >> 16)
					: (int) ((long) Application.frameSpeed * speed >> 16);
			if (Metrics.isKeyHeld(1)) {
				helppage.content.scrollBy(step);
			} else if (Metrics.isKeyHeld(8)) {
				helppage.content.scrollBy(-step);
			}
			helppage.scrollBar.setValue(-helppage.content.scrollY);
		}
	}

	/**
	 * State 0 only runs the music prompt. Otherwise the blink timer advances, any key leaves
	 * screens with inputState bit 4, volume follows the keys, pages scroll, and credits scroll at
	 * 32 × scrollSpeed until scrollBy returns false, which leaves the page.
	 */
	public final void tick() {
		if (GameApp.state == 0) {
			showMusicPrompt();
		} else {
			blinkTimer += Application.frameDelta;
			if (blinkTimer > 1000) {
				blinkTimer -= 1000;
			}
			if ((super.inputState & 0x4) != 0
					&& currentScreen != versusScreen
					&& Metrics.isKeyHeld(1048575)) {
				exitScreen(true);
			}
			if (currentScreen == optionsMenu
					&& optionsMenu.getSelected() == volumeItem) {
				adjustVolume();
			}
			if (currentScreen instanceof HelpPage) {
				updateScrollPage((HelpPage) currentScreen);
			}
			if (currentScreen == versusScreen) {
				updateScrollPage(versusScreen.stage);
			}
			if (currentScreen == creditsPage) {
				LayoutContainer layoutcontainer = (LayoutContainer) currentScreen;
				int speed = ((Metrics.scrollSpeed ^ 0x200000) & 0x8000000) != 0 ? -(int) (-2097152L * Metrics.scrollSpeed >> 16)
						: (int) (2097152L * Metrics.scrollSpeed >> 16);
				int step = ((speed ^ Application.frameSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameSpeed * speed >> 16)
						: (int) ((long) Application.frameSpeed * speed >> 16);
				if (!layoutcontainer.scrollBy(-step)) {
					exitScreen(true);
				}
			}
			super.tick();
			return;
		}
		super.tick();
	}

	/**
	 * Key 2 lowers and key 4 raises the default volume by 20, clamped to 20–100: 30 goes down to
	 * 20, and 90 goes up to 100.
	 */
	public static void adjustVolume() {
		if (Metrics.isKeyHeld(2)) {
			int i;
			if ((i = MusicPlayer.defaultVolume) - 20 < 20)
				MusicPlayer.setVolume(0, 20);
			else if (i - 20 > 100)
				MusicPlayer.setVolume(0, 100);
			else
				MusicPlayer.setVolume(0, i - 20);
		}
		if (Metrics.isKeyHeld(4)) {
			int i;
			if ((i = MusicPlayer.defaultVolume) + 20 < 20)
				MusicPlayer.setVolume(0, 20);
			else if (i + 20 > 100)
				MusicPlayer.setVolume(0, 100);
			else
				MusicPlayer.setVolume(0, i + 20);
		}
	}

	/**
	 * Maps gameMode to its slot: 0 gives 1 or 2 depending on player count, 1 gives 0, 4 gives 3, 2
	 * gives 4. Any other mode, such as replay, leaves selectedMode unchanged.
	 */
	private static void updateLevelState() {
		int i;
		if (gameMode == 0) {
			i = PoolGame2.playerCount == 1 ? 1 : 2;
		} else if (gameMode == 1) {
			i = 0;
		} else if (gameMode == 4) {
			i = 3;
		} else {
			if (gameMode != 2)
				return;
			i = 4;
		}
		selectedMode = i;
	}

	public final void handleAction(int action) {
		// The base class handles the action first; these cases then add menu-specific effects.
		super.handleAction(action);
		switch (action) {
		case 5: {
			startScreen();
			updateLevelState();
			break;
		}
		case 23: {
			GameApp.setState(2);
			PoolGame.restartGame();
			PoolGame.menuOpen = false;
			updateLevelState();
			break;
		}
		case 22: {
			break;
		}
		case 24: {
			GameApp.setState(2);
			updateLevelState();
			break;
		}
		case 4: {
			Menu2 returnMenu = null;
			switch (selectedMode) {
			case 1: {
				updateLevelLabel();
				returnMenu = skillMenu;
				break;
			}
			case 2: {
				returnMenu = roundsMenu;
				break;
			}
			case 4: {
				returnMenu = startMenu;
				break;
			}
			}
			// On a confirmed overwrite, the old game is forfeited and its slot deleted. Practice
			// then restarts through startNewGame, which no longer finds the deleted slot; other
			// modes return to their setup menu.
			forfeitGame();
			GameApp.deleteSlot(selectedMode);
			if (selectedMode == 4) {
				startNewGame();
			} else {
				onToggle(returnMenu, true);
				popCurrentScreen();
			}
			updateLevelState();
			break;
		}
		case 3: {
			break;
		}
		case 31: {
			GameApp.setState(4);
			break;
		}
		case 26: {
			startScreen();
			break;
		}
		case 10: {
			exitScreen(true);
			break;
		}
		case 2: {
			Application.exitApp();
			break;
		}
		case 25: {
			launchOperatorUrl();
			break;
		}
		case 11: {
			startGame();
			break;
		}
		case 12: {
			GameApp.resetGame();
			break;
		}
		case 20: {
			GameApp.setState(2);
			break;
		}
		case 21: {
			// The confirm box is closed before saving, so saveReplay's result message is not
			// covered by it.
			exitScreen(true);
			saveReplay();
			break;
		}
		case 19: {
			GameApp.saveAll();
			GameApp.setScreen(mainMenu);
			break;
		}
		case 18: {
			// Actions 18 and 17 answer the music prompt with no and yes. Both then show the
			// operator message, or the main screen if none applies.
			musicOn = false;
			soundToggle.frame = musicOn ? 0 : 1;
			MusicPlayer.setEnabled(musicOn);
			if (!checkMoreGamesMessage()) {
				startScreen();
				break;
			}
			break;
		}
		case 17: {
			musicOn = true;
			Application.pauseLoop();
			soundToggle.frame = musicOn ? 0 : 1;
			MusicPlayer.setEnabled(musicOn);
			MusicPlayer.playTrack(0, 0, true);
			MusicPlayer.setVolume(0, MusicPlayer.defaultVolume);
			if (!checkMoreGamesMessage()) {
				startScreen();
			}
			break;
		}
		}
		return;
	}

	/**
	 * After the base class, each transition slides the menu items or the page in and schedules
	 * timer 1. Entering uses effects 18 and 24, states 2 and 3 use 34 and 40, and state 2 leaves
	 * the selected item still. State 1 and unknown states add no timer.
	 */
	public final void setState(int state) {
		super.setState(state);
		int timer;
		int delay;
		switch (state) {
		case 0:
			if (currentScreen instanceof Menu2) {
				Menu2 menu = (Menu2) currentScreen;
				menu.initialize();
				for (int index = 0; index < menu.items.size(); index++) {
					ClipView item = (ClipView) menu.items
							.elementAt(index);
					slideEffect(item, 18, 75, 250);
				}
				timer = 1;
				delay = 325;
				break;
			}
			if (!(currentScreen instanceof HelpPage)
					&& !(currentScreen instanceof LayoutContainer)) {
				if (currentScreen == versusScreen) {
					timer = 1;
					delay = 800;
					break;
				}
				timer = 1;
				delay = 0;
				break;
			}
			slideEffect(currentScreen, 24, 0, 500);
			timer = 1;
			delay = 500;
			break;
		case 1:
			return;
		case 2:
			if (currentScreen instanceof Menu2) {
				Menu2 menu = (Menu2) currentScreen;
				menu.initialize();
				if (menu.selected <= menu.items.size() - menu.selected) {
					menu.items.size();
				}
				for (int index = 0; index < menu.items.size(); index++) {
					ClipView item = (ClipView) menu.items
							.elementAt(index);
					if (menu.selected != index) {
						slideEffect(item, 34, 75, 250);
					}
				}
				timer = 1;
				delay = 325;
				break;
			}
			timer = 1;
			delay = 0;
			break;
		case 3:
			if (currentScreen instanceof Menu2) {
				Menu2 menu = (Menu2) currentScreen;
				menu.initialize();
				for (int index = 0; index < menu.items.size(); index++) {
					ClipView item = (ClipView) menu.items
							.elementAt(index);
					slideEffect(item, 34, 75, 250);
				}
				timer = 1;
				delay = 325;
				break;
			}
			if (!(currentScreen instanceof HelpPage)
					&& !(currentScreen instanceof LayoutContainer)) {
				timer = 1;
				delay = 0;
				break;
			}
			slideEffect(currentScreen, 40, 0, 500);
			timer = 1;
			delay = 500;
			break;
		default:
			return;
		}
		// The delay matches the slide length, for example 75 + 250 = 325 for menus.
		ScreenManager.addTimer(timer, delay);
	}

	/**
	 * While the title background shows, it blinks the prompt and waits for any key, then drops the
	 * image, resets and flushes input. Setting state 1 ensures tick stops calling it, and the
	 * music question maps yes and no to actions 17 and 18.
	 */
	private void showMusicPrompt() {
		if (super.backgroundImage != null) {
			blinkTimer += Application.frameDelta;
			if (blinkTimer > 1000) {
				blinkTimer -= 1000;
			}
			if (!Metrics.isKeyHeld(1048575)) {
				return;
			}
			super.backgroundImage = null;
			GameApp.resetGame();
			Metrics.flushInput();
		}
		GameApp.state = 1;
		showMessage("是否开启音乐?", 17, 18, true);
		slideEffect(titleButton, 20, 250, 500);
		return;
	}

	private static boolean isReady(){
		return true;
	}

	/**
	 * Pans each layer back and forth. t = scrollTimer / 32; (t & 0xffff) * 2 is folded above 65536
	 * into a 0–1–0 ramp in 16.16. For a 400-pixel layer on a 240-pixel screen at 32768, x = -80.
	 * Anchor 20 is TOP|LEFT.
	 */
	private void drawBackground(Graphics graphics) {
		if (backgroundLayers[0] != null) {
			if (isReady() == true) {
				scrollTimer += Application.frameSpeed;
			}
			int i;
			if ((i = scrollTimer
					/ 32 < 0 ? -(scrollTimer / 32) & 0xffff
							: (scrollTimer / 32 & 0xffff) * 2) > 65536) {
				i = 65536 - (i - 65536);
			}
			for (int layer = backgroundLayers.length - 1; layer >= 0; layer--) {
				int offset;
				int x = -((offset = i * (backgroundLayers[layer]
						.getWidth() - Metrics.screenWidth)) < 0 ? -(-offset >> 16)
								: offset >> 16);
				graphics.drawImage(backgroundLayers[layer], x, backgroundLayerY[layer],
						20);
			}
		} else if (super.backgroundImage != null) {
			graphics.drawImage(super.backgroundImage, 0, 0, 20);
		} else {
			drawGradient(graphics);
		}
	}

	public final void paint(Graphics graphics) {
		if (GameApp.state == 1 && barImage != null) {
			drawBackground(graphics);
			// The chalk cursor and volume bar are painted before the layout, so the menu items
			// draw over them.
			if ((currentScreen == null || !(currentScreen instanceof Menu2))
					&& currentScreen != aboutPage
					&& currentScreen != controlsPage
					&& currentScreen != howToPlayPage
					&& currentScreen != rulesPage
					&& currentScreen != creditsPage) {
				/*nothing to do*/
			} else {
				if (currentScreen instanceof Menu2) {
					drawSelectedItem(graphics, (Menu2) currentScreen);
				}
				if (currentScreen == optionsMenu) {
					drawVolumeBar(graphics, volumeItem);
				}
			}
			this.menuLayout.paint(graphics);
			drawMenuButtons(graphics);
		} else if (GameApp.state == 0) {
			super.paint(graphics);
			if (splashImages[0] != null) {
				for (int i = 0; i < 3; i++) {
					splashImages[2 - i].paint(graphics);
				}
				splashImages[3].paint(graphics);
			}
			// The prompt shows during the second half of each blink cycle, centered and raised by
			// pressKeyOffset.
			if (blinkTimer > 500) {
				short textHeight = textFont.getHeight();
				short textWidth = textFont.stringWidth("请按任意键");
				textFont.drawString(graphics, "请按任意键", (Metrics.screenWidth - textWidth) / 2, Metrics.screenHeight
						- textHeight - pressKeyOffset, Metrics.viewport);
			}
		} else if (GameApp.state == 2) {
			currentScreen.paint(graphics);
		} else if (GameApp.state == 4) {
			PurchaseDialog.paint(graphics);
		}
	}

	/**
	 * Resets the clip if an animated image changed it. It then draws a 4-pixel track under the
	 * item, inset 16 scaled pixels, with a fill 1 pixel inside whose length follows the volume
	 * clamped to 0–100. On a 200-pixel item the inner width is 166, so volume 50 fills 83 pixels.
	 */
	public static void drawVolumeBar(Graphics graphics, ClipView item) {
		Rect rect = item.bounds;
		if (AnimatedImage.clipChanged) {
			graphics.setClip(0, 0, 2 * Metrics.screenWidth,
					2 * Metrics.screenHeight);
			AnimatedImage.clipChanged = false;
		}
		int i = Metrics.scaleX(16);
		graphics.setColor(4144959);
		graphics.fillRect(rect.x + i, rect.y + rect.height, rect.width - i * 2,
				4);
		graphics.setColor(musicOn ? 11513775 : 7303023);
		int volume;
		if ((volume = MusicPlayer.defaultVolume) < 0)
			volume = 0;
		else if (volume > 100)
			volume = 100;
		graphics.fillRect(rect.x + i + 1, rect.y + rect.height + 1, (rect.width
				- i * 2 - 2)
				* volume / 100, 2);
	}
	
	/**
	 * Each row y blends the two colors by y/screenHeight in 16.16, so the middle row gets 32768.
	 */
	private static void drawGradient(Graphics graphics) {
		if (AnimatedImage.clipChanged) {
			graphics.setClip(0, 0, 2 * Metrics.screenWidth,
					2 * Metrics.screenHeight);
			AnimatedImage.clipChanged = false;
		}
		for (int y = 0; y < Metrics.screenHeight; y++) {
			int ratio;
			graphics.setColor(Palette.blend(
					ratio = (int) (((long) (y < 0
							? -(-y << 16) : y << 16) << 16)
							/ (Metrics.screenHeight < 0 ? -(
									-Metrics.screenHeight << 16)
							: (Metrics.screenHeight << 16))),
					666411, 438924));
			graphics.fillRect(0, 0 + y, Metrics.screenWidth, 1);
		}
	}
	
	/***
	** 高亮一个菜单项
	*/
	public final void drawSelectedItem(Graphics graphics, Menu2 menu) {
		// Expects menu.selected to be a valid index, which enterScreen sets up through selectNext.
		Widget widget = (Widget) menu.items
				.elementAt(menu.selected);
		drawChalkCursor(graphics, widget);
	}

	private static void drawChalkCursor(Graphics graphics,
			Widget widget) {
		// The chalk advances one frame every 21845 frameSpeed units, about a third of 65536. It is
		// drawn left of the item, 5 scaled pixels away and vertically centered on it.
		chalkTimer += Application.frameSpeed;
		if (chalkTimer > 21845) {
			chalkTimer -= 21845;
			chalkFrame = (chalkFrame + 1) % chalkAnim.frameCount;
		}
		int x = widget.bounds.x - chalkAnim.frameWidth(0) - Metrics.scaleX(5);
		int y = (widget.bounds.y - (chalkAnim.frameHeight(0) - widget.bounds.height) / 2);
		chalkAnim.draw(graphics, chalkFrame, x, y);
	}

	/**
	 * The stick frame is 0 on the volume row, 3 on pages taller than their view, 2 otherwise, and
	 * -1 for none. Slot 0 takes OK, 是 or 选择, and slot 1 takes 返回, 否 or 取消.
	 */
	private void drawMenuButtons(Graphics graphics) {
		int stickFrame = -1;
		short panelY = bottomPanel.bounds.y;
		if (currentScreen != null
				&& currentScreen instanceof Menu2) {
			Menu2 menu = (Menu2) currentScreen;
			if (menu == optionsMenu) {
				stickFrame = menu.getSelected() == volumeItem ? 0 : 2;
			} else {
				stickFrame = 2;
			}
		}
		if (currentScreen != null
				&& (currentScreen instanceof HelpPage || currentScreen == versusScreen)) {
			HelpPage helppage = (currentScreen == versusScreen ? versusScreen.stage
					: (HelpPage) currentScreen);
			stickFrame = helppage.content.contentRect.height > helppage.bounds.height ? 3 : 2;
		}
		if (currentScreen == messageBox) {
			if (cancelAction != -1) {
				drawLabel(graphics, 0, "是", panelY, super.bottomMargin, 0, 0);
				drawLabel(graphics, 1, "否", panelY, super.bottomMargin, 0, 1);
			} else {
				drawLabel(graphics, 0, "确定", panelY, super.bottomMargin, 0, 0);
			}
		} else if (currentScreen == versusScreen) {
			if (super.inputState == 4) {
				drawLabel(graphics, 0, "确定", panelY,
						super.bottomMargin, 0, 0);
				drawLabel(graphics, 1, "返回", panelY,
						super.bottomMargin, 0, 2);
			} else {
				if ((super.inputState & 0x2) != 0)
					drawLabel(graphics, 0, "确定", panelY,
							super.bottomMargin, 0, 0);
				if ((super.inputState & 0x1) != 0)
					drawLabel(graphics, 1, "返回", panelY,
							super.bottomMargin, 0, 2);
				if (stickFrame == -1)
					stickFrame = 2;
			}
		} else if (currentScreen == savedReplayMenu) {
			if (saveReplayMode) {
				drawLabel(graphics, 0, "确定", panelY, super.bottomMargin, 0, 0);
				drawLabel(graphics, 1, "取消", panelY, super.bottomMargin, 0, 2);
			} else {
				drawLabel(graphics, 0, "确定", panelY, super.bottomMargin, 0, 0);
				drawLabel(graphics, 1, "返回", panelY, super.bottomMargin, 0, 2);
			}
		} else {
			if ((super.inputState & 0x1) != 0)
				drawLabel(graphics, 1, "返回", panelY, super.bottomMargin, 0, 2);
			if ((super.inputState & 0x2) != 0 && (stickFrame == -1 || stickFrame == 2)) {
				drawLabel(graphics, 0, gameCompleted ? "确定" : "选择", panelY,
						super.bottomMargin, 0, 0);
			}
		}
		if (stickFrame != -1 && stickImage != null) {
			// Centers the stick below the panel but keeps it on screen. With a height of 320,
			// panel at 290 and a 20-pixel frame, y is 295.
			int centeredY = panelY
					+ (Metrics.screenHeight - panelY - stickImage.frameHeight(stickFrame)) / 2;
			int stickY = centeredY < Metrics.screenHeight - stickImage.frameHeight(stickFrame)
					? centeredY
					: Metrics.screenHeight - stickImage.frameHeight(stickFrame);
			stickImage.draw(graphics, stickFrame, (Metrics.screenWidth - stickImage.frameWidth(stickFrame))
					/ 2, stickY);
		}
	}
	
	/**
	 * Writes the three unlock ints, the lock flag and the volume; loadSettings must read them in
	 * this same order. Write errors are printed and may leave a partial record.
	 */
	public static void saveSettings(DataOutputStream dataoutputstream) {
		try {
			for (int i = 0; i < unlocks.length; i++) {
				dataoutputstream.writeInt(unlocks[i]);
			}
			dataoutputstream.writeBoolean(levelsLocked);
			dataoutputstream.writeInt(MusicPlayer.defaultVolume);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads back what saveSettings wrote. soundToggle is null until initLabels has run, so it is
	 * refreshed only when present; the volume is then applied to the player.
	 */
	public static void loadSettings(DataInputStream datainputstream)
			throws IOException {
		try {
			for (int i = 0; i < unlocks.length; i++) {
				unlocks[i] = datainputstream.readInt();
			}
			levelsLocked = datainputstream.readBoolean();
			int volume = datainputstream.readInt();
			if (soundToggle != null)
				soundToggle.frame = musicOn ? 0 : 1;
			MusicPlayer.setVolume(0, volume);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
