package be.lannera.eid.chrome.json;

/**
 * The first message of the browser extension. With stop set, the middleware ends after replying.
 */
public class StartMessage extends AbstractMessage {

	private String applicationUrl;

	private String extensionVersion;

	private String userAgent;

	private Boolean stop;

	public String getApplicationUrl() {
		return this.applicationUrl;
	}

	public String getExtensionVersion() {
		return this.extensionVersion;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	public Boolean getStop() {
		return this.stop;
	}
}
