/*
 * Holds the shared state and logic of a tile-based game on an MIDP Canvas, almost all of it static
 * so that scripts, object updates and drawing read and write the same fields. Three parts work
 * together: a stack-based bytecode interpreter, an object system where every object is a short[]
 * of numbered properties, and tile and sprite drawing that records changed areas as packed dirty
 * rectangles. Each frame, updateObjects runs timers, AI and collisions, starts object scripts
 * through triggerAction, advances animations and calls markDirty. drawMap then paints tiles and
 * marks the objects that overlap the painted area. Resources come from packed ".bin" files read
 * forward through one open stream, and sprite images sit in a least-recently-used cache.
 */
package unnamed;

import emulator.BoidsMIDlet;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The static methods reach instance behaviour only through the static canvas field: hostCall,
 * getTileFlags, isHidden and levelUp. Those four methods are the points a subclass can override,
 * and it must also supply run and commandAction.
 */
public abstract class GameEngine extends Canvas implements Runnable,
		CommandListener {

	// resource handling
	public static int loadProgress = 0;
	public static final String[] imagePaths = new String[] { "/txt.jpg",
			"/nos.png", "/vel.jpg", "/txt.jpg", "/txt.jpg", "/inv.jpg",
			"/frame.jpg" };
	public static String[] pageNames = new String[0];

	public static String[] labelNames = new String[0];
	// The system texts (SystemText.bin) and the level texts of the current data set.
	public static String[] menuText;
	public static String[] menuStrings;

	public static volatile Thread gameThread = null;
	public static long currentTime; // The system time in milliseconds.
	public static BoidsMIDlet midlet;
	public static Display display;
	public static GameEngine canvas;
	public static final Random random = new Random();

	public GameEngine(BoidsMIDlet midlet, Display display) {
		GameEngine.midlet = midlet;
		GameEngine.display = display;
		// canvas is copied from BoidsMIDlet.canvas, not taken from this, so the MIDlet must have
		// set that field before any script, update or repaint goes through canvas.
		canvas = BoidsMIDlet.canvas;
	}

	// Layer of the current map to render.
	public static byte currentLayer;
	// Stores the current level.
	// Stores the current level array length.
	public static byte[] mapData;
	/**
	 * The upper bound that getTileIndex checks positions against, so it must match the number of
	 * bytes in mapData that are valid.
	 */
	public static int mapDataLength;
	// The number of stages of the loaded level and the LEVEL entry its header starts at.
	public static int recordCountValue;
	public static int levelRecordStart;
	public static int tileLimit;
	public static int scrollDelta;
	// The direction key that is currently pressed, or -1.
	public static volatile int pendingKey = -1;
	// Set to true if the action key has been pressed.
	public static boolean actionPending;
	// The last key action, or -1.
	public static int lastAction = -1;
	// The byte offsets for each bank of scripts.
	public static int[] bankOffsets = new int[] { 0, 0 };

	public static boolean[] bankFlags = new boolean[] { false, false };

	// The program counter.
	public static int pc;
	// The bank of scripts.
	public static byte[][] scripts;
	// The index of the currently active bank.
	public static byte currentBank;

	// The offset of the end of the script file.
	public static int scriptEnd;
	// If true, then no scripts will be performed until it is set to false.
	public static boolean scriptsDisabled;
	// The stack for pushing and popping data.
	public static short[] stack;
	// The current position of the stack.
	public static int stackPointer;
	// The stack position of the start of the current context's frame.
	public static int frameBase;

	// The variables.
	public static short[] variables;
	// The boolean variables using bits for storage.
	public static byte[] boolVariables;

	// Script state saved while another script runs.
	public static byte[] savedScript;
	public static int savedScriptEnd;
	public static int savedPc;
	public static short[] savedStack;
	public static int savedStackPointer = -1;
	// The objects.
	// objectCount stores how many are used.
	public static int objectCount = 0;
	/**
	 * Each non-null slot is one object's property array built by spawnObject, and a null slot is
	 * free. The code reads 1 as type, 2 as layer (-1 while in the inventory), 3 and 4 as centre x
	 * and y, 9 and 10 as width and height, 11 as direction and 13 as sprite. It reads 17 and 18 as
	 * health and maximum, 19 as animation state and 20 as AI type (1001 is dying), and treats any
	 * value other than -1 in 42 as marked for removal.
	 */
	public static short[][] objects = new short[10][];
	// The ordered array of visible objects.
	// Length of the number of visible objects.
	public static int visibleCount = 0;
	/**
	 * Indexes into objects, of which only the first visibleCount entries are valid. growArray can
	 * leave extra slots at the end.
	 */
	public static short[] visibleObjects = new short[0];
	/**
	 * One flag per object index, set to 1 while the object is in visibleObjects. Its length must
	 * keep pace with objects, so spawnObject grows both together.
	 */
	public static byte[] visibleFlags = new byte[10];

	/** The object types. */
	public static short[] groupTypes = new short[5];
	/**
	 * The array of objects grouped by their type.
	 */
	public static short[][] groupMembers = new short[5][];

	// The object animations, indexed by sprite, state, direction and then
	// holding pairs of | Frame to display [1] | Duration [1] |.
	public static byte[][][][] spriteFrames;
	// A two dimensional array that is indexed by the sprite and the frame and
	// stores: [ CLIP_X, CLIP_Y, CLIP_WIDTH, CLIP_HEIGHT ]
	public static byte[][] spriteRegions;

	// The current object.
	public static int currentObject;
	// The player index.
	public static int playerIndex;
	// The property array of the player for rapid access.
	public static short[] playerState;
	// The health and experience the HUD shows, moving one step a frame towards the player's.
	public static int hpValue;
	public static int manaValue;
	// An array of object indexes found by a search.
	public static int[] hitResults;

	// The player's saved x, y and direction.
	public static short[] savedPlayerState = new short[] { 0, 0, 0 };

	// Holds the touch position.
	public static int[] pointerPos = new int[2];

	public static int viewX;
	public static int viewY;

	public static short mapPixelWidth; // The maximum x displacement.
	public static short mapPixelHeight; // The maximum y displacement.

	public static short gridStepX; // For the x axis.
	public static short gridStepY; // For the y axis.

	public static short gridOffsetX;
	public static short gridOffsetY;

	public static int screenHeight;
	public static int screenWidth;
	// Screen size set by config.cfg, or 0 for the canvas size.
	public static int screenWidthOverride;
	public static int screenHeightOverride;
	public static int screenOffsetX;
	public static int screenOffsetY;
	public static int screenScale;

	// Represents the state of each object for redrawing.
	// -3 = To be drawn but overlapping a clipping boundary.
	// -2 = To be drawn.
	// -1 = Do not draw.
	// Otherwise the packed tile-aligned x, y, width and height of the area
	// to redraw.
	public static int[] objectDrawState = new int[10];
	// The list of objects with areas to redraw.
	public static int dirtyCount = 0;
	/**
	 * Object indexes whose objectDrawState holds a packed rectangle, filled in the order markDirty
	 * saw them. dirtyCount counts the entries in use.
	 */
	public static int[] dirtyList = new int[0];
	// The tile images.
	public static Image[] tileImages;
	// The number of tiles held in each tile image.
	public static int tileBits;
	// The index of the tile image for each tile.
	public static byte[] tileIndexData;
	public static byte[] tileSetData;
	// Holds the last tile index returned to improve performance.
	public static int cachedTileIndex = -1;
	/**
	 * A one-entry cache keyed only by the mapData index. If new mapData is loaded without
	 * resetting it to -1, a repeated index returns the old tile value.
	 */
	public static int cachedTileValue = -1;
	// The offset to each tile.
	public static int tileIndexOffset = 10;
	// The size of each tile.
	public static int tileSize;
	/**
	 * Holds (dx, dy) pairs for directions 0 to 7, starting at up and going clockwise: 0 up, 2
	 * right, 4 down, 6 left, and the odd values are diagonals. For example, direction 3 reads
	 * entries 6 and 7, giving (1, 1).
	 */
	public static short[] directionOffsets = new short[] { 0, -1, 1, -1, 1,
			0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };
	public static int cameraX; // The camera's x coordinate.
	public static int cameraY; // The camera's y coordinate.

	public static int shakeX = 0;
	public static int shakeY = 0;
	public static int scrollX;
	public static int scrollY;
	public static int cameraOffsetX;
	public static int cameraOffsetY;

	// The render mode (0 means map and objects, 1 means a blank background).
	public static int renderMode = 0;

	// The tile cache image of the map and its back buffer, drawn through the graphics below.
	public static Image gameImage;
	public static Image backImage;
	public static Graphics gameGraphics;
	public static Graphics backGraphics;
	// The width and height of the view.
	public static short viewWidth;
	public static short viewHeight;
	// The view size clamped to the map, half of it, and the view size in tiles.
	public static short viewWCopy;
	public static short viewHCopy;
	public static int halfW;
	public static int halfH;
	public static int tilesX;
	public static int tilesY;
	// The map position and size of the tile cache image.
	public static int cacheX;
	public static int cacheY;
	public static int cacheWidth;
	public static int cacheHeight;
	// The size of one cell of the HUD digit strip.
	public static int digitW;
	public static int digitH;

	// Manages the number of cached images.
	public static int maxCachedImages = 35;
	public static Image[] cachedImages;
	public static long[] lastUsedTimes;
	public static int cachedImageCount;

	// Every drawRegion call places the image by its top-left corner.
	public static int drawAnchor = Graphics.TOP | Graphics.LEFT;
	// The health bars shown, as pairs of object index and timer.
	public static int[] hudSlots = new int[6];
	/**
	 * hudSlotCount goes up when a free health bar slot is taken and down when a bar's timer runs
	 * out.
	 */
	public static int hudSlotCount = 0;

	public static short mapWidthTiles; // The number of tiles in the x.
	public static short mapHeightTiles; // The number of tiles in the y.
	public static short mapOriginX;
	public static short mapOriginY;
	public static byte[][] objectTemplates;
	// The visual FX.
	// Format: |value|, |timer|, |x|, |y|.
	public static int effectCount;
	/**
	 * 15 effect records of four shorts each, so only the first 60 entries are used. A first value
	 * of zero or less marks a free record.
	 */
	public static short[] effects = new short[240];
	// Two cached pairs of level and the xp required for it.
	public static int[] expTable = new int[] { 0, 8, 1, 16 };
	public static int lastLink = 0;
	public static int nextLink = 0;

	/**
	 * addXp sets these to 5000 and 4000 each time experience is gained, together with the running
	 * gainedXp total and its number of decimal digits.
	 */
	public static int messageDuration;
	public static int messageShowTime = 0;
	public static int gainedXp = 0;
	public static int gainedXpTextLength = 0;

	// Set to true if a level is complete.
	public static boolean levelComplete;

	// The latest pickup effects.
	public static int[] effectSlots = new int[5];
	// The timer for the effect.
	public static int[] effectTimers = new int[5];
	public static int effectSlotCount = 0;
	public static int defaultSpeed = 8;
	public static int defaultHeight = 11;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;

	public static boolean isMuted = false;
	public static boolean isRunning = true;
	public static boolean isDemo = false;

	/** An index of the resource file's entry positions. */
	public static int resourceIndex[];
	/** The currently opened resource file. */
	public static InputStream resourceStream;
	/**
	 * The byte position the open resource stream has reached, or -1 when no file is open.
	 * readResourceChunk uses it to skip forward to an entry.
	 */
	public static int resourceEnd = -1;
	public static int currentResourceId;
	/**
	 * Indexed by the resource type number, so the order fixes the numbers: 5 is the sprite images
	 * that loadImage reads.
	 */
	public static final String[] resourceTypes = new String[] {
			"ANIMATIONS", "ICON", "LEVEL", "PERSOBJS", "OBJECT",
			"SPRITE", "TILES", "TRIGGERS", "TEXT" };

	/** The load mode. */
	public static int loadMode = 0;

	/** The alphabet used by the code encoder. */
	public static final char[] codeAlphabet = "ABCDEFGHJKLMNPQRSTUVXZO123456789"
			.toCharArray();

	/**
	 * While true, requestRepaint neither repaints nor waits, and returns false.
	 */
	public static volatile boolean repaintBlocked = false;
	// Set when the whole screen must be painted again.
	public static boolean dirty;
	// True while a stage loads, so paint shows the loading picture.
	public static boolean loading;
	// Gates the HUD and the loading picture.
	public static boolean showHud = true;

	/**
	 * Returns the number of entries in the given resource type.
	 */
	public static final int getResourceCount(int type) {
		// Reopens only when no file is open or a different type is open. If it had to open the
		// file, it closes it again afterwards, so in that case no resource file is left open even
		// if one was open before.
		boolean opened = false;
		if (resourceStream == null || resourceEnd == -1 || type != currentResourceId) {
			closeResource();
			openResource(type);
			opened = true;
		}

		// Take away 1 for the end position.
		int counted = resourceIndex.length - 1;
		if (opened) {
			closeResource();
		}

		return counted;
	}

	/**
	 * Pops a value from the stack.
	 */
	public static final short pop() throws Exception {
		if (stackPointer < 0) {
			throw new Exception("Stack underflow");
		}
		return stack[stackPointer--];
	}

	/**
	 * Pushes a value on the stack.
	 */
	public static final void push(int value) throws Exception {
		// 511 is the last index of the 512-entry stack that reset allocates.
		if (stackPointer >= 511) {
			throw new Exception("Stack overflow");
		}

		// The value is cut to 16 bits, so 65535 is stored as -1 and 70000 as 4464.
		stack[++stackPointer] = (short) value;
	}

	/**
	 * Pops a boolean from the stack.
	 */
	public static final boolean popBoolean() throws Exception {
		if (stackPointer < 0) {
			throw new Exception("Stack underflow");
		}
		// Any non-zero value counts as true. Because pushBoolean and the comparison opcodes store
		// true as 65535 (all bits set), the bitwise opcodes also act as logical ones on these
		// values.
		return (stack[stackPointer--] & 0xFFFF) != 0;
	}

	/**
	 * Pushes a boolean on the stack.
	 */
	public static final void pushBoolean(boolean value) throws Exception {
		// 65535 rather than 1, so that bitwise not (0x05) turns true into 0 and false into -1.
		push(value ? 65535 : 0);
	}

	/**
	 * Pushes a frame onto the stack.
	 */
	public static final void pushFrame() throws Exception {
		// Save the return program counter.
		push((bankOffsets[currentBank] + pc) >> 16);
		// The return address is absolute (bank offset plus pc) and is split into a high half
		// pushed first and a low half pushed second. For example, 0x12345 pushes 0x1 and then
		// 0x2345. The saved frameBase sits directly below the new frame, so a frame's arguments
		// start at frameBase - 4.
		push((bankOffsets[currentBank] + pc) & 0xFFFF);

		// Save the frame base.
		push(frameBase);
		// Save the new frame base.
		frameBase = stackPointer + 1;
	}

	/**
	 * Pushes a null frame onto the stack.
	 */
	public static final void pushNullFrame() throws Exception {
		// Both halves set to 65535 rebuild to the int -1 on return, because 0xFFFF + (0xFFFF <<
		// 16) is 0xFFFFFFFF. pc then fails the runScript loop test, so returning from this frame
		// ends the run.
		push(65535);
		push(65535);

		// Save the frame base.
		push(frameBase);
		// Save the new frame base.
		frameBase = stackPointer + 1;
	}

	/**
	 * Opcode 0x18 calls this with a signed byte, and opcodes 100 to 255 call it with 0 to 155. The
	 * base version does nothing, so those opcodes have no effect unless a subclass overrides it.
	 */
	public void hostCall(int fn) throws Exception {
	}

	/**
	 * Reads a byte at the current program counter position,
	 * then increments it.
	 */
	public static final byte readByte() {
		// The byte is signed, which lets jump offsets be negative. A pc past the bank's end throws
		// ArrayIndexOutOfBoundsException, which leaves runScript.
		return scripts[currentBank][pc++];
	}

	/**
	 * Reads 2 bytes (16-bits) at the current program counter position,
	 * then adds 2 to it.
	 */
	public static final short readShort() {
		// Little-endian: the bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
		return (short) ((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
	}

	/**
	 * Reads 4 bytes (32-bits) at the current program counter position,
	 * then adds 4 to it.
	 */
	public static final int readInt() {
		return (readByte() & 0x00FF) |
		       ((readByte() & 0x00FF) << 8) |
		       ((readByte() & 0x00FF) << 16) |
		       ((readByte() & 0x00FF) << 24);
	}

	/**
	 * Sets the script program counter.
	 */
	public static final void setPc(int pc) {
		GameEngine.pc = pc;
	}

	/**
	 * Resets the loaded scripts.
	 */
	public static final void reset(boolean bDisableScripts, boolean bForce) {
		// Both banks are replaced by empty arrays, so loading a script into the current bank must
		// follow. Variables survive unless bForce is set or they were never allocated, which lets
		// scripts share state across reloads.
		scripts = new byte[2][0];
		scriptEnd = Integer.MAX_VALUE;
		pc = -1;
		stack = new short[512];
		stackPointer = -1;
		if (bForce || variables == null || boolVariables == null) {
			variables = new short[256];
			boolVariables = new byte[256];
		}
		scriptsDisabled = bDisableScripts;

		bankOffsets[1] = 0;
		bankOffsets[0] = 0;
		bankFlags[1] = false;
		bankFlags[0] = false;
	}

	/**
	 * Runs the script at the supplied position.
	 * 
	 * @param index
	 *            the position of the script in the script file
	 */
	public static final void runScript(int index, boolean withFrame) throws Exception {

		// Save the program counter to restore it afterwards.
		int startPc = pc;

		// When withFrame is set, the null frame makes the script's final return stop the loop.
		// Without it, the run ends only when pc leaves the bank.
		if (withFrame) pushNullFrame();

		setPc(index);

		short last;
		// Execution stops as soon as pc is negative or past the current bank, which is how the
		// null frame's -1 return address ends a run.
		while (pc < scripts[currentBank].length && pc >= 0) {
			int operation = readByte() & 0xFF;
			switch (operation) {

			// plus
			case 0x00:
				last = pop();
				// Binary opcodes pop the right operand and update the left one in place. With [7,
				// 3] on the stack, minus leaves [4].
				stack[stackPointer] += last;
				break;

			// minus
			case 0x01:
				last = pop();
				stack[stackPointer] -= last;
				break;

			// bitwise and
			case 0x02:
				last = pop();
				stack[stackPointer] &= last;
				break;

			// bitwise or
			case 0x03:
				last = pop();
				stack[stackPointer] |= last;
				break;

			// bitwise xor
			case 0x04:
				last = pop();
				stack[stackPointer] ^= last;
				break;

			// bitwise not
			case 0x05:
				stack[stackPointer] = (short) ~stack[stackPointer];
				break;

			// equals
			case 0x06:
				last = pop();
				// True is stored as 65535 and false as 0, matching pushBoolean, so the jump-if and
				// boolean opcodes accept these results directly.
				stack[stackPointer] = (short) (stack[stackPointer] == last ? 65535 : 0);
				break;

			// greater than or equal
			case 0x07:
				last = pop();
				stack[stackPointer] = (short) (stack[stackPointer] >= last ? 65535 : 0);
				break;

			// greater than
			case 0x08:
				last = pop();
				stack[stackPointer] = (short) (stack[stackPointer] > last ? 65535 : 0);
				break;

			// less than or equal
			case 0x09:
				last = pop();
				stack[stackPointer] = (short) (stack[stackPointer] <= last ? 65535 : 0);
				break;

			// less than
			case 0x0A:
				last = pop();
				stack[stackPointer] = (short) (stack[stackPointer] < last ? 65535 : 0);
				break;

			// Relative jump (byte offset).
			case 0x0B:
				// The offset counts from the byte after the operand, because readByte has already
				// moved pc. An opcode at 10 with offset -5 moves pc to 12 and then jumps to 7 plus
				// the bank offset.
				setPc(readByte() + bankOffsets[currentBank] + pc);
				break;
			// Relative jump (int offset).
			case 0x0C:
				setPc(readInt() + bankOffsets[currentBank] + pc);
				break;

			// Call with a byte or int offset.
			case 0x0D:
			case 0x0E: {
				// pushFrame runs after the operand is read, so the saved return address points at
				// the instruction after the call.
				int n = (operation == 0x0D) ? readByte() : readInt();
				pushFrame();
				setPc(n + bankOffsets[currentBank] + pc);
				break;
			}

			// Returns from the current frame.
			case 0x0F:
			case 0x27: {
				// Preserve top of stack.
				boolean hasReturn = (frameBase - 1 < stackPointer);

				short returned = 0;

				// Anything above frameBase is taken as the return value: it is lifted off, carried
				// past the frame teardown and pushed again on top.
				if (hasReturn) returned = pop();

				// Pop the used parameters.
				byte offset = 0;
				// 0x27 also drops a byte-sized count of the caller's arguments. For example, with
				// two arguments and a result of 9, the frame is popped, the two arguments are
				// removed and 9 is pushed again.
				if (operation == 0x27) {
					offset = readByte();
				}

				frameBase = pop();
				// Java evaluates left to right, so the first pop() takes the low half and the
				// second takes the high half, the reverse of the order pushFrame used.
				setPc(((pop() & 0xFFFF) + ((pop() & 0xFFFF) << 16)));
				stackPointer -= offset;

				// Push the return back.
				if (hasReturn)
					push(returned);

				break;
			}

			// If true, jump (byte offset).
			case 0x10: {
				byte hop = readByte();
				if (pop() != 0) {
					setPc(bankOffsets[currentBank] + pc + hop);
				}
				break;
			}

			// If false, jump (byte offset).
			case 0x11: {
				byte hop = readByte();
				if (pop() == 0) {
					setPc(bankOffsets[currentBank] + pc + hop);
				}
				break;
			}

			// Push a short value.
			case 0x13:
				push(readShort());
				break;

			case 0x14:
				// Boolean variables take a 16-bit index into a bit array. Ordinary variables
				// (0x15, 0x17) take an unsigned byte, which covers exactly the 256 slots that
				// reset allocates.
				pushBoolean(getBoolVariable(readShort()));
				break;

			// Pushes the given variable onto the stack.
			case 0x15:
				push(getVariable(readByte() & 0x00FF));
				break;

			case 0x16:
				setBoolVariable(readShort(), popBoolean());
				break;

			// Pops back a variable's value.
			case 0x17:
				setVariable(readByte() & 0x00FF, pop());
				break;

			// Host functions.
			case 0x18:
				canvas.hostCall(readByte());
				break;

			case 0x19: {
				// Skips two operand bytes and jumps relative to the end of the four-byte operand.
				// No frame is pushed, so this is a jump rather than a call.
				int callLoc = bankOffsets[currentBank] + pc + 4;
				readByte();
				readByte();
				setPc(callLoc + readShort());
				break;
			}

			case 0x1A:
				break;

			// Boolean logical AND.
			case 0x1B: {
				boolean second = popBoolean();
				pushBoolean(popBoolean() && second);
				break;
			}

			// Boolean logical OR.
			case 0x1C: {
				boolean second = popBoolean();
				pushBoolean(popBoolean() || second);
				break;
			}

			// Boolean logical XOR.
			case 0x1D: {
				boolean second = popBoolean();
				boolean first = popBoolean();
				// Exclusive or of the two popped booleans: true only when exactly one was true.
				pushBoolean(first && !second || !first && second);
				break;
			}

			// Boolean logical NOT.
			case 0x1E:
				pushBoolean(!popBoolean());
				break;

			// If true, jump (int offset).
			case 0x1F: {
				int n = readInt();

				if (pop() != 0) {
					setPc(bankOffsets[currentBank] + pc + n);
				}
				break;
			}

			// If false, jump (int offset).
			case 0x20: {
				int n = readInt();

				if (pop() == 0) {
					setPc(bankOffsets[currentBank] + pc + n);
				}
				break;
			}

			// times.
			case 0x21:
				last = pop();
				stack[stackPointer] *= last;
				break;

			// divide.
			case 0x22:
				last = pop();
				// Integer division truncated to a short. A zero divisor throws
				// ArithmeticException, which leaves runScript and reaches the caller's catch.
				stack[stackPointer] /= last;
				break;

			// Push a byte value.
			case 0x23:
				push(readByte());
				break;

			// Push a frame value.
			case 0x24:
				// Frame slots are signed byte offsets from frameBase. Locals sit at 0 and up, the
				// frame header at -1 to -3, and the caller's arguments at -4 and below.
				push(stack[frameBase + readByte()]);
				break;

			// Pop into a frame value.
			case 0x25:
				stack[frameBase + readByte()] = pop();
				break;

			// Increments the stack by the read value.
			case 0x26:
				// A positive byte reserves local slots above the frame, and a negative one
				// discards values.
				stackPointer += readByte();
				break;

			default:
				// Opcodes at or above 100 select a host function by their distance from 100. Other
				// unlisted opcodes are skipped without reading an operand.
				if (operation >= 100) {
					canvas.hostCall(operation - 100);
				}

				break;
			}
		}

		// Reset the program counter to continue where this method was invoked.
		pc = startPc;
	}

	public static final void runScriptAt(byte[] script, int index) {
		try {
			// Runs the given script from index inside a null frame, using the state saved by
			// callScript, and then puts the previous script, pc and stack back. Errors are
			// swallowed here, after the previous state is put back.
			if (scriptsDisabled) return;

			callScript(script);
			runScript(index, true);
			restoreState();
		} catch (Exception e) {
			restoreState();
		}
	}

	/**
	 * Gets the value of the given boolean variable.
	 */
	public static final boolean getBoolVariable(int boolVariable) throws Exception {

		try {
			// Eight flags are packed into each byte. Flag 19 is byte 2 with mask 1 << 3 = 8, so
			// the 256 bytes hold 2048 flags.
			int index = boolVariable >> 3;
			int pos = 1 << (boolVariable & 7);
			return ((boolVariables[index] & pos) == pos);
		} catch (Exception e) {
			throw new Exception("getBoolVariable: Invalid bool variable index: " + boolVariable);
		}
	}

	public static final void setBoolVariable(int boolVariable, boolean val) throws Exception {

		try {
			int index = boolVariable >> 3;
			int pos = 1 << (boolVariable & 7);
			if (val)
				boolVariables[index] |= pos;
			else {
				boolVariables[index] &= ~pos;
			}
		} catch (Exception e) {
			throw new Exception("setBoolVariable: Invalid bool variable index: "
					+ boolVariable + ", value " + val + "(" + e + ")");
		}

	}

	/**
	 * Gets the value of the given variable.
	 * 
	 * @param variableIndex
	 *            the variable to return
	 */
	public static final short getVariable(int variableIndex) throws Exception {

		try {
			// An out-of-range index surfaces as a plain Exception carrying the index, which ends
			// runScript like any other opcode error.
			return variables[variableIndex];
		} catch (Exception e) {
			throw new Exception("getVariable: Invalid variable index: "
					+ variableIndex);
		}
	}

	/**
	 * Sets the value of the given variable.
	 * 
	 * @param variableIndex
	 *            the variable that will have its value set
	 * @param value
	 *            the new value
	 */
	public static final void setVariable(int variableIndex, int value) throws Exception {
		try {
			variables[variableIndex] = (short) value;
		} catch (Exception e) {
			throw new Exception("setVariable: Invalid variable index: "
					+ variableIndex + ", value " + value);
		}
	}

	public static final void loadScript(byte[] newScripts, boolean bForce) {
		// Everything but the variables is reset, so any saved pc or stack must be captured before
		// this call.
		reset(false, bForce);
		scripts[currentBank] = newScripts;
	}

	public static final void callScript(byte[] newScripts) {
		// The current stack array object itself is saved. reset then allocates a fresh stack, so
		// the nested script cannot overwrite the saved one.
		savedScript = scripts[currentBank];
		savedScriptEnd = scriptEnd;
		savedPc = pc;
		savedStack = stack;
		savedStackPointer = stackPointer;
		loadScript(newScripts, false);
	}

	public static final void restoreState() {
		// loadScript comes first because its reset replaces the stack and the banks. The saved
		// stack, pointer, pc and end are assigned after it so they are not lost.
		loadScript(savedScript, false);
		scripts[currentBank] = savedScript;
		scriptEnd = savedScriptEnd;
		pc = savedPc;
		stack = savedStack;
		stackPointer = savedStackPointer;
	}

	public static final int getTileIndex(int position) {
		// The position is shifted by tileIndexOffset into mapData. With offset 10, position 5
		// reads mapData[15] as 0 to 255, and anything outside the array returns -1.
		int index = position + tileIndexOffset;
		if (index == cachedTileIndex) {
			return cachedTileValue;
		} else if (index >= 0 && index < mapDataLength) {
			cachedTileIndex = index;
			cachedTileValue = mapData[index] & 0xFF;
			return cachedTileValue;
		}
		return -1;
	}

	public static final void drawSprite(int index) {

		// Only objects with 42 still -1 are drawn. A negative sprite marks the object -2 without
		// drawing it, and an object on another layer is skipped entirely.
		short[] props = objects[index];
		Graphics graphics = GameEngine.gameGraphics;
		if (props == null || props[42] != -1) return;

		if (props[13] < 0) {
			objectDrawState[index] = -2;
			return;
		}
		try {
			if (props[2] != currentLayer)
				return;

			// Objects in the dying AI state (1001) are drawn with the player's sprite image.
			short spriteIndex = (props[20] != 1001) ? props[13] : playerState[13];

			// Negative frames are drawn mirrored.
			int direction = props[16];
			// A negative frame is drawn mirrored from frame -frame - 1, so -1 uses frame 0 and -3
			// uses frame 2.
			boolean flipFrame = direction < 0;
			if (flipFrame) {
				direction = -direction - 1;
			}

			direction = direction < 0 ? 0 : direction;

			Image spriteFrame;
			// The frame is not cached at the moment, so load it.
			if ((spriteFrame = cachedImages[spriteIndex]) == null) {
				cacheImage(spriteIndex);

				// If the sprite frame is still null then it could not be loaded.
				if ((spriteFrame = cachedImages[spriteIndex]) == null) {
					return;
				}
			}

			// spriteRegions holds four bytes per frame (x, y, width, height), so frame 2 starts at
			// byte 8. The drawn size comes from properties 9 and 10, which loadSpriteFrame copied
			// from the same table.
			int frameX = spriteRegions[spriteIndex][direction << 2] & 0xFF;
			int frameY = spriteRegions[spriteIndex][(direction << 2) + 1] & 0xFF;
			short width = props[9];
			short height = props[10];

			graphics.drawRegion(
					spriteFrame,
					frameX,
					frameY,
					width,
					height,
					((flipFrame) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE),
					props[3] - cameraOffsetX - (width >> 1),
					props[4] - cameraOffsetY - (height >> 1),
					drawAnchor);
			// Records -2 when the clip could hold the whole sprite and -3 when it may have been
			// cut. markDirty accepts both values.
			objectDrawState[index] = ((graphics.getClipWidth() >= width && graphics
					.getClipHeight() >= height) ? -2 : -3);

		} catch (Exception e) {
		}

	}

	public static final void markDirty(int index, int x, int y,
			int width, int height) {

		// Only redraw if it is slated to be drawn.
		if (objectDrawState[index] <= -2) {

			// Ensure all drawn areas are aligned to multiples of 8.
			int i = tileSize - 1;

			// Rounding always goes to multiples of 8 and the packed counts are in 8-pixel units.
			// tileSize only affects the rounding term. For example, x 20, y 30, width 12, height
			// 10 with tileSize 8 gives left 14 and top 25.
			int left = x - (width >> 1);
			int top = y - (height >> 1);
			int spanW = (width + i) & ~7;
			int spanH = (height + i) & ~7;

			// Realign here.
			int cellX = (left & ~7);
			int cellY = (top & ~7);

			// When the left or top edge falls inside a cell, the rounded-down start adds one cell
			// to the span. Continuing the example, sizes 16 by 16 from cell start (8, 24) grow to
			// 24 by 24.
			if (left > cellX) {
				spanW += tileSize;
			}
			if (top > cellY) {
				spanH += tileSize;
			}

			// Packs cell x, y, width and height into one byte each, so the example stores 1, 3, 3,
			// 3. For cell x below 128 the packed value is non-negative, so the object cannot be
			// added again until drawSprite resets its state.
			objectDrawState[index] = ((((byte) (cellX >> 3)) & 0xFF) << 24)
					+ ((((byte) (cellY >> 3)) & 0xFF) << 16)
					+ ((((byte) (spanW >> 3)) & 0xFF) << 8)
					+ (((byte) (spanH >> 3)) & 0xFF);

			// If the array is full, increase its size.
			if (dirtyList.length <= dirtyCount) {
				dirtyList = (int[]) growArray(
						dirtyList, dirtyCount + 10);
			}

			dirtyList[dirtyCount++] = index;
		}

	}

	/**
	 * Draws the given part of the current map and marks the visible objects
	 * in it for drawing.
	 * 
	 * @param graphics
	 *            the graphics with the clipping to correctly draw objects
	 */
	public static final void drawMap(Graphics graphics, int levelX, int levelY,
			int tilesWide, int tilesHigh, int offsetx, int offsety) {

		// Mode 0 clears the area to black and then paints tiles, mode 1 only clears it, and other
		// modes draw nothing. Object marking still follows in every mode.
		graphics.setColor(0);
		byte[] tiles = tileIndexData;

		switch (renderMode) {
		case 0:
			// Draw the level row by row, then column by column.
			graphics.fillRect(offsetx, offsety, tilesWide * tileSize, tilesHigh * tileSize);
			for (int j = levelY; j < (levelY + tilesHigh); j++) {
				// levelPos walks mapData row by row. Rows are spaced 8 pixels apart (<< 3), while
				// columns step by tileSize.
				int levelPos = (mapWidthTiles * j) + levelX;
				int canvasPos = offsety + ((j - levelY) << 3);
				int canvasX = offsetx;
				for (int i = levelX; i < (levelX + tilesWide); i++) {
					if (i >= 0 && i < mapWidthTiles && j >= 0 && j < mapHeightTiles) {
						int index = getTileIndex(levelPos);
						// The tile image holding this tile.
						byte strip = tiles[index];
						// The tile value selects both the strip image, through tileIndexData, and
						// the 8-pixel column inside it. With tileBits 16, tile 37 stored in image
						// 2 is drawn from x = (37 - 32) * 8 = 40.
						int frameX = (index - strip * tileBits) << 3;
						if (index >= 0) {
							graphics.drawRegion(tileImages[strip], frameX, 0, tileSize,
									tileSize, Sprite.TRANS_NONE, canvasX, canvasPos, drawAnchor);
						}
					}
					canvasX += tileSize;
					levelPos++;
				}
			}
			break;

		case 1:
			graphics.fillRect(offsetx, offsety, tilesWide * tileSize, tilesHigh * tileSize);
			break;

		default:
			break;
		}

		// Find all the objects that will be rendered on this screen and mark
		// them for drawing.
		// The painted area is turned into world coordinates so it can be compared with object
		// centres and sizes. Only objects that have a sprite and overlap it are passed to
		// markDirty.
		int canvasFrameX = cameraOffsetX + offsetx;
		int canvasFrameY = cameraOffsetY + offsety;
		int frameWidth = tilesWide * tileSize;
		int frameHeight = tilesHigh * tileSize;
		int j = visibleCount;
		for (int i = 0; i < j; i++) {

			short[] object = objects[visibleObjects[i]];
			short x = object[3];
			short y = object[4];
			short w = object[9];
			short h = object[10];

			if (object[13] != -1
					&& rectsOverlap(canvasFrameX, canvasFrameY, frameWidth, frameHeight, x - (w >> 1), y
							- (h >> 1), w, h)) {
				markDirty(visibleObjects[i], x, y, w, h);
			}
		}

	}

	/**
	 * Updates the objects: their timers, movement, attacks and animations.
	 * 
	 * @param timeUpdate
	 *            the number of milliseconds that have passed; a negative
	 *            value only advances the animations
	 */
	public static final void updateObjects(int timeUpdate) {

		short[][] objs = objects;
		byte[] flags = visibleFlags;

		// A negative time runs an animation-only pass: no removal, timers, scripts, AI or contact
		// checks, and no animation-end script either.
		boolean animationOnly = timeUpdate < 0;

		// If a negative value was given, convert it into positive form.
		if (animationOnly) {
			timeUpdate = -timeUpdate;
		}

		// Process each object individually.
		int to = objects.length;
		// currentObject doubles as the loop index, so tryMove, checkCollision and scripts all act
		// on the object being updated.
		currentObject = 0;
		while (currentObject < to) {

			int id = currentObject;
			// Null or type-0 objects are hidden. Clearing their flag makes the check after the
			// loop rebuild the visible list.
			if (canvas.isHidden(id)) {
				flags[id] = 0;
			} else {

				// Variable 235 exposes the current object's index to scripts.
				variables[235] = (short) id;

				// If the object was removed, it is not updated.
				if (animationOnly || !collectObject(id)) {

					short[] object = objs[id];

					// The object counts as in range when it is on the current layer and its box
					// overlaps the view. It joins visibleObjects the first time this happens.
					boolean inRange = object[2] == currentLayer
							&& object[3] + (object[9] >> 1) > cameraOffsetX
							&& object[3] - (object[9] >> 1) < cameraOffsetX + viewWidth
							&& object[4] + (object[10] >> 1) > cameraOffsetY
							&& object[4] - (object[10] >> 1) < cameraOffsetY + viewHeight;
					if (inRange) {
						if (flags[id] == 0) {
							if (visibleCount >= visibleObjects.length) {
								visibleObjects = (short[]) growArray(
										visibleObjects, visibleCount + 5);
							}
							visibleObjects[visibleCount++] = (short) id;
						}
						flags[id] = 1;
					}

					// Remember the drawn attributes to find out if a redraw is needed.
					short oldLayer = object[2];
					// These snapshots are compared at the end of the update to decide whether the
					// old area needs redrawing.
					short oldX = object[3];
					short oldY = object[4];
					short oldWidth = object[9];
					short oldHeight = object[10];
					short oldFrame = object[16];
					short oldSprite = (object[20] != 1001) ? object[13] : playerState[13];

					if (!animationOnly) {

						if (object[24] != -1 || object[20] != -1) {
							if (object[26] >= 0) {
								object[26] -= timeUpdate;
							}
							// The tick timer 26 counts down and is raised by interval 25 per tick,
							// with at most three ticks per update. With interval 100 and a timer
							// of -250, three ticks leave the timer at 50.
							int length = 3;
							while (object[26] < 0 && length-- > 0) {

								// Handle the tick actions.
								if (object[24] != -1) {
									triggerAction(id, 24, false);
								}

								// Handle the AI movement.
								if (object[20] != -1) {
									updateObjectAi(id, timeUpdate);

									if (object[38] != -1 && object[3] == object[5] && object[4] == object[6]) {
										triggerAction(id, 38, false);
									}

									// Stop if the player moved to another layer.
									if (id == playerIndex && object[2] != oldLayer) return;
								}

								// When an AI move puts the player on another layer, the whole
								// update returns before this point, so the visible list is neither
								// rebuilt nor sorted that frame.
								object[26] += object[25];

								if ((object[1] == 1 || object[1] == 3)
										&& (canvas.getTileFlags(object[3], object[4]) & ~0x80) == 1
										&& object[17] > 0 && object[20] != 1001) {

									if (object[17] <= 0) {
										object[20] = 1001;
										object[15] = 0;
										object[16] = 0;
										object[14] = -1;
										object[25] = playerState[25];
										object[6] = (short) (object[4] + object[10]);
										object[7] = object[10];
										object[5] = (short) playerIndex;
									}
								}
							}
						}

						if (object[20] != 1001) {

							// Timer 37 fires script 36 once. triggerAction is told to clear
							// property 36, so it stays -1 until something sets it again.
							if (object[36] != -1) {
								object[37] -= timeUpdate;
								if (object[37] < 0) {
									triggerAction(id, 36, true);
								}
							}

							// Check for objects touching this one.
							if (object[27] != -1
									|| (object[33] == 1 && object[48] != -1)) {
								// The contact area is the object's box grown by one pixel on each
								// side, searched in group 28.
								short layer = object[2];
								int touchW = object[9] + 2;
								int touchH = object[10] + 2;
								int touchX = object[3] - (touchW >> 1);
								int touchY = object[4] - (touchH >> 1);
								hitResults = findObjectsInRect(layer, touchX, touchY,
										touchX + touchW, touchY + touchH,
										object[28], false, -1, -1, true);
								if (hitResults.length > 0) {
									object[30] -= timeUpdate;
									if (object[30] < 0) {
										if (object[48] != -1) {
											interactObject(id, timeUpdate);
										}

										triggerAction(id, 27, false);
										object[30] += object[29];
									}
								} else {
									// Resetting the timer to 0 when nothing touches means the
									// first update with contact fires at once, because any elapsed
									// time drives it negative.
									object[30] = 0;
								}
							}

							// Check for objects within reach of this one.
							if (object[31] != -1
									|| (object[33] != 1 && object[48] != -1)) {

								// Starts from the object's top-left corner. The reach area is a
								// square of side disp moved according to reach 33 and direction
								// 11.
								int xHit = object[3] - (object[9] >> 1);
								int yHit = object[4] - (object[10] >> 1);
								short reach;
								int disp;
								// A negative reach is an area around the object.
								if ((reach = object[33]) < 0) {
									// A negative reach centres the square on the object. Reach -3
									// gives side 24 and half-side 12, so xHit ends at x - 12.
									int cap = (disp = -reach << 3) >> 1;
									xHit -= cap - (object[9] >> 1);
									yHit -= cap - (object[10] >> 1);
								} else {
									// For a positive reach the square is pushed out in front.
									// Reach 4 with tileSize 8 gives side offset 16 and disp 34, so
									// facing up (0) shifts it 16 left and 26 up.
									int side = reach >> 1 << 3;
									int adjD = (disp = (reach << 3) + 2) - tileSize;
									switch (object[11]) {
									case 0:
										xHit -= side;
										yHit -= adjD;
										break;
									case 1:
										yHit -= adjD;
										break;
									case 2:
										yHit -= side;
										break;
									case 4:
										xHit -= side;
										break;
									case 5:
										xHit -= adjD;
										break;
									case 6:
										xHit -= adjD;
										yHit -= side;
										break;
									case 7:
										xHit -= adjD;
										yHit -= adjD;
										break;
									default:
										break;
									}
								}

								short group = object[32];
								hitResults = findObjectsInRect(
										object[2],
										xHit - 1,
										yHit - 1,
										xHit + disp,
										yHit + disp,
										group,
										false, -1, -1, true);
								if (hitResults.length > 0) {
									object[35] -= timeUpdate;
									if (object[35] < 0) {
										if (object[48] != -1) {
											interactObject(id, timeUpdate);
										}

										triggerAction(id, 31, false);
										object[35] += object[34];
									}
								} else {
									object[35] = 0;
								}
							}
						}
					}

					// If the object has an image, animate it.
					if (object[13] != -1) {

						boolean mark = true;
						// A frame time above 10000 skips one update.
						if (object[15] > 10000) {
							// setObjectAttribute adds 10000 to the frame time when it restarts an
							// animation. The first update afterwards only strips that extra, so
							// the new first frame is not cut short by time that had already
							// passed.
							object[15] -= 10000;
							mark = false;
						}

						if (mark) {
							object[15] -= timeUpdate;
							if (object[15] < 0) {

								try {

									// Dying objects animate with the player's sprite in state 3,
									// the same choice drawSprite and loadSpriteFrame make.
									short entry = object[12];
									short sprite;
									short state;
									if (object[20] != 1001) {
										sprite = object[13];
										state = object[19];
									} else {
										sprite = playerState[13];
										state = 3;
									}

									// Cache or refresh the image.
									if (cachedImages[sprite] == null) {
										cacheImage(sprite);
									} else {
										lastUsedTimes[sprite] = currentTime;
										if (id == playerIndex) {
											lastUsedTimes[sprite] = System.currentTimeMillis();
										}
									}

									byte[][][] dims;
									byte[] frames;

									// The state and entry are checked against the frame tables
									// first, so a missing animation leaves the frame unchanged
									// instead of throwing.
									if ((dims = spriteFrames[sprite]).length > state
											&& dims[state].length > entry
											&& (frames = dims[state][entry]).length > 0) {

										boolean check = true;
										while (check) {
											// Advance the frame and wrap it when the animation ends.
											if (++object[14] << 1 >= frames.length) {
												// Property 14 counts frame pairs, so it wraps when
												// 14 * 2 reaches the array length. Three pairs in
												// six bytes give the frame sequence 1, 2, 0.
												object[14] = 0;

												// Animation completed.
												if (object[39] != -1 && !animationOnly) {
													triggerAction(id, 39, false);
												}

												// At the end of its dying animation the object is
												// marked as taken by the player, which makes
												// collectObject remove it next update and grant its
												// experience.
												if (object[20] == 1001) {
													object[42] = (short) playerIndex;
												}

												// A queued next value in 47 is applied once: values
												// of 1000 and above become the AI type, lower ones
												// become the animation state.
												if (object[47] != -1) {
													if (object[47] >= 1000) {
														object[20] = object[47];
													} else {
														setObjectAttribute(id, 19, object[47]);
													}
													object[47] = -1;
												}
											}

											// Keeps advancing while the frame's image is not
											// loaded. The duration byte counts in 8-millisecond
											// units, so 25 gives 200 ms.
											int newState = object[14] << 1;
											// Keep advancing until a frame with a loaded image is found.
											if (!(check = !loadSpriteFrame(id))) {
												object[15] = (short) ((frames[newState + 1] & 0xFF) << 3);
											}
										}
									}

								} catch (Exception e) {
								}
							}
						}
					}

					// The old area is marked for redraw only when the object was in range, had a
					// sprite and changed something that is drawn.
					if (inRange
							&& (oldLayer != object[2]
									|| oldX != object[3]
									|| oldY != object[4]
									|| oldWidth != object[9]
									|| oldHeight != object[10]
									|| oldFrame != object[16]
									|| oldSprite != (object[20] != 1001 ? object[13] : playerState[13]))
							&& oldSprite != -1) {
						markDirty(id, oldX, oldY, oldWidth, oldHeight);
					}
				}
			}

			currentObject++;
		}

		// If a visible object has left the view, rebuild the visible list.
		to = visibleCount;
		// If any listed object lost its visible flag, the list is rebuilt from scratch. Otherwise
		// it is only re-sorted.
		for (int i = 0; i < to; i++) {
			short j = visibleObjects[i];

			if (visibleFlags[j] == 0) {
				rebuildVisibleObjects(false);
				return;
			}
		}

		sortVisibleObjects();

	}

	/**
	 * Removes an object that was marked for removal, e.g. a picked up item.
	 * 
	 * @param index
	 *            the index of the object to check
	 * @return true if the object was removed
	 */
	public static final boolean collectObject(int index) {
		// Only objects with 42 set (marked as taken or used up) are removed here, and false lets
		// updateObjects go on updating the object.
		if (index < 0) return false;

		short[] obj = objects[index];
		if (obj == null) return false;

		// The item is first dropped from the inventory as used up, and then its removal script 41
		// runs.
		if (obj[42] != -1) {
			removeFromInventory(index, true);
			if (obj[41] != -1) {
				triggerAction(index, 41, false);
			}

			// A type-4 object taken by the player shows a pickup effect.
			if (obj[1] == 4 && obj[42] == playerIndex) {
				pushEffectSlot(index);
			}

			if (obj[42] != -1) {
				// Taken by the player, so it grants experience.
				if (index != playerIndex && obj[42] == playerIndex) {
					// Experience goes to the player only when the player took the object, and -2
					// shows a separate effect for it.
					addXp(obj[46]);
					playerState[54]++;
					pushEffectSlot(-2);
				}

				// The vacated area is marked while the object still exists, because destroyObject
				// nulls its slot.
				markDirty(index, obj[3], obj[4], obj[9], obj[10]);

				visibleFlags[index] = 0;

				destroyObject(index);
				return true;
			}
		}

		return false;
	}

	/**
	 * Updates the frame and size of the object from its current animation.
	 * 
	 * @return whether the image of the object is loaded
	 */
	public static final boolean loadSpriteFrame(int index) {
		// Returns false for objects without a sprite, so callers that loop until a frame loads
		// must only call this for sprite objects.
		short[] sprite = objects[index];
		// Do not run if the object has no image.
		if (sprite[13] == -1) return false;

		short entry = sprite[12];
		short state;
		short spriteNo;
		if (sprite[20] == 1001) {
			state = 3;
			spriteNo = playerState[13];
		} else {
			state = sprite[19];
			spriteNo = sprite[13];
		}

		if (spriteNo != -1 && spriteFrames[spriteNo].length > state) {
			byte[][] dims = spriteFrames[spriteNo][state];
			if (entry >= dims.length) {
				return false;
			}
			byte[] frames = dims[entry];

			// Frame pair index 2 reads byte 4. A negative byte such as -3 selects region 2
			// mirrored, and 16 keeps the signed value so drawSprite can mirror it.
			int p = (sprite[14] <= 0) ? 0 : (sprite[14] << 1);

			// Negative frames are mirrored.
			int newState = (frames[p] < 0) ? -frames[p] - 1 : frames[p];

			sprite[16] = frames[p];
			// The region table's width and height become the object's size, so each animation
			// frame can change the collision box.
			sprite[9] = spriteRegions[spriteNo][(newState << 2) + 2];
			sprite[10] = spriteRegions[spriteNo][(newState << 2) + 3];

			// Tells the caller whether the sprite image is in the cache.
			return cachedImages != null && cachedImages[spriteNo] != null;
		}
		return false;
	}

	/**
	 * Sets an animation attribute of the object and restarts its animation.
	 * 
	 * @param attribute
	 *            the attribute index
	 * @param value
	 *            the new value
	 */
	public static final void setObjectAttribute(int index, int attribute, int value) {

		// If its the same just ignore it.
		if (objects[index][attribute] != value) {

			// A change restarts the animation at frame 0 and treats a missing entry as entry 0.
			short[] object = objects[index];
			object[14] = 0;
			object[attribute] = (short) value;
			if (object[12] == -1) object[12] = 0;

			if (object[13] != -1) {
				// After a sprite change the stored direction is applied again. Property 11 is
				// cleared first because setDirection ignores a value equal to the current one.
				if (attribute == 13 && object[12] != object[11]) {
					// Update the direction for the new sprite.
					short direction = object[11];
					object[11] = -1;
					setDirection(index, direction);
				}

				try {
					short frame = object[12];
					byte[][] frames = spriteFrames[object[13]][object[19]];

					if (frame < 0 || frame > frames.length)
						frame = 0;
					byte[] current = frames[frame];

					// When the image is loaded, the first frame's duration (in 8 ms units) gets
					// the 10000 marker described in updateObjects. Otherwise the timer is 0 so the
					// next update tries again.
					if (loadSpriteFrame(index)) {
						// The frame time is the value times 8.
						object[15] = (short) (((current[1] & 0xFF) << 3) + 10000);
					} else {
						object[15] = 0;
					}

				} catch (Exception e) {
					object[15] = 0;
				}

			}
		}

	}

	/**
	 * Checks whether the current object can be placed at the given position.
	 * 
	 * @return 0 if free, otherwise the flags of what blocks it
	 */
	public static final int checkCollision(int x, int y) {

		int flags;
		// Tile bit 0x80 blocks at once, and the flags themselves are returned. The object test
		// uses currentObject's size, so callers set currentObject to the object being placed.
		if (((flags = canvas.getTileFlags(x, y)) & 0x80) != 0) return flags;

		short[] obj = objects[currentObject];
		int tempW = obj[9] + 2;
		int tempH = obj[10] + 2;
		int tempX = x - (tempW >> 1);
		int tempY = y - (tempH >> 1);
		// Outside the map's pixel bounds relative to the camera the result is 130. Overlapping a
		// visible object with 23 equal to 0, or two type-4 objects, gives 132. A free position
		// gives 0.
		if (tempX - cameraX >= 0 && tempX + tempW - cameraX <= mapPixelWidth && tempY - cameraY >= 0
				&& tempY + tempH - cameraY <= mapPixelHeight) {

			// Check for the objects that overlap the object in its new position.
			for (int i = 0; i < visibleCount; i++) {
				short index = visibleObjects[i];
				short[] object = objects[index];
				if (index != currentObject
						&& object != null
						&& (object[23] == 0 || object[1] == 4 && obj[1] == 4)
						&& rectsOverlap(
								tempX, tempY,
								tempW, tempH,
								object[3] - (object[9] >> 1), object[4] - (object[10] >> 1),
								object[9], object[10])) {
					return 132;
				}
			}

			return 0;
		}

		return 130;
	}

	/**
	 * Creates or moves the given object next to the current object.
	 * 
	 * @return the index of the placed object, or -1 if it was destroyed
	 */
	public static final short moveObject(int index, boolean keepUnplaced, boolean go) {
		short[] me = objects[currentObject];

		// When go is false the player is put at the stored pointer position. When the current
		// object is type 6, the player is set one body length in front of it, facing its way, and
		// that position is saved.
		if (index == playerIndex) {
			if (!go) {
				playerState[3] = (short) pointerPos[0];
				playerState[4] = (short) pointerPos[1];
				return (short) playerIndex;
			}
			if (me[1] == 6) {
				// Place the player in front of this object.
				playerState[3] = me[3];
				playerState[4] = me[4];
				setDirection(playerIndex, me[11]);
				switch (me[11]) {
				case 0:
					playerState[4] -= playerState[10];
					break;
				case 2:
					playerState[3] += playerState[9];
					break;
				case 4:
					playerState[4] += playerState[10];
					break;
				case 6:
					playerState[3] -= playerState[9];
					break;
				default:
					break;
				}
				savedPlayerState[0] = playerState[3];
				savedPlayerState[1] = playerState[4];
				savedPlayerState[2] = playerState[11];
				return (short) playerIndex;
			}
		}

		// An index below 256 moves an existing object. A larger one creates a new object from
		// template index - 256.
		short created = spawnObject(index, me[2], me[3], me[4]);
		if (index != playerIndex) objects[created][21] = (short) currentObject;

		// Objects with directions face the same way as the current object.
		boolean directional = objects[created][1] == 3 || objects[created][1] == 8 || objects[created][1] == 1;
		try {
			if (directional && spriteFrames[objects[created][13]][objects[created][19]].length > me[12]) {
				objects[created][11] = -1;
				setDirection(created, me[12]);
			}
		} catch (Exception e2) {
		}
		loadSpriteFrame(created);

		short baseX = me[3];
		short baseY = me[4];
		int i1 = baseX;
		int i2 = baseY;
		short j1 = me[12];
		// Addition binds before the shift, so k1 is half the sum of both widths: the centre
		// distance at which the two boxes just touch.
		int k1 = me[9] + objects[created][9] >> 1;
		int k2 = me[10] + objects[created][10] >> 1;

		// Align to the tile grid.
		if (me[20] == 3 || me[1] == 9) {
			// Grid-aligned placement for emitters (AI 3) and type-9 objects rounds down to 8-pixel
			// cells and uses tileSize - 2 as the gap.
			k1 = k2 = tileSize - 2;
			i1 = baseX &= ~7;
			i2 = baseY &= ~7;
		}

		// Place the object in front of the current object.
		if (me[23] == 0) {
			// When 23 is 0, the first try is directly in front along entry 12, with a 3-pixel gap
			// (2 when facing down).
			switch (j1) {
			case 0:
				i2 -= k2 + 3;
				break;
			case 2:
				i1 += k1 + 3;
				break;
			case 4:
				i2 += k2 + 2;
				break;
			case 6:
				i1 -= k1 + 3;
				break;
			default:
				break;
			}
		}

		int startX = i1;
		int startY = i2;
		int previous = currentObject;
		boolean placed = false;
		currentObject = created;
		short[] col = objects[created];
		// Up to three rings are tried, each at a larger distance, with 8 sectors per ring. Each
		// sector is the chord between the two directions beside j1 + l1. The order tries the
		// chord's midpoint first, then its quarters, then its ends.
		int[] order = { 2, 1, 3, 0, 4 };

		if (checkCollision(i1, i2) == 0) {
			placed = true;
		} else if (col[1] != 8) {
			// Try positions on rings around the current object.
			label: for (int l = 1; l <= 3; l++) {
				for (int l1 = 0; l1 < 8; l1++) {
					int l2 = (j1 + l1 + 7) % 8;
					int j2 = (j1 + l1 + 1) % 8;
					int k = ((k1 >> 1) + 3) * l;
					int kk = ((k2 >> 1) + 3) * l;

					// The sector from direction 7 to 1 while facing up (j1 0, l1 0) searches
					// straight above first.
					int fromX = baseX + directionOffsets[l2 << 1] * k;
					int toX = baseX + directionOffsets[j2 << 1] * k;
					int fromY = baseY + directionOffsets[(l2 << 1) + 1] * kk;
					int toY = baseY + directionOffsets[(j2 << 1) + 1] * kk;

					for (int i = 0; i < order.length; i++) {
						i1 = fromX + order[i] * (toX - fromX >> 2);
						i2 = fromY + order[i] * (toY - fromY >> 2);

						if (checkCollision(i1, i2) == 0) {
							placed = true;
							break label;
						}
					}
				}
			}
		}

		currentObject = previous;
		// An unplaced object created from a template is destroyed unless keepUnplaced is set.
		// Otherwise the object stays at the first position tried.
		if (!placed && index >= 256 && !keepUnplaced) {
			destroyObject(created);
			return -1;
		}

		if (!placed) {
			i1 = startX;
			i2 = startY;
		}

		objects[created][3] = (short) i1;
		objects[created][4] = (short) i2;

		int length;
		// The placed object joins the visible list at once, so it can be drawn and collided with
		// before the next rebuild.
		if ((length = visibleObjects.length) <= visibleCount)
			visibleObjects = (short[]) growArray(visibleObjects, length + 5);
		visibleObjects[visibleCount++] = created;

		return created;
	}

	/**
	 * Sets the value of the given object's given property.
	 * 
	 * @param index
	 *            the object index
	 * @param property
	 *            the property to set
	 * @param value
	 *            the new value
	 */
	public static final void setObjectProperty(int index, int property,
			int value) {

		// An index of -1, one past the array or an empty slot is ignored.
		if (index != -1 && index < objects.length && objects[index] != null) {

			short value1 = (short) value;
			short[] object = objects[index];
			short oldLayer = object[2];
			short oldX = object[3];
			short oldY = object[4];
			short oldWidth = object[9];
			short oldHeight = object[10];
			short oldFrame = object[16];
			short oldSprite = (object[20] != 1001 ? object[13] : playerState[13]);

			switch (property) {
			// Setting the layer to -1 goes through addToInventory, which sets the layer only when
			// a slot was free. Moving an item out of the inventory drops it next to the player
			// before the new layer is stored.
			case 2:
				if (object[property] == -1 && value1 != -1) {
					removeFromInventory(index, false);
				} else if (value1 == -1) {
					addToInventory(index);
					break;
				}

				object[property] = value1;
				break;

			case 9:
			case 10:
				// The size can only be set on objects without an image.
				if (object[13] == -1) {
					// The size of an object with a sprite comes from its frames, so the write is
					// ignored for it.
					object[property] = value1;
				}

				break;

			case 11:
				setDirection(index, value1);
				break;

			case 12:
			case 13:
			case 19:
				setObjectAttribute(index, property, value1);
				break;

			case 17:
				// Health is capped at the maximum in 18, and property 51 is capped at 99.
				object[property] = (short) Math.min(value1, object[18]);
				break;

			case 51:
				object[property] = (short) Math.min(value1, 99);
				break;

			default:
				object[property] = value1;
				break;
			}

			if (oldLayer != object[2] || oldX != object[3] || oldY != object[4] || oldWidth != object[9]
					|| oldHeight != object[10] || oldFrame != object[16]
					|| oldSprite != (object[20] != 1001 ? object[13] : playerState[13])) {
				// The old box is marked for redraw whenever a drawn attribute changed, whichever
				// property was set.
				markDirty(index, oldX, oldY, oldWidth, oldHeight);
			}
		}
	}

	/**
	 * Sets the direction of the object and its animation.
	 */
	public static final void setDirection(int index, int direction) {
		// Returns early when the direction is unchanged, so forcing a refresh means setting 11 to
		// -1 first.
		short[] object = objects[index];
		if (object[11] == direction) {
			return;
		}
		object[11] = (short) direction;

		byte[][] frames;
		// The frame table for the current sprite and state, or null when there is no sprite.
		if (object[13] != -1 && spriteFrames[object[13]].length > object[19]) {
			frames = spriteFrames[object[13]][object[19]];
		} else {
			frames = null;
		}

		// Diagonals without an own animation keep or use a nearby one.
		if ((direction & 1) == 1 && (frames == null || frames.length <= direction || frames[direction] == null
				|| frames[direction].length == 0)) {
			// A diagonal without its own animation keeps a neighbouring entry if one is already in
			// use. Otherwise it takes 2 (right) for 1 and 3, or 6 (left) for 5 and 7. Direction 3
			// with entry 0 therefore becomes 2, while direction 1 with entry 0 keeps 0.
			if (object[12] != (direction + 1) % 8 && object[12] != (direction + 7) % 8) {
				setObjectAttribute(index, 12, direction != 7 && direction != 5 ? 2 : 6);
			}
		} else {
			setObjectAttribute(index, 12, direction);
		}
	}

	/**
	 * Finds the objects of the given group that overlap the given rectangle.
	 * 
	 * @param group
	 *            the group type, or -1 for all
	 * @param findAll
	 *            if false, only the first object is returned
	 * @param property
	 *            a property to test, or -1
	 * @param value
	 *            the value to test the property against
	 * @param equal
	 *            whether the property must be equal or not equal to the value
	 */
	public static final int[] findObjectsInRect(int layer, int x1, int y1, int x2, int y2, int group,
			boolean findAll, int property, int value, boolean equal) {
		// Results start in a 20-slot buffer that grows by 20, and the returned array is always
		// trimmed to the number found.
		int[] found = new int[20];
		int count = 0;
		int length = groupTypes.length;
		for (int g = 0; g < length; g++) {
			if ((group == -1 || groupTypes[g] == group) && groupMembers[g] != null) {
				short[] members = groupMembers[g];
				int length1 = members.length;
				for (int m = 0; m < length1; m++) {
					int idx = members[m] & 0xFFFF;
					short[] obj = objects[idx];
					// Skips hidden, dying and removed objects, and those with negative health
					// other than the player. It also skips type-3 objects with defence 45 of at
					// least 100, and the current object when all groups are searched.
					if (!canvas.isHidden(idx) && obj[20] != 1001 && obj[42] == -1
							&& (obj[17] >= 0 || idx == playerIndex)
							&& (obj[45] < 100 || obj[1] != 3) && (group != -1 || idx != currentObject)) {
						short objLayer = obj[2];
						short w = obj[9];
						short h = obj[10];
						int left = obj[3] - (w >> 1);
						int top = obj[4] - (h >> 1);
						if (layer == objLayer && x1 <= left + w && x2 >= left && y1 <= top + h && y2 >= top
								&& (property == -1
										|| (obj[property] != value || equal) && (obj[property] == value || !equal))) {
							if (count >= found.length) {
								found = (int[]) growArray(found, count + 20);
							}
							found[count++] = idx;
							if (!findAll) {
								return (int[]) growArray(found, count);
							}
						}
					}
				}
			}
		}
		return (int[]) growArray(found, count);
	}

	/**
	 * Rebuilds the list of visible objects on the current layer.
	 */
	public static final void rebuildVisibleObjects(boolean loadImages) {
		// The list is sized by objectCount, so that count must match the number of non-null
		// objects.
		byte count = 0;
		short[] list = new short[objectCount];
		int length = objects.length;
		for (int i = 0; i < length; i++) {
			short[] obj;
			// Only present, unremoved objects on the current layer are listed.
			boolean hidden = (obj = objects[i]) == null || obj[2] != currentLayer || obj[42] != -1;
			visibleFlags[i] = (byte) (hidden ? 0 : 1);
			if (!hidden) {
				list[count++] = (short) i;
			}
		}
		visibleCount = count;
		visibleObjects = new short[count];
		System.arraycopy(list, 0, visibleObjects, 0, visibleCount);
		sortVisibleObjects();
		// With loadImages set, missing sprite images are loaded and cached ones get their time
		// refreshed, so the cache keeps what is on screen.
		if (loadImages) {
			int total = visibleCount;
			for (int i = 0; i < total; i++) {
				short sprite;
				if ((sprite = objects[visibleObjects[i]][13]) >= 0) {
					if (cachedImages[sprite] == null) {
						cacheImage(sprite);
					} else {
						lastUsedTimes[sprite] = currentTime;
					}
				}
			}
		}
	}

	/**
	 * Sorts the visible objects by their y coordinate.
	 */
	public static final void sortVisibleObjects() {
		short[] list = visibleObjects;
		short[][] objs = objects;
		int count = visibleCount;
		for (int i = 1; i < count; i++) {
			short[] prev = objs[list[i - 1]];
			short[] next = objs[list[i]];
			// The sort key is y. Objects with 23 not equal to 0 use -100 and go to the front, and
			// a null slot uses 1000.
			short prevY = 1000;
			if (prev != null) {
				prevY = prev[4];
				if (prev[23] != 0) {
					prevY = -100;
				}
			}
			short nextY = 1000;
			if (next != null) {
				nextY = next[4];
				if (next[23] != 0) {
					nextY = -100;
				}
			}
			// Each step swaps one out-of-order neighbour pair. After a swap at i above 1, i steps
			// back by two before the loop adds one again, so the moved entry is checked against the
			// one before it.
			if (prevY > nextY) {
				short swap = list[i - 1];
				list[i - 1] = list[i];
				list[i] = swap;
				if (i > 1) {
					i -= 2;
				}
			}
		}
	}

	/**
	 * Shows the health bar of the given object.
	 */
	public static final void trackHealthBar(int index) {
		// The player never gets a bar. Each slot is an object index followed by a time to live in
		// milliseconds.
		if (index == playerIndex) {
			return;
		}
		int found = -1;
		int free = -1;
		int lowest = 1000;
		int lowestSlot = -1;
		for (int slot = 0; slot < 6; slot += 2) {
			// An index of zero or below counts as free. The last free slot found is the one used.
			if (hudSlots[slot] <= 0) {
				free = slot;
			} else if (hudSlots[slot] == index) {
				found = slot;
				break;
			}
			if (hudSlots[slot + 1] < lowest) {
				lowestSlot = slot;
				lowest = hudSlots[slot + 1];
			}
		}
		if (found >= 0) {
			hudSlots[found + 1] = 1000;
			return;
		}
		// An object that already has a bar gets its timer reset to 1000. With no free slot, the
		// bar with the least time left is replaced.
		if (free >= 0 || lowestSlot >= 0) {
			if (free >= 0) {
				hudSlotCount++;
			} else {
				// Replace the bar closest to expiring.
				free = lowestSlot;
			}
			hudSlots[free] = index;
			hudSlots[free + 1] = 1000;
		}
	}

	/**
	 * Counts down the health bar timers.
	 */
	public static final void updateHealthBars(int timeUpdate) {
		// Expired bars are set to -1 and their count is dropped, so trackHealthBar can reuse the
		// slot.
		for (int slot = 4; slot >= 0; slot -= 2) {
			if (hudSlots[slot + 1] > 0) {
				hudSlots[slot + 1] -= timeUpdate;
				if (hudSlots[slot + 1] <= 0) {
					hudSlots[slot] = -1;
					hudSlotCount--;
				}
			}
		}
	}

	/**
	 * Draws the health bars above their objects.
	 */
	public static final void drawHealthBars(Graphics graphics) {
		for (int slot = 4; slot >= 0; slot -= 2) {
			int index;
			// Only slots with a positive object index are drawn.
			if ((index = hudSlots[slot]) > 0 && !canvas.isHidden(index)) {
				short[] obj = objects[hudSlots[slot]];
				int x = obj[3] - cameraX;
				// The bar sits one object height above the centre, in screen coordinates.
				int y = obj[4] - objects[hudSlots[slot]][10] - cameraY;
				short width = obj[9];
				short health;
				if ((health = obj[17]) == 0) {
					hudSlots[slot] = -1;
				} else {
					int left = x - (width >> 1);
					graphics.setColor(0);
					graphics.fillRect(left - 1, y, width + 1, 5);
					graphics.setColor(-1);
					graphics.drawRect(left - 1, y, width + 1, 5);
					graphics.setColor(-256);
					// The fill is proportional. Width 16 at health 3 of 12 gives 4 pixels, and
					// health 0 frees the slot instead of drawing.
					graphics.fillRect(left, y + 1, width * health / obj[18], 4);
				}
			}
		}
	}

	/**
	 * Runs the script stored in the given property of the object.
	 * 
	 * @param clear
	 *            whether the script is only run once
	 * @return whether the script was run without error
	 */
	public static final boolean triggerAction(int index, int property, boolean clear) {
		// currentObject and variable 235 are pointed at the object while its script runs and
		// restored afterwards, so nested triggers return to the caller's object.
		int previous = currentObject;
		short[] obj;
		if ((obj = objects[index])[property] == -1) {
			return false;
		}
		currentObject = variables[235] = (short) index;
		// The property holds an entry number, and the script starts at five times it: 7 starts at
		// 35.
		int address = obj[property] * 5;
		// Clearing happens before the run, so the script can set the property again.
		if (clear) {
			obj[property] = -1;
		}
		boolean success;
		try {
			runScript(address, true);
			success = true;
		} catch (Exception e) {
			success = false;
		}
		currentObject = variables[235] = (short) previous;
		return success;
	}

	/**
	 * Updates an object's position depending on its AI type.
	 * 
	 * @param index
	 *            the index of the object to update
	 * @param timeUpdate
	 *            the amount of time since the object was last updated
	 */
	public static final void updateObjectAi(int index, int timeUpdate) {

		short[] object = objects[index];
		chase: {
			// AI 0 and 4 leave the labelled block and use the larger-axis mover at the end. AI 1
			// and 5 break only the switch and use the random-axis mover. Types 0 and 1 first
			// target the player.
			switch (object[20]) {
			case 0:
				// With attack kind 0 and 7 set to 1, the object clears 7 and moves toward its
				// existing target without taking the player's position.
				if (object[48] == 0 && object[7] == 1) {
					object[7] = 0;
					break chase;
				}
				object[5] = playerState[3];
				object[6] = playerState[4];
				break chase;

			case 1:
				if (object[48] == 0 && object[7] == 1) {
					object[7] = 0;
					break;
				}
				object[5] = playerState[3];
				object[6] = playerState[4];
				break;

			// Projectile.
			case 2: {
				// A projectile steps by speed 8 in a straight line along direction 11. Diagonal
				// directions do not move it.
				short[] displacement = { object[3], object[4] };

				switch (object[11]) {
				case 0:
					displacement[1] -= object[8];
					break;
				case 2:
					displacement[0] += object[8];
					break;
				case 4:
					displacement[1] += object[8];
					break;
				case 6:
					displacement[0] -= object[8];
					break;
				default:
					break;
				}

				int flags;
				// With bit 0x80 masked, kinds 0, 1 and 4 can be entered. Any other kind removes
				// the projectile by setting 42.
				switch (flags = canvas.getTileFlags(displacement[0], displacement[1]) & ~0x80) {
				case 0:
				case 1:
				case 4: {
					// The hit box is half the projectile's size, centred on the new position.
					int j = displacement[0] - (object[9] >> 2);
					int k = displacement[1] - (object[10] >> 2);
					int i2 = j + (object[9] >> 1);
					int j2 = k + (object[10] >> 1);

					// The type of object the projectile can hit.
					int target = 3;
					// Projectiles normally hit type 3. One fired by a type-3 object hits type 1
					// instead.
					if (objects[object[21]][1] == 3) {
						target = 1;
					}
					int[] hits;
					if ((hits = findObjectsInRect(object[2], j, k, i2, j2, -1, false, -1, -1, true)).length > 0) {
						// Only the first object found is tested. Hitting its own creator, or a
						// non-target, passes through without harm.
						if (hits[0] != object[21] && objects[hits[0]][1] == target) {
							consumeEnergy(hits[0], object[44], true);
							object[42] = 1000;
						}
					} else if (flags == 4) {
						object[42] = 1000;
					}

					object[3] = displacement[0];
					object[4] = displacement[1];
					return;
				}

				default:
					// An invalid tile was hit, so remove the projectile.
					object[42] = 1000;
					return;
				}
			}

			// Emitter.
			case 3:
				// State 0 is the emitter's idle state. 5 holds an emit-pending flag, 7 the
				// countdown, 8 the remaining emissions and 43 the object to emit.
				switch (object[19]) {
				case 0:
					// A pending emission spawns from 43. When the count in 8 reaches zero, the
					// emitter marks itself for removal.
					if (object[5] == 1) {
						object[5] = 0;

						short emitted;
						if (moveObject(emitted = object[43], false, true) != -1 && --object[8] <= 0) {
							object[42] = 1000;
						}
					}

					// The next delay is 44 plus a random value below 44, so 500 gives 500 to 999
					// ms. The emitter switches to state 1, queues state 0 in 47 and sets the
					// pending flag.
					if (object[7] < 0) {
						// Randomize the time of the next emission.
						object[7] = (short) (object[44] + randomInt(object[44]));
						setObjectAttribute(currentObject, 19, 1);
						object[47] = 0;
						object[5] = 1;
						break;
					}
					object[7] -= timeUpdate;
					break;

				default:
					break;
				}
				return;

			case 4:
				break chase;

			case 5:
				break;

			// Controlled by the player.
			case 1000: {
				// The player moves one pixel per tick only while idle, walking or attacking
				// (states 0 to 2).
				switch (object[19]) {
				case 0:
				case 1:
				case 2: {
					short newX;
					short oldX = newX = object[3];
					short newY;
					short oldY = newY = object[4];
					// Keys 0 to 3 are left, right, up and down. Keys 4 to 7 are up-left, up-right,
					// down-left and down-right.
					switch (pendingKey) {
					case 0:
						newX--;
						break;
					case 1:
						newX++;
						break;
					case 2:
						newY--;
						break;
					case 3:
						newY++;
						break;
					case 4:
						newX--;
						newY--;
						break;
					case 5:
						newX++;
						newY--;
						break;
					case 6:
						newX--;
						newY++;
						break;
					case 7:
						newX++;
						newY++;
						break;
					default:
						break;
					}
					// The position and direction are saved before the move is tried.
					savedPlayerState[0] = playerState[3];
					savedPlayerState[1] = playerState[4];
					savedPlayerState[2] = playerState[11];
					if (newX == oldX && newY == oldY) {
						if (object[19] == 1) {
							setObjectAttribute(index, 19, 0);
						}
						break;
					}
					tryMove(newX, newY);
					setObjectAttribute(index, 19, 1);
					break;
				}
				default:
					break;
				}

				// Damage is dealt only when the attack starts, not while state 2 is already
				// playing.
				boolean attacking = object[19] == 2;
				if (actionPending) {
					setObjectAttribute(currentObject, 19, 2);
					object[47] = 0;
					int x = playerState[3];
					int y = playerState[4];
					short w = playerState[9];
					short h = playerState[10];
					int ww = w >> 1;
					int hh = h >> 1;
					int rw = w;
					int rh = h;
					// The attack box is built in front of the player from entry 12. Facing down
					// adds 3 extra pixels of depth.
					switch (object[12]) {
					case 0:
						x -= ww;
						y -= hh - 2;
						rw = w;
						rh >>= 1;
						break;
					case 2:
						x += 2;
						y -= hh;
						rh = h;
						rw >>= 1;
						break;
					case 4:
						x -= ww;
						y += 2;
						rw = w;
						rh >>= 1;
						rh += 3;
						break;
					case 6:
						x -= ww + 2;
						y -= hh;
						rh = h;
						rw >>= 1;
						break;
					default:
						break;
					}

					int[] hits;
					if ((hits = findObjectsInRect(playerState[2], x, y, x + rw, y + rh, 3, false, -1, -1, true)).length > 0) {
						// Attack the enemy in front of the player.
						if (!attacking) {
							int damage;
							// For attack above 3, damage becomes half the attack, plus a quarter,
							// plus a random part below half. Attack 10 gives 5 + 2 + 0..4, which
							// is 7 to 11.
							if ((damage = playerState[44]) >> 1 > 1) {
								int roll;
								damage = (roll = damage >> 1) + ((roll >> 1) + randomInt(roll));
							}
							consumeEnergy(hits[0], damage, false);
						}
					} else {
						// Otherwise activate an object in front of the player.
						int ax = playerState[3];
						int ay = playerState[4];
						int quarter = ww >> 1;
						int reachW = w * 3 / 4;
						int reachH = h;
						switch (object[12]) {
						case 0:
							ax -= ww;
							ay -= h;
							break;
						case 2:
							ay -= hh;
							break;
						case 4:
							ax -= ww;
							ay += quarter;
							reachH = hh;
							break;
						case 6:
							ax -= reachW;
							ay -= hh;
							break;
						default:
							break;
						}
						int[] found;
						// With no enemy in reach, the first object in front whose activation
						// script 40 is set is activated, and the player returns to idle.
						if ((found = findObjectsInRect(playerState[2], ax, ay, ax + reachW, ay + reachH, -1, false, 40, -1,
								false)).length > 0) {
							setObjectAttribute(index, 19, 0);
							activateObject(found[0], true);
						}
					}
					actionPending = false;
				}
			}
			// falls through
			default:
				return;
			// Dying objects and unlisted AI types never move here.
			case 1001:
				return;
			}

			// Moves towards the target, switching axis at random.
			if (object[19] == 2) {
				return;
			}
			// Property 7 holds the preferred axis (0 for x, 1 for y), and a one-in-ten roll flips
			// it.
			if (object[7] == -1) {
				object[7] = 0;
			}
			if (randomInt(10) == 5) {
				object[7] = (short) ((object[7] + 1) % 2);
			}
			short[] step = { object[3], object[4] };
			short[] start = { step[0], step[1] };
			int diffx = object[3] - object[5];
			int diffy = object[4] - object[6];
			int primary;
			int primaryAxis;
			int secondary;
			int secondaryAxis;
			// The x axis is used only when preferred and not already aligned. Otherwise y is used
			// and becomes the preference.
			if (object[7] == 0 && diffx != 0) {
				primary = diffx;
				object[7] = 0;
				primaryAxis = 0;
				secondary = diffy;
				secondaryAxis = 1;
			} else {
				primary = diffy;
				object[7] = 1;
				primaryAxis = 1;
				secondary = diffx;
				secondaryAxis = 0;
			}
			if (primary > 0) {
				step[primaryAxis] -= object[8];
			} else if (primary < 0) {
				step[primaryAxis] += object[8];
			}
			// If the step along the first axis is blocked, a step along the other axis is tried
			// instead.
			if (!tryMove(step[0], step[1])) {
				step[0] = object[3];
				step[1] = object[4];
				if (secondary > 0) {
					step[secondaryAxis] -= object[8];
				} else if (secondary < 0) {
					step[secondaryAxis] += object[8];
				}
				tryMove(step[0], step[1]);
			}
			// An object that did not move goes idle. One that moved walks and faces the direction
			// of travel: the direction toward its old position, turned by 4.
			if (object[3] == start[0] && object[4] == start[1]) {
				setObjectAttribute(index, 19, 0);
				return;
			}
			setObjectAttribute(index, 19, 1);
			// tryMove and setDirection act on currentObject, so these movers assume index equals
			// currentObject, which holds during updateObjects.
			setDirection(currentObject, (getDirection(currentObject, start[0], start[1], false) + 4) % 8);
			return;
		}

		// Moves towards the target along the axis with the larger distance.
		if (object[19] == 2) {
			return;
		}
		short[] step = { object[3], object[4] };
		short[] start = { step[0], step[1] };
		int diffx = object[3] - object[5];
		int diffy = object[4] - object[6];
		int primary;
		int primaryAxis;
		int secondary;
		int secondaryAxis;
		// The axis with the larger distance goes first, x on a tie. From (10, 10) toward (40, 20),
		// x grows by the speed.
		if ((diffx >= 0 ? diffx : -diffx) >= (diffy >= 0 ? diffy : -diffy)) {
			primary = diffx;
			primaryAxis = 0;
			secondary = diffy;
			secondaryAxis = 1;
		} else {
			primary = diffy;
			primaryAxis = 1;
			secondary = diffx;
			secondaryAxis = 0;
		}
		// Moves by speed 8 toward the target on the chosen axis and stays still on it when
		// aligned.
		if (primary > 0) {
			step[primaryAxis] -= object[8];
		} else if (primary < 0) {
			step[primaryAxis] += object[8];
		}
		if (!tryMove(step[0], step[1])) {
			step[0] = object[3];
			step[1] = object[4];
			if (secondary > 0) {
				step[secondaryAxis] -= object[8];
			} else if (secondary < 0) {
				step[secondaryAxis] += object[8];
			}
			tryMove(step[0], step[1]);
		}
		if (object[3] == start[0] && object[4] == start[1]) {
			setObjectAttribute(index, 19, 0);
			return;
		}
		setObjectAttribute(index, 19, 1);
		setDirection(currentObject, (getDirection(currentObject, start[0], start[1], false) + 4) % 8);
	}

	/**
	 * Called when the object touches or reaches another; performs its attack.
	 * 
	 * @param index the object to perform actions on
	 * @param timeUpdate the time since the last update
	 */
	public static final void interactObject(int index, int timeUpdate) {

		short[] object = objects[index];

		// Dying and removed objects do not attack.
		if (object[20] != 1001 && object[42] == -1) {

			// Kind 0 may also fire, then falls through to kind 1's melee attack. Other kinds do
			// nothing.
			switch (object[48]) {

			case 0: {
				// Face the player.
				setDirection(currentObject, getDirection(currentObject, playerState[3], playerState[4], true));

				setObjectAttribute(currentObject, 19, 2);
				objects[index][47] = 0;
				short emitted;
				// Half the time, object 43 is emitted next to the attacker and given the
				// attacker's attack value 44.
				if (randomInt(2) == 0 && (emitted = moveObject(object[43], true, true)) != -1) {
					objects[emitted][44] = object[44];
				}
			}
			// falls through
			case 1:

				// Face the player.
				setDirection(currentObject, getDirection(currentObject, playerState[3], playerState[4], true));

				// A simple chance to attack.
				if (randomInt(2) == 0) {

					int x = object[3];
					int y = object[4];
					int w = object[9];
					int h = object[10];
					int ww = w >> 1;
					int hh = h >> 1;
					// Move the hit area in front of the object.
					switch (object[12]) {

					case 0:
						x -= ww;
						y -= hh + 2;
						h -= 2;
						break;
					case 2:
						x += 4;
						y -= hh;
						w -= 2;
						break;
					case 4:
						x -= ww;
						y += 2;
						h -= 2;
						break;
					case 6:
						x -= ww + 4;
						y -= hh;
						w -= 2;
						break;
					default:
						break;
					}

					int[] hits;
					// The melee box is shifted in front of the attacker and slightly shrunk, and
					// searched for group 1.
					if ((hits = findObjectsInRect(
							object[2],
							x, y,
							x + w, y + h,
							1, false, -1, -1, true)).length > 0) {
						setObjectAttribute(currentObject, 19, 2);
						objects[index][47] = 0;

						// Damage is half the attack plus a random part below that half. Attack 8
						// gives 4 to 7.
						short roll = (short) (object[44] >> 1);
						short damage = (short) (roll + randomInt(roll));

						consumeEnergy(playerIndex, damage, false);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	public int getTileFlags(int x, int y) {
		// The base version reports every position as free. Bit 0x80 blocks movement, and the low
		// bits select a kind that tryMove and the projectile code treat differently.
		return 0;
	}

	/**
	 * Returns the direction from the object towards the given position.
	 * 
	 * @param precise
	 *            whether diagonals are turned into straight directions when
	 *            one axis is much larger
	 * @return the direction to face in
	 */
	public static final short getDirection(int index, int x, int y, boolean precise) {

		short[] object = objects[index];

		// The x sign (-1, 0, 1) plus three times the y sign gives a unique number from -4 to 4 for
		// each of the eight directions. 0, the same position, keeps direction 11.
		short displacement = 0;

		if (x < object[3]) {
			displacement = -1;
		} else if (x > object[3]) {
			displacement = 1;
		}

		if (y < object[4]) {
			displacement -= 3;
		} else if (y > object[4]) {
			displacement += 3;
		}

		// In precise mode a diagonal becomes straight when one distance is more than twice the
		// other. dx 10, dy -3 is up-right (-2 gives 1), and 10 > 6 turns it into right (2).
		int dx = 0;
		int dy = 0;
		if (precise) {
			if ((dx = x - object[3]) < 0) {
				dx = -dx;
			}
			if ((dy = y - object[4]) < 0) {
				dy = -dy;
			}
		}

		short facing;
		switch (displacement) {

		case -4:
			facing = 7;
			if (precise) {
				if (dx > dy << 1) {
					facing = 6;
					break;
				}
				if (dy > dx << 1) {
					facing = 0;
				}
			}
			break;
		case -3:
			facing = 0;
			break;
		case -2:
			facing = 1;
			if (precise) {
				if (dx > dy << 1) {
					facing = 2;
					break;
				}
				if (dy > dx << 1) {
					facing = 0;
				}
			}
			break;
		case -1:
			facing = 6;
			break;
		case 1:
			facing = 2;
			break;
		case 2:
			facing = 5;
			if (precise) {
				if (dx > dy << 1) {
					facing = 6;
					break;
				}
				if (dy > dx << 1) {
					facing = 4;
				}
			}
			break;
		case 3:
			facing = 4;
			break;
		case 4:
			facing = 3;
			if (precise) {
				if (dx > dy << 1) {
					facing = 2;
					break;
				}
				if (dy > dx << 1) {
					facing = 4;
				}
			}
			break;
		default:
			facing = object[11];
			break;
		}

		return facing;
	}

	/**
	 * Tries to move the current object to the given (x, y) co-ordinates and
	 * fails if it is invalid.
	 * 
	 * @param x
	 *            the x coordinate to move to
	 * @param y
	 *            the y coordinate to move to
	 * @return whether the move was successful
	 */
	public static final boolean tryMove(int x, int y) {

		// Only tile flags are checked here, not other objects.
		int index = currentObject;
		short[] object = objects[index];
		boolean playerControl = index == playerIndex;

		if (x == object[3] && y == object[4]) {
			return true;
		}

		if (playerControl) {
			setDirection(index, getDirection(index, x, y, false));
		}

		// Diagonal directions always allow sliding along a single axis.
		boolean slide = (object[11] & 1) == 1;

		int flags;
		// A target tile without bit 0x80 is entered directly.
		if (((flags = canvas.getTileFlags(x, y)) & 0x80) == 0) {
			object[3] = (short) x;
			object[4] = (short) y;
			return true;
		}

		// Kind 5 stops the player without any sliding.
		if (playerControl && (flags & ~0x80) == 5) {
			return false;
		}

		// When the player moves straight and the blocking kind is not 3, a free tile is sought
		// across the direction of motion.
		if (!slide && playerControl) {
			if ((flags & ~0x80) == 3) {
				return false;
			}
			switch (object[11]) {
			case 0:
			case 4: {
				// Try left and right.
				int m = tileSize;
				// Scans one tileSize to each side and nudges one pixel toward the first free spot.
				// Blocked moving up at x 50, a free spot at 45 makes x 49, and sliding is switched
				// on.
				short probe = (short) (x - m);
				short probeEnd = (short) (x + m);
				for (; probe <= probeEnd; probe++) {
					if ((canvas.getTileFlags(probe, y) & 0x80) == 0) {
						if (probe < x) {
							x--;
						} else {
							x++;
						}
						slide = true;
						break;
					}
				}
				break;
			}
			case 2:
			case 6: {
				// Above and below.
				int m = tileSize;
				short probe = (short) (y - m);
				short probeEnd = (short) (y + m);
				for (; probe <= probeEnd; probe++) {
					if ((canvas.getTileFlags(x, probe) & 0x80) == 0) {
						if (probe < y) {
							y--;
						} else {
							y++;
						}
						slide = true;
						break;
					}
				}
				break;
			}
			default:
				break;
			}
		}

		// Try moving along only one of the axes.
		if (slide && (canvas.getTileFlags(x, object[4]) & 0x80) == 0) {
			// Sliding first tries the new x at the old y, then the old x at the new y.
			if (playerControl) {
				setDirection(index, getDirection(index, x, object[4], false));
			}
			object[3] = (short) x;
			return true;
		}

		if (slide && (canvas.getTileFlags(object[3], y) & 0x80) == 0) {
			if (playerControl) {
				setDirection(index, getDirection(index, object[3], y, false));
			}
			object[4] = (short) y;
			return true;
		}

		// A failed move runs the blocked script 38.
		if (object[38] != -1) {
			triggerAction(index, 38, false);
		}

		return false;
	}

	/**
	 * Places an existing object or creates one from a template.
	 * 
	 * @param templateIndex
	 *            an object index below 256, or 256 plus the template index
	 * @return the index of the object, or -1
	 */
	public static final short spawnObject(int templateIndex, int level, int x, int y) {

		// Returns -1 for a negative index.
		if (templateIndex < 0) return -1;

		// An index below 256 naming a live object only moves that object, and no new object is
		// created.
		if (templateIndex < 256
				&& templateIndex < objects.length && objects[templateIndex] != null) {

			// Set the location of the existing object.
			short[] obj = objects[templateIndex];
			obj[2] = (short) level;
			obj[3] = (short) x;
			obj[4] = (short) y;

			return (short) templateIndex;
		}

		// Asks for garbage collection when less than 1000 bytes are free.
		if (Runtime.getRuntime().freeMemory() < 1000L) {
			collectGarbage();
		}

		// objects, objectDrawState and visibleFlags grow together, so indexes stay valid across
		// all three.
		if ((objectCount + 1) > objects.length) {
			objects = (short[][]) growArray(
					objects, objectCount + 10);
			objectDrawState = (int[]) growArray(
					objectDrawState, objectCount + 10);
			visibleFlags = (byte[]) growArray(visibleFlags,
					objectCount + 10);
		}

		// Look for a free slot to place the object.
		short foundIndex;
		// The first null slot is used, so freed indexes are reused.
		for (foundIndex = 0; foundIndex < objects.length && objects[foundIndex] != null; foundIndex++) {
		}

		if (objects[foundIndex] == null) {
			byte[] template = objectTemplates[templateIndex - 256];
			// The template's first byte is the property count, and every property starts at -1.
			// Then follow triples of property index and a little-endian short: 17, 0x0A, 0x00 sets
			// property 17 to 10.
			short[] prefab = new short[template[0] & 0xFF];
			for (int i = 0; i < prefab.length; i++) {
				prefab[i] = -1;
			}

			// The template holds pairs of property index and short value.
			int i = 1;
			while (i < template.length) {
				prefab[template[i++] & 0x00FF]
						= (short) ((template[i++] & 0x00FF) + ((template[i++] & 0x00FF) << 8));
			}

			objects[foundIndex] = prefab;
			objectDrawState[foundIndex] = -1;
			prefab[2] = (short) level;
			prefab[3] = (short) x;
			prefab[4] = (short) y;

			// Force the object to reset its direction.
			short direction = prefab[11];
			// Clearing 11 makes setDirection apply the template's direction and pick its
			// animation.
			prefab[11] = -1;
			setDirection(foundIndex, direction);

			loadSpriteFrame(foundIndex);

			registerGroup(foundIndex);
			objectCount++;

			return foundIndex;
		}

		return -1;

	}

	/**
	 * Adds the object to the group of its type.
	 */
	public static final void registerGroup(int index) {
		// A group type of 0 marks a free slot. The first free slot is remembered in case the type
		// is not found later.
		int id = -1;
		int insert = -1;

		short type = objects[index][1];
		for (int i = 0; i < groupTypes.length; i++) {
			// Found a free space, so remember it.
			if (groupTypes[i] == 0 && insert == -1) {
				insert = i;
				// Type has been found.
			} else if (groupTypes[i] == type) {
				id = insert = i;
				break;
			}
		}

		// It couldn't find a group with the type.
		if (id == -1) {
			// It couldn't find a free space.
			if (insert == -1) {
				// With no free slot, the type and member arrays grow by five together, keeping
				// them parallel.
				insert = groupTypes.length;
				groupTypes = (short[]) growArray(
						groupTypes, groupTypes.length + 5);
				groupMembers = (short[][]) growArray(
						groupMembers, groupTypes.length);
			}

			groupTypes[insert] = type;
			id = insert;
		}

		// Extend the group by one and insert the object's index.
		short[] members;
		// The member array grows by exactly one per insert, so its length always equals the member
		// count.
		if ((members = groupMembers[id]) == null) {
			members = groupMembers[id] = new short[1];
		} else {
			members = groupMembers[id] = (short[]) growArray(
					members, members.length + 1);
		}

		members[members.length - 1] = (short) index;
	}

	/**
	 * Deals damage to the object from the current object.
	 */
	public static final void consumeEnergy(int enemy, int damage, boolean fromProjectile) {
		short[][] obj = objects;
		short[] victim = obj[enemy];
		short[] attacker = obj[currentObject];

		// Dying objects take no damage.
		if (victim[20] == 1001) return;

		boolean mover = victim[1] == 1 || victim[1] == 3;

		if (victim[17] > 0) {
			int dealt;
			// Damage is reduced by defence 45 and cannot go below zero, but the player always
			// loses at least 1. Damage 7 against defence 5 removes 2.
			if ((dealt = damage - victim[45]) < 0) {
				dealt = 0;
			}
			if (enemy == playerIndex && dealt == 0) {
				dealt = 1;
			}

			// An object with a positive tick interval is knocked back by half the player's width,
			// along x when the x positions differ and otherwise along y.
			if (victim[25] > 0) {
				// Knock the object back from the attacker.
				int x = obj[enemy][3];
				int y = obj[enemy][4];
				short xx = attacker[3];
				short yy = attacker[4];
				setDirection(enemy, getDirection(enemy, xx, yy, false));
				int t = playerState[9] >> 1;
				if (x != xx) {
					if (x > xx) {
						x += t;
					} else {
						x -= t;
					}
				} else if (y != yy) {
					if (y > yy) {
						y += t;
					} else {
						y -= t;
					}
				}

				// getTileFlags is called with currentObject set to the target. The move is applied
				// only on tile kinds 0 or 1.
				int previous = currentObject;
				currentObject = enemy;
				int kind;
				if ((kind = canvas.getTileFlags(x, y) & ~0x80) == 0 || kind == 1) {
					markDirty(enemy, victim[3], victim[4], victim[9], victim[10]);
					victim[3] = (short) x;
					victim[4] = (short) y;
				}
				currentObject = previous;
			}

			// The activation script 40 runs on every hit. If it is absent and reach group 32 is 1,
			// the reach script 31 runs instead.
			if (!triggerAction(enemy, 40, false) && victim[32] == 1) {
				triggerAction(enemy, 31, false);
			}

			// The number shown is capped at the health that remained. Style 1 is used when the
			// player is hit.
			int shown = Math.min(dealt, victim[17]);
			if (dealt >= 0) {
				addEffect(victim[3], victim[4] - victim[10], shown, enemy == playerIndex ? 1 : 0);
			}
			victim[17] -= dealt;
		}

		// Moving types 1 and 3 enter the dying AI with the player's tick interval and the attacker
		// in 5. Other objects are marked for removal with the attacker as taker.
		if (victim[17] <= 0 && victim[20] != 1001 && victim[42] == -1) {
			if (mover) {
				// Start the dying state.
				victim[20] = 1001;
				victim[15] = 0;
				victim[14] = -1;
				victim[16] = 0;
				victim[25] = playerState[25];
				victim[6] = (short) (victim[4] + victim[10]);
				victim[7] = victim[10];
				victim[5] = (short) currentObject;
				return;
			}

			// Marking the attacker as taker lets collectObject give experience when the attacker
			// is the player.
			victim[42] = (short) currentObject;
			return;
		}

		// Only objects that survive get a health bar refreshed.
		trackHealthBar(enemy);
	}

	public static final void addEffect(int x, int y, int amount, int style) {

		// Find an available effect box.
		int index = 0;
		// Takes the first record with a non-positive first value.
		for (; index < 15 && effects[index << 2] > 0; index++) {
		}

		// If there is nothing available then replace the last one.
		if (index >= 15) {
			// With all 15 records in use, the last one is overwritten and the count is not raised.
			index = 14;
		} else {
			effectCount++;
		}

		// The stored value is amount + 1 + style * 1024, so even 0 damage marks the record as in
		// use. Amount 3 with style 1 gives 1028, and the timer starts at 15.
		effects[index << 2] = (short) (amount + 1 + (style << 10));
		effects[(index << 2) + 1] = 15;
		effects[(index << 2) + 2] = (short) x;
		effects[(index << 2) + 3] = (short) y;
	}

	/**
	 * Returns the xp required for the given level, or the xp between the
	 * given level and the next one.
	 */
	public static final int getXpForLevel(int level, boolean difference) {

		// A gap of zero only happens once both levels are capped, and 65535 is returned instead.
		if (difference) {
			int gap;
			if ((gap = getXpForLevel(level + 1, false) - getXpForLevel(level, false)) == 0) {
				return 65535;
			}
			return gap;
		}

		// Return the known xp.
		if (level == expTable[0]) {
			// The two table pairs cache the last levels asked for, starting with level 0 at 8 and
			// level 1 at 16.
			return expTable[1];
		}
		if (level == expTable[2]) {
			return expTable[3];
		}

		// Level 0 needs 8, and higher levels double 16 level - 1 times: level 2 needs 32, level 3
		// needs 64, capped at 65535.
		int t = level == 0 ? 8 : 16;

		for (int i = 0; i < level - 1; i++) {
			// If it is above the range of this datatype, cap it.
			if (t << 1 < 0) {
				t = 65535;
				break;
			}
			t <<= 1;
		}

		if (t > 65535) {
			t = 65535;
		}

		// Cache the result in one of the two table slots.
		int slot = 0;
		// The slot after the one holding level - 1 gets the new result, so consecutive levels stay
		// cached side by side.
		if (level - 1 == expTable[0]) {
			slot = 2;
		}
		expTable[slot] = level;
		expTable[slot + 1] = t;

		return t;
	}

	public abstract void commandAction(Command command, Displayable displayable);

	public abstract void run();

	public void levelUp(boolean silent) {

		// Level L sets health and its maximum to 5 + 4L, attack to 2 + 4L and defence to 3 + 2L.
		// Level 2 gives 13, 10 and 7. The experience counter is set to that level's threshold.
		short level = ++playerState[49];
		playerState[18] = playerState[17] = (short) (5 + level * 4);
		playerState[44] = (short) (2 + level * 4);
		playerState[45] = (short) (3 + level * 2);
		nextLink = playerState[46] = (short) getXpForLevel(level, false);
	}

	/**
	 * Increases the player's xp and levels it up when it reaches the amount
	 * required for the next level.
	 * 
	 * @param amount
	 *            the amount of xp to add
	 */
	public static final void addXp(int amount) {

		// Zero and negative amounts are ignored.
		if (amount <= 0)
			return;

		// Experience is treated as unsigned. A gain past 65535 pins it at -1 (65535) and skips the
		// message and level check.
		if ((playerState[46] & 0xFFFF) + amount > 65535) {
			playerState[46] = -1;
			return;
		}

		messageShowTime = 4000;
		messageDuration = 5000;
		gainedXp += amount;
		gainedXpTextLength = (short) (("" + gainedXp).length());
		playerState[46] += amount;
		// Levels up when the unsigned total reaches the next level's threshold. At level 1 with
		// 30, a gain of 5 reaches 35, above 32.
		if ((playerState[46] & 0xFFFF) >= getXpForLevel(playerState[49] + 1, false)) {
			canvas.levelUp(false);
		}
	}

	/**
	 * Adds an object to the player's inventory.
	 * 
	 * @param index
	 *            the object to add
	 */
	public static final boolean addToInventory(int index) {
		boolean added = false;
		// Six inventory slots, 55 to 60, where -1 means empty.
		for (short i = 55; i <= 60; i++) {
			if (playerState[i] == -1) {
				playerState[i] = (short) index;
				added = true;
				break;
			}
		}

		// A full inventory shows effect -3 and leaves the object where it was.
		if (!added) {
			pushEffectSlot(-3);
		} else {
			// An added object's layer becomes -1, which takes it off every map layer.
			objects[index][2] = -1;
			pushEffectSlot(index);
		}

		return added;
	}

	/**
	 * Removes an object from the player's inventory.
	 * 
	 * @param index
	 *            the item to remove
	 * @param toUse
	 *            if true the item is used up, otherwise it is dropped
	 */
	public static final void removeFromInventory(int index, boolean toUse) {

		// Records the slot holding the item and the last occupied slot.
		short removeIndex = -1;
		short lastIndex = -1;
		for (short i = 55; i <= 60; i++) {
			if (playerState[i] == index) {
				removeIndex = i;
			}
			if (playerState[i] != -1) {
				lastIndex = i;
			}
		}

		if (removeIndex != -1) {

			// Move the last item into the freed slot.
			playerState[removeIndex] = playerState[lastIndex];
			// The last item moves into the freed slot so the list stays packed. Removing 4 from
			// [4, 9, 12] gives [12, 9].
			playerState[lastIndex] = -1;

			if (!toUse) {
				// Drop the item next to the player.
				int previous = currentObject;
				currentObject = playerIndex;

				// The item is dropped by placing it next to the player through moveObject, with
				// currentObject set to the player.
				moveObject(index, false, true);

				currentObject = previous;
				return;
			}

			// A used item is marked for removal, so collectObject destroys it on the next update.
			objects[index][42] = 1000;
			pushEffectSlot(index);
		}

	}

	/**
	 * Runs the activation script of the object.
	 * 
	 * @param index
	 *            the index of the object
	 * @return whether the script was run
	 */
	public static final boolean activateObject(int index,
			boolean usePickupCall) {
		// A pickup effect is shown even when the object has no activation script.
		if (usePickupCall) {
			pushEffectSlot(index);
		}

		if (triggerAction(index, 40, false)) {
			return true;
		}

		return false;

	}

	/**
	 * Removes an object from the groups and the object array.
	 * 
	 * @param index the index of the object to remove
	 */
	public static final void destroyObject(int index) {
		// Removing the first object completes the level.
		if (index == 0) {
			// Object 0 is never removed, only flagged, so its slot and count stay unchanged.
			levelComplete = true;
			return;
		}

		// Only the group with the object's type is searched.
		for (int i = 0; i < groupTypes.length; i++) {
			if (groupTypes[i] != objects[index][1]) {
				continue;
			}

			short[] members = groupMembers[i];
			int length = members.length;

			// If it's the only thing left then remove the group.
			if (length == 1) {
				// Removing the only member frees the whole group for reuse. The loop then exits so
				// the object is deleted below.
				groupMembers[i] = null;
				groupTypes[i] = 0;
				break;
			}

			for (int j = 0; j < length; j++) {
				// Move the last member to the removed one's place and shrink
				// the group.
				if ((members[j] & 0xFF) == index) {
					// The last member moves into the removed one's place, and the array shrinks by
					// one.
					members[j] = members[length - 1];
					groupMembers[i] = (short[]) growArray(
							groupMembers[i], length - 1);
					objects[index] = null;
					objectCount--;
					return;
				}
			}
		}

		// Finally delete the object.
		objects[index] = null;
		objectCount--;

	}

	/**
	 * Shows a pickup effect for the object, or a special effect for a
	 * negative value.
	 */
	public static final void pushEffectSlot(int index) {

		// Objects without a sprite get no effect.
		if (index >= 0 && objects[index][13] == -1) return;
		// With five effects showing, the oldest at slot 0 is dropped to make room.
		if (effectSlotCount == 5) {
			removeEffectSlot(0);
		}

		// The effect is identified by the sprite and the first frame.
		int combo = index;

		if (index >= 0) {

			short[] obj = objects[index];

			if (obj[13] == -1) {
				return;
			}

			short entry = obj[12];

			// Invalid or out of range.
			if (obj[13] == -1
					|| spriteFrames[obj[13]].length < obj[19]) {
				return;
			}

			byte[][] dims = spriteFrames[obj[13]][obj[19]];

			if (entry >= dims.length)
				return;

			// The key is the sprite times 256 plus the first frame of the current animation, so
			// objects that look alike share one effect. Negative indexes are used as keys
			// directly.
			combo = (objects[index][13] << 8) + (dims[entry][0] & 0xFF);
		}

		// A key already shown is removed and added again at the end, which restarts its timer.
		for (int i = 0; i < 5; i++) {
			// If it is a duplicate, restart it.
			if (effectSlots[i] == combo) {
				removeEffectSlot(i);
				pushEffectSlot(index);
				return;
			}
			// A slot counts as free when it is empty or its timer has run out.
			if ((effectSlots[i] == -1 || effectTimers[i] <= 0) && (index < 0 || objects[index] != null)) {
				effectSlots[i] = combo;
				// Each effect lasts 2048 ms.
				effectTimers[i] = 2048;
				effectSlotCount++;
				return;
			}
		}

	}

	/**
	 * Removes an effect from its slot.
	 * 
	 * @param index
	 *            the index of the effect to remove
	 */
	public static final void removeEffectSlot(int index) {
		int i;
		// Later entries slide up until the first empty one. Removing slot 0 from [a, b, c, -1, -1]
		// gives [b, c, -1, -1, -1].
		for (i = index + 1; i < 5 && effectSlots[i] != -1; i++) {
			// Slide the following effects up.
			effectSlots[i - 1] = effectSlots[i];
			effectTimers[i - 1] = effectTimers[i];
		}
		// Decrease the count and clear the last one.
		effectSlotCount--;
		effectSlots[i - 1] = -1;
	}

	/**
	 * Returns whether an object is hidden or missing.
	 * 
	 * @param objectIndex
	 *            the object to check
	 * @return whether the object is hidden
	 */
	public boolean isHidden(int objectIndex) {
		// Null and type-0 objects count as hidden.
		if (objects[objectIndex] != null && objects[objectIndex][1] != 0) {
			return false;
		}
		return true;
	}

	public static final boolean inRange(int a, int b, int c) {
		// Both bounds are inclusive.
		return a >= b && a <= c;
	}

	public static final boolean rectsOverlap(
			int x1, int y1, int width1, int height1,
			int x2, int y2, int width2, int height2) {

		// Edges are inclusive, so (0, 0, 10, 10) and (10, 0, 5, 5) count as overlapping.
		return (x1 + width1 >= x2 && x1 <= x2 + width2
				&& y1 + height1 >= y2 && y1 <= y2 + height2);

	}

	/**
	 * Gets a random number that is above or equal to zero, and below the given
	 * value.
	 * 
	 * @param range
	 *            the range to get a random int to based upon
	 */
	public static final int randomInt(int range) {

		// Scale the unsigned 32 bit random value into the range.
		long lo = random.nextInt() & 0xFFFFFFFFL;

		// The random int is treated as a fraction of 2^32 and scaled by range. For range 10, -1
		// (0xFFFFFFFF) gives 9, and range 0 always gives 0.
		return (int) ((lo * range) >> 32);
	}

	/**
	 * Sleeps a thread for the amount of time (ms).
	 * 
	 * @param ms
	 *            the number of milliseconds to sleep
	 */
	public static final void sleepMillis(long ms) {
		try {
			// An interruption cuts the sleep short without any error.
			Thread.sleep(ms);
		} catch (Exception exception) {
		}
	}

	/**
	 * Starts the given music track when play is true. The game has no sound, so there is nothing
	 * to start.
	 */
	public static final void setTrack(int track, boolean play) {
	}

	/**
	 * Sets the clip, cutting off the parts with negative coordinates.
	 * 
	 * @param startX
	 *            the startX position of the clip area
	 * @param startY
	 *            the startY position of the clip area
	 * @param width
	 *            the width of the clip area
	 * @param height
	 *            the height of the clip area
	 */
	public static final void setClipRect(Graphics g, int startX, int startY,
			int width, int height) {

		// A negative start is cut off and the size shortened by the same amount: (-5, 3, 20, 10)
		// becomes (0, 3, 15, 10).
		if (startX < 0) {
			width += startX;
			startX = 0;
		}
		if (startY < 0) {
			height += startY;
			startY = 0;
		}

		// A size that becomes negative is set to 0, so nothing can be drawn.
		if (width < 0) {
			width = 0;
		}
		if (height < 0) {
			height = 0;
		}

		g.setClip(startX, startY, width, height);
	}

	/**
	 * Sets the bounds that later clips are limited to, and the clip.
	 * 
	 * @param startX
	 *            the startX position of the clip area
	 * @param startY
	 *            the startY position of the clip area
	 * @param width
	 *            the width of the clip area
	 * @param height
	 *            the height of the clip area
	 */
	public static final void setBounds(Graphics g, int startX, int startY,
			int width, int height) {

		// Stores the bounds that intersectClip later limits clips to.
		clipX = startX;
		clipY = startY;
		clipWidth = width;
		clipHeight = height;

		setClipRect(g, startX, startY, width, height);
	}

	/**
	 * Sets the clip to the given area within the bounds.
	 */
	public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
		// Intersects the request with the stored bounds. Bounds (0, 0, 100, 80) and request (90,
		// 70, 20, 20) give (90, 70, 10, 10).
		int j = Math.max(clipX, x);
		int k = Math.max(clipY, y);

		setClipRect(g, j, k, Math.min(clipX + clipWidth, x + width) - j,
				Math.min(clipY + clipHeight, y + height) - k);
	}

	/**
	 * Gets the clip height; a height of 144 is replaced with the screen
	 * height.
	 * 
	 * @param g
	 *            the graphics to check
	 * @return the height of the clip
	 */
	public static final int getViewHeight(Graphics g) {

		int h;
		// A clip height of exactly 144 is reported as screenHeight.
		if ((h = g.getClipHeight()) == 144) {
			return screenHeight;
		}

		return h;
	}

	/**
	 * Returns an array of [ START_X, START_Y, WIDTH, HEIGHT ] of a clip area.
	 * 
	 * @param g
	 *            the graphics object
	 * @return an array of the clip values
	 */
	public static final int[] getClipRect(Graphics g) {
		// Height goes through getViewHeight, so a saved clip 144 high is restored at screenHeight.
		int[] clip = new int[4];
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = getViewHeight(g);

		return clip;
	}

	/**
	 * Resets a graphic's clip to the given array.
	 * 
	 * @param g
	 *            the graphics object
	 * @param clip
	 *            an array of [ START_X, START_Y, WIDTH, HEIGHT ]
	 */
	public static final void setClipFromArray(Graphics g, int[] clip) {
		// Goes through setClipRect, so negative parts of the saved clip are cut off again.
		setClipRect(g, clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * Copies an array into a new array of the given length.
	 * 
	 * @param toExtend
	 *            the array to extend
	 * @param length
	 *            the length the new array will be
	 * @return the new array object
	 */
	public static final Object growArray(Object toExtend, int length) {
		Object newArray = null;

		int arrayLength = 0;

		// The JVM array class name is read: "[I" for int[], "[[S" for short[][]. The count of
		// leading '[' gives the depth, and the next letter gives the element type.
		String originalArray = toExtend.getClass().getName();
		int arrayPos = 1;

		// Determine the dimension of the current array.
		while (originalArray.charAt(arrayPos) == '[') {
			arrayPos++;
		}

		// Read the element type and create a new array of it.
		switch (originalArray.charAt(arrayPos)) {
		// Only long, int, short, byte and reference arrays are handled. The reference case always
		// builds String arrays, and depth above 1 makes an array of one-dimensional rows.
		case 'J':
			if (arrayPos == 1) {
				newArray = new long[length];
				arrayLength = ((long[]) toExtend).length;
			} else {
				newArray = new long[length][];
				arrayLength = ((long[][]) toExtend).length;
			}

			break;

		case 'I':
			if (arrayPos == 1) {
				newArray = new int[length];
				arrayLength = ((int[]) toExtend).length;
			} else {
				newArray = new int[length][];
				arrayLength = ((int[][]) toExtend).length;
			}

			break;

		case 'S':
			if (arrayPos == 1) {
				newArray = new short[length];
				arrayLength = ((short[]) toExtend).length;
			} else {
				newArray = new short[length][];
				arrayLength = ((short[][]) toExtend).length;
			}

			break;

		case 'B':
			if (arrayPos == 1) {
				newArray = new byte[length];
				arrayLength = ((byte[]) toExtend).length;
			} else {
				newArray = new byte[length][];
				arrayLength = ((byte[][]) toExtend).length;

			}

			break;
		case 'L':
			if (arrayPos == 1) {
				newArray = new String[length];
				arrayLength = ((String[]) toExtend).length;
			} else {
				newArray = new String[length][];
				arrayLength = ((String[][]) toExtend).length;
			}

			break;

		default:
			break;
		}

		// Copy the shorter of the two lengths.
		System.arraycopy(toExtend, 0, newArray, 0, Math.min(arrayLength,
				length));

		// Shrinking cuts the tail: {1, 2, 3} at length 2 gives {1, 2}.
		return newArray;
	}

	/**
	 * Splits the text into lines at spaces, '|' characters and the given
	 * separator.
	 * 
	 * @param text
	 *            the string to split up
	 * @param separator
	 *            the separating character, or '\0' to split by width
	 * @param width
	 *            the width of a line
	 * @param textFont
	 *            the font to use
	 * @return the lines, at most 100
	 */
	public static final String[] wrapText(String text, char separator,
			int width, Font textFont) {

		// Without a font, the small plain proportional system font is used.
		if (textFont == null) textFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);

		int j = text.length();
		int k = 0;
		String[] temp2 = new String[100];
		boolean byWidth = separator == '\0';

		// The maximum scan length is how many "i" characters fit the width, times 4 when splitting
		// at a separator, and at least 1.
		int maxChars = Math.max(width / textFont.stringWidth("i")
				* (byWidth ? 1 : 4), 1);

		char[] temp = text.toCharArray();

		int startIndex = 0;

		// Stops after 100 lines even if text remains.
		for (; j >= 0 && k < 100; k++) {

			int lineWidth = 0;
			j = Math.min(maxChars, temp.length - startIndex);
			int sepAt = -1;
			int pipeAt = -1;
			int spaceAt = -1;
			if (j <= 0)
				break;

			int z = 0;
			char tempChar;
			// The scan stops after a '|' or separator. In width mode it also stops once a space
			// has been seen and the measured width is over the limit.
			for (; z < j && sepAt == -1 && pipeAt == -1 && (!byWidth || spaceAt < 0 || lineWidth <= width);
					lineWidth += textFont.charWidth(tempChar), z++) {
				if ((tempChar = temp[startIndex + z]) == ' ') {
					spaceAt = z;
				} else if (pipeAt == -1 && tempChar == '|') {
					pipeAt = z;
				} else if (!byWidth && sepAt == -1 && tempChar == separator) {
					sepAt = z;
				} else if (sepAt == -1 && z == j - 1 && startIndex + j == temp.length) {
					// The end of the text.
					sepAt = z + 1;
				}
			}

			// The break point is the last space, overridden by a '|', then by the separator or the
			// end of the text.
			if (spaceAt > -1) {
				j = spaceAt;
			}
			if (pipeAt > -1) {
				j = pipeAt;
			}
			if (sepAt > -1) {
				j = sepAt;
			}
			temp2[k] = new String(temp, startIndex, j);
			// The break character itself is skipped. "ab cd|ef" in width mode gives "ab cd" and
			// "ef". A line cut with no break character keeps the next character for the next line.
			startIndex += spaceAt > -1 || pipeAt > -1 || sepAt > -1 ? j + 1 : j;
		}

		// Return only the used lines.
		String[] temp1 = new String[k];
		// Only the lines actually produced are returned.
		System.arraycopy(temp2, 0, temp1, 0, k);

		return temp1;
	}

	public static final void collectGarbage() {
		// Two requests in a row, since System.gc only asks for a collection.
		System.gc();
		System.gc();
	}

	public static final void openResource(int i) {
		try {
			// Close any stream that may have been previously opened.
			if (resourceStream != null) {
				resourceStream.close();
			}

			currentResourceId = i;
			// The file is "/" + type name + ".bin", loaded through the MIDlet's class.
			resourceStream = midlet.getClass()
					.getResourceAsStream("/" + resourceTypes[i] + ".bin");

			// Read the table of entry positions.
			byte[] temp = new byte[4];
			// The first little-endian int is the size of the position table in bytes, which is
			// also the first entry's start.
			resourceStream.read(temp);
			resourceEnd = readLittleEndianInt(temp, 0);
			// A 12-byte table holds three positions: entries [12, p1) and [p1, p2), giving
			// getResourceCount 2.
			resourceIndex = new int[resourceEnd >> 2];
			resourceIndex[0] = resourceEnd;
			// After the table is read, the stream sits at resourceEnd, ready for forward skips.
			for (int k = 1; k < resourceIndex.length; k++) {
				resourceStream.read(temp);
				resourceIndex[k] = readLittleEndianInt(temp, 0);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Closes the resource file.
	 */
	public static final void closeResource() {
		try {
			if (resourceStream != null) {
				resourceStream.close();
			}

			// Resetting these fields makes the next read open the file again.
			resourceStream = null;
			resourceIndex = null;
			resourceEnd = -1;
			currentResourceId = -1;

		} catch (Exception e) {
		}

	}

	/**
	 * Reads an entry of the given resource file.
	 */
	public static final byte[] readResourceChunk(int type,
			int index, int mode) {

		byte[] chunk = null;

		System.gc();

		// Only mode 0 reads. Any other mode returns an empty array, which loadImage skips.
		if (mode == 0) {

			try {

				boolean resize = false;
				int previous = currentResourceId;
				// Opens the type's file when it is not the one already open, and remembers to put
				// back what was open.
				if (resourceStream == null || resourceEnd == -1 || type != currentResourceId) {
					closeResource();
					openResource(type);
					resize = true;
				}

				// Entry index spans from its own position to the next one's.
				int from = resourceIndex[index];
				int to = resourceIndex[index + 1];

				// Reopen the stream to read an earlier entry.
				if (from < resourceEnd) {
					// The stream can only move forward, so an entry before the current position
					// needs the file reopened, after which resourceEnd is back at the table's end.
					closeResource();
					openResource(type);
				}

				// Skips from the current position to the entry. Reading entries in order skips
				// nothing.
				resourceStream.skip(from - resourceEnd);

				chunk = new byte[to - from];
				// read may return fewer bytes than asked, so the loop repeats until the chunk is
				// full.
				for (int k = 0; k < chunk.length; k += resourceStream.read(chunk, k, chunk.length - k)) {
				}

				// Keeps the stream position current for the next forward skip.
				resourceEnd = to;

				// Restore the previously opened resource file.
				if (resize) {
					// A file opened here is closed, and the previous type, if there was one, is
					// reopened at its table's end.
					closeResource();
					if (previous >= 0) {
						openResource(previous);
					}
				}

			} catch (Exception e) {
			}

			System.gc();
			return chunk;
		}

		// Returned for any mode other than 0.
		return new byte[0];
	}

	public static final int readLittleEndianInt(byte[] buffer,
			int offset) {
		// Little-endian: 0x0C, 0, 0, 0 gives 12.
		return (buffer[offset] & 0xFF)
				+ ((buffer[offset + 1] & 0xFF) << 8)
				+ ((buffer[offset + 2] & 0xFF) << 16)
				+ ((buffer[offset + 3] & 0xFF) << 24);
	}

	public static final Image decodeImage(byte[] bytes) {
		try {
			// Invalid image data gives null instead of an exception.
			return Image.createImage(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Closes the store until it is no longer open.
	 * 
	 * @param store
	 *            the object to close
	 */
	public static final void closeStore(RecordStore store) {
		if (store == null)
			return;
		// A MIDP record store stays open until closeRecordStore has been called once per open.
		boolean done = false;

		// Closing repeats until the store reports it is not open. Other errors are retried.
		while (!done) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				// Stop when the store is no longer open.
				done = true;
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Deletes the record store and opens it again empty.
	 * 
	 * @param storeName
	 *            the name of the record store to open or create
	 * @return the opened record store
	 */
	public static final RecordStore openStore(String storeName)
			throws Exception {

		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}

		// Opens the store, creating it if needed.
		RecordStore temp = RecordStore.openRecordStore(storeName, true);

		// Still holds records, so delete and reopen it.
		if (temp.getNumRecords() > 0) {
			// Records still there mean the delete above failed, which deleteRecordStore does while
			// the store is open. All opens are closed before deleting again.
			closeStore(temp);
			RecordStore.deleteRecordStore(storeName);
			temp = RecordStore.openRecordStore(storeName, true);
		}

		return temp;

	}

	/**
	 * Loads the sprite images, updating the load progress.
	 */
	public static final void loadResources(int type, int start, int end) {

		// Resource type 5 is the sprites.
		openResource(5);
		// The sprite file stays open, so getResourceCount counts without reopening it.
		int length = getResourceCount(5);
		cachedImages = new Image[length];
		lastUsedTimes = new long[length];
		cachedImageCount = 0;

		// Images are preloaded only when all of them fit in the cache. Otherwise they load on
		// demand through cacheImage.
		if (length <= maxCachedImages) {
			for (int i = 0; i < length; i++) {
				loadImage(i);
				if (i % 10 == 0) {
					// Progress moves from start to end every tenth image. Start 20 and end 60 at
					// image 10 of 40 gives 30.
					loadProgress = (byte) (start + (end - start) * i / length);
					requestRepaint();
				}
			}
		}

		// The sprite file is closed, and later image reads open it again through
		// readResourceChunk.
		closeResource();

	}

	/**
	 * Removes the least recently used images from the cache and loads the one
	 * with the given index into the cache.
	 * 
	 * @param index
	 *            the index of the image to load
	 */
	public static final synchronized void cacheImage(int index) {

		// Evicts until there is room for one more image, always taking the one with the oldest
		// time.
		while (cachedImageCount >= maxCachedImages) {
			long oldest = Long.MAX_VALUE;
			int oldestIndex = -1;

			// The scan goes downward with a strict comparison, so on equal times the highest index
			// is evicted.
			for (int i = lastUsedTimes.length - 1; i >= 0; i--) {
				if (cachedImages[i] != null && oldest > lastUsedTimes[i]) {
					oldest = lastUsedTimes[i];
					oldestIndex = i;
				}
			}

			// The count drops by one per eviction.
			cachedImageCount--;
			cachedImages[oldestIndex] = null;
		}

		// The load goes through readResourceChunk with the current loadMode.
		loadImage(index);

	}

	/**
	 * Loads an image into the cache from the resource file.
	 * 
	 * @param index
	 *            the position of the image to load
	 */
	public static final void loadImage(int index) {

		byte[] temp;
		// An empty chunk (mode other than 0) leaves the cache unchanged.
		if ((temp = readResourceChunk(5, index,
				loadMode)).length > 0) {
			cachedImageCount++;
			cachedImages[index] = decodeImage(temp);

			// New images get the current frame time, which the least-recently-used eviction relies
			// on.
			lastUsedTimes[index] = currentTime;

		}

	}

	/**
	 * Encodes the values, each using the given number of bits, to a string
	 * with a checksum.
	 */
	public static final String encodeCode(int[] dataTypes, int[] dataTypeLengths, int iterLength) {

		// iterLength is the number of bits to write, taken five per character.
		StringBuffer returnBuffer = new StringBuffer(iterLength / 5 + 2);

		// The checksum is 234 XOR every value, kept to 8 bits. Its value mod 32 shifts every
		// character.
		int checksum = 234;

		for (int i = 0; i < dataTypes.length; i++) {
			checksum ^= dataTypes[i];
		}

		checksum &= 0x00FF;
		// The offset added to each character.
		int y = checksum % 32;

		int currentArrayIndex = 0;
		int bits = 0;

		// For values {5} with lengths {5} and 5 bits, the checksum is 239 and the shift 15, so the
		// single character is alphabet entry 20.
		for (int d = 0; d < iterLength; d += 5) {

			int temp = 0;

			// Read 5 bits of data.
			for (int k = 0; k < 5; k++) {
				// Bits are read least significant first and move to the next value after
				// dataTypeLengths of them.
				temp |= ((dataTypes[currentArrayIndex] >> bits) & 1) << k;
				bits++;

				if (bits >= dataTypeLengths[currentArrayIndex]) {
					currentArrayIndex++;
					bits = 0;
				}
			}

			// Adds the offset, wrapped to the range.
			temp += y;
			// Adds the shift and wraps into 0 to 31.
			if (temp > 31) {
				temp -= 32;
			}

			returnBuffer.append(codeAlphabet[temp]);

		}

		// Append the checksum.
		returnBuffer.append(codeAlphabet[checksum & 15]);
		// The checksum's low then high four bits are appended without the shift. 239 appends
		// entries 15 and 14.
		returnBuffer.append(codeAlphabet[(checksum >> 4 & 15)]);

		return returnBuffer.toString();
	}

	/**
	 * Decodes the string into values, each using the given number of bits.
	 * 
	 * @return the values, or null if the checksum does not match
	 */
	public static final int[] decodeCode(String str, int[] dataTypeLengths) {

		try {

			int[] temp = new int[dataTypeLengths.length];

			// Upper-cases the input and turns '0' into 'O', the letter the alphabet uses, so typed
			// zeros decode.
			char[] stringChars = str.toUpperCase().replace('0', 'O')
					.toCharArray();

			int k = stringChars.length;

			// The checksum is held by the last two characters.
			int checksum = indexOfChar(stringChars[k - 2], 0)
					| indexOfChar(stringChars[k - 1], 0) << 4;

			// The shift is derived from the checksum the same way encodeCode derives it.
			int offset = checksum % 32;
			int currentArrayIndex = 0;
			int totalBits = 0;

			// indexOfChar subtracts the shift, undoing the encoder's addition.
			int current = indexOfChar(stringChars[0], offset);

			for (int i = 0; i < dataTypeLengths.length; i++) {

				int value = 0;

				for (int byteOffset = 0; byteOffset < dataTypeLengths[i]; byteOffset++) {

					// Bits come back least significant first, five per character, in the same
					// order encodeCode wrote them.
					value |= ((current >> totalBits) & 1) << byteOffset;

					// Go to the next character after 5 bits.
					if (++totalBits >= 5) {
						totalBits = 0;
						currentArrayIndex++;

						current = indexOfChar(stringChars[currentArrayIndex], offset);
					}

				}

				temp[i] = value;

			}

			// Compare the stored checksum to the computed one.
			int computed = 234;

			for (int o = 0; o < temp.length; o++) {
				computed ^= temp[o];
			}

			// Any value that differs from what was encoded changes the recomputed checksum, and
			// the result is null.
			if (checksum == (computed & 0xFF)) {
				return temp;
			}
			return null;

		} catch (Exception e) {
			// A string too short for the lengths ends here with null.
			return null;
		}

	}

	/**
	 * Returns the index of a char in the code alphabet, minus the offset.
	 * 
	 * @param ref
	 *            the char to find
	 * @param offset
	 *            the number to subtract from the index
	 * @return the index wrapped to the alphabet
	 */
	public static final int indexOfChar(char ref, int offset) {

		int i;
		// Finds the character's position in the alphabet.
		for (i = 0; i < codeAlphabet.length
				&& codeAlphabet[i] != ref; i++) {
		}

		// Subtracts the shift and wraps. Position 3 with shift 15 gives 20.
		if ((i -= offset) < 0) {
			i += 32;
		}

		return i;

	}

	public static final boolean requestRepaint() {
		// serviceRepaints waits until the requested paint has finished, so callers see the screen
		// updated before continuing.
		if (!repaintBlocked) {
			((Canvas) canvas).repaint();
			((Canvas) canvas).serviceRepaints();
			return true;
		}

		return false;
	}

}
