/*
 * Runs the whole game on one worker thread: run() loops about every 50 ms over an integer state,
 * and each case loads a level, updates play, drives the inventory, builds the LCDUI menu, forms
 * and key editor, or steps a queue of screen transitions. A state change is requested through
 * nextState and takes effect at the end of the frame. Key and command callbacks from the system's
 * event thread reach the loop only through static fields such as nextState, pendingKey, scrollDir,
 * actionPending and menuIndex. loadLevel copies a level's chunks from resource 2 into the "level"
 * and "code" record stores, enterLevel then reads one map record and runs its script entries, and
 * those scripts call back into hostCall. Saves and preferences live in the "game" and "prefs"
 * stores, and paint draws whatever the current state selects.
 */
package unnamed;

import emulator.BoidsMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: main loop, rendering, menus, messages and persistence.
 */
public final class GameScreen extends GameEngine implements Runnable, CommandListener {
    /**
     * Set by the REPAIRSAVEONEXIT config line; resetGame then copies record 1 of "game" into a
     * newly created store of the same name.
     */
    public static boolean repairSaveOnExit = false;
    /**
     * Index of the level that loadLevel seeks to in resource 2; advanceLevel raises it and ends
     * the game once it reaches levelCount.
     */
    public static int levelIndex = 0;
    /**
     * loadAssets keeps tileImages only when the level it loads equals this value.
     */
    public static int loadedLevel = -1;
    /**
     * Page margins for full-screen text: state 8 sets them to 10, 10, 20 and 20, and the help,
     * credits and code pages pass them to queueMessageText.
     */
    public static int marginLeft;
    public static int marginRight;
    public static int marginTop;
    public static int marginBottom;
    /**
     * Copy of timer taken when a text page is queued; drawMessage draws its countdown line only
     * when this exceeds 200.
     */
    public static int barMax;
    /**
     * Set when the message text or its scroll position changes; scrollMessage clears it only after
     * requestRepaint returns true, so a refused repaint is retried on the next frame.
     */
    public static boolean needsRedraw;
    /**
     * State of the main loop, also read by paint and the key callbacks on the event thread, which
     * is why it is volatile. It starts at 13, the one-time setup case.
     */
    public static volatile int state = 13;
    /**
     * State of the previous frame; most cases compare it with state so that their setup runs only
     * on the first frame after a change.
     */
    public static int prevState = -1;
    /**
     * Requested state, applied after the current frame's switch; -1 means stay. Event callbacks
     * write it, and the loop reads it once per frame.
     */
    public static int nextState = -1;
    /**
     * Whole seconds spent in play (state 1), counted by run and stored with the preferences.
     */
    public static int secondsElapsed = 0;
    /**
     * demo is read from the preferences. The menu title gets " DEMO", and setTrack gets true, only
     * when demo is set and demoLocked is clear.
     */
    public static boolean demo = true;
    public static boolean demoLocked = true;
    public static String title;
    /**
     * Width of the coloured border around the view, from FRAMEWIDTH. It is taken off both sides
     * when the view size is computed, and drawBorder returns at once when it is 0.
     */
    public static int frameWidth = 0;
    public static boolean fullScreen = true;
    public static boolean freeMemoryOnLoad = false;
    /**
     * Hero x, y and direction to restore when layer 0 is entered again without explicit
     * coordinates; -1 in the first entry means nothing is stored.
     */
    public static short[] savedPos = {-1, -1, 0};
    /**
     * Number of levels in resource 2, counted by countLevels on every level load.
     */
    public static int levelCount;
    /**
     * Output of findBorderIndex: the first tile position of the run that matched, used by
     * getTileFlags to keep the hero's offset along the exit.
     */
    public static int borderPos;
    /**
     * Images from resource 1: index 2 is drawn while loading, 4 and 3 are the empty and full
     * health gauge, and 5 is the digit strip that drawNumber cuts into cells.
     */
    public static Image[] sprites;
    public static int[] spriteWidths;
    public static int[] spriteHeights;
    public static int gaugeH;
    public static int gaugeW;
    /**
     * Width in pixels of the filled part of the gauge: gaugeW scaled by hpValue over
     * playerState[18], recomputed whenever hpValue moves.
     */
    public static int gaugeFill;
    /**
     * Inventory screen positions, read from the INVMONEY, INVSLOT, INVLEVEL, INVATTACK and
     * INVDEFENCE config lines.
     */
    public static int moneyX;
    public static int moneyY;
    public static int invX;
    public static int invY;
    /**
     * Pixel step between inventory slots; slotW is the number of slots per row and also the step
     * of an up or down cursor move.
     */
    public static int slotGap;
    public static int slotW;
    public static int invLevel;
    public static int invLevelY;
    public static int invAttackX;
    public static int invAttackY;
    public static int invDefenceX;
    public static int invDefenceY;
    /**
     * Selected inventory slot as a playerState index from 55 to 60, or -1 while none is selected.
     */
    public static short selectedItem = -1;
    /**
     * From HUDHIDE. When true the star key toggles the lower HUD bar and its timer counts down;
     * when false the bar stays on.
     */
    public static boolean hudVisible = true;
    /**
     * Camera position that updateView scrolls towards, set by updateCamera or directly by script
     * opcode 18.
     */
    public static int camTargetX;
    public static int camTargetY;
    /**
     * From SCROLL; when true updateCamera recomputes the target on every call rather than only
     * when the hero enters the trigger zone.
     */
    public static boolean cameraFollows = true;
    /**
     * Milliseconds of camera movement still owed; each 10 ms lets the camera move up to 2 pixels
     * per axis.
     */
    public static int moveTimer = 10;
    /**
     * Forces updateView to clear and redraw the whole tile cache on its next call.
     */
    public static boolean viewDirty;
    /**
     * Makes drawView clear the screen and redraw the border before it draws the cached view.
     */
    public static boolean fullRedraw;
    /**
     * From BACKBUFFERCOPY; when set, scrolling swaps two cache images instead of calling copyArea
     * on one.
     */
    public static boolean backBufferCopy = false;
    public static int[] dirtyTiles;
    /**
     * Milliseconds during which the key callbacks ignore input; run and showMessage count it down,
     * and drawMessage draws it as a bar.
     */
    public static int timer = -1;
    /**
     * Row of keyBindings being edited; keySlot says which of its two keys, 1 or 2, the next
     * captured key replaces.
     */
    public static int keyRow;
    public static int keySlot;
    public static boolean useAltKeys = false;
    /**
     * menuText indices of the names shown for the rows of keyBindings, in the same order.
     */
    public static int[] keyLabels = {40, 41, 42, 43, 44, 45, 46, 47, 48, 50};
    /**
     * Scratch state for the key editor: entry 0 is -1 when entries 1 and 2 must be reloaded from
     * keyBindings, and 1 once a key was captured. Entries 1 and 2 hold the two keys being edited.
     */
    public static int[] keyStash = {0, 0, 0};
    /**
     * One row per action with four bindings: columns 0 and 1 for the default layout, 2 and 3 for
     * the alternative one, which the key editor changes and the preferences store. Each value is
     * either 0x10000000 combined with a game action or 0x20000000 combined with a raw key code,
     * the same encoding mapKey builds. keyPressed gives the indices of rows 8 and 9 their own
     * handling, and state 13 rotates rows 4 to 7 on landscape devices.
     */
    public static int[][] keyBindings = {{268435458, 268435458, 268435458, 268435458},
            {268435461, 268435461, 268435461, 268435461}, {268435457, 268435457, 268435457, 268435457},
            {268435462, 268435462, 268435462, 268435462}, {536870961, 536870961, 536870961, 536870961},
            {536870963, 536870963, 536870963, 536870963}, {536870967, 536870967, 536870967, 536870967},
            {536870969, 536870969, 536870969, 536870969}, {268435464, 536870954, 268435464, 536870954},
            {536870947, 536870947, 536870947, 536870947}};
    /**
     * Index of the first message line drawn. Negative values shift the text down, because lines
     * below 0 are skipped but still take up their space.
     */
    public static int lineOffset = 0;
    /**
     * Milliseconds between automatic one-line scrolls; 0 turns auto-scroll off, and any manual
     * scroll sets it to 0.
     */
    public static int autoScrollDelay = 0;
    public static int scrollTimer = 0;
    public static int messageX;
    public static int messageY;
    public static int messageW;
    public static int messageH;
    /**
     * State the text screen leaves to; state 6 treats the value 1 as a return to play.
     */
    public static byte messageExit;
    /**
     * Number of message lines that fit, recomputed by drawMessage on each draw and used by
     * scrollMessage and keyPressed to find the end.
     */
    public static int visibleLines;
    public static int messageColor;
    public static String[] messageLines;
    public static String messageHeader;
    public static String messageFooter;
    public static Font messageFont;
    /**
     * When set, drawMessage draws the text in a frame over the live game view instead of on its
     * own screen.
     */
    public static boolean overGame;
    /**
     * Game action of the last key in the text or inventory state, consumed once by scrollMessage
     * or the inventory cursor.
     */
    public static int scrollDir = 0;
    /**
     * Index in messageLines of the title of the credits page shown; -2 means the pages start again
     * from the beginning.
     */
    public static int pageIndex;
    public static String[] pageTitleLines;
    public static String[] pageTextLines;
    /**
     * Image behind the current screen. It may be the tile cache gameImage itself, in which case
     * drawScreen draws the live view instead.
     */
    public static Image screenImage;
    /**
     * Id that screenImage was loaded for, so loadScreenImage can reuse the image for the same id.
     */
    public static int screenId = -1;
    /**
     * Capacity of the transition queue. The queue arrays below are parallel, index 0 is the entry
     * shown, and queueMessage ignores calls once all five are used.
     */
    public static int queueSize = 5;
    public static int queueCount = 0;
    public static int[] queueScreen = new int[queueSize];
    public static int[] queueTime = new int[queueSize];
    public static int[] queueType = new int[queueSize];
    public static int[] queueColor = new int[queueSize];
    public static int[] queueExtra1 = new int[queueSize];
    public static int[] queueExtra2 = new int[queueSize];
    /**
     * State the loop enters after the last queued transition finishes.
     */
    public static int returnState;
    /**
     * Non-zero while a transition animates; paint uses it as the current step and sets it back to
     * 0 when the animation ends.
     */
    public static int messageActive = 0;
    /**
     * Bounds of the centred screen image, set by centerImage and drawFrame and used by paint to
     * clip transitions.
     */
    public static int screenX;
    public static int screenY;
    public static int screenW;
    public static int screenH;
    /**
     * Kind of the current transition, taken from queueMessage; it selects what drawScreen draws
     * and how updateTransition releases the image.
     */
    public static int messageKind;
    /**
     * Milliseconds before the current queue entry advances without a key press.
     */
    public static int messageTimer;
    public static Image frameImage;
    /**
     * Main menu texts and, in parallel, the states they lead to, both built by buildMenu.
     */
    public static String[] menuItems;
    public static byte[] menuActions;
    /**
     * Menu index preselected the next time the menu list is shown, or -1.
     */
    public static int pendingSelection = -1;
    public static List menuList;
    /**
     * Set by showAlert; state 19 then drops the form and menu list.
     */
    public static boolean alertMode;
    /**
     * Set while the options form is shown, so state 18 watches its layout choice group.
     */
    public static boolean optionsMode;
    /**
     * Last seen index of the layout choice group; a change from 0 to 1 opens the key menu at once.
     */
    public static byte layoutChoice;
    /**
     * Created in state 13. commandAction tells the commands apart by priority, which matches their
     * index, since List.SELECT_COMMAND has priority 0 in MIDP.
     */
    public static Command[] commands;
    /**
     * inGame is true while a game runs, hasSave when a readable "game" record exists, and
     * canContinue when that record was written with a non-zero mode.
     */
    public static boolean inGame = false;
    public static boolean canContinue = false;
    public static boolean hasSave = false;
    /**
     * Answer from a form: 1 for the OK command (priority 2), 0 for the others, -1 while none was
     * given.
     */
    public static int choice;
    /**
     * In state 4, the menu index chosen by commandAction; on forms, the states that state 19
     * enters for choice 1 (menuIndex) and otherwise (menuNext).
     */
    public static byte menuIndex;
    public static byte menuNext;
    public static Form form;
    public static TextField nameField;
    /**
     * Values carried by an entered code or a save: index 0 is hero field 46, index 1 the level
     * plus 2, and indices 2 and 3 hero fields 54 and 50.
     */
    public static int[] saveStats = {0, 0, 0, 0};
    public static boolean musicOn;
    public static boolean sfxOn;
    public static int highScore;
    public static String savedName;
    public static String titleTemplate;
    /**
     * Key codes from SOFTKEYS; pressing one opens the menu (state 4) from any state except the key
     * capture.
     */
    public static int[] softKeyCodes = new int[0];
    /**
     * From FREEMEMORYINVENTORY; opening the inventory then drops the cache images before the
     * inventory image is loaded.
     */
    public static boolean freeMemoryInventory = false;

    public GameScreen(BoidsMIDlet midlet, Display display) {
        super(midlet, display);
    }

    /**
     * Starts the loop thread only when none exists, so a second call does nothing. The display is
     * set in a loop until this canvas is reported current, so the thread starts on a visible
     * canvas.
     */
    public final synchronized void startGame() {
        GameEngine.canvas = BoidsMIDlet.canvas;
        if (GameEngine.gameThread == null) {
            while (GameEngine.display.getCurrent() != this) {
                GameEngine.display.setCurrent(this);
            }
            GameEngine.gameThread = new Thread(this);
            GameEngine.gameThread.start();
        }
    }

    /**
     * Ends the loop by clearing gameThread, since run keeps looping only while its own thread is
     * the one stored there, and then drops images and level data.
     */
    public final synchronized void resetGame() {
        GameEngine.gameThread = null;
        GameEngine.backImage = null;
        GameEngine.gameImage = null;
        screenImage = null;
        GameEngine.backGraphics = null;
        GameEngine.gameGraphics = null;
        GameEngine.menuText = null;
        GameEngine.menuStrings = null;
        GameEngine.tileImages = null;
        if (GameEngine.cachedImages != null) {
            for (int i = GameEngine.cachedImages.length - 1; i >= 0; i--) {
                GameEngine.cachedImages[i] = null;
            }
            GameEngine.cachedImageCount = 0;
        }
        inGame = false;
        // The working stores are rebuilt from resources by loadLevel, so they are deleted here; a
        // missing store throws and is ignored.
        try {
            RecordStore.deleteRecordStore("level");
        } catch (Exception e) {
        }
        try {
            RecordStore.deleteRecordStore("code");
        } catch (Exception e) {
        }
        if (repairSaveOnExit) {
            // rewrite the save game into a fresh record store
            try {
                // Record 1 is read, the store deleted, and the bytes added to a new store, so the
                // save again sits alone as record 1, which readSaveRecord reads.
                RecordStore store = RecordStore.openRecordStore("game", false);
                byte[] record = store.getRecord(1);
                GameEngine.closeStore(store);
                RecordStore.deleteRecordStore("game");
                RecordStore newStore = RecordStore.openRecordStore("game", true);
                newStore.addRecord(record, 0, record.length);
                GameEngine.closeStore(newStore);
            } catch (Exception e) {
            }
        }
        GameEngine.collectGarbage();
        GameEngine.collectGarbage();
        GameEngine.collectGarbage();
        GameEngine.collectGarbage();
        // Level data is cleared after the garbage collection calls, so the next start must load a
        // level again before play.
        GameEngine.spriteFrames = null;
        GameEngine.spriteRegions = null;
        GameEngine.objects = null;
        GameEngine.playerState = null;
        GameEngine.objectTemplates = null;
    }

