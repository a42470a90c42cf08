/*
 * Stand-in for the phone's Nokia UI API interface com.nokia.mid.ui.DirectGraphics (no registry
 * serves it): only the image drawing with a manipulation that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only drawImage is here; the Nokia interface also declares FLIP_ and ROTATE_ constants.
 */
public interface DirectGraphics {

    /**
     * Draws the whole image turned by manipulation: 90, 180 or 270 (degrees counter-clockwise),
     * 8192 (flipped horizontally) or 16384 (flipped vertically); 0 draws it plain.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
