/*
 * Serves fixed build information over RPC. The constructor sets the build number and version
 * string, then derives the major and minor numbers from that string once. The getters only read
 * these fields.
 */
package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RPCInterface(value = "version")
public class Version {
	private int buildNumber = -1;
	private int majorVersion = -1;
	private int minorVersion = -1;
	private String versionString = "";

	@Inject
	public Version() {
		buildNumber = 8554;
		versionString = "2.11 build 8554";
		// We extract the major and the minor versions out of the version
		// string
		Pattern expression = Pattern.compile("(\\d+)\\.(\\d+)");
		Matcher m = expression.matcher(versionString);
		// Takes the first "digits.digits" match. For "2.11 build 8554" that gives major 2 and
		// minor 11; if nothing matched, both would stay at -1.
		if (m.find()) {
			majorVersion = Integer.parseInt(m.group(1));
			minorVersion = Integer.parseInt(m.group(2));
		}
	}

	@RPCMethod("buildNumber")
	public int getBuildNumber() {
		return buildNumber;
	}

	@RPCMethod("majorVersion")
	public int getMajorVersion() {
		return majorVersion;
	}

	@RPCMethod("minorVersion")
	public int getMinorVersion() {
		return minorVersion;
	}

	@RPCMethod("versionString")
	public String getVersionString() {
		return versionString;
	}

	@RPCMethod("buildDateTime")
	public String getBuildDateTime() {
		return "";
	}

}
