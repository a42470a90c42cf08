/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.FullCanvas (no registry serves
 * it): a MIDP 2.0 Canvas switched to full-screen mode, so the game gets the whole 240x320 screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike this stub, the Nokia class defines softkey constants and refuses commands.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
