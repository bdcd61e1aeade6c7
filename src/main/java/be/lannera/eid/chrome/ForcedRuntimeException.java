package be.lannera.eid.chrome;

/**
 * Thrown for a request that asks for an error, so that the browser extension gets an error reply.
 */
public class ForcedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ForcedRuntimeException() {
		super("forced error");
	}
}
