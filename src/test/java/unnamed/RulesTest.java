/*
 * Calls the rule methods of GameEngine and GameScreen directly on hand-built object arrays,
 * checking exact numbers. The emulator is started once because the tests use GameEngine.canvas and
 * the game's loaded data. No method order is fixed, so the @Before method rebuilds a lone hero
 * before each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: save codes, experience, inventory and damage. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu();
    }

    /**
     * Builds a 61-short object filled with -1. It sets the kind in slot 1, zero in slots 2, 25 and
     * 45, -1 in slot 13, and 10 in slots 17 and 18.
     */
    private static short[] object(int kind) {
        short[] object = new short[61];
        Arrays.fill(object, (short) -1);
        object[1] = (short) kind;
        object[2] = 0;
        object[13] = -1;
        object[25] = 0;
        object[17] = object[18] = 10;
        object[45] = 0;
        return object;
    }

    @Before
    public void heroAlone() {
        // playerState and objects[0] are the same array, so writes through either one show in
        // both.
        GameEngine.objects = new short[10][];
        GameEngine.objects[0] = GameEngine.playerState = object(1);
        GameEngine.playerIndex = GameEngine.currentObject = 0;
        GameEngine.playerState[46] = 0;
        GameEngine.playerState[49] = 0;
        GameEngine.effectSlotCount = 0;
        GameEngine.gainedXp = 0;
    }

    @Test
    public void saveCodesRoundTripAndCheckTheirSum() {
        // The field lengths sum to 40, the last argument of encodeCode.
        int[] lengths = {16, 2, 12, 10};
        int[] values = {3072, 2, 5, 20};
        String code = GameEngine.encodeCode(values, lengths, 40);
        assertArrayEquals(values, GameEngine.decodeCode(code, lengths));
        // Decoding ignores letter case and reads 'O' as '0'.
        assertArrayEquals(values, GameEngine.decodeCode(code.toLowerCase().replace('O', '0'), lengths));
        // Chooses a first character different from the code's own, so the altered code is certain
        // to differ.
        char changed = code.charAt(0) == 'A' ? 'B' : 'A';
        // One changed character makes decoding return null, and so does a code as short as "AB".
        assertNull(GameEngine.decodeCode(changed + code.substring(1), lengths));
        assertNull(GameEngine.decodeCode("AB", lengths));
    }

    @Test
    public void experienceTableAndLevelUp() {
        // The values double from 8: level 0 gives 8, level 1 gives 16, level 3 gives 64.
        assertEquals(8, GameEngine.getXpForLevel(0, false));
        assertEquals(16, GameEngine.getXpForLevel(1, false));
        assertEquals(64, GameEngine.getXpForLevel(3, false));
        assertEquals(32, GameEngine.getXpForLevel(2, true));
        // Level 40 is capped at 65535 with either flag.
        assertEquals(65535, GameEngine.getXpForLevel(40, false));
        assertEquals(65535, GameEngine.getXpForLevel(40, true));
        // 10 experience at level 0 stays below the 16 of level 1
        GameEngine.addXp(10);
        // addXp adds to gainedXp without changing the level, as 10 stays below level 1's 16.
        assertEquals(0, GameEngine.playerState[49]);
        assertEquals(10, GameEngine.gainedXp);
        // levelUp(true) sets level 1 with health and maximum 9, slots 44 and 45 at 6 and 5, and
        // experience at 16, level 1's threshold.
        GameEngine.canvas.levelUp(true);
        assertEquals(1, GameEngine.playerState[49]);
        assertEquals(9, GameEngine.playerState[17]);
        assertEquals(9, GameEngine.playerState[18]);
        assertEquals(6, GameEngine.playerState[44]);
        assertEquals(5, GameEngine.playerState[45]);
        assertEquals(16, GameEngine.playerState[46]);
        // Adding 0 leaves experience unchanged.
        GameEngine.addXp(0);
        assertEquals(16, GameEngine.playerState[46]);
        // 65530 + 10 would pass 65535. The stored short is -1, the bit pattern of 65535.
        GameEngine.playerState[46] = (short) 65530;
        GameEngine.addXp(10);
        assertEquals(-1, GameEngine.playerState[46]);
    }

    @Test
    public void inventoryAddsRemovesAndFills() {
        // Seven kind-4 objects are built on layer 0. The first six fit in the inventory, and each
        // is moved to layer -1.
        for (int i = 1; i <= 7; i++) {
            GameEngine.objects[i] = object(4);
        }
        for (int i = 1; i <= 6; i++) {
            assertTrue(GameEngine.addToInventory(i));
            assertEquals(-1, GameEngine.objects[i][2]);
        }
        // The seventh is refused and stays on layer 0.
        assertFalse(GameEngine.addToInventory(7));
        assertEquals(0, GameEngine.objects[7][2]);
        // using item 2 marks it and moves the last item into its slot
        GameEngine.removeFromInventory(2, true);
        // Removing item 2 marks it with 1000 in slot 42. The last held item, 6, moves into slot
        // 56, and slot 60 becomes -1.
        assertEquals(1000, GameEngine.objects[2][42]);
        assertEquals(6, GameEngine.playerState[56]);
        assertEquals(-1, GameEngine.playerState[60]);
        // A second removal of the same item leaves slot 56 unchanged.
        GameEngine.removeFromInventory(2, true);
        assertEquals(6, GameEngine.playerState[56]);
    }

    @Test
    public void damageGoesAgainstDefence() {
        short[] enemy = GameEngine.objects[1] = object(3);
        enemy[45] = 5;
        // Defence 5 against damage 7 costs 2 health: 10 - 2 = 8.
        GameEngine.consumeEnergy(1, 7, false);
        assertEquals(8, enemy[17]);
        // Damage 3 against defence 5 costs the enemy nothing.
        GameEngine.consumeEnergy(1, 3, false);
        assertEquals(8, enemy[17]);
        // the hero loses at least 1
        GameEngine.currentObject = 1;
        GameEngine.playerState[45] = 9;
        // The hero, with defence 9, still loses 1 to damage 3: 10 to 9.
        GameEngine.consumeEnergy(0, 3, false);
        assertEquals(9, GameEngine.playerState[17]);
        // a killed enemy starts dying; a killed object of another kind is marked as taken
        GameEngine.currentObject = 0;
        // 20 damage kills the kind-3 enemy, which is marked 1001 in slot 20.
        GameEngine.consumeEnergy(1, 20, false);
        assertEquals(1001, enemy[20]);
        short[] crate = GameEngine.objects[2] = object(6);
        // The kind-6 object gets 0 in slot 42 instead.
        GameEngine.consumeEnergy(2, 20, false);
        assertEquals(0, crate[42]);
    }

    @Test
    public void resourcePacksCountAndReadEntriesInAnyOrder() throws Exception {
        // The file opens with little-endian ints. The first one is where the table ends and entry
        // 0 starts, and each later int ends one entry and starts the next.
        InputStream in = RulesTest.class.getResourceAsStream("/LEVEL.bin");
        byte[] file = new byte[in.available()];
        new DataInputStream(in).readFully(file);
        int tableEnd = GameEngine.readLittleEndianInt(file, 0);
        // A table ending at 16 holds four ints, so it gives 16 / 4 - 1 = 3 entries.
        int entries = (tableEnd >> 2) - 1;
        assertEquals(entries, GameEngine.getResourceCount(2));
        // the last entry, then the first: reading an earlier entry reopens the file
        for (int index : new int[] {entries - 1, 0, 1, 1}) {
            int from = index == 0 ? tableEnd : GameEngine.readLittleEndianInt(file, index * 4);
            int to = GameEngine.readLittleEndianInt(file, index * 4 + 4);
            assertArrayEquals("entry " + index, Arrays.copyOfRange(file, from, to), GameEngine.readResourceChunk(2, index, 0));
        }
        // With third argument 1, entry 0 reads as an empty array.
        assertEquals(0, GameEngine.readResourceChunk(2, 0, 1).length);
    }

    @Test
    public void linesAreReadAndDecoded() {
        // a byte order mark is skipped, CR LF ends a line, and the last line keeps its last byte
        assertEquals(Arrays.asList("first", "second \u00e9 \u20ac", "last!"),
                Arrays.asList(GameScreen.readLines(-1, "/lines.bin")));
    }

    @Test
    public void textIsWrappedAtBarsAndSpaces() {
        // '|' forces a line break, and the width of 1000 keeps "ab cd" on one line.
        Font font = Font.getDefaultFont();
        assertEquals(Arrays.asList("ab cd", "ef"), Arrays.asList(GameEngine.wrapText("ab cd|ef", '\0', 1000, font)));
        // "one two three" is wider than "one two th", so the first line stops at "one two". Words
        // are never split, and joining the lines with single spaces gives back the text.
        String[] lines = GameEngine.wrapText("one two three four five six", '\0', font.stringWidth("one two th"), font);
        assertEquals("one two", lines[0]);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= font.stringWidth("one two th"));
        }
        assertEquals("one two three four five six", String.join(" ", lines));
        // pages split at the separator only
        assertEquals(Arrays.asList("a b", "c"), Arrays.asList(GameEngine.wrapText("a b|c", '|', 10, font)));
    }

    @Test
    public void scriptHostCallsReachTheCanvas() throws Exception {
        // Resets the engine and clears variable 234 before the script runs.
        GameEngine.reset(false, true);
        GameEngine.variables[234] = 0;
        // set(hero, 17, 5) through opcode 0x18; get(hero, 17) and random(1) through bytes >= 100
        GameEngine.loadScript(new byte[] {0x15, (byte) 234, 0x23, 17, 0x23, 5, 0x18, 1,
                0x15, (byte) 234, 0x23, 17, 102, 0x23, 1, (byte) 220, 0x23, -1, 0x23, 17, 102}, false);
        GameEngine.runScript(0, false);
        assertEquals(5, GameEngine.playerState[17]);
        // stackPointer indexes the top entry, so stackPointer + 1 entries cover the whole stack.
        // The first entry is the 5 that get reads back.
        assertEquals("[5, 0, -1]", Arrays.toString(Arrays.copyOf(GameEngine.stack, GameEngine.stackPointer + 1)));
    }
}
