/*
 * Plays to stage 4 with a score of 300, leaves the game through the pause menu, then checks the
 * "level" record store and the menu's continue entry.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void aSavedLevelContinuesWithItsScore() throws Exception
	{
		GameDriver.newGame();
		GameDriver.knockDownSoldiers();
		GameDriver.enterStage(2);
		GameDriver.defeatBoss(8);
		// Set once the stage is won (state 30) and before the result screens, so both the saved
		// record and the restored score must read 300.
		GameCanvas.player.score = 300;
		GameDriver.waitState(106);
		GameDriver.press(-5);
		GameDriver.waitState(88);
		GameDriver.press(-5);
		GameDriver.enterStage(4);
		GameDriver.press(-6);
		GameDriver.waitState(11);
		GameDriver.press(-1);
		GameDriver.press(-5);
		GameDriver.waitState(83);
		GameDriver.press(-5);
		GameDriver.waitState(2);
		// Record 1 holds the level as a byte and then the score as an int.
		RecordStore store = RecordStore.openRecordStore("level", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(1, record.readByte());
		assertEquals(300, record.readInt());
		assertEquals(1, GameDriver.intField("savedLevel"));
		// One press down puts the cursor on entry 1, which the cursor skips while savedLevel is 0
		// (see MenuTest).
		GameDriver.press(-2);
		assertEquals(1, GameDriver.intField("menuIndex"));
		GameDriver.press(-5);
		GameDriver.enterStage(4);
		assertEquals(300, GameCanvas.player.score);
	}
}
