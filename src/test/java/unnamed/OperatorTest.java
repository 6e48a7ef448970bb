package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The operator's message, set in the JAD (Operator-Mode 3, an Operator-Message and no logo), at start. */
public class OperatorTest {
	/** After the music prompt the message shows, wrapped to the screen; OK goes on to the main menu. */
	@Test
	public void operatorMessageShowsBeforeTheMainMenu() {
		Phone.toMusicPrompt();
		// Keep the prompt's box so the wait below can tell the new message box from it.
		final LayoutContainer prompt = ScreenManager.messageBox;
		// as setupGetMoreGames and loadOperatorProperties leave them for such a JAD
		MainMenuCanvas.gmgMode = 3;
		MainMenuCanvas.gmgLogo = null;
		MainMenuCanvas.gmgMessage = "MORE GAMES AT WAP.EXAMPLE.COM/GAMES";
		// Music off, as in toMainMenu.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the operator's message", 10000, new Phone.Condition() {
			public boolean holds() {
				return ScreenManager.messageBox != prompt && ScreenManager.currentScreen == ScreenManager.messageBox;
			}
		});
		String text = FrontEnd.message();
		// The message is wrapped to the screen, so its parts are looked for separately.
		assertTrue(text, text.indexOf("MORE GAMES") != -1 && text.indexOf("EXAMPLE") != -1);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(MainMenuCanvas.mainMenu);
	}
}
