/*
 * Feeds the network counter base the sum of received bytes over every interface DeviceInfo lists.
 * It skips any interface whose reading throws IOException, so the rate covers the remaining
 * interfaces together.
 */
package com.lanraria.android.siteremote.performance;

import com.lanraria.android.environment.DeviceInfo;
import com.lanraria.android.environment.NetworkAddresses;

import java.io.IOException;

public class NetworkRxCounter extends NetworkCounterBase {
	public NetworkRxCounter(CounterDefinition counterDefinition) {
		super(counterDefinition);
	}

	@Override
	protected long getValue() {
		String[] networkInterfaces = DeviceInfo.getNetworkInterfaces();
		long value = 0;
		for (int i = 0; i < networkInterfaces.length; i++) {
			String iterface = networkInterfaces[i];
			try {
				value += NetworkAddresses.getRxBytes(iterface);
			} catch (IOException ex) {
			}
		}
		return value;
	}
}
