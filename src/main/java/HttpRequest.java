/*
 * Sends one SMS text message through the Wireless Messaging API on a background thread and reports
 * the outcome as an integer status that callers poll. create checks that the messaging class
 * exists, fills the single static instance and starts its thread; run then branches on mode to
 * send, to open and close a server connection on a port, or to receive from the first SMS
 * connection the push registry lists. Status 1 means pending, 0 sent, 3 received, 4 finished or
 * timed out, and negative values mean failure. The instance and both connections are static, so
 * getStatus can close a receive that the worker thread started.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class HttpRequest implements Runnable {
    /**
     * Holds the one request in flight; create returns null while it is set.
     */
    private static HttpRequest instance;
    /**
     * Static so that getStatus, called from another thread, can close the connection a blocked
     * receive is using.
     */
    private static Connection sendConnection, receiveConnection;
    
    private String address, text;
    private int status, mode;
    private boolean busy = false;
    private int port;
    /**
     * Set just before the blocking receive, so the 10 second limit counts from that moment: a
     * receive started at time t and polled at t + 10001 ms is closed and reported as 4.
     */
    private long lastReceiveTime;
    private static boolean polling = false;
    
    public final int getStatus() {
        // a pending receive is abandoned after 10 seconds
        if (mode == 2 && status == 1
                && System.currentTimeMillis() - lastReceiveTime > 10000L) {
            try {
                receiveConnection.close();
            } catch (IOException ignored) {
            }
            receiveConnection = null;
            status = 4;
        }
        return status;
    }

    /**
     * A platform without the messaging class throws ClassNotFoundException on the name lookup, and
     * this returns false without touching any messaging type.
     */
    public static boolean isSupported() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static HttpRequest create(String address, int port, String text) {
        if (instance != null) {
            return null;
        }
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            instance = new HttpRequest();
            // Status is set to pending before the thread starts, so a caller polling right after
            // create sees 1 rather than the default 0, which means sent.
            instance.status = 1;
            instance.mode = 1;
            instance.address = address;
            instance.port = port;
            instance.text = text;
            Thread th = new Thread(instance);
            th.start();
            return instance;
        } catch (ClassNotFoundException ignored) {
        }
        return null;
    }
    
    private HttpRequest(){
    }

    public final void run() {
        switch (mode) {
            case 0:

                try {
                    GameCanvas.markSuspended();
                    sendConnection = (MessageConnection) Connector.open("sms://:"
                            + Integer.toString(port));
                    status = 2;
                } catch (SecurityException se) {
                    busy = false;
                    status = -1;
                    return;
                } catch (InterruptedIOException ioe) {
                } catch (Exception ex) {
                } finally {
                    GameCanvas.updateShownState();
                }

                try {
                    sendConnection.close();
                } catch (Exception ignored) {
                }
                sendConnection = null;

                busy = false;
                status = 4;

                break;

            case 1:
                try {
                    String to;
                    if (port > 0) {
                        to = "sms://" + address + ":" + port;
                    } else {
                        to = "sms://" + address;
                    }
                    MessageConnection conn;
                    TextMessage tmsg;

                    GameCanvas.markSuspended();
                    conn = (MessageConnection) Connector.open(to);
                    tmsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    tmsg.setPayloadText(text);

                    GameCanvas.markSuspended();
                    conn.send(tmsg);
                    GameCanvas.updateShownState();
                    // Status 0 is recorded before close, so an IOException from close alone turns
                    // a sent message into -2.
                    status = 0;
                    conn.close();
                } catch (IllegalArgumentException e) {
                    status = -3;
                } catch (ConnectionNotFoundException e) {
                    status = -2;
                } catch (InterruptedIOException e) {
                    status = -2;
                } catch (SecurityException e) {
                    status = -1;
                } catch (ClassCastException expected) {
                } catch (IOException io) {
                    status = -2;
                } finally {
                    GameCanvas.updateShownState();
                }
                // Only this branch clears the shared instance, so only a send frees the slot for
                // the next create.
                instance = null;
                break;

            case 2:
                try {
                    Class.forName("javax.microedition.io.PushRegistry");
                    GameCanvas.markSuspended();
                    String[] list = PushRegistry.listConnections(false);
                    if (list != null) {
                        for (int n = 0; n < list.length; n++) {
                            // The first entry containing sms is used, and the loop stops there
                            // whether its receive succeeds or fails.
                            if (list[n].indexOf("sms") != -1) {
                                // we have SMS connection. Poll it.
                                try {
                                    receiveConnection = (MessageConnection)
                                            Connector.open(list[n]);
                                    status = 1;
                                    lastReceiveTime = System.currentTimeMillis();
                                    // receive blocks until a message arrives; the status 1 and
                                    // timestamp set above let getStatus give up on it.
                                    TextMessage msg = (TextMessage) ((MessageConnection) receiveConnection).receive();
                                    text = msg.getPayloadText();
                                    status = 3;
                                    receiveConnection.close();
                                    break;
                                } catch (IOException ioe) {
                                    status = 4;
                                    break;
                                }
                            }
                        }
                    }
                } catch (ClassNotFoundException ignored) {
                } finally {
                    GameCanvas.updateShownState();
                }
                break;
        }
    }
}
