package be.lannera.eid.chrome.json;

/**
 * Base of the native messaging JSON messages. Gson picks the subclass through the "type" field.
 */
public abstract class AbstractMessage {
}
