/*
 * Holds the current scene's events, read from /bin/script.bin by loadScene, and runs one of them
 * at a time as current. start checks the event's variable conditions and puts the canvas into
 * state 16. Each tick then runs commands back to back until one moves the canvas to another state,
 * and continues from next once the state is 16 again. When the commands run out, current is
 * cleared and state 4 resumes. Moves and actions set timers that stepMoves and stepActions count
 * down before clearing the scripted flags on every active actor.
 */
package unnamed;

import java.io.DataInputStream;

// One running event of the scene, and the scene's events
public class Script
{
    public static final int DIALOG = 0;
    public static final int CHOICE = 1;
    public static final int PAN = 2;
    public static final int CUTSCENE = 3;
    public static final int SCENE = 4;
    public static final int COUNTDOWN = 5;
    public static final int FLASH = 6;
    public static final int SET_VAR = 7;
    public static final int IF_VAR = 8;
    public static final int IF_CHOICE = 9;
    public static final int COUNTER = 10;
    public static final int ITEM = 11;
    public static final int MOVE = 12;
    public static final int ACTION = 13;
    public static final int LOCK = 14;
    public static short[] vars;
    // 2: a variable of one scene, cleared on each load
    public static byte[] varTypes;
    public static short[] counters;
    // Per event: {blocking, starts the scene}, then pairs of variable and the value it must hold
    public static byte[][][] sceneData;
    // Per event its commands: an opcode byte, then shorts
    public static byte[][][] eventData;
    public static String[] dialogTexts;
    // Per text: triples of position, sign (0 new line, 2 style, 3 plain style) and style
    public static short[][] dialogSigns;
    public static boolean busy;
    public static Script current;
    public static int moveTimer;
    public static int actionTimer;
    /**
     * Set from the event's first flag byte; a blocking event hands back to play during its moves
     * and actions.
     */
    public boolean blocking;
    private int event;
    private int next;

    public Script(int eventId)
    {
        event = eventId;
        blocking = sceneData[eventId][0][0] != 0;
    }

    public static void init()
    {
        vars = new short[64];
        varTypes = new byte[64];
        counters = new short[32];
    }

    public static void loadScene(int sceneId)
    {
        try
        {
            // Layout: the event count; then, for each event, two flag bytes, a length-prefixed
            // condition list, a command count and each command with its length first; then the
            // dialog texts and signs.
            DataInputStream in = GameData.openScene("/bin/script.bin", sceneId);
            int count = in.readShort();
            sceneData = new byte[count][2][];
            eventData = new byte[count][][];
            for(int i = 0; i < count; i++)
            {
                sceneData[i][0] = new byte[] {
                    in.readByte(), in.readByte()
                };
                sceneData[i][1] = new byte[in.readShort()];
                in.readFully(sceneData[i][1]);
                eventData[i] = new byte[in.readShort()][];
                for(int j = 0; j < eventData[i].length; j++)
                {
                    eventData[i][j] = new byte[in.readShort()];
                    in.readFully(eventData[i][j]);
                }
            }
            dialogTexts = GameData.readStrings(in);
            dialogSigns = GameData.readTable(in);
            in.close();
        }
        catch(Exception ex)
        {
            // Errors are printed and not passed on.
            ex.printStackTrace();
        }
    }

    // Starts an event from play where its variables allow
    public static boolean start(int eventId)
    {
        // Refused while another event is busy, outside play, with no events loaded, or while a
        // move or action timer still runs.
        if(eventId < 0 || busy || GameCanvas.state != 4 || sceneData == null || current != null && (moveTimer > 0 || actionTimer > 0))
            return false;
        byte[] conditions = sceneData[eventId][1];
        // Conditions are byte pairs: {3, 1} needs vars[3] == 1, and any mismatch refuses the
        // event.
        for(int i = 0; i < conditions.length; i += 2)
            if(vars[conditions[i]] != conditions[i + 1])
                return false;
        current = new Script(eventId);
        busy = true;
        GameCanvas.setState(16);
        return true;
    }

    public static Actor getActor(short id)
    {
        // A negative id stands for the hero.
        return id < 0 ? GameCanvas.player : GameCanvas.getActor(id);
    }

    // Runs the event's commands until one hands the screen to another state; back to play at its end
    public static void tick()
    {
        busy = true;
        // next is kept on the object, so the loop resumes where it stopped.
        while(current != null && GameCanvas.state == 16)
        {
            if(current.next >= eventData[current.event].length)
                current = null;
            else
                current.run(eventData[current.event][current.next++]);
        }
        // The canvas returns to play only when no command has moved it to another state.
        if(GameCanvas.state == 16)
            GameCanvas.setState(4);
    }

