package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import game.CMIDlet;

// Runs the MIDlet in MicroEmulator without a window, as its Headless does, then goes on behind the
// start-up checks the way the program does (startupStage 1, no emulator check) and drives the canvas
// frame by frame through its own paint and key handlers.
public class Host
{
    public static GameCanvas canvas;
    public static Image screen;

    /**
     * Sets up the emulator only while CMIDlet.instance is null, so only the first call in a JVM
     * sets it up and sets startupStage. Every call then starts a new game canvas and returns it.
     */
    public static GameCanvas start() throws Exception
    {
        if(CMIDlet.instance == null)
        {
            // Headless keeps its Common in a private field. It is read by reflection so the
            // emulator can be set up without a window.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(new Headless());
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            MIDletBridge.setCurrentMIDlet(newMidlet());
            Field stage = GameCanvas.class.getDeclaredField("startupStage");
            stage.setAccessible(true);
            stage.setInt(null, 1);
            screen = Image.createImage(240, 320);
        }
        GameCanvas.isEmulatorCheck = false;
        // The canvas's own frame thread ends at once: the test draws the frames
        Field destroyed = CMIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        destroyed.setBoolean(CMIDlet.instance, true);
        GameCanvas.running = false;
        CMIDlet.instance.startGame();
        // The display's events (the old canvas hidden, the new one shown) are all handled before the test goes on
        final Object done = new Object();
        // The monitor is taken before callSerially, so the runnable's notify cannot run until wait
        // has released it, and the notify is never lost. The wait gives up after 5 s.
        synchronized(done)
        {
            Display.getDisplay(CMIDlet.instance).callSerially(new Runnable()
            {
                public void run()
                {
                    synchronized(done)
                    {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
        Thread.sleep(50);
        // Input is static and outlives each canvas, so keys left over from an earlier test are
        // dropped here.
        Input.clear();
        // These are turned back only after the old frame thread has had its chance to stop, so the
        // frames the test draws run as live.
        destroyed.setBoolean(CMIDlet.instance, false);
        GameCanvas.running = true;
        canvas = GameCanvas.instance;
        return canvas;
    }

    // A MIDlet in a context of its own, as MicroEmulator makes one before it starts the MIDlet
    public static CMIDlet newMidlet()
    {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        return new CMIDlet();
    }

    public static void frame()
    {
        // Input is sampled before paint, so a frame sees the keys that changed since the last one.
        Input.update();
        canvas.paint(screen.getGraphics());
    }

    public static void frames(int count)
    {
        for(int i = 0; i < count; i++)
            frame();
    }

    // A key pressed for one frame and let go
    public static void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        frame();
        // The release comes after the frame, so the next frame's update sees the key go up.
        canvas.keyReleased(keyCode);
    }

    // From the logos through the sound question to the main menu, once its animation is done
    public static void toMainMenu()
    {
        // There is no frame limit: this loops until the state leaves 0.
        while(GameCanvas.state == 0)
            frame();
        press(-7);
        while(!GameCanvas.menuReady)
            frame();
    }

    public static void newGame() throws Exception
    {
        toMainMenu();
        GameCanvas.menuIndex = 0;
        press(-5);
        waitForPlay();
    }

    public static void waitForPlay() throws Exception
    {
        // This runs at most 500 frames, and the state may still be 3 on return, so callers check
        // it. Frames sleep 5 ms only while load progress is under 100.
        for(int i = 0; i < 500 && GameCanvas.state == 3; i++)
        {
            Thread.sleep(GameCanvas.getLoadProgress() < 100 ? 5 : 0);
            frame();
        }
    }

    public static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and the alpha byte is dropped so tests compare 0xRRGGBB: 0xffd03030
        // gives 0xd03030.
        return rgb[0] & 0xffffff;
    }
}
