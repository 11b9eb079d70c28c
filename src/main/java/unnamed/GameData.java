/*
 * Holds the loaded game tables as statics, read from binary resources: init sizes the animation
 * arrays, loadTables reads kinds, levels, equipment and other tables, loadTexts the names and
 * choice dialogs, and loadScene one scene's actor records and cutscene tracks. Every reader uses
 * readTable's row format and a fixed field order. A failure is printed and leaves whatever was
 * read before it. Scene loading flattens actor records into one short array reached through
 * offsets and sizes GameCanvas's per-actor arrays to match.
 */
package unnamed;

import java.io.DataInputStream;

public class GameData
{
    /**
     * Created on first use by getInstance.
     */
    private static GameData instance;
    // Actors of the loaded scene: GameData.actorData[actorOffsets[id] + n], n as Actor's data fields
    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;
    public static int animationCount;
    public static Animation[] animations;
    public static Animation[] frames;
    // Per kind: class id, attributes (1 can be hit, 32 solid) and properties
    public static short[] classIds;
    public static short[] attrs;
    public static short[][] kindData;
    // Per level from 1: experience to the next, max HP, max MP, attack, defence
    public static short[][] levels;
    public static short[][] heroConfig;
    public static short[][] startEquip;
    // Equipment: kind, slot, weapon kind, level, suit code, then bonuses by stat
    public static short[][] equipTable;
    public static short[][] consumables;
    public static short[][] cards;
    public static short[][] equipGroups;
    public static short[][] textStyles;
    public static short portraitId;
    public static String[] equipNames;
    public static String[] consumableNames;
    public static String[] cardNames;
    public static String[] choiceTexts;
    public static short[][] choiceSigns;
    public static String[][] choiceOptions;
    public static short[][][] choiceData;
    public static int[] choiceResults;
    public static int features;
    public static int cutsceneCount;
    public static short[] cutsceneLengths;
    public static short[] cutsceneActorCounts;
    public static short[][] cutsceneActors;
    public static byte[][][] cutsceneFrames;

    public static GameData getInstance()
    {
        if(instance == null)
            instance = new GameData();
        return instance;
    }

    public static DataInputStream open(String path)
    {
        return new DataInputStream(GameCanvas.openResource(GameData.class, path));
    }

    // A table is a count of rows, each a count of shorts and the shorts
    public static short[][] readTable(DataInputStream in) throws Exception
    {
        // The shorts 1, 2, a, b read as {{a, b}}.
        short[][] table = new short[in.readShort()][];
        for(int i = 0; i < table.length; i++)
        {
            table[i] = new short[in.readShort()];
            for(int j = 0; j < table[i].length; j++)
                table[i][j] = in.readShort();
        }
        return table;
    }

    public static String[] readStrings(DataInputStream in) throws Exception
    {
        String[] strings = new String[in.readShort()];
        for(int i = 0; i < strings.length; i++)
            strings[i] = in.readUTF();
        return strings;
    }

    // Skips to the record of one scene in a file of records each led by its length
    public static DataInputStream openScene(String path, int sceneId) throws Exception
    {
        DataInputStream in = open(path);
        int count = in.readShort();
        // An id outside the count throws, naming path and id.
        if(sceneId < 0 || sceneId >= count)
            throw new IllegalArgumentException((new StringBuffer()).append(path).append(": no scene ").append(sceneId).toString());
        // Each earlier record is skipped by its int length; the scene's own length is read and
        // dropped, leaving the stream on its data.
        for(int i = 0; i < sceneId; i++)
            in.skipBytes(in.readInt());
        in.readInt();
        return in;
    }

    public void init()
    {
        try
        {
            DataInputStream in = open("/bin/animation.bin");
            // Only the count is read here; the arrays start empty and load fills them. On failure
            // the count keeps its last value.
            animationCount = in.readShort();
            in.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        animations = new Animation[animationCount];
        frames = new Animation[animationCount];
    }

    public void loadTables()
    {
        try
        {
            DataInputStream in = open("/bin/tables.bin");
            kindData = readTable(in);
            // The first two entries of each kind row are copied out; getProperty skips them with
            // its offset of 2.
            classIds = new short[kindData.length];
            attrs = new short[kindData.length];
            for(int i = 0; i < kindData.length; i++)
            {
                classIds[i] = kindData[i][0];
                attrs[i] = kindData[i][1];
            }
            levels = readTable(in);
            heroConfig = readTable(in);
            startEquip = readTable(in);
            equipTable = readTable(in);
            consumables = readTable(in);
            cards = readTable(in);
            equipGroups = readTable(in);
            textStyles = readTable(in);
            portraitId = in.readShort();
            // The first row of this table gives the script variable types, narrowed to bytes;
            // Script.varTypes must be at least as long.
            short[] types = readTable(in)[0];
            for(int i = 0; i < types.length; i++)
                Script.varTypes[i] = (byte) types[i];
            in.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void loadTexts()
    {
        try
        {
            DataInputStream in = open("/bin/texts.bin");
            equipNames = readStrings(in);
            consumableNames = readStrings(in);
            cardNames = readStrings(in);
            int count = in.readShort();
            choiceTexts = new String[count];
            choiceSigns = new short[count][];
            choiceOptions = new String[count][];
            choiceData = new short[count][][];
            choiceResults = new int[count];
            // Each choice reads its text, a row of signs, its option strings and a data table, in
            // that order; choiceResults start at zero.
            for(int i = 0; i < count; i++)
            {
                choiceTexts[i] = in.readUTF();
                choiceSigns[i] = readTable(in)[0];
                choiceOptions[i] = readStrings(in);
                choiceData[i] = readTable(in);
            }
            in.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void loadScene(int sceneId)
    {
        try
        {
            DataInputStream in = openScene("/bin/scene.bin", sceneId);
            features = in.readShort();
            short[][] actors = readTable(in);
            actorCount = actors.length;
            actorOffsets = new int[actorCount];
            int size = 0;
            // Offsets are running sums of record lengths: lengths 14, 10, 14 give 0, 14, 24 and a
            // size of 38.
            for(int i = 0; i < actorCount; i++)
            {
                actorOffsets[i] = size;
                size += actors[i].length;
            }
            actorData = new short[size];
            // These arrays are replaced on each scene load, one entry per record.
            GameCanvas.actorSlots = new short[actorCount];
            GameCanvas.actorCells = new long[actorCount];
            for(int i = 0; i < actorCount; i++)
                System.arraycopy(actors[i], 0, actorData, actorOffsets[i], actors[i].length);
            cutsceneCount = in.readShort();
            cutsceneLengths = new short[cutsceneCount];
            cutsceneActorCounts = new short[cutsceneCount];
            cutsceneActors = new short[cutsceneCount][];
            cutsceneFrames = new byte[cutsceneCount][][];
            // Each cutscene reads its length and actor list, then one track per actor as a count
            // of bytes and the bytes, three to a frame.
            for(int i = 0; i < cutsceneCount; i++)
            {
                cutsceneLengths[i] = in.readShort();
                cutsceneActors[i] = readTable(in)[0];
                cutsceneActorCounts[i] = (short) cutsceneActors[i].length;
                cutsceneFrames[i] = new byte[cutsceneActorCounts[i]][];
                for(int j = 0; j < cutsceneActorCounts[i]; j++)
                {
                    cutsceneFrames[i][j] = new byte[in.readShort()];
                    in.readFully(cutsceneFrames[i][j]);
                }
            }
            in.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
