/*
 * Tests the player's special moves, the pause while the canvas is hidden, and pointer presses, all
 * in state 6. One game is started once in play(), and all three tests share it. standing() waits
 * for state 6 and an idle player before each test, so each test starts from the same point in any
 * order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The special moves, the interruption of play and the touch keys, in state 6. */
public class ControlsTest
{
	@BeforeClass
	public static void play() throws Exception
	{
		GameDriver.newGame();
	}

	@Before
	public void standing() throws Exception
	{
		GameDriver.waitState(6);
		standStill();
	}

	private static void standStill() throws Exception
	{
		// Action 0 is the idle value that each press here starts from. waitUntil fails the test
		// after the driver's 30-second deadline.
		GameDriver.waitUntil("player stands", new GameDriver.Check() { public boolean ok() { return GameCanvas.player.action == 0; } });
	}

	private static void startsAction(int key, final int action) throws Exception
	{
		standStill();
		// Hit points are refilled before each press, so damage taken in earlier steps does not
		// carry into this one.
		GameCanvas.player.hp = GameCanvas.player.maxHp;
		GameDriver.press(key);
		GameDriver.waitUntil("action " + action, new GameDriver.Check() { public boolean ok() { return GameCanvas.player.action == action; } });
	}

	@Test
	public void jumpAttacksSkillThrowAndRun() throws Exception
	{
		final Character player = GameCanvas.player;
		// Key 50 starts action 4, the jump attack in the touch test. Key 49 starts a jump facing
		// left (-1), and key 51 one facing right (1).
		startsAction(50, 4);
		startsAction(49, 5);
		assertEquals(-1, player.facing);
		startsAction(51, 5);
		assertEquals(1, player.facing);

		standStill();
		// With no energy, key 48 leaves the player idle. With full energy it starts action 16 and
		// adds an effect, so effectCount is read first as the baseline.
		player.energy = 0;
		GameDriver.press(48);
		assertEquals(0, player.action);
		player.energy = player.maxEnergy;
		final int effects = GameDriver.intField("effectCount");
		startsAction(48, 16);
		GameDriver.waitUntil("skill effect", new GameDriver.Check() { public boolean ok() throws Exception { return GameDriver.intField("effectCount") > effects; } });

		standStill();
		// With two rounds of ammo, the throw (key 42, action 1) must spend exactly one and add an
		// effect.
		player.ammo = 2;
		final int thrown = GameDriver.intField("effectCount");
		startsAction(42, 1);
		assertEquals(1, player.ammo);
		assertTrue(GameDriver.intField("effectCount") > thrown);

		standStill();
		// Two taps of -4 and then holding it reach action 3.
		GameDriver.press(-4);
		GameDriver.press(-4);
		GameDriver.hold(-4, "run", new GameDriver.Check() { public boolean ok() { return player.action == 3; } });
	}

	@Test
	public void hiddenGamePausesAndRightSoftKeyReturns() throws Exception
	{
		// Showing another screen hides the canvas and moves play to state 85. Showing the canvas
		// again and pressing -5 both leave it there, and only -7 returns to state 6.
		Display display = Display.getDisplay(ARPGMIDlet.midlet);
		display.setCurrent(new Form("call"));
		GameDriver.waitState(85);
		display.setCurrent(GameDriver.canvas);
		GameDriver.waitUntil("canvas shown", new GameDriver.Check() { public boolean ok() { return GameDriver.canvas.isShown(); } });
		GameDriver.press(-5);
		assertEquals(85, GameDriver.state());
		GameDriver.press(-7);
		GameDriver.waitState(6);
	}

	@Test
	public void touchesActAsSoftKeysAndTheRightColumnKeys() throws Exception
	{
		// The emulator runs at 320 by 240. A touch in the bottom-left corner opens state 11 and
		// one in the bottom-right corner returns to 6. The right column at x 300 holds five touch
		// keys 35 pixels apart, from y 40 to y 180.
		GameDriver.touch(5, 235);
		GameDriver.waitState(11);
		GameDriver.touch(315, 235);
		GameDriver.waitState(6);
		final Character player = GameCanvas.player;
		standStill();
		GameDriver.touch(300, 75);
		GameDriver.waitUntil("jump attack", new GameDriver.Check() { public boolean ok() { return player.action == 4; } });
		standStill();
		GameDriver.touch(300, 40);
		GameDriver.waitUntil("jump left", new GameDriver.Check() { public boolean ok() { return player.action == 5 && player.facing == -1; } });
		standStill();
		GameDriver.touch(300, 110);
		GameDriver.waitUntil("jump right", new GameDriver.Check() { public boolean ok() { return player.action == 5 && player.facing == 1; } });
		standStill();
		player.energy = player.maxEnergy;
		GameDriver.touch(300, 145);
		// The skill may show as action 16 or 17, so either one passes.
		GameDriver.waitUntil("skill", new GameDriver.Check() { public boolean ok() { return player.action == 16 || player.action == 17; } });
		standStill();
		GameDriver.touch(300, 180);
		GameDriver.waitUntil("throw", new GameDriver.Check() { public boolean ok() { return player.action == 1; } });
	}
}
