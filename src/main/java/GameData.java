// 游戏进行中的状态
public final class GameData{
	// Sprites by group and index; group 1 holds the hero
	public static FaceSprite[][] sprites = new FaceSprite[2][1];
	public int frameDelay, mode, mapId, spriteId;
	// Sub-screen of the in-game menu: 1 the list, 2 the save screen
	public byte gameState;
	// Record 8: the purchase counters and unlocks
	public byte[] cooldowns;
	public boolean running;
	private int animStep, animTick;

	// The input mode of the world: 0 walking, 1 in a menu
	public final void setMode(int mode){
		this.mode = mode;
	}

	public final void changeState(int state){
		BattleScreen.app.ui.state = state;
	}

	public final void setGameState(int state){
		gameState = (byte) state;
	}

	public final void resetAll(){
		mapId = 0;
		mode = 0;
		gameState = 0;
		running = false;
	}

	// Reads data/sprite/name: the image, its parts, frames and animations
	public final void loadSprite(String name, int index, int group){
		BattleScreen ui = BattleScreen.app.ui;
		byte[] data = ui.readResource("data/sprite/" + name + ".data", -1);
		// Java evaluates the arguments left to right, so parts, then frames, then animations are
		// read from data in that order. Swapping the arguments changes what each one gets.
		ui.readPos = 0;
		sprites[group][index] = FaceSprite.create(ui.loadImageSafe("data/sprite/" + name), ui.readByteMatrix(data),
				ui.readByteCube(data), ui.readByteCube(data));
	}

	/**
	 * Draws the hero's animation anim, mirrored when flip is set. Each step stays for frameDelay
	 * calls plus one, and the steps repeat.
	 */
	public final void drawSprite(int x, int y, int anim, boolean flip){
		// The animation must have at least one step, because a length of 0 makes the modulo throw.
		FaceSprite hero = sprites[1][0];
		// animStep is shared by every animation. The modulo wraps it to the current one, so step 5
		// of a 4-step animation plays step 1.
		animStep %= hero.animations[anim].length;
		BattleScreen.app.ui.drawSpriteFrame(hero.image, hero.parts, hero.frames, hero.animations[anim][animStep][0], x, y, flip ? 1 : 0);
		// With frameDelay 3, animTick counts 1 to 4 and the step advances on the fourth call.
		if (++animTick > frameDelay){
			animTick = 0;
			animStep++;
		}
	}
}
