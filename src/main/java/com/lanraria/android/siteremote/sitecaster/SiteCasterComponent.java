/*
 * Answers site-caster queries using two folder-sync blackboards that the constructor takes from
 * the manager. Both broadcast lookups list the client-to-server entries whose keys match
 * SiteCaster_*. They drop entries without state, sort by last step change time and turn the chosen
 * key into a broadcast name. The status query uses GetBlackboardCommand instead. It reconciles a
 * server-to-client key with a Local. mirror key on the manager itself, and it may write or remove
 * that mirror as a side effect. close closes both boards opened in the constructor.
 */
package com.lanraria.android.siteremote.sitecaster;

import com.lanraria.android.json.a;
import com.lanraria.android.json.rpc.RPCHideMethod;
import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.siteremote.blackboard.BlackboardException;
import com.lanraria.android.siteremote.blackboard.BlackboardPair;
import com.lanraria.android.siteremote.blackboard.IBlackboard;
import com.lanraria.android.siteremote.blackboard.IBlackboardManager;
import com.lanraria.android.siteremote.filesync.SyncTaskState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RPCInterface("siteCaster")
public class SiteCasterComponent {

	private IBlackboardManager blackboardManager;
	private IBlackboard stcBoard;
	private IBlackboard ctsBoard;
	
	public SiteCasterComponent(IBlackboardManager blackboardManager) {

        this.blackboardManager = blackboardManager;
		// Each board is fetched once per component by key prefix; stcBoard is touched again only
		// in close.
		this.stcBoard = blackboardManager.Get("StC.ContentManagement.FolderSync.");
		this.ctsBoard = blackboardManager.Get("CtS.ContentManagement.FolderSync.");
	}
	
	@RPCHideMethod
	public void close()
	{
		stcBoard.Close();
		ctsBoard.Close();
	}
	
	//-- external interface
	
	public String findLatestBroadcast() {

		Iterable<BlackboardPair<SyncTaskState>> pairs = this.ctsBoard.FindAll("SiteCaster_*");

		// sorts the broadcasts from newest to oldest
		Comparator<BlackboardPair<SyncTaskState>> comparator = new Comparator<BlackboardPair<SyncTaskState>>() {
			@Override
			public int compare(BlackboardPair<SyncTaskState> p1, BlackboardPair<SyncTaskState> p2) {
				SyncTaskState sa = p1.Value.Value;
				SyncTaskState sb = p2.Value.Value;

				// The arguments are reversed to give newest-first order, and every kept entry
				// needs a non-null LastStepChangeTimeUtc for compareTo.
				return sb.LastStepChangeTimeUtc.compareTo(sa.LastStepChangeTimeUtc);
			}
		};

		// copy to list so as to be able to sort
		List<BlackboardPair<SyncTaskState>> list = new ArrayList<BlackboardPair<SyncTaskState>>();
		for(BlackboardPair<SyncTaskState> entry: pairs) {
			if (entry.Value.Value != null) {
				list.add(entry);
			}
		}

		Collections.sort(list, comparator);

		for (BlackboardPair<SyncTaskState> pair: list) {
			// The first synchronized entry in newest-first order wins, so a newer unsynchronized
			// broadcast is passed over; when none is synchronized the loop ends and null is
			// returned.
			if (pair.Value.Value.IsSynchronized()) {
				return GenerateBroadcastName(pair.Key);
			}
		}

		return null;
	}

