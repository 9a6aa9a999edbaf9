import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class FullScreenCanvas extends Canvas {

	// Load the default font once when the class is initialized.
	static {
		// The returned font is discarded; the call only runs once, when the class is initialized.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	// Request full-screen mode from the J2ME runtime.
	public FullScreenCanvas() {
		setFullScreenMode(true);
	}

	public void paint(Graphics g) {
	}

}
