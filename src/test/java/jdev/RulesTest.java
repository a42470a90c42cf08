/*
 * Checks the game's rules one at a time through the public calls of Stage, Unit, PlayScene,
 * TaskTimer, GameScreen and MathUtil, asserting the numbers each returns. One running game and its
 * screen are shared by every test and are set up once before any test runs. Each test gets its own
 * Stage, because JUnit builds a new instance of the class for every test method. Tests that share
 * the screen, such as key polling and dialogs, reset its input or wait for each dialog so that
 * they leave no pending keys behind.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static jdev.Game.*;
import static org.junit.Assert.*;

/**
 * The rules the jobs rest on. They run on the screen of a game in play whose loop is held idle
 * (hidden, with the pause lifted), so no game loop competes for its keys, and on a stage of their own.
 */
public class RulesTest {
    /**
     * Shared by every test; created in startAndHold and stopped in stopGame.
     */
    static Game game;
    static GameScreen screen;
    Stage stage = new Stage(screen, 12);

    @BeforeClass
    public static void startAndHold() throws Exception {
        game = Game.newGame();
        screen = game.screen;
        screen.hideNotify();
        screen.keyPressed(STAR);
        screen.keyReleased(STAR);
        // Waits before the first test so the key's effect is already in place when the tests touch
        // the screen.
        Thread.sleep(200);
    }

    @AfterClass
    public static void stopGame() {
        game.stop();
    }

    /**
     * Packs four fields into one word: event in bits 28-31, condition in 24-27, command in 20-23
     * and arguments in the low 20 bits, with no masking; for example command(2, 0, 2, 5) is
     * 0x20200005.
     */
    static int command(int event, int cond, int cmd, int args) {
        return (event << 28) | (cond << 24) | (cmd << 20) | args;
    }

    /** The first stage's geometry: 16x16 tiles, 45 columns, 20 rows, layers at bits 0, 8, 12, 16. */
    void layOut() {
        stage.tileInfo = new byte[]{0, 0, 8, 12, 16, 24, 16, 0, 16, 0, 16, 16};
        stage.layerMasks = new int[]{0xff, 0xf, 0xf, 0xff, 0};
        // Indexed [row][column], so tileGrid[5][3] is the cell that getTileField(3, 5, ...) reads
        // as column 3, row 5.
        stage.tileGrid = new int[20][45];
        stage.viewState[10] = 45;
    }

    @Test
    public void runCommandsMatchesEventAndConditionThenRunsTheCommand() {
        int[] section = {
                command(2, 0, 2, 5),
                command(3, 3, 2, 7),
                command(3, 3 | 8, 2, 9)};
        stage.spawnData = new int[][]{section};
        // Event 5 matches none of the commands, so nothing runs and the call answers false.
        assertFalse(stage.runCommands(section, 5, 1, 1, null, null));
        assertEquals(0, stage.packedCounter(5, 0, false));
        stage.runCommands(section, 2, 1, 1, null, null);
        assertEquals(5, stage.packedCounter(5, 0, false));
        // Bit 27 compares p2 instead of p1.
        stage.runCommands(section, 3, 3, 0, null, null);
        assertEquals(7, stage.packedCounter(5, 0, false));
        // Now p1 is 0 and p2 is 3, so only the third command matches.
        stage.runCommands(section, 3, 0, 3, null, null);
        assertEquals(9, stage.packedCounter(5, 0, false));
        // A scene without flags reports 7, which runs nothing.
        stage.runCommands(section, 2, 7, 7, null, null);
        assertEquals(9, stage.packedCounter(5, 0, false));
        // Another section keeps its timer in counter 4, a unit in its own pos[2].
        int[] other = {command(2, 0, 2, 4)};
        stage.runCommands(other, 2, 1, 1, null, null);
        assertEquals(4, stage.packedCounter(4, 0, false));
        Unit unit = new Unit(stage, 0, 0);
        // Given a unit, the same command writes to that unit instead of to the stage counter.
        stage.runCommands(other, 2, 1, 1, null, unit);
        assertEquals(4, unit.pos[2]);
        // Event 4 answers true: the player's action was reset for it.
        assertTrue(stage.runCommands(new int[]{command(4, 0, 9, 0)}, 4, 1, 1, null, null));
    }

