package unnamed;

// Background music: one of the sounds, looped, heard only while sound is on
public class Music
{
    public static int playing = -1;

    public static void play(int id)
    {
        if(!Sound.enabled || id >= Sound.players.length || Sound.players[id] == null)
            return;
        try
        {
            Sound.stop();
            Sound.players[id].setLoopCount(-1);
            Sound.players[id].start();
            playing = id;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void pause()
    {
        Sound.stop();
        playing = -1;
    }
}
