/*
 * Runs the PerformanceDataV2 job. When a counters argument is present, readCounters parses its
 * XML, ExpandDefinition resolves monitored-app placeholders, and the resulting list replaces the
 * monitor's counters. The job then splits the monitor's samples into batches of at most MAX_COUNT
 * samples. sendData sends each batch and clears each counter's data up to its last sent timestamp.
 * Failures while collecting or sending are only logged, and the job still reports completion.
 */
package com.lanraria.android.siteremote.performance;

import android.util.Log;

import com.lanraria.android.siteremote.AppTracker;
import com.lanraria.android.siteremote.blackboard.Ref;
import com.lanraria.android.siteremote.jobs.ExecutionState;
import com.lanraria.android.siteremote.jobs.Job;
import com.lanraria.android.siteremote.jobs.JobException;
import com.lanraria.android.siteremote.jobs.Result;
import com.lanraria.android.siteremote.jobs.SimpleCommand;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.a.a.e;
import org.joda.time.Duration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PerformanceDataJob extends Job {
	/**
	 * Upper bound on the total number of samples, across all counters, in one sendPerformanceData
	 * command.
	 */
	public static final int MAX_COUNT = 40;
	public static final String Name = "PerformanceDataV2";

	private PerformanceMonitor performanceMonitor;
	private AppTracker appTracker;
	
	public PerformanceDataJob(PerformanceMonitor performanceMonitor, AppTracker appTracker) {
		super(Name);
		if (appTracker == null)
			throw new IllegalArgumentException("appTracker is null");
		
		this.performanceMonitor = performanceMonitor;
		this.appTracker = appTracker;
	}

	@Override
	protected Boolean RunMethod() throws JobException {
		String countersString = null;
		if (this.getArguments().containsKey("counters")) {
			countersString = (String) this.getArguments().get("counters");
		}
		if(e.d(countersString)){
			List<CounterDefinition> counters;
			try {
				counters = readCounters(countersString);
			} catch (Exception ex) {
				// Any parse problem, including a missing or non-numeric IntervalInMs attribute,
				// becomes a JobException, and setCounters is not called.
				throw new JobException("PerformanceData", "Exception parding performance counters: " + ex.getMessage(), 0, Result.JobException);
			}
			try {
				performanceMonitor.setCounters(counters);
			} catch (Exception ex) {
				throw new JobException("PerformanceData", "Exception setting performance counters: " + ex.getMessage(), 0, Result.JobException);
			}
		}
		try {
			//get data
			CounterData[] data = performanceMonitor.GetCounterData();
			
			int limit;
			List<CounterData> dataChunks = new ArrayList<CounterData>(data.length);
			int dataOnList = 0;
			for(CounterData counter : data){
				if(counter.Data.length == 0) continue;
				// limit is assigned inside the loop before the increment uses it. Example with
				// MAX_COUNT 40 and counters of 30 and 25 samples: the first counter gives one
				// chunk of 30. The second gives a chunk of 10, which fills the batch and sends it,
				// then a chunk of 15 that is sent after the loop.
				for(int i = 0; i < counter.Data.length; i += limit){
					//get maximum amount we need
					limit = Math.min(MAX_COUNT - dataOnList, counter.Data.length - i);
					
					CounterData dataChunk = new CounterData(counter.CounterDefinition, Arrays.copyOfRange(counter.Data, i, i + limit));
					dataOnList += limit;
					dataChunks.add(dataChunk);
	
					//if list is full, then send the data
					if(dataOnList >= MAX_COUNT){
						sendData(dataChunks);
						//clear the list, make space for new data
						dataChunks.clear();
						dataOnList = 0;
					}
				}
			}
			if(dataOnList > 0){
				sendData(dataChunks);
				//clear the list, make space for new data
				dataChunks.clear();
			}
		} catch (Exception ex) {
			Log.w("SiteRemote Client", "PerformanceDataJob  - exception:" + ex.getMessage());
		}
		this.setProgress(65535);
		this.setState(ExecutionState.Completed);
		return true;
	}
	
	private void sendData(List<CounterData> dataChunks){
		SimpleCommand<List<CounterData>> cmd = new SimpleCommand<List<CounterData>>("sendPerformanceData", 1, dataChunks, true, null);
		connection.sendCommand(cmd);
		//clear the data that has been sent
		for(CounterData dataChunk : dataChunks){
			// Uses the timestamp of the chunk's last sample, so a counter split across batches is
			// cleared only up to the part already sent. A chunk is never empty, because limit is
			// at least 1.
			performanceMonitor.ClearCounterData(dataChunk.CounterDefinition, dataChunk.Data[dataChunk.Data.length - 1].TimeStamp);
		}
	}

	public List<CounterDefinition> readCounters(String counters) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ex) {
			// feature not supported by this parser
		}
		DocumentBuilder db = factory.newDocumentBuilder();
		InputSource inputSource = new InputSource(new StringReader(counters));
		Document doc = db.parse(inputSource);
		// Only element children of the root are read, using their Category, Counter, Instance and
		// IntervalInMs attributes. A missing attribute reads as an empty string, and an empty
		// IntervalInMs makes parseLong throw.
		NodeList nl = doc.getDocumentElement().getChildNodes();

		List<CounterDefinition> defs = new ArrayList<CounterDefinition>();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;

			Element e = (Element) n;

			String categoryName = e.getAttribute("Category");
			String counterName = e.getAttribute("Counter");
			String instanceName = e.getAttribute("Instance");
			String interval = e.getAttribute("IntervalInMs");

			// Every parsed definition gets Idx -1, and ExpandDefinition can add null to the list.
			defs.add(ExpandDefinition(new CounterDefinition(-1, categoryName, counterName, instanceName, new Duration(Long.parseLong(interval)))));
		}

		return defs;
	}

	/**
	 * Only Process counters whose instance is a monitored-app placeholder are rewritten; all other
	 * definitions are returned unchanged. The placeholder index picks an app name from the
	 * tracker's key set, so $(MonitoredApp2) takes the second name. An index beyond the tracked
	 * apps yields null.
	 */
	private CounterDefinition ExpandDefinition(CounterDefinition source) {
		CounterDefinition dst = source;
		if (e.a(source.CategoryName, "Process")) {
			Ref<Integer> idx = new Ref<Integer>();
			if (CounterDefinition.IsMonitoredAppInstanceName(source.InstanceName, idx)) {
				String apps[] = appTracker.getApps().keySet().toArray(new String[0]);
				if (idx.get() >= apps.length) {
					// Instance not defined, null counter
					dst = null;
				} else {
					dst = CounterDefinition.CloneInstance(source, apps[idx.get()]);
				}
			}
		}
		return dst;
	}
}
