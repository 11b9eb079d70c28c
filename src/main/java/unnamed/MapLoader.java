/*
 * Loads a scene's tile map from the scene data stream into a byte grid, and on first load cuts the
 * tile strip into 16-pixel images shared by every map. One instance is shared through getInstance;
 * load must run before getTile, and release drops the grid and, when asked, the image cache, which
 * the next load rebuilds.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class MapLoader
{
    private static MapLoader instance;
    // Tile images, one for each tile number
    public static Image[] cache;
    public int columns;
    public int rows;
    // Size in pixels; tiles are 16 pixels square
    public int width;
    public int height;
    private byte[] tiles;

    public static MapLoader getInstance()
    {
        if(instance == null)
            instance = new MapLoader();
        return instance;
    }

    public void load(int sceneId, String path)
    {
        try
        {
            DataInputStream in = GameData.openScene(path, sceneId);
            columns = in.readShort();
            rows = in.readShort();
            // Pixel size follows from the tile count, so 20 columns give a width of 320.
            width = columns * 16;
            height = rows * 16;
            tiles = new byte[columns * rows];
            in.readFully(tiles);
            in.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        if(cache == null)
        {
            Image strip = Util.loadImage("tiles");
            // The strip stacks tiles vertically, so a strip 160 pixels tall yields 10 tile images.
            cache = new Image[strip.getHeight() / 16];
            for(int i = 0; i < cache.length; i++)
                cache[i] = Image.createImage(strip, 0, i * 16, 16, 16, 0);
        }
    }

    // Outside the map the sides are walls and above and below is open
    public int getTile(int tx, int ty)
    {
        if(tx < 0 || tx >= columns)
            return 1;
        if(ty < 0 || ty >= rows)
            return 0;
        // Masking with 0xff reads the byte unsigned, so tile numbers run from 0 to 255.
        return tiles[ty * columns + tx] & 0xff;
    }

    public void release(boolean all)
    {
        tiles = null;
        if(all)
            cache = null;
    }
}
