package unnamed;

// What the resting hero keeps while the other one plays
public class HeroData
{
    public static short equip = -1;
    public static Item[] body = new Item[2];
}
