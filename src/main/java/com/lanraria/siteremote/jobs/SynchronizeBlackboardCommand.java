/*
 * Exchanges blackboard changes with the server in both directions. getData reads the changes since
 * ctsMinVersion from the tracked blackboard under the client-to-server prefix, falling back to the
 * whole blackboard when the stored version is behind the requested one. It packs them with Gson
 * alongside version numbers. It also stores the last server-to-client version applied locally in
 * stcMinVersion. complete then parses the server's Changeset, converts each typed value back to a
 * Java object and applies the batch to the server-to-client blackboard. getData must run before
 * complete, because complete reads the version that getData stored.
 */
package com.lanraria.siteremote.jobs;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardPair;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.TrackedBlackboardInterface;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.filesync.SyncTask;
import com.lanraria.siteremote.filesync.SyncTaskState;
import com.lanraria.siteremote.filesync.TorrentPeerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

public class SynchronizeBlackboardCommand extends Command {

    /**
     * Wire form of one entry: value holds the Gson tree of the object and type a name used by
     * GetTypeFromStr and getTypeAsString; a null value goes out with a null type.
     */
    public class BlackboardValue {

		// serialized
	    public JsonElement value;
	    public String type;
	    public String key;
	    public DateTime expiration;   
	}

	public class Changeset {

	    public Changeset(long stcVersion, BlackboardValue[] values) {
			this.stcVersion = stcVersion;
			this.values = values;
		}

	    /**
	     * Read from the JSON key s2c-version; -1 tells complete that there is nothing to apply.
	     */
	    @SerializedName("s2c-version")
	    public final long stcVersion;

		public BlackboardValue[] values;
	}

    public SynchronizeBlackboardCommand(final BlackboardManagerInterface blackboardManager, String ctsPref, Long ctsMinVersion, final String stcPref) {
		super("sendBlackboard", 1);		
        
		if (blackboardManager == null)
			throw new IllegalArgumentException("blackboardManager");
		
		this.blackboardManager = blackboardManager;
        this.ctsPrefix = ctsPref;
        this.ctsMinVersion = ctsMinVersion;
        this.stcPrefix = stcPref;        
        // Holds null until getData fills it through TryGetAppliedVersion; complete reads it back.
        this.stcMinVersion = new Ref<Long>(null);
	}

	@Override
	public JSONArray getData() throws CommandException {
		
		// Out-parameters that TryGetChanges fills.
		Ref<Long> latestVersion = new Ref<Long>(null);
		Ref<Collection<BlackboardPair>> changes = new Ref<Collection<BlackboardPair>>(null);
		boolean getFullBlackboard = true;

		// CTS CHANGES
		
		TrackedBlackboardInterface tracked = blackboardManager.GetTracked(this.ctsPrefix);
		Log.d("SiteRemote Client", String.format("Sync blackboard, pref = %s, version = %s", this.ctsPrefix, (this.ctsMinVersion != null) ? Long.toString(this.ctsMinVersion) : null));

		try {
			// Example: ctsMinVersion 5 with a stored latest version of 2 gives 2 + 1 < 5, so the
			// diff is retried as a full read. A latestVersion of -1 skips the retry.
			if (!tracked.TryGetChanges(this.ctsMinVersion, latestVersion, changes)
					&& this.ctsMinVersion != null
					&& latestVersion.get() != -1
					&& latestVersion.get() + 1 < this.ctsMinVersion) {
				
				// retourne pas les dernières valeurs --> on renvoit tout le blackboard
				tracked.TryGetChanges(null, latestVersion, changes);
			}

			// With ctsMinVersion 5, a latest version of 4 or more counts as a diff; a null
			// ctsMinVersion keeps the full flag set.
			if (this.ctsMinVersion != null && latestVersion.get() + 1 >= this.ctsMinVersion)
				getFullBlackboard = false;

			// rarely purge the tracked deletion records up to the acknowledged version
			if (!getFullBlackboard && new Random().nextInt() == 0) {
				// nextInt spans every int value, so the purge runs about once in 2^32 calls.
				tracked.RemoveDeletionChanges(this.ctsMinVersion);
			}
		} catch (BlackboardException e) {
			throw new CommandException(getName(), e.getMessage(), e);
		} finally {
			// Close runs even when a BlackboardException is thrown.
			tracked.Close();
		}
		
		int changeCount = changes.get().size();
		
		JSONArray arguments = new JSONArray();

		try
		{			
			// First argument: the changes as a JSON array of BlackboardValue; the conversion drops
			// entries whose type has no name.
			arguments.put(new JSONArray(defaultGson.toJson(convertChangesetToJson(changes.get()))));
		}
		catch (JSONException e)
		{
			throw new CommandException(this.getName(), e.getMessage(), e);
		}
		
		// Second argument: the version reached, or -1 when nothing changed. Third: the version the
		// server asked from, or -1.
		arguments.put((changeCount > 0) ? latestVersion.get() : -1);
		arguments.put((this.ctsMinVersion != null) ? this.ctsMinVersion : -1);
		
		// STC CHANGES
		
		{
			BlackboardInterface blackboard = blackboardManager.Get(this.stcPrefix);

			try {
				// Fourth argument: one past the applied server-to-client version, so an applied 7
				// sends 8; -1 when none is recorded. The Ref keeps the applied version for
				// complete.
				arguments.put((blackboard.TryGetAppliedVersion(this.stcMinVersion)) ? this.stcMinVersion.get() + 1 : -1);
				Log.d("SiteRemote Client",
                        String.format(
                                "SynchroniseBlackboardCommand: %d changes to send (%s).",
								changeCount, getFullBlackboard ? "complete" : "diff"));
            } finally {
                blackboard.Close();
            }
        }

		return arguments;
	}

