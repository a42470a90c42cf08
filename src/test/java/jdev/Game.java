package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * The game as the phone runs it: CatMID started by MicroEmulator's headless host, driven by key
 * presses on its GameScreen, read back from the game's own state.
 */
class Game {
    /**
     * STAR is the '*' character code, the same as Canvas.KEY_STAR. The negative codes are the
     * emulated phone's soft, fire and arrow keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            STAR = 42;

    CatMID midlet;
    GameScreen screen;

    /** Starts the MIDlet from the real start, with an empty record store. */
    static Game start() throws Exception {
        Game game = new Game();
        Headless.main(new String[]{"--usesystemclassloader", "jdev.CatMID"});
        game.midlet = (CatMID) MIDletBridge.getCurrentMIDlet();
        // The record store belongs to the running MIDlet; this thread empties it as the MIDlet.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(game.midlet));
        try {
            // Deleting fails when no store exists yet; either way, the run starts without a save.
            RecordStore.deleteRecordStore("game");
        } catch (Exception e) {
        }
        long end = System.currentTimeMillis() + 5000;
        // The screen appears some time after the MIDlet starts. After five seconds, game.screen
        // may still be null.
        while (game.screen == null && System.currentTimeMillis() < end) {
            game.screen = (GameScreen) Display.getDisplay(game.midlet).getCurrent();
            Thread.sleep(10);
        }
        return game;
    }

    /** Boots through the splash, the sound prompt (music on) and the intro to the main menu. */
    static Game boot() throws Exception {
        Game game = start();
        game.waitState(98);
        // At the sound prompt (state 98), the left soft key turns music on.
        game.key(LEFT_SOFT);
        game.waitState(100);
        game.waitMenu();
        return game;
    }

    /** Picks New game in the main menu and waits for the first stage's opening message. */
    static Game firstDialog() throws Exception {
        Game game = boot();
        game.key(DOWN);
        game.key(FIRE);
        game.waitDialog();
        return game;
    }

    /** Starts a new game from the main menu and answers the first stage's dialogs. */
    static Game newGame() throws Exception {
        Game game = firstDialog();
        // The four presses answer the opening message, the route choice (first route), the warm-up
        // question and its reply.
        game.key(FIRE);
        game.waitDialog();
        game.key(FIRE);
        game.waitDialog();
        game.key(FIRE);
        game.waitDialog();
        game.key(FIRE);
        game.waitPlaying();
        return game;
    }

    /** Stops the game loop the way the host does when the MIDlet is hidden. */
    void stop() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    Object get(String name) throws Exception {
        return get(screen, name);
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    int state() throws Exception {
        return ((Byte) get("gameState")).intValue();
    }

    Stage stage() throws Exception {
        return (Stage) get("stage");
    }

    PlayScene player() throws Exception {
        return stage().player;
    }

    /** Presses and releases a key, leaving the game time to read it. */
    void key(int code) throws Exception {
        // Each key takes 250 ms in all.
        hold(code, 100);
        Thread.sleep(150);
    }

    void hold(int code, int ms) throws Exception {
        screen.keyPressed(code);
        Thread.sleep(ms);
        screen.keyReleased(code);
    }

    void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition c, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before any sleep, so one that already holds returns at once. On
        // timeout, the assertion fails and names what was awaited.
        while (!c.holds()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void waitState(final int s) throws Exception {
        waitFor("game state " + s, new Condition() {
            public boolean holds() throws Exception {
                return state() == s;
            }
        }, 10000);
    }

    void waitMenu() throws Exception {
        waitFor("a menu", new Condition() {
            public boolean holds() throws Exception {
                return get("menuItems") != null;
            }
        }, 10000);
    }

    void waitDialog() throws Exception {
        waitFor("a dialog", new Condition() {
            public boolean holds() throws Exception {
                // Keys count once the dialog has grown open (GameScreen.showDialog).
                int open = (Integer) get("dialogHeight");
                int top = (Short) get("panelY");
                // 160 is half the 320-pixel screen height. The dialog counts as open once its
                // half-height from the centre reaches the panel's top or bottom edge.
                return get("wrapLines") != null
                        && !(160 - open > top && 160 + open < top + (Short) get("panelHeight"));
            }
        }, 10000);
    }

    /** The dialog text shown now, one wrapped line after another. */
    String dialogText() throws Exception {
        String[] lines = (String[]) get("wrapLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    void waitPlaying() throws Exception {
        waitFor("play", new Condition() {
            public boolean holds() throws Exception {
                return state() == 101 && get("wrapLines") == null && get("menuItems") == null
                        && stage().isPlaying();
            }
        }, 10000);
    }

    /** What GameScreen.paint draws now, as 240x320 RGB pixels. */
    int[] paint() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        screen.paint(g);
        int[] rgb = new int[240 * 320];
        // Pixels come back row by row with a scan length of 240, so (x, y) is rgb[y * 240 + x],
        // with alpha in the top byte.
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }
}
