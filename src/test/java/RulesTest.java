/*
 * Checks the game's rules on a fresh RaceGame canvas built beside the one that MicroEmulator
 * starts. The phone is launched once per class. Before each test, a new canvas measures the
 * screen, loads fonts, borrows the running game's text strings and gets a SaveData reset to
 * defaults. The tests cover time formatting, table insertion, unlock order, save round trips,
 * track loading, ground and walls, the packet codec, packet reading, key masks and text layout.
 * Calls that block, such as ranking and reading a packet, run where another thread can feed them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The rules the jobs rest on, on a second canvas of the game running in MicroEmulator. */
public class RulesTest {
    /**
     * Started once for the class, and its own game supplies the texts that each new canvas
     * borrows.
     */
    private static TheMidlet midlet;
    private RaceGame game;

    @BeforeClass
    public static void startPhone() {
        Headless.main(new String[] {"--usesystemclassloader", "TheMidlet"});
        midlet = (TheMidlet) MIDletBridge.getCurrentMIDlet();
        // Only saveData is polled, and the text strings are then taken from the same game in
        // newCanvas.
        Phone.waitFor("the game's texts and save data", 60000, () -> midlet.game.saveData != null);
    }

    @Before
    public void newCanvas() {
        // A new canvas per test keeps menu, race and key state from carrying over between tests.
        game = new RaceGame(midlet);
        game.screenWidth = game.getWidth();
        game.screenHeight = game.getHeight();
        game.display = Display.getDisplay(midlet);
        game.loadFonts();
        game.textStrings = midlet.game.textStrings;
        // The in-memory save data starts from defaults in every test, whatever the record store
        // holds.
        game.saveData = new SaveData("Tester");
        game.saveData.resetDefaults();
    }

    /**
     * Steps the canvas through screens 1, 2 and 3, the last with the track index, which leaves
     * that track's segments loaded for the test.
     */
    private void onTrack(int track) {
        game.setScreen(1, -1);
        game.setScreen(2, 0);
        game.setScreen(3, track);
    }

    @Test
    public void formatTimeShowsTenthsSecondsAndMinutes() {
        // -1 means no time, and values are tenths of a second. For example, 1357 is 135.7 s, shown
        // as 2:15:7, and 650 is 65.0 s, shown as 1:05:0.
        assertEquals("-:-", game.formatTime(-1));
        assertEquals("5:3", game.formatTime(53));
        assertEquals("1:05:0", game.formatTime(650));
        assertEquals("2:15:7", game.formatTime(1357));
    }

    @Test
    public void insertScoreSlotsTheTimeAndShiftsTheSlowerOnes() {
        // A five-place table sorted fastest first, with -1 marking an empty place.
        game.menuValues = new int[] {100, 200, 300, 400, -1};
        game.labels = new String[] {"a", "b", "c", "d", null};
        game.raceState.time = 250;
        // 250 fits after 200, at index 2. The profile name takes that label, the slower entries
        // move down one place and the -1 drops off the end.
        assertEquals(2, game.insertScore());
        assertArrayEquals(new String[] {"a", "b", game.saveData.profileName, "c", "d"}, game.labels);
        assertArrayEquals(new int[] {100, 200, 250, 300, 400}, game.menuValues);
        game.raceState.time = 999;
        // A time slower than every filled place returns 5, one past the end, and leaves the table
        // as it was.
        assertEquals("too slow for the table", 5, game.insertScore());
        assertArrayEquals(new int[] {100, 200, 250, 300, 400}, game.menuValues);
        game.menuValues[4] = -1;
        // Once the last place is emptied to -1, even 999 fits there, at index 4.
        assertEquals("an empty place takes any time", 4, game.insertScore());
    }

    // ranks a race in a thread of its own, pressing fire on each message it shows
    private List<String> rank(int track, int place) throws InterruptedException {
        List<String> shown = new ArrayList<String>();
        Thread race = new Thread(() -> game.setRank(track, place));
        race.start();
        // The first join gives a rank that shows no message the time to finish before polling
        // starts.
        race.join(200);
        while (race.isAlive()) {
            if (game.overlayTop != null) {
                shown.add(game.overlayTop + " " + game.overlayBottom);
                // Clearing overlayTop after each capture keeps the same message from being counted
                // twice while setRank waits for fire.
                game.overlayTop = null;
                Phone.sleep(300);
                game.keyPressed(Phone.FIRE);
                Phone.sleep(150);
                game.keyReleased(Phone.FIRE);
            }
            // Short joins keep polling for messages until setRank returns.
            race.join(20);
        }
        return shown;
    }

