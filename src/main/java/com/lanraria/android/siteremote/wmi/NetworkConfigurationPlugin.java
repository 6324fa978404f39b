/*
 * Describes the active network connection as one "Network" instance. For Wi-Fi it adds a
 * description with the SSID and, when DHCP info is available, the subnet mask, gateway, DHCP
 * server and a fixed DHCP flag; for other network types it adds only the type name. The IP address
 * list comes from NetworkAddresses for any type, in its own try, so a failure there keeps the
 * other columns. Any other failure is logged as a warning and leaves the result empty.
 */
package com.lanraria.android.siteremote.wmi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.lanraria.android.environment.NetworkAddresses;

/**
 * Represents configuration of the active network in Windows WMI compliant
 * format.
 *
 */
public class NetworkConfigurationPlugin extends WmiPlugin {
    private Context context;

    /**
     * Initializes instance of NetworkConfigurationPlugin class.
     * @param context Application context.
     */
    public NetworkConfigurationPlugin(Context context){
        if (context == null)
            throw new IllegalArgumentException("context");
        
        this.context = context;
    }

    /**
     * No resources to release, since services are fetched inside getData.
     */
    @Override
    public void close() {
        
    }

    @Override
    public WmiResult getData() {
        WmiResult wmiResult = new WmiResult();

        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network this returns null, so the getType call below throws and the
            // outer catch leaves the result empty.
            NetworkInfo info = cm.getActiveNetworkInfo();

            WmiInstance instance = new WmiInstance("Network");

            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

                if (hasColumn("Description"))
                    instance.properties.add(new WmiProperty("Description", "8", info.getTypeName() + "(" + wifiInfo.getSSID() + ")"));
                if (dhcpInfo != null && hasColumn("IPSubnet")) {
                    // DhcpInfo stores each address as an int with the first octet in the low byte,
                    // so formatIpAddress turns 0x0101A8C0 into 192.168.1.1.
                    String formattedIp = Formatter.formatIpAddress(dhcpInfo.netmask);

                    instance.properties.add(new WmiProperty("IPSubnet", "8", formattedIp));
                }
                if (dhcpInfo != null && hasColumn("DefaultIPGateway")) {
                    String formattedIp = Formatter.formatIpAddress(dhcpInfo.gateway);

                    instance.properties.add(new WmiProperty("DefaultIPGateway", "8", formattedIp));
                }
                if (dhcpInfo != null && hasColumn("DHCPServer")) {
                    String formattedIp = Formatter.formatIpAddress(dhcpInfo.serverAddress);

                    instance.properties.add(new WmiProperty("DHCPServer", "8", formattedIp));
                }
                if (dhcpInfo != null && hasColumn("DHCPEnabled")) {
                    // DHCPEnabled is reported as "true" whenever DHCP info exists, whatever values
                    // it holds.
                    instance.properties.add(new WmiProperty("DHCPEnabled", "11", "true"));
                }
            } else {
                if (hasColumn("Description"))
                    instance.properties.add(new WmiProperty("Description", "8", info.getTypeName()));
            }

            if (hasColumn("IPAddress")) {
                try {
                    // Joins all local IP addresses with ';'
                    String ips = org.apache.a.a.e.a(NetworkAddresses.getIpAddresses(), ';');
                    instance.properties.add(new WmiProperty("IPAddress", "8", ips));
                }
                catch ( Throwable ex ) {
                    ex.printStackTrace();
                }
            }

            // The instance is added only if nothing above threw; a failure in the IP lookup alone
            // does not prevent this.
            wmiResult.instances.add(instance);
        }
        catch ( Throwable ex )
        {
            Log.w("SiteRemote Client", "Failed getting Wi-Fi wmi information: " + ex.getMessage());
        }

        return wmiResult;
    }
}
