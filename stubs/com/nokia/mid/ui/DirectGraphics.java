/*
 * Stand-in for the DirectGraphics interface of Nokia's UI API, which no registry serves. Written
 * from this game's callers: drawImage with manipulation 0, 90, 180, 270 (degrees, counter-clockwise),
 * 8192 (flip horizontally) or 16384 (flip vertically), drawn through MIDP 2.0's Graphics.drawRegion
 * transforms with the whole image as the source.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		int transform;
		// Combined flags draw untransformed here, while Nokia's API applies each one.
		switch (manipulation)
		{
			case 90:
				transform = Sprite.TRANS_ROT270;
				break;
			case 180:
				transform = Sprite.TRANS_ROT180;
				break;
			case 270:
				transform = Sprite.TRANS_ROT90;
				break;
			case FLIP_HORIZONTAL:
				transform = Sprite.TRANS_MIRROR;
				break;
			case FLIP_VERTICAL:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			default:
				transform = Sprite.TRANS_NONE;
				break;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
