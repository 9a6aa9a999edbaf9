/*
 * Drives RPGMIDlet in the headless host through Phone, from the title menu into the world, the
 * in-game menu, saving, continuing and pausing, then checks GameScreen's screenState and
 * BattleScreen's shared fields. Records 7 and 8 persist across starts, so a test may begin with a
 * save left by an earlier one; the tests that start a new game handle the overwrite prompt when it
 * shows. Key codes follow the host: -6 and -7 are the soft keys, -1 and -2 up and down, 53 and 48
 * the 5 and 0 keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** New game, continue, the world's stand-in, the in-game menu, saving and pause in the game. */
public class GameTest {
	GameScreen screen() {
		return Phone.screen;
	}

	BattleScreen ui() {
		return Phone.ui;
	}

	/** The world engine moves the hero and earns gold; its stand-in does neither. */
	void travel(int place, int gold) {
		// Writes the shared GameData and gold directly, so the next save or load sees this place
		// and gold.
		BattleScreen.game.mapId = place;
		ui().gold = gold;
	}

	@Test
	public void newGameLoadsThroughTheLoadingScreenIntoTheWorld() throws Exception {
		Phone.toMenu();
		Phone.choose(1);
		// With a save present, new game first asks on subState 2; -6 accepts and goes on to
		// loading.
		if (Phone.subState() == 2)
			Phone.press(-6);
		// State 20 is the loading screen; waiting for the hero in sprite group 1 ensures loading
		// has reached the sprites before the hint is checked.
		Phone.waitFor(() -> screen().screenState == 20 && GameData.sprites[1][0] != null);
		assertTrue(ui().hintText.length() > 0);
		Phone.waitFor(() -> screen().screenState == 30);
		assertTrue(screen().frameCounter > 60);
		// -10 is the world's walking state; map 0, 100 gold and a lone level-1 hero are what
		// BattleTurn.run sets for a new game.
		assertEquals(-10, ui().state);
		assertEquals(0, BattleScreen.game.mapId);
		assertEquals(100, ui().gold);
		assertTrue(BattleScreen.party[0].active);
		assertFalse(BattleScreen.party[1].active);
		assertEquals(1, BattleScreen.party[0].level);
		assertEquals(3, BattleScreen.game.frameDelay);
	}

	@Test
	public void inGameMenuSavesTheGame() throws Exception {
		Phone.newGame();
		travel(2, 70000);
		// -7 opens the in-game menu (state 24); -2 then 53 picks the save screen, gameState 2, and
		// -6 saves.
		Phone.press(-7);
		assertEquals(24, ui().state);
		Phone.press(-2, 53);
		assertEquals(2, BattleScreen.game.gameState);
		Phone.press(-6);
		// Record 7 holds the place at index 0, then gold low byte first: 70000 is 0x011170, stored
		// as 0x70, 0x11, 0x01, 0.
		assertArrayEquals(new byte[] { 2, 0x70, 0x11, 1, 0, 0, 0, 0, 1, 1 }, java.util.Arrays.copyOf(ui().accessRecord(7, null, 1), 10));
		assertEquals("保存游戏成功。", screen().pendingText);
		assertEquals(0, ui().messageIndex);
		// The confirmation waits as message 0; 53 dismisses it to -1 and leaves the save screen
		// open.
		Phone.press(53);
		assertEquals(-1, ui().messageIndex);
		assertEquals(2, BattleScreen.game.gameState);
		Phone.press(-7, -7);
		assertEquals(-10, ui().state);
	}

	@Test
	public void continueShowsTheSaveSlotThenTheGameAtTheSavedPlaceWithTheSavedGold() throws Exception {
		Phone.newGame();
		travel(3, 123456);
		BattleScreen.party[0].level = 7;
		// -6 opens the in-game menu just as -7 does, so this is the same save sequence.
		Phone.press(-6, -2, 53, -6);
		Phone.toMenu();
		// With a save present, the title cursor starts on continue, item 0.
		assertEquals(0, BattleScreen.cursors[0][0]);
		Phone.press(53);
		// Continue first shows the save slot (subState 1), filled from the save: one member, level
		// 7, with a portrait.
		assertEquals(1, Phone.subState());
		assertEquals(1, ui().memberCount);
		assertEquals(7, BattleScreen.party[0].level);
		assertNotNull(ui().portraits[0]);
		Phone.press(53);
		Phone.waitFor(() -> screen().screenState == 30);
		assertEquals(3, BattleScreen.game.mapId);
		assertEquals(123456, ui().gold);
		assertEquals(7, BattleScreen.party[0].level);
	}

