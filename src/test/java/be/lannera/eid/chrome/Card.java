/*
 * Test helper that prepares a card in a reader directory and picks values out of XML replies. make
 * runs stubs/make-card.sh with the reader and the PIN, then writes the identity, address and photo
 * files with fixed contents. parse, binaries and text read a reply by local name in any namespace,
 * and certificate turns the bytes found into an X.509 certificate.
 */
package be.lannera.eid.chrome;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Makes cards with stubs/make-card.sh and reads the XML responses about them.
 */
final class Card {

	static final String PIN = "123456";

	static void make(Path reader) throws Exception {
		// Output is discarded, so the exit status alone decides success; a non-zero status throws.
		Process process = new ProcessBuilder("sh", "stubs/make-card.sh", reader.toString(), PIN)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (0 != process.waitFor()) {
			throw new IllegalStateException("make-card.sh failed");
		}
		// These writes come after the script and replace any files of those names, so the
		// identification tests can compare the replies with known contents.
		Files.writeString(reader.resolve("Identity"), "identity");
		Files.writeString(reader.resolve("IdentitySignature"), "identity signature");
		Files.writeString(reader.resolve("Address"), "address");
		Files.writeString(reader.resolve("AddressSignature"), "address signature");
		Files.write(reader.resolve("Photo"), new byte[1000]);
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the elements would have no local name, and the by-namespace
		// lookups below would find nothing.
		documentBuilderFactory.setNamespaceAware(true);
		return documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The base64 contents of the elements with that local name, decoded.
	 */
	static byte[][] binaries(Document document, String localName) {
		var nodes = document.getElementsByTagNameNS("*", localName);
		byte[][] values = new byte[nodes.getLength()][];
		for (int idx = 0; idx < values.length; idx++) {
			// The MIME decoder skips characters outside the base64 alphabet, so line breaks inside
			// the element's text do not break decoding.
			values[idx] = Base64.getMimeDecoder().decode(nodes.item(idx).getTextContent());
		}
		return values;
	}

	static String text(Document document, String localName) {
		var nodes = document.getElementsByTagNameNS("*", localName);
		// Gives null when no such element exists, which is how a missing CardReaderName is
		// checked.
		return 0 == nodes.getLength() ? null : nodes.item(0).getTextContent();
	}

	static X509Certificate certificate(byte[] encoded) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
	}
}
