package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scene
{
    public static MapLoader map;
    // Set when the screen must be drawn again from scratch
    public static boolean dirty;
    // Cleared while the hero swaps or casts: the world behind darkens
    public static boolean render_actor;
    private Image buffer;
    private int bufferColumn;
    private int bufferRow;

    public static void init()
    {
        dirty = true;
        render_actor = true;
    }

    public Scene(MapLoader loader)
    {
        map = loader;
        buffer = Image.createImage(256, 336);
        bufferColumn = -1;
    }

    // Redraws the tiles behind the view when the view has moved onto other tiles
    public void update(int x, int y, boolean reset)
    {
        int column = x / 16;
        int row = y / 16;
        if(!reset && !dirty && column == bufferColumn && row == bufferRow)
            return;
        bufferColumn = column;
        bufferRow = row;
        dirty = false;
        Graphics g = buffer.getGraphics();
        g.setColor(0x202040);
        g.fillRect(0, 0, 256, 336);
        for(int ty = 0; ty < 21; ty++)
            for(int tx = 0; tx < 16; tx++)
            {
                int tile = map.getTile(column + tx, row + ty);
                if(tile > 0 && tile < MapLoader.cache.length)
                    g.drawImage(MapLoader.cache[tile], tx * 16, ty * 16, 20);
            }
    }

    public void draw(Graphics g, int x, int y)
    {
        g.setClip(0, 0, 240, 320);
        g.drawImage(buffer, bufferColumn * 16 - x + Ui.shakeX, bufferRow * 16 - y + Ui.shakeY, 20);
        if(!render_actor)
            Util.fillAlphaRect(g, 0, 0, 240, 320, 0x80000000);
    }

    // Readies the scene's start event, which runs when the canvas enters the script state
    public static void loadScript(int sceneId)
    {
        Script.current = null;
        for(int i = 0; Script.sceneData != null && i < Script.sceneData.length; i++)
            if(Script.sceneData[i][0][1] == 1)
                Script.current = new Script(i);
    }
}
