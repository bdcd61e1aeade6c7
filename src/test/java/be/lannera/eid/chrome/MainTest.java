/*
 * End-to-end tests that run the program in a child JVM behind stubs/Browser.java, the way the
 * browser starts it. browse writes the messages one per line to Browser, which frames each one for
 * the program and prints each framed reply as a line, with the exit status last; browse turns the
 * JSON lines back into their XML data. The tests check the replies, how many came and the exit
 * status. ClickDownload wraps Main to act as the user of the update dialog.
 */
package be.lannera.eid.chrome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.lannera.eid.chrome.json.ResponseMessage;

import com.google.gson.Gson;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Runs the program as the browser does, through the browser stand-in.
 */
class MainTest {

	/**
	 * The stop field is filled in with true or false; the non-ASCII user agent checks that message
	 * lengths count bytes.
	 */
	static final String START = "{\"type\":\"eid-chrome-extension-start\",\"applicationUrl\":\"https://www.example.be/\","
			+ "\"extensionVersion\":\"1.2\",\"userAgent\":\"Navigateur été\",\"stop\":%s}";

	/**
	 * A fresh directory per test serves as the card reader passed with -Dbeid.reader and holds the
	 * program's log.
	 */
	@TempDir
	Path reader;

	static String request(String xml) {
		return new Gson().toJson(Map.of("type", "eid-chrome-extension-request", "data", xml));
	}

