import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window, sends keys and pointer
 * presses to the GameCanvas that ARPGMIDlet shows, and reads or sets its fields by reflection.
 */
public final class GameDriver
{
	/**
	 * Milliseconds any single wait may take; a fight gets twice this.
	 */
	static final long DEADLINE = 30000;

	static GameCanvas canvas;

	static GameCanvas start() throws Exception
	{
		// The emulator starts once per JVM, so later calls share one MIDlet and all of its state.
		if (canvas == null)
		{
			// Records in the memory store last only for this JVM. The touch tests' coordinates
			// assume the 320x240 screen.
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240", "ARPGMIDlet"});
			long end = System.currentTimeMillis() + DEADLINE;
			while (ARPGMIDlet.screen == null && System.currentTimeMillis() < end)
				Thread.sleep(10);
			canvas = ARPGMIDlet.screen;
		}
		return canvas;
	}

	/** Starts the MIDlet, hurries the splashes, leaves sound off and opens the main menu. */
	static GameCanvas toMenu() throws Exception
	{
		start();
		waitUntil("splash", new Check() { public boolean ok() { int s = state(); return s == 1 || s == 101 || s == 102; } });
		waitUntil("sound question", new Check()
		{
			public boolean ok() throws Exception
			{
				set("shutterTicks", new Integer(1000));
				return state() == 102;
			}
		});
		// The right soft key answers the sound question; 50 then moves from state 5 to the menu
		// (2).
		press(-7);
		waitState(5);
		press(50);
		waitState(2);
		return canvas;
	}

