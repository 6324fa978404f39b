package com.lanraria.siteremote.wmi;

import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.ISuspendNextJob;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobException;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.siteremote.jobs.SimpleCommand;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

public class WmiJob extends Job
{
	protected final static String Name = "WMIQuery";
	private static Logger Log = Logger.getLogger("SiteRemote Client:WMI");
	/**
	 * Static, so last-sent results outlive a single job. Keyed by class name and filled only when
	 * a job has a "diffset" argument.
	 */
	private static Map<String, WmiResult> lk_ClassStore = new Hashtable<String, WmiResult>();
		
	private Map<String, WmiPlugin> plugins;
	
	protected WmiJob(Map<String, WmiPlugin> plugins)
	{
		super(Name);
		
		this.plugins = plugins;
	}
	
	/// <summary>
    /// Check if the current wmi data is different from
    /// the one last send to the server.
    /// </summary>
    /// <param name="result">The data of the WMI class we just fetched.</param>
    /// <returns>True, if there was an initial query or there are differences compared with the initial query.</returns>
	private boolean CheckDiffset(WmiResult result)
	{
		if(result == null)
			throw new IllegalArgumentException("result");
		
		// The store is keyed by class name alone, so queries for the same class with different
		// columns are compared against each other.
		WmiResult initialData = lk_ClassStore.get(result.name);
		
		if (initialData != null)
		{
			if (initialData.equals(result))
			{				
				Log.debug(String.format("Nothing changed in results for '%s' query.", result.name));
				return false;
			}			
			Log.debug(String.format("Found changes in results for '%s' query.", result.name));
		}
		else
		{
			Log.debug(String.format("Got initial results for '%s' query.", result.name));
		}
		
		return true;	
	}
	
	private class Query
	{
		/// <summary>
        /// Gets or sets the className name.
        /// </summary>
        /// <value>The className name.</value>
        public String className;

        /// <summary>
        /// Gets or sets the columbs.
        /// </summary>
        /// <value>The columbs.</value>
        public String[] columns;
	};

	/// <summary>
    /// Looks up the plugin registered for the query's class name
    /// and initializes it with the query's columns.    
    /// </summary>
    /// <param name="query">The parsed query.</param>
    /// <param name="limit">The limit of results.</param>
    /// <returns>The plugin or null if there is no plugin for the query's class name.</returns>
	private WmiPlugin CreateWMIExtension(Query query, short limit)
	{
		WmiPlugin plugin;
				
		// setQuery overwrites the columns and limit on the shared plugin instance before getData
		// runs.
		plugin = plugins.get(query.className);
		if (plugin == null)
		{			
			return null;
		}
		
		plugin.setQuery(query.columns, limit);
		return plugin;
	}
	
	/// <summary>
    /// Parses the query.
    /// </summary>
    /// <param name="queryStr">The query to parse.</param>
    /// <exception cref="Exception">Thrown if the query is not formated correctly.</exception>
    private Query parseQuery(String queryStr) throws Exception
    {
        // " FROM " is case-sensitive and needs the surrounding spaces. For example, "SELECT Name,
        // IPAddress FROM Win32_BIOS WHERE x" gives columns ["Name","IPAddress"] and class
        // "Win32_BIOS".
        int startOfFrom = StringUtils.indexOf(queryStr, " FROM ");
        if (startOfFrom == -1)
            throw new Exception("Invalid format");
        
        if(!StringUtils.startsWith(queryStr, "SELECT"))
        	throw new Exception("Invalid format");

        String[] columns = StringUtils.split(queryStr.substring(6, startOfFrom), ',');
        
        for (int i = 0; i < columns.length; i++)
        {
            columns[i] = StringUtils.trim(columns[i]);
        }

        String className = queryStr.substring(startOfFrom + 6).trim(); // 6 is length of " FROM "
        
        // Anything after the class name, such as a WHERE clause, is dropped.
        int firstSpaceIndex = className.indexOf(' ');
        if (firstSpaceIndex != -1)
            className = className.substring(0, firstSpaceIndex);

        if (StringUtils.isEmpty(className) || columns.length == 0)
            throw new Exception("Invalid format");

        Query q = new Query();
        q.className = className;
        q.columns = columns;

        return q;
    }

