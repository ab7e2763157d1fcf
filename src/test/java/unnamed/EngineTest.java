/*
 * Starts a fresh PlanetMapCanvas and walks it through the first-run language and sound questions,
 * loading spread over ticks, and the main menu. It then checks how key presses are latched, the
 * sound key, the cheat guard and Exit. Everything runs in one test because each part relies on the
 * state the part before it left. Resources' records are read back to show when the options get
 * written: there is none before loading, sound off after loading, and sound on after Exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The engine canvas as PlanetMapCanvas runs on it: start-up, loading, keys, sound key, cheats, exit. */
public class EngineTest {

    @Test
    public void firstStartAsksLanguageAndSoundThenLoadsToTheMainMenuAndWritesTheOptions() throws Exception {
        String records = Host.fresh();
        final PlanetMapCanvas game = Host.start(records);
        Host.run(game, 2);
        assertEquals(1, game.getState());
        // State 1 is expected to move on only after real time has passed, so the test sleeps 3.1 s
        // between two pairs of ticks before it expects state 2.
        Thread.sleep(3100);
        Host.run(game, 2);
        assertEquals("first run asks the language", 2, game.getState());
        assertEquals(2, game.currentMenu);
        // The test treats a missing options record as the mark of a first start; the later
        // assertion's message says so.
        assertNull("no options record yet", Resources.openRecord(0));
        Host.key(game, Canvas.FIRE);
        assertEquals(3, game.currentMenu);
        Host.key(game, Canvas.DOWN);
        Host.key(game, Canvas.FIRE);
        assertEquals("sound off chosen", 0, game.getOption(0));
        assertEquals(4, game.getState());
        // checkCondition(5) stays false until loading ends. loadedCount is sampled first so the
        // test can show that three ticks raise it, and that it climbs to Resources.COUNT only once
        // state 6 is reached.
        assertFalse("loading is not done at once", game.checkCondition(5));
        int seen = Resources.loadedCount();
        Host.run(game, 3);
        assertTrue("loading climbs over ticks", Resources.loadedCount() > seen);
        assertTrue(Host.runUntil(game, 100, () -> game.getState() == 6));
        assertTrue(game.checkCondition(5));
        assertEquals(Resources.COUNT, Resources.loadedCount());
        assertEquals(4, game.currentMenu);
        assertNotNull("the options record tells a later start it is no first run", Resources.openRecord(0));
        // The record's first int is the sound option, 0 as chosen on the sound question.
        assertEquals(0, Resources.openRecord(0).readInt());

        // a key press is seen by one ...Pressed call only
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        // getKeyCode turns the game action into the device key code that keyPressed takes. The
        // first leftPressed consumes the press and the second sees nothing, while KEY_ANY stays
        // set until clearKeys.
        assertTrue(game.leftPressed());
        assertFalse(game.leftPressed());
        assertTrue("the press also counts as any key", game.isKeyPressed(BaseCanvas.KEY_ANY));
        game.clearKeys();
        assertFalse(game.isKeyPressed(BaseCanvas.KEY_ANY));

        // the sound key is action 24
        game.keyPressed(Canvas.KEY_STAR);
        // One tick is needed for the star press to act. It flips option 0 to 1 with text 365
        // following it, and a second press flips it back to 0.
        Host.run(game, 1);
        assertEquals(1, game.getOption(0));
        assertEquals("Sound: on", TextUtil.getText(365));
        game.keyPressed(Canvas.KEY_STAR);
        Host.run(game, 1);
        assertEquals(0, game.getOption(0));

        // cheats stay off without CHEATS_ENABLED, whatever the cheat menu's action did
        game.handleAction(11 | 2 << 10);
        // The action word packs 11 in the low ten bits and argument 2 shifted left by 10.
        assertFalse(game.isCheatOn(2));
        assertFalse("no cheats menu item", game.checkCondition(20));

        // Exit ends the MIDlet and writes the options: sound on, chosen since loading wrote them
        game.keyPressed(Canvas.KEY_STAR);
        // This press sets option 0 to 1, so the record Exit writes, 1, differs from the 0 written
        // at loading. After UP, child 27 shows text 453, and FIRE on it sets Host.destroyed.
        Host.run(game, 1);
        Host.key(game, Canvas.UP);
        assertEquals(453, game.openDialog.findChild(27).getTextId());
        Host.key(game, Canvas.FIRE);
        assertTrue(Host.destroyed);
        assertEquals(1, Resources.openRecord(0).readInt());
    }
}
