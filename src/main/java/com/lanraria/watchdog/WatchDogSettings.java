/*
 * Holds the watchdog's timing, memory, orientation and whitelist settings read from the
 * configuration, with defaults in the fields. load reads each numeric value in its own try block,
 * so a missing or unreadable value keeps the previous one. It then rebuilds the whitelist and
 * swaps the array in with a single assignment. The static helpers walk the same configuration
 * document to collect app packages and to decide whether the watchdog is needed at all. The
 * getters for the grace period and the pong age enforce lower bounds.
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.settings.Configuration2;

/**
 * Provides the configuration for the components of the watch dog service.
 * It reads configuration settings, and does that initially during
 * construction, then when {@link #load(app.settings.Configuration2)} method
 * is called.
 */
public class WatchDogSettings {
    /**
     * Needed by load for the own package name and for the usage-access check.
     */
    Context context;
    String[] whitelist;
    int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private int pingInterval = 2000;
    private int maxLastPongAge = 30000;
    private int connectionGracePeriod = 45000;
    private int applicationGracePeriod = 60000;
    private long memoryThresholdAbsolute = 0;
    private int memoryThresholdRelative = 90;
    private int startOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean wlanEnabled = false;

    public WatchDogSettings(Context context, Configuration2 config) {
        this.context = context;
        load(config);
    }

