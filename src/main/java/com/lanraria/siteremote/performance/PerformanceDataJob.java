/*
 * Turns an optional XML counter list from the job arguments into counter definitions, installs
 * them on the performance monitor, and then sends the monitor's collected samples to the server in
 * batches. Definitions in the Process category whose instance name marks a monitored app are
 * rewritten to the real app name from the app tracker, or dropped when there is no app at that
 * position. Each batch holds at most MAX_COUNT samples, and samples are cleared from the monitor
 * only after the batch holding them has been sent.
 */
package com.lanraria.siteremote.performance;

import com.lanraria.siteremote.AppTracker;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.ISuspendNextJob;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobException;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.siteremote.jobs.SimpleCommand;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PerformanceDataJob extends Job
{
	/**
	 * Job name passed to the base constructor.
	 */
	public static final String Name = "PerformanceDataV2";
	private static Logger Log = Logger.getLogger("SiteRemote Client:PerformanceData");
	private PerformanceMonitor performanceMonitor;
	private AppTracker appTracker;

	/**
	 * Cap on the total number of samples per send, counted across all counters in one batch, not
	 * per counter.
	 */
	public static final int MAX_COUNT = 40;

	public PerformanceDataJob(PerformanceMonitor performanceMonitor, AppTracker appTracker)
	{
		super(Name);
		// Only appTracker is checked, because ExpandDefinition reads it for every Process
		// definition.
		if (appTracker == null)
		{
			throw new IllegalArgumentException("appTracker is null");
		}
		
		this.performanceMonitor = performanceMonitor;
		this.appTracker = appTracker;
	}

	/**
	 * Returns the definition unchanged unless its category is Process and
	 * IsMonitoredAppInstanceName recognizes its instance name, which also fills appInstanceIndex.
	 * The index selects from the tracker's ordered app names, so with two apps index 1 maps to the
	 * second name and index 2 returns null, and the caller drops it.
	 */
	private CounterDefinition ExpandDefinition(CounterDefinition definition)
	{
		if (!StringUtils.equals(definition.CategoryName, "Process"))
		{
			//not a process related definition
			return definition;
		}
		
		Ref<Integer> appInstanceIndex = new Ref<Integer>();
		if (!CounterDefinition.IsMonitoredAppInstanceName(definition.InstanceName, appInstanceIndex))
		{
			//not a monitored app
			return definition;
		}
        
		String[] monitoredAppInstances = appTracker.getAppNamesOrdered();
        if (appInstanceIndex.get() >= monitoredAppInstances.length)
        {
            //don't create a counter for this instance - not enough apps
            return null;
        }

        String newInstanceName = monitoredAppInstances[appInstanceIndex.get()];

        return CounterDefinition.CloneInstance(definition, newInstanceName);		
	}

	/**
	 * If sendCommand throws, nothing is cleared, so the samples stay in the monitor for a later
	 * run. Each chunk is cleared up to the timestamp of its last sample, and RunMethod never
	 * builds an empty chunk.
	 */
	private void sendData(List<CounterData> data) throws Exception
	{
		SimpleCommand<List<CounterData>> command = new SimpleCommand<List<CounterData>>("sendPerformanceData", 1, data, true, null);
		connection.sendCommand(command);
		
		//good, we were able to send this set. Now clear it
		for (CounterData d : data)
		{
			performanceMonitor.ClearCounterData(d.CounterDefinition, d.Data[d.Data.length - 1].TimeStamp);
		}		
	}
	
	@Override
	protected Boolean RunMethod(ISuspendNextJob suspendNextJob) throws JobException, CommandException
	{
		String counters = null;
		if (getArguments().containsKey("counters"))
		{
			counters = getArguments().get("counters");    
		}

		// A missing or empty counters argument keeps the monitor's current counters and only sends
		// data.
		if (StringUtils.isNotEmpty(counters))
		{
		//parse counters and set them
			List<CounterDefinition> counterDefinitions;
			
			try
			{
				counterDefinitions = readCounters(counters);
			}
			catch (Exception ex)
			{
				// Parse errors, including a non-numeric IntervalInMs, end the job here before the
				// monitor is touched.
				throw new JobException(
	                    "PerformanceData", "Exception parsing performance counters: " + ex.getMessage(), 0, Result.JobException);
				
			}
			
			try
			{
				performanceMonitor.setCounters(counterDefinitions);
			}
			catch (Exception ex)
			{
				throw new JobException(
	                    "PerformanceData", "Exception setting performance counters: " + ex.getMessage(), 0, Result.JobException);				
			}
		}

		//get counter data
		try
		{
			CounterData[] data = performanceMonitor.GetCounterData();
			//send data in pieces of at most MAX_COUNT samples
			List<CounterData> dataToSend = new ArrayList<CounterData>(data.length);
			int count = 0;
			for (CounterData d : data)
			{
				if (d.Data.length == 0)
				{
					continue;
				}
				
				int i = 0;
				while (i < d.Data.length)
				{
					// Fills the open batch up to MAX_COUNT. With 25 samples on one counter and 30
					// on the next, the first chunk takes 25, then min(15, 30) = 15 reaches 40 and
					// sends, and the remaining 15 go in the final send.
					int countToSend = Math.min(MAX_COUNT - count, d.Data.length - i);
					CounterData newData = new CounterData(d.CounterDefinition, Arrays.copyOfRange(d.Data, i, i + countToSend));
					i += countToSend;
					count += countToSend;
					dataToSend.add(newData);
					// After a send, count is reset, so the next chunk size is always at least one.
					if (count >= MAX_COUNT)
					{
						sendData(dataToSend);
						dataToSend.clear();
						count = 0;
					}
				}
			}
			
			// Sends the partly filled last batch.
			if (count > 0)
			{
				sendData(dataToSend);
				dataToSend.clear();
			}
				
		}
		catch (Exception ex)
		{
			// Failures while reading or sending are only logged, and batches sent before the
			// failure have already been cleared.
			Log.warn("Exception:" + ex.getMessage(), ex);
		}

		// The job reports completion even when sending failed above.
		setProgress(65535);
		setState(ExecutionState.Completed);
		return true;
	}
	
	/**
	 * Reads each element child of the root as one counter, taking the attributes Category,
	 * Counter, Instance and IntervalInMs. Text, comment and other non-element nodes are skipped.
	 */
	public List<CounterDefinition> readCounters(String counters) throws IOException, ParserConfigurationException, SAXException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			//refuse DTDs so that no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException ex)
		{
			//parser does not know this feature; entity expansion is turned off below
		}
		factory.setExpandEntityReferences(false);
		Document counterSpecXML = factory.newDocumentBuilder().parse(new InputSource(new StringReader(counters)));
		Element documentElement = counterSpecXML.getDocumentElement();
		NodeList list = documentElement.getChildNodes();
        
		List<CounterDefinition> counterDefinitions = new ArrayList<CounterDefinition>();      
        
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
            	continue;
            }
            
            Element client = (Element)node;
            String category = client.getAttribute("Category");
            String counter = client.getAttribute("Counter");
            String instance = client.getAttribute("Instance");
            String interval = client.getAttribute("IntervalInMs");

            // The id is -1, and the interval is read as milliseconds.
            CounterDefinition definition = 
            		new CounterDefinition(-1L, category, counter, instance, new Duration(Long.parseLong(interval)));
            // Expansion may return null for an app index beyond the tracked apps, and such a
            // definition is left out of the list.
            definition = ExpandDefinition(definition);
            if (definition != null)
            {
                counterDefinitions.add(definition);
            }
		}
		
		return counterDefinitions;
	}
}
