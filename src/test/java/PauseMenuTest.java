/*
 * Walks the pause menu that -6 opens: resume, the sound toggle, scrolling help, and an exit
 * question first declined with -7 and then confirmed with -5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest
{
	@Test
	public void pauseMenuResumesTogglesSoundHelpsAndLeaves() throws Exception
	{
		GameDriver.newGame();
		GameDriver.press(-6);
		GameDriver.waitState(11);
		GameDriver.press(-5);
		GameDriver.waitState(6);

		GameDriver.press(-6);
		GameDriver.waitState(11);
		// From the top, the entries go resume, sound, help, and then the one that opens question
		// 83. Each -2 steps to the next entry.
		GameDriver.press(-2);
		int sound = GameDriver.intField("soundOn");
		GameDriver.press(-5);
		assertEquals(1 - sound, GameDriver.intField("soundOn"));
		GameDriver.press(-2);
		GameDriver.press(-5);
		GameDriver.waitState(104);
		final int start = GameDriver.intField("textScroll");
		GameDriver.hold(-2, "scroll", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.intField("textScroll") < start; } });
		GameDriver.press(-7);
		GameDriver.waitState(11);
		GameDriver.press(-2);
		GameDriver.press(-5);
		GameDriver.waitState(83);
		GameDriver.press(-7);
		GameDriver.waitState(11);
		GameDriver.press(-5);
		GameDriver.waitState(83);
		GameDriver.press(-5);
		GameDriver.waitState(2);
		// Leaving play for the main menu clears the static player.
		assertNull(GameCanvas.player);
	}
}