    @Test
    public void runCommandsMovesThePlayerAndOverwritesMapCells() {
        layOut();
        stage.tileGrid[5][3] = 2;
        // Command 14 packs column 3 at bit 14, row 5 at bit 8, field 2 at bit 6 and value 6 below
        // that; command 13 packs column 7 at bit 10 and row 12 below that.
        stage.runCommands(new int[]{command(0, 0, 14, (3 << 14) | (5 << 8) | (2 << 6) | 6),
                command(0, 0, 13, (7 << 10) | 12)}, 0, 1, 1, null, null);
        assertEquals(6, stage.getTileField(3, 5, 2));
        // Overwriting field 2 leaves field 0 of the same cell at its old value 2.
        assertEquals(2, stage.getTileField(3, 5, 0));
        assertEquals(7, stage.player.state[0]);
        assertEquals(12, stage.player.state[1]);
        // The player lands on the centre of its tile: 7 * 16 + 8 = 120.
        assertEquals(7 * 16 + 8, stage.player.pos[0]);
        assertEquals(12 * 16 + 8, stage.player.pos[1]);
    }

    @Test
    public void packedCounterKeepsItsFieldsApart() {
        stage.packedCounter(0, 4, true);
        stage.packedCounter(2, 11, true);
        stage.packedCounter(1, 200, true);
        // 300 needs more than eight bits, so counter 4 must be wider than a byte without spilling
        // into counter 5.
        stage.packedCounter(4, 300, true);
        stage.packedCounter(5, 7, true);
        assertEquals(4, stage.packedCounter(0, 0, false));
        assertEquals(200, stage.packedCounter(1, 0, false));
        assertEquals(11, stage.packedCounter(2, 0, false));
        assertEquals(300, stage.packedCounter(4, 0, false));
        assertEquals(7, stage.packedCounter(5, 0, false));
        stage.packedCounter(2, 3, true);
        assertEquals(4, stage.packedCounter(0, 0, false));
        assertEquals(3, stage.packedCounter(2, 0, false));
    }

    @Test
    public void tileToScreenProjectsBothWays() {
        layOut();
        short[] p = stage.tileToScreen(1, 11, new short[2]);
        // Tile centre: 1 * 16 + 8 = 24, and 11 * 16 + 8 = 184.
        assertEquals(24, p[0]);
        assertEquals(184, p[1]);
        p = stage.screenToTile(24, 184, new short[2], true);
        assertEquals(1, p[0]);
        assertEquals(11, p[1]);
        // With the last argument false, the point comes back unchanged instead of being converted
        // to a tile.
        p = stage.screenToTile(31, 190, new short[2], false);
        assertEquals(31, p[0]);
        assertEquals(190, p[1]);
        p = stage.screenToTile(-20, 184, new short[2], true);
        // A point left of the map gives column -1 rather than being clamped to 0.
        assertEquals(-1, p[0]);
        // Style 5 shifts even rows by half a tile, both ways.
        stage.tileInfo[0] = 5;
        assertEquals(24, stage.tileToScreen(1, 11, new short[2])[0]);
        assertEquals(32, stage.tileToScreen(1, 10, new short[2])[0]);
        // Row 11 is not shifted, so x 38 falls in column 2; on row 10 the half-tile shift puts it
        // in column 1.
        assertEquals(2, stage.screenToTile(38, 184, new short[2], true)[0]);
        assertEquals(1, stage.screenToTile(38, 168, new short[2], true)[0]);
    }

