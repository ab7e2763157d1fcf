package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception {
        PlanetMapCanvas game = Host.start(Host.fresh());
        Host.run(game, 3);
        Thread.sleep(3100);
        Host.run(game, 3);
        assertEquals(2, game.getState());
        System.out.println("menu " + game.currentMenu);
    }
}
