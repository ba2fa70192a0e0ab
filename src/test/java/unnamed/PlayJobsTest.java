/*
 * Plays level 0, stage 0 through the running game loop with the Game helpers. It checks movement,
 * the camera, fights, signs, inventory, messages and Continue, then calls the tile and border
 * lookups of GameScreen directly. One emulator serves the class, and the tests run in name order.
 * Before each test, the @Before method returns to the menu and starts a fresh game with the
 * built-in code, so each test begins at the stage's start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 6 and 10 on level 0, stage 0; tile flags and collisions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu();
    }

    @Before
    public void newGame() throws Exception {
        // Closes any open message with fire. It then leaves play with the first soft key unless
        // the menu is already shown, because newGame starts by waiting for the menu.
        while (GameScreen.state == 5) {
            Game.action(Canvas.FIRE);
        }
        if (GameScreen.state != 4) {
            Game.key(GameScreen.softKeyCodes[0]);
        }
        Game.newGame("");
    }

    @Test
    public void job03WalkWallsCameraAndHud() throws Exception {
        short x = GameEngine.playerState[3];
        short y = GameEngine.playerState[4];
        // Right changes only x. '3' must raise x and lower y at once.
        Game.hold(Game.code(Canvas.RIGHT), 400);
        assertTrue(GameEngine.playerState[3] > x);
        assertEquals(y, GameEngine.playerState[4]);
        x = GameEngine.playerState[3];
        Game.hold(Canvas.KEY_NUM3, 400);
        assertTrue(GameEngine.playerState[3] > x && GameEngine.playerState[4] < y);
        // the wall on row 14 (y 112 to 119) stops him
        Game.placeHero(40, 90);
        // Holding down from (40, 90) must stop the hero between y 95 and y 112, above the wall.
        Game.hold(Game.code(Canvas.DOWN), 1500);
        assertTrue(GameEngine.playerState[4] > 95 && GameEngine.playerState[4] < 112);
        // the camera follows him across the larger map
        Game.placeHero(250, 250);
        // Only lower bounds are checked, since the exact camera position depends on the scrolling.
        Game.waitFor("the camera", () -> GameEngine.cameraX > 100 && GameEngine.cameraY > 30);
        // the HUD follows health and '*' toggles the experience bar
        GameEngine.playerState[17] -= 5;
        // The gauge value must catch up with the reduced health.
        Game.waitFor("the gauge", () -> GameEngine.hpValue == GameEngine.playerState[17]);
        Game.key(Canvas.KEY_STAR);
        // Reads messageDuration between two '*' presses. If it was 0 after the first press, the
        // second press must make it positive; otherwise the second press must bring it to 0.
        int shown = GameEngine.messageDuration;
        Game.key(Canvas.KEY_STAR);
        assertTrue(shown == 0 ? GameEngine.messageDuration > 0 : GameEngine.messageDuration == 0);
    }

    @Test
    public void job04FightKillsGiveExperienceAndLevels() throws Exception {
        int chaser = Game.find(1);
        short[] enemy = GameEngine.objects[chaser];
        // enemies chase the hero
        Game.placeHero(enemy[3] - 60, enemy[4]);
        // The hero starts 60 to the left. The chase is seen once the gap shrinks by more than 10.
        int distance = enemy[3] - GameEngine.playerState[3];
        Game.waitFor("the chase", () -> enemy[3] - GameEngine.playerState[3] < distance - 10);
        // fire strikes the enemy in front: damage numbers and a health bar
        GameEngine.playerState[46] = 4000;
        // With 4000 experience, the kill's 400 lifts the hero past level 9's threshold of 4096.
        int strikes = 0;
        while (GameEngine.objects[chaser] == enemy && enemy[20] != 1001) {
            // Each round places the hero 16 to the left, faces right and fires. Only strikes that
            // lower health without killing are counted, and each of these must have left effects
            // and HUD slots.
            Game.placeHero(enemy[3] - 16, enemy[4]);
            Game.key(Game.code(Canvas.RIGHT));
            short health = enemy[17];
            Game.action(Canvas.FIRE);
            if (enemy[17] < health && enemy[17] > 0) {
                assertTrue(GameEngine.effectCount > 0 && GameEngine.hudSlotCount > 0);
                strikes++;
            }
        }
        assertTrue(strikes > 0);
        // the kill gives 400 experience, which reaches level 9's 4096
        Game.waitFor("the level-up text", () -> GameScreen.state == 5);
        // The level-up text must have its ":l:" marker replaced.
        assertTrue(String.join(" ", GameScreen.messageLines).indexOf(":l:") < 0);
        while (GameScreen.state == 5) {
            Game.action(Canvas.FIRE);
        }
        Game.waitFor("the kill", () -> GameEngine.playerState[54] == 1);
        // level 9 starts its experience at its threshold
        assertEquals(9, GameEngine.playerState[49]);
        // 4000 + 400 = 4400 reaches level 9, yet experience reads 4096, not 4400.
        assertEquals(4096, GameEngine.playerState[46]);
        // the shooter shoots at the hero and the emitter spawns chasers
        short[] shooter = GameEngine.objects[Game.find(2)];
        // Places the hero 40 above the shooter. Template 3 appearing on the stage counts as its
        // shot.
        Game.placeHero(shooter[3], shooter[4] - 40);
        Game.waitFor("a shot", () -> Game.find(3) >= 0);
        short[] emitter = GameEngine.objects[Game.find(4)];
        int chasers = Game.count(1);
        Game.placeHero(emitter[3] - 50, emitter[4] - 50);
        // The emitter is approached from 50 up and 50 to the left, and template 1's count must
        // grow.
        Game.waitFor("a spawned chaser", () -> Game.count(1) > chasers);
        // an emission into the free slot of the first chaser, before the emitter's, with nothing
        // newly in view, ends the update (the game waits in the menu meanwhile)
        Game.key(GameScreen.softKeyCodes[0]);
        Game.waitMenu();
        // Work from here is done by direct calls on the paused game.
        int spawned = Game.count(1);
        GameEngine.destroyObject(Game.find(1));
        GameEngine.rebuildVisibleObjects(false);
        // These fields are set so that updateObjects reaches an emission on this call.
        emitter[5] = 1;
        emitter[19] = 0;
        emitter[26] = -1;
        GameEngine.updateObjects(30);
        // One chaser destroyed and one emitted into its slot leaves the count at spawned.
        assertEquals(spawned, Game.count(1));
    }

    @Test
    public void job05SignItemAndInventory() throws Exception {
        // Template 5 shows a message. Its first line must be the part of menuStrings[0] before a
        // '|'.
        Game.activate(Game.find(5));
        Game.waitState(5);
        assertTrue(GameEngine.menuStrings[0].startsWith(GameScreen.messageLines[0] + "|"));
        while (GameScreen.state == 5) {
            Game.action(Canvas.FIRE);
        }
        Game.waitPlay();
        int item = Game.find(6);
        Game.activate(item);
        // Slot 55 of playerState holds the taken item's index.
        Game.waitFor("the item taken", () -> GameEngine.playerState[55] == item);
        // A taken object's layer becomes -1, so find and count no longer see it on the stage.
        assertEquals(-1, GameEngine.objects[item][2]);
        GameEngine.playerState[17] -= 10;
        short health = GameEngine.playerState[17];
        // '#' opens the inventory in state 2, with slot 55, the first item, selected.
        Game.key(Canvas.KEY_POUND);
        Game.waitState(2);
        assertEquals(55, GameScreen.selectedItem);
        Game.action(Canvas.FIRE);
        Game.waitState(1);
        assertTrue(GameEngine.playerState[17] > health);
        // Using the item empties slot 55 and clears its entry in objects.
        Game.waitFor("the item used", () -> GameEngine.playerState[55] == -1 && GameEngine.objects[item] == null);
        // A second '#' closes the inventory again, back to state 1.
        Game.key(Canvas.KEY_POUND);
        Game.waitState(2);
        Game.key(Canvas.KEY_POUND);
        Game.waitState(1);
    }

    @Test
    public void job06MessagesScrollAndClose() throws Exception {
        Game.activate(Game.find(5));
        Game.waitState(5);
        Game.scrollAndClose();
        Game.waitPlay();
    }

    @Test
    public void job10MenuDuringPlayAndContinue() throws Exception {
        // The test pauses at (60, 70), and Continue must restore that exact position.
        Game.placeHero(60, 70);
        Game.key(GameScreen.softKeyCodes[0]);
        Game.waitMenu();
        assertEquals(GameEngine.menuText[62], GameScreen.menuList.getString(0));
        Game.menu(62);
        Game.waitPlay();
        assertEquals(60, GameEngine.playerState[3]);
        assertEquals(70, GameEngine.playerState[4]);
    }

    @Test
    public void tileFlagsAndCollisions() throws Exception {
        // tiles: floor passable, wall blocking, special passable but stopping all but kinds 1 and 8
        int width = GameEngine.mapWidthTiles;
        // Takes a tile index of row * width + column. (2, 2) gives 0, row 14's wall at column 1
        // gives 2, and (20, 4) gives 1.
        assertEquals(0, GameScreen.checkTileFlag(2 + 2 * width));
        assertEquals(2, GameScreen.checkTileFlag(1 + 14 * width));
        assertEquals(1, GameScreen.checkTileFlag(20 + 4 * width));
        // checkCollision is run with the hero as current object. At y 106, just above the row 14
        // wall, it returns 0x82; at y 60 it returns 0.
        GameEngine.currentObject = GameEngine.playerIndex;
        assertEquals(0x82, GameScreen.checkCollision(40, 106, 1, 2, 4));
        assertEquals(0, GameScreen.checkCollision(40, 60, 1, 2, 4));
        // the exit on the right border: rows 8 to 11 are run 0 of side 1, and exit 0
        assertEquals(0, GameScreen.findBorderIndex(1, width - 1, 9));
        assertEquals(8, GameScreen.borderPos);
        assertEquals(-1, GameScreen.findBorderIndex(1, width - 1, 20));
        // Side 1, run 0 maps to exit 0, while side 0 has none.
        assertEquals(0, GameScreen.findExit(1, 0));
        assertEquals(-1, GameScreen.findExit(0, 0));
        assertNotEquals(-1, GameScreen.findExit(1, 0));
    }
}
