package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options and Exit; exiting ends the MIDlet, so this class has one test. */
public class ExitTest {
	/**
	 * 选项 turns the sound on and sets the volume in steps of 20 within 20..100; 退出 asks, then saves the front-end
	 * settings and ends the MIDlet. What it stored, read by the start's own load path, restores the volume; the sound
	 * is not stored (it is asked at each start).
	 */
	@Test
	public void optionsAreKeptWhenExitEndsTheMidlet() throws Exception {
		Phone.toMainMenu();
		assertFalse(MainMenuCanvas.musicOn);
		FrontEnd.open(MainMenuCanvas.mainMenu, "选项");
		FrontEnd.ready(MainMenuCanvas.optionsMenu);
		Phone.choose(MainMenuCanvas.soundItem);
		assertTrue(MainMenuCanvas.musicOn && MusicPlayer.enabled);
		Phone.choose(MainMenuCanvas.volumeItem);
		// From 100, each LEFT takes 20 off down to 20, and each RIGHT adds 20 up to 100; the last
		// two keys leave 60.
		int[] keys = { Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT,
				Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.LEFT };
		int[] volumes = { 80, 60, 40, 20, 20, 40, 60, 80, 100, 100, 80, 60 };
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertEquals(volumes[i], MusicPlayer.defaultVolume);
		}
		// Leaves the options menu for the main menu.
		Phone.press(Phone.RIGHT_SOFT);
		FrontEnd.open(MainMenuCanvas.mainMenu, "退出");
		assertEquals("确定退出吗? ", FrontEnd.message());
		// 是: the MIDlet ends, so the key is never let go
		Phone.onEventThread(new Runnable() {
			public void run() {
				GameApp.stage.keyPressed(Phone.LEFT_SOFT);
			}
		});
		Phone.waitFor("the MIDlet to end", 10000, new Phone.Condition() {
			public boolean holds() {
				return Application.destroyed && Application.instance == null;
			}
		});

		// With false the store is not created, so this throws if exit saved nothing; record 1
		// holds the settings.
		RecordStore store = RecordStore.openRecordStore("frontEnd", false);
		byte[] settings = store.getRecord(1);
		store.closeRecordStore();
		// Volume and sound are set to other values first, so the checks below show what the record
		// holds.
		MusicPlayer.setVolume(0, 100);
		MainMenuCanvas.musicOn = false;
		MainMenuCanvas.loadSettings(new DataInputStream(new ByteArrayInputStream(settings)));
		assertEquals(60, MusicPlayer.defaultVolume);
		// Sound stays off after the load because it is not part of the record.
		assertFalse(MainMenuCanvas.musicOn);
	}
}
