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
        if(splash == null)
        {
            splash = new GameCanvas(this);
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
        if(destroyed)
            return;
        destroyed = true;
        GameCanvas.running = false;
        notifyDestroyed();
    }
}
