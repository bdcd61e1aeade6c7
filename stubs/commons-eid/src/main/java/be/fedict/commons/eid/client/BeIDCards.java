// Stand-in for the eID card library, which no package registry serves. The card reader is the
// folder named by the system property beid.reader; a card is in it when it holds the card's files.
package be.fedict.commons.eid.client;

import be.fedict.commons.eid.client.spi.BeIDCardsUI;
import be.fedict.commons.eid.client.spi.Logger;

import java.io.File;

/**
 * Finds the eID card in the card reader, asking the user to insert one where there is none.
 */
public class BeIDCards {

	private final Logger logger;

	private final BeIDCardsUI ui;

	public BeIDCards(Logger logger, BeIDCardsUI ui) {
		this.logger = logger;
		this.ui = ui;
	}

	public BeIDCard getOneBeIDCard() throws CancelledException {
		File reader = new File(System.getProperty("beid.reader", ""));
		while (false == BeIDCard.isInserted(reader)) {
			this.logger.debug("no eID card in card reader: " + reader);
			this.ui.adviseBeIDCardRequired();
		}
		this.logger.info("eID card found in card reader: " + reader.getName());
		return new BeIDCard(reader, this.ui);
	}
}
