package mam.reader.ilibrary.eventsource.client;

/**
 * One server-sent event: its data lines joined with "\n".
 */
public class MessageEvent {
    /**
     * Never null: it is empty when the only data line had no value.
     */
    public final String data;

    public MessageEvent(String data) {
        this.data = data;
    }
}
