import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void aSavedLevelContinuesWithItsScoreAfterARestart() throws Exception
	{
		GameDriver.newGame();
		GameDriver.knockDownSoldiers();
		GameDriver.enterStage(2);
		GameDriver.defeatBoss(8);
		GameCanvas.player.counter = 300;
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
		GameDriver.openMenuEntry(7);
		GameDriver.waitState(81);
		GameDriver.press(-5);
		GameDriver.waitState(82);
		GameDriver.display().keyPressed(-7);
		GameDriver.waitUntil("quit", new GameDriver.Check() { public boolean ok() { return GameDriver.destroyed(); } });

		GameDriver.canvas = null;
		ARPGMIDlet.screen = null;
		GameDriver.toMenu();
		assertEquals(1, GameDriver.intField("lastY"));
		assertEquals(300, GameDriver.intField("lastWidth"));
		GameDriver.press(-2);
		assertEquals(1, GameDriver.intField("spawnCounter"));
		GameDriver.press(-5);
		GameDriver.enterStage(4);
		assertEquals(300, GameCanvas.player.counter);
	}
}
