// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.jca;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * The "BeID" key store: loaded with a BeIDKeyStoreParameter, it holds the card's key under the
 * alias "Authentication". It only hands out that key.
 */
public class BeIDKeyStore extends KeyStoreSpi {

	private static final String AUTHENTICATION = "Authentication";

	private BeIDKeyStoreParameter keyStoreParameter;

	@Override
	public void engineLoad(KeyStore.LoadStoreParameter param) {
		this.keyStoreParameter = (BeIDKeyStoreParameter) param;
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		return engineIsKeyEntry(alias) ? new BeIDPrivateKey(this.keyStoreParameter) : null;
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return AUTHENTICATION.equals(alias);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return engineIsKeyEntry(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(Collections.singleton(AUTHENTICATION));
	}

	@Override
	public int engineSize() {
		return 1;
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) {
		throw new UnsupportedOperationException("load with a BeIDKeyStoreParameter");
	}

	/**
	 * Throws in this stub, where the library's key store returns the certificate chain that the
	 * card holds for its key.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineDeleteEntry(String alias) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException();
	}
}
