package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Honours: the replay lists a purchase opens, and the replay stores they rest on. */
public class HonoursTest {
	/**
	 * With the billing service set paid by this test, buying 购买录像及回放功能 unlocks 荣誉 and is kept in the
	 * purchase store. The best-break list shows the honours table's slots; an empty slot says so, a filled one plays
	 * its replay, which ends back on the list. Replays are kept by name and history; none is saved before a shot.
	 */
	@Test
	public void aBoughtBestBreakReplayPlaysBack() {
		Phone.toMainMenu();
		// Before any shot there is nothing to save; the result code is 3 and slot 0 stays EMPTY.
		assertEquals("no shot yet", 3, GameApp.saveReplay("VS 小美 : 3", 0));
		assertEquals("EMPTY", GameApp.loadReplayNames()[0]);

		OperatorBilling.setPaid(true);
		FrontEnd.open(MainMenuCanvas.mainMenu, "商城");
		FrontEnd.open(MainMenuCanvas.shopMenu, "购买录像及回放功能");
		FrontEnd.message();
		Phone.press(Phone.LEFT_SOFT); // 是
		Phone.waitFor("the purchase screen", 10000, new Phone.Condition() {
			public boolean holds() {
				return GameApp.state == 4;
			}
		});
		Phone.press(Phone.FIRE);
		assertEquals("bought", 1, PurchaseDialog.state);
		assertTrue(PurchaseDialog.recordUnlocked);
		Phone.press(Phone.FIRE);
		FrontEnd.open(MainMenuCanvas.shopMenu, "购买录像及回放功能");
		assertEquals("此功能已购买", FrontEnd.message());
		Phone.press(Phone.FIRE);
		// Clearing the flag before reloading shows that the unlock comes from the purchase store
		// and not from memory.
		PurchaseDialog.recordUnlocked = false;
		PurchaseDialog.loadState();
		assertTrue("kept", PurchaseDialog.recordUnlocked);
		FrontEnd.ready(MainMenuCanvas.shopMenu);
		Phone.press(Phone.RIGHT_SOFT);

		// a match for a shot to replay; then, as the end of a match does, the best break goes to slot 1
		FrontEnd.ready(MainMenuCanvas.mainMenu);
		FrontEnd.startQuickMatch();
		FrontEnd.playAShot();
		FrontEnd.quitMatch();
		// Copy the shots now, because loading the replay later refills ballsStack.
		Object[] shots = new Object[PoolGame.ballsStack.size()];
		PoolGame.ballsStack.copyInto(shots);
		// Best-break slot i keeps its replay in record 5 + i, so this is slot 1.
		assertEquals(0, GameApp.saveReplay("BREAK", 5 + 1));
		// The list row for table 2, slot 1 reads "VS <label> : <value>", so these two puts give
		// "VS 小美 : 12".
		GameApp.hiscoreTable.put(2, 1, 12);
		GameApp.hiscoreTable.put(2, 1, "小美");
		assertEquals(0, GameApp.saveReplay("VS 小美 : 3", 2));
		String[] names = GameApp.loadReplayNames();
		assertEquals("VS 小美 : 3", names[2]);
		// Record 1 was never saved. The best break went to record 6, and the saved-replay names do
		// not show it.
		assertEquals("a best break has no name", "EMPTY", names[1]);

		FrontEnd.open(MainMenuCanvas.mainMenu, "荣誉");
		FrontEnd.open(MainMenuCanvas.honorsMenu, "已存储的录像");
		FrontEnd.ready(MainMenuCanvas.savedReplayMenu);
		assertEquals("VS 小美 : 3", ((Label) MainMenuCanvas.savedReplaySlots[2].child).text);
		assertEquals("空", ((Label) MainMenuCanvas.savedReplaySlots[0].child).text);
		Phone.press(Phone.RIGHT_SOFT);
		FrontEnd.open(MainMenuCanvas.honorsMenu, "单杆最高分录像");
		FrontEnd.ready(MainMenuCanvas.bestBreakReplayMenu);
		for (int i = 0; i < 5; i++)
			assertEquals(i == 1 ? "VS 小美 : 12" : "空", ((Label) MainMenuCanvas.bestBreakReplaySlots[i].child).text);
		Phone.choose(MainMenuCanvas.bestBreakReplaySlots[0]);
		assertTrue(FrontEnd.message().startsWith("这个存储点是空的"));
		Phone.press(Phone.FIRE);
		FrontEnd.ready(MainMenuCanvas.bestBreakReplayMenu);
		// Empty ballsStack so the comparison below sees only what the replay loaded.
		PoolGame.ballsStack.removeAllElements();
		Phone.choose(MainMenuCanvas.bestBreakReplaySlots[1]);
		Phone.waitFor("the replay", 10000, new Phone.Condition() {
			public boolean holds() {
				return GameApp.state == 2 && PoolGame.gameState.state == 7;
			}
		});
		// A replay plays in game mode 3.
		assertEquals(3, MainMenuCanvas.gameMode);
		assertEquals(shots.length, PoolGame.ballsStack.size());
		for (int i = 0; i < shots.length; i++)
			assertArrayEquals((byte[]) shots[i], (byte[]) PoolGame.ballsStack.elementAt(i));
		Phone.waitFor("the replay to end", 60000, new Phone.Condition() {
			public boolean holds() {
				// The replay ends in game state 6; fire then goes back to the list.
				return PoolGame.gameState.state == 6;
			}
		});
		Phone.press(Phone.FIRE);
		FrontEnd.ready(MainMenuCanvas.bestBreakReplayMenu);
		// The flag is down again once the list is back.
		assertFalse(MainMenuCanvas.playingSavedReplay);
	}

