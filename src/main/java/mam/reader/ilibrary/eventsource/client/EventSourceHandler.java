package mam.reader.ilibrary.eventsource.client;

/**
 * Receives the connection, events and errors of an EventSource, on its reading thread.
 */
public interface EventSourceHandler {
    /**
     * An exception from onConnect or onMessage drops the connection, goes to onError, and the
     * stream is reopened.
     */
    void onConnect() throws Exception;
    void onMessage(String event, MessageEvent message) throws Exception;
    void onError(Throwable t);
}