	@Override
	public void complete(Object result, Object version) throws CommandException {

        // Base handling runs first, so it happens even if applying the changes fails below.
        super.complete(result, version);

        Gson gson = defaultGson;

        Changeset changeset =  gson.fromJson(result.toString(), Changeset.class);

        long svsVersion = changeset.stcVersion;

        // Example: applied version 7 and server version 10 give 10 + 1 >= 7, so the result is
        // logged as a diff. No recorded version, or -1, logs it as complete.
        boolean mayNotHaveFullStc = !((this.stcMinVersion.get() != null && this.stcMinVersion.get() != -1)
                        && (svsVersion == -1 || svsVersion + 1 >= this.stcMinVersion.get()));

        long changeCount = 0;

        // With -1 nothing is converted or applied; only the summary log runs.
        if (svsVersion != -1) {
            try
            {	

                List<BlackboardPair> changes = convertChangeset(changeset, gson);
                changeCount = changes.size();
                BlackboardInterface blackboard = blackboardManager.Get(this.stcPrefix);

                try {
                    // The whole list is applied at once under the server's version.
                    blackboard.ApplyChanges(svsVersion, changes);
                } finally {
                    blackboard.Close();
                }
            } catch (Exception e) {
                // Any failure in conversion or application is logged here and ends the method,
                // skipping the summary log.
                Log.d("SiteRemote Client",
                        String.format(
                                "SynchroniseBlackboardCommand: Exception during the server blackboard synchronization: %s",
                                e.getMessage()));
                return;
            }
        }

        Log.d("SiteRemote Client",
                String.format(
                        "SynchroniseBlackboardCommand: %d changes received (%s).",
                        changeCount, mayNotHaveFullStc ? "complete" : "diff"));
	}
	
	/**
	 * Turns each received entry back into a BlackboardPair. A missing value or an unknown type
	 * name yields a null value, and the entry's expiration is kept.
	 */
	private List<BlackboardPair> convertChangeset(Changeset changeset, Gson gson) {

		List<BlackboardPair> changes = new ArrayList<BlackboardPair>(changeset.values.length);
		
		for (BlackboardValue value : changeset.values)
		{
			String Key = value.key;
			
			JsonElement jsonValue = value.value;

            Class<?> javaType = GetTypeFromStr(value.type);

            DateTime ExpirationTime = value.expiration;

            Object Value = ((jsonValue != null) && (javaType != null)) ? gson.fromJson(jsonValue, javaType) : null;
			
			changes.add(new BlackboardPair(Key, new Expirable(Value, ExpirationTime)));
		}
		
		return changes;
	}
	