	/**
	 * The honours table a best break goes to: the first empty slot, else the one with the lowest break, which it
	 * replaces in place (slot i goes with replay record 5 + i, so slots are never sorted); the "hiscore" record
	 * keeps every table's labels and values.
	 */
	@Test
	public void bestBreaksTakeTheEmptyOrLowestSlot() throws IOException {
		ItemTable table = new ItemTable(3);
		// The round trip at the end compares tables 0 and 1 against this table, whatever fill
		// leaves in them.
		table.fill(2, new String[] { "A", "B", "C", "D", "E" }, new int[][] { { 5, 4, 3, 2, 1 }, { 9, 8, 7, 6, 5 } });
		int[] breaks = { 30, 12, 50, 7, 20 };
		for (int i = 0; i < 5; i++) {
			// While any slot is empty the lowest break is 0, and the first empty slot is the one
			// chosen.
			assertEquals(0, table.lowest(2));
			assertEquals(i, table.slotForNewEntry(2));
			table.put(2, i, breaks[i]);
			table.put(2, i, "P" + i);
		}
		// All five are full, so the lowest break (7, slot 3) is the one a new entry replaces.
		assertEquals(3, table.slotForNewEntry(2));
		assertEquals(7, table.lowest(2));
		// Slot 3 is overwritten in place; the lowest is now 12 in slot 1, and no slot moves.
		table.put(2, 3, 40);
		assertEquals(1, table.slotForNewEntry(2));
		assertEquals(12, table.lowest(2));
		assertTrue(ItemTable.dirty);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		table.save(new DataOutputStream(bytes));
		// Saving clears the dirty flag that put set.
		assertFalse(ItemTable.dirty);
		ItemTable loaded = new ItemTable(3);
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		int[] expected = { 30, 12, 50, 40, 20 };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], loaded.getValue(2, i));
			assertEquals("P" + i, loaded.getLabel(2, i));
			assertEquals(table.getLabel(0, i), loaded.getLabel(0, i));
			assertEquals(table.getValue(1, i), loaded.getValue(1, i));
		}
	}
}
