import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus: scenes of the script table, moved through and chosen with the keys. */
public class MenuTest
{
	private static int selected(Object game, int cell) throws Exception
	{
		return ((short[][]) Emulator.get(game, "currentScript"))[cell][1];
	}

	private static void press(int key) throws Exception
	{
		Emulator.key(key);
		Thread.sleep(150);
	}

	@Test
	public void aCampaignLevelStartsFromTheMainMenu() throws Exception
	{
		Object game = Emulator.startGame();
		press(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
		press(Emulator.FIRE);
		assertEquals(2, Emulator.get(game, "sceneId"));
		press(Emulator.FIRE);
		assertEquals(4, Emulator.get(game, "sceneId"));
		press(Emulator.FIRE);
		assertEquals(0, Emulator.vars(game)[180]);
		assertFalse(((boolean[]) Emulator.get(game, "flags"))[54]);
		assertTrue(Emulator.vars(game)[146] != 15);
	}

	@Test
	public void listsWrapAndTheLevelListKeepsToUnlockedLevels() throws Exception
	{
		Object game = Emulator.startGame();
		press(Emulator.FIRE);
		Emulator.waitForScreen(game, 15, 3000);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		assertEquals(1, Emulator.get(game, "sceneId"));
		int sound = selected(game, 1);
		press(Emulator.UP);
		assertEquals(1 - sound, selected(game, 1));
		press(Emulator.UP);
		assertEquals(sound, selected(game, 1));
		press(Emulator.LEFT_SOFT);
		assertEquals(0, Emulator.get(game, "sceneId"));
		press(Emulator.UP);
		press(Emulator.FIRE);
		press(Emulator.FIRE);
		assertEquals(4, Emulator.get(game, "sceneId"));
		press(Emulator.DOWN);
		assertEquals(1, selected(game, 1));
	}

	@Test
	public void theStartUpPromptHasNoWayBackAndSetsTheSound() throws Exception
	{
		Object game = Emulator.startGame();
		press(Emulator.LEFT_SOFT);
		assertEquals(20, Emulator.vars(game)[146]);
		assertEquals(1, Emulator.get(game, "sceneId"));
		press(Emulator.UP);
		press(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
		assertTrue(((boolean[]) Emulator.get(game, "flags"))[37]);
	}
}
