import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one result to the results server, once, on its own thread: a form POST of the player's
 * name, the game text and the values. State 0 and 2 wait, 3 is sent and accepted, 1 failed.
 */
public final class ResultRequest implements Runnable {
    private final String url;
    private final String body;
    private int state = 0;

    /**
     * The body is built before the thread starts, so run only reads final fields. Values are named
     * v0, v1 and so on in array order.
     */
    public ResultRequest(String url, String playerName, String gameText, String[] values) {
        StringBuffer b = new StringBuffer("name=").append(encode(playerName)).append("&game=").append(encode(gameText));
        for (int i = 0; i < values.length; i++) {
            b.append("&v").append(i).append('=').append(encode(values[i]));
        }
        this.url = url;
        this.body = b.toString();
        new Thread(this).start();
    }

    public final int getState() {
        return this.state;
    }

    public final void run() {
        // State 0 shows only until the thread reaches this line.
        this.state = 2;
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(this.url);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.openOutputStream();
            out.write(this.body.getBytes("UTF-8"));
            out.close();
            // Only HTTP 200 counts as accepted; any other code or an exception gives 1.
            this.state = c.getResponseCode() == HttpConnection.HTTP_OK ? 3 : 1;
        } catch (Exception e) {
            this.state = 1;
        } finally {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Letters and digits stay; every other character of the Latin-1 range becomes %XX.
     */
    private static String encode(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                b.append(c);
            } else {
                // The high and low four bits of the code give the two hex digits: a space, code
                // 32, becomes %20.
                b.append('%').append("0123456789ABCDEF".charAt(c >> 4 & 15)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return b.toString();
    }
}
