/*
 * Exposes logging over RPC by forwarding each level method to the injected util Log and returning
 * its int result. Several names map to a different level there: debug goes to verbose, verbose
 * goes to trace, and shouldNotHappen goes to fatal. The overload with a JSONObject converts it to
 * a string map first and calls logWithParamsNow.
 */
package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("log")
public class Log {
  com.lanraria.util.Log log;

  @Inject
  public Log(com.lanraria.util.Log log) {
    this.log = log;
  }

  public int debug(String category, int id, String message) {
    // Debug calls are logged at verbose level, not at a debug level.
    return log.verbose(category, id, message);
  }

  public int error(String category, int id, String message) {
    return log.error(category, id, message);
  }

  public int info(String category, int id, String message) {
    return log.info(category, id, message);
  }

  public int log(int level, String category, int id, String message) {
    return log.log(level, category, id, message);
  }

  public int shouldNotHappen(String category, int id, String message) {
    // Calls here are logged at fatal level.
    return log.fatal(category, id, message);
  }

  public int verbose(String category, int id, String message) {
    // Verbose calls are logged at trace level, one step below the verbose level used by debug.
    return log.trace(category, id, message);
  }

  public int warn(String category, int id, String message) {
    return log.warn(category, id, message);
  }

  public int log(int level, String category, int id, String message, JSONObject params) throws JSONException {
    Map<String, String> p = convertParams(params);

    return log.logWithParamsNow(level, category, id, message, p);
  }

  private Map<String, String> convertParams(JSONObject params) throws JSONException {
    Map<String, String> result = new HashMap<String, String>(params.length());

    Iterator<String> keys = params.keys();
    while(keys.hasNext()) {
      String key = keys.next();

      // Each value becomes its toString text, so a nested object turns into JSON text and
      // JSONObject.NULL turns into "null".
      result.put(key, params.get(key).toString());
    }

    return result;
  }
}
