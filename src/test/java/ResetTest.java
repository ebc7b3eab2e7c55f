/*
 * Lowers the first track's tier and one upgrade so that the reset has something to undo, then
 * confirms Reset all. It checks that the store holds the default tiers and upgrades, and that the
 * championship menu no longer offers a reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetTest {
    @Test
    public void resetAllAfterYesClearsTheProgressInTheStore() {
        Phone phone = Phone.start(false);
        RaceGame game = phone.game;
        game.saveData.tiers[0] = 0;
        game.saveData.upgrades[1] = 0;
        phone.choose(GameStrings.mainMenuTitle, 0);
        phone.choose(GameStrings.raceMenuLabel, 0);
        phone.choose(GameStrings.championshipLabel, 1);
        phone.choose(GameStrings.resetAllLabel, 0);
        // The confirmation is awaited first, so that its first laid-out row can be compared with
        // the message.
        Phone.waitFor("the confirmation", 10000, () -> game.messageVisible == 1);
        phone.menu(GameStrings.resetAllLabel);
        assertTrue(GameStrings.resetConfirmedMessage.startsWith(game.rowTexts[0]));
        SaveData stored = new SaveData("");
        // These are the values a reset writes, read back through a new SaveData.
        assertArrayEquals(new int[] {3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}, stored.tiers);
        assertArrayEquals(new int[] {0, 1, 1, 1}, stored.upgrades);
        phone.press(Phone.FIRE);
        phone.choose(GameStrings.mainMenuTitle, 0);
        phone.choose(GameStrings.raceMenuLabel, 0);
        phone.menu(GameStrings.championshipLabel);
        assertTrue("nothing left to reset", !phone.hasItem(1));
    }
}
