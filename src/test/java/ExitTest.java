/*
 * Opens the exit entry and declines its question with -7. It then exits through the portal screen
 * and checks that exactly one address was requested.
 */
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
		GameDriver.quitThroughPortal(-5);
		assertEquals(1, GameDriver.requests.size());
		assertEquals("http://portal.example", GameDriver.requests.elementAt(0));
	}
}
