/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members
 * the game calls, written from its callers. drawImage draws through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Draws the image flipped or turned counter-clockwise by manipulation; Sprite's rotations
     * turn clockwise, so 90 maps to TRANS_ROT270 and 270 to TRANS_ROT90.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        int transform = Sprite.TRANS_NONE;

        // A combined value such as FLIP_HORIZONTAL | ROTATE_90 matches no case and draws
        // untransformed here, while Nokia's DirectGraphics accepts flips and rotations combined.
        switch (manipulation)
        {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270;
                break;
            case ROTATE_180:
                transform = Sprite.TRANS_ROT180;
                break;
            case ROTATE_270:
                transform = Sprite.TRANS_ROT90;
                break;
        }

        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
