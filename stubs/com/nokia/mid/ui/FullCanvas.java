// Stand-in for the Nokia UI API's FullCanvas (a device API no registry serves):
// a Canvas that takes the whole screen, soft key rows included.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Accepts commands, unlike Nokia's FullCanvas, whose addCommand throws.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
