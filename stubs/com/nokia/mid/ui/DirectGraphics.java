/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only drawImage is
 * written, and it draws through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectGraphics is an interface with many members; this class has only drawImage.
 */
public class DirectGraphics {

    /**
     * The Sprite transform for each manipulation: rows are no flip, horizontal flip (0x2000),
     * vertical flip (0x4000) and both; columns are the counter-clockwise rotation 0, 90, 180 and
     * 270. The flip is applied after the rotation, in the rotated image's frame.
     */
    private static final int[] TRANSFORMS = {
        0, 6, 3, 5,
        2, 7, 1, 4,
        1, 4, 2, 7,
        3, 5, 0, 6
    };

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the whole image at x, y with the anchor, rotated and flipped as manipulation says. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int rotation = (manipulation & 0x1FFF) / 90 & 3;
        int flip = (manipulation >> 13) & 3;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                TRANSFORMS[flip * 4 + rotation], x, y, anchor);
    }
}