	@Test
	public void newGameOverASaveAsksThenClearsItAndKeepsThePurchases() throws Exception {
		Phone.newGame();
		Phone.press(-6, -2, 53, -6);
		byte[] purchases = ui().accessRecord(8, null, 1);
		purchases[3] = 5;
		ui().accessRecord(8, purchases, 2);
		Phone.toMenu();
		Phone.choose(1);
		assertEquals(2, Phone.subState());
		Phone.press(-7);
		assertEquals(0, Phone.subState());
		assertEquals(0, ui().accessRecord(7, null, 1)[0]);
		// The cursor stayed on new game, so 53 reopens it and 53 again accepts the prompt; byte 0
		// of record 7 becomes -1, the no-save mark of a fresh store.
		Phone.press(53, 53);
		Phone.waitFor(() -> screen().screenState == 30);
		assertEquals(-1, ui().accessRecord(7, null, 1)[0]);
		// BattleTurn reads record 8 after clearing the others, so the changed purchase counter
		// survives.
		assertEquals(5, BattleScreen.game.cooldowns[3]);
		assertEquals(5, ui().accessRecord(8, null, 1)[3]);
	}

	@Test
	public void theSaveReadsBackAsWritten() throws Exception {
		Phone.newGame();
		// 0x12C8FF80 uses all four bytes of an int, so each byte of the gold field is exercised.
		travel(3, 0x12C8FF80);
		BattleScreen.party[2].active = true;
		BattleScreen.party[2].level = 42;
		ui().addItem(0, 5, 120);
		ui().addItem(1, 2, 3);
		ui().saveProgress();
		assertEquals(5, ui().accessRecord(7, null, 1)[8]);
		travel(0, 0);
		// Clearing party shows that loadSave builds the party anew from the record.
		BattleScreen.party = null;
		ui().loadSave();
		assertEquals(3, BattleScreen.game.mapId);
		assertEquals(0x12C8FF80, ui().gold);
		assertTrue(BattleScreen.party[2].active);
		assertFalse(BattleScreen.party[1].active);
		assertEquals(42, BattleScreen.party[2].level);
		// The 120 given to item 5 comes back as 99.
		assertEquals(99, BattleScreen.party[0].inventory[5]);
		assertEquals(3, BattleScreen.party[0].inventory[18]);
	}

	@Test
	public void helpFromTheGameReturnsToTheInGameMenu() throws Exception {
		Phone.newGame();
		// -1 moves the cursor up to help and 53 opens the title's help screen, state 60 with
		// subState 4.
		Phone.press(-6, -1, 53);
		assertEquals(60, screen().screenState);
		assertEquals(4, Phone.subState());
		// Leaving help from the world returns to state 30 with the in-game menu's list open, not
		// to the title menu.
		Phone.press(-7);
		assertEquals(30, screen().screenState);
		assertEquals(24, ui().state);
		assertEquals(1, BattleScreen.game.gameState);
		assertEquals(3, ui().textIndex);
		Phone.press(-1, -7);
		assertEquals(-10, ui().state);
	}

	@Test
	public void pauseInTheGameResumesWhereItWas() throws Exception {
		Phone.newGame();
		Phone.press(-7);
		// Hiding in the world shows pause 100; on return the world stays held at state 127, which
		// ignores 53 and resumes the menu on 0.
		screen().hideNotify();
		assertEquals(100, screen().screenState);
		screen().showNotify();
		assertEquals(30, screen().screenState);
		assertEquals(127, ui().state);
		Phone.press(53);
		assertEquals(127, ui().state);
		Phone.press(48);
		assertEquals(24, ui().state);
	}
}
