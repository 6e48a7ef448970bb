package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu jobs that need no match: help pages, About, and the shop without payment. */
public class MenuTest {
	/**
	 * One phone per JVM, so the MIDlet is started once for the whole class.
	 */
	@BeforeClass
	public static void start() {
		Phone.toMainMenu();
	}

	/** Each test starts and ends on the main menu. */
	@Before
	public void onMainMenu() {
		FrontEnd.ready(MainMenuCanvas.mainMenu);
	}

	/** 帮助 shows the three help pages and 录像系统 the replay help; up and down scroll a page taller than its frame. */
	@Test
	public void helpPagesShowAndScroll() {
		String[] rows = { "控制说明", "如何游戏", "游戏规则" };
		String[] titles = { "控制", "如何游戏", "游戏规则" };
		FrontEnd.open(MainMenuCanvas.mainMenu, "帮助");
		for (int i = 0; i < 3; i++) {
			FrontEnd.open(MainMenuCanvas.helpMenu, rows[i]);
			HelpPage page = page();
			assertTrue(rows[i], FrontEnd.text(page.content).indexOf(titles[i]) != -1);
			if (i == 0) {
				// the controls page is taller than its frame: down scrolls it, up scrolls back to the top
				scroll(Phone.DOWN, 3);
				// Scrolling down makes scrollY negative, and the scroll bar shows its magnitude:
				// scrollY -40 gives value 40.
				assertTrue(page.content.scrollY < 0);
				assertEquals(-page.content.scrollY, page.scrollBar.value);
				// 40 is only a cap; scroll stops as soon as a press no longer moves the page.
				scroll(Phone.UP, 40);
				assertEquals(0, page.content.scrollY);
			} else if (i == 2) {
				// the rules fit in the frame: nothing scrolls
				scroll(Phone.DOWN, 3);
				assertEquals(0, page.content.scrollY);
			}
			Phone.press(Phone.RIGHT_SOFT);
		}
		FrontEnd.ready(MainMenuCanvas.helpMenu);
		Phone.press(Phone.RIGHT_SOFT);
		FrontEnd.open(MainMenuCanvas.mainMenu, "录像系统");
		HelpPage page = page();
		assertTrue(FrontEnd.text(page.content).indexOf("===单杆最高分录像===") != -1);
		// scrolling stops with the last line at the bottom of the frame
		scroll(Phone.DOWN, 200);
		// The lowest scrollY is frame height minus content height; a 200-high frame with 500 of
		// content stops at -300.
		assertEquals(page.bounds.height - page.content.contentRect.height, page.content.scrollY);
		Phone.press(Phone.RIGHT_SOFT);
	}

	/** 关于 shows the game's name and the MIDlet's version from the JAD. */
	@Test
	public void aboutShowsTheVersion() {
		FrontEnd.open(MainMenuCanvas.mainMenu, "关于");
		String text = FrontEnd.text(page().content);
		assertTrue(text, text.indexOf("极品斯诺克-夜店大师") != -1 && text.indexOf("V1.0.0") != -1);
		Phone.press(Phone.RIGHT_SOFT);
	}

	/**
	 * Each 商城 row describes its item; 是 opens the purchase screen, whose buy step asks the billing service: unpaid,
	 * it says the purchase failed and nothing unlocks; the gated 荣誉, 专业 and opponents stay locked.
	 */
	@Test
	public void shopRefusesWithoutPayment() throws Exception {
		String[] rows = { "购买录像及回放功能", "解锁所有对手", "解锁专业模式", "购买击球辅助线功能" };
		String[] descriptions = { "查看玩家储存的游戏录像", "解锁 所有游戏对手", "解锁专业 模式", "击球辅助线是非常有用的工具" };
		FrontEnd.open(MainMenuCanvas.mainMenu, "商城");
		for (int i = 0; i < 4; i++) {
			FrontEnd.open(MainMenuCanvas.shopMenu, rows[i]);
			assertTrue(rows[i], FrontEnd.message().indexOf(descriptions[i]) != -1);
			Phone.press(i == 0 || i == 2 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT); // 是 for two rows, 否 for the others
			if (i == 0 || i == 2) {
				waitForPurchaseScreen();
				assertEquals(i, PurchaseDialog.selectedItem);
				// row 0 goes back (返回) from the confirm step; row 2 takes the buy step
				Phone.press(i == 0 ? Phone.RIGHT_SOFT : Phone.FIRE);
				if (i == 2) {
					assertEquals("not bought", 2, PurchaseDialog.state);
					Phone.press(Phone.FIRE);
				}
			}
		}
		FrontEnd.ready(MainMenuCanvas.shopMenu);
		assertFalse(PurchaseDialog.recordUnlocked || PurchaseDialog.opponentsPurchased || PurchaseDialog.proPurchased
				|| PurchaseDialog.assistUnlocked);
		// With true the store is created if absent, so it opens even when nothing was ever bought.
		RecordStore store = RecordStore.openRecordStore("purchase", true);
		assertEquals("stored purchases", 0, store.getNumRecords());
		store.closeRecordStore();
		PurchaseDialog.loadState();
		assertFalse(PurchaseDialog.recordUnlocked || PurchaseDialog.proPurchased);
		// The unpaid attempts leave unlocks[0] at 3, the count a won match raises to 4.
		assertEquals(3, MainMenuCanvas.unlocks[0]);
		assertEquals(1, MainMenuCanvas.unlocks[1]);
		Phone.press(Phone.RIGHT_SOFT);

		FrontEnd.open(MainMenuCanvas.mainMenu, "荣誉");
		assertEquals("您还没有购买此功能", FrontEnd.message());
		Phone.press(Phone.FIRE);
		FrontEnd.open(MainMenuCanvas.mainMenu, "开始");
		FrontEnd.open(MainMenuCanvas.startMenu, "快速开始");
		FrontEnd.ready(MainMenuCanvas.skillMenu);
		assertTrue("专业 hidden", MainMenuCanvas.skillItems[2].hidden);
		Phone.press(Phone.RIGHT_SOFT);
		FrontEnd.ready(MainMenuCanvas.startMenu);
		Phone.press(Phone.RIGHT_SOFT);
	}

	/**
	 * Waits up to 10 s for a help page to be current with ScreenManager in state 1, and returns
	 * it.
	 */
	private static HelpPage page() {
		Phone.waitFor("a page", 10000, new Phone.Condition() {
			public boolean holds() {
				return ScreenManager.currentScreen instanceof HelpPage && ScreenManager.state == 1;
			}
		});
		return (HelpPage) ScreenManager.currentScreen;
	}

	// presses key up to n times, until the page stops moving
	private static void scroll(int key, int n) {
		HelpPage page = (HelpPage) ScreenManager.currentScreen;
		// y starts at MIN_VALUE so the first press always happens; after that, a press that left
		// scrollY unchanged ends the loop.
		for (int i = 0, y = Integer.MIN_VALUE; i < n && page.content.scrollY != y; i++) {
			y = page.content.scrollY;
			Phone.press(key);
		}
	}

	private static void waitForPurchaseScreen() {
		Phone.waitFor("the purchase screen", 10000, new Phone.Condition() {
			public boolean holds() {
				// GameApp state 4 is the purchase screen.
				return GameApp.state == 4;
			}
		});
	}
}
