/*
 * Lets the player die with one hit point. It then checks the new top score, enters a name, and
 * reads the table that is written to the HiScore store on quit.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class GameOverTest
{
	@Test
	public void gameOverFadesToNameEntryAndTheNameIsKept() throws Exception
	{
		GameDriver.newGame();
		final Character player = GameCanvas.player;
		player.score = 1000;
		// With one hit point the enemies end the run, and states 13, 42 and 40 follow in that
		// order.
		player.hp = 1;
		GameDriver.waitState(13);
		GameDriver.waitState(42);
		GameDriver.waitState(40);
		assertTrue(((Boolean) GameDriver.get("editing")).booleanValue());
		int[] scores = (int[]) GameDriver.get("highScores");
		int score = GameDriver.intField("finalScore");
		assertTrue(score > 500);
		assertEquals(score, scores[0]);
		// The defaults 500 down to 100 shift down one row under the new score, so 500 is at index
		// 1 and 200 at index 4.
		assertEquals(500, scores[1]);
		assertEquals(200, scores[4]);

		// Trace of the name: -4 steps the first letter from 0 to 1, and -5 moves on. -3 steps the
		// second letter back round to 25. The last two presses of -5 keep the third letter at 0
		// and end the editing.
		GameDriver.press(-4);
		GameDriver.press(-5);
		GameDriver.press(-3);
		GameDriver.press(-5);
		GameDriver.press(-5);
		assertFalse(((Boolean) GameDriver.get("editing")).booleanValue());
		GameDriver.press(-7);
		GameDriver.waitState(2);

		GameDriver.quitThroughPortal(-7);
		// The record holds five score ints and then the letters, grouped by letter position across
		// all five rows. The top row's three letters therefore sit 20 bytes apart and read 1, 25
		// and 0.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameDriver.hiScoreRecord()));
		assertEquals(score, record.readInt());
		for (int i = 1; i < 5; ++i)
			record.readInt();
		assertEquals(1, record.readInt());
		record.skip(16);
		assertEquals(25, record.readInt());
		record.skip(16);
		assertEquals(0, record.readInt());
	}
}
