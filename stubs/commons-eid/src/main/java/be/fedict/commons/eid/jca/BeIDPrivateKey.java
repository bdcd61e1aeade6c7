// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.jca;

import java.security.PrivateKey;

/**
 * The authentication key of an eID card. It never leaves the card: BeIDSignature signs with it.
 */
public class BeIDPrivateKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private final transient BeIDKeyStoreParameter keyStoreParameter;

	public BeIDPrivateKey(BeIDKeyStoreParameter keyStoreParameter) {
		this.keyStoreParameter = keyStoreParameter;
	}

	public BeIDKeyStoreParameter getKeyStoreParameter() {
		return this.keyStoreParameter;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
