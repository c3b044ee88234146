import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/**
 * Jobs "results online" (accepted, and refused with the server down), "score SMS", "paid SMS"
 * (refused, and delivered only when this test lets it) and "link" (with and without the
 * property).
 */
public class OnlineTest {
    /** The results server stand-in, as the README starts it. */
    static Process startServer(File results) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/results/ResultsServer.java", "7878",
                results.getPath()).redirectErrorStream(true).redirectOutput(new File(results.getParent(), "server.log")).start();
        // Polls for up to about 15 seconds (150 × 100 ms); the first connection that opens shows
        // the server is listening.
        for (int i = 0; i < 150; i++) {
            try (Socket s = new Socket("127.0.0.1", 7878)) {
                return p;
            } catch (Exception e) {
                Phone.sleep(100);
            }
        }
        throw new AssertionError("the results server did not start");
    }

    /** From the hall: the name entry, OK with the name kept from before, and an item of the send page. */
    static void sendPage(String item) {
        Phone.slideTo("Hall of fame");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Your name"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor("Send online"));
        sendItem(item);
    }

    static void sendItem(String item) {
        Phone.slideTo(item);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void resultsSmsAndLinks() throws Exception {
        File results = new File(Files.createTempDirectory("results").toFile(), "results.txt");
        Process server = startServer(results);
        try {
            Phone.startQuietToMenu();
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor("Score 0"));
            Phone.slideTo("Hall of fame");
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor("Your name"));
            Phone.enterName("22>666>22", "BOB");
            Phone.press(Phone.SOFT_LEFT);
            assertTrue(Phone.waitFor("Send online"));
                Phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor("Results sent."));
                // The server stored the form fields it received; trim drops a trailing line end.
                assertEquals("name=BOB&game=Treasure hunt&v0=0", new String(Files.readAllBytes(results.toPath()), "UTF-8").trim());
            Phone.press(Phone.FIRE);
        } finally {
            // The server is stopped before the next send, which must then fail with "Not sent.";
            // waitFor makes sure the port is closed first.
            server.destroy();
            server.waitFor();
        }
        assertTrue(Phone.waitFor("Garden"));
        sendPage("Send online");
        assertTrue("server down", Phone.waitFor("Not sent."));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Send online"));
        sendItem("Send by SMS");
        assertTrue(Phone.waitFor("SMS sent."));
        assertEquals("+15550100: Treasure hunt.BOB.0", Connection.sent.lastElement());
        Phone.press(Phone.FIRE);

        sendPage("Bonus by SMS");
        assertTrue("unpaid", Phone.waitFor("Not sent."));
        // A refused paid SMS adds nothing: only the score SMS is recorded.
        assertEquals(1, Connection.sent.size());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Send online"));
        // Until this call, every paid SMS is refused.
        Connection.allowPaid(true);
        sendItem("Bonus by SMS");
        assertTrue(Phone.waitFor("Bonus bought"));
        assertEquals("7333: GAME BONUS", Connection.sent.lastElement());
        Phone.press(Phone.FIRE);
        // The bought bonus raises score 0 to 50.
        assertTrue(Phone.waitFor("Score 50"));

        sendPage("News");
        assertTrue("no Q_WAP_1", Phone.waitFor("No link on this phone."));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("Garden"));
        sendPage("Website");
        // Gives the platform request time to go through before its URL and the saved game are
        // checked.
        Phone.sleep(1000);
        assertEquals("http://localhost:7878/", GameCanvas.getMessage());
        assertFalse(GameCanvas.inactive);
        assertNull(MIDletBridge.getMIDletContext(GameCanvas.getMidlet()));
        assertTrue(GameEngine.hasSavedGame());

        // an SMS to an application port
        HttpRequest sms = HttpRequest.create("+15550100", 16000, "to a port");
        // Status 1 is taken as still sending; this waits at most 5 seconds.
        for (int i = 0; i < 50 && sms.getStatus() == 1; i++) {
            Phone.sleep(100);
        }
        // For a port message, the port stands between the number and the text.
        assertEquals("+15550100:16000: to a port", Connection.sent.lastElement());
    }
}
