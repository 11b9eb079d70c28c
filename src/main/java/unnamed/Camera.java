package unnamed;

public class Camera
{
    // Top left of the view in the map, in pixels
    public static int x;
    public static int y;
    // The view as {left, top, right, bottom}
    public static short[] viewRect = new short[4];
    // The point the view centres on, and the actor that sets it when not the hero
    public static int targetX;
    public static int targetY;
    public static Actor target;
    public static boolean locked;
    public static short[] lockRect = new short[4];

    // Centres the view on a point and keeps it there: the point becomes the target
    public static void moveTo(int centerX, int centerY)
    {
        targetX = centerX;
        targetY = centerY + 40;
        setView(centerX - 120, centerY - 160);
    }

    // Moves the view to the target, easing in when smooth
    public static void follow(boolean smooth)
    {
        int toX = targetX - 120;
        int toY = targetY - 200;
        if(smooth)
        {
            toX = x + (toX - x) / 4;
            toY = y + (toY - y) / 4;
        }
        setView(toX, toY);
    }

    private static void setView(int left, int top)
    {
        int right = Scene.map == null ? 240 : Scene.map.width;
        int bottom = Scene.map == null ? 320 : Scene.map.height;
        if(locked)
        {
            left = Math.max(lockRect[0], Math.min(left, lockRect[2] - 240));
            top = Math.max(lockRect[1], Math.min(top, lockRect[3] - 320));
        }
        x = Math.max(0, Math.min(left, right - 240));
        y = Math.max(0, Math.min(top, bottom - 320));
        viewRect[0] = (short) x;
        viewRect[1] = (short) y;
        viewRect[2] = (short)(x + 240);
        viewRect[3] = (short)(y + 320);
    }
}
