/*
 * Stand-in for the DirectUtils class of Nokia's UI API, which no registry serves. Written from
 * this game's callers (AnimationData.drawFrame); it only hands out a DirectGraphics over a MIDP
 * Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
