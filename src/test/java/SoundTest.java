/*
 * Starts with sound on and checks that all six players are prefetched, and that the title music
 * plays on player 3 and loops past its own length. Turning sound off in the options must silence
 * it for good. Turning it on again must bring the title back at the low volume of 33.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void titleMusicPlaysAndSoundOffSilencesIt() {
        Phone phone = Phone.start(true);
        RaceGame game = phone.game;
        SoundBank sound = (SoundBank) game.soundPlayer;
        for (int i = 0; i < 6; i++) {
            assertTrue("player " + i, sound.players[i].getState() >= Player.PREFETCHED);
        }
        Phone.waitFor("the title music", 10000, () -> sound.playingIndex() == 3);
        // getDuration is in microseconds, so this gives the title's length in milliseconds.
        long title = sound.players[3].getDuration() / 1000;
        Phone.sleep(title + 500);
        Phone.waitFor("the title music to loop", 10000, () -> sound.playingIndex() == 3);
        phone.choose(GameStrings.mainMenuTitle, 4);
        phone.choose(GameStrings.optionsTitle, 0);
        phone.menu(GameStrings.optionsTitle);
        assertFalse(sound.enabled);
        // a restart that the menu asked for just before sound went off may still play the title once
        Phone.waitFor("silence", title + 2000, () -> sound.playingIndex() == -1);
        // Waiting one more full title length checks that nothing starts again after the silence.
        Phone.sleep(title + 500);
        assertEquals("silent", -1, sound.playingIndex());
        phone.choose(GameStrings.optionsTitle, 0);
        Phone.waitFor("the title music again", 10000, () -> sound.playingIndex() == 3);
        assertEquals("low", 33, sound.volumeControls[3].getLevel());
    }
}
