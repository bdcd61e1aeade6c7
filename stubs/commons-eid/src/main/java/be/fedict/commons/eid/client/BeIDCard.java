// Stand-in for the eID card library, which no package registry serves. The card is a folder of
// files, one per FileType, and a PKCS#12 key store, keys.p12, whose password is the card's PIN.
package be.fedict.commons.eid.client;

import be.fedict.commons.eid.client.impl.BeIDDigest;
import be.fedict.commons.eid.client.impl.CCID;
import be.fedict.commons.eid.client.spi.BeIDCardsUI;
import be.fedict.commons.eid.client.spi.UserCancelledException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * An eID card in a card reader: reads its files and signs with its keys after asking the PIN.
 */
public class BeIDCard {

	private static final int BLOCK_SIZE = 0xf8;

	private final File reader;

	private final BeIDCardsUI ui;

	private final List<BeIDCardListener> cardListeners = new LinkedList<>();

	/**
	 * The authentication key stays unlocked until logoff.
	 */
	private PrivateKey authenticationKey;

	public BeIDCard(File reader, BeIDCardsUI ui) {
		this.reader = reader;
		this.ui = ui;
	}

	/**
	 * A card is in the reader when the reader holds its identity file.
	 */
	static boolean isInserted(File reader) {
		return new File(reader, FileType.Identity.name()).isFile();
	}

	public String getCardReaderName() {
		return this.reader.getName();
	}

	public void addCardListener(BeIDCardListener cardListener) {
		this.cardListeners.add(cardListener);
	}

	public byte[] readFile(FileType fileType) throws IOException {
		File file = new File(this.reader, fileType.name());
		byte[] data = new byte[(int) file.length()];
		try (InputStream inputStream = new FileInputStream(file)) {
			for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
				for (BeIDCardListener cardListener : this.cardListeners) {
					cardListener.notifyReadProgress(fileType, offset, data.length);
				}
				inputStream.readNBytes(data, offset, Math.min(BLOCK_SIZE, data.length - offset));
			}
		}
		return data;
	}

	public List<X509Certificate> getAuthenticationCertificateChain() throws IOException, GeneralSecurityException {
		return getCertificateChain(FileType.AuthentificationCertificate, FileType.CACertificate, FileType.RootCertificate);
	}

	public List<X509Certificate> getSigningCertificateChain() throws IOException, GeneralSecurityException {
		return getCertificateChain(FileType.NonRepudiationCertificate, FileType.CACertificate, FileType.RootCertificate);
	}

	public List<X509Certificate> getRRNCertificateChain() throws IOException, GeneralSecurityException {
		return getCertificateChain(FileType.RRNCertificate, FileType.RootCertificate);
	}

	private List<X509Certificate> getCertificateChain(FileType... fileTypes) throws IOException, GeneralSecurityException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		List<X509Certificate> certificateChain = new LinkedList<>();
		for (FileType fileType : fileTypes) {
			certificateChain.add((X509Certificate) certificateFactory
					.generateCertificate(new ByteArrayInputStream(readFile(fileType))));
		}
		return certificateChain;
	}

	/**
	 * Signs the digest with the key of the given certificate: PKCS#1 v1.5 over the DigestInfo, or
	 * RSASSA-PSS for the PSS digests.
	 */
	public byte[] sign(byte[] digestValue, BeIDDigest digest, FileType fileType, boolean requireSecureReader,
			String applicationName) throws UserCancelledException, IOException, GeneralSecurityException {
		if (requireSecureReader && false == CCID.isPPDUCardReader(getCardReaderName())) {
			throw new IOException("not a secure PIN pad card reader: " + getCardReaderName());
		}
		PrivateKey privateKey = this.authenticationKey;
		if (FileType.AuthentificationCertificate != fileType || null == privateKey) {
			privateKey = unlock(fileType, applicationName);
		}
		if (FileType.AuthentificationCertificate == fileType) {
			this.authenticationKey = privateKey;
		}
		// The stub pads and runs RSA itself with a private key read from keys.p12, whereas the
		// library sends the digest to the card, which computes the signature with a key that never
		// leaves the card.
		if (null != digest.getPssAlgorithm()) {
			return signPss(privateKey, digestValue, digest.getPssAlgorithm());
		}
		Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initSign(privateKey);
		signature.update(digest.getDigestInfoPrefix());
		signature.update(digestValue);
		return signature.sign();
	}

	/**
	 * A wrong PIN here is one that cannot open keys.p12, and the prompt comes back until the right
	 * PIN or a cancel; with a real eID card the card checks the PIN itself and blocks it after
	 * three wrong tries.
	 */
	private PrivateKey unlock(FileType fileType, String applicationName)
			throws UserCancelledException, IOException, GeneralSecurityException {
		boolean retry = false;
		while (true) {
			char[] pin = this.ui.obtainPIN(retry, applicationName);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream inputStream = new FileInputStream(new File(this.reader, "keys.p12"))) {
				keyStore.load(inputStream, pin);
			} catch (IOException e) {
				if (false == e.getCause() instanceof UnrecoverableKeyException) {
					throw e;
				}
				retry = true;
				continue;
			}
			return (PrivateKey) keyStore.getKey(fileType.name(), pin);
		}
	}

	/**
	 * EMSA-PSS encoding of the digest (salt as long as the digest, MGF1 with the same hash), then
	 * the raw RSA operation of the key.
	 */
	private byte[] signPss(PrivateKey privateKey, byte[] digestValue, String algorithm) throws GeneralSecurityException {
		MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
		int hashLength = messageDigest.getDigestLength();
		BigInteger modulus = ((RSAPrivateKey) privateKey).getModulus();
		int encodedBits = modulus.bitLength() - 1;
		int encodedLength = (encodedBits + 7) / 8;
		int maskedLength = encodedLength - hashLength - 1;
		byte[] salt = new byte[hashLength];
		new SecureRandom().nextBytes(salt);
		messageDigest.update(new byte[8]);
		messageDigest.update(digestValue);
		byte[] hash = messageDigest.digest(salt);
		byte[] encoded = new byte[encodedLength];
		encoded[maskedLength - hashLength - 1] = 1;
		System.arraycopy(salt, 0, encoded, maskedLength - hashLength, hashLength);
		for (int counter = 0, offset = 0; offset < maskedLength; counter++) {
			messageDigest.update(hash);
			byte[] mask = messageDigest.digest(ByteBuffer.allocate(4).putInt(counter).array());
			for (int idx = 0; idx < mask.length && offset < maskedLength; idx++, offset++) {
				encoded[offset] ^= mask[idx];
			}
		}
		encoded[0] &= 0xff >>> (8 * encodedLength - encodedBits);
		System.arraycopy(hash, 0, encoded, maskedLength, hashLength);
		encoded[encodedLength - 1] = (byte) 0xbc;
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		return cipher.doFinal(encoded);
	}

	/**
	 * Locks the authentication key again. Fails when the card has left the reader.
	 */
	public void logoff() throws IOException {
		this.authenticationKey = null;
		if (false == isInserted(this.reader)) {
			throw new IOException("no eID card in card reader: " + getCardReaderName());
		}
	}
}
