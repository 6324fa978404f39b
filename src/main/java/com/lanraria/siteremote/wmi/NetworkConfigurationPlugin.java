/*
 * Builds one "Network" instance that describes the device's active network connection, adding only
 * the columns that the current query selected through hasColumn. A Wi-Fi connection gets its SSID
 * and the subnet, gateway and server from DhcpInfo, another connection type gets only its type
 * name, and any type can get the joined address list. If anything throws, the error is logged and
 * the result is returned with no instance, so callers get an empty result rather than an
 * exception.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import device.stats.network.NetworkAddresses;

import org.apache.commons.lang3.StringUtils;

import org.apache.log4j.Logger;

public class NetworkConfigurationPlugin extends WmiPlugin
{
	private static Logger Log = Logger.getLogger("SiteRemote Client:WMI");		
	private Context context;
	
	public NetworkConfigurationPlugin(Context context)
	{
		// getData needs the context to reach the connectivity and Wi-Fi system services, so it is
		// checked here and not later.
		if (context == null) throw new IllegalArgumentException("context");
		this.context = context;		
	}
	
	@Override
	public WmiResult getData()
	{
		WmiResult result = new WmiResult();
		try
		{
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getActiveNetworkInfo();
			
			WmiInstance instance = new WmiInstance("Network");
			// Only a Wi-Fi connection adds DHCP details. For other types the description is the
			// bare type name.
			if (mWifi.getType() == ConnectivityManager.TYPE_WIFI)
			{
				WifiManager wifiManger = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			    WifiInfo wifiInfo = wifiManger.getConnectionInfo();
			    DhcpInfo dhcpInfo = wifiManger.getDhcpInfo();
			    
			    // The description is the type name with the SSID in parentheses, as WifiInfo
			    // returns it.
			    if(hasColumn("Description")) instance.properties.add(new WmiProperty("Description", STRING, mWifi.getTypeName() + "(" + wifiInfo.getSSID() + ")"));						    
			    if (dhcpInfo != null)
			    {
			    	String value;
			    	
			    	if(hasColumn("IPSubnet"))
			    	{
			    		// formatIpAddress turns the integer address from DhcpInfo into dotted-quad
			    		// text.
			    		value = Formatter.formatIpAddress(dhcpInfo.netmask);
			    		instance.properties.add(new WmiProperty("IPSubnet", STRING, value));			    	
			    	}
			    	if(hasColumn("DefaultIPGateway"))
			    	{
			    		value = Formatter.formatIpAddress(dhcpInfo.gateway);
						instance.properties.add(new WmiProperty("DefaultIPGateway", STRING, value));
			    	}			    	
			    	if(hasColumn("DHCPServer"))
			    	{
			    		value = Formatter.formatIpAddress(dhcpInfo.serverAddress);
						instance.properties.add(new WmiProperty("DHCPServer", STRING, value));
			    	}
			    	if(hasColumn("DHCPEnabled"))
			    	{
			    		// DHCPEnabled is reported as true whenever DhcpInfo is available, without
			    		// further checks.
			    		instance.properties.add(new WmiProperty("DHCPEnabled", WmiPlugin.BOOL, "true"));
			    	}
			    }
			}
			else
			{
				if(hasColumn("Description")) instance.properties.add(new WmiProperty("Description", STRING, mWifi.getTypeName()));
			}
			if (hasColumn("IPAddress"))
			{
				// If reading the addresses fails, only the IPAddress column is dropped, and the
				// instance is still added below.
				try
				{
					String output;
					output = StringUtils.join(NetworkAddresses.getAddresses(), ';');

					instance.properties.add(new WmiProperty("IPAddress", STRING, output));
				}
				catch(Throwable ex)
				{
				}
			}			
		    // The instance is added even when no requested column matched, which gives a result
		    // with one instance and no properties.
		    result.instances.add(instance);
		}
		catch(Throwable ex)
		{
			// This also catches a missing active network or a failed service lookup.
			Log.warn("Failed getting Wi-Fi wmi information: " + ex.getMessage(), ex);
		}
		
		
		return result;
	}
	
	@Override
	public void close()
	{
		
	}
}
