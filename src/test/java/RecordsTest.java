/*
 * Checks the score row the canvas keeps in its record store: a first start seeds ten descending
 * rows, a save and restart read back the same rows and extras, and insertRecord ranks a new score.
 * row() joins each row's value and text into one string for comparison.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The score row and extras in the record store, as GameCanvas keeps them. */
public class RecordsTest
{
	private static String row(Object canvas) throws Exception
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < 10; i++)
			out.append(Emulator.call(canvas, "getRecordValue", i, 0)).append(' ').append(Emulator.call(canvas, "getRecordText", i, 0)).append('|');
		return out.toString();
	}

	@Test
	public void firstRunSeedsTheScoreRowAndASaveReloadsIt() throws Exception
	{
		Object canvas = Emulator.start(null);
		assertTrue(Emulator.waitFor(canvas, "gameState", 11, 10000));
		// Names come back padded or cut to five characters, as TIM and TERRY show.
		assertEquals("10000 MIKE |9000 ANNE |8000 TIM  |7000 TERRY|6000 KATE |5000 PAUL |4000 PETER|3000 LUCY |3000 LUCY |3000 LUCY |", row(canvas));
		assertEquals(16, Emulator.call(canvas, "getExtra", 104));
		Emulator.call(canvas, "insertRecord", 9500, "ZED", 0);
		Emulator.call(canvas, "setExtra", 3850, -2);
		Emulator.call(canvas, "saveRecords");
		String saved = row(canvas);

		// restart keeps the record store that start left behind.
		canvas = Emulator.restart(null);
		assertTrue(Emulator.waitFor(canvas, "gameState", 11, 10000));
		assertEquals(saved, row(canvas));
		assertEquals(-2, Emulator.call(canvas, "getExtra", 3850));
		assertEquals(1, Emulator.call(canvas, "getExtra", 0));
	}

	@Test
	public void insertRecordKeepsTheRowDescending() throws Exception
	{
		Object canvas = Emulator.start(null);
		assertTrue(Emulator.waitFor(canvas, "gameState", 11, 10000));
		// Index 7: the new 3000 ranks ahead of the equal LUCY rows, pushing the last one out.
		assertEquals(7, Emulator.call(canvas, "insertRecord", 3000, "NEWCOMER", 0));
		// 2999 is below the last row's 3000, so it gets no place.
		assertEquals(-1, Emulator.call(canvas, "insertRecord", 2999, "LAST", 0));
		assertEquals("10000 MIKE |9000 ANNE |8000 TIM  |7000 TERRY|6000 KATE |5000 PAUL |4000 PETER|3000 NEWCO|3000 LUCY |3000 LUCY |", row(canvas));
	}
}
