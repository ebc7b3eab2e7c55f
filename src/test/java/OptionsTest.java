/*
 * Walks the options menu with sound on. It steps the sound level twice, toggles entries 1 and 10
 * and renames the profile through the name box. It then switches the language to the fifth one,
 * leaves the menu and checks that a fresh SaveData holds every change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsChangeSoundVibrationScreenNameAndLanguage() {
        Phone phone = Phone.start(true);
        RaceGame game = phone.game;
        phone.choose(GameStrings.mainMenuTitle, 4);
        phone.choose(GameStrings.optionsTitle, 0);
        phone.menu(GameStrings.optionsTitle);
        assertEquals(0, game.saveData.soundLevel);
        // The options menu keeps its row labels in trackNames, so the first row tells the current
        // sound level.
        assertEquals(GameStrings.soundOffLabel, game.trackNames[0]);
        phone.choose(GameStrings.optionsTitle, 0);
        phone.menu(GameStrings.optionsTitle);
        assertEquals(GameStrings.soundLowLabel, game.trackNames[0]);
        phone.choose(GameStrings.optionsTitle, 1);
        phone.choose(GameStrings.optionsTitle, 10);
        phone.menu(GameStrings.optionsTitle);
        assertEquals(GameStrings.vibrationOffLabel, game.trackNames[1]);
        assertEquals(GameStrings.landscapeOffLabel, game.trackNames[2]);
        phone.choose(GameStrings.optionsTitle, 9);
        Phone.waitFor("the name box", 10000, () -> game.inputBox != null && game.inputBox.isShown());
        // Sets the text and fires the OK command directly instead of typing into the box.
        game.inputBox.setString("unlock");
        game.commandAction(game.okCommand, game.inputBox);
        phone.choose(GameStrings.optionsTitle, 3);
        phone.choose(GameStrings.languageLabel, 4);
        // The short sleep lets the language change settle before the menu is awaited again.
        Phone.waitFor("Swedish", 10000, () -> game.saveData.language == 4);
        Phone.sleep(200);
        phone.menu(GameStrings.optionsTitle);
        phone.press(Phone.RIGHT_SOFT);
        phone.menu(GameStrings.mainMenuTitle);
        SaveData stored = new SaveData("");
        assertEquals(1, stored.soundLevel);
        assertEquals(1, stored.vibrationOff);
        assertEquals(0, stored.landscape);
        assertEquals("unlock", stored.profileName);
        assertEquals(4, stored.language);
        // After the rename to "unlock", each of the twelve tracks must have a tier of at most 3,
        // and upgrade 3 must be 0.
        for (int i = 0; i < 12; i++) {
            assertTrue("track " + i + " open", stored.tiers[i] <= 3);
        }
        assertEquals(0, stored.upgrades[3]);
    }
}
