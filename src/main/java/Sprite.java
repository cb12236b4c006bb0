import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    //sprite animation vars
    Image image = null;
    int damage, x, y, type;
    AnimFrame frames[];
    int frameWidth, frameHeight;
    int tick;
    int ownerSlot;
    int frameCount;
    boolean active;
    boolean done = false;
	
	/**
	 * Builds the frame list for the given type. Types other than those in the switch leave frames
	 * null and frameCount 0.
	 */
	public Sprite(Image image, int x, int y, int damage, int type, int ownerSlot)
    {
		damage = damage;
		this.image = image;
		this.x = x;
		this.y = y;
		tick = 0;
		this.type = type;
		ownerSlot = ownerSlot;
		active = true;
		
		switch (type)
		{
			case 0:
			case 1:
			case 2:
				frames = new AnimFrame[1];
				// Horizontal step is 13 when GameCanvas.player.facing equals 1, otherwise -13.
				frames[0] = new AnimFrame(x,y, GameCanvas.player.facing == 1 ? 13 : -13, 0, 30);
				frameCount = 1;
				break;
				
			case 3:
				frames = new AnimFrame[1];
				frames[0] = new AnimFrame(x,y, 0, 0, 9);
				// The image is split into two frame-wide cells even though only one AnimFrame is
				// created.
				frameCount = 2;
				break;				
				
			case 4:
				frames = new AnimFrame[2];
				frames[0] = new AnimFrame(x,y, 10, -20, 30);
				// The second frame starts a full screen width plus one image width to the right
				// and moves left.
				frames[1] = new AnimFrame(x+GameCanvas.screenWidth+image.getWidth(),y, -15, -20, 30);
				frameCount = 1;
				break;

			case 10:
				frames = new AnimFrame[1];
				frames[0] = new AnimFrame(x,y, 0, 0, 300);
				frameCount = 1;
				break;
				
			case 11:
				frames = new AnimFrame[1];
				frames[0] = new AnimFrame(x,y, 0, 0, 300);
				frameCount = 1;
				break;
				
			case 12:
				frames = new AnimFrame[1];
				frames[0] = new AnimFrame(x,y, 0, 0, 300);
				frameCount = 1;
				break;
				
			case 13:
				frames = new AnimFrame[1];
				frames[0] = new AnimFrame(x,y, 0, 0, 300);
				frameCount = 1;
				break;
				
			case 14:
				frames = new AnimFrame[1];
				frames[0] = new AnimFrame(x,y, 0, 0, 300);
				frameCount = 1;
				break;
				
			case 15:
				frames = new AnimFrame[1];
				frames[0] = new AnimFrame(x,y, 0, 0, 300);
				frameCount = 1;
				break;
			
			
			case 101:
				frames = new AnimFrame[3];
				frames[0] = new AnimFrame(x,y, 4, -2, 30);
				frames[1] = new AnimFrame(x-6,y-3, 4, -4, 30);
				frames[2] = new AnimFrame(x+1,y+4, -5, -4, 30);
				frameCount = 3;
				active = false;
				break;
				
			case 102:
				frames = new AnimFrame[4];
				frames[0] = new AnimFrame(x,y, 4, -2, 30);
				frames[1] = new AnimFrame(x-6,y-3, 4, -4, 30);
				frames[2] = new AnimFrame(x+1,y+4, -2, -4, 30);
				frames[3] = new AnimFrame(x+2,y+7, 8, 5, 30);
				
				frameCount = 3;
				active = false;
				break;
				
			case 200:
				frames = new AnimFrame[4];
				frames[0] = new AnimFrame(x,y, 4, -1, 30);
				frames[1] = new AnimFrame(x,y, 4, -1, 30);
				frames[2] = new AnimFrame(x,y, -4, 1, 30);
				frames[3] = new AnimFrame(x,y, -4, 1, 30);

				frameCount = 1;
				break;
		}
						                        
		// The image is treated as frameCount equal cells side by side. An unhandled type leaves
		// frameCount at 0, so this division throws ArithmeticException.
		frameWidth = image.getWidth()/frameCount;
		frameHeight = image.getHeight();
	}

	public Sprite()
    {

	}
	      
    /**
     * Fills the shared keyStates buffer with one ARGB colour and blits it. The buffer holds
     * screenHeight/4 rows of screenWidth pixels.
     */
    public static void drawScreen(Graphics g, int color, int rw, int rh, int width, int height, boolean alphaSupport)
    {
		boolean inStrips = false;
		
		// For example, a 176x208 screen gives bufferRows 52 and 9152 buffer entries.
		int bufferRows = GameCanvas.screenHeight>>2;
		if (height > bufferRows && width == GameCanvas.screenWidth)
			inStrips = true;
		
		// Split drawing is needed whenever the requested rectangle is larger than the buffer.
		if (width * height > GameCanvas.keyStates.length)
			inStrips = true;
		
		// refill the pixel buffer only when the colour changes
		if (GameCanvas.hitCount != color)
		{    		
			// The fill runs in blocks of 1000, 100, 10, then 1. With 9152 entries, blocks of 100
			// stop at 9100, blocks of 10 stop at 9150, and the last 2 entries are set one by one.
			int bufferSize = (bufferRows * GameCanvas.screenWidth);
			int size = bufferSize/1000*1000;
					
			// The step is 100 because fill writes 100 entries per call.
			for (int i=0; i < size; i+=100)
			{
				fill(i,color);
			}
			
			int size2 = bufferSize/100*100;
			for (int i=size; i < size2; i+=100)
			{
				fill(i,color);
			}
			
			size = size2;
			size2 = bufferSize/10*10;
			for (int i=size; i < size2; i+=10)
			{
				GameCanvas.keyStates[i+0] = color;
				GameCanvas.keyStates[i+1] = color;
				GameCanvas.keyStates[i+2] = color;
				GameCanvas.keyStates[i+3] = color;
				GameCanvas.keyStates[i+4] = color;
				GameCanvas.keyStates[i+5] = color;
				GameCanvas.keyStates[i+6] = color;
				GameCanvas.keyStates[i+7] = color;
				GameCanvas.keyStates[i+8] = color;
				GameCanvas.keyStates[i+9] = color;					
			}				
			
			for (int i=size2; i < bufferSize; i++)
			{
				GameCanvas.keyStates[i] = color;
			}
					
			// hitCount caches the colour now in the buffer. Anything else that writes keyStates
			// must also change hitCount, or the stale pixels are reused.
			GameCanvas.hitCount = color;
		}
		
		if (inStrips)
		{						
			// Each quarter strip reads from offset 0, so the buffer only needs width*(height>>2)
			// entries. Rows left over when height is not a multiple of 4 are not drawn.
			for (int i = 0; i < 4; ++i)
				g.drawRGB(GameCanvas.keyStates, 0, width, 0, 0+((height>>2)*i), width, height>>2, true);
		}else{
			g.drawRGB(GameCanvas.keyStates, 0, width, 0, 0, width, height, true);
    	}

	}
	
	/**
	 * Writes indices i to i+99. The caller must keep i+99 inside keyStates.
	 */
	public static void fill(int i, int color)
	{
		GameCanvas.keyStates[i+0] = color;
		GameCanvas.keyStates[i+1] = color;
		GameCanvas.keyStates[i+2] = color;
		GameCanvas.keyStates[i+3] = color;
		GameCanvas.keyStates[i+4] = color;
		GameCanvas.keyStates[i+5] = color;
		GameCanvas.keyStates[i+6] = color;
		GameCanvas.keyStates[i+7] = color;
		GameCanvas.keyStates[i+8] = color;
		GameCanvas.keyStates[i+9] = color;
		GameCanvas.keyStates[i+10] = color;
		GameCanvas.keyStates[i+11] = color;
		GameCanvas.keyStates[i+12] = color;
		GameCanvas.keyStates[i+13] = color;
		GameCanvas.keyStates[i+14] = color;
		GameCanvas.keyStates[i+15] = color;
		GameCanvas.keyStates[i+16] = color;
		GameCanvas.keyStates[i+17] = color;
		GameCanvas.keyStates[i+18] = color;
		GameCanvas.keyStates[i+19] = color;
		GameCanvas.keyStates[i+20] = color;
		GameCanvas.keyStates[i+21] = color;
		GameCanvas.keyStates[i+22] = color;
		GameCanvas.keyStates[i+23] = color;
		GameCanvas.keyStates[i+24] = color;
		GameCanvas.keyStates[i+25] = color;
		GameCanvas.keyStates[i+26] = color;
		GameCanvas.keyStates[i+27] = color;
		GameCanvas.keyStates[i+28] = color;
		GameCanvas.keyStates[i+29] = color;
		GameCanvas.keyStates[i+30] = color;
		GameCanvas.keyStates[i+31] = color;
		GameCanvas.keyStates[i+32] = color;
		GameCanvas.keyStates[i+33] = color;
		GameCanvas.keyStates[i+34] = color;
		GameCanvas.keyStates[i+35] = color;
		GameCanvas.keyStates[i+36] = color;
		GameCanvas.keyStates[i+37] = color;
		GameCanvas.keyStates[i+38] = color;
		GameCanvas.keyStates[i+39] = color;
		GameCanvas.keyStates[i+40] = color;
		GameCanvas.keyStates[i+41] = color;
		GameCanvas.keyStates[i+42] = color;
		GameCanvas.keyStates[i+43] = color;
		GameCanvas.keyStates[i+44] = color;
		GameCanvas.keyStates[i+45] = color;
		GameCanvas.keyStates[i+46] = color;
		GameCanvas.keyStates[i+47] = color;
		GameCanvas.keyStates[i+48] = color;
		GameCanvas.keyStates[i+49] = color;
		GameCanvas.keyStates[i+50] = color;
		GameCanvas.keyStates[i+51] = color;
		GameCanvas.keyStates[i+52] = color;
		GameCanvas.keyStates[i+53] = color;
		GameCanvas.keyStates[i+54] = color;
		GameCanvas.keyStates[i+55] = color;
		GameCanvas.keyStates[i+56] = color;
		GameCanvas.keyStates[i+57] = color;
		GameCanvas.keyStates[i+58] = color;
		GameCanvas.keyStates[i+59] = color;
		GameCanvas.keyStates[i+60] = color;
		GameCanvas.keyStates[i+61] = color;
		GameCanvas.keyStates[i+62] = color;
		GameCanvas.keyStates[i+63] = color;
		GameCanvas.keyStates[i+64] = color;
		GameCanvas.keyStates[i+65] = color;
		GameCanvas.keyStates[i+66] = color;
		GameCanvas.keyStates[i+67] = color;
		GameCanvas.keyStates[i+68] = color;
		GameCanvas.keyStates[i+69] = color;
		GameCanvas.keyStates[i+70] = color;
		GameCanvas.keyStates[i+71] = color;
		GameCanvas.keyStates[i+72] = color;
		GameCanvas.keyStates[i+73] = color;
		GameCanvas.keyStates[i+74] = color;
		GameCanvas.keyStates[i+75] = color;
		GameCanvas.keyStates[i+76] = color;
		GameCanvas.keyStates[i+77] = color;
		GameCanvas.keyStates[i+78] = color;
		GameCanvas.keyStates[i+79] = color;
		GameCanvas.keyStates[i+80] = color;
		GameCanvas.keyStates[i+81] = color;
		GameCanvas.keyStates[i+82] = color;
		GameCanvas.keyStates[i+83] = color;
		GameCanvas.keyStates[i+84] = color;
		GameCanvas.keyStates[i+85] = color;
		GameCanvas.keyStates[i+86] = color;
		GameCanvas.keyStates[i+87] = color;
		GameCanvas.keyStates[i+88] = color;
		GameCanvas.keyStates[i+89] = color;
		GameCanvas.keyStates[i+90] = color;
		GameCanvas.keyStates[i+91] = color;
		GameCanvas.keyStates[i+92] = color;
		GameCanvas.keyStates[i+93] = color;
		GameCanvas.keyStates[i+94] = color;
		GameCanvas.keyStates[i+95] = color;
		GameCanvas.keyStates[i+96] = color;
		GameCanvas.keyStates[i+97] = color;
		GameCanvas.keyStates[i+98] = color;
		GameCanvas.keyStates[i+99] = color;	
	}
}
