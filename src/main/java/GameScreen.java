/*
 * Runs a whole MIDP fighting game on one Canvas. A thread in run() does one logic step
 * (updateTime, updateLogic, handleInput) and then one paint, handing off through the frameReady
 * flag under this object's monitor. All state is static. state[0] selects the screen, state[1] a
 * sub-state within it and state[2] a step of the counter sequence, and every change goes through
 * setState, which tears down the old sub-states via resetState before setting up the new one. In a
 * fight, setAnim drives the enemy clip, and applyMove and updateEnemyAi work on per-enemy move
 * tables filled by the loadEnemy methods. Key events are only stored and are read on the next
 * step; settings persist in a record store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Set once by the constructor before run starts; used for vibration, string loading and
     * notifyDestroyed.
     */
    private static Midlet midlet;
    /**
     * Loop flag of run. It is cleared by setState(0, 3) or by an exception while waiting, after
     * which settings are saved and the midlet is destroyed.
     */
    private static boolean running;
    /**
     * Handshake between run and paint: run clears it and calls repaint, and paint draws only while
     * it is false, then sets it and notifies. Each logic step is therefore followed by exactly one
     * drawn frame before the next step starts.
     */
    private static boolean frameReady;
    /**
     * While set, updateTime moves all elapsed time into pauseTime so gameTime stands still;
     * dialogs and the pause menu run on gameTime + pauseTime and keep animating.
     */
    private static boolean paused;
    /**
     * Raw key codes stored by keyPressed and keyReleased on the event thread and zeroed by
     * handleInput once read; only the latest press between two steps is seen.
     */
    private static int lastKey;
    private static int releasedKey;
    /**
     * Share of elapsed time, out of 100, that reaches gameTime; setState lowers it to 50 when the
     * combo sub-state 7 starts and resetState puts it back to 100 when it ends.
     */
    private static int timeScale = 100;
    /**
     * After each updateTime, wall time equals startMillis + gameTime + pauseTime; frameDelta is
     * the part of the last step that went to gameTime.
     */
    private static long startMillis;
    private static long gameTime;
    private static long pauseTime;
    private static long frameDelta;
    /**
     * Start of the current marker sweep in counter step 3; reset at the start of each sweep.
     */
    private static long minigameStart;

    private static final String[] soundNames = new String[]{ "main-title", "nachalo", "gong", "pobeda", "porajenie" };
    private static final SoundPlayer sound = new SoundPlayer();

    /**
     * Index 0 holds the main menu, 1 the pause menu shown inside menuDialog, 2 the settings list
     * inside a kind-4 dialog, 3 the prompt list of screen 7. Each ScrollMenu gets its index as the
     * sixth constructor argument.
     */
    static ScrollMenu[] menus = new ScrollMenu[4];
    /**
     * menuDialog is the pause menu, built once at the end of boot loading. dialog is the one modal
     * dialog of the moment (menu questions, settings, tutorial texts, loss message); drawScreen
     * shows it in preference to menuDialog.
     */
    static Dialog menuDialog;
    static Dialog dialog;

    /**
     * stage is the step of the script in advanceStage: 0 to 4, then 40 and -87 as closing steps.
     */
    static boolean tutorial = false;
    static int stage;

    /**
     * Enemy ids in play order; levelIndex indexes it and loadLevel maps each id to its loader.
     */
    private static byte[] levelOrder = new byte[] { 1, 5, 6, 7, 4, 2 };
    /**
     * Game time the round clock counts from. An idle fight 120 s after it ends the round, and
     * resetState pushes it forward by the time spent in sub-states 9, 11, 12 and 14.
     */
    private static long roundStart;

    private static Image playerNameImage;
    private static Image enemyNameImage;
    /**
     * state[0] is the screen, state[1] the sub-state within it, state[2] the step of the counter
     * sequence in fight sub-state 11. stateStart holds the gameTime each slot was last set, or -1
     * after resetState.
     */
    private static byte[] state = new byte[3];
    private static long[] stateStart = new long[state.length];
    /**
     * 1 or 2: which pair of enemy slots the player's hits and blocks use. Side 1 hits go to
     * moveData 0 and 1, side 2 hits to 2 and 3, and the hand clips differ per side.
     */
    private static byte side;
    /**
     * The last finished player sub-state and the time it ended. setState drops a new hit within
     * 100 ms of an earlier hit, and the combo waits 450 ms after it.
     */
    private static byte lastAction;
    private static long lastActionTime;
    /**
     * The player's bar, 0 to 100, lowered by damage when an enemy attack lands. Reaching 0 leads
     * to the minigame or the loss dialog once the attack clip ends.
     */
    private static int strength;
    /**
     * The board bar, 0 to 100. Each enemy reaction outside a combo adds 7, a combo needs at least
     * 25, and the tween in updateLogic moves it towards toValue.
     */
    private static int progress;
    /**
     * round counts 0 to 2 within a level. phase counts how often strength has reached 0 in the
     * level; the fourth time ends it.
     */
    private static int round;
    private static int phase;
    /**
     * Combo entries 0 to 3 (side 1 left, side 1 right, side 2 left, side 2 right), and the index
     * of the entry playing, -1 before the first.
     */
    private static byte[] sequence;
    private static int seqIndex;
    private static String ringImageName;
    private static String enemyName;
    private static String introAnim;
    /**
     * The enemy's bar, 0 to 100. Each reaction of types 2 to 4 takes 5, and at 0 a finished hit or
     * combo step goes through tryFinish.
     */
    private static int gauge;
    /**
     * Strength lost to an unblocked enemy attack; a matching block takes damage / 3 instead.
     */
    private static int damage;
    private static byte enemyId = 1;
    /**
     * Frame data and locator ids of the clip setAnim last started; drawMoves measures LOCATOR and
     * FACE in it to place the extra clips drawn on the face.
     */
    private static FrameData currentAnim;
    private static int locatorId;
    private static int faceId;
    /**
     * File names set by the enemy loader and used by loadLevel, setAnim, drawMoves and
     * unloadAssets.
     */
    private static String animFile;
    private static String animKey;
    private static String imageFile;
    private static String objFile;
    /**
     * Enemy animation type last accepted by setAnim: 1 is the looping rest clip, 2 to 4 reactions
     * to hits, 5 to 8 attacks of moveData slots 0 to 3, 9 to 12 blocks, 14 to 17 the counter
     * steps, 18 the clip shown after a stretch without action.
     */
    private static byte moveType;
    private static long moveStart;
    /**
     * moveEnded turns true when drawMoves sees the clip stop; effectDone when the block spark of
     * types 9 to 12 has played out.
     */
    private static boolean moveEnded;
    private static boolean effectDone;
    /**
     * Extra clip from moveAnims that applyMove starts and drawMoves draws once at the face;
     * pendingDone turns true when it ends or when setAnim starts a new clip.
     */
    private static String pendingClip;
    private static boolean pendingDone;
    /**
     * For clip 1 of the enemy file: FACE minus LOCATOR per frame, as x, y pairs (see
     * loadAnimData).
     */
    private static int[] bodyLocators;
    /**
     * Up to five per-enemy clips that setAnim switches on as the enemy takes hits and that
     * drawMoves keeps drawing at the face; null names are skipped.
     */
    private static String[] decalNames;
    private static boolean[] decalShown;
    private static int decalCount;
    /**
     * counterCount is how often gauge reached 0 this round; the fourth time ends the fight with
     * sub-state 16.
     */
    private static int counterCount;
    private static int specialChance;
    private static int counterChance;
    private static boolean winFlag;
    /**
     * Four per-enemy move tables: [0] block chance, [1] moveAnims clip after a block, [2] clip
     * after a hit, [3] attack chance, [4] replacement attack clip, [6] and [8] chance to queue a
     * reply attack after a block or a hit, [10] which outcome applies the effects (0 block, 1
     * hit), [11] effect count, then six ints per effect. Chances are compared with
     * GfxUtil.random(100).
     */
    private static int[][] moveData;
    /**
     * AI timers: an attack roll starts moveInterval ms after nextMoveTime; clip 18 plays after
     * timeout ms from lastIdleTime unless timeout is 0 or less. queuedMove is a slot 0 to 3 to
     * attack with next, or -1.
     */
    private static long nextMoveTime;
    private static long lastIdleTime;
    private static byte queuedMove;
    private static int lastMoveIndex;
    private static int moveInterval;
    private static int timeout;
    /**
     * Copy of the effect entries applyMove applied, six ints each, all dated by effectStart;
     * updateEnemyAi and clearEffects subtract their deltas again.
     */
    private static int[] activeEffects;
    private static long effectStart;
    /**
     * Set when the current fight sub-state has finished its clip or minigame; updateLogic then
     * moves on, and setState's fight guard lets any transition through. Every fight sub-state
     * change sets it back to false.
     */
    private static boolean busy;
    /**
     * Clip keys the move tables refer to by index 0 or 1.
     */
    private static String[] moveAnims = new String[] { "3r", "1r" };
    /**
     * Minigame motion in fixed point: position is pixels times 1000, velocity and offsetX are
     * pixels per second, accel pixels per second squared, all measured from basePos at swingStart.
     */
    private static long offsetX;
    private static long accel;
    private static long swingStart;
    private static long velocity;
    private static long basePos;
    private static long position = 0L;
    /**
     * Sprite indices and rects in minigameAtlas for the moving marker (left) and the target
     * (right); both step to the next index once per second in sub-state 9 and once per sweep in
     * sub-state 11.
     */
    private static Rect leftTarget;
    private static Rect rightTarget;
    private static int leftIndex;
    private static int rightIndex;
    /**
     * hitStart is when the marker last entered the target zone; onTarget whether it is inside now.
     */
    private static long hitStart = 0L;
    private static boolean onTarget = false;
    /**
     * Count of finished marker sweeps in counter step 3; the fifth ends the step.
     */
    private static int misses;
    /**
     * Pixel speeds per second: swingSpeed for the counter sweep, titleSpeed (negative) for the
     * round title slide.
     */
    private static int swingSpeed;
    private static int titleSpeed;
    /**
     * Screen-shake offsets as (dx, dy) pairs that die out towards zero; drawScreen reads one
     * pair per 50 ms step.
     */
    private static byte[] shakeOffsets = new byte[] { 9, -7, -8, 6, 7, -5, -6, 4, 5, -3, -4, 2, 3, -1, -2, 0, 1, -1 };
    /**
     * Font used for the timer and the name labels; timerWidth is the width of "00:00" in it, used
     * to centre the timer.
     */
    private static int fontId = 1;
    private static int timerWidth;
    /**
     * Two atlas sprite ids per progress slice, filled when the fight loads; the second of each
     * pair is drawn once the bar reaches that slice.
     */
    private static short[] sliceIds;
    /**
     * Progress tween: progress runs from fromValue towards toValue at tweenSpeed units per second,
     * counted from tweenStart.
     */
    private static int fromValue;
    private static int toValue;
    private static int tweenSpeed;
    private static long tweenStart;

    /**
     * Cached images. Code sets a bar image to null whenever its value changes, and drawPanel or
     * drawBoard rebuild it on the next frame.
     */
    private static Image backgroundImage;
    private static Image healthBarImage;
    private static Image gaugeImage;
    private static Image progressImage;
    private static Image leftLabelImage;
    private static Image rightLabelImage;
    /**
     * Screen positions fixed after loading: the enemy origin, the hands baseline, hit spark points
     * from loadKickLocators and block spark points from loadLocators.
     */
    private static int enemyX;
    private static int enemyY;
    private static int handsY;
    private static int kickX1;
    private static int punchX1;
    private static int kickY1;
    private static int punchY1;
    private static int kickX2;
    private static int punchX2;
    private static int kickY2;
    private static int punchY2;
    private static int blockX1;
    private static int blockX2;
    private static int blockY1;
    private static int blockY2;
    private static int blockX3;
    private static int blockX4;
    private static int blockY3;
    private static int blockY4;
    /**
     * x of the right edge of each of the four progress slices, relative to the bar's left edge.
     */
    private static int[] sliceOffsets;
    private static Atlas atlas;
    private static Atlas minigameAtlas;
    private static Atlas menuAtlas;
    /**
     * These four values are the ones saveSettings stores and loadSettings restores.
     */
    private static boolean soundOn = true;
    private static boolean vibrateOn = true;
    private static boolean tutorialOffered = false;
    private static byte levelIndex = 0;

    /**
     * Only stores the midlet; all setup happens in run on the game thread.
     */
    public GameScreen(Midlet midletParam) {
        midlet = midletParam;
        paused = false;
    }

    /**
     * Does nothing while vibration is switched off in the settings.
     */
    private static void vibrate(int duration) {
        if (vibrateOn) {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }

    /**
     * Game thread body: resets the clocks, loads settings, enters screen 1, then loops until
     * running is cleared.
     */
    public final void run() {
        running = true;
        pauseTime = 0L;
        frameDelta = 0L;
        gameTime = 0L;
        startMillis = System.currentTimeMillis();
        releasedKey = 0;
        lastKey = 0;
        setFullScreenMode(true);
        loadSettings();
        setState(0, (byte) 1);
        // Set so the first pass runs a logic step without waiting for paint.
        frameReady = true;
        while (running) {
            if (frameReady) {
                // Time is advanced first so logic and input see this step's gameTime; input runs
                // after logic, so a key acts on the state the logic step just produced.
                updateTime();
                updateLogic();
                handleInput();
                frameReady = false;
                repaint();
            }
            // Sleeps until paint has drawn the requested frame and called notifyAll.
            synchronized (this) {
                try {
                    while (!frameReady) {
                        wait();
                    }
                } catch (Exception ignored) {
                    // Any exception while waiting ends the game loop.
                    running = false;
                }
            }
        }
        // Progress and settings are written before the midlet is told it is destroyed.
        saveSettings();
        midlet.notifyDestroyed();
    }

    /**
     * Moves slot 0, 1 or 2 to value: applies the fight guards, tears down that slot and all deeper
     * ones, runs the entry setup for the new value, then records the value and its start time.
     */
    private static void setState(int slot, byte value) {
        // During a fight, some transitions of the action slot are refused
        switch (state[0]) {
            case 5:
                switch (slot) {
                    case 1:
                        // The guard applies only while a sub-state other than 0 is running and
                        // unfinished, and 4 to 0 is always allowed. Then only 1 (coming from a
                        // hit), 4 (an enemy attack lands) and 9 to 11 get through.
                        if ((state[1] != 4 || value != 0) && state[1] != 0 && !busy) {
                            switch (value) {
                                case 1:
                                    switch (state[1]) {
                                        case 2:
                                        case 3:
                                            break;
                                        default:
                                            return;
                                    }
                                    break;
                                case 4:
                                    // A block (1) held on the side the enemy attacks from soaks a
                                    // third of the damage in place of a full hit. Example: with
                                    // damage 12, strength falls by 4 and the hit state is never
                                    // entered. The tutorial takes no damage here.
                                    if (side == 1 && state[1] == 1) {
                                        switch (moveType) {
                                            case 5:
                                            case 6:
                                                if (!tutorial) {
                                                    strength = strength - (damage / 3);
                                                    if (strength <= 0) {
                                                        strength = 0;
                                                    }
                                                    healthBarImage = null;
                                                }
                                                return;
                                        }
                                    } else if (side == 2 && state[1] == 1) {
                                        switch (moveType) {
                                            case 7:
                                            case 8:
                                                if (!tutorial) {
                                                    strength = strength - (damage / 3);
                                                    if (strength <= 0) {
                                                        strength = 0;
                                                    }
                                                    healthBarImage = null;
                                                }
                                                return;
                                        }
                                    }
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                    break;
                                default:
                                    return;
                            }
                        }
                        // These checks apply even when the current sub-state is 0 or finished.
                        switch (value) {
                            case 2:
                            case 3:
                                switch (state[1]) {
                                    case 4:
                                    case 11:
                                        return;
                                }
                                switch (lastAction) {
                                    case 2:
                                    case 3:
                                        // Example: a hit ended at gameTime 5000; a new hit at 5080
                                        // is dropped, one at 5100 goes through.
                                        if (gameTime - lastActionTime < 100L) {
                                            return;
                                        }
                                }
                                break;
                            case 7:
                                // A combo needs at least a quarter of the progress bar.
                                if (progress < 25) {
                                    return;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
        // Deeper slots are reset first so resetState still sees the old screen in state[0] while
        // tearing down a sub-state. Leaving the fight resets state[2], then state[1] (for example
        // undoing the combo slow motion), then state[0] (unloading the fight assets).
        for (int i = 2; i >= slot; --i) {
            resetState(i);
        }
        // Labelled so the menu-dialog values without a dialog can leave before dialog.open.
        outer:
        switch (slot) {
            case 0:
                switch (value) {
                    case 1:
                        backgroundImage = null;
                        backgroundImage = GfxUtil.loadImage(
                                "logo_shamrock.png");
                        break;
                    case 3:
                        running = false;
                        break;
                    case 4:
                        // Main menu: a centred list near the lower part of the screen, built from
                        // matching label and value arrays; entering it also ends any tutorial.
                        int menuWidth = GfxUtil.scale(240, 70);
                        Rect menuRect = new Rect((240 - menuWidth) >> 1, GfxUtil.scale(320, 85), menuWidth,
                                GfxUtil.fontSizes[0]);
                        menus[0] = new ScrollMenu(buildLabels((byte) 0), buildMenu((byte) 0), menuRect,
                                (byte) 1, 0, 0, 300, 3, menuAtlas, gameTime);
                        tutorial = false;
                        backgroundImage = null;
                        backgroundImage = GfxUtil.loadImage("cover.png");
                        playSfxGroup(0);
                        break;
                    case 5:
                        // Entering the fight screen starts the enemy's clip 1 and a fresh round.
                        GfxUtil.playAnim("1", animFile, gameTime);
                        resetRound();
                        break;
                    case 7:
                        // The prompt list fills the screen below its text.
                        int menuTop = GfxUtil.scale(320, 70);
                        Rect menuRect2 = new Rect(0, menuTop, 240, 320 - menuTop);
                        menus[3] = new ScrollMenu(buildLabels((byte) 3), buildMenu((byte) 3), menuRect2,
                                (byte) 2, 0, 3, 300, 3, menuAtlas, gameTime);
                        break;
                }
                break;
            case 1:
                switch (state[0]) {
                    case 4:
                        switch (value) {
                            case 17:
                                dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(14),
                                        GfxUtil.text(15), 400, 0);
                                dialog.setMode((byte) 3);
                                dialog.setText(GfxUtil.text(35), 0);
                                dialog.setButtons(true, true);
                                break;
                            case 18:
                                dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(14),
                                        GfxUtil.text(15), 400, 0);
                                dialog.setMode((byte) 3);
                                dialog.setText(GfxUtil.text(36), 0);
                                dialog.setButtons(true, true);
                                break;
                            case 20:
                                dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(26),
                                        GfxUtil.text(27), 400, 0);
                                // The settings list is first laid out at the dialog's height; if
                                // its content ends sooner, the dialog is shrunk to fit and the
                                // list rebuilt for the new centred rect.
                                Rect menuRect3 = new Rect(0, (320 - dialog.getHeight()) >> 1, dialog.getWidth(),
                                        dialog.getHeight());
                                menus[2] = new ScrollMenu(buildLabels((byte) 2), buildMenu((byte) 2), menuRect3,
                                        (byte) 2, 0, 2, 300, 3, menuAtlas, gameTime);
                                if (dialog.getHeight() > menus[2].getContentEnd()) {
                                    dialog.setHeight(menus[2].getContentEnd());
                                    menuRect3 = new Rect(0, (320 - dialog.getHeight()) >> 1, dialog.getWidth(),
                                            dialog.getHeight());
                                    menus[2] = new ScrollMenu(buildLabels((byte) 2), buildMenu((byte) 2), menuRect3,
                                            (byte) 2, 0, 2, 300, 3, menuAtlas, gameTime + pauseTime);
                                }
                                dialog.setMode((byte) 4);
                                break;
                            case 21:
                                dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(23),
                                        GfxUtil.text(27), 400, 0);
                                dialog.setText(GfxUtil.text(8), 0);
                                dialog.setButtons(true, true);
                                dialog.setMode((byte) 3);
                                break;
                            default:
                                break outer;
                        }
                        // Reached only for values 17, 18, 20 and 21, which all built a new dialog
                        // above.
                        dialog.open(gameTime + pauseTime);
                        break;
                    case 5:
                        switch (value) {
                            // Rest pose for both sides' hands.
                            case 0:
                                GfxUtil.playAnim("2", "hands.anm2", gameTime);
                                GfxUtil.playAnim("5", "hands.anm2", gameTime);
                                GfxUtil.playAnim("1", "hands.anm2", gameTime);
                                GfxUtil.playAnim("6", "hands.anm2", gameTime);
                                break;
                            case 1:
                                // Block pose for the current side; drawHands plays it once rather
                                // than looping.
                                if (side == 1) {
                                    GfxUtil.playAnim("9", "hands.anm2", gameTime);
                                    GfxUtil.playAnim("10", "hands.anm2", gameTime);
                                } else {
                                    GfxUtil.playAnim("11", "hands.anm2", gameTime);
                                    GfxUtil.playAnim("12", "hands.anm2", gameTime);
                                }
                                break;
                            case 2:
                            case 3: {
                                // Player hit: the enemy either blocks it or takes it
                                boolean leftHit = value == 2;
                                int[] hitData;
                                int hitAnim;
                                int hitSlot;
                                int hitResult;
                                // A roll below the slot's block chance [0] makes the enemy block
                                // (types 9 to 12, outcome index 6); no roll is made while clip
                                // type 18 plays. Otherwise it takes the hit (types 2 to 4, outcome
                                // index 8).
                                if (side == 1) {
                                    hitData = moveData[leftHit ? 0 : 1];
                                    if (moveType != 18 && GfxUtil.random(100) < hitData[0]) {
                                        hitAnim = leftHit ? 9 : 10;
                                        hitSlot = 1;
                                        hitResult = 6;
                                    } else {
                                        hitAnim = leftHit ? 2 : 3;
                                        hitSlot = 2;
                                        hitResult = 8;
                                    }
                                } else {
                                    hitData = moveData[leftHit ? 2 : 3];
                                    if (moveType != 18 && GfxUtil.random(100) < hitData[0]) {
                                        hitAnim = leftHit ? 11 : 12;
                                        hitSlot = 1;
                                        hitResult = 6;
                                    } else {
                                        hitAnim = 4;
                                        hitSlot = 2;
                                        hitResult = 8;
                                    }
                                }
                                // setAnim must run before applyMove: setAnim clears pendingClip,
                                // so the other order would drop the clip applyMove starts.
                                setAnim((byte) hitAnim);
                                applyMove(hitData, (byte) hitSlot, hitResult, false);
                                // Starts the striking hand's clip; drawHands sets busy when it
                                // ends, which finishes this sub-state.
                                if (side == 1) {
                                    GfxUtil.playAnim(value == 2 ? "4" : "3", "hands.anm2", gameTime);
                                } else {
                                    GfxUtil.playAnim(value == 2 ? "7" : "8", "hands.anm2", gameTime);
                                }
                                break;
                            }
                            case 4:
                                // An enemy attack landed: the last hit is forgotten so the 100 ms
                                // spacing does not apply, the device vibrates, and strength drops
                                // by damage, not below 0.
                                healthBarImage = null;
                                lastAction = -1;
                                lastActionTime = -1L;
                                vibrate(200);
                                if (!tutorial) {
                                    strength = strength - damage;
                                    if (strength <= 0) {
                                        strength = 0;
                                    }
                                    healthBarImage = null;
                                }
                                break;
                            case 7:
                                busy = true;
                                setAnim((byte) 1);
                                // Combo length is 2 plus a share of 4 that grows with progress out
                                // of 100; the progress bar then drains to 0 while the combo runs.
                                sequence = new byte[2 + GfxUtil.scale(4, GfxUtil.ratio(progress, 100))];
                                seqIndex = -1;
                                beginProgressTween(0);
                                // Random combo where neighbouring hits differ
                                for (int i = 0; i < sequence.length; i++) {
                                    // Entry 0 is free; entry 1 and entries from 3 on differ from
                                    // the one before; entry 2 differs from both 0 and 1. For
                                    // example 2, 0, 1, 3, 1 can come out but 2, 0, 2 cannot.
                                    if (i != 1 && i <= 2) {
                                        if (i == 2) {
                                            do {
                                                sequence[i] = (byte) GfxUtil.random(4);
                                            } while (sequence[i] == sequence[i - 1] || sequence[i] == sequence[i - 2]);
                                        } else {
                                            sequence[i] = (byte) GfxUtil.random(4);
                                        }
                                    } else {
                                        do {
                                            sequence[i] = (byte) GfxUtil.random(4);
                                        } while (sequence[i] == sequence[i - 1]);
                                    }
                                }
                                // The combo runs at half speed; the rest of each frame goes to
                                // pauseTime.
                                timeScale = 50;
                                break;
                            case 8:
                                // New round: both bars full, progress empty, and the title clip
                                // for the round (1-based) starts.
                                gauge = 100;
                                strength = 100;
                                gaugeImage = null;
                                healthBarImage = null;
                                toValue = 0;
                                progress = 0;
                                progressImage = null;
                                GfxUtil.playAnim("" + (round + 1), "ro.anm2", gameTime);
                                break;
                            case 9:
                                startMinigame();
                                break;
                            case 10:
                                // Minigame intro: enemy at rest, marker and target back to their
                                // first sprites.
                                setAnim((byte) 1);
                                onTarget = false;
                                leftIndex = 1;
                                rightIndex = 11;
                                leftTarget = minigameAtlas.rects[leftIndex];
                                rightTarget = minigameAtlas.rects[rightIndex];
                                GfxUtil.playAnim("5", "minigame.anm2", gameTime);
                                GfxUtil.playAnim("2", "minigame.anm2", gameTime);
                                GfxUtil.playAnim("1", "minigame.anm2", gameTime);
                                break;
                            case 11:
                                // Step 1 is set directly because the slot-2 setup below only runs
                                // while state[1] is already 11, and that value is stored only
                                // after this switch.
                                state[2] = 1;
                                setAnim((byte) 14);
                                break;
                            case 12:
                                GfxUtil.playAnim("1", "box.anm2", gameTime);
                                break;
                            case 13:
                                setAnim((byte) 1);
                                // Round end: the progress bar drains and sound group 2 plays.
                                GfxUtil.playAnim("4", "ro.anm2", gameTime);
                                beginProgressTween(0);
                                playSfxGroup(2);
                                break;
                            case 14: {
                                String handAnim;
                                // Hands go to rest on the current side while box clip 2 plays.
                                if (side == 1) {
                                    GfxUtil.playAnim("2", "hands.anm2", gameTime);
                                    handAnim = "1";
                                } else {
                                    GfxUtil.playAnim("5", "hands.anm2", gameTime);
                                    handAnim = "6";
                                }
                                GfxUtil.playAnim(handAnim, "hands.anm2", gameTime);
                                GfxUtil.playAnim("2", "box.anm2", gameTime);
                                break;
                            }
                            case 15:
                                // The intro movie is prepared and started together with sound
                                // group 1.
                                GfxUtil.prepareMovie(introAnim);
                                GfxUtil.startMovie(introAnim, gameTime);
                                playSfxGroup(1);
                                break;
                            case 16:
                                GfxUtil.playAnim("1", "ko.anm2", gameTime);
                                playSfxGroup(3);
                                break;
                            case 19:
                                // Loss dialog: it pauses the game, and updateLogic restarts the
                                // level from round 0 once it closes.
                                dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(23),
                                        GfxUtil.text(27), 400, 0);
                                dialog.setMode((byte) 3);
                                dialog.setText(GfxUtil.text(37), 0);
                                dialog.setButtons(true, true);
                                dialog.open(gameTime + pauseTime);
                                setAnim((byte) 1);
                                paused = true;
                                playSfxGroup(4);
                                break;
                            default:
                                break;
                        }
                        // Every fight sub-state starts unfinished; its drawing or logic sets busy
                        // when it is done.
                        busy = false;
                        break;
                }
                break;
            case 2:
                // Counter steps 1 to 4 start clips 14 to 17. Step 3 also resets the marker and
                // target sprites and the sweep count and starts the first sweep.
                if (state[0] == 5 && state[1] == 11) {
                    switch (value) {
                        case 1:
                            setAnim((byte) 14);
                            break;
                        case 2:
                            setAnim((byte) 15);
                            break;
                        case 3:
                            leftIndex = 1;
                            rightIndex = 11;
                            leftTarget = minigameAtlas.rects[leftIndex];
                            rightTarget = minigameAtlas.rects[rightIndex];
                            GfxUtil.playAnim("2", "minigame.anm2", gameTime);
                            GfxUtil.playAnim("1", "minigame.anm2", gameTime);
                            misses = 0;
                            setAnim((byte) 16);
                            minigameStart = gameTime;
                            break;
                        case 4:
                            setAnim((byte) 17);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                break;
        }
        // Stored last, so the entry setup above still sees the old value in state[slot].
        state[slot] = value;
        stateStart[slot] = gameTime;
    }

    /**
     * Plays the enemy's follow-up clip for a block (moveSlot 1) or a hit (moveSlot 2). Unless
     * instant, it may also queue a reply attack, using the chance at resultIndex (6 or 8), and
     * apply the move's timed effects.
     */
    private static void applyMove(int[] move, byte moveSlot, int resultIndex, boolean instant) {
        if (move[moveSlot] >= 0) {
            pendingDone = false;
            // move[moveSlot] is an index into moveAnims; -1 plays nothing.
            pendingClip = moveAnims[move[moveSlot]];
            GfxUtil.playAnim(pendingClip, animFile, gameTime);
        }
        // Combo steps pass instant = true, so only the clip plays.
        if (instant) {
            return;
        }
        // At most one reply is queued at a time. The slot is found by identity, so a table that is
        // not one of the four moveData arrays queues nothing.
        if (GfxUtil.random(100) < move[resultIndex] && queuedMove < 0) {
            switch (resultIndex) {
                case 6:
                case 8:
                    // The reply is due at once; updateEnemyAi starts it on its next pass, after
                    // 300 ms if a block clip is playing.
                    nextMoveTime = gameTime;
                    byte slot;
                    if (move == moveData[0]) {
                        slot = 0;
                    } else if (move == moveData[1]) {
                        slot = 1;
                    } else if (move == moveData[2]) {
                        slot = 2;
                    } else {
                        if (move != moveData[3]) {
                            break;
                        }
                        slot = 3;
                    }
                    queuedMove = slot;
                    break;
            }
        }
        // move[10] is 0 for effects on a block and 1 for effects on a hit. Callers pass moveSlot 1
        // or 2 only, so -1 never matches.
        if (move[10] == moveSlot - 1) {
            // Earlier effects are undone first, so deltas from two moves do not stack.
            clearEffects();
            int effectCount = move[11];
            activeEffects = new int[effectCount * 6];
            // Each effect: target table, index, delta, -, seconds, chance
            for (int i = 12, j = 0; i < move.length; i += 6, j += 6) {
                int[] data;
                int target;
                int newValue;
                // Example with slot 0 of loadEnemyPila: entry {3, 0, -100, 0, 4, 100} always
                // passes the roll and turns moveData[3][0], the block chance of slot 3, from 80 to
                // -20 for four seconds.
                if (GfxUtil.random(100) < move[i + 5]) {
                    data = moveData[move[i + 0]];
                    target = move[i + 1];
                    newValue = data[target] + move[i + 2];
                } else {
                    data = activeEffects;
                    target = j + 0;
                    newValue = -1;
                }
                data[target] = newValue;
            }
            // The entries are kept so their deltas can be subtracted later.
            System.arraycopy(move, 12, activeEffects, 0, activeEffects.length);
            effectStart = gameTime;
        }
    }

    /**
     * Undoes each kept entry whose table index is 0 or more by subtracting its delta, then drops
     * the list; entries already undone by updateEnemyAi carry -1 and are skipped.
     */
    private static void clearEffects() {
        if (activeEffects != null) {
            for (int i = 0; i < activeEffects.length; i += 6) {
                if (activeEffects[i + 0] >= 0) {
                    int[] data = moveData[activeEffects[i + 0]];
                    data[activeEffects[i + 1]] -= activeEffects[i + 2];
                }
            }
            activeEffects = null;
        }
    }

    /**
     * Records, for each frame of clip 1, where FACE lies relative to LOCATOR; drawMoves adds these
     * offsets to the enemy origin to move the body and to place face clips.
     */
    private static void loadAnimData(String animFileName) {
        FrameData frameData = GfxUtil.findAnim(animFileName, "1", false);
        int faceLocId = GfxUtil.findLocator(animFileName, "1", "FACE", false);
        int locCnt = GfxUtil.findLocator(animFileName, "1", "LOCATOR", false);
        // length + 1 pairs, so drawMoves can index frames 0 to length.
        bodyLocators = new int[(frameData.length + 1) * 2];
        int i = 0;
        for (int j = 0; j < bodyLocators.length; ++i) {
            // Each measure call leaves its result in GfxUtil.measured; the fifth argument picks
            // the coordinate (0 is stored as x, 1 as y) and i the frame.
            GfxUtil.measure(frameData.bytes, frameData.bytes, locCnt, locCnt, 0, i, GfxUtil.measureBuf);
            int locX = GfxUtil.measured;
            GfxUtil.measure(frameData.bytes, frameData.bytes, locCnt, locCnt, 1, i, GfxUtil.measureBuf);
            int locY = GfxUtil.measured;
            GfxUtil.measure(frameData.bytes, frameData.bytes, faceLocId, faceLocId, 0, i, GfxUtil.measureBuf);
            bodyLocators[j] = GfxUtil.measured - locX;
            GfxUtil.measure(frameData.bytes, frameData.bytes, faceLocId, faceLocId, 1, i, GfxUtil.measureBuf);
            bodyLocators[j + 1] = GfxUtil.measured - locY;
            j += 2;
        }
    }

    /**
     * Takes the fixed screen positions of the block sparks from frame 0 of animations 5 to 8: the
     * "block" locator relative to LOCATOR, offset by the fighter origin (enemyX, enemyY).
     */
    private static void loadLocators(String animFileName) {
        int locX;
        int locY;
        String highLeftName = "5";
        FrameData frameData = GfxUtil.findAnim(animFileName, highLeftName, false);
        int blockLoc = GfxUtil.findLocator(animFileName, highLeftName, "block", false);
        int locLoc = GfxUtil.findLocator(animFileName, highLeftName, "LOCATOR", false);
        // Each of the four points repeats the same four measurements for its clip. The results are
        // fixed screen points because enemyX and enemyY do not change after boot loading.
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 0, 0, GfxUtil.measureBuf);
        locX = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 1, 0, GfxUtil.measureBuf);
        locY = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, blockLoc, blockLoc, 0, 0, GfxUtil.measureBuf);
        blockX1 = enemyX + (GfxUtil.measured - locX);
        GfxUtil.measure(frameData.bytes, frameData.bytes, blockLoc, blockLoc, 1, 0, GfxUtil.measureBuf);
        blockY1 = enemyY + (GfxUtil.measured - locY);
        String highRightName = "6";
        frameData = GfxUtil.findAnim(animFileName, highRightName, false);
        blockLoc = GfxUtil.findLocator(animFileName, highRightName, "block", false);
        locLoc = GfxUtil.findLocator(animFileName, highRightName, "LOCATOR", false);
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 0, 0, GfxUtil.measureBuf);
        locX = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 1, 0, GfxUtil.measureBuf);
        locY = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, blockLoc, blockLoc, 0, 0, GfxUtil.measureBuf);
        blockX2 = enemyX + (GfxUtil.measured - locX);
        GfxUtil.measure(frameData.bytes, frameData.bytes, blockLoc, blockLoc, 1, 0, GfxUtil.measureBuf);
        blockY2 = enemyY + (GfxUtil.measured - locY);
        String lowLeftName = "7";
        frameData = GfxUtil.findAnim(animFileName, lowLeftName, false);
        blockLoc = GfxUtil.findLocator(animFileName, lowLeftName, "block", false);
        locLoc = GfxUtil.findLocator(animFileName, lowLeftName, "LOCATOR", false);
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 0, 0, GfxUtil.measureBuf);
        locX = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 1, 0, GfxUtil.measureBuf);
        locY = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, blockLoc, blockLoc, 0, 0, GfxUtil.measureBuf);
        blockX3 = enemyX + (GfxUtil.measured - locX);
        GfxUtil.measure(frameData.bytes, frameData.bytes, blockLoc, blockLoc, 1, 0, GfxUtil.measureBuf);
        blockY3 = enemyY + (GfxUtil.measured - locY);
        String lowRightName = "8";
        frameData = GfxUtil.findAnim(animFileName, lowRightName, false);
        blockLoc = GfxUtil.findLocator(animFileName, lowRightName, "block", false);
        locLoc = GfxUtil.findLocator(animFileName, lowRightName, "LOCATOR", false);
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 0, 0, GfxUtil.measureBuf);
        locX = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 1, 0, GfxUtil.measureBuf);
        locY = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, blockLoc, blockLoc, 0, 0, GfxUtil.measureBuf);
        blockX4 = enemyX + (GfxUtil.measured - locX);
        GfxUtil.measure(frameData.bytes, frameData.bytes, blockLoc, blockLoc, 1, 0, GfxUtil.measureBuf);
        blockY4 = enemyY + (GfxUtil.measured - locY);
    }

    /**
     * Takes the hit-spark positions from the last frame of the hand animations. Index length - 1
     * is the final frame. Right-hand anims (3, 8) are anchored at x = 240.
     */
    private static void loadKickLocators() {
        int locX;
        int locY;
        String highLeftName = "4";
        FrameData frameData = GfxUtil.findAnim("hands.anm2", highLeftName, false);
        int frameValue = frameData.length - 1;
        int kickLoc = GfxUtil.findLocator("hands.anm2", highLeftName, "kick", false);
        int locLoc = GfxUtil.findLocator("hands.anm2", highLeftName, "LOCATOR", false);
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 0, frameValue, GfxUtil.measureBuf);
        locX = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 1, frameValue, GfxUtil.measureBuf);
        locY = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, kickLoc, kickLoc, 0, frameValue, GfxUtil.measureBuf);
        // Left-hand clips are drawn at x 0 (see drawHands), so the offset alone is the screen x;
        // every y is offset from handsY.
        kickX1 = GfxUtil.measured - locX;
        GfxUtil.measure(frameData.bytes, frameData.bytes, kickLoc, kickLoc, 1, frameValue, GfxUtil.measureBuf);
        kickY1 = handsY + (GfxUtil.measured - locY);
        String highRightName = "3";
        frameData = GfxUtil.findAnim("hands.anm2", highRightName, false);
        frameValue = frameData.length - 1;
        kickLoc = GfxUtil.findLocator("hands.anm2", highRightName, "kick", false);
        locLoc = GfxUtil.findLocator("hands.anm2", highRightName, "LOCATOR", false);
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 0, frameValue, GfxUtil.measureBuf);
        locX = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 1, frameValue, GfxUtil.measureBuf);
        locY = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, kickLoc, kickLoc, 0, frameValue, GfxUtil.measureBuf);
        // Right-hand clips are drawn at x 240, so that edge is added.
        punchX1 = 240 + (GfxUtil.measured - locX);
        GfxUtil.measure(frameData.bytes, frameData.bytes, kickLoc, kickLoc, 1, frameValue, GfxUtil.measureBuf);
        punchY1 = handsY + (GfxUtil.measured - locY);
        String lowLeftName = "7";
        frameData = GfxUtil.findAnim("hands.anm2", lowLeftName, false);
        frameValue = frameData.length - 1;
        kickLoc = GfxUtil.findLocator("hands.anm2", lowLeftName, "kick", false);
        locLoc = GfxUtil.findLocator("hands.anm2", lowLeftName, "LOCATOR", false);
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 0, frameValue, GfxUtil.measureBuf);
        locX = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 1, frameValue, GfxUtil.measureBuf);
        locY = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, kickLoc, kickLoc, 0, frameValue, GfxUtil.measureBuf);
        kickX2 = GfxUtil.measured - locX;
        GfxUtil.measure(frameData.bytes, frameData.bytes, kickLoc, kickLoc, 1, frameValue, GfxUtil.measureBuf);
        kickY2 = handsY + (GfxUtil.measured - locY);
        String lowRightName = "8";
        frameData = GfxUtil.findAnim("hands.anm2", lowRightName, false);
        frameValue = frameData.length - 1;
        kickLoc = GfxUtil.findLocator("hands.anm2", lowRightName, "kick", false);
        locLoc = GfxUtil.findLocator("hands.anm2", lowRightName, "LOCATOR", false);
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 0, frameValue, GfxUtil.measureBuf);
        locX = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, locLoc, locLoc, 1, frameValue, GfxUtil.measureBuf);
        locY = GfxUtil.measured;
        GfxUtil.measure(frameData.bytes, frameData.bytes, kickLoc, kickLoc, 0, frameValue, GfxUtil.measureBuf);
        punchX2 = 240 + (GfxUtil.measured - locX);
        GfxUtil.measure(frameData.bytes, frameData.bytes, kickLoc, kickLoc, 1, frameValue, GfxUtil.measureBuf);
        punchY2 = handsY + (GfxUtil.measured - locY);
    }

    /**
     * Switches the enemy to animation type animType if two guards allow it, updates gauge,
     * progress and decals for hit reactions, and starts the matching clip from animFile.
     */
    private static void setAnim(byte animType) {
        // A running attack (types 5 to 8) cannot be cut off by anything.
        switch (moveType) {
            case 5:
            case 6:
            case 7:
            case 8:
                if (!moveEnded) {
                    return;
                }
                break;
        }
        // Types 2 to 12 and 14 may cut into any other clip. All other types wait until the current
        // clip has ended, unless it is the rest clip 1.
        switch (animType) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                break;
            default:
                if (moveType != 1 && !moveEnded) {
                    return;
                }
                break;
        }
        int maxDecals = 0;
        // Each hit reaction takes 5 from gauge, clamped at 0, and sets how many decals may show.
        switch (animType) {
            case 2:
            case 3:
            case 4:
                gauge = gauge - 5;
                if (gauge <= 0) {
                    gauge = 0;
                }
                gaugeImage = null;
                // The share of decals grows as gauge falls and is then multiplied by (round + 1) /
                // 3 in integer steps. Example: a scaled count of 5 in round 0 gives 5 * 100 * 1 =
                // 500, 500 / 3 = 166, 166 / 100 = 1.
                maxDecals = GfxUtil.scale(decalNames.length, GfxUtil.ratio(100 - gauge, 100)) * 100 * (round + 1) / 3
                        / 100;
                // Outside a combo each reaction adds 7 to the progress target, capped at 100; for
                // example 96 becomes 100.
                if (state[1] != 7) {
                    beginProgressTween(((toValue + 7) > 100) ? 100 : (toValue + 7));
                }
                progressImage = null;
                break;
        }
        switch (animType) {
            case 1:
                animKey = "1";
                break;
            case 2:
                // Only side 1 hits reveal decals: left hits show decal 0, then 1, then 4; right
                // hits 2, then 3, then 4. Each is revealed once per level.
                if (decalCount < maxDecals && side == 1) {
                    if (!decalShown[0]) {
                        decalShown[0] = true;
                        if (decalNames[0] != null) {
                            GfxUtil.playAnim(decalNames[0], animFile, gameTime);
                        }
                    } else if (!decalShown[1]) {
                        decalShown[1] = true;
                        if (decalNames[1] != null) {
                            GfxUtil.playAnim(decalNames[1], animFile, gameTime);
                        }
                    } else if (!decalShown[4]) {
                        decalShown[4] = true;
                        if (decalNames[4] != null) {
                            GfxUtil.playAnim(decalNames[4], animFile, gameTime);
                        }
                    }
                }
                animKey = "3";
                GfxUtil.playAnim("2", "boom.anm2", gameTime);
                break;
            case 3:
                if (decalCount < maxDecals && side == 1) {
                    if (!decalShown[2]) {
                        decalShown[2] = true;
                        if (decalNames[2] != null) {
                            GfxUtil.playAnim(decalNames[2], animFile, gameTime);
                        }
                    } else if (!decalShown[3]) {
                        decalShown[3] = true;
                        if (decalNames[3] != null) {
                            GfxUtil.playAnim(decalNames[3], animFile, gameTime);
                        }
                    } else if (!decalShown[4]) {
                        decalShown[4] = true;
                        if (decalNames[4] != null) {
                            GfxUtil.playAnim(decalNames[4], animFile, gameTime);
                        }
                    }
                }
                animKey = "2";
                GfxUtil.playAnim("3", "boom.anm2", gameTime);
                break;
            case 4:
                animKey = "4";
                GfxUtil.playAnim("1", "boom.anm2", gameTime);
                break;
            case 5:
                animKey = "10";
                break;
            case 6:
                animKey = "9";
                break;
            case 7:
                animKey = "11";
                break;
            case 8:
                animKey = "12";
                break;
            case 9:
                animKey = "5";
                GfxUtil.playAnim("4", "boom.anm2", gameTime);
                break;
            case 10:
                animKey = "6";
                GfxUtil.playAnim("4", "boom.anm2", gameTime);
                break;
            case 11:
                animKey = "7";
                GfxUtil.playAnim("4", "boom.anm2", gameTime);
                break;
            case 12:
                animKey = "8";
                break;
            // Types 13 and 19, and unknown types, return here, before moveType or the clip change.
            case 13:
            case 19:
            default:
                return;
            case 14:
                animKey = "13";
                break;
            case 15:
                animKey = "14";
                break;
            case 16:
                animKey = "15";
                break;
            case 17:
                animKey = "16";
                break;
            case 18:
                animKey = "lol";
                break;
        }
        // From here the new clip is committed. moveType is set before setState(1, 4) below, so the
        // block check in setState sees the attack that is starting.
        moveStart = gameTime;
        moveType = animType;
        moveEnded = false;
        effectDone = false;
        // A new clip cancels any pending face clip; applyMove sets one again if needed.
        pendingDone = true;
        pendingClip = null;
        currentAnim = GfxUtil.findAnim(animFile, animKey, false);
        locatorId = GfxUtil.findLocator(animFile, animKey, "LOCATOR", false);
        faceId = GfxUtil.findLocator(animFile, animKey, "FACE", false);
        switch (animType) {
            case 5:
            case 6:
            case 7:
            case 8:
                // An attack puts the player straight into sub-state 4; a matching held block makes
                // setState keep sub-state 1 and take a third of the damage instead.
                setState(1, (byte) 4);
                break;
        }
        GfxUtil.playAnim(animKey, animFile, gameTime);
    }

    /**
     * Tears down slot index according to its current value and the screen in state[0], then zeroes
     * it and clears its start time.
     */
    private static void resetState(int index) {
        switch (index) {
            case 0:
                switch (state[index]) {
                    case 1:
                    case 4:
                        backgroundImage = null;
                        break;
                    case 5:
                        // Leaving the fight frees every fight image, clip and enemy asset and
                        // drops the caches, so a later fight must load them again through screen
                        // 6.
                        GfxUtil.unloadImage("gfx.obj", "interface.png");
                        GfxUtil.clearAll();
                        GfxUtil.unloadAnim("hands.anm2");
                        GfxUtil.unloadImage("gfx.obj", "hands.png");
                        GfxUtil.unloadAnim("boom.anm2");
                        GfxUtil.unloadImage("gfx.obj", "boom.png");
                        GfxUtil.unloadAnim("minigame.anm2");
                        GfxUtil.unloadImage("gfx.obj", "minigame.png");
                        GfxUtil.unloadAnim("box.anm2");
                        GfxUtil.unloadImage("gfx.obj", "123b.png");
                        GfxUtil.unloadAnim("ko.anm2");
                        GfxUtil.unloadImage("gfx.obj", "ko.png");
                        GfxUtil.unloadObj("girleRound.obj");
                        unloadAssets();
                        bodyLocators = null;
                        backgroundImage = null;
                        moveData = null;
                        activeEffects = null;
                        rightLabelImage = null;
                        leftLabelImage = null;
                        progressImage = null;
                        gaugeImage = null;
                        healthBarImage = null;
                        sliceOffsets = null;
                        sliceIds = null;
                        sequence = null;
                        enemyNameImage = null;
                        playerNameImage = null;
                        decalNames = null;
                        decalShown = null;
                        break;
                    case 7:
                        menus[3] = null;
                        break;
                }
                break;
            case 1:
                switch (state[0]) {
                    case 4:
                        switch (state[1]) {
                            case 17:
                            case 18:
                                dialog = null;
                                break;
                        }
                        break;
                    case 5:
                        switch (state[1]) {
                            case 7:
                                // Leaving the combo ends its slow motion.
                                timeScale = 100;
                                break;
                            case 8:
                                // The round clock starts when the round title ends, and the round
                                // starts with a rest clip and a full gauge.
                                resetRound();
                                roundStart = gameTime;
                                break;
                            case 9:
                            case 11:
                            case 14:
                                // Time spent in the minigame, counter or bell states is added to
                                // roundStart. This pauses the round timer while those states run.
                                roundStart += gameTime - stateStart[1];
                                setAnim((byte) 1);
                                // Back to normal fighting: rest clip, effects undone, and AI
                                // timers restarted so the enemy does not attack at once.
                                clearEffects();
                                nextMoveTime = gameTime;
                                lastActionTime = gameTime;
                                lastIdleTime = gameTime;
                                break;
                            case 12:
                                roundStart += gameTime - stateStart[1];
                                break;
                        }
                        break;
                }
                break;
        }
        state[index] = 0;
        stateStart[index] = -1L;
    }

    /**
     * Called on the event thread; handleInput reads the code on the game thread.
     */
    protected final void keyPressed(int keyCode) {
        lastKey = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    /**
     * Synchronized with the wait in run: draws only the frame run requested (frameReady false),
     * then marks it drawn and wakes run. Any other call only wakes run.
     */
    public final synchronized void paint(Graphics g) {
        if (!frameReady) {
            g.setClip(0, 0, 240, 320);
            // The whole 240 by 320 screen is cleared before each frame.
            g.setColor(254, 254, 253);
            g.fillRect(0, 0, 240, 320);
            drawScreen(g);
            drawHud(g);
            // Leaves black as the current colour for the next frame.
            g.setColor(0);
            frameReady = true;
        }
        notifyAll();
    }

    /**
     * Draws menuAtlas sprite 18 at the bottom-left on screens 4, 5 and 7, and also at the
     * bottom-right while a fight is in sub-states 0 to 4.
     */
    private static void drawHud(Graphics g) {
        switch (state[0]) {
            case 4:
            case 5:
            case 7:
                GfxUtil.resetClip();
                GfxUtil.drawSprite(g, menuAtlas, 18, 2, 320 - menuAtlas.rects[18].height);
                break;
        }
        if (state[0] == 5) {
            switch (state[1]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    GfxUtil.resetClip();
                    GfxUtil.drawSprite(g, menuAtlas, 18, 238 - menuAtlas.rects[18].width,
                            320 - menuAtlas.rects[18].height);
                    break;
            }
        }
    }

    /**
     * Draws the screen chosen by state[0], the fight by state[1], then on top the open dialog, or
     * else the open pause menu.
     */
    private static void drawScreen(Graphics g) {
        Dialog dialogToUse;
        switch (state[0]) {
            case 1:
                // The image is centred on the screen.
                g.drawImage(backgroundImage, (240 - backgroundImage.getWidth()) >> 1,
                        (320 - backgroundImage.getHeight()) >> 1, 20);
                break;
            case 2:
            case 6:
                // During loading state[1] holds the percentage, so the text and the filled part of
                // the bar follow it.
                String loadingText = state[1] + "%";
                int textWidth = g.getFont().stringWidth(loadingText);
                int barX = GfxUtil.scale(240, 10);
                int barWidth = GfxUtil.scale(240, 80);
                int mappedValue = GfxUtil.scale(barWidth - 1, state[1]);
                int barY = GfxUtil.scale(70, 320);
                int fontHeight = g.getFont().getHeight();
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(15235081);
                g.drawRect(barX, barY, barWidth, fontHeight);
                g.drawString(loadingText, barX + ((barWidth - textWidth) / 2), (barY - 2) - fontHeight, 20);
                g.setColor(15605761);
                g.fillRect(barX + 1, barY + 1, mappedValue, fontHeight - 1);
                break;
            case 4:
                g.drawImage(backgroundImage, 0, 0, 20);
                menus[0].paint(g, gameTime);
                break;
            case 5:
                // Background centred on the screen; the shake below moves it.
                int posX = (240 - backgroundImage.getWidth()) >> 1;
                int posY = (320 - backgroundImage.getHeight()) >> 1;
                if (state[1] == 4) {
                    // Screen shake after the player was hit
                    int shakeStep = (int) ((gameTime - stateStart[1] - 300L) / 50L);
                    if (shakeStep >= 0 && (shakeStep << 1) < shakeOffsets.length - 1) {
                        posX += shakeOffsets[shakeStep << 1];
                        posY += shakeOffsets[(shakeStep << 1) + 1];
                    }
                    g.drawImage(backgroundImage, posX, posY, 20);
                    drawMoves(g, moveType);
                    drawHands(g, state[1]);
                    // Sub-state 4 finishes when the enemy's attack clip has ended.
                    busy = moveEnded;
                } else {
                    g.drawImage(backgroundImage, posX, posY, 20);
                }
                switch (state[1]) {
                    case 4:
                        break;
                    case 7:
                        // Combo backdrop: bands that vary only in the red channel.
                        drawColorFade(g, 0, 0, 0, 0, 160, 250, 180);
                        drawMoves(g, moveType);
                        // Before the first entry (seqIndex -1), busy is raised so updateLogic
                        // starts the combo; afterwards the striking hand's clip sets busy when it
                        // ends.
                        if (!busy && seqIndex != -1) {
                            switch (sequence[seqIndex]) {
                                case 0:
                                case 2:
                                    drawHands(g, (byte) 2);
                                    break;
                                case 1:
                                case 3:
                                    drawHands(g, (byte) 3);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            drawHands(g, (byte) 0);
                            if (seqIndex == -1) {
                                busy = true;
                            }
                        }
                        break;
                    case 8:
                        // The title starts on the right and moves left at titleSpeed pixels per
                        // second; once it reaches x -120 it stops there and the sub-state is done.
                        int posXanim = GfxUtil.scale(240, 150)
                                + titleSpeed * (int) (gameTime - stateStart[1]) / 1000;
                        if (posXanim <= -120) {
                            posXanim = -120;
                            busy = true;
                        }
                        String roundClip = "" + (round + 1);
                        GfxUtil.drawAnim(g, roundClip, "ro.anm2", posXanim, enemyY, gameTime, -1L, true);
                        break;
                    case 9:
                        drawMoves(g, moveType);
                        Rect[] rects = minigameAtlas.rects;
                        // The target is centred on the point 120, 160.
                        int rectX = 120 - (rects[rightIndex].width / 2);
                        int rectY = 160 - (rects[rightIndex].height / 2);
                        // Until the marker is on target, the target blinks: shown for 100 ms of
                        // every 200.
                        if (onTarget || gameTime % 200L < 100L) {
                            GfxUtil.drawSprite(g, minigameAtlas, rightIndex, rectX, rectY);
                        }
                        // position is in thousandths of a pixel.
                        posXanim = (int) (position / 1000L);
                        GfxUtil.drawSprite(g, minigameAtlas, leftIndex,
                                posXanim - (rects[leftIndex].width / 2),
                                160 - (rects[leftIndex].height / 2));
                        // On target, only the clip at the target's left edge shows when offsetX
                        // exceeds 10, only the one at its right edge when it is below -10, and
                        // neither in between; off target, both show.
                        if (onTarget) {
                            if (offsetX > 10L) {
                                GfxUtil.drawAnim(g, "2", "minigame.anm2", rectX, 160, gameTime, -1L, true);
                            } else if (offsetX < -10L) {
                                GfxUtil.drawAnim(g, "1", "minigame.anm2", rectX + rects[rightIndex].width, 160, gameTime,
                                        -1L, true);
                            }
                        } else {
                            GfxUtil.drawAnim(g, "2", "minigame.anm2", rectX, 160, gameTime, -1L, true);
                            GfxUtil.drawAnim(g, "1", "minigame.anm2", rectX + rects[rightIndex].width, 160, gameTime,
                                    -1L, true);
                        }
                        break;
                    case 10:
                        drawMoves(g, (byte) 1);
                        rects = minigameAtlas.rects;
                        int rectRightX = 120 - (rightTarget.width / 2);
                        int rectLeftX = 120 - (leftTarget.width / 2);
                        GfxUtil.drawSprite(g, minigameAtlas, rightIndex, rectRightX,
                                160 - (rightTarget.height / 2));
                        GfxUtil.drawSprite(g, minigameAtlas, leftIndex, rectLeftX,
                                160 - (leftTarget.height / 2));
                        GfxUtil.drawAnim(g, "2", "minigame.anm2", rectRightX, 160, gameTime, -1L, true);
                        GfxUtil.drawAnim(g, "1", "minigame.anm2", rectRightX + rightTarget.width, 160, gameTime, -1L,
                                true);
                        // The intro is done once minigame clip 5 ends.
                        busy = !GfxUtil.drawAnim(g, "5", "minigame.anm2", 120, 160 + rects[rightIndex].height,
                                gameTime, -1L, false);
                        break;
                    case 11:
                        drawMoves(g, moveType);
                        if (state[2] == 3) {
                            // x = -half width + swingSpeed * elapsed ms / 1000, so the marker
                            // enters from the left, and a sweep ends when it has fully left the
                            // right edge.
                            int swingWidth = leftTarget.width / 2;
                            posXanim = -swingWidth + swingSpeed * (int) (gameTime - minigameStart) / 1000;
                            if (posXanim > 240 + swingWidth) {
                                // The first four finished sweeps each start a new sweep with the
                                // next marker and target sprites.
                                misses++;
                                if (misses < 5) {
                                    leftTarget = minigameAtlas.rects[++leftIndex];
                                    rightTarget = minigameAtlas.rects[++rightIndex];
                                    minigameStart = gameTime;
                                } else if (winFlag) {
                                    switch (counterCount) {
                                        case 1:
                                            if (GfxUtil.random(100) < counterChance) {
                                                gauge = GfxUtil.scale(100, 75);
                                            }
                                            break;
                                        case 2:
                                            if (GfxUtil.random(100) < counterChance) {
                                                gauge = GfxUtil.scale(100, 40);
                                            }
                                            break;
                                        case 3:
                                            if (GfxUtil.random(100) < counterChance) {
                                                gauge = GfxUtil.scale(100, 20);
                                            }
                                            break;
                                    }
                                    gaugeImage = null;
                                    moveEnded = true;
                                } else {
                                    busy = true;
                                    setState(1, (byte) 16);
                                    return;
                                }
                            } else {
                                // In the fifth sweep, once the marker reaches the centre: with
                                // winFlag both sprites are drawn centred and the marker stops
                                // there; otherwise the marker passes over.
                                if (misses == 4 && posXanim >= 120) {
                                    if (winFlag) {
                                        GfxUtil.drawSprite(g, minigameAtlas, rightIndex,
                                                (240 - rightTarget.width) >> 1,
                                                (320 - rightTarget.height) >> 1);
                                        GfxUtil.drawSprite(g, minigameAtlas, leftIndex, (240 - leftTarget.width) >> 1,
                                                (320 - leftTarget.height) >> 1);
                                    } else {
                                        GfxUtil.drawSprite(g, minigameAtlas, leftIndex,
                                                posXanim - (leftTarget.width / 2),
                                                (320 - leftTarget.height) >> 1);
                                    }
                                } else {
                                    GfxUtil.drawSprite(g, minigameAtlas, leftIndex,
                                            posXanim - (leftTarget.width / 2),
                                            (320 - leftTarget.height) >> 1);
                                }
                            }
                        }
                        drawHands(g, (byte) 0);
                        break;
                    case 12:
                        drawMoves(g, moveType);
                        busy = !GfxUtil.drawAnim(g, "1", "box.anm2", 120, 160, gameTime, -1L, false);
                        drawHands(g, (byte) 0);
                        break;
                    case 13:
                        drawMoves(g, moveType);
                        drawHands(g, (byte) 0);
                        busy = !GfxUtil.drawAnim(g, "4", "ro.anm2", 120, 160, gameTime, -1L, false);
                        break;
                    case 14:
                        drawMoves(g, moveType);
                        busy = !GfxUtil.drawAnim(g, "2", "box.anm2", 120, 160, gameTime, -1L, false);
                        drawHands(g, (byte) 0);
                        break;
                    case 15:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        busy = !GfxUtil.drawMovie(g, introAnim, 120, 160, gameTime, -1L, false);
                        break;
                    case 16:
                        drawMoves(g, moveType);
                        drawHands(g, (byte) 0);
                        busy = !GfxUtil.drawAnim(g, "1", "ko.anm2", 120, 160, gameTime, -1L, false);
                        break;
                    case 19:
                        drawMoves(g, moveType);
                        break;
                    default:
                        drawMoves(g, moveType);
                        drawHands(g, state[1]);
                        break;
                }
                // The panel and board are hidden while the intro movie plays.
                if (state[1] != 15) {
                    drawPanel(g, 0, 0);
                    drawBoard(g, 0, 320 - atlas.rects[8].height);
                    break;
                }
                break;
            case 7:
                // Prompt text near the top, above the two-entry list.
                GfxUtil.drawLines(g, GfxUtil.wrapText(GfxUtil.text(39), 0, 240), 120,
                        GfxUtil.scale(320, 35), GfxUtil.scale(320, 35), 0, 0, true, null);
                menus[3].paint(g, gameTime);
                break;
        }
        // Status 1 is the value at which updateLogic reads a dialog's result; such dialogs are not
        // drawn.
        if (dialog == null || dialog.getStatus() == 1) {
            if (menuDialog == null || menuDialog.getStatus() == 1) {
                return;
            }
            dialogToUse = menuDialog;
        } else {
            dialogToUse = dialog;
        }
        dialogToUse.draw(g, 120, 160, gameTime + pauseTime);
    }

    /**
     * Fills the screen from the top with horizontal bands. Each band is 10 + GfxUtil.random(41)
     * pixels lower than the last and coloured from the base colour, with channel which (0 red, 1
     * green, 2 blue) replaced by a value between fromValue and toValue taken from GfxUtil.sinOf,
     * kept within 0 to 255.
     */
    private static void drawColorFade(Graphics g, int which, int baseRed, int baseGreen, int baseBlue, int fromValue,
            int toValue, int currentValue) {
        // Horizontal stripes of random height with a sine-shaped colour channel
        int spacing = 10 + GfxUtil.random(41);
        int posX = 0;
        while (true) {
            int k = fromValue + GfxUtil.sinOf(GfxUtil.scale(currentValue, GfxUtil.ratio(spacing, 320)))
                    * (toValue - fromValue) / 1024;
            if ((k = GfxUtil.clamp(k, 10, 0)) > 255) {
                k = 255;
            } else if (k < 0) {
                k = 0;
            }
            switch (which) {
                case 0:
                    baseRed = k;
                    break;
                case 1:
                    baseGreen = k;
                    break;
                case 2:
                    baseBlue = k;
                    break;
            }
            g.setColor((baseRed << 16) | (baseGreen << 8) | baseBlue);
            // posX is the top of the next band. The last band runs past the bottom edge and ends
            // the loop.
            g.fillRect(0, posX, 240, spacing - posX);
            posX = spacing;
            if (spacing > 320) {
                return;
            }
            spacing += 10 + GfxUtil.random(41);
        }
    }

    /**
     * Draws the player's hands at handsY, left at x 0 and right at x 240: looping rest for actions
     * 0, 4 and 12, block once for 1, a left or right strike for 2 or 3. The strike clip sets busy
     * when it ends, which finishes hit sub-states and combo steps.
     */
    private static void drawHands(Graphics g, byte action) {
        switch (action) {
            case 0:
            case 4:
            case 12:
                if (side == 1) {
                    GfxUtil.drawAnim(g, "2", "hands.anm2", 0, handsY, gameTime, -1L, true);
                    GfxUtil.drawAnim(g, "1", "hands.anm2", 240, handsY, gameTime, -1L, true);
                } else {
                    GfxUtil.drawAnim(g, "5", "hands.anm2", 0, handsY, gameTime, -1L, true);
                    GfxUtil.drawAnim(g, "6", "hands.anm2", 240, handsY, gameTime, -1L, true);
                }
                break;
            case 1:
                if (side == 1) {
                    GfxUtil.drawAnim(g, "9", "hands.anm2", 0, handsY, gameTime, -1L, false);
                    GfxUtil.drawAnim(g, "10", "hands.anm2", 240, handsY, gameTime, -1L, false);
                } else {
                    GfxUtil.drawAnim(g, "11", "hands.anm2", 0, handsY, gameTime, -1L, false);
                    GfxUtil.drawAnim(g, "12", "hands.anm2", 240, handsY, gameTime, -1L, false);
                }
                break;
            case 2:
                if (side == 1) {
                    busy = !GfxUtil.drawAnim(g, "4", "hands.anm2", 0, handsY, gameTime, -1L, false);
                    GfxUtil.drawAnim(g, "1", "hands.anm2", 240, handsY, gameTime, -1L, true);
                } else {
                    busy = !GfxUtil.drawAnim(g, "7", "hands.anm2", 0, handsY, gameTime, -1L, false);
                    GfxUtil.drawAnim(g, "6", "hands.anm2", 240, handsY, gameTime, -1L, true);
                }
                break;
            case 3:
                if (side == 1) {
                    busy = !GfxUtil.drawAnim(g, "3", "hands.anm2", 240, handsY, gameTime, -1L, false);
                    GfxUtil.drawAnim(g, "2", "hands.anm2", 0, handsY, gameTime, -1L, true);
                } else {
                    busy = !GfxUtil.drawAnim(g, "8", "hands.anm2", 240, handsY, gameTime, -1L, false);
                    GfxUtil.drawAnim(g, "5", "hands.anm2", 0, handsY, gameTime, -1L, true);
                }
                break;
        }
    }

    /**
     * Draws the enemy clip for animType at a position that may follow the body offsets, draws any
     * hit or block spark, and then, except for types 2, 3 and 14 and in the tutorial, the pending
     * clip and the shown decals at the face.
     */
    private static void drawMoves(Graphics g, byte animType) {
        boolean loop = animType == 1 || animType == 16;
        int locX = 0;
        int locY = 0;
        // Frames past the end wrap for looping types 1 and 16 and otherwise hold the last one.
        // Example: 13 pairs and 15 elapsed frames give 15 % 13 = 2 when looping, else 12.
        int frame = (int) ((gameTime - moveStart) / GfxUtil.frameMs);
        int frameCount = bodyLocators.length >> 1;
        if (frame >= frameCount) {
            frame = loop ? frame % frameCount : frameCount - 1;
        }
        int posX;
        int posY;
        // Types listed here are drawn at the fixed origin; the others shift by the body offset of
        // the current frame.
        switch (animType) {
            case 1:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
                posX = enemyX;
                posY = enemyY;
                break;
            default:
                posX = enemyX + bodyLocators[frame * 2];
                posY = enemyY + bodyLocators[frame * 2 + 1];
                break;
        }
        // Position of the face, where extra effects are drawn
        int resultX;
        int resultY;
        // Where the face clips go: from the body offsets for these types, otherwise measured in
        // the current clip as FACE relative to LOCATOR, added to the drawn position.
        switch (animType) {
            case 1:
            case 2:
            case 3:
            case 14:
            case 18:
                resultX = enemyX + bodyLocators[frame * 2];
                resultY = enemyY + bodyLocators[frame * 2 + 1];
                break;
            default:
                frame = (int) ((gameTime - moveStart) / GfxUtil.frameMs);
                frameCount = currentAnim.length + 1;
                if (frame >= currentAnim.length) {
                    frame = loop ? frame % frameCount : frameCount;
                }
                GfxUtil.measure(currentAnim.bytes, currentAnim.bytes, locatorId, locatorId, 0, frame, GfxUtil.measureBuf);
                locX = GfxUtil.measured;
                GfxUtil.measure(currentAnim.bytes, currentAnim.bytes, locatorId, locatorId, 1, frame, GfxUtil.measureBuf);
                locY = GfxUtil.measured;
                GfxUtil.measure(currentAnim.bytes, currentAnim.bytes, faceId, faceId, 0, frame, GfxUtil.measureBuf);
                resultX = posX - locX + GfxUtil.measured;
                GfxUtil.measure(currentAnim.bytes, currentAnim.bytes, faceId, faceId, 1, frame, GfxUtil.measureBuf);
                resultY = posY - locY + GfxUtil.measured;
                break;
        }
        // moveEnded is true from the first frame in which drawAnim returns false for this clip.
        moveEnded = !GfxUtil.drawAnim(g, animKey, animFile, posX, posY, gameTime, moveStart, loop);
        // Hit sparks appear at the striking hand's end point for the player's side; for type 4,
        // state[1] tells a left strike from a right one.
        switch (animType) {
            case 2:
                if (side == 1) {
                    GfxUtil.drawAnim(g, "2", "boom.anm2", kickX1, kickY1, gameTime, -1L, false);
                    break;
                } else {
                    GfxUtil.drawAnim(g, "1", "boom.anm2", kickX2, kickY2, gameTime, -1L, false);
                    break;
                }
            case 3:
                if (side == 1) {
                    GfxUtil.drawAnim(g, "3", "boom.anm2", punchX1, punchY1, gameTime, -1L, false);
                    break;
                } else {
                    GfxUtil.drawAnim(g, "1", "boom.anm2", punchX2, punchY2, gameTime, -1L, false);
                    break;
                }
            case 4:
                if (state[1] == 2) {
                    GfxUtil.drawAnim(g, "1", "boom.anm2", kickX2, kickY2, gameTime, -1L, false);
                    break;
                } else {
                    GfxUtil.drawAnim(g, "1", "boom.anm2", punchX2, punchY2, gameTime, -1L, false);
                    break;
                }
            case 9:
                // Each block spark plays once per block clip; effectDone resets when setAnim
                // starts a new clip.
                if (!effectDone) {
                    effectDone = !GfxUtil.drawAnim(g, "4", "boom.anm2", blockX1, blockY1, gameTime, -1L, false);
                    break;
                }
                break;
            case 10:
                if (!effectDone) {
                    effectDone = !GfxUtil.drawAnim(g, "4", "boom.anm2", blockX2, blockY2, gameTime, -1L, false);
                    break;
                }
                break;
            case 11:
                if (!effectDone) {
                    effectDone = !GfxUtil.drawAnim(g, "4", "boom.anm2", blockX3, blockY3, gameTime, -1L, false);
                    break;
                }
                break;
            case 12:
                if (!effectDone) {
                    effectDone = !GfxUtil.drawAnim(g, "4", "boom.anm2", blockX4, blockY4, gameTime, -1L, false);
                    break;
                }
                break;
        }
        switch (animType) {
            default:
                if (!tutorial) {
                    if (pendingClip != null && !pendingDone) {
                        pendingDone = !GfxUtil.drawAnim(g, pendingClip, animFile, resultX, resultY, gameTime, moveStart,
                                false);
                    }
                    for (int i = 0; i < decalNames.length; ++i) {
                        if (decalShown[i] && decalNames[i] != null) {
                            GfxUtil.drawAnim(g, decalNames[i], animFile, resultX, resultY, gameTime, -1L, true);
                        }
                    }
                    return;
                }
                return;
            case 2:
            case 3:
            case 14:
                return;
        }
    }

    /**
     * Draws the lower board: tiles 45 fill any space beside the centred board sprite 8, then the
     * progress bar, the four slice markers and two labels centred in their atlas rects.
     */
    private static void drawBoard(Graphics g, int baseX, int baseY) {
        int barX;
        if (atlas.rects[8].width < 240 - baseX) {
            // Example: a 200 px board with baseX 0 moves baseX to 20 and repeats tile 45 from x 0
            // until x reaches 20.
            for (barX = baseX, baseX += ((240 - atlas.rects[8].width) >> 1); barX < baseX; barX += atlas.rects[45].width) {
                GfxUtil.drawSprite(g, atlas, 45, barX, baseY);
            }
        }
        GfxUtil.drawSprite(g, atlas, 8, baseX, baseY);
        Rect boardRect = atlas.rects[8];
        Rect barRect = atlas.rects[32];
        // The bar image is rebuilt only after progressImage was set to null.
        if (progressImage == null) {
            progressImage = makeBar(progress, 100, barRect.width, (short) 30);
        }
        g.drawImage(progressImage, baseX + (barRect.x - boardRect.x),
                baseY + (barRect.y - boardRect.y), 20);
        for (barX = 0; barX < 4; ++barX) {
            short barId;
            // A marker switches to its second sprite once the bar has reached its offset. Example:
            // offsets 25, 50, 75, 100 and a 60 px bar switch the first two.
            if (sliceOffsets[barX] <= progressImage.getWidth()) {
                barId = sliceIds[barX * 2 + 1];
            } else {
                barId = sliceIds[barX * 2];
            }
            GfxUtil.drawSprite(g, atlas, barId,
                    baseX + (barRect.x - boardRect.x) + sliceOffsets[barX] - atlas.rects[barId].width,
                    baseY + (barRect.y - boardRect.y) - atlas.rects[barId].height);
        }
        // Each label is centred in its atlas rect, positioned relative to the board sprite.
        barX = baseX + (atlas.rects[12].x - boardRect.x)
                + (atlas.rects[12].width - leftLabelImage.getWidth()) / 2;
        int barY = baseY + (atlas.rects[12].y - boardRect.y)
                + (atlas.rects[12].height - leftLabelImage.getHeight()) / 2;
        g.drawImage(leftLabelImage, barX, barY, 20);
        barX = baseX + (atlas.rects[9].x - boardRect.x)
                + (atlas.rects[9].width - rightLabelImage.getWidth()) / 2;
        barY = baseY + (atlas.rects[9].y - boardRect.y)
                + (atlas.rects[9].height - rightLabelImage.getHeight()) / 2;
        g.drawImage(rightLabelImage, barX, barY, 20);
        if (atlas.rects[8].width < 240 - baseX) {
            barX = baseX + atlas.rects[8].width;
            while (barX < 240) {
                GfxUtil.drawSprite(g, atlas, 45, barX, baseY);
                barX += atlas.rects[45].width;
            }
        }
    }

    /**
     * Builds an image of sprite spriteId repeated across a width in proportion to currentValue out
     * of maxValue, never narrower than 1 px; the sprite's height sets the image height.
     */
    private static Image makeBar(int currentValue, int maxValue, int maxWidth, short spriteId) {
        Rect sprite = atlas.rects[spriteId];
        int i = GfxUtil.scale(maxWidth, GfxUtil.ratio(currentValue, maxValue));
        int width = (i > 0) ? i : 1;
        Image image = GfxUtil.createImage(width, sprite.height);
        Graphics g = image.getGraphics();
        for (int j = 0; j < width; j += sprite.width) {
            GfxUtil.drawSpriteClip(g, atlas, spriteId, j, 0, 0, 0,
                    width, image.getHeight());
        }
        return image;
    }

    /**
     * Draws the upper panel: tiles 44 beside the centred panel sprite 1, the strength and gauge
     * bars, both names, and the round timer outside the tutorial and the listed sub-states.
     */
    private static void drawPanel(Graphics g, int baseX, int baseY) {
        int barX;
        if (atlas.rects[1].width < 240 - baseX) {
            for (barX = baseX, baseX += ((240 - atlas.rects[1].width) >> 1); barX < baseX; barX += atlas.rects[44].width) {
                GfxUtil.drawSprite(g, atlas, 44, barX, baseY);
            }
        }
        GfxUtil.drawSprite(g, atlas, 1, baseX, baseY);
        Rect panelRect = atlas.rects[1];
        Rect barRect = atlas.rects[3];
        if (healthBarImage == null) {
            healthBarImage = makeBar(strength, 100, barRect.width, (short) 11);
        }
        g.drawImage(healthBarImage, baseX + (barRect.x - panelRect.x),
                baseY + (barRect.y - panelRect.y), 20);
        barRect = atlas.rects[4];
        if (gaugeImage == null) {
            gaugeImage = makeBar(gauge, 100, barRect.width, (short) 11);
        }
        g.drawImage(gaugeImage, baseX + (barRect.x - panelRect.x),
                baseY + (barRect.y - panelRect.y), 20);
        barX = baseX + (atlas.rects[5].x - panelRect.x)
                + (atlas.rects[5].width - playerNameImage.getWidth()) / 2;
        int barY = baseY + (atlas.rects[5].y - panelRect.y)
                + (atlas.rects[5].height - playerNameImage.getHeight()) / 2;
        g.drawImage(playerNameImage, barX, barY, 20);
        barX = baseX + (atlas.rects[6].x - panelRect.x)
                + (atlas.rects[6].width - enemyNameImage.getWidth()) / 2;
        barY = baseY + (atlas.rects[6].y - panelRect.y)
                + (atlas.rects[6].height - enemyNameImage.getHeight()) / 2;
        g.drawImage(enemyNameImage, barX, barY, 20);
        if (!tutorial) {
            switch (state[1]) {
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                    break;
                default:
                    // Round timer: two minutes, blinking in the last ten seconds
                    String timerText = "";
                    // A round is 120 s of game time since roundStart. Example: 75000 ms left
                    // shows "01:15". During states 9 and 11, the time spent in the state is added
                    // back, so the display holds still.
                    int timeRemaining = 120000 - (int) (gameTime - roundStart);
                    switch (state[1]) {
                        case 9:
                        case 11:
                            timeRemaining = (int) (timeRemaining + (gameTime - stateStart[1]));
                            break;
                    }
                    // timerText.length() < 3 catches a one-digit minute count, which gets a
                    // leading zero.
                    barX = timeRemaining / 60000;
                    timerText = timerText + barX + ":";
                    if (timerText.length() < 3) {
                        timerText = "0" + timerText;
                    }
                    barX = timeRemaining % 60000 / 1000;
                    timerText = timerText + ((barX < 10) ? "0" : "") + barX;
                    barX = baseX + atlas.rects[2].x - panelRect.x
                            + (atlas.rects[2].width - timerWidth) / 2;
                    barY = baseY + atlas.rects[2].y - panelRect.y
                            + (atlas.rects[2].height - GfxUtil.fontSizes[fontId]) / 2;
                    // In the last 10 s the text shows only in the upper half of each 500 ms: 9700
                    // ms left (200 into the cycle) is hidden, 9300 (300 in) is shown.
                    if (timeRemaining > 10000 || timeRemaining % 500 > 250) {
                        GfxUtil.drawText(g, barX, barY, timerText, fontId);
                    }
                    break;
            }
        }
        if (atlas.rects[1].width < 240 - baseX) {
            barX = baseX + atlas.rects[1].width;
            while (barX < 240) {
                GfxUtil.drawSprite(g, atlas, 44, barX, baseY);
                barX += atlas.rects[44].width;
            }
        }
    }

    /**
     * Game time is wall time minus everything counted in pauseTime. While paused, all time passes
     * to pauseTime. At any other timeScale, only that fraction advances gameTime, and the rest
     * also goes to pauseTime; a remainder too small for either waits for the next frame, so fast
     * frames still add up. Dialogs run on gameTime + pauseTime, so they keep moving.
     */
    private static void updateTime() {
        frameDelta = System.currentTimeMillis() - startMillis - gameTime - pauseTime;
        if (paused) {
            pauseTime += frameDelta;
            return;
        }
        if (timeScale != 100) {
            long delta = frameDelta;
            frameDelta = GfxUtil.scale((int) frameDelta, timeScale);
            pauseTime += GfxUtil.scale((int) delta, 100 - timeScale);
        }
        gameTime += frameDelta;
    }

    /**
     * Advances the current screen by one step: pause menu and settings animations, boot and fight
     * loading in steps, menu dialog results, and the whole fight flow.
     */
    private static void updateLogic() {
        if (menuDialog != null) {
            if (menuDialog.getStatus() == 3) {
                menus[1].updateAnimation(gameTime + pauseTime);
            } else if (menuDialog.getStatus() == 1 && paused && (dialog == null || dialog.getStatus() == 1)) {
                paused = false;
            }
        }
        if (dialog != null && dialog.getStatus() != 1 && dialog.getKind() == 4) {
            menus[2].updateAnimation(gameTime + pauseTime);
        }
        switch (state[0]) {
            case 1:
                // Screen 1 stays for 2 s of game time.
                if (gameTime - stateStart[0] > 2000L) {
                    setState(0, (byte) 2);
                    break;
                }
                break;
            case 2:
                // Loading is split into steps, one per frame
                if (state[1] < 20) {
                    GfxUtil.loadStrings(midlet, "ru.str");
                    GfxUtil.openObj("gfx.obj");
                    // Each step sets state[1] to the next step's lower bound, which is also the
                    // percentage drawn.
                    state[1] = 20;
                    break;
                } else if (state[1] < 40) {
                    GfxUtil.loadObj("gfx.obj", "txt.png", GfxUtil.loadImage("txt.png"));
                    state[1] = 40;
                    break;
                } else if (state[1] < 60) {
                    GfxUtil.loadObj("gfx.obj", "menu.png", GfxUtil.loadImage("menu.png"));
                    state[1] = 60;
                    break;
                } else if (state[1] < 80) {
                    atlas = GfxUtil.loadAtlas("gfx.obj", "interface.png");
                    GfxUtil.textAtlas = GfxUtil.loadAtlas("gfx.obj", "txt.png");
                    GfxUtil.resetTables();
                    // Layout anchors: the enemy stands on the bottom edge minus sprite 42's
                    // height, the hands lower on screen; both are moved 10 px down.
                    enemyX = GfxUtil.scale(240, 50);
                    enemyY = 320 - atlas.rects[42].height;
                    handsY = GfxUtil.scale(320, 70);
                    enemyY += 10;
                    handsY += 10;
                    GfxUtil.loadAnim("menu.anm2");
                    state[1] = 80;
                    break;
                } else if (state[1] < 100) {
                    GfxUtil.playAnim("1", "menu.anm2", gameTime);
                    GfxUtil.playAnim("2", "menu.anm2", gameTime);
                    menuAtlas = GfxUtil.loadAtlas("gfx.obj", "menu.png");
                    // The pause menu gets the same build, measure and shrink steps as the settings
                    // dialog in setState.
                    menuDialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(26),
                            GfxUtil.text(27), 400, 0);
                    menuDialog.setMode((byte) 1);
                    Rect dialogRect = new Rect(0, (320 - menuDialog.getHeight()) >> 1, menuDialog.getWidth(),
                            menuDialog.getHeight());
                    menus[1] = new ScrollMenu(buildLabels((byte) 1), buildMenu((byte) 1), dialogRect, (byte) 2, 0,
                            1, 300, 3, menuAtlas, gameTime);
                    if (menuDialog.getHeight() > menus[1].getContentEnd()) {
                        menuDialog.setHeight(menus[1].getContentEnd());
                        dialogRect = new Rect(0, (320 - menuDialog.getHeight()) >> 1,
                                menuDialog.getWidth(), menuDialog.getHeight());
                        menus[1] = new ScrollMenu(buildLabels((byte) 1), buildMenu((byte) 1), dialogRect, (byte) 2,
                                0, 1, 300, 3, menuAtlas, gameTime);
                    }
                    titleSpeed = -GfxUtil.scale(240, 35);
                    timerWidth = GfxUtil.measureText("00:00", fontId);
                    state[1] = 100;
                    break;
                } else if (state[1] == 100 && gameTime - stateStart[0] >= 2000L) {
                    // Each sound is played once at volume 0 right after init.
                    sound.init(soundNames.length);
                    for (int i = 0; i < soundNames.length; ++i) {
                        sound.play(soundNames[i], 0, 0);
                    }
                    setState(0, (byte) 7);
                    break;
                }
                return;
            case 4:
                menus[0].updateAnimation(gameTime);
                switch (state[1]) {
                    case 17:
                        // Dialog 17: choice 1 restarts from the first enemy, anything else returns
                        // to the menu.
                        if (dialog.getStatus() == 1) {
                            if (dialog.getChoice() == 1) {
                                levelIndex = 0;
                                setState(0, (byte) 6);
                            } else {
                                setState(1, (byte) 0);
                            }
                            break;
                        }
                        break;
                    case 18:
                        if (dialog.getStatus() == 1) {
                            // Dialog 18: choice 1 starts the tutorial; any other marks it offered.
                            // Both load the fight.
                            if (dialog.getChoice() == 1) {
                                tutorial = true;
                                stage = 0;
                            } else {
                                tutorialOffered = true;
                            }
                            setState(0, (byte) 6);
                            break;
                        }
                        break;
                    case 20:
                        if (dialog.getStatus() == 1) {
                            dialog = null;
                            setState(1, (byte) 0);
                            break;
                        }
                        break;
                    case 21:
                        if (dialog.getStatus() == 1) {
                            dialog = null;
                            setState(1, (byte) 0);
                            break;
                        }
                        break;
                }
                break;
            case 5:
                // Progress moves linearly at tweenSpeed units per second towards toValue and stops
                // exactly on it.
                if (progress != toValue) {
                    // progress = fromValue + tweenSpeed * elapsed / 1000. Example: from 80 with
                    // tweenSpeed -40, after 500 ms progress is 60, and it stops at toValue once it
                    // would pass it.
                    progress = fromValue + tweenSpeed * (int) (gameTime - tweenStart) / 1000;
                    if ((tweenSpeed > 0 && progress > toValue) || (tweenSpeed < 0 && progress < toValue)) {
                        progress = toValue;
                    }
                    progressImage = null;
                }
                // In the tutorial the script replaces the round clock. A true result means the
                // script has left the fight or ended the tutorial, so this step stops.
                if (tutorial) {
                    if (advanceStage()) {
                        break;
                    }
                } else if (state[1] == 0 && gameTime - roundStart > 120000L) {
                    resetState(1);
                    setState(1, (byte) 13);
                    break;
                }
                // A finished sub-state picks its successor: 8 to 12 to 14 to 0, 15 to 8, 10 to 9,
                // 9 to 12 or 19, 13 to 8 or 19, 16 to the next enemy or the menu. Sub-states 0 and
                // 7 are handled further down.
                if (busy) {
                    switch (state[1]) {
                        case 0:
                        case 7:
                            break;
                        case 8:
                            setState(1, (byte) 12);
                            return;
                        case 9:
                            // A won minigame gives back a share of strength that shrinks with each
                            // phase.
                            if (winFlag) {
                                switch (phase) {
                                    case 1:
                                        strength = GfxUtil.scale(100, 75);
                                        break;
                                    case 2:
                                        strength = GfxUtil.scale(100, 40);
                                        break;
                                    case 3:
                                        strength = GfxUtil.scale(100, 25);
                                        break;
                                }
                                healthBarImage = null;
                                setState(1, (byte) 12);
                                return;
                            } else {
                                setState(1, (byte) 19);
                                return;
                            }
                        case 10:
                            setState(1, (byte) 9);
                            return;
                        case 12:
                            setState(1, (byte) 14);
                            return;
                        case 13:
                            // After the third round's end, the loss dialog follows.
                            if (++round >= 3) {
                                setState(1, (byte) 19);
                            } else {
                                setState(1, (byte) 8);
                            }
                            return;
                        case 14:
                            setState(1, (byte) 0);
                            return;
                        case 15:
                            setState(1, (byte) 8);
                            return;
                        case 16:
                            // After the last enemy, levelIndex is pulled back to 5 so the stored
                            // value stays a valid index, and the menu shows a closing dialog.
                            if (++levelIndex == levelOrder.length) {
                                --levelIndex;
                                setState(0, (byte) 4);
                                dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(23),
                                        null, 400, 0);
                                dialog.setText(GfxUtil.text(34), 0);
                                dialog.setButtons(true, true);
                                dialog.setMode((byte) 3);
                                dialog.open(gameTime + pauseTime);
                                return;
                            }
                            // Progress is saved before the next enemy loads.
                            saveSettings();
                            enemyId = levelOrder[levelIndex];
                            setState(0, (byte) 6);
                            return;
                        default:
                            // Sub-states 1 to 4 and the like return to 0. A finished hit first
                            // checks for an empty gauge, which starts the counter sequence or ends
                            // the fight.
                            lastAction = state[1];
                            lastActionTime = gameTime;
                            switch (state[1]) {
                                case 2:
                                case 3:
                                    if (tryFinish()) {
                                        return;
                                    }
                                    break;
                            }
                            setState(1, (byte) 0);
                            break;
                    }
                }
                // An enemy clip other than rest has ended.
                if (moveType != 1 && moveEnded) {
                    lastAction = state[1];
                    lastActionTime = gameTime;
                    switch (moveType) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            // Strength ran out: each time counts a phase. The first three start
                            // the minigame through sub-state 10, the fourth shows the loss dialog.
                            if (strength == 0) {
                                busy = true;
                                ++phase;
                                if (phase > 3) {
                                    setState(1, (byte) 19);
                                } else {
                                    setState(1, (byte) 10);
                                }
                                return;
                            }
                            // A held block outlasts the attack.
                            if (state[1] != 1) {
                                setState(1, (byte) 0);
                            }
                            setAnim((byte) 1);
                            break;
                        // Counter clips are stepped by the state[2] logic below.
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            break;
                        default:
                            setAnim((byte) 1);
                            break;
                    }
                }
                if (state[1] == 19) {
                    // After the loss dialog closes, the same enemy starts again from round 0 with
                    // the round title.
                    if (dialog.getStatus() == 1) {
                        dialog = null;
                        busy = true;
                        round = 0;
                        phase = 0;
                        loadLevel(enemyId);
                        setState(1, (byte) 8);
                        break;
                    }
                    break;
                } else {
                    // Counter steps 1 to 4 each move on when the enemy clip of the current step
                    // ends; step 4 then goes on to box clip 1.
                    if (state[1] == 11) {
                        switch (state[2]) {
                            case 1:
                                if (moveEnded) {
                                    setState(2, (byte) 2);
                                }
                                break;
                            case 2:
                                if (moveEnded) {
                                    setState(2, (byte) 3);
                                }
                                break;
                            case 3:
                                if (moveEnded) {
                                    setState(2, (byte) 4);
                                }
                                break;
                            case 4:
                                if (moveEnded) {
                                    setAnim((byte) 1);
                                    busy = true;
                                    setState(1, (byte) 12);
                                }
                                break;
                        }
                        return;
                    }
                    if (state[1] == 9) {
                        // Balance minigame: keep the marker in the centre for a second
                        int index = leftIndex - 1;
                        // The minigame is lost after 10 s or when the marker leaves the screen,
                        // and won after more than 1 s spent within 12 px of x 120 without leaving
                        // that zone.
                        long elapsed = gameTime - stateStart[1];
                        if (elapsed > 10000L) {
                            busy = true;
                            winFlag = false;
                            break;
                        } else {
                            // The sprites step forward once per full second.
                            if (elapsed / 1000L > index) {
                                index = (int) (elapsed / 1000L);
                                leftIndex = 1 + index;
                                rightIndex = 11 + index;
                                leftTarget = minigameAtlas.rects[leftIndex];
                                rightTarget = minigameAtlas.rects[rightIndex];
                            }
                            long interval = gameTime - swingStart;
                            // Example: from rest at 120000 with accel 60, after 1000 ms offsetX is
                            // 60 and position is 120000 + 60 * 1000 * 1000 / 1000 / 2 = 150000,
                            // which is x 150.
                            offsetX = velocity + accel * interval / 1000L;
                            position = basePos + velocity * interval + accel * interval * interval / 1000L / 2L;
                            index = (int) (position / 1000L);
                            if (index + (leftTarget.width / 2) < 0 || index - (leftTarget.width / 2) > 240) {
                                busy = true;
                                winFlag = false;
                                break;
                            } else {
                                boolean withinTarget = Math.abs(index - 120) < 13;
                                if (onTarget && !withinTarget) {
                                    onTarget = false;
                                } else {
                                    if (!onTarget && withinTarget) {
                                        hitStart = gameTime;
                                        onTarget = true;
                                    }
                                }
                                if (onTarget && gameTime - hitStart > 1000L) {
                                    busy = true;
                                    winFlag = true;
                                    break;
                                } else {
                                    // While the minigame runs, the enemy AI is skipped.
                                    return;
                                }
                            }
                        }
                    }
                    if (state[1] == 7) {
                        // The next entry starts once the previous strike has ended and 450 ms have
                        // passed; an empty gauge ends the combo through tryFinish.
                        if (busy && gameTime - lastActionTime > 450L) {
                            if (tryFinish()) {
                                break;
                            }
                            ++seqIndex;
                            if (seqIndex == sequence.length) {
                                setState(1, (byte) 0);
                                setAnim((byte) 1);
                                break;
                            } else {
                                int[] moveDataToUse = moveData[sequence[seqIndex]];
                                busy = false;
                                lastActionTime = gameTime;
                                switch (sequence[seqIndex]) {
                                    case 0:
                                        lastAction = 2;
                                        side = 1;
                                        GfxUtil.playAnim("4", "hands.anm2", gameTime);
                                        // On the first entry of a three-entry combo the enemy may
                                        // block (specialChance); the sequence then shrinks to that
                                        // one entry, so the combo ends after it.
                                        if (seqIndex == 0 && sequence.length == 3) {
                                            if (GfxUtil.random(100) < specialChance) {
                                                setAnim((byte) 9);
                                                sequence = new byte[] { 0 };
                                            }
                                        } else {
                                            setAnim((byte) 2);
                                        }
                                        break;
                                    case 1:
                                        lastAction = 3;
                                        side = 1;
                                        GfxUtil.playAnim("3", "hands.anm2", gameTime);
                                        if (seqIndex == 0 && sequence.length == 3) {
                                            if (GfxUtil.random(100) < specialChance) {
                                                setAnim((byte) 10);
                                                sequence = new byte[] { 1 };
                                            }
                                        } else {
                                            setAnim((byte) 3);
                                        }
                                        break;
                                    case 2:
                                        lastAction = 2;
                                        side = 2;
                                        GfxUtil.playAnim("7", "hands.anm2", gameTime);
                                        if (seqIndex == 0 && sequence.length == 3) {
                                            if (GfxUtil.random(100) < specialChance) {
                                                setAnim((byte) 11);
                                                sequence = new byte[] { 2 };
                                            }
                                        } else {
                                            setAnim((byte) 4);
                                        }
                                        break;
                                    case 3:
                                        lastAction = 3;
                                        side = 2;
                                        GfxUtil.playAnim("8", "hands.anm2", gameTime);
                                        if (seqIndex == 0 && sequence.length == 3) {
                                            if (GfxUtil.random(100) < specialChance) {
                                                setAnim((byte) 12);
                                                sequence = new byte[] { 3 };
                                            }
                                        } else {
                                            setAnim((byte) 4);
                                        }
                                        break;
                                }
                                // A blocked entry plays the table's block clip, any other entry
                                // its hit clip.
                                if (sequence.length != 1) {
                                    applyMove(moveDataToUse, (byte) 2, 0, true);
                                } else {
                                    applyMove(moveDataToUse, (byte) 1, 0, true);
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // The AI does not run during the intro movie.
                    if (state[1] != 15) {
                        updateEnemyAi();
                    }
                    return;
                }
            case 6:
                // Fight loading in five steps, one per frame; state[1] doubles as the percentage
                // drawn.
                if (state[1] < 20) {
                    progress = 0;
                    progressImage = null;
                    phase = 0;
                    playerNameImage = GfxUtil.loadTinted(GfxUtil.text(22), 863488, fontId);
                    leftLabelImage = GfxUtil.loadTinted(GfxUtil.text(24), 863488, fontId);
                    rightLabelImage = GfxUtil.loadTinted(GfxUtil.text(25), 863488, fontId);
                    GfxUtil.loadObj("gfx.obj", "hands.png", GfxUtil.loadImage("hands.png"));
                    GfxUtil.loadObj("gfx.obj", "boom.png", GfxUtil.loadImage("boom.png"));
                    state[1] = 20;
                    break;
                } else if (state[1] < 40) {
                    GfxUtil.loadObj("gfx.obj", "minigame.png", GfxUtil.loadImage("minigame.png"));
                    GfxUtil.loadObj("gfx.obj", "123b.png", GfxUtil.loadImage("123b.png"));
                    state[1] = 40;
                    break;
                } else if (state[1] < 60) {
                    GfxUtil.loadObj("gfx.obj", "ko.png", GfxUtil.loadImage("ko.png"));
                    GfxUtil.openObj("girleRound.obj");
                    GfxUtil.loadAnim("ro.anm2");
                    GfxUtil.loadObj("girleRound.obj", "girl2.png", GfxUtil.loadImage("girl2.png"));
                    GfxUtil.loadAnim("boom.anm2");
                    GfxUtil.loadAnim("minigame.anm2");
                    state[1] = 60;
                    break;
                } else if (state[1] < 80) {
                    GfxUtil.loadAnim("box.anm2");
                    GfxUtil.loadAnim("ko.anm2");
                    GfxUtil.loadAnim("hands.anm2");
                    GfxUtil.loadMovies("vs.mov2");
                    state[1] = 80;
                    break;
                } else if (state[1] < 100) {
                    GfxUtil.loadObj("gfx.obj", "interface.png", GfxUtil.loadImage("interface.png"));
                    minigameAtlas = GfxUtil.loadAtlas("gfx.obj", "minigame.png");
                    side = 1;
                    // The bar is split into four equal slices. Example: a 100 px bar gives offsets
                    // 25, 50, 75 and 100.
                    sliceOffsets = new int[4];
                    Rect sliceRect = atlas.rects[32];
                    int slice = sliceRect.width / sliceOffsets.length;
                    for (int i = 1; i <= sliceOffsets.length; ++i) {
                        sliceOffsets[i - 1] = i * slice;
                    }
                    lastAction = -1;
                    lastActionTime = -1L;
                    busy = false;
                    moveEnded = false;
                    // Pairs of atlas ids per slice: before, then after the bar reaches it.
                    sliceIds = new short[8];
                    sliceIds[0] = 37;
                    sliceIds[1] = 41;
                    sliceIds[2] = 34;
                    sliceIds[3] = 38;
                    sliceIds[4] = 35;
                    sliceIds[5] = 39;
                    sliceIds[6] = 36;
                    sliceIds[7] = 40;
                    round = 0;
                    swingSpeed = GfxUtil.scale(240, 70);
                    enemyId = levelOrder[levelIndex];
                    loadLevel(enemyId);
                    loadKickLocators();
                    gauge = 100;
                    strength = 100;
                    gaugeImage = null;
                    healthBarImage = null;
                    toValue = 0;
                    progress = 0;
                    progressImage = null;
                    state[1] = 100;
                    break;
                } else if (state[1] == 100 && gameTime - stateStart[0] >= 2000L) {
                    setState(0, (byte) 5);
                    if (tutorial) {
                        advanceStage();
                        break;
                    } else {
                        setState(1, (byte) 15);
                        break;
                    }
                } else {
                    return;
                }
            case 7:
                menus[3].updateAnimation(gameTime);
                break;
        }
    }

    /**
     * Runs one step of the tutorial script. Each stage opens its text dialog once (dialog null)
     * with a prepared fight, then moves on when its task is met after the dialog closes. It
     * returns true only when the tutorial ends.
     */
    private static boolean advanceStage() {
        boolean show = false;
        // Resumes once the stage dialog and the pause menu are closed.
        if (dialog != null && dialog.getStatus() == 1 && paused && (menuDialog == null || menuDialog.getStatus() == 1)) {
            paused = false;
        }
        switch (stage) {
            case 0:
                // Stage 0: enemy 1 with weakened tables and a gauge that is not full; the stage
                // ends when gauge reaches 0.
                if (dialog == null) {
                    dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(23), null, 400, 0);
                    dialog.setText(GfxUtil.text(16), 0);
                    side = 1;
                    loadLevel(1);
                    resetMoves();
                    resetRound();
                    gauge = GfxUtil.scale(100, 40);
                    gaugeImage = null;
                    strength = 100;
                    healthBarImage = null;
                    GfxUtil.playAnim("2", "hands.anm2", gameTime);
                    GfxUtil.playAnim("1", "hands.anm2", gameTime);
                    show = true;
                } else if (dialog.getStatus() == 1 && gauge == 0) {
                    dialog = null;
                    ++stage;
                }
                break;
            case 1:
                // Stage 1: the same task again; handleInput allows hits here only from side 2.
                if (dialog == null) {
                    dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(23), null, 400, 0);
                    dialog.setText(GfxUtil.text(17), 0);
                    resetMoves();
                    resetRound();
                    strength = 100;
                    healthBarImage = null;
                    gauge = GfxUtil.scale(100, 40);
                    gaugeImage = null;
                    show = true;
                } else if (dialog.getStatus() == 1 && gauge == 0) {
                    dialog = null;
                    ++stage;
                }
                break;
            case 2:
                // Stage 2: the enemy now attacks; the stage ends when an attack clip ends while
                // the player holds the block on the matching side.
                if (dialog == null) {
                    dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(23), null, 400, 0);
                    dialog.setText(GfxUtil.text(18), 0);
                    gauge = 100;
                    gaugeImage = null;
                    resetBlockMoves();
                    resetRound();
                    strength = 100;
                    healthBarImage = null;
                    show = true;
                } else if (dialog.getStatus() == 1) {
                    switch (moveType) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (moveEnded && state[1] == 1) {
                                if ((side == 1 && (moveType == 6 || moveType == 5))
                                        || (side == 2 && (moveType == 8 || moveType == 7))) {
                                    dialog = null;
                                    ++stage;
                                }
                            }
                            break;
                    }
                }
                break;
            case 3:
                // Stage 3: full progress for a combo; the stage ends when its last entry starts.
                if (dialog == null) {
                    dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(23), null, 400, 0);
                    dialog.setText(GfxUtil.text(19), 0);
                    gauge = 100;
                    gaugeImage = null;
                    toValue = 100;
                    progress = 100;
                    progressImage = null;
                    strength = 100;
                    healthBarImage = null;
                    resetMoves();
                    resetRound();
                    show = true;
                } else if (dialog.getStatus() == 1) {
                    if (state[1] == 7) {
                        if (seqIndex == sequence.length - 1) {
                            dialog = null;
                            ++stage;
                        }
                    }
                }
                break;
            case 4:
                // Stage 4: goes straight to the minigame intro.
                if (dialog == null) {
                    dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(23), null, 400, 0);
                    dialog.setText(GfxUtil.text(20), 0);
                    gauge = 100;
                    gaugeImage = null;
                    phase = 1;
                    strength = 100;
                    healthBarImage = null;
                    resetMoves();
                    resetRound();
                    setState(1, (byte) 10);
                    show = true;
                } else if (dialog.getStatus() == 1) {
                    if (state[1] == 9) {
                        if (busy) {
                            if (winFlag) {
                                dialog = null;
                                stage = 40;
                                break;
                            } else {
                                // A lost minigame restarts this stage: with dialog null, the
                                // recursive call sets everything up and enters sub-state 10 again.
                                dialog = null;
                                advanceStage();
                                return false;
                            }
                        }
                    }
                }
                break;
            case 40:
                // Stage 40: closing text; once it closes, stage -87 returns to the menu.
                if (dialog == null) {
                    dialog = new Dialog(menuAtlas, 240, GfxUtil.scale(320, 85), GfxUtil.text(23), null, 400, 0);
                    dialog.setText(GfxUtil.text(21), 0);
                    show = true;
                } else if (dialog.getStatus() == 1) {
                    stage = -87;
                }
                break;
            case -87:
                dialog = null;
                setState(0, (byte) 4);
                tutorial = false;
                tutorialOffered = true;
                return true;
            default:
                tutorial = false;
                tutorialOffered = true;
                return true;
        }
        // A new stage text pauses the game until it is closed.
        if (show) {
            paused = true;
            dialog.setMode((byte) 2);
            dialog.setButtons(true, true);
            dialog.open(gameTime + pauseTime);
        }
        return false;
    }

    /**
     * When gauge is empty, counts it and either ends the fight (fourth time: clip 14 and sub-state
     * 16) or drains progress and starts the counter sequence, rolling winFlag against
     * counterChance. Returns whether it changed the sub-state.
     */
    private static boolean tryFinish() {
        if (gauge == 0) {
            ++counterCount;
            if (counterCount > 3) {
                busy = true;
                setAnim((byte) 14);
                setState(1, (byte) 16);
            } else {
                beginProgressTween(0);
                setState(1, (byte) 11);
                winFlag = GfxUtil.random(100) < counterChance;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The marker starts at rest in the centre, x 120, with a random pull of 60 to one side.
     */
    private static void startMinigame() {
        position = 120000L;
        basePos = position;
        swingStart = gameTime;
        velocity = 0L;
        accel = 0L;
        offsetX = 0L;
        accel = GfxUtil.random(1000) < 500 ? 60L : -60L;
    }

    /**
     * Values for the list with this tag, in the same order as buildLabels' entries for that tag;
     * handleButton reads the value of the selected entry.
     */
    private static int[] buildMenu(byte dialogKind) {
        Vector vector = new Vector();
        switch (dialogKind) {
            case 0:
                // Value 1 is offered only after at least one enemy has been beaten, and while
                // levelIndex still indexes levelOrder.
                if (levelIndex != 0 && levelIndex < levelOrder.length) {
                    vector.addElement(new Integer(1));
                }
                vector.addElement(new Integer(0));
                vector.addElement(new Integer(2));
                vector.addElement(new Integer(4));
                vector.addElement(new Integer(3));
                vector.addElement(new Integer(5));
                break;
            case 1:
                vector.addElement(new Integer(4));
                vector.addElement(new Integer(1));
                vector.addElement(new Integer(2));
                vector.addElement(new Integer(3));
                break;
            case 2:
                vector.addElement(new Integer(0));
                vector.addElement(new Integer(1));
                break;
            case 3:
                vector.addElement(new Integer(1));
                vector.addElement(new Integer(2));
                break;
        }
        int[] menu = new int[vector.size()];
        for (int i = 0; i < menu.length; ++i) {
            menu[i] = ((Integer) vector.elementAt(i)).intValue();
        }
        return menu;
    }

    private static String[] buildLabels(byte tag) {
        Vector vector = new Vector();
        switch (tag) {
            case 0:
                if (levelIndex != 0 && levelIndex < levelOrder.length) {
                    vector.addElement(GfxUtil.text(0));
                }
                vector.addElement(GfxUtil.text(1));
                vector.addElement(GfxUtil.text(2));
                vector.addElement(GfxUtil.text(5));
                vector.addElement(GfxUtil.text(3));
                vector.addElement(GfxUtil.text(7));
                break;
            case 1:
                vector.addElement(GfxUtil.text(0));
                vector.addElement(GfxUtil.text(38));
                // Each option label gets text 9 or 10 appended, chosen by its flag.
                vector.addElement(GfxUtil.text(11) + ' '
                        + GfxUtil.text(soundOn ? 9 : 10));
                vector.addElement(GfxUtil.text(12) + ' '
                        + GfxUtil.text(vibrateOn ? 9 : 10));
                break;
            case 2:
                vector.addElement(GfxUtil.text(11) + ' '
                        + GfxUtil.text(soundOn ? 9 : 10));
                vector.addElement(GfxUtil.text(12) + ' '
                        + GfxUtil.text(vibrateOn ? 9 : 10));
                break;
            case 3:
                vector.addElement(GfxUtil.text(14));
                vector.addElement(GfxUtil.text(15));
                break;
        }
        String[] labels = new String[vector.size()];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = (String) vector.elementAt(i);
        }
        return labels;
    }

    /**
     * Loads enemy id: fresh move tables and decals from its loader, then its images and clips, a
     * fresh round, the body and block locators, and the ring image when it changes.
     */
    private static void loadLevel(int id) {
        moveData = new int[4][];
        decalNames = new String[5];
        decalShown = new boolean[decalNames.length];
        decalCount = 0;
        String prevRing = ringImageName;
        switch (id) {
            case 1:
                loadEnemyPoet();
                break;
            case 2:
                loadEnemyPila();
                break;
            case 4:
                loadEnemySnowman();
                break;
            case 5:
                loadEnemyTrener();
                break;
            case 6:
                loadEnemyPapa();
                break;
            case 7:
                loadEnemyNG1();
                break;
        }
        // The loader must run first, since it sets the file names used here.
        GfxUtil.openObj(objFile);
        GfxUtil.loadObj(objFile, imageFile, GfxUtil.loadImage(imageFile));
        GfxUtil.loadAnim(animFile);
        resetRound();
        loadAnimData(animFile);
        loadLocators(animFile);
        // The background is loaded only when missing or when the ring name differs from the last
        // enemy's.
        if (backgroundImage == null || prevRing != null && !prevRing.equals(ringImageName)) {
            backgroundImage = GfxUtil.loadImage(ringImageName);
        }
    }

    /**
     * Frees the current enemy's object and clip file.
     */
    private static void unloadAssets() {
        GfxUtil.unloadObj(objFile);
        GfxUtil.unloadAnim(animFile);
    }

    /**
     * Enemy id 2: slots 0 and 1 block 80% and attack 50%, and blocking there locks out the
     * opposite side's block for 4 s; slots 2 and 3 play clip 1 after a hit and reply to a block
     * with 50% chance.
     */
    private static void loadEnemyPila() {
        imageFile = "enemyPila.png";
        objFile = "enemyPila.obj";
        animFile = "enemyPila.anm2";
        introAnim = "6";
        ringImageName = "ring2.png";
        decalNames[0] = "d1";
        decalNames[1] = "d6";
        decalNames[2] = "d2";
        decalNames[3] = "d5";
        decalNames[4] = "d3";
        damage = 12;
        moveInterval = 6000;
        timeout = 10000;
        enemyName = GfxUtil.text(29);
        enemyNameImage = GfxUtil.loadTinted(enemyName, 863488, fontId);
        specialChance = 30;
        counterChance = 80;
        int[] tmpMoveData;
        (tmpMoveData = new int[12])[0] = 80;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 50;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 20;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        int[] tmpEffectData;
        (tmpEffectData = new int[6])[0] = 3;
        tmpEffectData[2] = -100;
        tmpEffectData[4] = 4;
        tmpEffectData[1] = 0;
        tmpEffectData[5] = 100;
        setMoveData((byte) 0, tmpMoveData, tmpEffectData);
        (tmpMoveData = new int[12])[0] = 80;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 50;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 20;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        (tmpEffectData = new int[6])[0] = 2;
        tmpEffectData[2] = -100;
        tmpEffectData[4] = 4;
        tmpEffectData[1] = 0;
        tmpEffectData[5] = 100;
        setMoveData((byte) 1, tmpMoveData, tmpEffectData);
        tmpMoveData = new int[12];
        tmpEffectData = new int[0];
        tmpMoveData[0] = 80;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 50;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 50;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        setMoveData((byte) 2, tmpMoveData, tmpEffectData);
        tmpMoveData = new int[12];
        tmpEffectData = new int[0];
        tmpMoveData[0] = 80;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 50;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 50;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        setMoveData((byte) 3, tmpMoveData, tmpEffectData);
        // No queued reply, and the first attack roll starts at slot 0.
        queuedMove = -1;
        lastMoveIndex = -1;
        nextMoveTime = gameTime;
    }

    /**
     * Enemy id 1, also used by the tutorial: no timed effects, counter always allowed
     * (counterChance 100).
     */
    private static void loadEnemyPoet() {
        imageFile = "enemyPoet.png";
        objFile = "enemyPoet.obj";
        animFile = "enemyPoet.anm2";
        introAnim = "1";
        ringImageName = "ring.png";
        decalNames[0] = "d1";
        decalNames[1] = "d6";
        decalNames[2] = "d2";
        decalNames[3] = "d5";
        decalNames[4] = "d3";
        damage = 5;
        moveInterval = 5000;
        timeout = 10000;
        enemyName = GfxUtil.text(28);
        enemyNameImage = GfxUtil.loadTinted(enemyName, 863488, fontId);
        specialChance = 25;
        counterChance = 100;
        int[] tmpMoveData;
        (tmpMoveData = new int[12])[0] = 75;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 60;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 25;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        setMoveData((byte) 0, tmpMoveData, new int[0]);
        (tmpMoveData = new int[12])[0] = 75;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 60;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 25;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        setMoveData((byte) 1, tmpMoveData, new int[0]);
        tmpMoveData = new int[12];
        int[] tmpEffectData = new int[0];
        tmpMoveData[0] = 75;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 65;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 25;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        setMoveData((byte) 2, tmpMoveData, tmpEffectData);
        tmpMoveData = new int[12];
        tmpEffectData = new int[0];
        tmpMoveData[0] = 75;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 65;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 25;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        setMoveData((byte) 3, tmpMoveData, tmpEffectData);
        queuedMove = -1;
        lastMoveIndex = -1;
        nextMoveTime = gameTime;
    }

    /**
     * Enemy id 6: a low attack chance of 25 on every slot, and a 70% chance to block the first
     * entry of a short combo.
     */
    private static void loadEnemyPapa() {
        imageFile = "enemyPapa.png";
        objFile = "enemyPapa.obj";
        animFile = "enemyPapa.anm2";
        introAnim = "3";
        ringImageName = "ring2.png";
        decalNames[0] = "d1";
        decalNames[1] = "d6";
        decalNames[2] = "d2";
        decalNames[3] = "d5";
        decalNames[4] = "d3";
        damage = 10;
        moveInterval = 5000;
        timeout = 15000;
        enemyName = GfxUtil.text(30);
        enemyNameImage = GfxUtil.loadTinted(enemyName, 863488, fontId);
        specialChance = 70;
        counterChance = 80;
        int[] tmpMoveData;
        (tmpMoveData = new int[12])[0] = 80;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 25;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 10;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        setMoveData((byte) 0, tmpMoveData, new int[0]);
        (tmpMoveData = new int[12])[0] = 80;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 25;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 10;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        setMoveData((byte) 1, tmpMoveData, new int[0]);
        tmpMoveData = new int[12];
        int[] tmpEffectData = new int[0];
        tmpMoveData[0] = 80;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 25;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 10;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        setMoveData((byte) 2, tmpMoveData, tmpEffectData);
        tmpMoveData = new int[12];
        tmpEffectData = new int[0];
        tmpMoveData[0] = 80;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 25;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 10;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        setMoveData((byte) 3, tmpMoveData, tmpEffectData);
        queuedMove = -1;
        lastMoveIndex = -1;
        nextMoveTime = gameTime;
    }

    /**
     * Enemy id 4: no decal names, so no decals show; no slot plays a clip after a block.
     */
    private static void loadEnemySnowman() {
        imageFile = "enemySnowman.png";
        objFile = "enemySnowman.obj";
        animFile = "enemySnowman.anm2";
        introAnim = "5";
        ringImageName = "ring.png";
        damage = 7;
        moveInterval = 9000;
        timeout = 12000;
        enemyName = GfxUtil.text(31);
        enemyNameImage = GfxUtil.loadTinted(enemyName, 863488, fontId);
        specialChance = 30;
        counterChance = 65;
        int[] tmpMoveData;
        (tmpMoveData = new int[12])[0] = 80;
        tmpMoveData[1] = -1;
        tmpMoveData[3] = 75;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 50;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        setMoveData((byte) 0, tmpMoveData, new int[0]);
        (tmpMoveData = new int[12])[0] = 80;
        tmpMoveData[1] = -1;
        tmpMoveData[3] = 75;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 50;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        setMoveData((byte) 1, tmpMoveData, new int[0]);
        (tmpMoveData = new int[12])[0] = 80;
        tmpMoveData[1] = -1;
        tmpMoveData[3] = 75;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 20;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        int[] tmpEffectData;
        (tmpEffectData = new int[12])[0] = 0;
        tmpEffectData[2] = -100;
        tmpEffectData[4] = 4;
        tmpEffectData[1] = 0;
        tmpEffectData[5] = 100;
        tmpEffectData[6] = 1;
        tmpEffectData[8] = -100;
        tmpEffectData[10] = 4;
        tmpEffectData[7] = 0;
        tmpEffectData[11] = 100;
        setMoveData((byte) 2, tmpMoveData, tmpEffectData);
        (tmpMoveData = new int[12])[0] = 80;
        tmpMoveData[1] = -1;
        tmpMoveData[3] = 75;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 20;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        (tmpEffectData = new int[12])[0] = 0;
        tmpEffectData[2] = -100;
        tmpEffectData[4] = 4;
        tmpEffectData[1] = 0;
        tmpEffectData[5] = 100;
        tmpEffectData[6] = 1;
        tmpEffectData[8] = -100;
        tmpEffectData[10] = 4;
        tmpEffectData[7] = 0;
        tmpEffectData[11] = 100;
        setMoveData((byte) 3, tmpMoveData, tmpEffectData);
        queuedMove = -1;
        lastMoveIndex = -1;
        nextMoveTime = gameTime;
    }

    /**
     * Enemy id 5: attacks every 3.5 s at 85% per slot; blocking a side 1 hit lowers the block
     * chance of the opposite slot for 3 s.
     */
    private static void loadEnemyTrener() {
        imageFile = "enemyTrener.png";
        objFile = "enemyTrener.obj";
        animFile = "enemyTrener.anm2";
        introAnim = "2";
        ringImageName = "ring.png";
        decalNames[0] = "d1";
        decalNames[1] = "d6";
        decalNames[2] = "d2";
        decalNames[3] = "d5";
        decalNames[4] = "d3";
        damage = 5;
        moveInterval = 3500;
        timeout = 10000;
        enemyName = GfxUtil.text(32);
        enemyNameImage = GfxUtil.loadTinted(enemyName, 863488, fontId);
        specialChance = 20;
        counterChance = 100;
        int[] tmpMoveData;
        (tmpMoveData = new int[12])[0] = 70;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 85;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 60;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        int[] tmpEffectData;
        (tmpEffectData = new int[6])[0] = 3;
        tmpEffectData[2] = -100;
        tmpEffectData[4] = 3;
        tmpEffectData[1] = 0;
        tmpEffectData[5] = 100;
        setMoveData((byte) 0, tmpMoveData, tmpEffectData);
        (tmpMoveData = new int[12])[0] = 70;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 85;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 60;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        (tmpEffectData = new int[6])[0] = 2;
        tmpEffectData[2] = -100;
        tmpEffectData[4] = 3;
        tmpEffectData[1] = 0;
        tmpEffectData[5] = 100;
        setMoveData((byte) 1, tmpMoveData, tmpEffectData);
        tmpMoveData = new int[12];
        int[] tmpDefaultEffects = new int[0];
        tmpMoveData[0] = 55;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 85;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 80;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        setMoveData((byte) 2, tmpMoveData, tmpDefaultEffects);
        tmpMoveData = new int[12];
        tmpDefaultEffects = new int[0];
        tmpMoveData[0] = 55;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 85;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 40;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        setMoveData((byte) 3, tmpMoveData, tmpDefaultEffects);
        queuedMove = -1;
        lastMoveIndex = -1;
        nextMoveTime = gameTime;
    }

    /**
     * Enemy id 7: blocking on slot 0 or 1 raises that slot's attack chance by 100 for 5 s, for
     * example 80 to 180 on slot 0.
     */
    private static void loadEnemyNG1() {
        imageFile = "enemyNG1.png";
        objFile = "enemyNG1.obj";
        animFile = "enemyNG1.anm2";
        introAnim = "4";
        ringImageName = "ring2.png";
        decalNames[0] = "d1";
        decalNames[1] = "d6";
        decalNames[2] = "d2";
        decalNames[3] = "d5";
        decalNames[4] = "d3";
        damage = 5;
        moveInterval = 4000;
        timeout = 10000;
        enemyName = GfxUtil.text(33);
        enemyNameImage = GfxUtil.loadTinted(enemyName, 863488, fontId);
        specialChance = 30;
        counterChance = 90;
        int[] tmpMoveData;
        (tmpMoveData = new int[12])[0] = 85;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 80;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        int[] tmpEffectData;
        (tmpEffectData = new int[6])[0] = 0;
        tmpEffectData[2] = 100;
        tmpEffectData[4] = 5;
        tmpEffectData[1] = 3;
        tmpEffectData[5] = 100;
        setMoveData((byte) 0, tmpMoveData, tmpEffectData);
        (tmpMoveData = new int[12])[0] = 70;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 80;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = -1;
        tmpMoveData[6] = 80;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = 0;
        (tmpEffectData = new int[6])[0] = 1;
        tmpEffectData[2] = 100;
        tmpEffectData[4] = 5;
        tmpEffectData[1] = 3;
        tmpEffectData[5] = 100;
        setMoveData((byte) 1, tmpMoveData, tmpEffectData);
        (tmpMoveData = new int[12])[0] = 70;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 80;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 80;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        (tmpEffectData = new int[6])[0] = 2;
        tmpEffectData[2] = 100;
        tmpEffectData[4] = 5;
        tmpEffectData[1] = 3;
        tmpEffectData[5] = 100;
        setMoveData((byte) 2, tmpMoveData, tmpEffectData);
        (tmpMoveData = new int[12])[0] = 50;
        tmpMoveData[1] = 0;
        tmpMoveData[3] = 80;
        tmpMoveData[4] = -1;
        tmpMoveData[2] = 1;
        tmpMoveData[6] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[8] = 0;
        tmpMoveData[7] = -1;
        tmpMoveData[10] = -1;
        (tmpEffectData = new int[6])[0] = 3;
        tmpEffectData[2] = 100;
        tmpEffectData[4] = 5;
        tmpEffectData[1] = 3;
        tmpEffectData[5] = 100;
        setMoveData((byte) 3, tmpMoveData, tmpEffectData);
        queuedMove = -1;
        lastMoveIndex = -1;
        nextMoveTime = gameTime;
    }

    /**
     * Tutorial tables: every slot blocks at 30 and never attacks or replies; no effects are kept
     * and clip 18 is switched off.
     */
    private static void resetMoves() {
        activeEffects = null;
        timeout = -1;
        int[] mergedMove;
        (mergedMove = moveData[0])[0] = 30;
        mergedMove[6] = 0;
        mergedMove[3] = 0;
        mergedMove[11] = 0;
        (mergedMove = moveData[1])[0] = 30;
        mergedMove[6] = 0;
        mergedMove[3] = 0;
        mergedMove[11] = 0;
        (mergedMove = moveData[2])[0] = 30;
        mergedMove[6] = 0;
        mergedMove[3] = 0;
        mergedMove[11] = 0;
        (mergedMove = moveData[3])[0] = 30;
        mergedMove[6] = 0;
        mergedMove[3] = 0;
        mergedMove[11] = 0;
    }

    /**
     * Tutorial block stage: every slot blocks at 50, attacks at 65 and replies to a block at 65;
     * no effects and clip 18 is off.
     */
    private static void resetBlockMoves() {
        activeEffects = null;
        timeout = -1;
        int[] mergedMove;
        (mergedMove = moveData[0])[0] = 50;
        mergedMove[6] = 65;
        mergedMove[3] = 65;
        mergedMove[11] = 0;
        (mergedMove = moveData[1])[0] = 50;
        mergedMove[6] = 65;
        mergedMove[3] = 65;
        mergedMove[11] = 0;
        (mergedMove = moveData[2])[0] = 50;
        mergedMove[6] = 65;
        mergedMove[3] = 65;
        mergedMove[11] = 0;
        (mergedMove = moveData[3])[0] = 50;
        mergedMove[6] = 65;
        mergedMove[3] = 65;
        mergedMove[11] = 0;
    }

    /**
     * Moves the enemy to rest and clears round state. moveType is set to 1 first so neither guard
     * in setAnim refuses the rest clip, even during an attack.
     */
    private static void resetRound() {
        counterCount = 0;
        activeEffects = null;
        gauge = 100;
        gaugeImage = null;
        nextMoveTime = lastIdleTime = gameTime;
        moveType = 1;
        setAnim(moveType);
    }

    /**
     * Builds a move table as the 12 base ints followed by the effect ints, storing the effect
     * count at index 11.
     */
    private static void setMoveData(byte slot, int[] firstTable, int[] secondTable) {
        moveData[slot] = new int[firstTable.length + secondTable.length];
        System.arraycopy(firstTable, 0, moveData[slot], 0, firstTable.length);
        if (secondTable.length > 0) {
            moveData[slot][11] = secondTable.length / 6;
            System.arraycopy(secondTable, 0, moveData[slot], 12, secondTable.length);
        }
    }

    /**
     * Undoes expired effects, then during normal fighting may start clip 18, a queued reply, or a
     * round-robin attack.
     */
    private static void updateEnemyAi() {
        // Undo timed effects once they expire
        if (activeEffects != null) {
            for (int i = 0; i < activeEffects.length; i += 6) {
                // Example: an entry with 4 s expires once gameTime is more than 4000 ms past
                // effectStart; its delta is subtracted and its table index set to -1 so it is not
                // undone twice.
                if (activeEffects[i + 0] >= 0 && gameTime - effectStart > activeEffects[i + 4] * 1000) {
                    int[] data = moveData[activeEffects[i + 0]];
                    data[activeEffects[i + 1]] -= activeEffects[i + 2];
                    activeEffects[i + 0] = -1;
                }
            }
        }
        // While these sub-states run, the AI timers are held at now, so no attack fires the moment
        // control returns.
        switch (state[1]) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16:
            case 19:
                nextMoveTime = lastIdleTime = gameTime;
                break;
            default:
                switch (moveType) {
                    case 1:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        // After timeout ms without a reset of lastIdleTime, clip 18 plays; a
                        // timeout of 0 or less never fires.
                        if (timeout > 0 && gameTime - lastIdleTime > timeout && moveType != 18) {
                            setAnim((byte) 18);
                            lastIdleTime = gameTime;
                            return;
                        }
                        // A queued reply waits 300 ms after a block clip starts; from rest it
                        // starts at once.
                        if (queuedMove >= 0) {
                            switch (moveType) {
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                    if (gameTime - moveStart < 300L) {
                                        break;
                                    }
                                default:
                                    setAnim(moveForSlot(queuedMove));
                                    queuedMove = -1;
                                    nextMoveTime = gameTime;
                                    break;
                            }
                        }
                        // Round robin: slots are tried once each starting after the last one used,
                        // e.g. after slot 3 the order is 0, 1, 2, 3. If none passes its roll,
                        // nextMoveTime is unchanged and the roll repeats next step.
                        if (queuedMove < 0 && gameTime - nextMoveTime > moveInterval) {
                            int check = lastMoveIndex + 1;
                            for (int i = 0; i < 4; ++i) {
                                if (check >= 4) {
                                    check = 0;
                                }
                                int[] data;
                                if ((data = moveData[check])[3] != 0 && GfxUtil.random(100) < data[3]) {
                                    byte anim;
                                    if (data[4] < 0) {
                                        anim = moveForSlot(check);
                                    } else {
                                        animKey = moveAnims[data[4]];
                                        anim = 13;
                                    }
                                    setAnim(anim);
                                    nextMoveTime = gameTime;
                                    lastMoveIndex = check;
                                    return;
                                }
                                ++check;
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Maps a move table slot to its attack animation type, 5 to 8; any other slot gives -1.
     */
    private static byte moveForSlot(int slot) {
        switch (slot) {
            case 0:
                return 5;
            case 1:
                return 6;
            case 2:
                return 7;
            case 3:
                return 8;
            default:
                return -1;
        }
    }

    /**
     * Turns this step's key release and press into actions: releasing ends a held block, and a
     * press goes to the open pause menu, then the open dialog, then the current screen.
     */
    private void handleInput() {
        // Any mapped key release finishes a held block when no pause menu is open.
        if (releasedKey != 0) {
            if (mapKey(releasedKey) != 0) {
                if (menuDialog == null || menuDialog.getStatus() == 1) {
                    switch (state[0]) {
                        case 5:
                            switch (state[1]) {
                                case 1:
                                    busy = true;
                                    break;
                            }
                            break;
                    }
                }
            }
            releasedKey = 0;
        }
        // The press is consumed even if nothing uses it.
        int action = mapKey(lastKey);
        lastKey = 0;
        if (action == 0) {
            return;
        }
        // The pause menu takes all input while open; status 3 is the only one that accepts it.
        if (menuDialog != null && menuDialog.getStatus() != 1) {
            if (menuDialog.getStatus() != 3) {
                return;
            }
            switch (action) {
                case 1:
                    menus[1].moveSelection((byte) 2, gameTime + pauseTime);
                    break;
                case 6:
                    menus[1].moveSelection((byte) 1, gameTime + pauseTime);
                    break;
                case 8:
                case 9:
                    handleButton(menus[1]);
                    break;
                case 10:
                    menuDialog.close(gameTime + pauseTime);
                    break;
            }
            return;
        } else if (dialog != null && dialog.getStatus() != 1) {
            if (dialog.getStatus() != 3) {
                return;
            }
            // Dialog kinds: 2 for tutorial texts, 3 a two-button question closed by GAME_A
            // (selection 1) or GAME_B (selection 2), 4 the settings list.
            switch (dialog.getKind()) {
                case 2:
                    switch (action) {
                        case 1:
                            dialog.cancel();
                            break;
                        case 6:
                            dialog.confirm();
                            break;
                        case 9:
                            dialog.close(gameTime + pauseTime);
                            break;
                    }
                    break;
                case 3:
                    switch (action) {
                        case 9:
                            dialog.setSelection((byte) 1);
                            break;
                        case 10:
                            dialog.setSelection((byte) 2);
                            break;
                        default:
                            return;
                    }
                    dialog.close(gameTime + pauseTime);
                    break;
                case 4:
                    switch (action) {
                        case 1:
                            menus[2].moveSelection((byte) 2, gameTime);
                            break;
                        case 6:
                            menus[2].moveSelection((byte) 1, gameTime);
                            break;
                        case 8:
                        case 9:
                            handleButton(menus[2]);
                            break;
                        case 10:
                            dialog.close(gameTime + pauseTime);
                            break;
                    }
                    break;
            }
            return;
        } else if (action == 9 && menuDialog != null && menuDialog.getStatus() == 1) {
            switch (state[0]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                    break;
                default:
                    hideNotify();
                    return;
            }
        }
        byte index = 0;
        ScrollMenu scrollMenu;
        switch (state[0]) {
            case 4:
                switch (state[1]) {
                    case 0:
                        scrollMenu = menus[0];
                        switch (action) {
                            case 1:
                            case 2:
                                scrollMenu.moveSelection((byte) 2, gameTime);
                                return;
                            case 5:
                            case 6:
                                scrollMenu.moveSelection((byte) 1, gameTime);
                                return;
                            case 8:
                            case 9:
                                handleButton(scrollMenu);
                                return;
                        }
                        return;
                }
                return;
            case 5:
                switch (state[1]) {
                    case 8:
                        return;
                    case 9:
                        // LEFT and RIGHT restart the motion from where the marker is now, keeping
                        // its speed but turning the pull to -60 or 60.
                        if (2 == action) {
                            swingStart = gameTime;
                            velocity = offsetX;
                            accel = -60L;
                            basePos = position;
                            return;
                        }
                        if (5 == action) {
                            swingStart = gameTime;
                            velocity = offsetX;
                            accel = 60L;
                            basePos = position;
                            return;
                        }
                        return;
                    case 12:
                        // FIRE skips box clip 1. resetState(1) first zeroes the sub-state, so
                        // setState's fight guard lets sub-state 14 through.
                        if (8 == action) {
                            resetState(1);
                            index = 1;
                            action = 14;
                            break;
                        } else {
                            return;
                        }
                    default:
                        switch (action) {
                            case 1:
                                // UP and DOWN pick the side in an idle fight; the tutorial allows
                                // it only in the stages listed.
                                if (state[1] != 0 || side == 1) {
                                    return;
                                }
                                if (tutorial) {
                                    switch (stage) {
                                        case 2:
                                            side = 1;
                                            return;
                                    }
                                    return;
                                }
                                side = 1;
                                return;
                            case 2:
                                // LEFT and RIGHT strike; the tutorial allows it in stage 0, and in
                                // stage 1 only from side 2.
                                if (!tutorial || stage == 0
                                        || (stage == 1 && side == 2)) {
                                    index = 1;
                                    action = 2;
                                    break;
                                } else {
                                    return;
                                }
                            case 5:
                                if (!tutorial || stage == 0
                                        || (stage == 1 && side == 2)) {
                                    index = 1;
                                    action = 3;
                                    break;
                                } else {
                                    return;
                                }
                            case 6:
                                if (state[1] != 0 || side == 2) {
                                    return;
                                }
                                if (tutorial) {
                                    switch (stage) {
                                        case 1:
                                        case 2:
                                            side = 2;
                                            return;
                                    }
                                    return;
                                }
                                side = 2;
                                return;
                            // FIRE blocks; in tutorial stage 2 it calls setState directly,
                            // elsewhere in the tutorial it does nothing.
                            case 8:
                                if (tutorial) {
                                    switch (stage) {
                                        case 2:
                                            setState(1, (byte) 1);
                                            return;
                                    }
                                    return;
                                }
                                index = 1;
                                action = 1;
                                break;
                            // GAME_B starts a combo, allowed in the tutorial only in stage 3.
                            case 10:
                                if (!tutorial || stage == 3) {
                                    index = 1;
                                    action = 7;
                                    break;
                                } else {
                                    return;
                                }
                            default:
                                return;
                        }
                }
                break;
            case 7:
                switch (action) {
                    case 1:
                        scrollMenu = menus[3];
                        // The action code is reused as the direction for moveSelection: UP becomes
                        // 2, DOWN 1, as in the other lists.
                        action = 2;
                        break;
                    case 6:
                        scrollMenu = menus[3];
                        action = 1;
                        break;
                    case 8:
                    case 9:
                        setSound(menus[3].getValue() == 1);
                        setState(0, (byte) 4);
                        return;
                    default:
                        return;
                }
                scrollMenu.moveSelection((byte) action, gameTime);
                return;
            default:
                return;
        }
        // Every path that reaches here has set index to 1 and action to the new sub-state.
        setState(index, (byte) action);
    }

    /**
     * Turning sound off also stops what is playing.
     */
    private static void setSound(boolean on) {
        soundOn = on;
        if (!soundOn) {
            sound.stop();
        }
    }

    /**
     * Acts on the chosen entry of a list by its tag: 0 main menu, 1 pause menu, 2 settings dialog.
     */
    private static void handleButton(ScrollMenu button) {
        switch (button.getTag()) {
            case 0:
                byte action;
                switch (button.getValue()) {
                    case 0:
                        // A game in progress asks before restarting (17); a first game asks about
                        // the tutorial once (18); otherwise loading starts at the first enemy.
                        if (levelIndex != 0) {
                            action = 17;
                            break;
                        } else if (!tutorialOffered) {
                            action = 18;
                            break;
                        } else {
                            levelIndex = 0;
                            setState(0, (byte) 6);
                            return;
                        }
                    case 1:
                        setState(0, (byte) 6);
                        return;
                    case 2:
                        tutorial = true;
                        dialog = null;
                        stage = 0;
                        setState(0, (byte) 6);
                        return;
                    case 3:
                        setState(1, (byte) 21);
                        return;
                    case 4:
                        setState(1, (byte) 20);
                        return;
                    case 5:
                        setState(0, (byte) 3);
                        return;
                    default:
                        return;
                }
                setState(1, action);
                break;
            // Pause menu: value 1 leaves to the main menu, 2 and 3 toggle sound and vibration and
            // relabel the list, 4 closes.
            case 1:
                switch (button.getValue()) {
                    case 1:
                        setState(0, (byte) 4);
                        menuDialog.setSelection((byte) 1);
                        menuDialog.close(gameTime + pauseTime);
                        return;
                    case 2:
                        setSound(!soundOn);
                        button.setLabels(buildLabels((byte) 1));
                        break;
                    case 3:
                        vibrateOn = !vibrateOn;
                        button.setLabels(buildLabels((byte) 1));
                        break;
                    case 4:
                        menuDialog.close(gameTime + pauseTime);
                        break;
                }
                break;
            // Settings dialog: toggles a flag, then rebuilds its labels.
            case 2:
                switch (button.getValue()) {
                    case 0:
                        setSound(!soundOn);
                        break;
                    case 1:
                        vibrateOn = !vibrateOn;
                        break;
                }
                menus[2].setLabels(buildLabels((byte) 2));
                return;
        }
    }

    /**
     * Starts moving progress from its current value to target at a fixed speed, negative when
     * going down.
     */
    private static void beginProgressTween(int target) {
        fromValue = progress;
        toValue = target;
        tweenStart = gameTime;
        tweenSpeed = GfxUtil.scale(240, 12);
        if (toValue < fromValue) {
            tweenSpeed = -tweenSpeed;
        }
    }

    /**
     * Maps a key code to a MIDP game action. Keypad digits, star, pound and codes -6 and -7 skip
     * getGameAction and use the table below: 2 gives UP, 4 LEFT, 5 FIRE, 6 RIGHT, 8 DOWN, star and
     * -6 GAME_A, pound and -7 GAME_B.
     */
    private int mapKey(int keyCode) {
        int game = 0;
        if ((keyCode < 48 || keyCode > 57) && keyCode != 35 && keyCode != 42 && keyCode != -6 && keyCode != -7) {
            try {
                game = getGameAction(keyCode);
            } catch (Exception exception) {
            }
        }
        if (game == 0) {
            switch (keyCode) {
                case -6:
                case 42:
                    game = 9;
                    break;
                case -7:
                case 35:
                    game = 10;
                    break;
                case 50:
                    game = 1;
                    break;
                case 52:
                    game = 2;
                    break;
                case 53:
                    game = 8;
                    break;
                case 54:
                    game = 5;
                    break;
                case 56:
                    game = 6;
                    break;
                default:
                    // Other keys return their own code; for example 1 (code 49) matches no action
                    // anywhere.
                    game = keyCode;
                    break;
            }
        }
        return game;
    }

    /**
     * On screens 1 to 4, 6 and 7 the game keeps running; during a fight it pauses and opens the
     * pause menu unless a dialog is open. Sound stops in every case.
     */
    protected final void hideNotify() {
        if (!paused) {
            paused = true;
            switch (state[0]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    paused = false;
                    break;
                default:
                    if (dialog == null || dialog.getStatus() == 1) {
                        menus[1].setLabels(buildLabels((byte) 1));
                        menuDialog.open(gameTime + pauseTime);
                        break;
                    }
                    break;
            }
        }
        sound.stop();
    }

    protected final void showNotify() {
    }

    /**
     * The store is deleted first so that it holds exactly one record. Layout: sound, vibration,
     * levelIndex, tutorialOffered, one byte each. Errors are ignored.
     */
    private static void saveSettings() {
        try {
            RecordStore.deleteRecordStore("db_nvka_save");
        } catch (RecordStoreException e) {

        }
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore("db_nvka_save", true);
            data = new byte[4];
            data[0] = (byte) (soundOn ? 1 : 0);
            data[1] = (byte) (vibrateOn ? 1 : 0);
            // updateLogic keeps levelIndex between 0 and 5, so it fits a byte and indexes
            // levelOrder on load.
            data[2] = levelIndex;
            data[3] = (byte) (tutorialOffered ? 1 : 0);
            recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {

        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {

                }
            }
        }
    }

    /**
     * Reads the first record written by saveSettings, if there is one, into the four settings,
     * then picks the enemy for levelIndex; with an empty store the field defaults stay.
     */
    private static void loadSettings() {
        RecordStore dataStore = null;
        RecordEnumeration dataEnum = null;
        byte[] data = null;
        try {
            dataStore = RecordStore.openRecordStore("db_nvka_save", true);
            if (dataStore.getNumRecords() > 0) {
                dataEnum = dataStore.enumerateRecords(null, null, false);
                data = dataEnum.nextRecord();
                soundOn = data[0] != 0;
                vibrateOn = data[1] != 0;
                levelIndex = data[2];
                tutorialOffered = data[3] != 0;
            }
        } catch (RecordStoreException e) {

        } finally {
            if (dataStore != null) {
                try {
                    dataStore.closeRecordStore();
                } catch (RecordStoreException e) {

                }
            }
        }
        enemyId = levelOrder[levelIndex];
    }

    /**
     * Stops the current sound before starting the group; nothing plays while sound is off.
     */
    private static void playSfxGroup(int group) {
        if (soundOn) {
            sound.stop();
            sound.playSfx(group);
        }
    }
}
