// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.client.impl;

import java.util.HexFormat;

/**
 * The digest algorithms the card signs: PKCS#1 v1.5 with the DER DigestInfo prefix of the
 * algorithm, or RSASSA-PSS with the named hash.
 */
public enum BeIDDigest {

	SHA_1("3021300906052b0e03021a05000414", null),
	SHA_224("302d300d06096086480165030402040500041c", null),
	SHA_256("3031300d060960864801650304020105000420", null),
	SHA_384("3041300d060960864801650304020205000430", null),
	SHA_512("3051300d060960864801650304020305000440", null),
	RIPEMD_128("301d300906052b2403020205000410", null),
	RIPEMD_160("3021300906052b2403020105000414", null),
	RIPEMD_256("302d300906052b2403020305000420", null),
	SHA_1_PSS(null, "SHA-1"),
	SHA_256_PSS(null, "SHA-256");

	private final String digestInfoPrefix;

	private final String pssAlgorithm;

	BeIDDigest(String digestInfoPrefix, String pssAlgorithm) {
		this.digestInfoPrefix = digestInfoPrefix;
		this.pssAlgorithm = pssAlgorithm;
	}

	public byte[] getDigestInfoPrefix() {
		return HexFormat.of().parseHex(this.digestInfoPrefix);
	}

	public String getPssAlgorithm() {
		return this.pssAlgorithm;
	}
}
