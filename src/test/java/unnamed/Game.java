package unnamed;

import emulator.BoidsMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, in this JVM, and gives it the host's events:
 * soft commands, list selections and key presses. Each test class gets its own JVM.
 */
public final class Game {

    private Game() {
    }

    /** Starts the MIDlet and waits for the main menu after the two start screens. */
    public static void startToMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "emulator.BoidsMIDlet",
                "--propertiesjad", "src/test/resources/program.jad"});
        waitMenu();
    }

    /** Ends the MIDlet as Exit does, then starts it again in the same emulator (the stores stay). */
    public static void restart() throws Exception {
        BoidsMIDlet.canvas.commandAction(GameScreen.commands[8], BoidsMIDlet.canvas);
        waitFor("MIDlet ended", () -> GameEngine.gameThread == null);
        Thread.sleep(300);
        // A new JVM would start with these values.
        GameScreen.state = 13;
        GameScreen.prevState = -1;
        GameScreen.nextState = -1;
        GameScreen.inGame = false;
        GameScreen.canContinue = false;
        GameScreen.hasSave = false;
        GameScreen.queueCount = 0;
        GameScreen.menuList = null;
        GameScreen.form = null;
        GameScreen.nameField = null;
        GameScreen.useAltKeys = false;
        GameScreen.secondsElapsed = 0;
        GameScreen.levelIndex = 0;
        GameScreen.savedPos = new short[] {-1, -1, 0};
        for (int[] row : GameScreen.keyBindings) {
            row[2] = row[0];
            row[3] = row[1];
        }
        GameEngine.objects = new short[10][];
        GameEngine.objectCount = 0;
        GameEngine.playerState = null;
        GameEngine.variables = null;
        GameEngine.currentLayer = 0;
        Field instance = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        instance.setAccessible(true);
        ((org.microemu.app.Common) instance.get(null)).initMIDlet(true);
        waitMenu();
    }

    public static void waitMenu() throws Exception {
        waitFor("main menu", () -> GameScreen.state == 4 && GameScreen.menuList != null
                && GameEngine.display.getCurrent() == GameScreen.menuList && GameScreen.menuIndex == -1);
    }

    /** Picks the menu entry with the given system text, as a person selecting it in the list. */
    public static void menu(int text) throws Exception {
        waitMenu();
        List list = GameScreen.menuList;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(GameEngine.menuText[text])) {
                list.setSelectedIndex(i, true);
                BoidsMIDlet.canvas.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no menu entry " + GameEngine.menuText[text]);
    }

    /** Gives a soft command to what the display shows. */
    public static void command(int index) {
        Displayable current = GameEngine.display.getCurrent();
        Command command = GameScreen.commands[index];
        BoidsMIDlet.canvas.commandAction(command, current);
    }

    /** Presses and releases the key of a game action such as Canvas.FIRE. */
    public static void action(int gameAction) throws Exception {
        key(BoidsMIDlet.canvas.getKeyCode(gameAction));
    }

    public static int code(int gameAction) {
        return BoidsMIDlet.canvas.getKeyCode(gameAction);
    }

    public static void key(int keyCode) throws Exception {
        waitFor("keys to be taken", () -> GameScreen.timer <= 0);
        BoidsMIDlet.canvas.keyPressed(keyCode);
        Thread.sleep(120);
        BoidsMIDlet.canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Holds a key down for the given time, pressing it again when the game let it go. */
    public static void hold(int keyCode, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (GameEngine.pendingKey == -1) {
                BoidsMIDlet.canvas.keyPressed(keyCode);
            }
            Thread.sleep(20);
        }
        BoidsMIDlet.canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    public static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> GameScreen.state == state);
    }

    public static void waitPlay() throws Exception {
        waitFor("play", () -> GameScreen.state == 1 && GameScreen.nextState == -1 && GameScreen.messageActive == 0);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a Form or List on the display and gives it the soft command. */
    public static void formCommand(int index) throws Exception {
        waitFor("a form", () -> GameScreen.state == 18 && !(GameEngine.display.getCurrent() instanceof GameScreen));
        command(index);
    }

    /** Starts a new game with the given code from the menu and waits for play. */
    public static void newGame(String code) throws Exception {
        menu(61);
        waitFor("the code form", () -> GameScreen.nameField != null && GameEngine.display.getCurrent() == GameScreen.form);
        GameScreen.nameField.setString(code);
        formCommand(2);
        waitPlay();
    }

    /** Scrolls the shown message down and up a line, then closes it with fire. */
    public static void scrollAndClose() throws Exception {
        action(Canvas.DOWN);
        waitFor("a scroll", () -> GameScreen.lineOffset == 1);
        action(Canvas.UP);
        waitFor("a scroll back", () -> GameScreen.lineOffset == 0);
        while (GameScreen.state == 5) {
            action(Canvas.FIRE);
        }
    }

    /** Puts the hero at a place of the stage, as the level's exits and doors do. */
    public static void placeHero(int x, int y) {
        GameEngine.playerState[3] = (short) x;
        GameEngine.playerState[4] = (short) y;
    }

    /** The first object of the template on the current stage. */
    public static int find(int template) {
        for (int i = 0; i < GameEngine.objects.length; i++) {
            short[] object = GameEngine.objects[i];
            if (object != null && object[0] == 256 + template && object[2] == GameEngine.currentLayer) {
                return i;
            }
        }
        return -1;
    }

    public static int count(int template) {
        int count = 0;
        for (short[] object : GameEngine.objects) {
            if (object != null && object[0] == 256 + template && object[2] == GameEngine.currentLayer) {
                count++;
            }
        }
        return count;
    }

    /** Stands below the object, faces it and presses fire. */
    public static void activate(int index) throws Exception {
        short[] object = GameEngine.objects[index];
        placeHero(object[3], object[4] + 20);
        key(code(Canvas.UP));
        GameEngine.pendingKey = -1;
        action(Canvas.FIRE);
    }
}
