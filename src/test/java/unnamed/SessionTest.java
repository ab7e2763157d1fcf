/*
 * Tests what happens around play in one game started with cheats and a more-games link set in
 * Host.jad. Tests run in name order, so the JAD test, whose link ends the MIDlet, comes last.
 * focus goes back to the main menu with action 37 and moves down to an item by its text id, and
 * skipIntro keys through state 0. The tests cover ticks held in landscape with only a band of the
 * screen drawn, the sound option, a hint brought back, a reset confirmed by a restart, and pause
 * freezing the clock and enemy positions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Around the play: landscape, the options, pause, and the settings of the JAD (last: it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    /**
     * Comes back unchanged as Host.requested when the more-games item is chosen.
     */
    private static final String LINK = "localhost/more";
    private static String records;
    private static PlanetMapCanvas game;

    @BeforeClass
    public static void mainMenu() throws Exception {
        // Set before toMainMenu, so the main menu already lists the cheats and more-games items.
        Host.jad.setProperty("CHEATS_ENABLED", "true");
        Host.jad.setProperty("Mg-server-goto", LINK);
        records = Host.fresh();
        game = Host.toMainMenu(records);
    }

    /** Focuses the main menu's item with this text. */
    private static void focus(int text) {
        game.handleAction(37);
        // At most 12 DOWN presses; if the text never appears, the assert fails instead of the loop
        // going on.
        for (int i = 0; i < 12 && game.openDialog.findChild(27).getTextId() != text; i++) {
            Host.key(game, Canvas.DOWN);
        }
        assertEquals(text, game.openDialog.findChild(27).getTextId());
    }

    /** Keys through the planet's intro text, as a player reads it. */
    private static void skipIntro() {
        // Stops as soon as state leaves 0, or after 40 presses.
        for (int i = 0; i < 40 && GameView.state == 0; i++) {
            Host.key(game, Canvas.FIRE);
        }
    }

    @Test
    public void landscapeHoldsTheScreenAtTheRotateMessageAndUprightRestoresIt() {
        focus(446);
        UiNode focused = game.openDialog;
        // While the size is 320x240, ticks must not change across a key and five runs.
        int ticks = game.ticks;
        game.sizeChanged(320, 240);
        Host.key(game, Canvas.DOWN);
        Host.run(game, 5);
        assertEquals("held", ticks, game.ticks);
        Image screen = Image.createImage(320, 240);
        game.paint(new GameGraphics(screen.getGraphics()));
        // Index i is row * 320 + column, so only rows 60 to 180 may hold lit pixels; row 59 ends
        // at 320 * 60 - 1 and must be black.
        int[] rgb = new int[320 * 240];
        screen.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            lit += (rgb[i] & 0xffffff) != 0 ? 1 : 0;
            assertTrue("only the message on black", i > 320 * 60 && i < 320 * 180 || (rgb[i] & 0xffffff) == 0);
        }
        assertTrue(lit > 0);
        // Back upright, one tick advances ticks again and the same node keeps the focus.
        game.sizeChanged(240, 320);
        Host.run(game, 1);
        assertTrue(game.ticks > ticks);
        assertEquals(6, game.getState());
        assertEquals(4, game.currentMenu);
        assertSame(focused, game.openDialog);
    }

    @Test
    public void optionsSwitchSoundBringAHintBackAndResetAllForGood() throws Exception {
        focus(448);
        Host.key(game, Canvas.FIRE);
        assertEquals(6, game.currentMenu);
        // The first options item toggles option 0 and its label between the on text and text 365.
        Host.key(game, Canvas.FIRE);
        assertEquals(1, game.getOption(0));
        assertEquals("Sound: on", TextUtil.getText(game.openDialog.findChild(27).getTextId()));
        Host.key(game, Canvas.FIRE);
        assertEquals(0, game.getOption(0));
        assertEquals("Sound: off", TextUtil.getText(365));

        // Stat 4 is set and the second options item is chosen. Play must then reach menu 49 within
        // 200 ticks.
        game.setStat(4, 1);
        Host.key(game, Canvas.DOWN);
        Host.key(game, Canvas.FIRE);
        game.handleAction(30);
        skipIntro();
        assertTrue("the first planet's hint again", Host.runUntil(game, 200, () -> game.currentMenu == 49));

        // Saved progress is put in place. The third options item, two DOWN from the top, must then
        // clear it and return to menu 4.
        GameView.levelScores[3] = 4321;
        GameView.unlockedLevel = 4;
        GameView.scoresDirty = true;
        for (int i = 0; i < 100; i++) {
            game.addProgress(5);
        }
        game.handleAction(37);
        focus(448);
        Host.key(game, Canvas.FIRE);
        Host.key(game, Canvas.DOWN);
        Host.key(game, Canvas.DOWN);
        Host.key(game, Canvas.FIRE);
        assertEquals("back", 4, game.currentMenu);
        assertEquals(0, GameView.levelScores[3] + GameView.unlockedLevel);
        assertFalse(GameView.achievementUnlocked[5]);
        // onHide runs before the restart, so the restarted game must find the cleared values in
        // the stores.
        game.onHide();
        assertTrue(((String) Host.restarted("found", records)).endsWith("planet 1 open, planet 4: 0 points 0 stars, award 5 false, hint 4 shown 0"));
    }

    @Test
    public void pauseHoldsThePlayResumeGoesOnAndMainMenuLeavesIt() {
        // Sets stats 4 to 13, as ModesTest does before play.
        for (int hint = 4; hint <= 13; hint++) {
            game.setStat(hint, 1);
        }
        focus(364);
        // From item 364, two FIRE presses reach play in state 7.
        Host.key(game, Canvas.FIRE);
        Host.key(game, Canvas.FIRE);
        assertEquals("in play", 7, game.getState());
        skipIntro();
        assertTrue(Host.runUntil(game, 300, () -> GameView.enemies.count > 0));
        // -7 pauses into state 10 with menu 5. Twenty ticks must leave elapsedTime and the first
        // enemy's position unchanged.
        game.keyPressed(-7);
        Host.run(game, 1);
        assertEquals("paused", 10, game.getState());
        assertEquals(5, game.currentMenu);
        int clock = GameView.elapsedTime;
        int[] at = {GameView.enemies.getEnemy(0).x, GameView.enemies.getEnemy(0).y};
        Host.run(game, 20);
        assertEquals("the play stands still", clock, GameView.elapsedTime);
        Host.key(game, Canvas.FIRE);
        assertEquals("resumed", 7, game.getState());
        assertEquals(at[0], GameView.enemies.getEnemy(0).x);
        assertEquals(at[1], GameView.enemies.getEnemy(0).y);
        Host.run(game, 3);
        assertTrue("and goes on", GameView.elapsedTime > clock);
        // Pauses again; the third pause item then leads back to state 6 and menu 4.
        game.keyPressed(-7);
        Host.run(game, 1);
        Host.key(game, Canvas.DOWN);
        Host.key(game, Canvas.DOWN);
        Host.key(game, Canvas.FIRE);
        assertEquals(6, game.getState());
        assertEquals(4, game.currentMenu);
    }

    @Test
    public void settingsFromTheJadShowCheatsThatOpenAModeAndMoreGamesThatHandsOnItsLink() {
        // Choosing the cheats item and pressing FIRE again must leave the first item of menu 13
        // enabled.
        focus(452);
        Host.key(game, Canvas.FIRE);
        Host.key(game, Canvas.FIRE);
        game.showMenu(13, 0);
        assertTrue("Endless is open", game.menuRoot.findChild(9).childAt(0).isEnabled());
        // The more-games item passes LINK to platformRequest, which Host records, and
        // notifyDestroyed sets Host.destroyed.
        focus(451);
        Host.key(game, Canvas.FIRE);
        Host.run(game, 1);
        assertEquals(LINK, Host.requested);
        assertTrue("and the game ends", Host.destroyed);
    }
}
