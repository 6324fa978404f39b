package device.stats.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The IP addresses of the device's network interfaces.
 */
public class NetworkAddresses {

	/** The addresses of every interface that is up, loopback left out. */
	public static List<String> getAddresses() throws SocketException {
		List<String> addresses = new ArrayList<String>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!networkInterface.isUp() || networkInterface.isLoopback()) {
				continue;
			}
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				addresses.add(address.getHostAddress());
			}
		}
		return addresses;
	}
}
