package be.lannera.eid.chrome.json;

/**
 * A reply to the browser extension. The data holds the XML response.
 */
public class ResponseMessage extends AbstractMessage {

	private String data;

	public ResponseMessage(String data) {
		this.data = data;
	}

	public String getData() {
		return this.data;
	}
}
