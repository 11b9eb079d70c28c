/*
 * Runs the in-game menu from static state: open sets page, selection and message, tick changes
 * them each frame from the pressed keys, and draw reads them. Pages 1 and 2 list the hero's items
 * and equipment through list, which builds a fresh sorted copy on each call. Page 0 shows stats
 * and page 3 saves. pointerPressed turns touches into the same key codes, or picks a page or row
 * directly.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// The game menu: pages of status, items, equipment and save
public class GameMenu
{
    public static final String[] pages = {"\u72b6\u6001", "\u7269\u54c1", "\u88c5\u5907", "\u4fdd\u5b58"};
    public static PlayerHero player;
    public static Sprite preview;
    public static int selection;
    public static int page;
    private static String message;

    public static void open(int newPage)
    {
        page = newPage;
        selection = 0;
        message = null;
        // The preview is built only once; later opens reuse it.
        if(preview == null && GameData.animations[player.spriteIndex] != null)
            preview = new Sprite(GameData.animations[player.spriteIndex], 0, 0);
    }

    // The items of the page in a steady order: consumables, or the equipment the hero in play may wear
    public static Item[] list()
    {
        // Any page other than 1 reads the equipment table, which is what the clamp at the end of
        // tick counts on pages 0 and 3.
        Hashtable table = page == 1 ? player.items : player.equip_items;
        Item[] items = new Item[table.size()];
        int count = 0;
        for(Enumeration e = table.elements(); e.hasMoreElements();)
        {
            Item item = (Item) e.nextElement();
            if(page == 1 || player.canEquip(item))
            {
                int at = count++;
                // Insertion sort by ID as items arrive, since Hashtable order is not fixed: IDs 5,
                // 2, 7 give [5], then [2, 5], then [2, 5, 7]. The array is sized for the whole
                // table and trimmed below, because the filter may keep fewer.
                while(at > 0 && items[at - 1].getID() > item.getID())
                {
                    items[at] = items[at - 1];
                    at--;
                }
                items[at] = item;
            }
        }
        Item[] result = new Item[count];
        System.arraycopy(items, 0, result, 0, count);
        return result;
    }

    public static void tick()
    {
        // Pages 0 and 3 get an empty list, so moving, discarding and item confirms do nothing
        // there.
        Item[] items = page == 1 || page == 2 ? list() : new Item[0];
        // 8192 is the right soft key in Input.mapKey; it leaves the menu for state 4, the play
        // state.
        if(Input.isPressed(8192))
        {
            GameCanvas.setState(4);
            return;
        }
        if(Input.isPressed(4) || Input.isPressed(8))
        {
            // Adding 3 mod 4 steps back one page: left from page 0 gives 3, and right from 3 gives
            // 0. The else chain acts on one key per frame, with page turns first.
            page = (page + (Input.isPressed(4) ? 3 : 1)) % 4;
            selection = 0;
            message = null;
        } else
        if(Input.isPressed(1) && items.length > 0)
            selection = (selection + items.length - 1) % items.length;
        else
        if(Input.isPressed(2) && items.length > 0)
            selection = (selection + 1) % items.length;
        else
        if(Input.isPressed(16384))
            confirm(items);
        else
        if(Input.isPressed(4096) && selection < items.length)
            discard(items[selection]);
        // Consuming or discarding can shrink the list, so the selection is clamped again; on an
        // empty list min gives -1 and max brings it back to 0.
        selection = Math.max(0, Math.min(selection, list().length - 1));
    }

    private static void confirm(Item[] items)
    {
        if(page == 3)
        {
            message = SaveGame.save(SaveGame.STORE, 1) ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25";
            return;
        }
        if(selection >= items.length)
            return;
        Item item = items[selection];
        // Page 1 uses the item; page 2 takes off a worn item or puts one on, showing a message
        // when equipItem refuses.
        if(page == 1)
            player.consume(item);
        else
        if(player.isEquipped(item))
            player.unequipItem(item);
        else
        if(!player.equipItem(item))
            message = "\u7b49\u7ea7\u4e0d\u591f";
    }

    private static void discard(Item item)
    {
        // One at a time; worn equipment is not dropped until it is taken off.
        if(page == 1)
            player.discardItem(item, 1);
        else
        if(!player.isEquipped(item))
            player.dropEquip(item, 1);
    }

    public static void draw(Graphics g)
    {
        GameCanvas.clearScreen(g, 0);
        // Tabs are 60 pixels apart, centred on 30 + 60 * i; anchor 17 is TOP | HCENTER. This
        // spacing matches x / 60 in pointerPressed.
        for(int i = 0; i < pages.length; i++)
            Util.drawString(g, pages[i], 30 + i * 60, 6, 17, i == page ? 16777215 : 9262607, -1);
        g.setColor(16764672);
        g.drawLine(0, 28, 240, 28);
        if(page == 0)
        {
            drawStatus(g);
        } else
        if(page == 3)
        {
            Util.drawString(g, "\u6309\u786e\u5b9a\u4fdd\u5b58\u6e38\u620f", 120, 100, 17, 16764672, -1);
        } else
        {
            Item[] items = list();
            for(int i = 0; i < items.length; i++)
            {
                StringBuffer line = new StringBuffer(items[i].getName());
                if(page == 1)
                    line.append(" x").append(items[i].getCount());
                else
                if(player.isEquipped(items[i]))
                    line.append(" (\u5df2\u88c5\u5907)");
                else
                    line.append(" Lv").append(items[i].getRequirement(2));
                // Rows are 20 pixels apart from y 40, the same spacing pointerPressed uses to find
                // a tapped row.
                Util.drawString(g, line.toString(), 20, 40 + i * 20, 20, i == selection ? 16777215 : 16764672, i == selection ? 10441728 : -1);
            }
        }
        if(message != null)
            Util.drawString(g, message, 120, 270, 17, 16777215, 10441728);
        // The left soft label shows only on the pages where discard works.
        GameCanvas.drawSoftKeys(g, page == 1 || page == 2 ? "\u4e22\u5f03" : null, Style.softKeyLabels[1], 16764672, 0);
    }

    private static void drawStatus(Graphics g)
    {
        short[] key = player.key;
        // Each line reads fixed indices of key: 19, the pairs 0/1 and 2/3 for HP and MP, 35/11,
        // then 4, 5 and 14.
        String[] lines = {
            (new StringBuffer("\u7b49\u7ea7 ")).append(key[19]).toString(),
            (new StringBuffer("HP ")).append(key[0]).append('/').append(key[1]).toString(),
            (new StringBuffer("MP ")).append(key[2]).append('/').append(key[3]).toString(),
            (new StringBuffer("\u7ecf\u9a8c ")).append(key[35]).append('/').append(key[11]).toString(),
            (new StringBuffer("\u653b\u51fb ")).append(key[4]).append("  \u9632\u5fa1 ").append(key[5]).toString(),
            (new StringBuffer("\u91d1\u94b1 ")).append(key[14]).toString()
        };
        for(int i = 0; i < lines.length; i++)
            Util.drawString(g, lines[i], 110, 50 + i * 22, 20, 16764672, -1);
        Item[] equipped = player.getEquippedList();
        for(int i = 0; equipped != null && i < equipped.length; i++)
            Util.drawString(g, equipped[i].getName(), 110, 190 + i * 20, 20, 16777215, -1);
        if(preview != null)
        {
            preview.setPosition(Camera.x + 55, Camera.y + 150);
            preview.draw(g, player.suitInfo);
            preview.nextFrame();
        }
    }

    public static void pointerPressed(int x, int y)
    {
        // The strip below y 295 acts as the soft keys: touch codes 6 and 7 map to the left and
        // right soft keys in Input.mapKey.
        if(y > 295)
        {
            GameCanvas.instance.keyPressed(x < 120 ? 6 : 7);
        } else
        if(y < 28)
        {
            // x / 60 picks the tab, capped at 3: x 130 gives page 2.
            page = Math.min(3, x / 60);
            selection = 0;
        } else
        if(y >= 40 && (page == 1 || page == 2 || page == 3))
        {
            int row = (y - 40) / 20;
            // The row comes from y: y 85 gives (85 - 40) / 20 = 2. Tapping the selected row, or
            // anywhere on the save page, sends code 5, the fire key, which confirms. A row past
            // the list end is pulled back by the clamp in tick.
            if(row == selection || page == 3)
                GameCanvas.instance.keyPressed(5);
            else
                selection = row;
        }
    }
}
