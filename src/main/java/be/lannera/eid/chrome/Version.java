package be.lannera.eid.chrome;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The versions reported to the browser extension: this middleware's, the protocol versions it
 * speaks, and those of the Java runtime and the operating system.
 */
public class Version {

	public String getVersion() {
		// version.properties is filtered by the build with the project's version.
		Properties properties = new Properties();
		try (InputStream inputStream = Version.class
				.getResourceAsStream("version.properties")) {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new IllegalStateException("missing version.properties", e);
		}
		return properties.getProperty("version");
	}

	/**
	 * The versions of the two protocol schemas, the last part of their namespaces.
	 */
	public List<String> getProtocolVersions() {
		return Arrays.asList("1.0.0", "1.1.0");
	}

	public String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public String getJavaVendor() {
		return System.getProperty("java.vendor");
	}

	public String getOperatingSystem() {
		return System.getProperty("os.name");
	}

	public String getOperatingSystemVersion() {
		return System.getProperty("os.version");
	}

	public String getOperatingSystemArchitecture() {
		return System.getProperty("os.arch");
	}
}
