package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmokeTest
{
    @Test
    public void newGameReachesPlay() throws Exception
    {
        Host.start();
        Host.newGame();
        assertEquals(4, GameCanvas.state);
        Host.frames(10);
        System.out.println("hero at " + (GameCanvas.player.faceX >> 8) + "," + (GameCanvas.player.faceY >> 8) + " onGround=" + GameCanvas.player.onGround);
    }
}
