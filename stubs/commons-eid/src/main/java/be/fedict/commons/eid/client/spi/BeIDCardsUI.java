// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.client.spi;

import be.fedict.commons.eid.client.CancelledException;

/**
 * What the eID library asks the card holder.
 */
public interface BeIDCardsUI {

	/**
	 * Asks to insert a card, returning once the user says it is in.
	 */
	void adviseBeIDCardRequired() throws CancelledException;

	/**
	 * Asks for the PIN, saying the last one was wrong where retry is set, and naming the
	 * application where there is one.
	 */
	char[] obtainPIN(boolean retry, String applicationName) throws UserCancelledException;
}
