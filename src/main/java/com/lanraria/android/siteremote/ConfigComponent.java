/*
 * Serializes the settings document that XmlSettings loads, writes it to the blackboard and then
 * records file info for it. Publishing runs on a start event for the application named "LanraRia
 * Android", or when updateLanraRiaConfigInBlackboard is called directly. Every blackboard key is
 * derived from one prefix plus the config name. Each write opens its own handle and closes it in a
 * finally block, so a failure in one write is only logged and the next write still runs.
 */
package com.lanraria.android.siteremote;

import android.content.Context;
import android.util.Log;

import com.lanraria.android.events.AppEvent;
import com.lanraria.android.events.AppEventType;
import com.lanraria.android.events.Subscribe;
import com.lanraria.android.siteremote.blackboard.CtS;
import com.lanraria.android.siteremote.blackboard.Expirable;
import com.lanraria.android.siteremote.blackboard.IBlackboard;
import com.lanraria.android.siteremote.blackboard.IBlackboardManager;
import com.lanraria.android.siteremote.blackboard.Ref;
import com.lanraria.android.siteremote.jobs.FileInfo;
import com.lanraria.android.util.XmlSettings;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.w3c.dom.Document;

/**
 * Publishes the LanraRia Android settings XML to the blackboard under three keys: set method,
 * content and file info.
 */
public class ConfigComponent {

	Context context;
	
	IBlackboardManager blackboardManager;
	
	public ConfigComponent(Context context, IBlackboardManager blackboardManager) {
		super();
		this.context = context;
		this.blackboardManager = blackboardManager;
	}
	
	@Subscribe
	public void onStatusEvent(AppEvent event) {
		// Only a start of the app named exactly "LanraRia Android" triggers a republish.
		if (event.getType() == AppEventType.AppStarted && event.getApplicationName() != null && event.getApplicationName().equals("LanraRia Android")) {
			this.updateLanraRiaConfigInBlackboard();
		}
	}
	
	public void updateLanraRiaConfigInBlackboard() {
		// readConfiguration omits the declaration, so one utf-8 declaration is added here. If
		// serialization fails, the published content is this declaration followed by the exception
		// message.
		updateConfigInBlackboard("LanraRia Android", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + readConfiguration(), "LanraRia Android.SetConfig");
	}
	
	private void updateConfigInBlackboard(String configName, String content, String setMethodName) {
		
		Log.i("SiteRemote Client", "Writing the config file into blackboard.");

		String key;

		// The set-method key receives setMethodName, which here is "LanraRia Android.SetConfig".
		key = CtS.GetSetMethodKey("CtS.SiteRemote.Config.Files.", configName);
		IBlackboard bb = blackboardManager.Get(key);
		try {
			bb.CmpNSetValue(null, setMethodName);
		} catch (Exception ex2) {
			ex2.printStackTrace();
			Log.w("SiteRemote Client", "Failed to write the config method into blackboard: " + ex2.getMessage(), ex2);
		} finally {
			bb.Close();
		}

		// Write config content to the blackboard
		boolean isFirstWrite;
		key = CtS.GetContentKey("CtS.SiteRemote.Config.Files.", configName);
		bb = blackboardManager.Get(key);
		try {
			// A thrown exception counts as false, so the read-back below decides whether file info
			// is written.
			isFirstWrite = bb.CmpNSetValue(null, content);
		} catch (Exception ex) {
			isFirstWrite = false;
			ex.printStackTrace();
			Log.w("SiteRemote Client", "Failed to write the config into blackboard: " + ex.getMessage(), ex);
		} finally {
			bb.Close();
		}
		Ref<Expirable<String>> ref = new Ref<Expirable<String>>();
		// File info is skipped only when CmpNSetValue did not return true and a value can still be
		// read from the key; in every other case it is rewritten.
		if (! isFirstWrite && bb.TryGetValue(null, ref)) {
			return;
		}

		// The log always names config.skacfg, whatever configName is.
		Log.i("SiteRemote Client", "Saved config.skacfg into blackboard: " + key);
		
		key = CtS.GetFileInfoKey("CtS.SiteRemote.Config.Files.", configName);
		bb = blackboardManager.Get(key);
		try {
			FileInfo fileInfo = new FileInfo();
			fileInfo.name = "config.skacfg";
			fileInfo.directory = "config";
			// The size is the UTF-16 character count of the whole string, declaration included,
			// not a byte count.
			fileInfo.size = content.length();
			// modified is the time of publishing, not the time of any file on disk.
			fileInfo.modified = DateTime.now();
			bb.SetValue(null, fileInfo);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w("SiteRemote Client", "Failed to write the config file info into blackboard: " + ex.getMessage(), ex);
		} finally {
			bb.Close();
		}
	}
	
	/**
	 * Any Throwable, such as a null Value, is caught and logged, so the dump never throws to its
	 * caller. Keys that TryGet cannot read are listed as NOT FOUND.
	 */
	private void DumpBlackboard(String prefix)
	{
		Log.i("SiteRemote Client", "Dump blackboard: " + prefix);
		try {
			IBlackboard cr = blackboardManager.Get(prefix);
			for (String key: cr.Keys())
			{
				Ref<Expirable<String>> ref = new Ref<Expirable<String>>();
				if (cr.TryGet(key, ref))
				{
					Log.i("SiteRemote Client", "Dump: " + key + ", V = " + ref.get().Value.toString());
				}
				else {
					Log.i("SiteRemote Client", "Dump: " + key + ", V = NOT FOUND");
				}
			}
		} catch (Throwable ex) {
			Log.w("SiteRemote Client", "Failed to dump blackboard: " + ex.getMessage());
		}
	}

	
	/**
	 * Returns the current configuration serialized as string.
	 * @return LanraRia Android settings serialized to xml
	 */
    private String readConfiguration() {
		String result = "";

		XmlSettings settings = new XmlSettings(context);
		Document document = settings.getDocument();
		TransformerFactory transFactory = TransformerFactory.newInstance();

		try {
			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter buffer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(buffer));
			result = buffer.getBuffer().toString();
		} catch (TransformerException e) {
			e.printStackTrace();
			result = e.getMessage();
		} 
		return result;
	}

}
