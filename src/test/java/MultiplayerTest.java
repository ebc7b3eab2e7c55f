/*
 * Runs a hosted Bluetooth race against a second JVM, which is this class's main acting as the
 * joining phone on BlueCove's emulated stack. The test starts the emulator server, hosts the race
 * and launches the peer. The peer answers the host's packets and prints what it saw as
 * bar-separated fields. Once the host shows the first finish-position message, the test reads all
 * of the peer's output and checks the track, the host's name, its finish time and the number of
 * states. It then checks that the peer's name and time reached the result table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;

import org.junit.Test;

import com.intel.bluetooth.MicroeditionConnector;
import com.intel.bluetooth.emu.EmuServer;

public class MultiplayerTest {
    @Test
    public void hostedRaceExchangesNamesStatesAndFinishTimesWithTheOtherPhone() throws Exception {
        EmuServer.main(new String[0]);
        Phone phone = Phone.start(false);
        RaceGame game = phone.game;
        phone.choose(GameStrings.mainMenuTitle, 0);
        phone.choose(GameStrings.raceMenuLabel, 2);
        phone.choose(GameStrings.multiplayerLabel, 0);
        // The peer shares this class path and picks the emulated stack, and stderr is merged so
        // read collects everything it prints.
        Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbluecove.stack=emulator",
            "-cp", System.getProperty("java.class.path"), "MultiplayerTest").redirectErrorStream(true).start();
        phone.choose(GameStrings.selectCarLabel, 0);
        phone.choose(GameStrings.selectTrackLabel, 0);
        Phone.waitFor("the result", 120000, () -> game.screenState == 4 && game.menuFooter == GameStrings.finishPositionMessages[0]);
        String said = read(peer.getInputStream());
        assertTrue(said, said.contains("track 0|host " + game.saveData.profileName + "|"));
        assertTrue(said, said.contains("|time " + game.raceState.time + "|"));
        // Cuts out the number after "|states " and requires more than ten state packets.
        assertTrue("the other phone saw the car move: " + said, Integer.parseInt(said.replaceAll("(?s).*\\|states (\\d+).*", "$1")) > 10);
        assertEquals("Peer", game.opponentName);
        assertEquals("Peer", game.labels[1]);
        assertEquals(999, game.menuValues[1]);
    }

    /**
     * Returns only at end of stream, so it waits until the peer has exited after the host's finish
     * packet.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            all.write(b);
        }
        return all.toString();
    }

    /** The joining phone: finds the game, takes its track, swaps names, confirms, reports 99.9 s, reads the host's time. */
    public static void main(String[] args) throws Exception {
        String url = null;
        // Retries discovery until the host's service is found, since the peer may start before the
        // host offers it.
        while (url == null) {
            url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(BluetoothLink.serviceUuid, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
        StreamConnection connection = (StreamConnection) MicroeditionConnector.open(url);
        DataInputStream in = connection.openDataInputStream();
        OutputStream out = connection.openOutputStream();
        byte[] packet = new byte[128];
        int states = 0;
        while (true) {
            // Each packet is a type byte, a length byte and then that many payload bytes.
            int type = in.readUnsignedByte(), length = in.readUnsignedByte();
            in.readFully(packet, 0, length);
            if (type == 2) {
                System.out.print("track " + packet[0] + "|");
            } else if (type == 6) {
                System.out.print("host " + new String(packet, 2, packet[1]) + "|");
                out.write(new byte[] {6, 6, 1, 4, 'P', 'e', 'e', 'r'});
            } else if (type == 3) {
                // Carries 999 as two bytes, low byte first, which is the 999 the host must show in
                // the peer's place.
                out.write(new byte[] {3, 1, 0, 5, 4, (byte) 999, 999 >> 8, 0, 0});
            } else if (type == 4) {
                states++;
            } else if (type == 5) {
                System.out.println("time " + ((packet[0] & 255) + ((packet[1] & 255) << 8)) + "|states " + states + "|");
                System.exit(0);
            }
            out.flush();
        }
    }
}
