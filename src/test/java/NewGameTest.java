/*
 * Starts a new game and checks three things: the story in state 105 loses a line per press of -5,
 * level 0 loads with actors and a ground layer, and play starts once its dialogue closes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void storyPagesLoadingLevelZeroDialogueThenPlay() throws Exception
	{
		GameDriver.toMenu();
		GameDriver.openMenuEntry(0);
		GameDriver.waitState(105);
		int lines = ((Integer) GameDriver.get("dialogLineCount")).intValue();
		assertTrue(lines > 1);
		GameDriver.press(-5);
		assertEquals(lines - 1, ((Integer) GameDriver.get("dialogLineCount")).intValue());
		while (GameDriver.state() == 105)
			GameDriver.press(-5);
		GameDriver.waitState(8);
		assertEquals(0, GameCanvas.scriptVars[2].value);
		assertTrue(GameDriver.intField("actorCount") > 1);
		assertNotNull(GameDriver.get("groundLayer"));
		// -5 keeps the dialogue in state 8, and only -7 closes it into play.
		GameDriver.press(-5);
		GameDriver.waitState(8);
		GameDriver.press(-7);
		GameDriver.waitState(6);
	}
}
