/*
 * Entry point of the MIDlet. The first start, with nothing yet on screen, builds the splash canvas
 * and starts its thread. startGame later puts a fresh game canvas on the display. destroyApp stops
 * the canvas loop through a static flag and ends the MIDlet only once, guarded by destroyed.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class CMIDlet extends MIDlet
{
    public static CMIDlet instance;
    private GameCanvas splash;
    private boolean destroyed;

    public CMIDlet()
    {
        instance = this;
    }

    public void startApp()
    {
        // startApp runs again after each pause; this check keeps it from building a second splash.
        if(splash == null && Display.getDisplay(this).getCurrent() == null)
        {
            try
            {
                splash = new GameCanvas(this);
            }
            catch(RuntimeException ex)
            {
                // The splash's resource check ended the MIDlet (notifyDestroyed): the host keeps no display for it
                destroyed = true;
                return;
            }
            if(!destroyed)
                splash.startThread();
        }
    }

    public void pauseApp()
    {
    }

    public void onSplashFinished()
    {
        splash = null;
    }

    public void startGame()
    {
        Display.getDisplay(this).setCurrent(new GameCanvas());
    }

    public void destroyApp(boolean unconditional)
    {
        // A second call returns here, so notifyDestroyed is not called twice.
        if(destroyed)
            return;
        destroyed = true;
        GameCanvas.running = false;
        notifyDestroyed();
    }
}
