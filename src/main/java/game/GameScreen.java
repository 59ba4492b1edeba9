/*
 * Runs the whole game screen as one frame-driven state machine: update() advances the current
 * state (splash, network prompt, loading, opening movie, title, menus, character select, play,
 * results, ranking) and paint() draws it, with several menu screens also reading their keys inside
 * paint. Most screen changes go through startTransition, whose tile wipe runs for some frames with
 * input off and then hands its target code to the dispatch switch at the top of update, which
 * calls setState or setPauseScreen. Gameplay sprites come from fixed static pools reused by
 * scanning for status 0, and live ones sit in the circular list headed by objectList, which is
 * updated, swept and rendered each play frame. Stage spawn tables read by loadObjects,
 * loadPrisoners and loadItems are consumed by spawnVisible and the trigger methods, while loading
 * work is spread over frames by loadMenuStep and loadStageStep behind a progress bar.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.CanvasGraphics;
import unnamed.Image2;
import unnamed.IntroScreen;
import unnamed.KeyState;
import unnamed.MovieLoader;
import unnamed.NetworkLoader;
import unnamed.OpeningMovie;
import unnamed.SoundClip;
import unnamed.SoundManager;
import unnamed.Storage;

public final class GameScreen implements Text {
    public static final boolean DEBUG;
    /**
     * Text ids of the main-menu rows in display order; ids 38 and 39 open network pages rather
     * than changing state, and id 1 is drawn as image 29 instead of a string.
     */
    private static byte[] mainMenuItems;
    /**
     * Indexed by menuIndex: the state entered when a main-menu row is confirmed. The -1 entries
     * sit under the two network rows, which branch off before this table is read.
     */
    private static int[] menuStates;
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * Centre coordinates of the 240 by 320 layout, 120 and 160, used as the x of centred text and
     * buttons and as the y of the loading bar.
     */
    public static final int HALF_WIDTH = SCREEN_WIDTH >> 1;
    public static final int HALF_HEIGHT = SCREEN_HEIGHT >> 1;
    /**
     * Main-menu cursor; it is kept between visits, so returning to the menu highlights the row
     * chosen last.
     */
    private int menuIndex = 0;
    /**
     * Continues granted per difficulty index. Integer.MIN_VALUE stands for no limit: loseLife only
     * checks for zero, the continue handler skips the decrement for it, and the HUD draws a
     * special glyph for it.
     */
    private static int[] continuesByDifficulty;
    /**
     * Ammo rules per character and weapon, row character * 5 + id - 2, columns {ammo on pickup,
     * refill while at or below that, refill above it, cap}; see setWeapon for a worked sequence.
     */
    private static final int[][] ammoTable;
    /**
     * Per spawn kind (0 stage objects, 1 prisoners, 2 items): how many table entries are still
     * waiting from spawnCursor onwards.
     */
    private static int[] spawnCounts;
    /**
     * Per spawn kind, the entry arrays read from the stage stream; the meaning of each field is
     * set by loadObjects, loadPrisoners and loadItems.
     */
    private static int[][][] spawnData;
    /**
     * Display names of the current stage's prisoners, parallel to spawnData[1] and passed to each
     * prisoner when it spawns.
     */
    private static String[] prisonerNames;
    private static final int[][][] effectPatterns;
    /**
     * Sound id played by spawnBurst for each burst type; ids 17 to 19 fall in the effect range and
     * resolve to SOUNDS[8] to SOUNDS[10].
     */
    public static final int[] EFFECT_SOUNDS;
    /**
     * Per world (index world - 1), the box {x0, y0, x1, y1} around the burst point that burst
     * types 8, 9 and 10 scatter over instead of their own pattern box.
     */
    private static final int[][] explosionAreas;
    /**
     * Vibration setting, 0 or 1, persisted as byte 1 of the settings record and flipped with XOR
     * on the options screen.
     */
    private static byte vibration;
    private int menuCursor;
    /**
     * Frame counter and step number shared by updateSequence, the cutscenes, the ranking reveal
     * and the results screen; each sequence resets both when it starts, so two of them must not
     * run at once.
     */
    public static int stateTimer;
    public static int statePhase;
    /**
     * The state before the last setState call, used to decide which resources the screen being
     * left still holds.
     */
    private static int previousState;
    /**
     * Current screen code that update and paint both switch on: 101 is gameplay, 102 and 103
     * results, 5 and 104 ranking, 201 and 203 loading, 204 splash.
     */
    public static int state;
    /**
     * 0 for the results shown by state 102, 1 for state 103; it picks the title row, the soft keys
     * and where leaveResults goes.
     */
    private static int resultType;
    /**
     * Results animation step: 0 wait, 1 title slide, 32 row reveal, 33 waiting for keys, 34 score
     * submission, 35 leaving. Paint tests bit 0x20 so the rows stay visible in 32 to 35.
     */
    private static int resultPhase;
    /**
     * Frame counter of the current results step or bonus panel step.
     */
    private static int subTimer;
    /**
     * The ten high scores, loaded from the record "ms3_" when a ranking state starts and written
     * back when they change.
     */
    private int[] highScores = new int[10];
    private int resultStep;
    private int resultTitleY;
    private int itemY;
    public static int difficulty;
    /**
     * Running score, capped at 9999999 by addScore; it survives into the ranking states and is
     * zeroed when the main menu opens.
     */
    private static int score;
    /**
     * rescuedCount counts the prisoners held in rescuedNames for the current life or area;
     * totalRescued counts every rescue of the game and is shown on the results screen.
     */
    private static int rescuedCount;
    private static int totalRescued;
    private static String[] rescuedNames;
    private static int[] rescuedItems;
    /**
     * Continues taken this game; also limits the one-point score bump given per continue to the
     * first nine.
     */
    private static int continuesUsed;
    /**
     * 0 when no continue dialog is shown; 1 while the yes button is highlighted and 2 while no is.
     */
    private static int continuePrompt;
    /**
     * Sentinel of the circular doubly linked list of live sprites: it is never updated or drawn,
     * and the list is empty when its next points back to it.
     */
    public static Sprite objectList;
    public static int freeSpriteSlots;
    /**
     * Flipped between 0 and 1 by the confirm key during play; the play soft keys are 5 +
     * softKeyMode on the left and 7 on the right.
     */
    public static int softKeyMode;
    /**
     * Continues left for this game, taken from continuesByDifficulty; the continue dialog opens
     * only while it is nonzero.
     */
    private static int continuesLeft;
    /**
     * Spare lives; when loseLife takes it below zero the continue or game-over path starts and it
     * is clamped back to 0.
     */
    public static int lives;
    public static int weapon;
    /**
     * Shots left for the current weapon; Integer.MIN_VALUE for weapon 1, which has no count and
     * shows a fixed glyph on the HUD.
     */
    public static int ammo;
    /**
     * Which of the two bomb stocks is active; bombs holds each stock (10 at start, capped at 99)
     * and bombTimers is zeroed on reset and on halt.
     */
    public static int bombType;
    public static int[] bombs;
    public static int[] bombTimers;
    /**
     * The two animated figures on the character-select screen, built in the last step of the
     * start-up load.
     */
    private static Tank[] characterPreviews;
    public static int character;
    /**
     * Darkened copy of image 11, made when leaving the title screen and drawn behind the network
     * prompt for actions other than 1.
     */
    public static Image2 snapshot;
    /**
     * The sprite the player controls, either soldier or slug; many methods branch on player ==
     * slug.
     */
    public static Sprite player;
    public static Tank soldier;
    public static Hero slug;
    public static UnitActor[] bullets;
    private static Walker[] effects;
    public static Walker singleEffect;
    public static Ship[] enemies;
    public static Ship boss;
    private static ScoreSprite[] items;
    private static Enemy[] stageObjects;
    private static Sentinel[] prisoners;
    private static Sprite[] backgroundSprites;
    private static int[] spawnCursor;
    /**
     * True while the player controls an area; endPlay clears it and updateSequence then runs the
     * exit steps.
     */
    public static boolean inPlay;
    private static boolean frozen;
    /**
     * Stage-clear bonus panel step: 0 hidden, 4 slide in, 1 count prisoners, 2 bonus checks, 6
     * wait for keys, 7 score submission, 5 slide out, 3 close and fade back.
     */
    private static int bonusPhase;
    /**
     * Bonus panel flags: 1 no prisoners rescued, 2 ten or more rescued, 4 the slug was still alive
     * when the area ended.
     */
    private static int bonusFlags;
    private static int bonusScore;
    /**
     * Screen position of the prisoner icon flying into the panel, interpolated during bonus step
     * 1.
     */
    private static int[] bonusIconPos;
    private static int bonusCount;
    private static int bonusTween;
    /**
     * 1 fades to black by raising fadeLevel, 2 fades back by lowering it; reaching either end
     * starts the next step of the stage-end flow.
     */
    public static int fadeMode;
    private static int fadeLevel;
    /**
     * Delayed effect queue of 76 slots filled by spawnBurst: pendingType is -1 for a free slot,
     * and each entry fires when effectClock equals its pendingTime. pendingEffects counts busy
     * slots, and effectClock restarts at 0 when it drops to zero.
     */
    private static int pendingEffects;
    private static int effectClock;
    private static int[] pendingType;
    private static int[] pendingX;
    private static int[] pendingY;
    private static int[] pendingTime;
    /**
     * Scripted sequence id (0 none, 1 leaving the slug, 2 forced input, 3 the world-5 ending) and
     * its step; 255 is the closing step of sequence 3.
     */
    public static int cutscene;
    public static int cutsceneStep;
    /**
     * Player y saved when sequence 3 starts; the shake in its first step offsets the soldier from
     * this value rather than accumulating.
     */
    private static int savedPlayerY;
    private Main midlet;
    private static String[] dataFiles;
    private static int resultTitleStartY;
    /**
     * When true, entering stage loading keeps lives, continues and rescue totals; set when moving
     * on to the next stage or world and cleared by the main menu.
     */
    private boolean keepProgress = false;
    private static final int[] defaultHighScores;
    private static int vibrateTimer;
    /**
     * 0 idle, 1 while a loading state calls its step method once per frame.
     */
    private byte loading = 0;
    private static BitmapFont font;
    /**
     * Loading bar progress out of loadTotal; paint divides by loadTotal while a loading state
     * shows.
     */
    private static int loadTotal;
    private static int loadProgress;
    private static int[][] previewPositions;
    /**
     * True until the network prompt has opened a page once; after that the network menu rows open
     * their pages directly.
     */
    private boolean askNetwork = true;
    /**
     * Which prompt is showing: 1 the start-up page, 2 ranking, 3 more; it decides what confirm
     * opens and where closing the prompt goes.
     */
    private int networkAction;
    /**
     * Highlighted figure on the character-select screen, 0 or 1; copied into character on confirm.
     */
    private static int selectedCharacter;
    private int pauseIndex;
    private static byte[] pauseItems;
    private static int[] pauseLabels;
    /**
     * Whether the back key may open the pause menu during play; the game-over wipe and scripted
     * sequences turn it off.
     */
    public static boolean canPause;
    public static boolean bossActive;
    /**
     * Volume steps copied from Layout; volumeIndex selects one and is saved as byte 0 of the
     * settings record.
     */
    private static int[] volumeLevels;
    private int confirmIndex;
    private static final int[] confirmLabels;
    private boolean confirmed = false;
    private byte[] optionIds = null;
    private byte[] optionLabels = null;
    private int optionIndex;
    /**
     * Pause overlay during play: 0 none, 1 pause menu, 2 options, 3 help, 4 quit confirmation.
     */
    private byte pauseScreen;
    private int quitIndex = 0;
    /**
     * A transition to restart when the pause overlay closes; startTransition sets it to 43 for the
     * game-over wipe, and each stage-loading frame clears it.
     */
    private static int pendingTransition;
    private static int cameraOffset;
    private static int screenExtra;
    private int newRankIndex;
    private static boolean rankingShown;
    private int rankScroll;
    private int rankCount;
    private boolean bonusWaiting;
    private int bonusOffset;
    private int scrollLine;
    private int visibleLines;
    private int page;
    /**
     * False during a wipe so screens ignore keys; update sets it true at the start of every frame.
     */
    private boolean inputEnabled;
    private int frameCount;
    private int loadStep;
    /**
     * Button press look: 5 holds the pressed style until a covering wipe ends, smaller positive
     * values count down one per frame.
     */
    private byte pressFlash;
    private int networkIndex;
    /**
     * Wipe state: mode 1 reveals a new screen, mode 2 covers the current one and then dispatches
     * transitionTarget; transitionPos grows 40 per frame.
     */
    private static int transitionPos;
    public static boolean areaCleared;
    private static boolean gameCompleted;
    private static int transitionMode;
    private static int transitionTarget;
    private CanvasGraphics graphics;
    private boolean exiting;
    /**
     * Soft key label flash, 4 after a press and counted down once per paint.
     */
    private static int leftKeyFlash;
    private static int rightKeyFlash;
    /**
     * Four source rectangles in image 10 for the soft key press animation, indexed by the flash
     * count 0 to 3.
     */
    private static final short[][] softKeyFrames;
    /**
     * Soft key label ids shown now (0 hides a key); the saved pair holds the play defaults
     * restored when a pause overlay closes.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int savedLeftKey;
    private static int savedRightKey;
    private String[][] helpPages;
    /**
     * Action bits for this play frame, built from keys in update and read by isInput.
     */
    private static int inputBits;
    /**
     * Scripted input bits; while nonzero they replace the key bits entirely.
     */
    private static int forcedInput;
    private static int volumeIndex;
    /**
     * Looping effect clip stepped through its player states by the play loop; null when none is
     * set.
     */
    private static SoundClip loopSound;
    /**
     * Music names played as .mid files. Sound ids below MUSIC.length play music; higher ids index
     * SOUNDS at id - MUSIC.length as .wav effects, so id 9 is "cursor", 10 "enter" and 11
     * "cancel".
     */
    private static final String[] MUSIC;
    private static final String[] SOUNDS;
    private static final int[] soundGroups;
    private static short menuX;
    private static short[][] mainRects;
    private static short[][] confirmRects;
    private static short[][] optionRects;
    private static short[][] pauseRects;
    private OpeningMovie openingMovie;

    static {
        DEBUG = false;
        byte[] menuItemsShort = {0, 1, 2, 4, 5};
        byte[] menuItemsPlain = {0, 1, 2, 3, 4, 5};
        byte[] menuItemsOnline = {0, 38, 39, 1, 2, 3, 4, 5};
        // The eight-row menu with the two network rows is the one used, and menuStates below
        // follows its row order.
        mainMenuItems = menuItemsOnline;
        boolean[] menuEnabled = new boolean[6];
        menuEnabled[1] = true;
        int[] menuOrderShort = {8, 6, 2, 3, 7};
        int[] menuOrderPlain = {8, 6, 2, 5, 3, 7};
        menuStates = new int[]{8, -1, -1, 6, 2, 5, 3, 7};
        short[][][] touchAreas = {{{-52, -53, 41, 36}}, {{-11, -73, 25, 56}, {-24, -73, 51, 20}}, {{15, -53, 41, 36}},
                {{-52, -17, 41, 35}}, {{-11, -16, 26, 34}}, {{14, -16, 72, 34}, {55, -30, 31, 62}}, {{-52, 19, 41, 36}},
                {{-11, 19, 25, 43}, {-24, 55, 51, 7}}, {{14, 19, 42, 36}}};
        int[] keyOffsets = {-27, -28, 2, -40, 30, -28, -38, 1, 0, 0, 33, 1, -27, 29, 2, 41, 30, 29};
        int[] keyCodes = {1300, 260, 4388, 1040, 0, 4128, 17432, 16392, 20520};
        int[] keyMasks = {64, 1024, 16384, 65536, 1048576};
        continuesByDifficulty = new int[]{Integer.MIN_VALUE, 5, 3};
        ammoTable = new int[][]{{200, 150, 100, 999}, {30, 20, 15, 100}, {30, 20, 15, 100}, {30, 20, 15, 100},
                {200, 150, 100, 999}, {100, 75, 50, 999}, {15, 10, 5, 100}, {15, 10, 5, 100}, {15, 10, 5, 100},
                {100, 75, 50, 999}};
        int[][] ammoTableShort = {new int[0], new int[0], new int[0], new int[0], new int[0], {100, 75, 50, 999},
                {15, 10, 5, 100}, new int[0], new int[0], {100, 75, 50, 999}};
        int[][][] effectPatternsSmall = {
                {{0, 2, 3, -32, -32, 32, 32, 0, 4}, {4, 2, 2, -16, -16, 16, 16, 0, 4}, {5, 2, 2, -16, -16, 16, 16, 0, 4}},
                {{1, 8, 8, -40, -40, 40, 40, 0, 4}, {4, 2, 2, -32, -32, 32, 32, 0, 4}, {5, 2, 2, -32, -32, 32, 32, 0, 4}},
                {{1, 3, 4, -32, -32, 32, 32, 0, 4}, {4, 2, 2, -16, -16, 16, 16, 0, 4}, {5, 2, 2, -16, -16, 16, 16, 0, 4}},
                {{0, 5, 10, 0, 0, 0, 0, 0, 0}, {1, 3, 5, -16, -16, 16, 16, 0, 4}, {4, 2, 2, -16, -16, 16, 16, 0, 4},
                        {5, 2, 2, -16, -16, 16, 16, 0, 4}},
                {{1, 2, 4, -24, -24, 24, 24, 0, 4}},
                {{1, 4, 4, -32, -32, 32, 32, 0, 16}, {4, 4, 4, -32, -32, 32, 32, 0, 16}, {5, 4, 4, -32, -32, 32, 32, 0, 16},
                        {1, 6, 8, -32, -32, 32, 32, 16, 16}, {4, 2, 2, -32, -32, 32, 32, 16, 16},
                        {5, 2, 2, -32, -32, 32, 32, 16, 16}},
                {{4, 1, 1, -20, -60, 20, 60, 4, 8}, {4, 1, 1, -20, -60, 20, 60, 3, 5}},
                {{1, 2, 2, -20, -60, 20, 60, 1, 1}, {4, 1, 1, -20, -60, 20, 60, 1, 1}},
                {{0, 2, 2, -32, -32, 32, 32, 1, 1}, {1, 2, 2, -32, -32, 32, 32, 2, 2}, {4, 2, 2, -32, -32, 32, 32, 3, 3}},
                {{0, 12, 12, 0, 0, 0, 0, 0, 64}, {4, 8, 8, 0, 0, 0, 0, 0, 64}, {5, 8, 8, 0, 0, 0, 0, 0, 64}},
                {{0, 32, 32, 0, 0, 0, 0, 0, 4}, {4, 16, 16, 0, 0, 0, 0, 0, 4}, {5, 16, 16, 0, 0, 0, 0, 0, 4}},
                {{0, 2, 5, -16, -16, 16, 16, 0, 4}},
                {{0, 1, 1, -24, -20, 24, 20, 1, 1}, {3, 2, 2, -24, -20, 24, 20, 2, 2}, {3, 2, 2, -24, -20, 24, 20, 3, 3}},
                {{1, 4, 6, -16, -16, 16, 16, 0, 30}, {4, 4, 6, -16, -16, 16, 16, 0, 30}, {5, 4, 6, -16, -16, 16, 16, 0, 30},
                        {1, 5, 8, -16, -16, 16, 16, 32, 32}, {4, 2, 2, -16, -16, 16, 16, 32, 32},
                        {5, 2, 2, -16, -16, 16, 16, 32, 32}}};
        // per effect: {sprite kind, min count, max count, x0, y0, x1, y1, min delay, max delay}
        int[][][] effectPatternsLarge = {
                {{0, 4, 8, -32, -32, 32, 32, 0, 4}, {4, 2, 2, -16, -16, 16, 16, 0, 4}, {5, 2, 2, -16, -16, 16, 16, 0, 4}},
                {{1, 24, 24, -40, -40, 40, 40, 0, 4}, {4, 2, 2, -32, -32, 32, 32, 0, 4}, {5, 2, 2, -32, -32, 32, 32, 0, 4}},
                {{1, 4, 8, -32, -32, 32, 32, 0, 4}, {4, 2, 2, -16, -16, 16, 16, 0, 4}, {5, 2, 2, -16, -16, 16, 16, 0, 4}},
                {{0, 24, 24, 0, 0, 0, 0, 0, 0}, {1, 4, 8, -16, -16, 16, 16, 0, 4}, {4, 2, 2, -16, -16, 16, 16, 0, 4},
                        {5, 2, 2, -16, -16, 16, 16, 0, 4}},
                {{1, 4, 6, -24, -24, 24, 24, 0, 4}},
                {{1, 4, 4, -32, -32, 32, 32, 0, 16}, {4, 4, 4, -32, -32, 32, 32, 0, 16}, {5, 4, 4, -32, -32, 32, 32, 0, 16},
                        {1, 16, 16, -32, -32, 32, 32, 16, 16}, {4, 2, 2, -32, -32, 32, 32, 16, 16},
                        {5, 2, 2, -32, -32, 32, 32, 16, 16}},
                {{4, 1, 1, -20, -60, 20, 60, 4, 8}, {4, 1, 1, -20, -60, 20, 60, 3, 5}},
                {{1, 2, 2, -20, -60, 20, 60, 1, 1}, {4, 1, 1, -20, -60, 20, 60, 1, 1}},
                {{0, 2, 2, -32, -32, 32, 32, 1, 1}, {1, 2, 2, -32, -32, 32, 32, 2, 2}, {4, 2, 2, -32, -32, 32, 32, 3, 3}},
                {{0, 32, 32, 0, 0, 0, 0, 0, 64}, {4, 16, 16, 0, 0, 0, 0, 0, 64}, {5, 16, 16, 0, 0, 0, 0, 0, 64}},
                {{0, 32, 32, 0, 0, 0, 0, 0, 4}, {4, 16, 16, 0, 0, 0, 0, 0, 4}, {5, 16, 16, 0, 0, 0, 0, 0, 4}},
                {{0, 4, 8, -16, -16, 16, 16, 0, 4}},
                {{0, 1, 1, -24, -20, 24, 20, 1, 1}, {3, 2, 2, -24, -20, 24, 20, 2, 2}, {3, 2, 2, -24, -20, 24, 20, 3, 3}},
                {{1, 4, 6, -16, -16, 16, 16, 0, 30}, {4, 4, 6, -16, -16, 16, 16, 0, 30}, {5, 4, 6, -16, -16, 16, 16, 0, 30},
                        {1, 16, 16, -16, -16, 16, 16, 32, 32}, {4, 2, 2, -16, -16, 16, 16, 32, 32},
                        {5, 2, 2, -16, -16, 16, 16, 32, 32}}};
        // The larger pattern set is the one spawnBurst reads.
        effectPatterns = effectPatternsLarge;
        EFFECT_SOUNDS = new int[]{17, 17, 19, 19, 18, 17, 17, 17, 17, 17, 18, 17, 17, 17};
        explosionAreas = new int[][]{{-50, -50, 50, 0}, {-92, -122, 129, 0}, {-48, -144, 48, 0}, {-48, -96, 48, 0},
                {-32, -80, 48, 0}};
        int[][] explosionAreasShort = {{-50, -50, 50, 0}};
        vibration = 0;
        softKeyMode = 1;
        bombs = new int[2];
        bombTimers = new int[2];
        rescuedNames = new String[16];
        rescuedItems = new int[16];
        bonusIconPos = new int[2];
        // The delayed effect queue has 76 slots, the same number stored in freeSpriteSlots.
        pendingType = new int[76];
        pendingX = new int[76];
        pendingY = new int[76];
        pendingTime = new int[76];
        freeSpriteSlots = 76;
        // An empty circular list: the sentinel links to itself in both directions, so list walks
        // stop at once.
        objectList = new Sprite();
        objectList.prev = objectList.next = objectList;
        soldier = new Tank();
        slug = new Hero();
        // Fixed pools of 32 bullets, 32 effects, 16 enemies, 8 items, 11 stage objects and 8
        // prisoners, all built here once and reused by the spawn methods by scanning for status 0.
        bullets = new UnitActor[32];
        effects = new Walker[32];
        singleEffect = new Walker();
        enemies = new Ship[16];
        items = new ScoreSprite[8];
        stageObjects = new Enemy[11];
        prisoners = new Sentinel[8];
        boss = new Ship();
        for (int i = 31; i >= 0; i--) {
            bullets[i] = new UnitActor();
        }
        for (int i = 31; i >= 0; i--) {
            effects[i] = new Walker();
        }
        for (int i = 15; i >= 0; i--) {
            enemies[i] = new Ship();
        }
        for (int i = 7; i >= 0; i--) {
            items[i] = new ScoreSprite();
        }
        for (int i = 10; i >= 0; i--) {
            stageObjects[i] = new Enemy();
        }
        for (int i = 7; i >= 0; i--) {
            prisoners[i] = new Sentinel();
        }
        // Three spawn tables: 0 stage objects, 1 prisoners, 2 items.
        spawnCounts = new int[3];
        spawnData = new int[3][][];
        spawnCursor = new int[3];
        frozen = false;
        // Indexed by loadData: entry 1 is empty and loadData returns at once for it; each other
        // name is opened under /system/.
        dataFiles = new String[]{"math.dat", "", "player.ptn", "object.dat", "enemy.dat", "anime/prisoner.bin"};
        // Results title start y, scaled by SpriteBank; initResults copies it into resultTitleY.
        resultTitleStartY = SpriteBank.scale(120);
        // Fallback ranking used and saved when no "ms3_" record exists yet.
        defaultHighScores = new int[]{100000, 90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 10000};
        vibrateTimer = 0;
        int[][] previewScaledLarge = {{SpriteBank.scale(196), SpriteBank.scale(148)},
                {SpriteBank.scale(316), SpriteBank.scale(272)}};
        // Pixel positions of the two character-select figures.
        previewPositions = new int[][]{{161, 88}, {60, 221}};
        int[][] previewScaledSmall = {{SpriteBank.scale(118), SpriteBank.scale(73)},
                {SpriteBank.scale(52), SpriteBank.scale(149)}};
        int[][] previewPositionsSmall = {{140, 80}, {65, 177}};
        // Pause menu actions in row order (0 resume, 1 options, 2 help, 3 quit) and the text ids
        // shown for them.
        pauseItems = new byte[]{0, 1, 2, 3};
        pauseLabels = new int[]{14, 2, 4, 15};
        volumeLevels = null;
        // Text ids of the two buttons drawn by drawConfirm in every yes/no dialog.
        confirmLabels = new int[]{8, 9};
        short[][] arrowFrames = {{62, 0, 48, 62}, {0, 48, 48, 62}, {0, 0, 62, 48}, {48, 62, 62, 48}};
        short[][] bannerRectsA = {{141, 68, 331, 125}, {142, 195, 302, 143}};
        short[][] bannerRectsB = {{143, 63, 269, 126}, {136, 192, 294, 162}};
        int[][] bannerShifts = {{0, 67}, {0, -116}, {270, 0}};
        byte[] menuItemsAlt = {0, 1, 2, 4, 5};
        cameraOffset = 0;
        // Height beyond 240 of the scaled 320-pixel screen.
        screenExtra = -240 + SpriteBank.scale(SCREEN_HEIGHT);
        int[][] shakeOffsets = {new int[0], {0, -48, -32, -48}, {0, -60, -48, -32}, {0, -60, -30, -48}, {0, -30},
                {0, -36}};
        rankingShown = false;
        transitionPos = 0;
        areaCleared = false;
        gameCompleted = false;
        transitionMode = 0;
        transitionTarget = 0;
        leftKeyFlash = 0;
        rightKeyFlash = 0;
        softKeyFrames = new short[][]{{0, 270, 14, 15}, {15, 270, 12, 15}, {27, 270, 10, 15}, {15, 270, 12, 15}};
        short[][] softKeyRectsShort = {{0, 0, 40, 15, 0, 15, 40, 15}, {0, 120, 40, 15, 0, 135, 40, 15}};
        short[][] softKeyRectsLong = {{0, 30, 40, 15, 0, 45, 40, 15}, {0, 60, 40, 15, 0, 75, 40, 15},
                {0, 90, 40, 15, 0, 105, 40, 15}, {0, 150, 40, 15, 0, 165, 40, 15}, {0, 0, 40, 15, 0, 15, 40, 15}};
        leftSoftKey = 0;
        rightSoftKey = 0;
        inputBits = 0;
        loopSound = null;
        int[] soundChannels = new int[32];
        for (int i = 0; i < 9; i++) {
            soundChannels[i] = 2;
        }
        MUSIC = new String[]{"000", "001", "002", "003", "004", "bossfinal", "complete", "select", "gameover"};
        SOUNDS = new String[]{"cursor", "enter", "cancel", "dead-e", "dead-e1", "dead-e2", "dead_female", "dead_male",
                "epo_e", "epo_gen", "epo_boss", "surprise", "thankyou", "ok", "slugin", "slug_dying", "item", "g_mach",
                "g_rocket", "g_short", "g_frame", "g_laser", "item2"};
        soundGroups = new int[]{5, 13, 21, 26};
        int[] touchKeys = {65536, 2112, 131072, 512};
        int[][] touchButtons = {{SCREEN_WIDTH - 80, 60, 80, 74}, {SCREEN_WIDTH - 80, 134, 80, 74},
                {SCREEN_WIDTH - 80, 208, 80, 74}, {SCREEN_WIDTH - 80, 282, 80, 74}};
        short[][] weaponRects = {{181, 309, 51, 51}, {232, 309, 63, 51}, {295, 309, 60, 51}, {358, 309, 57, 51},
                {416, 309, 69, 51}};
        // (240 - 244) / 2 is -2, so the 244-wide button rectangles start 2 px left of the screen
        // edge.
        menuX = (short) ((SCREEN_WIDTH - 244) / 2);
        mainRects = new short[][]{{menuX, 104, 244, 23}, {menuX, 127, 244, 23}, {menuX, 150, 244, 23},
                {menuX, 173, 244, 23}, {menuX, 196, 244, 23}, {menuX, 219, 244, 23}};
        confirmRects = new short[][]{{menuX, 154, 244, 23}, {menuX, 177, 244, 23}};
        optionRects = new short[][]{{menuX, 128, 244, 23}, {menuX, 151, 244, 23}, {menuX, 174, 244, 23},
                {menuX, 197, 244, 23}};
        short[][] helpRects = {{menuX, 127, 244, 23}, {menuX, 150, 244, 23}, {menuX, 173, 244, 23},
                {menuX, 196, 244, 23}};
        pauseRects = new short[][]{{menuX, 128, 244, 23}, {menuX, 151, 244, 23}, {menuX, 174, 244, 23}};
    }

    /**
     * Tells whether a fixed-point point (10 fraction bits, so value >> 10 is whole pixels) lies on
     * a ledge the current stage treats as terrain. Only world 2 stages 1 and 2 and world 3 stages
     * 2 and 3 have any; everywhere else the answer is false. In world 3 every point above y 208
     * counts and none below. Example: in world 2 stage 2, pixel x 1730 at y 208 lies on the first
     * ledge and gives true.
     */
    public static final boolean checkTerrain(int x, int y) {
        int worldY = y >> 10;
        int worldX = x >> 10;
        boolean missionTwo = StageLoader.world == 2 && (StageLoader.stage == 1 || StageLoader.stage == 2);
        boolean missionThree = StageLoader.world == 3 && (StageLoader.stage == 2 || StageLoader.stage == 3)
                && worldY < 208;
        if (!missionTwo && !missionThree) {
            return false;
        }
        // Two ledges: x 1720 to 1767 at y 208, and x 1790 to 2028 at y 160.
        if (StageLoader.world == 2 && StageLoader.stage == 2) {
            return worldX >= 1720 && worldX < 1768 && worldY == 208 || worldX >= 1790 && worldX <= 2028 && worldY == 160;
        }
        if (StageLoader.world == 2 && StageLoader.stage == 1) {
            // Camera-adjusted y, so rows 1424 and 528 count only while that sum stays at or under
            // 216 and 200.
            int screenY = worldY + (StageLoader.offsetY >> 10);
            return worldY == 1584 || worldY == 1536 || worldX >= 140 && worldY == 1488 || worldY == 1440
                    || worldY == 1424 && worldX >= 146 && screenY <= 216 || worldY == 1376 || worldY == 1328
                    || worldX >= 160 && worldY == 1280 || worldY == 1216 || worldX <= 76 && worldY == 1168 || worldY == 1120
                    || worldY <= 1056 && worldY >= 1052 && StageLoader.currentSection == 0 || worldY == 1072
                    || worldX >= 178 && worldY == 1008 || worldY >= 970 && worldY <= 976 || worldX >= 162 && worldY == 944
                    || worldX >= 94 && worldX <= 126 && worldY >= 906 && worldY <= 912 || worldY == 832 || worldY == 814
                    || worldY == 720 && worldX >= 210 || worldY == 672 || worldY == 624 || worldY == 576 || worldY == 592
                    || worldY == 656 || worldY == 528 && worldY + (StageLoader.offsetY >> 10) <= 200
                    || worldY >= 412 && worldY <= 416 || worldY == 336 || worldY == 240 || worldY == 192 && worldX <= 42;
        }
        // Reached only for world 3 stages 2 and 3 with y under 208, where every x counts.
        return true;
    }

    /**
     * Builds the screen once: copies the volume table so volume choices index a private array,
     * enters the splash state 204 (which requests image 28 and zeroes frameCount), and prepares
     * IntroScreen and the SpriteBank layout. The ranking and help counters start at zero and
     * rankCount takes the default table's length, 10.
     */
    public GameScreen(Main midlet) {
        int[][] cameraZones = {{1046, 1126, 144, 144, 0, 2}, {1318, 1718, 112, 255, screenExtra},
                {1675, -1, 160, 160, 0}, {1734, 1960, 208, 208, -40}, {1680, -1, 250, 400, -60},
                {1961, 2040, 209, 249, -60}};
        int[][] cameraZonesAlt = {{562, 662, 176, 176, -28, 1}, {1138, 1238, 128, 128, 0},
                {1630, 1742, 136, 176, -30}, {1966, 2102, 176, 224, -60}};
        int[][] cameraStops = {{1675, -1, 160, 160, 26}, {1734, -1, 208, 208, 26}};
        short[] fadeSteps = {6, 5, 4, 3, 2, 1};
        int[][] cameraShifts = {{0, -48}, {0, -280}, {0, 26}};
        newRankIndex = 0;
        rankScroll = 0;
        rankCount = defaultHighScores.length;
        bonusWaiting = false;
        scrollLine = 0;
        visibleLines = 0;
        page = 0;
        inputEnabled = false;
        frameCount = 0;
        pressFlash = 0;
        exiting = false;
        this.midlet = midlet;
        // arraycopy makes volumeLevels independent of Layout's array; setVolumeIndex indexes this
        // copy.
        volumeLevels = new int[Layout.volumeLevels.length];
        System.arraycopy(Layout.volumeLevels, 0, volumeLevels, 0, volumeLevels.length);
        // The splash is the first state; paint leaves it after 16 frames for the start-up network
        // prompt.
        setState(204);
        IntroScreen.setMode(1);
        SpriteBank.initLayout();
        midlet.getAppProperty("MIDlet-Version");
    }

    /**
     * Loads one table from the /system/ files named in dataFiles, choosing the reader by index: 0
     * MathUtil.loadTables, 2 Tank.loadFrames, 3 Enemy.loadData, 4 Ship.loadAnimations, 5
     * prisoners[0].readCollisionData. Index 1 returns false at once. Index 6, one past the table,
     * opens nothing and shares the first prisoner's tables with the other seven, so it must run
     * after index 5. loadMenuStep calls it for 0 through 6 in order and ignores the result.
     */
    private static boolean loadData(int index) {
        DataInputStream stream = null;
        if (index == 1) {
            return false;
        }
        // Read errors are swallowed so the loading sequence carries on with its next step; the
        // method then returns false.
        try {
            if (index >= 0 && index < dataFiles.length) {
                stream = new DataInputStream(Storage.open(new StringBuffer("/system/").append(dataFiles[index]).toString()));
            }
            if (index == 0) {
                MathUtil.loadTables(stream);
                stream.close();
            } else if (index == 2) {
                Tank.loadFrames(stream);
                stream.close();
            } else if (index == 3) {
                Enemy.loadData(stream);
                stream.close();
            } else if (index == 4) {
                Ship.loadAnimations(stream);
                stream.close();
            } else if (index == 5) {
                prisoners[0].readCollisionData(stream);
                stream.close();
            } else if (index == dataFiles.length) {
                // the other prisoners share the animation data of the first one
                for (int i = 1; i < 8; i++) {
                    prisoners[i].framePieces = prisoners[0].framePieces;
                    prisoners[i].clipRects = prisoners[0].clipRects;
                    prisoners[i].animSteps = prisoners[0].animSteps;
                    prisoners[i].animLoopModes = prisoners[0].animLoopModes;
                }
                return true;
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Enters a screen: records the previous state, frees what the screen being left held, then
     * runs the entry work for the new one, mostly resetting cursors, starting a mode-1 reveal wipe
     * and setting the soft key labels. States 5 and 104 share the tail of the method, which loads
     * the saved high scores, inserts the current score and saves the record when anything changed.
     * States with no branch here, such as 10, 13 and 101, only get the bookkeeping.
     */
    private void setState(int newState) {
        previousState = state;
        state = newState;
        // Leaving play frees its sprites and stage images, except when going straight to stage
        // loading, which frees the stage images itself and keeps the sprite list and images 7 and
        // 25.
        if (previousState == 101 && state != 203) {
            releaseState(previousState);
        }
        // The select screen's images 19 and 20 are freed only when a game starts from it; going
        // back to the difficulty menu keeps them.
        if (previousState == 4 && state == 203) {
            releaseState(previousState);
        }
        // Main menu: starts the looping menu music (MUSIC[7]), reloads the menu images and clears
        // difficulty, score and keepProgress so the next game starts from scratch.
        if (state == 1) {
            playSound(7, -1);
            loadMenuImages();
            difficulty = 0;
            score = 0;
            keepProgress = false;
            startTransition(1, 3);
            setSoftKeys(1, 2);
            continuePrompt = 0;
            return;
        }
        // Credits and help start at the top of their first page on every visit.
        if (state == 7) {
            page = 0;
            scrollLine = 0;
            startTransition(1, 1);
            setSoftKeys(0, 3);
            return;
        }
        if (state == 8) {
            startTransition(1, 5);
            setSoftKeys(1, 3);
            return;
        }
        if (state == 2) {
            startTransition(1, 7);
            setSoftKeys(4, 3);
            return;
        }
        if (state == 9) {
            startTransition(1, 11);
            setSoftKeys(1, 3);
            return;
        }
        if (state == 6) {
            startTransition(1, 9);
            setSoftKeys(1, 3);
            return;
        }
        if (state == 3) {
            page = 0;
            scrollLine = 0;
            startTransition(1, 13);
            setSoftKeys(0, 3);
            return;
        }
        // Every state except the two ranking states is handled inside this block and returns; 5
        // and 104 fall through to the high-score code after it.
        if (state != 5 && state != 104) {
            if (state == 4) {
                // The select screen opens with the first figure chosen and the stage camera at 0,
                // 0.
                selectedCharacter = 0;
                updatePreviews();
                StageLoader.offsetX = 0;
                StageLoader.offsetY = 0;
                startTransition(1, 17);
                setSoftKeys(1, 3);
                return;
            }
            // Stage loading: clears the end flags, frees the previous stage's images, stops music
            // and hides the soft keys. A new game also resets the totals, takes continues from the
            // difficulty (index 1 gives 5) and grants two spare lives; with keepProgress a
            // following stage skips that.
            if (state == 203) {
                areaCleared = false;
                gameCompleted = false;
                SpriteBank.releaseStage();
                StageLoader.releaseImages();
                if (!keepProgress) {
                    totalRescued = 0;
                    continuesUsed = 0;
                    continuesLeft = continuesByDifficulty[difficulty];
                    lives = 2;
                }
                stateTimer = 0;
                statePhase = 0;
                startTransition(1, 21);
                SoundManager.stopMusic();
                setSoftKeys(0, 0);
                // Eight bar steps; loadStageStep may take more frames, and advanceLoad clamps at
                // the total so the bar stays full.
                setLoadTotal(8);
                return;
            }
            // Menu loading runs 11 steps (loadMenuStep 0 to 10) against a total of 10, so the bar
            // is full on the last frame.
            if (state == 201) {
                setLoadTotal(10);
                return;
            }
            // Results after the last life: reveal wipe 44, then initResults reloads sprite group 4
            // and plays MUSIC[8].
            if (state == 102) {
                startTransition(1, 44);
                initResults();
                return;
            }
            // Results after the ending: image 24, shown during the last ending step, is released
            // first.
            if (state == 103) {
                SpriteBank.release(24);
                startTransition(1, 47);
                initResults();
                return;
            }
            // Splash: requests its image and restarts frameCount, which paint checks to leave
            // after 16 frames.
            if (state == 204) {
                SpriteBank.request(28);
                frameCount = 0;
            }
            return;
        }
        if (state == 5) {
            playSound(7, -1);
        }
        // Ranking setup: the list starts unscrolled with no highlighted row; newRankIndex stays -1
        // unless the score enters the table.
        rankScroll = 0;
        newRankIndex = -1;
        menuCursor = -1;
        byte[] data = Storage.load("ms3_");
        // A fresh array, so a short or unreadable record leaves zeros in the unread slots instead
        // of values from an earlier visit.
        highScores = new int[highScores.length];
        boolean save = false;
        // No record yet: start from the defaults and write them back.
        if (data == null) {
            System.arraycopy(defaultHighScores, 0, highScores, 0, defaultHighScores.length);
            save = true;
        } else {
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(input);
                for (int i = 0; i < defaultHighScores.length; i++) {
                    highScores[i] = stream.readInt();
                }
                stream.close();
            } catch (Exception ex) {}
        }
        // The score enters only if it is at least the last entry: it replaces that entry,
        // MathUtil.sortInts reorders the array and the first entry equal to the score becomes the
        // highlighted row. Example with the defaults: 35000 replaces 10000 and its sorted position
        // becomes newRankIndex. Opened from the main menu the score is 0, which never enters the
        // default table.
        if (score >= highScores[highScores.length - 1]) {
            highScores[highScores.length - 1] = score;
            MathUtil.sortInts(highScores, 0, highScores.length - 1);
            for (int i = 0; i < highScores.length; i++) {
                if (score == highScores[i]) {
                    newRankIndex = i;
                    save = true;
                    break;
                }
            }
        }
        // The ten entries are written as big-endian ints into the "ms3_" record; write failures
        // are ignored.
        if (save) {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(output);
                for (int i = 0; i < highScores.length; i++) {
                    stream.writeInt(highScores[i]);
                }
                Storage.save("ms3_", output.toByteArray());
                stream.close();
            } catch (Exception ex) {}
        }
        startTransition(1, 15);
        // After a game only the left label is shown; from the menu the list uses labels 0 and 3
        // like the other list screens.
        if (state == 104) {
            setSoftKeys(1, 0);
            return;
        }
        setSoftKeys(0, 3);
    }

    /**
     * Resets the results animation for state 102 or 103: resultType becomes 0 or 1 from the state,
     * the title restarts at resultTitleStartY and the phase counters at zero. Only state 102
     * reloads sprite group 4 and plays MUSIC[8] once.
     */
    private void initResults() {
        if (state == 102) {
            SpriteBank.reloadSprites(4);
            playSound(8, 1);
        }
        resultType = state - 102;
        resultPhase = 0;
        subTimer = 0;
        resultTitleY = resultTitleStartY;
        resultStep = 0;
    }

    /**
     * Starts a six-frame vibration when the setting is on. The device call is made only when no
     * vibration is running; repeated calls while one runs just set the timer back to 6, and update
     * switches it off when the timer runs out.
     */
    public static void vibrate() {
        if (vibration == 1) {
            if (vibrateTimer <= 0) {
                Storage.vibrateOn();
            }
            vibrateTimer = 6;
        }
    }

    /**
     * Performs one step of the start-up load per call, in loadStep order, and returns true after
     * step 10. Step 0 builds the opening movie on image 11, step 1 reloads sprite group 1, step 2
     * requests the menu images, steps 3 to 9 run loadData for indexes 0 to 6, and step 10 loads
     * the font and builds the two select-screen figures. State 201 calls it once per frame, so the
     * bar advances between steps.
     */
    private boolean loadMenuStep() {
        switch (loadStep) {
            case 0:
                {
                    SpriteBank.request(11);
                    SpriteBank.request(5);
                    MovieLoader loader = new MovieLoader();
                    loader.open("/op/e.dat", null, null);
                    loader.setImage(0, SpriteBank.image(11));
                    openingMovie = new OpeningMovie(loader);
                    openingMovie.setLoop(false);
                    break;
                }
            case 1:
                SpriteBank.reloadSprites(1);
                break;
            case 2:
                SpriteBank.request(4);
                SpriteBank.request(18);
                SpriteBank.request(16);
                SpriteBank.request(12);
                SpriteBank.request(13);
                SpriteBank.request(17);
                SpriteBank.request(14);
                SpriteBank.request(15);
                SpriteBank.request(29);
                SpriteBank.request(8);
                SpriteBank.request(27);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                {
                    loadData(loadStep - 3);
                    break;
                }
            case 10:
                {
                    if (font == null) {
                        try {
                            font = new BitmapFont("/font.bmf");
                        } catch (Exception ex) {}
                    }
                    SpriteBank.request(9);
                    SpriteBank.request(21);
                    SpriteBank.request(22);
                    helpPages = Layout.helpPages;
                    loadMenuImages();
                    characterPreviews = new Tank[2];
                    for (int i = 1; i >= 0; i--) {
                        characterPreviews[i] = new Tank();
                        characterPreviews[i].setup(-1, i + 11, 1, previewPositions[i][0], previewPositions[i][1], 0, null,
                                null, null);
                        characterPreviews[i].hp = 1;
                        // Each figure reads player<i>.ani from /system/anime/; a failed read is
                        // ignored and loading continues.
                        try {
                            DataInputStream stream = new DataInputStream(Storage.open(new StringBuffer("/system/anime/player")
                                    .append(i).append(".ani").toString()));
                            characterPreviews[i].readCollisionData(stream);
                            stream.close();
                        } catch (Exception ex) {}
                    }
                    // The figures take their poses with weapon set to 2 for the first and 1 for
                    // the second, the same order updatePreviews uses for figure 0 selected; weapon
                    // ends at 1.
                    weapon = 2;
                    characterPreviews[0].setState(0, 5);
                    characterPreviews[0].setState(1, 24);
                    weapon = 1;
                    characterPreviews[1].setState(0, 1);
                    characterPreviews[1].setState(1, 20);
                    System.gc();
                    return true;
                }
            default:
                break;
        }
        loadStep++;
        return false;
    }

    /**
     * Performs one step of stage loading per call and returns true when StageLoader reports the
     * stage done. Step 0 loads the chosen character's animation into soldier, makes it the player
     * and rewinds the spawn cursors; step 1 loads the world and requests images 7, 25 and 26; each
     * later step n passes n - 2 to StageLoader.handleAction. When StageLoader.prevStage is above
     * zero the first two steps are skipped, still costing a frame each.
     */
    private boolean loadStageStep() {
        if (loadStep < 2 && StageLoader.prevStage > 0) {
            loadStep++;
            return false;
        }
        switch (loadStep) {
            case 0:
                try {
                    SpriteBank.unloadOtherCharacter(character);
                    DataInputStream stream = new DataInputStream(Storage.open(new StringBuffer("/system/anime/player")
                            .append(character).append(".ani").toString()));
                    soldier.readCollisionData(stream);
                    stream.close();
                } catch (Exception ex) {}
                player = soldier;
                for (int i = spawnCursor.length - 1; i >= 0; i--) {
                    spawnCursor[i] = 0;
                }
                break;
            case 1:
                StageLoader.loadWorld(StageLoader.world);
                SpriteBank.request(7);
                SpriteBank.request(25);
                SpriteBank.request(26);
                break;
            default:
                {
                    if (StageLoader.handleAction(StageLoader.stage, loadStep - 2)) {
                        return true;
                    }
                    break;
                }
        }
        loadStep++;
        return false;
    }

    /**
     * Starts a new bar at zero progress. Callers set a total of 0 right before leaving a loading
     * state, since paint divides by loadTotal while 201 or 203 shows.
     */
    private static void setLoadTotal(int total) {
        loadProgress = 0;
        loadTotal = total;
    }

    /**
     * Adds one step per call and clamps at loadTotal so extra frames keep the bar full.
     */
    private static void advanceLoad(int step) {
        if (++loadProgress >= loadTotal) {
            loadProgress = loadTotal;
        }
    }

    /**
     * Requests the select-screen images 19 and 20 and lets SpriteBank prepare the menu graphics;
     * used on entering the main menu and at the end of the start-up load.
     */
    private static void loadMenuImages() {
        SpriteBank.request(19);
        SpriteBank.request(20);
        SpriteBank.prepareMenu();
    }

    /**
     * Frees what a screen held when it is left. Leaving select frees images 19 and 20. Leaving
     * play clears the whole sprite list (mask 65535 covers every low sort-key bit), cancels
     * scripted input, frees the stage images and releases image 7, which the HUD draws, and image
     * 25.
     */
    private static void releaseState(int oldState) {
        if (oldState == 4) {
            SpriteBank.release(19);
            SpriteBank.release(20);
            System.gc();
            return;
        }
        if (oldState == 101) {
            removeGroups(65535);
            forcedInput = 0;
            System.gc();
            SpriteBank.releaseStage();
            StageLoader.releaseImages();
            SpriteBank.release(25);
            SpriteBank.release(7);
        }
    }

    /**
     * Opens the network question for action 1 (start-up), 2 (ranking) or 3 (more). It sets state
     * 14 directly instead of through setState, so no wipe runs and previousState is untouched;
     * pending keys are cleared so the press that opened it does not also answer it, and the dialog
     * images and font are requested.
     */
    private void showNetworkPrompt(int action) {
        this.networkAction = action;
        NetworkLoader.getInstance().start(midlet);
        state = 14;
        networkIndex = 0;
        KeyState.clear();
        setSoftKeys(1, 3);
        SpriteBank.request(27);
        SpriteBank.request(12);
        SpriteBank.request(14);
        SpriteBank.request(10);
        SpriteBank.request(13);
        SpriteBank.request(11);
        if (font == null) {
            try {
                font = new BitmapFont("/font.bmf");
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Sets both select figures' poses for the current choice: the chosen one gets a pose pair in
     * slots 0 and 1 and the other a pair in slots 2 and 3. weapon is switched around the calls as
     * in the load step and ends at 1.
     */
    private static void updatePreviews() {
        if (selectedCharacter == 0) {
            weapon = 2;
            characterPreviews[0].setState(0, 5);
            characterPreviews[0].setState(1, 24);
            weapon = 1;
            characterPreviews[1].setState(2, 1);
            characterPreviews[1].setState(3, 20);
            return;
        }
        weapon = 1;
        characterPreviews[0].setState(2, 1);
        characterPreviews[0].setState(3, 20);
        characterPreviews[1].setState(0, 5);
        characterPreviews[1].setState(1, 60);
    }

    /**
     * Resets an area for its next section: removes sprites whose sort key has any bit of 64095,
     * and also of 160 unless the player rides the slug (together 0xFAFF). It empties the effect
     * queue, restarts the counters of the entry sequence in updateSequence and zeroes the player's
     * tick.
     */
    public static void clearArea() {
        removeGroups(64095);
        if (player != slug) {
            removeGroups(160);
        }
        clearPendingEffects();
        stateTimer = 0;
        statePhase = 0;
        player.tick = 0;
    }

    /**
     * Builds the background sprites for worlds 4 and 5, starting 240 to 480 px right of the origin
     * at random heights. World 4 gets six: four with sort key 1 and frame 11 drifting left 1 to 3
     * px per frame, then two with key 32768 and frame 12 at 2 to 6 px (speeds are fixed-point,
     * 1024 per pixel). World 5 gets four, frames 11 and 12 in pairs, all at 1 to 3 px.
     */
    public static void initBackground(int mission) {
        if (mission == 4) {
            backgroundSprites = new Sprite[6];
            for (int i = 0; i < backgroundSprites.length; i++) {
                backgroundSprites[i] = new Sprite();
                backgroundSprites[i].setup(i >> 2 == 0 ? 1 : 32768, 16, 1, 240 + MathUtil.random(0, 240),
                        0 + MathUtil.random(0, 240), 0, null, null, null);
                backgroundSprites[i].frameIndex = 11 + (i >> 2);
                backgroundSprites[i].vx = -MathUtil.random(1024 * ((i >> 2) + 1), 3072 * ((i >> 2) + 1));
            }
        }
        if (mission == 5) {
            backgroundSprites = new Sprite[4];
            for (int i = 0; i < backgroundSprites.length; i++) {
                backgroundSprites[i] = new Sprite();
                backgroundSprites[i].setup(1, 16, 1, 240 + MathUtil.random(0, 240), 0 + MathUtil.random(0, 120), 0, null,
                        null, null);
                backgroundSprites[i].frameIndex = 11 + (i >> 1);
                backgroundSprites[i].vx = -MathUtil.random(1024 * ((i >> 2) + 1), 3072 * ((i >> 2) + 1));
            }
            return;
        }
    }

    /**
     * Recycles background sprites that have scrolled out. offset is the camera's fixed-point x
     * offset, so the test is in screen terms: a sprite 64 px past the left edge returns 240 to 480
     * px right of it with a new height and speed. In world 5 during steps 0 to 4 of sequence 3 the
     * sprites rise instead and are recycled at 240 to 360 px once 64 px above the top.
     */
    public static void updateBackground(int mission, int offset) {
        if (mission == 4) {
            for (int i = 0; i < backgroundSprites.length; i++) {
                if (backgroundSprites[i].fixedX < -65536 - offset) {
                    backgroundSprites[i].fixedX = 245760 + (MathUtil.random(0, 240) << 10) - offset;
                    backgroundSprites[i].fixedY = 0 + (MathUtil.random(0, 240) << 10);
                    backgroundSprites[i].vx = -MathUtil.random(1024 * ((i >> 2) + 1), 3072 * ((i >> 2) + 1));
                }
            }
            return;
        }
        if (mission == 5) {
            if (cutscene == 3 && cutsceneStep <= 4) {
                for (int i = 0; i < backgroundSprites.length; i++) {
                    if (backgroundSprites[i].fixedY < -65536) {
                        // Before step 4 they re-enter across 240 to 480 px moving along angle 640;
                        // from step 4 across 0 to 240 along angle 768.
                        if (cutsceneStep < 4) {
                            backgroundSprites[i].fixedX = 0 + (MathUtil.random(240, 480) << 10) - offset;
                            backgroundSprites[i].fixedY = 245760 + (MathUtil.random(0, 120) << 10);
                            backgroundSprites[i].vx = MathUtil.cos(640) << 3;
                            backgroundSprites[i].vy = MathUtil.sin(640) << 4;
                        }
                        if (cutsceneStep >= 4) {
                            backgroundSprites[i].fixedX = 0 + (MathUtil.random(0, 240) << 10) - offset;
                            backgroundSprites[i].fixedY = 245760 + (MathUtil.random(0, 120) << 10);
                            backgroundSprites[i].vx = MathUtil.cos(768) << 3;
                            backgroundSprites[i].vy = MathUtil.sin(768) << 3;
                        }
                        if (cutsceneStep == 255) {
                            backgroundSprites[i].fixedY = 0 + (MathUtil.random(0, 15) << 10);
                            backgroundSprites[i].fixedY = 15;
                        }
                    }
                }
                return;
            }
            for (int i = 0; i < backgroundSprites.length; i++) {
                if (backgroundSprites[i].fixedX < -65536 - offset) {
                    backgroundSprites[i].fixedX = 245760 + (MathUtil.random(0, 240) << 10) - offset;
                    backgroundSprites[i].fixedY = 0 + (MathUtil.random(0, 120) << 10);
                    backgroundSprites[i].vx = -MathUtil.random(1024 * ((i >> 2) + 1), 3072 * ((i >> 2) + 1));
                }
                if (cutsceneStep == 255) {
                    backgroundSprites[i].fixedY = 0 + (MathUtil.random(0, 15) << 10);
                    backgroundSprites[i].fixedY = 30;
                }
            }
            return;
        }
    }

    /**
     * Starts scripted sequence id at step 0; the later steps run in update. Sequence 1 clears
     * player flag 2, blocks pausing and hides the soft keys. Sequence 2 only forces input bit 8.
     * Sequence 3 blocks pausing, saves the player's y for the shake, clears flags 0x40 and 0x80000
     * and the collision masks of soldier and slug, sets their contact bit 1, and turns the
     * background sprites along angle 640.
     */
    public static void startCutscene(int id) {
        cutscene = id;
        cutsceneStep = 0;
        if (cutscene == 1) {
            player.flags &= ~2;
            canPause = false;
            setDefaultSoftKeys(0, 0);
            return;
        }
        switch (cutscene) {
            case 2:
                forceInput(8);
                return;
            case 3:
                canPause = false;
                setDefaultSoftKeys(0, 0);
                savedPlayerY = player.fixedY;
                soldier.flags &= ~0x40;
                slug.flags &= ~0x40;
                soldier.collisionMask = 0;
                slug.collisionMask = 0;
                soldier.contactFlags |= 1;
                slug.contactFlags |= 1;
                soldier.flags &= ~0x80000;
                slug.flags &= ~0x80000;
                for (int i = 0; i < backgroundSprites.length; i++) {
                    backgroundSprites[i].vx = MathUtil.cos(640) << 3;
                    backgroundSprites[i].vy = MathUtil.sin(640) << 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the results screen with a covering wipe that ends in the ranking state 104 (target 45
     * after game over, 48 after the ending); only the game-over path flashes the left soft key.
     */
    private static void leaveResults() {
        if (resultType == 0) {
            startTransition(2, 45);
            flashSoftKey(true, false);
            return;
        }
        startTransition(2, 48);
    }

    /**
     * Runs the non-interactive parts of an area and does nothing while a cutscene runs. In play,
     * 16 frames after the counters were reset it drops scripted input and sets player flag 2.
     * After endPlay it steps statePhase through 0, 1, 2, 3, 5, 6, 8 and 9: end the slug or the
     * soldier's effect, note a living slug in bonusFlags, wait for the soldier's flags, set its
     * pose, burst at the boss, switch collision masks, and start the fade that opens the bonus
     * panel.
     */
    public static void updateSequence() {
        if (cutscene != 0) {
            return;
        }
        // The timer counts only while phase 0 lasts, so this fires once, on the 16th frame.
        if (inPlay && statePhase == 0 && ++stateTimer == 16) {
            forcedInput = 0;
            player.flags |= 2;
            statePhase = 1;
        }
        if (!inPlay) {
            stateTimer++;
            if (statePhase == 0) {
                // A slug rider calls startExit and statePhase is not advanced here; on foot the
                // attached effect is ended, the soldier's collisionMask becomes 2 and the phase
                // moves on.
                if (player == slug) {
                    slug.startExit();
                } else {
                    stopMusicFor(24);
                    singleEffect.status = -1;
                    soldier.collisionMask = 2;
                    statePhase = 1;
                    stateTimer = 0;
                }
                canPause = false;
                setDefaultSoftKeys(0, 0);
            }
            if (statePhase == 1) {
                stopMusicFor(24);
                // Bit 4 records that the slug still had positive status at the end, worth 100000
                // in the bonus checks.
                if (slug.status > 0) {
                    bonusFlags |= 4;
                }
                statePhase = 2;
                stateTimer = 0;
            }
            // Waits until the soldier has flag 2 and contact bit 1 both set.
            if (statePhase == 2 && (soldier.flags & 2) != 0 && (soldier.contactFlags & 1) != 0) {
                statePhase = 3;
                stateTimer = 0;
            }
            if (statePhase == 3) {
                soldier.flags &= ~2;
                if (soldier.action != 2) {
                    soldier.action = 0;
                }
                soldier.setState(2, 1 + soldier.action);
                soldier.setState(3, 20 + soldier.action);
                statePhase = 5;
                stateTimer = 0;
            }
            if (statePhase == 5) {
                if (StageLoader.world != 5) {
                    // A type 10 burst at the boss position in pixels on frame 16, then on to phase
                    // 6 the next frame.
                    if (stateTimer == 16) {
                        spawnBurst(10, boss.fixedX >> 10, boss.fixedY >> 10);
                    }
                    if (stateTimer > 16) {
                        statePhase = 6;
                        stateTimer = 0;
                    }
                } else {
                    // In world 5 the ending sequence 3 takes over and phase 10 leaves this method
                    // with nothing more to do.
                    startCutscene(3);
                    stateTimer = 0;
                    statePhase = 10;
                }
            }
            // Sixteen frames later every live sprite's collisionMask becomes 2 and the boss tick
            // restarts.
            if (statePhase == 6 && stateTimer == 16) {
                for (Sprite sprite = objectList.next; sprite != objectList; sprite = sprite.next) {
                    sprite.collisionMask = 2;
                }
                statePhase = 8;
                stateTimer = 0;
                boss.tick = 0;
            }
            // Once flag 2 is clear again with contact bit 1 set, fadeMode 1 starts the fade whose
            // end opens the bonus panel at step 4.
            if (statePhase == 8 && (soldier.flags & 2) == 0 && (soldier.contactFlags & 1) != 0) {
                fadeMode = 1;
                statePhase = 9;
                stateTimer = 0;
            }
        }
    }

    /**
     * Reads keys for the difficulty screen and draws it; it is called from paint, so its input
     * runs at paint rate. Up and down wrap through Text.DIFFICULTIES; back wipes to target 6, the
     * main menu; confirm, or the mask 2112, wipes to target 19, which opens character select and
     * loads its images during the wipe.
     */
    private void updateDifficultyMenu() {
        if (inputEnabled) {
            confirmed = false;
            if (isUpKey()) {
                // Adding length - 1 before the modulo keeps the index non-negative: with n
                // entries, 0 moves to n - 1.
                difficulty = (difficulty + Text.DIFFICULTIES.length - 1) % Text.DIFFICULTIES.length;
                playSound(9, 1);
            } else if (isDownKey()) {
                difficulty = (difficulty + 1) % Text.DIFFICULTIES.length;
                playSound(9, 1);
            } else if (isBackKey()) {
                playSound(11, 1);
                startTransition(2, 6);
                flashSoftKey(false, true);
            } else if (isConfirmKey() || KeyState.pressed(2112)) {
                confirmed = true;
            }
            if (confirmed) {
                playSound(10, 1);
                startTransition(2, 19);
                pressFlash = 5;
                flashSoftKey(true, false);
            }
        }
        // Drawing follows the input handling, so a change shows in the same frame.
        SpriteBank.resetFont();
        SpriteBank.drawBackdrop();
        SpriteBank.drawFrame();
        SpriteBank.drawPanel(SpriteBank.PANEL_DIFFICULTY);
        SpriteBank.drawTitleBar(true, 93);
        font.drawString(SpriteBank.graphics(), text(27), HALF_WIDTH, 103, 3);
        for (int i = 0; i < Text.DIFFICULTIES.length; i++) {
            int y = 139 + i * 23;
            // Button look: 0 idle, 1 highlighted, 2 pressed while pressFlash is positive; the
            // pressed label drops 1 px.
            int look = i == difficulty ? pressFlash > 0 ? 2 : 1 : 0;
            SpriteBank.drawButton(SpriteBank.image(14), look, HALF_WIDTH, y);
            font.drawString(SpriteBank.graphics(), Text.DIFFICULTIES[i], HALF_WIDTH + 1, y - 1 + (look == 2 ? 1 : 0), 3);
        }
    }

    /**
     * Draws the two yes/no buttons from confirmLabels at y 165 and 188, with the row selected
     * highlighted or pressed. States 6 and 9, the quit and continue overlays and the network
     * prompt all use it; itemY is left at the last row's y.
     */
    private void drawConfirm(int selected) {
        for (int i = 0; i < confirmLabels.length; i++) {
            int label = confirmLabels[i];
            SpriteBank.setColor(16777215);
            itemY = 165 + i * 23;
            int look = i == selected ? pressFlash > 0 ? 2 : 1 : 0;
            SpriteBank.drawButton(SpriteBank.image(14), look, HALF_WIDTH, itemY);
            font.drawString(SpriteBank.graphics(), text(label), HALF_WIDTH + 1, itemY - 1 + (look == 2 ? 1 : 0), 3);
        }
    }

    /**
     * Handles and draws the options list in game or from the main menu; called from paint. Confirm
     * acts on the highlighted row: id 0 steps the volume, 1 toggles music, 2 toggles effects, 3
     * toggles vibration. Back wipes to target 37 (pause menu) or 8 (main menu).
     */
    private void updateOptions(boolean inGame) {
        // Built on first use: rows 0 to 3 carry ids 0 to 3 and text ids 19 to 22.
        if (optionIds == null) {
            optionLabels = new byte[4];
            optionIds = new byte[4];
            optionLabels[0] = 19;
            optionIds[0] = 0;
            optionLabels[1] = 20;
            optionIds[1] = 1;
            optionLabels[2] = 21;
            optionIds[2] = 2;
            optionLabels[3] = 22;
            optionIds[3] = 3;
        }
        confirmed = false;
        int count = optionIds.length;
        if (inputEnabled) {
            if (isUpKey()) {
                if (count > 1) {
                    optionIndex = (optionIndex - 1 + count) % count;
                    playSound(9, 1);
                }
            } else if (isDownKey()) {
                if (count > 1) {
                    optionIndex = (optionIndex + 1) % count;
                    playSound(9, 1);
                }
            } else if (isBackKey()) {
                playSound(11, 1);
                if (inGame) {
                    startTransition(2, 37);
                } else {
                    startTransition(2, 8);
                }
                flashSoftKey(false, true);
            } else if (isConfirmKey() || KeyState.pressed(2112)) {
                confirmed = true;
            }
        }
        if (confirmed) {
            pressFlash = 3;
            flashSoftKey(true, false);
            if (optionIds[optionIndex] == 0) {
                // Volume wraps: with n levels, index n - 1 goes back to 0.
                setVolumeIndex((volumeIndex + 1) % volumeLevels.length);
            } else if (optionIds[optionIndex] == 3) {
                // XOR flips 0 and 1; switching on gives a short vibration as feedback instead of a
                // sound.
                if ((vibration ^= 1) == 1) {
                    vibrate();
                }
            } else if (optionIds[optionIndex] == 1) {
                SoundManager.setMusicEnabled(!SoundManager.isMusicEnabled());
                // Outside the game, switching music on restarts the menu track at once.
                if (!inGame && SoundManager.isMusicEnabled()) {
                    playSound(7, -1);
                }
            } else if (optionIds[optionIndex] == 2) {
                SoundManager.setEffectsEnabled(!SoundManager.isEffectsEnabled());
            }
            // Every change except vibration plays the enter sound, and only when effects are on
            // after the change, so switching effects off is silent.
            if (SoundManager.isEffectsEnabled() && optionIds[optionIndex] != 3) {
                playSound(10, 1);
            }
        }
        SpriteBank.resetFont();
        SpriteBank.drawPanel(optionIds.length == 2 ? SpriteBank.PANEL_OPTIONS_SHORT : SpriteBank.PANEL_OPTIONS);
        SpriteBank.drawTitleBar(true, 93);
        font.drawString(SpriteBank.graphics(), text(2), HALF_WIDTH, 103, 3);
        for (int i = 0; i < optionLabels.length; i++) {
            byte label = optionLabels[i];
            SpriteBank.setColor(16777215);
            int y = 139 + i * 23;
            int look = i == optionIndex ? pressFlash > 0 ? 2 : 1 : 0;
            SpriteBank.drawButton(SpriteBank.image(14), look, HALF_WIDTH, y);
            String value;
            if (optionIds[i] == 0) {
                value = String.valueOf(volumeIndex + 1);
            } else if (optionIds[i] == 3) {
                value = text(vibration == 1 ? 17 : 18);
            } else if (optionIds[i] == 1) {
                value = text(SoundManager.isMusicEnabled() ? 17 : 18);
            } else {
                value = text(SoundManager.isEffectsEnabled() ? 17 : 18);
            }
            String name = text(label);
            int nameX = HALF_WIDTH - 20 + 1;
            int valueX = HALF_WIDTH + 26 + 1;
            int textY = y + (look == 2 ? 1 : 0);
            font.drawString(SpriteBank.graphics(), name, nameX, textY, 3);
            // The volume row shows a digit cut from image 9 split into ten equal columns; level
            // index 2 uses column 3.
            if (optionIds[i] == 0) {
                Image2 digits = SpriteBank.image(9);
                int digitWidth = digits.getWidth() / 10;
                int digitHeight = digits.getHeight();
                SpriteBank.drawRegion(digits, digitWidth * (volumeIndex + 1), 0, digitWidth, digitHeight, 0, valueX, textY, 3);
            } else {
                font.drawString(SpriteBank.graphics(), value, valueX, textY, 3);
            }
        }
    }

    /**
     * Handles and draws the paged help text; called from paint. Left and right change page and
     * reset the scroll, holding the vertical masks scrolls one line per frame, and back wipes to
     * target 36 (pause menu) or 14 (main menu).
     */
    private void updateHelp(boolean inGame) {
        SpriteBank.resetFont();
        int lineHeight = SpriteBank.fontHeight() + 2;
        // Lines that fit the 155 px text area: with a font 14 px high, lineHeight is 16 and 9
        // lines show.
        visibleLines = 155 / lineHeight;
        int pageCount = helpPages.length;
        int lineCount = helpPages[page].length;
        if (inputEnabled) {
            if (isLeftKey()) {
                page--;
                // page stays within 0 to pageCount - 1, and the scroll is reset only when the page
                // really changed.
                if (page < 0) {
                    page = 0;
                } else {
                    scrollLine = 0;
                }
            } else if (isRightKey()) {
                page++;
                if (page >= pageCount) {
                    page = pageCount - 1;
                } else {
                    scrollLine = 0;
                }
            } else if (KeyState.held(260)) {
                scrollLine--;
                if (scrollLine <= 0) {
                    scrollLine = 0;
                }
            } else if (KeyState.held(16392)) {
                scrollLine++;
                // The scroll stops where the last line reaches the bottom of the area: 20 lines
                // with 9 visible stop at 11.
                if (scrollLine + visibleLines >= lineCount) {
                    scrollLine = lineCount - visibleLines;
                }
            } else if (isBackKey()) {
                playSound(11, 1);
                if (inGame) {
                    startTransition(2, 36);
                } else {
                    startTransition(2, 14);
                }
                flashSoftKey(false, true);
            }
        }
        String[] lines = helpPages[page];
        int shownCount = lines.length;
        SpriteBank.drawPanel(SpriteBank.PANEL_FULL);
        SpriteBank.drawTitleBar(true, 11);
        font.drawString(SpriteBank.graphics(), text(4), HALF_WIDTH, 21, 3);
        SpriteBank.setColor(15026944);
        SpriteBank.drawTextBold(Text.HELP_TITLES[page], HALF_WIDTH + 1, 69, 3);
        int bracketOffset = (SpriteBank.stringWidth(Text.HELP_TITLES[page]) >> 1) + 10;
        SpriteBank.drawString("\u3010", HALF_WIDTH - bracketOffset, 69, 3);
        SpriteBank.drawString("\u3011", HALF_WIDTH + bracketOffset, 69, 3);
        // Draws at most visibleLines lines starting at scrollLine, fewer when the page is shorter.
        SpriteBank.drawLines(lines, scrollLine, lineHeight, 20, shownCount < visibleLines ? shownCount : visibleLines);
        SpriteBank.advanceArrowBob();
        // The arrows show whether more text lies above or below the shown window.
        if (scrollLine >= 1) {
            SpriteBank.drawArrow(-1, 95, 250);
        }
        if (scrollLine < shownCount - visibleLines - 1) {
            SpriteBank.drawArrow(1, 95, 250);
        }
        Image2 dots = SpriteBank.image(16);
        SpriteBank.drawRegion(dots, Frames.pageIndicator[0][0], Frames.pageIndicator[0][1], Frames.pageIndicator[0][2],
                Frames.pageIndicator[0][3], 0, HALF_WIDTH, 284, 3);
        short dotSpacing = Frames.pageIndicator[0][4];
        // The highlight dot centres the row of page dots: spacing 10 with four titles gives x 105,
        // 115, 125 and 135 for pages 0 to 3.
        SpriteBank.drawRegion(dots, Frames.pageIndicator[1][0], Frames.pageIndicator[1][1], Frames.pageIndicator[1][2],
                Frames.pageIndicator[1][3], 0,
                HALF_WIDTH - dotSpacing * Text.HELP_TITLES.length / 2 + page * dotSpacing + dotSpacing / 2, 284, 3);
    }

    /**
     * Switches the pause overlay during play and starts the matching wipe and soft keys. Closing
     * it (0) restores the play soft keys, restarts a transition the pause interrupted (the pending
     * game-over wipe, or the world-5 ending wipe at cutscene step 2) and resumes sound unless the
     * continue dialog is up. Entering the pause menu (1) from play stops the music, and every
     * entry to it stops the looping effect.
     */
    private void setPauseScreen(byte screen) {
        byte previous = this.pauseScreen;
        this.pauseScreen = screen;
        switch (this.pauseScreen) {
            case 0:
                pauseIndex = 0;
                // pause() zeroes a running wipe, so one that was under way when the game paused
                // has to be started again here.
                if (pendingTransition > 0) {
                    startTransition(2, pendingTransition);
                } else if (StageLoader.world == 5 && cutsceneStep == 2) {
                    startTransition(2, 49);
                } else {
                    startTransition(1, 27);
                }
                setSoftKeys(savedLeftKey, savedRightKey);
                // Sound resumes only when no continue dialog is waiting; the dialog resumes it
                // itself on yes.
                if (continuePrompt == 0) {
                    SoundManager.resume();
                    return;
                }
                break;
            case 1:
                // Coming from play resets the cursor and stops the music; coming back from options
                // or help keeps the cursor.
                if (previous == 0) {
                    pauseIndex = 0;
                    startTransition(1, 25);
                    SoundManager.stopMusic();
                } else {
                    startTransition(1, 25);
                }
                setSoftKeys(1, 3);
                stopLoopSound();
                return;
            case 2:
                optionIndex = 0;
                startTransition(1, 33);
                setSoftKeys(4, 3);
                return;
            case 3:
                scrollLine = 0;
                page = 0;
                startTransition(1, 35);
                setSoftKeys(0, 3);
                break;
            case 4:
                quitIndex = 1;
                startTransition(1, 29);
                setSoftKeys(1, 3);
                return;
            default:
                break;
        }
    }

    /**
     * Handles and draws the ranking; called from paint. Rows appear one every four frames after
     * frame 8, so all ten show at stateTimer 48, and from then the newly entered score blinks.
     * After a game (104) confirm leaves, from the menu (5) back leaves; both wipe to target 16,
     * the main menu.
     */
    private void updateRanking() {
        if (inputEnabled) {
            boolean fromGame = state == 104;
            boolean accept = fromGame && (isConfirmKey() || KeyState.pressed(2112));
            if (accept || !fromGame && isBackKey()) {
                startTransition(2, 16);
                if (fromGame) {
                    flashSoftKey(true, false);
                } else {
                    flashSoftKey(false, true);
                }
                playSound(11, 1);
            }
        }
        // stateTimer drives the reveal and stops at 48, the frame at which every row shows.
        if (stateTimer < 48) {
            stateTimer++;
        }
        SpriteBank.drawBackdrop();
        SpriteBank.drawPanel(SpriteBank.PANEL_FULL);
        SpriteBank.resetFont();
        // The title appears after frame 4 and the rows after frame 8.
        if (stateTimer > 4) {
            Image2 title = SpriteBank.image(22);
            SpriteBank.drawRegion(title, 0, 0, title.getWidth(), title.getHeight() / 3, 0, HALF_WIDTH, 37, 33);
            SpriteBank.drawImage(SpriteBank.image(15), HALF_WIDTH, 38, 17);
        }
        SpriteBank.drawFrame();
        if (stateTimer > 8) {
            Image2 digits = SpriteBank.image(21);
            int digitWidth = digits.getWidth() / 10;
            int digitHeight = digits.getHeight();
            // (stateTimer - 8) >> 2 rows are shown: 20 gives 3, 48 gives 10.
            for (int i = 0; i < stateTimer - 8 >> 2; i++) {
                // the new entry blinks once the list is complete
                if (i != newRankIndex || stateTimer != 48 || frameCount % 4 >= 3) {
                    // Rows sit 25 px apart from y 66, shifted up by rankScroll rows.
                    itemY = 66 + (i - rankScroll) * 25;
                    SpriteBank.drawNumber(digits, i + 1, 72, itemY, 40, 0, digitWidth, digitHeight);
                    int suffixWidth = SpriteBank.image(8).getWidth() / 14;
                    int suffixHeight = SpriteBank.image(8).getHeight() >> 1;
                    SpriteBank.drawNumber(SpriteBank.image(8), 0, 73, itemY, 36, 1, suffixWidth, suffixHeight);
                    SpriteBank.drawNumber(digits, highScores[i], 194, itemY, 40, 0, digitWidth, digitHeight);
                }
            }
            return;
        }
    }

    /**
     * True on a press of the KeyState mask 260; the help and credits screens read the same mask as
     * held to scroll.
     */
    private static boolean isUpKey() {
        if (KeyState.pressed(260)) {
            return true;
        }
        return false;
    }

    /**
     * Press test for mask 16392, which the list screens also read as held to scroll the other way.
     */
    private static boolean isDownKey() {
        if (KeyState.pressed(16392)) {
            return true;
        }
        return false;
    }

    /**
     * Press test for mask 1040, used for help pages and the figure swap.
     */
    private static boolean isLeftKey() {
        if (KeyState.pressed(1040)) {
            return true;
        }
        return false;
    }

    /**
     * Press test for mask 4128, the counterpart of mask 1040.
     */
    private static boolean isRightKey() {
        if (KeyState.pressed(4128)) {
            return true;
        }
        return false;
    }

    /**
     * Press test for KeyState bit 1; most screens also accept the mask 2112 as confirm.
     */
    private static boolean isConfirmKey() {
        if (!KeyState.pressed(1)) {
            return false;
        }
        return true;
    }

    /**
     * Press test for KeyState bit 2, the back action on every screen.
     */
    private static boolean isBackKey() {
        if (!KeyState.pressed(2)) {
            return false;
        }
        return true;
    }

    /**
     * Starts a fresh life in an area: clears every sprite, respawns the soldier as the chosen
     * character and makes it the player, and resets weapon, bombs, the bonus panel, fades and
     * cutscene state.
     */
    public static void resetPlayer() {
        inPlay = true;
        removeGroups(65535);
        soldier.setCharacter(character);
        soldier.spawn(0, 0, 0);
        player = soldier;
        // clearRescued empties the list only when no bonus panel is running.
        clearRescued();
        weapon = 1;
        // Weapon 1 carries no ammo count; Integer.MIN_VALUE marks that for setWeapon and the HUD.
        ammo = Integer.MIN_VALUE;
        bombType = 0;
        // Both bomb stocks start at 10 with their timers stopped.
        for (int i = 1; i >= 0; i--) {
            bombs[i] = 10;
            bombTimers[i] = 0;
        }
        bonusPhase = 0;
        bonusFlags = 0;
        bonusScore = 0;
        bonusFlags = 0;
        for (int i = bonusIconPos.length - 1; i >= 0; i--) {
            bonusIconPos[i] = 0;
        }
        bonusCount = 0;
        bonusTween = 0;
        subTimer = 0;
        fadeMode = 0;
        cutscene = 0;
        cutsceneStep = 0;
        bossActive = false;
    }

    /**
     * Adds points and clamps at 9999999, so the score never has more than seven digits.
     */
    public static void addScore(int points) {
        if ((score += points) > 9999999) {
            score = 9999999;
        }
    }

    /**
     * Freezes the player: sets flag 8, zeroes its tick, fire delay and counter and both bomb
     * timers; a slug also gets Hero.activeAreas[0] back.
     */
    public static void haltPlayer() {
        player.flags |= 8;
        player.tick = 0;
        player.fireDelay = 0;
        player.counter = 0;
        bombTimers[0] = 0;
        bombTimers[1] = 0;
        if (player == slug) {
            slug.activeArea = Hero.activeAreas[0];
        }
    }

    /**
     * Handles a death: weapon back to 1, the active bomb stock back to 10, rescued list cleared.
     * Below zero lives, music stops, lives clamp to 0 and either the continue dialog opens with
     * yes highlighted or, with no continues left, the game-over wipe (target 43) starts. With
     * lives left, a soldier player is reset in place.
     */
    public static void loseLife() {
        lives--;
        setWeapon(1);
        bombs[bombType] = 10;
        clearRescued();
        if (lives < 0) {
            SoundManager.stopMusic();
            lives = 0;
            if (continuesLeft != 0) {
                continuePrompt = 1;
                forcedInput = 0;
                setDefaultSoftKeys(1, 0);
            }
            if (continuesLeft == 0) {
                startTransition(2, 43);
                return;
            }
        } else if (player == soldier) {
            soldier.reset();
        }
    }

    /**
     * Puts the player at the start of a stage, in fixed-point world values minus the camera
     * offset. On foot it starts 32 px left of the origin at the stage start height, except stage 1
     * of worlds 1 and 5, where it starts 32 px right and 32 px up and parachutes in. In world 4
     * the slug is set up 40 px left instead. A negative x then forces bit 8, the bit update sets
     * for mask 4128, until scripted input is cleared.
     */
    public static void placePlayer() {
        player.vx = 0;
        player.vy = 0;
        if (StageLoader.world != 4) {
            player.contactFlags |= 1;
            if (player != slug) {
                if (StageLoader.world == 1 && StageLoader.stage == 2) {
                    slug.init(0, character, 97, 1027, 207);
                }
                if (StageLoader.world == 3 && StageLoader.stage == 2) {
                    slug.init(0, character, 97, 1200, 203);
                }
                if (StageLoader.world != 1 && StageLoader.world != 5 || StageLoader.stage != 1) {
                    player.fixedX = -32768 - StageLoader.offsetX;
                    player.fixedY = StageLoader.startY - StageLoader.offsetY;
                } else {
                    player.fixedX = 32768 - StageLoader.offsetX;
                    player.fixedY = -32768 - StageLoader.offsetY;
                    player.flags &= ~2;
                    soldier.startParachute();
                }
            } else {
                player.fixedX = -40960 - StageLoader.offsetX;
                player.fixedY = StageLoader.startY - StageLoader.offsetY;
            }
            player.prevFixedX = player.fixedX;
            player.prevFixedY = player.fixedY;
        } else {
            slug.init(1, character, 1, -40 - (StageLoader.offsetX >> 10), StageLoader.startY >> 10);
            // Clears flag bits 0x0208001B (bits 0, 1, 3, 4, 19 and 25) and the collision mask for
            // the vehicle start.
            player.flags &= 0xfdf7ffe4;
            player.collisionMask = 0;
            slug.setPhase(0);
        }
        // Only starts to the left of the origin get forced input; the parachute start at +32 px
        // does not.
        if (player.fixedX < 0) {
            forceInput(8);
        }
    }

    /**
     * Ends player control and restarts the counters updateSequence uses for the exit steps.
     */
    public static void endPlay() {
        inPlay = false;
        stateTimer = 0;
        statePhase = 0;
    }

    /**
     * Switches to weapon id and sets its ammo from ammoTable. A new weapon starts with column 0;
     * picking up the current weapon again adds column 1 while ammo is at or below column 0, else
     * column 2, capped at column 3. Example row {30, 20, 15, 100}: 30, then 50, 65, 80, 95, 100.
     * Weapon 1 gets the no-count marker. A soldier player then takes the matching pose pair and
     * its counter restarts.
     */
    public static void setWeapon(int id) {
        if (id != 1) {
            // Rows go in fives per character: character 1 with weapon 3 reads row 6, {15, 10, 5,
            // 100}.
            int[] table = ammoTable[character * 5 + id - 2];
            if (weapon != id) {
                ammo = table[0];
                soldier.shotCounter = 0;
            } else {
                if (ammo > table[0]) {
                    ammo += table[2];
                } else {
                    ammo += table[1];
                }
                if (ammo > table[3]) {
                    ammo = table[3];
                }
            }
        }
        weapon = id;
        if (id == 1) {
            ammo = Integer.MIN_VALUE;
        }
        if (player == soldier) {
            soldier.setState(0, 1 + player.action);
            soldier.setState(1, 20 + player.action);
            soldier.counter = 0;
        }
    }

    /**
     * Adds 10 to the active stock and caps it at 99.
     */
    public static void addBombs() {
        bombs[bombType] += 10;
        if (bombs[bombType] > 99) {
            bombs[bombType] = 99;
        }
    }

    /**
     * Stores a rescued prisoner's name and item in the first free slot of 16 and counts it for the
     * area and the game; when all 16 are taken the rescue is not recorded.
     */
    public static void addRescued(String name, int item) {
        for (int i = 0; i < rescuedNames.length; i++) {
            if (rescuedNames[i] == null) {
                rescuedNames[i] = name;
                rescuedItems[i] = item;
                rescuedCount++;
                totalRescued++;
                return;
            }
        }
    }

    /**
     * Empties the delayed effect queue by marking all 76 slots free; effectClock is left as it is.
     */
    private static void clearPendingEffects() {
        pendingEffects = 0;
        for (int i = 75; i >= 0; i--) {
            pendingType[i] = -1;
        }
    }

    /**
     * Queues a burst of effect sprites of the given type around pixel point x, y and plays its
     * sound. Each part of effectPatterns[type] adds a random count of entries, each taking a free
     * queue slot with a random position in the part's box and a fire time of effectClock plus a
     * random delay; the play loop spawns them when the clock matches. When the 76 slots run out,
     * the remaining entries are dropped.
     */
    public static void spawnBurst(int type, int x, int y) {
        int start = 0;
        // Type 2 while riding the slug outside world 4 also spawns the soldier at the slug's
        // position and calls its onCollide with itself and 1.
        if (type == 2 && player == slug && StageLoader.world != 4) {
            soldier.spawn(slug.fixedX, slug.fixedY, 0);
            soldier.onCollide(soldier, 1);
        }
        // Type 9 also restarts stateTimer.
        if (type == 9) {
            stateTimer = 0;
        }
        playSound(EFFECT_SOUNDS[type], 1);
        int partCount = effectPatterns[type].length;
        for (int part = 0; part < partCount; part++) {
            int[] pattern = effectPatterns[type][part];
            int count = MathUtil.random(pattern[1], pattern[2]);
            for (int n = 0; n < count; n++) {
                // Searching from start instead of 0 skips slots this call has already filled;
                // slots busy from earlier bursts are stepped over by the pendingType test.
                int slot = start;
                while (slot < 76) {
                    if (pendingType[slot] >= 0) {
                        slot++;
                        continue;
                    }
                    pendingType[slot] = pattern[0];
                    // Type 3's first part forms rings: each group of four entries shares a ring 32
                    // px further out, at angles 128 plus 256 per position, firing one tick later
                    // per ring. Entry 5 lands on ring 1, radius 32, angle 384, delay 1.
                    if (type == 3 && part == 0) {
                        pendingX[slot] = x + ((n >> 2 << 5) * MathUtil.cos(((n & 3) << 8) + 128) >> 10);
                        pendingY[slot] = y + ((n >> 2 << 5) * MathUtil.sin(((n & 3) << 8) + 128) >> 10);
                        pendingTime[slot] = effectClock + (n >> 2);
                    } else if (type != 8 && type != 9 && type != 10) {
                        pendingX[slot] = MathUtil.random(x + pattern[3], x + pattern[5]);
                        pendingY[slot] = MathUtil.random(y + pattern[4], y + pattern[6]);
                        pendingTime[slot] = effectClock + MathUtil.random(pattern[7], pattern[8]);
                    } else {
                        // Types 8, 9 and 10 scatter over the current world's explosion box instead
                        // of the pattern box.
                        pendingX[slot] = MathUtil.random(x + explosionAreas[StageLoader.world - 1][0],
                                x + explosionAreas[StageLoader.world - 1][2]);
                        pendingY[slot] = MathUtil.random(y + explosionAreas[StageLoader.world - 1][1],
                                y + explosionAreas[StageLoader.world - 1][3]);
                        pendingTime[slot] = effectClock + MathUtil.random(pattern[7], pattern[8]);
                    }
                    pendingEffects++;
                    start = slot;
                    break;
                }
            }
        }
    }

    /**
     * Configures the first free item (status 0) from slot 7 downwards; when all eight are busy
     * nothing is spawned.
     */
    public static void spawnItem(int kind, int x, int y) {
        for (int i = 7; i >= 0; i--) {
            if (items[i].status == 0) {
                items[i].configure(kind, x, y);
                return;
            }
        }
    }

    /**
     * Sets up the highest free bullet slot with its owner and motion values and returns the slot,
     * or -1 when all 32 are busy.
     */
    public static int spawnBullet(Sprite owner, int sortKey, int bulletType, int x, int y, int angle, int fallGravity, int startFrame,
            int transform) {
        int slot = 31;
        while (slot >= 0) {
            if (bullets[slot].status != 0) {
                slot--;
                continue;
            }
            bullets[slot].owner = owner;
            bullets[slot].setup(sortKey, bulletType, x, y, angle, fallGravity, startFrame, transform);
            break;
        }
        return slot;
    }

    /**
     * Sets up the highest free effect slot and returns it, or -1 when all 32 are busy; the ending
     * sequence uses the index to give the effect a velocity.
     */
    public static int spawnEffect(int kind, int x, int y) {
        for (int i = 31; i >= 0; i--) {
            if (effects[i].status == 0) {
                effects[i].setup(kind, x, y);
                return i;
            }
        }
        return -1;
    }

    /**
     * Reuses the single attached effect for a new owner, replacing whatever it was showing.
     */
    public static void attachEffect(Sprite owner, int kind, int x, int y) {
        singleEffect.setup(kind, x, y);
        singleEffect.owner = owner;
    }

    /**
     * Configures the first free stage object from slot 9 downwards and links it to owner when one
     * is given; with no free slot nothing happens.
     */
    public static void spawnObject(Sprite owner, int kind, int variant, int value, int flags, int x, int y) {
        int slot = 9;
        while (slot >= 0) {
            if (stageObjects[slot].status != 0) {
                slot--;
                continue;
            }
            stageObjects[slot].configure(kind, variant, value, flags, x, y);
            if (owner != null) {
                stageObjects[slot].owner = owner;
                return;
            }
            break;
        }
    }

    /**
     * Empties the rescued list unless the bonus panel is running, since the panel's drawing reads
     * these names and items.
     */
    private static void clearRescued() {
        if (bonusPhase == 0) {
            rescuedCount = 0;
            for (int i = rescuedNames.length - 1; i >= 0; i--) {
                rescuedNames[i] = null;
                rescuedItems[i] = 0;
            }
            return;
        }
    }

    /**
     * Reads the prisoner table of a stage and spawns those already in view. After a count byte
     * each entry holds a length-prefixed name, four unsigned bytes into fields 2 to 5, signed
     * shorts x and y into fields 0 and 1, and a short countdown into field 7; field 6 is the
     * spawned flag. The names are looked up per current world and stage.
     */
    public static void loadPrisoners(DataInputStream stream) throws IOException {
        // The previous stage's table and names are dropped first.
        if (prisonerNames != null) {
            for (int i = prisonerNames.length - 1; i >= 0; i--) {
                prisonerNames[i] = null;
                spawnData[1][i] = null;
            }
            prisonerNames = null;
            spawnData[1] = null;
        }
        spawnCursor[1] = 0;
        spawnCounts[1] = stream.readByte() & 0xff;
        prisonerNames = new String[spawnCounts[1]];
        spawnData[1] = new int[spawnCounts[1]][8];
        for (int i = 0; i < spawnCounts[1]; i++) {
            // the stored name is skipped, names come from the text tables
            stream.read(new byte[stream.readByte() & 0xff]);
            spawnData[1][i][2] = stream.readByte() & 0xff;
            spawnData[1][i][3] = stream.readByte() & 0xff;
            spawnData[1][i][4] = stream.readByte() & 0xff;
            spawnData[1][i][5] = stream.readByte() & 0xff;
            spawnData[1][i][0] = stream.readShort();
            spawnData[1][i][1] = stream.readShort();
            spawnData[1][i][6] = 0;
            spawnData[1][i][7] = stream.readShort();
        }
        for (int i = 0; i < prisonerNames.length; i++) {
            prisonerNames[i] = null;
            prisonerNames[i] = Text.PRISONER_NAMES[StageLoader.world][StageLoader.stage - 1][i];
        }
        // spawnVisible takes camera offsets in pixels, hence the shift by 10.
        spawnVisible(1, StageLoader.offsetX >> 10, StageLoader.offsetY >> 10);
    }

    /**
     * Reads the item table (a count byte, then per item an unsigned kind byte and signed short x
     * and y) and spawns the items already in view.
     */
    public static void loadItems(DataInputStream stream) throws IOException {
        if (spawnData[2] != null) {
            for (int i = spawnData[2].length - 1; i >= 0; i--) {
                spawnData[2][i] = null;
            }
            spawnData[2] = null;
        }
        spawnCursor[2] = 0;
        spawnCounts[2] = stream.readByte() & 0xff;
        spawnData[2] = new int[spawnCounts[2]][3];
        for (int i = 0; i < spawnCounts[2]; i++) {
            spawnData[2][i][2] = stream.readByte() & 0xff;
            spawnData[2][i][0] = stream.readShort();
            spawnData[2][i][1] = stream.readShort();
            // World 2 stage 2 moves four entries, matched by position (the first also by kind 22),
            // to other coordinates; the kind-22 item at 1736, 255 moves to 1668, 232.
            if (StageLoader.world == 2 && StageLoader.stage == 2) {
                if (spawnData[2][i][2] == 22 && spawnData[2][i][0] == 1736 && spawnData[2][i][1] == 255) {
                    spawnData[2][i][0] -= 68;
                    spawnData[2][i][1] -= 23;
                } else if (spawnData[2][i][0] == 740 && spawnData[2][i][1] == 255) {
                    spawnData[2][i][0] = 876;
                    spawnData[2][i][1] = 180;
                } else if (spawnData[2][i][0] == 767 && spawnData[2][i][1] == 255) {
                    spawnData[2][i][0] = 912;
                    spawnData[2][i][1] = 172;
                } else if (spawnData[2][i][0] == 710 && spawnData[2][i][1] == 253) {
                    spawnData[2][i][0] = 855;
                    spawnData[2][i][1] = 170;
                }
            }
        }
        spawnVisible(2, StageLoader.offsetX >> 10, StageLoader.offsetY >> 10);
    }

    /**
     * Reads the stage object table into 12-field entries: 0 x, 1 y, 2 kind, 3 variant, 4 value, 5
     * flags, 6 to 8 stored bytes, 9 spawned flag, 10 countdown, 11 trigger id. Unlike the other
     * two tables, nothing is spawned here.
     */
    public static void loadObjects(DataInputStream stream) throws IOException {
        if (spawnData[0] != null) {
            for (int i = spawnData[0].length - 1; i >= 0; i--) {
                spawnData[0][i] = null;
            }
            spawnData[0] = null;
        }
        spawnCursor[0] = 0;
        // The count is a signed byte, so a stored value of 128 or more reads negative and the
        // table is treated as empty.
        spawnCounts[0] = stream.readByte();
        if (spawnCounts[0] > 0) {
            spawnData[0] = new int[spawnCounts[0]][12];
            for (int i = 0; i < spawnCounts[0]; i++) {
                spawnData[0][i][2] = stream.readByte() & 0xff;
                spawnData[0][i][3] = stream.readByte();
                spawnData[0][i][6] = stream.readByte();
                spawnData[0][i][4] = stream.readShort();
                spawnData[0][i][5] = stream.readByte() & 0xff;
                spawnData[0][i][0] = stream.readShort();
                spawnData[0][i][1] = stream.readShort();
                spawnData[0][i][7] = stream.readByte();
                spawnData[0][i][8] = stream.readByte();
                spawnData[0][i][9] = 0;
                spawnData[0][i][10] = stream.readShort();
                spawnData[0][i][11] = stream.readByte();
            }
            return;
        }
    }

    /**
     * Spawns waiting entries of one table in stored order while the next lies inside
     * StageLoader.limits after adding the camera offset. Only the entry at spawnCursor is tested;
     * each spawn moves the cursor on and shrinks the count, so the loop tests the new head and
     * stops at the first entry still out of view. Entries behind it wait even if visible, so
     * tables must be ordered by when they come into view.
     */
    public static void spawnVisible(int kind, int offsetX, int offsetY) {
        if (spawnCounts[kind] > 0) {
            for (int i = spawnCursor[kind]; i < spawnCursor[kind] + spawnCounts[kind]; i++) {
                if (i == spawnCursor[kind] && MathUtil.containsPoint(StageLoader.limits, spawnData[kind][i][0] + offsetX,
                        spawnData[kind][i][1] + offsetY)) {
                    int[] entry = spawnData[kind][i];
                    // Objects flagged 0x80 are consumed here without spawning; triggerObjects
                    // spawns them later.
                    if (kind == 0 && (entry[5] & 0x80) == 0) {
                        entry[9] = 1;
                        spawnObject(null, entry[2], entry[3], entry[4], entry[5], entry[0], entry[1]);
                    }
                    if (kind == 1) {
                        for (int p = 7; p >= 0; p--) {
                            // A prisoner spawns only when field 4 is zero, it is not yet spawned
                            // and a slot is free; otherwise the entry is still consumed here with
                            // its spawned flag at 0, leaving it to triggerPrisoners.
                            if (prisoners[p].status == 0 && entry[4] == 0 && entry[6] == 0) {
                                entry[6] = 1;
                                prisoners[p].init(16, 0, prisonerNames[i], entry[2], entry[3], entry[5], entry[0], entry[1],
                                        2048);
                                break;
                            }
                        }
                    }
                    if (kind == 2) {
                        spawnItem(entry[2], entry[0], entry[1]);
                    }
                    spawnCursor[kind]++;
                    spawnCounts[kind]--;
                }
            }
            return;
        }
    }

    /**
     * Counts down objects waiting for this trigger id and spawns the first whose countdown reaches
     * zero while a stage-object slot is free, at most one per call. Example: two entries with
     * countdown 2 on trigger 5; the first call takes both to 1, the second takes the first to 0
     * and spawns it, then returns before the second is touched; a third call spawns the second.
     */
    public static void triggerObjects(int trigger) {
        if (spawnCounts[0] <= 0) {
            return;
        }
        for (int i = 0; i < spawnData[0].length; i++) {
            int[] entry = spawnData[0][i];
            if ((entry[5] & 0x80) != 0 && entry[9] != 1 && entry[11] == trigger) {
                // A countdown already at 0 stays there, so an entry that found no free slot
                // retries on the next matching call.
                if (entry[10] > 0) {
                    entry[10]--;
                }
                if (entry[10] == 0) {
                    for (int slot = 9; slot >= 0; slot--) {
                        if (stageObjects[slot].status == 0) {
                            entry[9] = 1;
                            spawnObject(null, entry[2], entry[3], entry[4], entry[5], entry[0], entry[1]);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Spawns a waiting prisoner at its table position plus the given offsets. Mode 1 considers
     * every prisoner not yet spawned; mode 3 only those whose field 5 equals
     * StageLoader.spawnStep. Each countdown in field 7 drops by one per call, and the first to
     * reach zero with a free prisoner slot spawns, one per call. In mode 3 an object of kind 3 is
     * spawned 12 px below first; in world 3, mode 1 passes 2 instead of 0 as init's second
     * argument.
     */
    public static void triggerPrisoners(int mode, int unused, int offsetX, int offsetY) {
        int direction = 2048;
        for (int i = 0; i < spawnData[1].length; i++) {
            int[] entry = spawnData[1][i];
            if (entry[6] == 0 && (mode == 1 || mode == 3 && StageLoader.spawnStep == entry[5])) {
                if (entry[7] > 0) {
                    entry[7]--;
                }
                if (entry[7] == 0) {
                    for (int p = 7; p >= 0; p--) {
                        if (prisoners[p].status == 0) {
                            if (mode == 1) {
                                if (StageLoader.world != 3) {
                                    // Entries with a negative x get direction 0 instead of 2048.
                                    if (entry[0] < 0) {
                                        direction = 0;
                                    }
                                    prisoners[p].init(16, 0, prisonerNames[i], entry[2], entry[3], entry[5],
                                            entry[0] + offsetX, entry[1] + offsetY, direction);
                                    entry[6] = 1;
                                    return;
                                }
                                prisoners[p].init(16, 2, prisonerNames[i], entry[2], entry[3], entry[5], entry[0] + offsetX,
                                        entry[1] + offsetY, 2048);
                                entry[6] = 1;
                                return;
                            }
                            if (mode == 3) {
                                spawnObject(null, 3, -1, -1, 32, entry[0], entry[1] + 12);
                                prisoners[p].init(16, 0, prisonerNames[i], entry[2], entry[3], entry[5], entry[0] + offsetX,
                                        entry[1] + offsetY, 2048);
                                entry[6] = 1;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every live bullet owned by owner with status -1, the value the play loop's sweep
     * unlinks.
     */
    public static void removeBullets(Sprite owner) {
        for (int i = 31; i >= 0; i--) {
            if (bullets[i].status > 0 && bullets[i].owner == owner) {
                bullets[i].status = -1;
            }
        }
    }

    /**
     * Unlinks every sprite whose sortKey shares a bit with mask. After a match the cursor steps
     * back to prev before unlinking, so the loop's next step lands on the sprite after the removed
     * one.
     */
    private static void removeGroups(int mask) {
        for (Sprite sprite = objectList.next; sprite != objectList; sprite = sprite.next) {
            if ((sprite.sortKey & mask) != 0) {
                sprite = sprite.prev;
                sprite.next.unlink();
            }
        }
    }

    public static void setFrozen(boolean value) {
        frozen = value;
    }

    /**
     * Looks up a UI string; ids outside Text.STRINGS give "X".
     */
    private static String text(int id) {
        if (id >= 0 && id < Text.STRINGS.length) {
            return Text.STRINGS[id];
        }
        return "X";
    }

    public static boolean isFrozen() {
        return frozen;
    }

    /**
     * Loads the two-byte settings record "ms3rd_s" (volume index, vibration), writing the default
     * {1, 1} on first run, and applies both. Images 23 and 10, drawn by drawLogo and the soft key
     * labels, are requested too.
     */
    public final void loadSettings() {
        SpriteBank.request(23);
        SpriteBank.request(10);
        byte[] data;
        if ((data = Storage.load("ms3rd_s")) == null) {
            data = new byte[]{1, 1};
            Storage.save("ms3rd_s", data);
        }
        vibration = data[1];
        setVolumeIndex(data[0]);
    }

    /**
     * Stops all sound and writes the current volume index and vibration back into the existing
     * settings record.
     */
    public final void saveSettings() {
        SoundManager.stopAll();
        byte[] data = Storage.load("ms3rd_s");
        data[0] = (byte) volumeIndex;
        data[1] = vibration;
        Storage.save("ms3rd_s", data);
    }

    /**
     * When called, stops the music and, during live play with no overlay, no bonus score
     * submission and no results submission, opens the pause menu and cancels the wipe
     * setPauseScreen just started, so the menu shows at once.
     */
    public final void pause() {
        SoundManager.stopMusic();
        if (state == 101 && pauseScreen == 0 && bonusPhase != 7 && resultPhase != 34) {
            setPauseScreen((byte) 1);
            transitionPos = 0;
            transitionMode = 0;
            transitionTarget = 0;
        }
    }

    /**
     * Advances one frame: first a running wipe, dispatching its target when it ends; then the
     * logic of the current state; then the select, movie, network and dialog states; finally the
     * vibration timer. Screens whose input lives in their paint-time methods only get their wipe
     * handled here.
     */
    public final void update() {
        // While IntroScreen runs nothing advances, not even frameCount.
        if (IntroScreen.isActive()) {
            return;
        }
        frameCount++;
        inputEnabled = true;
        // pressFlash 5 holds the pressed look until a covering wipe ends; values 1 to 4 fade one
        // per frame.
        if (pressFlash > 0 && pressFlash < 5) {
            pressFlash--;
        }
        pressFlash = pressFlash < 0 ? (byte) 0 : pressFlash;
        if (transitionMode > 0) {
            inputEnabled = false;
            int mode = transitionMode;
            int target;
            // The wipe runs until transitionPos reaches the layout width plus 216; with width 240
            // that is 456, reached on the 12th frame at 480.
            if (transitionMode != 0 && (transitionPos += 40) >= Layout.width + 216) {
                transitionPos = 0;
                transitionMode = 0;
                target = transitionTarget;
            } else {
                target = 0;
            }
            // A finished covering wipe clears the pressed look held at 5.
            if (target != 0 && mode == 2) {
                pressFlash = 0;
            }
            // While the wipe toward character select runs, its frames 1 to 4 each load one image,
            // spreading the cost over the wipe.
            if (transitionMode != 0 && transitionTarget == 19) {
                int step;
                if ((step = transitionPos / 40) == 1) {
                    SpriteBank.request(19);
                } else if (step == 2) {
                    SpriteBank.request(20);
                } else if (step == 3) {
                    SpriteBank.loadSpriteImage(11);
                } else if (step == 4) {
                    SpriteBank.loadSpriteImage(12);
                }
            }
            // Targets of finished wipes: most close a screen and call setState or setPauseScreen;
            // the reveal targets passed by setState and setPauseScreen have no case and do
            // nothing.
            switch (target) {
                case 2:
                case 6:
                case 8:
                case 12:
                case 14:
                case 16:
                    setState(1);
                    break;
                case 4:
                    // The confirmed main menu row picks the state through menuStates.
                    setState(menuStates[menuIndex]);
                    break;
                case 18:
                    setState(8);
                    break;
                case 19:
                    setState(4);
                    break;
                case 20:
                    setState(203);
                    break;
                case 23:
                    // End of start-up loading: the bar total is retired and the opening movie
                    // state 13 begins.
                    setLoadTotal(0);
                    setState(13);
                    break;
                case 24:
                case 31:
                case 36:
                case 37:
                    // Back to the pause menu from play (24), the quit dialog (31), help (36) or
                    // options (37).
                    setPauseScreen((byte) 1);
                    break;
                case 26:
                    // Resuming: if the area was cleared or the game completed while paused, the
                    // matching wipe starts now.
                    setPauseScreen((byte) 0);
                    if (areaCleared) {
                        startTransition(2, 40);
                        break;
                    }
                    if (gameCompleted) {
                        startTransition(2, 46);
                    }
                    break;
                case 28:
                    setPauseScreen((byte) 4);
                    break;
                case 30:
                    setState(1);
                    break;
                case 32:
                    setPauseScreen((byte) 2);
                    break;
                case 34:
                    setPauseScreen((byte) 3);
                    break;
                case 38:
                    {
                        // Stage loaded: play begins with pausing allowed and no overlay,
                        // StageLoader.checkExit runs, and the play soft keys become the defaults.
                        setLoadTotal(0);
                        canPause = true;
                        setState(101);
                        setPauseScreen((byte) 0);
                        StageLoader.checkExit();
                        setDefaultSoftKeys(5 + softKeyMode, 7);
                        break;
                    }
                case 39:
                    // Next stage of the same world, keeping lives and totals.
                    keepProgress = true;
                    StageLoader.nextStage();
                    setState(203);
                    break;
                case 40:
                    {
                        // Next world: on its last stage the boss is removed and images 13 and 15
                        // discarded; the mission number goes up and loading starts at stage 1 of
                        // world + 1 with progress kept.
                        if (StageLoader.stage == StageLoader.lastStage[StageLoader.world]) {
                            boss.remove();
                            SpriteBank.discard(13);
                            SpriteBank.discard(15);
                        }
                        int nextMission = StageLoader.world + 1;
                        StageLoader.missionNumber++;
                        StageLoader.setStage(nextMission, 1);
                        keepProgress = true;
                        setState(203);
                        break;
                    }
                case 41:
                    {
                        // keep a darkened copy of the title image for the network prompt
                        Image2 logo = SpriteBank.image(11);
                        snapshot = Image2.create(logo.getWidth(), logo.getHeight());
                        CanvasGraphics canvas = snapshot.getGraphics();
                        canvas.drawImage(logo, 0, 0, 0);
                        canvas.save();
                        canvas.setAlpha(72);
                        canvas.setColor(0);
                        canvas.fillRect(0, 0, snapshot.getWidth(), snapshot.getHeight());
                        canvas.restore();
                        System.gc();
                        SpriteBank.release(11);
                        if (openingMovie != null) {
                            openingMovie.getLoader().close();
                            openingMovie.release();
                            openingMovie = null;
                        }
                        SpriteBank.release(5);
                        setState(1);
                        break;
                    }
                case 42:
                    // Back from the main menu hands over to IntroScreen mode 2.
                    IntroScreen.setMode(2);
                    break;
                case 43:
                    // Game-over results.
                    setState(102);
                    break;
                case 45:
                case 48:
                    // Both results screens lead to the ranking state 104.
                    setState(104);
                    break;
                case 46:
                    setState(103);
                    break;
                default:
                    break;
            }
            // End of the ending's covering wipe: cutscene step 3 begins, the boss is removed and a
            // reveal wipe follows.
            if (target == 49) {
                cutsceneStep = 3;
                boss.remove();
                startTransition(1, 50);
            }
        }
        switch (state) {
            // Main menu: up and down wrap over the rows, back wipes to target 42, and confirm
            // either opens a network page (directly once askNetwork is false, else through the
            // prompt) or wipes to target 4, which enters menuStates[menuIndex].
            case 1:
                {
                    confirmed = false;
                    if (inputEnabled) {
                        if (isUpKey()) {
                            menuIndex = (menuIndex + mainMenuItems.length - 1) % mainMenuItems.length;
                            playSound(9, 1);
                        } else if (isDownKey()) {
                            menuIndex = (menuIndex + 1) % mainMenuItems.length;
                            playSound(9, 1);
                        } else if (!isConfirmKey() && !KeyState.pressed(2112)) {
                            if (isBackKey()) {
                                playSound(11, 1);
                                startTransition(2, 42);
                                flashSoftKey(false, true);
                            }
                        } else {
                            confirmed = true;
                        }
                        if (confirmed) {
                            if (mainMenuItems[menuIndex] == 38) {
                                if (askNetwork) {
                                    showNetworkPrompt(2);
                                    break;
                                }
                                NetworkLoader.getInstance().openRanking();
                                break;
                            }
                            if (mainMenuItems[menuIndex] == 39) {
                                if (askNetwork) {
                                    showNetworkPrompt(3);
                                    break;
                                }
                                NetworkLoader.getInstance().openMore();
                                break;
                            }
                            playSound(10, 1);
                            startTransition(2, 4);
                            pressFlash = 5;
                            flashSoftKey(true, false);
                        }
                    }
                    break;
                }
            case 101:
                {
                    // Play: an open pause overlay takes all input and skips the game logic for the
                    // frame, and so does a waiting continue dialog. Otherwise the frame plays a
                    // queued sound, steps the loop clip, reads keys, runs fades, the bonus panel,
                    // queued effects and cutscenes, then the sprites and the stage.
                    if (pauseScreen > 0) {
                        if (pauseScreen == 1) {
                            int count = pauseItems.length;
                            if (inputEnabled) {
                                confirmed = false;
                                boolean back = false;
                                if (isUpKey()) {
                                    pauseIndex = (pauseIndex + count - 1) % count;
                                    playSound(9, 1);
                                } else if (isDownKey()) {
                                    pauseIndex = (pauseIndex + 1) % count;
                                    playSound(9, 1);
                                } else if (!isConfirmKey() && !KeyState.pressed(2112)) {
                                    if (isBackKey()) {
                                        back = true;
                                        flashSoftKey(false, true);
                                    }
                                } else {
                                    confirmed = true;
                                }
                                if (confirmed) {
                                    playSound(10, 1);
                                    pressFlash = 5;
                                    flashSoftKey(true, false);
                                    // Row actions: 0 resumes (the same path as back), 1 options, 2
                                    // help, 3 quit dialog, each through a covering wipe.
                                    if (pauseItems[pauseIndex] == 0) {
                                        back = true;
                                    } else if (pauseItems[pauseIndex] == 1) {
                                        startTransition(2, 32);
                                    } else if (pauseItems[pauseIndex] == 2) {
                                        startTransition(2, 34);
                                    } else if (pauseItems[pauseIndex] == 3) {
                                        startTransition(2, 28);
                                    }
                                }
                                if (back) {
                                    playSound(11, 1);
                                    startTransition(2, 26);
                                }
                            }
                            break;
                        }
                        if (pauseScreen == 4) {
                            if (inputEnabled) {
                                confirmed = false;
                                boolean back = false;
                                boolean accept = false;
                                if (!isUpKey() && !isDownKey()) {
                                    if (isBackKey()) {
                                        back = true;
                                        flashSoftKey(false, true);
                                    } else if (isConfirmKey() || KeyState.pressed(2112)) {
                                        accept = true;
                                    }
                                } else {
                                    // With two buttons any vertical key flips the highlight;
                                    // quitIndex starts at 1 so no is preselected.
                                    quitIndex = quitIndex == 0 ? 1 : 0;
                                    playSound(9, 1);
                                }
                                if (accept) {
                                    if (quitIndex == 0) {
                                        confirmed = true;
                                    } else {
                                        back = true;
                                    }
                                    pressFlash = 5;
                                    flashSoftKey(true, false);
                                }
                                if (confirmed) {
                                    playSound(10, 1);
                                    startTransition(2, 30);
                                    // Quitting also zeroes bonusPhase; target 30 opens the main
                                    // menu, and setState releases play because the new state is
                                    // not 203.
                                    bonusPhase = 0;
                                    break;
                                }
                                if (back) {
                                    playSound(11, 1);
                                    startTransition(2, 31);
                                }
                            }
                        }
                        break;
                    }
                    // Continue dialog: 3 - x swaps 1 and 2. Yes grants two spare lives, uses up
                    // one continue unless unlimited, adds 1 to the score for each of the first
                    // nine continues, resets a soldier player and resumes sound; no starts the
                    // game-over wipe.
                    if (inputEnabled && continuePrompt != 0) {
                        confirmed = false;
                        if (!isUpKey() && !isDownKey()) {
                            if (isConfirmKey() || KeyState.pressed(2112)) {
                                confirmed = true;
                            }
                        } else {
                            continuePrompt = 3 - continuePrompt;
                            playSound(9, 1);
                        }
                        if (confirmed) {
                            playSound(10, 1);
                            int choice = continuePrompt;
                            continuePrompt = 0;
                            if (choice == 1) {
                                Tank.suppressIntro = true;
                                lives = 2;
                                if (continuesLeft > 0 && continuesLeft != Integer.MIN_VALUE) {
                                    continuesLeft--;
                                }
                                // continuesUsed grows on every continue; only the score bump stops
                                // after nine.
                                if (++continuesUsed < 10) {
                                    score++;
                                }
                                if (player == soldier) {
                                    soldier.reset();
                                }
                                setDefaultSoftKeys(5 + softKeyMode, 7);
                                SoundManager.resume();
                                break;
                            }
                            if (choice == 2) {
                                startTransition(2, 43);
                            }
                        }
                        break;
                    }
                    // A score sprite leaves its sound id in the bits above the low four; it is
                    // played here once and cleared.
                    if (ScoreSprite.pendingSound > 0) {
                        playSound(ScoreSprite.pendingSound >> 4, 0);
                        ScoreSprite.pendingSound = 0;
                    }
                    // The loop clip moves one player state per frame (0 or 4 realize, 1 prefetch,
                    // 2 start at the current volume, 3 follow volume changes), so it starts a few
                    // frames after startLoopSound.
                    if (pauseScreen == 0 && loopSound != null && SoundManager.isEffectsEnabled()) {
                        switch (loopSound.getState()) {
                            case 0:
                            case 4:
                                loopSound.realize();
                                break;
                            case 1:
                                loopSound.prefetch();
                                break;
                            case 2:
                                loopSound.setVolume(SoundManager.getVolume());
                                loopSound.start();
                                break;
                            case 3:
                                if (loopSound.getVolume() != SoundManager.getVolume()) {
                                    loopSound.setVolume(SoundManager.getVolume());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (pauseScreen == 0) {
                        // Action bits: 0x400 and 0x10 for the two vertical masks, 4 and 8 for the
                        // horizontal ones, 0x20 for a press of 640, and one of 0x40, 0x80, 0x200
                        // or 0x100 for the first pressed of four action masks.
                        inputBits = 0;
                        if (KeyState.held(260)) {
                            inputBits |= 0x400;
                        } else if (KeyState.held(16392)) {
                            inputBits |= 0x10;
                        }
                        if (KeyState.held(1040)) {
                            inputBits |= 4;
                        } else if (KeyState.held(4128)) {
                            inputBits |= 8;
                        }
                        if (KeyState.pressed(640)) {
                            inputBits |= 0x20;
                        }
                        if (KeyState.pressed(2112)) {
                            inputBits |= 0x40;
                        } else if (KeyState.pressed(172032)) {
                            inputBits |= 0x80;
                        } else if (KeyState.pressed(262144)) {
                            inputBits |= 0x200;
                        } else if (KeyState.pressed(65536)) {
                            inputBits |= 0x100;
                        }
                        // Scripted input replaces the keys entirely while it is nonzero.
                        if (forcedInput != 0) {
                            inputBits = 0;
                        }
                        inputBits |= forcedInput;
                    }
                    if (pauseScreen == 0 && inputEnabled && bonusPhase == 0) {
                        // In live play back pauses through wipe 24, and confirm toggles
                        // softKeyMode and the play soft key labels.
                        if (isBackKey() && canPause) {
                            startTransition(2, 24);
                            pauseIndex = 0;
                            flashSoftKey(false, true);
                        } else if (canPause && bonusPhase == 0 && continuePrompt == 0 && isConfirmKey()) {
                            softKeyMode ^= 1;
                            setDefaultSoftKeys(5 + softKeyMode, 7);
                            flashSoftKey(true, false);
                        }
                    }
                    if (inputEnabled) {
                        if (fadeMode > 0) {
                            // fadeLevel rises 8 per frame, reaching 128 from 0 in 16 frames; then
                            // the bonus panel starts sliding in from -240, prisoners[0] is reused
                            // as the panel's figure at 58, 102 minus the camera offset, and image
                            // 1 is requested.
                            if (fadeMode == 1 && (fadeLevel += 8) >= 128) {
                                fadeMode = 0;
                                bonusPhase = 4;
                                setDefaultSoftKeys(0, 0);
                                bonusOffset = -SCREEN_WIDTH;
                                int prisonerX = 58 - (StageLoader.offsetX >> 10) + 4;
                                int prisonerY = 102 - (StageLoader.offsetY >> 10) - 22;
                                prisoners[0].init(-1, 5, "", 0, 0, 0, prisonerX, prisonerY, 0);
                                SpriteBank.request(1);
                            }
                            // Fading back: at 0 the stage goes on with phase 3, or 4 in world 5.
                            if (fadeMode == 2 && (fadeLevel -= 8) <= 0) {
                                fadeMode = 0;
                                StageLoader.startPhase(StageLoader.world != 5 ? 3 : 4);
                            }
                        }
                        if (bonusPhase > 0) {
                            // Step 7 waits for the network score submission to report done, then
                            // slides the panel out.
                            if (bonusPhase == 7 && NetworkLoader.getInstance().submitScore(score, isConfirmKey(), isBackKey())) {
                                bonusWaiting = false;
                                bonusPhase = 5;
                            }
                            // Except while sliding in, the panel figure keeps animating.
                            if (bonusPhase != 4) {
                                prisoners[0].age++;
                                prisoners[0].advanceState();
                            }
                            switch (bonusPhase) {
                                case 1:
                                    // Each remaining prisoner flies its icon to the panel over 8
                                    // frames (128 per frame up to 1024) and is worth 10000: three
                                    // rescued take 24 frames and pay 30000. Then step 2.
                                    if (rescuedCount > 0) {
                                        bonusTween += 128;
                                        MathUtil.interpolate(bonusIconPos, 4 + (rescuedCount << 3), 232, 120, 96, 120, 96, bonusTween);
                                        if (bonusTween >= 1024) {
                                            bonusTween = 0;
                                            rescuedCount--;
                                            bonusCount++;
                                            score += 10000;
                                            bonusScore += 10000;
                                            playSound(10, 1);
                                        }
                                        break;
                                    }
                                    bonusPhase = 2;
                                    subTimer = 0;
                                    break;
                                case 2:
                                    // Bonus checks on a 16-frame beat: at 16 the flags for none
                                    // (1) and ten or more (2) are set; at 32 ten or more pays
                                    // 100000, and no rescues ends the checks; at 48 a living slug
                                    // pays 100000, otherwise the checks end; at 64 they end
                                    // anyway. Ending shows soft keys 8 and 9.
                                    if (++subTimer == 16) {
                                        if (bonusCount == 0) {
                                            bonusFlags |= 1;
                                        }
                                        if (bonusCount >= 10) {
                                            bonusFlags |= 2;
                                        }
                                    }
                                    if (subTimer == 32) {
                                        if (bonusCount >= 10) {
                                            score += 100000;
                                            bonusScore += 100000;
                                            playSound(10, 1);
                                        }
                                        if (bonusFlags == 1) {
                                            bonusPhase = 6;
                                        }
                                    }
                                    if (subTimer == 48) {
                                        if ((bonusFlags & 4) != 0) {
                                            score += 100000;
                                            bonusScore += 100000;
                                            playSound(10, 1);
                                        } else {
                                            bonusPhase = 6;
                                        }
                                    }
                                    if (subTimer == 64) {
                                        bonusPhase = 6;
                                        bonusWaiting = false;
                                    }
                                    if (bonusPhase == 6) {
                                        setDefaultSoftKeys(8, 9);
                                    }
                                    break;
                                case 3:
                                    // Closing: fade back to the stage, hide the panel figure and
                                    // free image 1.
                                    fadeMode = 2;
                                    bonusPhase = 0;
                                    prisoners[0].status = -1;
                                    SpriteBank.release(1);
                                    break;
                                case 4:
                                    // Slides in at 60 px per frame: -240 reaches 0 in four frames.
                                    bonusOffset += 60;
                                    if (bonusOffset >= 0) {
                                        bonusOffset = 0;
                                        bonusPhase = 1;
                                    }
                                    break;
                                case 5:
                                    // Slides out the same way until the panel is a full screen
                                    // width to the right.
                                    setDefaultSoftKeys(0, 0);
                                    bonusOffset += 60;
                                    if (bonusOffset >= SCREEN_WIDTH) {
                                        bonusPhase = 3;
                                    }
                                    break;
                                case 6:
                                    // Confirm slides the panel out; back opens the score
                                    // submission as step 7 and stops the music.
                                    if (!KeyState.pressed(2112) && !isConfirmKey()) {
                                        if (isBackKey()) {
                                            bonusPhase = 7;
                                            SoundManager.stopMusic();
                                        }
                                    } else {
                                        bonusPhase = 5;
                                    }
                                    if (NetworkLoader.getInstance().isFinished()) {
                                        bonusWaiting = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Queued effects: the clock ticks, each entry whose time equals it spawns
                        // and frees its slot, and when the last one fires the clock restarts at 0.
                        if (pendingEffects > 0) {
                            effectClock++;
                            for (int i = 75; i >= 0; i--) {
                                if (pendingType[i] >= 0 && effectClock == pendingTime[i]) {
                                    spawnEffect(pendingType[i], pendingX[i], pendingY[i]);
                                    pendingType[i] = -1;
                                    if (--pendingEffects == 0) {
                                        effectClock = 0;
                                    }
                                }
                            }
                        }
                        if (cutscene > 0) {
                            // player walks into place, then leaves the slug
                            slugExit: {
                                if (1 == cutscene) {
                                    if (cutsceneStep == 0) {
                                        if (slug.isDying()) {
                                            break slugExit;
                                        }
                                        player.flags &= ~2;
                                        // 122880 is 120 px in fixed point: the player walks 1 px
                                        // per frame on each axis toward 120, 120 in
                                        // camera-adjusted terms, and the slug takes a pose for the
                                        // direction plus the character index.
                                        if (player.fixedX + StageLoader.offsetX != 122880) {
                                            if (player.fixedX + StageLoader.offsetX < 122880) {
                                                player.vx = 1024;
                                                slug.setState(6 + character);
                                            }
                                            if (player.fixedX + StageLoader.offsetX > 122880) {
                                                player.vx = -1024;
                                                slug.setState(8 + character);
                                            }
                                            player.fixedX += player.vx;
                                            if (player.vx > 0 && player.fixedX + StageLoader.offsetX >= 122880
                                                    || player.vx < 0 && player.fixedX + StageLoader.offsetX <= 122880) {
                                                player.fixedX = 122880 - StageLoader.offsetX;
                                                player.vx = 0;
                                            }
                                        }
                                        if (player.fixedY + StageLoader.offsetY != 122880) {
                                            if (player.fixedY + StageLoader.offsetY < 122880) {
                                                player.vy = 1024;
                                                if (player.vx == 0) {
                                                    slug.setState(4 + character);
                                                }
                                            }
                                            if (player.fixedY + StageLoader.offsetY > 122880) {
                                                player.vy = -1024;
                                                if (player.vx == 0) {
                                                    slug.setState(2 + character);
                                                }
                                            }
                                            player.fixedY += player.vy;
                                            if (player.vy > 0 && player.fixedY + StageLoader.offsetY >= 122880
                                                    || player.vy < 0 && player.fixedY + StageLoader.offsetY <= 122880) {
                                                player.fixedY = 122880 - StageLoader.offsetY;
                                                player.vy = 0;
                                            }
                                        }
                                        if (player.vx == 0 && player.vy == 0) {
                                            slug.setState(0 + character);
                                            stateTimer = 0;
                                            cutsceneStep = 1;
                                        }
                                    }
                                    if (cutsceneStep == 1) {
                                        // Timeline after arriving: at 32 a bullet of type 42 is
                                        // fired from x 240 and the slug gets hp 0, gravity 8192
                                        // and a fall limit of 2048; at 48 the soldier spawns 8 px
                                        // above the slug with vy -16384 and takes control; at 56
                                        // it starts its parachute; at 96 the fade toward the bonus
                                        // panel starts.
                                        if (++stateTimer == 32) {
                                            spawnBullet(null, 8192, 42, 245760 - StageLoader.offsetX >> 10, 104, 16, 0, 0, 0);
                                            slug.hp = 0;
                                            slug.maxVelocityY = 2048;
                                            slug.gravity = 8192;
                                        }
                                        if (stateTimer == 48) {
                                            soldier.setCharacter(character);
                                            soldier.spawn(slug.fixedX, slug.fixedY - 8192, -16384);
                                            player = soldier;
                                            soldier.flags &= ~0x80002;
                                            player.collisionMask = 0;
                                            slug.flags &= ~0x80000;
                                        }
                                        if (stateTimer == 56) {
                                            soldier.startParachute();
                                            soldier.flags |= 0x4000000;
                                        }
                                        if (stateTimer == 96) {
                                            fadeMode = 1;
                                        }
                                    }
                                }
                            }
                            switch (cutscene) {
                                case 3:
                                    stateTimer++;
                                    // Step 0 shakes everything: the shake grows one pixel every
                                    // three frames plus 0 to 2 at random, and the soldier, slug,
                                    // prisoners and items ride on it; debris appears every frame
                                    // and an explosion with a sound every fourth.
                                    if (cutsceneStep == 0) {
                                        Ship.shakeY = stateTimer / 3 + MathUtil.random(0, 2);
                                        soldier.fixedY = savedPlayerY + (Ship.shakeY << 10);
                                        slug.fixedY = player.fixedY;
                                        for (int i = 7; i >= 0; i--) {
                                            if (prisoners[i].status > 0) {
                                                prisoners[i].fixedY = player.fixedY;
                                            }
                                        }
                                        for (int i = 7; i >= 0; i--) {
                                            if (items[i].status > 0) {
                                                items[i].fixedY = player.fixedY;
                                            }
                                        }
                                        StageLoader.drawLayers(Ship.shakeY, false, 0);
                                        int index;
                                        if ((index = spawnEffect(1, MathUtil.random(0, 240) - (StageLoader.offsetX >> 10),
                                                MathUtil.random(120, 240) + Ship.shakeY)) >= 0) {
                                            effects[index].vx = MathUtil.cos(640) << 3;
                                            effects[index].vy = MathUtil.sin(640) << 3;
                                        }
                                        if ((stateTimer & 3) == 0) {
                                            spawnEffect(4 + MathUtil.random(0, 1), MathUtil.random(0, 240) - (StageLoader.offsetX >> 10),
                                                    MathUtil.random(120, 240) + Ship.shakeY);
                                            playSound(18, 1);
                                        }
                                        // At 96 frames a type 9 burst goes off at the boss, the
                                        // soldier is knocked back and step 1 begins.
                                        if (stateTimer == 96) {
                                            spawnBurst(9, boss.fixedX >> 10, boss.fixedY >> 10);
                                            soldier.knockBack(16384);
                                            SpriteBank.discard(8);
                                            stateTimer = 0;
                                            cutsceneStep = 1;
                                        }
                                    }
                                    if (cutsceneStep == 1) {
                                        // Step 1 sinks the layers 4 px per frame; after 48 frames
                                        // the effects and queue are cleared, images are dropped
                                        // and the covering wipe 49 starts.
                                        StageLoader.drawLayers(Ship.shakeY += 4, false, 0);
                                        if (stateTimer == 48) {
                                            playSound(5, 1);
                                            SoundManager.stopMusic();
                                            stateTimer = 0;
                                            StageLoader.scrollMode = 0;
                                            cutsceneStep = 2;
                                            for (int i = 31; i >= 0; i--) {
                                                effects[i].flags = 0;
                                                effects[i].status = -1;
                                            }
                                            clearPendingEffects();
                                            SpriteBank.discard(22);
                                            SpriteBank.discard(13);
                                            SpriteBank.discard(15);
                                            System.gc();
                                            startTransition(2, 49);
                                        }
                                    }
                                    // Closing step: after 96 frames, with the picture faded out in
                                    // paint, the game is marked complete and the wipe to results
                                    // 103 starts.
                                    if (cutsceneStep == 255 && stateTimer >= 96) {
                                        stateTimer = 0;
                                        cutscene = 0;
                                        gameCompleted = true;
                                        startTransition(2, 46);
                                    }
                                    // Step 3 drops the soldier from the top at x 120 with gravity
                                    // and turns the background toward angle 768.
                                    if (cutsceneStep == 3) {
                                        soldier.fixedX = 122880 - StageLoader.offsetX;
                                        soldier.fixedY = -64;
                                        soldier.gravity = 4096;
                                        soldier.setFacing(1);
                                        for (int i = 0; i < backgroundSprites.length; i++) {
                                            backgroundSprites[i].vx = MathUtil.cos(768) << 4;
                                            backgroundSprites[i].vy = MathUtil.sin(768) << 4;
                                        }
                                        stateTimer = 0;
                                        cutsceneStep = 4;
                                    }
                                    // After 64 frames the soldier stops at 240 px, a slug is set
                                    // up for the other character index at 120, 272 and the
                                    // background drifts left again.
                                    if (cutsceneStep == 4 && stateTimer == 64) {
                                        soldier.maxVelocityY = 0;
                                        soldier.vy = 0;
                                        soldier.fixedY = 245792;
                                        soldier.contactFlags |= 1;
                                        soldier.action = 0;
                                        soldier.setState(2, 1 + soldier.action);
                                        soldier.setState(3, 20 + soldier.action);
                                        SpriteBank.loadSprite(14);
                                        slug.init(1, 1 - character, 1, 120 - (StageLoader.offsetX >> 10), 272);
                                        slug.collisionMask = 0;
                                        for (int i = 0; i < backgroundSprites.length; i++) {
                                            backgroundSprites[i].vx = -MathUtil.random(1024, 3072);
                                            backgroundSprites[i].vy = 0;
                                        }
                                        stateTimer = 0;
                                        cutsceneStep = 5;
                                    }
                                    // Both rise 1 px per frame until the soldier reaches 120 px,
                                    // then the fade starts.
                                    if (cutsceneStep == 5) {
                                        soldier.fixedY -= 1024;
                                        slug.fixedY -= 1024;
                                        if (soldier.fixedY <= 122880) {
                                            stateTimer = 0;
                                            cutsceneStep = 6;
                                            fadeMode = 1;
                                        }
                                    }
                                    // Both move right 6 px per frame until x 304, then the closing
                                    // step starts and image 24 is requested.
                                    if (cutsceneStep == 7) {
                                        soldier.fixedX += 6144;
                                        slug.fixedX += 6144;
                                        slug.setState(6 + (1 - character));
                                        if (soldier.fixedX + StageLoader.offsetX >= 311296) {
                                            stateTimer = 0;
                                            cutsceneStep = 255;
                                            SpriteBank.request(24);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Sprites update in one pass and are swept in a second, so removals never
                        // disturb the update walk; a sprite with negative status is unlinked with
                        // the same step-back as removeGroups.
                        if (pauseScreen == 0) {
                            for (Sprite sprite = objectList.next; sprite != objectList; sprite = sprite.next) {
                                sprite.update();
                            }
                            for (Sprite sprite = objectList.next; sprite != objectList; sprite = sprite.next) {
                                if (sprite.status < 0) {
                                    sprite = sprite.prev;
                                    sprite.next.unlink();
                                }
                            }
                            StageLoader.update();
                        }
                    }
                    break;
                }
            case 102:
            case 103:
                {
                    // Results: a finished score submission leaves for the ranking.
                    if (resultPhase == 34 && NetworkLoader.getInstance().submitScore(score, isConfirmKey(), isBackKey())) {
                        resultPhase = 35;
                        leaveResults();
                    }
                    subTimer++;
                    switch (resultPhase) {
                        case 0:
                            // Once subTimer reaches 2, four more frames are counted on stateTimer
                            // before the title slides.
                            if (subTimer >= 2 && ++stateTimer >= 4) {
                                resultStep++;
                                stateTimer = 0;
                                resultPhase = 1;
                                subTimer = 0;
                            }
                            break;
                        case 1:
                            // The title slides up 16 px per frame and stops at 60; from 120 that
                            // takes four frames, the last clamped from 56.
                            resultTitleY -= 16;
                            if (resultTitleY <= 60) {
                                resultTitleY = 60;
                                resultPhase = 32;
                                subTimer = 0;
                            }
                            break;
                        case 32:
                            // Rows appear in paint at 32, 64 and 96; the sounds mark the two
                            // rolling numbers settling (48, 80) and the score row appearing (96).
                            if (subTimer == 48 || subTimer == 80 || subTimer == 96) {
                                playSound(10, 0);
                            }
                            // At 128 the keys open: game over also shows a second key that starts
                            // the score submission.
                            if (subTimer >= 128) {
                                resultPhase = 33;
                                if (resultType == 0) {
                                    setSoftKeys(1, 9);
                                } else {
                                    setSoftKeys(1, 0);
                                }
                            }
                            break;
                        case 33:
                            if (inputEnabled && (KeyState.pressed(2112) || isConfirmKey())) {
                                playSound(10, 1);
                                leaveResults();
                                break;
                            }
                            if (resultType == 0 && isBackKey()) {
                                resultPhase = 34;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 201:
                {
                    // Menu loading starts on the first frame with input on, then runs one step per
                    // frame until loadMenuStep returns true, which opens the opening movie through
                    // target 23.
                    if (loading == 0 && inputEnabled) {
                        loading = 1;
                        loadStep = 0;
                    }
                    if (loading == 1) {
                        if (loadMenuStep()) {
                            loading = 0;
                            startTransition(2, 23);
                        }
                        advanceLoad(1);
                    }
                    break;
                }
            case 203:
                {
                    // Stage loading works the same way with loadStageStep, stopping all sound
                    // first; when done, target 38 starts play.
                    if (loading == 0 && inputEnabled) {
                        loading = 1;
                        loadStep = 0;
                        SoundManager.stopAll();
                    }
                    if (loading == 1) {
                        if (loadStageStep()) {
                            loading = 0;
                            startTransition(2, 38);
                        }
                        // No pause-time transition survives into the new stage.
                        pendingTransition = 0;
                        advanceLoad(1);
                    }
                    break;
                }
            default:
                break;
        }
        // Character select: both figures animate each frame in directions set by the choice; any
        // direction key swaps the choice, back returns to difficulty through target 18, and
        // confirm fixes the character, takes the starting world and stage from LevelFlags and
        // wipes to target 20, stage loading.
        if (state == 4) {
            for (int i = 1; i >= 0; i--) {
                characterPreviews[i].tick++;
                characterPreviews[i].advanceFrames(selectedCharacter != 0 ? -1 : 1);
            }
            confirmed = false;
            boolean switched = false;
            if (inputEnabled) {
                if (isLeftKey() || isRightKey() || isUpKey() || isDownKey()) {
                    selectedCharacter ^= 1;
                    switched = true;
                } else if (!isConfirmKey() && !KeyState.pressed(2112)) {
                    if (isBackKey()) {
                        playSound(11, 1);
                        startTransition(2, 18);
                        flashSoftKey(false, true);
                    }
                } else {
                    confirmed = true;
                }
            }
            if (switched) {
                playSound(9, 1);
                updatePreviews();
            }
            if (confirmed) {
                pressFlash = 5;
                playSound(22, 1);
                character = selectedCharacter;
                StageLoader.setStage(LevelFlags.startMission, LevelFlags.startArea);
                StageLoader.missionNumber = LevelFlags.startMission;
                startTransition(2, 20);
                pressFlash = 5;
                flashSoftKey(true, false);
            }
        } else if (state == 13) {
            // The movie starts its music on frame 0 and hands over to the title state 10 when it
            // finishes.
            if (openingMovie != null) {
                if (openingMovie.isFinished()) {
                    setState(10);
                } else {
                    if (openingMovie.getFrame() == 0) {
                        SoundManager.playMusic("/op.wav", false);
                    }
                    openingMovie.nextFrame();
                }
            }
        } else if (state == 14) {
            // Network prompt: vertical keys swap buttons; confirm on the first button opens the
            // page for networkAction and clears askNetwork so later menu requests skip the prompt;
            // any confirm or back closes it.
            boolean close = false;
            boolean opened = false;
            if (!isUpKey() && !isDownKey()) {
                if (!KeyState.pressed(2112) && !isConfirmKey()) {
                    if (isBackKey()) {
                        playSound(11, 1);
                        close = true;
                    }
                } else {
                    playSound(10, 1);
                    if (networkIndex == 0) {
                        if (networkAction == 1) {
                            NetworkLoader.getInstance().openPage();
                        } else if (networkAction == 2) {
                            NetworkLoader.getInstance().openRanking();
                        } else if (networkAction == 3) {
                            NetworkLoader.getInstance().openMore();
                        }
                        opened = true;
                    }
                    close = true;
                }
            } else {
                networkIndex ^= 1;
                playSound(9, 1);
            }
            if (close) {
                // Closing the start-up prompt goes on to menu loading; the others return to the
                // main menu by setting state directly, without setState's menu entry work or a
                // wipe.
                if (networkAction == 1) {
                    setState(201);
                    setSoftKeys(0, 0);
                } else {
                    state = 1;
                    setSoftKeys(1, 2);
                }
                if (opened) {
                    askNetwork = false;
                }
            }
        } else if (state == 6 || state == 9) {
            // Dialogs 6 and 9: yes in 9 plays the enter sound, stops music, sets exiting and
            // switches IntroScreen to mode 2; yes in 6 calls IntroScreen.openPromoLink; no or back
            // return to the main menu through target 12.
            boolean leaving = state == 9;
            boolean back = false;
            boolean accept = false;
            confirmed = false;
            if (inputEnabled) {
                if (!isUpKey() && !isDownKey()) {
                    if (isBackKey()) {
                        back = true;
                        flashSoftKey(false, true);
                    } else if (isConfirmKey() || KeyState.pressed(2112)) {
                        accept = true;
                    }
                } else {
                    confirmIndex = confirmIndex == 0 ? 1 : 0;
                    playSound(9, 1);
                }
                if (accept) {
                    if (confirmIndex == 0) {
                        confirmed = true;
                    } else {
                        back = true;
                    }
                    pressFlash = 5;
                    flashSoftKey(true, false);
                }
                if (confirmed) {
                    if (leaving) {
                        IntroScreen.setMode(2);
                        playSound(10, 1);
                        SoundManager.stopMusic();
                        exiting = true;
                    } else {
                        IntroScreen.openPromoLink();
                    }
                } else if (back) {
                    playSound(11, 1);
                    startTransition(2, 12);
                }
            }
        }
        // Vibration stops when its six-frame timer runs out.
        if (vibrateTimer > 0 && --vibrateTimer <= 0) {
            Storage.vibrateOff();
        }
    }

    /**
     * Starts a wipe: mode 1 reveals, mode 2 covers and then dispatches target in update. The
     * game-over target 43 also blocks pausing, hides the play soft keys and is kept in
     * pendingTransition so closing a pause overlay restarts it.
     */
    public static void startTransition(int mode, int target) {
        transitionPos = 0;
        transitionMode = mode;
        transitionTarget = target;
        if (target == 43) {
            canPause = false;
            setDefaultSoftKeys(0, 0);
            pendingTransition = 43;
        }
    }

    /**
     * Draws the wipe over everything: eight 24-px columns of tiles cut from image 0 travel with
     * transitionPos, with black filling the screen ahead of them in mode 1 and behind them in mode
     * 2. Mode 1 thus uncovers the new screen from the left and mode 2 covers the old one from the
     * left.
     */
    private static void drawTransition() {
        if (transitionMode == 0) {
            return;
        }
        int rows = Layout.height / 24;
        for (int column = 0; column < 8; column++) {
            int x;
            if (transitionMode == 1) {
                // At transitionPos 200, mode 1 draws columns at x 8 to 176 and blacks out from 200
                // to the right edge.
                x = transitionPos + column * 24 - 192;
            } else {
                x = transitionPos + column * -24 - 24;
            }
            for (int row = 0; row < rows + 1; row++) {
                SpriteBank.drawRegion(SpriteBank.image(0), column * 24, 0, 24, 24, 0, x, row * 24, 20);
            }
        }
        if (transitionMode == 1) {
            if (transitionPos < Layout.width) {
                SpriteBank.setColor(0);
                SpriteBank.fillRect(transitionPos, 0, Layout.width - transitionPos, Layout.height);
                return;
            }
        } else if (transitionPos > 192) {
            SpriteBank.setColor(0);
            SpriteBank.fillRect(0, 0, transitionPos - 192, Layout.height);
        }
    }

    /**
     * Draws the frame for the current state on black, with several screens reading their keys here
     * too; then the soft key labels, the wipe on top, and the network view while a score
     * submission runs. When IntroScreen renders, it replaces everything.
     */
    public final void paint(CanvasGraphics g) {
        SpriteBank.setGraphics(g);
        // The first paint sets font style 0 before any screen text is drawn.
        if (this.graphics == null) {
            SpriteBank.setFontStyle(0);
        }
        if (IntroScreen.render(g)) {
            return;
        }
        this.graphics = g;
        SpriteBank.setColor(0);
        SpriteBank.fillRect(0, 0, Layout.width, Layout.height);
        switch (state) {
            case 1:
                {
                    SpriteBank.drawBackdrop();
                    SpriteBank.drawImage(SpriteBank.image(4), HALF_WIDTH, 89, 33);
                    SpriteBank.drawFrame();
                    SpriteBank.resetFont();
                    SpriteBank.drawPanel(SpriteBank.PANEL_MAIN_MENU);
                    for (int i = 0; i < mainMenuItems.length; i++) {
                        byte label = mainMenuItems[i];
                        int y = 115 + i * 23;
                        int look = i == menuIndex ? pressFlash > 0 ? 2 : 1 : 0;
                        SpriteBank.drawButton(SpriteBank.image(14), look, HALF_WIDTH, y);
                        int textX = HALF_WIDTH + 1;
                        int textY = y - 1 + (look == 2 ? 1 : 0);
                        // Menu label 1 is drawn as image 29, 1 px lower than the text labels.
                        if (label == 1) {
                            SpriteBank.drawImage(SpriteBank.image(29), textX, textY + 1, 3);
                        } else {
                            font.drawString(SpriteBank.graphics(), text(label), textX, textY, 3);
                        }
                    }
                    break;
                }
            case 2:
                {
                    SpriteBank.resetFont();
                    SpriteBank.drawBackdrop();
                    SpriteBank.drawFrame();
                    updateOptions(false);
                    break;
                }
            case 3:
                {
                    SpriteBank.drawBackdrop();
                    SpriteBank.drawFrame();
                    updateHelp(false);
                    break;
                }
            case 6:
            case 9:
                {
                    boolean leaving = state == 9;
                    SpriteBank.drawBackdrop();
                    // The link dialog adds a fixed notice under the panel, at the bottom y
                    // drawPanel returns.
                    int panelBottom = SpriteBank.drawPanel(SpriteBank.PANEL_CONFIRM);
                    SpriteBank.drawTitleBar(true, 119);
                    String question = text(leaving ? 6 : 29);
                    font.drawString(SpriteBank.graphics(), question, HALF_WIDTH, 129, 3);
                    drawConfirm(confirmIndex);
                    if (!leaving) {
                        SpriteBank.resetFont();
                        String notice = "\u5173\u95ed\u6e38\u620f\u5e76\u8bbf\u95ee\u7f51\u9875";
                        SpriteBank.setColor(16777215);
                        SpriteBank.drawString(notice, HALF_WIDTH, panelBottom + 2, 17);
                    }
                    break;
                }
            // Credits: scrolled with the held vertical masks over 206 px of lines; back wipes to
            // target 2, the main menu.
            case 7:
                {
                    SpriteBank.resetFont();
                    int lineHeight = SpriteBank.fontHeight() + 2;
                    visibleLines = 206 / lineHeight;
                    int lineCount = Layout.credits.length;
                    if (inputEnabled) {
                        if (KeyState.held(260)) {
                            scrollLine--;
                            if (scrollLine <= 0) {
                                scrollLine = 0;
                            }
                        } else if (KeyState.held(16392)) {
                            scrollLine++;
                            if (scrollLine + visibleLines >= lineCount) {
                                scrollLine = lineCount - visibleLines;
                            }
                        } else if (isBackKey()) {
                            playSound(11, 1);
                            startTransition(2, 2);
                            flashSoftKey(false, true);
                        }
                    }
                    SpriteBank.drawBackdrop();
                    SpriteBank.drawFrame();
                    SpriteBank.drawPanel(SpriteBank.PANEL_FULL);
                    SpriteBank.drawTitleBar(true, 11);
                    font.drawString(SpriteBank.graphics(), text(5), HALF_WIDTH, 21, 3);
                    SpriteBank.drawLines(Layout.credits, scrollLine, lineHeight, 17, visibleLines);
                    SpriteBank.advanceArrowBob();
                    if (scrollLine >= 1) {
                        SpriteBank.drawArrow(-1, 57, 263);
                    }
                    if (scrollLine < lineCount - visibleLines - 1) {
                        SpriteBank.drawArrow(1, 57, 263);
                    }
                    break;
                }
            case 8:
                updateDifficultyMenu();
                break;
            case 101:
                {
                    // While the bonus score submission runs, the play picture is not drawn and
                    // only the network view shows.
                    if (bonusPhase != 7) {
                        // Pause overlays replace the game picture: quit dialog, help, options or
                        // the pause list.
                        if (pauseScreen != 0) {
                            int[] labels = null;
                            menuCursor = 0;
                            if (pauseScreen == 1) {
                                menuCursor = pauseIndex;
                                labels = pauseLabels;
                            }
                            itemY = 0;
                            SpriteBank.drawBackdrop();
                            SpriteBank.drawFrame();
                            SpriteBank.resetFont();
                            if (pauseScreen == 4) {
                                SpriteBank.drawPanel(SpriteBank.PANEL_CONFIRM);
                                SpriteBank.drawTitleBar(true, 119);
                                String question = text(15);
                                font.drawString(SpriteBank.graphics(), question, HALF_WIDTH, 129, 3);
                                drawConfirm(quitIndex);
                                break;
                            }
                            if (pauseScreen == 3) {
                                updateHelp(true);
                                break;
                            }
                            if (pauseScreen == 2) {
                                updateOptions(true);
                                break;
                            }
                            SpriteBank.drawPanel(SpriteBank.PANEL_PAUSE);
                            SpriteBank.drawTitleBar(true, 93);
                            font.drawString(SpriteBank.graphics(), text(13), HALF_WIDTH, 103, 3);
                            for (int i = 0; i < labels.length; i++) {
                                int label = labels[i];
                                SpriteBank.setColor(16777215);
                                itemY = 138 + i * 23;
                                int look = i == menuCursor ? pressFlash > 0 ? 2 : 1 : 0;
                                SpriteBank.drawButton(SpriteBank.image(14), look, HALF_WIDTH, itemY);
                                font.drawString(SpriteBank.graphics(), text(label), HALF_WIDTH, itemY, 3);
                            }
                            break;
                        }
                        // Stage view: world 2 stage 3 shifts the picture 8 px up and world 5 8 px
                        // down within a 240 px clip; both shifts are undone after the sprites.
                        SpriteBank.setOffset(SpriteBank.viewX, SpriteBank.viewY);
                        SpriteBank.setClip(0, 0, 240, 240);
                        if (StageLoader.world == 2 && StageLoader.stage == 3) {
                            SpriteBank.setOffset(0, 0);
                            SpriteBank.setOffset(SpriteBank.viewX, SpriteBank.viewY - 8);
                            SpriteBank.setClip(0, 8, 240, 240);
                        } else if (StageLoader.world == 5) {
                            SpriteBank.setOffset(0, 0);
                            SpriteBank.setOffset(SpriteBank.viewX, SpriteBank.viewY + 8);
                            SpriteBank.setClip(0, -8, 240, 240);
                        }
                        StageLoader.drawScene();
                        // The closing picture fades in over frames 0 to 24 and out after 72: at
                        // frame 10 alpha is 102, at 80 it is 174.
                        if (cutsceneStep == 255 && 3 == cutscene) {
                            boolean fading = stateTimer < 25 || stateTimer > 72;
                            if (fading) {
                                int alpha;
                                if (stateTimer < 25) {
                                    alpha = stateTimer * 255 / 25;
                                } else {
                                    alpha = 255 - (stateTimer - 72) * 255 / 25;
                                }
                                SpriteBank.graphics().save();
                                SpriteBank.graphics().setAlpha(alpha);
                            }
                            SpriteBank.drawImageAt(SpriteBank.image(24), 120, 120, 3);
                            if (fading) {
                                SpriteBank.graphics().restore();
                            }
                        }
                        for (Sprite sprite = objectList.next; sprite != objectList; sprite = sprite.next) {
                            sprite.render();
                        }
                        if (StageLoader.world == 2 && StageLoader.stage == 3 || StageLoader.world == 5) {
                            SpriteBank.setOffset(0, 0);
                            SpriteBank.setOffset(SpriteBank.viewX, SpriteBank.viewY);
                            SpriteBank.setClip(0, 0, 240, 240);
                        }
                        // One icon per prisoner held, spaced by the icon width plus 1.
                        if (rescuedCount > 0) {
                            Image2 icon = SpriteBank.image(26);
                            int step = icon.getWidth() + 1;
                            for (int i = 0; i < rescuedCount; i++) {
                                SpriteBank.drawImageAt(icon, SpriteBank.scale(4 + step * i), 238, 36);
                            }
                        }
                        StageLoader.drawIndicators();
                        StageLoader.drawMenu();
                        SpriteBank.setOffset(0, 0);
                        SpriteBank.setClip(0, 0, Layout.width, Layout.height);
                        Image2 hud = SpriteBank.image(7);
                        Image2 digits = SpriteBank.image(8);
                        int hudWidth = hud.getWidth();
                        SpriteBank.drawRegion(hud, 0, 0, hudWidth, 12, 0, 0, 1, 0);
                        SpriteBank.drawRegion(hud, 0, 51, 52, 11, 0, 165, 16, 36);
                        // Continues glyph: column 1 + continuesLeft % 10 of row 8 in image 8, 8 px
                        // per column; Integer.MIN_VALUE uses the 16-px wide column 12 instead.
                        int continueDigit = 1 + continuesLeft % 10;
                        if (continuesLeft == Integer.MIN_VALUE) {
                            continueDigit = 12;
                        }
                        if (continueDigit == 12) {
                            SpriteBank.drawRegion(digits, continueDigit << 3, 8, 16, 8, 0, 222, 16, 36);
                        } else {
                            SpriteBank.drawRegion(digits, 88, 8, 8, 8, 0, 223, 16, 33);
                            SpriteBank.drawRegion(digits, continueDigit << 3, 8, 8, 8, 0, 228, 16, 36);
                        }
                        SpriteBank.drawRegion(hud, 0, 24, hudWidth, 26, 0, HALF_WIDTH - 1, 16, 17);
                        SpriteBank.drawRegion(hud, 170, 74, 25, 8, 0, HALF_WIDTH, 28, 33);
                        SpriteBank.drawRegion(digits, StageLoader.missionNumber + 1 << 3, 0, 8, 8, 0, 111, 40, 33);
                        SpriteBank.drawRegion(digits, StageLoader.stage + 1 << 3, 0, 8, 8, 0, 128, 40, 33);
                        // Slug health bar: 44 px for 3 hp, so 2 hp gives 29 px; below 2 hp its
                        // colour alternates every two ticks.
                        if (player == slug && slug != null && slug.hp > 0) {
                            SpriteBank.setColor(slug.hp < 2 && (slug.tick & 3) >= 2 ? 16711680 : 16744448);
                            SpriteBank.fillRect(50, 34, 44 * slug.hp / 3, 4);
                        }
                        // Weapons 2 and up show an icon from sprite sheet 7, one icon width per
                        // weapon.
                        if (weapon >= 2) {
                            short iconWidth = Frames.weaponIcons[4][2];
                            short iconHeight = Frames.weaponIcons[4][3];
                            SpriteBank.drawRegion(SpriteBank.sprites[7], iconWidth * (weapon - 2), 0, iconWidth + 1, iconHeight, 0,
                                    155, 30, 3);
                        }
                        SpriteBank.drawRegion(hud, 97, 53, 21, 9, 0, 27, 20, 20);
                        // Score digits are drawn right to left from x 98, 7 px apart, digit d from
                        // column d + 1; the do-while draws a single 0 for a zero score.
                        int scoreX = 97;
                        int scoreLeft = score;
                        do {
                            SpriteBank.drawRegion(digits, scoreLeft % 10 + 1 << 3, 8, 8, 8, 0, scoreX + 1, 30, 40);
                            scoreLeft /= 10;
                            scoreX -= 7;
                        } while (scoreLeft > 0);
                        SpriteBank.drawRegion(hud, 53, 53, 21, 9, 0, 181, 29, 33);
                        // Ammo is centred on x 181 by its digit count at 8 px per digit: 150 has
                        // three digits, so drawing starts at 189 and goes on at 181 and 173.
                        // Weapon 1 shows a 16-px glyph instead.
                        if (weapon > 1) {
                            int count = ammo;
                            int ammoX = 181;
                            int digitCount;
                            if (count == 0) {
                                digitCount = 1;
                            } else {
                                digitCount = 0;
                            }
                            for (; count > 0; count /= 10) {
                                digitCount++;
                            }
                            if (digitCount > 0) {
                                ammoX = 181 + ((digitCount << 3) / 2 - 4);
                            }
                            int ammoLeft = ammo;
                            do {
                                SpriteBank.drawRegion(digits, ammoLeft % 10 + 1 << 3, 0, 8, 8, 0, ammoX, 40, 33);
                                ammoLeft /= 10;
                                ammoX -= 8;
                            } while (ammoLeft > 0);
                        } else {
                            SpriteBank.drawRegion(digits, 96, 0, 16, 8, 0, 181, 40, 33);
                        }
                        // The bomb label depends on bombType and world 4; the count is centred on
                        // x 213 like the ammo: 10 draws at 217 then 209.
                        int bombX = 213;
                        if (bombType == 1 && StageLoader.world == 4) {
                            SpriteBank.drawRegion(hud, 213, 62, 21, 9, 0, 212, 29, 33);
                        } else if (bombType == 1) {
                            SpriteBank.drawRegion(hud, 208, 52, 30, 9, 0, 212, 29, 33);
                        } else {
                            SpriteBank.drawRegion(hud, 74, 53, 21, 9, 0, 212, 29, 33);
                        }
                        int count;
                        int digitCount;
                        if ((count = bombs[bombType]) == 0) {
                            digitCount = 1;
                        } else {
                            digitCount = 0;
                        }
                        for (; count > 0; count /= 10) {
                            digitCount++;
                        }
                        if (digitCount > 0) {
                            bombX = 213 + ((digitCount << 3) / 2 - 4);
                        }
                        int bombsLeft = bombs[bombType];
                        do {
                            SpriteBank.drawRegion(digits, bombsLeft % 10 + 1 << 3, 0, 8, 8, 0, bombX, 40, 33);
                            bombsLeft /= 10;
                            bombX -= 8;
                        } while (bombsLeft > 0);
                        if (selectedCharacter == 0) {
                            SpriteBank.drawRegion(hud, 121, 52, 16, 16, 0, 18, 39, 33);
                        } else {
                            SpriteBank.drawRegion(hud, 140, 52, 22, 16, 0, 18, 40, 33);
                        }
                        // Lives show as column 11 followed by one digit.
                        if (lives >= 0) {
                            SpriteBank.drawRegion(digits, 88, 0, 8, 8, 0, 33, 40, 33);
                            SpriteBank.drawRegion(digits, lives % 10 + 1 << 3, 0, 8, 8, 0, 41, 40, 33);
                        }
                        if (selectedCharacter == 0) {
                            SpriteBank.drawRegion(hud, 162, 63, 45, 11, 0, 4, 288, 20);
                        } else {
                            SpriteBank.drawRegion(hud, 162, 52, 45, 11, 0, 4, 288, 20);
                        }
                        SpriteBank.drawRegion(hud, 0, 12, hudWidth, 12, 0, HALF_WIDTH - 1, 302, 33);
                        // Difficulty plate from one of three HUD cells.
                        if (difficulty == 0) {
                            SpriteBank.drawRegion(hud, 0, 62, 58, 11, 0, 39, 288, 20);
                        } else if (difficulty == 1) {
                            SpriteBank.drawRegion(hud, 58, 62, 58, 11, 0, 39, 288, 20);
                        } else {
                            SpriteBank.drawRegion(hud, 0, 73, 58, 11, 0, 39, 288, 20);
                        }
                        SpriteBank.drawRegion(hud, 58, 73, 44, 9, 0, HALF_WIDTH, 304, 17);
                        // Bonus panel, shifted by bonusOffset while sliding: title, count with a
                        // leading 0 below ten, a 10000 line, total bonus, the flag messages (the
                        // ten-or-more one blinks), image 1 for a living slug, the figure, names
                        // and items, and the flying icon.
                        if (bonusPhase > 0) {
                            SpriteBank.setOffset(SpriteBank.viewX, SpriteBank.viewY);
                            SpriteBank.setClip(0, 0, 240, 240);
                            SpriteBank.drawBox(22 + bonusOffset, 38, 200, 164);
                            font.drawString(SpriteBank.graphics(), text(25), HALF_WIDTH + bonusOffset, 52, 3);
                            if (bonusCount < 10) {
                                SpriteBank.drawNumber(SpriteBank.image(21), 0, 146 + bonusOffset, 64, 8, 0, 16, 16);
                            }
                            SpriteBank.drawNumber(SpriteBank.image(21), bonusCount, 162 + bonusOffset, 64, 8, 0, 16, 16);
                            SpriteBank.drawRegion(SpriteBank.image(8), 88, 8, 8, 8, 0, 164 + bonusOffset, 72, 4);
                            SpriteBank.drawNumber(SpriteBank.image(8), 10000, 214 + bonusOffset, 72, 8, 1, 8, 8, 1);
                            SpriteBank.drawNumber(SpriteBank.image(21), bonusScore, 214 + bonusOffset, 86, 8, 0, 16, 16);
                            if ((bonusFlags & 1) != 0) {
                                font.drawString(SpriteBank.graphics(), text(23), HALF_WIDTH + bonusOffset, 111, 3);
                            }
                            if ((bonusFlags & 2) != 0 && (subTimer & 7) <= 4) {
                                font.drawString(SpriteBank.graphics(), text(26), HALF_WIDTH + bonusOffset, 113, 3);
                            }
                            if ((bonusFlags & 4) != 0 && subTimer >= 32) {
                                SpriteBank.drawImageAt(SpriteBank.image(1), 30 + bonusOffset, 82, 20);
                            }
                            int prisonerX = prisoners[0].fixedX;
                            // The figure is drawn at the panel offset by shifting its x for one
                            // render and putting it back.
                            prisoners[0].fixedX += bonusOffset << 10;
                            prisoners[0].render();
                            prisoners[0].fixedX = prisonerX;
                            SpriteBank.setColor(16777215);
                            SpriteBank.setFontStyle(0);
                            int lineHeight = SpriteBank.fontHeight();
                            // The last three rescues are listed: with five, entries 2, 3 and 4.
                            for (int i = 0; i < (bonusCount < 3 ? bonusCount : 3); i++) {
                                int index = bonusCount < 3 ? i : i + (bonusCount - 3);
                                SpriteBank.drawString(rescuedNames[index], 26 + bonusOffset, 156 + i * lineHeight - 22, 0);
                                SpriteBank.drawString(Text.ITEM_NAMES[rescuedItems[index]], 212 + bonusOffset,
                                        156 + i * lineHeight - 22, 24);
                            }
                            if (rescuedCount > 0) {
                                SpriteBank.setColor(16776960);
                                SpriteBank.drawImage(SpriteBank.image(26), bonusIconPos[0], bonusIconPos[1], 32);
                            }
                            SpriteBank.drawRect(18 + bonusOffset, 34, 204, 172);
                            SpriteBank.drawFrameLine(18 + bonusOffset, 126, 219 + bonusOffset, 126);
                            SpriteBank.setOffset(0, 0);
                            SpriteBank.setClip(0, 0, Layout.width, Layout.height);
                        }
                        // Continue dialog over a full-screen box; continuePrompt 1 highlights the
                        // first button.
                        if (continuePrompt != 0) {
                            SpriteBank.drawBox(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            SpriteBank.drawPanel(SpriteBank.PANEL_CONFIRM);
                            SpriteBank.drawTitleBar(true, 119);
                            String question = text(16);
                            font.drawString(SpriteBank.graphics(), question, HALF_WIDTH, 129, 3);
                            drawConfirm(continuePrompt == 1 ? 0 : 1);
                        }
                    }
                    break;
                }
            case 102:
            case 103:
                {
                    // Results: the title uses row 1 for game over and row 2 for the ending out of
                    // three rows in image 22; rows reveal at 32, 64 and 96 frames of subTimer, the
                    // first two rolling between 111 and 999 until they settle.
                    SpriteBank.drawBackdrop();
                    SpriteBank.drawFrame();
                    SpriteBank.drawPanel(SpriteBank.PANEL_FULL);
                    if (resultPhase != 4) {
                        Image2 titles = SpriteBank.image(22);
                        int titleHeight = titles.getHeight() / 3;
                        SpriteBank.drawRegion(titles, 0, titleHeight * (state == 102 ? 1 : 2), titles.getWidth(), titleHeight,
                                0, HALF_WIDTH, resultTitleY, 17);
                    }
                    if ((resultPhase & 0x20) == 32) {
                        if (subTimer >= 16) {
                            SpriteBank.drawTitleBar(true, 114);
                            font.drawString(SpriteBank.graphics(), text(30), HALF_WIDTH, 118, 17);
                        }
                        int valueX = SCREEN_WIDTH - 49;
                        Image2 digits = SpriteBank.image(9);
                        int digitWidth = digits.getWidth() / 10;
                        int digitHeight = digits.getHeight();
                        for (int i = 0; i < 3; i++) {
                            if ((i != 0 || subTimer >= 32) && (i != 1 || subTimer >= 64) && (i != 2 || subTimer >= 96)) {
                                itemY = 156 + i * 23;
                                font.drawString(SpriteBank.graphics(), text(i + 31), 49, itemY, 20);
                                // values roll randomly until they are revealed
                                int value = subTimer >= 48 ? continuesUsed : MathUtil.random(111, 999);
                                if (i == 1) {
                                    value = subTimer >= 80 ? totalRescued : MathUtil.random(111, 999);
                                } else if (i == 2) {
                                    value = score;
                                }
                                SpriteBank.drawNumber(digits, value, valueX, itemY, 24, 0, digitWidth, digitHeight);
                            }
                        }
                    }
                    break;
                }
            case 201:
            case 203:
                {
                    // Loading bar: a blue gradient of 31 nested rectangles, covered in black from
                    // the progress point; 4 of 8 gives 50% and a cover from x 120.
                    int percent = loadProgress * 100 / loadTotal;
                    SpriteBank.setColor(0);
                    SpriteBank.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    for (int i = 1; i >= 0; i--) {
                        SpriteBank.drawShadedLine(0, HALF_HEIGHT - 8 + (i << 4), SCREEN_WIDTH, HALF_HEIGHT - 8 + (i << 4), 0,
                                35071);
                    }
                    for (int i = 0; i < 31; i++) {
                        SpriteBank.setRgb(0, 0, 7 + (i << 3));
                        SpriteBank.fillRect(i << 2, HALF_HEIGHT - 5, SCREEN_WIDTH - (i << 3), 11);
                    }
                    int barX = loadProgress * SCREEN_WIDTH / loadTotal;
                    SpriteBank.setColor(0);
                    SpriteBank.fillRect(barX, HALF_HEIGHT - 5, SCREEN_WIDTH - barX, 11);
                    SpriteBank.setColor(35071);
                    SpriteBank.resetFont();
                    SpriteBank.drawString("\u52a0\u8f7d\u4e2d...", HALF_WIDTH, HALF_HEIGHT - 24, 33);
                    SpriteBank.drawString(new StringBuffer(String.valueOf(percent)).append("%").toString(), HALF_WIDTH,
                            HALF_HEIGHT + 24, 17);
                    break;
                }
            default:
                break;
        }
        // The ranking states 5 and 104 draw and read keys in updateRanking; the other screens
        // below are drawn here.
        if (state != 5 && state != 104) {
            if (state == 4) {
                SpriteBank.drawBackdrop();
                SpriteBank.drawFrame();
                SpriteBank.resetFont();
                SpriteBank.setColor(16777215);
                SpriteBank.drawPanel(SpriteBank.PANEL_FULL);
                SpriteBank.drawTitleBar(true, 11);
                font.drawString(SpriteBank.graphics(), text(10), HALF_WIDTH, 21, 3);
                int boxWidth = SCREEN_WIDTH - 88;
                // Two boxes, one per character: the chosen one's text is coloured, the other grey,
                // and each button follows the pressed-look rule.
                SpriteBank.drawImage(SpriteBank.image(19), 44, 115, 36);
                SpriteBank.drawBox(44, 115, boxWidth, 44);
                SpriteBank.setColor(5066062);
                SpriteBank.drawRectOutline(44, 115, boxWidth, 44);
                Image2 corners = SpriteBank.image(13);
                SpriteBank.drawRegion(corners, 6, 0, 6, 6, 0, 45, 116, 0);
                SpriteBank.drawRegion(corners, 6, 0, 6, 6, 0, boxWidth + 44, 116, 24);
                SpriteBank.drawRegion(corners, 6, 0, 6, 6, 0, 45, 159, 36);
                SpriteBank.drawRegion(corners, 6, 0, 6, 6, 0, boxWidth + 44, 159, 40);
                SpriteBank.setColor(selectedCharacter == 0 ? 16776960 : 10066329);
                SpriteBank.drawString(Text.CHARACTER_INFO[0][0], HALF_WIDTH, 127, 3);
                SpriteBank.drawString(Text.CHARACTER_INFO[0][1], 98, 147, 6);
                characterPreviews[0].render();
                int firstLook = selectedCharacter == 0 ? pressFlash > 0 ? 2 : 1 : 0;
                SpriteBank.drawButton(SpriteBank.image(17), firstLook, 161, 103);
                font.drawString(SpriteBank.graphics(), Text.CHARACTER_NAMES[0], 161, 103, 3);
                SpriteBank.drawImage(SpriteBank.image(20), boxWidth + 44 + 7, 243, 40);
                SpriteBank.drawBox(44, 243, boxWidth, 44);
                SpriteBank.setColor(5066062);
                SpriteBank.drawRectOutline(44, 243, boxWidth, 44);
                SpriteBank.drawRegion(corners, 6, 0, 6, 6, 0, 45, 244, 0);
                SpriteBank.drawRegion(corners, 6, 0, 6, 6, 0, boxWidth + 44, 244, 24);
                SpriteBank.drawRegion(corners, 6, 0, 6, 6, 0, 45, 287, 36);
                SpriteBank.drawRegion(corners, 6, 0, 6, 6, 0, boxWidth + 44, 287, 40);
                SpriteBank.setColor(selectedCharacter == 1 ? 16711680 : 10066329);
                int lineY = 255;
                for (int i = 0; i < Text.CHARACTER_INFO[1].length; i++) {
                    lineY += i * 20;
                    SpriteBank.drawString(Text.CHARACTER_INFO[1][i], HALF_WIDTH, lineY, 3);
                }
                characterPreviews[1].render();
                int secondLook = selectedCharacter == 1 ? pressFlash > 0 ? 2 : 1 : 0;
                SpriteBank.drawButton(SpriteBank.image(17), secondLook, 80, 232);
                font.drawString(SpriteBank.graphics(), Text.CHARACTER_NAMES[1], 80, 232, 3);
            } else if (state == 10) {
                // Title screen: restarts the menu music if none plays; a press of mask 2113 (2112
                // plus bit 1) wipes to target 41.
                if (!SoundManager.isMusicPlaying()) {
                    playSound(7, -1);
                }
                if (inputEnabled && KeyState.pressed(2113)) {
                    startTransition(2, 41);
                }
                openingMovie.draw(SpriteBank.graphics());
                SpriteBank.drawImage(SpriteBank.image(5), HALF_WIDTH, SCREEN_HEIGHT - 2, 33);
                drawLogo(SpriteBank.graphics(), HALF_WIDTH, 254, 3);
            } else if (state == 13) {
                if (openingMovie != null) {
                    openingMovie.draw(g);
                }
            } else if (state == 14) {
                // The start-up prompt shows image 11 behind it; the others show the darkened
                // snapshot.
                SpriteBank.drawImage(networkAction == 1 ? SpriteBank.image(11) : snapshot, HALF_WIDTH, HALF_HEIGHT, 3);
                SpriteBank.resetFont();
                SpriteBank.drawPanel(SpriteBank.PANEL_NETWORK_CONFIRM);
                drawConfirm(networkIndex);
                g.setColor(16744192);
                g.drawString("\u9700\u8981\u8054\u7f51\u624d\u80fd\u4f7f\u7528", HALF_WIDTH, 127, 33);
                g.drawString("\u4e92\u52a8\u529f\u80fd\uff0c\u662f\u5426\u8054\u7f51\uff1f", HALF_WIDTH, 150, 33);
            } else if (state == 204) {
                // Splash on white for 16 frames; then the enter, cancel and cursor sounds
                // (SOUNDS[1], [2] and [0]) are preloaded and the start-up network prompt opens.
                Image2 splash = SpriteBank.image(28);
                SpriteBank.setColor(16777215);
                SpriteBank.fillRect(0, 0, Layout.width, Layout.height);
                SpriteBank.drawImageAt(splash, Layout.width >> 1, Layout.height >> 1, 3);
                if (frameCount >= 16) {
                    SpriteBank.release(28);
                    SoundManager.preload(new StringBuffer("/").append(SOUNDS[10 - MUSIC.length]).append(".wav").toString());
                    SoundManager.preload(new StringBuffer("/").append(SOUNDS[11 - MUSIC.length]).append(".wav").toString());
                    SoundManager.preload(new StringBuffer("/").append(SOUNDS[9 - MUSIC.length]).append(".wav").toString());
                    showNetworkPrompt(1);
                }
            }
        } else {
            updateRanking();
        }
        // Soft keys: label id n is row n - 1 of image 10, 30 px per id with the pressed version 15
        // px below; the flash counter is decremented before use, so it indexes softKeyFrames 3, 2,
        // 1, 0 over four paints.
        if (leftSoftKey != 0 || rightSoftKey != 0) {
            g.setColor(16777215);
            g.setFont(0);
            if (leftKeyFlash > 0) {
                leftKeyFlash--;
            }
            leftKeyFlash = leftKeyFlash < 0 ? 0 : leftKeyFlash;
            if (rightKeyFlash > 0) {
                rightKeyFlash--;
            }
            rightKeyFlash = rightKeyFlash < 0 ? 0 : rightKeyFlash;
            Image2 labels = SpriteBank.image(10);
            int labelWidth = labels.getWidth();
            if (leftSoftKey > 0 && leftSoftKey < Text.SOFT_KEYS.length) {
                SpriteBank.drawRegion(labels, softKeyFrames[leftKeyFlash][0], softKeyFrames[leftKeyFlash][1],
                        softKeyFrames[leftKeyFlash][2], softKeyFrames[leftKeyFlash][3], 0, labelWidth + 4, SCREEN_HEIGHT - 1, 36);
                SpriteBank.drawRegion(labels, 0, 30 * (leftSoftKey - 1) + 15 * (leftKeyFlash > 0 ? 1 : 0), labelWidth, 15, 0,
                        3, SCREEN_HEIGHT - 1, 36);
            }
            if (rightSoftKey > 0 && rightSoftKey < Text.SOFT_KEYS.length) {
                SpriteBank.drawRegion(labels, softKeyFrames[rightKeyFlash][0], softKeyFrames[rightKeyFlash][1],
                        softKeyFrames[rightKeyFlash][2], softKeyFrames[rightKeyFlash][3], 2,
                        SCREEN_WIDTH - 3 - 1 - labelWidth, SCREEN_HEIGHT - 1, 40);
                int labelY = 30 * (rightSoftKey - 1);
                int pressed = rightKeyFlash > 0 ? 1 : 0;
                int labelX = SCREEN_WIDTH - 3;
                SpriteBank.drawRegion(labels, 0, labelY + 15 * pressed, labelWidth, 15, 0, labelX, SCREEN_HEIGHT - 1, 40);
            }
        }
        // Drawn last so the wipe covers the screen and the soft keys.
        drawTransition();
        if (bonusPhase == 7 || resultPhase == 34) {
            NetworkLoader.getInstance().paint(g);
        }
    }

    /**
     * When called, restarts the menu music in menu states (below 100) unless exiting, in the movie
     * or under IntroScreen, and clears pending key presses.
     */
    public final void resume() {
        if (state < 100 && !exiting && state != 13 && !IntroScreen.isActive()) {
            playSound(7, -1);
        }
        KeyState.clear();
    }

    /**
     * Shows left and right soft key label ids; 0 hides a key.
     */
    private static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Also stores them as the play defaults that closing the pause overlay restores.
     */
    private static void setDefaultSoftKeys(int left, int right) {
        savedLeftKey = left;
        savedRightKey = right;
        setSoftKeys(savedLeftKey, savedRightKey);
    }

    /**
     * Starts a four-paint press flash on one key; left wins when both are asked.
     */
    private static void flashSoftKey(boolean left, boolean right) {
        if (left) {
            leftKeyFlash = 4;
            return;
        }
        if (right) {
            rightKeyFlash = 4;
        }
    }

    /**
     * Makes an image whose size is scaled by SpriteBank from layout units.
     */
    public static Image2 createImage(int width, int height) {
        return Image2.create(SpriteBank.scale(width), SpriteBank.scale(height));
    }

    public static int getForcedInput() {
        return forcedInput;
    }

    /**
     * Sets bit 8 in forcedInput; update then uses forcedInput as the whole action bit set, where
     * bit 8 is the bit set for mask 4128.
     */
    public static void forceInput(int bits) {
        forcedInput |= 8;
    }

    public static void clearForcedInput() {
        forcedInput = 0;
    }

    /**
     * Tests this frame's action bits built in update.
     */
    public static final boolean isInput(int mask) {
        if ((inputBits & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the index and applies the matching level; the index must lie inside volumeLevels.
     */
    private static void setVolumeIndex(int index) {
        volumeIndex = index;
        SoundManager.setVolume(volumeLevels[volumeIndex]);
    }

    /**
     * Ids below 9 play MUSIC[id] as a .mid file, looping when mode is -1; higher ids queue
     * SOUNDS[id - 9] as a .wav effect, and mode is not used for them.
     */
    public static void playSound(int id, int mode) {
        if (id < MUSIC.length) {
            SoundManager.playMusic(new StringBuffer("/").append(MUSIC[id]).append(".mid").toString(), mode == -1);
            return;
        }
        String path = new StringBuffer("/").append(SOUNDS[id - MUSIC.length]).append(".wav").toString();
        SoundManager.queueEffect(path, 0);
    }

    /**
     * Creates the loop clip from SOUNDS[15] and prefetches it; the play loop starts it once it
     * reaches the prefetched state.
     */
    public static void startLoopSound() {
        (loopSound = SoundClip.create(new StringBuffer("/").append(SOUNDS[24 - MUSIC.length]).append(".wav").toString()))
                .prefetch();
    }

    /**
     * Stops, closes and forgets the loop clip so the play loop stops stepping it.
     */
    public static void stopLoopSound() {
        if (loopSound != null) {
            loopSound.stop();
            loopSound.close();
            loopSound = null;
        }
    }

    private static void stopMusicFor(int id) {
        if (24 < MUSIC.length) {
            SoundManager.stopMusic();
        }
    }

    /**
     * Draws image 23 at x, y with anchor 3.
     */
    public static void drawLogo(CanvasGraphics g, int x, int y, int anchor) {
        g.drawImage(SpriteBank.image(23), x, y, 3);
    }
}
