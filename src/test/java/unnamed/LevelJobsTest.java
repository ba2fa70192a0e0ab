package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 to 9: stages, doors, levels, the end, game over and Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu();
    }

    @Test
    public void job07ExitsDoorsNextLevelAndTheEnd() throws Exception {
        Game.newGame("");
        RecordStore.deleteRecordStore("game");
        // out through the open right border of stage 0
        Game.placeHero(300, 80);
        Game.hold(Game.code(Canvas.RIGHT), 1500);
        Game.waitFor("stage 1", () -> GameEngine.currentLayer == 1 && GameScreen.state == 1);
        assertEquals(1, RecordStore.openRecordStore("game", false).getNumRecords());
        // the door of stage 1 leads back to stage 0, the door there to stage 1
        Game.activate(Game.find(8));
        Game.waitFor("stage 0", () -> GameEngine.currentLayer == 0 && GameScreen.state == 1);
        Game.activate(Game.find(7));
        Game.waitFor("stage 1", () -> GameEngine.currentLayer == 1 && GameScreen.state == 1);
        // take the item, then the next-level object loads level 2 with it
        Game.activate(Game.find(6));
        Game.waitFor("the item", () -> GameEngine.playerState[55] != -1);
        short experience = GameEngine.playerState[46];
        Game.activate(Game.find(9));
        Game.waitFor("level 2", () -> GameScreen.levelIndex == 1 && GameScreen.state == 1 && GameScreen.messageActive == 0);
        assertEquals(experience, GameEngine.playerState[46]);
        assertEquals(256 + 6, GameEngine.objects[GameEngine.playerState[55]][0]);
        // the end object: end screen, about pages, menu
        Game.activate(Game.find(10));
        Game.waitFor("the end screen", () -> GameScreen.screenId == 3);
        Game.waitFor("the about pages", () -> GameScreen.state == 17 || GameScreen.pageTextLines != null);
        Game.waitMenu();
    }

    @Test
    public void job08To09GameOverThenContinueFromTheCheckpoint() throws Exception {
        Game.newGame("");
        short[] enemy = GameEngine.objects[Game.find(1)];
        GameEngine.playerState[17] = 1;
        GameEngine.playerState[45] = 0;
        Game.placeHero(enemy[3] - 16, enemy[4]);
        Game.waitFor("the dying hero", () -> GameEngine.playerState[20] == 1001);
        Game.waitFor("the game-over screen", () -> GameScreen.screenId == 4);
        Game.waitMenu();
        assertEquals(GameEngine.menuText[62], GameScreen.menuList.getString(0));
        Game.menu(62);
        Game.waitPlay();
        assertTrue(GameEngine.playerState[17] > 0);
        assertEquals(1000, GameEngine.playerState[20]);
        // after a restart Continue loads the checkpoint as well
        short x = GameEngine.playerState[3];
        GameScreen.saveGame(0);
        Game.restart();
        assertEquals(GameEngine.menuText[62], GameScreen.menuList.getString(0));
        Game.menu(62);
        Game.waitPlay();
        assertEquals(x, GameEngine.playerState[3]);
    }
}