    @Test
    public void setRankUnlocksTracksThenCarsInOrderAndCrownsTheChampion() throws Exception {
        onTrack(0);
        // A third place on the first track only records tier 3 and announces nothing.
        assertEquals(Arrays.asList(), rank(0, 3));
        assertEquals(3, game.saveData.tiers[0]);
        game.saveData.tiers[1] = 2;
        // With tier 2 already on the second track, a second place on the first track announces the
        // third track.
        assertEquals(Arrays.asList(GameStrings.trackUnlockedMessage + " " + GameStrings.trackNames[2]), rank(0, 2));
        // Repeating the same place announces nothing new.
        assertEquals(Arrays.asList(), rank(0, 2));
        rank(2, 2);
        // A first place on the fourth track announces the fifth track and then the second car, in
        // that order.
        assertEquals(Arrays.asList(GameStrings.trackUnlockedMessage + " " + GameStrings.trackNames[4],
            GameStrings.carUnlockedMessage + " " + GameStrings.carNames[1]), rank(3, 1));
        assertEquals(1, game.saveData.upgrades[2]);
        // Tier 0 on tracks 0 to 10, followed by place 0 on the twelfth, must announce the fourth
        // car and then the champion message.
        for (int i = 0; i < 11; i++) {
            game.saveData.tiers[i] = 0;
        }
        game.saveData.upgrades[2] = 0;
        List<String> shown = rank(11, 0);
        assertEquals(Arrays.asList(GameStrings.carUnlockedMessage + " " + GameStrings.carNames[3],
            GameStrings.goodJobMessage + " " + GameStrings.championMessage), shown);
        // Read through a new SaveData, so setRank must already have stored this upgrade value.
        assertEquals(0, new SaveData("").upgrades[3]);
    }

    @Test
    public void saveDataRoundTripsThroughTheRecordStore() {
        // Sets one field in each stored part: options, a name with a non-ASCII letter, tiers, a
        // table slot, and a saved race's car, racer and setup. It writes them, then reads them
        // into another SaveData, whose stored name replaces the "other" it was built with.
        SaveData data = game.saveData;
        data.soundLevel = 2;
        data.profileName = "Åsa";
        data.tiers[5] = 1;
        data.names[4][11] = "Zed";
        data.scores[4][11] = 4321;
        data.savedRaces[1] = 1;
        data.cars[1].position.components[2] = 77.5f;
        data.racers[1].lap = 9;
        data.setups[1].time = 456;
        data.saveToStore();
        SaveData read = new SaveData("other");
        assertEquals(2, read.soundLevel);
        assertEquals("Åsa", read.profileName);
        assertArrayEquals(data.tiers, read.tiers);
        assertEquals("Zed", read.names[4][11]);
        assertEquals(4321, read.scores[4][11]);
        assertEquals(1, read.savedRaces[1]);
        assertEquals(77.5f, read.cars[1].position.components[2], 0);
        assertEquals(9, read.racers[1].lap);
        assertEquals(456, read.setups[1].time);
    }

    @Test
    public void getTimeAddsTenSecondsForEachLevelPastTheThird() {
        // Times are in tenths on the first track. Level 5 is 200 above level 3, which is 100 for
        // each of levels 4 and 5.
        assertEquals(752, game.saveData.getTime(0, 2));
        assertEquals(848, game.saveData.getTime(0, 3));
        assertEquals(1048, game.saveData.getTime(0, 5));
    }

