// Stand-in for the eID card library, which no package registry serves: the files of a card.
package be.fedict.commons.eid.client;

/**
 * The files of an eID card. In the stand-in reader each is a file named after the constant.
 */
public enum FileType {
	Identity, IdentitySignature, Address, AddressSignature, Photo, AuthentificationCertificate, NonRepudiationCertificate, CACertificate, RootCertificate, RRNCertificate
}
