/*
 * Plays one campaign run from a fresh start, driving a PlanetMapCanvas through Host with key
 * presses and ticks and checking its state, its open menu, GameView's static score and progress,
 * and the saved record along the way. Each key acts on the screen the previous step left open, so
 * the steps can't be reordered without breaking the assertions after them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The campaign: from the main menu over the star map into planet 1, through its waves to the results. */
public class CampaignTest {

    /**
     * The star map is state 8: with planet 2 selected, FIRE leaves the state at 8, and only planet
     * 1 enters state 7 with GameView.state at 0.
     */
    @Test
    public void aPlanetPlayedToItsEndIsScoredSavedAndOpensTheNext() throws Exception {
        final PlanetMapCanvas game = Host.toMainMenu(Host.fresh());
        Host.key(game, Canvas.FIRE);
        assertEquals("Play opens the star map", 8, game.getState());
        assertEquals(34, game.currentMenu);
        Host.key(game, Canvas.UP);
        Host.run(game, 12);
        Host.key(game, Canvas.FIRE);
        assertEquals("planet 2 is locked", 8, game.getState());
        Host.key(game, Canvas.DOWN);
        Host.run(game, 12);
        Host.key(game, Canvas.FIRE);
        assertEquals("planet 1 entered", 7, game.getState());
        assertEquals("its intro text", 0, GameView.state);
        Host.run(game, 10);
        Host.key(game, Canvas.FIRE);
        Host.key(game, Canvas.FIRE);
        // The two FIRE presses leave the intro text. The run then waits up to 50 ticks for menu
        // 49, the hint, which must leave the game in state 10 until FIRE returns it to state 7.
        assertTrue(Host.runUntil(game, 50, () -> game.currentMenu == 49));
        assertEquals("the hint pauses the game", 10, game.getState());
        Host.key(game, Canvas.FIRE);
        assertEquals(7, game.getState());
        assertEquals(1, game.getOption(4));
        // Within 3000 ticks either state 5 or menu 11 is reached. Menu 11 is closed with key code
        // -7 and one tick, so the results menu 31 is expected either way.
        assertTrue("the waves run out", Host.runUntil(game, 3000, () -> game.getState() == 5 || game.currentMenu == 11));
        if (game.currentMenu == 11) {
            game.keyPressed(-7);
            Host.run(game, 1);
        }
        assertEquals("results", 31, game.currentMenu);
        assertEquals(3, GameView.lives);
        assertTrue(GameView.score >= 15000);
        assertEquals(GameView.score, GameView.levelScores[0]);
        assertEquals(3, GameView.levelStars[0]);
        assertEquals("planet 2 opened", 1, GameView.unlockedLevel);
        // Record 2 holds the score as an int, followed by the stars as a byte, and must be read in
        // that order.
        DataInputStream saved = Resources.openRecord(2);
        assertNotNull(saved);
        assertEquals(GameView.score, saved.readInt());
        assertEquals(3, saved.readByte());

        // next planet from the results
        assertEquals(195, game.openDialog.findChild(27).getTextId());
        // On the results dialog, child 27 shows text 195 when a next planet is offered. FIRE there
        // enters level index 1 in state 7.
        Host.key(game, Canvas.FIRE);
        assertEquals(7, game.getState());
        assertEquals(1, GameView.currentLevel());
    }
}
