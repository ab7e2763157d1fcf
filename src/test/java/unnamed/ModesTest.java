/*
 * Plays the five game modes in one shared game started at the main menu. Methods run in name
 * order, so mode1 to mode5 and then the direct NameEntry checks each start from the state the one
 * before left. Each mode starts with action 40 carrying the mode number above the low ten bits,
 * runs by Host ticks, and is read through static GameView fields. loseAllLives and toResults carry
 * a run through its end to results menu 31, and enemiesAfter samples enemy positions so runs can
 * be compared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The five modes, each started by action 40 and played by ticks until it ends its way. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    private static PlanetMapCanvas game;

    @BeforeClass
    public static void mainMenu() throws Exception {
        game = Host.toMainMenu(Host.fresh());
        // Sets stats 4 through 13 to 1 before any mode runs, the same range SessionTest sets
        // before play.
        for (int hint = 4; hint <= 13; hint++) {
            game.setStat(hint, 1);
        }
    }

    /** Falls three times, then a key: the run is over and its results follow. */
    private static void loseAllLives() {
        // The number of passes is read once from lives at the start, so it does not shrink as
        // lives are lost.
        for (int life = GameView.lives; life > 0; life--) {
            Host.runUntil(game, 60, () -> GameView.phase == 3);
            game.setMode(4);
            Host.run(game, 17);
        }
        assertEquals(5, GameView.phase);
        // Five more ticks pass before the key that leaves the ended run.
        Host.run(game, 5);
        Host.key(game, Canvas.FIRE);
        toResults();
    }

    private static void toResults() {
        // runUntil checks the condition before each of at most 100 ticks. If menu 11 comes first,
        // the -7 key press leaves it, and results menu 31 must then show.
        assertTrue(Host.runUntil(game, 100, () -> game.currentMenu == 31 || game.currentMenu == 11));
        if (game.currentMenu == 11) {
            game.keyPressed(-7);
            Host.run(game, 1);
        }
        assertEquals(31, game.currentMenu);
    }

    private static int[] enemiesAfter(int ticks) {
        // Ticks first, then lists each enemy's x and y in turn, so two enemies give four values;
        // runs compare equal only with the same count and the same positions.
        Host.run(game, ticks);
        int[] at = new int[2 * GameView.enemies.count];
        for (int i = 0; i < GameView.enemies.count; i++) {
            at[2 * i] = GameView.enemies.getEnemy(i).x;
            at[2 * i + 1] = GameView.enemies.getEnemy(i).y;
        }
        return at;
    }

    @Test
    public void mode1EndlessSpawnsAlongStraightPathsWithNoWeaponAndEndsByDeath() {
        // 40 | 1 << 10 is 1064, action 40 with mode 1.
        game.handleAction(40 | 1 << 10);
        assertEquals(1, GameView.nameEntry.kind);
        // This allows up to 200 ticks for the first enemy and 400 for a bonus, by which time the
        // score must have reached at least 1025.
        assertTrue(Host.runUntil(game, 200, () -> GameView.enemies.count > 0));
        assertEquals("no weapon", 5, GameView.getPhaseMode());
        assertTrue(Host.runUntil(game, 400, () -> GameView.nameEntry.bonus > 0));
        assertTrue("enemies leaving pay", GameView.score >= 1025);
        loseAllLives();
    }

    @Test
    public void mode2TheSameNameGivesTheSameRun() {
        int[][] runs = new int[3][];
        // Each pass opens mode 2 from menu 17. The first two passes leave the name keyboard at
        // once with -7. The third presses FIRE first, so its name, and therefore its enemies after
        // 300 ticks, differ.
        for (int run = 0; run < 3; run++) {
            game.showMenu(17, 0);
            game.handleAction(40 | 2 << 10);
            assertEquals("the name keyboard", 9, game.getState());
            assertEquals(2, GameView.nameEntry.state);
            if (run == 2) {
                Host.key(game, Canvas.FIRE);
            }
            game.keyPressed(-7);
            Host.run(game, 1);
            assertEquals(7, game.getState());
            runs[run] = enemiesAfter(300);
            assertTrue(runs[run].length > 0);
        }
        // Text 35 is read after all three passes.
        assertEquals("STARSA", TextUtil.getText(35));
        assertTrue(java.util.Arrays.equals(runs[0], runs[1]));
        assertFalse("another name, another run", java.util.Arrays.equals(runs[0], runs[2]));
    }

    @Test
    public void mode3ReplaysTheLevelScriptsWithBombs() {
        game.handleAction(40 | 3 << 10);
        assertTrue(Host.runUntil(game, 200, () -> GameView.enemies.count > 0));
        // getPhaseMode gives 2 in this mode, against 5 in mode 1.
        assertEquals("bombs", 2, GameView.getPhaseMode());
        loseAllLives();
    }

    @Test
    public void mode4RunsTheGuardsAgainstTheClockAndRanksTheTime() {
        game.handleAction(40 | 4 << 10);
        Host.run(game, 1);
        int played = GameView.scoreTime;
        // 12:34.56 is packed as ((12 * 60 + 34) * 100 + 56) * 10 = 754560. When it is painted, the
        // clock frames of sprite 81 come out as single digits with frame 10 between the fields.
        // The played time is put back before play goes on.
        GameView.scoreTime = ((12 * 60 + 34) * 100 + 56) * 10;
        List<Object> clock = new ArrayList<Object>();
        game.paint(Host.recording(clock, 81));
        clock.removeIf(String.class::isInstance);
        assertEquals("12:34.56, 10 the separator", Arrays.asList(1, 2, 10, 3, 4, 10, 5, 6), clock);
        GameView.scoreTime = played;
        int guards = 0;
        int level = -1;
        // The loop allows at most 20000 ticks until state 6. Each level reached in state 5 with
        // hud state 1 is counted once: level starts at -1 so the first level counts. Its hud is
        // set up again in state 1, and table 292 must hold a nonzero column 2 for it.
        for (int i = 0; i < 20000 && GameView.state != 6; i++) {
            if (GameView.state == 5 && GameView.hud.state == 1 && GameView.currentLevel() != level) {
                level = GameView.currentLevel();
                GameView.hud.setup(GameView.hud.shape, 1);
                GameView.hud.setState(1);
                guards++;
                assertTrue(Resources.getTableValue(292, GameView.currentLevel(), 2) != 0);
            }
            Host.run(game, 1);
        }
        // Six levels are each counted once, and no life is lost over the whole run.
        assertEquals("every level with a guard", 6, guards);
        assertEquals(3, GameView.lives);
        // The time is read before leaving, so the entry in table 150 can be checked against
        // formatTime of it after FIRE and -7 lead through the name keyboard to menu 12.
        int time = GameView.scoreTime;
        toResults();
        assertEquals("a place in the time table", 231, game.openDialog.findChild(27).getTextId());
        Host.key(game, Canvas.FIRE);
        assertEquals(9, game.getState());
        game.keyPressed(-7);
        Host.run(game, 1);
        assertEquals(12, game.currentMenu);
        assertEquals(TextUtil.formatTime(time), TextUtil.getText(Resources.getValue(150, 0)));
    }

    @Test
    public void mode5AwardsMedalsAtItsGoals() {
        // The second item of menu 19 opens page 32 for the challenge with modeIndex 1 and goals
        // 30000 and 8000; FIRE on that page starts play.
        game.showMenu(19, 0);
        Host.key(game, Canvas.DOWN);
        Host.key(game, Canvas.FIRE);
        assertEquals("the challenge's page", 32, game.currentMenu);
        assertEquals(1, GameView.nameEntry.modeIndex);
        assertEquals(30000, GameView.nameEntry.scoreGoal1);
        assertEquals(8000, GameView.nameEntry.scoreGoal3);
        Host.key(game, Canvas.FIRE);
        assertEquals(7, game.getState());
        assertTrue(Host.runUntil(game, 200, () -> GameView.enemies.count > 0));
        // Two ticks copy the score set to the first goal into lastScore.
        GameView.score = 30000;
        Host.run(game, 2);
        assertEquals(30000, GameView.nameEntry.lastScore);
        loseAllLives();
        // The first index is the medal and the second the challenge, so all three medals are set
        // at index 1 while medal 2 stays unset at index 0.
        assertTrue("gold, silver and bronze for challenge 2", GameView.modeMedals[0][1] && GameView.modeMedals[1][1] && GameView.modeMedals[2][1]);
        assertFalse(GameView.modeMedals[2][0]);
    }

    @Test
    public void rankResetAndPathSlots() {
        int[] goals = {5000, 10000, 20000};
        for (int medal = 1; medal <= 3; medal++) {
            // rank(0, 20000) is 1, and one point less drops a place: 19999 ranks 2, and 4999 ranks
            // 4.
            assertEquals(medal, NameEntry.rank(0, goals[3 - medal]));
            assertEquals(medal + 1, NameEntry.rank(0, goals[3 - medal] - 1));
        }

        NameEntry modes = GameView.nameEntry;
        // 3 << 3 is 24. After reset, modeIndex is still 3 and its first goal is 50000, while
        // spawnIndex and lastScore return to 0.
        modes.start(5, 3 << 3);
        modes.spawnIndex = 4;
        modes.lastScore = 900;
        modes.reset();
        assertEquals("a retry keeps the challenge", 3, modes.modeIndex);
        assertEquals(50000, modes.scoreGoal1);
        assertEquals(0, modes.spawnIndex);
        assertEquals(0, modes.lastScore);

        // With count cleared, twenty enemies created leave no free path. pickPath must still
        // return one of the 20 slots and not a 21st.
        GameView.enemies.count = 0;
        for (int i = 0; i < 20; i++) {
            GameView.createEnemy(i, 0, 0, 0, 0, 0);
        }
        assertEquals(0, GameView.countFreePaths());
        int slot = modes.pickPath(0, -12000, 100, modes.speed);
        assertTrue("no 21st slot", slot >= 0 && slot < 20);
    }
}
