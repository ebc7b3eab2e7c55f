/*
 * Pausing the host during a championship race must bring back the main menu and store the race to
 * continue. The stored clock must be past 30, the car's z must be within 10 of the live value, and
 * the landscape option must be kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavingTest {
    @Test
    public void hostPauseLeavesTheRaceAndStoresIt() {
        Phone phone = Phone.start(false);
        RaceGame game = phone.game;
        game.saveData.landscape = 0;
        phone.startRace(0);
        Phone.waitFor("some driving", 30000, () -> game.raceState.time > 30);
        phone.midlet.pauseApp();
        phone.menu(GameStrings.mainMenuTitle);
        SaveData stored = new SaveData("");
        assertEquals(0, stored.landscape);
        assertEquals("a race to continue", 1, stored.savedRaces[0]);
        assertTrue(stored.setups[0].time > 30);
        assertEquals(game.playerCar.position.components[2], stored.cars[0].position.components[2], 10);
    }
}
