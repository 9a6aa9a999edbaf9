/*
 * Covers the title flow in the headless host: splash logos, the sound prompt (state 1), the intro,
 * the title menu (state 60) and each of its items, pausing, taps and the record store's first
 * layout. Most tests start fresh through Phone.start or Phone.toMenu and drive keys, asserting
 * GameScreen's screenState, Phone.subState and the menu cursor in BattleScreen.cursors[0][0]. Key
 * codes follow the host: -6 and -7 the soft keys, -1 to -4 up, down, left and right, 53, 49 and 48
 * the 5, 1 and 0 keys.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The start, the intro and the title menu's items, through the MIDlet in the headless host. */
public class TitleTest {
	GameScreen screen() {
		return Phone.screen;
	}

	/**
	 * Phone.ui is null before the first start; mode 3 clears the records as a new game does, so
	 * each test starts with no save unless it writes one.
	 */
	@Before
	public void noSave() {
		if (Phone.ui != null)
			Phone.ui.accessRecord(0, null, 3);
	}

	@Test
	public void splashLogosThenSoundPromptLeftSoftTurnsMusicOn() throws Exception {
		Phone.start();
		// The first logo shows during fades 1 to 14 and the second from 15 on, each image already
		// loaded.
		Phone.waitFor(() -> screen().fadeFrame > 0 && screen().fadeFrame < 15 && screen().cgImages[0] != null);
		Phone.waitFor(() -> screen().fadeFrame >= 15 && screen().cgImages[1] != null);
		Phone.waitFor(() -> screen().screenState == 1);
		Phone.press(-6);
		// Left soft at the prompt turns music on at volume 30 and starts track 9.
		assertTrue(screen().musicEnabled);
		assertEquals(30, screen().volumeLevel);
		assertEquals(30, screen().music.volume);
		assertEquals(9, screen().music.track);
	}

	@Test
	public void soundPromptRightSoftTurnsMusicOff() throws Exception {
		Phone.start();
		Phone.waitFor(() -> screen().screenState == 1);
		Phone.press(-7);
		assertFalse(screen().musicEnabled);
		assertEquals(0, screen().music.volume);
		// Right soft leaves music off; no track has played, so track keeps MenuController's
		// initial -1.
		assertEquals(-1, screen().music.track);
	}

	@Test
	public void introRevealsTheStoryThenTheTitleSlidesInAndTheMenuOpens() throws Exception {
		Phone.start();
		Phone.waitFor(() -> screen().screenState == 1);
		Phone.press(-6);
		Set<Integer> lines = new HashSet<Integer>();
		Set<Integer> fades = new HashSet<Integer>();
		Set<Integer> title = new HashSet<Integer>();
		Phone.waitFor(() -> {
			// A line counts only in intro phase 0 with no fade running, so each of the ten story
			// lines is counted once it settles.
			if (Phone.ui.cgPhase == 0 && Phone.ui.textIndex >= 0 && Phone.ui.fadeStep == 0)
				lines.add(Phone.ui.textIndex);
			fades.add(Integer.signum(Phone.ui.fadeStep));
			// Phase 2 is the title sliding in; frameCounter starts at 0 for it.
			if (Phone.ui.cgPhase == 2)
				title.add(screen().frameCounter);
			return screen().screenState == 60;
		});
		assertEquals(10, lines.size());
		assertTrue(fades.contains(1) && fades.contains(-1));
		assertTrue(title.contains(0) && title.size() > 10);
		// The intro's lines are released once the menu opens.
		assertNull(BattleScreen.textLines);
		assertEquals("新的开始", BattleScreen.menuItems[BattleScreen.cursors[0][0]]);
	}

	@Test
	public void key0SkipsTheIntroOnlyWhenASaveExists() throws Exception {
		Phone.start();
		Phone.waitFor(() -> screen().screenState == 1);
		Phone.press(-7);
		Phone.waitFor(() -> screen().screenState == 11);
		// Without a save, 0 at state 11 does nothing.
		Phone.press(48);
		assertEquals(11, screen().screenState);
		byte[] save = Phone.ui.accessRecord(7, null, 1);
		// Any first byte other than -1 counts as a save.
		save[0] = 0;
		Phone.ui.accessRecord(7, save, 2);
		// A restart makes the title read the record again.
		Phone.start();
		Phone.waitFor(() -> screen().screenState == 1);
		Phone.press(-7);
		Phone.waitFor(() -> screen().screenState == 11);
		Phone.press(48);
		// With a save, 0 jumps to the menu with the cursor on continue.
		assertEquals(60, screen().screenState);
		assertEquals(0, BattleScreen.cursors[0][0]);
	}

	@Test
	public void menuMovesOverTheItemsAndSkipsContinueWithoutASave() throws Exception {
		Phone.toMenu();
		// Without a save the cursor starts on item 1; up wraps to 6, and the first down skips
		// continue, item 0: 6, 1, 2.
		assertEquals(1, BattleScreen.cursors[0][0]);
		Phone.press(-1);
		assertEquals(6, BattleScreen.cursors[0][0]);
		Phone.press(-2, -2);
		assertEquals(2, BattleScreen.cursors[0][0]);
	}

	@Test
	public void soundItemCyclesTheVolume() throws Exception {
		Phone.toMenu();
		// Choosing sound raises 30 to 60; each 53 adds 30 up to 90, then wraps to 0 with music
		// off, then 30 with music on.
		Phone.choose(2);
		assertEquals(60, screen().volumeLevel);
		Phone.press(53);
		assertEquals(90, screen().music.volume);
		Phone.press(53);
		assertEquals(0, screen().volumeLevel);
		assertFalse(screen().musicEnabled);
		Phone.press(53);
		assertEquals(30, screen().volumeLevel);
		assertTrue(screen().musicEnabled);
	}

