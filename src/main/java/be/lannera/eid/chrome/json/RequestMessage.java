package be.lannera.eid.chrome.json;

/**
 * A request from the browser extension. The data holds the XML request.
 */
public class RequestMessage extends AbstractMessage {

	private String data;

	public String getData() {
		return this.data;
	}
}
