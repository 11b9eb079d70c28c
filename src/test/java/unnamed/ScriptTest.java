/*
 * Drives a fresh game headlessly through Host, one frame or key press at a time, to check how
 * scripted events play out. The areas covered are a walk-in trigger, a choice that gives an item,
 * a countdown switch, a door round trip, text styling across pages and a blocking scripted move.
 * Every test starts with play, which restarts the host and a new game and stores the player in
 * hero. The helpers door, until and ok rely on that state. The test asserts on GameCanvas, Script
 * and GameData statics after each step.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class ScriptTest
{
    /**
     * Replaced by every play call; door and the tests move the player through it.
     */
    static PlayerHero hero;

    /**
     * faceX is fixed-point with 8 fractional bits (compare faceX >> 8 below), so 560 becomes
     * 143360. The 20 frames let the game react to the new position before the test goes on.
     */
    static void play(int x) throws Exception
    {
        Host.start();
        Host.newGame();
        hero = GameCanvas.player;
        hero.faceX = x << 8;
        Host.frames(20);
    }

    /**
     * Never fails on its own. If the state already matches it returns 0; otherwise it returns the
     * frames stepped, up to 301 on timeout, and the caller's asserts catch a miss.
     */
    static int until(int state)
    {
        int n = 0;
        while(GameCanvas.state != state && n++ < 300)
            Host.frame();
        return n;
    }

    /**
     * Gives up silently after 20 frames if the window never becomes ready.
     */
    static void ready()
    {
        for(int i = 0; i < 20 && !Ui.windowReady; i++)
            Host.frame();
    }

    /**
     * Waits for the window first, so the key press is not lost while it opens.
     */
    static void ok()
    {
        ready();
        Host.press(-5);
    }

    /**
     * Needs play to have set hero; asserts the two states the door passes through one frame apart,
     * then waits for play to resume.
     */
    static void door(int x) throws Exception
    {
        hero.faceX = x << 8;
        Host.frames(20);
        Host.press(-1);
        assertEquals(16, GameCanvas.state);
        Host.frame();
        assertEquals(3, GameCanvas.state);
        Host.waitForPlay();
    }

    /**
     * Reads a private static int through reflection; getInt(null) only works for static fields,
     * and an unknown name throws NoSuchFieldException.
     */
    static int canvasInt(String name) throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    /**
     * Scans x 10 to 229 and y 242 to 305, a 220 by 64 block of 14080 pixels.
     */
    static int count(int color)
    {
        int n = 0;
        for(int y = 242; y < 306; y++)
            for(int x = 10; x < 230; x++)
                if(Host.pixel(x, y) == color)
                    n++;
        return n;
    }

    @Test
    public void walkingIntoTriggerPlaysEvent0BackToPlay() throws Exception
    {
        play(560);
        Host.canvas.keyPressed(-4);
        // Holds the key for at most 20 frames, releasing it as soon as the state leaves 4.
        for(int i = 0; i < 20 && GameCanvas.state == 4; i++)
            Host.frame();
        Host.canvas.keyReleased(-4);
        assertEquals(16, GameCanvas.state);
        assertTrue(Script.busy);
        until(15);
        Host.frame();
        assertNotNull(GameCanvas.portrait);
        ok();
        Host.frame();
        assertEquals(15, GameCanvas.state);
        ok();
        until(18);
        ready();
        Host.press(-2);
        Host.press(-5);
        assertEquals(1, GameData.choiceResults[0]);
        until(15);
        assertEquals(0, Script.vars[22]);
        ok();
        until(17);
        // Records the furthest camera x and the largest flash count seen while the state-17
        // sequence runs.
        int far = 0;
        int flash = 0;
        while(GameCanvas.state != 15)
        {
            Host.frame();
            far = Math.max(far, Camera.x);
            flash = Math.max(flash, GameCanvas.flashFrames);
        }
        assertTrue(far > 680);
        assertEquals(480, Camera.x, 4);
        assertTrue(flash > 0);
        assertEquals(2, GameCanvas.dialogType);
        int n = 0;
        int text = 0;
        while(GameCanvas.state != 4 && n++ < 300)
        {
            Host.frame();
            if(GameCanvas.state == 15 && Ui.windowReady)
                text = Math.max(text, 64 * 220 - count(0x102048) - count(0xffffff));
        }
        assertTrue(text > 0);
        // The return to state 4 must take between 20 and 39 frames.
        assertTrue(n > 19 && n < 40);
        assertEquals(0, GameCanvas.cutsceneId);
        Actor villager = GameCanvas.getActor(9);
        int x = villager.faceX;
        Host.frame();
        assertTrue(villager.faceX > x);
        Host.press(-6);
        assertEquals(-1, GameCanvas.cutsceneId);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void choiceOption0GivesPotionAndEvent0RunsOnce() throws Exception
    {
        play(600);
        ok();
        ok();
        until(18);
        ok();
        // Confirms every dialog page for up to 200 steps, otherwise just advances frames.
        for(int i = 0; i < 200 && GameCanvas.state != 4; i++)
            if(GameCanvas.state == 15)
                ok();
            else
                Host.frame();
        assertEquals(0, GameData.choiceResults[0]);
        assertEquals(1, Script.vars[22]);
        assertEquals(1, Script.counters[15]);
        assertNotNull(hero.items.get("4098"));
        Host.frames(50);
        assertEquals(4, GameCanvas.state);
        assertFalse(Script.busy);
    }

    @Test
    public void switchStartsCountdownThatEndsInDeath() throws Exception
    {
        play(490);
        Host.press(-5);
        until(15);
        assertTrue(GameCanvas.flashFrames > 0);
        assertTrue(GameCanvas.countdownActive);
        assertEquals(1, GameCanvas.dialogType);
        ok();
        until(4);
        assertTrue(Camera.locked);
        // After one frame the player, placed at 300, is expected at pixel x 480.
        GameCanvas.player.setPosition(300, 271);
        Host.frame();
        assertEquals(480, GameCanvas.player.faceX >> 8);
        GameCanvas.countdownTime = 300;
        Host.frames(6);
        assertEquals(23, GameCanvas.state);
    }

    @Test
    public void doorToScene1AndBackKeepsBrokenCrate() throws Exception
    {
        play(140);
        assertEquals(50, hero.key[14]);
        hero.faceX = 430 << 8;
        Host.frames(20);
        Host.press(-5);
        Host.frames(20);
        // Bit 0x80 in the third data byte of actor 3 must be set after the press.
        assertTrue((GameData.actorData[GameData.actorOffsets[3] + 2] & 0x80) != 0);
        door(920);
        assertEquals(1, GameCanvas.sceneId);
        Host.frame();
        assertEquals(19, GameCanvas.state);
        until(15);
        ok();
        until(4);
        // Set just before the door so the return trip can check it gets cleared.
        GameCanvas.countdownActive = true;
        GameCanvas.countdownTime = 60000;
        door(440);
        until(15);
        assertEquals(0, GameCanvas.sceneId);
        assertFalse(GameCanvas.countdownActive);
        assertTrue((GameData.actorData[GameData.actorOffsets[3] + 2] & 0x80) != 0);
        assertEquals(-1, GameCanvas.actorSlots[3]);
        hero.faceX = 140 << 8;
        Host.frames(20);
        assertEquals(-1, GameCanvas.actorSlots[6]);
        assertEquals(50, hero.key[14]);
    }

    @Test
    public void textSignsBreakLinesSetAndResetStylesAndSplitPages() throws Exception
    {
        play(600);
        until(15);
        ready();
        Host.frame();
        assertEquals(28, canvasInt("textEnd"));
        assertTrue(count(0xff0000) > 0);
        assertEquals(0, count(0xffff00));
        assertEquals(0xffffff, canvasInt("currentColor"));
        ok();
        Host.frame();
        assertEquals(28, canvasInt("textStart"));
        assertEquals(0, count(0xff0000));
        assertTrue(count(0xffff00) > 0);
    }

    @Test
    public void blockingMoveResumesTheEventWhenItEnds() throws Exception
    {
        play(560);
        // Replaces event 0 with a two-entry byte script; the asserts below expect the first
        // entry's move to finish before the second sets vars[40].
        Script.eventData[0] = new byte[][] {{12, 0, 9, 0, 2, 0, 0, 0, 5}, {7, 0, 40, 0, 1}};
        hero.faceX = 600 << 8;
        until(16);
        Actor villager = GameCanvas.getActor(9);
        int x = villager.faceX;
        Host.frame();
        assertEquals(4, GameCanvas.state);
        assertTrue(villager.scriptedMove);
        Host.frames(5);
        // 10 << 8 is 2560 fixed-point units, a 10-pixel move over the five frames.
        assertEquals(x + (10 << 8), villager.faceX);
        assertFalse(villager.scriptedMove);
        assertEquals(0, Script.vars[40]);
        Host.frame();
        assertEquals(1, Script.vars[40]);
        assertEquals(4, GameCanvas.state);
    }
}
