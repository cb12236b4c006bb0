/*
 * Sets a top score of 777 and opens menu entry 2. It then checks that the MIDlet requests the
 * site, writes the table to HiScore and quits on its own.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MoreGamesTest
{
	@Test
	public void moreGamesSavesTheScoresOpensTheSiteAndQuits() throws Exception
	{
		GameDriver.toMenu();
		GameDriver.recordPlatformRequests();
		((int[]) GameDriver.get("highScores"))[0] = 777;
		GameDriver.openMenuEntry(2);
		GameDriver.waitQuit();
		assertEquals("http://portal.example", GameDriver.requests.elementAt(0));
		byte[] record = GameDriver.hiScoreRecord();
		// The 80 bytes are 20 ints: five scores and three letters for each row, as GameOverTest
		// reads them.
		assertEquals(80, record.length);
		assertEquals(777, new DataInputStream(new ByteArrayInputStream(record)).readInt());
	}
}
