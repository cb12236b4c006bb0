import javax.microedition.lcdui.Image;

/**
 * The lines of a script dialogue (command 9) and where its box slides from and to. The game keeps
 * it only while the dialogue state shows the text itself.
 */
public final class DialogBox
{
	Image picture;
	String[] lines;
	/**
	 * Start of the slide; targetX, targetY are where the box ends up.
	 */
	int x, y;
	int targetX, targetY;
	int offsetX, offsetY;
	int speed;
	byte style;

	public DialogBox(Image picture, String[] lines, int x, int y, int targetX, int targetY, int offsetX, int offsetY, int speed, byte style)
	{
		this.picture = picture;
		// The array is kept as given, not copied, so later changes to it show in the box.
		this.lines = lines;
		this.x = x;
		this.y = y;
		this.targetX = targetX;
		this.targetY = targetY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.speed = speed;
		this.style = style;
	}
}
