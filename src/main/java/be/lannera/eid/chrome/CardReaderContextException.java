package be.lannera.eid.chrome;

import be.fedict.commons.eid.client.BeIDCard;

/**
 * Wraps the failure of a request with the name of the reader of the card that was in use.
 */
public class CardReaderContextException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String cardReaderName;

	public CardReaderContextException(Exception cause, BeIDCard beIDCard) {
		super(cause);
		this.cardReaderName = beIDCard.getCardReaderName();
	}

	public String getCardReaderName() {
		return this.cardReaderName;
	}
}
