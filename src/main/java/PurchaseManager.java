import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseManager {

	// Reference to the main game canvas
	private BattleScreen gameCanvas;

	// Singleton instance reference for global access
	private static PurchaseManager instance;

	// Operator-specific information used for mobile payment processing
	private String operatorCode;
	private String operatorAddress;

	// Purchase-related message content and destination address
	private String purchaseText;
	private String purchaseAddress;

	private int payMode;

	private String gameCode;
	private String areaCode;

	// Device and session details included in the payment message
	private String imei;
	private String imsi;
	private String phoneModel;
	private String simId;
	private String versionInfo;

	private String productCode;

	// Stored payment configuration
	private GameConfig store;

	// SMS messaging connection handle
	public MessageConnection smsConnection;

	// SMS service identifiers for each purchase item
	private String[] serviceCodes = { "06", "06", "13", "11", "02", "01" };

	// Destination address and payload of the purchase SMS
	public String smsAddress;
	public String smsText;

	// Service keys for each purchase item
	public String[][] serviceKeys = { { "01" }, { "02" }, { "03" }, { "04" }, { "05" }, { "06" } };

	private StringBuffer[] pageLines;
	// One row per page; a first entry of -1 marks a single-item page, the
	// other entries are rows of itemTexts
	private byte[][] pageTable = { { 0, 1, 2, 3 }, { -1, 4 }, { -1, 5 }, { -1, 6 }, { -1, 3 } };
	// All text needed on the menu
	// [0] holds the page titles; every other row is an item name followed by
	// its description
	private String[][] itemTexts = {
			{ "短信商城" },
			{ "购买200000金", "有钱使得鬼推磨，无钱寸步也难行！一次性投资更超值，现在只需发送2条短信"
					+ "#7（2元/条，共计4元，不含通信费）#0立刻拥有200000金以及价值4000金的灵丹妙药。" },
			{ "购买50000金", "有钱使得鬼推磨，无钱寸步也难行！出门冒险没钱怎么行，现在只需发送1条短"
					+ "信#7（2元/条，共计2元，不含通信费）#0立刻拥有50000金以及价值1500金的灵丹妙药。" },
			{ "双倍经验", "感觉到打怪力不从心吗？现在只需发送1条短信#7（2元/条，共计2元，不含通信费"
					+ "）#0，即可战斗时获取双倍经验，让战斗更加轻松自如！" },
			{ "等级上限", "当前人物的等级上限为30级，只需发送1条短信#7（2元/条，共计2元，不含通信费）"
					+ "#0，开启所有人物的等级上限至60级！" },
			{ "战斗复活", "胜败乃兵家常事！只需发送1条短信#7（2元/条，共计2元，不含通信费）#0，马上"
					+ "原地复活并赠送50000金币以及保驾灵药，让战斗有如神助！" },
			{ "正版验证", "只需发送1条短信#7（2元/条，共计2元，不含通信费）#0一次性永久开启后续所有游戏内容，"
					+ "并赠送10000金，继续体验这段曲折宏大的幻想纪元。" } };

	// Per item: [1] is the number of messages needed, [2] the slot in
	// cooldowns that counts sent messages or holds the unlock (-1 for none)
	private byte[][] itemRewards = { { 1, 2, 1 },
			{ 1, 1, -1 }, { 1, 1, -1 }, { 1, 1, 2 }, { 0, 1, -1 }, { 1, 1, 3 } };

	private int savedCanvasState;

	private byte savedGameState;

	// cursor for current page
	// cursor[0] is the selected row, cursor[1] is the top visible row
	private byte[] cursor = new byte[2];

	private byte pageIndex;
	private byte itemsPerPage;
	// save the index of selected item for short message info
	private byte itemIndex;
	private boolean lastPage;

	// -1 browsing, 0 confirm, 1-2 sending, 3 failed,
	// 4-14 success delay, 15 auto-save, 16 waiting for a key,
	// 23 leave the page, 24-33 success message, 34 reset
	private byte purchaseState = -1;

	// scroll offset of the description text
	public int animTick = 0;

	public PurchaseManager(BattleScreen canvas) {

		// Cache the reference to the main game canvas
		// so purchase screens can interact with the running game logic.
		this.gameCanvas = canvas;

		// Update the singleton reference
		instance = this;

		try {
			store = new GameConfig(BattleScreen.app.midlet);

			// Load saved payment configuration and the identifiers
			// required for generating SMS purchase actions.
			initSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Load stored preferences and collect the parameters needed for payment
	// messages.
	public final void initSession() {
		// The result of this read is not kept.
		store.readPair(1);
		String[] info = store.readPair(2);
		operatorCode = info[0];
		operatorAddress = info[1];
		gameCode = "58";
		areaCode = "064";
		imei = store.getImei();
		imsi = store.getImsi();
		phoneModel = store.getPhoneModel();
		simId = store.getSimId();
		versionInfo = store.getVersion();
		productCode = "Z600";
		store.saveSettings();
		payMode = store.getPayMode();
	}

	// Return the singleton instance, creating it lazily with the provided
	// BattleScreen.
	public static final PurchaseManager getInstance(BattleScreen canvas) {
		// The canvas argument is ignored once an instance exists.
		if (instance == null)
			instance = new PurchaseManager(canvas);
		return instance;
	}

	// action = 0 purchase action
	public final boolean sendSms(int action, int index, int serviceIndex) {

		try {

			// Reset so that the failure path below only closes a connection opened by this call.
			smsConnection = null;
			// For a payMode other than 0 or 1, smsAddress and smsText keep the values from the
			// previous call.
			if (payMode == 0) {
				if (action == 0) {
					smsAddress = operatorAddress;
					smsText = operatorCode + " " + gameCode + " " + areaCode + " "
							+ productCode + " " + imei + " " + imsi + " " + phoneModel
							+ " " + simId + " " + versionInfo + " " + serviceCodes[index]
							+ " " + serviceKeys[index][serviceIndex] + " " + productCode;
				}
			} else if (payMode == 1) {
				if (action == 0) {
					// Key "01" or "02" selects slot 0, which reads id 4. "03" reads 2, "04" and
					// "05" read 3, and "06" reads 1. Any other key falls back to id 4.
					int[] serviceIds = { 4, 1, 2, 3 };
					int serviceSlot = 0;
					// Every serviceKeys row has one entry, so serviceIndex must be 0. Any other
					// value throws, and the method returns false.
					if (serviceKeys[index][serviceIndex].equals("01")
							|| serviceKeys[index][serviceIndex].equals("02")) {
						serviceSlot = 0;
					} else if (serviceKeys[index][serviceIndex].equals("03")) {
						serviceSlot = 2;
					} else if (serviceKeys[index][serviceIndex].equals("04")) {
						serviceSlot = 3;
					} else if (serviceKeys[index][serviceIndex].equals("05")) {
						serviceSlot = 3;
					} else if (serviceKeys[index][serviceIndex].equals("06")) {
						serviceSlot = 1;
					}
					// info[0] is the payload, info[1] the address
					String[] info = store.readServicePair(serviceIds[serviceSlot], 58);
					purchaseText = info[0];
					purchaseAddress = info[1];
					smsAddress = purchaseAddress;
					smsText = purchaseText;
				}
			}

		} catch (Exception e) {
			// Errors during SMS preparation (missing config, null fields,
			// etc.)
			// should not crash the game.
			return false;
		}

		// Prepare the SMS on a connection to the generated address.
		try {
			String addr = "sms://" + smsAddress;
			smsConnection = (MessageConnection) Connector.open(addr);
			TextMessage msg = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(addr);
			msg.setPayloadText(smsText);
			smsConnection.close();
			// True means the message was built and the connection closed without an exception.
			return true;
		} catch (Exception e1) {
			// Ensure the connection is closed on failure.
			if (smsConnection != null) {
				try {
					smsConnection.close();
				} catch (Exception ignored) {
				}
			}
		}

		return false;
	}

	// Open the purchase page and reset screen parameters
	// if save == true, the current scene is restored when the page closes
	public final void setupPage(int index, boolean save) {

		// Remember the active scene if the caller wants to resume
		// gameplay after
		// the purchase page ends. Otherwise mark scene as "none" (-1).
		if (save) {
			savedCanvasState = gameCanvas.state;
			savedGameState = BattleScreen.game.gameState;
		} else {
			// With -1, restoreCanvas sends the canvas to state -10, and savedGameState is left as
			// it was.
			savedCanvasState = -1;
		}

		// Switch canvas to the purchase page scene
		gameCanvas.state = -40;

		// update pageIndex
		pageIndex = (byte) index;

		// check if it is now at lastpage
		lastPage = pageTable[pageIndex][0] == -1;
		// updatePage info
		itemsPerPage = 3;
		// reset cursor
		cursor[1] = cursor[0] = 0;
		// Minus 1 because row 0 of itemTexts holds the titles. Page 0 with the cursor at 0 gives
		// row 1, which is itemIndex 0.
		itemIndex = (byte) (pageTable[pageIndex][cursor[0] + 1] - 1);
		// update text
		pageLines = gameCanvas.wrapText(itemTexts[pageTable[pageIndex][cursor[0] + 1]][1], 192);
		purchaseState = -1;
		animTick = 0;
	}

	// --Display Items
	private void drawItems(int x, int y, int w) {
		// Current row display
		gameCanvas.drawRoundBox(x, y + 4 + 26 * (cursor[0] - cursor[1]), w, 12, 12, 0);
		// Cursor rendering
		gameCanvas.drawImageAt(gameCanvas.cursorImages[0], x + 23, y + 2 + 26 * (cursor[0] - cursor[1]),
				Graphics.TOP | Graphics.RIGHT, 0);
		for (byte i = cursor[1]; i < cursor[1] + itemsPerPage; i++) {
			if (i < pageTable[pageIndex].length) {
				gameCanvas.drawColoredText(itemTexts[pageTable[pageIndex][i + 1]][0], x + (w >> 1) + 5,
						y + (i - cursor[1]) * 26, Graphics.HCENTER | Graphics.TOP, cursor[0] == i ? 1 : 3, 0);
			}
		}
		// Scrollbar
		gameCanvas.drawProgressBar(x + w + 2, y, itemsPerPage * 24 + 4, cursor[0], pageTable[pageIndex].length - 2);
	}

	// --Display Main Page
	public final void drawScreen() {
		boolean leftmsg = true;
		boolean rightmsg = true;

		// background display
		gameCanvas.fillRect(0x5D344C, 0, 0, 240, 320);

		// Display page title
		gameCanvas.drawTitleBar(0, 0x1A);

		// displayed transaction status text
		String transText = "";

		// single-item pages use the item name as title
		gameCanvas.drawColoredText((pageTable[pageIndex][0] == -1) ? itemTexts[pageTable[pageIndex][1]][0]
				: itemTexts[0][pageTable[pageIndex][0]], 120, 1, Graphics.HCENTER | Graphics.TOP, 8, 0);

		// purchase list
		if (lastPage) {
			gameCanvas.drawButton(0, 27, 240, 293, 1);
		} else {
			// Draw borders for the item list and the description
			gameCanvas.drawButton(0, 27, 240, 24 * (itemsPerPage + 1), 1);
			gameCanvas.drawButton(0, 27 + 24 * (itemsPerPage + 1), 240, 293 - 24 * (itemsPerPage + 1), 1);
			// The item list
			drawItems(0x0A, 0x20, 0x0CE);
		}

		// Project introduction text area
		for (byte iButton = 0; iButton < pageLines.length; iButton++) {
			if (!lastPage) {
				// Limit drawing to the description area
				gameCanvas.fillArea(0, 27 + 24 * (itemsPerPage + 1) + 5, 240, 170);
			}
			// item description
			gameCanvas.drawTextWithColorCodes(pageLines[iButton].toString(), 24, (lastPage ? 0x20
					: (27 + 24 * (itemsPerPage + 1) + 5) - animTick + 30) + 28 * iButton, 12, 0);
			// Each line narrows the area and this call widens it to the whole screen again, so
			// later drawing is not limited to it.
			gameCanvas.fillArea(0, 0, 240, 320);
		}
		// With the post-increment, the values drawn run from 0 to 151 before wrapping.
		if (animTick++ > 150) {
			// text auto scroll
			animTick = 0;
		} // end row scroll

		if (purchaseState > -1) {
			if (purchaseState == 0) { // confirm page
				// Items without a counter slot count as 0 sent. Item 0 after one message shows 1
				// sent and 1 still needed.
				byte itemSentSms = itemRewards[itemIndex][2] < 0 ? (byte) 0 : BattleScreen.game.cooldowns[itemRewards[itemIndex][2]];
				transText = "您已发送" + itemSentSms + "条短信。";

				transText += "购买此项，还需发送" + (itemRewards[itemIndex][1] - itemSentSms) + "条短信。";
				transText += "确认发送短信吗？";
			} else if (purchaseState == 1 || purchaseState == 2) { // sending
				transText = "信息发送中...";
				leftmsg = false;
				rightmsg = false;
			} else if (purchaseState == 3) { // failed
				transText = "信息发送失败！";
				leftmsg = false;
				// right msg
			} else if (purchaseState > 3 && purchaseState < 15 || purchaseState > 23 && purchaseState < 34) { // succeed
				transText = "购买已成功！";
				leftmsg = false;
				rightmsg = false;

				if (purchaseState > 23 && purchaseState < 34) {
					purchaseState++;
				}
			} else if (purchaseState == 15) {
				transText = "自动保存游戏。";
				leftmsg = false;
				rightmsg = false;
			} else if (purchaseState < 23) {
				// These are the items whose reward writes an unlock into cooldowns.
				if (itemIndex == 2 || itemIndex == 3 || itemIndex == 5) {
					transText = "购买成功，重新开始游戏，此功能不再要求付费";
					leftmsg = true;
					rightmsg = true;
				} else {
					transText = "保存游戏成功。";
					// save succeed
					leftmsg = true;
					rightmsg = true;
				}
			}
			// end alert msg
			gameCanvas.drawPanelText(transText, 112, 0);
		}

		// End alert msg writes...
		gameCanvas.drawSoftKeys(leftmsg, rightmsg);
		// end left/right

	}

	public final void updatePurchase() {
		// purchase info sent
		if (purchaseState == 1) {
			purchaseState++;
			// sms waiting
		} else if (purchaseState == 2) {
			// A failure goes to 3, which shows the failure message until -7 cancels.
			purchaseState = getInstance(gameCanvas).sendSms(0, itemIndex, 0) ? (byte) 4 : (byte) 3;

			// Items that need several messages count each sent one and
			// ask for the next until all are sent
			if (purchaseState == 4 && itemRewards[itemIndex][1] > 1) {

				// When the count reaches the total, it is cleared and the reward runs. Otherwise
				// the flow returns to confirm and the count is saved.
				if (++BattleScreen.game.cooldowns[itemRewards[itemIndex][2]] == itemRewards[itemIndex][1]) {
					BattleScreen.game.cooldowns[itemRewards[itemIndex][2]] = 0;
				} else {
					purchaseState = 0;
					gameCanvas.accessRecord(8, BattleScreen.game.cooldowns, 2);
					gameCanvas.accessRecord(8, null, 4);
				}
			}
		} // end 2
		if (purchaseState > 3 && purchaseState < 15) {

			// The post-increment grants the reward once, as the state moves from 14 to 15.
			if (purchaseState++ == 14) {
				switch (itemIndex) {
				case 0:
					// Purchase 200000 gold
					gameCanvas.gold += 200000;
					gameCanvas.addItem(0, 0x01, 0x04);
					gameCanvas.addItem(0, 0x03, 0x04);
					gameCanvas.addItem(0, 0x07, 0x02);
					break;
				case 1:
					// Purchase 50000 gold
					gameCanvas.gold += 50000;
					gameCanvas.addItem(0, 0x01, 0x02);
					gameCanvas.addItem(0, 0x03, 0x02);
					break;
				case 2:
					// This item has no slot in itemRewards. handleKey reads cooldowns[4] directly
					// to block a second purchase.
					BattleScreen.game.cooldowns[4] = 1;
					break;
				case 3:
					BattleScreen.game.cooldowns[itemRewards[itemIndex][2]] = 1;
					break;
				case 4:
					gameCanvas.gold += 50000;
					gameCanvas.clearTimers();
					gameCanvas.resetSkillFlags();
					gameCanvas.addItem(0, 1, 4);
					gameCanvas.addItem(0, 3, 4);
					break;
				case 5:
					BattleScreen.game.cooldowns[itemRewards[itemIndex][2]] = 10;
					break;
				default:
					break;
				} // end purchase item switch
				return;
			} // end waiting
		} else if (purchaseState == 15) {
			// battle revive does not save the game
			if (itemIndex != 4) {
				gameCanvas.saveProgress();
			}
			purchaseState++;
			return;
		} else if (purchaseState == 23) {

			purchaseState = -1;
			// Page 0 stays open in browsing mode instead of restoring the previous scene.
			if (pageIndex == 0) { // do nothing
				return;
			}
			restoreCanvas();
			return;
		} else if (purchaseState == 34) {

			purchaseState = -1;

			return;
		}

	}

	public final void handleKey(int keyCode) {
		if (BattleScreen.app.isKeyDelayed()) {
			return;
		}

		// Special handling in specific purchase states.
		if (purchaseState == 16) {
			// Either soft key leaves the purchase flow.
			if (keyCode == -6 || keyCode == -7) {
				purchaseState = 23;
				return;
			}
		}

		// Browse the purchase list using movement keys.
		if (purchaseState == -1 && !lastPage && gameCanvas.isVerticalKey(keyCode)) {
			animTick = 0;

			// Move cursor within the visible list
			gameCanvas.moveCursor(cursor, 0, pageTable[pageIndex].length - 1, itemsPerPage, keyCode);
			// reset text
			pageLines = gameCanvas.wrapText(itemTexts[pageTable[pageIndex][cursor[0] + 1]][1], 192);
			return;
		}

		// confirm
		if (purchaseState == -1 || purchaseState == 0) {
			if (gameCanvas.isConfirmKey(keyCode)) {
				gameCanvas.clearKey();
				// Recomputed because the cursor may have moved since setupPage.
				itemIndex = (byte) (pageTable[pageIndex][cursor[0] + 1] - 1);
				// The first confirm asks (state 0), and a confirm from state 0 starts sending
				// (state 1).
				if (purchaseState != 0) {

					// Double EXP can only be purchased once.
					if (itemIndex == 2 && BattleScreen.game.cooldowns[4] == 1) {
						gameCanvas.showMessage("您已经购买过双倍经验", -1);
						return;
					}
					purchaseState = 0;
				} else {
					purchaseState = 1;// sending
				}
				return;
			}
		}

		if (purchaseState == -1 || purchaseState == 0 || purchaseState == 3 || purchaseState == 24) {
			if (keyCode == -7) {
				gameCanvas.clearKey();
				if (purchaseState != -1) {
					purchaseState = -1;// cancel sending
				} else { // leave the page
					restoreCanvas();
					// itemIndex keeps the last confirmed item, so leaving after a revive attempt
					// stops the game loop.
					if (itemIndex == 4) {
						BattleScreen.game.running = false;
						return;
					}
				}
				return;
			}
		}

	} // end

	// revert canvas after purchase page display
	private void restoreCanvas() {
		pageLines = null;
		if (savedCanvasState != -1) {
			gameCanvas.state = savedCanvasState;
			BattleScreen.game.gameState = savedGameState;
			// Canvas state 24 also needs the game state switched explicitly.
			if (gameCanvas.state == 24) {
				BattleScreen.game.changeState(24);
			}

		} else {
			gameCanvas.state = -10;
		}
	}

}
