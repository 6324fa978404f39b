/*
 * Handles the "wifi" section. Each entry of its "networks" array becomes a WifiConfiguration that
 * is added and enabled, unless a network with that SSID is already configured. The security mode
 * comes from "security" (wep, wpa, or open by default), and the key is taken Base64-decoded from
 * "password". Wi-Fi is switched on before each add, and if that fails the network is dropped.
 */
package com.lanraria.autoconfig;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import com.google.inject.Inject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiSectionHandler implements SectionHandler {
    private WifiManager wifiManager;

    @Inject
    public WifiSectionHandler(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    @Override
    public void importSection( File baseDir, Object objectToImport) {
        if( !(objectToImport instanceof JSONObject) ) {
            return;
        }

        Log.d("Autoconfig", "Going to import wifi");

        JSONObject wifiJson = (JSONObject) objectToImport;
        // A missing or non-array "networks" value gives null, and the whole section is skipped.
        JSONArray networks = wifiJson.optJSONArray("networks");

        if( networks == null || networks.length() == 0 ) {
            return;
        }

        // Read once before the loop, so a network added earlier in this import is not in the list,
        // and an SSID repeated in the JSON is added again. The platform may return null, so an
        // empty list stands in for it.
        List<WifiConfiguration> currentlyKnownNetworks = wifiManager.getConfiguredNetworks();
        if( currentlyKnownNetworks == null ) {
            currentlyKnownNetworks = Collections.emptyList();
        }

        for(int i=0; i<networks.length(); i++) {
            // Entries that are not objects give null and are skipped.
            JSONObject networkJson = networks.optJSONObject(i);
            if( networkJson == null) {
                continue;
            }
            addNetwork(currentlyKnownNetworks, networkJson);
        }
    }

    private void addNetwork(Iterable<WifiConfiguration> currentWifiConfigurations, JSONObject jsonObject) {
        // With the null fallback, an entry without "ssid" is dropped instead of getting an empty
        // name.
        String ssid = jsonObject.optString("ssid", null);
        if( ssid == null ) {
            return;
        }

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // The platform expects a text SSID wrapped in double quotes, so Office becomes "Office".
        // The existing-SSID comparison below is therefore made in this quoted form.
        wifiConfig.SSID = String.format("\"%s\"", ssid);

        for( WifiConfiguration currentConfig : currentWifiConfigurations ) {
            if( currentConfig.SSID.equals(wifiConfig.SSID) ) {
                return;
            }
        }

        // Lower-cased so that "WPA" and "wpa" both match. Any other value, including a missing
        // key, is treated as an open network.
        String security = jsonObject.optString("security", "none").toLowerCase();
        switch (security) {
            case "wep":
                String wepKey = readPassword( jsonObject );
                // A WEP entry with no usable key is dropped rather than added as an open network.
                if( wepKey == null || wepKey.length() < 1) {
                    return;
                }
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                // Quoted so the key is read as ASCII text rather than hex digits. It goes in slot
                // 0, which is also the transmit key index.
                wifiConfig.wepKeys[0] = String.format("\"%s\"", wepKey);
                wifiConfig.wepTxKeyIndex = 0;
                break;
            case "wpa":
                String password = readPassword(jsonObject);
                // WPA-PSK passphrases need at least 8 characters, so a shorter one drops the
                // network.
                if( password == null || password.length() < 8 ) {
                    return;
                }
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.preSharedKey = String.format("\"%s\"", password);
                break;
            default:
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        wifiConfig.hiddenSSID = jsonObject.optBoolean("hidden");
        // Every cipher and protocol is allowed whatever the security mode, so these bits do not
        // need to follow the switch above.
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        // Returns false when enabling Wi-Fi fails, and the network is then not added.
        if( !wifiManager.setWifiEnabled(true)) {
            return;
        }

        int netId = wifiManager.addNetwork(wifiConfig);
        // Passing true also disables every other configured network, so the device joins this one.
        wifiManager.enableNetwork(netId, true);
    }

    private String readPassword(JSONObject jsonObject) {
        String password = jsonObject.optString("password");
        if( password == null ) {
            return null;
        }

        // The password field holds Base64 text of the key's UTF-8 bytes, decoded back to a string
        // below.
        byte[] passwordBytes = Base64.decode(password, Base64.DEFAULT);
        if( passwordBytes == null ) {
            return null;
        }

        return new String(passwordBytes, Charset.forName("utf-8"));
    }
}
