import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The direct-graphics calls that the renderer makes, written on plain MIDP Graphics. MIDP Graphics
 * has no alpha, so an ARGB colour is drawn opaque.
 */
public final class Painter {

	private Graphics graphics;

	public Painter(Graphics g) {
		graphics = g;
	}

	public final void setArgbColor(int argb) {
		// The alpha byte is dropped, so 0x80FF0000 draws as opaque 0xFF0000.
		graphics.setColor(argb & 0xFFFFFF);
	}

	// manipulation: 0x2000 flips horizontally, 0x4000 vertically, 90/180/270 rotate counter-clockwise
	public final void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		// The low 13 bits hold the rotation in degrees, and the two flip bits lie above them.
		int rotation = manipulation & 0x1FFF;
		// Sprite's rotations turn clockwise, so a counter-clockwise 90 is TRANS_ROT270.
		int transform = rotation == 90 ? Sprite.TRANS_ROT270 : rotation == 180 ? Sprite.TRANS_ROT180
				: rotation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
		if ((manipulation & 0x2000) != 0)
			transform ^= Sprite.TRANS_MIRROR;
		if ((manipulation & 0x4000) != 0)
			transform ^= Sprite.TRANS_MIRROR_ROT180;
		// The whole image is drawn as one region.
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
