/*
 * Builds every resource file in memory and then writes it out. The tile, part, group and command
 * helpers add entries to two shared tables, tiles and groups, and return indices or packed ints
 * that later entries point to, so both tables must be complete before main writes them. main puts
 * together the character, background, effect and ending frame sets, four screen records and two
 * stage records, and writes them as a body of tables. It then renders each IMAGES row as a filled
 * single-colour PNG into a second stream and puts a header of offset tables, whose size is counted
 * by hand, in front of the body. Two silent MIDI sequences complete the output.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Writes the game's resource files: /res.png (the data file), /resimg.png (the images), /logo.mid
 * and /bg.mid, into the folder named by the first argument. The build runs it in generate-resources:
 * java src/res/ResPack.java target/classes
 * Art and sound are blank placeholders: plain single-colour images, one colour per role, and MIDI
 * files with an empty track.
 */
@SuppressWarnings("unchecked")
public class ResPack {

    /* 图像编号与尺寸 (宽, 高, 颜色) */
    static final int IMG_SPLASH = 0, IMG_MENU = 1, IMG_MENU_BAR = 2, IMG_MENU_BAR_OFF = 3,
            IMG_PANEL = 4, IMG_MARKS = 5, IMG_HUD = 6, IMG_HP = 7, IMG_CHARGE = 8, IMG_EXIT = 9,
            IMG_MORE = 10, IMG_STATUS = 11, IMG_PLAYER = 12, IMG_FIST = 13, IMG_ELEMENT = 14,
            IMG_FAR = 15, IMG_HILLS = 16, IMG_GROUND_A = 17, IMG_GROUND_B = 18, IMG_SHOT = 19,
            IMG_IMPACT = 20, IMG_MELEE = 21, IMG_RANGED = 22, IMG_ENDING = 23, IMG_SPARK = 24,
            IMG_PORTRAIT = 25;
    /**
     * Each row is width, height and RGB colour, and the row index is the matching IMG_ constant,
     * so rows and constants must stay in the same order. IMAGES.length also feeds headerSize.
     */
    static final int[][] IMAGES = {
            {160, 120, 0x182848}, {240, 320, 0x304070}, {160, 18, 0xE0A020}, {160, 18, 0x808080},
            {16, 16, 0xC8B070}, {24, 16, 0xF0F0F0}, {96, 24, 0x202020}, {64, 8, 0xE02020},
            {72, 8, 0x20A0E0}, {240, 320, 0x402020}, {240, 320, 0x204030}, {160, 24, 0x605030},
            {32, 32, 0x2060F0}, {8, 8, 0xFFE0C0}, {32, 32, 0x40C0A0}, {240, 24, 0x8090B0},
            {48, 16, 0x507040}, {16, 16, 0x6A7A3C}, {16, 16, 0x5A6A30}, {12, 12, 0xFF8000},
            {16, 16, 0xFFFF60}, {32, 32, 0xC03030}, {32, 32, 0x9030C0}, {240, 200, 0xF0D090},
            {32, 32, 0xFFFFFF}, {24, 24, 0x70A0FF},
    };

    /* 图块表: 每图块两个 int */
    static Vector tiles = new Vector();
    /* 图块组表 */
    static Vector groups = new Vector();

    /**
     * Appends one tile as two packed ints and returns its index. The first int holds the image
     * number in the top byte and 2048 in each 12-bit field below it. The second holds trans in the
     * top byte, width in bits 12-23 and height in bits 0-11, so sizes must stay under 4096.
     * Example: tile(IMG_PLAYER, 16, 28) stores 0x0C800800 and 0x0001001C. Every call adds a new
     * entry, even for a size already stored.
     */
    static int tile(int img, int w, int h, int trans) {
        tiles.addElement(new int[]{(img << 24) | (2048 << 12) | 2048, (trans << 24) | (w << 12) | h});
        return tiles.size() - 1;
    }

    /**
     * Same as the four-argument form with trans 0.
     */
    static int tile(int img, int w, int h) {
        return tile(img, w, h, 0);
    }