    @Test
    public void taskTimerWalksPhasesPausesResumesAndClears() throws Exception {
        TaskTimer timer = new TaskTimer();
        // Two phases under key (1, 2), the first 150 ms long and the second 300 ms.
        timer.addTimer(1, 2, new long[]{150, 300});
        assertEquals(0, timer.checkEntry(1, 2));
        Thread.sleep(250);
        assertEquals(1, timer.checkEntry(1, 2));
        Thread.sleep(300);
        // 550 ms have passed, more than the 450 ms of both phases, so the timer reports it is
        // done.
        assertEquals(-1, timer.checkEntry(1, 2));
        // After reporting done once, the entry reads as absent, the same -10 that a removed key
        // gives.
        assertEquals(-10, timer.checkEntry(1, 2));
        // Time spent paused does not count once resumed.
        timer.addTimer(3, 4, new long[]{300});
        timer.pauseAll();
        Thread.sleep(400);
        assertEquals(0, timer.checkEntry(3, 4));
        timer.resumeAll();
        assertEquals(0, timer.checkEntry(3, 4));
        // No duplicate without replacing; removal by wildcards; retain(null) clears.
        timer.addTimer(3, 4, new long[]{0}, false);
        assertEquals(0, timer.checkEntry(3, 4));
        timer.addTimer(5, 6, new long[]{1000});
        // -2 stands for any first key, so this removes (5, 6).
        timer.removeEntry(-2, 6);
        assertEquals(-10, timer.checkEntry(5, 6));
        timer.retainEntries(null);
        assertEquals(-10, timer.checkEntry(3, 4));
        // Retaining keeps the listed categories, still paused, and resumeAll restarts them.
        timer.addTimer(5, 1, new long[]{300});
        timer.addTimer(6, 1, new long[]{300});
        timer.addTimer(7, 1, new long[]{300});
        timer.pauseAll();
        timer.retainEntries(new int[]{6, 7});
        assertEquals(-10, timer.checkEntry(5, 1));
        Thread.sleep(200);
        timer.resumeAll();
        // The 200 ms that passed while paused do not count, so the retained timer is still in its
        // first phase.
        assertEquals(0, timer.checkEntry(6, 1));
        Thread.sleep(400);
        // 400 ms of running time exceeds the 300 ms phase.
        assertEquals(-1, timer.checkEntry(7, 1));
    }

    @Test
    public void rangeChecksLookTheWayTheUnitFaces() {
        Unit unit = new Unit(stage, 0, 0);
        Unit target = new Unit(stage, 0, 0);
        unit.pos[0] = 100;
        unit.pos[1] = 100;
        target.pos[0] = 70;
        target.pos[1] = 100;
        // Type 1 looks ahead only: left (3) sees the target 30 px to the left, right (1) does not.
        unit.state[9] = 3;
        assertTrue(unit.isInRange(target, 1, 1));
        unit.state[9] = 1;
        assertFalse(unit.isInRange(target, 1, 1));
        // Type 2 reaches both ways along the facing axis, within the margin across it.
        assertTrue(unit.isInRange(target, 2, 1));
        target.pos[0] = 130;
        assertTrue(unit.isInRange(target, 2, 1));
        target.pos[1] = 120;
        // The target is now 20 px off the facing axis, which is outside the margin.
        assertFalse(unit.isInRange(target, 2, 1));
    }

