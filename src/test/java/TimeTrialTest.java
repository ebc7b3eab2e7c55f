/*
 * Runs a whole race through the phone harness, then checks that the finishing time takes the top
 * score slot under the profile's name and that the old best moves down one slot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeTrialTest {
    @Test
    public void raceTimeIsSlottedIntoTheTrackTableAndSaved() {
        Phone phone = Phone.start(false);
        RaceGame game = phone.game;
        int best = game.saveData.scores[0][0];
        phone.startRace(1);
        assertEquals(GameStrings.bestDriversTitle, game.menuSubtitle);
        Phone.waitFor("the result", 120000, () -> game.screenState == 4 && game.menuFooter == GameStrings.finishPositionMessages[0]);
        int time = game.raceState.time;
        phone.press(Phone.FIRE);
        phone.menu(GameStrings.raceMenuLabel);
        // The checks read a SaveData object built separately from game.saveData.
        SaveData stored = new SaveData("");
        assertEquals(game.saveData.profileName, stored.names[0][0]);
        assertEquals(time, stored.scores[0][0]);
        assertEquals(best, stored.scores[1][0]);
    }
}