    /// <summary>
    /// Parses the query extension.
    /// </summary>
    /// <param name="wellKnownName">Name of the well known query.</param>
    /// <param name="columns">The columns, separated by ;.</param>
    /// <exception cref="Exception">Thrown if the query is not formated correctly.</exception>
    private Query parseQueryExtension(String wellKnownName, String columns) throws Exception
    {
        // Extension columns are split on ';', so "Name; Size" gives ["Name","Size"].
        String[] arrcolumns = StringUtils.split(columns, ';');

        for (int i = 0; i < arrcolumns.length; ++i)
            arrcolumns[i] = StringUtils.trim(arrcolumns[i]);
        
        if (StringUtils.isEmpty(wellKnownName) || arrcolumns.length == 0)
            throw new Exception("Invalid format");

        Query q = new Query();
        q.className = wellKnownName;
        q.columns = arrcolumns;

        return q;
    }
    
	@Override
	protected Boolean RunMethod(ISuspendNextJob suspendNextJob) throws JobException, CommandException
	{			
		String query;
		String sLimit;
		String wmiextension;
		String wellknown;
		// Defaults to Short.MAX_VALUE. parseShort throws NumberFormatException for non-numeric
		// input or values beyond 32767, and that is not turned into a JobException.
		short limit = Short.MAX_VALUE;
		boolean sendData = true;
		Query q;
				
		query = getArguments().get("query");
		if (StringUtils.isEmpty(query))
			throw new JobException("WMI", "Argument \"query\" missing.", 0, Result.IncompleteJobInfo);
		
		sLimit = getArguments().get("limit");
		if (!StringUtils.isEmpty(sLimit))		
			limit = Short.parseShort(sLimit);
		
		wmiextension = getArguments().get("extension");		
		// intern makes == match the literal. Only an empty value or exactly "false" selects plain
		// query mode; any other value, including "False", selects extension mode.
		if (StringUtils.isEmpty(wmiextension) || wmiextension.intern() == "false")
		{
			try
			{
				Log.trace(String.format("Executing WMI Query: %s.", query));
				q = parseQuery(query);
			}
			catch (Exception ex)
			{
				String msg = "Exception during WMI query '" + query + "':" + ex.getMessage();
				throw new JobException(getName(), msg, 0, Result.InvalidQuery);
			}
		}
		else
		{
			wellknown = getArguments().get("wellknownname");
			if (StringUtils.isEmpty(wellknown))
				throw new JobException(getName(), "Argument \"wellknownname\" missing.", 0, Result.IncompleteJobInfo);
			
			try
			{
				Log.trace(String.format("Executing WMI Extension %s.", wellknown));
				q = parseQueryExtension(wellknown, query);
			}
			catch (Exception ex)
			{
				String msg = "Exception during WMI query " + wellknown + " '" + query + "':" + ex.getMessage();
				throw new JobException(getName(), msg, 0, Result.InvalidQuery);
			}			
		}
		
		WmiPlugin plugin = CreateWMIExtension(q, limit);
		if (plugin == null)
		{
			throw new JobException(getName(), "Unsupported WMI query.", 0, Result.InvalidQuery);			
		}
		
		WmiResult d = plugin.getData();
		if (d.instances.size() > limit)
			d.instances = new ArrayList<WmiInstance>(d.instances.subList(0, limit));
		// Plugins do not set the name. It must be set here because it is the key for the diffset
		// store.
		d.name = q.className;
		
		plugin.close();

        if (getArguments().containsKey("diffset"))
            sendData = CheckDiffset(d);
        
        d.jobIdx = getJobIdx();
        // For unchanged results the command is still sent with jobIdx, but with null instances.
        if (!sendData)
            d.instances = null;

        SimpleCommand<WmiResult> command = new SimpleCommand<WmiResult>("sendWmiData", 1, d, false, null);
        connection.sendCommand(command);

        // Stored only after sending and only when data was sent, so unchanged results keep the
        // earlier entry. If sendCommand throws, the store is not updated.
        if (sendData && getArguments().containsKey("diffset"))
            lk_ClassStore.put(d.name, d);
		
		this.setProgress(Short.MAX_VALUE);
		setState(ExecutionState.Completed);
		
		return true;
	}
}
