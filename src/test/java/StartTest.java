/*
 * Checks a first start in Spanish: the main menu's title and entries, no continue entry, and quit
 * on the right soft key. It then sets the sound level to 0, quits, and restarts the MIDlet through
 * MicroEmulator once the launcher is current. Answering yes to the sound question again must give
 * level 3 and a title volume of 99.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() {
        Phone phone = Phone.start(false);
        assertEquals(1, phone.game.saveData.language);
        assertEquals("Menú principal", phone.game.titleLine);
        assertTrue(phone.hasItem(0) && phone.hasItem(3) && phone.hasItem(4) && phone.hasItem(5));
        assertFalse("no race to continue", phone.hasItem(8));
        assertEquals(GameStrings.quitLabel, phone.game.selectHint2);
        phone.game.saveData.soundLevel = 0;
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the end", 10000, () -> phone.midlet.game == null);
        // The restart waits until the launcher has replaced the ended MIDlet as the current one.
        Phone.waitFor("the launcher", 10000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        Phone.sleep(500); // let the launcher finish starting before the restart
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone again = Phone.started();
        again.choose(GameStrings.soundPrompt, 1);
        again.menu(GameStrings.mainMenuTitle);
        assertEquals("sound turned on again plays loud", 3, again.game.saveData.soundLevel);
        assertEquals(99, ((SoundBank) again.game.soundPlayer).volumeControls[3].getLevel());
    }
}
