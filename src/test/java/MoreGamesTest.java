import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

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
		GameDriver.waitUntil("quit", new GameDriver.Check() { public boolean ok() { return GameDriver.destroyed(); } });
		assertEquals("http://portal.example", GameDriver.requests.elementAt(0));
		RecordStore store = RecordStore.openRecordStore("HiScore", false);
		byte[] record = store.getRecord(store.getNextRecordID() - 1);
		store.closeRecordStore();
		assertEquals(80, record.length);
		assertEquals(777, new DataInputStream(new ByteArrayInputStream(record)).readInt());
	}
}
