/*
 * Plays the first stage of a new game. At first only actors 1 and 2 are active; defeating them
 * brings in actors 3 and 4. Defeating actors 3 to 6 leads to state 4, and stage 2 must then
 * contain an actor of kind 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WavesTest
{
	@Test
	public void clearedWavesBringTheNextThenTheWalkToTheDoor() throws Exception
	{
		GameDriver.newGame();
		// Read once here; the later defeats go through these same references, so the array's
		// entries must stay the same objects throughout.
		Character[] actors = (Character[]) GameDriver.get("actors");
		assertTrue(actors[1].active && actors[2].active);
		assertFalse(actors[3].active || actors[4].active);
		GameDriver.defeat(actors[1]);
		GameDriver.defeat(actors[2]);
		GameDriver.waitUntil("second wave", new GameDriver.Check() { public boolean ok() throws Exception { Character[] a = (Character[]) GameDriver.get("actors"); return a[3].active && a[4].active; } });
		GameDriver.defeat(actors[3]);
		GameDriver.defeat(actors[4]);
		GameDriver.defeat(actors[5]);
		GameDriver.defeat(actors[6]);
		GameDriver.waitState(4);
		GameDriver.enterStage(2);
		assertNotNull(GameDriver.actorOfKind(8));
	}
}
