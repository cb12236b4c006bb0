import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest
{
	@Test
	public void beatenBossSlowsResultsSavesAndLoadsTheNextLevel() throws Exception
	{
		GameDriver.newGame();
		GameDriver.knockDownSoldiers();
		GameDriver.enterStage(2);
		// Thrown weapons knock the boss out here; melee does in ContinueTest and EndingTest.
		// Each throw spends one; this many outlast the fight's deadline.
		GameCanvas.player.ammo = 1000;
		GameDriver.defeatBoss(8, 42);
		// Action 8 is the knocked-down action that defeat also waits for.
		assertEquals(8, GameDriver.actorOfKind(8).action);
		GameDriver.waitState(106);
		GameDriver.press(-5);
		GameDriver.waitState(88);
		// Read after the results, so the saved score is compared with the final one.
		final int score = GameCanvas.player.score;
		GameDriver.press(-5);
		GameDriver.enterStage(4);
		assertEquals(1, GameDriver.intField("savedLevel"));
		assertEquals(score, GameDriver.intField("savedScore"));
		assertEquals(score, GameCanvas.player.score);
	}
}
