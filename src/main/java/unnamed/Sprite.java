package unnamed;

import javax.microedition.lcdui.Graphics;

// Plays one action of an Animation frame by frame
public class Sprite
{
    public static final int MIRROR = 2;
    public Animation animData;
    public int transform;
    // Above 0 the sprite shows one frame in fadeLevel, a fading afterimage
    public int fadeLevel;
    // 1 while the sprite has animation data to play
    public int status;
    private int action;
    private int frame;
    private int tick;
    // 4: the action has played to its end; 8: a new frame has begun
    private int flags;
    // 0 loops the action, 1 plays it once and holds the last frame
    private int mode;
    private int x;
    private int y;

    public Sprite(Animation animation, int x, int y)
    {
        this(animation, x, y, 0);
    }

    public Sprite(Animation animation, int x, int y, int action)
    {
        animData = animation;
        setPosition(x, y);
        setAnimation(action);
    }

    public static int frameRate()
    {
        return 1000 / 80;
    }

    public void setAnimation(int newAction)
    {
        action = newAction;
        status = animData != null && animData.actions != null ? 1 : 0;
        setFrame(0);
        flags &= ~4;
    }

    public void setFrame(int index)
    {
        frame = index;
        tick = 0;
        flags |= 8;
    }

    private short[] frameRow()
    {
        if(status == 0 || animData.actions == null)
            return null;
        short[] frames = animData.actions[action];
        return animData.frameData[frames[2 + Math.min(frame, frames.length - 3)]];
    }

    public void nextFrame()
    {
        flags &= ~12;
        short[] row = frameRow();
        if(row == null)
            return;
        if(++tick < row[Animation.DURATION])
            return;
        tick = 0;
        flags |= 8;
        if(++frame >= animData.actions[action].length - 2)
        {
            flags |= 4;
            frame = mode == 1 ? frame - 1 : 0;
        }
    }

    public boolean checkFlag(int mask)
    {
        return (flags & mask) != 0;
    }

    public void clearFlag(int mask)
    {
        flags &= ~mask;
    }

    public void setMode(int newMode)
    {
        mode = newMode;
    }

    public int getMode()
    {
        return mode;
    }

    public void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    // The action's velocity: 0 for x, 1 for y
    public int velocity(int axis)
    {
        return status == 0 ? 0 : animData.actions[action][axis];
    }

    // Reads the frame's body (type 1) or attack (type 2) box around the position; false when it has none
    public boolean readBox(int type, short[] box, int posX, int posY)
    {
        short[] row = frameRow();
        int at = type == 1 ? Animation.BODY : Animation.ATTACK;
        if(row == null || row[at] == row[at + 2])
        {
            box[0] = box[2] = (short) posX;
            box[1] = box[3] = (short) posY;
            return false;
        }
        boolean mirrored = transform == MIRROR;
        box[0] = (short)(posX + (mirrored ? -row[at + 2] : row[at]));
        box[2] = (short)(posX + (mirrored ? -row[at] : row[at + 2]));
        box[1] = (short)(posY + row[at + 1]);
        box[3] = (short)(posY + row[at + 3]);
        return true;
    }

    // Draws the frame, one layer for each part of the suit that is worn (id above 0)
    public void draw(Graphics g, short[] suit)
    {
        short[] row = frameRow();
        if(row == null || animData.image == null)
            return;
        if(fadeLevel > 0 && Ui.frameTick % fadeLevel != 0)
            return;
        if(suit == null)
            suit = animData.suit;
        int width = row[3];
        int height = row[4];
        int left = transform == MIRROR ? x - row[5] - width : x + row[5];
        int top = y + row[6];
        if(!animData.fixed)
        {
            left += Ui.shakeX - Camera.x;
            top += Ui.shakeY - Camera.y;
        }
        g.setClip(0, 0, 240, 320);
        for(int part = 0; part < suit.length; part++)
            if(suit[part] >> 8 != 0 && row[2] + (part + 1) * height <= animData.image.getHeight())
                g.drawRegion(animData.image, row[1], row[2] + part * height, width, height, transform, left, top, 20);
    }

    public void release()
    {
        animData = null;
        status = 0;
    }
}
