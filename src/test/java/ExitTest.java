/*
 * The right soft key in the main menu must end the MIDlet, and a fresh SaveData must then read
 * back the sound level that was set just before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void backInTheMainMenuSavesAndEndsTheMidlet() {
        Phone phone = Phone.start(false);
        phone.game.saveData.soundLevel = 2;
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the end", 10000, () -> phone.midlet.game == null);
        assertEquals(2, new SaveData("").soundLevel);
        assertNull(phone.midlet.game);
    }
}
