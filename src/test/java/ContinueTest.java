/*
 * Leaves a championship race after some driving, then starts and leaves a race in the second mode.
 * It continues the first race from the main menu and checks that its clock and car come back from
 * the championship's own saved slot, not from the later race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void leftChampionshipRaceResumesFromItsOwnSavedState() {
        Phone phone = Phone.start(false);
        RaceGame game = phone.game;
        phone.startRace(0);
        Phone.waitFor("some driving", 30000, () -> game.raceState.time > 60);
        phone.press(Phone.RIGHT_SOFT);
        int left = game.saveData.setups[0].time;
        float z = game.saveData.cars[0].position.components[2];
        phone.startRace(1);
        phone.press(Phone.RIGHT_SOFT);
        phone.menu(GameStrings.mainMenuTitle);
        assertTrue("continue is offered", phone.hasItem(8));
        phone.choose(GameStrings.mainMenuTitle, 8);
        phone.choose(GameStrings.continueTitle, 0);
        Phone.waitFor("the race", 30000, () -> game.showTimer && game.screenState == 3);
        // The clock may have run on a little while the race loads, so it gets a window of 30
        // ticks.
        assertTrue("the clock goes on from " + left, game.raceState.time >= left && game.raceState.time < left + 30);
        assertEquals(z, game.playerCar.position.components[2], 40);
        phone.press(Phone.RIGHT_SOFT);
        phone.menu(GameStrings.mainMenuTitle);
    }
}