    @Test
    public void loadTrackFilePlacesCheckpointsFinishAndResolvesRandomSprites() throws IOException {
        // Parses the raw track file next to the loader. A 2-byte header comes first, then a
        // little-endian record count, and each record starts with a little-endian segment count
        // followed by 18 more bytes. The counts must add up to segmentCount.
        onTrack(4);
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/tracks/" + game.trackFiles[4]));
        file.skipBytes(2);
        // readShort is big-endian, so reverseBytes yields the file's little-endian value.
        int records = Short.reverseBytes(file.readShort()), segments = 0;
        for (int i = 0; i < records; i++) {
            segments += Short.reverseBytes(file.readShort());
            file.skipBytes(18);
        }
        int count = game.segmentCount;
        assertEquals(segments, count);
        // The finish checkpoint sits five segments before the end, with sprite 3 on its left. The
        // other three sit at quarter points with sprite 5 on the right; for example, 200 segments
        // put them at 50, 100 and 150 and the finish at 195.
        assertEquals(count - 5, game.checkpointIndex[3]);
        assertEquals(3, game.trackSegments[count - 5].leftSpriteIndex);
        for (int k = 0; k < 3; k++) {
            assertEquals(count * (k + 1) / 4, game.checkpointIndex[k]);
            assertEquals(5, game.trackSegments[game.checkpointIndex[k]].rightSpriteIndex);
        }
        assertEquals(6, game.trackSegments[20].rightSpriteIndex);
        // Every sprite index lies from -1 to 6 with a depth of at least 0, and at least one left
        // sprite must fall in 0 to 2, the range the message ties to random billboards.
        boolean some = false;
        for (int i = 0; i < count; i++) {
            SegmentParams segment = game.trackSegments[i];
            assertTrue(segment.leftSpriteIndex >= -1 && segment.leftSpriteIndex <= 6 && segment.leftDepth >= 0);
            assertTrue(segment.rightSpriteIndex >= -1 && segment.rightSpriteIndex <= 6 && segment.rightDepth >= 0);
            some |= segment.leftSpriteIndex >= 0 && segment.leftSpriteIndex <= 2;
        }
        assertTrue("random billboards were drawn", some);
    }

    // places the car across the track at the given offset from the middle of segment 10 and collides it
    private int collideAt(float offset) {
        CarState car = game.playerCar;
        car.position.copyFrom(game.trackSegments[10].center);
        car.position.components[0] += offset;
        car.position.components[2] += 16;
        // The wheel points must be recomputed from the moved body before the scan. The first point
        // starts sideContacts through scanContacts, the other three go through scanContactsAny,
        // and collideCar resolves them all.
        game.computeWheelPositions(car.wheelPositions, car.wheelVelocities, car.position, car.rotation);
        game.scanContacts(game.sideContacts, car.wheelVelocities[0]);
        for (int i = 1; i < 4; i++) {
            game.scanContactsAny(game.sideContacts, car.wheelVelocities[i]);
        }
        return game.collideCar(game.sideContacts);
    }

    @Test
    public void groundHeightAndWallsOfABuiltSegment() {
        onTrack(0);
        // hitDistance is about zero at a segment's centre and -999999 far off the track.
        game.resetCar(10);
        Vector4 middle = new Vector4(game.trackSegments[10].center);
        game.scanContacts(game.sideContacts, middle);
        assertEquals(0, game.hitDistance(game.sideContacts, middle), 0.01f);
        Vector4 away = new Vector4(500, 0, 500);
        game.scanContacts(game.sideContacts, away);
        assertEquals(-999999, game.hitDistance(game.sideContacts, away), 0);
        // The centre's x is kept to check which way each wall pushes the car.
        float x = middle.components[0];
        assertEquals("free in the middle", 0, collideAt(0));
        // 25 either side of the centre reaches a wall, so collideCar returns 1 and moves the car
        // back toward the middle.
        assertEquals(1, collideAt(25));
        assertTrue("pushed back from the wall", game.playerCar.position.components[0] < x + 25);
        assertEquals(1, collideAt(-25));
        assertTrue("pushed back from the other wall", game.playerCar.position.components[0] > x - 25);
    }

    @Test
    public void packetCodecRoundTrips() {
        byte[] data = new byte[8];
        game.writeFloat(-12.5f, data, 0);
        assertEquals(-12.5f, game.readFloat(data, 0), 0.0001f);
        game.writeFloat(1234.25f, data, 4);
        assertEquals(1234.25f, game.readFloat(data, 4), 0.0001f);
        game.writeInt(-5, data, 0);
        assertEquals(-5, game.readIntLE(data, 0));
        game.writeInt(123456789, data, 4);
        assertEquals(123456789, game.readIntLE(data, 4));
    }

