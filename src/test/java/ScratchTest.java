import org.junit.Test;

public class ScratchTest
{
	@Test
	public void explore() throws Exception
	{
		GameDriver.toMenu();
		GameDriver.openMenuEntry(0);
		GameDriver.waitState(105);
		GameDriver.press(-7);
		int last = -1;
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			int s = GameDriver.state();
			if (s != last) { System.out.println("STATE " + s + " t=" + System.currentTimeMillis() % 100000); last = s; }
			if (s == 8) GameDriver.press(-7);
			Thread.sleep(5);
		}
		Character p = (Character) GameDriver.get("player");
		System.out.println("player " + p.posX + "," + p.posY + " hp " + p.initX + " actors " + GameDriver.intField("actorCount") + " stage " + GameCanvas.actors2[2].value);
	}
}