	static int intField(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	/** Walks the main menu's cursor down to the entry and opens it. */
	static void openMenuEntry(int entry) throws Exception
	{
		// Works only for an entry the cursor stops on. Without a save, Continue (1) is skipped,
		// and these loops would then never end.
		while (intField("menuIndex") > entry)
			press(-1);
		while (intField("menuIndex") < entry)
			press(-2);
		press(-5);
	}

	/** Holds a key until the check passes, then releases it. */
	static void hold(int key, String what, Check check) throws Exception
	{
		display().keyPressed(key);
		try
		{
			waitUntil(what, check);
		}
		finally
		{
			// Released even when the wait fails, so the key never stays down into the next test.
			display().keyReleased(key);
		}
	}

	/** From the main menu: skips the story, loads level 0, closes its dialogue and waits for play. */
	static void newGame() throws Exception
	{
		toMenu();
		openMenuEntry(0);
		waitState(105);
		press(-7);
		waitState(8);
		press(-7);
		waitState(6);
	}

	/** The nearest enemy that stands and fights, or null. */
	static Character nearestEnemy() throws Exception
	{
		Character[] actors = (Character[]) get("actors");
		Character player = GameCanvas.player, best = null;
		// Index 0 is the player, so the search starts at 1.
		for (int i = 1; i < intField("actorCount"); ++i)
		{
			Character e = actors[i];
			if (e != null && e.active && !e.hidden && e.hp > 0 && e.kind > 0
					&& (best == null || Math.abs(e.posX - player.posX) < Math.abs(best.posX - player.posX)))
				best = e;
		}
		return best;
	}

	/** Holds a key until the check passes or the time is up, then releases it. */
	static void holdAtMost(int key, long ms, Check check) throws Exception
	{
		display().keyPressed(key);
		long end = System.currentTimeMillis() + ms;
		while (!check.ok() && System.currentTimeMillis() < end)
			Thread.sleep(5);
		// Unlike hold, this never fails; the caller checks the result itself.
		display().keyReleased(key);
	}

	/** Walks the player up to the target with the arrows and strikes with 5 until the check passes. */
	static void fight(final Character target, Check done) throws Exception
	{
		fight(target, 53, done);
	}

	/** Walks the player up to the target with the arrows and strikes with the key until the check passes. */
	static void fight(final Character target, int key, Check done) throws Exception
	{
		final Character player = GameCanvas.player;
		// A fight takes many walks and strikes, so it gets twice the usual time.
		long end = System.currentTimeMillis() + 2 * DEADLINE;
		while (!done.ok())
		{
			if (System.currentTimeMillis() > end)
				fail("fight not won (state " + state() + ")");
			// Steers only in play with the player standing, so no press lands mid-action.
			if (state() != 6 || player.action != 0)
			{
				Thread.sleep(5);
				continue;
			}
			// Difference of the bottom edges, target minus player. A bottom at 120 against 110
			// gives 10, so the player walks down (-2).
			final int feet = target.posY + target.height - player.posY - player.height;
			final int dx = target.posX - player.posX;
			// Bottoms must match within 4 pixels. The strike range is 8 to 44 pixels across;
			// closer than that, the player steps away for 40 ms.
			if (Math.abs(feet) > 4)
				holdAtMost(feet > 0 ? -2 : -1, 80, new Check() { public boolean ok() { return Math.abs(target.posY + target.height - player.posY - player.height) <= 4; } });
			else if (dx * player.facing < 0)
				press(dx > 0 ? -4 : -3);
			else if (Math.abs(dx) > 44)
				holdAtMost(dx > 0 ? -4 : -3, 300, new Check() { public boolean ok() { return Math.abs(target.posX - player.posX) <= 44; } });
			else if (Math.abs(dx) < 8)
				holdAtMost(dx > 0 ? -3 : -4, 40, new Check() { public boolean ok() { return false; } });
			else
				press(key);
		}
	}

	/** Fights the target, left with one hit point, until it is knocked down. */
	static void defeat(final Character target) throws Exception
	{
		// With one hp left, any hit knocks the target down.
		target.hp = 1;
		fight(target, new Check() { public boolean ok() { return target.action == 8 || target.hidden; } });
	}

	/** Knocks every soldier down as it comes in, until the last wave is cleared and the walk starts. */
	static void knockDownSoldiers() throws Exception
	{
		knockDownSoldiersUntil(new Check() { public boolean ok() { return state() == 4; } });
	}

	/** Knocks every soldier down as it comes in, until the check passes. */
	static void knockDownSoldiersUntil(final Check until) throws Exception
	{
		final Character[] actors = (Character[]) get("actors");
		waitUntil("soldiers down", new Check()
		{
			public boolean ok() throws Exception
			{
				for (int i = 1; i < intField("actorCount"); ++i)
				{
					Character e = actors[i];
					// Kinds 1 and 2 are knocked down by force instead of fought.
					if (e != null && e.active && !e.hidden && (e.kind == 1 || e.kind == 2) && e.action != 8)
					{
						e.hp = 0;
						e.setAction(8);
					}
				}
				// The dialogue (state 8) is closed so that further waves can come.
				if (state() == 8)
					press(-7);
				return until.ok();
			}
		});
	}

	/** The first enemy of the kind that is in the level, or null. */
	static Character actorOfKind(int kind) throws Exception
	{
		Character[] actors = (Character[]) get("actors");
		for (int i = 1; i < intField("actorCount"); ++i)
			if (actors[i] != null && actors[i].kind == kind)
				return actors[i];
		return null;
	}

	/** Waits for the stage that a door script sets, closing its dialogue, and for play. */
	static void enterStage(final int stage) throws Exception
	{
		// scriptVars[2] holds the stage number.
		waitUntil("stage " + stage, new Check() { public boolean ok() { return GameCanvas.scriptVars[2] != null && GameCanvas.scriptVars[2].value == stage; } });
		waitUntil("play", new Check()
		{
			public boolean ok() throws Exception
			{
				if (state() == 8)
					press(-7);
				return state() == 6 && intField("scriptState") != 3;
			}
		});
	}

	/** Fights the boss of the stage, left with one hit point, until the stage is won. */
	static void defeatBoss(int kind) throws Exception
	{
		defeatBoss(kind, 53);
	}

	/** Fights the boss of the stage with the key, left with one hit point, until the stage is won. */
	static void defeatBoss(int kind, int key) throws Exception
	{
		final Character boss = actorOfKind(kind);
		boss.hp = 1;
		fight(boss, key, new Check()
		{
			public boolean ok() throws Exception
			{
				if (state() == 8)
					press(-7);
				// Kept at no more than 1 on every poll, so a boss that regains hp still falls to
				// one hit.
				boss.hp = Math.min(boss.hp, 1);
				return state() == 30;
			}
		});
	}

	/** The addresses the MIDlet asked the platform to open. */
	static final java.util.Vector requests = new java.util.Vector();

	/** Records every platformRequest that reaches the emulator, and opens nothing. */
	static void recordPlatformRequests() throws Exception
	{
		Object emulator = MIDletBridge.getMicroEmulator();
		Field context = emulator.getClass().getDeclaredField("emulatorContext");
		context.setAccessible(true);
		final Object real = context.get(emulator);
		// The emulator's context is replaced by a proxy. platformRequest is recorded and answered
		// false; every other call goes to the replaced context. requests is never cleared within
		// the JVM.
		context.set(emulator, java.lang.reflect.Proxy.newProxyInstance(GameDriver.class.getClassLoader(),
				new Class[] {org.microemu.EmulatorContext.class}, new java.lang.reflect.InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
					{
						if (method.getName().equals("platformRequest"))
						{
							requests.addElement(args[0]);
							return Boolean.FALSE;
						}
						return method.invoke(real, args);
					}
				}));
	}

