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
		final Character boss = GameDriver.actorOfKind(8);
		boss.initX = 1;
		GameDriver.fight(boss, 42, new GameDriver.Check()
		{
			public boolean ok() throws Exception
			{
				if (GameDriver.state() == 8)
					GameDriver.press(-7);
				GameCanvas.player.minY = 3;
				return GameDriver.state() == 30;
			}
		});
		assertEquals(8, boss.action);
		GameDriver.waitState(106);
		GameDriver.press(-5);
		GameDriver.waitState(88);
		final int score = GameCanvas.player.counter;
		GameDriver.press(-5);
		GameDriver.enterStage(4);
		assertEquals(1, GameDriver.intField("lastY"));
		assertEquals(score, GameDriver.intField("lastWidth"));
		assertEquals(score, GameCanvas.player.counter);
	}
}
