/*
 * Writes the game to one record of a record store as a fixed sequence of data stream fields, and
 * reads it back in the same order. Arrays are stored with their length as a short first. Items are
 * stored as a group short, with -1 for none, and item tables as a count followed by the items.
 * load reads everything into locals and checks sizes before it touches any static state. It then
 * hands the hero over through savedPlayer and savedLevel.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

// The saved game in the phone's record store: scene, hero, items, the resting hero, variables and kept actors
public class SaveGame
{
    public static final String STORE = "EVIL_HUNTER2_GAME";
    public static PlayerHero savedPlayer;
    public static int savedLevel;

    public static boolean exists()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            // Only record 1 is checked. An empty record, such as save leaves when padding, counts
            // as no save. Any failure, including a missing store, gives false.
            boolean saved = store.getNumRecords() > 0 && store.getRecordSize(1) > 0;
            store.closeRecordStore();
            return saved;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    public static boolean save(String name, int slot)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            PlayerHero hero = GameCanvas.player;
            GameCanvas.storeActorStates();
            GameCanvas.saveActors(GameCanvas.sceneId);
            // This order is the record format: load reads the same fields in the same order, so a
            // change here needs the same change there.
            out.writeShort(GameCanvas.sceneId);
            out.writeInt(hero.faceX);
            out.writeInt(hero.faceY);
            writeShorts(out, hero.key);
            out.writeInt(PlayerHero.itemSerial);
            writeItems(out, hero.items);
            writeItems(out, hero.equip_items);
            writeItem(out, hero.equip_arms[0]);
            writeItem(out, hero.equip_arms[1]);
            out.writeShort(HeroData.equip);
            writeItem(out, HeroData.body[0]);
            writeItem(out, HeroData.body[1]);
            writeShorts(out, Script.vars);
            writeShorts(out, Script.counters);
            // A count, then each key with its shorts; the order does not matter, since load
            // rebuilds a Hashtable.
            out.writeShort(GameCanvas.savedActors.size());
            for(Enumeration keys = GameCanvas.savedActors.keys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                writeShorts(out, (short[]) GameCanvas.savedActors.get(key));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            try
            {
                // Record ids start at 1, so empty records are added until the slot exists: a new
                // store saving slot 1 gets one empty record, which setRecord then fills.
                while(store.getNumRecords() < slot)
                    store.addRecord(new byte[0], 0, 0);
                store.setRecord(slot, data, 0, data.length);
            }
            finally
            {
                // The store is closed even when writing fails.
                store.closeRecordStore();
            }
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    // Reads the whole record before it changes anything: a missing or broken one leaves all as it was
    public static boolean load(String name, int slot)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data;
            try
            {
                // The store is closed as soon as the bytes are read; parsing then works on the
                // returned array.
                data = store.getRecord(slot);
            }
            finally
            {
                store.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int scene = in.readShort();
            PlayerHero hero = new PlayerHero();
            hero.faceX = in.readInt();
            hero.faceY = in.readInt();
            hero.key = readShorts(in);
            int serial = in.readInt();
            readItems(in, hero.items);
            readItems(in, hero.equip_items);
            hero.equip_arms[0] = readItem(in);
            hero.equip_arms[1] = readItem(in);
            short restingEquip = in.readShort();
            Item[] restingBody = {readItem(in), readItem(in)};
            short[] vars = readShorts(in);
            short[] counters = readShorts(in);
            Hashtable actors = new Hashtable();
            for(int i = in.readShort(); i > 0; i--)
                actors.put(in.readUTF(), readShorts(in));
            // The arrays must match the sizes Script.init made, and key needs index 37, so a
            // record with other sizes is refused before any state changes.
            if(vars.length != Script.vars.length || counters.length != Script.counters.length || hero.key.length < 40)
                return false;
            savedPlayer = hero;
            savedLevel = hero.key[37];
            GameCanvas.sceneId = scene;
            PlayerHero.itemSerial = serial;
            HeroData.equip = restingEquip;
            HeroData.body = restingBody;
            Script.vars = vars;
            Script.counters = counters;
            GameCanvas.savedActors = actors;
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws Exception
    {
        out.writeShort(values.length);
        for(int i = 0; i < values.length; i++)
            out.writeShort(values[i]);
    }

    private static short[] readShorts(DataInputStream in) throws Exception
    {
        // A negative length throws, which the catch in load turns into false.
        short[] values = new short[in.readShort()];
        for(int i = 0; i < values.length; i++)
            values[i] = in.readShort();
        return values;
    }

    private static void writeItem(DataOutputStream out, Item item) throws Exception
    {
        // -1 in place of a group marks an empty slot.
        out.writeShort(item == null ? -1 : item.info[0]);
        if(item == null)
            return;
        out.writeShort(item.getIndex());
        // getID is a short, written here widened to an int.
        out.writeInt(item.getID());
        out.writeShort(item.getCount());
    }

    private static Item readItem(DataInputStream in) throws Exception
    {
        short group = in.readShort();
        if(group < 0)
            return null;
        // Item.find gives null for an index out of range; setID then throws, and load returns
        // false.
        Item item = Item.find(group, in.readShort());
        item.setID(in.readInt());
        item.info[2] = in.readShort();
        return item;
    }

    private static void writeItems(DataOutputStream out, Hashtable items) throws Exception
    {
        out.writeShort(items.size());
        for(Enumeration e = items.elements(); e.hasMoreElements();)
            writeItem(out, (Item) e.nextElement());
    }

    private static void readItems(DataInputStream in, Hashtable items) throws Exception
    {
        for(int i = in.readShort(); i > 0; i--)
        {
            Item item = readItem(in);
            // Items are keyed by their ID as text, so two items with the same ID keep only the
            // last.
            items.put(String.valueOf(item.getID()), item);
        }
    }
}
