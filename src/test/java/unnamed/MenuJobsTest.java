/*
 * Drives the MIDlet through its menus with the Game helpers and checks what the display shows, the
 * record stores and GameScreen's fields. One emulator is started for the class and shared by every
 * test. The methods run in name order, so each test begins where the one before it left off,
 * usually at the main menu. job01 therefore sees the menu untouched. job15 restarts the MIDlet and
 * deletes the "prefs" store, so job17 runs after that restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 11 to 17: the start, the code form, options, keys, help, about, exit and config. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // The headless emulator runs in this JVM with in-memory record stores, so the stores
        // persist across all tests of the class.
        Game.startToMenu();
    }

    /**
     * Reads the labels of GameScreen.menuList in display order. It does not wait, so it relies on
     * menuList being set, as it is once waitMenu has passed.
     */
    private static java.util.List<String> menuItems() {
        java.util.List<String> items = new ArrayList<String>();
        for (int i = 0; i < GameScreen.menuList.size(); i++) {
            items.add(GameScreen.menuList.getString(i));
        }
        return items;
    }

    @Test
    public void job01StartScreensLeadToTheMainMenu() throws Exception {
        String[] text = GameEngine.menuText;
        // Expects menuText entries 61, 65, 15, 29 and 60 in that order. Entry 62, which other
        // tests find at the top once a game has been played, is absent here.
        assertEquals(Arrays.asList(text[61], text[65], text[15], text[29], text[60]), menuItems());
    }

    @Test
    public void job02CodesSetTheHeroOrShowTheBadCodeAlert() throws Exception {
        // An empty code starts a game with the built-in values that the next two asserts check.
        Game.newGame("");
        // the built-in code
        assertEquals(3072, GameEngine.playerState[46]);
        assertEquals(20, GameEngine.playerState[50]);
        // The first soft key leaves play. Game.menu, called inside newGame, then waits for the
        // main menu before picking entry 61.
        Game.key(GameScreen.softKeyCodes[0]);
        // Packs the values 100, 2, 3 and 7 into fields of lengths 16, 2, 12 and 10; the last
        // argument, 40, is their sum. The asserts show the first, third and fourth values landing
        // in playerState slots 46, 54 and 50.
        Game.newGame(GameEngine.encodeCode(new int[] {100, 2, 3, 7}, new int[] {16, 2, 12, 10}, 40));
        assertEquals(100, GameEngine.playerState[46]);
        assertEquals(3, GameEngine.playerState[54]);
        assertEquals(7, GameEngine.playerState[50]);
        assertEquals(3, GameEngine.playerState[49]);
        Game.key(GameScreen.softKeyCodes[0]);
        Game.menu(61);
        Game.waitFor("the code form", () -> GameScreen.nameField != null);
        // A code the game does not accept keeps the form on screen in alert mode, with
        // menuText[34] as its first item. The same command 2 then closes the alert and returns to
        // the menu.
        GameScreen.nameField.setString("BADCODE");
        Game.formCommand(2);
        Game.waitFor("the bad-code alert", () -> GameEngine.display.getCurrent() == GameScreen.form && GameScreen.alertMode);
        assertEquals(GameEngine.menuText[34], ((javax.microedition.lcdui.StringItem) GameScreen.form.get(0)).getText());
        Game.formCommand(2);
        Game.waitMenu();
    }

    /**
     * Picks menu entry 65 and waits until the form is both shown and flagged as options. The tests
     * then change the ChoiceGroup at form item 2.
     */
    private static void openOptions() throws Exception {
        Game.menu(65);
        Game.waitFor("options", () -> GameScreen.optionsMode && GameEngine.display.getCurrent() == GameScreen.form);
    }

    @Test
    public void job11OptionsSaveTheLayoutAndTheAlternativeOpensTheKeyList() throws Exception {
        openOptions();
        ((ChoiceGroup) GameScreen.form.get(2)).setSelectedIndex(1, true);
        // Selecting index 1 of the choice group alone switches to the key list, with no command
        // needed. So the test waits for a List titled menuText[55].
        Game.waitFor("the key list", () -> GameEngine.display.getCurrent() instanceof List
                && ((List) GameEngine.display.getCurrent()).getTitle().equals(GameEngine.menuText[55]));
        assertTrue(GameScreen.useAltKeys);
        // Byte 3 of record 1 in "prefs" holds the layout choice: 1 after picking the alternative
        // here, and 0 after switching back below.
        assertEquals(1, RecordStore.openRecordStore("prefs", false).getRecord(1)[3]);
        // Command 6 on the key list returns to the options form. Command 2 on that form then
        // returns to the main menu.
        Game.formCommand(6);
        Game.waitFor("options", () -> GameScreen.optionsMode);
        ((ChoiceGroup) GameScreen.form.get(2)).setSelectedIndex(0, true);
        Game.formCommand(2);
        Game.waitMenu();
        assertFalse(GameScreen.useAltKeys);
        assertEquals(0, RecordStore.openRecordStore("prefs", false).getRecord(1)[3]);
    }

    /** Picks row 1 of the key list and records the key in the slot of the command. */
    private static void recordKey(int command, int keyCode) throws Exception {
        // Row 1 must be selected before command 0, because the editor opens for the selected row.
        GameScreen.menuList.setSelectedIndex(1, true);
        Game.command(0);
        // The key editor is state 22 with the form on the display.
        Game.waitFor("the key editor", () -> GameScreen.state == 22 && GameEngine.display.getCurrent() == GameScreen.form);
        // The command picks the slot to record; the stash index is command - 3. So command 4 fills
        // keyStash[1] and command 5 fills keyStash[2].
        Game.command(command);
        // The pause lets the editor start listening before Game.key sends the key.
        Thread.sleep(300);
        Game.key(keyCode);
        // A recorded key is stored as its key code with bit 0x20000000 set.
        Game.waitFor("the key", () -> GameScreen.keyStash[command - 3] == (0x20000000 | keyCode));
        Game.waitFor("the editor again", () -> GameScreen.state == 22 && GameScreen.form != null);
        Thread.sleep(300);
    }

    @Test
    public void job12TheKeyEditorRecordsKeysThatDriveTheHero() throws Exception {
        openOptions();
        ((ChoiceGroup) GameScreen.form.get(2)).setSelectedIndex(1, true);
        Game.waitFor("the key list", () -> GameEngine.display.getCurrent() == GameScreen.menuList);
        // row 1 walks right: record '0' as key 1 and cancel, then '0' as key 1 and '#' as key 2 and save
        recordKey(4, Canvas.KEY_NUM0);
        // Command 7 leaves the editor without storing anything. Binding [1][2] keeps its earlier
        // value 0x10000005.
        Game.command(7);
        Game.waitFor("the key list", () -> GameEngine.display.getCurrent() == GameScreen.menuList);
        assertEquals(0x10000005, GameScreen.keyBindings[1][2]);
        recordKey(4, Canvas.KEY_NUM0);
        // Command 5 records '#' into the second slot, keyStash[2].
        Game.command(5);
        Thread.sleep(300);
        Game.key(Canvas.KEY_POUND);
        Game.waitFor("key 2", () -> GameScreen.keyStash[2] == (0x20000000 | Canvas.KEY_POUND));
        Thread.sleep(300);
        // Command 2 stores the stash. The binding [1][2] then holds the first slot's '0' with the
        // 0x20000000 bit.
        Game.command(2);
        Game.waitFor("the key list", () -> GameEngine.display.getCurrent() == GameScreen.menuList);
        assertEquals(0x20000000 | Canvas.KEY_NUM0, GameScreen.keyBindings[1][2]);
        // Goes from the key list back through options to the menu, so newGame below can find the
        // menu.
        Game.formCommand(6);
        Game.waitFor("options", () -> GameScreen.optionsMode);
        Game.formCommand(2);
        Game.waitMenu();
        // the saved binding drives the hero
        Game.newGame("");
        short x = GameEngine.playerState[3];
        // '0' is now row 1's key, so holding it must move the hero to a larger x.
        Game.hold(Canvas.KEY_NUM0, 600);
        assertTrue(GameEngine.playerState[3] > x);
        Game.key(GameScreen.softKeyCodes[0]);
        Game.waitMenu();
    }

    @Test
    public void job13HelpScrollsAndFireGoesBack() throws Exception {
        Game.menu(15);
        // Help is a message in state 5, read once messageActive reaches 0.
        Game.waitFor("help", () -> GameScreen.state == 5 && GameScreen.messageActive == 0);
        assertEquals(GameEngine.menuText[15], GameScreen.messageHeader);
        assertEquals(GameEngine.menuText[17], GameScreen.messageFooter);
        // The text must have more lines than fit on screen. Otherwise scrollAndClose's one-line
        // scroll could not change lineOffset.
        assertTrue(GameScreen.messageLines.length > GameScreen.visibleLines);
        Game.scrollAndClose();
        Game.waitMenu();
    }

    @Test
    public void job14AboutPagesShowVersionAndTitleThenTheMenu() throws Exception {
        Game.menu(29);
        // First waits to leave state 4. Without this, the next wait would end at once while the
        // menu is still showing.
        Game.waitFor("the about pages", () -> GameScreen.state != 4);
        StringBuilder seen = new StringBuilder();
        // On each poll, appends the current page's title and text unless they were already seen.
        // This collects every page shown until the menu returns.
        Game.waitFor("the pages", () -> {
            if (GameScreen.pageTextLines != null) {
                String page = String.join(" ", GameScreen.pageTitleLines) + " " + String.join(" ", GameScreen.pageTextLines);
                if (seen.indexOf(page) < 0) {
                    seen.append(page).append('\n');
                }
            }
            return GameScreen.state == 4;
        });
        assertTrue(seen.toString(), seen.indexOf("1.0") >= 0);
        assertTrue(seen.toString(), seen.indexOf(GameScreen.title) >= 0);
        // The pages must contain "1.0" and the title, and the markers ":v:" and ":n:" must not
        // appear in the shown text.
        assertFalse(seen.toString(), seen.indexOf(":v:") >= 0 || seen.indexOf(":n:") >= 0);
        Game.waitMenu();
    }

    @Test
    public void job15To16ExitClearsTheStoresAndPreferencesSurviveARestart() throws Exception {
        // These values are set straight into the fields and written by savePrefs. restart ends the
        // MIDlet with Exit and starts it again in the same emulator, so they must come back from
        // "prefs".
        GameScreen.useAltKeys = true;
        GameScreen.keyBindings[2][2] = 0x20000000 | Canvas.KEY_NUM0;
        GameScreen.secondsElapsed = 77;
        GameScreen.savePrefs();
        Game.restart();
        // After Exit, the "level" and "code" stores no longer exist.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("level"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("code"));
        assertTrue(GameScreen.useAltKeys);
        assertEquals(0x20000000 | Canvas.KEY_NUM0, GameScreen.keyBindings[2][2]);
        assertEquals(77, GameScreen.secondsElapsed);
        // the store is closed again after reading, so it can be deleted
        RecordStore.deleteRecordStore("prefs");
    }

    @Test
    public void job17ConfigSettingsAreApplied() {
        // config.cfg: a comment line, INVSLOT, INVMONEY, INVLEVEL, INVATTACK, INVDEFENCE and the soft keys
        assertEquals("[-6, -7]", Arrays.toString(GameScreen.softKeyCodes));
        // Only positivity is checked for the layout values read from the config, not their exact
        // numbers.
        assertTrue(GameScreen.slotW > 0);
        assertTrue(GameScreen.slotGap > 0);
        assertTrue(GameScreen.invX > 0 && GameScreen.invY > 0);
        assertTrue(GameScreen.moneyX > 0 && GameScreen.invLevel > 0 && GameScreen.invAttackX > 0 && GameScreen.invDefenceX > 0);
    }
}
