/*
 * Loads XML configurations by file name from a config directory, caches each parsed result and
 * reports it through callbacks, usually on a thread-pool thread. A load reads the directory copy
 * and, if that fails, builds the configuration from a bundled asset plus optional JSON overrides
 * and writes it to the directory for later loads. Concurrent requests for one name share one
 * in-flight Future. loadFirstAvailable chains several names into CompositeConfiguration layers,
 * and loadSettings builds on it.
 */
package app.settings;

import io.files.FileUtils;

import com.google.inject.Inject;
import com.lanraria.core.ResourceProvider;
import com.lanraria.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import migration.Migration;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ConfigManager {
  File configDir;
  ExecutorService executor;
  ResourceProvider provider;
  ConcurrentHashMap<String, XmlConfiguration> configCache = new ConcurrentHashMap<>();
  /**
   * Entries are removed when their load ends, whether it succeeds or fails, so a later request
   * starts a fresh load.
   */
  ConcurrentHashMap<String, Future<XmlConfiguration>> loadingWLock = new ConcurrentHashMap<>();
  Log log;

  public interface LoadCallback {
    void onError(Exception ex);

    void onLoaded(Configuration2 configuration);
  }

  @Inject
  public ConfigManager(ExecutorService threadPool, ResourceProvider provider, Migration migration,
      Log log) {
    this.executor = threadPool;
    this.configDir = FileUtils.getAssetFile(provider, "config");
    this.provider = provider;
    this.log = log;

    // Runs last, after the fields are set, because the migration receives this manager.
    migration.migrate(this);
  }

  private void loadCachedOrAsync(final LoadCallback callback, final String config) {
    XmlConfiguration cached = configCache.get(config);
    if (cached == null) {
      loadAsync(config, callback);
    } else {
      // A cached result is delivered on the calling thread before this returns; otherwise the
      // callback runs later on a pool thread.
      callback.onLoaded(cached);
    }
  }

  private XmlConfiguration loadAndCache(final String config, final LoadCallback callback)
      throws Exception {
    XmlConfiguration configuration = null;
    try {
      try {
        // Any failure reading the directory copy, such as a missing file, falls back to the asset.
        configuration = loadFromFile(config);
      } catch (Exception ex) {
        configuration = copyFromAssets(config);
      }
      configCache.put(config, configuration);
    } catch (Exception ex) {
      callback.onError(ex);
      // Rethrowing makes the Future fail too, so requests waiting in awaitLoad also report the
      // error.
      throw ex;
    } finally {
      loadingWLock.remove(config);
    }
    // onLoaded is outside the try, so an exception it throws does not also call onError.
    callback.onLoaded(configuration);
    return configuration;
  }

  private XmlConfiguration awaitLoad(final Future task, final LoadCallback callback,
      final String config) throws Exception {
    XmlConfiguration configuration = null;
    try {
      // Blocks this pool thread until the shared load ends; a failed or cancelled load arrives
      // here as ExecutionException or CancellationException and goes to onError.
      configuration = (XmlConfiguration) task.get();
    } catch (Exception ex) {
      callback.onError(ex);
      throw ex;
    } finally {
      loadingWLock.remove(config);
    }
    callback.onLoaded(configuration);
    return configuration;
  }

  private XmlConfiguration copyFromAssets(String config) throws IOException, JSONException,
      SAXException, ParserConfigurationException {
    File dst = new File(configDir, config);
    InputStream src = provider.getAssetManager().open(config);
    try {
      FileOutputStream output = null;
      InputStream transformStream = null;
      try {
        // The override file is optional; if it cannot be opened the stream stays null and the XML
        // is used unchanged.
        transformStream = provider.getAssetManager().open(config + ".json");
      } catch (IOException cex) {
      }

      XmlConfiguration configuration = new XmlConfiguration(src, transformStream);
      try {
        output = new FileOutputStream(dst);
        // The written file already has the matching overrides applied, so later loads from the
        // directory do not apply them again. A write failure is ignored and the configuration is
        // still returned.
        output.write(configuration.getXml().getBytes());
      } catch (IOException ex) {
      } finally {
        if (output != null)
          output.close();
      }
      return configuration;
    } finally {
      src.close();
    }
  }

  private XmlConfiguration loadFromFile(String config)
      throws IOException, SAXException, ParserConfigurationException {

    File src = new File(configDir, config);
    InputStream stream = new FileInputStream(src);
    try {
      return new XmlConfiguration(stream);
    } finally {
      stream.close();
    }
  }

  public static Document parseSkConfig(File file) throws Exception {

    if (file == null)
      throw new IllegalArgumentException("Argument 'file' is null.");

    DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = documentFactory.newDocumentBuilder();
    Document doc = docBuilder.parse(file);
    String rootName = doc.getDocumentElement().getTagName();
    if ((rootName == null) || (!rootName.equals("LanraRiaConfiguration"))) {
      throw new Exception("Unexpected SK config file format.");
    }
    return doc;
  }

  // Cancels pending loads and clears the whole cache.
  public void clearCache() {
    for (Future t : loadingWLock.values())
      t.cancel(false);
    loadingWLock.clear();
    configCache.clear();
  }

  // Returns cached copy or null.
  public XmlConfiguration getCached(String config) {
    return configCache.get(config);
  }

  // Returns settings.skcfg file.
  public File getSettingsFile() {
    return new File(configDir, "settings.skcfg");
  }

  // Loads settings.skcfg layered over default.skcfg; copies default.skcfg to settings.skcfg if
  // the latter is missing.
  public void loadSettings(final LoadCallback callback) {
    loadFirstAvailable(new LoadCallback() {
      @Override
      public void onLoaded(Configuration2 configuration) {
        File settings = new File(configDir, "settings.skcfg");
        File more = new File(configDir, "default.skcfg");
        if (!settings.exists() && more.exists())
          try {
            // copied beside it and linked in place (never over an existing file): a load at the
            // same time reads no half-written file
            File copy = File.createTempFile("settings", ".tmp", configDir);
            try {
              FileUtils.copyFileWithOptions(more, copy, true, false);
              // createLink fails if the settings file appeared meanwhile; that IOException is
              // ignored. Deleting the temporary name afterwards leaves the linked file in place.
              Files.createLink(settings.toPath(), copy.toPath());
            } finally {
              copy.delete();
            }
          } catch (IOException ex) {
          }
        // The configuration passed on was loaded before the copy, so the copy only affects later
        // loads.
        callback.onLoaded(configuration);
      }

      @Override
      public void onError(Exception ex) {
        callback.onError(ex);
      }
    }, "settings.skcfg", "default.skcfg");
  }

  // Loads the given configs in order; each loaded one is layered over the ones after it.
  public void loadFirstAvailable(final LoadCallback callback, final String... configs) {
    if (configs.length == 1) {
      loadCachedOrAsync(callback, configs[0]);
    } else {
      // configs must hold at least one name. Example with a, b: both load gives Composite(a, b), b
      // failing gives a alone, a failing gives b alone, and a, b, c nest as Composite(a,
      // Composite(b, c)).
      final String[] remaining = Arrays.copyOfRange(configs, 1, configs.length);
      loadCachedOrAsync(new LoadCallback() {
        @Override
        public void onLoaded(final Configuration2 configuration) {
          loadFirstAvailable(new LoadCallback() {
            @Override
            public void onLoaded(Configuration2 nextConfiguration) {
              callback.onLoaded(new CompositeConfiguration(configuration, nextConfiguration));
            }

            @Override
            public void onError(Exception ex) {
              callback.onLoaded(configuration);
            }
          }, remaining);
        }

        @Override
        public void onError(Exception ex) {
          // The first name failed, so the rest are tried without it; onError reaches the caller
          // only when the last name fails as well.
          loadFirstAvailable(callback, remaining);
        }
      }, configs[0]);
    }
  }

  // Returns default.skcfg file.
  public File getDefaultFile() {
    return new File(configDir, "default.skcfg");
  }

  // Whether settings.skcfg is in the cache.
  public boolean hasSettings() {
    return isCached("settings.skcfg");
  }

  // Whether config is currently in the cache.
  public boolean isCached(String config) {
    return configCache.containsKey(config);
  }

  // Loads a config file in the thread pool; requests for a file already being loaded share that
  // load.
  public void loadAsync(final String config, final LoadCallback callback) {
    Future<XmlConfiguration> t = loadingWLock.get(config);
    if (t == null) {
      // First request schedules task.
      loadingWLock.put(config, executor.submit(() -> loadAndCache(config, callback)));
    } else {
      // Later requests wait until task finishes.
      executor.submit(() -> awaitLoad(t, callback, config));
    }
  }
}
