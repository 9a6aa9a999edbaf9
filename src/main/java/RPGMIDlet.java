import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏的入口：创建主画布并启动主循环
public final class RPGMIDlet extends MIDlet{
	private GameScreen screen;

	// The screen is created once; a start after a pause keeps it.
	protected void startApp(){
		if (screen == null){
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			screen.start();
		}
	}

	protected void pauseApp(){
		screen.pause();
	}

	// Stops the main loop and ends the MIDlet. The host calls this again on notifyDestroyed, so
	// only the first call notifies it.
	public void destroyApp(boolean unconditional){
		if (screen != null){
			// quit is set before the reference is dropped, so the running loop still sees it.
			screen.quit = true;
			screen = null;
			notifyDestroyed();
		}
	}

	// Hands a page to the phone's browser; a null url is the game centre's page.
	public void wap(int type, String url, String title){
		try{
			// A failed request is only printed, and the game goes on.
			platformRequest(url != null ? url : "http://gamecentre.example/");
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
