/*
 * Runs a reconnecting read loop on a daemon thread: run() calls read(), which opens one HTTP
 * connection, turns its lines into events for the handler, and returns when the stream ends or
 * throws on failure. run() then waits retryMillis and calls read() again, and lastEventId and
 * retryMillis carry over between connections. close() may come from any thread: it sets the
 * volatile flag and disconnects the open connection, so a blocked read fails and the loop ends
 * without an error report.
 */
package mam.reader.ilibrary.eventsource.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * A server-sent events client: connect() opens the stream on its own thread, reads the "event:",
 * "data:", "id:" and "retry:" lines and hands each event to the handler. A dropped stream is
 * reported to onError and reopened after the retry delay (sending Last-Event-ID) until close().
 */
public class EventSource implements Runnable {
    final URI uri;
    final EventSourceHandler handler;
    volatile boolean closed;
    /**
     * Set by read() so that close() can disconnect whichever connection is currently open.
     */
    volatile HttpURLConnection connection;
    String lastEventId;
    /**
     * Replaced only by a server "retry:" line of digits; for example, "retry: 5000" gives 5000 ms.
     */
    long retryMillis = 2000;

    public EventSource(URI uri, EventSourceHandler handler) {
        this.uri = uri;
        this.handler = handler;
    }

    public void connect() {
        Thread thread = new Thread(this, "EventSource " + uri);
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        closed = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }

    @Override
    public void run() {
        while (!closed) {
            try {
                read();
            } catch (Throwable t) {
                // Failures caused by close() disconnecting the stream are not reported.
                if (!closed) handler.onError(t);
            }
            // Checked again so that a close() during a read skips the wait.
            if (closed) break;
            try {
                Thread.sleep(retryMillis);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    void read() throws Exception {
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        connection = c;
        c.setRequestProperty("Accept", "text/event-stream");
        c.setRequestProperty("Cache-Control", "no-cache");
        if (lastEventId != null) c.setRequestProperty("Last-Event-ID", lastEventId);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException("HTTP " + c.getResponseCode() + " from " + uri);
            handler.onConnect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            String event = "message";
            StringBuilder data = null;
            String line;
            while (!closed && (line = reader.readLine()) != null) {
                // A blank line ends an event: "event: a", "data: x", "data: y", "" gives
                // onMessage("a", "x\ny"). With no data line nothing is sent, but the type still
                // resets to "message".
                if (line.isEmpty()) {
                    if (data != null) handler.onMessage(event, new MessageEvent(data.toString()));
                    event = "message";
                    data = null;
                    continue;
                }
                if (line.startsWith(":")) continue;
                int colon = line.indexOf(':');
                // A line with no colon is a field with an empty value, and one leading space of a
                // value is dropped.
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1);
                if (value.startsWith(" ")) value = value.substring(1);
                if (field.equals("event")) {
                    event = value;
                } else if (field.equals("data")) {
                    data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                } else if (field.equals("id")) {
                    lastEventId = value;
                } else if (field.equals("retry") && value.matches("\\d+")) {
                    retryMillis = Long.parseLong(value);
                }
            }
            // The end of the stream returns normally, so run() reconnects; an event without its
            // closing blank line is dropped.
            reader.close();
        } finally {
            c.disconnect();
        }
    }
}
