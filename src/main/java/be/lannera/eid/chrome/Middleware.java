/*
 * Bridges a browser extension's native-messaging JSON to an eID card. `run` parses each JSON
 * message with Gson into either a start message or a request message. A start message records the
 * calling application's URL and answers with version details. A request message carries an XML
 * protocol document whose namespace is version-checked, unmarshalled with JAXB and dispatched by
 * type to identification, signature, authentication or application-authentication handlers that
 * reach the card through `BeIDCardCache`. Each reply is turned back into XML, wrapped in a JSON
 * response message and written length-prefixed to standard output; the `applicationUrl` kept from
 * the start message feeds later authentication responses and the application name passed to card
 * operations.
 */
package be.lannera.eid.chrome;

import be.lannera.eid.chrome.json.AbstractMessage;
import be.lannera.eid.chrome.json.RequestMessage;
import be.lannera.eid.chrome.json.ResponseMessage;
import be.lannera.eid.chrome.json.StartMessage;
import be.lannera.eid.protocol.AddressType;
import be.lannera.eid.protocol.ApplicationAuthenticationRequestType;
import be.lannera.eid.protocol.ApplicationAuthenticationResponseType;
import be.lannera.eid.protocol.AuthenticationRequestType;
import be.lannera.eid.protocol.AuthenticationResponseType;
import be.lannera.eid.protocol.CancelResponseType;
import be.lannera.eid.protocol.CertificateChainType;
import be.lannera.eid.protocol.DigestAlgorithmType;
import be.lannera.eid.protocol.FinishRequestType;
import be.lannera.eid.protocol.IdentificationResponseType;
import be.lannera.eid.protocol.LanguageType;
import be.lannera.eid.protocol.ObjectFactory;
import be.lannera.eid.protocol.RequestType;
import be.lannera.eid.protocol.SignatureRequestType;
import be.lannera.eid.protocol.SignatureResponseType;
import be.lannera.eid.protocol.VersionResponseType;
import be.lannera.eid.protocol.v110.IdentificationRequestType;
import be.fedict.commons.eid.client.BeIDCard;
import be.fedict.commons.eid.client.FileType;
import be.fedict.commons.eid.client.impl.BeIDDigest;
import be.fedict.commons.eid.client.impl.CCID;
import be.fedict.commons.eid.client.spi.UserCancelledException;
import be.fedict.commons.eid.jca.BeIDKeyStoreParameter;
import be.fedict.commons.eid.jca.BeIDProvider;
import be.fedict.commons.eid.jca.UserCancelledSignatureException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.awt.Desktop;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Also serves as the listener of the update dialog's download button, so `actionPerformed` is
 * reached only from `checkProtocolVersion`.
 */
public class Middleware implements ActionListener {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(Middleware.class);

	/**
	 * Source of the card for every request handler; also receives the request language and is
	 * asked to hide its progress once a handler returns.
	 */
	private final BeIDCardCache beIDCardCache;

	/**
	 * Builds the base-namespace protocol objects, including the `CertificateChainType` and
	 * `AddressType` values that the v110 identification response also uses.
	 */
	private final ObjectFactory objectFactory;

	private final be.lannera.eid.protocol.v110.ObjectFactory v110ObjectFactory;

	/**
	 * Both the unmarshaller and the marshaller come from one `JAXBContext` covering both object
	 * factories, so a single instance handles base and v110 documents alike.
	 */
	private final Unmarshaller unmarshaller;

	private final Marshaller marshaller;

	/**
	 * Polymorphic JSON codec: the `type` property selects the `AbstractMessage` subclass on read
	 * and is written back on output.
	 */
	private final Gson gson;

	/**
	 * Set only when an incoming request uses a protocol version this build does not list;
	 * `getDownloadUrl` builds the installer name from it.
	 */
	private String newProtocolVersion;

	private final SecureRandom secureRandom;

	/**
	 * Set by each start message and stays null until one arrives; request handlers read it
	 * afterwards.
	 */
	private String applicationUrl;

	/**
	 * Identity transformer used to serialize the signed authentication DOM, which the JAXB
	 * marshaller cannot emit after signing.
	 */
	private final Transformer transformer;

	private final DocumentBuilder documentBuilder;

	static {
		// Registers three reader model names with `CCID` once, when the class loads, before any
		// card access happens.
		CCID.addPPDUName("digipass 870");
		CCID.addPPDUName("digipass 875");
		CCID.addPPDUName("digipass 920");
	}

