/*
 * Runs a 240x320 MIDP canvas that owns the game's main loop: a background thread ticks per-state
 * logic, consumes buffered input and repaints, padding each frame to at least 60 ms. screenState
 * selects the phase (0 splash, 1 music prompt, 10/11 intro cutscene, 20 loading, 30 in game, 60
 * menu, 101 exit confirmation, 103 pause), and subState picks the page inside menu state 60. Each
 * paint draws the phase into an off-screen 240x320 buffer through the shared BattleScreen helper,
 * then composes buffer, background and icons onto the screen. Key and pointer callbacks only store
 * lastKey and set keyPending; run() hands them to processKey on the next tick, so state changes
 * happen on the loop thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 提供游戏主菜单的人机交互
public final class GameScreen extends FullScreenCanvas implements Runnable{
	/**
	 * Set on the back buffer every paint; its height also spaces the promo text lines.
	 */
	public final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public RPGMIDlet midlet;
	public boolean quit = false;
	/**
	 * keyDelay and keyRepeat implement accelerating auto-repeat (see isKeyDelayed); menuTrack is
	 * the music index replayed when the volume changes in the menu.
	 */
	public byte keyDelay = 0, keyRepeat = 8, menuTrack = 9;
	/**
	 * Static mailbox between the event callbacks and the loop thread: callbacks write it,
	 * processKey reads it.
	 */
	public static int lastKey;
	public static boolean keyPending = false;
	public BattleScreen ui;
	public MenuController music;
	/**
	 * musicEnabled is the user's choice; soundOn holds the result of the last play or stop and is
	 * passed to music.update each frame.
	 */
	public boolean musicEnabled = false;
	private boolean soundOn = true;
	/**
	 * Cycles 0, 30, 60, 90 through changeVolume; 0 also turns music off.
	 */
	public byte volumeLevel = 30;
	public int screenState;
	private int subState;
	/**
	 * State restored by the pause screen when 0 is pressed.
	 */
	public int returnState = 0;
	/**
	 * The background is drawn over backBuffer in paint, so the game area shows only through the
	 * background image's transparent pixels.
	 */
	public Image background = null, backBuffer, cgImages[] = null;
	private Image[] promo, promoIcons;
	public Image[] iconsOff = null, iconsOn = null;
	public Graphics backGraphics;
	/**
	 * Rows are {x, y, anchor}, anchor 3 being HCENTER|VCENTER; rows 0-11 place the normal icons,
	 * rows 12-23 the pressed variants, which selectedIcon indexes.
	 */
	public int[][] iconPositions =
	{
			{ 585, 200, 3 },
			{ 495, 50, 3 },
			{ 585, 50, 3 },
			{ 485, 228, 3 },
			{ 495, 127, 3 },
			{ 585, 127, 3 },
			{ 94, 78, 3 },
			{ 94, 202, 3 },
			{ 44, 142, 3 },
			{ 142, 142, 3 },
			{ 136, 316, 3 },
			{ 479, 316, 3 },

			{ 585, 200, 3 },
			{ 495, 50, 3 },
			{ 585, 50, 3 },
			{ 485, 228, 3 },
			{ 495, 127, 3 },
			{ 585, 127, 3 },
			{ 94, 77, 3 },
			{ 94, 203, 3 },
			{ 43, 142, 3 },
			{ 143, 142, 3 },
			{ 136, 316, 3 },
			{ 479, 316, 3 },
	};
	/**
	 * One-shot sleep that replaces the 60 ms frame padding for a single frame, then resets to 0.
	 */
	public int sleepMillis, frameCounter = 0;
	public long frameStart = 0, frameTime = 0;
	/**
	 * Splash frame counter; see drawSplash for its ranges.
	 */
	public byte fadeFrame;
	/**
	 * Touch groups of rectangles {left, top, right, bottom, keyCode, pressedIcon}, in full-canvas
	 * coordinates with right and bottom exclusive; pointerPressed picks which groups apply.
	 * Positive key codes are the MIDP KEY_NUM values, e.g. 48 for 0 and 53 for 5; negative ones
	 * match the soft and direction codes keyPressed produces.
	 */
	public int[][][] hotspots =
		{
				{
						{ 86, 272, 187, 358, -6, 22 },
						{ 435, 273, 538, 356, -7, 23 }
				},
				{
						{ 549, 178, 616, 229, 48, 12 }
				},
				{
						{ 449, 189, 518, 263, 53, 15 }
				},
				{
						{ 549, 178, 616, 229, 48, 12 },
						{ 459, 12, 528, 82, 49, 13 },
						{ 549, 8, 618, 82, 51, 14 },
						{ 461, 93, 527, 163, 55, 16 },
						{ 553, 95, 620, 158, 57, 17 },
						{ 449, 189, 518, 263, 53, 15 }
				},
				{
						{ 211, 184, 260, 214, 49, 0 },
						{ 261, 184, 310, 214, 50, 0 },
						{ 311, 184, 360, 214, 51, 0 },
						{ 361, 184, 410, 214, 52, 0 },
						{ 211, 214, 260, 244, 53, 0 },
						{ 261, 214, 310, 244, 54, 0 },
						{ 311, 214, 360, 244, 55, 0 },
						{ 361, 214, 410, 244, 56, 0 },
						{ 211, 244, 260, 274, 57, 0 },
						{ 261, 244, 310, 274, 48, 0 },
						{ 311, 244, 360, 274, 42, 0 }
				},
				{
						{ 449, 189, 518, 263, 53, 15 },
						{ 9, 114, 78, 166, -3, 20 },
						{ 103, 114, 176, 165, -4, 21 },
						{ 435, 273, 538, 356, -7, 23 }
				},
				{
						{ 86, 272, 187, 358, -6, 22 },
						{ 435, 273, 538, 356, -7, 23 }
				},
				{
						{ 68, 40, 119, 114, -1, 18 },
						{ 68, 166, 118, 241, -2, 19 },
						{ 9, 114, 78, 166, -3, 20 },
						{ 103, 114, 176, 165, -4, 21 },
						{ 449, 189, 518, 263, 53, 15 }
				}
		};
	/**
	 * -1 means idle; hitTest sets 0, run increments it each frame and returns it to -1 after it
	 * passes 5, and paint shows the pressed icon only while it is 1 to 4.
	 */
	public static byte touchFeedback = -1;
	/**
	 * Row of iconPositions (12-23) drawn as pressed; 0 means none.
	 */
	public int selectedIcon = 0;
	public String pendingText = "";
	/**
	 * True when help was opened from inside the game, so backing out returns there instead of to
	 * the menu.
	 */
	private boolean fromAbout = false;
	private Image promoImages[];
	private int promoCount = 2;
	/**
	 * Cutscene data filled by loadCg; cgCounters holds pairs per animation slot, [2s] the current
	 * frame row and [2s+1] ticks spent on it, so 8 bytes give 4 slots.
	 */
	public short[][] cgPositions;
	public short[][][] cgFrames, cgTiles;
	public byte[] cgCounters;
	private int promoIndex = 0;
	private String backLabel;
	/**
	 * underlineWidth grows 3 px per promo frame and drives auto-paging; blinkTick cycles -3 to 3
	 * for blinking and jiggling.
	 */
	private int underlineWidth, blinkTick;

	/**
	 * Loads the background, the 12 normal icons (ico 0-11) and their pressed versions (ico 12-23),
	 * and creates the white back buffer that every paint draws into.
	 */
	public GameScreen(RPGMIDlet midlet){
		this.midlet = midlet;
		ui = new BattleScreen(this);
		if (background == null){
			try{
				background = Image.createImage("data/cg/N97.png");
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		if (iconsOff == null)
			iconsOff = new Image[12];
		if (iconsOn == null)
			iconsOn = new Image[12];
		for (int i = 0; i < 12; i++){
			iconsOff[i] = ui.loadImage("ico", i);
			iconsOn[i] = ui.loadImage("ico", i + 12);
		}
		backBuffer = GraphicsUtil.createImage(240, 320, 0xFFFFFFFF);
		backGraphics = backBuffer.getGraphics();
	}

	/**
	 * Creates the music controller only once and syncs its volume; called when the music prompt is
	 * answered.
	 */
	private void initMusic(){
		if (music == null)
			music = new MenuController(this);
		music.volume = volumeLevel;
	}

	public final void start(){
		(new Thread(this)).start();
	}

	/**
	 * Switches to the exit confirmation (101) unless it is already showing.
	 */
	public final void pause(){
		System.gc();
		if (screenState != 101 && ui != null){
			ui.accessRecord(0, null, 4);
			screenState = 101;
		}
	}

	/**
	 * Any exception ends the loop and therefore this thread.
	 */
	public final void run(){
		try{
			while (!quit){
				frameStart = System.currentTimeMillis();
				if (music != null && musicEnabled)
					music.update(soundOn);
				switch (screenState){
				// Counts to 50 unconditionally, then on to 61 only once ui.loadingStage is -1, so
				// the loading screen lasts at least 61 frames (about 3.7 s at 60 ms) and the
				// progress bar (total 60) fills.
				case 20:
					if (frameCounter < 50)
						frameCounter++;
					else if (ui.loadingStage == -1 && frameCounter < 61)
						frameCounter++;
					if ((ui.loadState == 0 || ui.loadState == 3) && ui.loadingStage == -1 && frameCounter > 60){
						ui.accessRecord(0, null, 4);
						ui.enterGame(false);
						BattleScreen.game.frameDelay = ui.timer;
						// The intro animation counters are no longer needed once the game is
						// entered.
						cgCounters = null;
					}
					break;
				case 30:
					ui.update();
					break;
				case 10:
					startIntro();
					break;
				case 11:
					// After the fade-out updateCg sets frameCounter to -320 and cgPhase 2; here it
					// is stepped toward 0 to slide the title in, and once paint reports the title
					// animation finished (cgStage 2) the menu is shown.
					if (ui.cgPhase >= 2){
						frameCounter = ui.stepTowardLimit(frameCounter, 0, 2, false);
						if (cgStage == 2){
							BattleScreen.textLines = null;
							ui.returnToMenu();
						}
					}
					break;
				}
				// Input is handled after state logic and before repaint, so a key's effect is
				// visible in the same frame.
				if (keyPending)
					processKey();
				if (keyDelay > 0)
					keyDelay--;
				// refresh blocks until paint completes, so frameTime includes drawing.
				refresh();
				frameTime = System.currentTimeMillis() - frameStart;
				if (sleepMillis > 0){
					Thread.sleep(sleepMillis);
					sleepMillis = 0;
				} else if (frameTime < 60)
					Thread.sleep(60 - frameTime);
				// Advances the touch highlight timer; see touchFeedback.
				if (touchFeedback > -1)
					touchFeedback++;
				if (touchFeedback > 5)
					touchFeedback = -1;
			}
		} catch (Exception e){}
	}

	/**
	 * Loads the two cursor images once; later calls return early.
	 */
	private void loadOtherImages(){
		if (null != ui.cursorImages)
			return;
		ui.cursorImages = new Image[2];
		for (byte b = 0; b < ui.cursorImages.length; b++)
			ui.cursorImages[b] = ui.loadImageSafe("other/" + b);
	}

	/**
	 * Index of the current intro step; also set to 2 to signal that the title animation has
	 * finished.
	 */
	private byte cgStage = 0;

	public final void showMainMenu(){
		cgStage = 2;
		// With no save (saveData[0] is -1) the cursor starts on item 1, skipping the continue
		// entry; processKey uses the same lower bound.
		BattleScreen.cursors[0][0] = BattleScreen.cursors[0][1] = (byte) (ui.saveData[0] == -1 ? 1 : 0);
		// Seven entries indexed by the menu cursor; processKey's confirm switch maps indexes 0-6
		// to continue, new game, sound, help, about, the game-centre prompt and exit.
		ui.setStringTable(
				new String[]
					{
							"旧的回忆", "新的开始", "声音      ", "帮  助", "关  于", "QQ游戏中心", "退  出"
					});
		screenState = 60;
		subState = 0;
	}

	public final void paint(Graphics g){
		try{
			ui.setGraphics(backGraphics);
			backGraphics.setFont(font);
			// Clip is reset each frame because helpers may narrow it.
			backGraphics.setClip(0, 0, 240, 320);
			switch (screenState){
			case 0:
				drawSplash(backGraphics);
				break;
			case 1:
				ui.fillRect(0, 0, 0, 240, 320);
				ui.drawColoredText("是否打开音乐", 120, 136, Graphics.HCENTER | Graphics.TOP, 0, 0);
				ui.drawColoredText("（关闭声音游戏更流畅）", 120, 160, Graphics.HCENTER | Graphics.TOP, 5, 0); 

				ui.drawColoredText("否", 236, 320, Graphics.RIGHT | Graphics.BOTTOM, 0, 0);
				ui.drawColoredText("是", 4, 320, Graphics.LEFT | Graphics.BOTTOM, 0, 0);
				break;
			case 11:
				// During the cutscene the intro logic advances from paint, once per repaint,
				// through updateCg.
				if (ui.cgPhase < 2)
					updateCg();
				else{
					ui.fillRect(2986239, 0, 0, 240, 320);
					drawCgAnim(0, 0, frameCounter, false);
					drawCgAnim(2, 2, 0, false);
					// The title layer starts only after the slide-in has reached 0; its completion
					// sets cgStage 2, which run watches.
					if (frameCounter == 0)
						if (drawCgAnim(1, 1, 0, true))
							cgStage = 2;
				}
				// The skip prompt appears only when a save exists, matching the 0-key check in
				// processKey.
				if (ui.saveData[0] != -1)
					ui.drawPrompt(120, 318, Graphics.HCENTER | Graphics.BOTTOM, 9);
				break;
			case 20:
				ui.fillRect(0, 0, 0, 240, 320);
				ui.drawColoredText("小提示", 120, 20, Graphics.HCENTER | Graphics.TOP, 9, 0);
				ui.drawWrappedText(ui.hintText, 120, 49, 9, 0);
				drawProgressBar(30, 282, 180, 60, frameCounter, true);
				break;
			case 30:
				ui.paintGame(backGraphics);
				break;
			case 60:
				switch (subState){
				case 4:
					ui.drawButton(0, 0, 240, 320, 0);
					backGraphics.setColor(0);
					drawPage(backGraphics, BattleScreen.textLines, 7, 24, 28, 0);
					ui.drawSoftKeys(false, true);
					break;
				case 5:
					ui.drawButton(0, 0, 240, 320, 0);
					backGraphics.setColor(0xFFC300);
					// Subtraction binds tighter than the shift, so this is (320 - 28 * n) / 2; for
					// 7 items, (320 - 196) >> 1 = 62.
					drawPage(backGraphics, BattleScreen.textLines, 8, 120, 320 - 28 * BattleScreen.menuItems.length >> 1,
							Graphics.HCENTER | Graphics.TOP);
					ui.drawSoftKeys(false, true);
					break;
				case 10:
					drawPromo(backGraphics);
					break;
				case 1:
					drawSaveSlot(backGraphics, false);
					ui.drawSoftKeys(true, true);
					break;
				case 2:
					drawTextPanel(backGraphics, 8);
					ui.drawSoftKeys(true, true);
					break;
				case 0:
					ui.fillRect(2986239, 0, 0, 240, 320);
					drawCgAnim(0, 0, 0, false);
					drawCgAnim(2, 2, 0, false);
					drawCgAnim(1, 1, 0, true);
					drawMainMenu(backGraphics, 120, 265);
					// blinkTick runs 1, 2, 3, -3, -2, -1, 0, ...; abs/2 gives 0 or 1, alternating
					// the two promo images (promoCount is 2).
					if (++blinkTick > 3)
						blinkTick = -3;
					backGraphics.drawImage(promoImages[Math.abs(blinkTick) / 2], 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
					ui.drawSoftKeys(true, false);
					break;
				case 9:
					backGraphics.setColor(0x000000);
					backGraphics.fillRect(0, 0, 240, 320);
					backGraphics.setColor(0xFFFFFF);
					ui.drawOutlinedString(backGraphics, "更多精彩尽在", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
					ui.drawOutlinedString(backGraphics, "QQ游戏中心", 120, 160, Graphics.HCENTER | Graphics.TOP);
					ui.drawSoftKeys(true, true);
					break;
				default:
					break;
				}
				break;
			case 101:
				ui.drawPanelText(pendingText, 224, 0);
				ui.drawSoftKeys(true, true);
				break;
			case 103:
				ui.fillRect(2986239, 0, 0, 240, 320);
				backGraphics.setColor(0xFFC300);
				backGraphics.drawString("游戏暂停", 120, 158, Graphics.HCENTER | Graphics.BOTTOM);
				ui.drawOutlinedString(backGraphics, "按0键继续游戏", 120, 162, Graphics.HCENTER | Graphics.TOP);
				break;
			}
			// Composition order: game buffer at (189,17), background on top, then icons.
			g.drawImage(backBuffer, 189, 17, 0);
			g.drawImage(background, 0, 0, 0);
			for (int i = 0; i < 12; i++){
				g.drawImage(iconsOff[i], iconPositions[i][0], iconPositions[i][1], iconPositions[i][2]);
				// Pressed highlight only while touchFeedback is 1 to 4, i.e. a few frames after a
				// tap.
				if (selectedIcon != 0 && touchFeedback > 0 && touchFeedback < 5)
					g.drawImage(iconsOn[selectedIcon - 12], iconPositions[selectedIcon][0], iconPositions[selectedIcon][1],
							iconPositions[selectedIcon][2]);
			}
		} catch (Exception e){}
	}

	/**
	 * The panel box starts at 244 + drawY and text at 248 + drawY; with drawY 8 the text begins at
	 * y 256.
	 */
	public final void drawTextPanel(Graphics g, int drawY){
		int y = 248 + drawY;
		ui.drawButton(0, y - 4, 240, 60, 0);
		g.setColor(0xD4F0FF);
		drawPage(g, BattleScreen.textLines, 8, 120, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Shows only the item under the cursor between left and right arrows; slot 3's banner
	 * animation is drawn 142 px above drawY (123 for drawY 265).
	 */
	private void drawMainMenu(Graphics g, int x, int drawY){
		drawCgAnim(3, 3, drawY - 160 + 18, true);
		ui.drawColoredText(BattleScreen.menuItems[BattleScreen.cursors[0][0]], x, drawY, Graphics.HCENTER | Graphics.TOP, 13, 0);
		// Item 2 is the sound entry, so it also shows the volume bars.
		if (BattleScreen.cursors[0][0] == 2)
			ui.drawBars(x + 5 + 4, drawY + 3, volumeLevel, 0xE5F9F7);
		ui.drawArrows(x - 72 - 12, drawY + 12, 168, true, true);
	}

	/**
	 * Set by drawPage; processKey bounds pageIndex with it, so the bound reflects the last painted
	 * page.
	 */
	private byte pageCount;
	public byte pageIndex = 0;

	// 分页绘制文本，每页 perPage 行
	private void drawPage(Graphics g, StringBuffer[] lines, int perPage, int x, int y, int anchor){
		// pageIndex selects a window of perPage lines, spaced 26 px apart.
		byte start = (byte) (perPage * pageIndex);
		for (byte b = start; b < start + perPage && b < lines.length; b++)
			ui.drawColoredText(lines[b].toString(), x, y + (b - start) * 26, anchor, 0, 0);
		if (lines.length > perPage){
			// Ceiling division: 17 lines at 8 per page give 2 + 1 = 3 pages.
			pageCount = (byte) (lines.length / perPage + (lines.length % perPage != 0 ? 1 : 0));
			ui.drawColoredText(pageIndex + 1 + "/" + pageCount, 120, 318, Graphics.HCENTER | Graphics.BOTTOM, 0, 0);
			ui.drawArrows(48, 308, 144, true, true);
		} else
			pageCount = 1;
	}

	/**
	 * On going to the background the pending key is cleared and the state is redirected: in game
	 * to 100, which showNotify resumes, and intro or menu to the pause screen 103 with returnState
	 * recording where to return.
	 */
	public final void hideNotify(){
		ui.accessRecord(0, null, 4);
		keyPending = false;
		keyDelay = 0;
		if (screenState == 30 && ui.state != -40 && ui.state != -125 && ui.state != -127)
			screenState = 100;
		else if (screenState == 11){
			returnState = 11;
			screenState = 103;
		} else if ((screenState == 60 && (ui.state != -125) && (ui.state != -127))
				|| (screenState == 60 && (subState != 8 && subState != 10))){
			returnState = 60;
			screenState = 103;
		}
		if (musicEnabled)
			stopMusic();
	}

	/**
	 * Resuming from 100 returns to play in ui.state 127, saving the previous ui.state in
	 * returnState unless it was already 127; otherwise the current track restarts when music is
	 * on, except in ui.state 24.
	 */
	public final void showNotify(){
		if (screenState == 100){
			screenState = 30;
			if (ui.state != 127){
				returnState = ui.state;
				ui.state = 127;
			}
		} else if (music != null && musicEnabled && ui.state != 24)
			playMusic(music.track, true);
	}

	public final void keyPressed(int key){
		// 数字键2/8/4/6映射为方向键，中键映射为5键
		if (ui.state != -125){
			if (key == KEY_NUM2){
				key = -1;
			} else if (key == KEY_NUM8){
				key = -2;
			} else if (key == KEY_NUM4){
				key = -3;
			} else if (key == KEY_NUM6){
				key = -4;
			} else if (key == -5)
				key = KEY_NUM5;
		}
		// Only records the key; processKey acts on it on the loop thread.
		keyPending = true;
		GameScreen.lastKey = key;
	}

	/**
	 * First matching rectangle in the group wins; on a hit it posts that rectangle's key code and
	 * starts the pressed-icon highlight, returning k + 1, or -1 on a miss. A tap at (580, 200) on
	 * group 3 hits its first rectangle and posts key 48.
	 */
	public final int hitTest(int index, int x, int y){
		for (int k = 0; k < hotspots[index].length; k++)
			if (x >= hotspots[index][k][0] && x < hotspots[index][k][2] && y >= hotspots[index][k][1]
					&& y < hotspots[index][k][3]){
				lastKey = hotspots[index][k][4];
				keyPending = true;
				touchFeedback = 0;
				selectedIcon = hotspots[index][k][5];
				return k + 1;
			}
		return -1;
	}

	/**
	 * Several groups are tested in turn and each hit overwrites lastKey, so where rectangles
	 * overlap the later group's key is the one processed.
	 */
	public final void pointerPressed(int x, int y){
		if (ui.messageIndex < 0 && ui.scriptState == 0)
			hitTest(3, x, y);
		hitTest(0, x, y);
		hitTest(7, x, y);
		switch (screenState){
		case 11:
			hitTest(1, x, y);
			break;
		case 2:
			hitTest(6, x, y);
			break;
		case 60:
			if (subState == 0)
				hitTest(5, x, y);
			break;
		case 30:
			switch (ui.state){
			case 20:
				if (ui.selectMode == -3)
					hitTest(2, x, y);
				break;
			case 21:
				hitTest(2, x, y);
				break;
			case 127:
				hitTest(1, x, y);
				break;
			case -10:
				if (BattleScreen.game.mode == 0)
					hitTest(3, x, y);
				if (BattleScreen.game.mode == 22)
					hitTest(1, x, y);
				if (BattleScreen.game.mode == 1)
					hitTest(2, x, y);
				break;
			}
			break;
		case 103:
			hitTest(1, x, y);
			break;
		default:
			break;
		}
	}

	/**
	 * Releasing stops repeat and restores the slow initial repeat rate.
	 */
	public final void pointerReleased(int x, int y){
		keyPending = false;
		keyDelay = 0;
		keyRepeat = 8;
	}

	/**
	 * Runs on the loop thread; most branches call ui.clearKey so one press acts once.
	 */
	private final void processKey(){
		switch (screenState){
		case 1:
			// -6 is the choice drawn at bottom left and enables music; -7 disables it; both move
			// to the intro.
			if (lastKey == -6 || lastKey == -7){
				musicEnabled = (lastKey == -6);
				screenState = 10;
				initMusic();
				ui.init();
				if (musicEnabled){
					// Re-enabling music after a volume of 0 restores 30 so it is audible.
					if (volumeLevel == 0)
						volumeLevel = 30;
					music.volume = volumeLevel;
				} else
					music.volume = volumeLevel = 0;
			}
			ui.clearKey();
			break;
		case 11:
			// Skipping the intro is allowed only when a save exists.
			if(ui.saveData[0] != -1 && lastKey == KEY_NUM0) {
				loadCg(0);
				BattleScreen.textLines = null;
				ui.returnToMenu();
			}
			ui.clearKey();
			break;
		case 60:
			switch (subState){
			case 10:
				handlePromoKey();
				ui.clearKey();
				break;
			case 9:
				if (lastKey == -6){
					midlet.wap(0, null, "QQ游戏中心");
					quit = true;
					midlet.destroyApp(true);
				} else if (lastKey == -7){
					screenState = 60;
					subState = 0;
				}
				ui.clearKey();
				break;
			case 0:
				// Throttles held keys on the main menu; see isKeyDelayed.
				if (isKeyDelayed())
					break;
				else if (ui.isVerticalKey(lastKey)){
					// The lower bound is 1 when no save exists, keeping the cursor off the
					// continue entry.
					BattleScreen.cursors[0][0] = ui.moveCursor(BattleScreen.cursors[0][0], ui.saveData[0] == -1 ? 1 : 0, BattleScreen.menuItems.length - 1,
							lastKey);
					// Restarts slot 3 (the banner drawn by drawMainMenu) for the newly selected
					// item.
					cgCounters[6] = cgCounters[7] = 0;
					break;
				} else if (ui.isConfirmKey(lastKey)){
					ui.clearKey();
					switch (BattleScreen.cursors[0][0]){
					case 0:
						if (ui.saveData[0] == -1){
							newGame();
							if (musicEnabled)
								stopMusic();
						} else{
							ui.loadSave();
							ui.accessRecord(1, null, 4);
							ui.saveData = ui.accessRecord(7, null, 1);
							ui.memberCount = 0;
							// Counts party members from bits 0-2 of saveData[8]; for 5 (binary
							// 101) memberCount becomes 2.
							for (byte b = 2; b > -1; b--)
								if ((ui.saveData[8] & (1 << b)) != 0)
									ui.memberCount++;
							ui.prepareLoad();
							ui.loadProgress = 0;
							// Shows the save summary; confirming there continues the game.
							subState = 1;
						}
						break;
					case 1:
						if (ui.saveData[0] == -1){
							newGame();
							if (musicEnabled)
								stopMusic();
							BattleScreen.textLines = null;
						} else{
							// With a save present, starting anew first asks for confirmation
							// because it overwrites the record.
							subState = 2;
							ui.wrapText("这将清除您之前的所有记录，是否继续？", 192, 0);
						}
						break;
					case 2:
						changeVolume(0);
						playMusic(menuTrack, true);
						break;
					case 3:
						showHelp(false);
						break;
					case 4:
						subState = 5;
						pageIndex = 0;
						pageCount = 1;
						ui.wrapText("游戏名:龙神传说2#n发行商:示例发行#n客服电话:#n000-00000000#n客服Email:#nservice@publisher.example#n开发商:示例工作室#n", 192, 0);
						break;
					case 5:
						subState = 9;
						break;
					case 6:
						// Opened in exit mode, so its back key quits the application.
						openPromo(BattleScreen.randomInt(3), true);
						break;
					}
					break;
				} else if (lastKey == -7){
					// Opened in browse mode, so its back key returns to the menu.
					openPromo(0, false);
					ui.clearKey();
				}
				break;

			case 1:
				if (ui.isConfirmKey(lastKey)){
					if (musicEnabled)
						stopMusic();
					cgImages = null;
					BattleScreen.menuItems = null;
					continueGame();
				} else if (lastKey == -7){
					showMainMenu();
				}
				ui.clearKey();
				break;

			case 2:
				if (ui.isConfirmKey(lastKey)){
					newGame();
					if (musicEnabled)
						stopMusic();
					BattleScreen.textLines = null;
				} else if (lastKey == -7){
					subState = 0;
					BattleScreen.textLines = null;
				}
				ui.clearKey();
				break;

			case 4:
				if (lastKey == -7){
					BattleScreen.textLines = null;
					// Help opened from the game returns into it in mode 1 and state 24 instead of
					// the menu.
					if (fromAbout){
						screenState = 30;
						BattleScreen.game.setMode(1);
						BattleScreen.game.changeState(24);
						BattleScreen.game.setGameState(1);
						ui.textIndex = 3;
					} else{
						showMainMenu();
						BattleScreen.cursors[0][0] = 3;
					}
				} else if (ui.isHorizontalKey(lastKey) || ui.isVerticalKey(lastKey))
					pageIndex = ui.moveCursor(pageIndex, 0, pageCount - 1, lastKey);
				ui.clearKey();
				break;

			case 5:
				if (lastKey == -7){
					BattleScreen.menuItems = null;
					showMainMenu();
					// Returns with the cursor on the item that opened the page.
					BattleScreen.cursors[0][0] = 4;
					pageIndex = 0;
				} else if (ui.isHorizontalKey(lastKey) || ui.isVerticalKey(lastKey))
					pageIndex = ui.moveCursor(pageIndex, 0, pageCount - 1, lastKey);
				ui.clearKey();
				break;
			}
			break;
		case 30:
			ui.onKey(lastKey);
			break;
		case 103:
			// Only 0 resumes; an interrupted intro is not resumed but goes straight to the menu
			// with title CG 0 loaded.
			if (lastKey == KEY_NUM0){
				if (musicEnabled)
					playMusic(music.track, true);
				if (returnState == 11){
					loadCg(0);
					ui.returnToMenu();
					return;
				}
				screenState = returnState;
			}
			break;
		case 101:
			// Confirming drops image references, stops music and ends the application; -7 returns
			// to menu state 60.
			if (ui.isConfirmKey(lastKey)){
				background = null;
				iconsOff = iconsOn = null;
				if (musicEnabled)
					stopMusic();
				cgImages = null;
				BattleScreen.menuItems = null;
				quit = true;
				midlet.destroyApp(true);
			} else if (lastKey == -7)
				screenState = 60;
			ui.clearKey();
			break;
		}
	}

	/**
	 * The loading screen is painted once before BattleTurn is constructed, so the hint is on
	 * display first.
	 */
	public final void continueGame(){
		frameCounter = 0;
		screenState = 20;
		ui.loadHint();
		refresh();
		new BattleTurn(ui, 3);
	}

	/**
	 * readPos is reset so the hint file is parsed from its start; one line is picked at random.
	 */
	private void pickHint(){
		ui.readPos = 0;
		StringBuffer[] hints = ui.readStringBuffers(ui.readResource("data/other/hint.t", -1));
		ui.hintText = hints[BattleScreen.randomInt(hints.length)].toString();
	}

	/**
	 * Reads the help text, wraps it to 192 px and opens help page 4 at its first page.
	 */
	public final void showHelp(boolean about){
		screenState = 60;
		subState = 4;
		fromAbout = about;
		pageIndex = 0;
		pageCount = 1;
		BattleScreen.menuItems = null;
		ui.readPos = 0;
		ui.wrapText(ui.readStringBuffers(ui.readResource("data/about.t", -1))[0].toString(), 192, 0);
	}

	private void beginNewGame(){
		// Proceeds only when accessRecord(0, null, 5) returns null; otherwise shows an
		// out-of-storage message and stays in the menu.
		if (ui.accessRecord(0, null, 5) == null){
			System.gc();
			cgImages = null;
			ui.saveData = ui.accessRecord(7, null, 1);
			// -1 in saveData[0] is the no-save marker tested throughout the menu.
			ui.saveData[0] = -1;
			cgImages = null;
			BattleScreen.menuItems = null;
			System.gc();
			frameCounter = 0;
			screenState = 20;
			ui.loadHint();
			refresh();
			new BattleTurn(ui, 0);
		} else
			ui.showMessage("存储空间不足！", -1);
	}

	public final void newGame(){
		beginNewGame();
	}

	public final void keyReleased(int key){
		keyPending = false;
		keyDelay = 0;
		keyRepeat = 8;
	}

	/**
	 * Accelerating repeat: the first press passes and sets keyDelay to 8; run decrements it each
	 * frame, so the next accepted repeat comes 8 frames later, then 7, and so on down to 1 frame.
	 * Release resets the rate to 8.
	 */
	public final boolean isKeyDelayed(){
		if (keyDelay == 0){
			keyDelay = keyRepeat;
			if (keyRepeat > 1)
				keyRepeat--;
		} else
			return true;
		return false;
	}

	/**
	 * Frames 0-14 show image 0 on orange, 15-31 image 1 on black; at 32 both are released, the
	 * menu images load and the music prompt (state 1) follows.
	 */
	private void drawSplash(Graphics g){
		if (null == cgImages){
			cgImages = new Image[2];
			cgImages[0] = ui.loadImage("wsh", 0);
			cgImages[1] = ui.loadImage("wsh", 1);
		}
		if (fadeFrame >= 0 && fadeFrame < 15){
			g.setColor(0xFF9000);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(cgImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		} else if (fadeFrame >= 15 && fadeFrame < 32){
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(cgImages[1], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		} else if (fadeFrame >= 32){
			cgImages = null;
			fadeFrame = 0;
			loadPromoImages();
			loadOtherImages();
			screenState = 1;
			BattleScreen.graphics = g;
		}
		fadeFrame++;
	}

	/**
	 * Reads the caption lines, allocates 4 animation slots, loads CG 2 and starts at step 0.
	 */
	public final void startIntro(){
		BattleScreen.game.resetAll();
		screenState = 11;
		ui.readPos = 0;
		BattleScreen.textLines = ui.readStringBuffers(ui.readResource("data/cg/cg.t", -1));
		cgCounters = null;
		cgCounters = new byte[8];
		loadCg(2);
		cgStage = 0;
		ui.fadeStep = 0;
		ui.cgPhase = 0;
		setupCgStep(cgStage);
	}

	/**
	 * Each step sets the caption line (textIndex, -1 for none), its y (frameCounter), how many
	 * frames it holds (timer), the animation layer (cgLayer: magnitude minus 1 is the animation
	 * index, sign selects looping, 0 none) and fadeStep; loadCg(-1) only resets counters.
	 */
	private void setupCgStep(int step){
		if (step == 0){
			ui.textIndex = 0;
			frameCounter = 112;
			ui.textSpeed = 5;
			ui.resetText(0, 0);
			ui.timer = 55;
		} else if (step == 1){
			ui.textIndex = -1;
			ui.timer = 25;
			ui.cgLayer = 1;
		} else if (step == 2){
			ui.textIndex = 1;
			ui.resetText(0, 0);
			ui.timer = 70;
		} else if (step == 3){
			loadCg(1);
			ui.textIndex = 2;
			frameCounter = 88;
			ui.resetText(0, 0);
			ui.timer = 100;
			ui.cgLayer = -1;
			ui.fadeStep = 1;
		} else if (step == 4){
			ui.textIndex = -1;
			ui.timer = 4;
			ui.fadeStep = -1;
		} else if (step == 5){
			loadCg(2);
			ui.textIndex = -1;
			ui.timer = 25;
			ui.cgLayer = 2;
		} else if (step == 6){
			ui.textIndex = 3;
			frameCounter = 112;
			ui.resetText(0, 0);
			ui.timer = 120;
		} else if (step == 7){
			loadCg(-1);
			ui.textIndex = -1;
			ui.timer = 25;
			ui.cgLayer = 3;
		} else if (step == 8){
			ui.textIndex = 4;
			ui.resetText(0, 0);
			ui.timer = 100;
		} else if (step == 9){
			loadCg(3);
			ui.textIndex = 5;
			frameCounter = 200;
			ui.resetText(0, 0);
			ui.timer = 100;
			ui.cgLayer = 1;
			ui.fadeStep = 1;
		} else if (step == 10){
			ui.textIndex = -1;
			ui.timer = 4;
			ui.fadeStep = -1;
		} else if (step == 11){
			ui.cgLayer = 0;
			ui.textIndex = 6;
			frameCounter = 112;
			ui.resetText(0, 0);
			ui.timer = 120;
		} else if (step == 12){
			loadCg(4);
			ui.fadeStep = 1;
			ui.cgLayer = 1;
			ui.textIndex = 7;
			frameCounter = 40;
			ui.resetText(0, 0);
			ui.timer = 90;
		} else if (step == 13){
			ui.textIndex = 8;
			frameCounter = 40;
			ui.resetText(0, 0);
			ui.timer = 70;
		} else if (step == 14){
			loadCg(-1);
			ui.cgLayer = 2;
			ui.textIndex = 9;
			frameCounter = 224;
			ui.resetText(0, 0);
			ui.timer = 80;
		}
	}

	/**
	 * Phase 0 draws the step and counts down its timer; step 15 has no branch, so one further
	 * frame passes before phase 1 fades out. Phase 1 ends by loading title CG 0 and placing it at
	 * -320 for run's slide-in.
	 */
	private void updateCg(){
		if (ui.cgPhase == 1 && ui.stepFadeOut()){
			ui.cgPhase = 2;
			loadCg(0);
			frameCounter = -320;
			cgStage = 0;
			return;
		} else if (ui.cgPhase == 0){
			ui.fillRect(0, 0, 0, 240, 320);
			if (ui.cgLayer != 0)
				drawCgAnim(BattleScreen.absValue(ui.cgLayer) - 1, 0, 0, ui.cgLayer > 0);
			if (ui.fadeStep == 0 && ui.textIndex != -1)
				ui.drawRevealText(BattleScreen.textLines[ui.textIndex].toString(), 120, frameCounter, 10, ui.textSpeed);
			if (ui.fadeStep != 0 && ui.stepFadeIn())
				ui.fadeStep = 0;
			if (ui.timer > 0)
				ui.timer--;
			else if (cgStage < 15)
				setupCgStep(++cgStage);
			else{
				ui.cgPhase = 1;
				ui.fadeStep = -1;
			}
		}
	}

	/**
	 * The three readers share ui.readPos, so positions, frame tables and tile tables must be read
	 * in this order. Counters are zeroed even when cg is -1, so cgCounters must already exist.
	 */
	private void loadCg(int cg){
		if (cg > -1){
			cgImages = null;
			cgImages = new Image[1];
			cgImages[0] = ui.loadImageSafe("data/cg/" + cg);
			ui.readPos = 0;
			byte[] data = ui.readResource("data/cg/" + cg + ".data", -1);
			cgPositions = ui.readShortMatrix(data, 2);
			cgFrames = ui.readShortTables(data, 2);
			cgTiles = ui.readShortTables(data, 2);
		}
		for (int i = 0; i < cgCounters.length; i++)
			cgCounters[i] = 0;
	}

	/**
	 * cgTiles[index] rows are {frameId, hold}; a row advances when the tick count exceeds hold, so
	 * hold 2 shows a frame for 3 calls. Returns true when the sequence ends, then holds the last
	 * row if loop is set, or restarts.
	 */
	private boolean drawCgAnim(int index, int slot, int y, boolean loop){
		ui.drawSpriteFrameShort(cgImages[0], cgPositions, cgFrames, cgTiles[index][cgCounters[slot * 2]][0], 120, 160 + y, 0);
		if (++cgCounters[slot * 2 + 1] > cgTiles[index][cgCounters[slot * 2]][1]){
			cgCounters[slot * 2]++;
			cgCounters[slot * 2 + 1] = 0;
		}
		if (cgCounters[slot * 2] >= cgTiles[index].length){
			if (loop)
				cgCounters[slot * 2] = (byte) (cgTiles[index].length - 1);
			else
				cgCounters[slot * 2] = 0;
			return true;
		}
		return false;
	}

	public final void drawSaveSlot(Graphics g, boolean isWrite){
		ui.drawButton(70, 42, 100, 28, 0);
		ui.drawColoredText(isWrite ? "保存进度" : "读取进度", 120, 43, Graphics.HCENTER | Graphics.TOP, 10, 0);
		ui.drawButton(6, 71, 228, 100, 0);
		// Party bits 0-3 of saveData[8] select portraits at x 48, 96, 144, 192.
		for (byte b = 3; b > -1; b--)
			if ((ui.saveData[8] & (1 << b)) != 0){
				ui.drawImageAt(ui.portraits[b], 48 * (b + 1), 138, Graphics.HCENTER | Graphics.BOTTOM, 0);
				ui.drawColoredText(BattleScreen.party[b].level + "级", 48 * (b + 1), 140, Graphics.HCENTER | Graphics.TOP, 0, 0);
			}
		ui.drawButton(6, 169, 228, 72, 0);
		ui.drawColoredText("地点:" + (isWrite ? ui.placeNames[BattleScreen.game.mapId] : ui.placeNames[ui.saveData[0]]), 120, 211,
				Graphics.HCENTER | Graphics.BOTTOM, 0, 0);
		int i = ui.gold;
		if (!isWrite)
			i = ((ui.saveData[4] & 255) << 24) | ((ui.saveData[3] & 255) << 16) | ((ui.saveData[2] & 255) << 8) | ui.saveData[1] & 255;
		ui.drawNumberText("" + i, (240 - ui.stringWidth("" + i) - 10) >> 1, 236, 0, 1);
		// From loadProgress 4 a loading message covers the summary.
		if(ui.loadProgress >= 4 && !isWrite){
			ui.fillRect(0, 0, 0, 240, 320);
			g.setColor(0xFFC300);
			g.drawString("载入中...", 120, 160, Graphics.HCENTER | Graphics.TOP);
		}
		if(ui.loadProgress > 0)
			drawProgressBar(60,290,120,10,ui.loadProgress,false);
	}

	/**
	 * The fill is value scaled to the inner width by ui.scaleShort; when visual is set a sprite
	 * runs along the bar at x 32 + progress.
	 */
	public final void drawProgressBar(int x, int y, int width, int total, int value, boolean visual){
		short progress = ui.scaleShort(value, width - 4, total);
		ui.fillRect(0x561E00, x, y - 2, width, 8);
		ui.fillRect(0x8A5001, x + 2, y, width - 4, 4);
		ui.fillRect(0xDAA50C, x + 2, y, progress, 4);
		if (visual && null != BattleScreen.game){
			if (null == GameData.sprites[1][0])
				BattleScreen.game.loadSprite("" + BattleScreen.game.spriteId, 0, 1);
			BattleScreen.game.frameDelay = 4;
			BattleScreen.game.drawSprite(32 + progress, 286, 5, false);
		}
	}

	public final void changeVolume(int buttonId){
		// Each press adds 30 and wraps past 90 to 0: 0, 30, 60, 90, 0.
		if (buttonId == 0 && (volumeLevel += 30) > 90){
			volumeLevel = 0;
		}
		if (volumeLevel == 0){
			musicEnabled = false;
			stopMusic();
		} else
			musicEnabled = true;
		music.volume = volumeLevel;
		// Clears the pending key so a held confirm does not cycle again.
		keyPending = false;
	}

	public final void playMusic(int index, boolean release){
		if (musicEnabled && music != null){
			soundOn = music.play(index, music.sources[index], release);
		}
	}

	public final void stopMusic(){
		if (music != null){
			soundOn = music.stop();
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so callers see the frame drawn before
	 * continuing.
	 */
	public final void refresh(){
		repaint();
		serviceRepaints();
	}

	/**
	 * Loads the two blinking menu promo images, files 3 and 4.
	 */
	public final void loadPromoImages(){
		promoImages = new Image[promoCount];
		for (int i = 0; i < promoImages.length; i++){
			try{
				promoImages[i] = Image.createImage("/tuijian/" + (i + 3) + ".png");
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * from selects exit mode (back key quits) or browse mode (back key returns, arrows page,
	 * counter shown); banners are files 0-2 and icons files 5-13.
	 */
	private void openPromo(int index, boolean from){
		promoIndex = index;
		backLabel = from ? "退出" : "返回";
		promo = new Image[3];
		promoIcons = new Image[9];
		for (int i = 0; i < promo.length; i++){
			try{
				promo[i] = Image.createImage("/tuijian/" + i + ".png");
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		for (int i = 0; i < 9; i++){
			try{
				promoIcons[i] = Image.createImage("/tuijian/" + (i + 5) + ".png");
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		promoTexts = new String[][]
		{
				{
						"特别推荐", "亲手打造您的妖兽", "亲手熔炼您的武器", "修仙炼妖传闪亮登场", "免费下载(不含通信费)"
				},
				{
						"特别推荐", "神秘的人性宠物", "获得途径各不同", "全新宠物震撼出场!", "免费下载(不含通信费)"
				},
				{
						"特别推荐", "斩妖伏魔录3", "斩妖巅峰之作!", "无尽爽快激情!", "免费下载(不含通信费)"
				}
		};
		subState = 10;
	}

	private String[][] promoTexts;

	private void drawPromo(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(promo[promoIndex], 120, 10, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < promoTexts[promoIndex].length; i++)
			ui.drawOutlinedString(g, promoTexts[promoIndex][i], 120, 10 + promo[promoIndex].getHeight() + i * font.getHeight(),
					Graphics.HCENTER | Graphics.TOP);
		if (++blinkTick > 3)
			blinkTick = -3;
		// Arrow icons move outward and inward with blinkTick; the highlighted thumbnail sits over
		// the plain one for the current page.
		g.drawImage(promoIcons[6], 15 - blinkTick, 225, Graphics.TOP | Graphics.LEFT);
		g.drawImage(promoIcons[7], 225 + blinkTick, 225, Graphics.TOP | Graphics.RIGHT);
		for (int i = 0; i < 3; i++)
			g.drawImage(promoIcons[i], 58 + i * 48, 223, Graphics.TOP | Graphics.LEFT);
		g.drawImage(promoIcons[3 + promoIndex], 58 + promoIndex * 48, 223, Graphics.TOP | Graphics.LEFT);
		g.drawImage(promoIcons[8], 120, 265, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xDF0024);
		g.fillRect(68, 268, underlineWidth, 3);
		if (backLabel.equals("返回")){
			ui.drawOutlinedString(g, (promoIndex + 1) + "/3", 120, 297, Graphics.TOP | Graphics.LEFT);
		}
		ui.drawOutlinedString(g, "免费下载", 3, 319, Graphics.LEFT | Graphics.BOTTOM);
		ui.drawOutlinedString(g, backLabel, 237, 319, Graphics.RIGHT | Graphics.BOTTOM);
		// Auto-paging: the underline grows 3 px per frame and, on reaching the icon width minus 4,
		// moves to the next of the three pages.
		underlineWidth += 3;
		if (underlineWidth >= promoIcons[8].getWidth() - 4){
			underlineWidth = 0;
			promoIndex++;
			if (promoIndex > 2)
				promoIndex = 0;
		}
	}

	private void handlePromoKey(){
		// Any key restarts the auto-page timer.
		underlineWidth = 0;
		if (lastKey == -3 || lastKey == -1 || lastKey == KEY_NUM4){
			if (backLabel.equals("返回")){
				if (promoIndex > 0)
					promoIndex--;
				else
					promoIndex = 2;
			}
		} else if (lastKey == -4 || lastKey == -2 || lastKey == KEY_NUM6 || lastKey == KEY_NUM8 || lastKey == KEY_NUM7
				|| lastKey == KEY_NUM9 || lastKey == KEY_STAR || lastKey == KEY_POUND || lastKey == KEY_NUM0){
			if (backLabel.equals("返回")){
				if (promoIndex < 2)
					promoIndex++;
				else
					promoIndex = 0;
			}
		} else if (lastKey == KEY_NUM1){
			underlineWidth = 0;
			promoIndex = 0;
		} else if (lastKey == KEY_NUM2){
			underlineWidth = 0;
			promoIndex = 1;
		} else if (lastKey == KEY_NUM3){
			underlineWidth = 0;
			promoIndex = 2;
		} else if (lastKey == -6 || lastKey == KEY_NUM5 || lastKey == -5){
			// Select builds a download request from the current page's resource id and the app
			// property Term, hands it to midlet.wap and exits.
			String[] wap =
				{
						"RESOURCE_ID_1", "RESOURCE_ID_2",
						"RESOURCE_ID_3"
				};
			String handset = "Nokia";
			String screen = midlet.getAppProperty("Term");
			String url = "http://downloads.example/g/s?cid=CHANNEL_ID&aid=g_downApp&downType=bySeries&resId="
					+ wap[promoIndex] + "&chargeMethod=S&feeType=F&brand=" + handset + "&series=" + screen;
			midlet.wap(2, url, "精彩推荐");
			quit = true;
			midlet.destroyApp(true);
		} else if (lastKey == -7){
			if (backLabel.equals("返回")){
				promo = null;
				promoTexts = null;
				promoIcons = null;
				promoIndex = 0;
				ui.returnToMenu();
			} else{
				promo = null;
				promoTexts = null;
				promoIcons = null;
				quit = true;
				midlet.destroyApp(true);
			}
		}
	}
}
