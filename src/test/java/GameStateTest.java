import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game screen MainCanvas hands over to: its start-up screen, input and helpers. */
public class GameStateTest
{
	@Test
	public void theStartedGameShowsItsStartUpPrompt() throws Exception
	{
		Object game = Emulator.startGame();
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
		assertEquals(7, Emulator.vars(game)[239]);
		int[] commands = (int[]) Emulator.get(game, "commands");
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 7 }, java.util.Arrays.copyOf(commands, 7));
		Emulator.call(game, "readInput");
		assertEquals(0, Emulator.vars(game)[239]);
	}

	@Test
	public void fileNumbersNameRawEntriesOfThePack() throws Exception
	{
		Object game = Emulator.startGame();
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
		strings[0] = "ONE TWO THREE FOUR";
		int one = (Integer) Emulator.call(game, "textWidth", "ONE");
		assertEquals(Emulator.call(host, "measureText", "ONE", 1, false), one);
		assertEquals(Emulator.call(game, "textWidth", strings[0]), Emulator.call(game, "textWidth", 0));
		int wide = (Integer) Emulator.call(game, "textWidth", 0);
		assertEquals(1, Emulator.call(game, "countSteps", 0, wide + 1));
		assertTrue((Integer) Emulator.call(game, "countSteps", 0, one * 2) >= 2);
	}
}
