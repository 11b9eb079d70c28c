/*
 * Shared static helpers for drawing and maths: loading PNG images from /bin, trigonometry on a
 * 256-step circle, rectangle tests, outlined and wrapped text, and translucent fills kept inside
 * the 240 by 320 screen. The only state is one random generator.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Util
{
    private static final Random randomizer = new Random();

    public static Image loadImage(String name)
    {
        try
        {
            // Any failure to open or decode logs the name and returns null, so callers must handle
            // a missing image.
            InputStream in = GameCanvas.openResource(Util.class, (new StringBuffer()).append("/bin/").append(name).append(".png").toString());
            Image image = Image.createImage(in);
            in.close();
            return image;
        }
        catch(Exception ex)
        {
            System.out.println((new StringBuffer()).append("image not found: ").append(name).toString());
            return null;
        }
    }

    // Angles run from 0 to 255 for a whole turn, 0 pointing right and 64 down
    public static int xComponent(int radius, int angle)
    {
        // Multiplying by pi over 128 maps 256 steps to a full turn, so angle 64 is a quarter turn.
        return (int)(radius * Math.cos(angle * Math.PI / 128.0));
    }

    public static int yComponent(int radius, int angle)
    {
        return (int)(radius * Math.sin(angle * Math.PI / 128.0));
    }

    public static int angle(int dx, int dy)
    {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // Tries all 256 angles and keeps the one whose unit vector has the largest dot product
        // with (dx, dy); (0, 5) picks 64. For (0, 0) every dot is zero, so the first angle, 0, is
        // kept.
        for(int a = 0; a < 256; a++)
        {
            long dot = (long) dx * xComponent(1024, a) + (long) dy * yComponent(1024, a);
            if(dot > bestDot)
            {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int distance(int dx, int dy)
    {
        // Squaring in double avoids int overflow for large offsets.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static int random(int low, int high)
    {
        // Both ends are included: for random(1, 3) the remainder runs from -2 to 2, and its
        // absolute value from 0 to 2, giving 1, 2 or 3.
        return low + Math.abs(randomizer.nextInt() % (high - low + 1));
    }

    // Rectangles are {left, top, right, bottom}
    public static boolean contains(int x, int y, short[] rect)
    {
        // Left and top edges are inside, right and bottom edges outside.
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    public static boolean intersects(short[] a, short[] b)
    {
        // Strict comparisons mean rectangles that only share an edge do not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor, int color, int outline)
    {
        if(outline >= 0)
        {
            // The outline is four copies offset by one pixel, drawn beneath the text; a negative
            // outline skips them.
            g.setColor(outline);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor)
    {
        // Lines are spaced 20 pixels apart on GameCanvas.screen whatever the font height.
        for(int i = 0; i < lines.length; i++)
            drawString(GameCanvas.screen, lines[i], x, y + i * 20, anchor, color, outline);
    }

    public static void drawBoxedString(Graphics g, String text, int x, int y, int width, int height, int color, int outline)
    {
        // Anchor 17 is horizontal centre plus top in MIDP Graphics, so the text is centred across
        // the box and placed vertically by the current font's height.
        drawString(g, text, x + width / 2, y + (height - g.getFont().getHeight()) / 2, 17, color, outline);
    }

    public static void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb)
    {
        // The host's drawRGB does not clip as a phone's does: keep to the screen
        width = Math.min(x + width, 240) - Math.max(x, 0);
        height = Math.min(y + height, 320) - Math.max(y, 0);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        // Only width is checked because it sizes the row array; a zero or negative height just
        // draws no rows.
        if(width <= 0)
            return;
        int[] row = new int[width];
        for(int i = 0; i < width; i++)
            row[i] = argb;
        // One drawRGB call per row with alpha processing on, so the ARGB alpha blends with what is
        // beneath.
        for(int i = 0; i < height; i++)
            g.drawRGB(row, 0, width, x, y + i, width, 1, true);
    }

    public static void drawMessageBox(Graphics g, String text, String left, String right, int color, int outline)
    {
        // Text wraps at 180 pixels inside a 200-pixel box centred on the screen, with 10 pixels of
        // padding above and below.
        String[] lines = wrapText(text, g.getFont(), 180);
        int height = lines.length * Style.lineHeight + 20;
        int top = 160 - height / 2;
        g.setClip(0, 0, 240, 320);
        fillAlphaRect(g, 20, top, 200, height, 0xc0000000);
        g.setColor(color);
        g.drawRect(20, top, 199, height - 1);
        for(int i = 0; i < lines.length; i++)
            drawString(g, lines[i], 120, top + 10 + i * Style.lineHeight, 17, color, outline);
        GameCanvas.drawSoftKeys(g, left, right, color, outline);
    }

    public static String[] wrapText(String text, Font font, int width)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for(int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            // A line breaks before the character that would overflow it; a newline ends the line
            // and is dropped.
            if(ch == '\n' || lineWidth + font.charWidth(ch) > width)
            {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                if(ch == '\n')
                    continue;
            }
            line.append(ch);
            lineWidth += font.charWidth(ch);
        }
        // The last line is always added, so empty text yields one empty string.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
