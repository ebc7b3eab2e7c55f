import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() {
        Phone phone = Phone.start(false);
        assertEquals(1, phone.game.saveData.bestTrackIndex);
        assertEquals("Menú principal", phone.game.titleLine);
        assertTrue(phone.hasItem(0) && phone.hasItem(3) && phone.hasItem(4) && phone.hasItem(5));
        assertFalse("no race to continue", phone.hasItem(8));
        assertEquals(GameStrings.quitLabel, phone.game.selectHint2);
    }
}
