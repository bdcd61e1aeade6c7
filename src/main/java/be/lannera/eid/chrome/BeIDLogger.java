package be.lannera.eid.chrome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes what the eID library logs on to SLF4J.
 */
public class BeIDLogger implements be.fedict.commons.eid.client.spi.Logger {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(BeIDLogger.class);

	@Override
	public void info(String message) {
		LOGGER.info(message);
	}

	@Override
	public void debug(String message) {
		LOGGER.debug(message);
	}
}
