/*
 * Drives the in-game menu, the hero's items and the save records through the headless Host. play
 * starts a new game and can write a save first, and key and tap each add a frame after the release
 * so the canvas has handled the input before the asserts run. The checks read GameCanvas.state,
 * GameMenu.page, the hero's key stats array and its items and equip_items tables. The JUnit @After
 * method deleteSave removes the save store after each test, and play also calls it so a game never
 * begins over a leftover save.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;

public class GameMenuTest
{
    /**
     * Read from GameCanvas.player once a game starts, and read again after a load brings a game
     * back, so it names the player the canvas now drives.
     */
    static PlayerHero hero;

    /**
     * When a test made no save the store is missing and RecordStoreNotFoundException is thrown, so
     * it is swallowed.
     */
    @After
    public void deleteSave() throws Exception
    {
        try
        {
            RecordStore.deleteRecordStore(SaveGame.STORE);
        }
        catch(RecordStoreNotFoundException ex)
        {
        }
    }

    /**
     * Host.start comes first because on first use it sets up the in-memory record store that the
     * delete works on. With saved true, the new game is written to record 1 before returning.
     */
    static void play(boolean saved) throws Exception
    {
        Host.start();
        new GameMenuTest().deleteSave();
        Host.newGame();
        hero = GameCanvas.player;
        if(saved)
            assertTrue(SaveGame.save(SaveGame.STORE, 1));
    }

    /**
     * Host.press holds the key for one frame; the extra frame after the release lets the menu act
     * and redraw before state or pixels are read.
     */
    static void key(int code)
    {
        Host.press(code);
        Host.frame();
    }

    static void tap(int x, int y)
    {
        Host.canvas.pointerPressed(x, y);
        Host.frame();
        Host.canvas.pointerReleased(x, y);
        Host.frame();
    }

    /**
     * Adds equipment entry index to the hero's list without wearing it; the menu or equipItem
     * wears it later.
     */
    static Item equip(int index)
    {
        Item item = Item.find((short) 0, (short) index);
        hero.addEquip(item);
        return item;
    }

    /**
     * Any non-black pixel in the band of rows 268 to 285 counts as a message on screen.
     */
    static boolean messageShown()
    {
        for(int x = 0; x < 240; x++)
            for(int y = 268; y < 286; y++)
                if(Host.pixel(x, y) != 0)
                    return true;
        return false;
    }

    @Test
    public void useItem() throws Exception
    {
        play(false);
        hero.addItem(Item.find((short) 1, (short) 0));
        hero.addItem(Item.find((short) 1, (short) 0));
        // key[0] is the stat that receiveHit lowers; using one item raises it from 10 to 60.
        hero.key[0] = 10;
        // The right soft key opens the game menu (state 20) on page 0, and the right key turns to
        // page 1, the items.
        key(-7);
        assertEquals(20, GameCanvas.state);
        assertEquals(0, GameMenu.page);
        key(-4);
        assertEquals(1, GameMenu.page);
        key(-5);
        assertEquals(60, hero.key[0]);
        // Item counts are looked up by equipTable.length plus the item's index, so item (1, 0) is
        // counted at equipTable.length.
        assertEquals(1, hero.getItemCount(GameData.equipTable.length));
        // The second use empties the stack, and its entry "4096" goes from the items table.
        key(-5);
        assertNull(hero.items.get("4096"));
        key(-7);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void equipAndTakeOff() throws Exception
    {
        play(false);
        // key[4] is attack. Wearing the rifle takes off the starting weapon's 4 and adds the
        // rifle's 8; taking it off sets key[20] to -1 and only the 4 stays removed.
        short attack = hero.key[4];
        Item rifle = equip(0);
        key(-7);
        key(-4);
        key(-4);
        assertEquals(2, GameMenu.page);
        // Page 2 lists the worn starting weapon and the rifle; down selects the rifle, and fire
        // wears it and then takes it off.
        assertEquals(2, GameMenu.list().length);
        key(-2);
        key(-5);
        assertEquals(rifle.getID(), hero.key[20]);
        assertEquals(attack - 4 + 8, hero.key[4]);
        key(-5);
        assertEquals(-1, hero.key[20]);
        assertEquals(attack - 4, hero.key[4]);
    }

    @Test
    public void refusedEquipBelowLevel() throws Exception
    {
        play(false);
        Item heavy = equip(5);
        short[] before = (short[]) hero.key.clone();
        key(-7);
        // Left wraps from page 0 to page 3, so two presses reach page 2, where down selects the
        // new entry.
        key(-3);
        key(-3);
        key(-2);
        assertFalse(messageShown());
        // Fire is refused: every stat stays as it was and a message appears; equipItem then also
        // returns false.
        key(-5);
        assertArrayEquals(before, hero.key);
        assertTrue(messageShown());
        assertFalse(hero.equipItem(heavy));
        assertArrayEquals(before, hero.key);
    }

    @Test
    public void discardByTouch() throws Exception
    {
        play(false);
        hero.addItem(Item.find((short) 1, (short) 2));
        hero.addItem(Item.find((short) 1, (short) 2));
        Item heavy = equip(5);
        key(-7);
        // The tab bar at the top and the soft keys at the bottom corners do what the keys do:
        // tapping at x 90 turns to page 1, and the bottom-left tap discards one of the two items.
        tap(90, 10);
        assertEquals(1, GameMenu.page);
        tap(10, 310);
        assertEquals(1, hero.getItemCount(GameData.equipTable.length + 2));
        tap(150, 10);
        tap(30, 60);
        // Discards the selected equipment entry; the next discard tap leaves the worn starting
        // weapon as the only entry.
        tap(10, 310);
        assertNull(hero.equip_items.get(String.valueOf(heavy.getID())));
        tap(10, 310);
        assertEquals(1, GameMenu.list().length);
        tap(230, 310);
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void saveThenContinue() throws Exception
    {
        play(false);
        Item rifle = equip(0);
        hero.equipItem(rifle);
        hero.addItem(Item.find((short) 1, (short) 1));
        hero.setPosition(300, 271);
        hero.key[14] = 77;
        Script.vars[5] = 7;
        Script.counters[15] = 2;
        // Removing actor 3 sets bit 0x80 in its actorData byte, and moving actor 2 by 32 << 8 adds
        // 32 pixels, because faceX holds 8 fraction bits: it starts at 200, so 232 is expected
        // after the load.
        GameCanvas.actors[GameCanvas.actorSlots[3]].remove(true);
        GameCanvas.actors[GameCanvas.actorSlots[2]].faceX += 32 << 8;
        short[] stats = (short[]) hero.key.clone();
        key(-7);
        // Left from page 0 reaches the save page 3, and fire writes the save.
        key(-3);
        assertEquals(3, GameMenu.page);
        key(-5);
        assertTrue(SaveGame.exists());
        key(-7);
        // The left soft key opens the pause menu, and item 3 there leads to the main menu (state
        // 2).
        key(-6);
        GameCanvas.menuIndex = 3;
        key(-5);
        assertEquals(2, GameCanvas.state);
        // Clobbers what the save holds, so that the checks after the load can only pass if the
        // load restores them; sceneId 1 must come back as 0.
        Script.vars[5] = 0;
        Script.counters[15] = 0;
        GameCanvas.savedActors.clear();
        GameCanvas.sceneId = 1;
        while(!GameCanvas.menuReady)
            Host.frame();
        // Main-menu item 1 continues from the save, which sets loadMode 1; a new game leaves it at
        // 0.
        GameCanvas.menuIndex = 1;
        key(-5);
        assertEquals(1, GameCanvas.loadMode);
        Host.waitForPlay();
        hero = GameCanvas.player;
        assertEquals(4, GameCanvas.state);
        assertEquals(0, GameCanvas.sceneId);
        assertEquals(300, hero.faceX >> 8);
        assertArrayEquals(stats, hero.key);
        assertEquals(1, hero.getItemCount(GameData.equipTable.length + 1));
        // The worn weapon, found by the ID in key[20], must carry the rifle's name string.
        assertEquals("\u6765\u590d\u67aa", ((Item) hero.equip_items.get(String.valueOf(hero.key[20]))).getName());
        assertEquals(7, Script.vars[5]);
        assertEquals(2, Script.counters[15]);
        assertEquals(0x80, GameData.actorData[GameData.actorOffsets[3] + 2] & 0x80);
        assertEquals(232, GameCanvas.actors[GameCanvas.actorSlots[2]].faceX >> 8);
    }

    @Test
    public void newGameOverASave() throws Exception
    {
        // With a save present, main-menu item 0 asks before overwriting; right soft cancels and
        // stays on the menu, and a second fire confirms.
        play(true);
        key(-6);
        GameCanvas.menuIndex = 3;
        key(-5);
        while(!GameCanvas.menuReady)
            Host.frame();
        Script.vars[5] = 7;
        GameCanvas.menuIndex = 0;
        key(-5);
        assertTrue(GameCanvas.overwriteShown);
        key(-7);
        assertFalse(GameCanvas.overwriteShown);
        assertEquals(2, GameCanvas.state);
        key(-5);
        assertTrue(GameCanvas.overwriteShown);
        key(-5);
        assertFalse(GameCanvas.overwriteShown);
        Host.waitForPlay();
        assertEquals(4, GameCanvas.state);
        // The new game resets the script variable that was set to 7 just before it started.
        assertEquals(0, Script.vars[5]);
        assertEquals(0, GameCanvas.loadMode);
    }

    @Test
    public void stackingAndCounts() throws Exception
    {
        play(false);
        Item first = Item.find((short) 1, (short) 0);
        hero.addItem(first);
        hero.addItem(Item.find((short) 1, (short) 0));
        assertEquals(1, hero.items.size());
        assertEquals(2, first.getCount());
        // info[2] holds the count: set to 999, a further add leaves it at 999, so stacks stop
        // there; dropping 998 then leaves 1.
        first.info[2] = 999;
        hero.addItem(Item.find((short) 1, (short) 0));
        assertEquals(999, first.getCount());
        assertTrue(hero.dropItem(first.getID(), 998));
        assertEquals(1, first.getCount());
        assertTrue(hero.discardItem(first, 1));
        assertTrue(hero.items.isEmpty());
        // Once the last one is discarded the entry is gone, and dropping from a missing ID returns
        // false.
        assertFalse(hero.dropItem(first.getID(), 1));
    }

    @Test
    public void bonusesOnceOverAnEquippedWeapon() throws Exception
    {
        play(false);
        short attack = hero.key[4];
        Item rifle = equip(0);
        Item sword = (Item) hero.equip_items.get(String.valueOf(hero.key[20]));
        // Wearing the rifle twice applies its bonus once, and going back to the sword restores
        // attack exactly.
        assertTrue(hero.equipItem(rifle));
        assertTrue(hero.equipItem(rifle));
        assertEquals(attack - 4 + 8, hero.key[4]);
        assertTrue(hero.equipItem(sword));
        assertEquals(attack, hero.key[4]);
        assertTrue(hero.isEquipped(sword));
        assertFalse(hero.isEquipped(rifle));
    }

    @Test
    public void missingOrCorruptRecord() throws Exception
    {
        play(false);
        SaveGame.savedPlayer = null;
        Script.vars[5] = 7;
        assertFalse(SaveGame.exists());
        // Before any save both calls report no record. Truncating record 1 to half its bytes makes
        // the load fail, and so does reading record 2; the variable, the scene and savedPlayer
        // keep the values set before.
        assertFalse(SaveGame.load(SaveGame.STORE, 1));
        assertTrue(SaveGame.save(SaveGame.STORE, 1));
        RecordStore store = RecordStore.openRecordStore(SaveGame.STORE, false);
        byte[] data = store.getRecord(1);
        store.setRecord(1, data, 0, data.length / 2);
        store.closeRecordStore();
        Script.vars[5] = 3;
        GameCanvas.sceneId = 1;
        assertFalse(SaveGame.load(SaveGame.STORE, 1));
        assertFalse(SaveGame.load(SaveGame.STORE, 2));
        assertNull(SaveGame.savedPlayer);
        assertEquals(3, Script.vars[5]);
        assertEquals(1, GameCanvas.sceneId);
    }
}
