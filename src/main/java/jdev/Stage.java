/*
 * Runs one level of the game: it loads a scene's packed tile grid through the canvas, spawns units
 * from grid layers, and each frame drives an event-script interpreter, the player and units, two
 * countdown timers and a sprite list kept in drawing order. Scripts are int arrays decoded by
 * runCommands; they change scenes, set per-scene flag bytes in cellFlags, start timers held in the
 * packed counters and open dialogs. tileToScreen and screenToTile map between grid cells and
 * pixels through the step values in tileInfo, and the collision, painting and scrolling methods
 * build on them. viewState holds the view window, but its first two slots are also the shared
 * output of tileToScreen, screenToTile and computeDirectionPos, so a result must be copied before
 * the next such call. A game starts with reset, whose global event-0 script can change scene, or
 * with loadSaved, which calls startStage; update then runs before paint, and paint clears the
 * dirty bits that update reads.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Stage {

    protected GameScreen canvas; // 图形引擎模块句柄
    private boolean enabled = true; // 关卡是否可执行
    private String storeName = "game"; // 游戏记录名称

    /* 关卡资源 */
    protected Vector sortedSprites; // 按一定顺序排序的活动图形表
    protected short shortBuffer[]; // 临时缓冲区

    /* 关卡图形数据 */
    protected String title; // 关卡标题
    /**
     * Read by the code as: [0] layout style, [1]..[5] bit shifts of grid layers 0..4, [6] and [7]
     * the x step and the negated y step per column, [8] and [9] the y and x step per row, [10] and
     * [11] the tile width and height in pixels.
     */
    protected byte tileInfo[]; // 图块数据信息
    /**
     * Cell size in the plane that screenToTile and the collision checks work in; loadStage
     * recomputes it from tileInfo[10] and [11] for each style.
     */
    protected byte tileSize[] = {16, 16};
    /**
     * Masks indexed by layer number: layer 0 is the ground tile ref, 1 the object ref, 2 the unit
     * frame ref and 3 the unit script value given to initPath; a zero mask makes getTileField and
     * setTileField refuse the layer.
     */
    protected int layerMasks[]; // 根据图层数目而定的掩码值
    /**
     * Two entries per ground ref r: entry 2r-2 is the drawing id and entry 2r-1 the block mask
     * read by findBlocker, where 15 blocks the whole cell and bits 0..3 each block one quadrant.
     */
    protected short tileImageIds[]; // 图块画面表
    /**
     * Indexed by ref-1 from grid layers 1 and 2; row 1 also supplies the player frames (entry 0),
     * the backdrops (entry 1), the effect frames (entry 2) and the special player animation (entry
     * 3).
     */
    protected byte tileRefs[][]; // 0:物件画面，1:角色画面
    /**
     * Row 0 holds the texts that the enemy script's print, dialog and choice commands index.
     */
    protected String sectionTexts[][]; // 字符串表
    /**
     * Row 0 is the enemy script run by spawnWave with enemy set; loadStage sizes a first-visited
     * scene's flag array from the number of rows plus one.
     */
    protected int spawnData[][]; // 触发数据表
    /**
     * One packed int per cell, addressed tileGrid[row][column]; each layer is read as (cell >>
     * tileInfo[layer+1]) & layerMasks[layer].
     */
    protected int tileGrid[][]; // 图块定义地图
    /**
     * [0],[1] scratch point returned by the coordinate methods; [2],[3] first visible column and
     * row; [4],[5] end column and row, exclusive; [6],[7] screen offset of the map; [8],[9] map
     * extent that scrollTo clamps against; [10],[11] column and row counts.
     */
    protected short viewState[]; // 视图状态
    /**
     * Bit 0x01 marks a moved view and 0x02 a sprite order to rebuild in update; paint redraws the
     * scene when either is set and then clears every bit.
     */
    protected byte dirtyFlags = 0x7f; // 绘制区域标识
    /**
     * Left, top, right and bottom of the play area on screen, used to cull tiles and sprites and
     * to centre the view.
     */
    short screenBounds[]; // 屏幕边界

    static final byte ACT_NONE = 0;    // 空操作
    static final byte ACT_WALK = 1;    // 走动
    static final byte ACT_JUMP = 2;    // 跳
    static final byte ACT_ATTACK = 3;  // 攻击
    static final byte ACT_GUARD = 4;   // 防御
    static final byte ACT_HIT = 5;     // 被击中
    static final byte ACT_FALL = 6;    // 摔倒中
    static final byte ACT_DOWN = 7;    // 倒地
    static final byte ACT_RISE = 8;    // 起身
    static final byte ACT_SPECIAL = 9; // 特殊攻击
    static final byte ACT_GRAB = 10;   // 抓住对方
    static final byte ACT_THROW = 11;  // 抛出
    static final byte ACT_DEAD = 12;   // 死亡
    static final byte ACT_INVALID = -1; // 无效

    /* 对应游戏杆按键 */
    static final byte BTN_NONE = 0;
    static final byte BTN_PUNCH = 1;
    static final byte BTN_KICK = 2;
    static final byte BTN_GRAB = 3;
    static final byte BTN_JUMP = 4;
    static final byte BTN_GUARD = 5;
    static final byte BTN_SPECIAL = 6;
    static final byte BTN_UP = 7;
    static final byte BTN_DOWN = 8;
    static final byte BTN_LEFT = 9;
    static final byte BTN_RIGHT = 10;
    static final byte BTN_FIRE = 11;
    static final byte BTN_START = 12;
    static final byte BTN_SELECT = 13;
    static final byte BTN_MENU = 14;

    private boolean ready = true; // 是否初始化准备完毕
    private boolean paused = false; // 是否游戏中暂停

    /**
     * One flag array per scene number, created by loadStage on the first visit; a null entry means
     * the scene has not been entered since reset. Scripts get flag 0 of the current scene as p1,
     * and each unit gets the whole array through initPath.
     */
    private byte cellFlags[][]; // 记录各关卡的单元状态

    /**
     * 1024 single-bit flags written by script command 10; flag n lives at bit n % 32 of flagBits[n
     * / 32].
     */
    private int flagBits[] = new int[32]; //记录单个状态

    /**
     * counters[0] counts frames; counters[1] packs four 8-bit values read through packedCounter
     * ids 0..3 (0 the mode, 1 the value passed to scripts, 2 the scene number); counters[2] packs
     * the two 16-bit timers with ids 4 and 5.
     */
    protected int counters[] = new int[3]; // 各种计数器，0:通用，1:8 bit计数器，2:16 bit计数器

    /**
     * Values kept in packed counter 0 and dispatched on by update.
     */
    static final byte MODE_IDLE = 0; // 未运行状态
    static final byte MODE_REVISIT = 1; // 再次进入到过的场景
    static final byte MODE_FIRST_VISIT = 2; // 首次进入场景
    static final byte MODE_PAUSE = 3; // 游戏中暂停状态
    static final byte MODE_RUNNING = 4; // 游戏运行中状态
    static final byte MODE_LOAD = 5; // 载入关卡场景状态

    protected PlayScene player; // 玩家控制主角
    protected Vector units; // 敌人角色
    private Random random = new Random();
    /**
     * Set before a scene change so paint draws nothing until update performs the wipe and clears
     * it.
     */
    private boolean transitioning = false; // 是否正在转换场景

    /* 四个方向的坐标增量 */
    static byte DIRECTIONS[][] = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * Row where startStage places the player and the reference row for scrollTo's vertical
     * centring.
     */
    static byte baseRow = 11;

    /**
     * Screen x the view has advanced to; scrollTo only raises it and loadStage resets it to 0.
     */
    short scrollProgress = 0; // 当前背景推进的程度，起到与图块移动矩阵联动的作用
    boolean scrollLocked = false; // 是否禁止推进背景
    String comboNames[][] = {
        {"拳+拳+前", "前冲攻击", "击倒敌人"},
        {"拳+拳+上", "旋风攻击", "敌人悬空"},
        {"1 键必杀", "3 键回血", "额外太乙"},
        {"拳+前", "抓举后+拳", "投掷攻击"},
        {"拳+拳+下", "大地攻击", "击飞敌人"}
    };
    byte phase = 0; // 关卡进度，不同段落

    /**
     * Screen-sized circular buffer of ground tiles reused between frames; clearing bufferValid
     * forces a full refill.
     */
    Image buffer;
    boolean bufferValid;
    /**
     * Wrap point of the circular buffer, kept within 0..screen size; the screen is assembled from
     * four pieces around it.
     */
    private short bgOffsetX; /* 画面背景显示偏移量 */
    private short bgOffsetY; /* 画面背景显示偏移量 */
    /**
     * View offset at the previous paintFrame, used to find how far the view moved.
     */
    private int lastX;
    private int lastY;
    private boolean useImages = false; /* 是否使用较占资源但运算速度较快的图片格式 */
    private Image tileImages[]; /* 利用真彩色图片形式加速图块画面显示速度 */
    /**
     * Scene number whose tiles are currently prerendered in tileImages.
     */
    private int cachedState; /* 记录当前关卡显示所需的图块画面状态 */

    /**
     * Entry 0 is the fixed far layer and entry 1 the scrolling layer, each {{0}, frames}; paintSky
     * draws the frames of both.
     */
    int backdrops[][][] = null; /* 背景图块画面集 */

    /**
     * Each slot is null or {params, frames}; params hold type, x, y, owner id, x speed or step,
     * frame divider, frame index and y speed, in that order.
     */
    public int effects[][][] = new int[20][][];  /* 效果表 */

    /**
     * sections is the number of scenes; every scene number later given to loadStage indexes
     * cellFlags and so must be below it.
     */
    public Stage(GameScreen canvas, int sections) {
        /* 初始化资源 */
        this.canvas = canvas; /* 引擎模块句柄 */
        viewState = new short[12]; /* 视图状态 */
        tileRefs = new byte[2][]; /* 图块层与NPC层图形体系句柄 */
        screenBounds = new short[4]; /* 设置当前游戏界面边界范围 */
        screenBounds[0] = 0;
        screenBounds[1] = 0;
        screenBounds[2] = GameScreen.screenWidth;
        screenBounds[3] = GameScreen.screenHeight;
        cellFlags = new byte[sections][];
        units = new Vector();
        sortedSprites = new Vector();
        player = new PlayScene(this);
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Interprets each int of section as one command, in array order. Bits 28-31 must equal
     * eventType; bits 24-26 give a match value, where 0 always matches and any other value is
     * compared with p2 if bit 27 is set, else with p1; bits 20-23 select the command and the low
     * 20 bits are its operands. Returns true after a scene change, or when any entry matched an
     * event of type 4.
     */
    boolean runCommands(int[] section, int eventType, int p1, int p2, String sectionTexts[], Unit controller) {

        /* No section to process! */
        if (section == null || p1 == 7) return false;
        boolean ack = false;
        /* do all console set for this section */
        for (int ip = 0; ip < section.length; ip++) {

            /* it matches with this section? */
            if (((section[ip] >> 28) & 0x000f) != eventType) continue;

            /* not the specific value we are waiting for? */
            byte cond = (byte) ((section[ip] >> 24) & 0x000007);
            // Example: 0x19100000 has event type 1, bits 24-27 equal to 9 so bit 27 is set with
            // match value 1, and command 1; it runs for event 1 only when p2 is 1 and then changes
            // scene.
            if (!((cond == 0)
                    || (((section[ip] >> 27) & 0x00000001) != 0 ?
                p2 == cond :
                p1 == cond)))
                continue;

            //需要player攻击动作复位
            if (eventType == 4) {
                // Event type 4 returns the player to the action in state[9] and discards pending
                // input before the command itself runs.
                player.applyAction(player.state[9], 0);
                canvas.resetInput();
                ack = true;
            }

            // Bits 20-23 select the command.
            switch ((section[ip] >> 20) & 0x0000000f) {

                /* 打印命令 */
                case 0: {
                    // Bits 2-9 index sectionTexts. A multi-line text is shown one line at a time.
                    int index = (section[ip] >> 2) & 0x000000ff;
                    //如果文本包含换行，分行后依次输出
                    String[] tmpstrs = canvas.splitLines(sectionTexts[index]);
                    // A line starting with '@' belongs to the controller and one starting with '^'
                    // to the player; the mark is removed and that unit's secondary frames go to
                    // the dialog. An '@' line with no controller is shown with its mark.
                    for (int k = 0; k < tmpstrs.length; k++) {
                        int[] onframe = null;
                        char tag = tmpstrs[k].charAt(0);
                        if (tag == '@' && controller != null) {
                            onframe = controller.getSecondaryFrames();
                            tmpstrs[k] = tmpstrs[k].substring(1);
                        } else if (tag == '^') {
                            onframe = player.getSecondaryFrames();
                            tmpstrs[k] = tmpstrs[k].substring(1);
                        }
                        canvas.showTextDialog(tmpstrs[k], onframe);
                    }
                    break;
                }

                /* 清理旧资源并装入新资源(换场) */
                case 1: {
                    // Layout is scene(6 bits at 14), column(6 at 8), row(6 at 2), facing(2 at 0).
                    int scene = (section[ip] >> 14) & 0x0000003f;
                    // Example: low bits 0x832D decode to scene 2, column 3, row 11 and facing 1.
                    byte column = (byte) ((section[ip] >> 8) & 0x0000003f);
                    byte row = (byte) ((section[ip] >> 2) & 0x0000003f);
                    byte facing = (byte) (section[ip] & 0x00000003);
                    // Event 3 runs for the enemy script and the units of the old scene before
                    // loadStage replaces them.
                    spawnWave(3, true);
                    updateActors(3, 0);
                    /* 设置变换状态标识 */
                    transitioning = true;
                    /* 载入新关卡 */
                    loadStage(scene, column, row, facing);
                    /* 设置视图位置 */
                    scrollTo(column, row, true, true);
                    /* 清除角色及图块活动区 */
                    sortedSprites.removeAllElements();
                    /* 重新计算角色集 */
                    insertSprite(player);
                    dirtyFlags = 0x7f;
                    // Returning at once leaves the rest of the section unrun, since it belongs to
                    // the scene just left.
                    return true;
                }

                /* 设置计时器 */
                case 2: {
                    // A unit timer goes into the controller's pos[2]; otherwise counter 5 is used
                    // for the enemy script and counter 4 for any other section, and update fires
                    // event 8 on that same script when the counter reaches zero.
                    int delay = (section[ip]) & 0x000fffff;
                    if (controller != null) {
                        /* 个体时间 */
                        controller.pos[2] = (short) delay;
                    }
                    /* 如现在是只处理敌人变数的场合，设定有效的敌人时间 */
                    else if (section == spawnData[0])
                        packedCounter(5, delay, true);
                    else packedCounter(4, delay, true);
                    break;
                }

                /* 进度控制位 */
                case 3: {
                    // Stores the 4-bit value in flag slot of scene group; when group is the
                    // current scene, each unit whose state[8] equals slot is passed the new value
                    // through onEvent.
                    int group = (section[ip] >> 12) & 0x000000ff;
                    int slot = (section[ip] >> 4) & 0x000000ff;
                    int bit = section[ip] & 0x0000000f;
                    cellFlag(group, slot, bit, true);
                    /* 取值改变后，检查更新触发器所监视的单位 */
                    if (group == packedCounter(2, 0, false))
                        for (int i = 0; i < units.size(); i++) {
                            Unit unit = (Unit) units.elementAt(i);
                            if (unit.state[8] == slot)
                                unit.onEvent(bit);
                        }
                    break;
                }

                /* 主角状态 */
                case 4: {
                    player.setStatus(0, section[ip] & 0x000fffff);
                    break;
                }

                /* 设置控制角色的动作 */
                case 5: {
                    if (controller != null) {
                        // Example: an operand of 345 in bits 2-11 gives state[17] = 3 and
                        // state[18] = 45; the split is only made for units whose action type is 20
                        // or more, and a zero operand leaves both alone.
                        controller.state[5] = (byte) ((section[ip] >> 12) & 0x000000ff);
                        int pts = (section[ip] >> 2) & 0x000003ff;
                        if (pts != 0 && controller.getActionType() >= 20) {
                            controller.state[17] = (byte) (pts / 100);
                            controller.state[18] = (byte) (pts - controller.state[17] * 100);
                        }
                        controller.applyAction((section[ip]) & 0x00000003, 0);
                    }
                    break;
                }

                /* 调整主角数值 */
                case 6: {
                    int sectIndex = (section[ip] >> 10) & 0x000003ff;
                    int sectLine = (section[ip]) & 0x000003ff;
                    player.canSpawn(sectIndex, sectLine, true);
                    break;
                }

                /* 主角参数设置 */
                case 7: {
                    player.setParameter(section[ip] & 0x000fffff);
                    break;
                }

                /* 设置关卡单元状态 */
                case 8: {
                    // A scene without a flag array is skipped entirely. The flag is written only
                    // for a key of 1..7, but units of the current scene whose state[8] equals
                    // value get state[7] = -1 even when the key is 0.
                    int group = packedCounter(2, 0, false);
                    int index = (section[ip] >> 12) & 0x000000ff;
                    int value = (section[ip]) & 0x000001ff;
                    int key = (section[ip] >> 9) & 0x00000007;
                    if (cellFlags[index] == null) break;
                    else if (key > 0) cellFlags[index][value] = (byte) key;
                    if (index == group)
                        for (int k = 0; k < units.size(); k++) {
                            Unit unit = (Unit) units.elementAt(k);
                            if (unit.state[8] == value)
                                unit.state[7] = -1;
                        }
                    break;
                }

                /* 保存游戏 */
                case 9: {
                    saveGame(section[ip] & 0x000fffff);
                    break;
                }

                /* (存储非0~7)操作 */
                case 10: {
                    // Example: index 70 clears bit 6 of flagBits[2] and then sets it to the low
                    // bit of the entry; valid indices are 0..1023.
                    int index = (section[ip] >> 1) & 0x0007ffff;
                    int bit = (section[ip]) & 0x00000001;
                    int byteIndex = index / 32;
                    int bitIndex = index % 32;
                    flagBits[byteIndex] &= ~(0x00000001 << bitIndex);
                    flagBits[byteIndex] |= bit << bitIndex;
                    break;
                }

                /* 购买选择对话框 */
                case 11: {
                    // A positive price that canSpawn(option, -price, false) refuses, or a declined
                    // prompt, reruns this section with event 10; acceptance reruns it with event
                    // 9. The nested call passes the same p1 and p2, so entries keyed on them still
                    // match.
                    int prompt = (section[ip] >> 14) & 0x0000003f;
                    int option = (section[ip] >> 8) & 0x0000003f;
                    int price = (section[ip]) & 0x000000ff;
                    if (price > 0 && !player.canSpawn(option, -price, false) ||
                            !canvas.showConfirm(sectionTexts[prompt]))
                        runCommands(section, 10, p1, p2, sectionTexts, controller);
                    else
                        runCommands(section, 9, p1, p2, sectionTexts, controller);
                    break;
                }

                /* 系统消息选择框; 第一行为内容，其余各行为选项 */
                case 12: {
                    // A positive cost that canSpawn refuses skips the dialog. The chosen index is
                    // passed as both p1 and p2 with event 11, so an entry with match value n runs
                    // for choice n and one with 0 runs for any choice; a negative result runs
                    // nothing, and a text of a single line shows no dialog.
                    int index = (section[ip] >> 14) & 0x0000003f;
                    int type = (section[ip] >> 8) & 0x0000003f;
                    int cost = (section[ip]) & 0x000000ff;
                    if (!(cost > 0 && !player.canSpawn(type, cost, false))) {
                        String[] lines = canvas.splitLines(sectionTexts[index]);
                        if (lines.length > 1) {
                            String content = lines[0];
                            String[] items = new String[lines.length - 1];
                            for (int i = 0; i < items.length; i++)
                                items[i] = lines[i + 1];
                            int sel = canvas.showChoice(content, items);
                            if (sel >= 0)
                                runCommands(section, 11, sel, sel, sectionTexts, controller);
                        }
                    }
                    break;
                }

                /* (即时)传送角色 */
                case 13: {
                    byte column = (byte) ((section[ip] >> 10) & 0x000003ff);
                    byte row = (byte) ((section[ip]) & 0x000003ff);
                    // Moves the player without scrolling or setting dirty bits; tileToScreen
                    // writes the new screen position straight into player.pos.
                    player.state[0] = column;
                    player.state[1] = row;
                    tileToScreen(column, row, player.pos);
                    break;
                }

                /* 关卡数据覆盖 */
                case 14: {
                    // Arguments are column, row, layer and a 6-bit value, so a command can write
                    // values up to 63 only.
                    setTileField(
                            (section[ip] >> 14) & 0x0000003f,
                            (section[ip] >> 8) & 0x0000003f,
                            (section[ip] >> 6) & 0x00000003,
                            section[ip] & 0x0000003f);
                    break;
                }
            }
        }

        return ack;
    }

    /* 地图初始化 */

    void startStage(int sect) {
        /* 清除现有角色 */
        spawnWave(3, true);
        // Unlike a scripted scene change, the player is placed at column 1 of baseRow, facing 0.
        updateActors(3, 0);
        /* 设置变换状态标识 */
        transitioning = true;
        //关卡装入
        loadStage(sect, 1, baseRow, 0);
        //设置视图位置
        scrollTo(1, baseRow, true, true);
        /* 清除图块地图及角色 */
        sortedSprites.removeAllElements();
        /* 重新描写图块画面和角色 */
        insertSprite(player);
        // Saving here means loadSaved, which ends in startStage, also rewrites the stored record.
        saveGame(0);
        dirtyFlags = 0x7f;
    }


    /* 读取图块栏目定义图块地图 */

    private boolean loadStage(int sect, int column, int row, int facing) {
        /* 设置图形环境 */
        if (!canvas.loadStage(sect, this, true)) {
            // On failure text 9 is shown with the scene number and ready is set, which makes
            // update return at once until a later load or reset clears it.
            String[] params = {sect + ""};
            canvas.showTextDialog(canvas.formatText(canvas.textTable[9], params),
                    (int[]) null);
            ready = true;
            return false;
        }
        /* 设置状态标志 */
        bufferValid = false;
        /*  保留图块排列根据图块类型 */
        switch (tileInfo[0]) { /* tileStyle */
            // Example: style 2 with a tile width of 44 gives 24-pixel square cells, and style 4
            // with a width of 22 gives 16-pixel cells.
            case 2:
                tileSize[0] = tileSize[1] = (byte) (tileInfo[10] * 24 / 44);
                break;
            case 3:
                tileSize[0] = tileSize[1] = (byte) (tileInfo[10] * 24 / 42);
                break;
            case 4:
                tileSize[0] = tileSize[1] = (byte) (tileInfo[10] * 24 / 33);
                break;
            case 5:
                tileSize[0] = tileSize[1] = (byte) tileInfo[10];
                break;
            default:
                tileSize[0] = (byte) tileInfo[10];
                tileSize[1] = (byte) tileInfo[11];
                break;
        }

        /* 记录当前关卡号 */
        packedCounter(2, sect, true);
        // Clears both 16-bit timers so none carries over into the new scene.
        counters[2] = 0;
        /* 输入主角角色画面 */
        if (tileRefs[1].length > 0) {
            // A negative column keeps the player where it is and only swaps in the frame group of
            // the new scene.
            byte keySect = tileRefs[1][0];
            if (column >= 0) {
                player.initPath(column, row, canvas.frameGroups[keySect], canvas.frameOffsets[keySect], 0, null);
                player.applyAction(facing, 0);
            } else {
                player.frames = canvas.frameGroups[keySect];
                player.config = canvas.frameOffsets[keySect];
            }
        }

        /* 设置空敌人阵营 */
        units.removeAllElements();

        /* 设置有关变量都为预定状态 */
        if (cellFlags[sect] == null) {
            // A scene seen for the first time gets one flag per spawn entry plus one, all set to
            // 1. Counter 0 (the mode) becomes MODE_FIRST_VISIT; a scene already visited gets
            // MODE_REVISIT.
            cellFlags[sect] = new byte[spawnData.length + 1];
            for (int i = 0; i < cellFlags[sect].length; i++) {
                cellFlags[sect][i] = 1;
            }
            packedCounter(0, MODE_FIRST_VISIT, true);
        } else
            packedCounter(0, MODE_REVISIT, true);

        /* 配置图格定义 */
        for (int line2 = 0; line2 < tileGrid.length; line2++)
            for (int row2 = 0; row2 < tileGrid[line2].length; row2++) {
                // Each cell with a non-zero unit-frame or unit-script layer spawns one unit there;
                // a frame ref of 0 gives a unit without frames, which findSpriteAt skips and
                // findBlocker tests through update(4, 0).
                int refLayer1 = (tileGrid[line2][row2] >> tileInfo[3]) & layerMasks[2];
                int refLayer3 = (tileGrid[line2][row2] >> tileInfo[4]) & layerMasks[3];
                if (refLayer1 > 0 || refLayer3 > 0) {
                    Unit unit = new Unit(this, 0, 0);
                    /* 依照图格定义载入角色 */
                    int refHead = 0;
                    int frames[][] = null;
                    /* 图格号为0时角色不带画面 */
                    if (refLayer1 > 0) {
                        byte keySect = tileRefs[1][refLayer1 - 1];
                        refHead = canvas.frameOffsets[keySect];
                        frames = canvas.frameGroups[keySect];
                    }
                    // initPath receives the column first (row2 is the inner, column index) and the
                    // scene's flag array.
                    unit.initPath(row2, line2, frames, refHead,
                            refLayer3, cellFlags[sect]);
                    units.addElement(unit);
                }
            }


        backdrops = null;

        /* 重设背景推进状态 */
        scrollProgress = 0;
        scrollLocked = false;

        /* 属性点分配状态 */
        canvas.inPointsMode = false;
        canvas.pointCounts = new int[]{0, 0, 0, 0, 0, 0};

        phase = 0;
        player.flags = 0;


        /* 第 11 关使用特殊动画 */
        if (sect == 11) {
            player.animFrames[0] = new int[]{0x0000, 0x0004};
            player.animFrames[1] = frameFor(3, 0);
        }

        /* 重置主角动画槽 */
        for (int i = 0; i < 4; i++)
            player.clearSlot(i);

		/* 初始背景滚动屏 */
        backdrops = new int[2][][];
        backdrops[0] = new int[2][];   /* 固定远景 */
        backdrops[0][0] = new int[]{0};
        // Backdrop frames come from group tileRefs[1][1]: the far layer uses its last frame list
        // and the scrolling layer its first.
        backdrops[0][1] = frameFor(1, -1);
        backdrops[1] = new int[2][];   /* 滚动背景 */
        backdrops[1][0] = new int[]{0};
        backdrops[1][1] = frameFor(1, 0);

        return true;

    }

    /* 用逻辑坐标指定位置，检查该范围内有无角色 */

    Unit findSpriteAt(int x, int y, int w, int h, Unit sprite, Vector list) {
        // Builds a box of half extents w and h around the point in plane coordinates. A sprite
        // other than the player tests only the player; the player tests units with frames and a
        // non-zero state[10], returning the first hit, or, when list is given, adding every hit to
        // it and returning null.
        short pos[] = screenToTile(x, y, null, false);
        int xShift = 0;
        int yShift = 0;
        /* 配置检查区域 */
        short r[] = {
                (short) (pos[0] - w),
                (short) (pos[1] - h),
                (short) (pos[0] + w),
                (short) (pos[1] + h)
        };

        if (sprite != player) {
            /* 非主角只检查主角 */
            if (player.collidesWith(r, xShift, yShift))
                return player;
        } else {
            for (int i = 0; i < units.size(); i++) {
                Unit unit = (Unit) units.elementAt(i);
                if (unit.state[10] != 0 && unit.frames != null) {
                    if (unit.collidesWith(r, xShift, yShift)) {
                        if (list == null) return unit;
                        list.addElement(unit);
                    }
                }
            }
        }

        return null;
    }

    /* 用逻辑坐标指定图格，并检查它是否在显示幕内 */

    boolean fitsInView(int x, int y, int w, int h) {
        // True when the box lies within the map width and within the plane band 160..272; unlike
        // the two checks below it ignores the view offset.
        short pos[] = screenToTile(x, y, null, false);
        short r[] = {
                (short) (pos[0] - w),
                (short) (pos[1] - h),
                (short) (pos[0] + w),
                (short) (pos[1] + h)
        };
        if (r[0] < 0
                || r[1] < 160
                || r[2] > viewState[10] * tileSize[0]
                || r[3] > 272) return false;
        return true;
    }

    /**
     * Like fitsInBounds but against the screen widened by margin on each side, with the vertical
     * band starting at 128.
     */
    boolean fitsInViewMargin(int x, int y, int w, int h, int margin) {
        short pos[] = screenToTile(x, y, null, false);
        short r[] = {
                (short) (pos[0] - w),
                (short) (pos[1] - h),
                (short) (pos[0] + w),
                (short) (pos[1] + h)
        };
        if (r[0] + viewState[6] < -margin
                || r[1] < 128
                || r[2] + viewState[6] > GameScreen.screenWidth + margin
                || r[3] > 272) return false;
        return true;
    }

    /**
     * True when the box, shifted by the horizontal view offset, lies fully on screen and within
     * the plane band 160..272.
     */
    boolean fitsInBounds(int x, int y, int w, int h) {
        short pos[] = screenToTile(x, y, null, false);
        short r[] = {
                (short) (pos[0] - w),
                (short) (pos[1] - h),
                (short) (pos[0] + w),
                (short) (pos[1] + h)
        };
        if (r[0] + viewState[6] < 0
                || r[1] < 160
                || r[2] + viewState[6] > GameScreen.screenWidth
                || r[3] > 272) return false;
        return true;
    }


    /* 用逻辑坐标指定位置，检查该处是否被阻挡。

	返回: 超出关卡范围或碰到障碍图格时为 sprite
		  碰到其他角色时为该角色
		  否则为 null
     */

    Unit findBlocker(int row, int line, int w, int h, Unit sprite, boolean checkFram) {
        // pos is viewState, so the point is copied into x and y before later calls can overwrite
        // it; xShift and yShift give the cell holding the point.
        short pos[] = screenToTile(row, line, null, false);
        short x = pos[0];
        short y = pos[1];
        int xShift = (pos[0] / tileSize[0]);
        int yShift = (pos[1] / tileSize[1]);
       /* 配置检查区域 */
        short r[] = {
                (short) (pos[0] - w),
                (short) (pos[1] - h),
                (short) (pos[0] + w),
                (short) (pos[1] + h)
        };

        /* 超出关卡四角范围 */
        if (r[0] < 0
                || r[1] < 0
                || r[2] >= viewState[10] * tileSize[0]
                || r[3] >= viewState[11] * tileSize[1])
            return sprite;

        /* 检查该格处有无角色 */
        if (sprite != player
                && player.collidesWith(r, xShift, yShift))
            return player;

        // The first overlapping unit blocks; with checkFram a unit without frames blocks only when
        // update(4, 0) returns true, otherwise the search goes on.
        for (int k = 0; k < units.size(); k++) {
            Unit unit = (Unit) units.elementAt(k);
            if (unit != sprite && unit.collidesWith(r, xShift, yShift)) {
                if (!checkFram || unit.frames != null) return unit;
                if (unit.update(4, 0)) return unit;
            }
        }


        /* 检查该格处是否为有障碍图格 */
        byte dw = (byte) (tileSize[0] >> 1);
        byte dh = (byte) (tileSize[1] >> 1);
        int centerX = xShift * tileSize[0] + dw;
        int centerY = yShift * tileSize[1] + dh;
        int dx = x - centerX;
        int dy = y - centerY;
        int dz = -1;
        int dv = -1;
        int kx = ((xShift - 1) * tileSize[0]);
        int ky = ((yShift - 1) * tileSize[1]);
        if (dx > 0) {
            dz++;
            kx += tileSize[0];
        }
        if (dy > 0) {
            dv++;
            ky += tileSize[1];
        }

           /* 图格可阻挡区的集合 */
        byte bounds[][] = {
                {0, 0},
                {dw, 0},
                {dw, dh},
                {0, dh}
        };
        for (int v = 0; v < 2; v++) {
            for (int z = 0; z < 2; z++) {
                int tx = xShift + dz + z;
                if (tx < 0 || tx >= viewState[10]) continue;
                int ty = yShift + dv + v;
                if (ty < 0 || ty >= viewState[11]) continue;

                /* 检查是否阻挡该图格的物件 */
                int oref = ((tileGrid[ty][tx] >> (tileInfo[2])) & layerMasks[1]);
                if (oref > 0) {
                    byte ref = tileRefs[0][oref - 1];
                    int coll = canvas.frameOffsets[ref];
                    // Bits 4-9 of the object's frame offset equal to zero mean the object fills
                    // its cell; otherwise bits 16-23 and 24-31 are the half width and half height
                    // of a box centred in the cell.
                    int face = ((coll >> 4) & 0x0000003f);
                    if (face == 0) { /*该物件占整个图格 */
                        short r2[] = {
                                (short) (kx + z * tileSize[0]),
                                (short) (ky),
                                0, 0
                        };
                        r2[2] = (short) (r2[0] + tileSize[0]);
                        r2[3] = (short) (r2[1] + tileSize[1]);
                        if (GameScreen.intersectRect(r, r2)) return sprite;
                    } else { /* 该物件只占图格的一部分 */
                        int boxw = ((coll >> 16) & 0x000000ff);
                        int boxh = ((coll >> 24) & 0x000000ff);
                        int boxx = kx + (tileSize[0] >> 1) + z * tileSize[0];
                        int boxy = ky + (tileSize[1] >> 1);
                        short r2[] = {
                                (short) (boxx - boxw),
                                (short) (boxy - boxh),
                                (short) (boxx + boxw),
                                (short) (boxy + boxh)
                        };

                        if (GameScreen.intersectRect(r, r2)) return sprite;
                    }
                }

                   /* 检查图格本身是否可通行 */
                short r2[] = {
                        (short) (kx + z * tileSize[0]),
                        (short) (ky),
                        0, 0
                };
                r2[2] = (short) (r2[0] + tileSize[0]);
                r2[3] = (short) (r2[1] + tileSize[1]);
                if (GameScreen.intersectRect(r, r2)) {
                    // A ground ref of 0 blocks, as does a block mask of 15; any other non-zero
                    // mask blocks only its set quadrants, each shrunk by 2 pixels on every side,
                    // so a mask of 0x5 blocks the top-left and bottom-right quarters.
                    int obst = ((tileGrid[ty][tx] >> (tileInfo[1])) & layerMasks[0]) * 2;
                    if (obst < 2) return sprite;
                    if (tileImageIds[obst - 1] == 15) return sprite;
                    else if (tileImageIds[obst - 1] != 0) {
                        for (int i = 0; i < 4; i++) {
                            if (((tileImageIds[obst - 1] >> i) & 0x1) != 0) {
                                short r3[] = {
                                        (short) (kx + z * tileSize[0] + bounds[i][0] + 2),
                                        (short) (ky + bounds[i][1] + 2),
                                        0, 0
                                };
                                r3[2] = (short) (r3[0] + dw - 4);
                                r3[3] = (short) (r3[1] + dh - 4);
                                if (GameScreen.intersectRect(r, r3)) return sprite;
                            }
                        }
                    }
                }
            }
            // ky moves down one row after both columns are tested; the column offset is applied
            // through z inside the loop.
            ky += tileSize[1];
        }

        return null;
    }


    /* 更改地图中指定格的图层字段值 */

    boolean setTileField(int column, int row, int layer, int value) {
        // Writes value into the given layer of cell (column, row).
        // Returns false for a bad layer, an empty mask or an out-of-range cell.
        if (layer < 0 || layer > 4) return false;
        int mask = layerMasks[layer];
        if (mask == 0)
            return false;

        byte bits = tileInfo[layer + 1];
        if (column < 0 || row < 0 || row >= tileGrid.length || column >= tileGrid[row].length)
            return false;
        else {
            // Example: with tileInfo[2] = 8 and layerMasks[1] = 0xff, writing 5 to layer 1 clears
            // bits 8-15 and sets them to 0x05; bits of value outside the mask are dropped.
            int ref = value & mask;
            tileGrid[row][column] &= ~(mask << bits);
            tileGrid[row][column] |= ref << bits;
        }

        return true;
    }

    /* 用循环缓冲区描写当前视图内的图块 */

    public synchronized void paintFrame(Graphics g) {

        // The ground is kept in a screen-sized buffer that wraps: after a scroll only the newly
        // exposed strips are painted, and the screen is assembled from the four parts around
        // (bgOffsetX, bgOffsetY).
        int winW = GameScreen.screenWidth;
        int winH = screenBounds[3];
        int tx0 = -viewState[6];
        int ty0 = -viewState[7];

        /* 有必要更新图格画面 */
        if (buffer == null) {
            buffer = Image.createImage(winW, winH);
            bufferValid = false;
        }

        if (!bufferValid) { /* first time */
            /* back to initial position */
            bgOffsetY = 0;
            bgOffsetX = 0;

            /* update image if new level */
            int state = packedCounter(2, 0, false);
            // Tiles are prerendered only when useImages is set and the scene number in packed
            // counter 2 differs from the cached one; image k is drawn from id 2k, the drawing
            // entry of ground ref k+1.
            if (useImages && cachedState != state) {
                cachedState = state;
                tileImages =
                        new Image[tileImageIds.length / 2];
                for (int k = 0; k < tileImages.length; k++) {
                    tileImages[k] =
                            Image.createImage(tileSize[0], tileSize[1]);
                    Graphics bg = tileImages[k].getGraphics();
                    canvas.drawTile(bg, tileImageIds[k * 2],
                            tileSize[0] / 2, tileSize[1] / 2,
                            null, 0);
                }
            }

            /* fill in the screen for the first time */
            lastX = tx0;
            lastY = ty0;
            Graphics bg = buffer.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, winW, winH);
            paintTiles(bg, 0, 0,
                    new short[]{0, 0, (short) winW, (short) winH});
            bufferValid = true;
        } else if (lastX != tx0 || lastY != ty0) {
            /* small piece in each direction for scrolling */
            int dx = tx0 - lastX;
            int dy = ty0 - lastY;
            lastX = tx0;
            lastY = ty0;
            bgOffsetX += dx;
            bgOffsetY += dy;
            // When the wrap point is crossed the exposed strip is split, and doubleWidthX or
            // doubleHeightY holds the part before the wrap. Example with a 240-pixel buffer:
            // offset 10 and dx = -16 give -6, so doubleWidthX = 10 and the offset becomes 234.
            int doubleWidthX = 0;
            int doubleHeightY = 0;
            if (bgOffsetX < 0) {
                doubleWidthX = bgOffsetX - dx;
                bgOffsetX += winW;
            } else if (bgOffsetX > winW) {
                doubleWidthX = winW - (bgOffsetX - dx);
                bgOffsetX -= winW;
            }
            if (bgOffsetY < 0) {
                doubleHeightY = bgOffsetY - dy;
                bgOffsetY += winH;
            } else if (bgOffsetY > winH) {
                doubleHeightY = winH - (bgOffsetY - dy);
                bgOffsetY -= winH;
            }

            Graphics bg = buffer.getGraphics();

            /* 横向滚动时补绘新露出的区域 */
            if (dx < 0) {
                if (doubleWidthX != 0) {
                    paintTiles(bg, dx + doubleWidthX, bgOffsetY,
                            new short[]{(short) -(dx + doubleWidthX),
                                    0, (short) -dx, (short) (winH - bgOffsetY)});
                    paintTiles(bg, dx + doubleWidthX, -(winH - bgOffsetY),
                            new short[]{(short) -(dx + doubleWidthX),
                                    (short) (winH - bgOffsetY), (short) -dx, (short) winH});
                }
                paintTiles(bg, bgOffsetX, bgOffsetY,
                        new short[]{0, 0, (short) -dx, (short) (winH - bgOffsetY)});
                paintTiles(bg, bgOffsetX, -(winH - bgOffsetY),
                        new short[]{0, (short) (winH - bgOffsetY), (short) -dx, (short) winH});
            }
            else if (dx > 0) {
                if (doubleWidthX != 0) {
                    paintTiles(bg, doubleWidthX, bgOffsetY,
                            new short[]{(short) (winW - doubleWidthX * 2),
                                    0, (short) (winW - doubleWidthX), (short) (winH - bgOffsetY)});
                    paintTiles(bg, doubleWidthX, -(winH - bgOffsetY),
                            new short[]{(short) (winW - doubleWidthX * 2),
                                    (short) (winH - bgOffsetY), (short) (winW - doubleWidthX), (short) winH});
                }
                paintTiles(bg, -winW + bgOffsetX, bgOffsetY,
                        new short[]{(short) (winW - dx), 0, (short) winW, (short) (winH - bgOffsetY)});
                paintTiles(bg, -winW + bgOffsetX, -(winH - bgOffsetY),
                        new short[]{(short) (winW - dx), (short) (winH - bgOffsetY), (short) winW, (short) winH});
            }
            /* 纵向滚动时补绘新露出的区域 */
            if (dy < 0) {
                if (doubleHeightY != 0) {
                    paintTiles(bg, bgOffsetX, dy + doubleHeightY,
                            new short[]{0, (short) -(dy + doubleHeightY),
                                    (short) (winW - bgOffsetX), (short) -dy});
                    paintTiles(bg, -(winW - bgOffsetX), dy + doubleHeightY,
                            new short[]{(short) (winW - bgOffsetX), (short) -(dy + doubleHeightY),
                                    (short) winW, (short) -dy});
                }
                paintTiles(bg, bgOffsetX, bgOffsetY,
                        new short[]{0, 0, (short) (winW - bgOffsetX), (short) -dy});
                paintTiles(bg, -(winW - bgOffsetX), bgOffsetY,
                        new short[]{(short) (winW - bgOffsetX), 0, (short) winW, (short) -dy});
            }
            else if (dy > 0) {
                if (doubleHeightY != 0) {
                    paintTiles(bg, bgOffsetX, doubleHeightY,
                            new short[]{0, (short) (winH - doubleHeightY * 2),
                                    (short) (winW - bgOffsetX), (short) (winH - doubleHeightY)});
                    paintTiles(bg, -(winW - bgOffsetX), doubleHeightY,
                            new short[]{(short) (winW - bgOffsetX), (short) (winH - doubleHeightY * 2),
                                    (short) winW, (short) (winH - doubleHeightY)});
                }
                paintTiles(bg, bgOffsetX, -(short) (winH - bgOffsetY),
                        new short[]{0, (short) (winH - dy), (short) (winW - bgOffsetX), (short) (winH)});
                paintTiles(bg, -(winW - bgOffsetX), -(short) (winH - bgOffsetY),
                        new short[]{(short) (winW - bgOffsetX), (short) (winH - dy), (short) winW, (short) winH});
            }
        }

        /* 分四块绘制循环缓冲区 */
        g.setClip(0, 0, (winW - bgOffsetX), (winH - bgOffsetY));
        g.drawImage(buffer, -bgOffsetX, -bgOffsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(winW - bgOffsetX, 0, bgOffsetX, (winH - bgOffsetY));
        g.drawImage(buffer, winW - bgOffsetX, -bgOffsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, winH - bgOffsetY, (winW - bgOffsetX), bgOffsetY);
        g.drawImage(buffer, -bgOffsetX, winH - bgOffsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(winW - bgOffsetX, winH - bgOffsetY, bgOffsetX, bgOffsetY);
        g.drawImage(buffer, winW - bgOffsetX, winH - bgOffsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, winW, winH);

    }

    /**
     * r is a screen region; the tile range covering it is found first, then r is shifted by (dx,
     * dy) into buffer coordinates and used as the clip. Each row is drawn from its last column
     * back to the first, the order paintBackTiles uses, and the caller's clip is restored at the
     * end.
     */
    private void paintTiles(Graphics g, int dx, int dy, short r[]) {
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int tx0 = ((r[0] - viewState[6]) / tileSize[0]
                + viewState[6] / tileSize[0]),
                ty0 = ((r[1] - viewState[7]) / tileSize[1]
                        + viewState[7] / tileSize[1]);
        int tx1 = ((r[2] - viewState[6] - 1) / tileSize[0]
                + viewState[6] / tileSize[0]),
                ty1 = ((r[3] - viewState[7] - 1) / tileSize[1]
                        + viewState[7] / tileSize[1]);
        r[0] += dx;
        r[1] += dy;
        r[2] += dx;
        r[3] += dy;
        if (tileGrid == null) {
            return;
        }
           /* 只描写区域内的图块 */
        tileToScreen(viewState[4] - 1, viewState[3], null);
        int halfW = tileInfo[10] >> 1;
        int halfH = tileInfo[11] >> 1;
        for (int ty = ty0 + viewState[3]; ty < 1 + ty1 + viewState[3]; ty++) {
            for (int tx = tx1 + viewState[2]; tx >= tx0 + viewState[2]; tx--) {
                int tpx = viewState[0] + viewState[6] + tileInfo[9] * (ty - viewState[3]) + (tx - (viewState[4] - 1)) * tileInfo[6],
                        tpy = viewState[1] + viewState[7] + tileInfo[8] * (ty - viewState[3]) + (viewState[4] - 1 - tx) * tileInfo[7];
                // Only styles 2 and above are culled against screenBounds here.
                if (tileInfo[0] >= 2
                        && (tpx + halfW < screenBounds[0]
                        || tpy + halfH < screenBounds[1]
                        || tpx - halfW > screenBounds[2]
                        || tpy - halfH > screenBounds[3]))
                    continue;
                if (ty < 0 || ty >= tileGrid.length)
                    continue;
                if (tx < 0 || tx >= tileGrid[0].length)
                    continue;
                // tref is twice the ground ref r, so id tref-2 and image tref/2-1 both address r's
                // drawing entry; ref 0 and refs past the table are skipped.
                int tref = ((tileGrid[ty][tx] >> tileInfo[1]) & layerMasks[0]) * 2;
                if (tref <= 0 || tref > tileImageIds.length) continue;
                if (useImages) {
                    g.setClip(r[0], r[1], r[2] - r[0], r[3] - r[1]);
                    g.drawImage(tileImages[tref / 2 - 1], tpx + dx, tpy + dy, Graphics.VCENTER | Graphics.HCENTER);
                } else
                    canvas.drawTile(g, tileImageIds[tref - 2], tpx + dx, tpy + dy, r, 0);

            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /* 描写所有的背层图块 */
    private void paintBackTiles(Graphics g) {
        // Draws the ground layer straight to g over the visible range. Stepping one column back
        // moves a tile left by tileInfo[6] and down by tileInfo[7], each new row adds tileInfo[9]
        // and tileInfo[8], and style 5 shifts even rows by half a tile.
        if (tileGrid == null) {
            return;
        }

        /* 指定初始点 */
        tileToScreen(viewState[4] - 1, viewState[3], viewState);
        int y = viewState[0] + viewState[6];
        int z = viewState[1] + viewState[7];

        /* 显示地面图格 */
        int halfW = tileInfo[10] >> 1;
        int halfH = tileInfo[11] >> 1;
        for (int i = viewState[3]; i < viewState[5]; i++) {
            int xtm = y;
            int ytm = z;
            if (tileInfo[0] == 5 && i % 2 == 0)
                xtm += tileInfo[10] >> 1;
            for (int j = viewState[4] - 1; j >= viewState[2]; j--) {
                if (tileInfo[0] >= 2) {
                    if (xtm + halfW <= screenBounds[0]
                            || ytm + halfH <= screenBounds[1]
                            || xtm - halfW >= screenBounds[2]
                            || ytm - halfH >= screenBounds[3]) {
                        // Culled tiles still advance the position so the tiles after them stay
                        // aligned.
                        xtm -= tileInfo[6];
                        ytm += tileInfo[7];
                        continue;
                    }
                }
                int t = ((tileGrid[i][j] >> tileInfo[1])
                        & layerMasks[0]) * 2;
                if (t > 0 && t <= tileImageIds.length) {
                    canvas.drawTile(g, tileImageIds[t - 2],
                            xtm, ytm, screenBounds, 0);
                }
                xtm -= tileInfo[6];
                ytm += tileInfo[7];
            }
            y += tileInfo[9];
            z += tileInfo[8];
        }
    }

    /**
     * Walks cells in the same order as paintBackTiles, drawing each cell's object and then every
     * sorted sprite whose cell comes no later in that walk (row ascending, column descending).
     * This depends on sortedSprites being in that order; sprites reached at a culled cell are
     * passed over without painting.
     */
    private void paintSpriteLayer(Graphics g) {
        if (tileGrid == null) {
            return;
        }

        /* 指定初始点 */
        tileToScreen(viewState[4] - 1, viewState[3], viewState);
        int y = viewState[0] + viewState[6];
        int z = viewState[1] + viewState[7];

        /* 显示角色件 */
        int spriteRef = 0;
        int halfW = tileInfo[10] >> 1;
        int halfH = tileInfo[11] >> 1;
        for (int i = viewState[3]; i < viewState[5]; i++) {
            int xtm = y;
            int ytm = z;

            if (tileInfo[0] == 5 && i % 2 == 0)
                xtm += tileInfo[10] >> 1;
            for (int j = viewState[4] - 1; j >= viewState[2]; j--) {
                boolean visual = false;

                if (tileInfo[0] >= 2) {
                    if (xtm + halfW <= screenBounds[0]
                            || ytm + halfH <= screenBounds[1]
                            || xtm - halfW >= screenBounds[2]
                            || ytm - halfH >= screenBounds[3]) {
                    } else visual = true;
                } else visual = true;
                if (visual) {
                /* 显示物件 */
                    int ref = (tileGrid[i][j] >> tileInfo[2])
                            & layerMasks[1];
                    // Objects use the first frame list of their group, animated by the frame
                    // counter counters[0].
                    if (ref > 0) {
                        canvas.drawSprites(g,
                                canvas.frameGroups[tileRefs[0][ref - 1]][0],
                                xtm, ytm, counters[0], -1, screenBounds);
                    }
                }
                /* 和角色共同显示 */
                while (spriteRef < sortedSprites.size()) {
                    Unit unit =
                            (Unit) sortedSprites.elementAt(spriteRef);
                    // Stops at the first sprite on a later row, or on this row at a lower column;
                    // it is drawn when the walk reaches its cell.
                    if (unit.state[1] > i ||
                            (unit.state[1] == i
                                    && unit.state[0] < j))
                        break;
                    if (visual) unit.paint(g, screenBounds);
                    spriteRef++;
                }

                xtm -= tileInfo[6];
                ytm += tileInfo[7];
            }
            y += tileInfo[9];
            z += tileInfo[8];
        }
    }

    /* 取得地图中指定格的图层字段值 */

    int getTileField(int column, int row, int layer) {
        // Returns 0 for a bad layer, an empty mask or a cell outside the grid, the same cases
        // setTileField rejects.
        if (layer < 0 || layer > 4) return 0;
        int mask = layerMasks[layer];
        if (mask == 0)
            return 0;

        byte bits = tileInfo[layer + 1];
        if (column < 0 || row < 0 || row >= tileGrid.length || column >= tileGrid[row].length)
            return 0;
        else return (tileGrid[row][column] >> bits) & mask;
    }


    /* 根据当前角色坐标、方向、步长输出前方坐标 */

    short[] computeDirectionPos(int currX, int currY, int step, int dir) {
        // Directions 4..7 move 2 pixels diagonally on screen; directions 0..3 take step cells
        // along DIRECTIONS and project them with the column and row steps divided by tileInfo[11].
        // Example: direction 1, step 10, tileInfo[6] = 16, tileInfo[7] = 8 and tile height 16 give
        // dx = 10 and dy = -5. The result is viewState itself.
        if (dir >= 4) {
            switch (dir) {
                case 4: {
                    viewState[0] = (short) (currX + 2);
                    viewState[1] = (short) (currY + 2);
                    break;
                }
                case 5: {
                    viewState[0] = (short) (currX + 2);
                    viewState[1] = (short) (currY - 2);
                    break;
                }
                case 6: {
                    viewState[0] = (short) (currX - 2);
                    viewState[1] = (short) (currY - 2);
                    break;
                }
                case 7: {
                    viewState[0] = (short) (currX - 2);
                    viewState[1] = (short) (currY + 2);
                    break;
                }
            }
        } else {
            int xx = step * DIRECTIONS[dir][0];
            int yy = step * DIRECTIONS[dir][1];
            int dx = (xx * tileInfo[6]) / tileInfo[11]
                    + (yy * tileInfo[9]) / tileInfo[11];
            int dy = (yy * tileInfo[8]) / tileInfo[11]
                    + ((-xx) * tileInfo[7]) / tileInfo[11];
            viewState[0] = (short) (currX + dx);
            viewState[1] = (short) (currY + dy);
        }
        return viewState;
    }


    /**
     * Projects a cell to the pixel at its centre; a null point writes into viewState. Example:
     * steps [6..9] = 16, 8, 8, 16, tiles 32x16 and 20 columns: cell (1, 11) gives x = 16 + 176 +
     * 16 = 208 and y = 88 + 144 + 8 = 240.
     */
    short[] tileToScreen(int column, int row, short point[]) {
        if (point == null) point = viewState;
        point[0] = (short) (tileInfo[6] * column + tileInfo[9] * row);
        point[1] = (short) (tileInfo[8] * row
                + tileInfo[7] * (viewState[10] - column - 1));
        if (tileInfo[0] == 5) {
            // Style 5 shifts even rows by half a tile.
            if (row % 2 == 0)
                point[0] += (tileInfo[10] >> 1);
        }
        point[0] += (tileInfo[10] >> 1);
        point[1] += (tileInfo[11] >> 1);
        return point;
    }

    /**
     * Inverts the linear part of tileToScreen: the row comes from tileInfo[7]*x + tileInfo[6]*y
     * and the column from tileInfo[8]*x - tileInfo[9]*y, each divided by the same sum of step
     * products; the half-tile centring is not undone. With size set the results are cell indices
     * and a negative numerator gives -1; without it both are scaled by tileSize into the plane
     * pixels the collision checks use.
     */
    short[] screenToTile(int x, int y, short point[], boolean size) {
        if (point == null) point = viewState;
        int xx = tileInfo[7] * x + tileInfo[6] * y
                -
                viewState[10] * tileInfo[7] * tileInfo[6];
        if (!size) {
            xx *= tileSize[1];
        }
        if (xx < 0 && size) {
            point[1] = -1;
        } else {
            point[1] = (short) (xx / (
                    tileInfo[7] * tileInfo[9]
                            +
                            tileInfo[6] * tileInfo[8]));
        }
        if (tileInfo[0] == 5) {
            if (point[1] % 2 == 0)
                x -= (tileInfo[10] >> 1);
        }
        int yy = tileInfo[8] * x - tileInfo[9] * y
                + tileInfo[9] * tileInfo[7] * viewState[10];
        if (!size) {
            yy *= tileSize[0];
        }
        if (yy < 0 && size) {
            point[0] = -1;
        } else
            point[0] = (short) (yy / (tileInfo[6] * tileInfo[8]
                    + tileInfo[9] * tileInfo[7]));
        return point;
    }

    /* 设置背景推进场景的位置 */

    boolean scrollTo(int x, int y, boolean logical, boolean canback) {
        // scrollLocked stops all scrolling until loadStage clears it.
        if (scrollLocked) return false;

        /* if the destination is out the screen ,modify windowOffset */
        int vorig = 0;
        // With logical set, x is a column projected at baseRow; otherwise x is already a pixel and
        // only the vertical reference vorig comes from baseRow.
        if (logical) {
            tileToScreen(x, baseRow, viewState);
            x = viewState[0];
            vorig = viewState[1];
        } else {
            tileToScreen(0, baseRow, viewState);
            vorig = viewState[1];
        }

        // The view only moves forward, at most 8 pixels a call: with progress 100 a target of 130
        // moves to 108, and a target of 100 or less is ignored.
        if (x <= scrollProgress)
            return false;

        if (x - scrollProgress > 8) x = scrollProgress + 8;
        scrollProgress = (short) x;
        short oldX = viewState[6];
        short oldY = viewState[7];

        /* 视图中心对准目标 */
        viewState[6] = (short) (((screenBounds[2] + screenBounds[0]) >> 1) - x);

        viewState[7] = (short) (((screenBounds[3] + screenBounds[1]) >> 1) - vorig);

        // The centred offset is clamped so the view shows neither space left of the play area nor
        // beyond the map extent in viewState[8] and [9].
        if (viewState[6] > screenBounds[0])
            viewState[6] = screenBounds[0];
        if (screenBounds[2] - viewState[6] > viewState[8])
            viewState[6] = (short) (screenBounds[2] - viewState[8]);
        if (viewState[7] > screenBounds[1])
            viewState[7] = screenBounds[1];
        if (screenBounds[3] - viewState[7] > viewState[9])
            viewState[7] = (short) (screenBounds[3] - viewState[9]);

        // With canback false, an unchanged offset after clamping returns false, though
        // scrollProgress has already moved.
        if (!canback && oldX == viewState[6] && oldY == viewState[7])
            return false;

        /* fix the range of rows and lines */
        if (tileInfo[0] >= 2) {
            // Styles 2 and above treat the whole map as visible and rely on per-tile culling;
            // other styles get the cell range covering the play area, rounded outwards and clipped
            // to the map.
            viewState[2] = 0;
            viewState[3] = 0;
            viewState[4] = viewState[10];
            viewState[5] = viewState[11];
        } else {
            viewState[2] =
                    (short) ((screenBounds[0] - viewState[6]) / tileInfo[10]);
            viewState[4] =
                    (short) ((screenBounds[2] - viewState[6]
                            + tileInfo[10] - 1) / tileInfo[10]);
            viewState[3] =
                    (short) ((screenBounds[1] - viewState[7]) / tileInfo[11]);
            viewState[5] =
                    (short) ((screenBounds[3] - viewState[7]
                            + tileInfo[11] - 1) / tileInfo[11]);
            if (viewState[2] < 0)
                viewState[2] = 0;
            if (viewState[3] < 0)
                viewState[3] = 0;
            if (viewState[5] > viewState[11])
                viewState[5] = viewState[11];
            if (viewState[4] > viewState[10])
                viewState[4] = viewState[10];
        }
           /* 标记需要重绘 */
        dirtyFlags |= 0x01;
        return true;
    }

    /* 将角色按照排序值插入到图层；显示在窗口里面返回 true */
    private boolean insertSprite(Unit sprite) {
        // Sprites outside screenBounds are not inserted. A key not above the first key goes in
        // front, one not below the last goes at the end, and others go after the element a binary
        // search stops at, which is after an equal key. Example: keys 2, 5, 9 and a new key 6
        // insert at index 2.
        if (!sprite.updateVisible(screenBounds))
            return false;

        if (sortedSprites.size() == 0) {//empty
            sortedSprites.addElement(sprite);
        } else {
            int r = sprite.getSortKey(tileInfo[0]);
            int x = 0;
            int z = sortedSprites.size() - 1;
            int y = (x + z) / 2;
            if (r <= ((Unit) sortedSprites.elementAt(x)).getSortKey(tileInfo[0]))
                sortedSprites.insertElementAt(sprite, x);
            else if (r < ((Unit) sortedSprites.elementAt(z)).getSortKey(tileInfo[0])) {
                while (z - x > 1) {
                    int h = ((Unit) sortedSprites.elementAt(y)).getSortKey(tileInfo[0]);
                    if (r == h) {
                        x = y;
                        break;
                    } else if (r > h)
                        x = y;
                    else
                        z = y;
                    y = (x + z) / 2;
                }

                sortedSprites.insertElementAt(sprite, x + 1);

            } else
                sortedSprites.insertElementAt(sprite, z + 1);

        }
        return true;
    }


    /* 更新敌人状态 */

    private void updateActors(int action, int speed) {
        // Stops at the first unit whose update returns true, so later units miss that call.
        for (int i = 0; i < units.size(); i++) {
            if (((Unit) units.elementAt(i)).update(action, speed)) return;
        }
    }

    /* 根据event定义产生敌人或处理触发器事件 */

    private void spawnWave(int eventType, boolean enemy) {
        // The enemy script gets the current scene's flag 0 as p1, packed counter 1 as p2 and
        // sectionTexts[0]; the global script in the canvas gets counter 1 for both and the canvas
        // text table.
        int field = packedCounter(1, 0, false);
        if (enemy) {
            if (spawnData != null)
                runCommands(spawnData[0],
                        eventType,
                        cellFlag(-1, 0, 0, false),
                        field,
                        sectionTexts[0],
                        null);
        } else {
            runCommands(canvas.sectionData, eventType, field, field, canvas.textTable, null);
        }
    }

    /* 选择模式显示菜单并处理选取 */

    void showMenu(int button) {
        System.out.println("doMenu");
    }

    boolean update(int button) {
        // Returns true only while ready is set; every other path returns false.
        if (ready) return true;

        counters[0]++;

        /* 检查游戏状态并处理对应的输入 */
        int state = packedCounter(0, 0, false);
        // The wipe and input reset run on the first update after a scene change, which also lets
        // paint draw again.
        if (transitioning) { /* 场景转换后的处理 */
            canvas.wipe(-1);
            transitioning = false;
            canvas.wipe(1);
            canvas.resetInput();
        }

        /* 根据具体状态做不同处理 */
        switch (state) {
            // Cases fall through: a first visit runs events 0 and 1, a revisit only event 1, and
            // all three end in running mode. A running frame updates the player first; when that
            // returns true the frame ends with no unit update, timers or screen flush.
            case MODE_FIRST_VISIT:
                spawnWave(0, true);
                updateActors(0, 0);
            case MODE_REVISIT:
                spawnWave(1, true);
                updateActors(1, 0);
                dirtyFlags |= 0x01 | 0x02;
            case MODE_PAUSE:
                packedCounter(0, MODE_RUNNING, true);
                break;
            case MODE_RUNNING:
                /* 先做主角移动处理，再更新其他角色 */
                if (!player.update(-1, button)) {
                    updateActors(-1, button);
                    break;
                }
                return false;
            case MODE_LOAD:
                return false;
            default:
                break;
        }

        /* 处理所有计数器 */
        for (int i = 4; i <= 5; i++) {
            int cnt = packedCounter(i, 0, false);
            if (cnt > 0) {
                cnt--;
                packedCounter(i, cnt, true);
                if (cnt <= 0)
                    spawnWave(8, (i == 5));
            }
        }

        /* 更新视图及角色 */
        if (dirtyFlags != 0) {
            // A 0x02 bit rebuilds the drawing order from scratch, player first, before the canvas
            // is asked to flush the screen.
            if ((dirtyFlags & 0x02) != 0) {
                sortedSprites.removeAllElements();
                insertSprite(player);
                for (int i = 0; i < units.size(); i++)
                    insertSprite((Unit) units.elementAt(i));
            }
            canvas.flushScreen();
        }

        return false;
    }

    /* 检查当前游戏状态 */

    protected boolean isPlaying() {
        return (packedCounter(0, 0, false) == MODE_RUNNING);
    }


    /* 重设游戏状态至默认状态 */

    boolean reset() {
        /* 关卡动作状态 */
        for (int i = 0; i < cellFlags.length; i++) {
            // Dropping every flag array makes each scene count as first visited again.
            cellFlags[i] = null;
        }
        /* 单个状态位 */
        for (int i = 0; i < flagBits.length; i++)
            flagBits[i] = 0;
        /* 计数器 */
        for (int i = 0; i < counters.length; i++)
            counters[i] = 0;
        player.reset();

        /* 开始游戏 */
        ready = false;
        // Running mode is set before the global event-0 script, so a scene change made by that
        // script can replace it with a visit mode through loadStage.
        packedCounter(0, MODE_RUNNING, true);
        spawnWave(0, false);

        return true;
    }

    /* 持续游戏 */

    boolean continueGame(boolean use) {
        // When confirmed, event 3 runs for both scripts and the units before saving; a failed save
        // shows an error and returns false without resetStage. Declining still resets the stage
        // and returns true.
        if (use && canvas.showConfirm(canvas.getLine(7, -1))) {
            spawnWave(3, false);
            spawnWave(3, true);
            updateActors(3, 0);
            if (!saveGame(0)) {
                canvas.showTextDialog(canvas.getLine(4, 5), (int[]) null);
                return false;
            }
        }
        canvas.resetStage(this);
        return true;
    }

    /* 保存游戏 */

    boolean saveGame(int iSlot) {
        // Nothing is saved before a grid is loaded, and only the player's data is written.
        if (tileGrid == null) return false;
            /* 存储参数 */
        boolean isSuc = false;
        RecordStore rstore = null;

           /* 存储用流 */
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        DataOutputStream dstream = new DataOutputStream(bstream);

        try {
            try {
                player.save(dstream);
                // The delete is in the inner try because it throws when no store exists yet, which
                // must not stop the save.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) { // not exist
            }
            dstream.close();
            byte[] record = bstream.toByteArray();
            // The store is deleted and re-created so it only ever holds one record. Any exception
            // makes the method return false, with the store closed.
            rstore = RecordStore.openRecordStore(storeName, true);
            rstore.addRecord(record, 0, record.length);
            rstore.closeRecordStore();
            isSuc = true;
        } catch (Exception e) {
            try {
                if (rstore != null) rstore.closeRecordStore();
            } catch (Exception e2) {
            }
        }

        return isSuc;
    }


    /* 游戏记录装入 */

    boolean loadSaved(boolean fromFile) {
        /* 提示 */
        if (fromFile && !canvas.showConfirm(canvas.getLine(6, -1)))
            return true;
        // If fromFile is set and the user declines, nothing changes and true is returned;
        // otherwise the stage is reset before anything is read, so a failed load still leaves it
        // reset.
        canvas.resetStage(this);

        /* 存储参数 */
        boolean isSuc = false;
        RecordStore rstore = null;
           /* 存储用流 */
        ByteArrayInputStream bstream;
        DataInputStream dstream;

        try {
            // transitioning holds off painting until the next update, and it is set even when no
            // record is found.
            transitioning = true;
            rstore = RecordStore.openRecordStore(storeName, true);
            /* 记录是否有效 */
            for (int i = 1; i < rstore.getNextRecordID(); i++) {
                if (rstore.getRecordSize(i) > 0) {
                    byte[] record = rstore.getRecord(i);
                    if (record == null) continue;
                    bstream =
                            new ByteArrayInputStream(record, 0, record.length);
                    dstream = new DataInputStream(bstream);
                    try {
                        player.load(dstream);
                        /* 启动关卡 */
                        startStage(player.state[32]);
                        isSuc = true;
                        ready = false;
                    } catch (Exception e) {
                    }

                    dstream.close();
                    break;
                }
            }
            rstore.closeRecordStore();
            return isSuc;
        } catch (Exception e) {
            return isSuc;
        }
    }


    /* 多处使用(接近平均分布)，随机数区间 */

    protected int randomInt(int range) {
        // A range of zero or less returns the value without reducing it.
        int last = Math.abs(random.nextInt());
        if (range > 0) last = last % range;
        return last;
    }

    /* 多处使用(接近平均分布)，随机数区间 */

    int randomRange(int start, int end) {
        // Both ends are inclusive and may come in either order: randomRange(5, 2) returns 2 +
        // randomInt(4), so a value in 2..5.
        if (start == end) return start;

        int x = 0;
        int y = 0;
        if (start < end) {
            x = start;
            y = end;
        } else {
            x = end;
            y = start;
        }
        return (x + randomInt(y - x + 1));
    }

    /* 描写游戏场景 */

    void paint(Graphics g) {
        // Nothing is drawn during a scene change. Scene layers are repainted only when bit 0x01 or
        // 0x02 is set; the player is drawn on every call, and all dirty bits are cleared at the
        // end.
        if (transitioning) return;
        if ((dirtyFlags & 0x02) != 0 || (dirtyFlags & 0x01) != 0) {
            paintSky(g);
            paintBackTiles(g);
            paintSpriteLayer(g);
            // Effects animate, move and hit only on frames where the scene is repainted.
            paintEffects(g);
        }
        player.paint(g);
        dirtyFlags = 0;
    }


    byte cellFlag(int layer, int id, int state, boolean save) {
        // A negative layer means the current scene. A read returns the stored byte and a write
        // stores state and returns 0; a scene without a flag array, or an id outside it, returns
        // 7.
        if (layer < 0) layer = packedCounter(2, 0, false); //tag the level
        byte[] field = cellFlags[layer];

        if (field == null) return 7;
        else if (id < 0 || id >= field.length)
            return 7;

        if (field == null)
            return 0;
        else if (save) {
            field[id] = (byte) state;
            return 0;
        } else
            return field[id];
    }

    /**
     * Ids 0..3 are bytes of counters[1] at bit id*8. Ids 4 and 5 use counters[2], and Java takes
     * the shift id*16 modulo 32, so id 4 is bits 0-15 and id 5 bits 16-31. A read returns the
     * field; a write returns 0 and does not mask val, so val must fit the field.
     */
    int packedCounter(int id, int val, boolean set) {
        int state = 0;
        if (set) {
            if (id < 4) {
                int offs = id * 8;
                counters[1] &= ~(0x000000ff << offs);
                counters[1] |= val << offs;
            } else {
                int offs = id * 16;
                counters[2] &= ~(0x0000ffff << offs);
                counters[2] |= val << offs;
            }
        } else {
            if (id < 4)
                state = (counters[1] >> (id * 8)) & 0xff;
            else
                state = (counters[2] >> (id * 16)) & 0xffff;
        }
        return state;
    }

    int clamp(int val, int min, int max) {
        if (val < min) val = min;
        if (val > max) val = max;
        return val;
    }

    /* 根据表序号取得对应的画面主帧 */

    int[] frameFor(int index, int headRef) {
        // A negative headRef counts from the end of the group: -1 is its last frame list.
        int frames[][] = canvas.frameGroups[tileRefs[1][index]];
        int result[];
        if (headRef < 0)
            result = frames[frames.length + headRef];
        else
            result = frames[headRef];
        return result;
    }

    void paintSky(Graphics g) {
        // Sky and ground colours depend on the scene number; a scene above 11 keeps whatever
        // colour g already had. The horizon lies at y 144 plus the vertical view offset.
        int state = packedCounter(2, 0, false);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 4:
                g.setColor(0x6080D0);
                break;
            case 3:
            case 5:
            case 6:
            case 7:
                g.setColor(0x139A37);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                g.setColor(0x181A39);
                break;
        }
        g.fillRect(0, 0, GameScreen.screenWidth, 144 + viewState[7]);

		/* 固定远景 */
        canvas.drawSprites(g, backdrops[0][1],
                GameScreen.screenWidth >> 1,
                136 + viewState[7], 0, -1,
                screenBounds);

		/* 滚动背景 */
        int mov = (viewState[6] >> 2) % 328;
        mov += GameScreen.screenWidth >> 1;
        canvas.drawSprites(g, backdrops[1][1],
                mov, 136 + viewState[7], 0, -1,
                screenBounds);
        canvas.drawSprites(g, backdrops[1][1],
                mov + 328, 136 + viewState[7], 0, -1,
                screenBounds);

        /* 地面 */
        switch (state) {
            case 0:
            case 1:
            case 4:
            case 5:
                g.setColor(0x566331);
                break;
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
                g.setColor(0x635731);
                break;
            case 9:
            case 10:
            case 11:
                g.setColor(0x4D3E4D);
                break;
        }
        g.fillRect(0, 144 + viewState[7],
                GameScreen.screenWidth, GameScreen.screenHeight - 144 - viewState[7]);
    }

    /**
     * The player's box is 8 pixels to each side and 16 up and down around a point 8 pixels above
     * its position, mapped through screenToTile; a player for whom isStopped(false) is true is
     * never hit.
     */
    boolean hitsPlayer(short box[]) {
        int w = 4 * 2;
        int h = 8 * 2;

        if (player.isStopped(false)) return false;
        short pos[] = screenToTile(player.pos[0], player.pos[1] - 8, null, false);
        short attack[] = {
                (short) (pos[0] - w),
                (short) (pos[1] - h),
                (short) (pos[0] + w),
                (short) (pos[1] + h)
        };

        if (GameScreen.intersectRect(box, attack)) return true;
        return false;
    }


    /**
     * Splits speed along the line to the target: from (0, 0) to (30, 40) at speed 10 the distance
     * is 50 and the result is (6, 8). Components are truncated, so the resulting length can fall
     * short of speed.
     */
    int[] velocityToward(int x1, int y1, int x2, int y2, int speed) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int dz = MathUtil.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        dx = dx * speed / dz;
        dy = dy * speed / dz;
        if (x2 < x1) dx *= -1;
        if (y2 < y1) dy *= -1;
        return new int[]{dx, dy};
    }


    /* 添加效果 */

    public void spawnShot(int fx, int xwin, int ywin, int oid) {
        // Effects made here move 10 per step and change frame on every second frame-counter tick.
        addEffect(fx, xwin, ywin, oid, 10, 2, 0, 0);
    }

    public void addEffect(
            int fx, int xsrc, int ysrc, int oid,
            int dx, int divf, int frame, int dy) {
        // Type 4 is aimed: dx is taken as a speed and replaced, with dy, by a velocity toward a
        // point 8 pixels above the player. The frames are entry fx of group tileRefs[1][2].
        int eff[][] = new int[2][];
        if (fx == 4) {
            int dd[] = velocityToward(xsrc, ysrc,
                    player.pos[0], player.pos[1] - 8, dx);
            dx = dd[0];
            dy = dd[1];
        }
        eff[0] = new int[]{fx, xsrc, ysrc, oid, dx, divf, frame, dy};
        eff[1] = frameFor(2, fx);
        storeEffect(eff);
    }

    private void storeEffect(int eff[][]) {
        // Uses the first free slot; when every slot is taken the effect is dropped after a log
        // line.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null || effects[i][0] == null) {
                effects[i] = eff;
                return;
            }
        }
        System.out.println("shots error!!!");
    }

    public void paintEffects(Graphics g) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) continue;
            if (effects[i][0] == null) continue;

            /* update frame animation */
            if (effects[i][0][5] < 2 || counters[0] % effects[i][0][5] == 0) {
                int nf = effects[i][1].length;
                if (effects[i][0][6] + 1 < nf)
                    effects[i][0][6]++; /* goto next frame */
                else if (effects[i][0][0] >= 5) {
                    /* end of frame sequence */
                    effects[i] = null;
                    continue;
                } else
                    effects[i][0][6] = 0; /* reset to first frame */
            }

            if (effects[i][0][0] < 5) {
                /* move and check intersection with player */
                int w = 0;
                int h = 0;
                int fxnext = 0;
                short p[] = null;
                // Types 0 and 1 move along directions 1 and 3 with a 5x3 box and end in type 5;
                // types 2 and 3 do the same with a 6x6 box and end in type 6; type 4 moves by its
                // stored velocity.
                switch (effects[i][0][0]) {
                    case 0:
                        w = 5;
                        h = 3;
                        fxnext = 5;
                        p = computeDirectionPos(effects[i][0][1], effects[i][0][2], effects[i][0][4], 1);
                        break;
                    case 1:
                        w = 5;
                        h = 3;
                        fxnext = 5;
                        p = computeDirectionPos(effects[i][0][1], effects[i][0][2], effects[i][0][4], 3);
                        break;
                    case 2:
                        w = 6;
                        h = 6;
                        fxnext = 6;
                        p = computeDirectionPos(effects[i][0][1], effects[i][0][2], effects[i][0][4], 1);
                        break;
                    case 3:
                        w = 6;
                        h = 6;
                        fxnext = 6;
                        p = computeDirectionPos(effects[i][0][1], effects[i][0][2], effects[i][0][4], 3);
                        break;
                    case 4:
                        w = 6;
                        h = 6;
                        fxnext = 6;
                        p = new short[]{(short) (effects[i][0][1] + effects[i][0][4]),
                                (short) (effects[i][0][2] + effects[i][0][7])};
                        break;
                }
                // p may be viewState, so the position is copied before hitsPlayer overwrites it
                // through screenToTile.
                short xwin = p[0];
                short ywin = p[1];

                /* intersection! */
                short attack[] = {
                        (short) (xwin - w),
                        (short) (ywin - h),
                        (short) (xwin + w),
                        (short) (ywin + h)
                };
                // On a hit the owner id goes to takeHit and the shot is replaced by its impact
                // effect; a shot more than 32 pixels off screen is replaced the same way.
                // storeEffect may put the impact in this slot or an earlier one.
                if (hitsPlayer(attack)) {
                    player.takeHit(1, -1, effects[i][0][3]);
                    effects[i] = null;

                    spawnShot(fxnext, xwin, ywin, 0);
                    continue;
                } else if (!fitsInViewMargin(xwin, ywin, w, h, 32)) {
                    effects[i] = null;

                    spawnShot(fxnext, xwin, ywin, 0);
                    continue;
                }
                effects[i][0][1] = xwin;
                effects[i][0][2] = ywin;
            }

               /* final image plot results */
            int cx2 = effects[i][0][1] + viewState[6];
            int cy2 = effects[i][0][2] + viewState[7];
            canvas.drawSprites(g, effects[i][1],
                    cx2, cy2,
                    Math.min(effects[i][0][6], effects[i][1].length - 1), -1,
                    screenBounds);
        }
    }


    public void resetEffects() {
        // Replaces the table with 10 empty slots, half the number the field starts with.
        effects = new int[10][][];
    }

}
