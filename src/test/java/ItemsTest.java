/*
 * Knocks down the first enemy of level 0 and waits for its dropped item to appear as a new effect.
 * It then steers the player onto the item and checks the reward.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest
{
	@Test
	public void aDroppedItemIsPickedUpForItsReward() throws Exception
	{
		GameDriver.newGame();
		Character[] actors = (Character[]) GameDriver.get("actors");
		// A dropItem of 10 or more is an item type. The item becomes the Sprite at the old
		// effectCount index, because new effects are appended.
		assertTrue(actors[1].dropItem >= 10);
		final int type = actors[1].dropItem;
		final int effects = GameDriver.intField("effectCount");
		GameDriver.defeat(actors[1]);
		GameDriver.waitUntil("item", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.intField("effectCount") > effects; } });
		final Sprite item = ((Sprite[]) GameDriver.get("effects"))[effects];
		assertEquals(type, item.type);
		final Character player = GameCanvas.player;
		// Hit points drop to 10 so the reward can show: type 13 leaves the player at 40.
		player.hp = 10;
		GameDriver.waitUntil("item picked up", new GameDriver.Check()
		{
			public boolean ok() throws Exception
			{
				// The item's first frame is marked done once it is taken, which ends the wait.
				if (item.frames[0].done)
					return true;
				if (GameDriver.state() != 6 || player.action != 0)
					return false;
				// x is shifted by 8, and y must fall between player.posY plus 4 and plus 46. The
				// player steps up, down or sideways until both fit, then presses 53.
				final int x = item.frames[0].x - 8, y = item.frames[0].y;
				if (y < player.posY + 4)
					GameDriver.holdAtMost(-1, 80, new GameDriver.Check() { public boolean ok() { return false; } });
				else if (y > player.posY + 46)
					GameDriver.holdAtMost(-2, 80, new GameDriver.Check() { public boolean ok() { return false; } });
				else if (Math.abs(x - player.posX) > 8)
					GameDriver.holdAtMost(x > player.posX ? -4 : -3, 80, new GameDriver.Check() { public boolean ok() { return Math.abs(item.frames[0].x - 8 - player.posX) <= 8; } });
				else
					GameDriver.press(53);
				return false;
			}
		});
		// Type 13 is the only type expected in level 0, and any other fails with its number.
		if (type == 13)
			assertEquals(40, player.hp);
		else
			fail("level 0 drops item " + type);
	}
}
