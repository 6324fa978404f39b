/*
 * Reports network adapters as instances: a Wi-Fi entry, a telephony entry, then one per physical
 * interface other than wlan0. getData calls the three builders in that order, each in its own try,
 * so a failure in one leaves the others. Each builder adds Manufacturer and ProductName, plus
 * status and MAC columns when hasColumn accepts them. Each status is a fixed code chosen from the
 * connection state. close releases nothing.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

public class NetworkAdaptersPlugin extends WmiPlugin
{
    private Context context;
    public NetworkAdaptersPlugin(Context context)
    {
        // The context is required because the Wi-Fi and telephony builders look up their system
        // services from it.
        if (context == null)
            throw new IllegalArgumentException("context");
        this.context = context;
    }

    private String formatHardwareAddress(byte[] addr)
    {
        // Each byte becomes two lowercase hex digits, joined by colons. Bytes 0x0A and (byte)0xFF
        // give "0a:ff", and a six-byte address gives 17 characters, within the initial capacity of
        // 18.
        StringBuilder buf = new StringBuilder(18);
        for (byte b : addr)
        {
            if (buf.length() > 0)
                buf.append(':');
            buf.append(String.format("%02x", b));
        }
        return buf.toString();
    }

    private Collection<WmiInstance> getNetworkAdapters() throws SocketException
    {
        List<WmiInstance> instances = new ArrayList<>();
        // getNetworkInterfaces can throw SocketException, which this method declares and getData
        // catches.
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements())
        {
            NetworkInterface nif = e.nextElement();
            // Only top-level interfaces pass: virtual, point-to-point and loopback interfaces are
            // skipped, and so is any interface with a parent.
            if (!nif.isVirtual() && !nif.isPointToPoint() && !nif.isLoopback() && nif.getParent() == null)
            {
                String name = nif.getName();
                // Wi-Fi is reported separately by getWifiInstance()
                if (name.equals("wlan0"))
                    continue;
                {
                    WmiInstance instance = new WmiInstance(name);
                    if (this.hasColumn("Manufacturer"))
                        instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
                    if (this.hasColumn("ProductName"))
                    {
                        // ProductName falls back to the interface name when there is no display
                        // name.
                        String displayName = nif.getDisplayName();
                        if (displayName != null)
                            instance.properties.add(new WmiProperty("ProductName", "8", displayName));
                        else
                            instance.properties.add(new WmiProperty("ProductName", "8", name));
                    }
                    if (this.hasColumn("MACAddress"))
                    {
                        byte[] addr = nif.getHardwareAddress();
                        if (addr != null)
                            instance.properties.add(new WmiProperty("MACAddress", "8", formatHardwareAddress(addr)));
                    }
                    if (this.hasColumn("ConfigManagerErrorCode"))
                    {
                        // An interface that is up gets "0"; any other gets "64".
                        String errorCode = nif.isUp() ? "0" : "64";
                        instance.properties.add(new WmiProperty("ConfigManagerErrorCode", "3", errorCode));
                    }
                    instances.add(instance);
                }
            }
        }
        return instances;
    }

    private WmiInstance getTelephonyInstance()
    {
        WmiInstance instance = new WmiInstance("Telephony");
        TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (this.hasColumn("Manufacturer"))
            instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
        if (this.hasColumn("ProductName"))
            instance.properties.add(new WmiProperty("ProductName", "8", "Phone"));
        if (this.hasColumn("ConfigManagerErrorCode"))
        {
            String errorCode = "22";
            // The code starts at "22". Connected mobile data gives "0"; otherwise a ready SIM
            // gives "64". Data state is checked first, so a connected data link wins.
            if (tm.getDataState() == TelephonyManager.DATA_CONNECTED)
                errorCode = "0";
            else if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
                errorCode = "64";
            instance.properties.add(new WmiProperty("ConfigManagerErrorCode", "8", errorCode));
        }
        return instance;
    }

    private WmiInstance getWifiInstance()
    {
        WmiInstance instance = new WmiInstance("Wi-Fi");
        WifiManager wifi = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);

        if (this.hasColumn("Manufacturer"))
            instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
        if (this.hasColumn("ProductName"))
            instance.properties.add(new WmiProperty("ProductName", "8", "Wi-Fi"));

        WifiInfo info = wifi.getConnectionInfo();
        String errorCode = "22";
        // The code is "22" while Wi-Fi is disabled. When enabled, it is "0" if getSSID is non-null
        // and "64" if it is null. It is computed even when the column is not requested.
        if (wifi.isWifiEnabled())
        {
            if (info.getSSID() != null)
                errorCode = "0";
            else
                errorCode = "64";
        }
        if (this.hasColumn("ConfigManagerErrorCode"))
            instance.properties.add(new WmiProperty("ConfigManagerErrorCode", "3", errorCode));
        if (this.hasColumn("MACAddress"))
        {
            if (wifi.isWifiEnabled())
            {
                // The MAC is read only while Wi-Fi is enabled, and it comes from a fresh
                // getConnectionInfo call instead of reusing info.
                String mac = wifi.getConnectionInfo().getMacAddress();
                instance.properties.add(new WmiProperty("MACAddress", "8", mac));
            }
        }
        return instance;
    }

    @Override
    public WmiResult getData()
    {
        WmiResult result = new WmiResult();
        try
        {
            // Wi-Fi is added first, then telephony, then the interface list, which fixes their
            // order in the result.
            WmiInstance wifi = this.getWifiInstance();
            result.instances.add(wifi);
        }
        catch (Throwable e)
        {
            System.out.print("Failed getting Wi-Fi wmi information: " + e.getMessage());
        }
        try
        {
            WmiInstance telephony = this.getTelephonyInstance();
            result.instances.add(telephony);
        }
        catch (Throwable e)
        {
            System.out.print("Failed getting telephony wmi information: " + e.getMessage());
        }
        try
        {
            Collection<WmiInstance> instances = this.getNetworkAdapters();
            result.instances.addAll(instances);
        }
        catch (Throwable e)
        {
            System.out.print("Failed getting network adapter wmi information: " + e.getMessage());
        }
        return result;
    }

    /**
     * There is nothing to release: the plugin holds only the context reference.
     */
    @Override
    public void close()
    {
    }
}
