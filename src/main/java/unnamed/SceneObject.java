package unnamed;

// Class ids: 103 a block to stand on, grab and push, that slides when dashed into; 202 breaks when struck;
// 9 a switch, struck while in action 0; the rest as their data says: an event (data 4, on touch, a door (7)
// on up), a pickup (data 5 an item of group data 6, or money where the group is -1)
public class SceneObject extends Actor
{
    public boolean update()
    {
        if(!super.update())
            return false;
        PlayerHero hero = GameCanvas.player;
        int classId = GameData.classIds[type];
        boolean struck = hasFlag(HURT);
        clearFlag(HURT);
        if(classId == 103)
        {
            if(struck)
            {
                setDirection(hero.getFacing() < 0 ? 1 : 0);
                setAction(1);
            }
            if(current == 1 && sprite.checkFlag(4))
                setAction(0);
            updatePhysics();
        } else
        if(classId == 202)
        {
            if(struck && current == 0)
                setAction(1);
            else
            if(current == 1 && sprite.checkFlag(4))
                remove(true);
        } else
        if(classId == 9)
        {
            if(struck && current == 0)
            {
                setAction(1);
                Script.start(getProperty(4));
            }
        } else
        if(GameCanvas.state == 4 && hero.key[0] > 0 && touches(hero))
        {
            if(getProperty(5) >= 0)
            {
                pickUp(hero);
                remove(true);
            } else
            if(getProperty(4) >= 0 && (classId != 7 || Input.isPressed(1)))
            {
                Script.start(getProperty(4));
            }
        }
        return true;
    }

    private void pickUp(PlayerHero hero)
    {
        int group = getProperty(6);
        if(group < 0)
        {
            hero.addMoney(getProperty(5));
            hero.showMessage(0, (new StringBuffer()).append("+").append(getProperty(5)).toString(), (byte) 4);
            return;
        }
        Item item = Item.find((short) group, (short) getProperty(5));
        if(group == 0)
            hero.addEquip(item);
        else
            hero.addItem(item);
        hero.showMessage(0, item.getName(), (byte) 4);
    }
}