    private static short arg(byte[] command, int n)
    {
        // Reads a big-endian short from the bytes after the opcode; the mask keeps the low byte
        // unsigned. Bytes 0x01, 0xF4 give 500; without the mask, 0xF4 would sign-extend and give
        // -12.
        return (short)(command[1 + n * 2] << 8 | command[2 + n * 2] & 0xff);
    }

    private void run(byte[] command)
    {
        switch(command[0])
        {
        case DIALOG:
            GameCanvas.dialogType = arg(command, 0);
            GameCanvas.dialogActorId = arg(command, 1);
            GameCanvas.dialogSide = arg(command, 2);
            GameCanvas.dialogPortrait = arg(command, 3);
            GameCanvas.dialogIndex = arg(command, 4);
            GameCanvas.setState(15);
            break;

        case CHOICE:
            GameCanvas.choiceId = (byte) arg(command, 0);
            GameCanvas.setState(18);
            break;

        case PAN:
            // Shifted into fixed point with 8 fraction bits: 100 becomes 25600.
            GameCanvas.panTargetX = arg(command, 0) << 8;
            GameCanvas.panTargetY = arg(command, 1) << 8;
            GameCanvas.panSpeed = arg(command, 2) << 8;
            GameCanvas.setState(17);
            break;

        case CUTSCENE:
            GameCanvas.cutsceneId = arg(command, 0);
            GameCanvas.cutsceneLeader = GameCanvas.getActor(arg(command, 1));
            GameCanvas.cutsceneActorId = arg(command, 2);
            GameCanvas.cutsceneFrame = -1;
            // Slow motion is set either way. State 19 follows only when arg 3 is nonzero;
            // otherwise the next command runs at once.
            Ui.slowMotion = arg(command, 4) != 0;
            if(arg(command, 3) != 0)
                GameCanvas.setState(19);
            break;

        case SCENE:
            GameCanvas.changeScene(arg(command, 0), arg(command, 1), arg(command, 2), arg(command, 3), arg(command, 4) != 0);
            break;

        case COUNTDOWN:
            // Arg 0 times 1000; zero or less leaves the countdown off.
            GameCanvas.countdownTime = arg(command, 0) * 1000;
            GameCanvas.countdownActive = arg(command, 0) > 0;
            GameCanvas.countdownPaused = false;
            break;

        case FLASH:
            GameCanvas.flashFrames = arg(command, 0);
            GameCanvas.flashInterval = arg(command, 1);
            GameCanvas.flashColor = Style.colors[arg(command, 2)];
            break;

        case SET_VAR:
            vars[arg(command, 0)] = arg(command, 1);
            break;

        case IF_VAR:
            // next already points past this command, so an offset of 2 skips the two commands
            // after it, and a negative offset jumps back.
            if(vars[arg(command, 0)] != arg(command, 1))
                next += arg(command, 2);
            break;

        case IF_CHOICE:
            // The same jump, tested against a stored choice result.
            if(GameData.choiceResults[arg(command, 0)] != arg(command, 1))
                next += arg(command, 2);
            break;

        case COUNTER:
            counters[arg(command, 0)] = arg(command, 1);
            break;

        case ITEM:
            GameCanvas.player.addItem(Item.find(arg(command, 0), arg(command, 1)));
            break;

        case MOVE:
        {
            Actor actor = getActor(arg(command, 0));
            actor.moveX = arg(command, 1) << 8;
            actor.moveY = arg(command, 2) << 8;
            actor.scriptedMove = true;
            moveTimer = arg(command, 3);
            // A blocking event returns to play so the move can happen; start refuses new events
            // until the timer ends.
            if(blocking)
                GameCanvas.setState(4);
            break;
        }

        case ACTION:
        {
            Actor actor = getActor(arg(command, 0));
            actor.setAction(arg(command, 1));
            actor.scriptedAction = true;
            actionTimer = arg(command, 2);
            if(blocking)
                GameCanvas.setState(4);
            break;
        }

        case LOCK:
            // The camera locks only when the right edge exceeds the left; a rect with no width
            // unlocks it.
            Camera.locked = arg(command, 2) > arg(command, 0);
            for(int i = 0; i < 4; i++)
                Camera.lockRect[i] = arg(command, i);
            break;

        default:
            break;
        }
    }

    public static boolean stepMoves()
    {
        // Pre-decrement: a timer of 3 gives true, true, then false, and a timer of 0 gives false
        // at once. On release, every actor in the active list, linked from activeHead through
        // nextActor, loses its scripted flag.
        if(--moveTimer > 0)
            return true;
        for(int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i])
            GameCanvas.actors[i].scriptedMove = false;
        return false;
    }

    public static boolean stepActions()
    {
        // The same countdown, for actions.
        if(--actionTimer > 0)
            return true;
        for(int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i])
            GameCanvas.actors[i].scriptedAction = false;
        return false;
    }
}