	/**
	 * Maps wire type names to the boxed classes Gson decodes into. Null or empty names and
	 * unlisted names give null.
	 */
	private static Class<?> GetTypeFromStr(String tn) {
		Class<?> rt = null;

		if (!StringUtils.isEmpty(tn)) {

            if(tn.equals("byte")) {
				rt = Byte.class;
            } else if(tn.equals("int32")) {
				rt = Integer.class;
            } else if(tn.equals("int64")) {
				rt = Long.class;
            } else if(tn.equals("int16")) {
				rt = Short.class;
            } else if(tn.equals("float")) {
				rt = Float.class;
            } else if(tn.equals("double")) {
				rt = Double.class;
            } else if(tn.equals("string")) {
				rt = String.class;
            } else if(tn.equals("byte[]")) {
				rt = Byte[].class;
            } else if(tn.equals("int32[]")) {
				rt = Integer[].class;
            } else if(tn.equals("int64[]")) {
				rt = Long[].class;
            } else if(tn.equals("int16[]")) {
				rt = Short[].class;
            } else if(tn.equals("float[]")) {
				rt = Float[].class;
            } else if(tn.equals("double[]")) {
				rt = Double[].class;
            } else if(tn.equals("string[]")) {
				rt = String[].class;
            } else if(tn.equals("SyncTask")){
                rt = SyncTask.class;
            }
        }

		return rt;
	}
	
	/**
	 * Gives the wire type name for a value. Named classes are tested before boxed numbers, boxed
	 * and primitive arrays share one name, and unlisted types give null.
	 */
	private String getTypeAsString(Object o) {
		String tr = null;

		if (o != null) {

            if (o instanceof TorrentPeerState) {
                tr = "TorrentPeerState";
            } else if (o instanceof SyncTaskState) {
                tr = "SyncTaskState";
            } else if (o instanceof FileInfo) {
                tr = "FileInfo";
            } else if (o instanceof Byte) {
				tr = "byte";
            } else if(o instanceof Integer) {
				tr = "int32";
            } else if(o instanceof Long) {
				tr = "int64";
            } else if(o instanceof Short) {
				tr = "int16";
            } else if(o instanceof Float) {
				tr = "float";
            } else if(o instanceof Double) {
				tr = "double";
			} else if(o instanceof String) {
				tr = "string";
            } else if(o instanceof Byte[] || o instanceof byte[]) {
				tr = "byte[]";
            } else if(o instanceof Integer[] || o instanceof int[]) {
				tr = "int32[]";
            } else if(o instanceof Long[] || o instanceof long[]) {
				tr = "int64[]";
            } else if(o instanceof Short[] || o instanceof short[]) {
				tr = "int16[]";
            } else if(o instanceof Float[] || o instanceof float[]) {
				tr = "float[]";
            } else if(o instanceof Double[] || o instanceof double[]) {
				tr = "double[]";
            } else if(o instanceof String[]) {
				tr = "string[]";
			}
		}

		return tr;
	}
	
	/**
	 * Builds the outgoing entries. A pair with a null value is kept with null type and value,
	 * while a non-null value of an unnamed type is left out.
	 */
	private BlackboardValue[] convertChangesetToJson(Collection<BlackboardPair> blackboardChanges) {

		List<BlackboardValue> values = new ArrayList<BlackboardValue>();
		
		for (BlackboardPair pair : blackboardChanges)
		{
			try
			{
				BlackboardValue value = new BlackboardValue();
				Object obj = null;
				
				String type = null;
				
				if ((pair.Value != null) && (pair.Value.Value != null))
				{
					obj = pair.Value.Value;
					type = getTypeAsString(obj);
						  
					// continue leaves this entry out of the sent array entirely.
					if (type == null) { continue; }
				}
				
				value.key = pair.Key;
				value.value = getValue(obj);
				value.type = type;
				value.expiration = (pair.Value != null) ? pair.Value.ExpirationTime : null;
				
				values.add(value);
			}
			catch (Exception e)
			{
				// A failure drops only this entry; the others are still sent.
				Log.w("SiteRemote Client", "Blackboard synchronization: failed to transform blackboard value: + " + e.getMessage());
			}
		}

		return values.toArray(new BlackboardValue[values.size()]);
	}

	private JsonElement getValue(Object obj) {
        // Null stays null so the entry is sent with an empty value.
        return (obj != null) ? defaultGson.toJsonTree(obj) : null;
	}
	
	/**
	 * The prefixes select the blackboard for each direction: cts for what this client sends, stc
	 * for what it receives.
	 */
	private BlackboardManagerInterface blackboardManager;
    private String ctsPrefix;
    private String stcPrefix;
    private Long ctsMinVersion;
    private Ref<Long> stcMinVersion;
}
