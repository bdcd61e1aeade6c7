/*
 * Tests the card requests through Middleware inside this JVM, against the card that Card.make
 * builds once for the class. send runs each message through Middleware.run on the single BROWSER
 * thread, catches what it writes to standard output and turns the reply back into an XML document.
 * Meanwhile the test thread acts as the card holder: prompt waits for an option pane dialog, and
 * answer fills in the PIN and picks the option. Each test starts with a new Middleware and a start
 * message, and signatures are checked against the certificate files in the reader.
 */
package be.lannera.eid.chrome;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.fedict.commons.eid.client.CancelledException;
import be.lannera.eid.chrome.json.ResponseMessage;
import be.lannera.eid.protocol.DigestAlgorithmType;

import com.google.gson.Gson;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The card jobs through Middleware, in this JVM: the test answers the card holder's dialogs.
 */
class MiddlewareTest {

	static final String V100 = "urn:be:e-contract:eid:protocol:1.0.0";

	/**
	 * One thread handles the messages in order, as the program's loop would, and leaves the test
	 * thread free to answer the dialogs a request opens.
	 */
	static final ExecutorService BROWSER = Executors.newSingleThreadExecutor();

	/**
	 * Shared by all tests of the class; it holds the card reader and the other reader directories
	 * that some tests add.
	 */
	@TempDir
	static Path readers;

	static Path reader;

	Middleware middleware;

	@BeforeAll
	static void makeCard() throws Exception {
		// The reader's name is this last element, space included, as the error in
		// signatureCancelAndSecureReader shows.
		reader = readers.resolve("card reader");
		Card.make(reader);
	}

	@BeforeEach
	void start() throws Exception {
		// Some tests change the property or make a new Middleware; setting it here before each
		// test restores the card reader.
		System.setProperty("beid.reader", reader.toString());
		this.middleware = new Middleware();
		// The PIN prompts name the host of this application URL; waiting on the future makes sure
		// the start is handled before the test's own requests.
		send("{\"type\":\"eid-chrome-extension-start\",\"applicationUrl\":\"https://www.example.be/login\"}").get();
	}

	/**
	 * Sends one message the way Main does, on another thread; the future holds the reply's XML.
	 */
	Future<Document> send(String json) {
		return BROWSER.submit(() -> {
			PrintStream out = System.out;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Replies go to standard output, so it is swapped for a buffer; the finally puts it
			// back even when run throws, and the exception then reaches the future's get as an
			// ExecutionException.
			System.setOut(new PrintStream(buffer));
			try {
				this.middleware.run(json);
			} finally {
				System.setOut(out);
			}
			// The first 4 bytes are the reply's length header; the rest is read as one JSON reply
			// whose data is the XML.
			String reply = new String(buffer.toByteArray(), 4, buffer.size() - 4, StandardCharsets.UTF_8);
			return Card.parse(new Gson().fromJson(reply, ResponseMessage.class).getData());
		});
	}

	Future<Document> request(String name, String namespace, String content) {
		String xml = "<" + name + " xmlns=\"" + namespace + "\">" + content + "</" + name + ">";
		return send(MainTest.request(xml));
	}

