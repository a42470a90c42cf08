/*
 * Runs a MIDP full-screen game canvas on the Nokia UI API. It reads a packed resource file of
 * offset tables, strings, tile descriptors and sprite groups, reference-counts images decoded on
 * demand from a second file, and draws tiles and composite sprites with rotation and flip
 * transforms. The constructor parses the header tables and starts a thread whose run method steps
 * gameState through splash, sound prompt, logo, loading, main menu and play, pacing the main loop
 * at about 50 ms. Menus, dialogs and text viewers are modal loops on that thread that poll keys
 * and call flushScreen, while paint draws whatever the shared fields (gameState, menuItems,
 * wrapLines, menuCursor, frameCounter, loadPercent, wipeDir) describe. keyPressed and keyReleased
 * only record key state, and pollKey consumes it with a press delay and auto-repeat.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * FullCanvas is the Nokia full-screen canvas, and run is the game loop that the constructor starts
 * on its own thread.
 */
public class GameScreen extends FullCanvas implements Runnable {
    static final byte MODE_EMPTY = 0;
    static final byte MODE_ONE = 1;
    static final byte MODE_TWO = 2;
    static final byte MODE_THREE = 3;
    /**
     * Packed data file: every loader opens a fresh stream on it and skips to an offset from
     * dataOffsets, so records can be read in any order.
     */
    private String resPath = "/res.png";
    /**
     * Concatenated image blobs, each a short length followed by encoded image bytes;
     * dataOffsets[3] gives each blob's start.
     */
    private String imagePath = "/resimg.png";
    /**
     * Decoded images indexed by image id; a slot stays null until adjustImageUse loads it and is
     * nulled again once its use count drops to zero or below.
     */
    protected Image[] images;
    private boolean soundOn = true;
    /**
     * Per-image reference counts, raised and lowered by adjustImageUse as frames and stages list
     * their image ids.
     */
    private byte[] imageUseCount;
    /**
     * Section offset tables read from the header; the code uses table 1 for animations, 2 for raw
     * blobs, 3 for image blob offsets, 4 for frames and 5 for stages.
     */
    private int[][] dataOffsets;
    /**
     * Two ints per tile. The first packs the image id in bits 24-31 and the source x and y, each
     * biased by 2048, in bits 12-23 and 0-11; the second packs the transform in bits 24-31, width
     * in bits 12-23 and height in bits 0-11.
     */
    private int[] tileData;
    /**
     * Part lists for composite pieces: a piece value with its top bit set names a row here, and
     * each part packs a tile id and a position offset.
     */
    protected int[][] tileGroups;
    /**
     * Per-animation frame lists and start offsets, read by the constructor.
     */
    protected int[][][] frameGroups;
    protected int[] frameOffsets;
    /**
     * Shared strings: entry 0 holds the main menu lines, 1 the in-game menu, 2 and 3 the texts
     * wrapped into aboutLines and helpLines (3 is nulled after wrapping), 4 message lines and 5
     * the dialog button labels.
     */
    protected String[] textTable;
    protected int[] sectionData;
    static final byte KEY_NONE = 0;
    static final byte KEY_UP_FLAG = 1;
    static final byte KEY_DOWN_FLAG = 2;
    static final byte KEY_LEFT_FLAG = 3;
    static final byte KEY_RIGHT_FLAG = 4;
    static final byte KEY_FIRE_FLAG = 5;
    static final byte KEY_SOFT_LEFT_FLAG = 6;
    static final byte KEY_SOFT_RIGHT_FLAG = 7;
    static final int KEY_SOFT_LEFT = -8;
    static final int KEY_SOFT_RIGHT = -9;
    /**
     * Defaults replaced by the optional device section of the resource header; all layout centers
     * on these values.
     */
    static short screenWidth = 240;
    static short screenHeight = 320;
    static byte soundFlag = 0;
    /**
     * Flat pairs of raw key code and replacement code; keyPressed swaps in the first match before
     * any other handling.
     */
    private byte[] keyMap = null;
    private Thread loopThread;
    /**
     * Input state shared by the key callbacks and pollKey: heldKey is the key being held,
     * repeatDelay is -1 for a fresh press and then counts polls down before repeat, repeatWait is
     * a cooldown after release and releaseFlag marks a pending release.
     */
    private int heldKey = 0;
    private byte repeatDelay = 0;
    private byte repeatWait = 0;
    private int releaseFlag = 0;
    /**
     * Ticks once per loop pass and drives animation phases and blinking; during the splash it
     * holds the timer phase instead.
     */
    private int frameCounter = 0;
    /**
     * Reused by every modal screen: the highlighted menu item, the first visible line of a list
     * box or scrolled dialog, or the scroll line of the text viewers.
     */
    private int menuCursor;
    /**
     * Number of scroll positions of the current list or dialog; the list box shows its down arrow
     * while menuCursor + 1 is below it.
     */
    private int pageCount;
    private int menuX;
    private int menuY;
    /**
     * Loading progress: values above zero make paint cover the screen with the loading bar, and -1
     * marks that the last load has finished.
     */
    private byte loadPercent;
    private byte menuCount;
    protected Font font = Font.getFont(0, 0, 8);
    protected byte lineHeight = (byte) (this.font.getHeight() + 2);
    /**
     * Screen state read by run and paint: 0 splash, 98 sound prompt, 99 logo, 1 loading, 100 main
     * menu, 101 play, 4 and 5 the two text viewers, 97 quit prompt and 96 exit screen.
     */
    private byte gameState;
    /**
     * UI sprite set loaded from frame record 2: panel borders, soft-key hints, arrows, the loading
     * bar, status art and digits are all pieces of it.
     */
    Vector panelFrames = new Vector();
    /**
     * Full-screen art: the splash at start, the menu art from record 1, or the quit art from
     * record 3.
     */
    private Vector splashFrames = new Vector();
    private Stage stage;
    private String[] helpLines;
    private String[] aboutLines;
    private boolean quitFlag = false;
    private boolean hiddenFlag = false;
    private final byte CMD_BACK = 0;
    private final byte CMD_OK = 99;
    private final byte CMD_CANCEL = 98;
    private final byte CMD_MENU = 97;
    private final byte CMD_HELP = 96;
    private final byte CMD_UP = 1;
    private final byte CMD_SELECT = 100;
    private final byte CMD_DOWN = 101;
    private final byte CODE_NONE = 0;
    private final byte CODE_ONE = 1;
    private final byte CODE_TWO = 2;
    private final byte CODE_THREE = 3;
    private final byte CODE_FOUR = 4;
    private final byte CODE_FIVE = 5;
    private final byte CODE_SIX = 6;
    private boolean wrapMenu = true;
    private String[] menuItems = null;
    private byte[] menuFlags;
    boolean musicOn = true;
    SoundPlayer midi;
    Player bgmPlayer;
    /**
     * Timer queue that run uses to time the splash; paintGame pauses it while a menu is open and
     * resumes it otherwise.
     */
    public TaskTimer eventQueue = new TaskTimer();
    public boolean inPointsMode = false;
    /**
     * Pending points for entries 0-4 while the points menu is open; slot 5 holds the points still
     * left to spend.
     */
    public int[] pointCounts = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * Screen boxes computed once from panel pieces when frame record 2 is loaded, with -1 in slot
     * 0 meaning not computed yet. cursorBox places the free-points number, statBox the ten-cell
     * bar and hudBox the sprite and its text lines.
     */
    public short[] cursorBox = new short[]{-1, 0, 0, 0};
    public short[] statBox = new short[]{-1, 0, 0, 0};
    public short[] hudBox = new short[]{-1, 0, 0, 0};
    public short[] healthBarBox = new short[]{-1, 0, 0, 0};
    public short[] chargeBarBox = new short[]{-1, 0, 0, 0};
    private boolean pausedFlag = false;
    /**
     * Cheat sequence progress, starting at 1 and advanced by updateCheatCode.
     */
    private byte cheatProgress = 1;
    /**
     * Dialog state: a non-null wrapLines means a dialog is up and paint draws it, wrapExtras holds
     * choice labels, dialogHeight is the half height of the opening animation and dialogData is
     * the icon piece list.
     */
    private String[] wrapLines = null;
    private String[] wrapExtras = null;
    private int dialogHeight = -1;
    private short dialogWidth;
    private short panelHeight;
    private short panelY;
    private byte dialogOptions;
    private byte extraSel;
    private int[] dialogData = null;
    /**
     * Bits of the showDialog options value: left and right soft-key buttons, a fire button, and a
     * full redraw on close; any of the low three bits counts as having buttons.
     */
    static final byte OPT_LEFT = 1;
    static final byte OPT_RIGHT = 2;
    static final byte OPT_FIRE = 4;
    static final byte OPT_SOFT = 8;
    /**
     * Transition stripe direction, -1 when no wipe is drawn; wipeSize is the stripe thickness in
     * pixels.
     */
    private byte wipeDir = -1;
    private byte wipeSize;

