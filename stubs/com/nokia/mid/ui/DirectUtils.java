/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. It holds only the one
 * member the game calls and hands drawing on to MIDP 2.0's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's class also has createImage.
 */
public class DirectUtils {

    /** Wraps the given Graphics so that images can be drawn rotated and flipped. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