	/**
	 * Sends the messages; returns the replies' XML and, last, the exit status line. What the
	 * program logs goes to the file "log" in the reader.
	 */
	List<String> browse(String mainClass, String... messages) throws Exception {
		// The running JVM's java launcher runs Browser.java from source and, passed on as
		// Browser's command, starts the program with this test's class path.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process process = new ProcessBuilder(java, "stubs/Browser.java", java, "-Dbeid.reader=" + this.reader,
				"-cp", System.getProperty("java.class.path"), mainClass)
				.redirectError(this.reader.resolve("log").toFile()).start();
		process.getOutputStream().write((String.join("\n", messages) + "\n").getBytes(StandardCharsets.UTF_8));
		// Closing the input lets Browser reach its end and close the program's input in turn,
		// which endOfInputEndsTheProgram depends on.
		process.getOutputStream().close();
		// On a timeout the descendants, Browser and the program it started, are destroyed so a
		// hung program fails the test instead of blocking it.
		if (false == process.waitFor(60, TimeUnit.SECONDS)) {
			process.descendants().forEach(ProcessHandle::destroy);
			throw new AssertionError("the program did not end");
		}
		List<String> output = new ArrayList<>();
		for (String line : new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
			// Lines starting with a brace are replies; the other line is the exit status, kept as
			// it is.
			output.add(line.startsWith("{") ? new Gson().fromJson(line, ResponseMessage.class).getData() : line);
		}
		return output;
	}

	@Test
	void startRepliesWithVersionsAndStops() throws Exception {
		// The first start asks to stop, so the program replies once and ends; the second start
		// gets no reply, leaving the version reply and the exit status.
		List<String> output = browse(Main.class.getName(), String.format(START, "true"), String.format(START, "false"));
		assertEquals(2, output.size());
		Document versionResponse = Card.parse(output.get(0));
		assertEquals("VersionResponse", versionResponse.getDocumentElement().getLocalName());
		// A character count instead of the UTF-8 byte count would cut the reply short.
		assertEquals("Navigateur été", Card.text(versionResponse, "UserAgent"));
		assertEquals("1.2", Card.text(versionResponse, "ExtensionVersion"));
		assertEquals(new Version().getVersion(), Card.text(versionResponse, "MiddlewareVersion"));
		assertEquals(System.getProperty("java.version"), Card.text(versionResponse, "JavaVersion"));
		assertEquals("exit status: 0", output.get(1));
	}

	@Test
	void loopSkipsMalformedJsonAndStopsOnOtherTypes() throws Exception {
		// The malformed line gets no reply, the first start gets the version reply, the
		// response-type message ends the loop and the last start is never answered.
		List<String> output = browse(Main.class.getName(), "{not json", String.format(START, "false"),
				"{\"type\":\"eid-chrome-extension-response\",\"data\":\"\"}", String.format(START, "false"));
		assertEquals(2, output.size());
		assertTrue(output.get(0).contains("VersionResponse"));
		assertEquals("exit status: 0", output.get(1));
	}

	@Test
	void endOfInputEndsTheProgram() throws Exception {
		Card.make(this.reader);
		List<String> output = browse(Main.class.getName(),
				request("<IdentificationRequest xmlns=\"urn:be:e-contract:eid:protocol:1.0.0\"/>"));
		assertEquals(2, output.size());
		// Reading past the end fails outside the request handling: no error reply.
		assertEquals("exit status: 1", output.get(1));
	}

	@Test
	void finishEndsWithoutReply() throws Exception {
		// The finish request ends the program with status 0 and no reply, so the start after it
		// goes unanswered.
		List<String> output = browse(Main.class.getName(),
				request("<FinishRequest xmlns=\"urn:be:e-contract:eid:protocol:1.0.0\"/>"), String.format(START, "false"));
		assertEquals(List.of("exit status: 0"), output);
	}

	@Test
	void errorReportNamesTheReaderOnceTheCardWasUsed() throws Exception {
		// Error set to true makes the finish request throw ForcedRuntimeException; the program
		// answers with an error report and exits with status 1.
		String error = request("<FinishRequest xmlns=\"urn:be:e-contract:eid:protocol:1.0.0\"><Error>true</Error></FinishRequest>");
		List<String> output = browse(Main.class.getName(), error);
		assertEquals(2, output.size());
		Document errorResponse = Card.parse(output.get(0));
		assertEquals(ForcedRuntimeException.class.getName(), Card.text(errorResponse, "ErrorType"));
		assertEquals("forced error", Card.text(errorResponse, "ErrorMessage"));
		assertTrue(Card.text(errorResponse, "ErrorDetails").startsWith(Middleware.class.getName() + ".handleRequestMessage:"));
		assertEquals(System.getProperty("os.name"), Card.text(errorResponse, "OperatingSystem"));
		// No card was used yet in this run, so the report has no CardReaderName element.
		assertNull(Card.text(errorResponse, "CardReaderName"));
		assertEquals("exit status: 1", output.get(1));

		Card.make(this.reader);
		// Here the identification uses the card first, so the error report names the reader by the
		// last element of the reader directory's path.
		output = browse(Main.class.getName(),
				request("<IdentificationRequest xmlns=\"urn:be:e-contract:eid:protocol:1.0.0\"/>"), error);
		assertEquals(3, output.size());
		assertTrue(output.get(0).contains("IdentificationResponse"));
		errorResponse = Card.parse(output.get(1));
		assertEquals(this.reader.getFileName().toString(), Card.text(errorResponse, "CardReaderName"));
		assertEquals(ForcedRuntimeException.class.getName(), Card.text(errorResponse, "ErrorType"));
		assertEquals("exit status: 1", output.get(2));
	}

	@Test
	void newerProtocolAsksToUpdate() throws Exception {
		// 9.9.9 is newer than both protocol versions the middleware speaks, and the update dialog
		// that ClickDownload answers appears; what it prints lands in the log.
		List<String> output = browse(ClickDownload.class.getName(),
				request("<IdentificationRequest xmlns=\"urn:be:e-contract:eid:protocol:9.9.9\"/>"));
		assertEquals("exit status: 1", output.get(output.size() - 1));
		String log = Files.readString(this.reader.resolve("log"));
		assertTrue(log.contains("Update eID Chrome Middleware: Download version 9.9.9"), log);
		assertTrue(log.contains("/eid-chrome-mw-install-9.9.9-installer.jar"), log);
	}

	/**
	 * Starts the program and, as its user, clicks Download in the update dialog, then closes the
	 * dialogs it shows. It writes on standard error what it saw.
	 */
	static class ClickDownload {

		/**
		 * The polling thread is a daemon, so it does not keep the JVM alive once Main returns; it
		 * looks for showing dialogs every 200 ms.
		 */
		public static void main(String[] args) throws Exception {
			Thread user = new Thread(() -> {
				try {
					while (true) {
						Thread.sleep(200);
						for (Window window : Window.getWindows()) {
							if (window.isShowing() && window instanceof JDialog) {
								SwingUtilities.invokeAndWait(() -> answer((JDialog) window));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			user.setDaemon(true);
			user.start();
			Main.main(args);
		}

		static JDialog update;

		static void answer(JDialog dialog) {
			Object content = dialog.getContentPane().getComponent(0);
			if (content instanceof JOptionPane) {
				// The printed message carries the installer path the test looks for in the log;
				// setting the value closes the option pane's dialog.
				System.err.println(((JOptionPane) content).getMessage());
				((JOptionPane) content).setValue(JOptionPane.OK_OPTION);
				// No browser to open: the URL was shown, and the user closes the update dialog.
				update.setVisible(false);
			} else if (null == update) {
				update = dialog;
				JButton download = find(dialog, JButton.class);
				System.err.println(dialog.getTitle() + ": " + download.getText());
				// The click is queued rather than run inside invokeAndWait: the dialog it opens
				// would hold the event thread, and the polling thread that must answer that dialog
				// would wait forever.
				SwingUtilities.invokeLater(download::doClick);
			}
		}
	}

	/**
	 * Depth-first search that returns the first component of the type in child order, or null if
	 * there is none.
	 */
	static <T> T find(java.awt.Container container, Class<T> type) {
		for (java.awt.Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof java.awt.Container) {
				T found = find((java.awt.Container) component, type);
				if (null != found) {
					return found;
				}
			}
		}
		return null;
	}
}
