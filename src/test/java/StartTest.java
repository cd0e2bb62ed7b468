/*
 * Three JUnit tests that each start the game with Emulator.start(null) and then read or call
 * members of its canvas by name. The first records the sequence of gameState values up to 11 and
 * checks the loaded fonts and text helpers. The second counts frames over three seconds against
 * frameIntervalMs. The third loads the FS1 sheet with a byte palette and looks for red pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsThroughLogoAndLoadingToTheGameScreen() throws Exception
	{
		Object canvas = Emulator.start(null);
		List<Integer> seen = new ArrayList<Integer>();
		// Polls every 5 ms for up to 10 s and adds a state only when it differs from the last one
		// recorded, so the list holds transitions rather than samples. The loop stops once 11 is
		// seen.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !seen.contains(11); Thread.sleep(5))
		{
			Integer state = (Integer) Emulator.get(canvas, "gameState");
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state))
				seen.add(state);
		}
		assertEquals("[1, 2, 4, 11]", seen.toString());
		for (int i = 0; i < 100 && Emulator.get(canvas, "gameScreen") == null; i++)
			Thread.sleep(10);
		assertNotNull(Emulator.get(canvas, "gameScreen"));
		assertNotNull(Emulator.get(canvas, "fontImage"));
		assertNotNull(Emulator.get(canvas, "altFontImage"));
		assertEquals("T391", Emulator.call(canvas, "getText", 391));
		// The width of "T1" must equal the charWidths entries indexed by the character codes of
		// 'T' and '1', added together.
		assertEquals(Emulator.call(canvas, "measureText", "T1", 0, false),
				((byte[]) Emulator.get(canvas, "charWidths"))['T'] + ((byte[]) Emulator.get(canvas, "charWidths"))['1']);
		Emulator.shot("target/start.png");
	}

	/** The loop keeps the pack's frame rate: a frame's time leaves out the sleep before it. */
	@Test
	public void theGameLoopRunsAtThePacksFrameRate() throws Exception
	{
		Object canvas = Emulator.start(null);
		assertTrue(Emulator.waitFor(canvas, "gameState", 11, 10000));
		int interval = (Integer) Emulator.get(canvas, "frameIntervalMs");
		int first = (Integer) Emulator.get(canvas, "frameCount");
		Thread.sleep(3000);
		int frames = (Integer) Emulator.get(canvas, "frameCount") - first;
		// Allows up to a quarter over the expected count. With an interval of 33, 3000/33 = 90 and
		// 90*5/4 = 112 frames.
		assertTrue(frames + " frames", frames > 0 && frames <= 3000 / interval * 5 / 4);
	}

	/** An image given its palette as bytes: a glyph of the font sheet takes entry 1. */
	@Test
	public void anImageTakesTheColoursOfAPaletteGivenAsBytes() throws Exception
	{
		Object canvas = Emulator.start(null);
		// Three RGB triples: entry 0 is black, entry 1 is red and entry 2 is blue. The 9 passed
		// below equals this array's length.
		byte[] palette = { 0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255 };
		Image image = (Image) Emulator.call(canvas, "loadImageWithPalette", "FS1", 9, palette);
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		boolean red = false;
		for (int p : pixels)
			red |= (p & 0xFFFFFF) == 0xFF0000;
		assertTrue(red);
	}
}
