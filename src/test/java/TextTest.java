/*
 * Calls BattleScreen's text helpers directly on the running instance, started once at the sound
 * prompt. Drawing tests swap BattleScreen.graphics for Drawn, which records each string and
 * ignores colour and clip, and draw on the host's event thread so they do not overlap the game's
 * frames.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The text that the intro, the pages and the hints rest on: string tables, wrapping, the reveal and
 * the scroll.
 */
public class TextTest {
	/** Keeps the strings drawn, in order, once each. */
	static final class Drawn extends Graphics {
		/**
		 * A LinkedHashSet keeps first-draw order and drops repeats, so a line redrawn every frame
		 * counts once.
		 */
		final Set<String> texts = new LinkedHashSet<String>();

		public void drawString(String text, int x, int y, int anchor) {
			texts.add(text);
		}

		public void setColor(int color) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void clipRect(int x, int y, int w, int h) {
		}
	}

	BattleScreen ui() {
		return Phone.ui;
	}

	@BeforeClass
	public static void startAtTheSoundPrompt() throws Exception {
		Phone.start();
		Phone.waitFor(() -> Phone.screen.screenState == 1);
	}

	/** Draws on the host's event thread, between two of the game's frames, as the game's paint does. */
	static void betweenFrames(Runnable draw) throws Exception {
		boolean[] done = new boolean[1];
		// callSerially runs the drawing between repaints on the host's event thread; the flag lets
		// the test thread wait until it has run.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			draw.run();
			done[0] = true;
		});
		Phone.waitFor(() -> done[0]);
	}

	@Test
	public void aTableOf128StringsReadsWhole() {
		// Each entry is a length byte then big-endian UTF-16 chars: 1, 0x4E, i. A count of 128 is
		// -128 as a signed byte, so the whole table reads back only when the count is taken
		// unsigned; entry 127 becomes U+4E7F.
		byte[] table = new byte[1 + 128 * 3];
		table[0] = (byte) 128;
		for (int i = 0; i < 128; i++) {
			table[1 + i * 3] = 1;
			table[2 + i * 3] = 0x4E;
			table[3 + i * 3] = (byte) i;
		}
		ui().readPos = 0;
		StringBuffer[] strings = ui().readStringBuffers(table);
		assertEquals(128, strings.length);
		assertEquals("\u4E7F", strings[127].toString());
	}

	@Test
	public void aTextEndingInAColourTagKeepsItsLastLine() {
		// Colour tags stay in the line text, and a tag at the very end still leaves the line in
		// place.
		StringBuffer[] lines = ui().wrapText("共100#3金#0", 192);
		assertEquals(1, lines.length);
		assertEquals("共100#3金#0", lines[0].toString());
	}

	@Test
	public void theLineAfterTheLastNewlineIsKept() {
		// Nothing follows 'b', yet it must come back as a line.
		String[] lines = ui().splitLines(new byte[] { 0, 0, 'a', 0, '\n', 0, 'b', 0 });
		assertArrayEquals(new String[] { "a", "b" }, lines);
	}

	@Test
	public void theRevealShowsTheLastLinesUpToTheOneBeingRevealed() throws Exception {
		Drawn drawn = new Drawn();
		betweenFrames(() -> {
			BattleScreen.graphics = drawn;
			ui().resetText(6, 240);
			ui().drawRevealText("00000000001111111111222222222233333333334444444444555555555566666", 120, 0, 10, 5);
		});
		assertEquals(Arrays.asList("2222222222", "3333333333", "4444444444", "5555555555", "66666"), new ArrayList<String>(drawn.texts));
	}

	@Test
	public void theScrollTurnsEachPageAndWrapsToTheTopPastTheEnd() throws Exception {
		// Offsets are sampled after each drawn frame and kept only when they change, giving the
		// page positions in order; past the last page the scroll returns to 0.
		ui().setupScrollText("1#n2#n3#n4#n5#n6#n7", 1, 3, 12);
		List<Integer> offsets = new ArrayList<Integer>();
		offsets.add(0);
		for (int i = 0; i < 60; i++) {
			betweenFrames(() -> {
				BattleScreen.graphics = new Drawn();
				ui().drawScrollLines(ui().wrappedLines, 0, 0, 0, false);
			});
			int offset = ((Number) Phone.get(BattleScreen.class, ui(), "scrollPixels")).intValue();
			if (offset != offsets.get(offsets.size() - 1))
				offsets.add(offset);
		}
		assertEquals(Arrays.asList(0, 72, 144, 216, 0), offsets.subList(0, 5));
	}
}
