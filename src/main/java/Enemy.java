/*
 * Builds an enemy of a given type from its fixed record in GameCanvas.spriteTable, keeping only
 * the frame count. For types 10 to 14 it then loads the type's PNG through GameCanvas and slices
 * it into equal-width frames.
 */
import javax.microedition.lcdui.Image;

public final class Enemy
{
	int type;

	int frameIndex;
	int frameTick;
	int y;
	int x;
	int frameWidth;
	int frameHeight;
	
	int frameCount;

	private int dataPos;

	Image [] images;

	private String imagePath;
	
	public Enemy(int type, int serial) 
	{
		this.type = type;
		
		// Each type's record starts at 2 plus type times recordSize, 28.
		dataPos = 2+(type*GameCanvas.recordSize);
		
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		// The seventh short is the frame count; it divides the image width, so it must be nonzero
		// for types 10 to 14.
		frameCount = readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		imagePath = "/" + GameCanvas.imageNames[type];

		// Preloading is skipped when coPak is null.
		if (GameCanvas.coPak != null)
			GameCanvas.coPak.preload(imagePath + ".png");
				
		// Any other type keeps images null and frameWidth and frameHeight at 0.
		switch (this.type)
		{
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				this.images = new Image[1];
				this.images[0] = GameCanvas.getCachedImage(null, imagePath + ".png");				
				this.frameWidth = images[0].getWidth()/frameCount;
				this.frameHeight = images[0].getHeight();
				if (this.type == 11) this.frameHeight = 20;
	
				break;
		}	
		y = 0;
		x = 0;
	}
	
	// reads a big-endian unsigned 16-bit value from the level data
	private int readUnsignedShort()
	{
		// Each call advances dataPos by two, so the fourteen constructor reads cover exactly one
		// 28-byte record.
		byte first = GameCanvas.spriteTable[dataPos++];
		byte second = GameCanvas.spriteTable[dataPos++];
		
		return ((0xff & first) << 8) | (0xff & second);
	}

}
