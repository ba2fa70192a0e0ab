package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 6 and 10 on level 0: walking, fighting, objects, the inventory, messages, the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu();
    }

    @Before
    public void newGame() throws Exception {
        if (GameScreen.state != 4) {
            Game.command(1);
        }
        Game.newGame("");
    }

    /** Puts the hero at a place of the stage, as the level's exits and doors do. */
    static void placeHero(int x, int y) {
        GameEngine.playerState[3] = (short) x;
        GameEngine.playerState[4] = (short) y;
    }

    static int find(int type) {
        for (int i = 0; i < GameEngine.objects.length; i++) {
            short[] object = GameEngine.objects[i];
            if (object != null && object[0] == 256 + type && object[2] == GameEngine.currentLayer) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void job05SignItemAndInventory() throws Exception {
        short[] sign = GameEngine.objects[find(5)];
        placeHero(sign[3] - 20, sign[4]);
        Game.hold(Game.code(Canvas.RIGHT), 300);
        System.out.println("hero " + GameEngine.playerState[3] + "," + GameEngine.playerState[4] + " dir " + GameEngine.playerState[11]);
        Game.action(Canvas.FIRE);
        Game.waitState(5);
        System.out.println(java.util.Arrays.toString(GameScreen.messageLines));
    }
}
