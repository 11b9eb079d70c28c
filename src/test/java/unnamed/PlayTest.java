/*
 * Plays scene 0 headlessly: play starts a new game and runs 5 frames before the checks. at moves
 * the hero and gives it 25 frames to fall and settle, and y reads its pixel row. data reads an
 * actor's byte, where bit 0x80 marks it removed, and actor fetches an active actor by id. The
 * tests cover walking, jumping, platforms, crawling, combat, shots, skills, hero swap, blocks,
 * pickups, death and pause. Actor flag families and damage are checked without a game.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class PlayTest
{
    static PlayerHero h;

    static void play() throws Exception
    {
        Host.start();
        Host.newGame();
        h = GameCanvas.player;
        Host.frames(5);
    }

    /**
     * The extra frame after the release lets the hero react before the checks.
     */
    static void tap(int code)
    {
        Host.press(code);
        Host.frame();
    }

    /**
     * Holds the key down for the given number of frames.
     */
    static void hold(int code, int frames)
    {
        Host.canvas.keyPressed(code);
        Host.frames(frames);
        Host.canvas.keyReleased(code);
    }

    static void at(int x, int y)
    {
        h.setPosition(x, y);
        Host.frames(25);
    }

    static int y()
    {
        // faceY has 8 fraction bits, so the shift gives pixels.
        return h.faceY >> 8;
    }

    static int data(int id)
    {
        return GameData.actorData[GameData.actorOffsets[id] + 2];
    }

    static Actor actor(int id)
    {
        // actorSlots is negative for an actor that is not active.
        return GameCanvas.actors[GameCanvas.actorSlots[id]];
    }

    @Test
    public void walkAndTurn() throws Exception
    {
        play();
        hold(-4, 6);
        // Six frames holding right take the hero past x 60 with animation 1; a left tap turns it
        // to face -1.
        assertTrue(h.faceX >> 8 > 60);
        assertEquals(1, h.current);
        Host.frames(12);
        tap(-3);
        assertEquals(-1, h.getFacing());
    }

    @Test
    public void touchBesideTheHeroWalksAndOnItAttacks() throws Exception
    {
        play();
        int x = (h.faceX >> 8) - Camera.x;
        // A touch 60 pixels right of the hero walks it; a touch on the hero attacks (state 3).
        Host.canvas.pointerPressed(x + 60, 250);
        Host.frames(4);
        Host.canvas.pointerReleased(x + 60, 250);
        assertTrue((h.faceX >> 8) - Camera.x > x);
        Host.frames(10);
        x = (h.faceX >> 8) - Camera.x;
        Host.canvas.pointerPressed(x, 250);
        Host.frame();
        Host.canvas.pointerReleased(x, 250);
        assertEquals(3, h.state);
    }

    @Test
    public void jumpLandsOnTheGround() throws Exception
    {
        play();
        tap(-1);
        assertTrue(y() < 260);
        Host.frames(20);
        assertEquals(271, y());
        assertTrue(h.onGround);
        assertEquals(0, h.state);
    }

    @Test
    public void doubleJumpReachesThePlatform() throws Exception
    {
        play();
        // Marking actor 1 with 0x80 keeps the enemy near x 330 out of play.
        GameData.actorData[GameData.actorOffsets[1] + 2] |= 0x80;
        at(400, 271);
        tap(-1);
        Host.frames(1);
        tap(-1);
        // A second jump in the air starts animation 9 and lands on the platform at row 223.
        assertEquals(9, h.current);
        Host.frames(25);
        assertEquals(223, y());
        assertTrue(h.onPlatform);
    }

    @Test
    public void crouchThenCrawl() throws Exception
    {
        play();
        tap(-2);
        Host.frames(3);
        assertEquals(9, h.state);
        hold(-4, 3);
        // Right while crouched (state 9) crawls with animation 14.
        assertEquals(14, h.current);
        assertTrue(h.faceX >> 8 > 40);
    }

    @Test
    public void crouchAndDownDropsThroughThePlatform() throws Exception
    {
        play();
        GameData.actorData[GameData.actorOffsets[1] + 2] |= 0x80;
        at(400, 200);
        assertEquals(223, y());
        assertTrue(h.onPlatform);
        tap(-2);
        Host.frames(3);
        assertEquals(223, y());
        // The first down only crouches on the platform; the second drops to the ground. A single
        // held jump then comes back to row 271, not to the platform.
        tap(-2);
        Host.frames(8);
        assertEquals(271, y());
        hold(-1, 9);
        Host.frames(20);
        assertEquals(271, y());
    }

    @Test
    public void comboKillsEnemyAndLevelsUp() throws Exception
    {
        play();
        at(330, 271);
        // Fires up to 40 times next to actor 1 until it is marked removed; the kill raises key[19]
        // to 2 and the name to "2".
        for(int i = 0; i < 40 && (data(1) & 0x80) == 0; i++)
            tap(-5);
        assertEquals(0x80, data(1) & 0x80);
        assertEquals(2, h.key[19]);
        assertEquals("2", h.name);
    }

    @Test
    public void rifleShotFliesAndHits() throws Exception
    {
        play();
        Item rifle = Item.find((short) 0, (short) 0);
        h.addEquip(rifle);
        assertTrue(h.equipItem(rifle));
        at(230, 271);
        Host.press(-5);
        Host.frames(2);
        Actor shot = h;
        // Walks the active list from activeHead through nextActor until a negative index to find
        // the shot, which has type 9.
        for(int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i])
            if(GameCanvas.actors[i].type == 9)
                shot = GameCanvas.actors[i];
        assertEquals(9, shot.type);
        int x = shot.faceX;
        Host.frame();
        assertTrue(shot.faceX > x);
        Host.frames(8);
        assertTrue(actor(1).key[0] < 30);
    }

    @Test
    public void skillSpendsMagicOrSaysThereIsTooLittle() throws Exception
    {
        play();
        // Key 55 uses the skill: magic in key[2] ends at 50 and the state is 13. With 49 left
        // nothing is spent and the refusal message is queued.
        tap(55);
        assertEquals(50, h.key[2]);
        assertEquals(13, h.state);
        Host.frames(20);
        h.key[2] = 49;
        tap(55);
        assertEquals(49, h.key[2]);
        assertTrue(h.effectQueue.contains("\u9b54\u6cd5\u4e0d\u8db3"));
    }

    @Test
    public void heroSwapRefusedThenAllowed() throws Exception
    {
        play();
        Script.vars[22] = 1;
        int features = GameData.features;
        // With features 0 the swap on key 48 is refused with a message and key[37] stays 0; with
        // scene 0's features back, it sets key[37] to 1 and returns to state 0.
        GameData.features = 0;
        tap(48);
        GameData.features = features;
        assertTrue(h.effectQueue.contains("\u4e0d\u80fd\u5728\u6b64\u5207\u6362\u4e3b\u89d2"));
        assertEquals(0, h.key[37]);
        tap(48);
        Host.frames(20);
        assertEquals(1, h.key[37]);
        assertEquals(0, h.state);
    }

    @Test
    public void blockIsStoodOnAndPushed() throws Exception
    {
        play();
        at(200, 150);
        // Dropped over the block, the hero lands on its top at row 238. Walking into it from x 160
        // grabs actor 2 and pushes it past x 200.
        assertEquals(238, y());
        assertTrue(h.onGround);
        at(160, 271);
        hold(-4, 10);
        assertSame(actor(2), h.grabActor);
        assertTrue(actor(2).faceX >> 8 > 200);
    }

    @Test
    public void crateBreaksWhenHit() throws Exception
    {
        play();
        at(436, 271);
        tap(-5);
        Host.frames(20);
        // One hit at x 436 breaks the crate: it leaves the active slots and its data byte gets
        // 0x80.
        assertTrue(GameCanvas.actorSlots[3] < 0);
        assertEquals(0x80, data(3) & 0x80);
    }

    @Test
    public void pickupsGiveItemAndMoney() throws Exception
    {
        play();
        hold(-4, 28);
        assertNotNull(h.items.get("4096"));
        // Walking right for 28 frames picks up item "4096" and 50 money into key[14].
        assertEquals(50, h.key[14]);
    }

    @Test
    public void deathLeadsToDeathScreenThenMenu() throws Exception
    {
        play();
        // With key[0] at 1, a hit near the enemy kills the hero: animation 40 and then the death
        // screen, state 23, which right leaves for the menu.
        h.key[0] = 1;
        at(340, 271);
        for(int i = 0; i < 60 && GameCanvas.state == 4; i++)
            Host.frame();
        assertEquals(40, h.current);
        assertEquals(23, GameCanvas.state);
        tap(-4);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void pauseMenu() throws Exception
    {
        play();
        tap(-6);
        // The left soft key opens the pause menu (state 7), and its first item resumes. Further
        // items lead to help and settings, each returning here on right soft, and the last path
        // reaches the main menu and frees actorData.
        assertEquals(7, GameCanvas.state);
        tap(-5);
        assertEquals(4, GameCanvas.state);
        tap(-6);
        tap(-2);
        tap(-5);
        assertEquals(9, GameCanvas.state);
        tap(-7);
        tap(-2);
        tap(-2);
        tap(-5);
        assertEquals(21, GameCanvas.state);
        tap(-7);
        assertEquals(7, GameCanvas.state);
        tap(-1);
        tap(-5);
        assertEquals(2, GameCanvas.state);
        assertNull(GameData.actorData);
    }

    @Test
    public void flagFamilies()
    {
        Actor a = new Actor();
        a.flags = 0x14;
        // A mask with 0x80000000 needs all of its low bits: 0x14 passes but 0x10 alone does not.
        // With 0x40100000 only 0x100000 is set or cleared.
        assertTrue(a.hasFlag(0x80000014));
        a.flags = 0x10;
        assertFalse(a.hasFlag(0x80000014));
        a.setFlag(0x40100000);
        assertEquals(0x100010, a.flags);
        a.clearFlag(0x40100000);
        assertEquals(0x10, a.flags);
    }

    @Test
    public void damageIsAttackLessDefenceAtLeastOne()
    {
        Actor attacker = new Actor();
        Actor target = new Actor();
        // Each case lists attack (key[4]), defence (key[5]) and damage: 15 - 2 gives 13, and 2 - 9
        // clamps to 1; a critical hit doubles it. key[0] is reset to 30 each time.
        int[][] cases = {{15, 2, 13}, {2, 9, 1}};
        for(int i = 0; i < cases.length; i++)
        {
            attacker.key[4] = (short) cases[i][0];
            target.key[5] = (short) cases[i][1];
            target.key[0] = 30;
            boolean critical = target.receiveHit(attacker);
            assertEquals(cases[i][2] * (critical ? 2 : 1), 30 - target.key[0]);
        }
    }

    @Test
    public void tilesStopWallsLandAndCeilings() throws Exception
    {
        play();
        hold(-3, 20);
        // Holding left stops the hero at x 8, and a drop at x 40 lands on row 271.
        assertEquals(8, h.faceX >> 8);
        at(40, 100);
        assertEquals(271, y());
        Field tiles = MapLoader.class.getDeclaredField("tiles");
        tiles.setAccessible(true);
        ((byte[]) tiles.get(Scene.map))[12 * Scene.map.columns + 2] = 2;
        int top = 271;
        Host.canvas.keyPressed(-1);
        for(int i = 0; i < 12; i++, Host.frame())
            top = Math.min(top, y());
        Host.canvas.keyReleased(-1);
        assertTrue(top >= 250 && top < 260);
    }

    @Test
    public void actorsActiveOnlyInView() throws Exception
    {
        play();
        assertTrue(GameCanvas.actorSlots[11] < 0);
        at(780, 271);
        Host.frames(10);
        // At x 780 actor 11 becomes active and actor 1 goes inactive, while actor 2 stays active.
        // Once marked removed, actor 1 stays inactive back at x 360, while actor 13 is active.
        assertTrue(GameCanvas.actorSlots[11] >= 0);
        assertTrue(GameCanvas.actorSlots[1] < 0);
        assertTrue(GameCanvas.actorSlots[2] >= 0);
        GameData.actorData[GameData.actorOffsets[1] + 2] |= 0x80;
        at(360, 271);
        assertTrue(GameCanvas.actorSlots[1] < 0);
        assertTrue(GameCanvas.actorSlots[13] >= 0);
    }
}
