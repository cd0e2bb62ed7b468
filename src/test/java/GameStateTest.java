/*
 * Each test starts a new phone through Emulator.startGame, which waits until vars[146] is 20, and
 * then works on the game object by reflection. Tests read fields, raise the host's key flags, or
 * call private helpers directly with data they build themselves. One emulator runs one MIDlet at a
 * time, and each start replaces the previous one, so no game state carries from one test to the
 * next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game screen MainCanvas hands over to: its start-up screen, input and helpers. */
public class GameStateTest
{
	@Test
	public void theStartedGameShowsItsStartUpPrompt() throws Exception
	{
		Object game = Emulator.startGame();
		// startGame already waited for 20; this checks that the value still holds after its extra
		// 200 ms pause, with scene 1 loaded.
		assertEquals(20, Emulator.vars(game)[146]);
		assertEquals(1, Emulator.get(game, "sceneId"));
		// the prompt's panel, filled 0xE3DE74, sits above the bottom of the screen
		assertEquals(0xE3DE74, Emulator.screen().getRGB(120, 320 - 80) & 0xFFFFFF);
	}

	@Test
	public void keysAndSoftKeysBecomeCommandsOncePerPress() throws Exception
	{
		Object game = Emulator.startGame();
		Object host = Emulator.get(game, "host");
		Emulator.call(game, "onHide");
		for (String key : new String[] { "keyUp", "key8", "keyLeft", "key6", "keyFire", "keyLeftSoft", "keyRightSoft" })
			Emulator.set(host, key, true);
		Emulator.call(game, "readInput");
		// vars[239] counts the commands that one readInput produced. The seven raised flags give
		// seven commands, 0, 1, 2, 3, 4, 5 and 7, in the order checked below, and no flag yields
		// 6.
		assertEquals(7, Emulator.vars(game)[239]);
		int[] commands = (int[]) Emulator.get(game, "commands");
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 7 }, java.util.Arrays.copyOf(commands, 7));
		// The flags stay true, yet the second read yields no commands, so a held key makes a
		// command only once per press.
		Emulator.call(game, "readInput");
		assertEquals(0, Emulator.vars(game)[239]);
	}

	@Test
	public void fileNumbersNameRawEntriesOfThePack() throws Exception
	{
		Object game = Emulator.startGame();
		// Entry 5300 comes back as raw bytes, the first of which is 2. Entry 5999 names nothing in
		// the pack and gives null rather than an exception.
		byte[] startUp = (byte[]) Emulator.call(game, "readFile", 0, "FILE", 5300, 0);
		assertEquals(2, startUp[0]);
		assertNull(Emulator.call(game, "readFile", 0, "FILE", 5999, 0));
	}

	@Test
	public void textHelpersMeasureAndWrapWithTheSmallFont() throws Exception
	{
		Object game = Emulator.startGame();
		Object host = Emulator.get(game, "host");
		String[] strings = (String[]) Emulator.get(host, "strings");
		// Putting a known sentence into strings[0] lets the int overload of textWidth, which looks
		// the text up by index, be compared with the String overload.
		strings[0] = "ONE TWO THREE FOUR";
		int one = (Integer) Emulator.call(game, "textWidth", "ONE");
		// textWidth on a string matches the host's measureText with font 1 and false.
		assertEquals(Emulator.call(host, "measureText", "ONE", 1, false), one);
		assertEquals(Emulator.call(game, "textWidth", strings[0]), Emulator.call(game, "textWidth", 0));
		int wide = (Integer) Emulator.call(game, "textWidth", 0);
		// A width one pixel wider than the whole sentence keeps it on one line; twice the width of
		// "ONE" is expected to force a break.
		assertEquals(1, Emulator.call(game, "countLines", 0, wide + 1));
		assertTrue((Integer) Emulator.call(game, "countLines", 0, one * 2) >= 2);
	}

	@Test
	public void aNegativeSubstitutionTakesItsFrameFromItsAbsoluteValue() throws Exception
	{
		Object game = Emulator.startGame();
		Emulator.set(game, "patterns", new byte[][] { { 1, 2, 3, 0, 0, 0, 0 } });
		// set 1: its filter for pattern 0 matches the triple 1 2 3; frame 2 (0x0102) is region 9
		Emulator.set(game, "frames", new byte[][][] { null, { { 0, 1, 2, 3, 0 }, {}, {}, { 9 } } });
		Object handler = Emulator.instance(game, "ActionHandler");
		// The short -258 is negative, so the lookup uses 258 instead, and the result is three
		// bytes, each 9.
		assertArrayEquals(new byte[] { 9, 9, 9 }, (byte[]) Emulator.call(handler, "remapBytes", null, (byte) 0, new short[] { -258 }));
	}

	/** An 8-bit bitmap of 3 by 2 with the full palette (count 0), rows bottom-up and padded to 4. */
	@Test
	public void aBitmapReadsItsPaletteAndRowsAndARotatedRegionDrawsWhole() throws Exception
	{
		Object game = Emulator.startGame();
		Object host = Emulator.get(game, "host");
		// The layout is 54 header bytes, then a 1024-byte palette of 256 entries stored blue,
		// green, red, reserved, then two rows of 3 pixels each padded to 4 bytes.
		byte[] bmp = new byte[54 + 1024 + 8];
		bmp[54 + 4 * 1 + 2] = (byte) 255;             // 1 red, 2 green, 200 blue
		bmp[54 + 4 * 2 + 1] = (byte) 255;
		bmp[54 + 4 * 200] = (byte) 255;
		// Rows are stored bottom-up: the stored row 2,2,2 is the green bottom row, and the stored
		// row 1,1,200 is the red, red, blue top row.
		byte[] rows = { 2, 2, 2, 0, 1, 1, (byte) 200, 0 };
		System.arraycopy(rows, 0, bmp, 54 + 1024, 8);
		Object sprite = Emulator.create(game, "Sprite2", host, game);
		Emulator.call(sprite, "createRgbImage", bmp, 3, 2);
		Image image = (Image) Emulator.get(sprite, "image");
		int[] pixels = new int[6];
		image.getRGB(pixels, 0, 3, 0, 0, 3, 2);
		assertArrayEquals(new int[] { 0xFFFF0000, 0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFF00FF00, 0xFF00FF00 }, pixels);
		// the region at 1,0 of 2 by 1 (red, blue) turned a quarter comes out 1 wide and 2 tall
		Object buffer = Emulator.create(game, "Sprite2", host, game);
		Emulator.call(buffer, "createMutableImage", 0, 4, 4);
		Emulator.call(buffer, "drawSpriteTransformed", sprite, 0, 0, 1, 0, 2, 1, true, false, 1);
		int[] drawn = new int[2];
		((Image) Emulator.get(buffer, "image")).getRGB(drawn, 0, 1, 0, 0, 1, 2);
		// Summing the two pixels checks that red and blue both land in the 1-by-2 column without
		// fixing their order.
		assertEquals(0xFFFF0000 + 0xFF0000FF, drawn[0] + drawn[1]);
	}
}
