/*
 * Walks the start-up and main-menu screens through Host: logos, the sound question, the main-menu
 * items (help state 9, about 10, settings 21, exit confirm 8), continue, interruption and touch.
 * It also runs plain checks on Input's key mapping and edges and on Util.wrapText. The tests that
 * make a second MIDlet with Host.newMidlet put the host's MIDlet and context back with restore in
 * a finally block, so later tests keep driving the same one.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.CMIDlet;

public class MenuTest
{
    /**
     * Waits until the menu reports menuReady, then picks the item by index and fires it.
     */
    static void menu(int item)
    {
        while(!GameCanvas.menuReady)
            Host.frame();
        GameCanvas.menuIndex = item;
        Host.press(-5);
    }

    /**
     * Points CMIDlet.instance and the thread's MIDlet context back at the host MIDlet.
     */
    static void restore(CMIDlet host)
    {
        CMIDlet.instance = host;
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(host));
    }

    @Test
    public void logosSoundQuestionMainMenu() throws Exception
    {
        Host.start();
        assertEquals(0, GameCanvas.state);
        Host.frames(5);
        // Five frames are not enough to leave the logos.
        assertEquals(0, GameCanvas.state);
        Host.toMainMenu();
        assertEquals(2, GameCanvas.state);
        // toMainMenu answers the sound question with the right soft key, which leaves sound off.
        assertFalse(Sound.enabled);
        int first = GameCanvas.menuIndex;
        // Each down press moves the selection, and the sixth returns to the first item, so the
        // menu holds six items.
        for(int i = 0; i < 6; i++)
        {
            Host.press(-2);
            assertTrue(i == 5 || GameCanvas.menuIndex != first);
            Host.frame();
        }
        assertEquals(first, GameCanvas.menuIndex);
    }

    @Test
    public void helpTurnsPagesAndGoesBack() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        menu(2);
        assertEquals(9, GameCanvas.state);
        Host.frame();
        Host.press(-4);
        assertEquals(1, GameCanvas.page);
        Host.press(-3);
        assertEquals(0, GameCanvas.page);
        Host.press(-7);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void aboutScrollsAroundAndGoesBack() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        menu(3);
        assertEquals(10, GameCanvas.state);
        Host.frames(10);
        // Ten frames into the about screen its timer reads 20. The loop runs until the timer
        // drops, which shows that the scroll wraps around within 400 frames.
        assertEquals(20, GameCanvas.stateTimer);
        int most = 0;
        for(int i = 0; i < 400 && GameCanvas.stateTimer >= most; i++)
        {
            most = GameCanvas.stateTimer;
            Host.frame();
        }
        assertTrue(GameCanvas.stateTimer < most);
        Host.press(-7);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void settingsTurnSoundOnAndOff() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        menu(4);
        assertEquals(21, GameCanvas.state);
        // Up then fire turns sound on and returns to the menu. Down then right soft leaves it on;
        // down then left soft turns it off.
        Host.press(-1);
        Host.press(-5);
        assertEquals(2, GameCanvas.state);
        assertTrue(Sound.enabled);
        menu(4);
        Host.press(-2);
        Host.press(-7);
        assertTrue(Sound.enabled);
        menu(4);
        Host.press(-2);
        Host.press(-6);
        assertFalse(Sound.enabled);
    }

    @Test
    public void exitConfirmEndsTheMidlet() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        menu(5);
        assertEquals(8, GameCanvas.state);
        Host.press(-7);
        assertEquals(2, GameCanvas.state);
        menu(5);
        // The confirm ends the current CMIDlet.instance, so a throwaway MIDlet is made first.
        // After run returns, the ended MIDlet has no context left.
        CMIDlet host = CMIDlet.instance;
        Host.newMidlet();
        try
        {
            Host.press(-6);
            assertFalse(GameCanvas.running);
            Host.canvas.run();
            assertNull(MIDletBridge.getMIDletContext(CMIDlet.instance));
        }
        finally
        {
            restore(host);
        }
    }

    @Test
    public void continueWithoutSaveAndNewGameOnEmulator() throws Exception
    {
        Host.start();
        try
        {
            RecordStore.deleteRecordStore(SaveGame.STORE);
        }
        catch(Exception ex) { }
        Host.toMainMenu();
        menu(1);
        // Continue without a save shows a notice that left dismisses. With the emulator check on,
        // item 0 stays on the menu (state 2).
        assertTrue(GameCanvas.noSaveShown);
        Host.frame();
        Host.press(-3);
        assertFalse(GameCanvas.noSaveShown);
        assertTrue(GameCanvas.isEmulator());
        GameCanvas.isEmulatorCheck = true;
        menu(0);
        Host.frames(3);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void interruptionWaitsForAKey() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        menu(3);
        Field stage = GameCanvas.class.getDeclaredField("startupStage");
        stage.setAccessible(true);
        // startupStage 2 together with the hide, pause and start calls makes the canvas come back
        // interrupted.
        stage.setInt(null, 2);
        Host.canvas.hideNotify();
        CMIDlet.instance.pauseApp();
        CMIDlet.instance.startApp();
        assertSame(Host.canvas, Display.getDisplay(CMIDlet.instance).getCurrent());
        int timer = GameCanvas.stateTimer;
        Host.frames(3);
        // While interrupted the state timer stands still and a white message shows in the middle
        // of the screen; the first right soft clears it and returns to about, and the second
        // returns to the menu.
        assertEquals(timer, GameCanvas.stateTimer);
        int white = 0;
        for(int x = 60; x < 180; x++)
            for(int y = 160; y < 176; y++)
                white += Host.pixel(x, y) == 0xffffff ? 1 : 0;
        assertTrue(white > 0);
        Host.press(-7);
        assertFalse(GameCanvas.interrupted);
        assertEquals(10, GameCanvas.state);
        Host.press(-7);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void touchMovesAndFiresInTheMenus() throws Exception
    {
        Host.start();
        Host.toMainMenu();
        while(!GameCanvas.menuReady)
            Host.frame();
        GameCanvas.menuIndex = 2;
        // A tap at (200, 300) moves the selection from 2 to 3, a tap at (120, 300) fires it, and a
        // tap at (220, 310) goes back.
        Host.canvas.pointerPressed(200, 300);
        Host.frame();
        Host.canvas.pointerReleased(200, 300);
        assertEquals(3, GameCanvas.menuIndex);
        Host.canvas.pointerPressed(120, 300);
        Host.frame();
        Host.canvas.pointerReleased(120, 300);
        assertEquals(10, GameCanvas.state);
        Host.canvas.pointerPressed(220, 310);
        Host.frame();
        Host.canvas.pointerReleased(220, 310);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void realStartEndsAtTheProtectedResourceCheck() throws Exception
    {
        Host.start();
        CMIDlet host = CMIDlet.instance;
        CMIDlet m = Host.newMidlet();
        try
        {
            Method start = CMIDlet.class.getDeclaredMethod("startApp");
            start.setAccessible(true);
            // startApp is called on a fresh MIDlet, without the startupStage that Host.start sets;
            // the MIDlet ends before the call returns, so its context is gone.
            start.invoke(m);
            assertNull(MIDletBridge.getMIDletContext(m));
        }
        finally
        {
            restore(host);
        }
    }

    @Test
    public void keysMapAndEdges()
    {
        // -4 and 4 map to the same bit 8, and '*' maps to 0.
        assertEquals(8, Input.mapKey(-4));
        assertEquals(8, Input.mapKey(4));
        assertEquals(8192, Input.mapKey(7));
        assertEquals(256, Input.mapKey('7'));
        assertEquals(16, Input.mapKey('0'));
        assertEquals(0, Input.mapKey('*'));
        Input.clear();
        Input.keyState = 8;
        // The first update with the key down reports a press, and later updates report it held. A
        // release and a new press in the same frame still count as a new press.
        Input.update();
        assertTrue(Input.isPressed(8) && !Input.held(8));
        Input.update();
        assertTrue(!Input.isPressed(8) && Input.held(8));
        GameCanvas.releaseKey(8);
        GameCanvas.pressKey(8);
        Input.update();
        assertTrue(Input.isPressed(8));
        Input.keyState = 0;
        Input.update();
        Input.keyState = 8;
        Input.update();
        // A press right after a single update with the key up is a double tap; after nine updates
        // up it is not.
        assertTrue(Input.doubleTapped(8));
        Input.keyState = 0;
        Input.update();
        for(int i = 0; i < 8; i++)
            Input.update();
        Input.keyState = 8;
        Input.update();
        assertFalse(Input.doubleTapped(8));
        Input.clear();
    }

    @Test
    public void wrapTextBreaksAtWidthAndNewline() throws Exception
    {
        Host.start();
        Font font = Style.fontNormal;
        // The text is wrapped to five widths of 'm'. The double newline gives an empty line, the
        // later lines are non-empty and fit, and together they hold the whole remaining text;
        // empty text gives one line.
        String[] lines = Util.wrapText("abc\n\ndefghijklmnopqrstuvwxyz", font, 5 * font.charWidth('m'));
        assertEquals("abc", lines[0]);
        assertEquals("", lines[1]);
        StringBuffer rest = new StringBuffer();
        for(int i = 2; i < lines.length; i++)
        {
            assertTrue(lines[i].length() > 0 && font.stringWidth(lines[i]) <= 5 * font.charWidth('m'));
            rest.append(lines[i]);
        }
        assertEquals("defghijklmnopqrstuvwxyz", rest.toString());
        assertEquals(1, Util.wrapText("", font, 50).length);
    }
}
