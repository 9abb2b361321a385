/*
 * Reads the build version once, at construction, from the Maven pom.properties resource on the
 * classpath, and getVersion returns it; a missing resource or a read error gives "unknown".
 */
package de.oblelor.deskapps.mergetool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MergeToolVersionInfo {

    private String version;

    public MergeToolVersionInfo() {
	InputStream pomPropertiesStream = getClass().getResourceAsStream(
		"/META-INF/maven/de.oblelor.deskapps.mergetool/mergetool/pom.properties");

	if (pomPropertiesStream == null) {
	    version = "unknown";
	    return;
	}

	Properties props = new Properties();

	try (pomPropertiesStream) {
	    props.load(pomPropertiesStream);
	    // getProperty returns null when the file has no version key, so getVersion may return
	    // null.
	    version = props.getProperty("version");
	} catch (IOException e) {
	    version = "unknown";
	}

    }

    public String getVersion() {
	return this.version;
    }

}
