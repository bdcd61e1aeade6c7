// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.client.impl;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Knows the card readers with a PIN pad by (part of) their names.
 */
public class CCID {

	private static final Set<String> PPDU_NAMES = new HashSet<>();

	public static synchronized void addPPDUName(String name) {
		PPDU_NAMES.add(name.toLowerCase(Locale.ROOT));
	}

	public static synchronized boolean isPPDUCardReader(String cardReaderName) {
		String name = cardReaderName.toLowerCase(Locale.ROOT);
		return PPDU_NAMES.stream().anyMatch(name::contains);
	}
}
