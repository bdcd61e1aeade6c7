// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.jca;

import be.fedict.commons.eid.client.BeIDCard;

import java.security.KeyStore;

/**
 * Loads the "BeID" key store with a card, and says how its keys sign.
 */
public class BeIDKeyStoreParameter implements KeyStore.LoadStoreParameter {

	private BeIDCard beIDCard;

	private boolean logoff;

	private boolean allowFailingLogoff;

	private String applicationName;

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		return null;
	}

	public BeIDCard getBeIDCard() {
		return this.beIDCard;
	}

	public void setBeIDCard(BeIDCard beIDCard) {
		this.beIDCard = beIDCard;
	}

	public boolean isLogoff() {
		return this.logoff;
	}

	/**
	 * Logs off the card after each signature.
	 */
	public void setLogoff(boolean logoff) {
		this.logoff = logoff;
	}

	public boolean isAllowFailingLogoff() {
		return this.allowFailingLogoff;
	}

	public void setAllowFailingLogoff(boolean allowFailingLogoff) {
		this.allowFailingLogoff = allowFailingLogoff;
	}

	public String getApplicationName() {
		return this.applicationName;
	}

	/**
	 * Named in the PIN prompt.
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
}
