/*
 * Checks the main menu's cursor, the scrolling help and about screens, the sound toggle, the high
 * score table and the default scores. One menu is opened in menu() for all the tests, and each
 * test goes back to state 2 so the next one finds the menu again.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens and gets back from. */
public class MenuTest
{
	@BeforeClass
	public static void menu() throws Exception
	{
		GameDriver.toMenu();
	}

	@Test
	public void cursorWalksTheEntriesAndSkipsContinueWithoutASave() throws Exception
	{
		// With no saved level, one press down from entry 0 jumps to 2. Ten more presses stop at
		// entry 7.
		assertEquals(0, GameDriver.intField("savedLevel"));
		while (GameDriver.intField("menuIndex") > 0)
			GameDriver.press(-1);
		GameDriver.press(-2);
		assertEquals(2, GameDriver.intField("menuIndex"));
		for (int i = 0; i < 10; ++i)
			GameDriver.press(-2);
		assertEquals(7, GameDriver.intField("menuIndex"));
		while (GameDriver.intField("menuIndex") > 2)
			GameDriver.press(-1);
		// From entry 2, one press up lands on 0, skipping entry 1 in this direction too.
		GameDriver.press(-1);
		assertEquals(0, GameDriver.intField("menuIndex"));
		assertEquals(2, GameDriver.state());
	}

	private static void scrollsAndGoesBack(int entry, int state) throws Exception
	{
		GameDriver.openMenuEntry(entry);
		GameDriver.waitState(state);
		// textScroll falls while -2 scrolls down and rises while key 50 scrolls up. Each hold
		// waits for it to pass the value read before it.
		final int start = GameDriver.intField("textScroll");
		GameDriver.hold(-2, "scroll down", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.intField("textScroll") < start; } });
		final int down = GameDriver.intField("textScroll");
		GameDriver.hold(50, "scroll up", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.intField("textScroll") > down; } });
		// -7 leaves each of these screens back to the menu in state 2.
		GameDriver.press(-7);
		GameDriver.waitState(2);
	}

	@Test
	public void helpAndAboutScrollAndGoBack() throws Exception
	{
		// Entry 3 opens state 3, and entry 6 opens state 44.
		scrollsAndGoesBack(3, 3);
		scrollsAndGoesBack(6, 44);
	}

	@Test
	public void soundEntryTogglesSound() throws Exception
	{
		int sound = GameDriver.intField("soundOn");
		GameDriver.openMenuEntry(4);
		GameDriver.waitState(103);
		GameDriver.press(-5);
		// Each press of -5 flips soundOn between 0 and 1.
		assertEquals(1 - sound, GameDriver.intField("soundOn"));
		GameDriver.press(-5);
		assertEquals(sound, GameDriver.intField("soundOn"));
		GameDriver.press(-7);
		GameDriver.waitState(2);
	}

	@Test
	public void highScoreTableOpensAndGoesBack() throws Exception
	{
		GameDriver.openMenuEntry(5);
		GameDriver.waitState(40);
		// Opened from the menu, the table is not in name entry, so -4 leaves cursorLetter at 0.
		assertFalse(((Boolean) GameDriver.get("editing")).booleanValue());
		GameDriver.press(-4);
		assertEquals(0, GameDriver.intField("cursorLetter"));
		GameDriver.press(-7);
		GameDriver.waitState(2);
	}

	@Test
	public void scoresReadAgainBeforeAnySaveKeepTheirDefaults() throws Exception
	{
		// The first launch left only the placeholder record; a second launch reads it again.
		GameDriver.call("loadScores", new Class[0], new Object[0]);
		// The defaults run from 500 down to 100 in steps of 100.
		assertArrayEquals(new int[] {500, 400, 300, 200, 100}, (int[]) GameDriver.get("highScores"));
	}
}
