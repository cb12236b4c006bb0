/*
 * Starts the MIDlet and waits for states 1, 101 and 102 in turn. Pressing -5 turns sound on and
 * reaches state 5, and pressing 50 then reaches state 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashesSoundQuestionTitleThenMenu() throws Exception
	{
		GameDriver.start();
		GameDriver.waitState(1);
		GameDriver.waitState(101);
		GameDriver.waitState(102);
		GameDriver.press(-5);
		GameDriver.waitState(5);
		assertEquals(1, ((Number) GameDriver.get("soundOn")).intValue());
		GameDriver.press(50);
		GameDriver.waitState(2);
	}
}
