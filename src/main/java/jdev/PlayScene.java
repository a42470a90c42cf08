/*
 * Game-play unit that keeps the player's numbers in the inherited state array and draws the
 * on-screen panel from them each frame. onStep turns key codes into facing changes and applyAction
 * calls, some of which spend stored charges. stepProgress fills a charge bar into at most three
 * charges, addExp turns every ten points into spendable points and refills the meter, and
 * tryAddUnit spends those points on slot levels. paint reads the same state entries and also
 * counts down slot highlights and the banner.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class PlayScene extends Unit {
    private GameScreen game;
    public Unit partner;
    int[][] animFrames;
    /**
     * Per slot, [0] is {current, max, highlight frames left} and [1] the icon's sprite data; a
     * null [0] hides the slot.
     */
    private int[][][] slots;
    int flashCount;

    public PlayScene(Stage stage) {
        super(stage, 0, 33);
        partner = null;
        animFrames = new int[2][];
        slots = new int[4][][];
        flashCount = 0;
        game = stage.canvas;
        initValues();
        for (int i = 0; i < 4; i++) {
            slots[i] = new int[2][];
        }
    }

    /**
     * Index map used here: 13 spendable points, 14 experience remainder, 15 base for slot values,
     * 16 onward slot levels, 21 onward derived slot values, 26 meter max, 27 meter value, 28 boost
     * percent, 29 charge progress, 30 stored charges, 31 progress per charge.
     */
    private void initValues() {
        state[13] = 0;
        state[14] = 0;
        state[15] = 8;
        state[16] = 0;
        state[17] = 0;
        state[18] = 0;
        state[19] = 0;
        state[20] = 0;
        state[21] = 0;
        state[22] = 0;
        state[23] = 0;
        state[24] = 0;
        state[25] = 0;
        state[26] = 60;
        state[27] = 60;
        state[28] = 15;
        state[29] = 0;
        state[30] = 0;
        state[31] = 50;
        state[32] = 0;
    }

    void stepProgress(int n) {
        if (state[30] >= 3) {
            return;
        }
        // Each level in state[18] adds a 6% chance of one extra point; at level 2, randomInt(100)
        // below 12 gives n+1.
        if (world.randomInt(100) < state[18] * 6) {
            n++;
        }
        state[29] += n;
        // Only one threshold is removed per call: 48 plus 3 gives 51, so state[30] rises by one
        // and state[29] becomes 1.
        if (state[29] >= state[31]) {
            state[30]++;
            state[29] -= state[31];
        }
    }

    boolean tryAddUnit(int slot) {
        // Needs a spendable point and a slot level below 10; the derived value is base plus level,
        // for example 8 + 3 = 11.
        if (state[13] > 0 && state[16 + slot] < 10) {
            state[13]--;
            state[16 + slot]++;
            state[21 + slot] = (byte) (state[15] + state[16 + slot]);
            // Raising slot 2 (state[18]) also rescales the meter max to 60 + 6 per level and the
            // boost to 15 + 5 per level, so level 10 gives 120 and 65.
            if (slot == 2) {
                state[26] = (byte) (60 + 6 * state[18]);
                state[28] = (byte) (15 + 5 * state[18]);
            }
            return true;
        }
        return false;
    }

    void addExp(int n) {
        state[14] += n;
        // Every 10 experience becomes one point: 7 plus 25 gives 32, so three points are added and
        // 2 remains.
        if (state[14] >= 10) {
            state[13] += state[14] / 10;
            state[14] = (byte) (state[14] % 10);
            // Each conversion restores half the meter max, capped at the max: with max 60, a value
            // of 20 becomes 50 and a value of 40 becomes 60.
            int val = state[26] >> 1;
            if (state[27] + val >= state[26]) {
                state[27] = state[26];
            } else {
                state[27] += val;
            }
            restartLoop();
        }
    }

    void boostMeter() {
        // Integer division rounds the refill down: 60 * 15 / 100 = 9.
        int amount = state[26] * state[28] / 100;
        if (state[27] + amount > state[26]) {
            state[27] = state[26];
        } else {
            state[27] += amount;
        }
    }

    void setStatus(int kind, int value) {
    }

    void reset() {
        initValues();
    }

    void stop() {
        state[7] = -1;
        game.handleMenuAction(3);
    }

    boolean canSpawn(int n, int n2, boolean b) {
        return true;
    }

    void setParameter(int value) {
    }

    void onStep(int key, boolean b) {
        // Key 0 is handled before the switch: with b set and action not 0, the unit goes back to
        // action 0.
        if (key == 0) {
            if (b && state[10] != 0) {
                applyAction(state[9], 0);
            }
            return;
        }
        int dir = -1;
        switch (key) {
            // Each direction accepts a digit key code ('2', '4', '6' or '8') or a negative code in
            // the same case.
            case 50:
            case -1: {
                dir = 2;
                break;
            }
            case 52:
            case -3: {
                dir = 3;
                break;
            }
            case 54:
            case -4: {
                dir = 1;
                break;
            }
            case 56:
            case -2: {
                dir = 0;
                break;
            }
            case 49: {
                if (state[18] > 0 && state[30] > 0) {
                    state[30]--;
                    applyAction(state[9], 4);
                }
                game.resetInput();
                break;
            }
            case 53:
            case -5: {
                if (state[10] != 2) {
                    applyAction(state[9], 2);
                }
                game.resetInput();
                break;
            }
            case 35: {
                game.resetInput();
                break;
            }
            case 51: {
                if (state[18] > 0 && state[30] > 0) {
                    startLoopAnimation();
                    state[30]--;
                    boostMeter();
                }
                game.resetInput();
                break;
            }
            case 42: {
                game.resetInput();
                break;
            }
        }
        if (dir >= 0) {
            // A new direction only turns the unit and keeps its action; pressing the same
            // direction again switches to action 1 and sets bit 0 of world.dirtyFlags.
            if (state[12] != dir) {
                state[12] = (byte) dir;
                applyAction(getDirection(dir), state[10]);
            } else if (state[10] != 1) {
                applyAction(getDirection(dir), 1);
                world.dirtyFlags |= 0x1;
            }
        }
    }

    void setSlot(int slot, int cur, int max, int[] anim) {
        slots[slot][0] = new int[]{cur, max, 0};
        slots[slot][1] = anim;
    }

    void setSlotTime(int slot, int n) {
        slots[slot][0][0] = n;
        slots[slot][0][2] = 6;
    }

    void clearSlot(int slot) {
        slots[slot][0] = null;
    }

    void paint(Graphics g) {
        if (frames == null) {
            return;
        }
        game.drawFrame(g, game.panelFrames, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) , 3, 0);
        for (int i = 0; i < state[30]; i++) {
            game.drawFrame(g, game.panelFrames, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) , 3, i + 1);
        }
        // The clip's right edge scales with state[27] over state[26]: a box from 10 to 70 at 30 of
        // 60 gives 10 + 60 * 30 / 60 = 40.
        game.drawFrameClipped(g, game.panelFrames, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) , 3, 4, new short[]{
            game.healthBarBox[0],
            game.healthBarBox[1],
            (short)((game.healthBarBox[2] - game.healthBarBox[0]) * state[27] / state[26] + game.healthBarBox[0]),
            game.healthBarBox[3]
        });
        game.drawFrameClipped(g, game.panelFrames, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) , 3, 5, new short[]{
            game.chargeBarBox[0],
            game.chargeBarBox[1],
            (short)((game.chargeBarBox[2] - game.chargeBarBox[0]) * state[29] / state[31] + game.chargeBarBox[0]),
            game.chargeBarBox[3]
        });
        if (!world.scrollLocked && world.counters[0] % 8 == 0) {
            game.drawFrame(g, game.panelFrames, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) , 5, -1);
        }
        if (world.phase == 1) {
            // Advances one frame per tick when the delay is below 2, else every delay ticks; past
            // the last frame world.phase becomes 2 and drawing stops.
            if (animFrames[0][1] < 2 || world.counters[0] % animFrames[0][1] == 0) {
                int len = animFrames[1].length;
                if (animFrames[0][0] + 1 < len) {
                    animFrames[0][0]++;
                } else {
                    world.phase = 2;
                }
            }
            world.canvas.drawSprites(g, animFrames[1], GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) , Math.min(animFrames[0][0], animFrames[1].length - 1), -1, world.screenBounds);
        }
        int slotIdx = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            if (slots[i2][0] != null) {
                if (slots[i2][0][2] == 0) {
                    g.setColor(2039582);
                } else {
                    g.setColor(16711680);
                }
                g.fillRect(GameScreen.screenWidth - 18, 2 + 18 * slotIdx, 16, 16);
                world.canvas.drawSprites(g, slots[i2][1], GameScreen.screenWidth - 10, 10 + 18 * slotIdx, 0, -1, world.screenBounds);
                g.setColor(16711680);
                // Bar height is 16 * current / max and grows from the bottom: 3 of 12 gives 4 px
                // starting 12 px down.
                int h = 16 * slots[i2][0][0] / slots[i2][0][1];
                g.fillRect(GameScreen.screenWidth - 23, 2 + 18 * slotIdx + (16 - h), 4, h);
                if (slots[i2][0][2] != 0) {
                    g.drawRect(GameScreen.screenWidth - 18, 2 + 18 * slotIdx, 16, 16);
                    // Counted down once per paint, so the 6 set by setSlotTime lasts six frames.
                    slots[i2][0][2]--;
                }
                slotIdx++;
            }
        }
        if (flashCount > 0) {
            world.canvas.drawPanel(g, (GameScreen.screenWidth >> 1) - 35, GameScreen.screenHeight - 40, 70, 20, 16711680);
            // The banner text puts packedCounter(2, 0, false) + 1 between two fixed characters.
            GameScreen.drawShadowTextFlags("\u7b2c" + (world.packedCounter(2, 0, false) + 1) + "\u5173", GameScreen.screenWidth >> 1, GameScreen.screenHeight - 20, g, 16632700, 5391411, 33);
            --flashCount;
        }
    }
}
