/*
 * Continues from a saved level, clears stages 8 and 9, and beats the kind-9 boss. It then checks
 * that the ending text scrolls and that name entry opens with the score in the top row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest
{
	@Test
	public void winningStageNineScrollsTheEndingThenNameEntry() throws Exception
	{
		GameDriver.toMenu();
		// Setting savedLevel to 2 makes the continue entry (1) start at stage 8 without playing
		// the earlier stages.
		GameDriver.set("savedLevel", new Integer(2));
		GameDriver.openMenuEntry(1);
		GameDriver.enterStage(8);
		GameDriver.knockDownSoldiers();
		GameDriver.enterStage(9);
		// Soldiers are knocked down until the kind-9 boss is active and not hidden, so there is a
		// boss for defeatBoss to fight.
		GameDriver.knockDownSoldiersUntil(new GameDriver.Check() { public boolean ok() throws Exception { Character boss = GameDriver.actorOfKind(9); return boss.active && !boss.hidden; } });
		GameCanvas.player.score = 5000;
		GameDriver.defeatBoss(9);
		GameDriver.waitState(106);
		GameDriver.press(-5);
		GameDriver.waitState(109);
		final int scroll = GameDriver.intField("textScroll");
		GameDriver.waitUntil("ending scrolls", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.intField("textScroll") < scroll; } });
		GameDriver.press(-7);
		GameDriver.waitState(40);
		assertTrue(((Boolean) GameDriver.get("editing")).booleanValue());
		assertEquals(GameCanvas.player.score, ((int[]) GameDriver.get("highScores"))[0]);
	}
}
