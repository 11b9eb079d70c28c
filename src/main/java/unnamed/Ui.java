/*
 * Keeps up to four animated windows, the screen-shake offsets and a mode that adds cutscene bands.
 * Update runs once per frame: it opens each opening window by one frame, counts closing ones back
 * down until their slots are freed, sets windowReady and decays the shake. drawWindows then draws
 * each window at its current share of full height. Window ids are indexes into the fixed array, so
 * a destroyed or reused slot invalidates ids held elsewhere.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Ui
{
    public static int dialogWindow = -1;
    public static int choiceWindow = -1;
    // True once every window that is not closing has opened
    public static boolean windowReady;
    public static int windowStyle;
    public static int shakeX;
    public static int shakeY;
    public static boolean slowMotion;
    public static int frameTick;
    // 0 the cutscene's bands, 3 play
    private static int mode = 3;
    // Each window: x, y, width, height, frames to open, style, border, frames opened, closing
    private static int[][] windows = new int[4][];

    public static int currentTick()
    {
        // One tick for every 80 milliseconds of GameCanvas.now().
        return (int)(GameCanvas.now() / 80L);
    }

    public static int createWindow(int x, int y, int width, int height, int frames, int style, int border)
    {
        int free = 0;
        // Takes the first free slot; when all four are taken, the last slot is overwritten.
        while(free < windows.length - 1 && windows[free] != null)
            free++;
        windows[free] = new int[] {
            x, y, width, height, frames, style, border, 0, 0
        };
        // The new window is still opening, so windowReady stays false until update sees every
        // window opened.
        windowReady = false;
        return free;
    }

    public static void closeWindow(int window)
    {
        // Marking it closing makes update count its opened frames back down instead of up.
        if(window >= 0 && windows[window] != null)
            windows[window][8] = 1;
    }

    public static void destroyWindow(int window)
    {
        if(window >= 0)
            windows[window] = null;
    }

    public static void update()
    {
        boolean ready = true;
        for(int i = 0; i < windows.length; i++)
        {
            int[] window = windows[i];
            if(window == null)
                continue;
            if(window[8] != 0)
            {
                // A closing window frees its slot when its count reaches zero, so a window opened
                // over 5 frames closes in 5 updates.
                if(--window[7] <= 0)
                    windows[i] = null;
            } else
            if(window[7] < window[4])
            {
                window[7]++;
                ready = false;
            }
        }
        windowReady = ready;
        // Shake flips sign and shrinks by one each frame: 3 becomes -2, then 1, then 0.
        shakeX = shakeX > 0 ? 1 - shakeX : shakeX < 0 ? -shakeX - 1 : 0;
        shakeY = shakeY > 0 ? 1 - shakeY : shakeY < 0 ? -shakeY - 1 : 0;
    }

    public static void drawWindows(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        for(int i = 0; i < windows.length; i++)
        {
            int[] window = windows[i];
            if(window == null || window[7] <= 0)
                continue;
            // Height grows with the opened share: a window 100 high, 2 of 4 frames open, draws 50
            // high, centred on its full box.
            int height = window[3] * window[7] / window[4];
            int top = window[1] + (window[3] - height) / 2;
            Util.fillAlphaRect(g, window[0], top, window[2], height, 0xc0102048);
            g.setColor(Style.colors[window[5] % Style.colors.length]);
            // Border rings are drawn every second pixel inward, so border 4 draws rectangles at
            // insets 0 and 2.
            for(int b = 0; b < window[6]; b += 2)
                g.drawRect(window[0] + b, top + b, window[2] - 1 - 2 * b, height - 1 - 2 * b);
        }
    }

    public static void drawEffects(Graphics g)
    {
        if(mode == 0)
        {
            GameCanvas.fillBand(g, 0, 0, 30);
            GameCanvas.fillBand(g, 0, 290, 30);
        }
    }

    public static void setMode(int newMode)
    {
        mode = newMode;
    }

    public static void releaseAll()
    {
        // Clears windows and their ids but keeps the mode and the shake.
        windows = new int[4][];
        dialogWindow = -1;
        choiceWindow = -1;
        windowReady = false;
    }

    public static void reset()
    {
        releaseAll();
        // Unlike releaseAll, this also returns to play mode and stops shake and slow motion.
        mode = 3;
        shakeX = 0;
        shakeY = 0;
        slowMotion = false;
    }
}
