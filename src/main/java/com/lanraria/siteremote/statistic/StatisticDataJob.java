/*
 * Uploads locally stored statistic samples as a job. RunMethod calls sendData, which reads every
 * non-empty stream from the StatisticManager, cuts the samples into packets of at most MAX_COUNT,
 * and sends each packet through the job's connection. A packet's samples are deleted from the
 * local store only after it is accepted, so a failed send leaves them stored for a later run.
 */
package com.lanraria.siteremote.statistic;

import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.ICommandConnection;
import com.lanraria.siteremote.jobs.ISuspendNextJob;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobException;
import com.lanraria.siteremote.jobs.SimpleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class StatisticDataJob extends Job
{
  public static final String Name = "StatsData";
  public static final int MAX_COUNT = 40;

  private static Logger Log = Logger.getLogger("SiteRemote Client:Statistic");

  private StatisticManager statisticManager;

  public StatisticDataJob(StatisticManager statisticManager)
  {
    super(Name);
    if (statisticManager == null)
    {
      throw new IllegalArgumentException("manager is null");
    }

    this.statisticManager = statisticManager;
  }

  @Override
  protected Boolean RunMethod(ISuspendNextJob suspendNext) throws JobException, CommandException
  {
    // A send failure is only logged; the job still reports completion, and the remaining samples
    // wait for the next run.
    try {
      sendData(connection, statisticManager);
    } catch (Exception e) {
      Log.warn( "Failed to send data:" + e.getMessage(), e);
    }
    setProgress(0xFFFF);
    setState(ExecutionState.Completed);
    return Boolean.TRUE;
  }

	  public static void sendData(final ICommandConnection connection, final StatisticManager manager) throws Exception
	  {
	    StreamData[] data = manager.GetData();
	    final List<StreamData> sendData = new ArrayList<StreamData>(data.length);
	    int count = 0;

	    // Split the samples into packets of at most MAX_COUNT samples each.
	    for (StreamData streamData : data) {
	      // Skipping streams without samples keeps zero-length slices out of packets, since
	      // sendDataPacket reads each slice's last element.
	      if (streamData.Data.length == 0) {
	        continue;
	      }

	      int index = 0;
	      while (index < streamData.Data.length) {
	        // Takes whatever still fits in the current packet. With streams of 25 and 30 samples,
	        // the first slice is 25, then min(40 - 25, 30) = 15 fills the packet to 40 and it is
	        // sent, and the remaining 15 start a new packet.
	        int dumpCount = Math.min(MAX_COUNT - count, streamData.Data.length - index);
	        int endIndex = index + dumpCount;

	        StreamData newItem = new StreamData(streamData.StreamDefinition, Arrays.copyOfRange(streamData.Data, index, endIndex));
	        count += dumpCount;
	        sendData.add(newItem);

	        if (count >= MAX_COUNT) {
	          sendDataPacket(sendData, connection, manager);
	          sendData.clear();
	          count = 0;
	        }
	        index = endIndex;
	      }
	    }

	    // Sends the last, partly filled packet; count is zero when the final slice exactly filled
	    // a packet that was already sent.
	    if (count > 0) {
	      sendDataPacket(sendData, connection, manager);
	      sendData.clear();
	    }
	  }

	  private static void sendDataPacket(List<StreamData> streamData, ICommandConnection connection, StatisticManager manager) throws Exception {
	    // The list is the caller's buffer, which sendData clears as soon as this returns.
	    SimpleCommand<List<StreamData>> sendDataCommand = new SimpleCommand<List<StreamData>>("sendStatisticData", 1, streamData, true, null);

	    if (!connection.sendCommand(sendDataCommand)) {
	        throw new CommandException(sendDataCommand.getName(), "Failed to send");
	    }

	    // Remove the sent samples from the local store.
	    for (StreamData item : streamData) {
	      StreamDefinition streamDefinition = item.StreamDefinition;
	      // Samples come back in ascending TimeStamp order, so the last one is the slice's latest,
	      // and rows of that stream up to and including its time are deleted.
	      DateTime maxDate = item.Data[item.Data.length - 1].TimeStamp;
	      manager.ClearData(streamDefinition, maxDate);
	    }
	  }
}
