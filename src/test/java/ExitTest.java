import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitAsksShowsThePortalOpensTheSiteAndQuits() throws Exception
	{
		GameDriver.toMenu();
		GameDriver.recordPlatformRequests();
		GameDriver.openMenuEntry(7);
		GameDriver.waitState(81);
		GameDriver.press(-7);
		GameDriver.waitState(2);
		GameDriver.openMenuEntry(7);
		GameDriver.waitState(81);
		GameDriver.press(-5);
		GameDriver.waitState(82);
		GameDriver.display().keyPressed(-5);
		GameDriver.waitUntil("quit", new GameDriver.Check() { public boolean ok() { return GameDriver.destroyed(); } });
		assertEquals(1, GameDriver.requests.size());
		assertEquals("http://portal.example", GameDriver.requests.elementAt(0));
	}
}
