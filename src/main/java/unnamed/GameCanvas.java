/*
 * Runs the whole game on one full-screen canvas as a state machine. The static state field picks
 * which tick and draw pair paint executes each frame, and setState runs the old state's exit hook
 * and then the new state's enter hook. A game thread in run repaints every 80 ms, while key and
 * pointer callbacks set or clear bits in Input.keyState for the ticks to read. Entering the
 * loading state starts a second thread that steps performLoadStep up to 100, after which
 * loadingTick calls finishLoading to build the level. Level actors share a pool of 100 slots, kept
 * in active and free lists by index arrays and switched on or off as they enter or leave the
 * camera view. Before any of this, the constructor that takes a MIDlet decrypts a bundled resource
 * with RC4 keyed by SHA-1 and shows a splash, and resource access and timing stay disabled until
 * the startup stage advances.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas
    implements Runnable
{
    /**
     * The hero actor. createActors builds it once, reuses the same object for every level and
     * places it in pool slot 0.
     */
    public static PlayerHero player;
    /**
     * Current state id, dispatched by paint: 0 startup logos, 2 main menu, 3 loading, 4 play, 7
     * pause menu, 8 quit prompt, 9 help, 10 about, 11 to 13 splash pictures, 15 dialog, 16 script,
     * 17 camera pan, 18 choice, 19 cutscene, 20 game menu, 21 sound setting, 22 sound prompt, 23
     * the screen drawn by drawDeath. Change it only through setState so that the exit and enter
     * hooks run.
     */
    public static int state;
    /**
     * State that was current before the last setState call. Help, about, quit and sound screens
     * return to it, and setState(prevState) reruns that state's enter hook.
     */
    public static int prevState;
    /**
     * Graphics of the most recent paint call. enterChoice reads its font, so a paint must have
     * happened before a choice opens.
     */
    public static Graphics screen;
    public static DirectGraphics directGraphics;
    public static boolean standby;
    public static boolean ready;
    /**
     * Per-state frame counter, reset to 0 by every setState. The intro counts frames with it and
     * the about screen uses it as its scroll position.
     */
    public static int stateTimer;
    public static GameService service;
    public static GameData gameData;
    public static Scene scene;
    /**
     * When true, New Game and Continue only print a console message if isEmulator() reports true.
     * loadSwitch clears it when the switch file's first byte is 57.
     */
    public static boolean isEmulatorCheck;
    public static String[] helpTexts;
    public static String[] aboutTexts;
    public static String helpPath;
    /**
     * Asks the loader to release the level at progress 100; the flag is cleared again after that
     * release.
     */
    public static boolean releaseAfterLoad;
    public static GameCanvas instance;
    /**
     * Remaining countdown in milliseconds, as formatted by formatPlayTime. drawGame subtracts 70
     * per drawn frame while the countdown is active and not paused.
     */
    public static int countdownTime;
    public static boolean countdownActive;
    public static boolean countdownPaused;
    private static Image menuBackground;
    private static Image logo1;
    private static Image logo2;
    private static Image logo3;
    public static Sprite menuAnimation;
    public static Image menuSword;
    public static Image menuTitle;
    public static Image menuItems;
    public static Image menuItemsSelected;
    public static Image menuSand;
    /**
     * Main menu intro step: 0 the sword slides in, 1 the title halves close, 2 the background
     * fades in and the items appear.
     */
    public static int menuPhase;
    /**
     * Reused by phase: the sword's x position in phase 0, and the alpha of the black cover in
     * phase 2.
     */
    public static int menuValue;
    /**
     * Half-gap between the two title halves in phase 1, closing by 8 pixels per frame.
     */
    public static int menuOffset;
    public static int menuFrame;
    public static int[][] titleRegions;
    /**
     * Set once the fade drops below alpha 128. mainMenuTick ignores input until then.
     */
    public static boolean menuReady;
    /**
     * Per-item sway direction, +1 or -1, flipped by drawMainMenu at the sway limits.
     */
    public static int[] itemDirections;
    /**
     * Item x positions at double resolution; halving them when drawn gives half-pixel motion. Item
     * 0 starts at 230 and is drawn at x 115; it turns back once the halved value passes 130 or
     * drops below 110.
     */
    public static int[] itemOffsets;
    public static int scrollStep;
    public static int scrollLimit;
    /**
     * Six entries. handleMenuInput maps indices 0 to 5 onto them in this order.
     */
    public static String[] mainMenuItems;
    public static final String[] pauseMenuItems;
    /**
     * Selected row in whichever list menu is open (main, pause or sound setting). Each enter hook
     * sets its own start value.
     */
    public static int menuIndex;
    /**
     * Modal message drawn over the main menu when Continue finds no save; the next key press
     * closes it.
     */
    public static boolean noSaveShown;
    public static String noSaveText;
    /**
     * Modal prompt over the main menu when New Game would replace a save. Confirm resets progress
     * and starts scene 0; back only closes the prompt.
     */
    public static boolean overwriteShown;
    public static String overwriteText;
    /**
     * Load step counter, written by the loader thread and read by the paint thread, hence
     * volatile. The loader loop stops at 100.
     */
    private static volatile int loadProgress;
    /**
     * Percentage drawn on the loading screen. It climbs by one per frame regardless of real
     * progress, so loading shows for at least 100 frames.
     */
    private static int loadDisplay;
    /**
     * Pan speed in 8.8 fixed point: 1280 is 5 pixels per frame. enterCameraState restores it when
     * it is zero or negative.
     */
    public static int panSpeed;
    /**
     * Per-frame pan step in 8.8 fixed point, split from panSpeed along the angle to the target.
     */
    public static int panDx;
    public static int panDy;
    /**
     * Pan destination for the screen centre in 8.8 fixed point; it must be set before entering
     * state 17.
     */
    public static int panTargetX;
    public static int panTargetY;
    public static int panX;
    public static int panY;
    /**
     * Frames left in the current pan. At 0 the next tick hands control to the script state.
     */
    public static int panSteps;
    /**
     * How finishLoading sets up the level: 0 new game, 1 restore from save, 2 arrival through
     * changeScene.
     */
    public static byte loadMode;
    /**
     * Level actor id that initLevel activates first, before anything is on screen.
     */
    private static int startActorId;
    public static int loadImageX;
    public static int loadImageY;
    public static int loadImageWidth;
    public static int loadImageHeight;
    public static Image loadImage1;
    public static Image loadImage2;
    public static int spareCounter;
    public static String[] textLines;
    /**
     * Number of help pages, recomputed on every draw as the line count divided by 10, rounded up.
     */
    private static int pageCount;
    /**
     * Help page index. drawLogoSequence also uses it as its frame row during the splash pictures,
     * and unloadSplashImages resets it to 0.
     */
    public static int page;
    public static Image soundImage;
    private static final int[] textColors;
    private static final Font[] textFonts;
    private static final int[] fontStyles;
    private static final int[] fontSizes;
    private static final int[] fontFaces;
    /**
     * Dialog layout: types 0, 2 and 3 use the bottom box and type 1 the centred box. Type 2 also
     * advances by itself after a delay.
     */
    public static short dialogType;
    public static short dialogActorId;
    /**
     * 0 puts the portrait on the left; 1 puts it on the right, mirrored.
     */
    public static short dialogSide;
    public static short dialogPortrait;
    public static short dialogIndex;
    public static Actor dialogActor;
    private static String dialogText;
    private static int dialogSignCount;
    /**
     * Formatting marks as flat triples: character position, kind (0 line break, 1 none, 2 style, 3
     * default style) and argument.
     */
    private static short[] dialogSigns;
    private static int textColor;
    private static int currentColor;
    /**
     * textStart and textEnd bound the slice of the current text shown on this page. The draw
     * routines shorten textEnd when the box fills.
     */
    private static int textStart;
    private static int textEnd;
    private static int previousStart;
    private static int[][] dialogRects;
    private static int[] dialogBox;
    private static int[] choiceBox;
    /**
     * Frames since the current page of an auto-advancing dialog (type 2) appeared.
     */
    private static int autoTimer;
    public static int dialogResult;
    private static int[] dialogExtra;
    private static int choiceIndex;
    private static String[] choiceOptions;
    private static short[][] choiceData;
    private static String choiceText;
    /**
     * Index into GameData's choice tables, set before entering state 18. The picked option is
     * written to GameData.choiceResults under the same index.
     */
    public static byte choiceId;
    private static short[] choiceSigns;
    /**
     * Rows visible at once (2 or 3), total number of options, and index of the first visible row.
     */
    private static byte visibleChoices;
    private static byte choiceCount;
    private static byte choiceScroll;
    public static Sprite portrait;
    public static boolean inputLocked;
    public static int lastKeyCode;
    private static long frameStart;
    /**
     * Main loop condition. Clearing it ends the loop in run, which then calls exitApp.
     */
    public static boolean running;
    private static int[] sceneAnimations;
    private static int[] previousAnimations;
    public static int previousSceneId;
    public static int sceneId;
    /**
     * Slot links of the actor pool. nextActor and prevActor chain active slots from activeHead and
     * free slots from freeHead, with -1 ending each list.
     */
    public static int[] nextActor;
    public static int[] prevActor;
    public static int activeHead;
    public static int freeHead;
    /**
     * Singly linked draw order, rebuilt each frame by drawActors and sorted by depth.
     */
    public static int[] drawNext;
    /**
     * Next slot to visit during list walks. It is read before the current actor runs, so that
     * actor can leave the list while the walk continues.
     */
    public static int actorCursor;
    /**
     * Maps each level actor id to its pool slot, or to -1 while the actor is not active.
     */
    public static short[] actorSlots;
    /**
     * Per level actor, the map cells its rectangle covers as a bit mask, computed once in
     * initLevel by getCellMask.
     */
    public static long[] actorCells;
    public static Actor[] actors;
    /**
     * Class id used by the next activation with a negative actor id. createActorShell resets it to
     * -1 after one use.
     */
    public static int pendingClassId;
    public static int lastKey;
    /**
     * Frames of screen flash left. drawWorld fills the screen with flashColor when the count after
     * decrement is a multiple of flashInterval.
     */
    public static int flashFrames;
    public static int flashInterval;
    public static int flashColor;
    public static Image overlayImage;
    /**
     * Animation state of the scene name banner drawn by drawSceneTitle.
     */
    public static boolean titleShowing;
    public static int titleOffset;
    public static int titlePhase;
    public static int titleHold;
    public static String[] sceneTitles;
    public static boolean sceneReset;
    /**
     * Running cutscene index, or -1. cutsceneFrame stays -1 until startCutscene runs on the next
     * update.
     */
    public static int cutsceneId;
    public static int cutsceneFrame;
    public static int cutsceneTick;
    public static int cutsceneActorId;
    public static Actor cutsceneLeader;
    /**
     * Arrival point and facing kept by changeScene for loadMode 2. spawnInCutscene sends the new
     * level straight into the script state.
     */
    private static int spawnX;
    private static int spawnY;
    private static int spawnDirection;
    private static boolean spawnInCutscene;
    /**
     * Persistent actor values kept across scene changes. Keys are makeSaveKey results as decimal
     * strings; each value is a short array per actor.
     */
    public static Hashtable savedActors;
    public static Image[] hudImages;
    public static Image[] borderImages;
    public static Image[] numberImages;
    public static Image gameMenuImage;
    public static int spareValue;
    public static final int[] softKeyArea;
    /**
     * Set when the canvas is hidden outside the intro. paint then shows only a prompt, and the
     * next key press clears the flag.
     */
    public static boolean interrupted;
    public static int pointerX;
    public static int pointerY;
    /**
     * Touch rectangles as left, top, right, bottom, plus a fifth value; for the sound-setting rows
     * it is the menu index that row selects.
     */
    private static final short[][] touchAreas;
    public static String moreGamesUrl;
    public static boolean linkPending;
    private static Image spBackground;
    private static Image spExtra;
    private static Image[] spLogos;
    private static Image spGameLogo;
    private static Image spSoundAsk;
    private static Image spStar;
    private static Image spLogo51;
    private static Image spLogo52;
    private int starX;
    private int starY;
    private int starGap;
    private static int logoOffsetY;
    private static int logoBaseY;
    public long lastFrame;
    private static int logoFrameTime;
    /**
     * x positions of the three logo columns, overwritten by loadSplashImages for a 320 pixel tall
     * screen.
     */
    public static int[] logoColumns;
    public static int[] logoRise;
    public static int[] logoDrop;
    public static int[] logoSteps;
    public int frameWidth;
    /**
     * Frame rows of the logo sequence: three pairs of image index and y offset, then a duration.
     * -1 hides a column, 3 and 4 move the image to the left or right column, and 5 picks one of
     * the extra logo images by its offset. drawLogoSequence reads only the three pairs and shows
     * one row per painted frame.
     */
    public static int[][] logoFrames;
    public static int splashTimer;
    /**
     * Twenty numbers from the decrypted resource, kept as strings. The splash paint passes each
     * one through decodeString once.
     */
    private static String[] checkStrings;
    /**
     * Raw bytes of the bundled resource. loadSplashData replaces them with the decrypted payload
     * and then drops them.
     */
    private static byte[] data;
    private int decodedCount = 0;
    /**
     * Splash timing: 64 ms steps over 2048 ms give 32 iterations of the splash loop in run.
     */
    private int splashFrameDelay;
    private long splashDuration;
    private static long splashElapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Required first byte of the encrypted resource.
     */
    private byte dataVersion = 2;
    /**
     * RC4 permutation and its two indices, kept between rc4Crypt calls so the keystream continues
     * from where it stopped.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, processed bit count, partial block buffer and message schedule. The
     * buffers exist only between sha1Reset and sha1Finish.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaBits;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * Startup stage: 0 while the splash runs, 1 after advanceStartup, 2 after the first hideNotify
     * that follows. now, openResource and currentDisplayable return 0 or null before stage 1.
     */
    private static int startupStage;
    /**
     * Reference numbers that the checkKeyN methods compare against hashString of the matching
     * check string minus splashElapsed.
     */
    private static int checkValue0 = 306144216;
    private static long checkValue1 = -1634563036;
    private static int checkValue2 = 1440382904;
    private static long checkValue3 = -126577053;
    private static int checkValue4 = -1042405006;
    private static long checkValue5 = -1668622983;
    private static int checkValue6 = 388899435;
    private static long checkValue7 = 1402502940;
    private static int checkValue8 = -295163979;
    private static long checkValue9 = -1123668549;
    private static int checkValue10 = -1634563036;
    private static long checkValue11 = -1240717807;
    private static int checkValue12 = 1788025160;
    private static long checkValue13 = 512268870;
    private static int checkValue14 = -1867857405;
    private static long checkValue15 = -624049017;
    private static int checkValue16 = -1981835105;
    private static long checkValue17 = 3172703;
    private static int checkValue18 = 19526;
    private static long checkValue19 = -1757983097;

    static
    {
        // Sized to hold the whole bundled resource, which is read at the end of this block.
        checkStrings = new String[20];
        data = new byte[4194];
        startupStage = 0;
        ready = false;
        service = GameServiceFactory.create();
        gameData = GameData.getInstance();
        isEmulatorCheck = true;
        helpPath = "/bin/help_about.bin";
        releaseAfterLoad = false;
        countdownTime = 0;
        countdownActive = false;
        countdownPaused = false;
        menuSword = null;
        menuTitle = null;
        menuItems = null;
        menuItemsSelected = null;
        menuSand = null;
        menuPhase = 0;
        menuValue = 0;
        menuOffset = 0;
        menuFrame = 0;
        titleRegions = new int[][] {
            {132, 0, 113, 31}, {134, 44, 131, 46}, {136, 92, 135, 70}, {0, 0, 134, 80}, {0, 80, 136, 88}
        };
        menuReady = false;
        itemDirections = new int[] {1, -1, 1, -1, 1, -1, 1};
        itemOffsets = new int[] {230, 248, 256, 234, 252, 232, 250};
        scrollStep = 1;
        scrollLimit = 284;
        mainMenuItems = new String[] {
            "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u8bbe\u7f6e", "\u9000\u51fa"
        };
        pauseMenuItems = new String[] {
            "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"
        };
        noSaveText = "\u6ca1 \u6709 \u5b58 \u6863\u3002";
        overwriteText = "\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863!";
        panSpeed = 1280;
        startActorId = 0;
        spareCounter = 0;
        page = 0;
        textColors = new int[] {255, 255, 65280, 16711680, 16777215};
        textFonts = new Font[] {Style.fontNormal, Style.fontMedium, Style.fontLarge};
        fontStyles = new int[] {0, 1, 2};
        fontSizes = new int[] {0, 1, 2};
        fontFaces = new int[] {0, 1, 2};
        running = true;
        previousSceneId = -1;
        sceneId = 0;
        // Fixed pool of 100 actors; the three link arrays share this size.
        actors = new Actor[100];
        nextActor = new int[100];
        prevActor = new int[100];
        drawNext = new int[100];
        Scene.init();
        pendingClassId = -1;
        flashInterval = 2;
        flashColor = 16777215;
        overlayImage = null;
        sceneTitles = new String[] {
            "\u708e \u7130 \u6df1 \u6e0a", "\u9057 \u5fd8 \u53e4 \u5893", "\u53e4 \u5893 \u6df1 \u5904",
            "\u53e4 \u5893 \u5b9d \u85cf", "\u708e \u7130 \u6df1 \u6e0a", "\u6df1 \u6e0a \u6218 \u573a",
            "\u6df1 \u6e0a \u6218 \u573a", "\u6700 \u540e \u7684 \u6218 \u5f79"
        };
        sceneReset = true;
        savedActors = new Hashtable();
        spareValue = 0;
        softKeyArea = new int[] {29, 213, 176, 76};
        touchAreas = new short[][] {
            {0, 295, 40, 320, 0}, {200, 295, 240, 320, 0}, {0, 260, 80, 320, 0},
            {80, 260, 158, 320, 0}, {160, 260, 240, 320, 0}, {100, 106, 139, 123, 0}, {98, 130, 142, 143, 1},
            {85, 296, 120, 311, 0}, {123, 297, 150, 314, 1}, {11, 94, 42, 210, 0}, {196, 94, 230, 210, 0}
        };
        moreGamesUrl = null;
        linkPending = false;
        logoFrameTime = 40;
        logoColumns = new int[] {35, 88, 140};
        logoRise = new int[] {16, 14, 5, 1, -3, -2, 2};
        logoDrop = new int[] {16, 12, 2, -8, -12};
        logoSteps = new int[] {18, 15, -2, 0};
        logoFrames = new int[][] {
            {2, logoRise[6], 0, logoRise[6], 1, logoRise[6], 500}, {2, logoRise[2], 0, logoRise[2], 1, logoRise[2], logoFrameTime},
            {2, logoRise[1], 0, logoRise[1], 1, logoRise[1], logoFrameTime}, {2, logoRise[0], 0, logoRise[0], 1, logoRise[0], logoFrameTime, 2},
            {-1, logoSteps[0], -1, logoSteps[0], -1, logoSteps[0], logoFrameTime}, {-1, logoSteps[0], 5, logoSteps[0], -1, logoSteps[0], logoFrameTime},
            {-1, logoSteps[0], 5, logoSteps[1], -1, logoSteps[0], logoFrameTime}, {-1, logoSteps[0], 5, logoSteps[2], -1, logoSteps[0], logoFrameTime},
            {-1, logoSteps[0], 5, logoSteps[3], -1, logoSteps[0], logoFrameTime}, {-1, logoSteps[0], 5, logoSteps[0], -1, logoSteps[0], logoFrameTime},
            {-1, logoSteps[0], 5, logoSteps[1], 5, logoSteps[0], logoFrameTime, 1}, {-1, logoSteps[0], 5, logoSteps[2], 5, logoSteps[1], logoFrameTime},
            {5, logoSteps[0], 5, logoSteps[3], 5, logoSteps[2], logoFrameTime}, {5, logoSteps[1], 5, logoSteps[0], 5, logoSteps[3], logoFrameTime},
            {5, logoSteps[2], 5, logoSteps[1], 5, logoSteps[0], logoFrameTime}, {5, logoSteps[3], 5, logoSteps[2], 5, logoSteps[1], logoFrameTime},
            {5, logoSteps[0], 5, logoSteps[3], 5, logoSteps[2], logoFrameTime}, {5, logoSteps[1], 5, logoSteps[0], 5, logoSteps[3], logoFrameTime},
            {5, logoSteps[2], 2, logoRise[0], 5, logoSteps[0], logoFrameTime}, {5, logoSteps[3], 2, logoRise[1], 5, logoSteps[1], logoFrameTime},
            {5, logoSteps[0], 2, logoRise[2], 5, logoSteps[2], logoFrameTime}, {5, logoSteps[1], 2, logoRise[3], 5, logoSteps[3], logoFrameTime},
            {5, logoSteps[2], 2, logoRise[4], 5, logoSteps[0], logoFrameTime}, {5, logoSteps[3], 2, logoRise[5], 5, logoSteps[1], logoFrameTime},
            {3, logoRise[0], 2, logoRise[6], 5, logoSteps[2], logoFrameTime}, {3, logoRise[1], 2, logoRise[6], 5, logoSteps[3], logoFrameTime},
            {3, logoRise[2], 2, logoRise[6], 5, logoSteps[0], logoFrameTime}, {3, logoRise[3], 2, logoRise[6], 5, logoSteps[1], logoFrameTime},
            {3, logoRise[4], 2, logoRise[6], 5, logoSteps[2], logoFrameTime}, {3, logoRise[5], 2, logoRise[6], 5, logoSteps[3], logoFrameTime},
            {4, logoRise[0], 2, logoRise[6], 3, logoRise[6], logoFrameTime}, {4, logoRise[1], 2, logoRise[6], 3, logoRise[6], logoFrameTime},
            {4, logoRise[2], 2, logoRise[6], 3, logoRise[6], logoFrameTime}, {4, logoRise[6], 2, logoRise[6], 3, logoRise[6], 1000}
        };
        splashTimer = 0;
        byte[] unusedBuffer = new byte[4194];
        try
        {
            // The resource is resolved through the String class, so the path starts at the jar
            // root. Exceptions are swallowed here, so a missing file shows up only when
            // decryptData rejects the buffer and loadSplashData ends the MIDlet.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        }
        catch(Exception ex) { }
    }

    /**
     * Returns true when either of the two classes named by the byte arrays can be loaded, or when
     * the runtime reports exactly 8000000 bytes of total memory. Each later test runs only if the
     * earlier ones found nothing.
     */
    public static final boolean isEmulator(){
		boolean bool = false;
		try {
			if (bool == false && Class.forName(new String(new byte[] { 106,97,118,97,46,97,112,112,108,101,116,46,65,112,112,108,101,116 }))!= null)bool = true;
		} catch (ClassNotFoundException e1) {}
		try {
			if (bool == false && Class.forName(new String(new byte[] { 101,109,117,108,97,116,111,114,46,69,109,117,108,97,116,111,114 }))!= null)bool = true;
		} catch (ClassNotFoundException e1){}
		if (bool == false && Runtime.getRuntime().totalMemory() == 8000000L)bool = true;
		return bool;
	}

    public static final void loadSwitch()
    {
        try
        {
            // Reads the first byte of the switch file; only the value 57 turns the check off.
            // Before startupStage reaches 1, openResource returns null, the read throws, and the
            // flag keeps its default of true.
            DataInputStream stream = new DataInputStream(openResource("".getClass(), "/bin/switch.bin"));
            if(stream == null)
                System.out.println(">>ERROR! \uff01\uff01\uff01\uff01\u6ca1\u6709\u6b63\u786e\u5bfc\u5165\u3010switch\u3011\u6587\u4ef6\uff01\uff01\uff01\uff01\u68c0\u67e5\u6b64\u6587\u4ef6");
            isEmulatorCheck = stream.readByte() != 57;
        }
        catch(Exception ex) { }
    }

    public void loadHelpText()
    {
        // File layout: an int count followed by that many UTF strings for help, then the same for
        // about. An exception stops reading and leaves the arrays partly filled.
        DataInputStream stream = new DataInputStream(openResource(getClass(), helpPath));
        try
        {
            int helpCount = stream.readInt();
            helpTexts = new String[helpCount];
            System.out.println((new StringBuffer()).append("helps len =").append(helpCount).toString());
            for(int i = 0; i < helpCount; i++)
            {
                helpTexts[i] = stream.readUTF();
                System.out.println((new StringBuffer()).append("helps[").append(i).append("]=").append(helpTexts[i]).toString());
            }

            int aboutCount = stream.readInt();
            aboutTexts = new String[aboutCount];
            System.out.println((new StringBuffer()).append("strAbout len =").append(aboutCount).toString());
            for(int i = 0; i < aboutCount; i++)
            {
                aboutTexts[i] = stream.readUTF();
                System.out.println((new StringBuffer()).append("strAbout[").append(i).append("]=").append(aboutTexts[i]).toString());
            }

            stream.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds game data, scripts, texts and sound before the canvas is published through instance.
     * The game loop thread starts last, so its first paint finds everything set up.
     */
    public GameCanvas()
    {
        lastFrame = 0L;
        frameWidth = 72;
        gameData.init();
        // This first call runs from state 0 to state 0, so unloadLogos runs before loadLogos and
        // prevState becomes 0.
        setState(0);
        Script.init();
        gameData.loadTables();
        gameData.loadTexts();
        loadHelpText();
        new Preloader();
        loadSwitch();
        // Sound stays off until the player answers the sound prompt.
        Sound.enabled = false;
        Sound.load("/bin/s.bin", (byte) 4);
        instance = this;
        // Reads the address opened by the menu's link entry. When the property is missing or
        // empty, a built-in portal address is used instead.
        moreGamesUrl = ((MIDlet) CMIDlet.instance).getAppProperty("midlet-rul");
        if(moreGamesUrl == null || "".equals(moreGamesUrl))
            moreGamesUrl = "http://portal.example/gcomm/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
        loadSplashImages();
        new Thread(this).start();
    }

    /**
     * Records the old state, resets stateTimer, then runs the old state's exit hook and the new
     * state's enter hook; states without a hook fall to default. For example, pausing from play (4
     * to 7) runs exitPlaying and then enterPauseMenu, leaving prevState at 4. Calling it with the
     * current state reruns both hooks and sets prevState to that same state.
     */
    public static void setState(int newState)
    {
        prevState = state;
        stateTimer = 0;
        switch(prevState)
        {
        case 0:
            unloadLogos();
            break;

        case 2:
            unloadMainMenu();
            break;

        case 3:
            exitLoading();
            break;

        case 4:
            exitPlaying();
            break;

        case 7:
            exitPauseMenu();
            break;

        case 8:
            exitQuitConfirm();
            break;

        case 10:
            exitAbout();
            break;

        case 15:
            exitDialog();
            break;

        case 16:
            exitScriptState();
            break;

        case 17:
            exitCameraPan();
            break;

        case 18:
            exitChoice();
            break;

        case 20:
            exitGameMenu();
            break;

        default:
            break;
        }
        state = newState;
        switch(newState)
        {
        case 0:
            loadLogos();
            break;

        case 2:
            enterMainMenu();
            break;

        case 3:
            enterLoading();
            break;

        case 4:
            enterPlaying();
            break;

        case 7:
            enterPauseMenu();
            break;

        case 8:
            enterQuitConfirm();
            break;

        case 9:
            enterHelp();
            break;

        case 10:
            enterAbout();
            break;

        case 15:
            enterDialog();
            break;

        case 16:
            enterScriptState();
            break;

        case 17:
            enterCameraState();
            break;

        case 18:
            enterChoice();
            break;

        case 20:
            enterGameMenu();
            break;

        case 21:
            enterSoundSetting();
            break;

        default:
            break;
        }
        Scene.dirty = true;
    }

    private static void loadLogos()
    {
        logo1 = Util.loadImage("logo_1");
        logo2 = Util.loadImage("logo_2");
        logo3 = Util.loadImage("logo_3");
    }

    private static void unloadLogos()
    {
        menuBackground = null;
        logo1 = null;
        logo2 = null;
        logo3 = null;
    }

    /**
     * Each logo gets 10 frames, so after 30 frames the intro moves on to the sound prompt (state
     * 22).
     */
    private static void introTick()
    {
        stateTimer++;
        if(stateTimer >= 30)
            setState(22);
    }

    /**
     * Draws logo 1, 2 or 3 on white, centred with anchor 3 (HCENTER|VCENTER), chosen by the
     * stateTimer bands 0-9, 10-19 and 20-29.
     */
    private static void drawIntro(Graphics g)
    {
        clearScreen(g, 16777215);
        if(stateTimer >= 20 && logo3 != null)
        {
            g.drawImage(logo3, 120, 160, 3);
        } else
        if(stateTimer >= 10 && logo2 != null)
        {
            g.drawImage(logo2, 120, 160, 3);
        } else
        if(stateTimer >= 0 && logo1 != null)
            g.drawImage(logo1, 120, 160, 3);
        // Skip the display time of any logo that failed to load
        if(logo1 == null && stateTimer >= 0 && stateTimer < 10)
            stateTimer += 10;
        if(logo2 == null && stateTimer >= 10 && stateTimer < 20)
            stateTimer += 10;
        if(logo3 == null && stateTimer >= 20 && stateTimer < 30)
            stateTimer += 10;
    }

    /**
     * Clears any countdown, loads all menu images and restarts the intro animation at phase 0 with
     * the sword off screen at x 320. Row 1 is preselected; soundAskTick changes it to row 0 when
     * there is no save.
     */
    private static void enterMainMenu()
    {
        countdownTime = 0;
        countdownPaused = false;
        countdownActive = false;
        menuBackground = Util.loadImage("MainmenuBKG");
        menuSword = Util.loadImage("MainmenuSword");
        menuTitle = Util.loadImage("MainmenuChar");
        menuItems = Util.loadImage("MenuChar");
        menuItemsSelected = Util.loadImage("MenuCharSel");
        menuSand = Util.loadImage("MSand");
        menuPhase = 0;
        menuFrame = 0;
        menuReady = false;
        menuValue = 320;
        menuOffset = 0;
        menuIndex = 1;
        Script.vars[42] = 0;
    }

    private static void unloadMainMenu()
    {
        menuBackground = null;
        menuSword = null;
        menuTitle = null;
        menuItems = null;
        menuItemsSelected = null;
        menuSand = null;
    }

    /**
     * Input counts only after the intro animation has reached the point where the items are drawn.
     */
    private static void mainMenuTick()
    {
        if(menuReady)
        {
            moveMenuCursor(mainMenuItems.length);
            handleMenuInput(menuIndex);
        }
    }

    /**
     * The intro animation advances inside this draw call, one step per painted frame.
     */
    private static void drawMainMenu(Graphics g)
    {
        clearScreen(g, 0);
        if(menuAnimation != null && menuAnimation.status == 0)
            return;
        // Phase 0: the sword is drawn at x 320, 290 and so on down to 140, then the value drops to
        // 110, which ends the phase after 7 frames.
        if(menuPhase == 0)
        {
            g.drawImage(menuSword, menuValue, 85, 3);
            menuValue -= 30;
            if(menuValue < 120)
            {
                menuPhase = 1;
                menuValue = 0;
                menuOffset = 40;
            }
        } else
        if(menuPhase == 1)
        {
            // Phase 1: the title halves start 40 px above and below centre and close by 8 per
            // frame. After the frame at gap 0 the value goes negative and phase 2 begins, 6 frames
            // in all.
            g.drawImage(menuSword, 120, 85, 3);
            g.drawRegion(menuTitle, 0, 0, 105, 33, 0, 120, 85 - menuOffset, 33);
            g.drawRegion(menuTitle, 0, 33, 105, 32, 0, 120, 85 + menuOffset, 17);
            menuOffset -= 8;
            if(menuOffset < 0)
            {
                menuPhase = 2;
                menuValue = 255;
                menuOffset = 0;
            }
        } else
        if(menuPhase == 2)
        {
            // Phase 2: the background is covered with black whose alpha starts at 255 and drops by
            // 17 per frame. After 8 frames it is 119, below 128, and the items appear.
            g.drawImage(menuBackground, 0, 0, 0);
            Util.fillAlphaRect(g, 0, 0, 240, 320, 0 | menuValue << 24);
            g.drawImage(menuSword, 120, 85, 3);
            g.drawImage(menuTitle, 120, 85, 3);
            menuValue -= 17;
            if(menuValue < 128)
            {
                menuReady = true;
                g.getFont();
                g.setFont(Font.getFont(0, 1, 0));
                for(int i = 0; i < 6; i++)
                {
                    // The selected row is cut from the 25 px strips of the highlighted image and
                    // other rows from 23 px strips; all rows are centred at y 145 + 25 × index.
                    itemOffsets[i] += itemDirections[i];
                    if(menuIndex != i)
                        g.drawRegion(menuItems, 0, i * 23, 80, 23, 0, itemOffsets[i] / 2, 145 + i * 25, 3);
                    else
                        g.drawRegion(menuItemsSelected, 0, i * 25, 87, 25, 0, itemOffsets[i] / 2, 145 + i * 25, 3);
                    // The flip points at halved values 110 and 130 make each item sway between
                    // about x 109 and 131.
                    if(itemOffsets[i] / 2 < 110)
                        itemDirections[i] = 1;
                    if(itemOffsets[i] / 2 > 130)
                        itemDirections[i] = -1;
                }

                menuFrame++;
                if(noSaveShown)
                    Util.drawMessageBox(g, noSaveText, null, null, 240895, 0);
                if(overwriteShown)
                    Util.drawMessageBox(g, overwriteText, "\u786e\u5b9a", "\u53d6\u6d88", 13686171, 0);
            }
            // Alpha keeps falling after the items appear and is clamped at 0, leaving the
            // background fully visible.
            if(menuValue < 0)
                menuValue = 0;
        }
    }

    /**
     * Moves menuIndex with wrap-around in a list of count items. Mask 5 decrements it (0 wraps to
     * count - 1) and returns true; mask 10 increments it (count - 1 wraps to 0) and returns false.
     * Only one move happens per call, because the first branch returns.
     */
    public static boolean moveMenuCursor(int count)
    {
        if(Input.isPressed(5))
        {
            menuIndex = menuIndex != 0 ? menuIndex - 1 : count - 1;
            return true;
        }
        if(Input.isPressed(10))
            menuIndex = menuIndex != count - 1 ? menuIndex + 1 : 0;
        return false;
    }

    /**
     * Open message boxes take all input first. Mask 20480 confirms and 8192 backs out here, the
     * same pair the other menus use. Item values 0 to 5 follow mainMenuItems.
     */
    public static void handleMenuInput(int item)
    {
        if(noSaveShown)
        {
            if(Input.anyKeyPressed())
                noSaveShown = false;
            return;
        }
        if(overwriteShown)
        {
            if(Input.isPressed(20480))
            {
                resetProgress();
                loadMode = 0;
                loadScene(0);
                overwriteShown = false;
            } else
            if(Input.isPressed(8192))
                overwriteShown = false;
            return;
        }
        if(Input.isPressed(20480))
            switch(item)
            {
            // Opens moreGamesUrl through the platform and waits 100 ms; failures are only printed.
            case -4:
                try
                {
                    System.out.println(moreGamesUrl);
                    ((MIDlet) CMIDlet.instance).platformRequest(moreGamesUrl);
                    Thread.sleep(100L);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                break;

            case 0:
                // New game: refused with a console message when the emulator check applies. With a
                // save present the overwrite prompt asks first; otherwise progress is reset and
                // scene 0 loads in mode 0.
                if(isEmulatorCheck && isEmulator())
                {
                    System.out.println("\u8bf7\u5728\u771f\u673a\u4e0a\u8fd0\u884c\uff01");
                } else
                if(SaveGame.exists())
                {
                    overwriteShown = true;
                } else
                {
                    resetProgress();
                    loadMode = 0;
                    loadScene(0);
                }
                return;

            case 1:
                if(isEmulatorCheck && isEmulator())
                {
                    System.out.println("\u8bf7\u5728\u771f\u673a\u4e0a\u8fd0\u884c\uff01");
                    break;
                }
                // Continue: SaveGame.load fills the saved data, and loading then runs in mode 1
                // with the scene id current after that call. A failed load opens the no-save
                // message.
                if(SaveGame.load(SaveGame.STORE, 1))
                {
                    loadMode = 1;
                    loadScene(sceneId);
                    break;
                }
                noSaveShown = true;
                return;

            case 2:
                setState(9);
                break;

            case 3:
                setState(10);
                break;

            case 4:
                setState(21);
                break;

            case 5:
                setState(8);
                break;

            default:
                break;
            }
    }

    private static void enterQuitConfirm()
    {
    }

    private static void exitQuitConfirm()
    {
    }

    /**
     * Confirming from the pause menu releases the level before running is cleared; the loop in run
     * then ends and calls exitApp. Back returns to whichever state opened the prompt.
     */
    private static void quitConfirmTick()
    {
        if(Input.isPressed(20480))
        {
            if(prevState == 7)
                releaseLevel(true);
            running = false;
        } else
        if(Input.isPressed(8192))
            setState(prevState);
    }

    private static void drawQuitConfirm(Graphics g)
    {
        clearScreen(g, 0);
        Util.drawString(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", 120, 160, 33, 240895, -1);
        drawFrameBorders(g, 20);
        drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", 240895, 0);
    }

    /**
     * Resets the clip, then draws the left label with anchor 20 (TOP|LEFT) and the right one with
     * anchor 24 (TOP|RIGHT), one text line above the bottom edge. Null labels are skipped.
     */
    public static void drawSoftKeys(Graphics g, String left, String right, int color, int outline)
    {
        g.setClip(0, 0, 240, 320);
        if(left != null)
            Util.drawString(g, left, 0, 320 - Style.lineHeight, 20, color, outline);
        if(right != null)
            Util.drawString(g, right, 240, 320 - Style.lineHeight, 24, color, outline);
    }

    /**
     * Fills a full-width band, then restores the full 240×320 clip.
     */
    public static void fillBand(Graphics g, int color, int y, int height)
    {
        g.setClip(0, y, 240, height);
        g.setColor(color);
        g.fillRect(0, y, 240, height);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws black bands of the given height at top and bottom, each edged by three one-pixel lines
     * in three colours.
     */
    public static void drawFrameBorders(Graphics g, int height)
    {
        fillBand(g, 0, 0, height);
        g.setColor(11387335);
        g.drawLine(0, height + 2, 240, height + 2);
        g.setColor(12897486);
        g.drawLine(0, height + 1, 240, height + 1);
        g.setColor(14279397);
        g.drawLine(0, height, 240, height);
        fillBand(g, 0, 320 - height, height);
        g.setColor(11387335);
        g.drawLine(0, 320 - height, 240, 320 - height);
        g.setColor(12897486);
        g.drawLine(0, 320 - height - 1, 240, 320 - height - 1);
        g.setColor(14279397);
        g.drawLine(0, 320 - height - 2, 240, 320 - height - 2);
    }

    /**
     * Runs the whole level load on its own thread, one step per call until progress reaches 100.
     * An exception ends the thread with the trace printed, and loadingTick keeps waiting for 100.
     */
    private static void startLoadThread()
    {
        (new Thread() {

            public void run()
            {
                try
                {
                    while(GameCanvas.getLoadProgress() < 100)
                        GameCanvas.stepLoad();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starts the pan at the current screen centre: camera position plus half the 240×320 screen,
     * in 8.8 fixed point (the addition binds before the shift). At speed 1280, 5 px per frame, a
     * target 100 px away takes 100 / 5 = 20 steps. A target under 5 px away gives 0 steps, and the
     * next tick returns to the script state.
     */
    private static void enterCameraState()
    {
        panX = Camera.x + 120 << 8;
        panY = Camera.y + 160 << 8;
        if(panSpeed <= 0)
            panSpeed = 1280;
        int angle = Util.angle(panTargetX - panX, panTargetY - panY);
        panDx = Util.xComponent(panSpeed, angle);
        panDy = Util.yComponent(panSpeed, angle);
        panSteps = Util.distance(Math.abs(panX - panTargetX) >> 8, Math.abs(panY - panTargetY) >> 8) / (panSpeed >> 8);
    }

    private static void exitCameraPan()
    {
    }

    /**
     * Moves the centre one step, points the camera at it and updates the world. updateWorld sees
     * state 17 and does not let the camera follow anything.
     */
    private void cameraPanTick()
    {
        if(panSteps == 0)
        {
            setState(16);
            return;
        }
        panSteps--;
        panX += panDx;
        panY += panDy;
        Camera.moveTo(panX >> 8, panY >> 8);
        updateWorld();
    }

    private void drawCameraPan(Graphics g)
    {
        drawGame(g);
    }

    /**
     * Rebuilds the actor pool, computes each actor's cell mask, then activates the start actor.
     * After resetActorLists the first free slot is 0, which createActors filled with the player,
     * so the forced start activation lands there. createActorShell keeps the player object when
     * its class falls to the default case.
     */
    public static void initLevel()
    {
        createActors();
        resetActorLists();
        for(int i = 0; i < GameData.actorCount; i++)
        {
            actorSlots[i] = -1;
            getActorRect(i, Actor.tmpRect);
            actorCells[i] = getCellMask(Actor.tmpRect);
        }

        Actor.globalTimer = 0;
        Camera.locked = false;
        Ui.reset();
        activateActor(startActorId, true);
        player.entering();
        Script.busy = false;
        player.centerCamera();
        Camera.follow(false);
        Script.moveTimer = 0;
        Script.actionTimer = 0;
        sceneReset = true;
        Ui.shakeX = 0;
        Ui.shakeY = 0;
        Input.clear();
        // The scene is updated with sceneReset true before the first frame; actors then run once
        // so those in view are active before anything is drawn.
        scene.update(Camera.x, Camera.y, sceneReset);
        System.gc();
        GameMenu.player = player;
        updateActors();
    }

    /**
     * Turns a finished load into play according to loadMode. It then zeroes script variables of
     * type 2 and clears input, so keys held during loading do nothing.
     */
    public static void finishLoading()
    {
        showSceneTitle();
        switch(loadMode)
        {
        // New game: state 4 is set first so enterPlaying refreshes animation frames; then the
        // level is built and the player reset.
        case 0:
            setState(4);
            initLevel();
            player.reset();
            break;

        // Continue: equipment, faction and facing come from the save, then the saved actor values
        // for this scene are applied.
        case 1:
            initLevel();
            player.copyEquipFrom(SaveGame.savedPlayer);
            player.swapFaction(SaveGame.savedLevel, false);
            player.faceX = SaveGame.savedPlayer.faceX;
            player.faceY = SaveGame.savedPlayer.faceY;
            player.centerCamera();
            Camera.follow(false);
            restoreActors(sceneId);
            setState(4);
            break;

        // Scene change: the player takes the stored spawn point and facing. Actors are updated
        // once so those in view exist before saved values are restored.
        case 2:
            initLevel();
            player.swapFaction(player.key[37], false);
            player.setPosition(spawnX, spawnY);
            player.setDirection(spawnDirection);
            player.changeAction(0, -1, true);
            updateActors();
            restoreActors(sceneId);
            player.centerCamera();
            Camera.follow(false);
            if(spawnInCutscene)
            {
                setState(16);
                break;
            }
            setState(4);
            break;

        default:
            break;
        }
        for(int i = 0; i < Script.vars.length; i++)
            if(Script.varTypes[i] == 2)
                Script.vars[i] = 0;

        Input.clear();
        Camera.follow(false);
        if(sceneId == 15)
            player.changeAction(17, -1, true);
    }

    /**
     * Progress must be zeroed before the thread starts, because the loader loop exits at once if
     * it finds 100 or more left over from the previous load.
     */
    private static void enterLoading()
    {
        Sound.stop();
        loadHudImages();
        loadProgress = 0;
        loadDisplay = 0;
        loadImage1 = Util.loadImage("load1");
        loadImage2 = Util.loadImage("load2");
        loadImageWidth = loadImage1.getWidth();
        loadImageHeight = loadImage1.getHeight();
        // Centres the loading picture: a 200×100 image lands at 20, 110.
        loadImageX = (240 - loadImageWidth) / 2;
        loadImageY = (320 - loadImageHeight) / 2;
        startLoadThread();
    }

    private static void exitLoading()
    {
        Ui.releaseAll();
        loadImage1 = null;
        loadImage2 = null;
    }

    /**
     * Loading finishes only when both the on-screen count and the loader have reached 100.
     * loadDisplay is reset first because finishLoading changes state.
     */
    private static void loadingTick()
    {
        loadDisplay++;
        loadDisplay = Math.min(100, loadDisplay);
        if(loadDisplay >= 100 && loadProgress >= 100)
        {
            loadDisplay = 0;
            finishLoading();
        }
    }

    private static void drawLoading(Graphics g)
    {
        clearScreen(g, 0);
        if(loadImage1 == null)
            loadImage1 = Util.loadImage("load1");
        else
            g.drawImage(loadImage1, loadImageX, loadImageY, 0);
        // Anchor 33 is HCENTER|BOTTOM, so the bottom centre of the text sits at 120, 290.
        Util.drawString(g, (new StringBuffer()).append("\u8f7d\u5165\u4e2d ").append(loadDisplay).append("%").toString(), 120, 290, 33, 16764672, 9262607);
    }

    private static void drawLoadingScreen(Graphics g)
    {
        drawLoading(g);
    }

    /**
     * Text is wrapped to 210 px only when textLines is null, which exitAbout ensures after the
     * about screen.
     */
    public static void enterHelp()
    {
        if(textLines == null)
            textLines = Util.wrapText(helpTexts[0], Style.fontNormal, 210);
        page = 0;
    }

    /**
     * Back returns to the calling state. Masks 8 and 4 move one page forward or back without
     * wrapping.
     */
    public static void helpTick()
    {
        if(Input.isPressed(8192))
            setState(prevState);
        if(Input.isPressed(8))
        {
            if(page < pageCount - 1)
                page++;
        } else
        if(Input.isPressed(4) && page > 0)
            page--;
    }

    public static void drawHelp(Graphics g)
    {
        clearScreen(g, 0);
        drawTextPage(g);
        drawSoftKeys(g, "", Style.softKeyLabels[1], 16764672, 0);
    }

    private static void drawTextPage(Graphics g)
    {
        pageCount = (textLines.length - 1) / 10 + 1;
        if(page >= pageCount || page < 0)
            page = (page + pageCount) % pageCount;
        int first = page * 10;
        for(int i = 0; i < 10 && first + i < textLines.length; i++)
            Util.drawString(g, textLines[first + i], 120, 60 + (Style.lineHeight + 3) * i, 33, 16764672, -1);

        if(page != 0)
            Util.drawString(g, "<<", 105, 295, 17, 16764672, -1);
        if(page != pageCount - 1)
            Util.drawString(g, ">>", 135, 295, 17, 16764672, -1);
    }

    public static void enterAbout()
    {
        textLines = Util.wrapText(aboutTexts[0], Style.fontNormal, 230);
    }

    public static void exitAbout()
    {
        textLines = null;
    }

    /**
     * stateTimer rises by 2 per frame and the text is drawn at 320 - 2 × stateTimer, so it scrolls
     * up 4 px per frame.
     */
    public static void aboutTick()
    {
        stateTimer += 2;
        if(Input.isPressed(8192))
            setState(prevState);
    }

    public static void drawAbout(Graphics g)
    {
        clearScreen(g, 0);
        if(textLines != null)
            Util.drawLines(textLines, 120, 320 - stateTimer * 2, 16764672, -1, 33);
        // Restarts the scroll once the text start has moved 320 px plus 20 px per line; with 10
        // lines that happens when stateTimer reaches 260.
        if(stateTimer * 2 - 320 >= textLines.length * 20)
            stateTimer = 0;
        drawSoftKeys(g, "", Style.softKeyLabels[1], 16764672, 0);
    }

    /**
     * Stops sound when the pause menu opens; the cursor starts on the first entry.
     */
    public static void enterPauseMenu()
    {
        menuIndex = 0;
        Sound.stop();
    }

    public static void exitPauseMenu()
    {
    }

    public static void pauseMenuTick()
    {
        moveMenuCursor(pauseMenuItems.length);
        if(Input.isPressed(20480))
        {
            switch(menuIndex)
            {
            // Resume goes back to play, or to the script state if that was running. From any other
            // previous state, such as help opened from this menu, it goes to play.
            case 0:
                if(prevState != 4 && prevState != 16)
                {
                    setState(4);
                    break;
                }
                setState(prevState);
                break;

            case 1:
                setState(9);
                break;

            case 2:
                setState(21);
                break;

            // Returning to the main menu releases the level data first.
            case 3:
                releaseLevel(true);
                setState(2);
                break;

            default:
                break;
            }
        } else
        if(Input.isPressed(8192))
            setState(4);
    }

    /**
     * Draws the world under a translucent overlay of 0x60404040, alpha in the top byte as in the
     * menu fade. Every entry is drawn, then the selected one is drawn again in white over itself.
     */
    public static void drawPauseMenu(Graphics g)
    {
        drawWorld(g);
        g.setClip(0, 0, 240, 320);
        Util.fillAlphaRect(g, 0, 0, 240, 320, 1614823488);
        for(int i = 0; i < pauseMenuItems.length; i++)
            Util.drawString(g, pauseMenuItems[i], 120, 106 + (Style.lineHeight + 5) * i, 17, 16764672, 9262607);

        Util.drawString(g, pauseMenuItems[menuIndex], 120, 106 + (Style.lineHeight + 5) * menuIndex, 17, 16777215, 10441728);
    }

    /**
     * Any key on this screen returns to the main menu.
     */
    private static void deathTick()
    {
        if(Input.anyKeyPressed())
            setState(2);
    }

    private static void drawDeath(Graphics g)
    {
        clearScreen(g, 0);
        Util.drawString(g, "\u4f60\u5df2\u7ecf\u6b7b\u4ea1\u3002", 120, 160, 33, 16764672, 9262607);
    }

    /**
     * Preselects the row that matches the current setting: 0 for on, 1 for off.
     */
    private static void enterSoundSetting()
    {
        if(Sound.enabled)
            menuIndex = 0;
        else
            menuIndex = 1;
    }

    /**
     * Row 0 turns sound on and starts track 0; any other row turns it off and pauses music. Both
     * confirm and back return to the previous state.
     */
    private static void soundSettingTick()
    {
        moveMenuCursor(Texts.soundOptions.length);
        if(Input.isPressed(20480))
        {
            if(menuIndex == 0)
            {
                Sound.enabled = true;
                Music.play(0);
            } else
            {
                Sound.enabled = false;
                Music.pause();
            }
            setState(prevState);
        } else
        if(Input.isPressed(8192))
            setState(prevState);
    }

    private static void drawSoundSetting(Graphics g)
    {
        clearScreen(g, 0);
        for(int i = 0; i < Texts.soundOptions.length; i++)
            Util.drawString(g, Texts.soundOptions[i], 120, 106 + (Style.lineHeight + 5) * i, 17, 16764672, -1);

        Util.drawString(g, Texts.soundOptions[menuIndex], 120, 106 + (Style.lineHeight + 5) * menuIndex, 17, 16777215, 10441728);
        drawSoftKeys(g, "\u786e\u5b9a", "\u53d6\u6d88", 16764672, -1);
    }

    /**
     * Handles the answer to the startup sound prompt. setState(2) runs enterMainMenu, which
     * selects row 1, so the switch to row 0 for players without a save must come after it.
     */
    private static void soundAskTick()
    {
        if(Input.isPressed(20480))
        {
            soundImage = null;
            Sound.enabled = true;
            Music.play(0);
            setState(2);
            if(!SaveGame.exists())
                menuIndex = 0;
        } else
        if(Input.isPressed(8192))
        {
            soundImage = null;
            Sound.enabled = false;
            setState(2);
            if(!SaveGame.exists())
                menuIndex = 0;
        }
    }

    /**
     * Loads the prompt image on first draw. Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the
     * two answers in the bottom corners.
     */
    private static void drawSoundAsk(Graphics g)
    {
        clearScreen(g, 0);
        if(soundImage == null)
            soundImage = Util.loadImage("needSound");
        g.drawImage(soundImage, 120, 130, 3);
        g.setColor(16764672);
        g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 205, 17);
        g.drawString("\u662f", 0, 320, 36);
        g.drawString("\u5426", 240, 320, 40);
    }

    private static void enterPlaying()
    {
        Animation.updateFrames(GameData.frames);
    }

    private static void exitPlaying()
    {
    }

    /**
     * Whether a cutscene was running is read before updateWorld, because the update can end it;
     * skipping is offered only for a cutscene active at the start of the frame. A finished death
     * releases the level and switches to state 23.
     */
    private static void updatePlaying()
    {
        boolean wasCutscene = cutsceneId >= 0;
        updateWorld();
        if(PlayerHero.deathFinished)
        {
            releaseLevel(true);
            setState(23);
            Input.clear();
        }
        checkCutsceneSkip(wasCutscene);
    }

    /**
     * Both menus open only while player.key[0], the value drawHud shows in the first bar, is above
     * 0. Mask 4096 opens the pause menu and 8192 opens the game menu at page 0.
     */
    private static void playingTick()
    {
        if(Input.isPressed(4096) && player.key[0] > 0)
            setState(7);
        else
        if(Input.isPressed(8192) && player.key[0] > 0)
        {
            setState(20);
            GameMenu.open(0);
            GameMenu.selection = 0;
            Input.clear();
        }
        updatePlaying();
    }

    private static void drawPlaying(Graphics g)
    {
        drawGame(g);
        drawSoftKeys(g, "\u7cfb\u7edf", "\u83dc\u5355", 16764672, 9262607);
    }

    /**
     * Hours and minutes appear only when non-zero; seconds always appear. For example, 3725000 ms
     * is 3725 s: that gives 1 hour, the remaining 125 s give 2 minutes, and 5 seconds are left,
     * each number followed by its unit suffix.
     */
    private static String formatPlayTime(long millis)
    {
        String text = "";
        long seconds = millis / 1000L;
        if(seconds / 3600L > 0L)
        {
            text = (new StringBuffer()).append(text).append(seconds / 3600L).append("\u5c0f\u65f6").toString();
            seconds %= 3600L;
        }
        if(seconds / 60L > 0L)
        {
            text = (new StringBuffer()).append(text).append(seconds / 60L).append("\u5206").toString();
            seconds %= 60L;
        }
        return (new StringBuffer()).append(text).append(seconds).append("\u79d2").toString();
    }

    /**
     * Shared by every in-level state: world, UI effects and windows, then the countdown. The
     * countdown loses 70 ms per drawn frame rather than measured time; below 0 it stops and the
     * game switches to state 23.
     */
    public static final void drawGame(Graphics g)
    {
        clearScreen(g, 0);
        Ui.update();
        drawWorld(g);
        Ui.drawEffects(g);
        Ui.drawWindows(g);
        if(countdownActive)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString(formatPlayTime(countdownTime), 170, 10, 0);
            if(!countdownPaused)
                countdownTime -= 70;
            if(countdownTime < 0)
            {
                countdownActive = false;
                setState(23);
            }
        }
    }

    /**
     * State 19 runs actors and the cutscene directly, without the camera rules in updateWorld.
     */
    private void cutsceneTick()
    {
        updateActors();
        updateCutscene();
        scene.update(Camera.x, Camera.y, sceneReset);
        sceneReset = false;
    }

    private void drawCutscene(Graphics g)
    {
        drawGame(g);
    }

    /**
     * Loads the question, its marks, its options and its data for choiceId; three rows are visible
     * when there are three or more options, otherwise two. The question box is 220×80 with its
     * bottom 10 px above the screen edge, at y 230. The options box is 140 wide, centred on y 160
     * and at least 64 tall.
     */
    private static void enterChoice()
    {
        choiceText = GameData.choiceTexts[choiceId];
        choiceSigns = GameData.choiceSigns[choiceId];
        choiceOptions = GameData.choiceOptions[choiceId];
        choiceData = GameData.choiceData[choiceId];
        textStart = 0;
        textEnd = choiceText.length();
        if(choiceOptions.length >= 3)
            setupChoice((byte) 3, (byte) choiceOptions.length);
        else
            setupChoice((byte) 2, (byte) choiceOptions.length);
        int width = 220;
        int height = 80;
        int x = 10;
        int y = 320 - height - 10;
        Ui.dialogWindow = Ui.createWindow(x, y, width, height, 6, Ui.windowStyle, 3);
        dialogBox = new int[] {
            0, x, y, width, height
        };
        int boxWidth = 140;
        int boxHeight = Math.max(screen.getFont().getHeight() * 3 + 8, 64);
        int boxX = 50;
        int boxY = 160 - boxHeight / 2;
        Ui.choiceWindow = Ui.createWindow(boxX, boxY, boxWidth, boxHeight, 6, Ui.windowStyle, 3);
        choiceBox = new int[] {
            0, boxX, boxY, boxWidth, boxHeight
        };
        Input.clear();
    }

    /**
     * Both windows are destroyed and input is cleared, so the confirm press does not reach the
     * script.
     */
    private static void exitChoice()
    {
        Input.clear();
        Ui.destroyWindow(Ui.dialogWindow);
        Ui.destroyWindow(Ui.choiceWindow);
    }

    /**
     * Resets the cursor and the scroll to the first option.
     */
    private static void setupChoice(byte visible, byte count)
    {
        visibleChoices = visible;
        choiceCount = count;
        choiceIndex = 0;
        choiceScroll = 0;
    }

    /**
     * Input waits until the windows finish opening. Mask 2 moves down, scrolling by one once the
     * cursor passes the visible rows, and moving past the last option wraps to the top. With 5
     * options and 3 rows, indices 3 and 4 raise choiceScroll to 1 and 2, and one more step returns
     * to index 0 with scroll 0.
     */
    private static void choiceTick()
    {
        animateActors();
        if(!Ui.windowReady)
            return;
        // Mask 1 moves up. From index 0 it wraps to the last option, with the last rows in view.
        if(Input.isPressed(1))
        {
            choiceIndex--;
            if(choiceIndex < choiceCount - visibleChoices && choiceScroll >= choiceCount - visibleChoices)
                choiceScroll--;
            if(choiceIndex == -1)
            {
                choiceIndex = choiceOptions.length - 1;
                choiceScroll = (byte)(choiceCount - visibleChoices);
            }
            Input.clear();
        } else
        if(Input.isPressed(2))
        {
            choiceIndex++;
            if(choiceIndex >= visibleChoices && choiceIndex <= choiceCount && choiceScroll + visibleChoices < choiceCount)
                choiceScroll++;
            if(choiceIndex == choiceOptions.length)
            {
                choiceIndex = 0;
                choiceScroll = 0;
            }
            Input.clear();
        }
        // Mask 8 shows the next page of the question, or returns to its first page when the last
        // page is showing.
        if(Input.isPressed(8))
        {
            if(textEnd == choiceText.length())
            {
                textStart = 0;
                textEnd = choiceText.length();
            } else
            {
                previousStart = textStart;
                textStart = textEnd;
                textEnd = choiceText.length();
            }
            Input.clear();
        }
        // Confirm stores the picked index for the script and returns to the script state.
        if(Input.isPressed(16384))
        {
            GameData.choiceResults[choiceId] = choiceIndex;
            setState(16);
            Input.clear();
        }
    }

    private static void drawChoice(Graphics g)
    {
        drawGame(g);
        if(Ui.windowReady)
        {
            drawChoiceText(g, choiceText, choiceSigns, 4, dialogBox, 65535);
            drawChoiceOptions(g, choiceBox, 16777215, 0);
        }
    }

    /**
     * Draws visibleChoices rows starting at choiceScroll, one line height apart. The selected row
     * uses colour 65535 (0x00FFFF) instead of the given colour.
     */
    private static void drawChoiceOptions(Graphics g, int[] box, int color, int outline)
    {
        int x = box[1];
        int y = box[2] + 3;
        int width = box[3];
        int height = box[4];
        int lineHeight = Style.lineHeight;
        for(int row = choiceScroll; row < visibleChoices + choiceScroll; row++)
            if(choiceIndex == row)
                Util.drawBoxedString(g, choiceOptions[row], x, y + lineHeight * (row - choiceScroll), width, Style.lineHeight, 65535, outline);
            else
                Util.drawBoxedString(g, choiceOptions[row], x, y + lineHeight * (row - choiceScroll), width, Style.lineHeight, color, outline);

    }

    /**
     * Draws text from textStart, wrapping at the box's right edge or at a line-break mark. When a
     * wrap reaches maxLines, textEnd is set to that character; this ends the loop and marks where
     * the next page starts. Drawing the final character restores textEnd to the full length, which
     * lets callers tell that the last page is showing.
     */
    private static void drawChoiceText(Graphics g, String text, short[] signs, int maxLines, int[] box, int outline)
    {
        int x = box[1];
        int y = box[2] + 3;
        int lines = 0;
        g.setColor(textColor);
        g.setFont(Style.fontNormal);
        for(int pos = textStart; pos < textEnd; pos++)
        {
            int newLine = 0;
            int offset = 0;
            int sign = 0;
            // Apply the formatting sign attached to this character, if any
            while(sign < signs.length / 3)
            {
                // Linear scan of the triples for a mark at this position; only the first match is
                // applied.
                if(pos != signs[offset + 0])
                {
                    offset += 3;
                    sign++;
                    continue;
                }
                switch(signs[offset + 1])
                {
                case 0:
                    newLine = 1;
                    break;

                case 1:
                    break;

                case 2:
                {
                    short style = signs[offset + 2];
                    g.setColor(styleColor(style));
                    g.setFont(styleFont(style));
                    break;
                }

                case 3:
                    g.setColor(styleColor(0));
                    g.setFont(styleFont(0));
                    break;

                default:
                    System.out.println((new StringBuffer()).append("matchDialogSign():no match the dialog text sign = ").append(signs[offset + 1]).toString());
                    break;
                }
                break;
            }
            char ch = text.charAt(pos);
            // Wraps before any character that would cross the box's right edge.
            if(newLine != 0 || x + g.getFont().charWidth(ch) > box[1] + box[3])
            {
                lines++;
                x = box[1];
                y += Style.lineHeight;
                if(lines >= maxLines)
                {
                    textEnd = pos;
                    continue;
                }
            }
            currentColor = g.getColor();
            // Outline: the character is drawn in the outline colour one pixel left, right, above
            // and below, then in the text colour on top.
            if(outline >= 0)
            {
                g.setColor(outline);
                g.drawChar(ch, x + 1, y, 20);
                g.drawChar(ch, x - 1, y, 20);
                g.drawChar(ch, x, y + 1, 20);
                g.drawChar(ch, x, y - 1, 20);
            }
            g.setColor(currentColor);
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            if(pos == text.length() - 1)
                textEnd = text.length();
        }

    }

    /**
     * Builds the portrait sprite once, at x 30, or at x 200 for the right side, when an action
     * other than -1 is given and GameData names a portrait. An existing portrait is kept.
     */
    public static void createPortrait(int action)
    {
        if(action != -1)
        {
            if(GameData.portraitId >= 0)
            {
                int x = 30;
                int y = 242;
                if(dialogSide == 1)
                    x = 200;
                if(portrait == null)
                    portrait = new Sprite(GameData.animations[GameData.portraitId], x, y, action);
                return;
            }
        }
    }

    /**
     * Loads the text and marks for dialogIndex and starts in white. Types 0, 2 and 3 open a 220×64
     * box near the bottom; type 1 opens a 200×64 box centred on y 160.
     */
    private static void enterDialog()
    {
        dialogActor = Script.getActor(dialogActorId);
        dialogText = Script.dialogTexts[dialogIndex];
        dialogSigns = Script.dialogSigns[dialogIndex];
        dialogSignCount = dialogSigns.length / 3;
        createPortrait(dialogPortrait);
        textStart = 0;
        textEnd = dialogText.length();
        textColor = 16777215;
        switch(dialogType)
        {
        case 0:
        case 2:
        case 3:
        {
            int width = 220;
            int height = 64;
            int x = 10;
            int y = 320 - height - 10 - 4;
            Ui.dialogWindow = Ui.createWindow(x, y, width, height, 6, Ui.windowStyle, 3);
            dialogBox = new int[] {
                0, x, y, width, height
            };
            break;
        }

        case 1:
        {
            int width = 200;
            int height = 64;
            int x = 20;
            int y = 160 - height / 2;
            Ui.dialogWindow = Ui.createWindow(x, y, width, height, 6, Ui.windowStyle, 3);
            dialogBox = new int[] {
                0, x, y, width, height
            };
            break;
        }

        default:
            break;
        }
    }

    /**
     * Drops the dialog data and releases the portrait, so the next dialog creates a fresh one.
     */
    private static void exitDialog()
    {
        if(dialogActor != null)
            dialogActor = null;
        dialogText = null;
        dialogSignCount = 0;
        dialogSigns = null;
        dialogRects = null;
        dialogBox = null;
        dialogExtra = null;
        if(portrait != null)
        {
            portrait.release();
            portrait = null;
        }
    }

    /**
     * Advances the animation of every active actor without running its logic; used while dialogs
     * and choices hold the game.
     */
    public static void animateActors()
    {
        for(int i = activeHead; i >= 0; i = actorCursor)
        {
            actorCursor = nextActor[i];
            actors[i].animate();
        }

    }

    /**
     * Confirm on the last page closes the window and returns to the script. Otherwise the next
     * page starts where the previous draw stopped, keeping the colour reached at its end.
     */
    private static void dialogTick()
    {
        animateActors();
        if(!Ui.windowReady)
            return;
        switch(dialogType)
        {
        case 2:
            if(Input.isPressed(16384))
            {
                autoTimer = 0;
                break;
            }
            // The counter passes 18 on the 19th frame of a page. The injected 0x4000 bit is the
            // same 16384 mask checked below.
            autoTimer++;
            // Auto-advance type: simulate a confirm press after a delay
            if(autoTimer > 18)
            {
                autoTimer = 0;
                Input.keyState |= 0x4000;
            }
            break;

        default:
            break;
        }
        if(Input.isPressed(16384))
        {
            if(textEnd == dialogText.length())
            {
                Ui.closeWindow(Ui.dialogWindow);
                setState(16);
            } else
            {
                textStart = textEnd;
                textEnd = dialogText.length();
                textColor = currentColor;
            }
            Input.clear();
        }
    }

    /**
     * Every layout shows two lines per page. On side 1 the portrait is set to mirrored before each
     * draw.
     */
    private static void drawDialog(Graphics g)
    {
        drawGame(g);
        switch(dialogType)
        {
        case 0:
        case 2:
        case 3:
            if(dialogSide == 0)
            {
                if(Ui.windowReady)
                {
                    if(portrait != null)
                        drawPortrait(g, portrait);
                    drawDialogText(g, 2, -1, dialogBox, 10441728);
                }
                break;
            }
            if(Ui.windowReady)
            {
                if(portrait != null)
                {
                    portrait.transform = Sprite.MIRROR;
                    drawPortrait(g, portrait);
                }
                drawDialogText(g, 2, -1, dialogBox, 10441728);
            }
            break;

        case 1:
            if(Ui.windowReady)
                drawDialogText(g, 2, -1, dialogBox, 16777215);
            break;

        default:
            break;
        }
    }

    /**
     * Follows the same paging rules as drawChoiceText, but inset 4 px, with lines lineHeight + 5
     * apart and a red bar behind highlightLine when it is above 0. The colour in use at the end is
     * stored in currentColor so the next page can continue with it.
     */
    public static void drawDialogText(Graphics g, int maxLines, int highlightLine, int[] box, int outline)
    {
        int x = box[1] + 4;
        int y = box[2] + 4;
        int lines = 0;
        if(highlightLine > 0)
        {
            g.setColor(16711680);
            g.fillRect(x, y + highlightLine * Style.lineHeight, box[3], Style.lineHeight);
        }
        g.setColor(textColor);
        g.setFont(Style.fontNormal);
        for(int pos = textStart; pos < textEnd; pos++)
        {
            int newLine = 0;
            int offset = 0;
            int sign = 0;
            // Apply the formatting sign attached to this character, if any
            while(sign < dialogSigns.length / 3)
            {
                if(pos != dialogSigns[offset + 0])
                {
                    offset += 3;
                    sign++;
                    continue;
                }
                switch(dialogSigns[offset + 1])
                {
                case 0:
                    newLine = 1;
                    break;

                case 1:
                    break;

                case 2:
                {
                    short style = dialogSigns[offset + 2];
                    g.setColor(styleColor(style));
                    g.setFont(styleFont(style));
                    break;
                }

                case 3:
                    g.setColor(styleColor(0));
                    g.setFont(styleFont(0));
                    break;

                default:
                    System.out.println((new StringBuffer()).append("matchDialogSign():no match the dialog text sign = ").append(dialogSigns[offset + 1]).toString());
                    break;
                }
                break;
            }
            char ch = dialogText.charAt(pos);
            if(newLine != 0 || x + g.getFont().charWidth(ch) > box[1] + box[3])
            {
                lines++;
                x = box[1] + 4;
                y += Style.lineHeight + 5;
                if(lines >= maxLines)
                {
                    textEnd = pos;
                    continue;
                }
            }
            currentColor = g.getColor();
            if(outline >= 0)
            {
                g.setColor(outline);
                g.drawChar(ch, x + 1, y, 20);
                g.drawChar(ch, x - 1, y, 20);
                g.drawChar(ch, x, y + 1, 20);
                g.drawChar(ch, x, y - 1, 20);
            }
            g.setColor(currentColor);
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            if(pos == dialogText.length() - 1)
                textEnd = dialogText.length();
        }

        currentColor = g.getColor();
    }

    /**
     * Column 1 of a text style picks the font: 0 normal, 1 medium, 2 large; any other value gives
     * normal.
     */
    public static Font styleFont(int style)
    {
        switch(GameData.textStyles[style][1])
        {
        case 0:
            return Style.fontNormal;

        case 1:
            return Style.fontMedium;

        case 2:
            return Style.fontLarge;

        default:
            return Style.fontNormal;
        }
    }

    /**
     * Column 0 of a text style picks the colour: 0 is white, and other values index Style.colors.
     */
    public static int styleColor(int style)
    {
        short colorIndex = GameData.textStyles[style][0];
        switch(colorIndex)
        {
        case 0:
            return 16777215;

        default:
            return Style.colors[colorIndex];
        }
    }

    /**
     * Index 0 gives TOP|LEFT (20); other indices come from Style.anchors.
     */
    public static int anchorFor(int index)
    {
        switch(index)
        {
        case 0:
            return 20;

        default:
            return Style.anchors[index];
        }
    }

    /**
     * Advances the sprite, then draws it, returning true once its flag 4 is set. A null sprite
     * gives false.
     */
    public static boolean playAnimation(Graphics g, Sprite sprite)
    {
        if(sprite == null)
            return false;
        sprite.nextFrame();
        sprite.draw(g, null);
        if(sprite.checkFlag(4))
            return true;
        return false;
    }

    /**
     * Draws the current frame before advancing, the reverse order of playAnimation.
     */
    public static void drawPortrait(Graphics g, Sprite sprite)
    {
        Animation.updateFrames(GameData.frames);
        if(sprite == null)
            return;
        sprite.draw(g, null);
        sprite.nextFrame();
    }

    private static void enterScriptState()
    {
    }

    /**
     * Leaving the script state clears Script.busy and input.
     */
    private static void exitScriptState()
    {
        Script.busy = false;
        Input.clear();
    }

    private static void scriptTick()
    {
        Script.tick();
    }

    private static void drawScriptState(Graphics g)
    {
        drawGame(g);
    }

    /**
     * During the splash (stage 0), each paint decodes one more check string, 20 in all, and shows
     * the splash picture centred on black. After that, each state's tick runs before its draw, and
     * the draw is skipped when the tick changed state: the new state's enter hook has already run,
     * and the old state's exit hook may have dropped what its draw needs.
     */
    public void paint(Graphics g)
    {
        // Startup splash: decode one check string per frame and show the splash image
        if(startupStage < 1)
        {
            if(decodedCount < 20)
            {
                checkStrings[decodedCount] = decodeString(checkStrings[decodedCount]);
                decodedCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if(splashImage != null)
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            return;
        }
        if(!running)
            return;
        // After the canvas was hidden, only a resume prompt is drawn until a key press clears
        // interrupted.
        if(interrupted)
        {
            clearScreen(g, 0);
            g.setColor(16777215);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\uff01", 120, 160, 17);
            return;
        }
        // Publishes the current Graphics for code that needs a font outside its own paint, such as
        // enterChoice.
        screen = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        Ui.frameTick = Ui.currentTick();
        g.setFont(Style.fontNormal);
        switch(state)
        {
        case 0:
            introTick();
            if(state == 0)
                drawIntro(g);
            break;

        case 2:
            mainMenuTick();
            if(state == 2)
                drawMainMenu(g);
            break;

        case 3:
            loadingTick();
            if(state == 3)
                drawLoadingScreen(g);
            break;

        case 4:
            playingTick();
            if(state == 4)
                drawPlaying(g);
            break;

        case 7:
            pauseMenuTick();
            if(state == 7)
                drawPauseMenu(g);
            break;

        case 8:
            quitConfirmTick();
            if(state == 8)
                drawQuitConfirm(g);
            break;

        case 9:
            helpTick();
            if(state == 9)
                drawHelp(g);
            break;

        case 10:
            aboutTick();
            if(state == 10)
                drawAbout(g);
            break;

        // States 11 to 13 draw and advance in a single call.
        case 11:
            drawSpLogo(g);
            break;

        case 12:
            drawSpSoundAsk(g);
            break;

        case 13:
            drawSpLogos(g);
            break;

        case 15:
            dialogTick();
            if(state == 15)
                drawDialog(g);
            break;

        case 16:
            scriptTick();
            if(state == 16)
                drawScriptState(g);
            break;

        case 17:
            cameraPanTick();
            if(state == 17)
                drawCameraPan(g);
            break;

        case 18:
            choiceTick();
            if(state == 18)
                drawChoice(g);
            break;

        case 19:
            cutsceneTick();
            if(state == 19)
                drawCutscene(g);
            break;

        case 20:
            gameMenuTick();
            if(state == 20)
                drawGameMenu(g);
            break;

        case 21:
            soundSettingTick();
            if(state == 21)
                drawSoundSetting(g);
            break;

        case 22:
            soundAskTick();
            if(state == 22)
                drawSoundAsk(g);
            break;

        case 23:
            deathTick();
            if(state == 23)
                drawDeath(g);
            break;

        default:
            break;
        }
    }

    /**
     * Keys are ignored while input is locked. After an interruption the first press only resumes
     * the game, restarting music when sound is on, and is not passed on.
     */
    public void keyPressed(int keyCode)
    {
        if(inputLocked)
            return;
        if(interrupted)
        {
            Input.clear();
            interrupted = false;
            if(Sound.enabled)
                Music.play(0);
            return;
        }
        int mask = Input.mapKey(keyCode);
        lastKeyCode = keyCode;
        lastKey = keyCode;
        pressKey(mask);
    }

    /**
     * Key bits accumulate in Input.keyState until the matching release or an Input.clear.
     */
    public static void pressKey(int mask)
    {
        Input.keyState |= mask;
        if(Debug.keyLog)
            System.out.print("press -----> ");
        Input.printKeys(Input.keyState);
    }

    public void keyReleased(int keyCode)
    {
        if(inputLocked)
            return;
        int mask = Input.mapKey(keyCode);
        lastKeyCode = 0;
        releaseKey(mask);
    }

    public static void releaseKey(int mask)
    {
        Input.keyState &= ~mask;
        if(Debug.keyLog)
            System.out.print("release <----- ");
        Input.printKeys(Input.keyState);
    }

    /**
     * Two modes, chosen by startupStage. At stage 0 it drives the splash for splashDuration in
     * splashFrameDelay steps, counting only iterations while the canvas is shown, then advances
     * the stage and calls the startup hooks. Otherwise it paints a frame every 80 ms until running
     * is cleared.
     */
    public void run()
    {
        if(startupStage < 1)
        {
            while(splashElapsed < splashDuration)
            {
                if(isShown())
                {
                    long start = System.currentTimeMillis();
                    splashTick();
                    repaint();
                    serviceRepaints();
                    // A frame that took longer than the delay is not slept, but it still counts as
                    // one full step.
                    int spent = (int)(System.currentTimeMillis() - start);
                    if(spent < splashFrameDelay)
                    {
                        try
                        {
                            Thread.sleep(splashFrameDelay - spent);
                        }
                        catch(Exception ex) { }
                        splashElapsed += (long) splashFrameDelay;
                        continue;
                    }
                    splashElapsed += (long) splashFrameDelay;
                }
            }
            advanceStartup();
            try
            {
                runStartupHooks();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return;
        }
        while(running)
        {
            // Fixed 80 ms frame budget measured from the frame's start; the thread yields until
            // the deadline, and a slow frame starts the next one at once.
            long frameEnd = System.currentTimeMillis() + 80L;
            frameStart = System.currentTimeMillis();
            Input.update();
            repaint();
            serviceRepaints();
            while(frameEnd > System.currentTimeMillis())
                Thread.yield();
        }
        if(!running)
            exitApp();
    }

    public static void exitApp()
    {
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Resets the clip to the full 240×320 screen before filling, so later drawing is not confined
     * by an earlier clip.
     */
    public static void clearScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Runs one step per call from the loader thread. Work happens only at counts 1, 15, 25, 59 and
     * 80: release the old level, load the map and scene script, pick the animation list, load the
     * animations, then load scene data and script. Every other count only advances.
     */
    private static int performLoadStep()
    {
        if(loadProgress == 1)
        {
            if(loadProgress == 1)
            {
                releaseLevel(false);
                // The previous scene's animations are released only if a scene was loaded before.
                if(previousSceneId != -1)
                {
                    previousAnimations = Animation.releaseListFor(previousSceneId);
                    Animation.unload(previousAnimations, GameData.animations, GameData.frames);
                }
            }
        } else
        if(loadProgress == 15)
        {
            long freeMemory = Runtime.getRuntime().freeMemory();
            MapLoader loader = MapLoader.getInstance();
            loader.load(sceneId, "/bin/map.bin");
            scene = new Scene(loader);
            // Memory used by the map, printed in units of 1023 bytes.
            System.out.println((new StringBuffer()).append("Map Mem  :").append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
            Script.loadScene(sceneId);
        } else
        if(loadProgress == 25)
        {
            sceneAnimations = Animation.loadListFor(sceneId);
        } else
        if(loadProgress == 59)
        {
            long freeMemory = Runtime.getRuntime().freeMemory();
            Animation.load("/bin/animation.bin", sceneAnimations, GameData.animations, GameData.frames);
            Animation.updateFrames(GameData.frames);
            loadProgress = 59;
            System.out.println((new StringBuffer()).append("Animation Mem  :").append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        } else
        if(loadProgress == 80)
        {
            long freeMemory = Runtime.getRuntime().freeMemory();
            gameData.loadScene(sceneId);
            Scene.loadScript(sceneId);
            System.out.println((new StringBuffer()).append("Scenes+Script Mem  :").append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        } else
        if(loadProgress == 100 && releaseAfterLoad)
        {
            releaseLevel(true);
            releaseAfterLoad = false;
        }
        loadProgress++;
        return loadProgress;
    }

    /**
     * True when any bit of mask is set in GameData.features.
     */
    public static boolean hasFeature(byte mask)
    {
        return (GameData.features & mask) != 0;
    }

    /**
     * Drops the level's actor records, cutscene tables and script data, passes all on to the map
     * release, and with all set also frees animations and frames.
     */
    public static void releaseLevel(boolean all)
    {
        GameData.actorData = null;
        GameData.actorOffsets = null;
        actorSlots = null;
        actorCells = null;
        if(scene != null)
            Scene.map.release(all);
        releaseAnimations(all);
        GameData.cutsceneLengths = null;
        GameData.cutsceneActorCounts = null;
        GameData.cutsceneActors = null;
        GameData.cutsceneFrames = null;
        cutsceneId = -1;
        cutsceneFrame = -1;
        cutsceneActorId = -1;
        Script.sceneData = null;
        Script.eventData = null;
        Script.dialogTexts = null;
        if(GameMenu.preview != null)
        {
            GameMenu.preview.release();
            GameMenu.preview = null;
        }
        System.gc();
    }

    /**
     * Releases nothing unless all is true. With all, every loaded animation and frame is released,
     * its slot cleared, and the map cache dropped.
     */
    public static void releaseAnimations(boolean all)
    {
        if(all)
        {
            for(int i = 0; i < GameData.animationCount; i++)
                if(GameData.animations[i] != null)
                {
                    GameData.animations[i].release();
                    GameData.animations[i] = null;
                    System.out.println((new StringBuffer()).append("DEBUG >>\u3000realse animation[").append(i).append("].").toString());
                }

            for(int i = 0; i < GameData.frames.length; i++)
                if(GameData.frames[i] != null)
                {
                    GameData.frames[i].release();
                    GameData.frames[i] = null;
                }

            MapLoader.cache = null;
            return;
        }
    }

    /**
     * Each actor has a record in GameData.actorData starting at actorOffsets[id]: word 0 kind, 2
     * flags, 3 action, 7 direction, 8 and 9 position in pixels, 10 to 13 its rectangle. A negative
     * id gives -1.
     */
    public static short getActorKind(int id)
    {
        if(id < 0)
            return -1;
        return GameData.actorData[0 + GameData.actorOffsets[id]];
    }

    /**
     * Converts the actor's kind into a class id for the next activation with a negative id.
     */
    public static void setPendingClass(int id)
    {
        pendingClassId = GameData.classIds[getActorKind(id)];
    }

    /**
     * Takes the first free slot, builds its object and lets it activate. On success the slot moves
     * from the head of the free list to the head of the active list. Right after resetActorLists,
     * slot 0 is used, freeHead becomes 1 and activeHead becomes 0 with no neighbours. A refused
     * activation leaves the lists unchanged and returns null.
     */
    public static Actor activateActor(int id, boolean force)
    {
        Debug.check(freeHead >= 0, "No available actor shells!");
        Debug.check(id < 0 || actorSlots[id] < 0, (new StringBuffer()).append("actor #").append(id).append(" has been already activated.").toString());
        short slot = (short) freeHead;
        if(slot < 0)
            return null;
        createActorShell(id, slot, force);
        if(actors[slot].activate(slot, id, force))
        {
            if(id >= 0)
                actorSlots[id] = slot;
            freeHead = nextActor[slot];
            if(freeHead >= 0)
                prevActor[freeHead] = -1;
            nextActor[slot] = activeHead;
            if(activeHead >= 0)
                prevActor[activeHead] = slot;
            activeHead = slot;
            Debug.actorActivated();
            return actors[slot];
        }
        return null;
    }

    /**
     * Picks the object type from the actor's class id. Records with flag 2 are skipped unless
     * forced, and a negative id uses pendingClassId. The first group of class ids becomes scene
     * objects and the second enemies; other ids get plain actors, except that the player object is
     * kept in its slot.
     */
    public static final void createActorShell(int id, int slot, boolean force)
    {
        if(id < 0 && !force)
            return;
        int classId;
        if(id >= 0)
        {
            if((GameData.actorData[2 + GameData.actorOffsets[id]] & 2) != 0 && !force)
                return;
            short kind = GameData.actorData[0 + GameData.actorOffsets[id]];
            classId = GameData.classIds[kind];
        } else
        {
            classId = pendingClassId;
        }
        if(classId < 0)
        {
            Debug.log("ClassID \u4e0d\u5b58\u5728 ");
            return;
        }
        switch(classId)
        {
        case 3:
        case 7:
        case 8:
        case 9:
        case 103:
        case 104:
        case 202:
        case 203:
        case 204:
        case 1000:
            actors[slot] = new SceneObject();
            break;

        case 4:
        case 100:
        case 101:
        case 102:
        case 105:
            actors[slot] = new Enemy();
            break;

        default:
            if(actors[slot] != player)
                actors[slot] = new Actor();
            break;
        }
        actors[slot].listIndex = -1;
        if(pendingClassId >= 0)
            pendingClassId = -1;
    }

    /**
     * Unlinks the slot from the active list, moving the head when the slot was first, and pushes
     * it onto the free list. The object stays in actors for reuse. Returns null when the actor
     * refuses to deactivate.
     */
    public static Actor deactivateActor(int slot)
    {
        int id = actors[slot].actorId;
        Debug.check(id < 0 || actorSlots[id] >= 0, (new StringBuffer()).append("actor ").append(id).append(" has not been activated yet.").toString());
        if(actors[slot].deactivate())
        {
            if(id >= 0)
                actorSlots[id] = -1;
            if(prevActor[slot] >= 0)
                nextActor[prevActor[slot]] = nextActor[slot];
            else
                activeHead = nextActor[slot];
            if(nextActor[slot] >= 0)
                prevActor[nextActor[slot]] = prevActor[slot];
            prevActor[slot] = -1;
            nextActor[slot] = freeHead;
            if(freeHead >= 0)
                prevActor[freeHead] = slot;
            freeHead = slot;
            Debug.activeActors--;
            if(Debug.actorLog)
                Debug.log((new StringBuffer()).append(" -- _active_actors_count ").append(Debug.activeActors).toString());
            return actors[slot];
        }
        return null;
    }

    /**
     * Activates an inactive actor on demand, forced and followed by entering, so callers get a
     * live object for any valid id.
     */
    public static Actor getActor(int id)
    {
        if(actorSlots[id] < 0)
            activateActor(id, true).entering();
        return actors[actorSlots[id]];
    }

    /**
     * Draws the map, the optional flash, actors, HUD and then the scene name. With flashFrames 6
     * and interval 2, the screen is filled on the frames where the count drops to 4, 2 and 0. The
     * fill covers the map, but actors are drawn over it.
     */
    public static void drawWorld(Graphics g)
    {
        scene.draw(g, Camera.x, Camera.y);
        if(flashFrames-- > 0 && flashFrames % flashInterval == 0)
            clearScreen(g, flashColor);
        drawActors(g);
        drawHud(g);
        drawSceneTitle(g, sceneId);
    }

    /**
     * Restarts the banner from phase 0.
     */
    public static void showSceneTitle()
    {
        titleShowing = true;
        titleOffset = 0;
        titlePhase = 0;
        titleHold = 0;
    }

    /**
     * The name slides up through a clip band at y 106, as tall as the title font plus 3. Phase 0
     * raises it 1 px per frame until it is fully in view, phase 1 holds it for 17 frames, and
     * phase 2 lifts it out of the top at 3 px per frame. With a 16 px font that is 19 frames in,
     * 17 held and 7 out.
     */
    public static void drawSceneTitle(Graphics g, int index)
    {
        if(titleShowing)
        {
            g.setColor(16777215);
            Font font = g.getFont();
            g.setFont(Style.fontTitle);
            g.setClip(0, 106, 240, Style.fontTitle.getHeight() + 3);
            if(titlePhase == 0)
            {
                titleOffset++;
                if(titleOffset >= Style.fontTitle.getHeight() + 3)
                    titlePhase = 1;
            } else
            if(titlePhase == 1)
            {
                if(titleHold++ > 15)
                {
                    titlePhase = 2;
                    titleHold = 0;
                }
            } else
            if(titlePhase == 2)
            {
                titleOffset += 3;
                if(titleOffset > 2 * (Style.fontTitle.getHeight() + 3))
                    titleShowing = false;
            }
            Util.drawString(g, sceneTitles[index], 120, 106 + Style.fontTitle.getHeight() + 3 - titleOffset, 17, 16764672, 9262607);
            // Restores the caller's font.
            g.setFont(font);
        }
    }

    /**
     * Skips actors with depth below 0 or without the visibility flags. Each remaining actor is
     * inserted before the first listed actor of equal or greater depth, so lower depths are drawn
     * first and appear underneath.
     */
    public static void drawActors(Graphics g)
    {
        int head = -1;
        // Build a draw list sorted by depth
        for(int i = activeHead; i >= 0; i = nextActor[i])
        {
            int depth = actors[i].depth;
            if(depth >= 0 && actors[i].hasFlag(0x80000000 | Actor.VISIBLE))
            {
                int next = head;
                int prev = -1;
                for(; next >= 0 && actors[next].depth < depth; next = drawNext[next])
                    prev = next;

                if(prev < 0)
                    head = i;
                else
                    drawNext[prev] = i;
                drawNext[i] = next;
            }
        }

        actorCursor = head;
        while(actorCursor >= 0)
        {
            actors[actorCursor].render(g);
            actorCursor = drawNext[actorCursor];
        }
    }

    /**
     * During a cutscene, the cutscene drives the camera. In the pan state the camera only settles;
     * otherwise it follows, with the flag passed to follow true only while no scripted action
     * timer runs.
     */
    public static void updateWorld()
    {
        updateActors();
        if(cutsceneId >= 0)
            updateCutscene();
        else
        if(state == 17)
            Camera.follow(false);
        else
            Camera.follow(Script.actionTimer <= 0);
        scene.update(Camera.x, Camera.y, sceneReset);
        sceneReset = false;
    }

    /**
     * Puts a new plain Actor in every slot each level. The player object survives and takes slot 0
     * without a sprite.
     */
    private static void createActors()
    {
        for(int i = 0; i < actors.length; i++)
        {
            actors[i] = new Actor();
            if(actors[i].sprite != null)
            {
                actors[i].sprite.release();
                actors[i].sprite = null;
            }
        }

        if(player == null)
            player = new PlayerHero();
        player.sprite = null;
        actors[0] = player;
    }

    /**
     * Chains all 100 slots into the free list in order 0 to 99 and empties the active list.
     */
    private static void resetActorLists()
    {
        if(Debug.actorLog)
            Debug.activeActors = 0;
        for(int i = 0; i < 100; i++)
        {
            nextActor[i] = i + 1;
            prevActor[i] = i - 1;
            actors[i].listIndex = -1;
        }

        prevActor[0] = -1;
        nextActor[99] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * The first pass over level actor ids decides which actors are active. Flag 4 keeps an actor
     * active; otherwise its cell bits must meet the visible cells and its rectangle must overlap
     * the view.
     */
    private static void updateActors()
    {
        long visibleCells = getCellMask(Camera.viewRect);
        // Activate actors that came into view and deactivate those that left it
        for(int i = GameData.actorCount - 1; i >= 0; i--)
        {
            short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
            boolean alwaysActive = (flags & 4) == 4;
            boolean inCells = (actorCells[i] & visibleCells) != 0L;
            boolean inView = Util.intersects(Camera.viewRect, getActorRect(i, Actor.tmpRect));
            boolean active = alwaysActive || inCells && inView;
            short slot = actorSlots[i];
            if(active)
            {
                Actor actor;
                if(slot < 0 && (actor = activateActor(i, false)) != null)
                    actor.entering();
            } else
            {
                Actor actor;
                if(slot >= 0 && (actor = deactivateActor(slot)) != null)
                    actor.onDeactivated();
                // When both bits 0x40 and 0x02 are set, leaving the view clears 0x02 in the
                // record. createActorShell checks that bit, so such an actor can activate again
                // the next time it comes into view.
                if((flags & 0x42) == 66)
                    Actor.setProperty(i, (short) 2, flags & ~2);
            }
        }

        // Second pass: each active actor gets one kind of update, in priority order: cutscene
        // step, scripted action, scripted move, then normal animation and logic.
        boolean inCutscene = cutsceneFrame >= 0 && cutsceneId >= 0;
        for(int i = activeHead; i >= 0; i = actorCursor)
        {
            actorCursor = nextActor[i];
            Actor actor = actors[i];
            if(inCutscene && actor.cutsceneIndex >= 0)
            {
                actor.animate();
                actor.stepCutscene();
            } else
            if(Script.actionTimer > 0 && actor.scriptedAction && state != 19)
            {
                actor.animate();
                actor.scriptAction();
                // When stepActions returns false and the current script is blocking, control
                // passes to the script state, and the remaining actors wait until the next frame.
                if(!Script.stepActions() && Script.current != null && Script.current.blocking)
                {
                    setState(16);
                    return;
                }
            } else
            if(Script.moveTimer > 0 && actor.scriptedMove && state != 19)
            {
                actor.scriptMove();
                if(!Script.stepMoves() && Script.current != null && Script.current.blocking)
                {
                    setState(16);
                    return;
                }
            } else
            {
                if(!Enemy.frozen || !(actor instanceof Enemy))
                {
                    // checkHurt runs on each frame where the player's blinkTimer, decremented
                    // here, was above 0.
                    if(actor == player && player.blinkTimer-- > 0)
                        player.checkHurt();
                    actor.animate();
                }
                // In the pan state the player does not update; other actors do.
                if(state == 17)
                {
                    if(actor != player)
                    {
                        actor.update();
                    }
                } else
                {
                    // While a script timer runs, the normal update stops at the player, and actors
                    // later in the list are not updated this frame.
                    if((Script.moveTimer > 0 || Script.actionTimer > 0) && actor == player)
                        return;
                    actor.update();
                    if(state == 16)
                        return;
                    // The camera recentres after each normal update: on the scripted target if one
                    // is set, otherwise on the player.
                    if(Camera.target != null)
                        Camera.target.centerCamera();
                    else
                    if(player == actor)
                        player.centerCamera();
                }
            }
        }

    }

    /**
     * Splits the map into 256-unit cells and sets bit row × columns + column for each cell the
     * rectangle covers, clamped to the map. For example, a map 1024 wide has 4 columns, and a
     * rectangle from x 300 to 600 in row 0 covers columns 1 and 2, giving mask 6. The grid must
     * hold at most 64 cells for the bits to stay distinct.
     */
    public static long getCellMask(short[] rect)
    {
        long mask = 0L;
        int maxColumn = Scene.map.width - 1 >> 8;
        int maxRow = Scene.map.height - 1 >> 8;
        int right = rect[2] >> 8;
        if(right > maxColumn)
            right = maxColumn;
        int bottom = rect[3] >> 8;
        if(bottom > maxRow)
            bottom = maxRow;
        int top = rect[1] >> 8;
        if(top < 0)
            top = 0;
        int left = rect[0] >> 8;
        if(left < 0)
            left = 0;
        int columns = maxColumn + 1;
        long rowBit = 1L << top * columns;
        for(; top <= bottom; top++)
        {
            for(int column = left; column <= right; column++)
                mask |= rowBit << column;

            rowBit <<= columns;
        }

        return mask;
    }

    /**
     * Copies the four rectangle words (left, top, right, bottom) from the actor's record into rect
     * and returns it.
     */
    public static short[] getActorRect(int id, short[] rect)
    {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[id] + 10, rect, 0, 4);
        return rect;
    }

    /**
     * Returns the index of the first cutscene that lists the actor, or -1.
     */
    public static int findCutscene(int actorId)
    {
        for(int i = 0; i < GameData.cutsceneCount; i++)
        {
            for(int j = 0; j < GameData.cutsceneActorCounts[i]; j++)
                if(GameData.cutsceneActors[i][j] == actorId)
                    return i;

        }

        return -1;
    }

    /**
     * Clears all cutscene roles, then activates each listed actor through getActor, numbers it in
     * list order and runs its first step. cutsceneLeader must be set beforehand; when its property
     * KIND|15 is 0 or 1, the UI switches to mode 0.
     */
    public static void startCutscene()
    {
        for(int i = activeHead; i >= 0; i = nextActor[i])
            actors[i].cutsceneIndex = -1;

        cutsceneFrame = 0;
        cutsceneTick = 0;
        for(int i = 0; i < GameData.cutsceneActorCounts[cutsceneId]; i++)
        {
            Actor actor = getActor(GameData.cutsceneActors[cutsceneId][i]);
            actor.cutsceneIndex = i;
            actor.cutsceneTimer = 0;
            actor.stepCutscene();
        }

        if(cutsceneLeader.getProperty(Actor.KIND | 15) == 0 || cutsceneLeader.getProperty(Actor.KIND | 15) == 1)
            Ui.setMode(0);
    }

    /**
     * Resets the cutscene state, removes the actor stored in cutsceneActorId and returns the UI to
     * mode 3. A player that took part goes back to action 0 with its flags masked and set again.
     */
    public static void endCutscene()
    {
        cutsceneId = -1;
        cutsceneFrame = -1;
        cutsceneTick = -1;
        short slot = actorSlots[cutsceneActorId];
        if(slot >= 0)
            actors[slot].remove(false);
        cutsceneActorId = -1;
        cutsceneLeader = null;
        Ui.setMode(3);
        if(player.cutsceneIndex >= 0)
        {
            player.leaveCutscene();
            player.changeAction(0, -1, true);
            player.flags &= 0x300000ff;
            player.setFlag(1077936128);
        }
    }

    /**
     * Runs world updates without drawing until the cutscene ends.
     */
    public static void skipCutscene()
    {
        while(cutsceneId >= 0 && cutsceneFrame >= 0)
            updateWorld();
    }

    /**
     * Skipping applies only when the leader's property is 0, a cutscene was running at the start
     * of the frame, and mask 4096 is pressed.
     */
    public static void checkCutsceneSkip(boolean wasCutscene)
    {
        if(cutsceneLeader != null && cutsceneLeader.getProperty(Actor.KIND | 15) == 0 && wasCutscene && Input.isPressed(4096))
            skipCutscene();
    }

    /**
     * The first call while cutsceneFrame is -1 starts the cutscene. Each later call advances one
     * frame, or one frame per three calls in slow motion, so a 30-frame cutscene lasts 30 calls
     * normally and 90 slowed. At the end, a cutscene running as state 19 returns to the previous
     * state.
     */
    public static void updateCutscene()
    {
        if(cutsceneFrame < 0)
        {
            startCutscene();
        } else
        {
            if(Ui.slowMotion)
            {
                cutsceneTick++;
                if(cutsceneTick % 3 == 0)
                    cutsceneFrame++;
            } else
            {
                cutsceneTick += 3;
                cutsceneFrame++;
            }
            if(cutsceneFrame >= GameData.cutsceneLengths[cutsceneId])
            {
                endCutscene();
                if(state == 19)
                    setState(prevState);
            } else
            if(cutsceneLeader.getProperty(Actor.KIND | 15) != 2 && cutsceneLeader.getProperty(Actor.KIND | 15) != 1)
            {
                // For leader values other than 1 and 2 the camera aims at the leader's position,
                // passing true to follow only while the leader's cutsceneTimer is 0.
                Camera.targetX = cutsceneLeader.faceX >> 8;
                Camera.targetY = cutsceneLeader.faceY >> 8;
                if(cutsceneLeader.cutsceneTimer == 0)
                    Camera.follow(true);
                else
                    Camera.follow(false);
            } else
            {
                Camera.follow(true);
                if(cutsceneLeader.getProperty(Actor.KIND | 15) == 1)
                    player.centerCamera();
            }
        }
    }

    /**
     * Writes active actors' state back into their records and stores the persistent ones under the
     * current scene before loading, so restoreActors can apply them when this scene loads again.
     */
    public static void changeScene(int newScene, int x, int y, int direction, boolean inCutscene)
    {
        spawnX = x;
        spawnY = y;
        spawnDirection = direction;
        spawnInCutscene = inCutscene;
        storeActorStates();
        saveActors(sceneId);
        loadMode = 2;
        loadScene(newScene);
    }

    /**
     * Remembers the outgoing scene so load step 1 can release its animations, then starts loading.
     */
    public static void loadScene(int newScene)
    {
        previousSceneId = sceneId;
        sceneId = newScene;
        setState(3);
    }

    /**
     * For active actors that pass the hasFlag test, copies flags, pixel position (8.8 shifted
     * down), direction and action into words 2, 8, 9, 7 and 3 of their records.
     */
    public static final void storeActorStates()
    {
        for(int i = activeHead; i >= 0; i = nextActor[i])
        {
            Actor actor = actors[i];
            if(actor != null && actor.hasFlag(-2147483628))
            {
                Actor.setProperty(actor.actorId, (short) 2, actor.flags);
                Actor.setProperty(actor.actorId, (short) 8, actor.faceX >> 8);
                Actor.setProperty(actor.actorId, (short) 9, actor.faceY >> 8);
                Actor.setProperty(actor.actorId, (short) 7, actor.direction);
                Actor.setProperty(actor.actorId, (short) 3, actor.current);
            }
        }

    }

    /**
     * Saves actors whose record has both bits 4 and 0x10: first the record words listed in
     * fields[0], then, when the actor is active, the key entries listed in fields[1], all in one
     * array under type 0 and this scene. getSaveFields must return exactly two lists.
     */
    public static final void saveActors(int savedScene)
    {
        for(int i = GameData.actorCount - 1; i >= 0; i--)
        {
            short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
            if(((flags & 4) == 4 && (flags & 0x10) == 16 ? 1 : 0) != 0)
            {
                byte[][] fields = Actor.getSaveFields();
                Actor actor = null;
                if(actorSlots[i] >= 0)
                {
                    actor = actors[actorSlots[i]];
                }
                if(fields != null)
                {
                    if(fields.length != 2)
                    {
                        System.out.println("ERROR: , \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
                    } else
                    {
                        int propertyCount = fields[0] == null ? 0 : fields[0].length;
                        short[] values = new short[propertyCount + (fields[1] == null ? 0 : fields[1].length)];
                        int pos = 0;
                        if(fields[0] != null)
                        {
                            for(int j = 0; j < propertyCount; j++)
                                values[pos++] = GameData.actorData[(fields[0][j] & 0xff) + GameData.actorOffsets[i]];

                        }
                        if(fields[1] != null && actor != null)
                        {
                            for(int j = 0; j < fields[1].length; j++)
                                values[pos++] = actor.key[fields[1][j]];

                        }
                        putSaved(0, savedScene, i, values);
                    }
                }
            }
        }

    }

    /**
     * Packs type into bits 30-31, scene into bits 24-29 and id into bits 0-23. For example, type
     * 0, scene 3, id 17 gives 3 << 24 | 17 = 50331665.
     */
    public static final int makeSaveKey(int type, int savedScene, int id)
    {
        return (type & 3) << 30 | (savedScene & 0x3f) << 24 | id & 0xffffff;
    }

    public static final void putSaved(int type, int savedScene, int id, short[] values)
    {
        savedActors.put(String.valueOf(makeSaveKey(type, savedScene, id)), values);
    }

    /**
     * Reapplies this scene's type 0 entries in the order saveActors wrote them: record words
     * first, copied into both the record and the live actor's fields, then key entries. An actor
     * whose restored flags mark it removed is removed; actors not active are reported and skipped.
     */
    private static final void restoreActors(int savedScene)
    {
        Enumeration keys = savedActors.keys();
        while(keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            int packed = Integer.parseInt(key);
            if(savedScene == (packed >> 24 & 0x3f))
            {
                int type = packed >> 30 & 3;
                int id = packed & 0xffffff;
                short[] values = (short[]) savedActors.get(key);
                switch(type)
                {
                case 0:
                {
                    if(actorSlots[id] < 0)
                    {
                        System.out.println((new StringBuffer()).append("\u6c38\u4e45\u6027\u5bf9\u8c61\u6ca1\u6709\u5168\u5c40\u6fc0\u6d3b\uff0cactorId = ").append(id).toString());
                        continue;
                    }
                    Actor actor = actors[actorSlots[id]];
                    if(actor != null && actor.hasFlag(-2147483628))
                    {
                        byte[][] fields = Actor.getSaveFields();
                        if(fields != null)
                        {
                            int pos = 0;
                            if(fields[0] != null)
                            {
                                int count = fields[0].length;
                                for(int j = 0; j < count; j++)
                                {
                                    short value = values[pos++];
                                    Actor.setProperty(actor.actorId, fields[0][j], value);
                                    if(fields[0][j] == 2)
                                        actor.flags = value;
                                    else
                                    if(fields[0][j] == 8)
                                        actor.faceX = value << 8;
                                    else
                                    if(fields[0][j] == 9)
                                        actor.faceY = value << 8;
                                    else
                                    if(fields[0][j] == 7)
                                    {
                                        actor.direction = value;
                                        actor.setDirection(actor.direction);
                                    } else
                                    if(fields[0][j] == 3)
                                    {
                                        actor.current = value;
                                        actor.setAction(actor.current);
                                    }
                                }

                            }
                            if(actor.hasFlag(0x80000000 | Actor.REMOVED))
                            {
                                actor.remove(false);
                                continue;
                            }
                            if(fields[1] != null)
                            {
                                int count = fields[1].length;
                                for(int j = 0; j < count; j++)
                                    actor.key[fields[1][j]] = values[pos++];

                            }
                            System.out.println((new StringBuffer()).append("\u66f4\u6539\u5bf9\u8c61\uff0cactorID = ").append(actor.actorId).toString());
                        }
                    }
                    continue;
                }

                default:
                    continue;
                }
            }
        }
    }

    /**
     * Loads only images still missing, so repeated calls reuse them. The border image is also
     * created rotated 270°, rotated 90°, and mirrored then rotated 90°, using Sprite transform
     * codes 6, 5 and 7.
     */
    public static void loadHudImages()
    {
        if(hudImages == null)
            hudImages = new Image[4];
        if(hudImages[0] == null)
            hudImages[0] = Util.loadImage("001");
        if(hudImages[1] == null)
            hudImages[1] = Util.loadImage("002");
        if(hudImages[2] == null)
            hudImages[2] = Util.loadImage("003");
        if(hudImages[3] == null)
            hudImages[3] = Util.loadImage("ui");
        if(borderImages == null)
            borderImages = new Image[4];
        if(borderImages[0] == null)
        {
            borderImages[0] = Util.loadImage("border");
            int width = borderImages[0].getWidth();
            int height = borderImages[0].getHeight();
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 6);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 5);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 7);
        }
        if(numberImages == null)
            numberImages = new Image[2];
        if(numberImages[0] == null)
            numberImages[0] = Util.loadImage("num1");
        if(numberImages[1] == null)
            numberImages[1] = Util.loadImage("num2");
    }

    /**
     * Each bar is its image clipped to a width proportional to the stat: 76 × key[0] / key[1] for
     * the first, 69 × key[2] / key[3] for the second, and at most 45 for the third. For example,
     * key[0] 30 of key[1] 60 shows 38 px. The frame image and the name go on top.
     */
    public static void drawHud(Graphics g)
    {
        Actor actor = player;
        int barHeight = 5;
        int thinHeight = 2;
        if(hudImages[3] != null)
        {
            hudImages[3].getHeight();
            int hpX = 38;
            int mpX = 45;
            int expX = 52;
            int hpY = 9;
            int mpY = 20;
            int expY = 32;
            int hpWidth = 76;
            int mpWidth = 69;
            int expWidth = 45;
            g.setClip(hpX, hpY, hpWidth * actor.key[0] / actor.key[1], barHeight);
            g.drawImage(hudImages[0], hpX, hpY, 0);
            g.setClip(mpX, mpY, mpWidth * actor.key[2] / actor.key[3], barHeight);
            g.drawImage(hudImages[1], hpX, mpY, 0);
            g.setClip(expX, expY, Math.min(expWidth, expWidth * actor.key[35] / actor.key[11]), thinHeight);
            g.drawImage(hudImages[2], hpX, expY, 0);
            g.setClip(0, 0, 240, 320);
            g.drawImage(hudImages[3], 0, 0, 20);
            Util.drawString(g, player.name, 35, 27, 0, 15921541, 11163418);
        }
    }

    /**
     * Clears script variables, counters and saved actor values, and sets the two body slots from
     * hero config row 1.
     */
    public static void resetProgress()
    {
        for(int i = 0; i < Script.vars.length; i++)
            Script.vars[i] = 0;

        for(int i = 0; i < Script.counters.length; i++)
            Script.counters[i] = 0;

        savedActors.clear();
        HeroData.body[0] = Item.find((short) 2, GameData.heroConfig[1][3]);
        HeroData.body[1] = Item.find((short) 2, GameData.heroConfig[1][5]);
    }

    private static void exitGameMenu()
    {
        gameMenuImage = null;
        System.gc();
    }

    private static void gameMenuTick()
    {
        GameMenu.tick();
    }

    private static void drawGameMenu(Graphics g)
    {
        GameMenu.draw(g);
    }

    private static void enterGameMenu()
    {
    }

    /**
     * Music resumes on show only when no interruption is pending; otherwise it waits for the key
     * that clears the interruption.
     */
    public void showNotify()
    {
        if(!interrupted && Sound.enabled)
            Music.play(0);
        if(state != 7) { }
    }

    /**
     * At stage 1 the first hide only moves startup to stage 2. Later hides pause music and,
     * outside the intro, set interrupted.
     */
    public void hideNotify()
    {
        if(startupStage == 1)
        {
            startupStage++;
            return;
        }
        if(Sound.enabled)
            Music.pause();
        if(state != 0)
            interrupted = true;
    }

    /**
     * In the choice state, a tap above y 145 aims at option 0 and a tap below at option 1; tapping
     * the already selected option sends key code 5. The touch then goes to the game menu, to
     * handleTouch for menu-like states, or to the player in the play, script, dialog and choice
     * states.
     */
    public void pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        if(state == 18)
            if(y < 145)
            {
                if(choiceIndex != 0)
                    choiceIndex = 0;
                else
                    instance.keyPressed(5);
            } else
            if(choiceIndex != 1)
                choiceIndex = 1;
            else
                instance.keyPressed(5);
        if(state == 20)
            GameMenu.pointerPressed(x, y);
        else
        if(state != 4 && state != 16 && state != 15 && state != 18)
            handleTouch(x, y);
        else
            player.handleTouch(x, y);
    }

    /**
     * Releasing clears input, which also undoes key bits set by the synthetic presses that
     * handleTouch sends.
     */
    public void pointerReleased(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        Input.clear();
    }

    /**
     * Uses only the first four values of an area.
     */
    public static boolean hitTest(int x, int y, short[] area)
    {
        return Util.contains(x, y, new short[] {
            area[0], area[1], area[2], area[3]
        });
    }

    /**
     * Turns taps into key presses through keyPressed, so they pass the same mapping and locks as
     * real keys. Open message boxes take the tap first, and in prompt-like states the soft key
     * areas 0 and 1 send codes 6 and 7.
     */
    public static void handleTouch(int x, int y)
    {
        if(noSaveShown)
        {
            instance.keyPressed(5);
            return;
        }
        if(overwriteShown)
        {
            if(hitTest(x, y, touchAreas[9]))
                instance.keyPressed(6);
            else
            if(hitTest(x, y, touchAreas[10]))
                instance.keyPressed(7);
            return;
        }
        if(state == 22 || state == 10 || state == 9 || state == 21)
        {
            if(hitTest(x, y, touchAreas[0]))
                instance.keyPressed(6);
            else
            if(hitTest(x, y, touchAreas[1]))
                instance.keyPressed(7);
        }
        if(state == 2)
        {
            if(hitTest(x, y, touchAreas[2]))
                instance.keyPressed(1);
            else
            if(hitTest(x, y, touchAreas[3]))
                instance.keyPressed(5);
            else
            if(hitTest(x, y, touchAreas[4]))
                instance.keyPressed(2);
        }
        // In sound setting, the first tap on a row selects it, and a second tap on the selected
        // row confirms with code 5.
        if(state == 21)
            if(hitTest(x, y, touchAreas[5]))
            {
                if(menuIndex == touchAreas[5][4])
                    instance.keyPressed(5);
                else
                    menuIndex = touchAreas[5][4];
            } else
            if(hitTest(x, y, touchAreas[6]))
                if(menuIndex == touchAreas[6][4])
                    instance.keyPressed(5);
                else
                    menuIndex = touchAreas[6][4];
        if(state == 9)
        {
            if(hitTest(x, y, touchAreas[7]))
                instance.keyPressed(3);
            else
            if(hitTest(x, y, touchAreas[8]))
                instance.keyPressed(4);
        }
        if(state == 8)
        {
            if(x < 50 && y > 270)
                instance.keyPressed(6);
            else
            if(x > 190 && y > 270)
                instance.keyPressed(7);
        }
        if(state == 7)
        {
            if(x > 90 && x < 150 && y > 100 && y < 120)
            {
                if(menuIndex != 0)
                    menuIndex = 0;
                else
                    instance.keyPressed(6);
            } else
            if(x > 90 && x < 150 && y > 120 && y < 140)
            {
                if(menuIndex != 1)
                    menuIndex = 1;
                else
                    instance.keyPressed(6);
            } else
            if(x > 90 && x < 150 && y > 140 && y < 160)
                if(menuIndex != 3)
                    menuIndex = 3;
                else
                    instance.keyPressed(6);
        }
    }

    /**
     * Loads the splash pictures and sets the logo layout. Any failure is swallowed and leaves the
     * later images unset.
     */
    public void loadSplashImages()
    {
        try
        {
            spStar = Image.createImage("/bin/sp/star.png");
            spGameLogo = Image.createImage("/bin/sp/gameLogo.png");
            spSoundAsk = Image.createImage("/bin/sp/soundAsk.png");
            spLogos = new Image[6];
            for(int i = 0; i < spLogos.length; i++)
                spLogos[i] = Image.createImage((new StringBuffer()).append("/bin/sp/logo").append(i).append(".png").toString());

            spBackground = Image.createImage("/bin/sp/bg.png");
            spLogo51 = Image.createImage("/bin/sp/logo51.png");
            spLogo52 = Image.createImage("/bin/sp/logo52.png");
            // The switch is on the fixed screen height 320, so only that case applies.
            switch(320)
            {
            case 240:
                logoColumns[0] = 100;
                logoColumns[1] = 160;
                logoColumns[2] = 220;
                logoOffsetY = 20;
                break;

            case 320:
                logoColumns[0] = 49;
                logoColumns[1] = 120;
                logoColumns[2] = 190;
                logoOffsetY = 58;
                logoBaseY = 38;
                break;

            default:
                break;
            }
            starX = 240 - 5 * (starGap + spStar.getWidth() / 2) - spLogos[2].getWidth() - starGap >> 1;
            starY = 160;
            starGap = 2;
        }
        catch(Exception ex) { }
    }

    /**
     * Shows the game logo centred on black for 20 frames, then moves to the splash sound prompt.
     */
    public static void drawSpLogo(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(spGameLogo, 240 - spGameLogo.getWidth() >> 1, 160 - spGameLogo.getHeight() >> 1, 20);
        splashTimer++;
        if(splashTimer >= 20)
            setState(12);
    }

    /**
     * Draws the prompt at the bottom left (anchor 36) without clearing first. Either answer sets
     * the sound option and moves to the logo sequence.
     */
    public static void drawSpSoundAsk(Graphics g)
    {
        g.drawImage(spSoundAsk, 0, 320, 36);
        if(Input.isPressed(20480))
        {
            soundImage = null;
            Sound.enabled = true;
            Music.play(0);
            setState(13);
        } else
        if(Input.isPressed(8192))
        {
            soundImage = null;
            Sound.enabled = false;
            setState(13);
        }
    }

    public static void drawSpLogos(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawLogoSequence(g);
    }

    /**
     * Draws row page of logoFrames over the background and advances one row per call. After the
     * last of the 34 rows, the splash images are dropped and the main menu opens.
     */
    private static void drawLogoSequence(Graphics g)
    {
        g.drawImage(spBackground, 120, 160, 3);
        for(int i = 0; i < 3; i++)
            if(logoFrames[page][i * 2] != -1)
            {
                int x = logoColumns[i];
                if(logoFrames[page][i * 2] == 3)
                    x = logoColumns[0];
                else
                if(logoFrames[page][i * 2] == 4)
                    x = logoColumns[2];
                if(logoFrames[page][i * 2] == 5)
                {
                    int[] shift = {
                        0, -1, -1
                    };
                    // Image 5 picks by offset: 18 draws logo51, 15 draws logo image 5, -2 draws
                    // logo52, and 0 draws nothing. The extra images use anchor 17 (HCENTER|TOP)
                    // and sit one pixel left in columns 1 and 2.
                    if(logoFrames[page][i * 2 + 1] == logoSteps[0])
                        g.drawImage(spLogo51, x + shift[i], 73 + logoBaseY, 1 | 0x10);
                    else
                    if(logoFrames[page][i * 2 + 1] == logoSteps[1])
                        g.drawImage(spLogos[logoFrames[page][i * 2]], x, 100 + logoOffsetY, 3);
                    else
                    if(logoFrames[page][i * 2 + 1] == logoSteps[2])
                        g.drawImage(spLogo52, x + shift[i], 72 + logoBaseY, 1 | 0x10);
                } else
                {
                    // Other images are centred (anchor 3) at the column x and at offset + 100 +
                    // logoOffsetY.
                    g.drawImage(spLogos[logoFrames[page][i * 2]], x, logoFrames[page][i * 2 + 1] + 100 + logoOffsetY, 3);
                }
            }

        page++;
        if(page >= logoFrames.length)
        {
            unloadSplashImages();
            setState(2);
        }
    }

    public static void unloadSplashImages()
    {
        spGameLogo = null;
        spSoundAsk = null;
        spStar = null;
        spBackground = null;
        for(int i = 0; i < spLogos.length; i++)
            spLogos[i] = null;

        spLogos = null;
        spLogo51 = null;
        spLogo52 = null;
        spExtra = null;
        page = 0;
    }

    public static int getLoadProgress()
    {
        return loadProgress;
    }

    public static int stepLoad()
    {
        return performLoadStep();
    }

    /**
     * RC4 key schedule: the identity permutation is shuffled with the key bytes, repeated
     * cyclically, and both stream indices restart at 0.
     */
    private void initRc4(byte[] key)
    {
        for(int i = 0; i < 256; i++)
            rc4State[i] = (byte) i;

        int j = 0;
        for(int i = 0; i < 256; i++)
        {
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Folds the string's bytes from last to first as hash × 147 XOR byte, starting from 147, with
     * int overflow wrapping. For example, a single byte 65 gives 147 × 147 = 21609, and 21609 XOR
     * 65 = 21544.
     */
    private static final int hashString(String text)
    {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try
        {
            int i = bytes.length;
            while(i > 0)
            {
                i--;
                hash = hash * 147 ^ bytes[i];
            }
            return hash;
        }
        catch(Exception ex)
        {
            return hash;
        }
    }

    /**
     * Returns 0 until startup reaches stage 1, real time afterwards.
     */
    public static long now()
    {
        if(startupStage >= 1)
            return System.currentTimeMillis();
        return 0L;
    }

    /**
     * Returns null until stage 1. With an owner class the path is resolved by that class; without
     * one, a leading slash is added and the path is resolved from the jar root.
     */
    public static InputStream openResource(Class owner, String path)
    {
        if(startupStage >= 1)
        {
            if(owner != null)
                return owner.getResourceAsStream(path);
            if(!path.startsWith("/"))
                path = (new StringBuffer()).append("/").append(path).toString();
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Each char has 1 subtracted and is then XORed with its position. For example, code 100 at
     * position 2 becomes 99 XOR 2 = 97.
     */
    private String decodeString(String text)
    {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int key = (char) 0;
        for(int i = 0; i < chars.length; i++)
            chars[i] = (char)(chars[i] - 1 ^ key++);

        return new String(chars);
    }

    /**
     * XORs length bytes with the RC4 keystream into out. The stream position carries over to the
     * next call.
     */
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length)
    {
        int i = rc4I;
        int j = rc4J;
        for(int n = 0; n < length; n++)
        {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
            out[outOffset + n] = (byte)(in[inOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }

        rc4I = i;
        rc4J = j;
    }

    /**
     * Loads the SHA-1 starting values and allocates a fresh 64-byte block buffer and an 80-word
     * schedule.
     */
    private final void sha1Reset()
    {
        shaH0 = 0x67452301;
        shaH1 = 0xefcdab89;
        shaH2 = 0x98badcfe;
        shaH3 = 0x10325476;
        shaH4 = 0;
        shaBits = 0L;
        shaBufferLength = 0;
        shaH4 = 0xc3d2e1f0;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Stores value in four bytes, big-endian.
     */
    private static void writeInt(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * One SHA-1 compression of a 64-byte block: 16 big-endian words are expanded to 80 with a
     * one-bit left rotation, then four rounds of 20 steps, each with its own mixing function, are
     * added into the chaining values.
     */
    private void sha1Block(byte[] block, int offset)
    {
        int[] words = shaWords;
        int i = 0;
        while(i < 16)
        {
            words[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        for(int t = 16; t < 80; t++)
        {
            int x = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = x << 1 | x >>> 31;
        }

        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;
        int t;
        for(t = 0; t < 20; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[t] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(; t < 40; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(; t < 60; t++)
        {
            // Subtracting these constants equals adding the third- and fourth-round SHA-1
            // constants under 32-bit wraparound.
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t] - 0x70e44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(; t < 80; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] - 0x359d3e2a;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        // Counts bits of whole blocks only; sha1Finish adds the buffered tail.
        shaBits += 512L;
    }

    /**
     * Pads with 0x80, zeros and the 64-bit bit length, using an extra block when 56 or more bytes
     * are buffered, then writes the five chaining values big-endian. The length is taken before
     * padding because sha1Block adds 512 per block. The buffers are dropped, so sha1Reset must run
     * before the next hash.
     */
    private final void sha1Finish(byte[] out, int offset)
    {
        byte[] buffer = shaBuffer;
        if(buffer != null)
        {
            int pos = shaBufferLength;
            long bits = shaBits + (pos << 3);
            buffer[pos++] = (byte) -128;
            if(pos > 56)
            {
                while(pos < 64)
                    buffer[pos++] = (byte) 0;
                sha1Block(buffer, 0);
                pos = 0;
            }
            while(pos < 56)
                buffer[pos++] = (byte) 0;
            writeInt(buffer, 56, (int)(bits >> 32));
            writeInt(buffer, 60, (int) bits);
            sha1Block(buffer, 0);
            shaBuffer = null;
            shaWords = null;
        }
        writeInt(out, offset, shaH0);
        writeInt(out, offset + 4, shaH1);
        writeInt(out, offset + 8, shaH2);
        writeInt(out, offset + 12, shaH3);
        writeInt(out, offset + 16, shaH4);
    }

    private final byte[] sha1Digest()
    {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Tops up a partly filled buffer first, hashes whole 64-byte blocks straight from the input,
     * and buffers the rest. With 10 bytes buffered, 100 new bytes fill the buffer with 54, and the
     * remaining 46 are buffered.
     */
    private final void sha1Update(byte[] in, int offset, int length)
    {
        if(shaBufferLength > 0)
        {
            int space = 64 - shaBufferLength;
            if(length >= space)
            {
                System.arraycopy(in, offset, shaBuffer, shaBufferLength, space);
                sha1Block(shaBuffer, 0);
                shaBufferLength = 0;
                offset += space;
                length -= space;
            }
        }
        for(; length >= 64; length -= 64)
        {
            sha1Block(in, offset);
            offset += 64;
        }

        System.arraycopy(in, offset, shaBuffer, shaBufferLength, length);
        shaBufferLength += length;
    }

    /**
     * Returns null until stage 1 or when nothing is displayed.
     */
    public static Displayable currentDisplayable()
    {
        return Display.getDisplay(midlet).getCurrent() == null ? null : startupStage < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void advanceStartup()
    {
        startupStage++;
    }

    /**
     * Reads four bytes as a big-endian int.
     */
    private static int readInt(byte[] buffer, int offset)
    {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    // Decrypts the protected resource (RC4 keyed by SHA-1) and verifies its SHA-1 digest
    private byte[] decryptData(byte[] key, byte[] encrypted)
    {
        // Layout: byte 0 version, bytes 1-7 hashed together with the key to form the RC4 key,
        // bytes 8 onward encrypted. Decrypted: int size, int marker that must be -1, the payload,
        // then a 20-byte SHA-1 over the 8 header bytes and everything before the digest.
        int length = encrypted.length;
        // For example, 4194 bytes give 4186 decrypted bytes, the digest at 4166-4185 and 4158
        // payload bytes. Input under 36 bytes, or with another version, is rejected.
        if(length >= 36 && encrypted[0] == dataVersion)
        {
            sha1Reset();
            sha1Update(encrypted, 1, 7);
            sha1Update(key, 0, key.length);
            initRc4(sha1Digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(encrypted, 8, plain, 0, length - 8);
            sha1Reset();
            sha1Update(encrypted, 0, 8);
            sha1Update(plain, 0, length - 28);
            byte[] digest = sha1Digest();
            for(int i = 0; i < 20; i++)
                if(digest[i] != plain[length - 28 + i])
                    throw new IllegalArgumentException();

            // The result takes the stated size, which must be at least length - 36 to hold the
            // copied payload.
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];
            if(marker == -1)
            {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings and decrypts the loaded buffer;
     * any failure gives null.
     */
    private byte[] loadEncryptedData()
    {
        try
        {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("de2;4272").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("486;1d1d").getBytes(), 0, key, 8, 8);
            return decryptData(key, data);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * The first 80 payload bytes are 20 big-endian ints, kept as decimal strings in checkStrings;
     * the rest is the splash image. If decryption or image creation fails, the MIDlet is
     * destroyed.
     */
    private void loadSplashData()
    {
        try
        {
            data = loadEncryptedData();
            int offset = 0;
            for(int i = 0; i < checkStrings.length; i++)
            {
                checkStrings[i] = (new StringBuffer()).append("").append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
                offset += 4;
            }

            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if(splashImage == null)
                midlet.notifyDestroyed();
        }
        catch(Exception ex)
        {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws text in white over a one-pixel black outline on four sides.
     */
    private static final void drawEffect(Graphics g, String text, int x, int y)
    {
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(text, x, y, 20);
    }

    /**
     * Called once by run after the splash; run prints any exception it throws.
     */
    public void runStartupHooks()
        throws Exception
    {
        ((CMIDlet) midlet).onSplashFinished();
        ((CMIDlet) midlet).startGame();
    }

    private void splashTick()
    {
    }

    /**
     * Splash constructor: sets up timing, decryption and display, but the splash loop starts only
     * when startThread is called.
     */
    public GameCanvas(MIDlet owner)
    {
        splashFrameDelay = 64;
        splashDuration = 2048L;
        splashElapsed = 0L;
        midlet = owner;
        loadSplashData();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread()
    {
        new Thread(this).start();
    }

    /**
     * True when the reference value differs from the hash of check string 10 minus splashElapsed.
     * The result depends on the splash paint having decoded that string first.
     */
    public static boolean checkKey10()
    {
        return checkValue10 != hashString(checkStrings[10]) - splashElapsed;
    }

    public static boolean checkKey2()
    {
        return checkValue2 != hashString(checkStrings[2]) - splashElapsed;
    }

    public static boolean checkKey9()
    {
        return checkValue9 != hashString(checkStrings[9]) - splashElapsed;
    }
}
