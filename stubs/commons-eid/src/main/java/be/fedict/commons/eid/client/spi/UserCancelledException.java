// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.client.spi;

/**
 * The user cancelled while being asked for the PIN.
 */
public class UserCancelledException extends Exception {

	private static final long serialVersionUID = 1L;
}
