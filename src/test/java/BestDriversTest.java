/*
 * Plants a name and time in the first track's table slot and checks they show as a ranked row. It
 * then clears the table through its prompt and checks that the slot is back to its default name
 * and time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BestDriversTest {
    @Test
    public void trackTableIsShownAndClearedAfterYes() {
        Phone phone = Phone.start(false);
        RaceGame game = phone.game;
        game.saveData.names[0][0] = "Ann";
        game.saveData.scores[0][0] = 123;
        phone.choose(GameStrings.mainMenuTitle, 3);
        phone.choose(GameStrings.selectTrackLabel, 0);
        phone.menu(GameStrings.bestDriversLabel);
        // The planted 123 tenths is shown as seconds then tenths, as 12:3.
        assertTrue(Arrays.asList(game.rowTexts).containsAll(Arrays.asList("1. Ann", "12:3")));
        assertEquals(GameStrings.clearTitle, game.selectHint);
        phone.press(Phone.LEFT_SOFT);
        phone.choose(GameStrings.clearLabel, 0);
        phone.menu(GameStrings.clearLabel);
        assertTrue(GameStrings.highscoreClearedMessage.startsWith(game.rowTexts[0]));
        assertEquals(game.saveData.defaultName, game.saveData.names[0][0]);
        assertEquals(game.saveData.getTime(0, 0), game.saveData.scores[0][0]);
    }
}