    /**
     * The timeout fails the test instead of hanging if readPacket never returns.
     */
    @Test(timeout = 20000)
    public void readPacketWaitsForAWholePacketAndReportsABrokenLink() throws Exception {
        BluetoothLink link = new BluetoothLink(game);
        byte[] buffer = new byte[8];
        link.input = new ByteArrayInputStream(new byte[0]);
        assertFalse("nothing yet", link.readPacket(buffer));
        PipedOutputStream out = new PipedOutputStream();
        link.input = new PipedInputStream(out);
        // Type 5 and length 4, but only two payload bytes arrive here; the other two come 200 ms
        // later from another thread.
        out.write(new byte[] {5, 4, 1, 2});
        new Thread(() -> {
            Phone.sleep(200);
            try {
                out.write(new byte[] {3, 4});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        assertTrue(link.readPacket(buffer));
        // The header stays in the first two bytes, the payload follows, and the tail stays zero.
        assertArrayEquals(new byte[] {5, 4, 1, 2, 3, 4, 0, 0}, buffer);
        link.input = new ByteArrayInputStream(new byte[] {5, 4, 1});
        assertTrue("closed inside a packet", link.readPacket(buffer));
        assertEquals(0, buffer[0]);
        assertEquals(0, buffer[1]);
        link.input = new InputStream() {
            public int read() throws IOException {
                throw new IOException("link lost");
            }

            public int available() throws IOException {
                throw new IOException("link lost");
            }
        };
        assertTrue(link.readPacket(buffer));
        assertEquals(0, buffer[0]);
        assertEquals(0, buffer[1]);
    }

    @Test
    public void keysMapToTheGameMask() {
        int up = GameCanvas.UP_PRESSED, down = GameCanvas.DOWN_PRESSED, left = GameCanvas.LEFT_PRESSED, right = GameCanvas.RIGHT_PRESSED,
            fire = GameCanvas.FIRE_PRESSED, a = GameCanvas.GAME_A_PRESSED, b = GameCanvas.GAME_B_PRESSED;
        int[][] keys = {{'2', up}, {'4', left}, {'6', right}, {'8', down}, {'5', fire}, {'1', up | left}, {'3', up | right},
            {'7', left | down}, {'9', right | down}, {'*', fire}, {'0', b}, {'#', a}, {-6, fire}, {-7, a},
            {game.getKeyCode(Canvas.UP), up}, {game.getKeyCode(Canvas.DOWN), down}, {game.getKeyCode(Canvas.LEFT), left},
            {game.getKeyCode(Canvas.RIGHT), right}, {game.getKeyCode(Canvas.FIRE), fire}};
        for (int[] key : keys) {
            game.keyPressed(key[0]);
            assertEquals("key " + key[0], key[1], game.getKeyMask());
            game.keyReleased(key[0]);
            assertEquals("key " + key[0] + " released", 0, game.getKeyMask());
        }
        // After saveKeys, getNewlyPressedKeys reports a press only while no other key is held.
        // clearKeys forgets what is held, so the next press counts as new again.
        game.saveKeys();
        game.keyPressed('2');
        assertEquals(up, game.getNewlyPressedKeys());
        game.keyPressed('5');
        assertEquals("no new press while one is held", 0, game.getNewlyPressedKeys());
        game.clearKeys();
        assertEquals(0, game.getNewlyPressedKeys());
        game.keyPressed('5');
        assertEquals(fire, game.getNewlyPressedKeys());
    }

    @Test
    public void layoutTextBreaksAtSpacesAndBarsAndCutsLongWords() {
        int width = game.mediumFont.stringWidth("aaa bbb"), rows = 10 * game.mediumFontHeight;
        game.layoutText(0, 0, width, rows, "aaa bbb ccc|dd", true);
        assertEquals(3, game.totalRows);
        assertEquals("aaa bbb", game.rowTexts[0]);
        // trim lets the row keep a space next to the break.
        assertEquals("ccc", game.rowTexts[1].trim());
        assertEquals("dd", game.rowTexts[2]);
        width = game.mediumFont.stringWidth("abcdef");
        // With room for only two rows, the return value counts every row past the second.
        int hidden = game.layoutText(0, 0, width, 2 * game.mediumFontHeight, "abcdefghijklmnopqrstuvwxyz", true);
        assertEquals("two rows show, the rest scrolls", game.totalRows - 2, hidden);
        String joined = "";
        for (int i = 0; i < game.totalRows; i++) {
            assertTrue(game.rowTexts[i], game.mediumFont.stringWidth(game.rowTexts[i]) <= width);
            joined += game.rowTexts[i];
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", joined);
        assertEquals(2, game.visibleRows);
    }
}
