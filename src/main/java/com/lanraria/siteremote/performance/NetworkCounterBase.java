/*
 * Turns a cumulative total from getValue into a per-second rate between successive nextValue
 * calls, remembering the previous total and time. readSum gives subclasses the sum of one numeric
 * column over all interfaces listed in /proc/net/dev.
 */
package com.lanraria.siteremote.performance;

import java.io.File;
import java.util.Scanner;

public abstract class NetworkCounterBase extends CounterBase
{
	protected long prevTime;
	protected long prevValue; 
	
	public NetworkCounterBase(CounterDefinition counterDefinition)
	{
		super(counterDefinition);
		prevTime = System.currentTimeMillis();
		// Taking a first reading here lets the first nextValue already return a rate over the time
		// since construction.
		prevValue = getValue();
	}

	@Override
	public boolean isInitialized()
	{
		return true;
	}

	@Override
	public float nextValue()
	{
		long currentTime = System.currentTimeMillis();
		long value = getValue();
		// Two calls within the same millisecond return 0 and keep the old reading, avoiding a
		// division by zero.
		if (currentTime == prevTime)
		{
			return 0;
		}
		// Totals 1000 then 3000 with 500 ms between give 2000 / 0.5 = 4000 per second.
		float rate = ((float)(value - prevValue))/((currentTime - prevTime)*0.001f);
		prevTime = currentTime;
		prevValue = value;
		return rate;
	}
	
	protected abstract long getValue();

	@Override
	public boolean tryInitialize()
	{
		return true;
	}

	long readSum(int idx)
	{
		Scanner netInfo = null;
		try
		{
			netInfo = new Scanner(new File("/proc/net/dev"));
			// The first two lines of /proc/net/dev are column headers.
			netInfo.nextLine();
			netInfo.nextLine();
			long sum = 0;
			while (netInfo.hasNext())
			{
				netInfo.next(); // Iface name
				for (int i = 0; i < 16; ++i)
				{
					long value = netInfo.nextLong();
					// Columns 0-7 are receive counters (0 = bytes), 8-15 transmit counters (8 = bytes)
					if (i == idx)
					{
						sum += value;
					}
				}
			}
			return sum;
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (netInfo != null)
			{
				try
				{
					netInfo.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		// Reached only after an exception, so any read or parse failure yields 0.
		return 0;
	}

}