	@Test
	public void helpShowsTheHelpTextInPages() throws Exception {
		Phone.toMenu();
		Phone.choose(3);
		// -4 turns to page 1; -7 returns to the menu with the cursor still on help.
		assertEquals(4, Phone.subState());
		assertTrue(BattleScreen.textLines.length > 7);
		assertEquals("操作说明", BattleScreen.textLines[0].toString());
		Phone.press(-4);
		assertEquals(1, screen().pageIndex);
		Phone.press(-7);
		assertEquals(0, Phone.subState());
		assertEquals(3, BattleScreen.cursors[0][0]);
	}

	@Test
	public void aboutShowsTheCredits() throws Exception {
		Phone.toMenu();
		Phone.choose(4);
		assertEquals(5, Phone.subState());
		assertEquals("开发商:示例工作室", BattleScreen.textLines[BattleScreen.textLines.length - 1].toString());
		Phone.press(-7);
		assertEquals(0, Phone.subState());
		assertEquals(4, BattleScreen.cursors[0][0]);
	}

	@Test
	public void gameCentreHandsItsPageToThePhoneAndQuits() throws Exception {
		Phone.toMenu();
		Phone.choose(5);
		// Item 5 asks first (subState 9): -7 declines, 53 reopens, and -6 accepts, ending the
		// MIDlet and handing the page to the host through RPGMIDlet.wap.
		assertEquals(9, Phone.subState());
		Phone.press(-7);
		assertEquals(0, Phone.subState());
		Phone.press(53);
		Phone.pages.clear();
		Phone.press(-6);
		Phone.waitFor(() -> !Phone.running());
		Phone.waitFor(() -> Phone.pages.toString().contains("http://gamecentre.example/"));
	}

	@Test
	public void exitShowsPromosThatAdvanceAndQuits() throws Exception {
		Phone.toMenu();
		Phone.choose(6);
		assertEquals(10, Phone.subState());
		// Promos on subState 10 advance on their own; the test waits until promoIndex changes.
		int first = (Integer) Phone.get(GameScreen.class, screen(), "promoIndex");
		Phone.waitFor(() -> !Phone.get(GameScreen.class, screen(), "promoIndex").equals(first));
		Phone.pages.clear();
		// 53 hands the shown promo's page to the phone and quits; -7 quits without one.
		Phone.press(53);
		Phone.waitFor(() -> !Phone.running());
		Phone.waitFor(() -> Phone.pages.toString().contains("http://downloads.example/"));
		Phone.toMenu();
		Phone.choose(6);
		Phone.press(-7);
		Phone.waitFor(() -> !Phone.running());
	}

	@Test
	public void rightSoftBrowsesThePromos() throws Exception {
		Phone.toMenu();
		Phone.press(-7);
		assertEquals(10, Phone.subState());
		// Right soft on the menu also opens the promos; -3 and 49 step promoIndex, and -7 returns
		// to the menu.
		Phone.press(-3);
		assertEquals(2, Phone.get(GameScreen.class, screen(), "promoIndex"));
		Phone.press(49);
		assertEquals(0, Phone.get(GameScreen.class, screen(), "promoIndex"));
		Phone.press(-7);
		assertEquals(60, screen().screenState);
		assertEquals(0, Phone.subState());
	}

	@Test
	public void pauseShowsThePauseScreenAndThePauseBox() throws Exception {
		Phone.toMenu();
		// Hiding on the title shows pause screen 103, which ignores 53 and leaves on 0; the host's
		// pauseApp instead shows the pause box 101, where -7 resumes and -6 quits.
		screen().hideNotify();
		assertEquals(103, screen().screenState);
		screen().showNotify();
		Phone.press(53);
		assertEquals(103, screen().screenState);
		Phone.press(48);
		assertEquals(60, screen().screenState);
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(101, screen().screenState);
		Phone.press(-7);
		assertEquals(60, screen().screenState);
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		Phone.press(-6);
		Phone.waitFor(() -> !Phone.running());
	}

	@Test
	public void tapOnAnIconActsAsItsKeyAndLightsIt() throws Exception {
		Phone.toMenu();
		// On the 640x360 screen this point hits an icon that acts as the down key, moving the
		// cursor from 1 to 2; touchFeedback returns to -1 when the highlight ends.
		Phone.tap(90, 200);
		assertEquals(2, BattleScreen.cursors[0][0]);
		assertEquals(19, screen().selectedIcon);
		Phone.waitFor(() -> GameScreen.touchFeedback == -1);
	}

	@Test
	public void recordStoreStartsWith102RecordsAndNoSave() throws Exception {
		Phone.start();
		Phone.waitFor(() -> screen().screenState == 1);
		// Mode 4 runs before deleteRecordStore, which fails on a store still open.
		Phone.ui.accessRecord(0, null, 4);
		RecordStore.deleteRecordStore("tdragon2");
		// Leaving the prompt recreates the store: 102 records, no save both in memory and in
		// record 7, and record 9 of 372 bytes.
		Phone.press(-7);
		assertEquals(102, BattleScreen.saveStore.getNumRecords());
		assertEquals(-1, Phone.ui.saveData[0]);
		assertEquals(-1, Phone.ui.accessRecord(7, null, 1)[0]);
		assertEquals(372, Phone.ui.accessRecord(9, null, 1).length);
	}
}
