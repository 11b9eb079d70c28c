/*
 * Reads every sound from one resource into its own MMAPI Player, realized up front so playback can
 * start at once, and stops them all on request. Each load replaces the players array, and enabled
 * is the switch that playing code checks first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's sounds: MMAPI players made from /bin/s.bin; one the platform can't make stays null
public class Sound
{
    public static boolean enabled;
    public static Player[] players = new Player[0];

    // The file: a count, then for each sound its content type, length and bytes
    public static void load(String path, byte count)
    {
        // The array always has count slots, so slots the file does not fill stay null.
        players = new Player[count];
        try
        {
            DataInputStream in = GameData.open(path);
            // At most count sounds are read, so extra entries in the file are left unread.
            int stored = Math.min(count, in.readInt());
            for(int i = 0; i < stored; i++)
            {
                String type = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                try
                {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(data), type);
                    players[i].realize();
                }
                catch(Throwable ex)
                {
                    // A sound the platform refuses is logged and left null so the sounds after it
                    // still load.
                    players[i] = null;
                    System.out.println((new StringBuffer()).append("sound ").append(i).append(" skipped: ").append(ex).toString());
                }
            }
            in.close();
        }
        catch(Exception ex)
        {
            // A failed read keeps whatever players were made before the failure.
            ex.printStackTrace();
        }
    }

    public static void stop()
    {
        // Errors from one player are swallowed so every other player still gets stopped.
        for(int i = 0; i < players.length; i++)
            try
            {
                if(players[i] != null)
                    players[i].stop();
            }
            catch(Exception ex) { }
    }
}
