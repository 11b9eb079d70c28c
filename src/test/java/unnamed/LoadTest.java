/*
 * Checks the loaders on their own and through the menu: a new game loading scene 0 into play
 * (state 3 while loading, 4 once playing) and loading it again after a return to the menu. It also
 * checks map tiles beyond the edges, when a sprite action raises its end flag, and the fields of a
 * scene's actor table. The JUnit @Before method starts the host for each test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class LoadTest
{
    @Before
    public void start() throws Exception
    {
        Host.start();
    }

    @Test
    public void newGameLoadsSceneZeroIntoPlayAndAgainAfterTheMenu() throws Exception
    {
        Host.toMainMenu();
        GameCanvas.menuIndex = 0;
        Host.press(-5);
        assertEquals(3, GameCanvas.state);
        Host.waitForPlay();
        assertEquals(4, GameCanvas.state);
        assertEquals(0, GameCanvas.sceneId);
        assertTrue(GameCanvas.titleShowing);
        Host.frames(5);
        assertTrue(GameCanvas.player.onGround);
        assertEquals(271, GameCanvas.player.faceY >> 8);
        assertEquals("1", GameCanvas.player.name);
        // The hero's screen x is its world x minus Camera.x, and row 250 of that column must show
        // the hero's colour.
        assertEquals(0xd03030, Host.pixel((GameCanvas.player.faceX >> 8) - Camera.x, 250));
        Host.press(-6);
        GameCanvas.menuIndex = 3;
        Host.press(-5);
        assertEquals(2, GameCanvas.state);
        // Going back to the main menu frees the loaded animations.
        assertNull(GameData.animations[0]);
        while(!GameCanvas.menuReady)
            Host.frame();
        GameCanvas.menuIndex = 0;
        Host.press(-5);
        Host.waitForPlay();
        assertEquals(4, GameCanvas.state);
        assertNotNull(GameCanvas.player.sprite.animData.image);
    }

    @Test
    public void mapTilesOutsideTheMapAreWallsBesideAndOpenAboveAndBelow() throws Exception
    {
        MapLoader map = MapLoader.getInstance();
        map.load(0, "/bin/map.bin");
        assertEquals(960, map.width);
        assertEquals(1, map.getTile(5, 17));
        assertEquals(17, map.getTile(20, 14));
        // Columns -1 and 60 lie just beyond the two sides and read as 1; rows -1 and 20 lie above
        // and below and read as 0.
        assertEquals(1, map.getTile(-1, 5));
        assertEquals(1, map.getTile(60, 5));
        assertEquals(0, map.getTile(5, -1));
        assertEquals(0, map.getTile(5, 20));
    }

    @Test
    public void anActionSetsItsEndFlagWhenItsLastFrameEndsAndHoldsItPlayedOnce() throws Exception
    {
        Animation.load("/bin/animation.bin", new int[] {8}, GameData.animations, GameData.frames);
        Sprite sprite = new Sprite(GameData.animations[8], 0, 0, 0);
        // nextFrame clears bits 4 and 8 on each call. The flag first appears on the sixth call, so
        // the frame durations of action 0 add up to 6 ticks, and it is gone again on the seventh
        // call.
        for(int i = 0; i < 5; i++)
        {
            sprite.nextFrame();
            assertFalse(sprite.checkFlag(4));
        }
        sprite.nextFrame();
        assertTrue(sprite.checkFlag(4));
        sprite.nextFrame();
        assertFalse(sprite.checkFlag(4));
        // In mode 1 the frame sticks on the last one, and setAnimation clears the flag and
        // restarts at frame 0.
        sprite.setMode(1);
        sprite.setAnimation(0);
        for(int i = 0; i < 8; i++)
            sprite.nextFrame();
        assertTrue(sprite.checkFlag(4));
    }

    @Test
    public void aScenesActorTableGivesEachActorItsFields() throws Exception
    {
        GameData.getInstance().loadScene(1);
        assertEquals(5, GameData.actorCount);
        assertEquals(5, GameCanvas.actorSlots.length);
        assertEquals(7, GameCanvas.getActorKind(1));
        assertEquals(440, GameData.actorData[GameData.actorOffsets[1] + 8]);
        assertEquals(0, GameData.features);
        GameData.getInstance().loadScene(0);
        assertEquals(14, GameData.actorCount);
        assertEquals(1, GameData.features);
        // openScene rejects scene 2 with IllegalArgumentException.
        try
        {
            GameData.openScene("/bin/scene.bin", 2);
            fail();
        }
        catch(IllegalArgumentException expected)
        {
        }
    }
}
