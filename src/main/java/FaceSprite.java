import javax.microedition.lcdui.Image;

/**
 * An image cut into parts: parts rows are {x, y, w, h}, frames list the parts each frame draws
 * (as drawSpriteFrame reads them), and animations list each step's frame.
 */
public final class FaceSprite {

	public Image image;
	public byte[][] parts;
	public byte[][][] frames;
	public byte[][][] animations;

	/**
	 * Keeps the given arrays without copying them, so the sprite shares them with the caller.
	 */
	public static final FaceSprite create(Image image, byte[][] parts, byte[][][] frames, byte[][][] animations) {
		FaceSprite sprite = new FaceSprite();
		sprite.image = image;
		sprite.parts = parts;
		sprite.frames = frames;
		sprite.animations = animations;
		return sprite;
	}
}