    /**
     * Packs a tile index from bit 20 with dx and dy, each shifted by 512 into a 10-bit field, so
     * offsets must lie in -512..511. Example: part(5, -144, 0) is 5<<20 | 368<<10 | 512. Tile
     * indices below 2048 leave bit 31 clear, and bit 31 is what group() sets.
     */
    static int part(int tile, int dx, int dy) {
        return (tile << 20) | ((dx + 512) << 10) | (dy + 512);
    }

    /**
     * Keeps the parts array by reference and returns its index with bit 31 set. The packed value
     * is therefore negative and can be told apart from a part in the same list; group 0 comes back
     * as 0x80000000.
     */
    static int group(int[] parts) {
        groups.addElement(parts);
        return (1 << 31) | (groups.size() - 1);
    }

    static int[] repeat(int piece, int n) {
        int[] list = new int[n];
        for (int i = 0; i < n; i++) {
            list[i] = piece;
        }
        return list;
    }

    /**
     * Writes a 16-bit count and then each int. A null array writes count 0, the same bytes as an
     * empty array, which is how stage B's missing texts and script are written.
     */
    static void writeInts(DataOutputStream out, int[] arr) throws Exception {
        if (arr == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(arr.length);
        for (int i = 0; i < arr.length; i++) {
            out.writeInt(arr[i]);
        }
    }

    /**
     * Same layout as writeInts but with modified UTF-8 strings; null also gives count 0.
     */
    static void writeStrings(DataOutputStream out, String[] arr) throws Exception {
        if (arr == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(arr.length);
        for (int i = 0; i < arr.length; i++) {
            out.writeUTF(arr[i]);
        }
    }

    /**
     * Writes a 16-bit count and then each short; every caller passes a non-null array.
     */
    static void writeShorts(DataOutputStream out, short[] arr) throws Exception {
        out.writeShort(arr.length);
        for (int i = 0; i < arr.length; i++) {
            out.writeShort(arr[i]);
        }
    }

    /* 命令字: 事件 28-31, 条件 24-26, 命令 20-23, 参数 0-19 */
    static int command(int event, int cond, int cmd, int args) {
        // Nothing masks the fields, so an args value wider than 20 bits, or a cond above 7, spills
        // into the next field. Example: command(0, 0, 1, (1 << 8) | (11 << 2)) is 0x0010012C.
        return (event << 28) | (cond << 24) | (cmd << 20) | args;
    }

    /* 敌人脚本: 事件 1 的命令 5 设定 组*10+位, 经验 (及远程敌人的目标角) 与朝向 */
    static int[] enemyScript(int group, int slot, int points) {
        // Puts group*10+slot in bits 12-19 and points in bits 2-11 of the args, with bit 0 set.
        // Example: enemyScript(1, 0, 6) gives args 10<<12 | 24 | 1 = 40985. group*10+slot must
        // stay below 256 and points below 1024.
        return new int[]{command(1, 0, 5, ((group * 10 + slot) << 12) | (points << 2) | 1)};
    }

    /* 角色动作帧表: 状态 0..n-1, 每状态两个朝向 */
    static int[][] body(int img, int[] frameCounts, int hitState) {
        // Lists are indexed state*2+facing. Facing 0 uses side 1 and facing 1 uses side -1. Each
        // list holds frameCounts[state] group references, one per frame.
        int[][] lists = new int[frameCounts.length * 2][];
        // Four tiles are allocated per call and shared by every frame of this body; the lying tile
        // is the only one with trans 1.
        int stand = tile(img, 16, 28);
        int lying = tile(img, 28, 16, 1);
        int fist = tile(IMG_FIST, 8, 6);
        int face = tile(IMG_FIST, 4, 4);
        for (int s = 0; s < frameCounts.length; s++) {
            for (int f = 0; f < 2; f++) {
                int side = f == 0 ? 1 : -1;
                int[] list = new int[frameCounts[s]];
                for (int k = 0; k < list.length; k++) {
                    boolean down = s == STATE_DIE || s == STATE_TURN || s == STATE_CHARGE || s == STATE_BLOCK;
                    int[] parts;
                    // Because && binds tighter than ||, the charge state lies down for every
                    // image, while the die, turn and block states lie down only for images other
                    // than IMG_PLAYER. In attack states the fist moves out 8, 11 and 14 pixels
                    // with k%3, and sits at y -12 in even states and -8 in odd ones.
                    if (down && img != IMG_PLAYER || s == STATE_CHARGE) {
                        // The lying pose bobs between dy -2 and -3 with frame parity.
                        parts = new int[]{part(lying, 0, -2 - (k & 1))};
                    } else if (s == hitState || s == 2 || s == 3) {
                        // 攻击动作: 拳头随帧向前伸出
                        parts = new int[]{part(stand, 0, -10), part(face, 5 * side, -18),
                                part(fist, side * (8 + 3 * (k % 3)), -12 + 4 * (s & 1))};
                    } else {
                        // Other states raise body and face by one pixel on odd frames.
                        parts = new int[]{part(stand, 0, -10 - (k & 1)), part(face, 5 * side, -18 - (k & 1))};
                    }
                    // Each frame becomes its own group, so the group table grows by one entry per
                    // frame.
                    list[k] = group(parts);
                }
                lists[s * 2 + f] = list;
            }
        }
        return lists;
    }

    /**
     * Declared after body() but usable there because they are compile-time constants; they pick
     * the states drawn lying down.
     */
    static final int STATE_DIE = 5, STATE_TURN = 7, STATE_CHARGE = 10, STATE_BLOCK = 11;

    /**
     * Joins two arrays of lists; the inner row arrays are shared, not copied.
     */
    static int[][] concat(int[][] a, int[][] b) {
        int[][] r = new int[a.length + b.length][];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Returns n square spark parts at (0, dy), 8, 14, 20 ... pixels wide; each call allocates n
     * new tiles.
     */
    static int[] sparks(int n, int dy) {
        int[] list = new int[n];
        for (int k = 0; k < n; k++) {
            list[k] = part(tile(IMG_SPARK, 8 + 6 * k, 8 + 6 * k), 0, dy);
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : ".");
        dir.mkdirs();

        /* 帧组: 0 主角, 1 背景, 2 效果, 3 结局动画, 4 近战敌人, 5 远程敌人 */
        int[][][] sets = new int[6][][];
        // Each set gets one config int, written before its lists. The values set below are packed
        // as 2 | a<<4 | b<<10 | 8<<16 | 6<<24. Sets 1 to 3 keep the default 0.
        int[] configs = new int[6];
        // 主角: 动作 0..11 (+12), 5 种元素图, 两条循环动画, 头像, 单次动画
        int[][] player = body(IMG_PLAYER, new int[]{1, 2, 3, 3, 13, 4, 5, 7, 1, 3, 4, 4, 1}, 4);
        int[][] extra = new int[10][];
        for (int e = 0; e < 5; e++) {
            // Element e ranges from 16x32 at e=0 to 32x28 at e=4, each offset by (16, 16).
            extra[e] = new int[]{part(tile(IMG_ELEMENT, 16 + 4 * e, 32 - 4 * e), 16, 16)};
        }
        extra[5] = sparks(4, -12);
        extra[6] = sparks(4, -12);
        extra[7] = new int[]{part(tile(IMG_PORTRAIT, 24, 24), 12, 12)};
        extra[8] = sparks(3, -14);
        // The nine extras follow the 26 body lists, giving 35 lists, which fits the single count
        // byte written later.
        sets[0] = concat(player, new int[][]{extra[0], extra[1], extra[2], extra[3], extra[4],
                extra[5], extra[6], extra[7], extra[8]});
        configs[0] = 2 | (0 << 4) | (4 << 10) | (8 << 16) | (6 << 24);
        // 背景: 0 滚动的山, 最后一个远景
        int hill = tile(IMG_HILLS, 40, 16);
        // The first list holds one group of four hills 82 pixels apart, from x -144 to 102. The
        // second list holds the far layer alone.
        sets[1] = new int[][]{
                {group(new int[]{part(hill, -144, 0), part(hill, -62, 0), part(hill, 20, 0), part(hill, 102, 0)})},
                {part(tile(IMG_FAR, 240, 24), 0, -8)}};
        // 效果: 0-4 飞弹, 5 6 命中
        int small = tile(IMG_SHOT, 8, 4);
        // small and big are each shared by two effect lists.
        int big = tile(IMG_SHOT, 10, 10);
        sets[2] = new int[][]{{part(small, 0, 0)}, {part(small, 0, 0)}, {part(big, 0, 0)}, {part(big, 0, 0)},
                {part(tile(IMG_SHOT, 8, 8), 0, 0)},
                {part(tile(IMG_IMPACT, 6, 6), 0, 0), part(tile(IMG_IMPACT, 10, 10), 0, 0), part(tile(IMG_IMPACT, 14, 14), 0, 0)},
                {part(tile(IMG_IMPACT, 8, 8), 0, 0), part(tile(IMG_IMPACT, 12, 12), 0, 0), part(tile(IMG_IMPACT, 16, 16), 0, 0)}};
        // 结局动画
        int[] ending = new int[6];
        for (int k = 0; k < ending.length; k++) {
            // Frame k grows by 40x34 each step, from 40x30 up to 240x200 at k=5, which is the full
            // IMG_ENDING size.
            ending[k] = part(tile(IMG_ENDING, 40 + 40 * k, 30 + 34 * k), 0, 0);
        }
        sets[3] = new int[][]{ending};
        // 敌人: 动作 0..13, 状态图标, 单次动画
        int[] enemyFrames = {1, 2, 2, 2, 6, 2, 2, 2, 1, 2, 3, 2, 1, 2};
        for (int k = 0; k < 2; k++) {
            int img = k == 0 ? IMG_MELEE : IMG_RANGED;
            if (k == 1) {
                // Changed in place after the melee body is built. body only reads the counts, so
                // melee lists keep 6 frames in state 4 and ranged lists get 2.
                enemyFrames[4] = 2;
            }
            // 28 body lists plus a 12x12 icon and three sparks give 30 lists.
            sets[4 + k] = concat(body(img, enemyFrames, 4),
                    new int[][]{{part(tile(img, 12, 12), 0, 0)}, sparks(3, -14)});
            // a is 20 for melee and 30 for ranged, and b is 3, against 0 and 4 for the player.
            configs[4 + k] = 2 | ((k == 0 ? 20 : 30) << 4) | (3 << 10) | (8 << 16) | (6 << 24);
        }

        /* 画面记录 0 启动画面, 1 主菜单, 2 面板与状态栏, 3 退出画面 */
        int[][] frameImages = new int[4][];
        // Each screen record pairs a list of image ids with a list of parts or groups; main writes
        // both into the body.
        int[][] framePieces = new int[4][];
        frameImages[0] = new int[]{IMG_SPLASH, IMG_MARKS};
        framePieces[0] = new int[]{group(new int[]{part(tile(IMG_SPLASH, 160, 120), 0, 0), part(tile(IMG_MARKS, 24, 16), 0, 0)})};
        frameImages[1] = new int[]{IMG_MENU, IMG_MENU_BAR, IMG_MENU_BAR_OFF};
        framePieces[1] = new int[7];
        int menuBg = tile(IMG_MENU, 240, 320);
        int bar = tile(IMG_MENU_BAR, 160, 18);
        for (int k = 0; k < 6; k++) {
            // Item k's bar sits at dy -50+24k, from -50 for the first item to 70 for the sixth, 24
            // pixels apart.
            framePieces[1][k] = group(new int[]{part(menuBg, 0, 0), part(bar, 0, -50 + 24 * k)});
        }
        // Entry 6 uses the grey bar at the fourth item's height, dy 22.
        framePieces[1][6] = group(new int[]{part(menuBg, 0, 0), part(tile(IMG_MENU_BAR_OFF, 160, 18), 0, -50 + 24 * 3)});
        frameImages[2] = new int[]{IMG_PANEL, IMG_MARKS, IMG_HUD, IMG_HP, IMG_CHARGE, IMG_STATUS};
        int corner = tile(IMG_PANEL, 8, 8);
        int across = tile(IMG_PANEL, 10, 4);
        int upright = tile(IMG_PANEL, 4, 8);
        int hint = tile(IMG_MARKS, 20, 10);
        int arrow = tile(IMG_MARKS, 8, 6);
        int pip = tile(IMG_MARKS, 6, 6);
        int anchor = tile(IMG_MARKS, 2, 2);
        int digit = tile(IMG_MARKS, 6, 10);
        int icon = tile(IMG_STATUS, 20, 20);
        int marker = tile(IMG_MARKS, 6, 6);
        framePieces[2] = new int[15];
        framePieces[2][0] = group(new int[]{part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0),
                part(across, 5, 0), part(upright, 0, 4), part(across, 5, -4), part(upright, -4, 4)});
        framePieces[2][1] = group(new int[]{part(hint, 11, -6), part(hint, 11, -6), part(hint, -11, -6), part(arrow, -6, -5)});
        framePieces[2][2] = group(new int[]{part(tile(IMG_MARKS, 4, 8), -2, 0), part(tile(IMG_MARKS, 4, 8), 2, 0)});
        framePieces[2][3] = group(new int[]{part(tile(IMG_HUD, 96, 24), -70, -146), part(pip, -16, -152),
                part(pip, -8, -152), part(pip, 0, -152), part(tile(IMG_HP, 64, 6), -72, -151),
                part(tile(IMG_CHARGE, 64, 4), -72, -141)});
        framePieces[2][4] = group(new int[]{part(tile(IMG_HUD, 76, 14), 0, 0), part(tile(IMG_CHARGE, 68, 6), 0, 0),
                part(tile(IMG_MARKS, 8, 8), 38, 0)});
        // Entries 5 to 7 are single parts, not groups.
        framePieces[2][5] = part(tile(IMG_MARKS, 12, 12), 104, -40);
        framePieces[2][6] = part(tile(IMG_MARKS, 20, 14), -11, -8);
        framePieces[2][7] = part(tile(IMG_STATUS, 150, 16), 0, -86);
        // One group per element e; its three markers stack in column -48+24e, from -48 at e=0 to
        // 48 at e=4.
        for (int e = 0; e < 5; e++) {
            framePieces[2][8 + e] = group(new int[]{part(icon, -60, -56), part(tile(IMG_STATUS, 18, 18), -60, -56),
                    part(tile(IMG_STATUS, 16, 16), -60, -56), part(tile(IMG_STATUS, 18, 18), -60, -56),
                    part(marker, -48 + 24 * e, -28), part(marker, -48 + 24 * e, -20), part(marker, -48 + 24 * e, -12)});
        }
        framePieces[2][13] = group(new int[]{part(anchor, 60, -72), part(anchor, -35, 60), part(anchor, -50, 0)});
        framePieces[2][14] = group(repeat(part(digit, 0, 0), 10));
        frameImages[3] = new int[]{IMG_EXIT, IMG_MORE};
        framePieces[3] = new int[]{part(tile(IMG_EXIT, 240, 320), 0, 0), part(tile(IMG_MORE, 240, 320), 0, 0)};

        /* 关卡: 记录 A 为第 1 关 (带剧情脚本), 记录 B 供其余各关 */
        int ground = tiles.size();
        tile(IMG_GROUND_A, 16, 16);
        tile(IMG_GROUND_B, 16, 16);
        // Text indices sit in the args shifted by 2, or by 14 for commands 12 and 11, which show
        // text 1 as a choice with its later lines as options and text 2 as a question. In the
        // tests, picking the second option shows text 3, declining the question shows text 6, and
        // text 0 is shown without its leading caret.
        byte[] stageA = stageRecord("第一关", new String[]{
                "^勇士，前方有敌人！",
                "走哪条路？\n山路\n水路\n林路",
                "先热身一下吗？",
                "水路湿滑，小心。",
                "林中多埋伏。",
                "热身完毕！",
                "那就直接出发！"}, new int[]{
                command(0, 0, 0, 0 << 2),
                command(0, 0, 12, 1 << 14),
                command(0, 0, 11, 2 << 14),
                command(11, 1, 0, 3 << 2),
                command(11, 2, 0, 4 << 2),
                command(9, 0, 0, 5 << 2),
                command(10, 0, 0, 6 << 2)}, ground);
        // Stage B has no texts and no script, so both are written as count 0.
        byte[] stageB = stageRecord("关卡", null, null, ground);

        /* 主数据段 */
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        body.writeUTF("jdev");
        // Multi-line strings are split on newlines. The tests expect six main-menu items from the
        // first string and four pause items from the second.
        writeStrings(body, new String[]{
                "继续游戏\n新游戏\n退出\n音乐开关\n帮助\n关于",
                "返回游戏\n音乐开关\n帮助\n主菜单",
                "横版格斗\n版本 1.0\njdev 出品",
                "#操作\n方向键或2468键移动\n确定键或5键出拳\n1键必杀, 3键回血\n左软键: 暂停菜单\n右软键: 分配属性点\n星号键: 解除暂停\n"
                        + "#连招\n拳+拳+前: 前冲攻击\n拳+拳+上: 旋风攻击\n拳+拳+下: 大地攻击\n抓住眩晕的敌人后按拳投掷\n"
                        + "#属性\n雷: 前冲攻击\n水: 旋风攻击\n风: 必杀与回血\n火: 抓举投掷\n土: 大地攻击\n"
                        + "#经验\n击倒敌人得经验\n每10点经验得1个属性点\n升级时恢复一半体力\n"
                        + "#关卡\n消灭首领进入下一关\n每关开始时自动存档",
                "提示\n存档已保存\n没有存档，开始新游戏\n无法开始新游戏\n已读取存档\n存档失败",
                "确定\n取消\n是\n继续",
                "读取存档吗？",
                "保存进度并返回主菜单吗？",
                "",
                "第%0关数据缺失"});
        writeInts(body, new int[]{command(0, 0, 1, (0 << 14) | (1 << 8) | (11 << 2))});
        body.writeShort(tiles.size());
        for (int i = 0; i < tiles.size(); i++) {
            int[] t = (int[]) tiles.elementAt(i);
            body.writeInt(t[0]);
            body.writeInt(t[1]);
        }
        // Written only after every tile(), part() and group() call above has run, because screen
        // and stage data add entries until then.
        body.writeShort(groups.size());
        for (int i = 0; i < groups.size(); i++) {
            writeInts(body, (int[]) groups.elementAt(i));
        }
        // Set and list counts are single bytes, so each must stay under 256.
        body.writeByte(sets.length);
        for (int i = 0; i < sets.length; i++) {
            body.writeInt(configs[i]);
            body.writeByte(sets[i].length);
            for (int j = 0; j < sets[i].length; j++) {
                writeInts(body, sets[i][j]);
            }
        }
        // Frame offsets are measured from the start of the body here and moved past the header
        // further down.
        int[] frameOffsets = new int[4];
        for (int i = 0; i < 4; i++) {
            frameOffsets[i] = body.size();
            short[] ids = new short[frameImages[i].length];
            for (int j = 0; j < ids.length; j++) {
                ids[j] = (short) frameImages[i][j];
            }
            writeShorts(body, ids);
            writeInts(body, framePieces[i]);
        }
        int offsetA = body.size();
        body.write(stageA);
        int offsetB = body.size();
        body.write(stageB);

        /* 图像文件 */
        ByteArrayOutputStream imgBytes = new ByteArrayOutputStream();
        DataOutputStream imgOut = new DataOutputStream(imgBytes);
        // Image offsets are measured from the start of resimg.png and are never shifted by
        // headerSize.
        int[] imageOffsets = new int[IMAGES.length];
        for (int i = 0; i < IMAGES.length; i++) {
            imageOffsets[i] = imgOut.size();
            BufferedImage image = new BufferedImage(IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < IMAGES[i][1]; y++) {
                for (int x = 0; x < IMAGES[i][0]; x++) {
                    image.setRGB(x, y, IMAGES[i][2]);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // Each PNG is preceded by its length as 16 bits, so each encoded image must fit in
            // that field.
            imgOut.writeShort(png.size());
            imgOut.write(png.toByteArray());
        }

        /* 文件头: 6 个偏移表, 表 4 5 为 res.png 中的绝对偏移 */
        int headerSize = 4 + 3 * 2 + (2 + 4 * IMAGES.length) + (2 + 4 * 4) + (2 + 4 * 12);
        for (int i = 0; i < 4; i++) {
            frameOffsets[i] += headerSize;
        }
        int[] stageOffsets = new int[12];
        for (int i = 0; i < 12; i++) {
            // Stage 0 points at record A and stages 1 to 11 all share record B.
            stageOffsets[i] = headerSize + (i == 0 ? offsetA : offsetB);
        }
        ByteArrayOutputStream resBytes = new ByteArrayOutputStream();
        DataOutputStream res = new DataOutputStream(resBytes);
        // This leading int, with 6 in its top byte, is the first 4 bytes counted in headerSize.
        res.writeInt(6 << 24);
        writeInts(res, null);
        writeInts(res, null);
        writeInts(res, null);
        writeInts(res, imageOffsets);
        writeInts(res, frameOffsets);
        writeInts(res, stageOffsets);
        res.write(bodyBytes.toByteArray());

        write(new File(dir, "res.png"), resBytes.toByteArray());
        write(new File(dir, "resimg.png"), imgBytes.toByteArray());
        // One empty track at 24 ticks per quarter note, written as a type 0 MIDI file under both
        // names.
        Sequence silence = new Sequence(Sequence.PPQ, 24);
        silence.createTrack();
        MidiSystem.write(silence, 0, new File(dir, "logo.mid"));
        MidiSystem.write(silence, 0, new File(dir, "bg.mid"));
    }

    /* 关卡记录; 地图 45 x 20, 地面在 10-16 行, 两个敌人组: 组 1 在中段, 组 9 (首领) 在末端 */
    static byte[] stageRecord(String title, String[] texts, int[] script, int ground) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout: title, image ids, texts, script, layout bytes, five masks, ground tile
        // list, a six-entry byte list, enemy scripts, then the map.
        out.writeUTF(title);
        writeShorts(out, new short[]{IMG_PLAYER, IMG_FIST, IMG_ELEMENT, IMG_FAR, IMG_HILLS, IMG_GROUND_A,
                IMG_GROUND_B, IMG_SHOT, IMG_IMPACT, IMG_MELEE, IMG_RANGED, IMG_ENDING, IMG_SPARK, IMG_PORTRAIT});
        writeStrings(out, texts);
        writeInts(out, script);
        // 风格 0, 图层位移 0 8 12 16 24, 步长 16 0 16 0, 图块 16x16
        out.write(new byte[]{0, 0, 8, 12, 16, 24, 16, 0, 16, 0, 16, 16});
        int[] masks = {0xff, 0xf, 0xf, 0xff, 0};
        for (int i = 0; i < masks.length; i++) {
            out.writeInt(masks[i]);
        }
        // A count of 2, then ground and ground+1, each followed by 0, then one more zero short.
        out.writeShort(2);
        out.writeShort(ground);
        out.writeShort(0);
        out.writeShort(ground + 1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(6);
        out.write(new byte[]{0, 1, 2, 3, 4, 5});
        // 敌人脚本 1-4: 组 1 近战首领与远程, 组 9 近战首领与远程 (目标角 2)
        int[][] enemies = {enemyScript(1, 0, 6), enemyScript(1, 1, 5), enemyScript(9, 0, 8), enemyScript(9, 1, 200 + 6)};
        // Each enemy gets an empty text list and a one-command script. Map layer 3 numbers these
        // scripts from 1, so entry i is script i+1.
        out.writeShort(enemies.length);
        for (int i = 0; i < enemies.length; i++) {
            writeStrings(out, null);
            writeInts(out, enemies[i]);
        }
        int mapW = 45;
        int mapH = 20;
        int[][] map = new int[mapH][mapW];
        for (int row = 10; row <= 16; row++) {
            for (int col = 0; col < mapW; col++) {
                // Ground rows 10 to 16 get value 1 in even columns and 2 in odd ones.
                map[row][col] = 1 + (col & 1);
            }
        }
        // 图层 2: 角色组 (5 近战, 6 远程), 图层 3: 脚本号
        map[12][20] |= (5 << 12) | (1 << 16);
        map[14][23] |= (6 << 12) | (2 << 16);
        map[12][41] |= (5 << 12) | (3 << 16);
        map[14][43] |= (6 << 12) | (4 << 16);
        // Width and height are single bytes, so neither can exceed 255; cells follow row by row as
        // ints.
        out.writeByte(mapW);
        out.writeByte(mapH);
        for (int row = 0; row < mapH; row++) {
            for (int col = 0; col < mapW; col++) {
                out.writeInt(map[row][col]);
            }
        }
        return bytes.toByteArray();
    }

    static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