    @Test
    public void arraysRoundTripAndAnEmptyLengthReadsAsNull() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The last argument picks the element type: 0 for strings, 1 for ints, 2 for shorts and 3
        // for bytes.
        screen.writeArray(out, new String[]{"a", "音乐"}, 0);
        screen.writeArray(out, new int[]{-1, 70000}, 1);
        screen.writeArray(out, new short[]{-2, 300}, 2);
        screen.writeArray(out, new byte[]{5, -6}, 3);
        screen.writeArray(out, null, 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // A count of 0 makes readArray read the stored length first.
        assertArrayEquals(new String[]{"a", "音乐"}, (String[]) screen.readArray(in, 0, 0));
        assertArrayEquals(new int[]{-1, 70000}, (int[]) screen.readArray(in, 0, 1));
        assertArrayEquals(new short[]{-2, 300}, (short[]) screen.readArray(in, 0, 2));
        assertArrayEquals(new byte[]{5, -6}, (byte[]) screen.readArray(in, 0, 3));
        assertNull(screen.readArray(in, 0, 1));
        // A fixed count reads that many items with no length.
        in = new DataInputStream(new ByteArrayInputStream(new byte[]{0, 1, 0, 2}));
        assertArrayEquals(new short[]{1, 2}, (short[]) screen.readArray(in, 2, 2));
    }

    @Test
    public void formatTextFillsNumberedArguments() {
        assertEquals("第3关数据缺失", screen.formatText("第%0关数据缺失", new String[]{"3"}));
        assertEquals("b-a", screen.formatText("%1-%0", new String[]{"a", "b"}));
        // %5 has no matching argument and is dropped.
        assertEquals("x", screen.formatText("x%5", new String[]{"a"}));
    }

    @Test
    public void wrapTextBreaksAtWidthAndNewlines() {
        int width = screen.font.stringWidth("aa");
        assertArrayEquals(new String[]{"aa", "aa", "a"}, screen.wrapText("aaaaa", width));
        // A trailing newline adds no empty line, but a leading one does, as the next case shows.
        assertArrayEquals(new String[]{"ab", "c"}, screen.wrapText("ab\nc\n", 1000));
        assertArrayEquals(new String[]{"", "c"}, screen.wrapText("\nc", 1000));
    }

    @Test
    public void moveCursorMovesAndWrapsByFlags() {
        // Flags 6 wrap up/down moves, so DOWN from the last of 4 items goes to 0; with flags 2 it
        // stays at 3, so bit value 4 turns on the wrapping.
        assertEquals(0, GameScreen.moveCursor(3, 4, DOWN, 6));
        assertEquals(3, GameScreen.moveCursor(3, 4, DOWN, 2));
        assertEquals(3, GameScreen.moveCursor(0, 4, UP, 6));
        assertEquals(0, GameScreen.moveCursor(0, 4, UP, 2));
        // 56 is the MIDP key code of the 8 key, which moves down here just as DOWN does.
        assertEquals(2, GameScreen.moveCursor(1, 4, 56, 2));
        // With flags 2, left/right moves are ignored; flags 1 allows them.
        assertEquals(1, GameScreen.moveCursor(1, 4, RIGHT, 2));
        assertEquals(2, GameScreen.moveCursor(1, 4, RIGHT, 1));
        assertEquals(0, GameScreen.moveCursor(1, 4, LEFT, 1));
    }

    @Test
    public void pollKeyReportsOnceThenRepeatsAndLocksOutAfterRelease() {
        screen.resetInput();
        screen.keyPressed(FIRE);
        assertEquals(FIRE, screen.pollKey());
        for (int i = 0; i < 4; i++) {
            // The first report is followed by four polls of -1000 before the held key starts
            // repeating.
            assertEquals(-1000, screen.pollKey());
        }
        assertEquals(FIRE, screen.pollKey());
        assertEquals(FIRE, screen.pollKey());
        screen.keyReleased(FIRE);
        // The release is reported once more as FIRE; after that the poll returns 0.
        assertEquals(FIRE, screen.pollKey());
        assertEquals(0, screen.pollKey());
        screen.resetInput();
    }

    /** Runs a dialog on this thread while another presses keys once it has opened. */
    int dialog(int options, int timeout, String[] extras, final int[] keys) throws Exception {
        Thread presser = new Thread() {
            public void run() {
                try {
                    // Presses only after the dialog is open; errors are swallowed, so a failing
                    // presser leaves the dialog waiting.
                    game.waitDialog();
                    game.keys(keys);
                } catch (Throwable e) {
                }
            }
        };
        presser.start();
        int result = screen.showDialog("问题", options, timeout, extras, null);
        // Joining the presser keeps its keys from reaching the next dialog.
        presser.join();
        return result;
    }

