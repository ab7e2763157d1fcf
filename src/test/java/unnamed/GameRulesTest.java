/*
 * Exercises wave conditions, path endings, the level-end object, lives and achievements on one
 * shared game. inLevel starts that game once and enters a planet through handleAction, and the
 * tests then set GameView's static fields directly. Lives, score and achievement progress carry
 * from one test to the next, so name-ascending order fixes the run: achievements, wave conditions,
 * lives, then the level-end object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the campaign rests on, in GameView as PlanetMapCanvas runs it; one game, so in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRulesTest {
    /**
     * Thresholds for wave codes 2 to 11 in stateElapsed: each code is false at its value and true
     * one above it.
     */
    private static final int[] AFTER = {240, 420, 2500, 5000, 500, 1000, 2000, 4000, 6000, 10000};

    /**
     * Created by the first inLevel call and reused by every later test.
     */
    private static PlanetMapCanvas started;

    /** A planet entered, held in its intro text (state 0) or with hints seen, where nothing spawns yet. */
    private static PlanetMapCanvas inLevel(int level) throws Exception {
        // The first call reaches the main menu and sets stats 4 to 13 to 1, marking the hints as
        // seen so no hint menu breaks into later tests.
        if (started == null) {
            started = Host.toMainMenu(Host.fresh());
            for (int hint = 4; hint <= 13; hint++) {
                started.setStat(hint, 1);
            }
        }
        PlanetMapCanvas game = started;
        // Action 30, with the level in the bits above bit 10, enters that planet directly without
        // going through the star map.
        game.handleAction(30 | level << 10);
        assertEquals(7, game.getState());
        return game;
    }

    /**
     * Sets the enemy list to exactly n entries by zeroing count and calling addNew n times; the
     * count checks below vary only this number.
     */
    private static void enemies(int n) {
        GameView.enemies.count = 0;
        for (int i = 0; i < n; i++) {
            GameView.enemies.addNew();
        }
    }

    @Test
    public void everyWaveConditionCodeAndPathEnding() throws Exception {
        final PlanetMapCanvas game = inLevel(0);
        enemies(1);
        // With one enemy, code 0 is false while code 1 is true. With none, code 0 turns true.
        assertFalse(game.checkWaveCondition(0));
        assertTrue(game.checkWaveCondition(1));
        // For example, code 4 is false at 2500 and true at 2501.
        for (int code = 2; code <= 11; code++) {
            GameView.stateElapsed = AFTER[code - 2];
            assertFalse("code " + code, game.checkWaveCondition(code));
            GameView.stateElapsed++;
            assertTrue("code " + code, game.checkWaveCondition(code));
        }
        // Codes 12 to 14 have the time limits 2500, 5000 and 12500, but code 12 also holds at
        // elapsed 0 once the list is empty.
        int[] orEmpty = {2500, 5000, 12500};
        for (int code = 12; code <= 14; code++) {
            GameView.stateElapsed = orEmpty[code - 12];
            assertFalse(game.checkWaveCondition(code));
            GameView.stateElapsed++;
            assertTrue(game.checkWaveCondition(code));
        }
        GameView.stateElapsed = 0;
        enemies(0);
        assertTrue(game.checkWaveCondition(0));
        assertTrue(game.checkWaveCondition(12));
        // Codes 15 to 19 hold only while fewer than their paired number of enemies remain: code 15
        // is true with 31 enemies and false with 32.
        int[][] fewer = {{15, 32}, {16, 64}, {17, 96}, {18, 64}, {19, 32}};
        for (int[] f : fewer) {
            enemies(f[1] - 1);
            assertTrue("code " + f[0], game.checkWaveCondition(f[0]));
            enemies(f[1]);
            assertFalse("code " + f[0], game.checkWaveCondition(f[0]));
        }
        enemies(0);
        // Code 21 holds with no enemies. An unknown code such as 22 returns false, so the level
        // does not advance.
        assertTrue(game.checkWaveCondition(21));
        assertFalse("no such code: the level waits", game.checkWaveCondition(22));

        // one path of each ending, from the shipped shapes, each with a wave on it
        int[] tmp = new int[1500];
        // Shapes 120, 121 and 122 are computed into tmp with last control points 4, 5 and 2.
        // addPath stores last + 1 points and returns the slot used, and spawnWave puts a wave on
        // each slot, 12 enemies over the three waves.
        int[] shapes = {120, 121, 122};
        int[] last = {4, 5, 2};
        int[] slots = new int[3];
        for (int i = 0; i < 3; i++) {
            GameView.computePath(shapes[i], 0, last[i], 0, 0, 0, 100, false, tmp);
            slots[i] = game.addPath(tmp, last[i] + 1, 1);
            game.spawnWave(0, 0, slots[i], 0, 0);
        }
        assertEquals(12, GameView.enemies.count);
        // After three paths take slots, 17 must remain free.
        assertEquals(17, GameView.countFreePaths());
        final boolean[] seen = new boolean[3];
        // The predicate always returns false, so all 400 ticks run. Each tick records whether any
        // enemy on the first path is in leaveMode, or any on the third is in followMode.
        Host.runUntil(game, 400, () -> {
            for (int i = 0; i < GameView.enemies.count; i++) {
                Enemy e = GameView.enemies.getEnemy(i);
                if (e.pathIndex == slots[0] && e.moveMode == Enemy.leaveMode) {
                    seen[0] = true;
                }
                if (e.pathIndex == slots[2] && e.moveMode == Enemy.followMode) {
                    seen[2] = true;
                }
            }
            return false;
        });
        assertTrue("a path ending on the border leaves", seen[0]);
        assertTrue("a path ending in the field chases", seen[2]);
        // By the end the leaving wave has been removed. The looping wave's four enemies are still
        // on their path in mode 0 with step at most 101.
        assertEquals("the leaving wave is gone", 0, count(slots[0]));
        assertEquals("a path ending on an earlier point loops: its wave is still on it", 4, count(slots[1]));
        for (int i = 0; i < GameView.enemies.count; i++) {
            Enemy e = GameView.enemies.getEnemy(i);
            assertTrue(e.pathIndex != slots[1] || e.moveMode == 0 && e.step <= 101);
        }
    }

    private static int count(int path) {
        int n = 0;
        for (int i = 0; i < GameView.enemies.count; i++) {
            if (GameView.enemies.getEnemy(i).pathIndex == path) {
                n++;
            }
        }
        return n;
    }

    /**
     * Level 9's end object has shape 3. The score check's 5000 × 4 matches the 4 passed to setup
     * as its second argument.
     */
    @Test
    public void theLevelEndObjectLosesStrengthToShotsDiesAndEndsTheLevel() throws Exception {
        final PlanetMapCanvas game = inLevel(9);
        assertEquals(3, GameView.hud.shape);
        GameView.hud.setup(3, 4);
        // After GameView.state 1, setMode(2) and changeState(4) lead to state 5, where the
        // object's state 1 means it is switched on. Its states 2 and 3 follow, and one more tick
        // puts the level in state 6.
        Host.runUntil(game, 50, () -> GameView.state == 1);
        game.setMode(2);
        game.changeState(4);
        assertTrue(Host.runUntil(game, 60, () -> GameView.state == 5));
        assertEquals("switched on", 1, GameView.hud.state);
        int before = GameView.score;
        assertTrue("shot down", Host.runUntil(game, 600, () -> GameView.hud.state == 2));
        assertEquals("5000 points a unit of strength", before + 5000 * 4, GameView.score);
        assertTrue(Host.runUntil(game, 40, () -> GameView.hud.state == 3));
        Host.run(game, 1);
        assertEquals("the level is over", 6, GameView.state);
        // reset returns the object to state 0 but keeps its shape, so a retry of the planet meets
        // the same object.
        GameView.hud.reset();
        assertEquals("a retry keeps the object", 3, GameView.hud.shape);
        assertEquals(0, GameView.hud.state);
    }

    @Test
    public void livesRunOutToGameOverAndTheResults() throws Exception {
        // Each pass waits for phase 3, then setMode(4) takes one life at once, and 17 ticks run
        // before the next pass. Three passes take lives from 3 to 0 and reach phase 5.
        final PlanetMapCanvas game = inLevel(1);
        Host.runUntil(game, 50, () -> GameView.state == 1);
        game.setMode(2);
        for (int life = 3; life > 0; life--) {
            Host.runUntil(game, 40, () -> GameView.phase == 3);
            assertEquals(life, GameView.lives);
            game.setMode(4);
            assertEquals(life - 1, GameView.lives);
            Host.run(game, 17);
        }
        assertEquals("game over", 5, GameView.phase);
        // pressKeyLines[3] holds the length of text 96, the game-over prompt.
        assertEquals("its prompt under the letters is text 96", TextUtil.getText(96).length(), GameView.pressKeyLines[3]);
        Host.run(game, 5);
        // After five ticks FIRE leaves game over. Menu 11 shows the award first with
        // achievementIndex set, and key -7 moves on to results menu 31, whose title is text 232 or
        // 231.
        Host.key(game, Canvas.FIRE);
        assertTrue(Host.runUntil(game, 60, () -> game.currentMenu == 11));
        assertTrue("an award won this round is shown first", GameView.achievementIndex >= 0);
        assertEquals(1, GameView.achievementView);
        game.keyPressed(-7);
        Host.run(game, 1);
        assertEquals(31, game.currentMenu);
        int title = game.openDialog.findChild(27).getTextId();
        assertTrue("try again, or a place in the table", title == 232 || title == 231);
    }

    @Test
    public void anAchievementCompletesOnceAndIsQueuedForTheRound() throws Exception {
        // Achievement 5 takes 100 calls. At 99 it is still locked and shows progress 99; the
        // hundredth call unlocks it and queues it at achievementOrder[0]. A further call leaves
        // achievementIndex at 0, and achievementsDirty is set.
        PlanetMapCanvas game = inLevel(0);
        assertEquals(-1, GameView.achievementIndex);
        for (int i = 0; i < 99; i++) {
            game.addProgress(5);
        }
        assertFalse(GameView.achievementUnlocked[5]);
        assertEquals("shown as progress", 99, GameView.achProgress[5]);
        game.addProgress(5);
        assertTrue(GameView.achievementUnlocked[5]);
        game.addProgress(5);
        assertEquals(0, GameView.achievementIndex);
        assertEquals(5, GameView.achievementOrder[0]);
        assertTrue(GameView.achievementsDirty);
        // counting down: achievement 34 counts the frames of three falls, 15 a fall
        for (int i = 0; i < 45; i++) {
            // 45 calls, 3 × 15, are needed: before each call the achievement is still locked, and
            // the last call unlocks it as the second queued award.
            assertFalse(GameView.achievementUnlocked[34]);
            game.addProgress(34);
        }
        assertTrue(GameView.achievementUnlocked[34]);
        assertEquals(34, GameView.achievementOrder[1]);
        // achDesc, achTitle and achName hold text ids, which are read and replaced through
        // TextUtil.
        assertEquals("its text names the number", "Destroy 100 enemies", TextUtil.getText(GameView.achDesc[5]));
        assertEquals("or the planet", "Free Eos", TextUtil.getText(GameView.achTitle[0]));
        assertEquals("Fall 3 times having destroyed at most one enemy", TextUtil.getText(GameView.achDesc[34]));

        // the first award's notice, given a name wider than the screen, is typed out and scrolled
        String notice = "A notice wider than the screen, typed out a letter a tick and scrolled along as it grows";
        // Replacing award 5's name makes the notice wider than the 240-pixel limit used by the
        // assertion below.
        TextUtil.setText(GameView.achName[5], notice);
        String typed = "";
        // Each pass ticks and paints into a recording Graphics. Any drawn string longer than two
        // characters that is part of the notice is the visible slice, and it must measure under
        // 240 pixels in font 2.
        for (int i = 0; i < 20 + notice.length(); i++) {
            List<Object> drawn = new ArrayList<Object>();
            game.tick();
            game.paint(Host.recording(drawn, 84));
            for (Object piece : drawn) {
                if (piece instanceof String && ((String) piece).length() > 2 && notice.indexOf((String) piece) >= 0) {
                    typed = (String) piece;
                    assertTrue(typed, TextUtil.font(2).stringWidth(typed) < 240);
                }
            }
        }
        // After 20 + length ticks, the last slice must be the notice's tail rather than its head,
        // which shows the text scrolled.
        assertTrue("scrolled to its last letter: " + typed, notice.endsWith(typed) && !notice.startsWith(typed));
    }
}
