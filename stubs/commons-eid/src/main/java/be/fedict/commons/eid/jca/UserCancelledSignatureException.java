// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.jca;

import java.security.SignatureException;

/**
 * The card holder cancelled at the PIN prompt of a signature.
 */
public class UserCancelledSignatureException extends SignatureException {

	private static final long serialVersionUID = 1L;

	public UserCancelledSignatureException(Throwable cause) {
		super(cause);
	}
}
