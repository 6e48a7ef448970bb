package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	/** The phone starts the MIDlet; the title, any key and the music prompt lead to the main menu. */
	@Test
	public void startReachesTheMainMenu() {
		Phone.toMainMenu();
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < MainMenuCanvas.mainMenu.items.size(); i++) {
			ClipView row = (ClipView) MainMenuCanvas.mainMenu.items.elementAt(i);
			// Hidden rows are skipped; each shown label is followed by a space, including the
			// last.
			if (!row.hidden)
				rows.append(((Label) row.child).text).append(' ');
		}
		assertEquals("开始 荣誉 录像系统 商城 选项 帮助 关于 退出 ", rows.toString());
	}
}