	/** Waits until the MIDlet has ended itself. */
	static void waitQuit() throws Exception
	{
		// The MIDlet has ended once the bridge no longer holds it, or once midlet is null.
		waitUntil("quit", new Check() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != ARPGMIDlet.midlet || ARPGMIDlet.midlet == null; } });
	}

	/** From the main menu: exit, confirm, then answers the portal screen with the key and waits for the quit. */
	static void quitThroughPortal(int key) throws Exception
	{
		openMenuEntry(7);
		waitState(81);
		press(-5);
		waitState(82);
		// Pressed without a release; the MIDlet quits, so no game loop will take the key.
		display().keyPressed(key);
		waitQuit();
	}

	/** The last record of the "HiScore" store. */
	static byte[] hiScoreRecord() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("HiScore", false);
		// The newest record id is one below the next id to be given out.
		byte[] record = store.getRecord(store.getNextRecordID() - 1);
		store.closeRecordStore();
		return record;
	}

	interface Check
	{
		boolean ok() throws Exception;
	}

	static void waitUntil(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + DEADLINE;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (state " + state() + ")");
			Thread.sleep(5);
		}
	}

	static void waitState(final int wanted) throws Exception
	{
		waitUntil("state " + wanted, new Check() { public boolean ok() { return state() == wanted; } });
	}

	static int state()
	{
		try
		{
			// Reflection errors are rethrown unchecked, so callers need no checked exception.
			return ((Number) get("gameState")).intValue();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The emulator's display, which hands key and pointer events to the canvas on its event thread. */
	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the display has handed on the last event and the game loop has taken the key. */
	static void taken() throws Exception
	{
		final boolean[] handed = new boolean[1];
		// callSerially runs after the events already queued, so the flag shows the key has reached
		// the canvas. hasInput clearing then shows the game loop took it.
		Display.getDisplay(ARPGMIDlet.midlet).callSerially(new Runnable() { public void run() { handed[0] = true; } });
		waitUntil("event handed on", new Check() { public boolean ok() { return handed[0]; } });
		waitUntil("key taken", new Check() { public boolean ok() throws Exception { return !((Boolean) get("hasInput")).booleanValue(); } });
	}

	/** Presses a key, waits until the game loop has taken it, then releases it. */
	static void press(int key) throws Exception
	{
		display().keyPressed(key);
		taken();
		// Released only after the loop took the key, so no press falls between frames.
		display().keyReleased(key);
	}

	static void touch(int x, int y) throws Exception
	{
		display().pointerPressed(x, y);
		taken();
		display().pointerReleased(x, y);
	}

	static Field field(String name) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception
	{
		return field(name).get(canvas);
	}

	static void set(String name, Object value) throws Exception
	{
		field(name).set(canvas, value);
	}

	static Object call(String name, Class[] types, Object[] args) throws Exception
	{
		Method m = GameCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(canvas, args);
	}
}
