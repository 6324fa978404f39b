/*
 * Estimates the device's web view major version from the OS release and installed packages, and
 * decides from a settings document whether Crosswalk is needed. The constructor fills static
 * fields, so all instances share the values and the last constructed instance sets them.
 * isCrosswalkRequired walks the settings XML recursively. It follows only enabled elements and,
 * under an element with a choice attribute, only the chosen child.
 */
package com.lanraria.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.watchdog.ForegroundHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrosswalkHelper {

    /**
     * Kept only when NEON is used; otherwise the constructor sets it to -1, so the minimum-version
     * check in hasCrosswalkRequirement can never fire.
     */
    private static int minChromeVersion = 53;
    /**
     * Stays -1 until a constructor runs, and stays -1 below KitKat.
     */
    private static int webViewVersion = -1;
    private boolean useNeon = false;
    /**
     * Captures the first run of digits after any non-digit prefix; for example, 61.0.3163.98 gives
     * 61 and v12b gives 12.
     */
    private Pattern versionPattern = Pattern.compile("^[^\\d]*(\\d+).*$");

    @Inject
    public CrosswalkHelper(PackageManager pm, ForegroundHelper foregroundHelper) {
        // Later checks override earlier ones. KitKat gives 33 (30 on 4.4 to 4.4.2), Lollipop
        // raises the floor to 36 and takes any higher installed web view version, and N takes the
        // chrome package's version if it is at least 51. For example, on N with web view 60 and
        // chrome 58, the result is 58.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webViewVersion = 33;
            if (Build.VERSION.RELEASE.equals("4.4") ||
                    Build.VERSION.RELEASE.equals("4.4.1") ||
                    Build.VERSION.RELEASE.equals("4.4.2")) {
                webViewVersion = 30;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webViewVersion = 36;
            int version = parseMajorVersion(pm, "com.google.android.webview");
            if (version >= 36)
                webViewVersion = version;

            // If both web view packages are installed, this one's version wins whenever it is at
            // least 36.
            version = parseMajorVersion(pm, "com.android.webview");
            if (version >= 36)
                webViewVersion = version;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int version = parseMajorVersion(pm, "com.android.chrome");
            if (version >= 51)
                webViewVersion = version;
        }

        // Crosswalk is only used below Android 7.0 on ARMv7 devices with NEON support
        useNeon = Build.VERSION.SDK_INT < Build.VERSION_CODES.N && foregroundHelper.getAbi().equals("armeabi-v7a") && foregroundHelper.supportsNeon();
        if (!useNeon)
            minChromeVersion = -1;
    }

    /**
     * Returns the leading number of the package's version name, or {@code -1} if the package
     * is not installed or its version name has no number.
     */
    private int parseMajorVersion(PackageManager pm, String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            Matcher matcher = versionPattern.matcher(info.versionName);
            if (matcher.matches())
                return Integer.parseInt(matcher.group(1));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return -1;
    }


    /**
     * Returns the integer text of the first direct child element named Value, or -1 if there is
     * none; deeper levels are not searched.
     */
    private int readValue(Element element) {
        NodeList elementChildren = element.getChildNodes();

        for (int i = 0; i < elementChildren.getLength(); i++) {
            Node childNode = elementChildren.item(i);
            if (childNode.getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element child = (Element) childNode;
            if (child.getTagName().equals("Value"))
                return Integer.parseInt(child.getTextContent());
        }

        return -1;
    }

    private boolean hasCrosswalkRequirement(Element element) {
        // An element whose enabled attribute is anything other than true (case ignored) prunes its
        // whole subtree; an element with no such attribute counts as enabled.
        if (element.hasAttribute("enabled") && !element.getAttribute("enabled").equalsIgnoreCase("true"))
            return false;

        String tag = element.getTagName();
        // An Engine element requires Crosswalk if any direct child element has choice set to
        // crosswalk, whatever that child's tag is.
        if (tag.equalsIgnoreCase("Engine")) {
            NodeList elementChildren = element.getChildNodes();
            for (int i = 0; i < elementChildren.getLength(); i++) {
                Node childNode = elementChildren.item(i);
                if (childNode.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                Element child = (Element) childNode;
                if (child.hasAttribute("choice") && child.getAttribute("choice").equalsIgnoreCase("crosswalk"))
                    return true;
            }
        }
        // Only checked when this device's minimum exceeds the web view version, and the configured
        // Value must also exceed it. For example, with minimum 53 and web view 44, a Value of 50
        // gives true and a Value of 40 gives false.
        if (minChromeVersion > webViewVersion && tag.equalsIgnoreCase("MinimumRequiredChromeVersion")) {
            if (readValue(element) > webViewVersion)
                return true;
        }

        NodeList elementChildren = element.getChildNodes();
        for (int i = 0; i < elementChildren.getLength(); i++) {
            Node childNode = elementChildren.item(i);
            if (childNode.getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element child = (Element) childNode;
            // When this element names a choice, only children whose tag equals that choice exactly
            // (case sensitive) are searched; otherwise all child elements are.
            if (element.hasAttribute("choice") && !child.getTagName().equals(element.getAttribute("choice")))
                continue;

            if (hasCrosswalkRequirement(child))
                return true;
        }

        return false;
    }

    public int getMinChromeVersion() {
        return minChromeVersion;
    }

    public int getWebViewVersion() {
        return webViewVersion;
    }

    public boolean isCrosswalkRequired(Configuration2 settings) {
        // The walk starts at the settings document's root element.
        return hasCrosswalkRequirement(settings.getDocument().getDocumentElement());
    }

    public boolean isNeon() {
        return useNeon;
    }

}
