/*
 * Runs the opponent-selection screen. Its five-row grid holds a title, the player's name, player
 * portrait / VS / opponent portrait, the chosen opponent's name and a dialogue panel. Static
 * tables map character ids 0..26 to names, dialogue and four stats. lastIndex and selectedIndex
 * are positions in opponentIds, not ids. update moves selectedIndex within the unlocked range and
 * rebuilds the labels. Confirming copies both ids into PoolGame2, redraws the portrait canvas and
 * starts the game. onShow loads images and starts the slide-in effects; onHide unloads the images.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VersusScreen extends ContainerLayout {
	public HelpPage stage;
	public LayoutContainer board;

	public ImageButton playerPortrait;

	public ImageButton opponentPortrait;

	public Label versusLabel;

	public Label opponentLabel;

	public Label vsLabel;

	public Label selectionLabel;

	public static AnimatedImage portraitSheet;

	public static ImageBank portraitFile;

	/**
	 * Four-slot image built from portraitSheet frames; redrawPortraits refreshes it.
	 */
	public static AnimatedImage portraitCanvas;

	/**
	 * Set only after onShow has finished, so paint draws nothing before setup or after onHide.
	 */
	private static boolean ready = false;

	public static int lastIndex = 0;

	public static int selectedIndex = 0;

	private boolean showLeftArrow = true;
	private boolean showRightArrow = true;

	/**
	 * Maps a list position to a character id; the last position, 6, is id 0, which the constructor
	 * assigns to lastIndex.
	 */
	public static final int[] opponentIds = new int[] { 3, 4, 5, 6, 7, 8, 0 };

	/**
	 * One row per character id 0..26, four columns each; getStat scales these values.
	 */
	public static final int[][] statTable = new int[][] { { 95, 95, 100, 95 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			{ 15, 20, 20, 50 }, { 25, 30, 30, 40 }, { 50, 50, 50, 80 }, { 60, 60, 40, 70 }, { 70, 70, 50, 80 },
			{ 80, 85, 85, 85 }, { 95, 95, 100, 95 }, { 50, 50, 50, 50 }, { 50, 50, 50, 50 }, { 60, 60, 60, 60 },
			{ 70, 70, 70, 70 }, { 70, 70, 70, 70 }, { 70, 70, 70, 70 }, { 80, 80, 80, 80 }, { 90, 90, 90, 90 },
			{ 90, 90, 90, 90 }, { 90, 90, 90, 90 }, { 90, 90, 90, 90 }, { 90, 90, 90, 90 }, { 95, 90, 90, 90 },
			{ 95, 90, 90, 90 }, { 95, 90, 90, 90 }, { 95, 90, 90, 90 }, { 95, 90, 90, 90 } };

	/**
	 * Scale factors in 16.16 fixed point: 0.5, 0.75 and 1.0.
	 */
	private static final int[] statScale = new int[] { 32768, 49152, 65536 };

	public static final String getPlayerName( int id ) {
		switch ( id ) {
		case 0:
			return "玩家";
		case 1:
			return "REFEREE";
		case 2:
			return "COMMENTATOR";
		case 3:
			return "小美";
		case 4:
			return "爱莎";
		case 5:
			return "梅利莎";
		case 6:
			return "凯西";
		case 7:
			return "狄安娜";
		case 8:
			return "安琪拉";
		case 9:
			return "玩家";
		case 10:
			return "1_SCN1";
		case 11:
			return "1_SCN2";
		case 12:
			return "1_SCN3";
		case 13:
			return "2_SCN1";
		case 14:
			return "2_SCN2";
		case 15:
			return "2_SCN3";
		case 16:
			return "3_SCN1";
		case 17:
			return "3_SCN2";
		case 18:
			return "3_SCN3";
		case 19:
			return "4_SCN1";
		case 20:
			return "4_SCN2";
		case 21:
			return "4_SCN3";
		case 22:
			return "5_SCN1";
		case 23:
			return "5_SCN2";
		case 24:
			return "5_SCN3";
		case 25:
			return "5_SCN4";
		case 26:
			return "5_SCN5";
		default:
			return "";
		}
	}

	public static final String getShortName( int id ) {
		switch ( id ) {
		case 0:
			return "玩家";
		case 1:
			return "REF";
		case 2:
			return "COMMENTATOR";
		case 3:
			return "小美";
		case 4:
			return "爱莎";
		case 5:
			return "梅利莎";
		case 6:
			return "凯西";
		case 7:
			return "狄安娜";
		case 8:
			return "安琪拉";
		case 9:
			return "玩家";
		case 10:
			return "1_SCN1";
		case 11:
			return "1_SCN2";
		case 12:
			return "1_SCN3";
		case 13:
			return "2_SCN1";
		case 14:
			return "2_SCN2";
		case 15:
			return "2_SCN3";
		case 16:
			return "3_SCN1";
		case 17:
			return "3_SCN2";
		case 18:
			return "3_SCN3";
		case 19:
			return "4_SCN1";
		case 20:
			return "4_SCN2";
		case 21:
			return "4_SCN3";
		case 22:
			return "5_SCN1";
		case 23:
			return "5_SCN2";
		case 24:
			return "5_SCN3";
		case 25:
			return "5_SCN4";
		case 26:
			return "5_SCN5";
		default:
			return "";
		}
	}

	private static String getDialogue( int id ) {
		switch ( id ) {
		case 0:
			return "最强的对手\n其实是自己!";
		case 1:
		case 2:
			return "";
		case 3:
			return "我..我刚学会打\n台球,要让着我哦.";
		case 4:
			return "我不是女仆,\n我只是真的喜欢\ncosplay而已.";
		case 5:
			return "哼，就凭你也想\n挑战我们吗.";
		case 6:
			return "想见我姐姐?\n赢了我再说.";
		case 7:
			return "如果你赢了,\n安琪拉会教训你的.";
		case 8:
			return "你看我的身材也\n知道不好对付,\n小心点哦.";
		case 9:
			return "";
		default:
			return "";
		}
	}
	
	/**
	 * Ids above 9 fall back to portrait frame 0.
	 */
	private static int clampIndex( int id ) {
		if ( id > 9 )
			return 0;
		else
			return id;
	}

	private static int identity( int value ) {
		return value;
	}

	/**
	 * Converts the table value to 16.16, multiplies it by the chosen scale and shifts back,
	 * truncating toward zero. For example, row 3, column 1 (value 20) at scaleIndex 0 gives 10.
	 */
	public static int getStat( int row, int column, int scaleIndex ) {
		int scaled = statTable[row][column] << 16;
		if ( column < 5 ) {
			int product;
			if ( ( product = ( statScale[scaleIndex] ^ scaled ) & 0x8000000 ) != 0 ) {
				product = -(int) ( (long) -statScale[scaleIndex] * (long) scaled >> 16 );
			} else {
				product = (int) ( (long) statScale[scaleIndex] * (long) scaled >> 16 );
			}
			if ( product < 0 ) {
				return -( -product >> 16 );
			} else {
				return product >> 16;
			}
		} else {
			return statTable[row][column];
		}
	}

	public static int getBaseStat( int row, int column ) {
		row = identity( row );
		return statTable[row][column];
	}

	/**
	 * Returns the list position of an id, or 0 when the id is not in the list.
	 */
	public static int indexOfOpponent( int id ) {
		for ( int i = 0; i < opponentIds.length; ++i ) {
			if ( id == opponentIds[i] ) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Trims the name, then returns the first id 0..26 whose short name is a case-insensitive
	 * prefix of it. For example, "referee" matches id 1 through "REF". A name that starts with
	 * "玩家" returns 0 before id 9 is reached. No match also gives 0.
	 */
	public static int indexOfName( String name ) {
		name = name.trim();
		for ( int i = 0; i <= 26; ++i ) {
			if ( name.regionMatches( true, 0, getShortName( i ), 0, getShortName( i ).length() ) ) {
				return i;
			}
		}
		return 0;
	}

	public VersusScreen() {
		super( 5 );
		portraitFile = new ImageBank( "/portraits.is", false, false );
		portraitSheet = portraitFile.getSequence( "portrait" );
		// If the sequence is missing, both portraits stay null and every slot of the canvas stays
		// unfilled.
		if ( portraitSheet != null ) {
			int frame = 0;
			portraitCanvas = AnimatedImage.create( portraitSheet.frameWidth( 0 ) * 4, portraitSheet.frameHeight( 0 ),
					4 );
			portraitCanvas.drawFrame( portraitSheet, frame, 0 );
			portraitCanvas.drawFrame( portraitSheet, 0, 1 );
			portraitCanvas.drawFrame( portraitSheet, 0, 2 );
			portraitCanvas.drawFrame( portraitSheet, 0, 3 );
			playerPortrait = new TileIcon( portraitSheet, 0 );
			opponentPortrait = new TileIcon( portraitSheet, 0 );
		}
		Font2 font = ScreenManager.messageFont;
		this.versusLabel = new Label( ScreenManager.messageFont, "对阵" );
		// Fixes the left-hand side to the last list position (id 0) before its label is built.
		lastIndex = opponentIds.length - 1;
		this.opponentLabel = new Label( font, getPlayerName( getOpponentIndex() ) );
		this.vsLabel = new Label( ScreenManager.defaultFont, "VS" );
		this.selectionLabel = new Label( font, getPlayerName( selectOpponent() ) );
		stage = new HelpPage();
		board = stage.content;
		board.align = 1;
		// Row 2 gets three cells for portrait, VS and portrait; the other rows hold one widget
		// each.
		initRow( 0, 1, -1, 0 );
		initRow( 1, 1, 1, 0 );
		initRow( 2, 3, -1, 0 );
		initRow( 3, 1, 1, 0 );
		initRow( 4, 1, 4, 0 );
		this.setCell( 0, 0, versusLabel, 1, 1 );
		this.setCell( 1, 0, opponentLabel, 1, 3 );
		this.setCell( 2, 0, playerPortrait, 1, 3 );
		this.setCell( 2, 1, vsLabel, 1, 3 );
		this.setCell( 2, 2, opponentPortrait, 1, 3 );
		this.setCell( 3, 0, selectionLabel, 1, 3 );
		this.setCell( 4, 0, stage, 1, 1 );
	}

	/**
	 * Single-player mode also loads the seven icons /im/p0.png to /im/p6.png. Failures are only
	 * printed, leaving the screen up with whatever did load.
	 */
	private static void loadImages() {
		try {
			if ( PoolGame2.playerCount == 1 ) {
				for ( int i = 0; i < 7; ++i ) {
					TileIcon.icons[i] = Image.createImage( new StringBuffer().append( "/im/p" ).append( i ).append( ".png" ).toString() );
				}
			}
			portraitFile.reloadAll();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	private static void unloadImages() {
		try {
			if ( PoolGame2.playerCount == 1 ) {
				for ( int i = 0; i < 7; ++i ) {
					TileIcon.icons[i] = null;
				}
			}
			portraitFile.unloadAll();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public final void onShow() {
		showPlayer( opponentIds.length - 1 );
		// In every mode except 1, the selection starts at the highest unlocked position, capped at
		// the last list entry.
		if ( MainMenuCanvas.gameMode != 1 ) {
			selectedIndex = MainMenuCanvas.unlocks[0] < opponentIds.length - 1 ? MainMenuCanvas.unlocks[0]
					: opponentIds.length - 1;
			showOpponent( selectedIndex );
		}
		if ( MainMenuCanvas.selectedMode == -1 && MainMenuCanvas.gameMode == 0 ) {
			MainMenuCanvas.selectedMode = 1;
		}

		MusicPlayer.playTrack( 0, 1, true );
		// Images are loaded before super.onShow so the widgets have their images for the first
		// layout and paint.
		loadImages();
		super.onShow();
		// The staggered delays bring the widgets in from top to bottom.
		ScreenManager.slideEffect( versusLabel, 20, 200, 300 );
		ScreenManager.slideEffect( opponentLabel, 17, 600, 350 );
		if ( playerPortrait != null )
			ScreenManager.slideEffect( playerPortrait, 17, 600, 350 );
		ScreenManager.slideEffect( selectionLabel, 18, 800, 350 );
		if ( opponentPortrait != null )
			ScreenManager.slideEffect( opponentPortrait, 18, 800, 350 );
		ScreenManager.slideEffect( stage, 18, 900, 350 );
		ready = true;
	}

	public final void onHide() {
		ready = false;
		super.onHide();
		unloadImages();
	}

	private static int getOpponentIndex() {
		return opponentIds[lastIndex];
	}
	public static int selectOpponent() {
		TileIcon.iconIndex = selectedIndex;
		return opponentIds[selectedIndex];
	}

	/**
	 * Relabels both sides and puts fresh portrait frames back into row 2 so the grid picks up the
	 * changed widgets.
	 */
	public final void initialize() {
		super.initialize();
		this.versusLabel.setText( "选择对手" );
		this.opponentLabel.setText( getPlayerName( getOpponentIndex() ) );
		playerPortrait.frame = clampIndex( getOpponentIndex() );
		opponentPortrait.frame = clampIndex( selectOpponent() );
		this.selectionLabel.setText( getPlayerName( selectOpponent() ) );
		this.setCell( 2, 0, playerPortrait, 1, 3 );
		this.setCell( 2, 1, vsLabel, 1, 3 );
		this.setCell( 2, 2, opponentPortrait, 1, 3 );
	}

	private int blinkPhase = 0;
	private int blinkTimer = 200;

	/**
	 * blinkTimer counts down by frame time and toggles blinkPhase every 200 ms; that phase is the
	 * triangle frame drawn.
	 */
	public final void paint( Graphics graphics ) {
		if ( !ready )
			return;
		blinkTimer -= Application.frameDelta;
		if ( blinkTimer < 0 ) {
			blinkTimer += 200;
			blinkPhase = 1 - blinkPhase;
		}
		super.paint( graphics );
		if ( MainMenuCanvas.gameMode == 0 || MainMenuCanvas.gameMode == 2 ) {
			Widget label = selectionLabel;
			short top = label.bounds.y;
			// The arrows sit 2 px outside selectionLabel on each side, shifted 50 px left and
			// centered vertically on it.
			if ( showLeftArrow )
				MainMenuCanvas.leftTriangle.draw( graphics, blinkPhase, ( ( ( label.bounds.x - MainMenuCanvas.leftTriangle.frameWidth( 0 ) ) - 2 ) - 50 ), top + label.bounds.height / 2 - MainMenuCanvas.leftTriangle.frameHeight( 0 ) / 2 );
			if ( showRightArrow )
				MainMenuCanvas.rightTriangle.draw( graphics, blinkPhase, ( label.bounds.x + label.bounds.width ) + 2 - 50, top + label.bounds.height / 2 - MainMenuCanvas.rightTriangle.frameHeight( 0 ) / 2 );
		}
	}

	/**
	 * Reloads the sheet only long enough to copy the two chosen portraits into slots 0 and 1 and
	 * fixed frames 1 and 2 into slots 2 and 3. It then unloads the sheet again.
	 */
	public static void redrawPortraits() {
		if ( portraitCanvas != null && portraitSheet != null ) {
			portraitSheet.reload();
			int firstFrame = clampIndex( PoolGame2.shotCount );
			int secondFrame = clampIndex( PoolGame2.level );
			portraitCanvas.drawFrame( portraitSheet, firstFrame, 0 );
			portraitCanvas.drawFrame( portraitSheet, secondFrame, 1 );
			portraitCanvas.drawFrame( portraitSheet, 1, 2 );
			portraitCanvas.drawFrame( portraitSheet, 2, 3 );
			portraitSheet.unload();
		}
	}

	private static void confirmSelection() {
		// Both ids must be stored before redrawPortraits, which reads them back from PoolGame2.
		PoolGame2.shotCount = opponentIds[lastIndex];
		PoolGame2.setLevel( opponentIds[selectedIndex] );
		redrawPortraits();
		MainMenuCanvas.startGame();
	}

	private void showOpponent( int index ) {
		int id = opponentIds[index];
		this.selectionLabel.setText( getPlayerName( id ) );
		showDescription( id );
		this.initialize();
		showLeftArrow = selectedIndex > 0;
		// The right arrow hides at the unlock limit or at the last list position, matching the
		// bounds update enforces.
		showRightArrow = selectedIndex != MainMenuCanvas.unlocks[0] && selectedIndex != opponentIds.length - 1;
	}

	private void showPlayer( int index ) {
		int id = opponentIds[index];
		opponentLabel.setText( getPlayerName( id ) );
		showLeftArrow = index > 0;
		showRightArrow = index < opponentIds.length - 1;
		initialize();
	}

	private void showDescription( int id ) {
		Font2 font = ScreenManager.textFont;
		this.board.clear();
		this.board.appendText( font, getDialogue( id ) );
		this.stage.initialize();
		this.initialize();
	}

	/**
	 * Acts only while ScreenManager.state is 1.
	 */
	public final void update() {
		if ( ScreenManager.state != 1 )
			return;
		if ( MainMenuCanvas.gameMode == 0 || MainMenuCanvas.gameMode == 2 ) {
			if ( Metrics.isKeyHeld( 2 ) ) {
				// Decrements but never goes below 0.
				selectedIndex = selectedIndex + -1 > 0 ? selectedIndex + -1 : 0;
				showOpponent( selectedIndex );
			}
			if ( Metrics.isKeyHeld( 4 ) ) {
				// Caps first at unlocks[0], then at the last list position. For example, with
				// unlocks[0] = 3 and the selection at 3, the selection stays at 3.
				selectedIndex = selectedIndex + 1 < MainMenuCanvas.unlocks[0] ? selectedIndex + 1
						: MainMenuCanvas.unlocks[0];
				selectedIndex = selectedIndex < opponentIds.length - 1 ? selectedIndex : opponentIds.length - 1;
				showOpponent( selectedIndex );
			}
		}
		// The confirm key starts the game with the current pair, and the other key leaves the
		// screen.
		if ( Metrics.isKeyHeld( 32784 ) )
			confirmSelection();
		if ( Metrics.isKeyHeld( 65536 ) )
			MainMenuCanvas.instance.exitScreen( true );
	}
}
