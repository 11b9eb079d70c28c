/*
 * Shared fonts, colors, anchors and soft key labels; fonts follow MIDP's Font.getFont(face, style,
 * size), so fontLarge and fontTitle are the same bold large font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Style
{
    public static final Font fontNormal = Font.getFont(0, 0, 8);
    public static final Font fontMedium = Font.getFont(0, 0, 0);
    public static final Font fontLarge = Font.getFont(0, 1, 16);
    public static final Font fontTitle = Font.getFont(0, 1, 16);
    public static final int lineHeight = fontNormal.getHeight();
    public static final int[] colors = {16777215, 16711680, 65280, 255, 16776960, 16764672};
    public static final int[] anchors = {20, 17, 24, 33, 36, 40, 3};
    /**
     * Labels for the left and right soft keys, in that order.
     */
    public static final String[] softKeyLabels = {"\u786e\u5b9a", "\u8fd4\u56de"};
}
