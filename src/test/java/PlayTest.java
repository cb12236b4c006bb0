/*
 * Checks two things. On a new game, the player walks, hurts the nearest enemy for score and a
 * combo, and is then hurt in turn. Separately, AnimationData reads the same arrays whether its
 * stream returns whole blocks or one byte per call.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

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
		// The hold ends as soon as posX grows past its start.
		GameDriver.hold(-4, "walk right", new GameDriver.Check() { public boolean ok() { return player.posX > x; } });
		final Character enemy = GameDriver.nearestEnemy();
		final int hp = enemy.hp;
		final int score = player.score;
		// The fight ends on the enemy's first lost hit point. The score is then awaited rather
		// than read at once, and comboCount must already be above 0.
		GameDriver.fight(enemy, new GameDriver.Check() { public boolean ok() { return enemy.hp < hp; } });
		GameDriver.waitUntil("score", new GameDriver.Check() { public boolean ok() { return player.score > score; } });
		assertTrue(GameDriver.intField("comboCount") > 0);
		final int life = player.hp;
		// The player is left idle near the enemy until its hit points drop.
		GameDriver.waitUntil("enemy strikes", new GameDriver.Check() { public boolean ok() { return player.hp < life; } });
	}

	@Test
	public void animationsLoadAlikeFromAStreamThatGivesOneByteARead() throws Exception
	{
		AnimationData whole = new AnimationData(), trickled = new AnimationData();
		whole.load(new DataInputStream(getClass().getResourceAsStream("/cpu0.dat")));
		// The filter returns at most one byte per read(byte[], int, int). The load must therefore
		// keep reading until each value is complete, as DataInputStream's readFully does.
		trickled.load(new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/cpu0.dat"))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		// These are the arrays that load fills and that the two loads must agree on.
		String[] names = {"rects", "frames", "frameX", "frameY", "anim_counts", "anim_pixs", "anim_baselines", "anim_anchors"};
		for (int i = 0; i < names.length; ++i)
		{
			Field f = AnimationData.class.getDeclaredField(names[i]);
			f.setAccessible(true);
			// Wrapping each value in a one-element array lets deepEquals compare primitive arrays,
			// nested arrays or null alike.
			assertTrue(names[i], java.util.Arrays.deepEquals(new Object[] {f.get(whole)}, new Object[] {f.get(trickled)}));
		}
	}
}
