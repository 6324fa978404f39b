/*
 * Keeps an in-memory list of jobs and mirrors every persistent job that has an index into an XML
 * file, which it reads once in the constructor. Adding or removing a persistent job, a state
 * change reported through stateChanged, and close each rewrite the whole file from the current
 * list. Loading walks ResumableJobs/Job/Arguments/Argument elements and rebuilds jobs through
 * CreateJob. It adds them without saving, and an unreadable file is deleted with the failure
 * logged. Reads and writes lock on the filePath string object, so within this instance a load and
 * a save cannot overlap.
 */
package com.lanraria.siteremote.jobs;

import android.util.Xml;

import io.files.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlJobManager implements IJobManager, IPersistentJobStateChangedListener
{
	private static Logger Log = Logger.getLogger("SiteRemote Client:Job");

	/**
	 * Field initializers have run before this body, so jobs exists when LoadJobs fills it;
	 * filePath and jobCreator are set first because LoadJobs and CreateJob read them.
	 */
	public XmlJobManager(IJobCreator ak_JobCreator, String as_FilePath)
	{
		filePath = as_FilePath;
		jobCreator = ak_JobCreator;
		LoadJobs();
	}

	private IJobCreator jobCreator;
	
	private String filePath;
	private List<Job> jobs = new ArrayList<Job>();

	/**
	 * Returns null when the creator yields nothing for the name or the job is not a PersistentJob.
	 * The loader then drops that entry. A suspended job is made here, for the job it stands for.
	 */
	private PersistentJob CreateJob(String as_JobIdx, String as_JobName, Map<String, String> arguments)
	{
		// Names carrying SuspendedJob.NamePrefix bypass jobCreator: the prefix is cut off and the
		// rest goes to the SuspendedJob constructor.
		Job job = as_JobName.startsWith(SuspendedJob.NamePrefix) ? new SuspendedJob(as_JobName.substring(SuspendedJob.NamePrefix.length())) : this.jobCreator.create(as_JobName);
		if (job != null && job instanceof PersistentJob)
		{
			job.setJobIdx(as_JobIdx);
			job.setArguments(arguments);
			return (PersistentJob) job;
		}
		return null;
	}

	/**
	 * Skips the element the parser stands on, nested children included, and leaves it on the next
	 * START_TAG, the parent's END_TAG or END_DOCUMENT. At a self-closing Argument it moves to that
	 * element's end tag, steps past it, then skips text up to the next start tag.
	 */
	private void GoToNextSibling(XmlPullParser xmlSerializer) throws XmlPullParserException, IOException
	{
		//		If the reader is at the end of a child try the next sibling and go to its children (if any)
		//		but stop at the parent or on end of document
		while (xmlSerializer.getEventType() != XmlPullParser.END_TAG && xmlSerializer.getEventType() != XmlPullParser.END_DOCUMENT)
		{
			xmlSerializer.next();
			while (xmlSerializer.getEventType() == XmlPullParser.START_TAG)
				this.GoToNextSibling(xmlSerializer);
		}

		// Get one step past the end of a parent or end of a file
		if (xmlSerializer.getEventType() == XmlPullParser.END_TAG)
			xmlSerializer.next();

		// If there is more to read go to the start of the next child 
		while (xmlSerializer.getEventType() != XmlPullParser.START_TAG && xmlSerializer.getEventType() != XmlPullParser.END_TAG && xmlSerializer.getEventType() != XmlPullParser.END_DOCUMENT)
			xmlSerializer.next();
	}

	private void LoadJobs()
	{
		if (this.filePath == null || !new File(this.filePath).exists())
			return;

		// SaveJobs locks on the same String object, so a load and a save of this manager never run
		// at once.
		synchronized (this.filePath)
		{
			try
			{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xmlSerializer = factory.newPullParser();
				FileReader reader = new FileReader(this.filePath);
				try
				{
					xmlSerializer.setInput(reader);
					LoadJobs(xmlSerializer);
				}
				finally
				{
					reader.close();
				}
			}
			catch (Exception ex)
			{
				// Any failure, such as a wrong root element or a non-numeric Progress, lands here;
				// jobs added before the failure stay in the list while the file is deleted.
				try
				{
					FileUtils.deleteFile(new File(this.filePath), true);
					Log.warn("Could not read jobs. Trying to run with an empty job list. Deleted unreadable job file (" + this.filePath + "). Exception reading jobs: " + ex.getMessage(), ex);
				}
				catch (Exception ex2)
				{				
					Log.error("Could neither read jobs nor delete the job file. Trying to run with an empty job list. Exception reading jobs: " + ex.getMessage() + "\nException deleting the file (" + this.filePath  + "): " + ex2.getMessage(), ex2);
				}
			}
		}
	}

	private void SaveJobs()
	{
		if (this.filePath == null)
			return;

		try
		{
			XmlSerializer xmlSerializer = Xml.newSerializer();
			synchronized (this.filePath)
			{
				// false truncates the file, so each save replaces it with the current list.
				FileWriter writer = new FileWriter(this.filePath, false);
				try
				{
					xmlSerializer.setOutput(writer);
					this.SaveJobs(xmlSerializer);
				}
				finally
				{
					writer.close();
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Exception saving jobs: " + ex.getMessage(), ex);
		}
	}

	@Override
	public Job[] GetJobs(String as_JobName)
	{
		List<Job> jobs = new ArrayList<Job>();
		for (Job job : this.jobs)
		{
			if (as_JobName == null || as_JobName.equals(job.getName()))
				jobs.add(job);
		}

		Job[] ak_Jobs = new Job[jobs.size()];
		jobs.toArray(ak_Jobs);
		return ak_Jobs;
	}

	@Override
	public boolean HasJob()
	{
		return jobs.size() > 0;
	}

	@Override
	public Boolean TryAddJob(Job ak_Job)
	{
		return this.TryAddJob(ak_Job, true);
	}

	@Override
	public Job TryGetJob(String as_JobIdx)
	{
		if (as_JobIdx == null)
			throw new IllegalArgumentException("as_JobIdx, Getting jobs without an idx is not supported.");

		for (Job job : this.jobs)
		{
			// Jobs without an index are skipped; the first job whose index equals as_JobIdx is
			// returned, or null if none does.
			if (job.hasJobIdx() && as_JobIdx.equals(job.getJobIdx()))
				return job;
		}

		return null;
	}

	@Override
	public Boolean TryRemoveJob(Job ak_Job)
	{
		if (ak_Job == null)
			throw new IllegalArgumentException("ak_Job");

		// List.remove drops the first element equal to ak_Job. Only a persistent job that was
		// actually removed is detached and saved, since non-persistent jobs are never written to
		// the file.
		Boolean b_Ret = this.jobs.remove(ak_Job);
		if (b_Ret && ak_Job instanceof PersistentJob)
		{
			((PersistentJob)ak_Job).removeStateChangedListener(this);
			this.SaveJobs();
		}

		return b_Ret;
	}

	public void close()
	{
		for (Job job : this.jobs)
		{
			if (job instanceof PersistentJob)
				((PersistentJob)job).close();
		}
		this.SaveJobs();
	}

	@Override
	public void stateChanged()
	{
		// When state changed save all jobs
		this.SaveJobs();
	}

	/**
	 * Always returns TRUE and does not check for duplicates. With ab_HookState false the job is
	 * neither registered for state changes nor saved, which is how LoadJobs adds what it reads
	 * from the file.
	 */
	private Boolean TryAddJob(Job ak_Job, boolean ab_HookState)
	{
		this.jobs.add(ak_Job);
		if (ab_HookState && ak_Job instanceof PersistentJob)
		{
			((PersistentJob)ak_Job).addStateChangedListener(this);
			this.SaveJobs();
		}
		return Boolean.TRUE;
	}

	@Override
	public Boolean TryRemoveJob(String as_JobIdx)
	{
		if (as_JobIdx == null)
			throw new IllegalArgumentException("as_JobIdx, Removing jobs without an idx is not supported.");

		for (Job job : this.jobs)
		{
			if (job.hasJobIdx() && as_JobIdx.equals(job.getJobIdx()))
			{
				// Returning right after the removal ends the for-each before its iterator advances
				// over the modified list, which would throw ConcurrentModificationException.
				Boolean b_Ret = this.jobs.remove(job);
				if (b_Ret && job instanceof PersistentJob)
					this.SaveJobs();
				return b_Ret;
			}
		}

		return Boolean.FALSE;
	}

	/**
	 * Writes one Job element per persistent job with an index, carrying Idx, Name, State and
	 * Progress attributes and an Arguments child with one Argument per map entry. Arguments is
	 * written even for an empty map, because LoadJobs skips a job that has none.
	 */
	public void SaveJobs(XmlSerializer xmlSerializer) throws IOException
	{
		xmlSerializer.startDocument("UTF-8", true);
		xmlSerializer.startTag("", "ResumableJobs");

		for (Job job : this.jobs)
		{
			PersistentJob persistentJob = (job instanceof PersistentJob) ? (PersistentJob) job : null;
			if (persistentJob != null && persistentJob.getJobIdx() != null)
			{
				xmlSerializer.startTag("", "Job");
				xmlSerializer.attribute("", "Idx", persistentJob.getJobIdx());
				xmlSerializer.attribute("", "Name", persistentJob.getName());
				xmlSerializer.attribute("", "State", persistentJob.getState().toString());
				xmlSerializer.attribute("", "Progress", Integer.toString(persistentJob.getProgress()));

				xmlSerializer.startTag("", "Arguments");
				Map<String, String> arguments = persistentJob.getArguments();
				for (Map.Entry<String, String> argument : arguments.entrySet())
				{
					xmlSerializer.startTag("", "Argument");
					xmlSerializer.attribute("", "Name", argument.getKey());
					xmlSerializer.attribute("", "Value", argument.getValue());
					xmlSerializer.endTag("", "Argument");
				}
				xmlSerializer.endTag("", "Arguments");

				xmlSerializer.endTag("", "Job");
			}
		}

		xmlSerializer.endTag("", "ResumableJobs");
		xmlSerializer.endDocument();
	}

	/**
	 * The first event after document start must be the ResumableJobs start tag, otherwise
	 * IOException is thrown and the caller deletes the file. From there the parser is walked event
	 * by event, and each Job start tag becomes one job.
	 */
	private void LoadJobs(XmlPullParser xmlSerializer) throws IOException, XmlPullParserException
	{
		xmlSerializer.next();
		if (xmlSerializer.getEventType() != XmlPullParser.START_TAG || !xmlSerializer.getName().equals("ResumableJobs"))
		{
			throw new IOException("Could not load job information, invalid format!");
		}

		while (xmlSerializer.getEventType() != XmlPullParser.END_DOCUMENT)
		{
			if (xmlSerializer.getEventType() == XmlPullParser.START_TAG && xmlSerializer.getName().equals("Job"))
			{
				// Get from attributes
				String as_JobIdx = null;
				String as_JobName = null;
				String as_State = null;
				int progress = 0;

				// Unknown attributes are ignored; a Progress that is not an integer throws
				// NumberFormatException and aborts the whole load.
				for (int i = 0; i < xmlSerializer.getAttributeCount(); i++)
				{
					String attributeName = xmlSerializer.getAttributeName(i);

					if (attributeName.equals("Idx"))
					{
						as_JobIdx = xmlSerializer.getAttributeValue(i);
					}
					else if (attributeName.equals("Name"))
					{
						as_JobName = xmlSerializer.getAttributeValue(i);
					}
					else if (attributeName.equals("State"))
					{
						as_State = xmlSerializer.getAttributeValue(i);
					}
					else if (attributeName.equals("Progress"))
					{
						progress = Integer.parseInt(xmlSerializer.getAttributeValue(i));
					}
				}

				// Get from elements
				Hashtable<String, String> arguments = null;

				// Moves forward inside the Job until the first END_TAG. When an Arguments element
				// is found, its inner loop stops on the Arguments end tag, which also ends this
				// loop; a self-closing Job stops at its own end tag and leaves arguments null.
				while (xmlSerializer.getEventType() != XmlPullParser.END_TAG && xmlSerializer.getEventType() != XmlPullParser.END_DOCUMENT)
				{
					xmlSerializer.next();
					if (xmlSerializer.getEventType() == XmlPullParser.START_TAG && xmlSerializer.getName().equals("Arguments"))
					{
						arguments = new Hashtable<String, String>();

						// Now in arguments
					
						xmlSerializer.next();
						// Each branch consumes either a whole child element or one other event, so
						// this loop always advances toward the Arguments end tag.
						while (xmlSerializer.getEventType() != XmlPullParser.END_TAG && xmlSerializer.getEventType() != XmlPullParser.END_DOCUMENT)
						{
							if (xmlSerializer.getEventType() == XmlPullParser.START_TAG && xmlSerializer.getName().equals("Argument"))
							{
								String argumentName = null;
								String argumentValue = null;

								for (int i = 0; i < xmlSerializer.getAttributeCount(); i++)
								{
									String attributeName = xmlSerializer.getAttributeName(i);

									if (attributeName.equals("Name"))
									{
										argumentName = xmlSerializer.getAttributeValue(i);
									}
									else if (attributeName.equals("Value"))
									{
										argumentValue = xmlSerializer.getAttributeValue(i);
									}
								}

								if (argumentName != null && argumentValue != null)
									arguments.put(argumentName, argumentValue);

								// Skip the start element, any child elements and the end element of the argument tag
								this.GoToNextSibling(xmlSerializer);
							}
							else if (xmlSerializer.getEventType() == XmlPullParser.START_TAG)
							{
								//	Unknown child element, move to next sibling to get rid of all its children
								this.GoToNextSibling(xmlSerializer);
							}
							else
							{
								xmlSerializer.next();
							}
						}
					}
				}

				// A Job lacking Idx, Name or an Arguments element is skipped silently.
				if (as_JobIdx != null && as_JobName != null && arguments != null)
				{
					// A missing or unknown State falls back to Paused; valueOf throws for names
					// outside the enum, and that exception is swallowed.
					ExecutionState state = ExecutionState.Paused;

					if (as_State != null)
					{
						try
						{
							state = ExecutionState.valueOf(as_State);
						}
						catch (Exception ex)
						{
						}
					}

					PersistentJob job = this.CreateJob(as_JobIdx, as_JobName, arguments);
					if (job != null)
					{
						// Don't save here, the job was just loaded from the file
						this.TryAddJob(job, false);
						job.afterLoad(state, progress);
					}
				}

				// Steps past the Arguments end tag the inner loops stopped on; the following Job
				// end tag is then passed over by the else branch.
				xmlSerializer.next();
			}
			else
				xmlSerializer.next();
		}
	}
}
