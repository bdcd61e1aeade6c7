// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.client;

/**
 * The user cancelled while being asked for a card.
 */
public class CancelledException extends Exception {

	private static final long serialVersionUID = 1L;
}