    public final void run() {
        Thread thread;
        // Only the thread stored in gameThread runs the loop; any other thread calling run returns
        // at once.
        if ((thread = Thread.currentThread()) == GameEngine.gameThread) {
            GameEngine.sleepMillis(100L);
            // As in startGame, the display is set until this canvas is current before the first
            // frame.
            while (GameEngine.display.getCurrent() != this) {
                GameEngine.display.setCurrent(this);
            }
            // secondTimer adds up frame time in play to count whole seconds; frameTime is the
            // measured length of the previous frame, never below 50 ms.
            int secondTimer = 0;
            int frameTime = 50;
            prevState = state;
            // The outer loop restarts the inner one after an exception, so a failing frame is
            // skipped instead of ending the game; both loops end once gameThread changes.
            while (thread == GameEngine.gameThread) {
                try {
                    while (thread == GameEngine.gameThread) {
                        GameEngine.currentTime = System.currentTimeMillis();
                        switch (state) {
                            // States 0 and 10 load levelIndex, 10 from the save game. The cache
                            // images, and with FREEMEMORYLEVELLOAD also sprites and tiles, are
                            // dropped first to make room.
                            case 0:
                            case 10:
                                GameEngine.backImage = null;
                                GameEngine.gameImage = null;
                                if (freeMemoryOnLoad) {
                                    GameEngine.cachedImages = null;
                                    sprites = null;
                                    GameEngine.spriteFrames = null;
                                    GameEngine.tileImages = null;
                                    GameEngine.tileIndexData = null;
                                }
                                GameEngine.collectGarbage();
                                // loadLevel switches to the loading display itself and returns
                                // false after it has queued an error alert; only on success does
                                // resumePlay queue the fade into play.
                                if (loadLevel(levelIndex, 0, state == 10)) {
                                    resumePlay();
                                }
                                break;
                            // State 1 is play: objects, health bars, particles, camera target and
                            // scrolled view are updated each frame, then a repaint is requested.
                            case 1: {
                                GameEngine.updateObjects(frameTime);
                                if (GameEngine.hudSlotCount > 0) {
                                    GameEngine.updateHealthBars(frameTime);
                                }
                                if (GameEngine.effectCount > 0) {
                                    updateParticles();
                                }
                                updateCamera(false);
                                updateView(frameTime);
                                // The displayed values move one unit per frame towards fields 17
                                // and 46, so the bars animate. For example hpValue 10 with field
                                // 17 at 14 takes four frames, and with gaugeW 40 and field 18 at
                                // 30, a value of 15 fills 20 pixels.
                                if (GameEngine.hpValue != GameEngine.playerState[17]) {
                                    if (GameEngine.hpValue < GameEngine.playerState[17]) {
                                        GameEngine.hpValue++;
                                    } else {
                                        GameEngine.hpValue--;
                                    }
                                    gaugeFill = gaugeW * GameEngine.hpValue / GameEngine.playerState[18];
                                }
                                if (GameEngine.manaValue != GameEngine.playerState[46]) {
                                    if (GameEngine.manaValue < GameEngine.playerState[46]) {
                                        GameEngine.manaValue++;
                                    } else {
                                        GameEngine.manaValue--;
                                    }
                                }
                                // The loop only runs while some effect slot is in use. Timed slots
                                // count down by the frame time and are removed when they reach
                                // zero.
                                for (short slot = 0; GameEngine.effectSlotCount > 0 && slot < 5; slot++) {
                                    if (GameEngine.effectSlots[slot] != -1 && GameEngine.effectTimers[slot] > 0) {
                                        GameEngine.effectTimers[slot] -= frameTime;
                                        if (GameEngine.effectTimers[slot] <= 0) {
                                            GameEngine.removeEffectSlot(slot);
                                            // After a removal the index is stepped back, so the
                                            // same slot index is checked again.
                                            slot--;
                                            fullRedraw = true;
                                        }
                                    }
                                }
                                // When this timer runs out, gainedXp is reset, so drawHud stops
                                // drawing that number.
                                if (GameEngine.messageShowTime > 0) {
                                    GameEngine.messageShowTime -= frameTime;
                                    if (GameEngine.messageShowTime <= 0) {
                                        GameEngine.gainedXp = 0;
                                    }
                                }
                                // The lower HUD bar shows while messageDuration is positive; when
                                // it runs out a full redraw erases it.
                                if (GameEngine.messageDuration > 0 && hudVisible) {
                                    GameEngine.messageDuration -= frameTime;
                                    if (GameEngine.messageDuration <= 0) {
                                        fullRedraw = true;
                                    }
                                }
                                // At level completion the cache images are dropped and a
                                // five-second transition (screen 4, kind 2) to the menu is queued.
                                // inGame and canContinue are cleared so the menu is rebuilt
                                // without a running game.
                                if (GameEngine.levelComplete) {
                                    GameEngine.backImage = null;
                                    GameEngine.gameImage = null;
                                    GameEngine.backGraphics = null;
                                    GameEngine.gameGraphics = null;
                                    GameEngine.collectGarbage();
                                    if (GameEngine.menuText == null) {
                                        GameEngine.menuText = readLines(-1, null);
                                    }
                                    queueMessage(4, 5000, 1, 2, 4, 0, -1, -1);
                                    canContinue = false;
                                    inGame = false;
                                    GameEngine.levelComplete = false;
                                    break;
                                }
                                GameEngine.requestRepaint();
                                break;
                            }
                            // State 2 is the inventory screen, drawn from screen image 5 with the
                            // hero's six item slots.
                            case 2: {
                                if (state != prevState) {
                                    if (freeMemoryInventory) {
                                        GameEngine.backImage = null;
                                        GameEngine.gameImage = null;
                                        screenImage = null;
                                        GameEngine.backGraphics = null;
                                        GameEngine.gameGraphics = null;
                                        GameEngine.tileImages = null;
                                        GameEngine.collectGarbage();
                                    }
                                    screenImage = loadScreenImage(5);
                                }
                                // Counts the filled slots 55 to 60 and, if nothing is selected,
                                // selects the first filled one.
                                int itemCount = 0;
                                for (short slot = 55; slot <= 60; slot++) {
                                    if (GameEngine.playerState[slot] != -1) {
                                        itemCount++;
                                        if (selectedItem == -1) {
                                            selectedItem = slot;
                                        }
                                    }
                                }
                                if (selectedItem != -1) {
                                    short index = (short) (selectedItem - 55);
                                    // Up and down move a whole row of slotW slots, left and right
                                    // move one slot.
                                    switch (scrollDir) {
                                        case UP:
                                            index -= slotW;
                                            break;
                                        case LEFT:
                                            index--;
                                            break;
                                        case RIGHT:
                                            index++;
                                            break;
                                        case DOWN:
                                            index += slotW;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The direction is consumed, so one key press moves the cursor
                                    // once. For example with 3 items, LEFT from index 0 gives -1,
                                    // which wraps to 2.
                                    scrollDir = -1;
                                    // Moving past either end wraps by the number of filled items.
                                    if (index < 0) {
                                        index += itemCount;
                                    }
                                    if (index >= itemCount) {
                                        index -= itemCount;
                                    }
                                    // Only an index inside the filled range whose slot holds an
                                    // item is accepted; otherwise the selection stays. With slotW
                                    // 4 and 2 items, UP from index 1 gives -3, which wraps to -1
                                    // and is rejected.
                                    if (GameEngine.inRange(index, 0, itemCount - 1) && GameEngine.playerState[55 + index] != -1) {
                                        selectedItem = (short) (55 + index);
                                    }
                                    // A confirm press is consumed here. activateObject is called
                                    // on the selected item, and when it succeeds and the item's
                                    // field 42 is not -1, a 1 ms transition back to play is
                                    // queued.
                                    if (GameEngine.actionPending) {
                                        GameEngine.actionPending = false;
                                        if (selectedItem == -1) {
                                            nextState = 1;
                                        } else if (GameEngine.playerState[selectedItem] != -1
                                                && GameEngine.activateObject(GameEngine.playerState[selectedItem], false)
                                                && GameEngine.objects[GameEngine.playerState[selectedItem]][42] != -1) {
                                            queueMessage(-1, 1, 0, 3, 1, 0, -1, 0);
                                            nextState = 1;
                                        }
                                    }
                                }
                                GameEngine.requestRepaint();
                                break;
                            }
                            // State 4 is the main menu, shown as an implicit LCDUI List while the
                            // loop waits for commandAction.
                            case 4:
                                // On the first frame: show the loading picture, drop the caches,
                                // load the system text if needed and build the menu texts.
                                if (prevState != state) {
                                    GameEngine.loadProgress = 0;
                                    GameEngine.loading = true;
                                    GameEngine.requestRepaint();
                                    GameEngine.backImage = null;
                                    GameEngine.gameImage = null;
                                    screenImage = null;
                                    GameEngine.backGraphics = null;
                                    GameEngine.gameGraphics = null;
                                    GameEngine.collectGarbage();
                                    if (GameEngine.menuText == null) {
                                        GameEngine.menuText = readLines(-1, null);
                                    }
                                    buildMenu();
                                    if (menuList == null) {
                                        menuList = new List(title, List.IMPLICIT, menuItems, null);
                                    } else {
                                        menuList.setTitle(title);
                                        // A reused list only has entries replaced whose text
                                        // changed, and extra entries appended.
                                        for (int i = 0; i < menuItems.length; i++) {
                                            if (i < menuList.size()) {
                                                if (!menuItems[i].equals(menuList.getString(i))) {
                                                    menuList.set(i, menuItems[i], null);
                                                }
                                            } else {
                                                menuList.append(menuItems[i], null);
                                            }
                                        }
                                        for (int i = menuItems.length; i < menuList.size(); i++) {
                                            menuList.delete(i);
                                        }
                                    }
                                    // The menu list carries the select command but not OK, which
                                    // the forms add.
                                    menuList.removeCommand(commands[2]);
                                    menuList.addCommand(commands[0]);
                                    menuList.setCommandListener(this);
                                    if (pendingSelection != -1) {
                                        menuList.setSelectedIndex(pendingSelection, true);
                                    }
                                    pendingSelection = -1;
                                    GameEngine.display.setCurrent(menuList);
                                    GameEngine.loading = false;
                                    repaint();
                                    // -1 until commandAction stores the chosen index from the
                                    // list.
                                    menuIndex = -1;
                                    break;
                                }
                                // A choice turns its action into the next state. The cleanup below
                                // runs only when the previous frame was in a different state.
                                if (menuIndex > -1) {
                                    flushScreen();
                                    nextState = menuActions[menuIndex];
                                    if (prevState != 4) {
                                        if (GameEngine.display.getCurrent() != this) {
                                            GameEngine.display.setCurrent(this);
                                        }
                                        flushScreen();
                                        menuItems = null;
                                        menuActions = null;
                                        menuList = null;
                                        GameEngine.collectGarbage();
                                        // Key callbacks ignore input for the next 200 ms after a
                                        // menu choice.
                                        timer = 200;
                                    }
                                    // Starting a new game over a save outside demo mode asks
                                    // first: showAlert moves to state 18 and, on OK, state 19 goes
                                    // to 7; on cancel it goes back to 4.
                                    if (nextState == 7) {
                                        if (hasSave && !demo) {
                                            showAlert(GameEngine.menuText[2], GameEngine.menuText[1], nextState, 4);
                                            break;
                                        }
                                        if (GameEngine.display.getCurrent() != this) {
                                            GameEngine.display.setCurrent(this);
                                        }
                                    }
                                    break;
                                }
                                // Waits for a choice at a slow 250 ms rate while the list is
                                // shown.
                                GameEngine.sleepMillis(250L);
                                break;
                            // State 5 is the scrolling text screen.
                            case 5:
                                scrollMessage(frameTime);
                                break;
                            // State 6 leaves the text screen. An exit value of 1 returns to play,
                            // directly when the text was drawn over the game, else through
                            // resumePlay's transition.
                            case 6:
                                if (messageExit == 1) {
                                    if (overGame) {
                                        nextState = 1;
                                        break;
                                    }
                                    resumePlay();
                                    break;
                                }
                                nextState = messageExit;
                                break;
                            // State 7 starts a new game from a code. The first pass shows a form
                            // with a 10-character text field and waits in state 18; on OK, state
                            // 19 returns here because menuIndex is 7, otherwise it goes to the
                            // menu.
                            case 7: {
                                if (nameField == null) {
                                    form = new Form(GameEngine.menuText[27]);
                                    nameField = new TextField(GameEngine.menuText[27], "", 10, TextField.ANY);
                                    form.append(nameField);
                                    form.setCommandListener(this);
                                    form.addCommand(commands[2]);
                                    form.addCommand(commands[6]);
                                    menuNext = 4;
                                    menuIndex = 7;
                                    nextState = 18;
                                    GameEngine.display.setCurrent(form);
                                    break;
                                }
                                // The entered code is trimmed and upper-cased, and the field
                                // dropped so the next visit shows the form again. An empty entry
                                // uses the built-in code string.
                                String code = nameField.getString().trim().toUpperCase();
                                nameField = null;
                                if (code.equals("")) {
                                    code = "669A66S6NR";
                                }
                                int[] stats;
                                // The code is decoded with the field layout {16, 2, 12, 10}. It is
                                // accepted only when field 1 equals 2, which is level index 0
                                // given that saveStats[1] holds the level plus 2.
                                if ((stats = GameEngine.decodeCode(code, new int[]{16, 2, 12, 10})) != null && stats[1] == 2) {
                                    // A new game: script variables are reset, the hero is cleared
                                    // so loadLevel creates it from saveStats, the old save is
                                    // deleted (mode 3), and the queued loading screen then enters
                                    // state 0.
                                    saveStats = stats;
                                    inGame = true;
                                    GameEngine.levelComplete = false;
                                    canContinue = false;
                                    levelIndex = 0;
                                    GameEngine.loadMode = 0;
                                    GameEngine.currentLayer = 0;
                                    GameEngine.lastAction = -1;
                                    GameEngine.variables = new short[256];
                                    GameEngine.boolVariables = new byte[256];
                                    GameEngine.renderMode = 0;
                                    GameEngine.playerState = null;
                                    resetMessageQueue();
                                    saveGame(3);
                                    break;
                                }
                                // A rejected code shows an alert whose OK leads back to the menu.
                                showAlert("", GameEngine.menuText[34], 4, -1);
                                break;
                            }
                            // State 8 returns to the menu. Preferences are reloaded, which also
                            // checks for a save, tile counts and margins are reset, and the Menu
                            // command is added unless soft keys in full-screen mode already open
                            // the menu.
                            case 8:
                                GameEngine.levelComplete = false;
                                canContinue = false;
                                inGame = false;
                                loadPrefs();
                                GameEngine.effectSlotCount = 0;
                                GameEngine.objectTemplates = null;
                                messageColor = -1;
                                for (int i = 0; GameEngine.effectSlotCount > 0 && i < 5; i++) {
                                    GameEngine.effectSlots[i] = -1;
                                }
                                // Tile counts use 8-pixel tiles: a view 176 pixels wide gives 22
                                // columns.
                                GameEngine.tilesX = (short) (GameEngine.viewWidth >> 3);
                                GameEngine.tilesY = (short) (GameEngine.viewHeight >> 3);
                                marginLeft = 10;
                                marginRight = 10;
                                marginTop = 20;
                                marginBottom = 20;
                                nextState = 4;
                                GameEngine.playerState = null;
                                pageIndex = -2;
                                if (softKeyCodes != null && softKeyCodes.length != 0 && fullScreen) {
                                    break;
                                }
                                addCommand(commands[1]);
                                setCommandListener(this);
                                break;
                            // State 9 steps the transition queue.
                            case 9:
                                updateTransition(frameTime);
                                break;
                            // State 11 quits: clearing gameThread ends the loop after this frame.
                            case 11:
                                GameEngine.gameThread = null;
                                GameEngine.midlet.quit();
                                break;
                            // State 12 is Continue. A running game that was not ended by a save
                            // with a non-zero mode resumes directly; otherwise the game is loaded
                            // from the save through state 10.
                            case 12:
                                if (GameEngine.display.getCurrent() != this) {
                                    GameEngine.display.setCurrent(this);
                                }
                                flushScreen();
                                if (inGame && !canContinue) {
                                    messageActive = 1;
                                    queueCount = 0;
                                    GameEngine.rebuildVisibleObjects(true);
                                    resumePlay();
                                    break;
                                }
                                inGame = true;
                                canContinue = false;
                                nextState = 10;
                                break;
                            // State 13 runs once at start-up: it reads the config, sizes the view,
                            // queues two four-second intro screens that lead to state 8, loads the
                            // system text and creates the commands.
                            case 13: {
                                GameEngine.lastAction = -1;
                                String orientation;
                                if ((orientation = System.getProperty("MIDletOrientation")) != null
                                        && orientation.toUpperCase().equals("HORIZONTAL")) {
                                    // rotate the direction bindings for landscape devices
                                    int[] binding = keyBindings[4];
                                    keyBindings[4] = keyBindings[6];
                                    keyBindings[6] = keyBindings[7];
                                    keyBindings[7] = keyBindings[5];
                                    keyBindings[5] = binding;
                                }
                                // dataSet -2 reads only the tile size, which loadTileset needs
                                // before it cuts tile strips later.
                                loadTileset(levelIndex, -2);
                                loadConfig();
                                // Full-screen mode is set before updateScreenSize so the canvas
                                // reports its final size.
                                setFullScreenMode(fullScreen);
                                updateScreenSize();
                                queueMessage(1, 4000, 1, 6, 8, -1, -1, 0);
                                queueMessage(2, 4000, 1, 6, 8, -1, -1, 0);
                                // Lines of /SystemText.bin; the indices used throughout this class
                                // refer to this array.
                                GameEngine.menuText = readLines(-1, null);
                                titleTemplate = GameEngine.menuText[79];
                                commands = new Command[]{List.SELECT_COMMAND, new Command(GameEngine.menuText[64], Command.SCREEN, 1),
                                        new Command(GameEngine.menuText[66], Command.OK, 2), new Command(GameEngine.menuText[67], Command.CANCEL, 3),
                                        new Command(GameEngine.menuText[71], Command.SCREEN, 4), new Command(GameEngine.menuText[72], Command.SCREEN, 5),
                                        new Command(GameEngine.menuText[68], Command.BACK, 6), new Command(GameEngine.menuText[68], Command.SCREEN, 7),
                                        new Command(GameEngine.menuText[60], Command.EXIT, 8)};
                                break;
                            }
                            // State 15 shows the help text once on entry and returns to the menu
                            // when it is left.
                            case 15:
                                if (state != prevState) {
                                    queueMessageText(marginLeft, marginTop, marginRight, marginBottom, 0, GameEngine.menuText[16],
                                            GameEngine.menuText[15], GameEngine.menuText[17], 0, 4, null, 0, false);
                                }
                                break;
                            // State 17 shows the credits. The template menuText[30] has ":v:"
                            // replaced by the MIDlet version and ":n:" by the title, and is
                            // wrapped at '|' into alternating title and text entries, two per
                            // page.
                            case 17: {
                                // The text is rebuilt only on entry, and not when a page's
                                // transition (state 9) returns here, unless the pages were reset
                                // to -2.
                                if (state != prevState && (prevState != 9 || pageIndex == -2)) {
                                    needsRedraw = true;
                                    messageW = GameEngine.viewWidth - (marginLeft << 1);
                                    messageX = marginLeft;
                                    messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                    messageColor = 0;
                                    String template;
                                    int versionPos = (template = GameEngine.menuText[30]).indexOf(":v:");
                                    String withVersion;
                                    int namePos = (withVersion = new StringBuffer().append(template.substring(0, versionPos))
                                            .append(GameEngine.midlet.getAppProperty("MIDlet-Version"))
                                            .append(template.substring(versionPos + 3, template.length())).toString()).indexOf(":n:");
                                    String text = new StringBuffer().append(withVersion.substring(0, namePos)).append(title)
                                            .append(withVersion.substring(namePos + 3, withVersion.length())).toString();
                                    System.gc();
                                    messageLines = GameEngine.wrapText(text, '|', messageW, messageFont);
                                    pageIndex = -2;
                                    queueCount = 0;
                                }
                                // Each page advances by two entries and shows for 3 s. With 6
                                // entries, the pages start at 0, 2 and 4; the next check, 6 > 7,
                                // fails and the menu follows.
                                if (messageLines.length > pageIndex + 3) {
                                    GameEngine.dirty = false;
                                    pageIndex += 2;
                                    queueMessage(0, 3000, 1, 4, 17, 0, -1, 0);
                                    messageActive = 1;
                                    if (messageLines.length > pageIndex) {
                                        pageTitleLines = GameEngine.wrapText(messageLines[pageIndex], '\0',
                                                GameEngine.screenWidth - marginLeft - marginRight, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                                    }
                                    if (messageLines.length > pageIndex + 1) {
                                        pageTextLines = GameEngine.wrapText(messageLines[pageIndex + 1], '\0',
                                                GameEngine.screenWidth - marginLeft - marginRight, messageFont);
                                    }
                                    break;
                                }
                                pageIndex = -2;
                                pageTextLines = null;
                                pageTitleLines = null;
                                nextState = 4;
                                break;
                            }
                            // State 18 waits while a form or list is shown. In options mode,
                            // switching the layout choice from the first to the second entry opens
                            // the key menu at once.
                            case 18:
                                if (optionsMode) {
                                    if (((ChoiceGroup) form.get(2)).getSelectedIndex() == 1 && layoutChoice == 0) {
                                        nextState = 20;
                                    }
                                    layoutChoice = (byte) ((ChoiceGroup) form.get(2)).getSelectedIndex();
                                }
                                GameEngine.sleepMillis(250L);
                                break;
                            // State 19 follows a form or alert: choice 1 enters menuIndex,
                            // anything else menuNext; alert forms and lists are dropped.
                            case 19:
                                nextState = choice == 1 ? menuIndex : menuNext;
                                if (GameEngine.display.getCurrent() != this) {
                                    GameEngine.display.setCurrent(this);
                                }
                                flushScreen();
                                if (alertMode) {
                                    form = null;
                                    menuList = null;
                                }
                                optionsMode = false;
                                GameEngine.collectGarbage();
                                if (state == 1) {
                                    resumePlay();
                                }
                                break;
                            // State 20 shows the key menu, applying the options form first when it
                            // is the form shown.
                            case 20:
                                if (form != null && form.getTitle().equals(GameEngine.menuText[65])) {
                                    applyOptions();
                                }
                                showKeyMenu();
                                break;
                            // State 21 follows OK on the key menu and continues to the options
                            // form.
                            case 21:
                                nextState = 24;
                                menuIndex = 25;
                                menuNext = 4;
                                break;
                            // State 22 captures a key for the key editor; the first frame builds
                            // the editor form.
                            case 22:
                                if (prevState != state) {
                                    showKeyEditor();
                                    prevState = -1;
                                    break;
                                }
                                // A captured key is stored as a game action with 0x10000000 when
                                // it has one, otherwise as the raw code with 0x20000000, the
                                // encoding of keyBindings. Setting state and prevState to -1 makes
                                // the next frame see a change into 22 and rebuild the editor with
                                // the new key.
                                if (GameEngine.pendingKey != -1) {
                                    int gameAction;
                                    try {
                                        gameAction = getGameAction(GameEngine.pendingKey);
                                    } catch (Exception e) {
                                        gameAction = 0;
                                    }
                                    if (gameAction != 0) {
                                        GameEngine.pendingKey = 0x10000000 | gameAction;
                                    } else {
                                        GameEngine.pendingKey |= 0x20000000;
                                    }
                                    keyStash[keySlot] = GameEngine.pendingKey;
                                    keyStash[0] = 1;
                                    GameEngine.pendingKey = -1;
                                    state = -1;
                                    prevState = -1;
                                    nextState = 22;
                                    break;
                                }
                                GameEngine.sleepMillis(100L);
                                break;
                            // State 23 writes the edited pair back and returns to the key menu.
                            case 23:
                                saveKeyBinding();
                                nextState = 20;
                                break;
                            case 24:
                                menuList = null;
                                showOptionsMenu();
                                break;
                            case 25:
                                applyOptions();
                                break;
                            // State 30 shows the code for the saved game. restoreGame(null) only
                            // fills saveStats, which are then encoded with the same layout that
                            // state 7 decodes.
                            case 30: {
                                int[] codeLayout = {16, 2, 12, 10};
                                restoreGame(null);
                                queueMessageText(marginLeft, marginTop, marginRight, marginBottom, 0,
                                        new StringBuffer().append(GameEngine.menuText[19]).append("| |")
                                                .append(GameEngine.encodeCode(saveStats, codeLayout, 40)).toString(),
                                        "", GameEngine.menuText[17], 0, 4, null, 0, false);
                                break;
                            }
                            // An unknown state returns to the previous one.
                            default:
                                nextState = prevState;
                                break;
                        }
                        // The state change happens here, after the switch, so each case runs with
                        // the state it was chosen for. Full-screen mode is set again on every
                        // change.
                        prevState = state;
                        if (nextState != -1) {
                            state = nextState;
                            nextState = -1;
                            setFullScreenMode(fullScreen);
                            Displayable current;
                            if ((current = GameEngine.display.getCurrent()) == this || current == form || current == menuList) {
                                current.isShown();
                            }
                            // Entering play drops the screen image, forces a full redraw and shows
                            // the lower HUD bar for 5 s.
                            if (state == 1) {
                                screenImage = null;
                                GameEngine.collectGarbage();
                                fullRedraw = true;
                                GameEngine.messageDuration = 5000;
                                GameEngine.setTrack(2047, demo && !demoLocked);
                            }
                        }
                        // Below 5000 bytes of free heap, memory is collected before the next
                        // frame.
                        if (Runtime.getRuntime().freeMemory() < 5000L) {
                            GameEngine.collectGarbage();
                        }
                        int elapsed;
                        // Frames are paced to 50 ms: a 20 ms frame sleeps 30 ms, while a 70 ms
                        // frame sleeps 10 ms and the next frameTime is 70.
                        if ((elapsed = (int) (System.currentTimeMillis() - GameEngine.currentTime)) < 50) {
                            GameEngine.sleepMillis((long) (50 - elapsed));
                        } else {
                            GameEngine.sleepMillis(10L);
                        }
                        frameTime = Math.max(50, elapsed);
                        if (timer > 0) {
                            timer -= frameTime;
                        }
                        if (state == 1 && (secondTimer += frameTime) >= 1000) {
                            Displayable current;
                            if ((current = GameEngine.display.getCurrent()) == this || current == form || current == menuList) {
                                current.isShown();
                            }
                            secondTimer -= 1000;
                            secondsElapsed++;
                        }
                    }
                } catch (Exception e) {
                }
            }
            // After the loop ends, a game left in play comes back to the menu on the next start.
            GameEngine.gameThread = null;
            if (state == 1) {
                nextState = 4;
            }
        }
    }

    /**
     * The view is the screen size rounded down to a multiple of 8, minus the border on both sides,
     * plus one tile when pixels are left over. With width 170 and no border it is 168, and 2
     * leftover pixels add a tile; with width 176 and border 3 it is 170 with none left over.
     */
    public static final void updateScreenSize() {
        GameEngine.screenWidth = (short) (GameEngine.screenWidthOverride > 0 ? GameEngine.screenWidthOverride : GameEngine.canvas.getWidth());
        GameEngine.viewWidth = (short) ((GameEngine.screenWidth & ~7) - (frameWidth << 1));
        if (GameEngine.screenWidth - (frameWidth << 1) - GameEngine.viewWidth > 0) {
            GameEngine.viewWidth += GameEngine.tileSize;
        }
        GameEngine.screenHeight = (short) (GameEngine.screenHeightOverride > 0 ? GameEngine.screenHeightOverride : GameEngine.canvas.getHeight());
        GameEngine.viewHeight = (short) ((GameEngine.screenHeight & ~7) - (frameWidth << 1));
        if (GameEngine.screenHeight - (frameWidth << 1) - GameEngine.viewHeight > 0) {
            GameEngine.viewHeight += GameEngine.tileSize;
        }
        GameEngine.tilesX = (short) (GameEngine.viewWidth >> 3);
        GameEngine.tilesY = (short) (GameEngine.viewHeight >> 3);
        // Script variables 230 and 231 mirror the view size so scripts can read it.
        if (GameEngine.variables != null) {
            GameEngine.variables[230] = GameEngine.viewWidth;
            GameEngine.variables[231] = GameEngine.viewHeight;
        }
    }

    /**
     * Scrolls the text screen. Auto-scroll adds one line per autoScrollDelay; up and down move one
     * line and stop auto-scroll; fire jumps a page. With 20 lines and 8 visible, fire from offset
     * 0 goes to 8.
     */
    public static final void scrollMessage(int elapsed) {
        // Scrolling waits while a transition animates, except in state 5 itself.
        if (messageActive == 0 || state == 5) {
            if (autoScrollDelay > 0 && lineOffset < messageLines.length - visibleLines) {
                scrollTimer -= elapsed;
                if (scrollTimer < 0) {
                    lineOffset++;
                    scrollTimer = autoScrollDelay;
                    needsRedraw = true;
                }
            }
            if (scrollDir == UP && lineOffset > 0 || scrollDir == DOWN && lineOffset < messageLines.length - visibleLines) {
                scrollTimer -= elapsed;
                if (scrollTimer < 0) {
                    if (scrollDir == UP) {
                        lineOffset--;
                    } else {
                        lineOffset++;
                    }
                    // After a manual step the key is consumed, so another line needs another press
                    // or a repeat event.
                    scrollTimer = 50;
                    autoScrollDelay = 0;
                    scrollDir = 0;
                    needsRedraw = true;
                }
            } else if (scrollDir == FIRE && lineOffset < messageLines.length - visibleLines) {
                GameEngine.actionPending = false;
                lineOffset += visibleLines;
                scrollDir = 0;
                needsRedraw = true;
            }
        }
        if (needsRedraw && GameEngine.requestRepaint()) {
            needsRedraw = false;
        }
    }

    /**
     * Advances the transition queue. While an animation runs and no key is pending it only
     * repaints; otherwise the head entry ends when its timer runs out or a key is pressed.
     */
    public static final void updateTransition(int elapsed) {
        if (messageActive != 0 && !GameEngine.actionPending) {
            GameEngine.requestRepaint();
            return;
        }
        boolean advance = false;
        messageTimer -= elapsed;
        if (messageTimer < 0) {
            // The timer is reset to 30 s; a following entry replaces it with its own time.
            messageTimer = 30000;
            advance = true;
        }
        if (GameEngine.actionPending) {
            advance = true;
            GameEngine.actionPending = false;
        }
        if (advance) {
            messageActive = 0;
            GameEngine.requestRepaint();
            // Kinds 1, 4 and 7 keep the current screen image, and kind 4 restarts the animation;
            // other kinds release the image.
            switch (messageKind) {
                case 4:
                    messageActive = 1;
                    // fall through
                case 1:
                case 7:
                    GameEngine.dirty = false;
                    break;
                default:
                    screenImage = null;
                    GameEngine.collectGarbage();
                    break;
            }
            // The remaining entries move down by one so index 0 is always the entry shown.
            for (int i = 0; i < queueCount - 1; i++) {
                queueScreen[i] = queueScreen[i + 1];
                queueType[i] = queueType[i + 1];
                queueTime[i] = queueTime[i + 1];
                queueColor[i] = queueColor[i + 1];
                queueExtra1[i] = queueExtra1[i + 1];
                queueExtra2[i] = queueExtra2[i + 1];
            }
            queueCount--;
            if (queueCount > 0) {
                // The next entry's image and time are loaded and its animation started.
                screenImage = loadScreenImage(queueScreen[0]);
                messageTimer = queueTime[0];
                messageActive = 1;
            }
            // With the queue empty, the image is released by kind as above, except that kinds 2
            // and 6 keep it, and the loop moves to returnState.
            if (queueCount == 0) {
                messageActive = 0;
                queueCount = 0;
                switch (messageKind) {
                    case 4:
                        messageActive = 1;
                        // fall through
                    case 1:
                    case 7:
                        GameEngine.dirty = false;
                        break;
                    case 2:
                    case 6:
                        break;
                    default:
                        screenImage = null;
                        GameEngine.collectGarbage();
                        break;
                }
                nextState = returnState;
                messageKind = -1;
            }
        } else {
            GameEngine.requestRepaint();
            GameEngine.sleepMillis(50L);
        }
    }

    /**
     * An object is hidden when the base class says so. Otherwise objects with field 42 at 0 or
     * more are always shown, and the rest only on the current layer, or on any layer when field 2
     * is -1.
     */
    public final boolean isHidden(int index) {
        if (super.isHidden(index)) {
            return true;
        }
        short[] object;
        if ((object = GameEngine.objects[index])[42] >= 0) {
            return false;
        }
        if (object[2] != -1 && object[2] != GameEngine.currentLayer) {
            return true;
        }
        return false;
    }

    /**
     * Each level in resource 2 is a header chunk whose first byte is its map record count,
     * followed by those records and one code record, so the next level starts count + 2 chunks
     * later. Headers with counts 3 and 1 sit at offsets 0 and 5, and the walk ends at 8.
     */
    public static final int countLevels(int dataSet) {
        int records = GameEngine.getResourceCount(2);
        int count = 0;
        for (int offset = 0; offset < records; offset += (GameEngine.readResourceChunk(2, offset, dataSet)[0] & 0xff) + 2) {
            count++;
        }
        return count;
    }

    /**
     * Loads a level and enters it. The hero is carried over, rebuilt from the save, or created
     * from saveStats; the level's records are copied into the working stores; assets are loaded;
     * the code record is run; items are restored; and the stored layer is entered. Failures queue
     * an alert and return false.
     */
    public static final boolean loadLevel(int level, int dataSet, boolean fromSave) {
        try {
            short[][] savedItems = null;
            // Screen 0, the frame background, sits behind the loading bar.
            screenImage = loadScreenImage(0);
            // When loading from the save, restoreGame applies it and fills savedItems, and the
            // level and data set come from the save rather than the arguments.
            if (fromSave) {
                restoreGame(savedItems = new short[6][]);
                level = levelIndex;
                dataSet = GameEngine.loadMode;
                GameEngine.collectGarbage();
            }
            GameEngine.groupTypes = new short[5];
            GameEngine.groupMembers = new short[5][];
            short[] carriedItems = null;
            GameEngine.objectCount = 0;
            // An existing hero is carried into the new level and all other objects are cleared;
            // without a save, its items are kept as type ids and recreated after loading.
            if (GameEngine.playerState != null) {
                GameEngine.objects[GameEngine.playerIndex] = GameEngine.playerState;
                GameEngine.registerGroup(GameEngine.playerIndex);
                GameEngine.objectCount++;
                if (savedItems == null) {
                    carriedItems = new short[6];
                    for (int slot = 55; slot <= 60; slot++) {
                        // Items are kept only as their type (field 0) because the object table is
                        // cleared below.
                        carriedItems[slot - 55] = GameEngine.playerState[slot] == -1 ? -1 : GameEngine.objects[GameEngine.playerState[slot]][0];
                        GameEngine.playerState[slot] = -1;
                    }
                }
                // Slots from 1 up are cleared; restoreGame puts the hero at index 0.
                for (int i = 1; i < GameEngine.objects.length; i++) {
                    GameEngine.objects[i] = null;
                }
            } else {
                for (int i = 0; i < GameEngine.objects.length; i++) {
                    GameEngine.objects[i] = null;
                }
                // Without a hero, the templates and sprite data are loaded just long enough to
                // spawn object type 256 as the hero, and freed again.
                loadMapData(dataSet);
                loadSpriteData(dataSet);
                GameEngine.playerState = GameEngine.objects[GameEngine.playerIndex = GameEngine.spawnObject(256, 0, 0, 0)];
                GameEngine.objectTemplates = null;
                GameEngine.spriteFrames = null;
                GameEngine.spriteRegions = null;
                GameEngine.collectGarbage();
                GameEngine.variables[234] = (short) GameEngine.playerIndex;
                int heroLevel;
                // Finds the first level whose getXpForLevel threshold is not below saveStats[0].
                // If thresholds for levels 1 and 2 were 10 and 30 and the value 25, the loop stops
                // at 1, so field 49 becomes 0 before levelUp(true) runs.
                for (heroLevel = 0; GameEngine.getXpForLevel(heroLevel + 1, false) < saveStats[0]; heroLevel++) {
                }
                GameEngine.playerState[49] = (short) (heroLevel - 1);
                GameEngine.canvas.levelUp(true);
                GameEngine.playerState[46] = (short) saveStats[0];
                GameEngine.manaValue = saveStats[0];
                GameEngine.playerState[54] = (short) saveStats[2];
                GameEngine.playerState[50] = (short) saveStats[3];
            }
            GameEngine.variables[230] = GameEngine.viewWidth;
            GameEngine.variables[231] = GameEngine.viewHeight;
            GameEngine.collectGarbage();
            int offset = 0;
            // The state is saved and set to 9 with kind 8, so paint shows the loading bar while
            // the level loads; it is restored before a successful return.
            int savedState = state;
            state = 9;
            messageKind = 8;
            GameEngine.openResource(2);
            levelCount = countLevels(dataSet);
            // Skips earlier levels by the same chunk arithmetic as countLevels.
            for (int i = 0; i < level; i++) {
                offset += (GameEngine.readResourceChunk(2, offset, dataSet)[0] & 0xff) + 2;
            }
            GameEngine.loadProgress = 0;
            GameEngine.requestRepaint();
            GameEngine.levelRecordStart = offset;
            byte[] header;
            if ((header = GameEngine.readResourceChunk(2, offset, dataSet)) == null) {
                if (GameEngine.menuText == null) {
                    GameEngine.menuText = readLines(-1, null);
                }
                showAlert(GameEngine.menuText[22], GameEngine.menuText[23], 4, -1);
                return false;
            }
            // recordCountValue is the number of map records, which also bounds the layers
            // enterLevel accepts.
            GameEngine.recordCountValue = header[0];
            RecordStore store = null;
            try {
                // copy the level's map records and its code record into the working stores
                GameEngine.closeStore(store = GameEngine.openStore("level"));
                GameEngine.closeStore(store = GameEngine.openStore("code"));
                // Chunks 1 to count go into "level", where map record n is layer n - 1; the final
                // chunk goes into "code".
                for (int i = 1; i <= GameEngine.recordCountValue + 1; i++) {
                    byte[] data = GameEngine.readResourceChunk(2, GameEngine.levelRecordStart + i, dataSet);
                    (store = RecordStore.openRecordStore(i <= GameEngine.recordCountValue ? "level" : "code", true))
                            .addRecord(data, 0, data.length);
                    GameEngine.closeStore(store);
                    Thread.yield();
                    GameEngine.collectGarbage();
                    // Copying fills the bar to 75 %; for example with 4 records the second one
                    // shows 30 %.
                    GameEngine.loadProgress = (byte) (75 * i / (GameEngine.recordCountValue + 1));
                    GameEngine.requestRepaint();
                }
                GameEngine.closeResource();
                GameEngine.collectGarbage();
                loadAssets(level, dataSet);
            } catch (Exception e) {
                GameEngine.closeStore(store);
                if (GameEngine.menuText == null) {
                    GameEngine.menuText = readLines(-1, null);
                }
                showAlert(GameEngine.menuText[24], GameEngine.menuText[25], 4, -1);
                return false;
            }
            GameEngine.loadProgress = 100;
            GameEngine.requestRepaint();
            GameEngine.collectGarbage();
            RecordStore codeStore;
            // getNextRecordID() - 1 is the id of the code record just added, which is passed to
            // runScriptAt with offset 0.
            GameEngine.runScriptAt((codeStore = RecordStore.openRecordStore("code", false)).getRecord(codeStore.getNextRecordID() - 1), 0);
            GameEngine.closeStore(codeStore);
            // Carried items are spawned again in order and packed to the front: types {-1, 7, -1,
            // 9} fill slots 55 and 56.
            if (carriedItems != null) {
                int slot = 0;
                for (int i = 0; i < carriedItems.length; i++) {
                    if (carriedItems[i] != -1) {
                        GameEngine.playerState[slot++ + 55] = GameEngine.spawnObject(carriedItems[i], -1, 0, 0);
                    }
                }
            } else {
                // From a save, a slot's object id is kept when the object there has the saved
                // type, and gets the saved fields; otherwise an object of the saved type is
                // spawned and given those fields.
                for (int slot = 55; slot <= 60; slot++) {
                    if (GameEngine.playerState[slot] != -1) {
                        boolean matches = true;
                        try {
                            if (GameEngine.objects[GameEngine.playerState[slot]][0] == savedItems[slot - 55][0]) {
                                GameEngine.objects[GameEngine.playerState[slot]] = savedItems[slot - 55];
                            } else {
                                matches = false;
                            }
                        } catch (Exception e) {
                            matches = false;
                        }
                        if (!matches) {
                            GameEngine.playerState[slot] = GameEngine.spawnObject(savedItems[slot - 55][0], -2, 0, 0);
                            GameEngine.objects[GameEngine.playerState[slot]] = savedItems[slot - 55];
                        }
                    }
                }
            }
            // Layer 0 is entered at the start position with savedPos cleared (entry -1); another
            // stored layer uses -2, which keeps the position restored from the save.
            if (GameEngine.recordCountValue > 0) {
                int entry;
                if (GameEngine.currentLayer == 0) {
                    savedPos[0] = -1;
                    entry = -1;
                } else {
                    entry = -2;
                }
                enterLevel(GameEngine.currentLayer, entry, false, -1, -1);
            }
            state = savedState;
            return true;
        } catch (Exception e) {
            if (GameEngine.menuText == null) {
                GameEngine.menuText = readLines(-1, null);
            }
            showAlert(GameEngine.menuText[22], new StringBuffer().append(GameEngine.menuText[23]).append(" ").append(e).toString(), 4, -1);
            return false;
        }
    }

    /**
     * Empties the queue and queues a one-second loading screen (kind 1) whose end enters state 0,
     * which loads levelIndex.
     */
    public static final void resetMessageQueue() {
        queueCount = 0;
        messageActive = 0;
        GameEngine.loadProgress = 0;
        queueMessage(0, 1000, 1, 1, 0, 0, -1, 0);
    }

    /**
     * Switches to map layer level. It reads map record level + 1, runs the leaving layer's script
     * entry, clears the objects, parses the header, places the hero, resets the camera and redraw
     * state, and runs the entered layer's entry. A level outside 0 to recordCountValue - 1 is
     * ignored.
     */
    public static final void enterLevel(int level, int exitObject, boolean showLoading, int x, int y) {
        GameEngine.closeResource();
        if (level >= 0 && level < GameEngine.recordCountValue) {
            clearParticles();
            if (showLoading) {
                GameEngine.loading = true;
                GameEngine.requestRepaint();
            }
            GameEngine.mapData = null;
            if (showLoading) {
                // A change made with the loading display also writes a checkpoint save (mode 0).
                saveGame(0);
            }
            RecordStore store = null;
            try {
                GameEngine.mapData = (store = RecordStore.openRecordStore("level", true)).getRecord(level + 1);
                GameEngine.mapDataLength = GameEngine.mapData.length;
            } catch (Exception e) {
            }
            GameEngine.closeStore(store);
            GameEngine.collectGarbage();
            // Variable 235 is -1 while the leave script and the object cleanup run, and gets its
            // old value back after resumePlay.
            short savedScript = GameEngine.variables[235];
            GameEngine.variables[235] = -1;
            try {
                // Script entries are 5 apart: leaving layer 1 uses offset ((1 << 1) + 2) * 5 = 20,
                // and entering layer 2 later uses ((2 << 1) + 1) * 5 = 25.
                GameEngine.runScriptAt((store = RecordStore.openRecordStore("code", true)).getRecord(1), ((GameEngine.currentLayer << 1) + 2) * 5);
            } catch (Exception e) {
            }
            GameEngine.closeStore(store);
            for (int i = GameEngine.objects.length - 1; i >= 0; i--) {
                GameEngine.collectObject(i);
            }
            GameEngine.collectGarbage();
            // level header: width, height, start x, start y, start direction, exit count
            GameEngine.mapWidthTiles = (short) ((GameEngine.mapData[0] & 0xff) + ((GameEngine.mapData[1] & 0xff) << 8));
            GameEngine.mapHeightTiles = (short) ((GameEngine.mapData[2] & 0xff) + ((GameEngine.mapData[3] & 0xff) << 8));
            short startX = (short) ((GameEngine.mapData[4] & 0xff) + ((GameEngine.mapData[5] & 0xff) << 8));
            short startY = (short) ((GameEngine.mapData[6] & 0xff) + ((GameEngine.mapData[7] & 0xff) << 8));
            short startDir = (short) GameEngine.mapData[8];
            // Each exit takes 4 bytes after the 10-byte header, so with 3 exits the tile data
            // starts at 22.
            GameEngine.tileIndexOffset = 10 + (GameEngine.mapData[9] << 2);
            GameEngine.mapPixelWidth = (short) (GameEngine.mapWidthTiles << 3);
            GameEngine.mapPixelHeight = (short) (GameEngine.mapHeightTiles << 3);
            GameEngine.viewWCopy = GameEngine.viewWidth;
            GameEngine.viewHCopy = GameEngine.viewHeight;
            // The scroll size is capped by the map, so a small map is not scrolled past its edge.
            if (GameEngine.viewWCopy > GameEngine.mapPixelWidth) {
                GameEngine.viewWCopy = GameEngine.mapPixelWidth;
            }
            if (GameEngine.viewHCopy > GameEngine.mapPixelHeight) {
                GameEngine.viewHCopy = GameEngine.mapPixelHeight;
            }
            GameEngine.halfW = (short) (GameEngine.viewWCopy >> 1);
            GameEngine.halfH = (short) (GameEngine.viewHCopy >> 1);
            viewDirty = true;
            if (exitObject < 0) {
                // Re-entering layer 0 without coordinates uses savedPos with the direction
                // reversed: (2 + 4) % 8 = 6.
                if (level == 0 && savedPos[0] != -1 && (x < 0 || y < 0)) {
                    GameEngine.playerState[3] = savedPos[0];
                    GameEngine.playerState[4] = savedPos[1];
                    GameEngine.setDirection(GameEngine.playerIndex, (savedPos[2] + 4) % 8);
                } else {
                    if (level == -1) {
                        level = 0;
                    }
                    // Entry -1 stores the checkpoint from savedPlayerState as savedPos, then uses
                    // the header start or the given x and y; -2 leaves the hero where it is.
                    if (exitObject == -1) {
                        savedPos[0] = GameEngine.savedPlayerState[0];
                        savedPos[1] = GameEngine.savedPlayerState[1];
                        savedPos[2] = GameEngine.savedPlayerState[2];
                        if (x < 0 && y < 0) {
                            GameEngine.playerState[3] = startX;
                            GameEngine.playerState[4] = startY;
                            GameEngine.setDirection(GameEngine.playerIndex, startDir);
                        } else {
                            GameEngine.playerState[3] = (short) x;
                            GameEngine.playerState[4] = (short) y;
                        }
                    }
                }
            } else {
                // With an exit object the hero is placed by moveObject while currentObject is that
                // exit, and currentObject is then restored.
                int previousActive = GameEngine.currentObject;
                GameEngine.currentObject = (short) exitObject;
                GameEngine.moveObject(GameEngine.playerIndex, true, true);
                GameEngine.currentObject = previousActive;
            }
            GameEngine.currentLayer = (byte) level;
            GameEngine.playerState[2] = (short) GameEngine.currentLayer;
            GameEngine.variables[233] = (short) GameEngine.currentLayer;
            GameEngine.variables[232] = (short) (levelIndex + 2);
            // The camera jumps straight to its target instead of scrolling, and every object's
            // draw state and the dirty list are reset.
            updateCamera(true);
            GameEngine.cameraX = camTargetX;
            GameEngine.cameraY = camTargetY;
            GameEngine.cacheX = GameEngine.cameraX - GameEngine.tileSize;
            GameEngine.cacheY = GameEngine.cameraY - GameEngine.tileSize;
            for (int i = 0; i < GameEngine.objectDrawState.length; i++) {
                GameEngine.objectDrawState[i] = -1;
            }
            for (int i = 0; i < GameEngine.dirtyList.length; i++) {
                GameEngine.dirtyList[i] = -1;
            }
            GameEngine.dirtyCount = 0;
            GameEngine.rebuildVisibleObjects(false);
            GameEngine.cachedTileValue = -32768;
            GameEngine.cachedTileIndex = -1;
            resumePlay();
            GameEngine.variables[235] = savedScript;
            try {
                GameEngine.runScriptAt((store = RecordStore.openRecordStore("code", true)).getRecord(1), ((level << 1) + 1) * 5);
            } catch (Exception e) {
            }
            GameEngine.closeStore(store);
            GameEngine.collectGarbage();
            GameEngine.currentTime = System.currentTimeMillis();
            GameEngine.loading = false;
        }
    }

    /**
     * Moves to level level, or to the next one for -1. Past the last level the game ends with save
     * mode 2 and a 10-second screen 3 leads to the credits (state 17), or to the code page (30)
     * when levelIndex is 0.
     */
    public static final void advanceLevel(int level) {
        if (level == -1) {
            levelIndex++;
        } else {
            levelIndex = level;
        }
        if (levelIndex >= levelCount) {
            inGame = false;
            saveGame(2);
            if (GameEngine.menuText == null) {
                GameEngine.menuText = readLines(-1, null);
            }
            queueCount = 0;
            if (levelIndex + 2 > 2) {
                queueMessage(3, 10000, 1, 0, 17, -1, -1, 0);
                return;
            }
            queueMessage(3, 10000, 1, 0, 30, 0, -1, 0);
            return;
        }
        try {
            GameEngine.collectGarbage();
        } catch (Exception e) {
        }
        // A new level starts at layer 0 with a checkpoint save and the loading screen that enters
        // state 0.
        GameEngine.currentLayer = 0;
        saveGame(0);
        resetMessageQueue();
    }

    /**
     * Finds which open run of border tiles on the given map side contains the tile,
     * storing the run's first position in borderPos.
     */
    public static final int findBorderIndex(int side, int tileX, int tileY) {
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        switch (side) {
            case 0:
                startX = 0;
                startY = 0;
                endX = GameEngine.mapWidthTiles - 1;
                endY = 0;
                break;
            case 1:
                startX = GameEngine.mapWidthTiles - 1;
                startY = 0;
                endX = startX;
                endY = GameEngine.mapHeightTiles - 1;
                break;
            case 2:
                startX = 0;
                startY = GameEngine.mapHeightTiles - 1;
                endX = GameEngine.mapWidthTiles - 1;
                endY = startY;
                break;
            case 3:
                startX = 0;
                startY = 0;
                endX = 0;
                endY = GameEngine.mapHeightTiles - 1;
                break;
            default:
                break;
        }
        int from;
        int to;
        int fixed;
        boolean horizontal;
        // The side's longer extent is scanned: top and bottom sides along x, left and right along
        // y.
        if (endX - startX > endY - startY) {
            from = startX;
            to = endX;
            fixed = startY;
            horizontal = true;
        } else {
            from = startY;
            to = endY;
            fixed = startX;
            horizontal = false;
        }
        int runStart = -1;
        int runIndex = 0;
        boolean inRun = false;
        // One step past the end closes a run that reaches the corner. On a top row 6 tiles wide
        // with a blocking tile at x = 2, the runs are [0, 1] and [3, 5], so tile (4, 0) sets
        // borderPos to 3 and returns 1.
        for (int pos = from; pos <= to + 1; pos++) {
            boolean open;
            if (pos > to) {
                open = false;
            } else {
                open = checkTileFlag((horizontal ? pos : fixed) + (horizontal ? fixed : pos) * GameEngine.mapWidthTiles) != 2;
            }
            if (open && !inRun) {
                runStart = pos;
                inRun = true;
            } else if (!open && inRun) {
                int runEnd = pos - 1;
                inRun = false;
                if (horizontal && runStart <= tileX && runEnd >= tileX && fixed == tileY
                        || !horizontal && fixed == tileX && runStart <= tileY && runEnd >= tileY) {
                    borderPos = runStart;
                    return runIndex;
                }
                runIndex++;
                runStart = -1;
            }
        }
        return -1;
    }

    /**
     * Finds the exit for side and run among the 4-byte exit records after the header. The fourth
     * byte of each record holds the side in its top two bits and the run in the low six, so 0x82
     * is side 2, run 2; the record's index is returned, or -1.
     */
    public static final int findExit(int side, int run) {
        if (run < 0) {
            return -1;
        }
        int index = 0;
        for (int offset = 13; offset < GameEngine.tileIndexOffset; offset += 4) {
            int exitSide = (GameEngine.mapData[offset] & 0xff) >> 6 & 0xff;
            int exitRun;
            if ((exitRun = GameEngine.mapData[offset] & 0x3f) == run && exitSide == side) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Collision check for currentObject moving to x, y. It returns 132 on overlap with another
     * solid object, 130 when types 1 and 8 would leave the view, a tile result from
     * checkCollision, 133 after an exit changed the layer, 131 off the map without one, and
     * otherwise the base result.
     */
    public final int getTileFlags(int x, int y) {
        short[] object = GameEngine.objects[GameEngine.currentObject];
        if (x == object[3] && y == object[4]) {
            return super.getTileFlags(x, y);
        }
        // The box is shrunk by 2; a quarter of it on each side must stay inside the map for the
        // normal checks.
        int width = object[9] - 2;
        int height = object[10] - 2;
        int quarterW = width >> 2;
        int quarterH = height >> 2;
        if (x - quarterW >= 0 && x + quarterW <= GameEngine.mapPixelWidth && y - quarterH >= 0 && y + quarterH <= GameEngine.mapPixelHeight) {
            short direction = GameEngine.getDirection(GameEngine.currentObject, x, y, false);
            int areaX = x;
            int areaY = y;
            int areaW = width;
            int areaH = height;
            // reach is -1 for the hero, so its box below loses one pixel. With a box 16 wide
            // (width 14) facing 2: half is 7, areaX moves by 8 and areaW becomes 6.
            short reach = GameEngine.currentObject == GameEngine.playerIndex ? -1 : object[8];
            int shift = 0;
            // shift 1 halves both boxes' heights in the overlap test when the hero moves.
            if (GameEngine.currentObject == GameEngine.playerIndex) {
                // the hero only collides with the half of its box it is facing
                shift = 1;
                switch (object[11]) {
                    case 0:
                        areaH = (areaH >> 1) + reach;
                        break;
                    case 2: {
                        int half = areaW >> 1;
                        areaX += half - reach;
                        areaW = half + reach;
                        break;
                    }
                    case 4: {
                        int half = areaH >> 1;
                        areaY += half - reach;
                        areaH = half + reach;
                        break;
                    }
                    case 6:
                        areaW = (areaW >> 1) + reach;
                        break;
                    default:
                        break;
                }
            }
            // Only objects with field 23 at 0 collide with each other; the mover itself, the
            // object in its field 21, objects with field 13 at -1 and those with field 20 at 1001
            // are skipped.
            if (object[23] == 0) {
                short[] ids = GameEngine.visibleObjects;
                int count = GameEngine.visibleCount;
                for (int i = 0; i < count; i++) {
                    short id = ids[i];
                    short[] other = GameEngine.objects[id];
                    if (id != GameEngine.currentObject && id != object[21] && other != null && other[23] == 0 && other[13] != -1 && other[20] != 1001) {
                        int otherX = other[3] + 1;
                        int otherY = other[4] + 1;
                        int otherW = other[9] - 2;
                        int otherH = other[10] - 2;
                        // For the hero, type 10 objects get a box 1.5 times as tall that is
                        // shifted up: with field 10 at 16, otherH is 14 + 7 = 21 and otherY moves
                        // up by 4.
                        if (GameEngine.currentObject == GameEngine.playerIndex && other[1] == 10) {
                            otherH += otherH >> 1;
                            otherY -= other[10] >> 2;
                        }
                        if (GameEngine.rectsOverlap(areaX, areaY, areaW, areaH >> shift, otherX, otherY, otherW, otherH >> shift)) {
                            return 132;
                        }
                    }
                }
            }
            // Types 1 and 8 must stay inside the camera view, else 130; inside, only flag 2
            // blocks, and type 1 stores its new position in pointerPos.
            switch (object[1]) {
                case 1:
                case 8:
                    if (x - quarterW - GameEngine.cameraX >= 0 && x + quarterW - GameEngine.cameraX <= GameEngine.viewWCopy
                            && y - quarterH - GameEngine.cameraY >= 0 && y + quarterH - GameEngine.cameraY <= GameEngine.viewHCopy) {
                        int hit;
                        if ((hit = checkCollision(x, y, 2, 2, direction)) == 0) {
                            if (object[1] == 1) {
                                GameEngine.pointerPos[0] = x;
                                GameEngine.pointerPos[1] = y;
                            }
                            break;
                        }
                        return hit;
                    }
                    return 130;
                default: {
                    // Other types are blocked by tile flags 1 and 2.
                    int hit;
                    if ((hit = checkCollision(x, y, 1, 2, direction)) != 0) {
                        return hit;
                    }
                    break;
                }
            }
            return super.getTileFlags(x, y);
        }
        if (GameEngine.currentObject == 0) {
            // the hero left the map: look for an exit on the border it crossed
            int tileX;
            if ((tileX = x >> 3) < 0) {
                tileX = 0;
            }
            // Tile positions past the map side are pulled back to the last tile.
            if (tileX >= GameEngine.mapWidthTiles) {
                tileX = GameEngine.mapWidthTiles - 1;
            }
            int tileY;
            if ((tileY = y >> 3) < 0) {
                tileY = 0;
            }
            if (tileY >= GameEngine.mapHeightTiles) {
                tileY = GameEngine.mapHeightTiles - 1;
            }
            int exit = -1;
            int side = 0;
            // The top and bottom sides are tried first; the left and right sides also try the tile
            // one row lower when the first try finds nothing.
            if (tileY == 0) {
                side = 0;
                exit = findExit(0, findBorderIndex(0, tileX, tileY));
            } else if (tileY == GameEngine.mapHeightTiles - 1) {
                side = 2;
                exit = findExit(2, findBorderIndex(2, tileX, tileY));
            }
            if (exit < 0) {
                if (tileX == 0) {
                    side = 3;
                    if ((exit = findExit(3, findBorderIndex(3, tileX, tileY))) == -1) {
                        exit = findExit(3, findBorderIndex(3, tileX, tileY + 1));
                    }
                } else if (tileX == GameEngine.mapWidthTiles - 1) {
                    side = 1;
                    if ((exit = findExit(1, findBorderIndex(1, tileX, tileY))) == -1) {
                        exit = findExit(1, findBorderIndex(1, tileX, tileY + 1));
                    }
                }
            }
            if (exit >= 0) {
                // An exit is only taken while the hero faces that side, side * 2, within one step:
                // for side 1, facings 1, 2 and 3 match.
                for (int turn = -1; turn <= 1; turn++) {
                    if ((GameEngine.playerState[11] + turn) % 8 == side << 1) {
                        // The target is the exit's tile times 8 plus the hero's offset along the
                        // run; sides 1 and 2 also add half the hero's size.
                        int offset = 10 + (exit << 2);
                        int targetY = GameEngine.mapData[offset++] << 3;
                        int targetX = GameEngine.mapData[offset++] << 3;
                        int runPos = borderPos << 3;
                        switch (side) {
                            case 0:
                                targetX += x - runPos;
                                break;
                            case 1:
                                targetX += GameEngine.playerState[9] >> 1;
                                targetY += y - runPos;
                                break;
                            case 2:
                                targetY += GameEngine.playerState[10] >> 1;
                                targetX += x - runPos;
                                break;
                            case 3:
                                targetY += y - runPos;
                                break;
                            default:
                                break;
                        }
                        byte targetLevel;
                        // A negative target level is not taken and the method returns 131.
                        if ((targetLevel = GameEngine.mapData[offset]) >= 0) {
                            enterLevel(targetLevel, -1, true, targetX, targetY);
                            return 133;
                        }
                    }
                }
            }
        }
        return 131;
    }

    /**
     * Tests the tiles at the leading edge of the box for a direction; diagonal directions take the
     * larger result of their two neighbours. A tile whose flag lies in [minFlag, maxFlag] gives
     * flag | 0x80, so a blocking flag 2 gives 130; otherwise a non-zero flag of the last tile
     * checked is returned, else 0.
     */
    public static final int checkCollision(int x, int y, int minFlag, int maxFlag, int direction) {
        short height;
        int quarter = (height = GameEngine.objects[GameEngine.currentObject][10]) >> 2;
        switch (direction) {
            case 0:
            case 4: {
                int row;
                // Direction 0 tests the row at y plus half a quarter of the height, direction 4
                // the row at y plus half the height; both are clamped to the map.
                if ((row = y + ((direction == 0 ? quarter : height) >> 1) >> 3) < 0) {
                    row = 0;
                } else if (row >= GameEngine.mapHeightTiles) {
                    row = GameEngine.mapHeightTiles - 1;
                }
                int firstCol;
                // Columns span x - 6 to x + 6: for x = 20 these are tiles 1 to 3.
                if ((firstCol = x - 7 + 1 >> 3) < 0) {
                    firstCol = 0;
                } else if (firstCol >= GameEngine.mapWidthTiles) {
                    firstCol = GameEngine.mapWidthTiles - 1;
                }
                int lastCol;
                if ((lastCol = x + 7 - 1 >> 3) < 0) {
                    lastCol = 0;
                } else if (lastCol >= GameEngine.mapWidthTiles) {
                    lastCol = GameEngine.mapWidthTiles - 1;
                }
                int tile = firstCol + GameEngine.mapWidthTiles * row;
                int flag = 0;
                int col = firstCol;
                while (col <= lastCol) {
                    if (GameEngine.inRange(flag = checkTileFlag(tile), minFlag, maxFlag)) {
                        return flag | 0x80;
                    }
                    col++;
                    tile++;
                }
                if (flag != 0) {
                    return flag;
                }
                break;
            }
            case 1:
                return Math.max(checkCollision(x, y, minFlag, maxFlag, 2), checkCollision(x, y, minFlag, maxFlag, 0));
            case 2:
            case 6: {
                int col;
                // Direction 6 tests the column at x - 9 (-17 >> 1 is -9), and direction 2 the one
                // at x + 8; rows run from y plus a quarter of the height to y plus half of it
                // minus 1.
                if ((col = x + ((direction == 6 ? -17 : 17) >> 1) >> 3) < 0) {
                    col = 0;
                } else if (col >= GameEngine.mapWidthTiles) {
                    col = GameEngine.mapWidthTiles - 1;
                }
                int firstRow;
                if ((firstRow = y + quarter >> 3) < 0) {
                    firstRow = 0;
                } else if (firstRow >= GameEngine.mapHeightTiles) {
                    firstRow = GameEngine.mapHeightTiles - 1;
                }
                int lastRow;
                if ((lastRow = y + (height >> 1) - 1 >> 3) < 0) {
                    lastRow = 0;
                } else if (lastRow >= GameEngine.mapHeightTiles) {
                    lastRow = GameEngine.mapHeightTiles - 1;
                }
                int tile = col + GameEngine.mapWidthTiles * firstRow;
                int flag = 0;
                int row = firstRow;
                while (row <= lastRow) {
                    if (GameEngine.inRange(flag = checkTileFlag(tile), minFlag, maxFlag)) {
                        return flag | 0x80;
                    }
                    row++;
                    tile += GameEngine.mapWidthTiles;
                }
                if (flag != 0) {
                    return flag;
                }
                break;
            }
            case 3:
                return Math.max(checkCollision(x, y, minFlag, maxFlag, 2), checkCollision(x, y, minFlag, maxFlag, 4));
            case 5:
                return Math.max(checkCollision(x, y, minFlag, maxFlag, 6), checkCollision(x, y, minFlag, maxFlag, 4));
            case 7:
                return Math.max(checkCollision(x, y, minFlag, maxFlag, 6), checkCollision(x, y, minFlag, maxFlag, 0));
            default:
                break;
        }
        return 0;
    }

    /**
     * Returns 2 for a blocking tile, 1 for a tile with a non-zero value, else 0.
     */
    public static final int checkTileFlag(int tile) {
        if (GameEngine.tileSetData == null) {
            return 0;
        }
        int index = GameEngine.getTileIndex(tile);
        byte flags;
        // The sign bit of a tile's flag byte marks it passable; a clear bit means blocking.
        if (((flags = GameEngine.tileSetData[index]) & 0x80) == 0) {
            return 2;
        }
        if ((flags & 0x7f) > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Loads everything a level draws with and reports progress: 80 after the map and sprite data,
     * 85 after the images, 85 to 95 during loadResources, then 100. The state is restored at the
     * end.
     */
    public static final void loadAssets(int level, int dataSet) {
        int savedState = state;
        loadMapData(dataSet);
        loadSpriteData(dataSet);
        GameEngine.loadProgress = 80;
        GameEngine.requestRepaint();
        loadSprites();
        GameEngine.loadProgress = 85;
        GameEngine.requestRepaint();
        GameEngine.menuStrings = readLines(GameEngine.loadMode, null);
        GameEngine.loadResources(dataSet, 85, 95);
        if (level != loadedLevel) {
            GameEngine.tileImages = null;
        }
        // The level script comes from chunk 0 of resource 7.
        GameEngine.loadScript(GameEngine.readResourceChunk(7, 0, dataSet), false);
        GameEngine.loadProgress = 100;
        GameEngine.requestRepaint();
        if (dataSet == 0) {
            GameEngine.closeResource();
        }
        state = savedState;
    }

    /**
     * Reads every chunk of resource 4 into objectTemplates, one array per chunk index.
     */
    public static final void loadMapData(int dataSet) {
        GameEngine.openResource(4);
        int count;
        GameEngine.objectTemplates = new byte[count = GameEngine.getResourceCount(4)][];
        for (int i = 0; i < count; i++) {
            GameEngine.objectTemplates[i] = GameEngine.readResourceChunk(4, i, dataSet);
        }
        GameEngine.closeResource();
    }

    /**
     * Chunk 0 lists a sheet count, then per sheet an animation count, per animation a frame count,
     * and per frame a length byte followed by that many bytes. Chunk i + 1 holds sheet i's frame
     * regions, four bytes (x, y, w, h) per frame, as drawInventory reads them.
     */
    public static final void loadSpriteData(int dataSet) {
        GameEngine.openResource(0);
        byte[] data = GameEngine.readResourceChunk(0, 0, dataSet);
        int pos = 0;
        byte sheetCount;
        byte[][][][] maps = new byte[sheetCount = data[pos++]][][][];
        for (int sheet = 0; sheet < sheetCount; sheet++) {
            byte animCount = data[pos++];
            maps[sheet] = new byte[animCount][][];
            for (int anim = 0; anim < animCount; anim++) {
                byte frameCount = data[pos++];
                maps[sheet][anim] = new byte[frameCount][];
                for (int frame = 0; frame < frameCount; frame++) {
                    byte length = data[pos++];
                    maps[sheet][anim][frame] = new byte[length];
                    System.arraycopy(data, pos, maps[sheet][anim][frame], 0, length);
                    pos += length;
                }
            }
        }
        GameEngine.spriteFrames = maps;
        GameEngine.spriteRegions = new byte[GameEngine.spriteFrames.length][];
        for (int i = 0; i < GameEngine.spriteRegions.length; i++) {
            GameEngine.spriteRegions[i] = GameEngine.readResourceChunk(0, i + 1, dataSet);
        }
        GameEngine.closeResource();
    }

    /**
     * Loads tileset tileset: chunk tileset * 2 is the image, chunk tileset * 2 + 1 the tile size
     * followed by one flag byte per tile. dataSet -2 reads only the tile size.
     */
    public static final boolean loadTileset(int tileset, int dataSet) {
        GameEngine.openResource(6);
        if (dataSet != -2) {
            Image image;
            try {
                image = GameEngine.decodeImage(GameEngine.readResourceChunk(6, tileset << 1, dataSet));
            } catch (Exception e) {
                return false;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // tileBits is the number of 8-pixel tiles per image row, and the image is cut into
            // strips tileSize high, one per 8 pixels of height, using the tileSize already set
            // from the last read.
            GameEngine.tileBits = width >> 3;
            GameEngine.tileImages = new Image[height >> 3];
            int offsetY = 0;
            for (int row = 0; row < GameEngine.tileImages.length; row++) {
                Image rowImage;
                (rowImage = Image.createImage(width, GameEngine.tileSize)).getGraphics().drawImage(image, 0, -offsetY, GameEngine.drawAnchor);
                GameEngine.tileImages[row] = rowImage;
                offsetY += GameEngine.tileSize;
            }
        }
        byte[] data;
        GameEngine.tileSize = (data = GameEngine.readResourceChunk(6, (tileset << 1) + 1, Math.max(dataSet, 0)))[0];
        if (dataSet != -2) {
            GameEngine.tileSetData = new byte[data.length - 1];
            System.arraycopy(data, 1, GameEngine.tileSetData, 0, GameEngine.tileSetData.length);
            int length;
            GameEngine.tileIndexData = new byte[length = GameEngine.tileSetData.length];
            // tileIndexData maps each tile to its strip: with a 64-pixel-wide image there are 8
            // tiles per row, so tile 19 is in strip 2.
            for (int i = 0; i < length; i++) {
                GameEngine.tileIndexData[i] = (byte) (i / GameEngine.tileBits);
            }
        }
        GameEngine.closeResource();
        return true;
    }

    /**
     * Decodes every image of resource 1 and records its size; the gauge size comes from sprite 3,
     * and the digit cell is sprite 5 split into 11 columns and 2 rows.
     */
    public static final void loadSprites() {
        GameEngine.openResource(1);
        sprites = new Image[GameEngine.getResourceCount(1)];
        spriteWidths = new int[sprites.length];
        spriteHeights = new int[sprites.length];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = GameEngine.decodeImage(GameEngine.readResourceChunk(1, i, 0));
            if (sprites[i] != null) {
                spriteWidths[i] = sprites[i].getWidth();
                spriteHeights[i] = sprites[i].getHeight();
            }
        }
        GameEngine.closeResource();
        gaugeH = spriteHeights[3];
        gaugeW = spriteWidths[3];
        GameEngine.digitW = spriteWidths[5] / 11;
        GameEngine.digitH = spriteHeights[5] / 2;
    }

    /**
     * Reads CR separated UTF-8 text lines from a resource (dataSet -1) or a data record.
     */
    public static final String[] readLines(int dataSet, String path) {
        byte[] data;
        if (dataSet == -1) {
            if (path == null) {
                path = "/SystemText.bin";
            }
            StringBuffer buffer = new StringBuffer();
            try {
                // The stream is read byte by byte into a StringBuffer and copied back, so each
                // byte survives as its value from 0 to 255.
                InputStream in = GameEngine.midlet.getClass().getResourceAsStream(path);
                int read;
                while ((read = in.read()) != -1) {
                    buffer.append((char) read);
                }
                in.close();
            } catch (Exception e) {
            }
            data = new byte[buffer.length()];
            for (int i = buffer.length() - 1; i >= 0; i--) {
                data[i] = (byte) buffer.charAt(i);
            }
        } else {
            data = GameEngine.readResourceChunk(8, 0, dataSet);
        }
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            // Each CR ends a line, and the last byte ends the final line.
            if (data[i] == 13 || i == data.length - 1) {
                count++;
            }
        }
        String[] lines = new String[count];
        int start = 0;
        int line = 0;
        // For "A\r\nBC" there are two lines: the CR at 1 ends "A" and the next line starts at 3;
        // the last byte at 4 ends "BC", taking the length inclusive.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 13 || i == data.length - 1) {
                try {
                    lines[line++] = decodeUtf8(data, start, data[i] == 13 ? i - start : i - start + 1);
                } catch (Exception e) {
                }
                // skip the line feed after the carriage return
                i++;
                start = i + 1;
            }
        }
        return lines;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences; any other lead or continuation byte is
     * skipped one at a time. The bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
     */
    public static final String decodeUtf8(byte[] data, int offset, int length) {
        int pos = offset;
        StringBuffer buffer = new StringBuffer(length);
        while (pos < offset + length) {
            int lead;
            switch ((lead = data[pos] & 0xff) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    pos++;
                    buffer.append((char) lead);
                    continue;
                }
                case 12:
                case 13: {
                    pos += 2;
                    buffer.append((char) ((lead & 0x1f) << 6 | data[pos - 1] & 0x3f));
                    continue;
                }
                case 14: {
                    pos += 3;
                    byte second = data[pos - 2];
                    byte third = data[pos - 1];
                    // skip a byte order mark at the start of the data
                    if (pos == 3 && lead == 239 && second == -69 && third == -65) {
                        continue;
                    }
                    buffer.append((char) ((lead & 0xf) << 12 | (second & 0x3f) << 6 | (third & 0x3f) << 0));
                    continue;
                }
                default:
                    pos++;
                    continue;
            }
        }
        return buffer.toString();
    }

    /**
     * repaintBlocked keeps paint from running twice at once and tells requestRepaint callers that
     * a paint is in progress. While loading, only sprite 2 is drawn, centred.
     */
    public final void paint(Graphics graphics) {
        if (GameEngine.repaintBlocked) {
            return;
        }
        GameEngine.repaintBlocked = true;
        if (GameEngine.loading && GameEngine.showHud && sprites != null && sprites[2] != null) {
            graphics.drawImage(sprites[2], GameEngine.screenWidth - spriteWidths[2] >> 1, GameEngine.screenHeight - spriteHeights[2] >> 1, GameEngine.drawAnchor);
            GameEngine.repaintBlocked = false;
            return;
        }
        int imageX = 0;
        int imageY = 0;
        if (screenImage != null) {
            imageX = GameEngine.screenWidth - screenW >> 1;
            imageY = GameEngine.screenHeight - screenH >> 1;
        }
        // A pending dirty flag blacks out the whole screen once, except on the text screen, and
        // forces the next view draw to redraw the border.
        if (GameEngine.dirty && state != 5) {
            int[] clip = GameEngine.getClipRect(graphics);
            GameEngine.setClipRect(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            GameEngine.setClipFromArray(graphics, clip);
            GameEngine.dirty = false;
            fullRedraw = true;
        }
        switch (state) {
            // Play draws the cached view offset by viewX and the border, then health bars and
            // particles in view coordinates, and the HUD in screen coordinates.
            case 1:
                if (prevState != state) {
                    GameEngine.dirty = true;
                }
                if (GameEngine.dirty) {
                    GameEngine.setClipRect(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                }
                graphics.translate(GameEngine.viewX - graphics.getTranslateX() + frameWidth, GameEngine.viewY - graphics.getTranslateY() + frameWidth);
                drawView(graphics, true);
                if (GameEngine.hudSlotCount > 0) {
                    GameEngine.drawHealthBars(graphics);
                }
                if (GameEngine.effectCount > 0) {
                    drawParticles(graphics);
                }
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                drawHud(graphics);
                break;
            case 2:
            case 3:
            case 5:
                drawScreen(graphics, imageX, imageY);
                break;
            // The transition screen: with no animation running the screen rectangle is filled with
            // the entry's colour, otherwise one animation step is drawn.
            case 9: {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                if (screenImage == GameEngine.gameImage) {
                    GameEngine.setBounds(graphics, frameWidth, frameWidth, GameEngine.screenWidth - (frameWidth << 1), GameEngine.screenHeight - (frameWidth << 1));
                } else {
                    GameEngine.setBounds(graphics, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                }
                if (messageActive == 0) {
                    GameEngine.setClipRect(graphics, screenX, screenY, screenW, screenH);
                    if (screenImage != null) {
                        graphics.setColor(queueColor[0]);
                        graphics.fillRect(screenX, screenY, screenW, screenH);
                    }
                }
                if (messageActive != 0) {
                    // transition animation, messageActive is the current step
                    if (queueType[0] == -1) {
                        // Type -1 picks randomInt(9) + 1; types other than 1 and 2 end the
                        // animation at once.
                        queueType[0] = GameEngine.randomInt(9) + 1;
                    }
                    graphics.setColor(queueColor[0]);
                    switch (queueType[0]) {
                        case 1: {
                            // Both animations take min(w / 2, h / 2) / 4 steps; on a 176 x 208
                            // screen that is 22 steps of 4 pixels on each axis.
                            int steps = Math.min(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1) >> 2;
                            int stepX = (GameEngine.screenWidth >> 1) / steps;
                            int stepY = (GameEngine.screenHeight >> 1) / steps;
                            GameEngine.setClipRect(graphics, screenX + (screenW >> 1) - stepX * messageActive, screenY + (screenH >> 1) - stepY * messageActive,
                                    stepX * messageActive << 1, stepY * messageActive << 1);
                            graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), GameEngine.getViewHeight(graphics));
                            if (messageActive++ >= steps) {
                                messageActive = 0;
                            }
                            break;
                        }
                        case 2: {
                            int steps = Math.min(GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1) >> 2;
                            int stepX = (GameEngine.screenWidth >> 1) / steps;
                            int stepY = (GameEngine.screenHeight >> 1) / steps;
                            if (screenImage != null) {
                                GameEngine.setClipRect(graphics, screenX, screenY, screenW, stepY * messageActive);
                                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), GameEngine.getViewHeight(graphics));
                                drawScreen(graphics, imageX, imageY);
                                GameEngine.setClipRect(graphics, screenX, screenY + screenH - stepY * messageActive, screenW, stepY * messageActive);
                                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), GameEngine.getViewHeight(graphics));
                                drawScreen(graphics, imageX, imageY);
                                GameEngine.setClipRect(graphics, screenX, screenY, stepX * messageActive, screenH);
                                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), GameEngine.getViewHeight(graphics));
                                drawScreen(graphics, imageX, imageY);
                                GameEngine.setClipRect(graphics, screenX + screenW - stepX * messageActive, screenY, stepX * messageActive, screenH);
                                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), GameEngine.getViewHeight(graphics));
                            }
                            if (messageActive++ >= steps) {
                                messageActive = 0;
                            }
                            break;
                        }
                        default:
                            messageActive = 0;
                            break;
                    }
                }
                drawScreen(graphics, imageX, imageY);
                if (screenImage == GameEngine.gameImage) {
                    drawBorder(graphics);
                }
                break;
            }
            // The key capture prompt: menuText[58] for the first key, [59] for the second.
            case 22: {
                graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                String prompt = GameEngine.menuText[keySlot == 1 ? 58 : 59];
                drawText(graphics, 0, 30, GameEngine.viewWidth, 2, prompt, -1, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                break;
            }
            default:
                break;
        }
        GameEngine.repaintBlocked = false;
    }

    /**
     * Lays the six slots out row by row: slot index i sits at column i % slotW and row i / slotW,
     * so with slotW 3 and gap 20, slot 59 (index 4) is at invX + 20, invY + 20.
     */
    public static final void drawInventory(Graphics graphics, int offsetX, int offsetY) {
        graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
        int selectedX = 0;
        int selectedY = 0;
        int slotIndex = 0;
        for (int slot = 55; slot <= 60; slot++) {
            int slotX = invX + slotIndex % slotW * slotGap;
            int slotY = invY + slotIndex / slotW * slotGap;
            if (GameEngine.playerState[slot] != -1) {
                short[] item = GameEngine.objects[GameEngine.playerState[slot]];
                try {
                    short sheet = item[13];
                    short frame = item[16];
                    byte regionX = GameEngine.spriteRegions[sheet][frame << 2];
                    byte regionY = GameEngine.spriteRegions[sheet][(frame << 2) + 1];
                    byte regionW = GameEngine.spriteRegions[sheet][(frame << 2) + 2];
                    byte regionH = GameEngine.spriteRegions[sheet][(frame << 2) + 3];
                    graphics.drawRegion(GameEngine.cachedImages[sheet], regionX, regionY, regionW, regionH, Sprite.TRANS_NONE, slotX, slotY, GameEngine.drawAnchor);
                } catch (Exception e) {
                }
            }
            if (slot == selectedItem) {
                selectedX = slotX;
                selectedY = slotY;
            }
            graphics.setColor(-1);
            graphics.drawRect(slotX - 1, slotY - 1, slotGap, slotGap);
            slotIndex++;
        }
        // The selected slot is outlined in black over the white frames, but only when its x is
        // positive.
        if (selectedX > 0) {
            graphics.setColor(0);
            graphics.drawRect(selectedX - 1, selectedY - 1, slotGap, slotGap);
        }
        drawNumber(graphics, moneyX, moneyY, GameEngine.playerState[50], 4, 0, false);
        drawNumber(graphics, invLevel, invLevelY, GameEngine.playerState[49] + 1, 2, 0, false);
        drawNumber(graphics, invAttackX, invAttackY, GameEngine.playerState[44], 2, 0, false);
        drawNumber(graphics, invDefenceX, invDefenceY, GameEngine.playerState[45], 2, 0, false);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    /**
     * Draws the active effect icons along the bottom left, the health gauge at the top left, and,
     * while the bar timer runs or HUDHIDE is off, the lower progress bar and the gained number.
     */
    public static final void drawHud(Graphics graphics) {
        if (GameEngine.playerState != null && GameEngine.showHud) {
            int iconX = 0;
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            for (int i = 0; GameEngine.effectSlotCount > 0 && i < 5; i++) {
                int id;
                if ((id = GameEngine.effectSlots[i]) != -1 && GameEngine.effectTimers[i] > 0) {
                    boolean flipped = false;
                    byte regionX = 0;
                    byte regionY = 0;
                    Image image;
                    int width;
                    int height;
                    // Ids below -1 name a whole sprite: -5 is sprite 3. Other ids hold a sheet in
                    // the high bits and a signed frame in the low byte, where a negative frame
                    // means frame -f - 1 mirrored, so 0xFE draws frame 1 flipped.
                    if (id < -1) {
                        int sprite = -id - 2;
                        image = sprites[sprite];
                        width = spriteWidths[sprite];
                        height = spriteHeights[sprite];
                    } else {
                        int sheet = id >> 8;
                        int frame;
                        flipped = (byte) (frame = id & 0xff) < 0;
                        image = GameEngine.cachedImages[sheet];
                        if (flipped) {
                            frame = -(byte) frame - 1;
                        }
                        int offset = frame << 2;
                        byte[] regions;
                        regionX = (regions = GameEngine.spriteRegions[sheet])[offset];
                        regionY = regions[offset + 1];
                        width = regions[offset + 2];
                        height = regions[offset + 3];
                    }
                    if (image != null) {
                        graphics.setClip(2 + iconX - graphics.getTranslateX(),
                                GameEngine.screenHeight - 17 - (height >> 1) - graphics.getTranslateY(), width, height);
                        graphics.drawRegion(image, regionX, regionY, width, height, flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, 2 + iconX - graphics.getTranslateX(),
                                GameEngine.screenHeight - 17 - (height >> 1) - graphics.getTranslateY(), GameEngine.drawAnchor);
                        iconX += width;
                    }
                }
            }
            // The empty gauge is drawn in full, then the full gauge is clipped to gaugeFill
            // pixels.
            graphics.setClip(2, 2, gaugeW, gaugeH);
            graphics.drawImage(sprites[4], 2, 2, GameEngine.drawAnchor);
            graphics.setClip(2, 2, gaugeFill, gaugeH);
            graphics.drawImage(sprites[3], 2, 2, GameEngine.drawAnchor);
            graphics.setClip(0, 0, 1000, 1000);
            if (GameEngine.messageDuration > 0 || !hudVisible) {
                int barW = GameEngine.screenWidth - 6;
                int barY = GameEngine.screenHeight - 6;
                graphics.setColor(0);
                // The bar shows field 46 between two getXpForLevel values across screen width
                // minus 6, 170 pixels on a 176-pixel screen.
                int fill = barW * (GameEngine.manaValue - GameEngine.getXpForLevel(GameEngine.playerState[49], false)) / GameEngine.getXpForLevel(GameEngine.playerState[49], true);
                graphics.fillRect(fill, barY, barW - fill, 6);
                graphics.setColor(-1);
                graphics.fillRect(3, barY, fill, 6);
                graphics.setColor(-1);
                graphics.drawRect(3, barY, barW, 6);
                if (GameEngine.gainedXp > 0) {
                    drawNumber(graphics, GameEngine.screenWidth - (GameEngine.gainedXpTextLength + 1) * GameEngine.digitW, GameEngine.screenHeight - 17,
                            GameEngine.gainedXp, GameEngine.gainedXpTextLength, 0, true);
                }
            }
            graphics.translate(translateX, translateY);
        }
    }

    /**
     * Sets the camera target so the hero is centred and shifted a quarter view towards its facing
     * (field 12), clamped to the map; with halfW 88 the shift is 44 pixels. The target changes
     * only when forced, when the hero touches the trigger zone on its facing edge or leaves the
     * view, or when field 20 is not 1000.
     */
    public static final void updateCamera(boolean force) {
        if (GameEngine.playerState == null) {
            return;
        }
        if (cameraFollows) {
            force = true;
        }
        short heroX = GameEngine.playerState[3];
        short heroY = GameEngine.playerState[4];
        int zoneX = 0;
        int zoneY = 0;
        int zoneW = 0;
        int zoneH = 0;
        int screenPosX = heroX - GameEngine.cameraX - 2;
        int screenPosY = heroY - GameEngine.cameraY - 2;
        int targetX = heroX - GameEngine.halfW;
        int targetY = heroY - GameEngine.halfH;
        // the zone at the screen edge the hero is facing triggers scrolling
        switch (GameEngine.playerState[12]) {
            case 0:
                zoneX = 0;
                zoneY = 0;
                zoneW = GameEngine.viewWidth;
                zoneH = GameEngine.halfH >> 1;
                break;
            case 1:
            case 3:
            case 5:
            case 7:
                zoneX = 0;
                zoneY = 0;
                zoneW = GameEngine.viewWidth;
                zoneH = GameEngine.viewHeight;
                break;
            case 2:
                zoneX = GameEngine.viewWidth - (GameEngine.halfW >> 1);
                zoneY = 0;
                zoneW = GameEngine.halfW >> 1;
                zoneH = GameEngine.viewHeight;
                break;
            case 4:
                zoneX = 0;
                zoneY = GameEngine.viewHeight - (GameEngine.halfH >> 1);
                zoneW = GameEngine.viewWidth;
                zoneH = GameEngine.halfH >> 1;
                break;
            case 6:
                zoneX = 0;
                zoneY = 0;
                zoneW = GameEngine.halfW >> 1;
                zoneH = GameEngine.viewHeight;
                break;
            default:
                break;
        }
        if (force || GameEngine.rectsOverlap(zoneX, zoneY, zoneW, zoneH, screenPosX, screenPosY, 4, 4)
                || !GameEngine.rectsOverlap(0, 0, GameEngine.viewWidth, GameEngine.viewHeight, screenPosX + 2, screenPosY + 2, 1, 1)
                || GameEngine.playerState[20] != 1000) {
            switch (GameEngine.playerState[12]) {
                case 0:
                    targetY -= GameEngine.halfH >> 1;
                    break;
                case 2:
                    targetX += GameEngine.halfW >> 1;
                    break;
                case 4:
                    targetY += GameEngine.halfH >> 1;
                    break;
                case 6:
                    targetX -= GameEngine.halfW >> 1;
                    break;
                default:
                    break;
            }
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX + GameEngine.viewWCopy > GameEngine.mapPixelWidth) {
                targetX = GameEngine.mapPixelWidth - GameEngine.viewWCopy;
            }
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY + GameEngine.viewHCopy > GameEngine.mapPixelHeight) {
                targetY = GameEngine.mapPixelHeight - GameEngine.viewHCopy;
            }
            camTargetX = targetX;
            camTargetY = targetY;
        }
    }

    /**
     * Changing the render mode requires the whole tile cache to be drawn again.
     */
    public static final void setSceneMode(int mode) {
        GameEngine.renderMode = mode;
        viewDirty = true;
    }

    /**
     * Scrolls the camera towards its target and keeps the tile cache image in sync.
     * An elapsed time of -1 only refreshes the cache.
     */
    public static final void updateView(int elapsed) {
        // Leaving for play drops any other screen image.
        if (screenImage != GameEngine.gameImage && nextState == 1) {
            screenImage = null;
        }
        Graphics graphics = GameEngine.gameGraphics;
        Graphics backGraphics = GameEngine.backGraphics;
        // The cache is rebuilt when it is missing, marked dirty, or the tile strips were freed.
        if (GameEngine.gameImage == null || viewDirty || GameEngine.tileImages == null) {
            if (GameEngine.tileImages == null) {
                loadTileset(levelIndex, GameEngine.loadMode);
            }
            fullRedraw = true;
            if (GameEngine.gameImage == null) {
                // The cache is one tile larger than the view on every side: a 176 x 208 view with
                // 8-pixel tiles gives 192 x 224.
                GameEngine.gameImage = Image.createImage(GameEngine.viewWidth + (GameEngine.tileSize << 1), GameEngine.viewHeight + (GameEngine.tileSize << 1));
                graphics = GameEngine.gameGraphics = GameEngine.gameImage.getGraphics();
                GameEngine.cacheWidth = GameEngine.gameImage.getWidth();
                GameEngine.cacheHeight = GameEngine.gameImage.getHeight();
                if (backBufferCopy) {
                    GameEngine.backImage = Image.createImage(GameEngine.cacheWidth >> 0, GameEngine.cacheHeight >> 0);
                    backGraphics = GameEngine.backGraphics = GameEngine.backImage.getGraphics();
                    dirtyTiles = new int[GameEngine.gameImage.getWidth() / GameEngine.backImage.getWidth()
                            * GameEngine.gameImage.getHeight() / GameEngine.backImage.getHeight()];
                }
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameEngine.cacheWidth, GameEngine.cacheHeight);
            viewDirty = false;
            // The cache origin is the camera aligned down to 8 pixels; later scrolls compare
            // against it.
            GameEngine.cacheX = GameEngine.cameraX & ~7;
            GameEngine.cacheY = GameEngine.cameraY & ~7;
            // A map narrower than the cache is centred: cache 192 and map 120 give 36, minus a
            // tile is 28. When that leaves 0 and the cache exceeds the screen by more than two
            // tiles, a negative offset centres the cache instead.
            GameEngine.viewX = Math.max(0, GameEngine.cacheWidth - GameEngine.mapPixelWidth >> 1);
            GameEngine.viewY = Math.max(0, GameEngine.cacheHeight - GameEngine.mapPixelHeight >> 1);
            if (GameEngine.viewX > GameEngine.tileSize) {
                GameEngine.viewX -= GameEngine.tileSize;
            } else {
                GameEngine.viewX = 0;
            }
            if (GameEngine.viewY > GameEngine.tileSize) {
                GameEngine.viewY -= GameEngine.tileSize;
            } else {
                GameEngine.viewY = 0;
            }
            if (GameEngine.viewX == 0 && GameEngine.cacheWidth - GameEngine.screenWidth > GameEngine.tileSize << 1) {
                GameEngine.viewX = -(GameEngine.cacheWidth - GameEngine.screenWidth - (GameEngine.tileSize << 1)) >> 1;
            }
            if (GameEngine.viewY == 0 && GameEngine.cacheHeight - GameEngine.screenHeight > GameEngine.tileSize << 1) {
                GameEngine.viewY = -(GameEngine.cacheHeight - GameEngine.screenHeight - (GameEngine.tileSize << 1)) >> 1;
            }
            GameEngine.rebuildVisibleObjects(false);
            GameEngine.drawMap(graphics, GameEngine.mapWidthTiles > GameEngine.tilesX ? (GameEngine.cameraX >> 3) - 1 : -1,
                    GameEngine.mapHeightTiles > GameEngine.tilesY ? (GameEngine.cameraY >> 3) - 1 : -1, GameEngine.tilesX + 2, GameEngine.tilesY + 2, 0, 0);
            if (backBufferCopy) {
                backGraphics.drawImage(GameEngine.gameImage, 0, 0, GameEngine.drawAnchor);
            }
        }
        GameEngine.cameraOffsetX = GameEngine.cacheX - GameEngine.tileSize;
        GameEngine.cameraOffsetY = GameEngine.cacheY - GameEngine.tileSize;
        // Each call pays at most three 10 ms steps of up to 2 pixels per axis without passing the
        // target: with moveTimer 0 and 50 ms elapsed, the camera moves 6 pixels and -20 stays
        // owed.
        if (elapsed != -1) {
            moveTimer -= elapsed;
            byte steps = 3;
            while (moveTimer < 0) {
                if (steps-- <= 0) {
                    break;
                }
                moveTimer += 10;
                if (GameEngine.cameraX < camTargetX) {
                    GameEngine.cameraX += 2;
                    while (GameEngine.cameraX > camTargetX) {
                        GameEngine.cameraX--;
                    }
                } else if (GameEngine.cameraX > camTargetX) {
                    GameEngine.cameraX -= 2;
                    while (GameEngine.cameraX < camTargetX) {
                        GameEngine.cameraX++;
                    }
                }
                if (GameEngine.cameraY < camTargetY) {
                    GameEngine.cameraY += 2;
                    while (GameEngine.cameraY > camTargetY) {
                        GameEngine.cameraY--;
                    }
                } else if (GameEngine.cameraY > camTargetY) {
                    GameEngine.cameraY -= 2;
                    while (GameEngine.cameraY < camTargetY) {
                        GameEngine.cameraY++;
                    }
                }
            }
            // A shift happens when the camera crosses an 8-pixel boundary: moving from x 15 to 17
            // changes the aligned x from 8 to 16, so the cache moves 8 pixels left and the new
            // right column is drawn.
            int shiftX = GameEngine.cacheX - (GameEngine.cameraX & ~7);
            int shiftY = GameEngine.cacheY - (GameEngine.cameraY & ~7);
            if (shiftX != 0 || shiftY != 0) {
                // move the cached tiles and redraw the uncovered row and column
                if (backBufferCopy) {
                    Image previousImage = GameEngine.gameImage;
                    Graphics previousGraphics = GameEngine.gameGraphics;
                    GameEngine.gameImage = GameEngine.backImage;
                    graphics = GameEngine.gameGraphics = GameEngine.backGraphics;
                    GameEngine.backImage = previousImage;
                    GameEngine.backGraphics = previousGraphics;
                    GameEngine.setClipRect(graphics, 0, 0, GameEngine.cacheWidth, GameEngine.cacheHeight);
                    graphics.translate(previousGraphics.getTranslateX() - graphics.getTranslateX(),
                            previousGraphics.getTranslateY() - graphics.getTranslateY());
                    graphics.drawImage(GameEngine.backImage, shiftX - graphics.getTranslateX(), shiftY - graphics.getTranslateY(), GameEngine.drawAnchor);
                } else {
                    GameEngine.gameGraphics.copyArea(0, 0, GameEngine.cacheWidth, GameEngine.cacheHeight,
                            shiftX - GameEngine.gameGraphics.getTranslateX(), shiftY - GameEngine.gameGraphics.getTranslateY(), GameEngine.drawAnchor);
                }
                int startCol = (GameEngine.cameraX >> 3) - 1;
                int subX = GameEngine.cameraX - (GameEngine.cameraX & ~7);
                int subY = GameEngine.cameraY - (GameEngine.cameraY & ~7);
                int cols = GameEngine.tilesX + 2;
                // An unaligned camera shows part of one more tile, so one extra column or row is
                // drawn.
                if (subX > 0) {
                    cols++;
                }
                int rows = GameEngine.tilesY + 2;
                if (subY > 0) {
                    rows++;
                }
                int rowY = 0;
                if (shiftY != 0) {
                    int row;
                    if (shiftY < 0) {
                        rowY = GameEngine.viewHCopy + GameEngine.tileSize;
                        row = (GameEngine.cameraY & ~7) + GameEngine.viewHCopy >> 3;
                    } else {
                        row = GameEngine.cameraY - GameEngine.tileSize >> 3;
                    }
                    GameEngine.drawMap(graphics, startCol, row, cols, 1, 0, rowY);
                }
                if (shiftX != 0) {
                    int startRow = (GameEngine.cameraY >> 3) - 1;
                    int columnX;
                    int col;
                    if (shiftX < 0) {
                        columnX = GameEngine.viewWCopy + GameEngine.tileSize;
                        col = (GameEngine.cameraX & ~7) + GameEngine.viewWCopy >> 3;
                    } else {
                        columnX = 0;
                        col = GameEngine.cameraX - GameEngine.tileSize >> 3;
                    }
                    GameEngine.drawMap(graphics, col, startRow, 1, rows, columnX, 0);
                }
                GameEngine.cacheX = GameEngine.cameraX & ~7;
                GameEngine.cacheY = GameEngine.cameraY & ~7;
                GameEngine.cameraOffsetX = GameEngine.cacheX - GameEngine.tileSize;
                GameEngine.cameraOffsetY = GameEngine.cacheY - GameEngine.tileSize;
            }
        }
        int[] slots = GameEngine.dirtyList;
        short[] ids = GameEngine.visibleObjects;
        int count = GameEngine.visibleCount;
        int[] indices = GameEngine.objectDrawState;
        // Each dirty entry packs tile x, tile y, width and height in bytes from high to low, so
        // 0x03040201 redraws 2 x 1 tiles at (3, 4). After the map is repaired, every visible
        // object whose entry is -1 is drawn again.
        for (int i = 0; i < GameEngine.dirtyCount; i++) {
            int slot;
            if ((slot = slots[i]) >= 0) {
                // packed area: tile x, tile y, width, height
                int packed = indices[slot];
                indices[slot] = -1;
                byte tileX = (byte) ((packed & ~0xffffff) >> 24);
                byte tileY = (byte) ((packed & 0xff0000) >> 16);
                GameEngine.drawMap(graphics, tileX, tileY, (byte) ((packed & 0xff00) >> 8), (byte) (packed & 0xff),
                        (tileX << 3) - GameEngine.cameraOffsetX, (tileY << 3) - GameEngine.cameraOffsetY);
                slots[i] = -1;
            }
        }
        GameEngine.dirtyCount = 0;
        for (int i = 0; i < count; i++) {
            short id = ids[i];
            if (indices[id] == -1) {
                GameEngine.drawSprite(id);
            }
        }
    }

    /**
     * Draws the tile cache so the camera position lands at the origin: cacheX 16, cameraX 19 and
     * 8-pixel tiles put the image at x = -11.
     */
    public static final void drawView(Graphics graphics, boolean setClip) {
        if (GameEngine.gameImage != null) {
            int originX = -graphics.getTranslateX();
            int originY = -graphics.getTranslateY();
            if (fullRedraw) {
                if (setClip) {
                    fullRedraw = false;
                    graphics.setClip(-100, -100, 1000, 1000);
                }
                graphics.setColor(0);
                graphics.fillRect(originX, originY, GameEngine.screenWidth, GameEngine.screenHeight);
                if (state != 9) {
                    drawBorder(graphics);
                }
            }
            if (setClip) {
                graphics.setClip(originX + frameWidth, originY + frameWidth, GameEngine.screenWidth - (frameWidth << 1), GameEngine.screenHeight - (frameWidth << 1));
            }
            graphics.drawImage(GameEngine.gameImage, GameEngine.cacheX - GameEngine.cameraX - GameEngine.tileSize,
                    GameEngine.cacheY - GameEngine.cameraY - GameEngine.tileSize, GameEngine.drawAnchor);
        }
    }

    /**
     * Executes one opcode of the level script; arguments are popped from the script stack.
     */
    public final void hostCall(int opcode) throws Exception {
        int code = opcode & 0xff;
        short[][] objectTable = GameEngine.objects;
        switch (code) {
            case 0: {
                // Arguments are pushed in order, so the last one pops first: here the type is
                // popped last and the new object's id pushed.
                short value3 = GameEngine.pop();
                short value2 = GameEngine.pop();
                short value1 = GameEngine.pop();
                GameEngine.push(GameEngine.spawnObject(GameEngine.pop(), value1, value2, value3));
                return;
            }
            case 1: {
                short value = GameEngine.pop();
                short field = GameEngine.pop();
                GameEngine.setObjectProperty(GameEngine.pop(), field, value);
                return;
            }
            case 2: {
                short field = GameEngine.pop();
                short id;
                // Reading a field of a missing object pushes -1.
                if ((id = GameEngine.pop()) != -1 && id < objectTable.length && objectTable[id] != null) {
                    GameEngine.push(objectTable[id][field]);
                    return;
                }
                GameEngine.push(-1);
                return;
            }
            case 4: {
                short id;
                if ((id = GameEngine.pop()) != -1 && id < objectTable.length) {
                    if (objectTable[id] == null) {
                        return;
                    }
                    // Field 42 is set to 1000 before destroyObject runs.
                    objectTable[id][42] = 1000;
                    GameEngine.destroyObject(id);
                    return;
                }
                break;
            }
            case 5: {
                short level;
                // -1 means layer 0 with the stored position cleared, so the header start is used.
                if ((level = GameEngine.pop()) == -1) {
                    savedPos[0] = -1;
                    level = 0;
                }
                enterLevel(level, -1, true, -1, -1);
                return;
            }
            case 6:
                advanceLevel(-1);
                return;
            case 7: {
                // Shows menuStrings[textId] in a nested message loop (showMessage), which returns
                // when the player closes it; keys are ignored for 200 ms first.
                short textId = GameEngine.pop();
                String text = null;
                GameEngine.loading = true;
                GameEngine.requestRepaint();
                GameEngine.loading = false;
                if (textId >= 0) {
                    text = GameEngine.menuStrings[textId];
                }
                if (text != null) {
                    timer = 200;
                    GameEngine.rebuildVisibleObjects(true);
                    queueCount = 0;
                    showMessage(text);
                    fullRedraw = true;
                    GameEngine.requestRepaint();
                    return;
                }
                break;
            }
            case 8: {
                short id;
                // Ids from 0 to 256 are removed from the inventory first; moveObject's result, or
                // -1 for a negative id, is pushed.
                if ((id = GameEngine.pop()) >= 0 && id <= 256) {
                    GameEngine.removeFromInventory(id, false);
                }
                GameEngine.push(id < 0 ? -1 : GameEngine.moveObject(id, true, false));
                return;
            }
            case 9:
                GameEngine.runScript(GameEngine.pop() * 5, true);
                return;
            case 10: {
                short source = GameEngine.pop();
                short target;
                // Turns the target towards the source object's position.
                GameEngine.setDirection(target = GameEngine.pop(), GameEngine.getDirection(target, objectTable[source][3], objectTable[source][4], true));
                return;
            }
            case 11: {
                short amount = GameEngine.pop();
                short field = GameEngine.pop();
                short id = GameEngine.pop();
                // Adds amount to a field through setObjectProperty.
                GameEngine.setObjectProperty(id, field, (short) (amount + objectTable[id][field]));
                return;
            }
            case 12: {
                short type = GameEngine.pop();
                // Searches the slots for the value as an object id or as an item type, pushing the
                // slot's object id or -1.
                for (int slot = 55; slot <= 60; slot++) {
                    if (GameEngine.playerState[slot] == type || GameEngine.playerState[slot] != -1 && objectTable[GameEngine.playerState[slot]][0] == type) {
                        GameEngine.push(GameEngine.playerState[slot]);
                        return;
                    }
                }
                GameEngine.push(-1);
                return;
            }
            case 13: {
                short type = GameEngine.pop();
                short id;
                GameEngine.pushBoolean((id = GameEngine.pop()) >= 0 && objectTable.length > id && objectTable[id] != null && objectTable[id][0] == type);
                return;
            }
            case 14:
                GameEngine.destroyObject(GameEngine.pop());
                return;
            case 15:
                advanceLevel(GameEngine.pop());
                return;
            case 16: {
                short id = GameEngine.pop();
                short target = GameEngine.pop();
                if (id < 0) {
                    return;
                }
                // Moving the hero to an object on another layer changes layer. When the current
                // object is type 6, this happens only while the hero faces roughly opposite it:
                // with the object facing 6 and the hero facing 2, (2 + 4) % 8 matches.
                if (target == GameEngine.playerIndex && objectTable[id][2] != GameEngine.currentLayer) {
                    if (objectTable[GameEngine.currentObject][1] == 6) {
                        for (int turn = 3; turn <= 5; turn++) {
                            if ((GameEngine.playerState[11] + turn) % 8 == objectTable[GameEngine.currentObject][11]) {
                                enterLevel(objectTable[id][2], id, true, -1, -1);
                            }
                        }
                        return;
                    }
                    enterLevel(GameEngine.objects[id][2], id, true, -1, -1);
                    return;
                }
                // Otherwise moveObject runs with currentObject set to the source object, which is
                // then restored, and the camera target updated.
                int previousActive = GameEngine.currentObject;
                GameEngine.currentObject = id;
                GameEngine.moveObject(target, true, true);
                GameEngine.currentObject = previousActive;
                updateCamera(false);
                return;
            }
            case 17:
                levelUp(true);
                return;
            case 18: {
                int y = GameEngine.pop();
                int x;
                // Puts the camera at the given point at once, clamped so the view stays on the
                // map, and marks the cache for a full redraw.
                if ((x = GameEngine.pop()) < 0) {
                    x = 0;
                } else if (x + GameEngine.viewWCopy > GameEngine.mapPixelWidth) {
                    x = GameEngine.mapPixelWidth - GameEngine.viewWCopy;
                }
                if (y < 0) {
                    y = 0;
                } else if (y + GameEngine.viewHCopy > GameEngine.mapPixelHeight) {
                    y = GameEngine.mapPixelHeight - GameEngine.viewHCopy;
                }
                camTargetX = x;
                camTargetY = y;
                GameEngine.cameraX = camTargetX;
                GameEngine.cameraY = camTargetY;
                GameEngine.cacheX = GameEngine.cameraX - GameEngine.tileSize;
                GameEngine.cacheY = GameEngine.cameraY - GameEngine.tileSize;
                viewDirty = true;
                return;
            }
            case 100: {
                // shake the view for the given time
                int duration = GameEngine.pop();
                GameEngine.rebuildVisibleObjects(true);
                int baseX = GameEngine.cameraX;
                int baseY = GameEngine.cameraY;
                for (; duration > 0; duration -= 10) {
                    GameEngine.cameraX = baseX + GameEngine.randomInt(5) - 2;
                    GameEngine.cameraY = baseY + GameEngine.randomInt(5) - 2;
                    updateView(-1);
                    GameEngine.requestRepaint();
                    GameEngine.sleepMillis(10L);
                }
                GameEngine.cameraX = baseX;
                GameEngine.cameraY = baseY;
                updateView(-1);
                return;
            }
            case 101: {
                GameEngine.pop();
                return;
            }
            case 102: {
                GameEngine.pop();
                return;
            }
            case 111: {
                // Sets a field on every object matching both filters; -1 in a filter matches all,
                // and the type filter matches field 1 or field 0.
                short value = GameEngine.pop();
                short field = GameEngine.pop();
                short stageFilter = GameEngine.pop();
                short typeFilter = GameEngine.pop();
                int length = objectTable.length;
                for (int i = 0; i < length; i++) {
                    if (objectTable[i] != null && (stageFilter == -1 || objectTable[i][2] == stageFilter)
                            && (typeFilter == -1 || objectTable[i][1] == typeFilter || objectTable[i][0] == typeFilter)) {
                        GameEngine.setObjectProperty(i, field, value);
                    }
                }
                return;
            }
            case 120:
                GameEngine.push(GameEngine.randomInt(GameEngine.pop()));
                return;
            case 121: {
                // keep the world running for the given time
                short duration = GameEngine.pop();
                long start = System.currentTimeMillis();
                short script = GameEngine.variables[235];
                GameEngine.rebuildVisibleObjects(true);
                do {
                    updateView(-1);
                    GameEngine.updateObjects(-30);
                    GameEngine.variables[235] = script;
                    GameEngine.requestRepaint();
                    GameEngine.sleepMillis(10L);
                    Thread.yield();
                } while (System.currentTimeMillis() - start < duration);
                return;
            }
            case 123:
                // Stores the hero's position and facing as the checkpoint, then writes the save
                // (mode 0).
                GameEngine.savedPlayerState[0] = GameEngine.playerState[3];
                GameEngine.savedPlayerState[1] = GameEngine.playerState[4];
                GameEngine.savedPlayerState[2] = GameEngine.playerState[11];
                saveGame(0);
                return;
            case 154: {
                short value = GameEngine.pop();
                switch (GameEngine.pop()) {
                    case 0:
                        // Setting 0 switches the HUD, setting 1 the render mode.
                        GameEngine.showHud = value == 1;
                        break;
                    case 1:
                        setSceneMode(value);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 155: {
                // spawn objects and their field values from a data record
                byte[] data = GameEngine.readResourceChunk(3, GameEngine.pop(), GameEngine.loadMode);
                int pos = 0;
                int length = data.length;
                while (pos < length) {
                    short id = GameEngine.spawnObject((data[pos++] & 0xff) + 256, data[pos++], (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8),
                            (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    int fields = data[pos++] & 0xff;
                    for (int i = 0; i < fields; i++) {
                        GameEngine.setObjectProperty(id, data[pos++] & 0xff, (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows a text message and runs a local loop until it is dismissed.
     */
    public static final void showMessage(String text) {
        fullRedraw = true;
        updateView(-1);
        try {
            // The loop runs on the calling thread and ends once the state leaves 5, 6, 9 and 4;
            // state 6, set when the player closes the text, switches back to play. serviceRepaints
            // paints each frame.
            prepareOverlayMessage(text);
            nextState = 5;
            state = 5;
            while (state == 5 || state == 6 || state == 9 || state == 4) {
                GameEngine.currentTime = System.currentTimeMillis();
                switch (state) {
                    case 1:
                    case 5:
                        scrollMessage(50);
                        if (!GameEngine.repaintBlocked) {
                            GameEngine.canvas.serviceRepaints();
                        }
                        break;
                    case 4:
                        nextState = prevState;
                        break;
                    case 6:
                        nextState = 1;
                        state = 1;
                        break;
                    default:
                        break;
                }
                GameEngine.sleepMillis(50L);
                if (timer > 0) {
                    timer = (int) (timer - (System.currentTimeMillis() - GameEngine.currentTime));
                }
                prevState = state;
                if (nextState != -1) {
                    state = nextState;
                    nextState = -1;
                }
                if (messageActive == 1) {
                    messageActive = 0;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Maps a key code to an action index of keyBindings, or -1.
     */
    public static final int mapKey(int keyCode) {
        // The star key is consumed here when the HUD can be hidden: it toggles the HUD timer and is
        // never mapped to an action.
        if (keyCode == KEY_STAR && hudVisible) {
            // The bar timer flips between 0 and 5000 ms; switching it off forces a full redraw to
            // erase the bar.
            GameEngine.messageDuration = GameEngine.messageDuration > 0 ? 0 : 5000;
            if (GameEngine.messageDuration == 0) {
                fullRedraw = true;
            }
            return -1;
        }
        int action;
        try {
            // A key without a game action, or a failing lookup, gives the action flag with action
            // 0.
            action = 0x10000000 | GameEngine.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            action = 268435456;
        }
        int rawKey = keyCode | 0x20000000;
        for (int i = 0; i < keyBindings.length; i++) {
            // Each row holds two keys, each an action or a raw code: columns 0/1 for the default
            // layout, 2/3 for the alternative one.
            int column = useAltKeys ? 2 : 0;
            // The first row with a match wins, so a key bound in two rows maps to the lower index.
            if (action == keyBindings[i][column] || action == keyBindings[i][column + 1] || rawKey == keyBindings[i][column] || rawKey == keyBindings[i][column + 1]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The options form has a multiple choice group at index 0, a spacer at 1 and the layout group
     * at 2, the index state 18 and applyOptions read. OK goes through state 19 to 25, which
     * applies the choice; other commands go to 4.
     */
    public final void showOptionsMenu() {
        choice = -1;
        menuIndex = 25;
        menuNext = 4;
        form = new Form(GameEngine.menuText[65]);
        ChoiceGroup group = new ChoiceGroup(GameEngine.menuText[51], ChoiceGroup.MULTIPLE);
        form.append(group);
        form.append(" ");
        String[] layouts = {GameEngine.menuText[56], GameEngine.menuText[57]};
        ChoiceGroup layoutGroup;
        (layoutGroup = new ChoiceGroup(GameEngine.menuText[55], ChoiceGroup.EXCLUSIVE, layouts, null)).setSelectedIndex(useAltKeys ? 1 : 0, true);
        form.append(layoutGroup);
        layoutChoice = (byte) layoutGroup.getSelectedIndex();
        form.setCommandListener(this);
        form.addCommand(commands[2]);
        form.addCommand(commands[6]);
        form.addCommand(commands[7]);
        GameEngine.display.setCurrent(form);
        alertMode = false;
        optionsMode = true;
        nextState = 18;
    }

    /**
     * The chosen layout is saved with the preferences before moving on.
     */
    public final void applyOptions() {
        useAltKeys = ((ChoiceGroup) form.get(2)).getSelectedIndex() == 1;
        savePrefs();
        nextState = menuNext;
    }

    /**
     * Lists each action with its first alternative key and, when different, the second in
     * brackets; keys stored as game actions are named through getKeyCode. OK leads through 21 to
     * the options form, other commands straight to 24.
     */
    public final void showKeyMenu() {
        choice = -1;
        menuIndex = 21;
        menuNext = 24;
        menuList = new List(GameEngine.menuText[55], List.IMPLICIT);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < keyLabels.length; i++) {
            buffer.setLength(0);
            buffer.append(GameEngine.menuText[keyLabels[i]]);
            buffer.append(": ");
            try {
                if ((keyBindings[i][2] & 0x10000000) == 268435456) {
                    buffer.append(getKeyName(getKeyCode(keyBindings[i][2] & 0xffff)));
                } else {
                    buffer.append(getKeyName(keyBindings[i][2] & 0xffff));
                }
            } catch (Exception e) {
            }
            if (keyBindings[i][2] != keyBindings[i][3]) {
                buffer.append(" (");
                try {
                    if ((keyBindings[i][3] & 0x10000000) == 268435456) {
                        buffer.append(getKeyName(getKeyCode(keyBindings[i][3] & 0xffff)));
                    } else {
                        buffer.append(getKeyName(keyBindings[i][3] & 0xffff));
                    }
                } catch (Exception e) {
                }
                buffer.append(")");
            }
            menuList.append(buffer.toString(), null);
        }
        form = null;
        menuList.setCommandListener(this);
        menuList.addCommand(commands[0]);
        menuList.addCommand(commands[2]);
        menuList.addCommand(commands[6]);
        menuList.addCommand(commands[7]);
        GameEngine.display.setCurrent(menuList);
        alertMode = false;
        optionsMode = false;
        nextState = 18;
    }

    public final void showKeyEditor() {
        choice = -1;
        form = new Form(GameEngine.menuText[keyLabels[keyRow]]);
        String keyName = "?";
        // A fresh edit loads the current pair; after a capture the stash already holds the new key
        // and is shown instead.
        if (keyStash[0] == -1) {
            keyStash[1] = keyBindings[keyRow][2];
            keyStash[2] = keyBindings[keyRow][3];
        }
        try {
            if ((keyStash[1] & 0x10000000) == 268435456) {
                keyName = getKeyName(getKeyCode(keyStash[1] & 0xffff));
            } else {
                keyName = getKeyName(keyStash[1] & 0xffff);
            }
        } catch (Exception e) {
        }
        form.append(new StringItem(new StringBuffer().append(GameEngine.menuText[71]).append(": ").toString(), keyName));
        form.append(" ");
        try {
            if ((keyStash[2] & 0x10000000) == 268435456) {
                keyName = getKeyName(getKeyCode(keyStash[2] & 0xffff));
            } else {
                keyName = getKeyName(keyStash[2] & 0xffff);
            }
        } catch (Exception e) {
        }
        form.append(new StringItem(new StringBuffer().append(GameEngine.menuText[72]).append(": ").toString(), keyName));
        form.setCommandListener(this);
        form.addCommand(commands[2]);
        form.addCommand(commands[4]);
        form.addCommand(commands[5]);
        form.addCommand(commands[6]);
        form.addCommand(commands[7]);
        GameEngine.display.setCurrent(form);
        alertMode = false;
        optionsMode = false;
        // Keys are ignored for 200 ms so the command that opened the editor is not captured.
        timer = 200;
    }

    public final void saveKeyBinding() {
        keyBindings[keyRow][2] = keyStash[1];
        keyBindings[keyRow][3] = keyStash[2];
    }

    /**
     * Key order: the block timer, soft keys opening the menu, key capture, scroll direction on
     * text and inventory screens, then the mapped action.
     */
    public final void keyPressed(int keyCode) {
        if (timer > 0) {
            return;
        }
        for (int i = 0; i < softKeyCodes.length; i++) {
            if (keyCode == softKeyCodes[i]) {
                if (state == 22) {
                    return;
                }
                nextState = 4;
                return;
            }
        }
        if (state != 5 && state != 2) {
            if (state == 22) {
                GameEngine.pendingKey = keyCode;
                return;
            }
        } else {
            scrollDir = getGameAction(keyCode);
        }
        int command;
        // Confirm on the last page of the text screen leaves it through state 6.
        if ((command = mapKey(keyCode)) == 8 && state == 5 && lineOffset + visibleLines >= messageLines.length) {
            nextState = 6;
            return;
        }
        // Confirm sets actionPending in every state except the menu and forms, and the pressed
        // action is stored in pendingKey as well.
        if (command == 8) {
            GameEngine.actionPending = false;
            if (state != 4 && state != 18) {
                GameEngine.actionPending = true;
                return;
            }
        } else if (command == 9 && (state == 1 || state == 2 || state == 3)) {
            // toggles between the game and the inventory
            command = -1;
            if (state == 1) {
                nextState = 2;
            } else {
                nextState = 1;
            }
        }
        GameEngine.pendingKey = command;
    }

    public final void keyRepeated(int keyCode) {
        if (timer > 0) {
            return;
        }
        // Held keys keep scrolling the text screen; during capture a repeated key counts as a
        // press.
        if (state == 5) {
            scrollDir = getGameAction(keyCode);
            return;
        }
        if (state == 22) {
            for (int i = 0; i < softKeyCodes.length; i++) {
                if (keyCode == softKeyCodes[i]) {
                    return;
                }
            }
            GameEngine.pendingKey = keyCode;
            return;
        }
    }

    public final void keyReleased(int keyCode) {
        if (timer > 0) {
            return;
        }
        if (state == 22) {
            for (int i = 0; i < softKeyCodes.length; i++) {
                if (keyCode == softKeyCodes[i]) {
                    return;
                }
            }
            GameEngine.pendingKey = keyCode;
            return;
        }
        // Outside capture, a release clears the pending key.
        GameEngine.pendingKey = -1;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are told apart by priority, which matches their index in commands.
        switch (command.getPriority()) {
            case 0:
                // In state 18 the selection comes from the key list, so the chosen row is edited
                // in state 22 with a fresh stash.
                if (state == 18) {
                    nextState = 22;
                    keyStash[0] = -1;
                    keyRow = (byte) menuList.getSelectedIndex();
                    return;
                }
                if (menuList != null) {
                    menuIndex = (byte) menuList.getSelectedIndex();
                    return;
                }
                break;
            case 1:
                nextState = 4;
                return;
            case 2:
            case 3:
            case 6:
            case 7:
                // OK (priority 2) gives choice 1 and any other form command 0; in the key editor
                // OK saves through 23 and the rest return to 20.
                if (state == 18) {
                    nextState = 19;
                    choice = command.getPriority() == 2 ? 1 : 0;
                    return;
                }
                if (state == 22) {
                    choice = command.getPriority() == 2 ? 1 : 0;
                    nextState = (byte) (choice == 1 ? 23 : 20);
                    return;
                }
                break;
            case 4:
            case 5:
                // Choosing a key slot returns to the canvas, where the next key press is captured.
                if (GameEngine.display.getCurrent() != this) {
                    GameEngine.display.setCurrent(this);
                }
                GameEngine.pendingKey = -1;
                keySlot = command.getPriority() == 4 ? 1 : 2;
                timer = 200;
                break;
            case 8:
                nextState = 11;
                return;
            default:
                break;
        }
    }

    /**
     * Replaces the queue with a 1 ms transition over the game view (kind 3) that returns to play.
     */
    public static final void resumePlay() {
        queueCount = 0;
        queueMessage(-1, 1, 2, 3, 1, 0, -1, 0);
        messageActive = 1;
        fullRedraw = true;
        GameEngine.actionPending = false;
    }

    /**
     * Appends one transition entry; only the first entry loads its image and starts at once. Any
     * successful call enters state 9, and the last call's return state wins.
     */
    public static final void queueMessage(int screen, int time, int transition, int kind, int returnTo, int color, int extra1, int extra2) {
        if (queueCount < queueSize) {
            queueScreen[queueCount] = screen;
            queueType[queueCount] = transition;
            queueTime[queueCount] = time;
            queueColor[queueCount] = color;
            queueExtra1[queueCount] = extra1;
            queueExtra2[queueCount] = extra2;
            queueCount++;
            if (queueCount == 1) {
                try {
                    screenImage = loadScreenImage(screen);
                } catch (Exception e) {
                }
                messageKind = kind;
                messageTimer = time;
                GameEngine.actionPending = false;
                if (GameEngine.display.getCurrent() != GameEngine.canvas) {
                    GameEngine.display.setCurrent(GameEngine.canvas);
                }
                messageActive = 1;
                // Transition 0 has no animation, so the screen is cleared on the next paint
                // instead.
                if (transition == 0) {
                    GameEngine.dirty = true;
                }
            }
            nextState = 9;
            state = 9;
            returnState = (byte) returnTo;
        }
    }

    /**
     * A null image makes the screen rectangle the whole display.
     */
    public static final Image centerImage(Image image) {
        if (image == null) {
            screenY = 0;
            screenX = 0;
            screenW = GameEngine.screenWidth;
            screenH = GameEngine.screenHeight;
        } else {
            screenW = image.getWidth();
            screenH = image.getHeight();
            screenX = GameEngine.screenWidth - screenW >> 1;
            screenY = GameEngine.screenHeight - screenH >> 1;
        }
        return image;
    }

    /**
     * Loads a screen image: -2 keeps the current one, 0 is the frame background,
     * -1 is the game view, other ids are image resources.
     */
    public static final Image loadScreenImage(int id) {
        if (id == -2) {
            return screenImage;
        }
        // The same id reuses the loaded image, except -1, which always refers to the live cache.
        if (screenImage != null && id == screenId && id != -1) {
            screenId = id;
            return centerImage(screenImage);
        }
        screenImage = null;
        GameEngine.collectGarbage();
        screenId = id;
        if (id == 0) {
            Image image;
            drawFrame((image = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight)).getGraphics(), GameEngine.screenHeight);
            return centerImage(image);
        }
        if (id == -1) {
            if (GameEngine.gameImage == null || viewDirty) {
                try {
                    updateView(-1);
                } catch (Exception e) {
                    return centerImage(Image.createImage(1, 1));
                }
            }
            return centerImage(GameEngine.gameImage);
        }
        Image image;
        try {
            GameEngine.collectGarbage();
            if (GameEngine.imagePaths[id] == null) {
                return centerImage(null);
            }
            image = Image.createImage(GameEngine.imagePaths[id]);
        } catch (Exception e) {
            // A failing image falls back to imagePaths[2], and then to a 1 x 1 image.
            try {
                image = Image.createImage(GameEngine.imagePaths[2]);
            } catch (Exception e2) {
                image = Image.createImage(1, 1);
            }
        }
        GameEngine.collectGarbage();
        return centerImage(image);
    }

    /**
     * Shows a form with OK when confirmState is not -1 and Cancel when cancelState is not -1;
     * state 18 waits and state 19 goes to confirmState for OK and cancelState otherwise.
     */
    public static final void showAlert(String heading, String text, int confirmState, int cancelState) {
        choice = -1;
        menuIndex = (byte) confirmState;
        menuNext = (byte) cancelState;
        alertMode = true;
        form = new Form(heading);
        form.append(text);
        form.setCommandListener(GameEngine.canvas);
        if (confirmState != -1) {
            form.addCommand(commands[2]);
        }
        if (cancelState != -1) {
            form.addCommand(commands[3]);
        }
        GameEngine.display.setCurrent(form);
        nextState = 18;
    }

    public static final void flushScreen() {
        GameEngine.dirty = true;
        GameEngine.requestRepaint();
        Thread.yield();
    }

    public static final void drawShadowText(Graphics graphics, int x, int y, String text, int color, Font font) {
        int previousColor = graphics.getColor();
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        graphics.setFont(font);
        // The shadow uses the colour with its grey bits flipped, one pixel down and right: black
        // text gets a light grey shadow, white text a dark one.
        graphics.setColor(color ^ 0xffc0c0c0);
        graphics.drawString(text, x + 1, y + 1, GameEngine.drawAnchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, GameEngine.drawAnchor);
        graphics.setColor(previousColor);
    }

    public static final void drawTextLines(Graphics graphics, int x, int y, int width, int align, String[] lines, int color, Font font) {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        graphics.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            int indent = 0;
            switch (align) {
                case 1:
                    // Align 1 is right-aligned and 2 centred within width; lines are one pixel
                    // further apart than the font height.
                    indent = width - font.stringWidth(lines[i]);
                    break;
                case 2:
                    indent = width - font.stringWidth(lines[i]) >> 1;
                    break;
                default:
                    break;
            }
            drawShadowText(graphics, x + indent, y + i * (font.getHeight() + 1), lines[i], color, font);
        }
    }

    public static final void drawText(Graphics graphics, int x, int y, int width, int align, String text, int color, Font font) {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        graphics.setFont(font);
        String[] lines;
        // Only text wider than width is wrapped.
        if (font.stringWidth(text) > width) {
            lines = GameEngine.wrapText(text, '\0', width, font);
        } else {
            (lines = new String[1])[0] = text;
        }
        drawTextLines(graphics, x, y, width, align, lines, color, font);
    }

    /**
     * Draws the text screen: over the game the view and HUD are drawn first with offsets of -8,
     * then the header, lines from lineOffset while they fit, the scroll arrows, the footer and the
     * countdown line.
     */
    public static final void drawMessage(Graphics graphics, int offsetX, int offsetY) {
        if (overGame) {
            if (state == 5) {
                graphics.setClip(0, 0, 1000, 1000);
            }
            graphics.translate(GameEngine.viewX - graphics.getTranslateX() + frameWidth, GameEngine.viewY - graphics.getTranslateY() + frameWidth);
            drawView(graphics, true);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            drawHud(graphics);
            fullRedraw = true;
            if (state == 5) {
                graphics.setClip(0, 0, 1000, 1000);
            }
            offsetX = -8;
            offsetY = -8;
            messageColor = 0;
        }
        graphics.setFont(messageFont);
        int line = lineOffset;
        int usedHeight;
        int lineHeight = usedHeight = messageFont.getHeight() + 1;
        // Without a header the text starts one line higher.
        int textY = messageY - (messageHeader.equals("") ? usedHeight : 0);
        int width = screenImage != null && !overGame ? screenImage.getWidth() : GameEngine.screenWidth;
        // Over the game the frame is as tall as the lines plus one, plus half a line or a line,
        // capped by drawFrame at the screen height.
        int height = overGame ? (messageLines.length + 1) * usedHeight + (messageHeader.equals("") ? usedHeight >> 1 : usedHeight) : GameEngine.screenHeight;
        if (overGame) {
            height = drawFrame(graphics, height);
        }
        messageH = height - (messageHeader.equals("") ? 0 : marginTop + marginBottom);
        Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        visibleLines = 0;
        if (!messageHeader.equals("")) {
            drawShadowText(graphics, offsetX + (width - (marginRight + marginLeft) - titleFont.stringWidth(messageHeader) >> 1), messageY + offsetY - 10,
                    messageHeader, messageColor, titleFont);
        }
        if (lineOffset > 0) {
            // arrow showing that there is text above
            graphics.setColor(-4194304);
            for (int i = 0; i < 6; i++) {
                graphics.drawLine(messageX + messageW + offsetX - i, textY + offsetY + i, messageX + messageW + offsetX + i, textY + offsetY + i);
            }
        }
        graphics.setColor(messageColor);
        if (!messageHeader.equals("")) {
            graphics.drawLine(offsetX + (width - (marginRight + marginLeft) - titleFont.stringWidth(messageHeader) >> 1), messageY + offsetY,
                    offsetX + (width - (marginRight + marginLeft) - titleFont.stringWidth(messageHeader) >> 1) + titleFont.stringWidth(messageHeader),
                    messageY + offsetY);
        }
        // Lines are drawn while the next one still fits; when space runs out with lines left, the
        // last one drawn is not counted in visibleLines.
        while (usedHeight + lineHeight < messageH && line < messageLines.length) {
            if (line >= 0 && line < messageLines.length) {
                drawShadowText(graphics, messageX + offsetX, textY + offsetY + 5, messageLines[line], messageColor, messageFont);
            }
            line++;
            textY += lineHeight;
            if ((usedHeight += lineHeight) >= messageH && line < messageLines.length) {
                continue;
            }
            visibleLines++;
        }
        if (lineOffset + visibleLines < messageLines.length) {
            // arrow showing that there is more text below
            graphics.setColor(-4194304);
            for (int i = 0; i < 6; i++) {
                graphics.drawLine(messageX + messageW + offsetX - i, messageH + offsetY - i - 6, messageX + messageW + offsetX + i, messageH + offsetY - i - 6);
            }
        }
        drawShadowText(graphics, offsetX + (width - (marginRight + marginLeft) - titleFont.stringWidth(messageFooter) >> 1), messageY + messageH + offsetY + 2,
                messageFooter, messageColor, titleFont);
        if (barMax > 200 && timer >= 0) {
            graphics.setColor(0);
            // The countdown line grows as timer drops towards 0, across the screen width minus 10.
            graphics.drawLine(messageX + offsetX, height - 5, messageX + offsetX + Math.max(0, (barMax - timer) * (GameEngine.screenWidth - 10) / barMax), height - 5);
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    public static final void prepareOverlayMessage(String text) {
        // overGame is set after queueMessageText because that call clears it at its end.
        queueMessageText(18, 28, 0, 0, 0, text, "", "", 0, 4, null, 0, false);
        overGame = true;
    }

    public static final void drawBorder(Graphics graphics) {
        int width;
        if ((width = frameWidth) == 0) {
            return;
        }
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        int[] clip;
        // When the clip lies wholly inside the border, nothing is drawn.
        if ((clip = GameEngine.getClipRect(graphics))[0] - translateX > width && clip[1] - translateY > width
                && clip[0] + clip[2] - translateX < GameEngine.screenWidth - width && clip[1] + clip[3] - translateY < GameEngine.screenHeight - width) {
            return;
        }
        graphics.setColor(-16742264);
        graphics.setClip(-translateX, -translateY, GameEngine.screenWidth, GameEngine.screenHeight);
        graphics.fillRect(-translateX, -translateY, GameEngine.screenWidth, frameWidth);
        graphics.fillRect(-translateX, -translateY + GameEngine.screenHeight - frameWidth, GameEngine.screenWidth, frameWidth);
        graphics.fillRect(-translateX, -translateY, frameWidth, GameEngine.screenHeight);
        graphics.fillRect(-translateX + GameEngine.screenWidth - frameWidth, -translateY, frameWidth, GameEngine.screenHeight);
        GameEngine.setClipFromArray(graphics, clip);
    }

    /**
     * Tiles the 8x8 frame pieces over the given height and returns the height used.
     */
    public static final int drawFrame(Graphics graphics, int height) {
        screenW = GameEngine.screenWidth;
        screenH = GameEngine.screenHeight;
        screenY = 0;
        screenX = 0;
        if (height > GameEngine.screenHeight) {
            height = GameEngine.screenHeight;
        }
        int width = GameEngine.screenWidth;
        try {
            if (frameImage == null) {
                frameImage = Image.createImage(GameEngine.imagePaths[0]);
            }
        } catch (Exception e) {
            return 0;
        }
        // Corners come from the frame image at 0 and 16, middles at 8. A 20-pixel-wide frame uses
        // x 0 (left), 8 (middle), then 16 pulled back to 12 (right).
        for (int x = 0; x < width; x += 8) {
            for (int y = 0; y < height; y += 8) {
                if (x + 8 > width) {
                    x = width - 8;
                }
                if (y + 8 > height) {
                    y = height - 8;
                }
                int regionX = 8;
                int regionY = 8;
                if (x == 0) {
                    regionX = 0;
                } else if (x == width - 8) {
                    regionX = 16;
                }
                if (y == 0) {
                    regionY = 0;
                } else if (y == height - 8) {
                    regionY = 16;
                }
                graphics.drawRegion(frameImage, regionX, regionY, 8, 8, Sprite.TRANS_NONE, x, y, GameEngine.drawAnchor);
            }
        }
        return height;
    }

    /**
     * Sets up a text page and queues it as kind 7 with return state 5. Margins are taken from the
     * screen image when one is shown, else from the screen, and a width larger than the screen is
     * fitted into the view.
     */
    public static final void queueMessageText(int left, int top, int right, int bottom, int screen, String text, String header, String footer,
            int scrollDelay, int exitState, Font font, int color, boolean overlay) {
        needsRedraw = true;
        scrollDir = 0;
        barMax = timer;
        overGame = overlay;
        GameEngine.collectGarbage();
        if (GameEngine.display.getCurrent() != GameEngine.canvas) {
            GameEngine.display.setCurrent(GameEngine.canvas);
        }
        screenImage = loadScreenImage(screen);
        int width;
        int height;
        if (screenImage != null && screenImage != GameEngine.gameImage) {
            width = screenImage.getWidth() - left - right;
            height = screenImage.getHeight() - top - bottom;
        } else {
            width = GameEngine.screenWidth - left - right;
            height = GameEngine.screenWidth - top - bottom;
        }
        if (GameEngine.screenWidth < width) {
            left = Math.max(left, (width - GameEngine.viewWidth >> 1) + 3);
            width = Math.min(width, GameEngine.viewWidth - 10);
            top = Math.max(top, (height - GameEngine.viewHeight >> 1) + 9);
            height = Math.min(height, GameEngine.viewHeight - 17);
        }
        messageExit = (byte) exitState;
        messageX = left;
        messageY = top;
        messageW = width;
        messageH = height;
        lineOffset = 0;
        autoScrollDelay = scrollDelay;
        messageHeader = header;
        messageFooter = footer;
        // With auto-scroll the text starts 10 lines down and scrolls in from below.
        if (scrollDelay > 0) {
            scrollTimer = scrollDelay;
            lineOffset = -10;
        }
        messageColor = color;
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        messageFont = font;
        messageLines = GameEngine.wrapText(text, '\0', messageW, messageFont);
        messageActive = 1;
        queueCount = 0;
        overGame = false;
        queueMessage(screen, 1, 1, 7, 5, 0, -1, 0);
    }

    /**
     * Draws the current screen: the live view or screenImage, then by kind the stats page (0), a
     * credits page (4), the loading bar (1 and 8), the inventory (states 2 and 3) or the text
     * (kind 7 or state 5).
     */
    public static final void drawScreen(Graphics graphics, int x, int y) {
        int width = screenW;
        int height = screenH;
        if (state != 9) {
            messageKind = -1;
        }
        if (screenImage != null) {
            if (screenImage == GameEngine.gameImage) {
                int[] clip = GameEngine.getClipRect(graphics);
                graphics.translate(GameEngine.viewX - graphics.getTranslateX() + frameWidth, GameEngine.viewY - graphics.getTranslateY() + frameWidth);
                drawView(graphics, false);
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                drawHud(graphics);
                GameEngine.setClipFromArray(graphics, clip);
            } else {
                graphics.drawImage(screenImage, x, y, GameEngine.drawAnchor);
            }
        }
        if (messageKind == 0) {
            drawFrame(graphics, GameEngine.screenHeight);
            drawText(graphics, x, y + (height >> 1) - 32, width, 2, GameEngine.menuText[33], 0, null);
            // Field 46 is shown unsigned, as field 46 & 0xffff.
            drawText(graphics, x, y + (height >> 1) - 10, width, 2,
                    new StringBuffer().append(GameEngine.menuText[14]).append(" ").append(String.valueOf(GameEngine.playerState[46] & 0xffff)).toString(),
                    0, null);
            drawText(graphics, x, y + (height >> 1) + 3, width, 2,
                    new StringBuffer().append(GameEngine.menuText[78]).append(" ").append(String.valueOf(GameEngine.playerState[49] + 1)).toString(), 0,
                    null);
            drawText(graphics, x, y + (height >> 1) + 18, width, 2,
                    new StringBuffer().append(GameEngine.menuText[38]).append(" ").append(String.valueOf(GameEngine.playerState[54])).toString(), 0,
                    null);
            return;
        }
        if (messageKind != 7 && state != 5) {
            if (state != 2 && state != 3) {
                if (messageKind == 4) {
                    if (messageLines != null && pageIndex > -1) {
                        if (pageTitleLines != null) {
                            drawTextLines(graphics, x, Math.max(y + (height >> 1) - 7 - 7 * pageTitleLines.length, 8), width, 2, pageTitleLines, messageColor,
                                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        }
                        if (pageTextLines != null) {
                            drawTextLines(graphics, x, y + (height >> 1) + 22 - 7 * pageTextLines.length, width, 2, pageTextLines, messageColor, messageFont);
                            return;
                        }
                    }
                } else if (messageKind == 1 || messageKind == 8) {
                    // loading screen with a progress bar
                    drawText(graphics, x, y + (height >> 1) - 10, width, 2, GameEngine.menuText[26], 0, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    graphics.setColor(0);
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    graphics.drawRect(10, y + (height >> 1) + 10, width - 20, font.getHeight() + 3);
                    // The bar is width - 20 pixels: with width 176 and progress 30 it fills 46.
                    graphics.fillRect(10, y + (height >> 1) + 10, (width - 20) * GameEngine.loadProgress / 100, font.getHeight() + 3);
                    String percent = new StringBuffer().append(String.valueOf(GameEngine.loadProgress)).append("%").toString();
                    // The percentage is drawn white over the whole bar, then black clipped to the
                    // part right of the fill, so it is readable on both halves.
                    drawText(graphics, x, y + (height >> 1) + 12, width, 2, percent, -1, font);
                    int[] clip = GameEngine.getClipRect(graphics);
                    GameEngine.setBounds(graphics, clip[0], clip[1], clip[2], clip[3]);
                    GameEngine.intersectClip(graphics, 10 + (width - 20) * GameEngine.loadProgress / 100, 11, GameEngine.screenWidth, GameEngine.screenHeight);
                    drawText(graphics, x, y + (height >> 1) + 12, width, 2, percent, 0, font);
                    GameEngine.setClipFromArray(graphics, clip);
                }
                return;
            }
            drawInventory(graphics, x, y);
            return;
        }
        drawMessage(graphics, x, y);
    }

    /**
     * Each of the 15 entries uses four ints: a packed value plus 1 (positive when active),
     * remaining frames, x and y. Each frame it rises 3 pixels and ends when it is above the camera
     * top or its frames run out.
     */
    public static final void updateParticles() {
        for (int i = 0; i < 15; i++) {
            if (GameEngine.effects[i << 2] > 0) {
                GameEngine.effects[(i << 2) + 3] -= 3;
                if (GameEngine.effects[(i << 2) + 3] - GameEngine.cameraY > 0 && --GameEngine.effects[(i << 2) + 1] >= 0) {
                    continue;
                }
                GameEngine.effects[i << 2] = -1;
                GameEngine.effectCount--;
            }
        }
    }

    public static final void clearParticles() {
        for (int i = 0; GameEngine.effectCount > 0 && i < 15; i++) {
            GameEngine.effects[i << 2] = -1;
        }
        GameEngine.effectCount = 0;
    }

    public static final void drawParticles(Graphics graphics) {
        for (int i = 0; i < 15; i++) {
            if (GameEngine.effects[i << 2] > 0) {
                int packed;
                // The row of the digit strip comes from bits 10 and up, the number from the low
                // byte, drawn with one digit below 10 and two otherwise.
                int row = (packed = GameEngine.effects[i << 2] - 1) >> 10;
                int number;
                int digits = (number = packed & 0xff) < 10 ? 1 : 2;
                drawNumber(graphics, GameEngine.effects[(i << 2) + 2] - GameEngine.cameraX, GameEngine.effects[(i << 2) + 3] - GameEngine.cameraY,
                        number, digits, row, false);
            }
        }
    }

    /**
     * Draws value right to left with leading zeros, each digit clipped from a cell of sprite 5, so
     * 47 with 3 digits shows 047 and 1234 with 2 shows 34. Negative values show as 0, and the icon
     * is cell 10 of the strip.
     */
    public static final void drawNumber(Graphics graphics, int x, int y, int value, int digits, int row, boolean withIcon) {
        if (value < 0) {
            value = 0;
        }
        int remaining = value;
        int[] clip = GameEngine.getClipRect(graphics);
        GameEngine.setBounds(graphics, frameWidth, -graphics.getTranslateY() + frameWidth, GameEngine.viewWidth, GameEngine.viewHeight);
        int rowY = row * GameEngine.digitH;
        if (withIcon) {
            GameEngine.intersectClip(graphics, x, y, GameEngine.digitW, GameEngine.digitH);
            graphics.drawImage(sprites[5], x - 10 * GameEngine.digitW, y - rowY, GameEngine.drawAnchor);
            x += GameEngine.digitW + 1;
        }
        int digitX = x + (digits - 1) * (GameEngine.digitW + 1);
        for (int i = 0; i < digits; i++) {
            int offset = remaining % 10 * GameEngine.digitW;
            remaining /= 10;
            GameEngine.intersectClip(graphics, digitX, y, GameEngine.digitW, GameEngine.digitH);
            graphics.drawImage(sprites[5], digitX - offset, y - rowY, GameEngine.drawAnchor);
            digitX -= GameEngine.digitW + 1;
        }
        GameEngine.setClipFromArray(graphics, clip);
    }

    /**
     * Builds the menu items in a fixed order with their target states: 12 Continue, 30 the code
     * page, 7 New game, 24 Options, 15 Help, 17 Credits, 11 Exit.
     */
    public static final void buildMenu() {
        title = new StringBuffer().append(GameEngine.menuText[0]).append(demo && !demoLocked ? " DEMO" : "").toString();
        String[] items = new String[11];
        byte[] actions = new byte[11];
        int count = 0;
        if (!canContinue && hasSave && (!demo || demoLocked) || inGame) {
            items[0] = GameEngine.menuText[62];
            actions[0] = 12;
            count++;
        }
        if (canContinue && hasSave && saveStats[1] == 3 && saveStats[1] <= 2) {
            items[count] = GameEngine.menuText[18];
            actions[count] = 30;
            count++;
        }
        // The items from New game on are always present.
        items[count] = GameEngine.menuText[61];
        actions[count] = 7;
        count++;
        items[count] = GameEngine.menuText[65];
        actions[count] = 24;
        count++;
        items[count] = GameEngine.menuText[15];
        actions[count] = 15;
        count++;
        items[count] = GameEngine.menuText[29];
        actions[count] = 17;
        count++;
        items[count] = GameEngine.menuText[60];
        actions[count] = 11;
        count++;
        menuItems = (String[]) GameEngine.growArray(items, count);
        menuActions = (byte[]) GameEngine.growArray(actions, count);
    }

    /**
     * Writes the save game; mode 3 only deletes it.
     */
    public static final void saveGame(int mode) {
        // The record is: mode, level, layer, data set, the count 256 as two little-endian bytes (0
        // and 1), 256 variables as 16-bit values, 256 flag bytes, the hero's field count and
        // fields, and each held item's length and fields.
        RecordStore store = null;
        byte[] data = new byte[2000];
        int pos = 0;
        try {
            if (mode != 3) {
                data[pos++] = (byte) (mode & 0xff);
                data[pos++] = (byte) (levelIndex & 0xff);
                data[pos++] = (byte) (GameEngine.currentLayer & 0xff);
                data[pos++] = (byte) (GameEngine.loadMode & 0xff);
                data[pos++] = 0;
                data[pos++] = 1;
                for (int i = 0; i < 256; i++) {
                    data[pos++] = (byte) (GameEngine.variables[i] & 0xff);
                    data[pos++] = (byte) (GameEngine.variables[i] >> 8 & 0xff);
                }
                for (int i = 0; i < 256; i++) {
                    data[pos++] = GameEngine.boolVariables[i];
                }
                // the hero is stored at its last checkpoint
                short heroX = GameEngine.playerState[3];
                short heroY = GameEngine.playerState[4];
                short heroDir = GameEngine.playerState[11];
                GameEngine.playerState[3] = GameEngine.savedPlayerState[0];
                GameEngine.playerState[4] = GameEngine.savedPlayerState[1];
                GameEngine.playerState[11] = GameEngine.savedPlayerState[2];
                data[pos++] = (byte) (GameEngine.playerState.length & 0xff);
                for (int i = 0; i < GameEngine.playerState.length; i++) {
                    data[pos++] = (byte) (GameEngine.playerState[i] & 0xff);
                    data[pos++] = (byte) (GameEngine.playerState[i] >> 8 & 0xff);
                }
                GameEngine.playerState[3] = heroX;
                GameEngine.playerState[4] = heroY;
                GameEngine.playerState[11] = heroDir;
                for (int slot = 55; slot <= 60; slot++) {
                    // Only items with ids below 256 are written.
                    if (GameEngine.playerState[slot] != -1 && GameEngine.playerState[slot] < 256) {
                        short[] item = GameEngine.objects[GameEngine.playerState[slot]];
                        data[pos++] = (byte) (item.length & 0xff);
                        for (int i = 0; i < item.length; i++) {
                            data[pos++] = (byte) (item[i] & 0xff);
                            data[pos++] = (byte) (item[i] >> 8 & 0xff);
                        }
                    }
                }
            }
            // A store with records is recreated, so the save is always record 1, as readSaveRecord
            // expects.
            if ((store = RecordStore.openRecordStore("game", true)).getNumRecords() > 0) {
                GameEngine.closeStore(store);
                RecordStore.deleteRecordStore("game");
                store = RecordStore.openRecordStore("game", true);
            }
            if (mode == 3) {
                hasSave = false;
                store.closeRecordStore();
                return;
            }
            store.addRecord(data, 0, pos);
            GameEngine.closeStore(store);
            hasSave = true;
            // Only mode 0, a checkpoint, leaves the game running; other modes end it and allow
            // Continue.
            if (mode != 0) {
                canContinue = true;
                inGame = false;
            }
        } catch (Exception e) {
            GameEngine.closeStore(store);
            showAlert(GameEngine.menuText[20], GameEngine.menuText[21], 4, -1);
        }
        savePrefs();
    }

    public static final byte[] readSaveRecord(boolean quiet) {
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("game", true)).getRecord(1);
            GameEngine.closeStore(store);
            return record;
        } catch (Exception e) {
            GameEngine.closeStore(store);
            if (!quiet) {
                showAlert(GameEngine.menuText[22], GameEngine.menuText[23], 4, -1);
            }
            return null;
        }
    }

    /**
     * Reads the save game and returns its mode, or -1. Only with an item array
     * is the saved state applied to the game.
     */
    public static final int restoreGame(short[][] items) {
        int mode;
        try {
            byte[] data = readSaveRecord(items == null);
            int pos = 0;
            mode = data[pos++] & 0xff;
            int level = data[pos++] & 0xff;
            int savedStage = data[pos++] & 0xff;
            int dataSet = data[pos++] & 0xff;
            int countLow = data[pos++] & 0xff;
            short[] savedGlobals = new short[countLow + ((data[pos++] & 0xff) << 8)];
            for (int i = 0; i < savedGlobals.length; i++) {
                savedGlobals[i] = (short) (data[pos++] & 0xff);
                savedGlobals[i] += (data[pos++] & 0xff) << 8;
            }
            byte[] savedFlags = new byte[savedGlobals.length];
            for (int i = 0; i < savedFlags.length; i++) {
                savedFlags[i] = data[pos++];
            }
            short[] hero = new short[data[pos++] & 0xff];
            for (int i = 0; i < hero.length; i++) {
                hero[i] = (short) (data[pos++] & 0xff);
                hero[i] += (data[pos++] & 0xff) << 8;
            }
            // saveStats is filled even when nothing is applied: level 0 gives saveStats[1] = 2.
            saveStats[0] = hero[46];
            saveStats[1] = level + 2;
            saveStats[2] = hero[54];
            saveStats[3] = hero[50];
            // Items are read for each slot that is not -1, in slot order, matching the order
            // saveGame writes.
            if (items != null) {
                for (int slot = 55; slot <= 60; slot++) {
                    if (hero[slot] != -1) {
                        int length = data[pos++] & 0xff;
                        items[slot - 55] = new short[length];
                        for (int i = 0; i < length; i++) {
                            items[slot - 55][i] = (short) (data[pos++] & 0xff);
                            items[slot - 55][i] += (data[pos++] & 0xff) << 8;
                        }
                    }
                }
                GameEngine.playerIndex = 0;
                GameEngine.variables = savedGlobals;
                GameEngine.boolVariables = savedFlags;
                GameEngine.objects[GameEngine.playerIndex] = hero;
                GameEngine.playerState = hero;
                GameEngine.registerGroup(GameEngine.playerIndex);
                GameEngine.manaValue = GameEngine.playerState[46];
                levelIndex = level;
                GameEngine.currentLayer = (byte) savedStage;
                GameEngine.loadMode = dataSet;
            }
        } catch (Exception e) {
            if (items != null) {
                showAlert(GameEngine.menuText[22], GameEngine.menuText[23], 4, -1);
            }
            mode = -1;
        }
        return mode;
    }

    public static final void savePrefs() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("prefs", true)).getNumRecords() > 0) {
                GameEngine.closeStore(store);
                RecordStore.deleteRecordStore("prefs");
                store = RecordStore.openRecordStore("prefs", true);
            }
            // The record holds 4 flag bytes, two 4-byte little-endian bindings per row, then high
            // score and seconds, in a buffer of 13 bytes plus 8 per row: 93 bytes for 10 rows.
            byte[] data = new byte[13 + (keyBindings.length << 3)];
            int pos = 0;
            data[pos++] = demo ? (byte) 1 : (byte) 0;
            data[pos++] = sfxOn ? (byte) 1 : (byte) 0;
            data[pos++] = musicOn ? (byte) 1 : (byte) 0;
            data[pos++] = useAltKeys ? (byte) 1 : (byte) 0;
            for (int i = 0; i < keyBindings.length; i++) {
                for (int column = 2; column <= 3; column++) {
                    int binding = keyBindings[i][column];
                    data[pos++] = (byte) (binding & 0xff);
                    data[pos++] = (byte) (binding >> 8 & 0xff);
                    data[pos++] = (byte) (binding >> 16 & 0xff);
                    data[pos++] = (byte) (binding >> 24 & 0xff);
                }
            }
            data[pos++] = (byte) (highScore & 0xff);
            data[pos++] = (byte) (highScore >> 8 & 0xff);
            data[pos++] = (byte) (highScore >> 16 & 0xff);
            data[pos++] = (byte) (highScore >> 24 & 0xff);
            data[pos++] = (byte) (secondsElapsed & 0xff);
            data[pos++] = (byte) (secondsElapsed >> 8 & 0xff);
            data[pos++] = (byte) (secondsElapsed >> 16 & 0xff);
            data[pos] = (byte) (secondsElapsed >> 24 & 0xff);
            store.addRecord(data, 0, data.length);
            // Record 2 holds the saved name, or an empty record.
            if (savedName != null) {
                store.addRecord(savedName.getBytes(), 0, savedName.length());
            } else {
                store.addRecord(null, 0, 0);
            }
            GameEngine.closeStore(store);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void loadPrefs() {
        // demo defaults to true when no preferences can be read.
        demo = true;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("prefs", false)).getNumRecords() >= 1) {
                try {
                    byte[] record = store.getRecord(1);
                    int pos = 0;
                    demo = record[pos++] == 1;
                    sfxOn = record[pos++] == 1;
                    musicOn = record[pos++] == 1;
                    useAltKeys = record[pos++] == 1;
                    for (int i = 0; i < keyBindings.length; i++) {
                        for (int column = 2; column <= 3; column++) {
                            int binding = GameEngine.readLittleEndianInt(record, pos);
                            pos += 4;
                            keyBindings[i][column] = binding;
                        }
                    }
                    highScore = GameEngine.readLittleEndianInt(record, pos);
                    pos += 4;
                    secondsElapsed = GameEngine.readLittleEndianInt(record, pos);
                    byte[] nameRecord = store.getRecord(2);
                    savedName = new String(nameRecord);
                } catch (Exception e) {
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        int mode;
        // Reading the save quietly also decides whether Continue is offered.
        hasSave = (mode = restoreGame(null)) != -1;
        canContinue = hasSave && mode != 0;
    }

    /**
     * When not silent and field 49 is not negative, the level-up text fills ":l:" with field 49 +
     * 2 and ":a:", ":d:" and ":z:" with the gains, which are always 4, 2 and 4. Keys are ignored
     * for 500 ms while it shows.
     */
    public final void levelUp(boolean silent) {
        if (GameEngine.playerState[49] >= 0 && !silent) {
            // fill in level, attack, defence and bonus gains
            String text;
            int levelPos;
            if ((levelPos = (text = new String(titleTemplate)).indexOf(":l:")) >= 0) {
                text = new StringBuffer().append(text.substring(0, levelPos)).append(GameEngine.playerState[49] + 2)
                        .append(text.substring(levelPos + 3, text.length())).toString();
            }
            int attackPos;
            if ((attackPos = text.indexOf(":a:")) >= 0) {
                text = new StringBuffer().append(text.substring(0, attackPos))
                        .append((short) (2 + (GameEngine.playerState[49] + 1) * 4) - (short) (2 + GameEngine.playerState[49] * 4))
                        .append(text.substring(attackPos + 3, text.length())).toString();
            }
            int defencePos;
            if ((defencePos = text.indexOf(":d:")) >= 0) {
                text = new StringBuffer().append(text.substring(0, defencePos))
                        .append((short) (3 + (GameEngine.playerState[49] + 1) * 2) - (short) (3 + GameEngine.playerState[49] * 2))
                        .append(text.substring(defencePos + 3, text.length())).toString();
            }
            int bonusPos;
            if ((bonusPos = text.indexOf(":z:")) >= 0) {
                text = new StringBuffer().append(text.substring(0, bonusPos))
                        .append((short) (5 + (GameEngine.playerState[49] + 1) * 4) - (short) (5 + GameEngine.playerState[49] * 4))
                        .append(text.substring(bonusPos + 3, text.length())).toString();
            }
            timer = 500;
            showMessage(text);
            screenImage = null;
            GameEngine.collectGarbage();
            GameEngine.collectGarbage();
        }
        super.levelUp(silent);
    }

    /**
     * Reads KEY:value lines from /config.cfg; text after // is ignored.
     */
    public static final void loadConfig() {
        String[] lines = readLines(-1, "/config.cfg");
        for (int i = 0; i < lines.length; i++) {
            // A line without a colon, such as a blank or comment line, is skipped.
            if (lines[i] != null && lines[i].indexOf(":") >= 0) {
                // Keys are upper-cased, and the value has "//" appended before it is cut, so a
                // line without a comment still finds the marker: "FrameWidth: 3 // border" gives
                // FRAMEWIDTH and "3".
                String key = lines[i].toUpperCase().substring(0, lines[i].indexOf(":"));
                String rest;
                String value = (rest = new StringBuffer().append(lines[i].substring(lines[i].indexOf(":") + 1)).append("//")
                        .toString()).substring(0, rest.indexOf("//")).trim();
                try {
                    if (key.equals("INVSLOT")) {
                        // INVSLOT takes four comma-separated numbers; a comma is appended after
                        // each step so the last number also ends in one.
                        invX = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                        String second;
                        invY = Integer.parseInt((second = new StringBuffer().append(value.substring(value.indexOf(",") + 1).trim())
                                .append(",").toString()).substring(0, second.indexOf(",")).trim());
                        String third;
                        slotGap = Integer.parseInt((third = new StringBuffer().append(second.substring(second.indexOf(",") + 1).trim())
                                .append(",").toString()).substring(0, third.indexOf(",")).trim());
                        String fourth;
                        slotW = Integer.parseInt((fourth = new StringBuffer().append(third.substring(third.indexOf(",") + 1).trim())
                                .append(",").toString()).substring(0, fourth.indexOf(",")).trim());
                    } else if (key.equals("INVMONEY")) {
                        moneyX = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                        moneyY = Integer.parseInt(value.substring(value.indexOf(",") + 1).trim());
                    } else if (key.equals("INVLEVEL")) {
                        invLevel = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                        invLevelY = Integer.parseInt(value.substring(value.indexOf(",") + 1).trim());
                    } else if (key.equals("INVATTACK")) {
                        invAttackX = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                        invAttackY = Integer.parseInt(value.substring(value.indexOf(",") + 1).trim());
                    } else if (key.equals("INVDEFENCE")) {
                        invDefenceX = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                        invDefenceY = Integer.parseInt(value.substring(value.indexOf(",") + 1).trim());
                    } else if (key.equals("SCROLL")) {
                        cameraFollows = Integer.parseInt(value.trim()) > 0;
                    } else if (key.equals("HUDHIDE")) {
                        hudVisible = Integer.parseInt(value.trim()) > 0;
                    } else if (key.equals("HUDPOSY")) {
                        Integer.parseInt(value.trim());
                    } else if (key.equals("SCREENWIDTH")) {
                        GameEngine.screenWidthOverride = GameEngine.screenWidth = Integer.parseInt(value.trim());
                    } else if (key.equals("SCREENHEIGHT")) {
                        GameEngine.screenHeightOverride = GameEngine.screenHeight = Integer.parseInt(value.trim());
                    } else if (key.equals("HUDPOSY")) {
                        Integer.parseInt(value.trim());
                    } else if (key.equals("REPAIRSAVEONEXIT")) {
                        repairSaveOnExit = Integer.parseInt(value.trim()) > 0;
                    } else if (key.equals("FREEMEMORYLEVELLOAD")) {
                        freeMemoryOnLoad = Integer.parseInt(value.trim()) > 0;
                    } else if (key.equals("FREEMEMORYINVENTORY")) {
                        freeMemoryInventory = Integer.parseInt(value.trim()) > 0;
                    } else if (key.equals("FULLSCREEN")) {
                        fullScreen = Integer.parseInt(value.trim()) > 0;
                    } else if (key.equals("TITLESSHIFTY")) {
                        Integer.parseInt(value.trim());
                    } else if (key.equals("FRAMEWIDTH")) {
                        frameWidth = Integer.parseInt(value.trim());
                    } else if (key.equals("BACKBUFFERCOPY")) {
                        backBufferCopy = Integer.parseInt(value.trim()) > 0;
                    } else if (key.equals("SPRITECACHE")) {
                        GameEngine.maxCachedImages = Integer.parseInt(value.trim());
                    } else if (key.equals("SOFTKEYS")) {
                        // SOFTKEYS takes up to three codes and stops at the first that fails:
                        // "-6,-7" gives -6 and -7, and the empty third part ends parsing with
                        // count 2.
                        int[] codes = new int[3];
                        int count = 0;
                        try {
                            for (count = 0; count < 3; count++) {
                                codes[count] = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                                value = new StringBuffer().append(value.substring(value.indexOf(",") + 1).trim()).append(",")
                                        .toString();
                            }
                        } catch (Exception e) {
                        }
                        softKeyCodes = new int[count];
                        System.arraycopy(codes, 0, softKeyCodes, 0, count);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
