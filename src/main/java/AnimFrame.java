/**
 * One moving particle of a Sprite effect: moved by dx, dy each frame, done once age passes life.
 */
public final class AnimFrame
{
	int x, y;
	int dx, dy;
	int age;
	int life;
	/**
	 * Never set here; a new particle always starts not done.
	 */
	boolean done = false;

	public AnimFrame(int x, int y, int dx, int dy, int life)
	{
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.life = life;
		// Every particle starts at age 0, whatever life it is given.
		age = 0;
	}
}
