package unnamed;

// An item from the tables: group 0 equipment, 1 consumables (id 0x1000 | index), 2 cards
public class Item
{
    // Group, kind and count
    public short[] info = new short[3];
    // What it adds to the stats, by stat number
    public short[] attrs;
    private int id;
    private short index;
    private String name;
    private short[] row;

    public static Item find(short group, short index)
    {
        short[][] table = group == 0 ? GameData.equipTable : group == 1 ? GameData.consumables : GameData.cards;
        String[] names = group == 0 ? GameData.equipNames : group == 1 ? GameData.consumableNames : GameData.cardNames;
        if(index < 0 || index >= table.length)
            return null;
        Item item = new Item();
        item.info[0] = group;
        item.index = index;
        item.name = names[index];
        item.row = table[index];
        int bonusAt = group == 0 ? 5 : 0;
        item.info[1] = group == 0 ? item.row[0] : (short) -1;
        item.attrs = new short[item.row.length - bonusAt];
        System.arraycopy(item.row, bonusAt, item.attrs, 0, item.attrs.length);
        item.id = group == 1 ? 0x1000 | index : index;
        return item;
    }

    public static boolean sameKind(Item a, Item b)
    {
        return a.info[0] == b.info[0] && a.index == b.index;
    }

    public short getID()
    {
        return (short) id;
    }

    public void setID(int newId)
    {
        id = newId;
    }

    public String getName()
    {
        return name;
    }

    public short getIndex()
    {
        return index;
    }

    public short getCount()
    {
        return info[2];
    }

    // Requirement 2 is the hero's level
    public short getRequirement(int which)
    {
        return which == 2 && info[0] == 0 ? row[3] : 0;
    }

    public int getSlot()
    {
        return info[0] == 0 ? row[1] : -1;
    }

    public short getWeaponKind()
    {
        return info[0] == 0 ? row[2] : -1;
    }

    public short[] getBonuses()
    {
        return attrs;
    }

    // Two parts of the hero's suit as high * 1000 + low, or "" for none
    public String getSuitCode()
    {
        return info[0] == 0 && row[4] > 0 ? String.valueOf(row[4]) : "";
    }
}
