/*
 * Models a moving image effect. The constructor picks by type a set of AnimFrame motions from
 * start points and per-step deltas, a frame count that slices the image into equal-width columns,
 * and whether it starts active. Static drawScreen fills GameCanvas.pixelBuffer with one colour,
 * only when GameCanvas.bufferColor differs, then blits it with drawRGB, splitting large rectangles
 * into four strips; fill is the unrolled hundred-entry writer it uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    //sprite animation vars
    Image image = null;
    /**
     * These are stored as passed; type alone picks the motion set below.
     */
    int damage, x, y, type;
    AnimFrame frames[];
    int frameWidth, frameHeight;
    int tick;
    int ownerSlot;
    int frameCount;
    boolean active;
    boolean done = false;
	
	public Sprite(Image image, int x, int y, int damage, int type, int ownerSlot)
    {
		this.damage = damage;
		this.image = image;
		this.x = x;
		this.y = y;
		tick = 0;
		this.type = type;
		this.ownerSlot = ownerSlot;
		active = true;
		
		// A type not listed leaves frames null and frameCount 0, so the width division below
		// throws ArithmeticException.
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
				// One motion but frameCount 2, so each frame is half the image wide.
				frameCount = 2;
				break;				
				
			case 4:
				frames = new AnimFrame[2];
				frames[0] = new AnimFrame(x,y, 10, -20, 30);
				// The second copy starts one screen width plus one image width to the right and
				// moves left by 15 per step, while the first moves right by 10.
				frames[1] = new AnimFrame(x+GameCanvas.screenWidth+image.getWidth(),y, -15, -20, 30);
				frameCount = 1;
				break;

			// Types 10 to 15 share the same motion: zero deltas and last argument 300.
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
			
			
			// Types 101 and 102 start with active false; other code has to set it.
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
				
				// Four motions here, but frameCount 3 only sets the width division, so each frame
				// is a third of the image.
				frameCount = 3;
				active = false;
				break;
				
			// The two pairs move opposite ways: right and slightly up, then left and slightly
			// down.
			case 200:
				frames = new AnimFrame[4];
				frames[0] = new AnimFrame(x,y, 4, -1, 30);
				frames[1] = new AnimFrame(x,y, 4, -1, 30);
				frames[2] = new AnimFrame(x,y, -4, 1, 30);
				frames[3] = new AnimFrame(x,y, -4, 1, 30);

				frameCount = 1;
				break;
		}
						                        
		// image must be non-null; the division rounds down, so a 50-pixel image with frameCount 3
		// gives frames 16 wide.
		frameWidth = image.getWidth()/frameCount;
		frameHeight = image.getHeight();
	}

	/**
	 * Leaves every field at its default, with image and frames null.
	 */
	public Sprite()
    {

	}
	      
    /**
     * Fills the shared pixelBuffer with one ARGB colour and blits it. The buffer holds
     * screenHeight/4 rows of screenWidth pixels.
     */
    public static void drawScreen(Graphics g, int color, int rw, int rh, int width, int height, boolean alphaSupport)
    {
		boolean inStrips = false;
		
		// For example, a 176x208 screen gives bufferRows 52 and 9152 buffer entries.
		int bufferRows = GameCanvas.screenHeight>>2;
		// A full-width rectangle taller than the buffer's rows goes out as four strips.
		if (height > bufferRows && width == GameCanvas.screenWidth)
			inStrips = true;
		
		// Any rectangle needing more entries than the buffer holds is stripped as well.
		if (width * height > GameCanvas.pixelBuffer.length)
			inStrips = true;
		
		// refill the pixel buffer only when the colour changes
		if (GameCanvas.bufferColor != color)
		{    		
			// The refill covers bufferRows*screenWidth entries whatever width and height are, so
			// the whole buffer matches the new colour.
			int bufferSize = bufferRows * GameCanvas.screenWidth;
			// Example with 9152 entries: the first loop fills 0..8999 in hundreds, the second
			// 9000..9099, the tens loop 9100..9149, and the last loop 9150 and 9151.
			int size = bufferSize/1000*1000;
					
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
				GameCanvas.pixelBuffer[i+0] = color;
				GameCanvas.pixelBuffer[i+1] = color;
				GameCanvas.pixelBuffer[i+2] = color;
				GameCanvas.pixelBuffer[i+3] = color;
				GameCanvas.pixelBuffer[i+4] = color;
				GameCanvas.pixelBuffer[i+5] = color;
				GameCanvas.pixelBuffer[i+6] = color;
				GameCanvas.pixelBuffer[i+7] = color;
				GameCanvas.pixelBuffer[i+8] = color;
				GameCanvas.pixelBuffer[i+9] = color;					
			}				
			
			for (int i=size2; i < bufferSize; i++)
			{
				GameCanvas.pixelBuffer[i] = color;
			}
					
			// bufferColor caches the colour now in the buffer. Anything else that writes pixelBuffer
			// must also change bufferColor, or the stale pixels are reused.
			GameCanvas.bufferColor = color;
		}
		
		if (inStrips)
		{						
			// Each quarter strip reads from offset 0, so the buffer only needs width*(height>>2)
			// entries. Rows left over when height is not a multiple of 4 are not drawn.
			for (int i = 0; i < 4; ++i)
				g.drawRGB(GameCanvas.pixelBuffer, 0, width, 0, (height>>2)*i, width, height>>2, true);
		}else{
			// One drawRGB at the origin of g, scanlength width, reading width*height entries from
			// offset 0; with processAlpha true the colour's top byte sets its transparency.
			g.drawRGB(GameCanvas.pixelBuffer, 0, width, 0, 0, width, height, true);
    	}

	}
	
	/**
	 * Writes indices i to i+99. The caller must keep i+99 inside pixelBuffer.
	 */
	public static void fill(int i, int color)
	{
		// This does not touch GameCanvas.bufferColor, so a direct caller must update it to keep
		// drawScreen's cache right.
		GameCanvas.pixelBuffer[i+0] = color;
		GameCanvas.pixelBuffer[i+1] = color;
		GameCanvas.pixelBuffer[i+2] = color;
		GameCanvas.pixelBuffer[i+3] = color;
		GameCanvas.pixelBuffer[i+4] = color;
		GameCanvas.pixelBuffer[i+5] = color;
		GameCanvas.pixelBuffer[i+6] = color;
		GameCanvas.pixelBuffer[i+7] = color;
		GameCanvas.pixelBuffer[i+8] = color;
		GameCanvas.pixelBuffer[i+9] = color;
		GameCanvas.pixelBuffer[i+10] = color;
		GameCanvas.pixelBuffer[i+11] = color;
		GameCanvas.pixelBuffer[i+12] = color;
		GameCanvas.pixelBuffer[i+13] = color;
		GameCanvas.pixelBuffer[i+14] = color;
		GameCanvas.pixelBuffer[i+15] = color;
		GameCanvas.pixelBuffer[i+16] = color;
		GameCanvas.pixelBuffer[i+17] = color;
		GameCanvas.pixelBuffer[i+18] = color;
		GameCanvas.pixelBuffer[i+19] = color;
		GameCanvas.pixelBuffer[i+20] = color;
		GameCanvas.pixelBuffer[i+21] = color;
		GameCanvas.pixelBuffer[i+22] = color;
		GameCanvas.pixelBuffer[i+23] = color;
		GameCanvas.pixelBuffer[i+24] = color;
		GameCanvas.pixelBuffer[i+25] = color;
		GameCanvas.pixelBuffer[i+26] = color;
		GameCanvas.pixelBuffer[i+27] = color;
		GameCanvas.pixelBuffer[i+28] = color;
		GameCanvas.pixelBuffer[i+29] = color;
		GameCanvas.pixelBuffer[i+30] = color;
		GameCanvas.pixelBuffer[i+31] = color;
		GameCanvas.pixelBuffer[i+32] = color;
		GameCanvas.pixelBuffer[i+33] = color;
		GameCanvas.pixelBuffer[i+34] = color;
		GameCanvas.pixelBuffer[i+35] = color;
		GameCanvas.pixelBuffer[i+36] = color;
		GameCanvas.pixelBuffer[i+37] = color;
		GameCanvas.pixelBuffer[i+38] = color;
		GameCanvas.pixelBuffer[i+39] = color;
		GameCanvas.pixelBuffer[i+40] = color;
		GameCanvas.pixelBuffer[i+41] = color;
		GameCanvas.pixelBuffer[i+42] = color;
		GameCanvas.pixelBuffer[i+43] = color;
		GameCanvas.pixelBuffer[i+44] = color;
		GameCanvas.pixelBuffer[i+45] = color;
		GameCanvas.pixelBuffer[i+46] = color;
		GameCanvas.pixelBuffer[i+47] = color;
		GameCanvas.pixelBuffer[i+48] = color;
		GameCanvas.pixelBuffer[i+49] = color;
		GameCanvas.pixelBuffer[i+50] = color;
		GameCanvas.pixelBuffer[i+51] = color;
		GameCanvas.pixelBuffer[i+52] = color;
		GameCanvas.pixelBuffer[i+53] = color;
		GameCanvas.pixelBuffer[i+54] = color;
		GameCanvas.pixelBuffer[i+55] = color;
		GameCanvas.pixelBuffer[i+56] = color;
		GameCanvas.pixelBuffer[i+57] = color;
		GameCanvas.pixelBuffer[i+58] = color;
		GameCanvas.pixelBuffer[i+59] = color;
		GameCanvas.pixelBuffer[i+60] = color;
		GameCanvas.pixelBuffer[i+61] = color;
		GameCanvas.pixelBuffer[i+62] = color;
		GameCanvas.pixelBuffer[i+63] = color;
		GameCanvas.pixelBuffer[i+64] = color;
		GameCanvas.pixelBuffer[i+65] = color;
		GameCanvas.pixelBuffer[i+66] = color;
		GameCanvas.pixelBuffer[i+67] = color;
		GameCanvas.pixelBuffer[i+68] = color;
		GameCanvas.pixelBuffer[i+69] = color;
		GameCanvas.pixelBuffer[i+70] = color;
		GameCanvas.pixelBuffer[i+71] = color;
		GameCanvas.pixelBuffer[i+72] = color;
		GameCanvas.pixelBuffer[i+73] = color;
		GameCanvas.pixelBuffer[i+74] = color;
		GameCanvas.pixelBuffer[i+75] = color;
		GameCanvas.pixelBuffer[i+76] = color;
		GameCanvas.pixelBuffer[i+77] = color;
		GameCanvas.pixelBuffer[i+78] = color;
		GameCanvas.pixelBuffer[i+79] = color;
		GameCanvas.pixelBuffer[i+80] = color;
		GameCanvas.pixelBuffer[i+81] = color;
		GameCanvas.pixelBuffer[i+82] = color;
		GameCanvas.pixelBuffer[i+83] = color;
		GameCanvas.pixelBuffer[i+84] = color;
		GameCanvas.pixelBuffer[i+85] = color;
		GameCanvas.pixelBuffer[i+86] = color;
		GameCanvas.pixelBuffer[i+87] = color;
		GameCanvas.pixelBuffer[i+88] = color;
		GameCanvas.pixelBuffer[i+89] = color;
		GameCanvas.pixelBuffer[i+90] = color;
		GameCanvas.pixelBuffer[i+91] = color;
		GameCanvas.pixelBuffer[i+92] = color;
		GameCanvas.pixelBuffer[i+93] = color;
		GameCanvas.pixelBuffer[i+94] = color;
		GameCanvas.pixelBuffer[i+95] = color;
		GameCanvas.pixelBuffer[i+96] = color;
		GameCanvas.pixelBuffer[i+97] = color;
		GameCanvas.pixelBuffer[i+98] = color;
		GameCanvas.pixelBuffer[i+99] = color;	
	}
}