    /**
     * Parses the resource header in file order, so the reads below must keep exactly this
     * sequence. Any exception ends parsing silently, and the loop thread is then not started.
     */
    public GameScreen() {
        try {
            this.midi = new SoundPlayer("NOKIA");
            this.bgmPlayer = this.midi.loadPlayer("/logo.mid", 1);
            InputStream in = getClass().getResourceAsStream(this.resPath);
            DataInputStream myData = new DataInputStream(in);
            // The top byte gives the number of offset tables and bit 23 flags the device section
            // read at the end; a header of 0x06800000 gives six tables and a device section.
            int header = myData.readInt();
            boolean hasDeviceSection = (header >> 23 & 1) != 0;
            this.dataOffsets = new int[header >> 24][];
            for (int i = 0; i < this.dataOffsets.length; i++) {
                this.dataOffsets[i] = (int[]) readArray(myData, 0, 1);
            }
            // One image slot per entry of the image offset table, each starting unloaded with a
            // count of zero.
            this.images = new Image[this.dataOffsets[3].length];
            this.imageUseCount = new byte[this.images.length];
            for (int i = 0; i < this.imageUseCount.length; i++) {
                this.imageUseCount[i] = 0;
            }
            // A header string is read and discarded to stay aligned with the fields after it.
            myData.readUTF();
            this.textTable = (String[]) readArray(myData, 0, 0);
            this.sectionData = (int[]) readArray(myData, 0, 1);
            // The stored count is in tiles; doubling it gives the int count because each tile
            // takes two ints, and readArray is then passed that exact length so no prefix is read.
            this.tileData = new int[myData.readShort() << 1];
            this.tileData = (int[]) readArray(myData, this.tileData.length, 1);
            short groupCount = myData.readShort();
            this.tileGroups = new int[groupCount][];
            for (int i = 0; i < groupCount; i++) {
                this.tileGroups[i] = (int[]) readArray(myData, 0, 1);
            }
            // Each animation stores an offset int, a byte frame count and that many
            // length-prefixed int arrays.
            byte animCount = myData.readByte();
            this.frameOffsets = new int[animCount];
            this.frameGroups = new int[animCount][][];
            for (int i = 0; i < animCount; i++) {
                this.frameOffsets[i] = myData.readInt();
                short frameCount = myData.readByte();
                this.frameGroups[i] = new int[frameCount][];
                for (int j = 0; j < frameCount; j++) {
                    this.frameGroups[i][j] = (int[]) readArray(myData, 0, 1);
                }
            }
            // The optional device section overrides sound, screen size and the key remap table.
            // The table has keyPairs pairs, hence keyPairs << 1 bytes.
            if (hasDeviceSection) {
                soundFlag = myData.readByte();
                screenWidth = myData.readShort();
                screenHeight = myData.readShort();
                byte keyPairs = myData.readByte();
                if (keyPairs > 0) {
                    this.keyMap = (byte[]) readArray(myData, keyPairs << 1, 3);
                }
            }
            myData.close();
            // The splash art is loaded with decoding on, so its images exist before the thread
            // first paints.
            loadFrame(0, this.splashFrames, true);
            // The thread starts only after every table it reads has been filled.
            this.loopThread = new Thread(this);
            this.loopThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the level's image references by decrement only, so the images are unloaded at the next
     * sync. It then empties the sprite lists and nulls every table loadStage refills, and calls
     * eventQueue.retainEntries(null) and resetEffects on this.stage.
     */
    void resetStage(Stage level) {
        level.sortedSprites.removeAllElements();
        level.units.removeAllElements();
        adjustImageUse(level.shortBuffer, 0);
        level.shortBuffer = null;
        level.title = null;
        level.tileInfo = null;
        level.layerMasks = null;
        level.tileImageIds = null;
        level.sectionTexts = null;
        level.spawnData = null;
        level.tileGrid = null;
        this.eventQueue.retainEntries(null);
        this.stage.resetEffects();
    }

    boolean loadStage(int index, Stage level, boolean force) {
        resetStage(level);
        // Returns false for a missing stage table or an index outside it, before any stream is
        // opened.
        if (this.dataOffsets[5] == null || index < 0 || index >= this.dataOffsets[5].length) {
            return false;
        }
        InputStream in = getClass().getResourceAsStream(this.resPath);
        DataInputStream myData = new DataInputStream(in);
        try {
            try {
                // Skips from the file start to this stage's record.
                myData.skip(this.dataOffsets[5][index]);
                level.title = myData.readUTF();
                // List of image ids the stage uses; the reference counts are raised from it at the
                // end.
                level.shortBuffer = (short[]) readArray(myData, 0, 2);
                String[] texts = (String[]) readArray(myData, 0, 0);
                int[] script = (int[]) readArray(myData, 0, 1);
                // Twelve bytes of tile metrics; entries 6 to 9 size the map extent below.
                level.tileInfo = new byte[12];
                myData.read(level.tileInfo);
                // Exactly five layer masks, with no length prefix.
                level.layerMasks = (int[]) readArray(myData, 5, 1);
                short imageIdCount = myData.readShort();
                if (imageIdCount > 0) {
                    // The stored count is in pairs, so twice as many shorts follow.
                    level.tileImageIds = (short[]) readArray(myData, imageIdCount * 2, 2);
                }
                // Two tile reference tables, each a short length then raw bytes.
                for (int i = 0; i < 2; i++) {
                    short refCount = myData.readShort();
                    level.tileRefs[i] = new byte[refCount];
                    myData.read(level.tileRefs[i]);
                }
                short sectionCount = myData.readShort();
                // Slot 0 holds the texts and script read before the tile section, and slots 1 to
                // sectionCount hold the rest.
                level.sectionTexts = new String[sectionCount + 1][];
                level.spawnData = new int[sectionCount + 1][];
                level.sectionTexts[0] = texts;
                level.spawnData[0] = script;
                for (int i = 0; i < sectionCount; i++) {
                    level.sectionTexts[i + 1] = (String[]) readArray(myData, 0, 0);
                    level.spawnData[i + 1] = (int[]) readArray(myData, 0, 1);
                }
                // Map width and height as bytes, then one row of mapW ints for each of the mapH
                // rows.
                byte mapW = myData.readByte();
                byte mapH = myData.readByte();
                level.tileGrid = new int[mapH][];
                for (int i = 0; i < mapH; i++) {
                    level.tileGrid[i] = (int[]) readArray(myData, mapW, 1);
                }
                // Map extent in pixels: each column adds tileInfo[6] across and tileInfo[7] down,
                // each row tileInfo[9] across and tileInfo[8] down. With mapW 10, mapH 8,
                // tileInfo[6] 16 and tileInfo[9] 8 the width is 160 + 64 = 224.
                level.viewState[8] = (short) (mapW * level.tileInfo[6] + mapH * level.tileInfo[9]);
                level.viewState[9] = (short) (mapH * level.tileInfo[8] + mapW * level.tileInfo[7]);
                level.viewState[10] = (short) mapW;
                level.viewState[11] = (short) mapH;
            } catch (Exception e) {
            }
            myData.close();
            // Flag 3 counts the images and decodes them at once; flag 1 only counts them and
            // leaves decoding to a later sync.
            adjustImageUse(level.shortBuffer, force ? 3 : 1);
        } catch (Exception e2) {
        }
        return true;
    }

    //读取数组: 0 字符串, 1 int, 2 short, 3 byte; count <= 0 时从流中读取长度
    protected Object readArray(DataInputStream in, int count, int type) throws Exception {
        // A non-positive count means a short length prefix is read; a stored length of zero or
        // less gives null rather than an empty array.
        if (count <= 0) {
            count = in.readShort();
        }
        if (count <= 0) {
            return null;
        }
        switch (type) {
            case 0: {
                String[] arr = new String[count];
                for (int i = 0; i < count; i++) {
                    arr[i] = in.readUTF();
                }
                return arr;
            }
            case 1: {
                int[] arr = new int[count];
                for (int i = 0; i < count; i++) {
                    arr[i] = in.readInt();
                }
                return arr;
            }
            case 2: {
                short[] arr = new short[count];
                for (int i = 0; i < count; i++) {
                    arr[i] = in.readShort();
                }
                return arr;
            }
            // Bytes are read in one block. Type codes outside 0 to 3 give null after the length
            // has been consumed.
            case 3: {
                byte[] arr = new byte[count];
                in.read(arr);
                return arr;
            }
            default:
                return null;
        }
    }

    /**
     * Writes what readArray(in, 0, type) reads back: a short length then the elements. Null is
     * written as length 0, so it reads back as null, and an empty array also reads back as null.
     */
    protected void writeArray(DataOutputStream out, Object data, int type) throws Exception {
        if (data == null) {
            out.writeShort(0);
            return;
        }
        switch (type) {
            case 0: {
                String[] arr = (String[]) data;
                out.writeShort(arr.length);
                for (int i = 0; i < arr.length; i++) {
                    out.writeUTF(arr[i]);
                }
                break;
            }
            case 1: {
                int[] arr = (int[]) data;
                out.writeShort(arr.length);
                for (int i = 0; i < arr.length; i++) {
                    out.writeInt(arr[i]);
                }
                break;
            }
            case 2: {
                short[] arr = (short[]) data;
                out.writeShort(arr.length);
                for (int i = 0; i < arr.length; i++) {
                    out.writeShort(arr[i]);
                }
                break;
            }
            case 3: {
                byte[] arr = (byte[]) data;
                out.writeShort(arr.length);
                out.write(arr);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads or writes one field of a vector built by loadAnimation, whose element 1 holds packed
     * field descriptors and whose elements 2 + key*2 and 3 + key*2 hold the String[] and int[] of
     * record key. mode true writes and false reads; a key or field out of range returns 0 and
     * touches nothing.
     */
    int accessFrameValue(Vector frame, int key, int tile, int value, String[] arrStr, boolean mode) {
        int index = key * 2 + 2;
        if (index + 1 >= frame.size()) {
            return 0;
        }
        int[] bloc = (int[]) frame.elementAt(1);
        if (tile >= bloc.length) {
            return 0;
        }
        int tileVal = bloc[tile];
        int off = tileVal >> 8 & 255;
        int sft = tileVal >> 16 & 255;
        int len = tileVal >> 24 & 255;
        // Low byte 0 marks a string field: arrStr[0] carries the string in or out, and the method
        // returns 0.
        if ((tileVal & 255) == 0) {
            if (arrStr != null) {
                if (mode) {
                    ((String[]) frame.elementAt(index))[off] = arrStr[0];
                } else {
                    arrStr[0] = ((String[]) frame.elementAt(index))[off];
                }
            }
        } else {
            // Other fields are bit ranges: bits 8-15 give the int index, 16-23 the shift and 24-31
            // the width. For descriptor 0x04030201 a read returns (arr[2] >> 3) & 15.
            int[] arr = (int[]) frame.elementAt(index + 1);
            if (!mode) {
                int result = arr[off] >> sft;
                if (len < 32) {
                    result &= (1 << len) - 1;
                }
                return result;
            }
            // A width of 32 or more replaces the whole int; otherwise the value is masked to the
            // width and only those bits change, so writing 0x1F with width 4 and shift 3 stores 15
            // in bits 3-6.
            if (len >= 32) {
                arr[off] = value;
            } else {
                int mask = (1 << len) - 1;
                int bits = value & mask;
                arr[off] &= ~(mask << sft);
                arr[off] |= bits << sft;
            }
        }
        return 0;
    }

    /**
     * Bit 0 of flags chooses increment or decrement for each id in useList; ids outside the image
     * table are ignored. Bit 1 then syncs the cache: counts of zero or less free their image, and
     * positive counts with no image are decoded.
     */
    void adjustImageUse(short[] useList, int flags) {
        int i;
        short img;
        if (useList != null) {
            for (i = 0; i < useList.length; i++) {
                img = useList[i];
                if (img >= 0 && img < this.images.length) {
                    if ((flags & 1) != 0) {
                        this.imageUseCount[img]++;
                    } else {
                        this.imageUseCount[img]--;
                    }
                }
            }
        }
        if ((flags & 2) != 0) {
            int loadTotal = 0;
            for (i = 0; i < this.imageUseCount.length; i++) {
                if (this.imageUseCount[i] <= 0) {
                    this.images[i] = null;
                } else if (this.images[i] == null) {
                    loadTotal++;
                }
            }
            if (loadTotal > 0) {
                if (this.gameState > 1) {
                    this.loadPercent = 10;
                    flushScreen();
                }
                // i now counts decoded images for the progress bar.
                i = 0;
                try {
                    InputStream in = getClass().getResourceAsStream(this.imagePath);
                    DataInputStream myData = new DataInputStream(in);
                    // One pass through the blob file in id order: a needed image consumes its
                    // length prefix and bytes, any other is skipped by the gap to the next offset,
                    // so each blob must span exactly the gap between its offset and the next.
                    myData.skipBytes(this.dataOffsets[3][0]);
                    for (img = 0; img < this.imageUseCount.length; img++) {
                        if (this.imageUseCount[img] > 0 && this.images[img] == null) {
                            short size = myData.readShort();
                            byte[] tmp = new byte[size];
                            myData.read(tmp);
                            this.images[img] = Image.createImage(tmp, 0, size);
                            i++;
                            if (this.gameState > 1) {
                                // Progress runs from 10 to 100 across the decodes; with three
                                // images it goes 40, 70, 100.
                                this.loadPercent = (byte) (((i * 90) / loadTotal) + 10);
                                flushScreen();
                            }
                        } else if (img + 1 < this.imageUseCount.length) {
                            myData.skipBytes(this.dataOffsets[3][img + 1] - this.dataOffsets[3][img]);
                        }
                    }
                    // Any value set above is cleared to -1 and one more repaint removes the bar.
                    if (this.loadPercent >= 0) {
                        this.loadPercent = -1;
                        flushScreen();
                    }
                    myData.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Lowers the counts of the images listed in element 0 and empties the vector; the images stay
     * decoded until a call with flag bit 1.
     */
    void releaseFrame(Vector frame) {
        if (frame.size() > 0) {
            adjustImageUse((short[]) frame.elementAt(0), 0);
        }
        frame.removeAllElements();
    }

    /**
     * Replaces frame with frame record index, a short[] of image ids followed by an int[] of
     * pieces. mode true decodes the images at once, false only counts them.
     */
    boolean loadFrame(int index, Vector frame, boolean mode) {
        releaseFrame(frame);
        InputStream in = getClass().getResourceAsStream(this.resPath);
        DataInputStream myData = new DataInputStream(in);
        short[] art = null;
        try {
            try {
                myData.skip(this.dataOffsets[4][index]);
                art = (short[]) readArray(myData, 0, 2);
                int[] pieces = (int[]) readArray(myData, 0, 1);
                frame.addElement(art);
                frame.addElement(pieces);
            } catch (Exception e) {
            }
            myData.close();
            adjustImageUse(art, mode ? 3 : 1);
        } catch (Exception e2) {
        }
        // The first load of record 2 also places the points layout from parts 0 to 2 of panel
        // piece 13 and two more boxes from parts 4 and 5 of piece 3, all centered on the screen.
        // hudBox[2] and [3] then move to the screen's center x and 40 pixels above the hud part's
        // top, where paintStatus starts its text.
        if (index == 2 && this.cursorBox[0] == -1) {
            computeBoundsIndexed((screenWidth >> 1), (screenHeight >> 1), this.panelFrames, 13, this.cursorBox, 0);
            computeBoundsIndexed((screenWidth >> 1), (screenHeight >> 1), this.panelFrames, 13, this.statBox, 1);
            computeBoundsIndexed((screenWidth >> 1), (screenHeight >> 1), this.panelFrames, 13, this.hudBox, 2);
            this.hudBox[2] = (short) (screenWidth >> 1);
            this.hudBox[3] = (short) (this.hudBox[1] - 40);
        }
        if (index == 2 && this.healthBarBox[0] == -1) {
            computeBoundsIndexed((screenWidth >> 1), (screenHeight >> 1), this.panelFrames, 3, this.healthBarBox, 4);
            computeBoundsIndexed((screenWidth >> 1), (screenHeight >> 1), this.panelFrames, 3, this.chargeBarBox, 5);
        }
        return true;
    }

    /**
     * Returns the short-length-prefixed byte blob at entry index of table 2, or null when reading
     * fails before the buffer is made.
     */
    byte[] readRawData(int index) {
        InputStream in = getClass().getResourceAsStream(this.resPath);
        DataInputStream myData = new DataInputStream(in);
        byte[] byArray = null;
        try {
            try {
                myData.skip(this.dataOffsets[2][index]);
                byArray = new byte[myData.readShort()];
                myData.read(byArray);
            } catch (Exception e) {
            }
            myData.close();
        } catch (Exception e) {
        }
        return byArray;
    }

    /**
     * Fills frame with animation record index: a String[] and an int[] of acount entries, the
     * int[] serving as accessFrameValue's field descriptors, then wcount pairs of a String[len]
     * and an int[lcount]. Image counts do not change.
     */
    boolean loadAnimation(int index, Vector frame) {
        frame.removeAllElements();
        int lcount;
        int len;
        int i;
        InputStream in = getClass().getResourceAsStream(this.resPath);
        DataInputStream myData = new DataInputStream(in);
        try {
            try {
                String[] annotations;
                int[] al;
                myData.skip(this.dataOffsets[1][index]);
                short acount = myData.readShort();
                short wcount = myData.readShort();
                annotations = (String[]) readArray(myData, acount, 0);
                al = (int[]) readArray(myData, acount, 1);
                frame.addElement(annotations);
                frame.addElement(al);
                len = myData.readShort();
                lcount = myData.readShort();
                for (i = 0; i < wcount; i++) {
                    annotations = new String[len];
                    for (int j = 0; j < len; j++) {
                        annotations[j] = myData.readUTF();
                    }
                    frame.addElement(annotations);
                    al = new int[lcount];
                    for (int j = 0; j < lcount; j++) {
                        al[j] = myData.readInt();
                    }
                    frame.addElement(al);
                }
            } catch (Exception e) {
            }
            myData.close();
        } catch (Exception e2) {
        }
        return true;
    }

    /**
     * Draws piece number frame of pieces, wrapping the index with %. A piece value is a single
     * part unless its top bit is set, when its low bits index tileGroups; i below zero draws every
     * part, otherwise only part i.
     */
    void drawSprites(Graphics cg, int[] pieces, int x, int y, int frame, int i, short[] clip) {
        int[] p = new int[]{pieces[frame % pieces.length]};
        if (p[0] >> 31 != 0) {
            p = this.tileGroups[p[0] & Integer.MAX_VALUE];
        }
        for (int j = 0; j < p.length; j++) {
            if (i < 0 || j == i) {
                // Each part packs a tile id in bits 20-30 and x and y offsets in bits 10-19 and
                // 0-9, each biased by 512, so (5 << 20) | (515 << 10) | 510 draws tile 5 at x + 3,
                // y - 2.
                drawTile(cg, (p[j] >> 20) & 2047, (x + (((p[j] >> 10) & 1023) - 512)), (y + ((p[j] & 1023) - 512)), clip, 0);
            }
        }
    }

    /**
     * Draws piece i of a loaded frame, or only its part k when k is not negative; a vector with
     * fewer than two elements is not loaded and draws nothing.
     */
    void drawFrame(Graphics cg, Vector frame, int x, int y, int i, int k) {
        if (frame.size() < 2) {
            return;
        }
        drawSprites(cg, (int[]) frame.elementAt(1), x, y, i, k, null);
    }

    /**
     * Same as drawFrame, with every tile clipped to clip as left, top, right, bottom.
     */
    void drawFrameClipped(Graphics cg, Vector frame, int x, int y, int i, int k, short[] clip) {
        if (frame.size() < 2) {
            return;
        }
        drawSprites(cg, (int[]) frame.elementAt(1), x, y, i, k, clip);
    }

    /**
     * Draws tile index centered on x, y. The whole source image is drawn offset so that the tile's
     * sub-rectangle lands on its box, and a clip rectangle hides the rest of the image.
     */
    void drawTile(Graphics cg, int index, int x, int y, short[] clip, int srcShiftX) {
        // Each tile owns two consecutive ints of tileData.
        index <<= 1;
        Image art = this.images[(this.tileData[index] >> 24) & 255];
        // srcShiftX shifts the source x. drawSmallDigits uses it to pick a glyph 5 pixels apart in
        // a strip.
        int offX = (((this.tileData[index] >> 12) & 4095) - 2048) + srcShiftX;
        int offY = (this.tileData[index] & 4095) - 2048;
        byte trans = (byte) ((this.tileData[index + 1] >> 24) & 255);
        int spriteWidth = (this.tileData[index + 1] >> 12) & 4095;
        int spriteHeight = this.tileData[index + 1] & 4095;
        // An image not yet decoded is skipped without drawing.
        if (art == null) {
            return;
        }
        // Centering: a 20 by 10 tile at 100, 50 gets the box 90, 45 to 110, 55.
        int x2 = x - (spriteWidth >> 1);
        int y2 = y - (spriteHeight >> 1);
        int cx = x2;
        int cy = y2;
        int cx2 = cx + spriteWidth;
        int cy2 = cy + spriteHeight;
        // clip holds left, top, right, bottom and can only shrink the box.
        if (clip != null) {
            if (cx < clip[0]) {
                cx = clip[0];
            }
            if (cy < clip[1]) {
                cy = clip[1];
            }
            if (cx2 > clip[2]) {
                cx2 = clip[2];
            }
            if (cy2 > clip[3]) {
                cy2 = clip[3];
            }
        }
        // Draws only when the clipped box is non-empty and overlaps the screen.
        if (cx2 > cx && cy2 > cy && cx < screenWidth && cy < screenHeight && cx2 > 0 && cy2 > 0) {
            cg.setClip(cx, cy, cx2 - cx, cy2 - cy);
            // Transforms 1 to 3 rotate by 90, 180 and 270 degrees, and 4 and 5 use the
            // DirectGraphics horizontal and vertical flip values; where a transform mirrors an
            // axis, the source offset on it is measured from the opposite edge. Any other value
            // draws nothing.
            DirectGraphics dg = trans == 0 ? null : DirectUtils.getDirectGraphics(cg);
            switch (trans) {
                case 0:
                    cg.drawImage(art, x2 - offX, y2 - offY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    dg.drawImage(art, x2 - offY, y2 - (art.getWidth() - offX - spriteWidth), Graphics.TOP | Graphics.LEFT, 90);
                    break;
                case 2:
                    dg.drawImage(art, x2 - (art.getWidth() - offX - spriteWidth), y2 - (art.getHeight() - offY - spriteHeight), Graphics.TOP | Graphics.LEFT, 180);
                    break;
                case 3:
                    dg.drawImage(art, x2 - (art.getHeight() - offY - spriteHeight), y2 - offX, Graphics.TOP | Graphics.LEFT, 270);
                    break;
                case 4:
                    dg.drawImage(art, x2 - (art.getWidth() - offX - spriteWidth), y2 - offY, Graphics.TOP | Graphics.LEFT, 8192);
                    break;
                case 5:
                    dg.drawImage(art, x2 - offX, y2 - (art.getHeight() - offY - spriteHeight), Graphics.TOP | Graphics.LEFT, 16384);
                    break;
            }
            // Restores the full-screen clip for later drawing on cg.
            cg.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Box of all parts of piece mode of a loaded frame, with mode wrapped by the piece count;
     * computeBoundsIndexed limits it to part i.
     */
    void computeBounds(int x, int y, Vector frame, int mode, short[] box) {
        if (frame.size() < 2) {
            return;
        }
        int[] plist = (int[]) frame.elementAt(1);
        unionBounds(x, y, plist[mode % plist.length], box, -1);
    }

    void computeBoundsIndexed(int x, int y, Vector frame, int mode, short[] box, int i) {
        if (frame.size() < 2) {
            return;
        }
        int[] plist = (int[]) frame.elementAt(1);
        unionBounds(x, y, plist[mode % plist.length], box, i);
    }

    /**
     * Writes the tile's box as left, top, right, bottom, centered on x, y the same way drawTile
     * places it.
     */
    void computeTileBounds(int x, int y, int tile, short[] box) {
        tile <<= 1;
        int spriteWidth = (this.tileData[tile + 1] >> 12) & 4095;
        int spriteHeight = this.tileData[tile + 1] & 4095;
        box[0] = (short) (x - (spriteWidth >> 1));
        box[1] = (short) (y - (spriteHeight >> 1));
        box[2] = (short) (box[0] + spriteWidth);
        box[3] = (short) (box[1] + spriteHeight);
    }

    //合并精灵各部件的包围盒
    void unionBounds(int x, int y, int tile, short[] bounds, int k) {
        // The first matching part sets the box and later parts widen it. If no part matches k,
        // bounds is left unchanged.
        short[] box = new short[]{0, 0, 0, 0};
        // A plain tile value is treated as a one-part group; an empty group leaves bounds
        // unchanged.
        int[] p = new int[]{tile};
        int i = 0;
        if (tile >> 31 != 0) {
            p = this.tileGroups[tile & Integer.MAX_VALUE];
        }
        if (p.length <= 0) {
            return;
        }
        for (int j = 0; j < p.length; j++) {
            if (k < 0 || j == k) {
                int tileOff = (p[j] >> 20) & 2047;
                int offX = ((p[j] >> 10) & 1023) - 512;
                int offY = (p[j] & 1023) - 512;
                if (i == 0) {
                    computeTileBounds(x + offX, y + offY, tileOff, bounds);
                    i = 1;
                } else {
                    computeTileBounds(x + offX, y + offY, tileOff, box);
                    if (bounds[0] > box[0]) {
                        bounds[0] = box[0];
                    }
                    if (bounds[1] > box[1]) {
                        bounds[1] = box[1];
                    }
                    if (bounds[2] < box[2]) {
                        bounds[2] = box[2];
                    }
                    if (bounds[3] < box[3]) {
                        bounds[3] = box[3];
                    }
                }
            }
        }
    }

    /**
     * Clips d to s in place, both as left, top, right, bottom, and reports overlap. With s
     * 0,0,100,100 and d 50,50,150,150, d becomes 50,50,100,100 and true is returned. With no x
     * overlap it returns false at once, leaving d's y values as they were.
     */
    static boolean intersectRect(short[] s, short[] d) {
        d[0] = (short) Math.max(s[0], d[0]);
        d[2] = (short) Math.min(s[2], d[2]);
        if (d[2] <= d[0]) {
            return false;
        }
        d[1] = (short) Math.max(s[1], d[1]);
        d[3] = (short) Math.min(s[3], d[3]);
        if (d[3] <= d[1]) {
            return false;
        }
        return true;
    }

    //格式化文本, %0-%9 替换为参数
    String formatText(String replace, String[] original) {
        // Builds the result one character at a time. For "HP %0/%1" with {"5", "9"} it gives "HP
        // 5/9"; a digit with no argument, or with a null one, adds nothing.
        String result = "";
        for (int i = 0; i < replace.length(); i++) {
            char c = replace.charAt(i);
            if (c != '%') {
                result += c;
            } else {
                i++;
                char d = replace.charAt(i);
                if (d >= '0' && d <= '9') {
                    int arg = d - 48;
                    if (arg < original.length && original[arg] != null) {
                        result += original[arg];
                    }
                } else {
                    // A non-digit after '%' is copied as it is, so "%%" gives "%".
                    result += d;
                }
            }
        }
        return result;
    }

    //屏幕刷新
    void flushScreen() {
        // Requests a repaint and waits for paint to finish, so modal loops on the game thread see
        // each frame drawn before they go on.
        repaint();
        serviceRepaints();
    }

    //线程暂停指定毫秒数
    void pauseFor(int ms) {
        // An interruption just ends the sleep early.
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    //获取对应Menu文本数据(自定义字符串)
    String getLine(int mode, int key) {
        // A table index out of range gives null; a negative key gives the whole entry, otherwise
        // line key of it.
        if (mode < 0 || mode >= this.textTable.length) {
            return null;
        }
        if (key < 0) {
            return this.textTable[mode];
        }
        return getLineAt(this.textTable[mode], key);
    }

    /**
     * Returns line num of a newline-separated text, counting from 0, or "" when there are fewer
     * lines; for "a\nb\nc" and 1 it returns "b".
     */
    String getLineAt(String line, int num) {
        while (line.length() > 0) {
            int pos = line.indexOf('\n');
            String seg;
            if (pos < 0) {
                seg = line;
                line = "";
            } else {
                seg = line.substring(0, pos);
                line = line.substring(pos + 1);
            }
            if (num <= 0) {
                return seg;
            }
            num--;
        }
        return "";
    }

    /**
     * Returns the widest pixel width among the lines and, when values is given, each line's width
     * at the same index; null gives 0, and a non-null array needs at least one line.
     */
    int measureLines(String[] str, int[] values) {
        if (str == null) {
            return 0;
        }
        int stringWidth = this.font.stringWidth(str[0]);
        if (values != null) {
            values[0] = stringWidth;
        }
        for (int i = 1; i < str.length; i++) {
            int width = this.font.stringWidth(str[i]);
            if (values != null) {
                values[i] = width;
            }
            if (stringWidth < width) {
                stringWidth = width;
            }
        }
        return stringWidth;
    }

    //按换行符拆分
    String[] splitLines(String line) {
        // Splits on newline keeping empty pieces: "a\n" gives {"a", ""} and "" gives {""}, so the
        // result has at least one line.
        Vector lines = new Vector();
        while (true) {
            int pos = line.indexOf('\n');
            if (pos < 0) {
                lines.addElement(line);
                String[] result = new String[lines.size()];
                for (int i = 0; i < lines.size(); i++) {
                    result[i] = (String) lines.elementAt(i);
                }
                lines.removeAllElements();
                return result;
            }
            lines.addElement(line.substring(0, pos));
            line = line.substring(pos + 1);
        }
    }

    //文本换行
    String[] wrapText(String text, int lineWidth) {
        // Greedy wrap by pixel width: characters are added while the line still fits, and the
        // first that does not starts a new line. An explicit newline ends a line even if it is
        // empty, but a trailing empty line is dropped, so "a\n" gives {"a"}.
        Vector lines = new Vector();
        String line = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line);
                line = "";
            } else {
                String test = line + c;
                if (this.font.stringWidth(test) > lineWidth) {
                    lines.addElement(line);
                    line = String.valueOf(c);
                } else {
                    line = test;
                }
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();
        return result;
    }

    /**
     * Draws the shadow one pixel down and right first so the main text sits on top, both anchored
     * top-left.
     */
    static void drawShadowText(String text, int x, int y, Graphics g, int color, int shadow) {
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same as drawShadowText, with the caller's anchor flags.
     */
    static void drawShadowTextFlags(String text, int x, int y, Graphics g, int color, int shadow, int flags) {
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, flags);
        g.setColor(color);
        g.drawString(text, x, y, flags);
    }

    //绘制ListOfString
    void drawListBox(Graphics cg, int x, int y, int w, int h, String[] elements, int selected, int[] imgIndexToDraw) {
        // Draws a panel, then elements from index selected on, as many as fit in h. An icon piece
        // list, when given, is drawn with its bounds' top-left at x, y, and the text moves right
        // by its width.
        drawPanel(cg, x, y, w, h, 15466420);
        int imgWidth = 0;
        if (imgIndexToDraw != null) {
            short[] box = new short[]{0, 0, 0, 0};
            unionBounds(0, 0, imgIndexToDraw[0], box, -1);
            drawSprites(cg, imgIndexToDraw, x - box[0], y - box[1], this.frameCounter, -1, null);
            imgWidth += box[2] - box[0];
        }
        cg.setClip(x, y, w, h);
        int yPos = y + 1;
        // One line is held back when the dialog has buttons, leaving room for their labels.
        int maxLines = h / this.lineHeight;
        if (this.wrapLines != null && (this.dialogOptions & 7) != 0) {
            maxLines--;
        }
        for (int lines = 0; lines < maxLines; lines++) {
            int item = lines + selected;
            if (item >= elements.length) {
                break;
            }
            // A leading '#' marks a heading, drawn without the mark, in other colors and with a
            // pixel of extra space above and below.
            if (elements[item].length() > 0 && elements[item].charAt(0) == '#') {
                yPos++;
                drawShadowText(elements[item].substring(1), x + imgWidth + 1, yPos, cg, 15739648, 8391168);
                yPos++;
            } else {
                drawShadowText(elements[item], imgWidth + x + 1, yPos, cg, 16632700, 5391411);
            }
            yPos += this.lineHeight;
        }
        cg.setClip(0, 0, screenWidth, screenHeight);
        // The scroll arrows at the bottom center come from parts 0 and 3 of panel piece 1 and
        // follow menuCursor and pageCount, not selected.
        if (this.menuCursor > 0) {
            drawFrame(cg, this.panelFrames, (screenWidth / 2) + 1, screenHeight - 1, 1, 0);
        }
        if (this.menuCursor + 1 < this.pageCount) {
            drawFrame(cg, this.panelFrames, (screenWidth / 2) - 1, screenHeight - 1, 1, 3);
        }
    }

    //用小数字图块绘制数字串 (支持 + - /)
    protected void drawSmallDigits(Graphics cg, int x, int y, String digits, boolean alignRight, short[] clip) {
        // Right alignment moves x left by the string's full width at 6 pixels per character.
        if (alignRight) {
            x -= digits.length() * 6;
        }
        int[] pieces = (int[]) this.panelFrames.elementAt(1);
        if (pieces.length < 4) {
            return;
        }
        // Every glyph uses the tile of panel piece 3, with the source moved 5 pixels per glyph
        // index.
        int tile = pieces[3] >> 20 & 2047;
        int offX = (pieces[3] >> 10 & 1023) - 512;
        int offY = (pieces[3] & 1023) - 512;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // Digits map to 0 to 9 and '-', '/' and '+' to 10, 11 and 12, any other character
            // leaving a 6-pixel gap; for "1/2" the source shifts are 5, 55 and 10.
            int digit = c - 48;
            switch (c) {
                case '+':
                    digit = 12;
                    break;
                case '-':
                    digit = 10;
                    break;
                case '/':
                    digit = 11;
                    break;
                default:
                    break;
            }
            if (digit >= 0 && digit <= 12) {
                int shift = digit * 5;
                int slot = digit << 1;
                int saved = this.tileData[slot];
                drawTile(cg, tile, offX + x, offY + y, clip, shift);
                this.tileData[slot] = saved;
                x += 6;
            } else {
                x += 6;
            }
        }
    }

    /**
     * Fills the area and frames it with panel piece 0: parts 0 to 3 are the corners, parts 4 and 6
     * repeat every 10 pixels along the top and bottom, and parts 5 and 7 every 8 pixels down the
     * sides.
     */
    protected void drawPanel(Graphics cg, int x, int y, int w, int h, int color) {
        cg.setColor(3024166);
        cg.fillRect(x, y, w, h);
        drawFrame(cg, this.panelFrames, x, y, 0, 0);
        drawFrame(cg, this.panelFrames, x + w, y, 0, 1);
        drawFrame(cg, this.panelFrames, x + w, y + h, 0, 2);
        drawFrame(cg, this.panelFrames, x, y + h, 0, 3);
        for (int i = 10; i < w - 10; i += 10) {
            drawFrame(cg, this.panelFrames, i + x, y, 0, 4);
            drawFrame(cg, this.panelFrames, i + x, y + h + 4, 0, 6);
        }
        for (int i = 8; i < h - 8; i += 8) {
            drawFrame(cg, this.panelFrames, x, y + i, 0, 5);
            drawFrame(cg, this.panelFrames, w + x + 4, y + i, 0, 7);
        }
    }

    //按键移动光标; flags: 1 左右, 2 上下, 4 循环
    static int moveCursor(int cursor, int count, int key, int flags) {
        // Down and right step forward, up and left step back, each matched by its navigation code
        // or keypad digit: -1 or '2' up, -2 or '8' down, -3 or '4' left, -4 or '6' right. At an
        // end the cursor stays unless bit 4 wraps it, so cursor 4 of 5 moves down to 0 with wrap
        // and stays at 4 without.
        if ((key == -2 || key == 56) && (flags & 2) != 0 || (key == -4 || key == 54) && (flags & 1) != 0) {
            if (cursor + 1 < count) {
                cursor++;
            } else if ((flags & 4) != 0) {
                cursor = 0;
            }
        }
        if ((key == -1 || key == 50) && (flags & 2) != 0 || (key == -3 || key == 52) && (flags & 1) != 0) {
            if (cursor > 0) {
                cursor--;
            } else if ((flags & 4) != 0) {
                cursor = count - 1;
            }
        }
        return cursor;
    }

    /**
     * Runs a menu modally on the calling thread and returns the chosen index. paint draws it from
     * menuItems, menuX, menuY and menuCount while this loop polls keys every 50 ms.
     */
    int showMenu(String[] items, int count, int x, int y, boolean wrap) {
        if (count > items.length) {
            count = items.length;
        }
        this.wrapMenu = wrap;
        this.menuItems = items;
        // A cursor of 3 survives between calls, so after toggling the entry at 3 the main menu
        // reopens on it.
        if (this.menuCursor != 3) {
            this.menuCursor = 0;
        }
        this.frameCounter = 0;
        this.menuCount = (byte) count;
        this.menuX = x;
        this.menuY = y;
        this.stage.dirtyFlags = 127;
        resetInput();
        boolean running = true;
        while (running) {
            this.frameCounter++;
            int key = pollKey();
            if (key != 0) {
                if (this.inPointsMode) {
                    if (key == -2 || key == 56 || key == -1 || key == 50) {
                        this.frameCounter = 0;
                    }
                    // Points mode uses vertical moves with wrap only, because left and right adjust
                    // points instead.
                    this.menuCursor = moveCursor(this.menuCursor, this.menuItems.length, key, 6);
                } else {
                    // count 0 marks the in-game menu, where the cheat sequence is tracked.
                    if (count == 0) {
                        updateCheatCode(key);
                    }
                    // The cursor moves over all items, on either axis, with wrap; count only
                    // limits the rows drawScrollList shows.
                    this.menuCursor = moveCursor(this.menuCursor, this.menuItems.length, key, 7);
                }
                switch (key) {
                    case -8:
                    case -7:
                        // Keys -8 and -7 close the menu: a non-wrapping menu returns 6, which
                        // handleMenuAction turns into the quit prompt, and a wrapping one returns
                        // -1.
                        if (!this.wrapMenu) {
                            this.menuCursor = 6;
                            running = false;
                            break;
                        }
                        running = false;
                        this.menuCursor = -1;
                        // Leaving points mode commits the pending points of entries 0 to 4, one
                        // tryAddUnit call per point.
                        if (this.inPointsMode) {
                            this.inPointsMode = false;
                            for (int e = 0; e < 5; e++) {
                                if (this.pointCounts[e] != 0) {
                                    for (int k = 0; k < this.pointCounts[e]; k++) {
                                        this.stage.player.tryAddUnit(e);
                                    }
                                    this.pointCounts[e] = 0;
                                }
                            }
                            break;
                        }
                        // The cheat is applied only from the in-game menu, on this closing key.
                        if (count == 0) {
                            applyCheatCode(key);
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Fire keys confirm the current item; in points mode they instead clear
                        // the pending points and refill the spare count from player state[13].
                        if (!this.inPointsMode) {
                            running = false;
                            break;
                        }
                        this.pointCounts[0] = 0;
                        this.pointCounts[1] = 0;
                        this.pointCounts[2] = 0;
                        this.pointCounts[3] = 0;
                        this.pointCounts[4] = 0;
                        this.pointCounts[5] = this.stage.player.state[13];
                        break;
                    case -4:
                    case 54:
                        // Right adds a point to the selected entry while points remain and
                        // state[16 + cursor] plus the pending count stays below 10; left gives one
                        // back.
                        if (this.inPointsMode && this.pointCounts[5] > 0
                                && this.pointCounts[this.menuCursor] + this.stage.player.state[16 + this.menuCursor] < 10) {
                            this.pointCounts[this.menuCursor]++;
                            this.pointCounts[5]--;
                        }
                        break;
                    case -3:
                    case 52:
                        if (this.inPointsMode && this.pointCounts[this.menuCursor] > 0) {
                            this.pointCounts[this.menuCursor]--;
                            this.pointCounts[5]++;
                        }
                        break;
                    default:
                        break;
                }
                // Input is cleared after each handled key, so holding a key moves the cursor only
                // once.
                resetInput();
            }
            if (running) {
                flushScreen();
                pauseFor(50);
            }
        }
        resetInput();
        this.menuItems = null;
        this.stage.dirtyFlags = 127;
        if (this.gameState != 100) {
            flushScreen();
        }
        return this.menuCursor;
    }

    //主菜单秘籍: 左左左 右右右 后按上或下
    private void applyCheatCode(int key) {
        // The cheat is left x3 then right x3, which doubles cheatProgress from 1 up to 64. Up then
        // gives 65 and down gives 66.
        if (this.cheatProgress == 65) {
            // Progress 65 sets player state[27] to state[26] and calls addExp(20); 66 raises
            // packedCounter(2, 0, false) by one, capped at 11, stores it in state[32] and starts
            // that stage. Either way progress restarts at 1.
            this.stage.player.state[27] = this.stage.player.state[26];
            this.stage.player.addExp(20);
        } else if (this.cheatProgress == 66) {
            int level = this.stage.packedCounter(2, 0, false);
            if (level < 11) {
                level++;
            }
            this.stage.player.state[32] = (byte) level;
            this.stage.startStage(level);
        }
        this.cheatProgress = 1;
    }

    /**
     * A fourth left, a right before three lefts, a fourth right, or any other key restarts at 1;
     * -8 and -7 leave progress as it is so the closing key can apply it.
     */
    private void updateCheatCode(int key) {
        if (key == -3) {
            if (this.cheatProgress < 8) {
                this.cheatProgress <<= 1;
            } else {
                this.cheatProgress = 1;
            }
        } else if (key == -4) {
            if (this.cheatProgress >= 8 && this.cheatProgress < 64) {
                this.cheatProgress <<= 1;
            } else {
                this.cheatProgress = 1;
            }
        } else if (key == -1) {
            if (this.cheatProgress == 64) {
                this.cheatProgress = 65;
            } else {
                this.cheatProgress = 1;
            }
        } else if (key == -2) {
            if (this.cheatProgress == 64) {
                this.cheatProgress = 66;
            } else {
                this.cheatProgress = 1;
            }
        } else if (key != -8 && key != -7) {
            this.cheatProgress = 1;
        }
    }

    /**
     * Message box with no buttons (options 8); keys -8, -7, -6 or -5 close it with 4.
     */
    void showTextDialog(String text, int[] icon) {
        showDialog(text, 8, 0, null, icon);
    }

    /**
     * Options 11 give left and right buttons; true only when -6 or -5 answers.
     */
    boolean showConfirm(String text) {
        return showDialog(text, 11, 0, null, null) == 1;
    }

    /**
     * Returns the selected choice when confirmed with -6 or -5, otherwise -1; the index comes from
     * bits 8 and up of showDialog's result.
     */
    int showChoice(String text, String[] choices) {
        int result = showDialog(text, 11, 0, choices, null);
        if ((result & 255) != 1) {
            return -1;
        }
        return result >> 8;
    }

    //弹出对话框; 返回值低 8 位为按键结果, 有选项时高位为选中项
    int showDialog(String text, int options, int timeout, String[] extras, int[] icon) {
        // Sizes the dialog from the wrapped text, then loops every 50 ms until a key or the
        // timeout sets result, while paint draws it from the shared dialog fields.
        this.dialogHeight = 4;
        this.dialogWidth = (short) (screenWidth - 8);
        this.dialogData = icon;
        int textWidth = this.dialogWidth - 8;
        int minHeight = this.lineHeight * 2;
        if (this.dialogData != null) {
            short[] box = new short[]{0, 0, 0, 0};
            unionBounds(0, 0, this.dialogData[0], box, -1);
            // An icon narrows the text column by its width and sets the minimum height to its
            // height.
            textWidth -= box[2] - box[0];
            minHeight = box[3] - box[1];
        }
        this.dialogOptions = (byte) options;
        this.wrapLines = wrapText(text, textWidth);
        this.panelHeight = (short) Math.max(this.wrapLines.length * this.lineHeight, minHeight);
        // Buttons add a line plus 8 pixels.
        if ((this.dialogOptions & 7) != 0) {
            this.panelHeight += this.lineHeight + 8;
        }
        if (extras != null) {
            this.wrapExtras = extras;
            // Each extra choice adds one line of height.
            this.panelHeight += extras.length * this.lineHeight;
        }
        if (this.panelHeight > screenHeight - 24) {
            // A dialog too tall is clamped to the screen height minus 24 and the excess becomes
            // scroll lines: with screenHeight 320, lineHeight 14 and panelHeight 330 it gets (330
            // - 296) / 14 = 2, plus 2 more with buttons.
            this.pageCount = (this.panelHeight - screenHeight + 24) / this.lineHeight;
            this.panelHeight = (short) (screenHeight - 24);
            if ((this.dialogOptions & 7) != 0) {
                this.pageCount += 2;
            }
        } else {
            this.pageCount = 0;
        }
        int result = 0;
        this.menuCursor = 0;
        this.extraSel = 0;
        // Centers the panel four pixels above mid-screen.
        this.panelY = (short) ((screenHeight >> 1) - (this.panelHeight >> 1) - 4);
        int ticks = 0;
        resetInput();
        while (result == 0) {
            int key = 0;
            // While the opening box grown by paint is still inside the panel, keys are discarded.
            if ((screenHeight >> 1) - this.dialogHeight > this.panelY
                    && (screenHeight >> 1) + this.dialogHeight < this.panelY + this.panelHeight) {
                resetInput();
            } else {
                key = pollKey();
            }
            if (key != 0) {
                if (extras != null) {
                    // With choices, up and down move the selection with wrap, and the text scrolls
                    // one line when the selection would fall below the view; without them they
                    // scroll the text.
                    this.extraSel = (byte) moveCursor(this.extraSel, extras.length, key, 6);
                    if (this.pageCount > 0 && extras.length - this.extraSel > this.pageCount - this.menuCursor) {
                        this.menuCursor++;
                    }
                } else if (this.pageCount > 0) {
                    this.menuCursor = moveCursor(this.menuCursor, this.pageCount, key, 2);
                }
                switch (key) {
                    // The right-side keys give 2 with a right button, else 4 with a fire button or
                    // with no buttons at all.
                    case -8:
                    case -7:
                        if ((this.dialogOptions & 7) == 0) {
                            result = 4;
                        }
                        if ((this.dialogOptions & OPT_RIGHT) == OPT_RIGHT) {
                            result = 2;
                            break;
                        }
                        if ((this.dialogOptions & OPT_FIRE) == OPT_FIRE) {
                            result = 4;
                        }
                        break;
                    case -6:
                    case -5:
                        // The left-side keys give 1 with a left button, but 4 when a fire button
                        // is set or there are no buttons.
                        if ((this.dialogOptions & 7) == 0) {
                            result = 4;
                        }
                        if ((this.dialogOptions & OPT_LEFT) == OPT_LEFT) {
                            result = 1;
                        }
                        if ((this.dialogOptions & OPT_FIRE) == OPT_FIRE) {
                            result = 4;
                        }
                        break;
                    default:
                        break;
                }
            }
            flushScreen();
            pauseFor(50);
            ticks++;
            this.frameCounter++;
            // timeout counts loop passes of about 50 ms and ends the dialog with 1 only for
            // options holding the fire bit or equal to zero.
            if (timeout > 0 && ticks > timeout && ((this.dialogOptions & OPT_FIRE) == OPT_FIRE || this.dialogOptions == 0)) {
                result = 1;
            }
        }
        resetInput();
        this.dialogData = null;
        if (this.wrapExtras != null) {
            // The selected choice goes into bits 8 and up, which showChoice decodes.
            result |= this.extraSel << 8;
        }
        this.wrapLines = null;
        this.wrapExtras = null;
        // OPT_SOFT asks for a full redraw after closing.
        if ((options & OPT_SOFT) != 0) {
            this.stage.dirtyFlags = 127;
            flushScreen();
        }
        return result;
    }

    /**
     * Draws the splash frame's piece for the highlighted main menu item; item 3 shows piece 6
     * instead while music is off.
     */
    protected void paintMenu(Graphics cg) {
        if (this.menuCursor == 3 && !this.musicOn) {
            drawFrame(cg, this.splashFrames, screenWidth >> 1, screenHeight >> 1, 6, -1);
        } else {
            drawFrame(cg, this.splashFrames, screenWidth >> 1, screenHeight >> 1, this.menuCursor, -1);
        }
    }

    //属性点分配界面
    void paintStatus(Graphics cg) {
        int w = 168;
        int h = 200;
        drawPanel(cg, (screenWidth - w) >> 1, (screenHeight - h) >> 1, w, h, 3024166);
        drawFrame(cg, this.panelFrames, screenWidth >> 1, screenHeight >> 1, 7, -1);
        // Piece menuCursor + 8 marks the selected entry: parts 0 to 3 animate, each shown for two
        // frames, and parts 4 to 6 are drawn fixed.
        drawFrame(cg, this.panelFrames, screenWidth >> 1, screenHeight >> 1, this.menuCursor + 1 + 7, this.frameCounter % 8 >> 1);
        drawFrame(cg, this.panelFrames, screenWidth >> 1, screenHeight >> 1, this.menuCursor + 1 + 7, 4);
        drawFrame(cg, this.panelFrames, screenWidth >> 1, screenHeight >> 1, this.menuCursor + 1 + 7, 5);
        drawFrame(cg, this.panelFrames, screenWidth >> 1, screenHeight >> 1, this.menuCursor + 1 + 7, 6);
        drawNumber(cg, this.cursorBox[0], this.cursorBox[1], this.pointCounts[5]);
        // Ten cells at statBox, 7 pixels apart: cells below the current level are filled, and
        // cells for pending points blink on every fourth frame. With level 3 and 2 pending, cells
        // 0 to 2 are solid and 3 and 4 blink.
        for (int i = 0; i < 10; i++) {
            cg.setColor(394760);
            cg.drawRect(this.statBox[0] + i * 7, this.statBox[1], 6, 16);
            cg.setColor(9003586);
            cg.drawRect(this.statBox[0] + i * 7 + 1, this.statBox[1] + 1, 4, 14);
            cg.setColor(16314600);
            if (this.stage.player.state[16 + this.menuCursor] - 1 >= i) {
                cg.fillRect(this.statBox[0] + i * 7 + 1 + 1, this.statBox[1] + 1 + 1, 3, 13);
            } else if (this.stage.player.state[16 + this.menuCursor] - 1 + this.pointCounts[this.menuCursor] >= i
                    && this.frameCounter % 4 == 0) {
                cg.fillRect(this.statBox[0] + i * 7 + 1 + 1, this.statBox[1] + 1 + 1, 3, 13);
            }
        }
        // The entry's three text lines start at hudBox[2], hudBox[3], 16 pixels apart.
        drawShadowText(this.stage.comboNames[this.menuCursor][0], this.hudBox[2], this.hudBox[3], cg, 16632700, 5391411);
        drawShadowText(this.stage.comboNames[this.menuCursor][1], this.hudBox[2], this.hudBox[3] + 16, cg, 16632700, 5391411);
        drawShadowText(this.stage.comboNames[this.menuCursor][2], this.hudBox[2], this.hudBox[3] + 32, cg, 16632700, 5391411);
        // The entry's animation, player frames 26 + cursor, plays at hudBox[0], hudBox[1] with
        // each frame held for two ticks.
        int length = this.stage.player.frames[this.menuCursor + 26].length;
        drawSprites(cg, this.stage.player.frames[this.menuCursor + 26], this.hudBox[0], this.hudBox[1],
                this.frameCounter % (length << 1) >> 1, -1, new short[]{0, 0, screenWidth, screenHeight});
    }

    /**
     * Draws value's decimal digits through drawDigitString.
     */
    public void drawNumber(Graphics cg, int x, int y, int value) {
        drawDigitString(cg, x, y, String.valueOf(value));
    }

    /**
     * Each character is parsed with Integer.parseInt and picks that part of panel piece 14, 8
     * pixels apart, so text must hold digits only.
     */
    public void drawDigitString(Graphics cg, int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            if (i + 1 == text.length()) {
                drawFrame(cg, this.panelFrames, x + 8 * i, y, 14, Integer.parseInt(text.substring(i)));
            } else {
                drawFrame(cg, this.panelFrames, x + 8 * i, y, 14, Integer.parseInt(text.substring(i, i + 1)));
            }
        }
    }

    /**
     * Draws a window of count entries inside a panel as wide as the widest entry plus 16 pixels; a
     * negative x or y centers that axis and a non-positive count shows every entry.
     */
    protected void drawScrollList(Graphics cg, String[] entries, int x, int y, int count, int frame) {
        int[] widths = new int[entries.length];
        int maxWidth = measureLines(entries, widths) + 16;
        if (count <= 0) {
            count = entries.length;
        }
        int maxHeight = this.lineHeight * count;
        if (x < 0) {
            x = (screenWidth - maxWidth) >> 1;
        }
        if (y < 0) {
            y = (screenHeight - maxHeight) >> 1;
        }
        drawPanel(cg, x, y, maxWidth, maxHeight, 15466420);
        // The window keeps the cursor on its last row once the cursor passes it: with count 5 and
        // cursor 6, entries 2 to 6 show.
        int startIndex = this.menuCursor - count + 1;
        if (startIndex < 0) {
            startIndex = 0;
        }
        int yPos = y + 1;
        int centerX = x + (maxWidth / 2);
        for (int i = 0; i < count; i++) {
            int idx = (startIndex + i) % entries.length;
            // The music toggle entry shows the action that applies now, based on musicOn.
            if (entries[idx].equals("音乐开关")) {
                drawShadowText(this.musicOn ? "关闭音乐" : "打开音乐", centerX - (widths[idx] / 2), yPos, cg, idx == this.menuCursor ? 12845056 : 16632700, 5391411);
            } else {
                drawShadowText(entries[idx], centerX - (widths[idx] / 2), yPos, cg, idx == this.menuCursor ? 12845056 : 16632700, 5391411);
            }
            yPos += this.lineHeight;
        }
    }

    /**
     * Runs the whole game on this thread: the splash, sound prompt and logo loops, a one-time
     * load, then the main state loop until quitFlag is set.
     */
    public void run() {
        // Adds a timer entry with the value 800 under ids -1 and 0, which the splash loop polls
        // until checkEntry returns -1.
        this.eventQueue.addTimer(-1L, 0L, new long[]{800L}, false);
        while (this.gameState == 0) {
            // One read a pass: a second read could find the timer just expired and removed.
            int phase = this.eventQueue.checkEntry(-1L, 0L);
            if (phase != -1) {
                this.frameCounter = phase;
            } else {
                this.frameCounter = 1;
                this.gameState = 98;
            }
            flushScreen();
        }
        // Waits for keyPressed to answer the sound prompt, which moves to state 99.
        while (this.gameState == 98) {
            pauseFor(100);
            flushScreen();
        }
        // Logo: 200 ms passes from frameCounter 2 to 18, about 3.2 seconds in all; the player
        // built from /logo.mid starts on the first pass when music is on.
        while (this.gameState == 99) {
            if (this.frameCounter == 2 && this.musicOn) {
                this.midi.play(this.bgmPlayer);
            }
            pauseFor(200);
            flushScreen();
            this.frameCounter++;
            if (this.frameCounter == 18) {
                this.gameState = 1;
            }
        }
        // One-time load while state 1 shows the loading text: /bg.mid into bgmPlayer, menu art,
        // the UI panel, the wrapped text entries and a Stage given the stage count.
        this.bgmPlayer = this.midi.loadPlayer("/bg.mid", -1);
        loadFrame(1, this.splashFrames, true);
        loadFrame(2, this.panelFrames, true);
        this.helpLines = wrapText(this.textTable[3], screenWidth - 8);
        this.aboutLines = wrapText(this.textTable[2], screenWidth - 8);
        // The raw text of entry 3 is not read again once wrapped.
        this.textTable[3] = null;
        this.stage = new Stage(this, this.dataOffsets[5] == null ? 0 : this.dataOffsets[5].length);
        this.gameState = 100;
        flushScreen();
        try {
            long currentTime = System.currentTimeMillis();
            while (!this.quitFlag) {
                // Hidden or paused, the loop only idles; showNotify clears hidden, but pause lasts
                // until keyPressed sees '*'.
                if (this.hiddenFlag) {
                    pauseFor(50);
                } else if (this.pausedFlag) {
                    pauseFor(50);
                } else {
                    switch (this.gameState) {
                        // Exit screen: the soft keys end through CatMID.exit, with true for -9 or
                        // -6 and false for -7.
                        case 96:
                            flushScreen();
                            this.midi.close(this.bgmPlayer);
                            switch (pollKey()) {
                                case -9:
                                case -6:
                                    this.quitFlag = true;
                                    CatMID.exit(true);
                                    resetInput();
                                    break;
                                case -7:
                                    this.quitFlag = true;
                                    CatMID.exit(false);
                                    resetInput();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Quit prompt: -9 or -6 returns to the main menu with fresh menu art, and
                        // -7 goes on to the exit screen.
                        case 97:
                            flushScreen();
                            switch (pollKey()) {
                                case -9:
                                case -6:
                                    loadFrame(1, this.splashFrames, true);
                                    this.gameState = 100;
                                    this.menuCursor = 0;
                                    resetInput();
                                    break;
                                case -7:
                                    this.gameState = 96;
                                    resetInput();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // The main menu blocks inside showMenu until a choice is made.
                        case 100:
                            handleMenuAction(showMenu(splitLines(this.textTable[0]), 5, -1, screenHeight - this.lineHeight * 3 - 10, false));
                            resetInput();
                            break;
                        case 101: {
                            int key = pollKey();
                            // A true result from stage.update ends play and returns to the main
                            // menu.
                            if (this.stage.update(key)) {
                                this.gameState = 100;
                                loadFrame(1, this.splashFrames, true);
                                break;
                            }
                            if (key != 0 && this.stage.isPlaying()) {
                                switch (key) {
                                    case -9:
                                    case -6:
                                        // The in-game menu passes count 0, which turns on the
                                        // cheat keys.
                                        handleMenuAction(showMenu(splitLines(this.textTable[1]), 0, -1, -1, true));
                                        resetInput();
                                        break;
                                    case -7:
                                        // -7 opens the points menu unless player state[10] is 10,
                                        // with the spare count seeded from state[13].
                                        if (this.stage.player.state[10] == 10) {
                                            break;
                                        }
                                        this.inPointsMode = true;
                                        this.pointCounts[5] = this.stage.player.state[13];
                                        showMenu(new String[]{"雷", "水", "风", "火", "土"}, 0, -1, -1, true);
                                        resetInput();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Pads each pass to 50 ms: a pass that took 20 ms sleeps 30.
                long j = System.currentTimeMillis();
                if (j - currentTime < 50) {
                    Thread.sleep(50 - (j - currentTime));
                }
                currentTime = System.currentTimeMillis();
                this.frameCounter++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a scrolling text viewer for the state the caller set, then restores returnState. yPos
     * is the number of scroll lines, up and down move through them, and -8, -7 or -5 close the
     * viewer.
     */
    private void enterState(int yPos, byte returnState) {
        this.pageCount = (short) yPos;
        this.menuCursor = 0;
        boolean inLoop = true;
        this.frameCounter = 0;
        flushScreen();
        while (inLoop) {
            int key = pollKey();
            if (key != 0) {
                this.menuCursor = moveCursor(this.menuCursor, yPos, key, 2);
                switch (key) {
                    case -8:
                    case -7:
                    case -5:
                        inLoop = false;
                        this.gameState = returnState;
                        resetInput();
                        this.stage.dirtyFlags = 127;
                        break;
                    default:
                        break;
                }
                flushScreen();
            }
            this.frameCounter++;
            pauseFor(50);
        }
    }

    /**
     * Acts on a menu result; the same index means different things in the main menu and in play
     * (gameState 101), and -1 matches no case.
     */
    public void handleMenuAction(int cmd) {
        switch (cmd) {
            case 0:
                if (this.gameState == 101) {
                    break;
                }
                flushScreen();
                releaseFrame(this.splashFrames);
                if (!this.stage.loadSaved(this.gameState == 101)) {
                    loadFrame(1, this.splashFrames, true);
                    showTextDialog(getLineAt(this.textTable[4], 2), null);
                    if (!this.stage.reset()) {
                        loadFrame(1, this.splashFrames, true);
                        break;
                    }
                    this.gameState = 101;
                }
                this.gameState = 101;
                break;
            case 1:
                if (this.gameState == 101) {
                    this.musicOn = !this.musicOn;
                    break;
                }
                flushScreen();
                releaseFrame(this.splashFrames);
                if (this.stage.reset()) {
                    this.gameState = 101;
                    break;
                }
                loadFrame(1, this.splashFrames, true);
                showTextDialog(getLineAt(this.textTable[4], 3), null);
                break;
            case 2:
                // Item 2 opens the helpLines viewer in play and quits from the main menu.
                if (this.gameState == 101) {
                    byte bstate = this.gameState;
                    this.gameState = 4;
                    int yMax = (this.helpLines.length + 5) - (screenHeight / this.lineHeight);
                    if (yMax < 0) {
                        yMax = 0;
                    }
                    enterState(yMax, bstate);
                    break;
                }
                this.quitFlag = true;
                CatMID.exit(true);
                break;
            case 3:
                // Item 3 in play calls continueGame(false) and returns to the main menu when it
                // reports true; in the main menu it toggles music.
                if (this.gameState == 101) {
                    if (this.stage.continueGame(false)) {
                        loadFrame(1, this.splashFrames, true);
                        this.gameState = 100;
                        this.menuCursor = 0;
                    }
                    break;
                }
                this.musicOn = !this.musicOn;
                break;
            case 4: {
                // Item 4 opens the helpLines viewer from the main menu only.
                if (this.gameState == 101) {
                    break;
                }
                byte bstate = this.gameState;
                this.gameState = 4;
                // Scroll lines are the text lines plus 5 minus the lines that fit on screen: 30
                // lines, screenHeight 320 and lineHeight 20 give 35 - 16 = 19.
                int yMax = (this.helpLines.length + 5) - (screenHeight / this.lineHeight);
                if (yMax < 0) {
                    yMax = 0;
                }
                enterState(yMax, bstate);
                break;
            }
            case 5: {
                // Item 5 opens the aboutLines viewer from either state.
                byte bstate = this.gameState;
                this.gameState = 5;
                int yMax = (this.aboutLines.length + 5) - (screenHeight / this.lineHeight);
                if (yMax < 0) {
                    yMax = 0;
                }
                enterState(yMax, bstate);
                break;
            }
            case 6:
                // Item 6, from closing the main menu, loads the quit art and shows the quit
                // prompt.
                if (this.gameState == 101) {
                    break;
                }
                loadFrame(3, this.splashFrames, true);
                this.gameState = 97;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the overlays of the main menu and play states. With no menu open, play shows the
     * soft-key hint from panel piece 1 part 0, plus piece 6 when player state[13] is above zero,
     * and the event queue runs; with a menu open the queue is paused and the menu is drawn as menu
     * art, the points screen or a scroll list.
     */
    private void paintGame(Graphics cg) {
        if (this.menuItems == null) {
            if (this.gameState != 100 && this.wrapLines == null) {
                drawFrame(cg, this.panelFrames, 1, screenHeight - 1, 1, 0);
                if (this.stage.player.state[13] > 0) {
                    drawFrame(cg, this.panelFrames, screenWidth - 1, screenHeight - 1, 6, -1);
                }
            }
            this.eventQueue.resumeAll();
            return;
        }
        this.eventQueue.pauseAll();
        drawFrame(cg, this.panelFrames, 1, screenHeight - 1, 1, 1);
        // The right soft-key hint shows only for wrapping menus, the ones -8 or -7 close with -1.
        if (this.wrapMenu) {
            drawFrame(cg, this.panelFrames, screenWidth - 1, screenHeight - 1, 1, 2);
        }
        if (this.gameState != 101) {
            paintMenu(cg);
        } else if (this.inPointsMode) {
            paintStatus(cg);
        } else {
            drawScrollList(cg, this.menuItems, this.menuX, this.menuY, this.menuCount, this.frameCounter);
        }
    }

    //黑色条纹转场: delta > 0 时条纹收缩, 否则展开
    void wipe(int delta) {
        // Picks one of four directions at random.
        this.wipeDir = (byte) this.stage.randomInt(4);
        // Shrinking: thickness goes from 9 down by delta with a full repaint every 10 ms; with
        // delta 3 the sizes are 9, 6, 3, 0, then the wipe turns off.
        if (delta > 0) {
            this.wipeSize = 9;
            while (this.wipeSize >= 0) {
                this.stage.dirtyFlags = 127;
                flushScreen();
                pauseFor(10);
                this.wipeSize -= delta;
            }
            this.wipeDir = -1;
            this.stage.dirtyFlags = 127;
            return;
        }
        // Growing: thickness starts at 1 and repeats while it is 10 or less, so delta -3 gives 1,
        // 4, 7, 10; wipeDir stays set and the stripes remain until a later shrinking wipe clears
        // it.
        this.wipeSize = 1;
        while (this.wipeSize <= 10) {
            flushScreen();
            pauseFor(10);
            this.wipeSize -= delta;
        }
    }

    protected void paint(Graphics cg) {
        // Plays the background music only in the main menu and play states while music is on and
        // not paused; the logo state is left alone so its tune can play.
        if (this.gameState != 99) {
            if (!this.musicOn || this.pausedFlag) {
                this.midi.release(this.bgmPlayer);
            } else if (this.gameState == 101 || this.gameState == 100) {
                this.midi.play(this.bgmPlayer);
            } else {
                this.midi.release(this.bgmPlayer);
            }
        }
        cg.setFont(this.font);
        // Draws the base screen for the state, then the overlays in order: loading bar or dialog,
        // wipe stripes, then the pause panel.
        switch (this.gameState) {
            case 0:
            case 1:
            case 98:
                // Splash, sound prompt and loading screens draw only once the splash frame is
                // loaded.
                if (this.splashFrames.size() > 0) {
                    cg.setColor(0);
                    cg.fillRect(0, 0, screenWidth, screenHeight);
                    // State 1 shows only the loading text.
                    if (this.gameState == 1) {
                        drawShadowTextFlags("载入。。。请稍候！", screenWidth >> 1, screenHeight >> 1, cg, 16632700, 5391411, 65 | 1);
                        break;
                    }
                    if (this.gameState == 98) {
                        cg.setColor(16777215);
                        cg.drawString("是否开启音效", screenWidth >> 1, (screenHeight >> 1) + 100, 65 | 1);
                    }
                    drawFrame(cg, this.splashFrames, screenWidth / 2, screenHeight / 2, this.frameCounter, -1);
                }
                break;
            case 4:
                // The text viewers start at line menuCursor.
                drawListBox(cg, 4, 4, screenWidth - 8, screenHeight - 8, this.helpLines, this.menuCursor, null);
                drawFrame(cg, this.panelFrames, screenWidth - 4, screenHeight - 1, 1, 2);
                break;
            case 5:
                drawListBox(cg, 4, 4, screenWidth - 8, screenHeight - 8, this.aboutLines, this.menuCursor, null);
                drawFrame(cg, this.panelFrames, screenWidth - 4, screenHeight - 1, 1, 2);
                break;
            case 96:
                cg.setColor(0);
                cg.fillRect(0, 0, screenWidth, screenHeight);
                drawFrame(cg, this.splashFrames, screenWidth >> 1, screenHeight >> 1, 1, -1);
                cg.setColor(16777215);
                cg.drawString("更多精彩游戏", screenWidth / 2, (screenHeight / 2) - 18, 17);
                cg.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2, 17);
                cg.drawString("wap.game.example", screenWidth / 2, (screenHeight / 2) + 18, 17);
                break;
            case 97:
                cg.setColor(0);
                cg.fillRect(0, 0, screenWidth, screenHeight);
                drawFrame(cg, this.splashFrames, screenWidth >> 1, screenHeight >> 1, 0, -1);
                cg.setColor(16777215);
                cg.drawString("确认退出", screenWidth / 2, screenHeight / 2, 17);
                break;
            case 99:
                if (this.splashFrames.size() > 0) {
                    cg.setColor(0);
                    cg.fillRect(0, 0, screenWidth, screenHeight);
                    drawFrame(cg, this.splashFrames, screenWidth / 2, screenHeight / 2, this.frameCounter, -1);
                }
                break;
            case 100:
                paintGame(cg);
                break;
            case 101:
                this.stage.paint(cg);
                // In play, paintGame's overlays are drawn only while the stage reports playing or
                // a menu is open.
                if (!this.stage.isPlaying() && this.menuItems == null) {
                    break;
                }
                paintGame(cg);
                break;
            default:
                break;
        }
        // The loading bar covers the whole screen while loadPercent is positive. The right clip
        // edge moves across the bar's 68 pixels with the percentage, and the finished cap appears
        // from 95%.
        if (this.loadPercent > 0 && this.soundOn) {
            cg.setColor(0);
            cg.fillRect(0, 0, screenWidth, screenHeight);
            drawFrame(cg, this.panelFrames, screenWidth >> 1, screenHeight >> 1, 4, 0);
            drawFrameClipped(cg, this.panelFrames, screenWidth >> 1, screenHeight >> 1, 4, 1,
                    new short[]{(short) ((screenWidth >> 1) - 34), (short) ((screenHeight >> 1) - 3),
                            (short) ((screenWidth >> 1) - 34 + 68 * this.loadPercent / 100), (short) ((screenHeight >> 1) + 3)});
            if (this.loadPercent >= 95) {
                drawFrame(cg, this.panelFrames, screenWidth >> 1, screenHeight >> 1, 4, 2);
            }
        } else if (this.wrapLines != null) {
            int boxX = (screenWidth - this.dialogWidth) / 2;
            short yTop = this.panelY;
            int yBot = yTop + this.panelHeight;
            // While the opening box is smaller than the panel it is drawn, grown by 4 pixels, and
            // paint returns, skipping the wipe and pause overlays for that frame.
            if ((screenHeight >> 1) - this.dialogHeight > yTop && (screenHeight >> 1) + this.dialogHeight < yBot) {
                drawPanel(cg, boxX, (screenHeight >> 1) - this.dialogHeight, this.dialogWidth, this.dialogHeight << 1, 15466420);
                this.dialogHeight += 4;
                return;
            }
            drawListBox(cg, boxX, yTop, this.dialogWidth, this.panelHeight, this.wrapLines, this.menuCursor, this.dialogData);
            cg.setClip(boxX, yTop, this.dialogWidth, this.panelHeight);
            if (this.wrapExtras != null) {
                // Choices are centered below the text, the selected one in another color between
                // the arrow parts of panel piece 2, and stop at the panel bottom.
                int lineY = yTop + (this.wrapLines.length * this.lineHeight + 2);
                int centerX = boxX + this.dialogWidth / 2;
                for (int i = 0; i < this.wrapExtras.length && lineY < yBot; lineY += this.lineHeight, i++) {
                    int labelHalfWidth = this.font.stringWidth(this.wrapExtras[i]) / 2;
                    drawShadowText(this.wrapExtras[i], centerX - labelHalfWidth, lineY, cg, i == this.extraSel ? 9568433 : 7340168, 13619151);
                    if (i == this.extraSel) {
                        drawFrame(cg, this.panelFrames, centerX - labelHalfWidth - 2, lineY + this.lineHeight / 2, 2, 0);
                        drawFrame(cg, this.panelFrames, centerX + labelHalfWidth + 2, lineY + this.lineHeight / 2, 2, 1);
                    }
                }
            }
            int buttonY = yBot - 2;
            cg.setClip(0, 0, screenWidth, screenHeight);
            String[] header = splitLines(this.textTable[5]);
            // Without buttons, a blinking arrow shows for two of every three 3-frame periods.
            if ((this.dialogOptions & 7) == 0 && (this.frameCounter / 3) % 3 != 0) {
                drawFrame(cg, this.panelFrames, screenWidth - 1, yBot + 2, 1, 3);
            }
            // Fire and right labels share the bottom-right corner; with both bits set the right
            // label is drawn over the other.
            if ((this.dialogOptions & OPT_FIRE) == OPT_FIRE) {
                drawButtonLabel(screenWidth - 8, buttonY, cg, header[3], true, 14546333);
            }
            if ((this.dialogOptions & OPT_RIGHT) == OPT_RIGHT) {
                drawButtonLabel(screenWidth - 8, buttonY, cg, header[1], true, 14546333);
            }
            if ((this.dialogOptions & OPT_LEFT) == OPT_LEFT) {
                drawButtonLabel(8, buttonY, cg, header[0], false, 14546333);
            }
        }
        if (this.wipeDir >= 0) {
            boolean stillWiping = true;
            int pos = 0;
            // Stripes repeat every 10 pixels across the screen, each wipeSize thick: direction 1
            // starts at the top, 3 at the bottom, 0 at the left and 2 at the right, and at size 10
            // they cover the screen.
            while (stillWiping) {
                int rectX;
                int rectY;
                int rectW;
                int rectH;
                switch (this.wipeDir) {
                    case 1:
                    case 3:
                        if (pos + 10 >= screenHeight) {
                            stillWiping = false;
                        }
                        rectY = this.wipeDir == 1 ? pos : screenHeight - pos - this.wipeSize;
                        rectX = 0;
                        rectW = screenWidth;
                        rectH = this.wipeSize;
                        break;
                    default:
                        if (pos + 10 >= screenWidth) {
                            stillWiping = false;
                        }
                        rectX = this.wipeDir == 0 ? pos : screenWidth - pos - this.wipeSize;
                        rectY = 0;
                        rectW = this.wipeSize;
                        rectH = screenHeight;
                        break;
                }
                cg.setColor(0);
                cg.fillRect(rectX, rectY, rectW, rectH);
                pos += 10;
            }
        }
        // The pause panel is drawn last, over everything else.
        if (this.pausedFlag) {
            drawPanel(cg, 4, (screenHeight >> 1) - 30, screenWidth - 8, 60, 3024166);
            drawShadowTextFlags("游戏暂停，按星号键继续！", screenWidth >> 1, screenHeight >> 1, cg, 16632700, 5391411, 65 | 1);
        }
    }

    /**
     * y is the label's bottom edge, and x its right edge when alignRight, so labels sit in the
     * panel corners; the box is 8 pixels wider than the text and 4 taller than a line.
     */
    void drawButtonLabel(int x, int y, Graphics cg, String text, boolean alignRight, int backColor) {
        int textWidth = this.font.stringWidth(text) + 8;
        int textHeight = this.lineHeight + 4;
        if (alignRight) {
            x -= textWidth;
        }
        y -= textHeight;
        drawBox(x, y, textWidth, textHeight, cg, 3, backColor);
        drawShadowText(text, x + 4, y + 3, cg, 4144959, 16777215);
    }

    /**
     * Adds bright to each of the red, green and blue bytes, clamped to 0 to 255: a channel of 200
     * with bright 80 becomes 255, and with -60 becomes 140.
     */
    void setColorShade(Graphics cg, int color, int bright) {
        int[] channel = new int[]{0, 0, 0};
        for (int i = 0; i < channel.length; i++) {
            channel[i] = (color >> (i * 8)) & 255;
            channel[i] = channel[i] + bright;
            channel[i] = Math.min(255, Math.max(0, channel[i]));
        }
        cg.setColor(channel[2], channel[1], channel[0]);
    }

    /**
     * Type bit 0 draws a raised box with a lighter top and left edge and a darker bottom and right
     * edge, and bit 1 adds a darker outline one pixel outside. Without bit 0 the box is sunken,
     * with a fixed fill and the edge shades swapped.
     */
    void drawBox(int x, int y, int w, int h, Graphics cg, int type, int backColor) {
        if ((type & 1) != 0) {
            if ((type & 2) != 0) {
                setColorShade(cg, backColor, -120);
                cg.drawRect(x - 1, y - 1, w + 1, h + 1);
            }
            cg.setColor(backColor);
            cg.fillRect(x, y, w, h);
            setColorShade(cg, backColor, 40);
            cg.fillRect(x, y + 1, 1, h - 2);
            cg.fillRect(x + 1, y, w - 2, 1);
            setColorShade(cg, backColor, -60);
            cg.fillRect(x + 1, (y + h) - 1, w - 2, 1);
            cg.fillRect((x + w) - 1, y + 1, 1, h - 2);
            return;
        }
        cg.setColor(12079);
        cg.fillRect(x + 1, y + 1, w - 2, h - 2);
        setColorShade(cg, backColor, -60);
        cg.fillRect(x, y + 1, 1, h - 2);
        cg.fillRect(x + 1, y, w - 2, 1);
        setColorShade(cg, backColor, 40);
        cg.fillRect(x + 1, (y + h) - 1, w - 2, 1);
        cg.fillRect((x + w) - 1, y + 1, 1, h - 2);
    }

    /**
     * Forgets any held key and timers; the modal loops call it on entry, after each key and on
     * exit so one press is not seen twice.
     */
    protected void resetInput() {
        this.releaseFlag = 0;
        this.heldKey = 0;
        this.repeatDelay = 0;
        this.repeatWait = 0;
    }

    /**
     * Consumes input once per frame. A fresh press returns the key once, then -1000 for four
     * polls, then the key on every poll until release; a press made while another key is held, or
     * during the release cooldown, repeats at once with no delay.
     */
    protected int pollKey() {
        int result = 0;
        if (this.repeatWait > 0) {
            this.repeatWait--;
        }
        if (this.repeatDelay > 0) {
            this.repeatDelay--;
            result = -1000;
        } else if (this.heldKey != 0) {
            result = this.heldKey;
            if (this.repeatDelay < 0) {
                this.repeatDelay = 4;
            }
        }
        // A release is applied after the result is chosen, so a tap shorter than one frame is
        // still returned once; a 16-poll cooldown follows.
        if (this.releaseFlag != 0) {
            this.releaseFlag = 0;
            this.heldKey = 0;
            this.repeatDelay = 0;
            this.repeatWait = 16;
        }
        return result;
    }

    /**
     * Any release ends the hold, whichever key it is; pollKey applies it on its next call.
     */
    protected void keyReleased(int key) {
        if (this.heldKey != 0) {
            this.releaseFlag = -1;
            if (this.repeatWait <= 0) {
                this.repeatWait = 8;
            }
        }
    }

    /**
     * Keys are dropped during the logo; otherwise the code is remapped through keyMap before the
     * checks below.
     */
    protected void keyPressed(int key) {
        if (this.gameState == 99) {
            resetInput();
            return;
        }
        if (this.keyMap != null) {
            for (int i = 0; i < this.keyMap.length; i += 2) {
                if (key == this.keyMap[i]) {
                    key = this.keyMap[i + 1];
                    break;
                }
            }
        }
        // While paused only '*' (code 42) resumes, and every key clears input.
        if (this.pausedFlag) {
            if (key == 42) {
                this.pausedFlag = false;
                if (this.stage != null) {
                    this.stage.dirtyFlags = 127;
                }
            }
            resetInput();
        } else if (this.gameState == 0) {
            resetInput();
        } else if (this.gameState == 98) {
            // Sound prompt: -6 turns music on and -7 off; frameCounter 2 makes the logo loop start
            // the tune on its first pass.
            if (key == -6) {
                this.frameCounter = 2;
                this.musicOn = true;
                this.gameState = 99;
            } else if (key == -7) {
                this.frameCounter = 2;
                this.musicOn = false;
                this.gameState = 99;
            } else {
                resetInput();
            }
        } else if (this.heldKey != key) {
            if (this.heldKey == 0 && this.repeatWait <= 0) {
                this.repeatDelay = -1;
            } else {
                this.repeatDelay = 0;
            }
            this.heldKey = key;
            this.releaseFlag = 0;
        }
    }

    /**
     * Stops the music and pauses; showNotify clears only hiddenFlag, so the game stays paused
     * behind the pause panel until '*' is pressed.
     */
    protected void hideNotify() {
        this.midi.release(this.bgmPlayer);
        this.pausedFlag = true;
        this.hiddenFlag = true;
    }

    /**
     * Asks for a full stage redraw once the canvas is shown again.
     */
    protected void showNotify() {
        this.hiddenFlag = false;
        if (this.stage != null) {
            this.stage.dirtyFlags = 127;
        }
    }
}
