/*
 * Drives the real menus from the main menu reached by Host.toMainMenu, pressing keys through
 * Host.key (press, release and one tick) and the pointer through handleTouch, then reading
 * currentMenu, the focused node in openDialog, and node bounds and scroll. The one test walks in
 * order through focus and activation, going back, tapping, locked items and scrolling, so each
 * step starts from the menu the step before it left. findLabel finds list items by the text id of
 * their child 27.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The menus on the real menu data, driven by keys and the pointer. */
public class MenuTest {

    @Test
    public void menusOpenFocusActivateGoBackSkipLockedItemsAndScroll() throws Exception {
        // A fresh record prefix keeps stores written by earlier tests out of this game.
        PlanetMapCanvas game = Host.toMainMenu(Host.fresh());
        assertEquals(4, game.currentMenu);
        UiNode list = game.menuRoot.findChild(9);
        assertTrue("items", list.childCount() >= 8);
        // Every item must lie inside the 240-pixel width that Host sets up and have some height,
        // so layout must have run before bounds are read.
        for (int i = 0; i < list.childCount(); i++) {
            Rect b = list.childAt(i).getBounds();
            assertTrue("laid out on the screen", b.left >= 0 && b.right <= 240 && b.getHeight() > 0);
        }
        // openDialog holds the focused node, and its child 27 carries the text id, so this check
        // reads which item has the focus right after the menu opens.
        assertEquals("Play first and focused", 364, game.openDialog.findChild(27).getTextId());
        // findLabel returns null when no item carries the text id, so these checks pass only while
        // neither item is listed.
        assertNull("more games only with a link", findLabel(list, 451));
        assertNull("cheats only where enabled", findLabel(list, 452));

        // fire sends the focused item's action: 18 opens the options menu, the soft key goes back
        for (int i = 0; i < 4; i++) {
            // Each DOWN moves the focus one item, and the tick inside Host.key applies it, so four
            // presses lead from 364 to 448.
            Host.key(game, Canvas.DOWN);
        }
        assertEquals(448, game.openDialog.findChild(27).getTextId());
        Host.key(game, Canvas.FIRE);
        assertEquals(6, game.currentMenu);
        // A tick follows the bare key press so the game handles it before the menu is checked.
        game.keyPressed(-7);
        Host.run(game, 1);
        assertEquals("back to where it was opened from", 4, game.currentMenu);

        // 19 goes where setBackTarget says
        game.handleAction(18 | 6 << 10);
        game.setBackTarget(6, 10);
        game.handleAction(19);
        assertEquals(10, game.currentMenu);

        // a tap focuses an item, the release on it chooses it
        UiNode campaign = game.menuRoot.findChild(9).childAt(0);
        // Both touches land at the item's centre, inside its own bounds; the release chooses the
        // first item.
        Rect b = campaign.getBounds();
        game.handleTouch(1, b.getCenterX(), b.getCenterY());
        assertTrue(game.openDialog == campaign);
        game.handleTouch(3, b.getCenterX(), b.getCenterY());
        assertEquals("the campaign's score table", 12, game.currentMenu);
        assertEquals(10, game.menuRoot.findChild(9).childCount());

        // locked modes show a lock and are passed over by the focus
        game.showMenu(13, 0);
        UiNode modes = game.menuRoot.findChild(9);
        assertNotNull("a lock on a locked mode", modes.childAt(0).findChild(28));
        assertEquals("the first open item has the focus", 471, game.openDialog.findChild(27).getTextId());
        // The focus must still be on 471 after DOWN.
        Host.key(game, Canvas.DOWN);
        assertEquals(471, game.openDialog.findChild(27).getTextId());

        // a locked mode's own menu, reached back from its table, holds Play under the same lock
        game.showMenu(10, 0);
        // The second item of menu 10 is chosen, and the back key then leads to menu 15.
        Host.key(game, Canvas.DOWN);
        Host.key(game, Canvas.FIRE);
        game.keyPressed(-7);
        Host.run(game, 1);
        assertEquals(15, game.currentMenu);
        UiNode play = game.menuRoot.findChild(9).childAt(0);
        assertFalse("drawn locked", play.findChild(27).isEnabled());
        Rect p = play.getBounds();
        // A tap and release on the locked Play must neither start anything nor leave currentMenu;
        // UP afterwards must put the focus on 447.
        game.handleTouch(1, p.getCenterX(), p.getCenterY());
        game.handleTouch(3, p.getCenterX(), p.getCenterY());
        Host.key(game, Canvas.UP);
        assertEquals("Play is passed over", 447, game.openDialog.findChild(27).getTextId());
        assertEquals("and does not start", 15, game.currentMenu);

        // the awards list scrolls by keys and stops at its end
        game.showMenu(4, 0);
        // Action 50 opens menu 11, which has no focused node, so openDialog is null.
        game.handleAction(50);
        assertEquals(11, game.currentMenu);
        assertNull(game.openDialog);
        UiNode awards = game.menuRoot.findByFlag(64);
        // range is how far the content overhangs its viewport: content 600 high in a viewport 200
        // high gives 400.
        int range = awards.getBounds().getHeight() - awards.getViewport().getHeight();
        assertTrue("longer than its viewport", range > 0);
        // last starts at 1, a value the scroll does not hold at the start, so the loop goes on
        // until a DOWN leaves the scroll unchanged, or for at most 100 presses.
        int last = 1;
        for (int i = 0; i < 100 && awards.getScrollY() != last; i++) {
            last = awards.getScrollY();
            Host.key(game, Canvas.DOWN);
        }
        // Scrolling down makes scrollY negative, so the end of the list sits at -range.
        assertEquals(-range, awards.getScrollY());
        // One UP from the end must move the content back, so the scroll is held at its end and can
        // still move.
        Host.key(game, Canvas.UP);
        assertTrue(awards.getScrollY() > -range);
    }

    /**
     * Returns the first item whose child 27 has this text id, or null if there is none.
     */
    private static UiNode findLabel(UiNode list, int text) {
        for (int i = 0; i < list.childCount(); i++) {
            if (list.childAt(i).findChild(27).getTextId() == text) {
                return list.childAt(i);
            }
        }
        return null;
    }
}
