/*
 * Drives the script interpreter with hand-assembled bytecode and checks the stack, variables,
 * flags and frame pointer it leaves behind. Each test starts from a reset engine. The run helper
 * loads a byte program, runs it from offset 0 without its own frame and returns the live stack
 * from bottom to top. True is -1 and false is 0 throughout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** The bytecode interpreter: GameEngine.runScript and the stack, frames and variables it uses. */
public class ScriptTest {

    @Before
    public void freshInterpreter() {
        // A true second argument clears the variables; variablesAndFlags shows that they survive a
        // reset with false.
        GameEngine.reset(false, true);
    }

    /**
     * Each int is narrowed to a byte, so -9 is stored as its two's-complement byte; the result -4
     * for -9 / 2 shows the interpreter reads such operands as signed.
     */
    private static short[] run(int... code) throws Exception {
        byte[] bytes = new byte[code.length];
        for (int i = 0; i < code.length; i++) {
            bytes[i] = (byte) code[i];
        }
        GameEngine.loadScript(bytes, false);
        GameEngine.runScript(0, false);
        // stackPointer indexes the top slot and is -1 when the stack is empty, so this copies
        // exactly the live entries.
        short[] stack = new short[GameEngine.stackPointer + 1];
        System.arraycopy(GameEngine.stack, 0, stack, 0, stack.length);
        return stack;
    }

    @Test
    public void arithmeticAndComparisons() throws Exception {
        // 7 - 3, 6 * 7, -9 / 2, 5 > 3, 5 < 3, 4 == 4, ~0, 12 & 10
        short[] stack = run(0x23, 7, 0x23, 3, 0x01, 0x23, 6, 0x23, 7, 0x21, 0x23, -9, 0x23, 2, 0x22,
                0x23, 5, 0x23, 3, 0x08, 0x23, 5, 0x23, 3, 0x0A, 0x23, 4, 0x23, 4, 0x06, 0x23, 0, 0x05,
                0x23, 12, 0x23, 10, 0x02);
        // -9 / 2 truncates toward zero to -4, and each comparison pushes -1 for true.
        assertEquals("[4, 42, -4, -1, 0, -1, -1, 8]", java.util.Arrays.toString(stack));
        // push short 0x1234 is little-endian
        assertEquals(0x1234, run(0x13, 0x34, 0x12)[0]);
    }

    @Test
    public void jumpsFollowTheirConditions() throws Exception {
        // if-false over "push 1" on true; if-true over "push 2" on true; jump over "push 3"
        short[] stack = run(0x23, 1, 0x11, 2, 0x23, 1, 0x23, -1, 0x10, 2, 0x23, 2, 0x0B, 2, 0x23, 3, 0x23, 4);
        // Offsets count from the byte after the operand: the if-true at byte 8 lands on 10 + 2 =
        // 12, the jump, skipping push 2.
        assertEquals("[1, 4]", java.util.Arrays.toString(stack));
        // int-offset forms: if-false with 0 jumps, the plain jump goes back to the end
        stack = run(0x23, 0, 0x20, 2, 0, 0, 0, 0x23, 9, 0x23, 5);
        // The if-false's offset is a four-byte little-endian int ending at byte 7, so it lands on
        // 7 + 2 = 9 and skips push 9.
        assertEquals("[5]", java.util.Arrays.toString(stack));
    }

    @Test
    public void callsReturnTheirValueAndDropArguments() throws Exception {
        // push 20, push 22, call +3, push 100, jump to end; function: args at -4 and -5, add, return dropping 2
        short[] stack = run(0x23, 20, 0x23, 22, 0x0D, 4, 0x23, 100, 0x0B, 7,
                0x24, -5, 0x24, -4, 0x00, 0x27, 2);
        // The call at byte 4 targets 6 + 4 = 10 and the jump at byte 8 targets 10 + 7 = 17, the
        // end of the script. Offsets -5 and -4 from the frame base reach 20 and 22, and the return
        // drops both, leaving 42 under 100.
        assertEquals("[42, 100]", java.util.Arrays.toString(stack));
        // A frameBase of 0 shows that the return restores the caller's frame.
        assertEquals(0, GameEngine.frameBase);
    }

    @Test
    public void aScriptWithItsOwnFrameEndsAtItsReturn() throws Exception {
        GameEngine.loadScript(new byte[] {0x23, 5, 0x17, 10, 0x0F, 0x23, 6, 0x17, 10}, false);
        GameEngine.runScript(0, true);
        // With its own frame the script stops at 0x0F, so var 10 keeps 5, the store of 6 never
        // runs and the stack ends empty.
        assertEquals(5, GameEngine.variables[10]);
        assertEquals(-1, GameEngine.stackPointer);
    }

    @Test
    public void variablesAndFlags() throws Exception {
        // var 200 = 300; flag 19 = true; flag 20 = !flag 19; push var 200, flag 19, flag 20
        short[] stack = run(0x13, 0x2C, 0x01, 0x17, 200, 0x23, 1, 0x16, 19, 0, 0x14, 19, 0, 0x1E, 0x16, 20, 0,
                0x15, 200, 0x14, 19, 0, 0x14, 20, 0, 0x23, -1, 0x23, 0, 0x1C, 0x23, -1, 0x23, -1, 0x1D);
        assertEquals("[300, -1, 0, -1, 0]", java.util.Arrays.toString(stack));
        // Flags are packed eight to a byte: flag 19 is bit 3 of byte 2, giving 8, while flag 20 is
        // bit 4 and stays clear.
        assertEquals(8, GameEngine.boolVariables[2]);
        // variables survive a reload unless forced
        GameEngine.reset(false, false);
        assertEquals(300, GameEngine.variables[200]);
    }

    @Test
    public void stackErrorsEndTheScript() throws Exception {
        try {
            // A lone 0x00 has no operands to pop, so the run has to throw.
            run(0x00);
            fail("pop on an empty stack");
        } catch (Exception expected) {
        }
        GameEngine.reset(false, true);
        try {
            for (int i = 0; i < 600; i++) {
                GameEngine.push(i);
            }
            fail("push past the stack");
        } catch (Exception expected) {
            // The stack holds 512 entries; the push that fails leaves the pointer at the last
            // slot, 511.
            assertEquals(511, GameEngine.stackPointer);
        }
        try {
            run(0x23, 1, 0x23, 0, 0x22);
            fail("divide by zero");
        } catch (ArithmeticException expected) {
        }
        // runScriptAt swallows the error and puts the previous script, pc and stack back
        GameEngine.reset(false, true);
        byte[] bank = {0x23, 1};
        GameEngine.loadScript(bank, false);
        GameEngine.push(7);
        GameEngine.pc = 2;
        GameEngine.runScriptAt(new byte[] {0x23, 1, 0x23, 0, 0x22}, 0);
        // After the error, the bank loaded earlier is current again, and pc and the single pushed
        // 7 are back as they were.
        assertTrue(GameEngine.scripts[GameEngine.currentBank] == bank);
        assertEquals(2, GameEngine.pc);
        assertEquals(0, GameEngine.stackPointer);
        assertEquals(7, GameEngine.stack[0]);
        assertFalse(GameEngine.scriptsDisabled);
    }
}
