import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game started in MicroEmulator as the phone starts it, and a player's thumb on its keys. */
class Phone {
    /**
     * Keypad digits are their own key codes; -6 and -7 are the left and right soft keys.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final TheMidlet midlet;
    final RaceGame game;

    private Phone(TheMidlet midlet) {
        this.midlet = midlet;
        game = midlet.game;
    }

    /** The MIDlet that the phone has started, once its intro has shown the first menu. */
    static Phone started() {
        Phone phone = new Phone((TheMidlet) MIDletBridge.getCurrentMIDlet());
        // The intro is over once the menu state (2) has a title to show.
        waitFor("the intro", 60000, () -> phone.game.screenState == 2 && phone.game.titleLine != null);
        return phone;
    }

    /** Starts the MIDlet, answers the first start's language menu and the sound question, reaches the main menu. */
    static Phone start(boolean sound) {
        // Runs MicroEmulator without a window. The system class loader lets the test cast to
        // TheMidlet and read its fields.
        Headless.main(new String[] {"--usesystemclassloader", "TheMidlet"});
        Phone phone = started();
        // Only a first start asks for the language. Spanish (id 1) is picked, and its save is
        // awaited before the next menu.
        phone.choose(GameStrings.languageLabel, 1);
        waitFor("Spanish", 10000, () -> phone.game.saveData.language == 1);
        sleep(200);
        phone.choose(GameStrings.soundPrompt, sound ? 1 : 0);
        phone.menu(GameStrings.mainMenuTitle);
        return phone;
    }

    /**
     * Polls every 20 ms and fails, naming what was awaited, once millis have passed. A condition
     * that is already true returns at once.
     */
    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key is held 150 ms so the game's loop sees it, then released 150 ms before the next key
     * so that one counts as a new press.
     */
    void press(int key) {
        game.keyPressed(key);
        sleep(150);
        game.keyReleased(key);
        sleep(150);
    }

    /** Waits until the menu with this title has slid in and takes keys. */
    void menu(String title) {
        // The title is matched as a prefix because the shown line may be shortened. Zero scroll
        // values mean the slide has ended.
        waitFor("menu " + title, 30000, () -> game.titleLine != null && title.startsWith(game.titleLine)
            && game.scrollPos == 0 && game.scrollOffset == 0 && game.screenState == 2);
        sleep(100);
    }

    /**
     * Entry ids sit in trackIds[0..trackCount); -1 when the menu has no such entry.
     */
    int itemIndex(int id) {
        for (int i = 0; i < game.trackCount; i++) {
            if (game.trackIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    boolean hasItem(int id) {
        return itemIndex(id) >= 0;
    }

    /** Moves up or down the menu to the entry with this id and selects it. */
    void choose(String title, int id) {
        menu(title);
        int target = itemIndex(id);
        assertTrue("menu " + title + " offers " + id, target >= 0);
        // Moves one step at a time, waiting for each step's scroll to end before the next press.
        while (game.selectedTrack != target) {
            press(game.selectedTrack < target ? DOWN : UP);
            waitFor("the menu to settle", 5000, () -> game.scrollOffset == 0);
        }
        press(FIRE);
    }

    /** From the main menu through New race to a race on the first track with the first car. */
    void startRace(int mode) {
        choose(GameStrings.mainMenuTitle, 0);
        choose(GameStrings.raceMenuLabel, mode);
        // Only the championship (mode 0) has a further menu; its entry 0 starts a race and entry 1
        // is the reset.
        if (mode == 0) {
            choose(GameStrings.championshipLabel, 0);
        }
        choose(GameStrings.selectTrackLabel, 0);
        choose(GameStrings.selectCarLabel, 0);
        // Screen 4 shows the times; fire starts the race, which is running once its clock ticks.
        waitFor("the times before the race", 30000, () -> game.screenState == 4);
        sleep(300);
        press(FIRE);
        waitFor("the race", 30000, () -> game.showTimer && game.raceState.time > 0);
    }
}
