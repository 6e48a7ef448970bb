package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's own purchase screen (GameApp.state 4), entered from a shop row.
 * Confirm is the buy step: it asks the operator's billing service, and only a
 * paid answer sets the item's flag, applies its unlock and stores the flags.
 */
public final class PurchaseDialog {
	public static int state = 0; // 0 confirm, 1 bought, 2 not bought
	public static int page = 1; // 1-based page of the wrapped text
	public static boolean needsWrap = true;
	public static int selectedItem = 0; // shop row 0-3
	public static boolean recordUnlocked = false;
	public static boolean opponentsPurchased = false;
	public static boolean proPurchased = false;
	public static boolean assistUnlocked = false;
	private static final String[] itemNames = { "购买录像及回放功能", "解锁所有对手", "解锁专业模式", "购买击球辅助线功能" };
	private static Vector lines = new Vector();
	private static int pageCount = 1;

	public static void reset() {
		lines.removeAllElements();
		page = 1;
	}

	/** Restores the flags a paid buy step stored, and their unlocks. */
	public static void loadState() {
		RecordStore store = GameApp.openStore("purchase");
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			recordUnlocked = dis.readBoolean();
			opponentsPurchased = dis.readBoolean();
			proPurchased = dis.readBoolean();
			assistUnlocked = dis.readBoolean();
			dis.close();
			applyUnlocks();
		} catch (Exception e) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void saveState() {
		GameApp.deleteStore("purchase");
		try {
			RecordStore store = GameApp.openStore("purchase");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeBoolean(recordUnlocked);
			dos.writeBoolean(opponentsPurchased);
			dos.writeBoolean(proPurchased);
			dos.writeBoolean(assistUnlocked);
			store.addRecord(bos.toByteArray(), 0, bos.size());
			dos.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// all opponents and the professional level go through the menu's unlocks (saved in "frontEnd")
	private static void applyUnlocks() {
		if (opponentsPurchased)
			MainMenuCanvas.upgradeSetting(0, VersusScreen.opponentIds.length - 1);
		if (proPurchased)
			MainMenuCanvas.upgradeSetting(1, 2);
	}

	// the buy step: nothing but a paid answer unlocks the item
	private static void buy() {
		if (OperatorBilling.charge(selectedItem)) {
			switch (selectedItem) {
			case 0:
				recordUnlocked = true;
				break;
			case 1:
				opponentsPurchased = true;
				break;
			case 2:
				proPurchased = true;
				break;
			case 3:
				assistUnlocked = true;
			}
			applyUnlocks();
			saveState();
			state = 1;
		} else {
			state = 2;
		}
		page = 1;
		needsWrap = true;
	}

	public static void keyPressed(int mask) {
		if (state != 0 || (mask & 65536) != 0) {
			// any key on the result page, or back: return to the shop
			GameApp.setState(1);
		} else if ((mask & 0x8010) != 0) {
			buy();
		} else if ((mask & 1) != 0 && page > 1) {
			page--;
		} else if ((mask & 8) != 0 && page < pageCount) {
			page++;
		}
	}

	private static String text() {
		if (state == 0)
			return new StringBuffer().append(itemNames[selectedItem]).append("\n\n确定购买吗?").toString();
		return state == 1 ? "购买成功" : "购买失败";
	}

	// splits text into lines no wider than width, at '\n' or between characters
	private static void wrap(Font2 font, String text, int width) {
		lines.removeAllElements();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (font.stringWidth(text.substring(start, i + 1)) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		lines.addElement(text.substring(start));
	}

	public static void paint(Graphics g) {
		Font2 font = ScreenManager.messageFont;
		Font2 titleFont = ScreenManager.defaultFont;
		int lineHeight = font.getHeight();
		int top = 2 * titleFont.getHeight();
		int bottom = Metrics.screenHeight - ScreenManager.current.bottomMargin;
		int perPage = (bottom - top) / lineHeight;
		if (needsWrap) {
			wrap(font, text(), Metrics.screenWidth - 16);
			pageCount = (lines.size() + perPage - 1) / perPage;
			needsWrap = false;
		}
		if (AnimatedImage.clipChanged) {
			g.setClip(0, 0, 2 * Metrics.screenWidth, 2 * Metrics.screenHeight);
			AnimatedImage.clipChanged = false;
		}
		g.setColor(0);
		g.fillRect(0, 0, Metrics.screenWidth, Metrics.screenHeight);
		titleFont.drawString(g, "商城", (Metrics.screenWidth - titleFont.stringWidth("商城")) / 2, titleFont.getHeight() / 2, Metrics.viewport);
		for (int i = 0; i < perPage && (page - 1) * perPage + i < lines.size(); i++) {
			String line = (String) lines.elementAt((page - 1) * perPage + i);
			font.drawString(g, line, (Metrics.screenWidth - font.stringWidth(line)) / 2, top + i * lineHeight, Metrics.viewport);
		}
		ScreenManager.drawLabel(g, 0, "确定", bottom, ScreenManager.current.bottomMargin, 0, 0);
		if (state == 0)
			ScreenManager.drawLabel(g, 1, "返回", bottom, ScreenManager.current.bottomMargin, 0, 2);
	}
}