	/**
	 * Builds all codecs and XML tooling once, so each message reuses the same marshaller, parser
	 * and random source.
	 */
	public Middleware() throws Exception {
		this.beIDCardCache = new BeIDCardCache();
		this.objectFactory = new ObjectFactory();
		this.v110ObjectFactory = new be.lannera.eid.protocol.v110.ObjectFactory();

		JAXBContext jaxbContext = JAXBContext.newInstance(
				ObjectFactory.class,
				be.lannera.eid.protocol.v110.ObjectFactory.class);
		this.unmarshaller = jaxbContext.createUnmarshaller();
		this.marshaller = jaxbContext.createMarshaller();

		GsonBuilder gsonBuilder = new GsonBuilder();
		// Maps each of the three JSON `type` strings to its message class; a message whose `type`
		// matches none of them cannot be turned into a concrete subclass.
		TypeAdapterFactory typeAdapterFactory = RuntimeTypeAdapterFactory
				.of(AbstractMessage.class, "type")
				.registerSubtype(RequestMessage.class,
						"eid-chrome-extension-request")
				.registerSubtype(StartMessage.class,
						"eid-chrome-extension-start")
				.registerSubtype(ResponseMessage.class,
						"eid-chrome-extension-response");
		gsonBuilder.registerTypeAdapterFactory(typeAdapterFactory);
		this.gson = gsonBuilder.create();

		this.secureRandom = new SecureRandom();

		// Registers the provider only if no provider of that name exists, so building a second
		// instance does not add a duplicate; the `BeID` `KeyStore` used during authentication
		// depends on it.
		if (null == Security.getProvider("BeIDProvider")) {
			LOGGER.debug("adding BeIDProvider");
			Security.addProvider(new BeIDProvider());
		}

		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		this.transformer = transformerFactory.newTransformer();

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// Namespace awareness is required because `handleRequestMessage` reads the root element's
		// namespace URI to find the protocol version, and XML signing works on this DOM.
		documentBuilderFactory.setNamespaceAware(true);
		// Turning this feature on makes the parser reject any request document that contains a
		// DOCTYPE declaration.
		documentBuilderFactory.setFeature(
				"http://apache.org/xml/features/disallow-doctype-decl", true);
		this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
	}

	/**
	 * Handles one JSON message and returns its stop flag: the request's `stop` element, the start
	 * message's stop value, or true for an unrecognised message type; false is also returned when
	 * the JSON cannot be parsed.
	 */
	public boolean run(String jsonInput) throws Exception {
		LOGGER.debug("iteration");

		AbstractMessage abstractMessage;
		try {
			abstractMessage = this.gson.fromJson(jsonInput,
					AbstractMessage.class);
		} catch (JsonParseException e) {
			LOGGER.error("JSON parser error: " + e.getMessage());
			return false;
		}

		// Any failure while handling a request is re-raised wrapped in
		// `CardReaderContextException` together with the currently found card, so the card context
		// travels with the error; with no card found, the original exception is rethrown
		// unchanged.
		if (abstractMessage instanceof RequestMessage) {
			RequestMessage requestMessage = (RequestMessage) abstractMessage;
			try {
				return handleRequestMessage(requestMessage);
			} catch (Exception e) {
				BeIDCard beidCard = this.beIDCardCache.findBeIDCard();
				if (null == beidCard) {
					throw e;
				}
				throw new CardReaderContextException(e, beidCard);
			}
		}
		// Start messages are not wrapped like requests, so their failures propagate as is.
		if (abstractMessage instanceof StartMessage) {
			StartMessage startMessage = (StartMessage) abstractMessage;
			return handleStartMessage(startMessage);
		}

		LOGGER.error("JSON parser gave us an unsupported type: "
				+ abstractMessage.getClass().getName());
		return true;
	}

