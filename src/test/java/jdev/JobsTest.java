/*
 * Runs the game end to end, one test per feature, each from a fresh MIDlet with an empty record
 * store set up by the Game helpers. Tests press keys on the screen and poll internal fields,
 * either directly or by reflection, each wait bounded by a time limit. Some freeze the loop with
 * hideNotify, set unit state, then resume with STAR and showNotify. The expected numbers come from
 * the data ResPack writes: four enemy units in two groups in stage 1, their experience points, the
 * dialog texts and the menu strings.
 */
package jdev;

import org.junit.After;
import org.junit.Test;

import static jdev.Game.*;
import static org.junit.Assert.*;

/** One test a job, each from the real start of the MIDlet. */
public class JobsTest {
    Game game;

    @After
    public void stopGame() {
        // Still null when starting the game failed before the assignment.
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Builds a waitFor condition on the game state; s must be final for the anonymous class to
     * read it.
     */
    Game.Condition stateIs(final int s) {
        return new Game.Condition() {
            public boolean holds() throws Exception {
                return game.state() == s;
            }
        };
    }

    @Test
    public void bootShowsSplashSoundPromptIntroAndMenu() throws Exception {
        game = Game.start();
        assertEquals(0, game.state());
        game.waitState(98);
        game.key(RIGHT_SOFT);
        assertEquals(99, game.state());
        assertFalse(game.screen.musicOn);
        game.waitState(100);
        game.waitMenu();
        assertEquals(6, ((String[]) game.get("menuItems")).length);
        // The main menu art: its highlight bar sits on the first item.
        int[] rgb = game.paint();
        // The index is y*240+x, so this reads x 120, y 110, which has the menu bar colour 0xE0A020
        // from IMAGES. After DOWN the bar is found 24 pixels lower at y 134, matching ResPack's
        // 24-pixel bar step.
        assertEquals(0xE0A020, rgb[110 * 240 + 120] & 0xFFFFFF);
        game.key(DOWN);
        assertEquals(0xE0A020, game.paint()[134 * 240 + 120] & 0xFFFFFF);
    }

    @Test
    public void newGameLoadsTheFirstStage() throws Exception {
        game = Game.firstDialog();
        assertEquals(101, game.state());
        Stage stage = game.stage();
        // packedCounter(2, 0, false) reads the stage index from 0; other tests see 1 for the
        // second stage and 11 for the last.
        assertEquals(0, stage.packedCounter(2, 0, false));
        assertEquals(24, game.player().pos[0]);
        assertEquals(184, game.player().pos[1]);
        // Four units, one per enemy script in the stage record. state[27] starts at 60; other
        // tests see it fall on hits and rise when healing.
        assertEquals(4, stage.units.size());
        assertEquals(60, game.player().state[27]);
    }

    @Test
    public void walkingMovesThePlayerAndScrollsTheView() throws Exception {
        game = Game.newGame();
        PlayScene player = game.player();
        game.hold(RIGHT, 2000);
        assertTrue(player.pos[0] > 140);
        // After two seconds of walking the player is past x 140 and viewState[6] has gone
        // negative.
        assertTrue(game.stage().viewState[6] < 0);
        Thread.sleep(200);
        assertEquals(Unit.STATE_IDLE, player.state[10]);
        game.hold(DOWN, 600);
        assertTrue(player.pos[1] > 184);
    }

    @Test
    public void punchesChainIntoCombosOnceElementsAllow() throws Exception {
        game = Game.newGame();
        final PlayScene player = game.player();
        // state[16] is the element the points test raises. Setting it lets punch, punch, forward
        // chain as the help text lists. Short 60 ms holds make each key count once.
        player.state[16] = 1;
        game.hold(FIRE, 60);
        assertEquals(Unit.STATE_ATTACK, player.state[10]);
        game.hold(FIRE, 60);
        game.waitFor("second punch", new Game.Condition() {
            public boolean holds() {
                return player.state[10] == Unit.STATE_FLEE;
            }
        }, 1000);
        game.hold(RIGHT, 60);
        game.waitFor("dash", new Game.Condition() {
            public boolean holds() {
                return player.state[10] == Unit.STATE_DIE;
            }
        }, 1000);
    }

    @Test
    public void specialAndHealSpendCharges() throws Exception {
        game = Game.newGame();
        final PlayScene player = game.player();
        // state[18] enables the special and state[30] holds charges. Key '1' spends one charge and
        // key '3' spends the other, taking state[27] from 30 to 39.
        player.state[18] = 1;
        player.state[30] = 2;
        game.key('1');
        assertEquals(Unit.STATE_HIT, player.state[10]);
        assertEquals(1, player.state[30]);
        game.waitFor("the special to end", new Game.Condition() {
            public boolean holds() {
                return player.state[10] == Unit.STATE_IDLE;
            }
        }, 3000);
        player.state[27] = 30;
        game.key('3');
        assertEquals(0, player.state[30]);
        assertEquals(39, player.state[27]);
    }

    @Test
    public void aStunnedEnemyIsGrabbedAndThrown() throws Exception {
        game = Game.newGame();
        final PlayScene player = game.player();
        // state[19] enables the grab. Walking right until the view locks brings group 1 into play.
        player.state[19] = 1;
        game.screen.keyPressed(RIGHT);
        waitLocked(true);
        game.screen.keyReleased(RIGHT);
        Thread.sleep(300);
        // Held still (hidden), the group's leader is put stunned right in front of the player.
        game.screen.hideNotify();
        Thread.sleep(100);
        // Unit 10 is group 1, slot 0, the melee member. It is placed 12 pixels in front at the
        // same height.
        Unit enemy = member(10);
        enemy.pos[0] = (short) (player.pos[0] + 12);
        enemy.pos[1] = player.pos[1];
        enemy.applyAction(1, Unit.STATE_ATTACK);
        // STAR is pressed while hidden so the pause that hiding sets is cleared, and RIGHT is
        // already held when the loop resumes, walking the player into the grab.
        game.screen.keyPressed(STAR);
        game.screen.keyPressed(RIGHT);
        game.screen.showNotify();
        game.waitFor("the grab", new Game.Condition() {
            public boolean holds() {
                return player.state[10] == Unit.STATE_SEARCH;
            }
        }, 2000);
        game.screen.keyReleased(RIGHT);
        assertSame(enemy, player.partner);
        assertEquals(Unit.STATE_SEARCH, enemy.state[10]);
        game.key(FIRE);
        assertEquals(Unit.STATE_RETREAT, player.state[10]);
        assertEquals(Unit.STATE_TURN, enemy.state[10]);
    }

    @Test
    public void enemyGroupSpawnsStrikesShootsAndGivesExperience() throws Exception {
        game = Game.newGame();
        final Stage stage = game.stage();
        final PlayScene player = game.player();
        game.screen.keyPressed(RIGHT);
        waitLocked(true);
        game.screen.keyReleased(RIGHT);
        // slots is private, so it is read by reflection; both group members must hold a slot once
        // the view locks.
        int[][][] slots = (int[][][]) Game.get(player, "slots");
        assertNotNull(slots[0][0]);
        assertNotNull(slots[1][0]);
        game.waitFor("a strike or a shot", new Game.Condition() {
            public boolean holds() {
                return player.state[27] < 60;
            }
        }, 8000);
        // Held still (hidden), the ranged member is put in line with the player, facing him.
        game.screen.hideNotify();
        Thread.sleep(100);
        // Unit 11 is the ranged member, moved 80 pixels ahead. Its tile coordinates in state[0]
        // and state[1] are set to match the new position.
        Unit ranged = member(11);
        ranged.pos[0] = (short) (player.pos[0] + 80);
        ranged.pos[1] = player.pos[1];
        short[] tile = stage.screenToTile(ranged.pos[0], ranged.pos[1], null, true);
        ranged.state[0] = (byte) tile[0];
        ranged.state[1] = (byte) tile[1];
        ranged.state[11] = 0;
        ranged.applyAction(1, Unit.STATE_SPAWN);
        game.screen.keyPressed(STAR);
        game.screen.showNotify();
        game.waitFor("a shot", new Game.Condition() {
            public boolean holds() {
                for (int i = 0; i < stage.effects.length; i++) {
                    // Passes on any active effect whose first number is below 2.
                    if (stage.effects[i] != null && stage.effects[i][0] != null && stage.effects[i][0][0] < 2) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
        // Knock out both members of group 1: 6 + 5 experience makes one point and 1 left over.
        knockOut(1);
        waitLocked(false);
        assertEquals(1, player.state[13]);
        assertEquals(1, player.state[14]);
        assertNull(slots[0][0]);
    }

    /** The unit whose group and slot (group*10+slot) is id. */
    Unit member(int id) throws Exception {
        Stage stage = game.stage();
        for (int i = 0; i < stage.units.size(); i++) {
            Unit unit = (Unit) stage.units.elementAt(i);
            // state[5] holds group*10+slot as enemyScript packs it; null comes back when no unit
            // matches.
            if (unit.state[5] == id) {
                return unit;
            }
        }
        return null;
    }

    /** Knocks out the members of a group with one blow each, as a landed punch does. */
    void knockOut(int group) throws Exception {
        Stage stage = game.stage();
        for (int i = 0; i < stage.units.size(); i++) {
            Unit unit = (Unit) stage.units.elementAt(i);
            // Integer division keeps the group: 91 / 10 is 9.
            if (unit.state[5] / 10 == group) {
                unit.takeHit(0, Unit.STATE_ATTACK, 100);
            }
        }
    }

    void waitLocked(final boolean locked) throws Exception {
        final Stage stage = game.stage();
        game.waitFor("the scroll lock " + locked, new Game.Condition() {
            public boolean holds() {
                // The view locks when a group is reached and unlocks once that group is knocked
                // out.
                return stage.scrollLocked == locked;
            }
        }, 10000);
    }

    /** Walks into group 1, knocks it out, then moves on to the boss group and knocks that out. */
    void clearBossGroup() throws Exception {
        game.screen.keyPressed(RIGHT);
        waitLocked(true);
        game.screen.keyReleased(RIGHT);
        knockOut(1);
        waitLocked(false);
        // Jumping to x 600 skips the empty ground so the next walk reaches group 9 near the map's
        // end.
        game.player().pos[0] = 600;
        game.screen.keyPressed(RIGHT);
        waitLocked(true);
        game.screen.keyReleased(RIGHT);
        knockOut(9);
    }

    @Test
    public void clearingTheBossGroupStartsTheNextStageWhichContinueResumes() throws Exception {
        game = Game.newGame();
        final Stage stage = game.stage();
        clearBossGroup();
        game.waitFor("stage 2", new Game.Condition() {
            public boolean holds() {
                return stage.packedCounter(2, 0, false) == 1;
            }
        }, 10000);
        // state[32] follows the stage number the same way the stage counter does.
        assertEquals(1, game.player().state[32]);
        game.waitPlaying();
        // The next stage is autosaved: back to the title menu, Continue resumes stage 2.
        game.key(LEFT_SOFT);
        game.waitMenu();
        // Three DOWNs reach the fourth pause item. The wait for state 100 shows it leads back to
        // the title menu, whose first item is Continue.
        game.keys(new int[]{DOWN, DOWN, DOWN, FIRE});
        game.waitFor("the menu", stateIs(100), 5000);
        game.waitMenu();
        game.key(FIRE);
        game.waitPlaying();
        assertEquals(1, game.stage().packedCounter(2, 0, false));
    }

    @Test
    public void theLastStagePlaysTheEndingAndReturnsToTheMenu() throws Exception {
        game = Game.newGame();
        game.key(LEFT_SOFT);
        game.waitMenu();
        // The pause menu's cheat steps the stage up; from stage 11 it steps to stage 12 (index 11).
        game.stage().packedCounter(2, 10, true);
        game.keys(new int[]{LEFT, LEFT, LEFT, RIGHT, RIGHT, RIGHT, DOWN, RIGHT_SOFT});
        game.waitPlaying();
        assertEquals(11, game.stage().packedCounter(2, 0, false));
        clearBossGroup();
        game.waitFor("the ending", new Game.Condition() {
            public boolean holds() throws Exception {
                return game.stage().phase == 1;
            }
        }, 10000);
        game.waitFor("the menu", stateIs(100), 10000);
    }

    @Test
    public void dyingReturnsToTheMenu() throws Exception {
        game = Game.newGame();
        final Stage stage = game.stage();
        game.screen.keyPressed(RIGHT);
        waitLocked(true);
        game.screen.keyReleased(RIGHT);
        // Health of 1 after the lock lets the enemy group finish the player off.
        game.player().state[27] = 1;
        game.waitFor("the menu", stateIs(100), 15000);
        game.waitMenu();
    }

    @Test
    public void stageScriptShowsMessageChoiceAndConfirm() throws Exception {
        game = Game.firstDialog();
        assertEquals("勇士，前方有敌人！", game.dialogText());
        // The first text's leading caret is not shown, and a portrait is loaded with it.
        assertNotNull("the player's portrait", game.get("dialogData"));
        game.key(FIRE);
        game.waitDialog();
        assertEquals("走哪条路？", game.dialogText());
        assertEquals(3, ((String[]) game.get("wrapExtras")).length);
        // DOWN picks the second option, which the script answers with text 3; RIGHT_SOFT then
        // declines the question and leads to text 6.
        game.key(DOWN);
        game.key(FIRE);
        game.waitDialog();
        assertEquals("水路湿滑，小心。", game.dialogText());
        game.key(FIRE);
        game.waitDialog();
        assertEquals("先热身一下吗？", game.dialogText());
        game.key(RIGHT_SOFT);
        game.waitDialog();
        assertEquals("那就直接出发！", game.dialogText());
        game.key(FIRE);
        game.waitPlaying();
    }

    @Test
    public void pointsScreenSpendsPointsOnElements() throws Exception {
        game = Game.newGame();
        PlayScene player = game.player();
        // Two points go on the first element with two RIGHT presses. Confirming moves them into
        // state[16], and state[21] becomes 10.
        player.state[13] = 2;
        game.key(RIGHT_SOFT);
        game.waitMenu();
        assertTrue(game.screen.inPointsMode);
        game.key(RIGHT);
        game.key(RIGHT);
        assertEquals(2, game.screen.pointCounts[0]);
        game.key(RIGHT_SOFT);
        game.waitPlaying();
        assertEquals(0, player.state[13]);
        assertEquals(2, player.state[16]);
        assertEquals(10, player.state[21]);
    }

    @Test
    public void pauseMenuTogglesMusicAndItsCheatStepsTheStage() throws Exception {
        game = Game.newGame();
        game.key(LEFT_SOFT);
        game.waitMenu();
        assertEquals(4, ((String[]) game.get("menuItems")).length);
        // The second pause item toggles the music, which boot turned on at the sound prompt.
        game.key(DOWN);
        game.key(FIRE);
        game.waitPlaying();
        assertFalse(game.screen.musicOn);
        game.key(LEFT_SOFT);
        game.waitMenu();
        // The cheat key sequence steps the stage index from 0 to 1.
        game.keys(new int[]{LEFT, LEFT, LEFT, RIGHT, RIGHT, RIGHT, DOWN, RIGHT_SOFT});
        game.waitPlaying();
        assertEquals(1, game.stage().packedCounter(2, 0, false));
        assertEquals(1, game.player().state[32]);
    }

    @Test
    public void continueWithoutSaveSaysSoAndStartsANewGame() throws Exception {
        game = Game.boot();
        // Continue is the first item; with the store emptied at start it shows the no-save
        // message, and FIRE then starts stage 1 in state 101.
        game.key(FIRE);
        game.waitDialog();
        assertEquals("没有存档，开始新游戏", game.dialogText());
        game.key(FIRE);
        game.waitDialog();
        assertEquals(101, game.state());
        assertEquals("勇士，前方有敌人！", game.dialogText());
    }

    @Test
    public void helpAndAboutScrollAndClose() throws Exception {
        game = Game.boot();
        // Four DOWNs reach the fifth item, which opens state 4; DOWN there moves menuCursor to 1.
        game.keys(new int[]{DOWN, DOWN, DOWN, DOWN, FIRE});
        game.waitState(4);
        game.key(DOWN);
        assertEquals(1, game.get("menuCursor"));
        game.key(RIGHT_SOFT);
        game.waitState(100);
        game.waitMenu();
        game.keys(new int[]{UP, FIRE});
        game.waitState(5);
        game.key(FIRE);
        game.waitState(100);
    }

    @Test
    public void exitGoesThroughConfirmAndMoreGamesToQuit() throws Exception {
        game = Game.boot();
        // RIGHT_SOFT from the menu opens state 97 and LEFT_SOFT returns. A second RIGHT_SOFT goes
        // on to state 96, and a third sets quitFlag.
        game.key(RIGHT_SOFT);
        game.waitState(97);
        game.key(LEFT_SOFT);
        game.waitState(100);
        game.waitMenu();
        game.key(RIGHT_SOFT);
        game.waitState(97);
        game.key(RIGHT_SOFT);
        game.waitState(96);
        game.key(RIGHT_SOFT);
        game.waitFor("quit", new Game.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) game.get("quitFlag")).booleanValue();
            }
        }, 3000);
    }

    @Test
    public void hidingPausesUntilStarIsPressed() throws Exception {
        game = Game.newGame();
        PlayScene player = game.player();
        game.screen.hideNotify();
        // After hide and show, keys do not move the player until STAR clears pausedFlag.
        game.screen.showNotify();
        game.hold(RIGHT, 500);
        assertEquals(24, player.pos[0]);
        game.key(STAR);
        assertFalse(((Boolean) game.get("pausedFlag")).booleanValue());
        game.hold(RIGHT, 500);
        assertTrue(player.pos[0] > 24);
    }
}
