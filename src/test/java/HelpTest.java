/*
 * Opens help and checks that the laid-out rows hold the first help text, the seventh help text and
 * the credits line. The text must run past one page, and holding down must scroll it before back
 * returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPageShowsControlsModesAndCreditsAndScrolls() {
        Phone phone = Phone.start(false);
        RaceGame game = phone.game;
        phone.choose(GameStrings.mainMenuTitle, 5);
        phone.menu(GameStrings.controlsTitle);
        assertEquals(GameStrings.helpTexts[0], game.rowTexts[0]);
        assertTrue(Arrays.asList(game.rowTexts).contains(GameStrings.helpTexts[6]));
        assertTrue(Arrays.asList(game.rowTexts).contains("Sample Games Ltd"));
        assertTrue("one page does not hold it", game.totalRows > game.visibleRows);
        game.keyPressed(Phone.DOWN);
        Phone.waitFor("scrolling", 5000, () -> game.firstRow > 3);
        game.keyReleased(Phone.DOWN);
        Phone.sleep(150);
        phone.press(Phone.RIGHT_SOFT);
        phone.menu(GameStrings.mainMenuTitle);
    }
}
