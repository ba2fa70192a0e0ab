// Writes the game data into src/main/resources: SystemText.bin, config.cfg, the screen images
// (txt.jpg, nos.png, vel.jpg, inv.jpg) and the resource packs ANIMATIONS, ICON, LEVEL, PERSOBJS,
// OBJECT, SPRITE, TILES, TRIGGERS and TEXT (.bin). All art is blank placeholder: plain rectangles,
// one colour per kind of object. Run from the project root: java tools/MakeData.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {
    static final File OUT = new File("src/main/resources");

    /** Growable little-endian byte buffer, with helpers for the script bytecode. */
    static class B {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        B b(int... v) { for (int x : v) o.write(x); return this; }
        B s(int... v) { for (int x : v) b(x & 255, (x >> 8) & 255); return this; }
        B i(int v) { return s(v, v >> 16); }
        B all(byte[] d) { o.writeBytes(d); return this; }
        int pos() { return o.size(); }
        byte[] get() { return o.toByteArray(); }
        // script helpers: push a short, push a variable, host call, return
        B push(int v) { return b(0x13).s(v); }
        B var(int n) { return b(0x15, n); }
        B host(int n) { return b(100 + n); }
        B ret() { return b(0x0F); }
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(new File(OUT, name).toPath(), data);
    }

    /** A pack: int T = 4 * (entries + 1), then where each entry ends, then the entries. */
    static byte[] pack(List<byte[]> entries) {
        B b = new B();
        int at = 4 * (entries.size() + 1);
        b.i(at);
        for (byte[] e : entries) b.i(at += e.length);
        for (byte[] e : entries) b.all(e);
        return b.get();
    }

    static byte[] lines(String... text) {
        StringBuilder sb = new StringBuilder();
        for (String t : text) sb.append(t).append("\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] img(BufferedImage im, String type) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, type, o);
        return o.toByteArray();
    }

    static BufferedImage rect(int w, int h, int rgb, boolean alpha) {
        BufferedImage im = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb, alpha));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return im;
    }

    static void fill(BufferedImage im, int x, int y, int w, int h, int rgb) {
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb, true));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    static void label(BufferedImage im, String s, int x, int y, int rgb) {
        try { // text on a placeholder picture only where a font is available
            Graphics2D g = im.createGraphics();
            g.setColor(new Color(rgb));
            g.drawString(s, x, y);
            g.dispose();
        } catch (Throwable e) {
        }
    }

    // ---- texts ----
    static String[] systemText() {
        String[] t = new String[80];
        java.util.Arrays.fill(t, "-");
        t[0] = "Program";
        t[1] = "Start a new game? The saved game will be lost.";
        t[2] = "New game";
        t[14] = "XP";
        t[15] = "Help";
        t[16] = "Arrows or 2, 4, 6, 8 walk; 1, 3, 7, 9 walk diagonally.|Fire strikes the enemy in front"
                + " or uses the object in front.|# opens the inventory: arrows select, fire uses, # goes back.|"
                + "* shows the experience bar.|Walk out through an open border to reach the next area.|"
                + "Fire on a sign reads it; fire on a door takes you through it.|Enemies give experience;"
                + " enough of it raises your level.|Menu pauses the game; Continue goes back to it.|"
                + "Options: choose the key layout; the alternative layout lets you set every key.";
        t[17] = "Press fire";
        t[18] = "Code";
        t[19] = "Your code:";
        t[20] = "Save failed";
        t[21] = "The game could not be saved.";
        t[22] = "Load failed";
        t[23] = "The game could not be loaded.";
        t[24] = "Level failed";
        t[25] = "The level could not be loaded.";
        t[26] = "Loading";
        t[27] = "Code";
        t[29] = "About";
        t[30] = "About|:n: version :v:|Art|Blank placeholder shapes.";
        t[33] = "The end";
        t[34] = "Bad code";
        t[38] = "Kills";
        String[] keys = {"Left", "Right", "Up", "Down", "Up left", "Up right", "Down left", "Down right", "Fire"};
        System.arraycopy(keys, 0, t, 40, keys.length);
        t[50] = "Inventory";
        t[51] = "Options";
        t[55] = "Keys";
        t[56] = "Default";
        t[57] = "Alternative";
        t[58] = "Press key 1";
        t[59] = "Press key 2";
        t[60] = "Exit";
        t[61] = "New game";
        t[62] = "Continue";
        t[64] = "Menu";
        t[65] = "Options";
        t[66] = "OK";
        t[67] = "Cancel";
        t[68] = "Back";
        t[71] = "Key 1";
        t[72] = "Key 2";
        t[78] = "Level";
        t[79] = "Level :l:! Attack +:a:, defence +:d:, health +:z:.";
        return t;
    }

    static String signText() {
        StringBuilder sb = new StringBuilder("A sign.");
        for (int i = 1; i <= 24; i++) sb.append("|Line ").append(i).append(": up and down scroll.");
        return sb.append("|Fire closes this message.").toString();
    }

    // ---- sprites: one sheet per kind, 4 frames of S x S: 0 down, 1 up, 2 right, 3 flash ----
    static final int[] SIZE = {14, 14, 14, 6, 16, 14, 10, 16, 14, 14};
    static final int[] COLOUR = {0x3070FF, 0xE03030, 0xFF9020, 0xFFFF40, 0xA040E0, 0xA07040, 0x40E040,
            0x40D0D0, 0xFFFFFF, 0xFFD700};

    static BufferedImage sheet(int s) {
        int n = SIZE[s], m = Math.max(2, n / 4);
        BufferedImage im = rect(4 * n, n, 0, true);
        for (int f = 0; f < 4; f++) fill(im, f * n, 0, n, n, 0xFF000000 | (f == 3 ? 0xFFFFFF : COLOUR[s]));
        fill(im, (n - m) / 2, n - m, m, m, 0xFF000000); // facing marks
        fill(im, n + (n - m) / 2, 0, m, m, 0xFF000000);
        fill(im, 3 * n - m, (n - m) / 2, m, m, 0xFF000000);
        return im;
    }

    static byte[] animations() {
        B b = new B().b(SIZE.length);
        int[] frameOf = {1, 0, 2, 0, 0, 0, -3, 0}; // entry (direction) -> frame; odd entries empty
        for (int s = 0; s < SIZE.length; s++) {
            b.b(4);
            for (int state = 0; state < 4; state++) {
                b.b(8);
                for (int e = 0; e < 8; e++) {
                    int f = frameOf[e] & 255;
                    int[][] seq = {{f, 40}, {f, 20}, {3, 12, f, 12}, {3, 10, f, 10, 3, 10, f, 10}};
                    if (e % 2 == 1) { b.b(0); continue; }
                    b.b(seq[state].length).b(seq[state]);
                }
            }
        }
        return b.get();
    }

    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
            "111101111001111", "000010111010000"};

    static BufferedImage digits() { // 11 cells of 4 x 6, row 0 white, row 1 red
        BufferedImage im = rect(44, 12, 0, true);
        for (int row = 0; row < 2; row++)
            for (int d = 0; d < 11; d++)
                for (int p = 0; p < 15; p++)
                    if (DIGITS[d].charAt(p) == '1') im.setRGB(d * 4 + p % 3, row * 6 + p / 3, row == 0 ? 0xFFFFFFFF : 0xFFFF4040);
        return im;
    }

    // ---- maps: tiles 0 floor (passable), 1 wall (blocks), 2 special (passable, stops all but kinds 1 and 8) ----
    static byte[][] grid(int w, int h) {
        byte[][] m = new byte[h][w];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) m[y][x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
        return m;
    }

    static void box(byte[][] m, int x0, int y0, int x1, int y1, int t) {
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) m[y][x] = (byte) t;
    }

    /** exits: {target row, target column, target stage, side, run} */
    static byte[] map(byte[][] m, int sx, int sy, int dir, int[]... exits) {
        B b = new B().s(m[0].length, m.length, sx, sy).b(dir, exits.length);
        for (int[] e : exits) b.b(e[0], e[1], e[2], e[3] << 6 | e[4]);
        for (byte[] row : m) b.all(row);
        return b.get();
    }

    /**
     * A level code bank: 5-byte blocks, block 0 on load, 2s+1 entering and 2s+2 leaving stage s.
     * Entering a stage saves a checkpoint there (host call 123); leaving does nothing.
     */
    static byte[] code(int stages, byte[] onLoad) {
        int blocks = 2 * stages + 1;
        B b = new B().b(0x0C).i(blocks * 5 - 5);
        for (int k = 1; k < blocks; k++) b.b(k % 2 == 1 ? 100 + 123 : 0x0F, 0x0F, 0, 0, 0);
        return b.all(onLoad).get();
    }

    /** One spawn: template, stage, x, y, then (property, value) pairs. */
    static B spawn(B b, int t, int stage, int x, int y, int... pv) {
        b.b(t, stage).s(x, y).b(pv.length / 2);
        for (int k = 0; k < pv.length; k += 2) b.b(pv[k]).s(pv[k + 1]);
        return b;
    }

    static int templates = 0;

    /** A template: 61 properties, all -1 but 0 (type id 256 + template number) and the pairs given. */
    static byte[] template(int... pv) {
        B b = new B().b(61, 0).s(256 + templates++);
        for (int k = 0; k < pv.length; k += 2) b.b(pv[k]).s(pv[k + 1]);
        return b.get();
    }

    // templates
    static final int HERO = 0, CHASER = 1, SHOOTER = 2, SHOT = 3, EMITTER = 4, SIGN = 5, ITEM = 6, DOOR_A = 7,
            DOOR_B = 8, NEXT = 9, END = 10;
    // script entries of TRIGGERS
    static final int S_SIGN = 0, S_ITEM = 1, S_DOOR = 2, S_NEXT = 3;

    static byte[] triggers() {
        B[] s = new B[4];
        // sign: show level text 0
        s[S_SIGN] = new B().push(0).host(7).ret();
        // item: in the inventory, heal the hero and mark the item used; on the map, set flag 10 + its
        // stage (the level code spawns it only while that flag is clear) and put it in the inventory
        B heal = new B().var(234).push(17).push(20).host(11).var(235).push(42).push(1000).host(1).ret();
        s[S_ITEM] = new B().var(235).push(2).host(2).push(-1).b(0x06).b(0x11, heal.pos()).all(heal.get())
                .var(235).push(2).host(2).push(0).b(0x06).b(0x11, 8).push(-1).b(0x16).s(10).b(0x0B, 6)
                .push(-1).b(0x16).s(11).var(235).push(2).push(-1).host(1).ret();
        // door: find the object whose type is this door's property 43, then host call 16 (hero, it)
        B d = new B().push(1).b(0x17, 200);
        int loop = d.pos();
        d.var(200).var(235).push(43).host(2).host(13).b(0x10, 17);
        d.var(200).push(1).b(0x00, 0x17, 200).var(200).push(64).b(0x0A).b(0x10, loop - (d.pos() + 2));
        d.ret(); // 17 bytes from the first 0x10 to here
        d.var(234).var(200).host(16).ret();
        s[S_DOOR] = d;
        // next level, or the end screen after the last level
        s[S_NEXT] = new B().host(6).ret();
        B bank = new B();
        int at = s.length * 5;
        for (int n = 0; n < s.length; n++) {
            bank.b(0x0C).i(at - (n * 5 + 5));
            at += s[n].pos();
        }
        for (B x : s) bank.all(x.get());
        return bank.get();
    }

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        write("SystemText.bin", lines(systemText()));
        write("TEXT.bin", pack(List.of(lines(signText()))));
        write("config.cfg", lines("// inventory layout and soft keys", "INVSLOT: 58, 40, 20, 3", "INVMONEY: 100, 110", "INVLEVEL: 100, 125",
                "INVATTACK: 100, 140", "INVDEFENCE: 100, 155", "SOFTKEYS: -6, -7"));

        // screen images: 176 x 220 is the default phone screen of the emulator
        BufferedImage frame = rect(24, 24, 0x404060, false); // 8 x 8 frame pieces, light centre
        fill(frame, 2, 2, 20, 20, 0xFFE8E4D0);
        write("txt.jpg", img(frame, "jpg"));
        BufferedImage first = rect(176, 220, 0x203050, false);
        fill(first, 40, 80, 96, 60, 0xFF6080C0);
        write("nos.png", img(first, "png"));
        BufferedImage second = rect(176, 220, 0x305020, false);
        fill(second, 40, 80, 96, 60, 0xFF80C060);
        write("vel.jpg", img(second, "jpg"));
        BufferedImage inv = rect(176, 220, 0x606878, false);
        String[] names = {"Money", "Level", "Attack", "Defence"};
        for (int k = 0; k < 4; k++) label(inv, names[k], 40, 116 + 15 * k, 0xFFFFFF);
        label(inv, "Inventory", 58, 30, 0xFFFFFF);
        write("inv.jpg", img(inv, "jpg"));

        // HUD icons: xp icon, inventory full, loading picture, full and empty gauge, digits
        write("ICON.bin", pack(List.of(img(rect(10, 10, 0xFFD700, false), "png"), img(rect(10, 10, 0xE03030, false), "png"),
                img(rect(64, 16, 0x6080C0, false), "png"), img(rect(40, 6, 0x30D030, false), "png"),
                img(rect(40, 6, 0x602020, false), "png"), img(digits(), "png"))));

        List<byte[]> sprites = new ArrayList<>(), anim = new ArrayList<>();
        anim.add(animations());
        for (int s = 0; s < SIZE.length; s++) {
            sprites.add(img(sheet(s), "png"));
            int n = SIZE[s];
            anim.add(new B().b(0, 0, n, n, n, 0, n, n, 2 * n, 0, n, n, 3 * n, 0, n, n).get());
        }
        write("SPRITE.bin", pack(sprites));
        write("ANIMATIONS.bin", pack(anim));

        // tiles per level: image of 3 tiles, then [tile size, flags]
        int[][] tileColours = {{0x404830, 0x808080, 0x3050A0}, {0x4A3A2A, 0x9A9A9A, 0x803080}};
        List<byte[]> tiles = new ArrayList<>();
        for (int[] c : tileColours) {
            BufferedImage im = rect(24, 8, c[0], false);
            fill(im, 8, 0, 8, 8, 0xFF000000 | c[1]);
            fill(im, 16, 0, 8, 8, 0xFF000000 | c[2]);
            tiles.add(img(im, "png"));
            tiles.add(new byte[] {8, (byte) 0x80, 0, (byte) 0x81});
        }
        write("TILES.bin", pack(tiles));

        // level 0, stage 0: 40 x 36 tiles; the right border is open on rows 8-11 (exit to stage 1)
        byte[][] a = grid(40, 36);
        box(a, 39, 8, 39, 11, 0);
        box(a, 1, 14, 11, 14, 1);
        box(a, 16, 14, 25, 14, 1);
        box(a, 20, 4, 24, 8, 2);
        box(a, 28, 18, 28, 30, 1);
        // level 0, stage 1: 20 x 16 tiles; the left border is open on rows 6-9 (exit back)
        byte[][] b = grid(20, 16);
        box(b, 0, 6, 0, 9, 0);
        box(b, 8, 11, 12, 11, 1);
        // level 1: 24 x 24 tiles
        byte[][] c = grid(24, 24);
        box(c, 6, 10, 17, 10, 1);
        box(c, 10, 16, 12, 19, 2);
        byte[] load0 = new B().push(0).host(155).b(0x14).s(10).b(0x10, 4).push(2).host(155)
                .b(0x14).s(11).b(0x10, 4).push(3).host(155).ret().get();
        byte[] load1 = new B().push(1).host(155).ret().get();
        write("LEVEL.bin", pack(List.of(new byte[] {2},
                map(a, 40, 60, 4, new int[] {6, 1, 1, 1, 0}),
                map(b, 80, 64, 4, new int[] {8, 37, 0, 3, 0}),
                code(2, load0),
                new byte[] {1},
                map(c, 30, 30, 4),
                code(1, load1))));

        // spawn lists: 0 level 0, 1 level 1, 2 and 3 the items of level 0, stages 0 and 1 (skipped once taken)
        B l0 = new B();
        spawn(l0, SIGN, 0, 100, 30);
        spawn(l0, DOOR_A, 0, 56, 16);
        spawn(l0, DOOR_B, 1, 40, 16);
        spawn(l0, NEXT, 1, 130, 64);
        spawn(l0, CHASER, 0, 200, 100);
        spawn(l0, SHOOTER, 0, 120, 210);
        spawn(l0, EMITTER, 0, 260, 250);
        B l1 = new B();
        spawn(l1, CHASER, 0, 150, 40);
        spawn(l1, END, 0, 150, 150);
        B l2 = spawn(new B(), ITEM, 0, 130, 60), l3 = spawn(new B(), ITEM, 1, 40, 96);
        write("PERSOBJS.bin", pack(List.of(l0.get(), l1.get(), l2.get(), l3.get())));

        // object templates; property numbers as GameEngine reads them
        int[] look = {11, 4, 12, 4, 19, 0};
        write("OBJECT.bin", pack(List.of(
                template(cat(look, 1, 1, 13, 0, 20, 1000, 23, 0, 25, 20, 17, 37, 18, 37, 46, 0, 49, 0, 50, 0, 54, 0)),
                template(cat(look, 1, 3, 13, 1, 20, 1, 8, 1, 25, 40, 23, 0, 17, 60, 18, 60, 44, 24, 45, 5, 46, 400,
                        48, 1, 28, 1, 29, 800, 30, 0, 33, 1)),
                template(cat(look, 1, 3, 13, 2, 20, 0, 8, 1, 25, 100, 23, 0, 17, 50, 18, 50, 44, 22, 45, 5, 46, 400,
                        48, 0, 43, 256 + SHOT, 32, 1, 33, -12, 34, 1200, 35, 0)),
                template(cat(look, 1, 8, 13, 3, 20, 2, 8, 3, 25, 30, 23, 1, 17, 0)),
                template(cat(look, 1, 9, 13, 4, 20, 3, 25, 100, 23, 0, 17, 0, 43, 256 + CHASER, 8, 3, 44, 6000, 5, 0)),
                template(cat(look, 1, 10, 13, 5, 23, 0, 17, 0, 40, S_SIGN)),
                template(cat(look, 1, 4, 13, 6, 23, 1, 17, 0, 40, S_ITEM)),
                template(cat(look, 1, 6, 13, 7, 23, 0, 17, 0, 40, S_DOOR, 43, 256 + DOOR_B)),
                template(cat(look, 1, 6, 13, 7, 23, 0, 17, 0, 40, S_DOOR, 43, 256 + DOOR_A)),
                template(cat(look, 1, 10, 13, 8, 23, 0, 17, 0, 40, S_NEXT)),
                template(cat(look, 1, 10, 13, 9, 23, 0, 17, 0, 40, S_NEXT)))));
        write("TRIGGERS.bin", pack(List.of(triggers())));
    }

    static int[] cat(int[] a, int... b) {
        int[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
