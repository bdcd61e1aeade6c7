// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.jca;

import be.fedict.commons.eid.client.BeIDCard;
import be.fedict.commons.eid.client.FileType;
import be.fedict.commons.eid.client.impl.BeIDDigest;
import be.fedict.commons.eid.client.spi.UserCancelledException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * SHA1withRSA by the card: hashes here, signs the digest with the card's authentication key.
 */
public class BeIDSignature extends SignatureSpi {

	private BeIDPrivateKey privateKey;

	private MessageDigest messageDigest;

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (false == privateKey instanceof BeIDPrivateKey) {
			throw new InvalidKeyException("not an eID card key");
		}
		this.privateKey = (BeIDPrivateKey) privateKey;
		try {
			// The hash is always SHA-1 here, whereas the library's signature classes take the hash
			// from the algorithm they are registered under.
			this.messageDigest = MessageDigest.getInstance("SHA-1");
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected void engineUpdate(byte b) {
		this.messageDigest.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) {
		this.messageDigest.update(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		BeIDKeyStoreParameter keyStoreParameter = this.privateKey.getKeyStoreParameter();
		BeIDCard beIDCard = keyStoreParameter.getBeIDCard();
		byte[] signatureValue;
		try {
			// Always signs with the authentication key, whereas the library's card keys can also
			// be the non-repudiation (signing) key.
			signatureValue = beIDCard.sign(this.messageDigest.digest(), BeIDDigest.SHA_1,
					FileType.AuthentificationCertificate, false, keyStoreParameter.getApplicationName());
		} catch (UserCancelledException e) {
			throw new UserCancelledSignatureException(e);
		} catch (IOException | GeneralSecurityException e) {
			throw new SignatureException(e);
		}
		if (keyStoreParameter.isLogoff()) {
			try {
				beIDCard.logoff();
			} catch (IOException e) {
				if (false == keyStoreParameter.isAllowFailingLogoff()) {
					throw new SignatureException(e);
				}
			}
		}
		return signatureValue;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException("the eID card only signs");
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException();
	}
}
