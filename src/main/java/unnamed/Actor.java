/*
 * Models one game object: a kind from GameData's tables, an optional data record in the scene's
 * actor data, runtime flags, feet position and velocities in pixels << 8, and a stats array.
 * activate binds a recorded actor, or spawn makes an unrecorded one, and initKind then fills stats
 * and builds the Sprite from the kind's animation. Each frame, update ticks counters and lets a
 * shot fly or a finished spark vanish, while updatePhysics moves a body against map tiles and then
 * against solid actors. Hits, touching and contact sides all compare boxes read from the sprite's
 * current frame into scratch arrays shared by every actor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor
{
    // A flag mask names its family in its top two bits (10 data flags, 01 runtime flags); both live in flags
    public static final int MIRRORED = 1;
    public static final int VISIBLE = 8;
    public static final int REMOVED = 0x80;
    /**
     * Only the low 30 bits reach flags, so HURT stores 0x100000 and STRUCK 0x800000.
     */
    public static final int HURT = 0x40100000;
    public static final int STRUCK = 0x40800000;
    // Kind properties, read as getProperty(KIND | n): 0 animation, 1 HP, 2 attack, 3 defence,
    // 4 experience given, 5 depth, 6 sight, 7 reach, 8 speed, 15 shot kind (cutscene mode for a leader), 16 spark kind
    public static final int KIND = 0x4000;
    // Data fields, read as getProperty(n): 0 kind, 2 flags, 3 action, 4 event, 5 item or money, 6 item group,
    // 7 direction, 8 x, 9 y (pixels), 10-13 activation rectangle
    public static short[] bounds = new short[4];
    public static short[] otherBounds = new short[4];
    public static short[] tmpRect = new short[4];
    /**
     * Scratch boxes shared by all actors: each box read overwrites them, and resolveCollision
     * reads the values that touches has just left here.
     */
    private static short[] ownBox = new short[4];
    private static short[] otherBox = new short[4];
    public static int globalTimer;
    public int flags;
    public int afic;
    /**
     * Stats by index as the code uses them: 0 HP, 1 max HP, 2 MP, 3 max MP, 4 attack, 5 defence,
     * 11 experience for the next level, 19 level, 35 experience (held by the hero, given by an
     * enemy).
     */
    public short[] key = new short[40];
    // Position of the feet and velocities, in pixels << 8
    public int faceX;
    public int faceY;
    public int velocity_x;
    public int velocity_y;
    /**
     * Added to velocity_y each physics step; 512 is two pixels a frame.
     */
    public int gravity = 512;
    public boolean onGround;
    public boolean inAir;
    public boolean blockedUp;
    public boolean onPlatform;
    public Sprite sprite;
    public Sprite drawFront;
    public int current;
    public int state;
    public int type;
    /**
     * -1 when the actor has no data record, as after spawn; listIndex is -1 while it holds no slot
     * in GameCanvas.actors.
     */
    public int actorId = -1;
    public int listIndex = -1;
    public int depth;
    /**
     * -1 while not in a cutscene, else the row of its track in the cutscene's frames.
     */
    public int cutsceneIndex = -1;
    public int cutsceneTimer;
    public int direction;
    public boolean scriptedMove;
    public boolean scriptedAction;
    public int moveX;
    public int moveY;
    public int[] timerCount = new int[2];
    /**
     * Percent of the attack stat dealt by receiveHit; 100 is full strength.
     */
    public int hitPower = 100;
    /**
     * Frames left during which shots and enemy blows skip this actor; receiveHit sets 6 and update
     * counts it down.
     */
    public int blinkTimer;
    public int collideMask;
    public int counter;
    public Actor grabActor;
    public int grabOffset;
    public int slideSpeed;
    public int spriteIndex;
    public boolean killed;
    public boolean landing;
    public boolean silentHit;
    public String name = "";
    /**
     * Texts waiting to show; only the front one is drawn, for messageTimer frames.
     */
    public Vector effectQueue = new Vector();
    private int messageTimer;
    private int textColor;

    public boolean hasFlag(int mask)
    {
        // The family bits are stripped and every remaining bit must be set, so hasFlag(HURT) tests
        // flags & 0x100000.
        int bits = mask & 0x3fffffff;
        return (flags & bits) == bits;
    }

    public void setFlag(int mask)
    {
        flags |= mask & 0x3fffffff;
    }

    public void clearFlag(int mask)
    {
        flags &= ~(mask & 0x3fffffff);
    }

    public boolean isKind(int mask)
    {
        // True when any bit of the mask is in the kind's attributes, not all of them.
        return (GameData.attrs[type] & mask) != 0;
    }

    public int getProperty(int property)
    {
        // A kind row starts with class id and attributes, so property n sits at 2 + n; KIND | 6
        // reads kindData[type][8].
        if((property & KIND) != 0)
            return GameData.kindData[type][2 + (property & 0xfff)];
        // An unrecorded actor has no data fields and gets -1.
        if(actorId < 0)
            return -1;
        return GameData.actorData[GameData.actorOffsets[actorId] + property];
    }

    public static void setProperty(int id, short property, int value)
    {
        // Writes the scene's record itself, narrowed to a short.
        GameData.actorData[GameData.actorOffsets[id] + property] = (short) value;
    }

    // The data fields kept for a persistent actor, and the stats (none)
    public static byte[][] getSaveFields()
    {
        return new byte[][] {
            {2, 3, 7, 8, 9}, null
        };
    }

    /**
     * Binds this object to record id in list slot slot; false only when the record is removed, or
     * carries data flag 2 and force is not set. With id < 0 the kind, flags and position are left
     * for the caller, as spawn sets them, and initKind is skipped.
     */
    public boolean activate(short slot, int id, boolean force)
    {
        if(id >= 0)
        {
            int dataFlags = GameData.actorData[GameData.actorOffsets[id] + 2];
            if((dataFlags & REMOVED) != 0 || (dataFlags & 2) != 0 && !force)
                return false;
            type = getData(id, 0);
            // Only the low byte of the record's flags becomes runtime flags.
            flags = dataFlags & 0xff;
            current = getData(id, 3);
            direction = getData(id, 7);
            // Record positions are whole pixels; the shift turns them into feet positions in
            // pixels << 8.
            faceX = getData(id, 8) << 8;
            faceY = getData(id, 9) << 8;
        }
        actorId = id;
        listIndex = slot;
        velocity_x = 0;
        velocity_y = 0;
        gravity = 512;
        state = 0;
        blinkTimer = 0;
        hitPower = 100;
        killed = false;
        cutsceneIndex = -1;
        scriptedMove = false;
        scriptedAction = false;
        timerCount = new int[2];
        grabActor = null;
        if(id >= 0)
            initKind();
        return true;
    }

    private static int getData(int id, int field)
    {
        return GameData.actorData[GameData.actorOffsets[id] + field];
    }

    // Stats and animation from the kind's table; the hero keeps its own stats
    private void initKind()
    {
        // The hero's stats persist across scenes, so only other actors take the kind's.
        if(this != GameCanvas.player)
        {
            key = new short[40];
            // HP starts full: current and maximum both take the kind's HP.
            key[0] = key[1] = (short) getProperty(KIND | 1);
            key[4] = (short) getProperty(KIND | 2);
            key[5] = (short) getProperty(KIND | 3);
            key[35] = (short) getProperty(KIND | 4);
        }
        depth = getProperty(KIND | 5);
        int animation = getProperty(KIND);
        // With no valid or loaded animation the sprite stays null, which every drawing and box
        // method allows for.
        sprite = animation >= 0 && GameData.animations[animation] != null ? new Sprite(GameData.animations[animation], faceX >> 8, faceY >> 8, current) : null;
        flipH();
    }

    public boolean deactivate()
    {
        return true;
    }

    public void onDeactivated()
    {
        sprite = null;
        listIndex = -1;
    }

    public void entering()
    {
        // Re-derives MIRRORED from direction and replays the current action on the new sprite.
        setDirection(direction);
        if(sprite != null)
            setAction(current);
    }

    // Takes the actor out of play; recorded, it stays gone from the scene's data too
    public void remove(boolean recorded)
    {
        // With REMOVED set, update returns false from then on.
        flags |= REMOVED;
        if(recorded && actorId >= 0)
            setProperty(actorId, (short) 2, getProperty(2) | REMOVED);
        // Detaches only when this object still holds its slot and GameCanvas gives back an actor
        // for it.
        if(listIndex >= 0 && GameCanvas.actors[listIndex] == this && GameCanvas.deactivateActor(listIndex) != null)
            onDeactivated();
    }

    /**
     * x and y come already in pixels << 8, unlike setPosition. GameCanvas.pendingClassId is set
     * from the kind before activateActor(-1, true); a null from it returns null. Flags start as
     * VISIBLE, 4 and, when asked, MIRRORED.
     */
    public static Actor spawn(int kind, int x, int y, boolean mirrored)
    {
        GameCanvas.pendingClassId = GameData.classIds[kind];
        Actor actor = GameCanvas.activateActor(-1, true);
        if(actor == null)
            return null;
        actor.type = kind;
        actor.faceX = x;
        actor.faceY = y;
        actor.current = 0;
        actor.flags = VISIBLE | 4 | (mirrored ? MIRRORED : 0);
        actor.initKind();
        return actor;
    }

    public void animate()
    {
        if(sprite != null)
            sprite.nextFrame();
    }

    // The plain actor: shots fly and hit, sparks play once, the rest stand
    public boolean update()
    {
        // False tells subclasses to skip their own update.
        if(hasFlag(0x80000000 | REMOVED))
            return false;
        counter++;
        // The hero only counts frames here; its blink timer is not touched.
        if(this == GameCanvas.player)
            return true;
        if(blinkTimer > 0)
            blinkTimer--;
        if(GameData.classIds[type] == 1)
            fly();
        else
        if(GameData.classIds[type] == 2 && (sprite == null || sprite.checkFlag(4)))
            remove(false);
        return true;
    }

    private void fly()
    {
        // Shots move straight, with no gravity or wall sliding.
        faceX += velocity_x;
        faceY += velocity_y;
        int tile = Scene.map.getTile((faceX >> 8) / 16, (faceY >> 8) / 16);
        readViewBound(1, tmpRect);
        // A shot ends after 40 frames of counter, on a solid tile (1 to 16, tiles 16 pixels
        // square), or once its body box leaves the view.
        if(counter > 40 || tile > 0 && tile < 17 || !Util.intersects(Camera.viewRect, tmpRect))
        {
            remove(false);
            return;
        }
        // Hits are looked for only while timerCount[Stage.ownerSlot] is 1.
        if(timerCount[Stage.ownerSlot] != 1)
            return;
        for(int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i])
        {
            Actor target = GameCanvas.actors[i];
            // A target must be hittable (attribute 1), alive and not blinking, and only the first
            // one found is struck, after which the shot is removed.
            if(target != this && target != GameCanvas.player && (GameData.attrs[target.type] & 1) != 0 && target.key[0] > 0 && target.blinkTimer <= 0 && overlaps(target))
            {
                target.setFlag(STRUCK);
                target.receiveHit(this);
                remove(false);
                return;
            }
        }
    }

    // An enemy's blow: the actor is hurt unless it is still blinking from the last one
    public boolean action(int damage)
    {
        // False when blinking or already dead; HP is clamped at zero.
        if(blinkTimer > 0 || key[0] <= 0)
            return false;
        key[0] = (short) Math.max(0, key[0] - damage);
        setFlag(HURT);
        return true;
    }

    public boolean setState(int newState)
    {
        state = newState;
        // counter then counts frames spent in the new state.
        counter = 0;
        return true;
    }

    // Plays an action; its velocity applies, in the air only where it has one
    public void setAction(int action)
    {
        current = action;
        if(sprite == null)
            return;
        sprite.setAnimation(action);
        int vx = sprite.velocity(0);
        int vy = sprite.velocity(1);
        // Horizontal speed is taken when the action has one or the actor stands, so a still action
        // stops a walker but keeps its momentum in the air; it is signed by facing, so 256 while
        // mirrored gives -256.
        if(vx != 0 || onGround)
            velocity_x = vx * getFacing();
        if(vy != 0)
            velocity_y = vy;
    }

    public void flipH()
    {
        if(sprite != null)
            sprite.transform = hasFlag(0x80000000 | MIRRORED) ? Sprite.MIRROR : 0;
    }

    public void turnAround()
    {
        // Mirrored becomes direction 0, otherwise 1.
        setDirection(hasFlag(0x80000000 | MIRRORED) ? 0 : 1);
    }

    public int getFacing()
    {
        return hasFlag(0x80000000 | MIRRORED) ? -1 : 1;
    }

    // Direction 0 faces right, 1 left
    public void setDirection(int newDirection)
    {
        direction = newDirection;
        if(newDirection == 1)
            flags |= MIRRORED;
        else
            flags &= ~MIRRORED;
        flipH();
    }

    public void setPosition(int x, int y)
    {
        // Takes pixels, unlike faceX.
        faceX = x << 8;
        faceY = y << 8;
    }

    public void centerCamera()
    {
        // Only sets the target; the view moves when Camera follows it.
        Camera.targetX = faceX >> 8;
        Camera.targetY = faceY >> 8;
    }

    // Body (1) or attack (2) box of the current frame, {left, top, right, bottom} in pixels
    public short[] readViewBound(int boxType, short[] box)
    {
        // Without a sprite the box shrinks to the feet point, with no width.
        if(sprite == null)
        {
            box[0] = box[2] = (short)(faceX >> 8);
            box[1] = box[3] = (short)(faceY >> 8);
        } else
        {
            sprite.readBox(boxType, box, faceX >> 8, faceY >> 8);
        }
        return box;
    }

    // Whether this actor's attack box meets the other's body
    public boolean overlaps(Actor other)
    {
        readViewBound(2, ownBox);
        other.readViewBound(1, otherBox);
        // A zero-width attack box, as a sprite-less actor has, never hits.
        return ownBox[0] != ownBox[2] && Util.intersects(ownBox, otherBox);
    }

    public boolean touches(Actor other)
    {
        readViewBound(1, ownBox);
        other.readViewBound(1, otherBox);
        return Util.intersects(ownBox, otherBox);
    }

    // Where the other body touches this one: 1 above, 2 below, 4 left, 8 right
    public int getContactSide(Actor other, int mask)
    {
        readViewBound(1, ownBox);
        other.readViewBound(1, otherBox);
        // Strict tests, so boxes that only share an edge still count as touching.
        if(ownBox[0] > otherBox[2] || otherBox[0] > ownBox[2] || ownBox[1] > otherBox[3] || otherBox[1] > ownBox[3])
            return 0;
        // Overlap depth from each side; the smallest wins, ties going to the lower side. Own
        // {0,0,20,30} and other {15,10,40,50} give 50, 20, 40, 5, so side 3: right (8), then
        // filtered by mask.
        int[] depths = {otherBox[3] - ownBox[1], ownBox[3] - otherBox[1], otherBox[2] - ownBox[0], ownBox[2] - otherBox[0]};
        int side = 0;
        for(int i = 1; i < 4; i++)
            if(depths[i] < depths[side])
                side = i;
        return (1 << side) & mask;
    }

    public boolean canPlayFx()
    {
        // Also fills tmpRect with the attack box as it checks it.
        return sprite != null && sprite.checkFlag(8) && sprite.readBox(2, tmpRect, 0, 0);
    }

    public int getBulletCount()
    {
        // One shot plus one per two levels, at most five: level 3 gives 2, level 8 gives 5.
        return Math.min(5, 1 + key[19] / 2);
    }

    private static boolean solid(int tile)
    {
        // Tiles 1 to 16 block from every side; 17 is a platform, handled apart.
        return tile > 0 && tile < 17;
    }

    private boolean wallAt(int x, short[] box)
    {
        // Samples the column every 8 pixels down the box, then its last pixel row, so a box
        // shorter than 8 is still covered.
        for(int y = box[1]; y < box[3]; y += 8)
            if(solid(Scene.map.getTile(x >> 4, y >> 4)))
                return true;
        return solid(Scene.map.getTile(x >> 4, box[3] - 1 >> 4));
    }

    // Moves by the velocities against the map's tiles: walls, ceilings, ground and platforms (tile 17)
    public void updatePhysics()
    {
        // Gravity comes first, with fall speed capped at 2560 (10 pixels a frame).
        velocity_y = Math.min(velocity_y + gravity, 2560);
        faceX += velocity_x;
        readViewBound(1, ownBox);
        // Puts the right edge back on the last pixel before the wall: an edge pixel at 37 moves
        // back 6 to 31. Going left, an edge at 37 moves on 11 to 48.
        if(velocity_x > 0 && wallAt(ownBox[2] - 1, ownBox))
            faceX -= ((ownBox[2] - 1 & 15) + 1) << 8;
        else
        if(velocity_x < 0 && wallAt(ownBox[0], ownBox))
            faceX += (16 - (ownBox[0] & 15)) << 8;
        // A platform holds only when the feet were above its top before this move, so the actor
        // can jump up through it.
        int oldFoot = faceY >> 8;
        faceY += velocity_y;
        readViewBound(1, ownBox);
        boolean wasOnGround = onGround;
        blockedUp = false;
        onGround = false;
        onPlatform = false;
        int foot = faceY >> 8;
        // The tile row just under the feet, sampled from two pixels inside the left edge in steps
        // of width - 5: a body from 10 to 30 samples 12 and 27. Sampling stops while rising.
        int row = foot + 1 >> 4;
        for(int x = ownBox[0] + 2; x < ownBox[2] && velocity_y >= 0; x += Math.max(1, ownBox[2] - ownBox[0] - 5))
        {
            int tile = Scene.map.getTile(x >> 4, row);
            if(solid(tile) || tile == 17 && oldFoot < row << 4)
            {
                // Feet rest on the last pixel row above the tile: row 5 puts them at 79.
                faceY = (row << 4) - 1 << 8;
                velocity_y = 0;
                onGround = true;
                // landing latches on the step that first touches ground; nothing here clears it.
                landing |= !wasOnGround;
                onPlatform = tile == 17;
                gravity = 512;
            }
        }
        // Rising into a solid tile at either top corner pushes the top down to the next tile edge:
        // a top at 37 moves 11 to 48.
        if(velocity_y < 0 && (solid(Scene.map.getTile(ownBox[0] + 2 >> 4, ownBox[1] >> 4)) || solid(Scene.map.getTile(ownBox[2] - 3 >> 4, ownBox[1] >> 4))))
        {
            faceY += ((ownBox[1] | 15) + 1 - ownBox[1]) << 8;
            velocity_y = 0;
            blockedUp = true;
        }
        // More than 64 pixels below the map counts as a fall to death.
        if(foot > Scene.map.height + 64)
        {
            killed = true;
            key[0] = 0;
        }
        checkPlatforms();
    }

    public void checkPlatforms()
    {
        resolveCollision();
    }

    // Keeps the body out of solid actors: stands on them from above, else is pushed aside or pushes what it grabs
    public void resolveCollision()
    {
        for(int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i])
        {
            Actor other = GameCanvas.actors[i];
            // touches leaves the two body boxes in ownBox and otherBox, which the rest of the loop
            // reads.
            if(other == this || !other.isKind(32) || !touches(other))
                continue;
            int fromTop = ownBox[3] - otherBox[1];
            // Not rising and at most 12 pixels into the top of a solid actor, the body stands on
            // it: a bottom at 105 over a top at 100 lifts 6 pixels.
            if(velocity_y >= 0 && fromTop <= 12)
            {
                faceY -= fromTop + 1 << 8;
                velocity_y = 0;
                onGround = true;
                gravity = 512;
                continue;
            }
            // Edge sums compare centres without division. Own 10..30 against other 25..45 gives
            // -5, moving this actor left 5 pixels; the grabbed actor moves the other way.
            int push = ownBox[0] + ownBox[2] < otherBox[0] + otherBox[2] ? otherBox[0] - ownBox[2] : otherBox[2] - ownBox[0];
            if(other == grabActor)
            {
                other.faceX -= push << 8;
                other.readViewBound(1, otherBox);
                // The grabbed actor keeps its move unless its leading edge meets a wall; then the
                // move is undone and this actor is pushed instead.
                if(!other.wallAt(push > 0 ? otherBox[0] : otherBox[2] - 1, otherBox))
                    continue;
                other.faceX += push << 8;
            }
            faceX += push << 8;
        }
    }

    public void clampTo(short[] rect)
    {
        // The rectangle is in pixels and limits the feet.
        faceX = Math.max(rect[0] << 8, Math.min(faceX, rect[2] << 8));
        faceY = Math.max(rect[1] << 8, Math.min(faceY, rect[3] << 8));
    }

    // Damage is the attacker's attack less this defence, in the attacker's power; one in ten is critical, twice as much
    public boolean receiveHit(Actor attacker)
    {
        // The difference is at least 1 before the percentage applies; attack 20, defence 8, power
        // 150 gives 12 * 150 / 100 = 18, or 36 when critical. Integer division can bring a low
        // power down to 0.
        int damage = Math.max(1, attacker.key[4] - key[5]) * attacker.hitPower / 100;
        boolean critical = Util.random(0, 9) == 0;
        if(critical)
            damage *= 2;
        key[0] = (short) Math.max(0, key[0] - damage);
        blinkTimer = 6;
        return critical;
    }

    public void pushBack(Actor target, int power)
    {
        // power << 11 is power times 8 pixels, in the attacker's facing: power 2 moves the target
        // 16 pixels.
        target.faceX += getFacing() * (power << 11);
    }

    public void onAttackHit()
    {
        Ui.shakeX = 2;
    }

    public boolean levelUpReady()
    {
        // Needs a threshold above zero, enough experience, and a level below the table's length,
        // as levels count from 1.
        return key[11] > 0 && key[35] >= key[11] && key[19] < GameData.levels.length;
    }

    // Moves to a level: the table's stats for it replace those of the old level, HP and MP refill
    public void setLv(int level)
    {
        // Level 0 counts as a row of zeros, so the first call adds the target level's stats in
        // full.
        short[] from = key[19] > 0 ? GameData.levels[key[19] - 1] : new short[5];
        short[] to = GameData.levels[level - 1];
        // Experience is spent only when rising from a real level, using the old threshold before
        // it is replaced.
        if(key[19] > 0 && level > key[19])
            key[35] -= key[11];
        key[19] = (short) level;
        key[11] = to[0];
        // Only the difference between the two rows is added, so amounts added to these stats from
        // elsewhere remain.
        key[1] += to[1] - from[1];
        key[3] += to[2] - from[2];
        key[4] += to[3] - from[3];
        key[5] += to[4] - from[4];
        key[0] = key[1];
        key[2] = key[3];
        refreshStats();
        if(level > 1)
            showMessage(0, "\u7b49\u7ea7\u63d0\u5347", (byte) 4);
    }

    public void refreshStats()
    {
        // HP and MP are kept between zero and their maxima; name shows the level.
        key[0] = (short) Math.max(0, Math.min(key[0], key[1]));
        key[2] = (short) Math.max(0, Math.min(key[2], key[3]));
        name = String.valueOf(key[19]);
    }

    // Queues a line of text shown over the actor for a second or two
    public void showMessage(int kind, String text, byte color)
    {
        // The timer restarts only when nothing is showing, so queueing does not cut short the
        // current text.
        if(effectQueue.isEmpty())
            messageTimer = 20;
        effectQueue.addElement(text);
        // An index past the palette keeps the previous colour.
        if(color < Style.colors.length)
            textColor = Style.colors[color];
    }

    public void render(Graphics g)
    {
        if(sprite == null)
            return;
        renderBehind(g);
        sprite.setPosition(faceX >> 8, faceY >> 8);
        sprite.draw(g, null);
        renderFront(g);
    }

    public void renderShadow(Graphics g, int x, int y)
    {
        // Resets the clip to the 240 by 320 screen before drawing a dark ellipse 20 by 6 centred
        // on x, y.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillArc(x - 10, y - 3, 20, 6, 0, 360);
    }

    // A red glow behind a body that is blinking from a blow
    public void renderBehind(Graphics g)
    {
        if(blinkTimer <= 0)
            return;
        readViewBound(1, ownBox);
        // Drawn only when the body box has width.
        if(ownBox[2] > ownBox[0])
            Util.fillAlphaRect(g, ownBox[0] - Camera.x, ownBox[1] - Camera.y, ownBox[2] - ownBox[0], ownBox[3] - ownBox[1], 0x60ff0000);
    }

    public void renderFront(Graphics g)
    {
        if(effectQueue.isEmpty())
            return;
        readViewBound(1, ownBox);
        g.setClip(0, 0, 240, 320);
        // The text rises one pixel a frame from four pixels above the body; after 20 frames the
        // next one takes its place.
        Util.drawString(g, (String) effectQueue.elementAt(0), (faceX >> 8) - Camera.x, ownBox[1] - Camera.y - 4 - (20 - messageTimer), 33, textColor, 0);
        if(--messageTimer <= 0)
        {
            effectQueue.removeElementAt(0);
            messageTimer = 20;
        }
    }

    // One frame of the actor's cutscene track: 3 bytes a frame, x and y steps in pixels and an action (-1 keeps it)
    public void stepCutscene()
    {
        byte[] track = GameData.cutsceneFrames[GameCanvas.cutsceneId][cutsceneIndex];
        int at = GameCanvas.cutsceneFrame * 3;
        // Past the end of its track the actor holds still.
        if(at + 2 >= track.length)
            return;
        faceX += track[at] << 8;
        faceY += track[at + 1] << 8;
        // Facing follows the sign of the x step; a zero step keeps it.
        if(track[at] != 0)
            setDirection(track[at] < 0 ? 1 : 0);
        // -1 or the action already playing leaves the animation running.
        if(track[at + 2] >= 0 && track[at + 2] != current)
            setAction(track[at + 2]);
        cutsceneTimer++;
    }

    public void leaveCutscene()
    {
        cutsceneIndex = -1;
        cutsceneTimer = 0;
    }

    public void scriptMove()
    {
        // moveX and moveY are in pixels << 8 a call and pass through walls.
        faceX += moveX;
        faceY += moveY;
        if(moveX != 0)
            setDirection(moveX < 0 ? 1 : 0);
    }

    public void scriptAction()
    {
        updatePhysics();
    }
}