	/**
	 * Parses the request XML to DOM first so the namespace can be checked before JAXB
	 * unmarshalling, then dispatches on the concrete request type, writes the response, and
	 * returns the request's stop flag.
	 */
	private boolean handleRequestMessage(RequestMessage requestMessage)
			throws Exception {

		InputSource inputSource = new InputSource(new StringReader(
				requestMessage.getData()));
		Document requestDocument = this.documentBuilder.parse(inputSource);

		Element documentElement = requestDocument.getDocumentElement();
		String protocolNamespace = documentElement.getNamespaceURI();
		LOGGER.debug("protocol namespace: {}", protocolNamespace);
		// May block on a modal update dialog when the version is unknown; processing continues
		// here only after that dialog is closed without pressing download.
		checkProtocolVersion(protocolNamespace);
		JAXBElement<RequestType> requestElement = (JAXBElement<RequestType>) this.unmarshaller
				.unmarshal(requestDocument);

		RequestType request = requestElement.getValue();

		// Absent (null) `Boolean` flags count as false throughout this class, so only an explicit
		// true enables an option.
		boolean stop = false;
		if (null != request.isStop() && request.isStop()) {
			stop = true;
		}

		// An explicit error flag raises `ForcedRuntimeException` before any card work, which `run`
		// then wraps like any other failure.
		if (null != request.isError() && request.isError()) {
			throw new ForcedRuntimeException();
		}

		// The language is pushed into the card cache before dispatch so that card dialogs raised
		// by the handler use it.
		if (null != request.getLanguage()) {
			Locale locale = getLocale(request.getLanguage());
			this.beIDCardCache.setLocale(locale);
		}

		Object responseObject = null;
		if (request instanceof AuthenticationRequestType) {
			LOGGER.debug("AuthenticationRequest");
			AuthenticationRequestType authenticationRequest = (AuthenticationRequestType) request;
			responseObject = handleAuthenticationRequest(authenticationRequest);
		} else if (request instanceof FinishRequestType) {
			LOGGER.debug("finished");
			System.exit(0);
		} else if (request instanceof IdentificationRequestType) {
			LOGGER.debug("IdentificationRequest v 1.1.0");
			IdentificationRequestType identificationRequest = (IdentificationRequestType) request;
			responseObject = handleIdentificationRequestV110(identificationRequest);
		} else if (request instanceof be.lannera.eid.protocol.IdentificationRequestType) {
			LOGGER.debug("IdentificationRequest");
			be.lannera.eid.protocol.IdentificationRequestType identificationRequest = (be.lannera.eid.protocol.IdentificationRequestType) request;
			responseObject = handleIdentificationRequest(identificationRequest);
		} else if (request instanceof SignatureRequestType) {
			SignatureRequestType signatureRequest = (SignatureRequestType) request;
			responseObject = handleSignatureRequest(signatureRequest);
		} else if (request instanceof ApplicationAuthenticationRequestType) {
			ApplicationAuthenticationRequestType applicationAuthenticationRequest = (ApplicationAuthenticationRequestType) request;
			responseObject = handleApplicationAuthenticationRequest(applicationAuthenticationRequest);
		} else {
			throw new IllegalArgumentException("unsupported request: "
					+ request.getClass().getName());
		}

		// Reached only when a handler returns normally, including with a cancel response;
		// exceptions skip it.
		this.beIDCardCache.hideProgress();

		StringWriter responseMessageWriter = new StringWriter();

		// Handlers return either a JAXB element, marshalled directly, or a DOM document (a signed
		// authentication response), serialized through the transformer.
		if (responseObject instanceof JAXBElement) {
			this.marshaller.marshal(responseObject, responseMessageWriter);
		} else if (responseObject instanceof Document) {
			Document responseDocument = (Document) responseObject;
			Source source = new DOMSource(responseDocument);
			this.transformer.transform(source, new StreamResult(
					responseMessageWriter));
		}

		ResponseMessage outputMessage = new ResponseMessage(
				responseMessageWriter.getBuffer().toString());
		String jsonOutput = this.gson.toJson(outputMessage,
				AbstractMessage.class);
		outputData(jsonOutput);

		return stop;
	}