	public String findLatestPossibleBroadcast() {
		Iterable<BlackboardPair<SyncTaskState>> pairs = this.ctsBoard.FindAll("SiteCaster_*");

		// sorts the broadcasts from oldest to newest
		Comparator<BlackboardPair<SyncTaskState>> comparator = new Comparator<BlackboardPair<SyncTaskState>>() {
			@Override
			public int compare(BlackboardPair<SyncTaskState> p1, BlackboardPair<SyncTaskState> p2) {
				SyncTaskState sa = p1.Value.Value;
				SyncTaskState sb = p2.Value.Value;
				return sa.LastStepChangeTimeUtc.compareTo(sb.LastStepChangeTimeUtc);
			}
		};

		// copy to list so as to be able to sort
		List<BlackboardPair<SyncTaskState>> list = new ArrayList<BlackboardPair<SyncTaskState>>();
		for(BlackboardPair<SyncTaskState> entry: pairs){
			if (entry.Value.Value != null) {
				list.add(entry);
			}
		}

		Collections.sort(list, comparator);

		// After the ascending sort, the last index is the newest entry, whether synchronized or not.
		// Returns null when the list is empty.
		return list.isEmpty() ? null : GenerateBroadcastName(list.get(list.size() - 1).Key);
	}
	
	public Boolean isBroadcastPlaybackForcefullyStopped() {

	    // A BlackboardException while reading is reported as not stopped rather than propagated.
	    try {
            String statusString = GetBlackboardCommand("StC.SiteCaster.Broadcast.Status");
            // Boolean.parseBoolean is true only for "true" in any letter case, so content such as
            // "false" or "0" reports a forced stop, while a missing command reports false.
            return statusString != null ? !Boolean.parseBoolean(statusString) : false;
        } catch(BlackboardException e) {
            return false;
        }
	}
	
	//-- internals
	
	private String GenerateBroadcastName(String key) {
	    	// Every occurrence of the prefix is removed, then the text from the last underscore on
	    	// is cut. For example, "SiteCaster_Lobby_3" becomes "Lobby_3" and then "Lobby". The
	    	// remainder must contain an underscore, or substring(0, -1) throws.
	    	String s = key.replace("SiteCaster_", "");
	    	int p = s.lastIndexOf("_");
	    	return s.substring(0, p);
	}
	
    /**
     * Reconciles a server-to-client key with its Local. twin and returns the command's Content or
     * null. For example, StC.SiteCaster.Broadcast.Status pairs with
     * Local.SiteCaster.Broadcast.Status. Both raw values are read first so the branches below can
     * tell which side had a value.
     */
    private String GetBlackboardCommand(String key)
    {
    	// read from both sides of the blackboard and compare
	    	
        String calstcKey = key.replace("StC.", "Local.");
        
        String json1 = this.blackboardManager.<String>GetNValue(key);
        String json2 = this.blackboardManager.<String>GetNValue(calstcKey);
        
        SiteCasterCommand v1 = null;
        SiteCasterCommand v2 = null;
        SiteCasterCommand r = null;
        
        try {
            // Both conversions share one try, so if the first throws, the second is never
            // attempted and both commands stay null.
            v1 = (json1 != null) ? (SiteCasterCommand)a.a(SiteCasterCommand.class, json1) : null;
            v2 = (json2 != null) ? (SiteCasterCommand)a.a(SiteCasterCommand.class, json2) : null;
        } catch (Exception e) {
            // commands that cannot be parsed are treated as absent
        }
        
        // When both sides parsed, the local copy is preferred unless the Ids differ below.
        r = (v2 != null) ? v2 : v1;

        // Differing Ids make the local copy stale: json2 is cleared so the mirror is rewritten
        // below, and v1 keeps the remote command. Otherwise v1 becomes the local copy when one
        // parsed. v1.Id must be non-null when both parsed.
        if (v1 != null && v2 != null && !v1.Id.equals(v2.Id)) json2 = null; else v1 = r;
        
        // A remote command with no local copy, or a stale one, is copied to the Local. key. For
        // example, remote Id 7 against local Id 6 stores the Id 7 JSON and returns its Content.
        if (json1 != null && json2 == null) {
            this.blackboardManager.Set(calstcKey, json1);
        } else if (json1 == null && json2 != null) {
            this.blackboardManager.Remove(calstcKey);
            return null;
        }
        
        return (v1 != null && v1.Content != null) ? v1.Content : null;
    }
}
