// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.client.spi;

/**
 * Where the eID library logs to.
 */
public interface Logger {

	void info(String message);

	void debug(String message);
}
