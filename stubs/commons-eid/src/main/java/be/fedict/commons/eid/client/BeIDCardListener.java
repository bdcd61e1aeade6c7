// Stand-in for the eID card library, which no package registry serves.
package be.fedict.commons.eid.client;

/**
 * Told how far a file of the card has been read.
 */
public interface BeIDCardListener {

	void notifyReadProgress(FileType fileType, int offset, int size);
}
