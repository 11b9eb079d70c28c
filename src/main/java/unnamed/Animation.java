/*
 * Loads and frees animation data for scenes from one resource: a count, a table listing each
 * scene's animation ids, then one record per animation led by its length. load reads only the
 * records asked for and not yet held, and keeps each sprite sheet image in a second array, so
 * updateFrames must run afterwards to hand images to GameData.animations. loadListFor and
 * releaseListFor choose which ids to load and which to drop when the scene changes.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class Animation
{
    // Frame rows: duration, sheet x, y, width, height, offset x, y, body box, attack box
    public static final int DURATION = 0;
    /**
     * Start of the four box values in a frame row: body at 7, attack at 11.
     */
    public static final int BODY = 7;
    public static final int ATTACK = 11;
    public Image image;
    public boolean fixed;
    public short[] suit;
    public short[][] frameData;
    // Action rows: velocity x, y (pixels << 8 a frame), then the frames in order
    public short[][] actions;

    /**
     * Reads the resource again on every call; on failure the result is empty.
     */
    private static short[][] sceneLists()
    {
        try
        {
            DataInputStream in = GameData.open("/bin/animation.bin");
            in.readShort();
            short[][] lists = GameData.readTable(in);
            in.close();
            return lists;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return new short[0][];
        }
    }

    private static boolean listed(short[] list, int id)
    {
        for(int i = 0; i < list.length; i++)
            if(list[i] == id)
                return true;
        return false;
    }

    // The animations a scene uses
    public static int[] loadListFor(int sceneId)
    {
        short[] list = sceneLists()[sceneId];
        int[] ids = new int[list.length];
        for(int i = 0; i < list.length; i++)
            ids[i] = list[i];
        return ids;
    }

    // The animations of a scene left behind that the scene now loading does not use
    public static int[] releaseListFor(int sceneId)
    {
        short[][] lists = sceneLists();
        short[] next = lists[GameCanvas.sceneId];
        int count = 0;
        int[] ids = new int[lists[sceneId].length];
        for(int i = 0; i < lists[sceneId].length; i++)
            if(!listed(next, lists[sceneId][i]))
                ids[count++] = lists[sceneId][i];
        int[] result = new int[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }

    public static void load(String path, int[] list, Animation[] animations, Animation[] frames)
    {
        try
        {
            DataInputStream in = GameData.open(path);
            int count = in.readShort();
            GameData.readTable(in);
            for(int id = 0; id < count; id++)
            {
                int length = in.readInt();
                boolean wanted = false;
                for(int i = 0; i < list.length; i++)
                    wanted |= list[i] == id;
                // Skipping by the record's length keeps the stream on the next record; animations
                // already held are kept.
                if(!wanted || animations[id] != null)
                {
                    in.skipBytes(length);
                    continue;
                }
                Animation animation = new Animation();
                String sheet = in.readUTF();
                animation.fixed = in.readShort() != 0;
                animation.suit = GameData.readTable(in)[0];
                animation.frameData = GameData.readTable(in);
                animation.actions = GameData.readTable(in);
                animations[id] = animation;
                // The sheet image is loaded once per id, while its frames entry is empty.
                if(frames[id] == null)
                {
                    frames[id] = new Animation();
                    frames[id].image = Util.loadImage(sheet);
                }
            }
            in.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void unload(int[] list, Animation[] animations, Animation[] frames)
    {
        for(int i = 0; i < list.length; i++)
        {
            if(animations[list[i]] != null)
                animations[list[i]].release();
            animations[list[i]] = null;
            if(frames[list[i]] != null)
                frames[list[i]].release();
            frames[list[i]] = null;
        }
    }

    // Hands each loaded animation the image of its frames
    public static void updateFrames(Animation[] frames)
    {
        for(int i = 0; i < frames.length; i++)
            if(GameData.animations[i] != null && frames[i] != null)
                GameData.animations[i].image = frames[i].image;
    }

    public void release()
    {
        image = null;
        frameData = null;
        actions = null;
    }

    public short[] defaultSuit()
    {
        // A copy, so changes by the caller leave the template alone.
        short[] copy = new short[suit.length];
        System.arraycopy(suit, 0, copy, 0, suit.length);
        return copy;
    }
}
