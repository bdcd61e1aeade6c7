// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.jca;

import java.security.Provider;

/**
 * Makes the keys of the eID card available through the Java security API: the key store "BeID"
 * and the signature "SHA1withRSA" for its keys.
 */
public class BeIDProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public BeIDProvider() {
		super("BeIDProvider", "1.0", "eID card key store and signatures");
		put("KeyStore.BeID", BeIDKeyStore.class.getName());
		put("Signature.SHA1withRSA", BeIDSignature.class.getName());
		// Only the card's keys, so other RSA keys keep going to the platform's providers.
		put("Signature.SHA1withRSA SupportedKeyClasses", BeIDPrivateKey.class.getName());
	}
}