    @Test
    public void showDialogAnswersByKeyAndOption() throws Exception {
        assertEquals(1, dialog(11, 0, null, new int[]{LEFT_SOFT}));
        assertEquals(2, dialog(11, 0, null, new int[]{RIGHT_SOFT}));
        assertEquals(1, dialog(11, 0, null, new int[]{FIRE}));
        assertEquals(4, dialog(8, 0, null, new int[]{RIGHT_SOFT}));
        assertEquals(4, dialog(5, 0, null, new int[]{LEFT_SOFT}));
        // With extra choices, the chosen line index goes in bits 8 and up, and the button goes in
        // the low byte.
        assertEquals((1 << 8) | 1, dialog(11, 0, new String[]{"a", "b", "c"}, new int[]{DOWN, LEFT_SOFT}));
        // The panel holds two text lines at least, the three choices and the button row.
        assertEquals(6 * screen.lineHeight + 8, ((Short) game.get("panelHeight")).intValue());
        assertEquals(2, dialog(11, 0, new String[]{"a", "b"}, new int[]{RIGHT_SOFT}));
        // Only OPT_FIRE dialogs time out, answering 1.
        assertEquals(1, dialog(4, 3, null, new int[0]));
    }

    @Test
    public void playerPointsExperienceChargesAndMeter() {
        PlayScene player = stage.player;
        player.frames = screen.frameGroups[0];
        // Fails while the player has no points in state[13].
        assertFalse(player.tryAddUnit(0));
        player.state[13] = 11;
        assertTrue(player.tryAddUnit(2));
        assertEquals(10, player.state[13]);
        assertEquals(1, player.state[18]);
        assertEquals(9, player.state[23]);
        assertEquals(66, player.state[26]);
        assertEquals(20, player.state[28]);
        player.state[16] = 10;
        assertFalse(player.tryAddUnit(0));
        // 23 experience: two points, 3 left, and half the maximum back.
        player.state[27] = 20;
        // At 10 experience per point, 23 gives two points with 3 left over, and the meter rises by
        // half of 66, from 20 to 53.
        player.addExp(23);
        assertEquals(12, player.state[13]);
        assertEquals(3, player.state[14]);
        assertEquals(53, player.state[27]);
        player.addExp(60);
        assertEquals(66, player.state[27]);
        // Charges fill every 50 hits, at most 3.
        player.state[18] = 0;
        player.state[29] = 48;
        // 48 + 5 = 53 crosses 50 once, giving one charge and leaving 3.
        player.stepProgress(5);
        assertEquals(1, player.state[30]);
        assertEquals(3, player.state[29]);
        player.state[30] = 3;
        player.stepProgress(60);
        // At 3 charges the count does not move.
        assertEquals(3, player.state[29]);
        // The meter boost is state[28] percent of the maximum, capped.
        player.state[26] = 60;
        player.state[28] = 15;
        player.state[27] = 40;
        player.boostMeter();
        // 15% of 60 is 9, so the meter goes from 40 to 49; the next two boosts would reach 67 but
        // are capped at 60.
        assertEquals(49, player.state[27]);
        player.boostMeter();
        player.boostMeter();
        assertEquals(60, player.state[27]);
    }

    @Test
    public void sqrtRoundsDown() {
        assertEquals(0, MathUtil.sqrt(0));
        assertEquals(1, MathUtil.sqrt(3));
        assertEquals(5, MathUtil.sqrt(25));
        assertEquals(4, MathUtil.sqrt(24));
        // 46341 squared is more than Integer.MAX_VALUE, so the floor is 46340.
        assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
        assertEquals(0, MathUtil.sqrt(-9));
    }
}
