package unnamed;

public class Input
{
    // Keys down now; GameCanvas.pressKey/releaseKey keep it
    public static int keyState;
    // Keys down when the frame before this one began
    private static int previousState;
    private static int frameState;
    private static int lastTapMask;
    private static int lastTapFrame;
    private static int doubleTapMask;
    private static int frame;
    /**
     * Digits '0' to '9' reuse the direction masks: '2' up, '8' down, '4' left, '6' right, '5'
     * fire.
     */
    private static final int[] digitMasks = {16, 32, 1, 64, 4, 16384, 8, 256, 2, 512};
    private static final int[] phoneKeyMasks = {1, 2, 4, 8, 16384, 4096, 8192};

    // Key codes: -1..-7 from the phone (1..7 from touch) are up, down, left, right, fire, left soft, right soft
    public static int mapKey(int keyCode)
    {
        if(keyCode >= 48 && keyCode <= 57)
            return digitMasks[keyCode - 48];
        // abs lets phone codes -1..-7 and touch codes 1..7 share one table.
        int code = Math.abs(keyCode);
        if(code >= 1 && code <= 7)
            return phoneKeyMasks[code - 1];
        return 0;
    }

    public static void update()
    {
        frame++;
        // A key counts as new when it is down now and was not down at the last frame start
        // (printKeys clears keys released in between).
        int newKeys = keyState & ~frameState;
        if(newKeys != 0)
        {
            // A new press of the same key within 6 frames of the last one is a double tap; presses
            // at frames 10 and 15 qualify.
            doubleTapMask = frame - lastTapFrame <= 6 ? newKeys & lastTapMask : 0;
            lastTapMask = newKeys;
            lastTapFrame = frame;
        } else
        {
            doubleTapMask = 0;
        }
        previousState = frameState;
        frameState = keyState;
    }

    public static boolean isPressed(int mask)
    {
        // True only on the frame a key goes down; held() covers the frames after.
        return (keyState & ~previousState & mask) != 0;
    }

    public static boolean held(int mask)
    {
        return (keyState & previousState & mask) != 0;
    }

    public static boolean doubleTapped(int mask)
    {
        return (doubleTapMask & mask) != 0 && isPressed(mask);
    }

    public static boolean anyKeyPressed()
    {
        return (keyState & ~previousState) != 0;
    }

    public static void clear()
    {
        keyState = 0;
        previousState = 0;
        frameState = 0;
        doubleTapMask = 0;
    }

    // The canvas hands over the keys each time one goes down or up: one let go since the frame began
    // counts as pressed anew when it goes down again before the next frame
    public static void printKeys(int state)
    {
        frameState &= state;
        if(Debug.keyLog)
            System.out.println(Integer.toBinaryString(state));
    }
}
