/*
 * Uploads all stored statistic samples over the job's command connection in packets of at most
 * MAX_COUNT samples, then deletes what was sent. sendData walks the streams the manager returns
 * and cuts each into slices that fill the current packet. sendDataPacket sends one packet, and
 * only after a successful send clears each stream up to the timestamp of its last sent sample.
 * RunMethod runs this once and ends Completed even after a failure, which it logs.
 */
package com.lanraria.android.siteremote.statistic;

import android.util.Log;

import com.lanraria.android.siteremote.jobs.CommandException;
import com.lanraria.android.siteremote.jobs.ExecutionState;
import com.lanraria.android.siteremote.jobs.ICommandConnection;
import com.lanraria.android.siteremote.jobs.Job;
import com.lanraria.android.siteremote.jobs.SimpleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatisticDataJob extends Job {
	  
	public static final String Name = "StatsData";
	
	public static final int MAX_COUNT = 40;
	
	private StatisticManager statisticManager;
	
	
	public StatisticDataJob(final StatisticManager statisticManager) {
		super(Name);
		
		if (statisticManager == null)
			throw new IllegalArgumentException("manager is null");
		
		this.statisticManager = statisticManager;
	}

	
	public static void sendData(final ICommandConnection connection, final StatisticManager statisticManager) throws CommandException {
		StreamData[] data = statisticManager.GetData();
		List<StreamData> dataList = new ArrayList<StreamData>( data.length );
		int numSamples = 0;
		
		for (StreamData streamData : data) {
			
			if (streamData.Data.length == 0)
				continue;
			
			int sentCount = 0;
			
			while (sentCount < streamData.Data.length) {
				// The slice is whatever still fits in the packet. With 25 samples on one stream
				// and 30 on the next, the first slice takes 25 and the second takes 15, which
				// fills 40 and sends. The remaining 15 then start the next packet.
				int numSamplesToSend = Math.min( MAX_COUNT - numSamples, streamData.Data.length - sentCount );
				
				StreamData sendData = new StreamData(streamData.StreamDefinition, Arrays.copyOfRange( streamData.Data, sentCount, sentCount + numSamplesToSend ));
				sentCount += numSamplesToSend;
				numSamples += numSamplesToSend;
				
				dataList.add(sendData);
				
				if (numSamples >= MAX_COUNT) {
					sendDataPacket( dataList, connection, statisticManager );
					dataList.clear();
					numSamples = 0;
				}
			}
			
			
			
			
		}
		
		// A partly filled packet left after the last stream is sent here; when the samples filled
		// whole packets exactly, nothing remains.
		if (numSamples > 0) {
			sendDataPacket( dataList, connection, statisticManager );
			dataList.clear();
		}
		
		
		return;
		
	}
	
	@Override
	protected Boolean RunMethod() {
		
		try
		{
			sendData(this.connection, this.statisticManager);
		}
		catch (Exception e)
		{
			// A failed send ends the upload early: packets already sent were cleared, and unsent
			// samples stay stored for the next run.
			Log.w("SiteRemote Client", "StatisticDataJob  - exception:" + e.getMessage() );
		}
		
		setProgress(65535);
		setState(ExecutionState.Completed);
		
		return true;
	}
	
	private static void sendDataPacket( List<StreamData> dataList, final ICommandConnection connection, final StatisticManager statisticManager) throws CommandException {
		SimpleCommand cmd = new SimpleCommand<List<StreamData>>("sendStatisticData", 1, dataList, true, null);
		
		if (!connection.sendCommand(cmd))
			throw new CommandException(cmd.getName(), "Failed to send");
		
		for (StreamData streamData : dataList) {
			// The slice's last sample is its newest, because GetStreamData reads in ascending time
			// order. Data is never empty here, because each slice takes at least one sample.
			statisticManager.ClearData( streamData.StreamDefinition, streamData.Data[streamData.Data.length-1].TimeStamp );
		}
	}

}
