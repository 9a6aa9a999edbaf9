import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GraphicsUtil {

	// Factory helper that wraps a Graphics instance with the project-specific
	// painter API.
	public static final Painter createPainter(Graphics g) {
		return new Painter(g);
	}

	// Creates a blank mutable image; the pixel argument is not used.
	public static final Image createImage(int w, int h, int pixel) {
		// MIDP fills a new mutable image with white pixels, whatever pixel value is passed in.
		return Image.createImage(w, h);
	}

}
