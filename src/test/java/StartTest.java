import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsThroughLogoAndLoadingToTheGameScreen() throws Exception
	{
		Object canvas = Emulator.start(null);
		List<Integer> seen = new ArrayList<Integer>();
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
		assertEquals(Emulator.call(canvas, "measureText", "T1", 0, false),
				((byte[]) Emulator.get(canvas, "charWidths"))['T'] + ((byte[]) Emulator.get(canvas, "charWidths"))['1']);
		Emulator.shot("target/start.png");
	}
}