    public static boolean isUsageAccessGranted(Context c) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return ForbiddenAppGuard.hasUsageStatsAccess(c);
        }

        return true;
    }

    /**
     * Depth-first walk over the DOM. A node whose enabled attribute is present and not true is
     * skipped together with its whole subtree. An element named App-x adds x, or the part after
     * App- of its pluginName attribute when that attribute exists. With justManaged, elements
     * marked unmanaged are skipped together with their children. A choice attribute limits the
     * walk to the child whose tag equals its value; for example, choice="B" over children A and B
     * visits only B.
     */
    private static void collectWhitelist(Element node, Set<String> whitelist, boolean justManaged) {
        if (node.hasAttribute("enabled") && !node.getAttribute("enabled").equalsIgnoreCase("true")) {
            return;
        }

        String tagName = node.getTagName();

        if (tagName.startsWith("App-")) {
            if (justManaged
                    && node.hasAttribute("unmanaged")
                    && node.getAttribute("unmanaged").equalsIgnoreCase("true")) {
                return;
            }

            if (node.hasAttribute("pluginName")) {
                String pluginName = node.getAttribute("pluginName");
                // A pluginName without the App- prefix adds nothing, and the tag name is not used
                // as a fallback.
                if (pluginName.startsWith("App-")) {
                    whitelist.add(pluginName.substring(4, pluginName.length()));
                }
            } else {
                whitelist.add(tagName.substring(4, tagName.length()));
            }
        }

        if (tagName.equals("ShowPrint")) {
            String showPrint = node.getTextContent();
            if (showPrint != null && showPrint.equalsIgnoreCase("true")) {
                // Documents UI is added in both modes, but the print spooler only for the full
                // whitelist.
                if (!justManaged) {
                    whitelist.add("com.android.printspooler");
                }
                whitelist.add("com.android.documentsui");
            }
        }

        // recurse into child nodes
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            org.w3c.dom.Node childNode = childNodes.item(i);
            if (childNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                Element element = (Element) childNode;
                if (!node.hasAttribute("choice")
                        || element.getTagName().equals(node.getAttribute("choice"))) {
                    collectWhitelist(element, whitelist, justManaged);
                }
            }
        }
    }

    public static Set<String> getWhitelistedPackages(Configuration2 config) {
        Set<String> whitelist = new HashSet<>();
        // Collects only managed App- packages; unlike load, it adds neither the own package nor
        // the system entries.
        collectWhitelist(config.getDocument().getDocumentElement(), whitelist, true);
        return whitelist;
    }

    private boolean containsPackage(String packageName, String[] list) {
        // Null names never match, and the list is scanned linearly.
        if (packageName == null) {
            return false;
        }

        for (String item : list) {
            if (packageName.equals(item)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isWatchDogUnneeded(Context context, Configuration2 config) {
        // From Android O on this is always false. Below O it is true only when usage access is
        // missing or no managed packages are configured, and neither lock screen disabling nor NFC
        // is enabled.
        return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O
                && (
                    !isUsageAccessGranted(context) ||
                    getWhitelistedPackages(config).size() == 0
                )
                && !config.getBoolean("Security/DisableLockScreen/text()")
                && !config.getBoolean("System/Nfc/text()"));
    }

    public int getApplicationGracePeriod() {
        // Never below 30000 ms; a configured 10000 yields 30000.
        return Math.max(applicationGracePeriod, 30000);
    }

    public boolean isWlanEnabled() {
        return wlanEnabled;
    }

    public int getMaxLastPongAge() {
        // At least 15000 ms and at least two ping intervals: a ping interval of 10000 with a pong
        // age of 12000 gives max(15000, 20000) = 20000.
        return Math.max(Math.max(maxLastPongAge, 15000), getPingInterval() * 2);
    }

    public long getMemoryThresholdAbsolute() {
        return memoryThresholdAbsolute;
    }

    public int getMemoryThresholdRelative() {
        return memoryThresholdRelative;
    }

    public int getStartOrientation() {
        return startOrientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public boolean isWhitelisted(String name) {
        return containsPackage(name, whitelist);
    }

    public boolean containsWhitelisted(String[] names) {
        // Reading the field once keeps the whole loop on one array, even if load swaps the array
        // meanwhile.
        String[] localize_whitelist = whitelist;
        for (String item : names) {
            if (containsPackage(item, localize_whitelist)) {
                return true;
            }
        }
        return false;
    }

    public void load(Configuration2 config) {
        String orientationString = config.getString("System/Orientation/Choices/@choice");
        // Any other choice maps to UNSPECIFIED, which the rotation component leaves untouched.
        if (orientationString.equals("AutomaticRotation")) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else if (orientationString.equals("VerticalFormat")) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientationString.equals("HorizontalFormat")) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        try {
            pingInterval = config.getInteger("System/WatchDog/PingInterval/text()");
        } catch (Exception e) {
        }

        try {
            maxLastPongAge = config.getInteger("System/WatchDog/MaxLastPongAge/text()");
        } catch (Exception e) {
        }

        try {
            connectionGracePeriod = config.getInteger("System/WatchDog/ConnectionGracePeriod/text()");
        } catch (Exception e) {
        }

        try {
            applicationGracePeriod = config.getInteger("System/WatchDog/ApplicationGracePeriod/text()");
        } catch (Exception e) {
        }

        try {
            memoryThresholdAbsolute = config.getLong("System/WatchDog/MemoryThresholdAbsolute/text()");
        } catch (Exception e) {
        }

        try {
            memoryThresholdRelative = config.getInteger("System/WatchDog/MemoryThresholdRelative/text()");
        } catch (Exception e) {
        }

        try {
            wlanEnabled = config.getBoolean("System/WatchDog/EnableWlan/text()");
        } catch (Exception e) {
        }

        Set<String> whitelist = new HashSet<>();
        whitelist.clear();
        // The own package is always allowed. Without usage access it is the only entry, because
        // the system entries and configured apps are added only when access is granted.
        whitelist.add(context.getPackageName());

        if (isUsageAccessGranted(context)) {
            whitelist.add("android.process.media");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                whitelist.add("android");
            }
            collectWhitelist(config.getDocument().getDocumentElement(), whitelist, false);
        }

        for (String packageName : whitelist) {
            android.util.Log.d("whitelist", packageName);
        }

        // Assigned last, so readers never see a half-built list.
        this.whitelist = whitelist.toArray(new String[whitelist.size()]);
    }
}