	/**
	 * Waits for the dialog that asks the card holder.
	 */
	static JOptionPane prompt() throws Exception {
		// 300 tries 100 ms apart give the dialog up to about 30 seconds to show.
		for (int tries = 0; tries < 300; tries++) {
			for (Window window : Window.getWindows()) {
				// Only dialogs holding an option pane count, which leaves out the progress dialog
				// with its progress bar.
				if (window.isShowing() && window instanceof JDialog
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
					return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Answers the next dialog, filling in the PIN where it asks one, and returns what it asked.
	 */
	static String answer(String pin, int option) throws Exception {
		return answer(prompt(), pin, option);
	}

	static String answer(JOptionPane pane, String pin, int option) throws Exception {
		// A PIN prompt's message is an array of the text and a password field; any other message
		// is wrapped so that its text is still the first element.
		Object[] message = pane.getMessage() instanceof Object[] ? (Object[]) pane.getMessage()
				: new Object[] { pane.getMessage() };
		if (message.length > 1) {
			((JPasswordField) message[1]).setText(pin);
		}
		// Setting the value on the event thread closes the dialog, and invokeAndWait returns only
		// after that is done.
		SwingUtilities.invokeAndWait(() -> pane.setValue(option));
		return (String) message[0];
	}

	static PublicKey publicKey(String fileName) throws Exception {
		return Card.certificate(Files.readAllBytes(reader.resolve(fileName))).getPublicKey();
	}

	@Test
	void identificationReadsTheCardFiles() throws Exception {
		// With address, photo and signing chain asked, the reply carries every file Card.make
		// wrote.
		Document response = request("IdentificationRequest", V100, "<IncludeAddress>true</IncludeAddress>"
				+ "<IncludePhoto>true</IncludePhoto><IncludeSigningCertificateChain>true</IncludeSigningCertificateChain>")
				.get();
		assertEquals("identity", new String(Card.binaries(response, "IdentityFile")[0]));
		assertEquals("identity signature", new String(Card.binaries(response, "IdentitySignatureFile")[0]));
		assertEquals("address", new String(Card.binaries(response, "AddressFile")[0]));
		assertEquals("address signature", new String(Card.binaries(response, "AddressSignatureFile")[0]));
		assertArrayEquals(new byte[1000], Card.binaries(response, "Photo")[0]);
		// The RRN chain and the signing chain.
		byte[][] certificates = Card.binaries(response, "Certificate");
		// The certificates come in order: the RRN certificate, the root, then the signing chain
		// from the non-repudiation certificate, five in all.
		assertArrayEquals(Files.readAllBytes(reader.resolve("RRNCertificate")), certificates[0]);
		assertArrayEquals(Files.readAllBytes(reader.resolve("RootCertificate")), certificates[1]);
		assertArrayEquals(Files.readAllBytes(reader.resolve("NonRepudiationCertificate")), certificates[2]);
		assertEquals(5, certificates.length);
		// The progress dialog showed while reading, and is gone after the reply.
		SwingUtilities.invokeAndWait(() -> {
		});
		// The empty invokeAndWait above lets the dispose queued by hide run first; the disposed
		// progress window is still listed but no longer showing.
		assertTrue(Arrays.stream(Window.getWindows())
				.anyMatch(window -> null != MainTest.find(window, JProgressBar.class) && false == window.isShowing()));
	}

	@Test
	void identificationV110AddsTheAuthenticationChain() throws Exception {
		Document response = request("IdentificationRequest", "urn:be:e-contract:eid:protocol:1.1.0",
				"<IncludeAuthenticationCertificateChain>true</IncludeAuthenticationCertificateChain>").get();
		// No address was asked, so the reply has no address file.
		assertEquals(0, Card.binaries(response, "AddressFile").length);
		byte[][] certificates = Card.binaries(response, "Certificate");
		assertEquals(5, certificates.length);
		// The authentication certificate takes the place that the non-repudiation certificate has
		// in the other test, after the RRN certificate and the root.
		assertArrayEquals(Files.readAllBytes(reader.resolve("AuthentificationCertificate")), certificates[2]);
	}

	@Test
	void signatureByTheNonRepudiationKeyForEveryDigest() throws Exception {
		byte[] data = "document".getBytes(StandardCharsets.UTF_8);
		for (DigestAlgorithmType digestAlgorithm : DigestAlgorithmType.values()) {
			// Dropping the -PSS suffix leaves the digest's name, which the verification below also
			// uses.
			String algorithm = digestAlgorithm.value().replace("-PSS", "");
			// SHA digests are computed; for the others only the length matters and zeros are sent,
			// e.g. for RIPEMD-160, substring(7) gives 160, and 160 / 8 gives 20 bytes.
			byte[] digestValue = algorithm.startsWith("SHA") ? MessageDigest.getInstance(algorithm).digest(data)
					: new byte[Integer.parseInt(algorithm.substring(7)) / 8];
			Future<Document> reply = request("SignatureRequest", V100, "<DigestValue>"
					+ Base64.getEncoder().encodeToString(digestValue) + "</DigestValue><DigestAlgorithm>"
					+ digestAlgorithm.value() + "</DigestAlgorithm>");
			// In this loop each signature asks for the PIN, naming the host of the start message's
			// application URL.
			assertEquals("Please enter the PIN of your eID card for www.example.be.", answer(Card.PIN, JOptionPane.OK_OPTION));
			Document response = reply.get();
			byte[] signatureValue = Card.binaries(response, "SignatureValue")[0];
			PublicKey publicKey = publicKey("NonRepudiationCertificate");
			// PSS is checked with the same digest for MGF1, a salt as long as the digest (e.g. 32
			// bytes for SHA-256) and trailer field 1.
			if (digestAlgorithm.value().endsWith("PSS")) {
				Signature signature = Signature.getInstance("RSASSA-PSS");
				signature.setParameter(new PSSParameterSpec(algorithm, "MGF1", new MGF1ParameterSpec(algorithm),
						digestValue.length, 1));
				signature.initVerify(publicKey);
				signature.update(data);
				assertTrue(signature.verify(signatureValue), digestAlgorithm.value());
			} else if (algorithm.startsWith("SHA")) {
				Signature signature = Signature.getInstance(algorithm.replace("-", "") + "withRSA");
				signature.initVerify(publicKey);
				signature.update(data);
				assertTrue(signature.verify(signatureValue), digestAlgorithm.value());
			} else {
				// RIPEMD: the DigestInfo holds the algorithm's object identifier 1.3.36.3.2.x.
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				// Decrypting with the public key removes the PKCS#1 v1.5 padding and leaves the
				// DigestInfo, which is then checked as hex.
				cipher.init(Cipher.DECRYPT_MODE, publicKey);
				String digestInfo = HexFormat.of().formatHex(cipher.doFinal(signatureValue));
				String oid = Map.of("RIPEMD-160", "01", "RIPEMD-128", "02", "RIPEMD-256", "03").get(algorithm);
				// The map gives the last byte of the object identifier for each RIPEMD length; the
				// DigestInfo must contain that identifier and end with the digest value that was
				// sent.
				assertTrue(digestInfo.contains("06052b240302" + oid + "0500"), digestInfo);
				assertTrue(digestInfo.endsWith(HexFormat.of().formatHex(digestValue)));
			}
			assertArrayEquals(Files.readAllBytes(reader.resolve("NonRepudiationCertificate")),
					Card.binaries(response, "Certificate")[0]);
		}
	}

	static final String SIGNATURE = "<DigestValue>2jmj7l5rSw0yVb/vlWAYkK/YBwk=</DigestValue><DigestAlgorithm>SHA-1</DigestAlgorithm>";

	@Test
	void signatureCancelAndSecureReader() throws Exception {
		Future<Document> reply = request("SignatureRequest", V100, SIGNATURE);
		answer(null, JOptionPane.CANCEL_OPTION);
		assertEquals("CancelResponse", reply.get().getDocumentElement().getLocalName());

		// On the plain reader the secure reader requirement fails, and the failure arrives wrapped
		// in a CardReaderContextException that names the reader.
		ExecutionException refused = assertThrows(ExecutionException.class, () -> request("SignatureRequest", V100,
				SIGNATURE + "<RequireSecureReader>true</RequireSecureReader>").get());
		assertEquals("card reader", ((CardReaderContextException) refused.getCause()).getCardReaderName());

		// The same card files, copied into a reader of this name and used through a new
		// Middleware, meet the requirement, and the signature is made once the PIN is entered.
		Path pinPadReader = Files.createDirectories(readers.resolve("Digipass 870 reader"));
		for (Path file : Files.newDirectoryStream(reader)) {
			Files.copy(file, pinPadReader.resolve(file.getFileName()));
		}
		System.setProperty("beid.reader", pinPadReader.toString());
		this.middleware = new Middleware();
		reply = request("SignatureRequest", V100, SIGNATURE + "<RequireSecureReader>true</RequireSecureReader>");
		answer(Card.PIN, JOptionPane.OK_OPTION);
		assertEquals(1, Card.binaries(reply.get(), "SignatureValue").length);
	}

	static final String AUTHENTICATION = "<Challenge>Y2hhbGxlbmdl</Challenge>";

	@Test
	void authenticationSignsTheResponseAndKeepsThePinUntilLogoff() throws Exception {
		Future<Document> reply = request("AuthenticationRequest", V100, AUTHENTICATION);
		// The first PIN entered is wrong, and the prompt comes back with a Wrong PIN prefix.
		answer("000000", JOptionPane.OK_OPTION);
		assertEquals("Wrong PIN. Please enter the PIN of your eID card for www.example.be.",
				answer(Card.PIN, JOptionPane.OK_OPTION));
		Document response = reply.get();
		// The reply echoes the decoded challenge and adds a 20-byte nonce and the application URL
		// from the start message.
		assertEquals("challenge", new String(Card.binaries(response, "Challenge")[0]));
		assertEquals(20, Card.binaries(response, "Nonce")[0].length);
		assertEquals("https://www.example.be/login", Card.text(response, "ApplicationUrl"));
		byte[] certificate = Card.binaries(response, "X509Certificate")[0];
		assertArrayEquals(Files.readAllBytes(reader.resolve("AuthentificationCertificate")), certificate);
		// The XML signature in the reply must verify with the key of the authentication
		// certificate that the reply carries.
		DOMValidateContext validateContext = new DOMValidateContext(
				KeySelector.singletonKeySelector(Card.certificate(certificate).getPublicKey()),
				response.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		validateContext.setProperty("org.jcp.xml.dsig.secureValidation", false);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext)
				.validate(validateContext));

		// Unlocked: no PIN asked; PostLogoff locks again after this one.
		request("AuthenticationRequest", V100, AUTHENTICATION + "<PostLogoff>true</PostLogoff>")
				.get(10, TimeUnit.SECONDS);
		// After the post-logoff request the card is locked again, so this request asks for the
		// PIN.
		reply = request("AuthenticationRequest", V100, AUTHENTICATION);
		answer(Card.PIN, JOptionPane.OK_OPTION);
		reply.get();
		// A pre-logoff request brings up a prompt even right after a PIN was entered; cancelling
		// it gives a CancelResponse.
		reply = request("AuthenticationRequest", V100, "<Challenge>AA==</Challenge><PreLogoff>true</PreLogoff>");
		answer(null, JOptionPane.CANCEL_OPTION);
		assertEquals("CancelResponse", reply.get().getDocumentElement().getLocalName());
	}

	@Test
	void applicationAuthenticationNamesTheApplication() throws Exception {
		byte[] data = "application".getBytes(StandardCharsets.UTF_8);
		// The SHA-256 digest of the data is sent, and the signature is checked with SHA256withRSA
		// against the authentication certificate's key.
		String digestValue = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
		Future<Document> reply = request("ApplicationAuthenticationRequest", V100,
				"<ApplicationName>Tax on web</ApplicationName><DigestValue>" + digestValue
						+ "</DigestValue><DigestAlgorithm>SHA-256</DigestAlgorithm>");
		// The prompt names the application, then the host in brackets.
		assertEquals("Please enter the PIN of your eID card for Tax on web (www.example.be).",
				answer(Card.PIN, JOptionPane.OK_OPTION));
		Document response = reply.get();
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(publicKey("AuthentificationCertificate"));
		signature.update(data);
		assertTrue(signature.verify(Card.binaries(response, "SignatureValue")[0]));
		assertEquals(3, Card.binaries(response, "Certificate").length);

		// Another application name brings up the prompt again; cancelling it gives a
		// CancelResponse.
		reply = request("ApplicationAuthenticationRequest", V100, "<ApplicationName>Tax</ApplicationName><DigestValue>"
				+ digestValue + "</DigestValue><DigestAlgorithm>SHA-256</DigestAlgorithm>");
		answer(null, JOptionPane.CANCEL_OPTION);
		assertEquals("CancelResponse", reply.get().getDocumentElement().getLocalName());

		// A blank application name fails; the IllegalArgumentException is the cause of the
		// exception that the future's ExecutionException carries.
		ExecutionException blank = assertThrows(ExecutionException.class, () -> request(
				"ApplicationAuthenticationRequest", V100, "<ApplicationName> </ApplicationName><DigestValue>"
						+ digestValue + "</DigestValue><DigestAlgorithm>SHA-256</DigestAlgorithm>").get());
		assertInstanceOf(IllegalArgumentException.class, blank.getCause().getCause());
	}

	@Test
	void languageOfTheFirstRequestReachingTheCard() throws Exception {
		Future<Document> reply = request("SignatureRequest", V100, "<Language>fr</Language>" + SIGNATURE);
		assertEquals("Veuillez introduire le code PIN de votre carte eID pour www.example.be.",
				answer(Card.PIN, JOptionPane.OK_OPTION));
		reply.get();
		// The second request asks for German, but the prompt stays French: the language of the
		// first request that reached the card holds.
		reply = request("SignatureRequest", V100, "<Language>de</Language>" + SIGNATURE);
		assertTrue(answer(null, JOptionPane.CANCEL_OPTION).startsWith("Veuillez"));
		reply.get();
	}

	@Test
	void noCardAsksToInsertOne(@TempDir Path emptyReader) throws Exception {
		// The property changes after start made this test's Middleware, and the request still goes
		// to the empty reader.
		System.setProperty("beid.reader", emptyReader.toString());
		Future<Document> reply = request("IdentificationRequest", V100, "");
		assertEquals("Please insert your eID card into the card reader.", answer(null, JOptionPane.OK_OPTION));
		// Asked again until the card is in.
		JOptionPane insertCard = prompt();
		for (Path file : Files.newDirectoryStream(reader)) {
			Files.copy(file, emptyReader.resolve(file.getFileName()));
		}
		answer(insertCard, null, JOptionPane.OK_OPTION);
		assertEquals("identity", new String(Card.binaries(reply.get(), "IdentityFile")[0]));

		// The test does not create this reader directory; with a new Middleware, cancelling the
		// prompt fails the request with a CancelledException as the direct cause.
		System.setProperty("beid.reader", readers.resolve("no card").toString());
		this.middleware = new Middleware();
		reply = request("IdentificationRequest", V100, "");
		answer(null, JOptionPane.CANCEL_OPTION);
		ExecutionException cancelled = assertThrows(ExecutionException.class, reply::get);
		assertInstanceOf(CancelledException.class, cancelled.getCause());
	}
}
