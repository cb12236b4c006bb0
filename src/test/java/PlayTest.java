import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play in state 6: moving, striking and being struck. */
public class PlayTest
{
	@BeforeClass
	public static void play() throws Exception
	{
		GameDriver.newGame();
	}

	@Test
	public void playerMovesStrikesAndIsStruck() throws Exception
	{
		final Character player = GameCanvas.player;
		final int x = player.posX;
		GameDriver.hold(-4, "walk right", new GameDriver.Check() { public boolean ok() { return player.posX > x; } });
		final Character enemy = GameDriver.nearestEnemy();
		final int hp = enemy.initX;
		final int score = player.counter;
		GameDriver.fight(enemy, new GameDriver.Check() { public boolean ok() { return enemy.initX < hp; } });
		GameDriver.waitUntil("score", new GameDriver.Check() { public boolean ok() { return player.counter > score; } });
		assertTrue(GameDriver.intField("soundMode") > 0);
		final int life = player.initX;
		GameDriver.waitUntil("enemy strikes", new GameDriver.Check() { public boolean ok() { return player.initX < life; } });
	}
}
