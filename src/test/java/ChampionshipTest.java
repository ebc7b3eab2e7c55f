/*
 * Drives a whole championship race on the first track and checks what follows it. The result
 * screen shows the first trophy message, the player's name and the race time. A press of fire
 * brings an unlock overlay naming the third track, and the championship menu then offers a reset.
 * A fresh read of the store must hold the new tiers and the time, and no saved race may be left to
 * continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {
    @Test
    public void wonRaceGivesTheTrophyUnlocksTheNextTrackAndIsSaved() {
        Phone phone = Phone.start(false);
        RaceGame game = phone.game;
        // Because this tier is set before the race, the overlay's lower line must name the third
        // track and not the second.
        game.saveData.tiers[1] = 2; // a bronze already won on the second track
        phone.startRace(0);
        Phone.waitFor("the result", 120000, () -> game.screenState == 4 && game.menuFooter == GameStrings.trophyMessages[0]);
        int time = game.raceState.time;
        assertEquals(4, game.raceState.checkpoint);
        assertEquals(game.saveData.profileName, game.labels[0]);
        assertEquals(time, game.menuValues[0]);
        phone.press(Phone.FIRE);
        Phone.waitFor("the unlock", 10000, () -> game.overlayTop == GameStrings.trackUnlockedMessage);
        assertSame(GameStrings.trackNames[2], game.overlayBottom);
        phone.press(Phone.FIRE);
        phone.menu(GameStrings.championshipLabel);
        assertTrue("reset is offered", phone.hasItem(1));
        // Reading a new SaveData checks what reached the record store, not the live object.
        SaveData stored = new SaveData("");
        assertEquals(0, stored.tiers[0]);
        assertEquals(3, stored.tiers[2]);
        assertEquals(time, stored.scores[0][0]);
        assertEquals("no race left to continue", 0, game.saveData.savedRaces[0]);
    }
}
