import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

/**
 * Runs RPGMIDlet in MicroEmulator's headless device in this JVM, with the records in memory, and
 * sends keys and taps the way the host does.
 */
final class Phone {
	static GameScreen screen;
	static BattleScreen ui;
	// What the host was asked to show, the pages handed to the phone among them
	static final List<String> pages = new Vector<String>();

	/**
	 * Starts the MIDlet. A running one is first quit from its pause box, then started again as the
	 * host's launcher does; the records stay. A phone starts each MIDlet with fresh classes, which
	 * this host keeps, so the shop's single instance is cleared.
	 */
	static void start() throws Exception {
		if (screen == null) {
			// Gathers the host's messages, the pages handed to the phone among them, so tests can
			// read them.
			Message.addListener((level, title, text, e) -> pages.add(text));
			// The system class loader gives the game the test's own classes, so tests read and set
			// its static fields directly.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "640", "360", "RPGMIDlet" });
		} else {
			if (running())
				quit();
			// The ended MIDlet's thread starts the host's launcher after the game is gone, and the
			// next MIDlet starts once the launcher names itself as the current one
			Common emulator = (Common) MIDletBridge.getMicroEmulator();
			waitFor(() -> {
				Launcher launcher = emulator.getLauncher();
				return launcher.getCurrentMIDlet() == launcher;
			});
			emulator.initMIDlet(true);
		}
		GameScreen[] started = new GameScreen[1];
		// The old screen may still be shown for a moment, so the wait is for a different one.
		waitFor(() -> (started[0] = shown()) != null && started[0] != screen);
		screen = started[0];
		ui = screen.ui;
		set(PurchaseManager.class, null, "instance", null);
	}

	static boolean running() {
		return shown() != null;
	}

	/**
	 * The game screen that RPGMIDlet shows, or null while the host has no MIDlet access or no display
	 * access, as it has between two MIDlets. The host is read once.
	 */
	static GameScreen shown() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		DisplayAccess display = access == null ? null : access.getDisplayAccess();
		// The MIDlet type is checked so the launcher's display is never taken for the game.
		Object current = display == null || !(access.midlet instanceof RPGMIDlet) ? null : display.getCurrent();
		return current instanceof GameScreen ? (GameScreen) current : null;
	}

	static void quit() throws Exception {
		// Pausing brings up the pause box, and -6 quits from it.
		MIDletBridge.getMIDletAccess().pauseApp();
		press(-6);
		waitFor(() -> !running());
	}

	static DisplayAccess host() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Holds each key until a whole frame has read it, as a player's press lasts a few frames. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			DisplayAccess display = host();
			display.keyPressed(key);
			// Two frames make sure at least one whole frame starts while the key is down.
			frames(2);
			display.keyReleased(key);
			frames(1);
		}
	}

	static void tap(int x, int y) throws Exception {
		DisplayAccess display = host();
		display.pointerPressed(x, y);
		frames(2);
		display.pointerReleased(x, y);
		frames(1);
	}

	/** Waits for the game loop to start n frames, or to end. */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			long start = screen.frameStart;
			// A quit also ends the wait, so a game that ended does not hang the test until the
			// timeout.
			waitFor(() -> screen.frameStart != start || screen.quit);
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// A condition that never holds fails the test after 120 seconds.
		long end = System.currentTimeMillis() + 120000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** A fresh start to the main menu: music on at the prompt, and 0 after a pause skips the intro. */
	static void toMenu() throws Exception {
		start();
		waitFor(() -> screen.screenState == 1);
		press(-6);
		waitFor(() -> screen.screenState == 11);
		// Hiding and showing the screen pauses it, so that 48 can skip the intro.
		screen.hideNotify();
		screen.showNotify();
		press(48);
		waitFor(() -> screen.screenState == 60);
	}

	/** Moves the main menu's cursor to the item and confirms it. */
	static void choose(int item) throws Exception {
		// The cursor moves one step per press until it reaches the item.
		while (BattleScreen.cursors[0][0] != item)
			press(-2);
		press(53);
	}

	/** A new game from a fresh start, to the world. */
	static void newGame() throws Exception {
		toMenu();
		choose(1);
		// The clear-save prompt appears only when a save exists.
		if (subState() == 2)
			press(-6);
		waitFor(() -> screen.screenState == 30);
	}

	static int subState() throws Exception {
		// subState is private, so it is read by reflection and unboxed.
		return (Integer) get(GameScreen.class, screen, "subState");
	}

	static Object get(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}
}
