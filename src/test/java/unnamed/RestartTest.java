/*
 * Saves progress in one run and reads it back in a program whose game classes Host.restarted loads
 * anew on the same record stores. found runs inside that restarted program and turns what it sees
 * into one string, which the test compares whole. SessionTest reuses found after its reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Progress, scores, stars, awards and options kept over a restart of the program. */
public class RestartTest {

    /** Run in the restarted program: what it found. */
    static String found(String records) throws Exception {
        // Follows the same start as Host.toMainMenu up to the first question, but records which
        // question is asked: menu 2 reads as language, any other as sound.
        final PlanetMapCanvas game = Host.start(records);
        Host.run(game, 2);
        Thread.sleep(3100);
        Host.runUntil(game, 10, () -> game.getState() != 1);
        StringBuffer s = new StringBuffer("asks ").append(game.currentMenu == 2 ? "language" : "sound");
        Host.key(game, Canvas.DOWN);
        Host.key(game, Canvas.FIRE);
        Host.runUntil(game, 100, () -> game.checkCondition(5));
        // State 4 after ten more ticks is reported as waiting for a key.
        Host.run(game, 10);
        s.append(game.getState() == 4 ? ", waits for a key" : ", does not wait");
        Host.key(game, Canvas.FIRE);
        Host.run(game, 1);
        // The planet number is unlockedLevel plus one, so 4 reads as planet 5.
        return s.append(", menu ").append(game.currentMenu).append(", planet ").append(GameView.unlockedLevel + 1).append(" open, planet 4: ").append(GameView.levelScores[3])
            .append(" points ").append(GameView.levelStars[3]).append(" stars, award 5 ").append(GameView.achievementUnlocked[5])
            .append(", hint 4 shown ").append(game.getOption(4)).toString();
    }

    @Test
    public void whatASessionSavedIsThereAfterARestart() throws Exception {
        String records = Host.fresh();
        PlanetMapCanvas game = Host.toMainMenu(records);
        // The progress is written straight into GameView's static fields with scoresDirty set,
        // together with 100 calls of addProgress(5) and stat 4. Action 37 must then bring back
        // menu 4.
        game.handleAction(30);
        GameView.levelScores[3] = 4321;
        GameView.levelStars[3] = 2;
        GameView.unlockedLevel = 4;
        GameView.scoresDirty = true;
        for (int i = 0; i < 100; i++) {
            game.addProgress(5);
        }
        game.setStat(4, 1);
        game.handleAction(37);
        assertEquals(4, game.currentMenu);
        // releaseResources runs before the restarted program reads the same stores.
        game.releaseResources();
        assertEquals("asks sound, waits for a key, menu 4, planet 5 open, planet 4: 4321 points 2 stars, award 5 true, hint 4 shown 1",
            Host.restarted("found", records));
    }
}
