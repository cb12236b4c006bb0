/*
 * Reads one animation set from a binary stream and draws its frames. load fills parallel arrays:
 * rectangles cut from a source image, frames made of parts that each name a rectangle, flip flags
 * and an offset, and per-animation entries with baselines and anchors. drawFrame walks a frame's
 * parts, clips the Graphics to each part's screen area and blits the whole image so the right
 * region shows. It uses Nokia DirectGraphics when a part is flipped, so load must run first and
 * the image passed must be the one the rectangles index.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData 
{
    /**
     * One byte array per frame, four bytes per part: rectangle index, flip flags (bit 0
     * horizontal, bit 1 vertical), then signed x and y offsets.
     */
    private byte frames[][];
    /**
     * Four entries per rectangle: source x, y, width and height in the image, each 0 to 255.
     */
    private short[] rects;
    private byte[] frameX,
    frameY;
    
    /**
     * Two bytes per entry; anim_counts holds each animation's entry count.
     */
    byte[][] anim_pixs;
    byte anim_counts[];
    /**
     * Four slots per animation at animIndex*4, each the sign-extended high byte of a 16-bit value
     * from the stream.
     */
    private short[] anim_anchors;
    private byte[] anim_baselines;
    
    public AnimationData() {
    }

    public final void load(DataInputStream dataStream)
    {
     try 
     {
         dataStream.readUnsignedShort();
         dataStream.readUnsignedShort();
         
         int rectCount = dataStream.readUnsignedShort();
         rects = new short[rectCount << 2];
         for (int i = 0; i < rectCount; i++) 
         {
             rects[i * 4 + 0] = (short) (dataStream.readByte() & 0xff);         
             rects[i * 4 + 1] = (short) (dataStream.readByte() & 0xff);
             rects[i * 4 + 2] = (short) (dataStream.readByte() & 0xff);
             rects[i * 4 + 3] = (short) (dataStream.readByte() & 0xff);
         }
         int frameCount = dataStream.readUnsignedShort();
         frameX = new byte[frameCount << 2];
         frameY = new byte[frameCount << 2];
         // Each frame record is one skipped byte, a part count, the parts, then four bytes for
         // frameX and four for frameY.
         frames = new byte[frameCount][];
         for (int i = 0; i < frameCount; i++) 
         {
             dataStream.readUnsignedByte();
             int partCount = dataStream.readUnsignedByte();             
             frames[i] = new byte[partCount << 2];
             dataStream.readFully(frames[i], 0, frames[i].length);
             dataStream.readFully(frameX, i << 2, 4);
             dataStream.readFully(frameY, i << 2, 4);
         }
         
         int anims = dataStream.readUnsignedShort();
         anim_counts = new byte[anims];
         anim_pixs = new byte[anims][];         
         anim_baselines = new byte[anims];
         anim_anchors = new short[anims << 2];
         for (int i = 0; i < anims; i++) 
         {
             int totalAnimSize = dataStream.readUnsignedByte();
             int pixCount = dataStream.readUnsignedByte();
             anim_counts[i] = (byte)pixCount;
             anim_pixs[i] = new byte[pixCount << 1];
             dataStream.readFully(anim_pixs[i], 0, anim_pixs[i].length);
             anim_baselines[i] = (byte)dataStream.readUnsignedByte();
             // totalAnimSize covers the count byte, the pairs, the baseline byte and the anchors:
             // size 8 with 2 pairs gives (8-1-4-1)/2 = 1 anchor. More than 4 would spill into the
             // next animation's slots.
             int anchorCount = (totalAnimSize - 1 - (pixCount << 1) - 1) / 2;
             for (int j = 0; j < anchorCount; j++) 
                 anim_anchors[(i << 2) + j] = (short)(dataStream.readShort() >> 8);
         }
         dataStream.close();         
     } catch (Exception exception)
     {
         // On any exception the arrays filled so far stay as they are and the stream is left open.
         System.out.println(exception + "  LOAD animation");
     }
 }
 
 public final void drawFrame(Graphics graphics, Image image, int x, int y, int frameIndex, int mirrored)
 {
     // mirrored is used as 1 or -1, so (mirrored-1)/2 is 0 or -1.
     byte[] frame = frames[frameIndex];
     for (int j = 0; j < frame.length; j += 4)
     {
         int index = (frame[j] & 0xff) << 2;
         int mirrorInfo = frame[j + 1] & 0xff;
          short sx = rects[index + 0];
          short sy = rects[index + 1];
         short width = rects[index + 2];
         short height = rects[index + 3];         
         
         boolean xMirror = (mirrorInfo & 1) != 0;
         boolean yMirror = (mirrorInfo & 2) != 0;
         
         int mirrorValue = (xMirror ? 1 : 0) + (yMirror ? 2 : 0);
                                 
         int locX;
         // Example with mirrored -1, offset 5, width 16: a plain part lands at x-5-16 = x-21,
         // while flags exactly 1 put it at x+11; with mirrored 1 both branches give x+offset.
         if (mirrorInfo == 1)     //mirrored         
             locX = x + mirrored * frame[j + 2] - width * ((mirrored-1) / 2);    
         else                 
             locX = x + mirrored * frame[j + 2] + width * ((mirrored-1) / 2);
         
         int locY = y + frame[j + 3];
         
         // A part flipped both ways in a reflected frame moves right by two widths.
         if (mirrorValue == 3 && mirrored == -1)
             locX += (width<<1);             
         
         // A flipped axis moves the clip origin back by the rectangle's size on that axis.
         int clipX = locX - (xMirror ? width : 0);   
         int clipY = locY - (yMirror ? height : 0);
         
         // pick the DirectGraphics transform for the flip flags
         if (mirrored == 1)
             mirrorValue = xMirror ? (yMirror ? 180 : DirectGraphics.FLIP_HORIZONTAL) : (yMirror ? DirectGraphics.FLIP_VERTICAL : 0);
         else
             mirrorValue = xMirror ? (yMirror ? DirectGraphics.FLIP_VERTICAL : 0) : (yMirror ? 180 : DirectGraphics.FLIP_HORIZONTAL);
         
         // The clip is still set on graphics when drawFrame returns.
         if (mirrorValue == 0)
         {
             graphics.setClip(clipX, clipY, width, height);             
             graphics.drawImage(image, clipX - sx, clipY - sy, 0);
         } else 
         {
            // 180 is DirectGraphics' ROTATE_180, beside its two flips. Each case offsets the image
            // so the flipped source rectangle falls inside the clip.
            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            int drawX = clipX, drawY = clipY;
             switch (mirrorValue) 
             {
             case 90:
                 mirrorValue = 270;
                 graphics.setClip(clipX, clipY, height, width);
                 
                 drawX = clipX - (image.getHeight() - sy - height);
                 drawY = clipY - (sx);
                 break;
            case 180:
                graphics.setClip(clipX, clipY, width, height);
                
                drawX = clipX - (image.getWidth() - sx - width);
                drawY = clipY - (image.getHeight() - sy - height);
                break;
             case 270:
                 mirrorValue = 90;
                 graphics.setClip(clipX, clipY, height, width);
                 
                 drawX = clipX - (sy);
                 drawY = clipY - (image.getWidth() - sx - width);
                 break;
             case DirectGraphics.FLIP_HORIZONTAL:
                 graphics.setClip(clipX, clipY, width, height);                 
                 
                 // Example: image 64 wide, sx 16, width 8; after the flip those columns sit at
                 // 40..47, so clipX - 40 brings them under the clip.
                 drawX = clipX - (image.getWidth() - sx - width);
                 drawY = clipY - (sy);
                 break;
            case DirectGraphics.FLIP_VERTICAL:
                graphics.setClip(clipX, clipY, width, height);
                
                drawX = clipX - (sx);
                drawY = clipY - (image.getHeight() - sy - height);                
                break;
            default:
                break;
             }             
             // Anchor 0 puts the transformed image's top-left at drawX, drawY.
             dg.drawImage(image, drawX, drawY, 0, mirrorValue);
         }         
     }      
}
 
}
