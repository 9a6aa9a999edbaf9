/*
 * Opens the SMS shop from the in-game menu and follows PurchaseManager's private purchaseState
 * through each answer of the sms connection, reading fields by reflection. With the host's own
 * connection a purchase ends unsent; registering a proxy connection makes the send succeed, and a
 * purchase already in record 8 is refused before any send.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** The SMS shop from the in-game menu, and what each answer of the SMS connection leads to. */
public class ShopTest {
	BattleScreen ui() {
		return Phone.ui;
	}

	/**
	 * Reads from the single PurchaseManager; Phone.start clears that instance, so each MIDlet
	 * start gets a fresh one.
	 */
	Object shop(String field) throws Exception {
		return Phone.get(PurchaseManager.class, PurchaseManager.getInstance(ui()), field);
	}

	@Test
	public void shopListDescriptionsAndAnUnsentPurchase() throws Exception {
		Phone.newGame();
		// -6, -2, -2, 53 picks the shop in the in-game menu; the shop is state -40.
		Phone.press(-6, -2, -2, 53);
		assertEquals(-40, ui().state);
		Object description = shop("pageLines");
		Phone.press(-2);
		assertEquals(1, ((byte[]) shop("cursor"))[0]);
		// Each cursor move builds a new description page.
		assertNotSame(description, shop("pageLines"));
		Phone.press(53);
		assertEquals((byte) 0, shop("purchaseState"));
		Phone.press(53);
		Phone.waitFor(() -> shop("purchaseState").equals((byte) 3));
		// -7 returns the unsent purchase to -1, the idle state; a second -7 leaves the shop with
		// gold unchanged.
		Phone.press(-7);
		assertEquals((byte) -1, shop("purchaseState"));
		Phone.press(-7);
		assertEquals(24, ui().state);
		assertEquals(100, ui().gold);
	}

	@Test
	public void aPaidConnectionGivesTheRewardAndSaves() throws Exception {
		// One proxy serves as connector, connection and message: open and newMessage return it and
		// every other call returns null, so send completes without a network.
		Object paid = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ConnectorDelegate.class, MessageConnection.class, TextMessage.class },
				(proxy, method, args) -> method.getName().matches("open|newMessage") ? proxy : null);
		ImplFactory.registerGCF("sms", paid);
		try {
			Phone.newGame();
			Phone.press(-6, -2, -2, 53, -2, 53, 53);
			// State 16 follows a paid send: 50000 gold on top of the starting 100, two each of
			// items 1 and 3, and the game saved.
			Phone.waitFor(() -> shop("purchaseState").equals((byte) 16));
			assertEquals(50100, ui().gold);
			assertEquals(2, BattleScreen.party[0].inventory[1]);
			assertEquals(2, BattleScreen.party[0].inventory[3]);
			byte[] save = ui().accessRecord(7, null, 1);
			// Gold is rebuilt from bytes 1 to 3 of record 7, low byte first.
			assertEquals(50100, (save[3] & 255) << 16 | (save[2] & 255) << 8 | save[1] & 255);
			assertEquals(2, save[13 + 1]);
			Phone.press(-6);
			Phone.waitFor(() -> shop("purchaseState").equals((byte) -1));
			assertEquals(-40, ui().state);
		} finally {
			ImplFactory.unregistedGCF("sms", paid);
		}
	}

	@Test
	public void doubleExperienceOnceBoughtSaysSo() throws Exception {
		Phone.toMenu();
		byte[] purchases = ui().accessRecord(8, null, 1);
		purchases[4] = 1;
		ui().accessRecord(8, purchases, 2);
		Phone.choose(1);
		if (Phone.subState() == 2)
			Phone.press(-6);
		Phone.waitFor(() -> Phone.screen.screenState == 30);
		// The third shop entry checks record 8 index 4 and answers with a message instead of a
		// send.
		Phone.press(-6, -2, -2, 53, -2, -2, 53);
		assertEquals("您已经购买过双倍经验", Phone.screen.pendingText);
		assertEquals((byte) -1, shop("purchaseState"));
		Phone.press(53);
		assertEquals(-1, ui().messageIndex);
		// Record 8 outlives the test, so the flag is put back.
		purchases[4] = 0;
		ui().accessRecord(8, purchases, 2);
	}

	@Test
	public void leavingTheRevivePageUnpaidEndsTheSession() throws Exception {
		Phone.newGame();
		// The world engine opens it when the party falls in a battle.
		PurchaseManager.getInstance(ui()).setupPage(2, false);
		// Declining revive ends the session: the title's state 11 returns and running is cleared.
		Phone.press(-7);
		Phone.waitFor(() -> Phone.screen.screenState == 11);
		assertFalse(BattleScreen.game.running);
	}
}
