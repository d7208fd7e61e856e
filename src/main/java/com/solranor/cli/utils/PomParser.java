/*
 * Reads build metadata from the application.properties classpath resource, loading it again on
 * each lookup. The profile value chooses which driver-version key is read.
 */
package com.solranor.cli.utils;

import com.solranor.cli.ConsoleApplication;

import java.io.InputStream;
import java.util.Properties;

public class PomParser {
	public static String getPropertyFromPomFile(String property) {
		// Any failure, including a missing resource, becomes a RuntimeException, while a missing
		// key returns null.
		try (InputStream in = ConsoleApplication.class.getClassLoader().getResourceAsStream("application.properties")) {
			Properties properties = new Properties();
			properties.load(in);
			return properties.getProperty(property);
		} catch (Exception e) {
			throw new RuntimeException("Failed to get driver version from pom.xml file", e);
		}
	}

	public static boolean isBlueProfile() {
		return getPropertyFromPomFile("profile").contains("blue");
	}

	public static String getDriverVersion() {
		String driverVersionProperty = isBlueProfile() ? "blue.jdbc.version" : "v1.jdbc.version";
		return getPropertyFromPomFile(driverVersionProperty);
	}

	public static String getProjectVersion() {
		// Failures become a fixed message instead of an exception, so callers always get text
		// back.
		try {
			return getPropertyFromPomFile("project.version");
		} catch (Exception e) {
			return "Failed to get cli version";
		}
	}
}
