/*
 * Refreshes the blackboard copy of the settings file when an AppStarted system event comes from
 * the source checked in onStatusEvent, or when updateLanraRiaConfigInBlackboard is called
 * directly. readConfiguration turns the settings file into XML text. updateConfigInBlackboard then
 * writes or removes the three keys from that text, opening and closing a blackboard handle for
 * each key in turn. A null text, from a missing or unreadable file, removes all three keys.
 */
package com.lanraria.siteremote;

import android.content.Context;

import app.settings.ConfigManager;

import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.CtS;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.jobs.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Document;

/**
 * Mirrors the LanraRia Android settings file into three blackboard keys under
 * "CtS.SiteRemote.Config.Files.": set method, content and file info.
 */
public class ConfigComponent {
  
  private static Logger Log = Logger.getLogger("SiteRemote Client:ConfigComponent");
  Context context;
  BlackboardManagerInterface blackboardManager;
  ConfigManager configurations;
  
  public ConfigComponent(Context context, BlackboardManagerInterface blackboardManager, ConfigManager configurations) {
    this.context = context;
    this.blackboardManager = blackboardManager;
    this.configurations = configurations;
  }
  
  private void DumpBlackboard(String key) {
    Log.info("Dump blackboard: " + key);
    
    try {
      BlackboardInterface blackboardInterface = blackboardManager.Get(key);
      
      for (String k:blackboardInterface.Keys()) {
        Ref<Expirable> p = new Ref<Expirable>();
        
        if (blackboardInterface.TryGet(k, p)) {
          Log.error("Dump: " + k + ", V = " + p.get().Value.toString());
        }
        else {
          Log.info("Dump: " + k + ", V = NOT FOUND");
        }
      }
    }
    catch (Throwable e) {
      Log.warn("Failed to dump blackboard: " + e.getMessage());
    }
  }
  
  private String readConfiguration() {
    // Returns null when the file is absent, is not a regular file, or fails to parse or serialize;
    // the caller treats null as a request to remove the keys.
    File ciConfigFile = configurations.getSettingsFile();
    if (ciConfigFile.exists() && ciConfigFile.isFile()) {
      StringWriter stringWriter = null;
      try {
        Document doc = ConfigManager.parseSkConfig(ciConfigFile);
        stringWriter = new StringWriter();
        Transformer tr = TransformerFactory.newInstance().newTransformer();
        // The parsed document is written back out as text without the XML declaration.
        tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        tr.transform(new DOMSource(doc), new StreamResult(stringWriter));
        return stringWriter.toString();
      }
      catch (Exception ex) {
        Log.info("Failed to read the config file. Exception: " + ex.getMessage(), ex);
      }
      finally {
        if (stringWriter != null) {
          try {
            stringWriter.close();
          }
          catch (IOException e) {
            Log.info("Failed to close the stream. Exception: " + e.getMessage(), e);
          }
        }
      }
    }
    return null;
  }
  
  private void updateConfigInBlackboard(String appName, String config, String setConfig) {
    if (config != null) {
      Log.info("Writing the config file into blackboard.");
    }
    else {
      Log.info("Removing the config file from blackboard.");
    }
    
    // The set method key receives setConfig only when content exists; with a null config the key
    // is removed instead.
    String settingsBackupMethodKey = CtS.GetSetMethodKey("CtS.SiteRemote.Config.Files.", appName);
    BlackboardInterface blackboardInterface = blackboardManager.Get(settingsBackupMethodKey);
    try {
      if (config != null) {
        blackboardInterface.CmpNSetValue(null, setConfig);
      }
      else {
        blackboardInterface.Remove(null);
      }
    }
    catch (Exception ex) {
      Log.warn("Failed to write the config method into blackboard: " + ex.getMessage(), ex);
    }
    finally {
      // Each handle is closed in finally, so a failed write does not leave it open when the next
      // key is fetched.
      blackboardInterface.Close();
    }
    
    // success becomes true only when CmpNSetValue returns true for the content; an exception or a
    // null config leaves it false.
    boolean success = false;
    
    String settingsBackupKey = CtS.GetContentKey("CtS.SiteRemote.Config.Files.", appName);
    blackboardInterface = blackboardManager.Get(settingsBackupKey);
    try {
      if (config != null) {
        success = blackboardInterface.CmpNSetValue(null, config);
      }
      else {
        blackboardInterface.Remove(null);
      }
    }
    catch (Exception ex) {
      Log.warn("Failed to write the config into blackboard: " + ex.getMessage(), ex);
    }
    finally {
      blackboardInterface.Close();
    }
    
    Ref<Expirable> p = new Ref<Expirable>();        
    // File info is refreshed when the content write succeeded or the content key holds no value,
    // and it is removed when config is null. A failed write over an existing value leaves the old
    // file info in place.
    if (success || !blackboardInterface.TryGetValue(null, p) || config == null) {
      blackboardInterface = blackboardManager.Get(CtS.GetFileInfoKey("CtS.SiteRemote.Config.Files.", appName));
      try {
        if (config == null) {
          blackboardInterface.Remove(null);
        }
        else {
          Log.info("Saved config.skcfg into blackboard: " + settingsBackupKey);
          File ciconfigFile = configurations.getSettingsFile();
          // The metadata is taken from the settings file as it is now: its name, parent directory,
          // length in bytes and last modification time.
          FileInfo fi = new FileInfo();
          fi.name = ciconfigFile.getName();
          fi.directory = ciconfigFile.getParent();
          fi.size = ciconfigFile.length();
          fi.modified = new DateTime(ciconfigFile.lastModified());
          blackboardInterface.SetValue(null, fi);
        }
      }
      catch (Exception ex) {
        Log.warn("Failed to write the config file info into blackboard: " + ex.getMessage(), ex);
      }
      finally {
        blackboardInterface.Close();
      }
    }
  }
  
  @Subscribe
  public void onStatusEvent(SystemEvent status) {
    // Only the "LanraRia Android" source triggers a refresh. Other app starts are ignored.
    if ((status.getType() == SystemEvent.EventType.AppStarted) && (status.getSource() != null) && (status.getSource().equals("LanraRia Android"))) {
      updateLanraRiaConfigInBlackboard();
    }
  }

  public void updateLanraRiaConfigInBlackboard() {
    String config = readConfiguration();
    // The same string serves as the blackboard app name and as the event source checked in
    // onStatusEvent; the set method value appends ".SetConfig" to it.
    updateConfigInBlackboard("LanraRia Android", config, "LanraRia Android.SetConfig");
  }


}