	/**
	 * Strips the length of the protocol namespace prefix from the front of the namespace URI to
	 * get the version. For example, `urn:be:e-contract:eid:protocol:1.1.0` yields `1.1.0`. A
	 * version that `Version` lists returns at once; otherwise the version is remembered and a
	 * modal, always-on-top update dialog is shown.
	 */
	private void checkProtocolVersion(String protocolNamespace) {
		String protocolVersion = protocolNamespace.substring(
				"urn:be:e-contract:eid:protocol:".length(),
				protocolNamespace.length());
		LOGGER.debug("protocol version: {}", protocolVersion);

		Version version = new Version();

		if (version.getProtocolVersions().contains(protocolVersion)) {
			return;
		}

		this.newProtocolVersion = protocolVersion;

		JDialog dialog = new JDialog((Frame) null, "Update eID Chrome Middleware", true);
		dialog.setAlwaysOnTop(true);
		// Anonymous panel overriding `getInsets` to leave 20 pixels left and right and 10 below
		// around the message.
		JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT)) {
			@Override
			public Insets getInsets() {
				return new Insets(0, 20, 10, 20);
			}
		};
		JPanel boxPanel = new JPanel(new GridLayout(3, 1));
		boxPanel.add(new JLabel("You have an old version of the eID Chrome Middleware installed."));
		boxPanel.add(new JLabel("Please update the eID Chrome Middleware to version: " + protocolVersion));
		JPanel buttonPanel = new JPanel();
		JButton downloadButton = new JButton("Download version "
				+ protocolVersion);
		downloadButton.addActionListener(this);
		buttonPanel.add(downloadButton);
		boxPanel.add(buttonPanel);
		mainPanel.add(boxPanel);
		dialog.getContentPane().add(mainPanel);
		dialog.pack();

		GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice graphicsDevice = graphicsEnvironment.getDefaultScreenDevice();
		DisplayMode displayMode = graphicsDevice.getDisplayMode();
		int screenWidth = displayMode.getWidth();
		int screenHeight = displayMode.getHeight();
		int dialogWidth = dialog.getWidth();
		int dialogHeight = dialog.getHeight();
		// Centres the packed dialog on the default screen. For example, a 1920x1080 display and a
		// 500x120 dialog place it at (710, 480).
		dialog.setLocation((screenWidth - dialogWidth)/2, (screenHeight - dialogHeight) /2);
		// `setVisible` on a modal dialog blocks this thread until the dialog is hidden.
		dialog.setVisible(true);
	}

	/**
	 * Signs the supplied digest with the non-repudiation key and returns the signature with the
	 * signing certificate chain; a user cancellation becomes a cancel response instead.
	 */
	private JAXBElement handleSignatureRequest(
			SignatureRequestType signatureRequest) throws Exception {
		BeIDCard beIDCard = this.beIDCardCache.getBeIDCard();
		// Secure-reader enforcement stays off unless the request sets it explicitly.
		boolean requireSecureReader = false;
		if (null != signatureRequest.isRequireSecureReader()) {
			requireSecureReader = signatureRequest.isRequireSecureReader();
		}

		byte[] signatureValue;
		try {
			signatureValue = beIDCard.sign(signatureRequest.getDigestValue(),
				getBeIDDigest(signatureRequest.getDigestAlgorithm()),
				FileType.NonRepudiationCertificate, requireSecureReader,
				getApplicationName());
		} catch (UserCancelledException e) {
			// A cancelled signature returns before the post-logoff step, so no logoff is attempted
			// in that case.
			CancelResponseType cancelResponse = this.objectFactory.createCancelResponseType();
			return this.objectFactory.createCancelResponse(cancelResponse);
		}

		// A failed logoff is only logged, so a signature already produced is still returned.
		if (null != signatureRequest.isPostLogoff()
				&& signatureRequest.isPostLogoff()) {
			try {
				beIDCard.logoff();
			} catch (Exception e) {
				LOGGER.warn("logoff failed");
			}
		}

		SignatureResponseType signatureResponse = this.objectFactory
				.createSignatureResponseType();
		signatureResponse.setSignatureValue(signatureValue);
		List<X509Certificate> signCertificateChain = beIDCard
				.getSigningCertificateChain();
		CertificateChainType certificateChain = this.objectFactory
				.createCertificateChainType();
		signatureResponse.setCertificateChain(certificateChain);
		// Certificates are added in the chain order the card returns, each as its encoded bytes.
		for (X509Certificate certificate : signCertificateChain) {
			certificateChain.getCertificate().add(certificate.getEncoded());
		}

		return this.objectFactory.createSignatureResponse(signatureResponse);
	}

	/**
	 * Reads the identity file and its signature file plus the RRN certificate chain in every case,
	 * then adds the address files, photo and signing chain only when their flags are true.
	 */
	private JAXBElement handleIdentificationRequest(
			be.lannera.eid.protocol.IdentificationRequestType identificationRequest)
			throws Exception {
		BeIDCard beIDCard = this.beIDCardCache.getBeIDCard();

		IdentificationResponseType identificationResponse = this.objectFactory
				.createIdentificationResponseType();

		byte[] identityFile = beIDCard.readFile(FileType.Identity);
		identificationResponse.setIdentityFile(identityFile);
		byte[] identitySignatureFile = beIDCard
				.readFile(FileType.IdentitySignature);
		identificationResponse.setIdentitySignatureFile(identitySignatureFile);

		CertificateChainType certificateChain = this.objectFactory
				.createCertificateChainType();
		identificationResponse.setCertificateChain(certificateChain);
		List<X509Certificate> rrnCertificateChain = beIDCard
				.getRRNCertificateChain();
		for (X509Certificate certificate : rrnCertificateChain) {
			certificateChain.getCertificate().add(certificate.getEncoded());
		}

		if (null != identificationRequest.isIncludeAddress()
				&& identificationRequest.isIncludeAddress()) {
			AddressType address = this.objectFactory.createAddressType();
			identificationResponse.setAddress(address);

			byte[] addressFile = beIDCard.readFile(FileType.Address);
			address.setAddressFile(addressFile);
			byte[] addressSignatureFile = beIDCard
					.readFile(FileType.AddressSignature);
			address.setAddressSignatureFile(addressSignatureFile);
		}

		if (null != identificationRequest.isIncludePhoto()
				&& identificationRequest.isIncludePhoto()) {
			byte[] photo = beIDCard.readFile(FileType.Photo);
			identificationResponse.setPhoto(photo);
		}

		if (null != identificationRequest
				.isIncludeSigningCertificateChain()
				&& identificationRequest.isIncludeSigningCertificateChain()) {
			List<X509Certificate> signingCertificates = beIDCard
					.getSigningCertificateChain();
			CertificateChainType signingCertificateChain = this.objectFactory
					.createCertificateChainType();
			identificationResponse
					.setSigningCertificateChain(signingCertificateChain);
			for (X509Certificate certificate : signingCertificates) {
				signingCertificateChain.getCertificate().add(
						certificate.getEncoded());
			}
		}

		return this.objectFactory
				.createIdentificationResponse(identificationResponse);
	}

	/**
	 * Same steps as the base identification handler but builds a v110 response and can also
	 * include the authentication certificate chain; the shared chain and address types come from
	 * the base object factory.
	 */
	private Object handleIdentificationRequestV110(
			IdentificationRequestType identificationRequest) throws Exception {
		BeIDCard beIDCard = this.beIDCardCache.getBeIDCard();

		be.lannera.eid.protocol.v110.IdentificationResponseType identificationResponse = this.v110ObjectFactory
				.createIdentificationResponseType();

		byte[] identityFile = beIDCard.readFile(FileType.Identity);
		identificationResponse.setIdentityFile(identityFile);
		byte[] identitySignatureFile = beIDCard
				.readFile(FileType.IdentitySignature);
		identificationResponse.setIdentitySignatureFile(identitySignatureFile);

		CertificateChainType certificateChain = this.objectFactory
				.createCertificateChainType();
		identificationResponse.setCertificateChain(certificateChain);
		List<X509Certificate> rrnCertificateChain = beIDCard
				.getRRNCertificateChain();
		for (X509Certificate certificate : rrnCertificateChain) {
			certificateChain.getCertificate().add(certificate.getEncoded());
		}

		if (null != identificationRequest.isIncludeAddress()
				&& identificationRequest.isIncludeAddress()) {
			AddressType address = this.objectFactory.createAddressType();
			identificationResponse.setAddress(address);

			byte[] addressFile = beIDCard.readFile(FileType.Address);
			address.setAddressFile(addressFile);
			byte[] addressSignatureFile = beIDCard
					.readFile(FileType.AddressSignature);
			address.setAddressSignatureFile(addressSignatureFile);
		}

		if (null != identificationRequest.isIncludePhoto()
				&& identificationRequest.isIncludePhoto()) {
			byte[] photo = beIDCard.readFile(FileType.Photo);
			identificationResponse.setPhoto(photo);
		}

		if (null != identificationRequest
				.isIncludeSigningCertificateChain()
				&& identificationRequest.isIncludeSigningCertificateChain()) {
			List<X509Certificate> signingCertificates = beIDCard
					.getSigningCertificateChain();
			CertificateChainType signingCertificateChain = this.objectFactory
					.createCertificateChainType();
			identificationResponse
					.setSigningCertificateChain(signingCertificateChain);
			for (X509Certificate certificate : signingCertificates) {
				signingCertificateChain.getCertificate().add(
						certificate.getEncoded());
			}
		}

		if (null != identificationRequest
				.isIncludeAuthenticationCertificateChain()
				&& identificationRequest
						.isIncludeAuthenticationCertificateChain()) {
			List<X509Certificate> authnCertificates = beIDCard
					.getAuthenticationCertificateChain();
			CertificateChainType authnCertificateChain = this.objectFactory
					.createCertificateChainType();
			identificationResponse
					.setAuthenticationCertificateChain(authnCertificateChain);
			for (X509Certificate certificate : authnCertificates) {
				authnCertificateChain.getCertificate().add(
						certificate.getEncoded());
			}
		}

		return this.v110ObjectFactory
				.createIdentificationResponse(identificationResponse);
	}

	/**
	 * Builds an authentication response echoing the challenge with a fresh nonce and the
	 * application URL, marshals it into a DOM, and signs it in place with the card's
	 * authentication key as an enveloped XML signature; it returns the signed document, or a
	 * cancel response when the user cancels signing.
	 */
	private Object handleAuthenticationRequest(
			AuthenticationRequestType authenticationRequest) throws Exception {
		BeIDCard beIDCard = this.beIDCardCache.getBeIDCard();
		// The pre-logoff is optional and its failure is only logged, so authentication still
		// proceeds.
		if (null != authenticationRequest.isPreLogoff()
				&& authenticationRequest.isPreLogoff()) {
			try {
				beIDCard.logoff();
			} catch (Exception e) {
				LOGGER.warn("logoff failed");
			}
		}

		AuthenticationResponseType authenticationResponse = this.objectFactory
				.createAuthenticationResponseType();
		authenticationResponse.setChallenge(authenticationRequest.getChallenge());
		// The nonce is 20 random bytes from the shared `SecureRandom`, generated anew for each
		// authentication.
		byte[] nonce = new byte[20];
		this.secureRandom.nextBytes(nonce);
		authenticationResponse.setNonce(nonce);
		// Carries the URL from the last start message, or null when none has arrived yet.
		authenticationResponse.setApplicationUrl(this.applicationUrl);

		Document responseDocument = this.documentBuilder.newDocument();

		this.marshaller.marshal(this.objectFactory
				.createAuthenticationResponse(authenticationResponse),
				responseDocument);

		// The `BeID` key store type comes from the provider registered in the constructor, and
		// loading it with this parameter binds it to the same card the cache returned.
		KeyStore keyStore = KeyStore.getInstance("BeID");
		BeIDKeyStoreParameter keyStoreParameter = new BeIDKeyStoreParameter();
		keyStoreParameter.setBeIDCard(beIDCard);
		// Post-logoff is delegated to the key store, and a failing logoff is allowed so it cannot
		// turn a completed signature into an error.
		if (null != authenticationRequest.isPostLogoff()
				&& authenticationRequest.isPostLogoff()) {
			keyStoreParameter.setLogoff(true);
			keyStoreParameter.setAllowFailingLogoff(true);
		}
		keyStoreParameter.setApplicationName(getApplicationName());
		keyStore.load(keyStoreParameter);

		// The authentication key is fetched by its alias with no password.
		PrivateKey authnPrivateKey = (PrivateKey) keyStore.getKey(
				"Authentication", null);

		// Using the root element as the parent appends the `Signature` element inside the response
		// root.
		XMLSignContext domSignContext = new DOMSignContext(authnPrivateKey,
				responseDocument.getDocumentElement());

		XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory
				.getInstance("DOM");

		List<Reference> references = new LinkedList<>();
		List<Transform> transforms = new LinkedList<>();
		// The enveloped-signature transform excludes the `Signature` element itself from the
		// digest, and exclusive canonicalization follows it.
		transforms.add(xmlSignatureFactory
				.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
						(TransformParameterSpec) null));
		transforms.add(xmlSignatureFactory
				.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#",
						(C14NMethodParameterSpec) null));
		// The empty reference URI makes the digest cover the whole response document.
		Reference reference = xmlSignatureFactory.newReference("",
				xmlSignatureFactory.newDigestMethod(
						"http://www.w3.org/2000/09/xmldsig#sha1", null),
				transforms, null, null);
		references.add(reference);

		// `SignedInfo` is canonicalized with inclusive C14N with comments and signed with
		// RSA-SHA1.
		SignedInfo signedInfo = xmlSignatureFactory
				.newSignedInfo(xmlSignatureFactory
						.newCanonicalizationMethod(
								"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
								(C14NMethodParameterSpec) null), xmlSignatureFactory
						.newSignatureMethod(
								"http://www.w3.org/2000/09/xmldsig#rsa-sha1",
								null), references);

		KeyInfoFactory keyInfoFactory = xmlSignatureFactory.getKeyInfoFactory();
		// `KeyInfo` carries the card's full authentication certificate chain so a verifier can
		// find the signing certificate in the document.
		X509Data x509Data = keyInfoFactory.newX509Data(beIDCard
				.getAuthenticationCertificateChain());
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections
				.singletonList(x509Data));

		XMLSignature xmlSignature = xmlSignatureFactory.newXMLSignature(
				signedInfo, keyInfo);

		try {
			xmlSignature.sign(domSignContext);
		} catch (XMLSignatureException e) {
			// The key store signals a user cancel as the cause of the `XMLSignatureException`;
			// only that cause becomes a cancel response, and every other signing error is
			// rethrown.
			if (e.getCause() instanceof UserCancelledSignatureException) {
				LOGGER.debug("user cancelled the eID operation");
				CancelResponseType cancelResponse = this.objectFactory.createCancelResponseType();
				return this.objectFactory.createCancelResponse(cancelResponse);
			}
			throw e;
		}

		return responseDocument;
	}

	/**
	 * Records the application URL, replies with a version response combining the extension's
	 * reported details and this runtime's details, and returns true only when the start message's
	 * stop value is true.
	 */
	private boolean handleStartMessage(StartMessage startMessage)
			throws Exception {
		this.applicationUrl = startMessage.getApplicationUrl();

		Version version = new Version();

		VersionResponseType versionResponse = this.objectFactory
				.createVersionResponseType();
		versionResponse.setExtensionVersion(startMessage.getExtensionVersion());
		versionResponse.setUserAgent(startMessage.getUserAgent());
		versionResponse.setMiddlewareVersion(version.getVersion());
		versionResponse.setJavaVersion(version.getJavaVersion());
		versionResponse.setJavaVendor(version.getJavaVendor());
		versionResponse.setOperatingSystem(version.getOperatingSystem());
		versionResponse.setOperatingSystemVersion(version
				.getOperatingSystemVersion());
		versionResponse.setOperatingSystemArchitecture(version
				.getOperatingSystemArchitecture());

		StringWriter responseMessageWriter = new StringWriter();
		this.marshaller.marshal(
				this.objectFactory.createVersionResponse(versionResponse),
				responseMessageWriter);

		ResponseMessage outputMessage = new ResponseMessage(
				responseMessageWriter.getBuffer().toString());
		String jsonOutput = this.gson.toJson(outputMessage,
				AbstractMessage.class);
		outputData(jsonOutput);

		if (null != startMessage.getStop() && startMessage.getStop()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps each protocol digest algorithm one-to-one to the card library's digest; a value with no
	 * case here throws `IllegalArgumentException`.
	 */
	private BeIDDigest getBeIDDigest(DigestAlgorithmType digestAlgo) {
		switch (digestAlgo) {
		case SHA_1:
			return BeIDDigest.SHA_1;
		case SHA_224:
			return BeIDDigest.SHA_224;
		case SHA_256:
			return BeIDDigest.SHA_256;
		case SHA_384:
			return BeIDDigest.SHA_384;
		case SHA_512:
			return BeIDDigest.SHA_512;
		case RIPEMD_128:
			return BeIDDigest.RIPEMD_128;
		case RIPEMD_160:
			return BeIDDigest.RIPEMD_160;
		case RIPEMD_256:
			return BeIDDigest.RIPEMD_256;
		case SHA_1_PSS:
			return BeIDDigest.SHA_1_PSS;
		case SHA_256_PSS:
			return BeIDDigest.SHA_256_PSS;
		}
		throw new IllegalArgumentException("unsupported digest algo: "
				+ digestAlgo);
	}

	// Native messaging framing: 4-byte length in native byte order, then the UTF-8 JSON.
	private void outputData(String json) throws Exception {
		// The prefix counts UTF-8 bytes, not characters. For example, a 300-byte JSON body
		// produces the prefix bytes `2C 01 00 00` on a little-endian machine.
		byte[] data = json.getBytes("UTF-8");
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.order(ByteOrder.nativeOrder());
		byteBuffer.putInt(data.length);
		byteBuffer.flip();
		// Writes the whole 4-byte backing array; the flip does not change what is written.
		IOUtils.write(byteBuffer.array(), System.out);
		IOUtils.write(data, System.out);
	}

	/**
	 * Maps the protocol language to a `Locale`. `Locale` has no Dutch constant, so Dutch is built
	 * from its language code, and `PLATFORM` uses the JVM default locale.
	 */
	private Locale getLocale(LanguageType language) {
		switch (language) {
		case NL:
			return new Locale("nl");
		case FR:
			return Locale.FRENCH;
		case EN:
			return Locale.ENGLISH;
		case DE:
			return Locale.GERMAN;
		case PLATFORM:
			return Locale.getDefault();
		}
		throw new IllegalArgumentException("unsupported language: " + language);
	}

	/**
	 * Tries to open the installer download in the system browser. When browsing is unsupported or
	 * fails, it shows the address in a dialog instead, and in every case it then exits with status
	 * 1.
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		if (false == Desktop.isDesktopSupported()) {
			showManualDownloadDialog();
			return;
		}
		Desktop desktop = Desktop.getDesktop();
		if (false == desktop.isSupported(Desktop.Action.BROWSE)) {
			showManualDownloadDialog();
			return;
		}

		String downloadUrl = getDownloadUrl();

		try {
			desktop.browse(new URI(downloadUrl));
		} catch (IOException | URISyntaxException ex) {
			showManualDownloadDialog();
		}
		System.exit(1);
	}

	/**
	 * Builds the installer address from the unsupported protocol version, choosing an `exe`
	 * installer when the OS name starts with `Windows` and a `jar` otherwise.
	 */
	private String getDownloadUrl() {
		String downloadUrl = "https://www.middleware-downloads.example/eid-chrome/releases/eid-chrome-mw-install-"
				+ this.newProtocolVersion + "-installer.";
		String osName = System.getProperty("os.name");
		if (osName.startsWith("Windows")) {
			downloadUrl += "exe";
		} else {
			downloadUrl += "jar";
		}
		return downloadUrl;
	}

	/**
	 * Blocks until the user dismisses the message, so `actionPerformed` exits only afterwards.
	 */
	private void showManualDownloadDialog() {
		String downloadUrl = getDownloadUrl();
		JOptionPane
				.showMessageDialog(
						null,
						downloadUrl,
						"Try a manual download",
						JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns the host part of the application URL from the start message, or null when none was
	 * received or it cannot be parsed as a URL; this host is the application name given to card
	 * operations.
	 */
	private String getApplicationName() {
		if (null == this.applicationUrl) {
			return null;
		}
		URL applicationURL;
		try {
			applicationURL = new URL(this.applicationUrl);
		} catch (MalformedURLException ex) {
			return null;
		}
		return applicationURL.getHost();
	}

	/**
	 * Signs the supplied digest with the authentication key under a caller-supplied application
	 * name and returns the signature with the authentication certificate chain. A user
	 * cancellation returns a cancel response instead.
	 */
	private JAXBElement handleApplicationAuthenticationRequest(
			ApplicationAuthenticationRequestType applicationAuthenticationRequest)
			throws Exception {
		BeIDCard beIDCard = this.beIDCardCache.getBeIDCard();
		// This logoff runs before the name checks and outside any catch, so a logoff failure
		// aborts the request.
		beIDCard.logoff();
		// A null or whitespace-only application name is rejected with the same message.
		if (null == applicationAuthenticationRequest.getApplicationName()) {
			throw new IllegalArgumentException("missing ApplicationName");
		}
		if (applicationAuthenticationRequest.getApplicationName().trim()
				.isEmpty()) {
			throw new IllegalArgumentException("missing ApplicationName");
		}
		// Appends the URL host in parentheses. For example, name `Portal` with host `example.org`
		// becomes `Portal (example.org)`.
		String applicationName = applicationAuthenticationRequest
				.getApplicationName() + " (" + getApplicationName() + ")";

		byte[] signatureValue;
		try {
			// The secure-reader flag is always false here, unlike the signature request, which
			// takes it from the request.
			signatureValue = beIDCard.sign(
					applicationAuthenticationRequest.getDigestValue(),
					getBeIDDigest(applicationAuthenticationRequest
							.getDigestAlgorithm()),
					FileType.AuthentificationCertificate, false, applicationName);
		} catch (UserCancelledException e) {
			CancelResponseType cancelResponse = this.objectFactory.createCancelResponseType();
			return this.objectFactory.createCancelResponse(cancelResponse);
		}

		// As with signatures, a failing post-logoff is only logged and the signature is still
		// returned.
		if (null != applicationAuthenticationRequest.isPostLogoff()
				&& applicationAuthenticationRequest.isPostLogoff()) {
			try {
				beIDCard.logoff();
			} catch (Exception e) {
				LOGGER.warn("logoff failed");
			}
		}

		ApplicationAuthenticationResponseType applicationAuthenticationResponse = this.objectFactory
				.createApplicationAuthenticationResponseType();
		applicationAuthenticationResponse.setSignatureValue(signatureValue);
		List<X509Certificate> authCertificateChain = beIDCard
				.getAuthenticationCertificateChain();
		CertificateChainType certificateChain = this.objectFactory
				.createCertificateChainType();
		applicationAuthenticationResponse.setCertificateChain(certificateChain);
		for (X509Certificate certificate : authCertificateChain) {
			certificateChain.getCertificate().add(certificate.getEncoded());
		}

		return this.objectFactory
				.createApplicationAuthenticationResponse(applicationAuthenticationResponse);
	}
}
