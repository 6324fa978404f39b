/*
 * Command named sendLog that uploads buffered log messages from RemoteLogHandler and prunes them
 * once the server acknowledges them. getData fetches up to maxCountToSend messages whose level and
 * facility are not ignored, and getMessages records the bounds of the fetched range in the two Ref
 * fields. complete then trims the store to maxCountToSave and deletes that range.
 */
package com.lanraria.siteremote.jobs;

import com.lanraria.siteremote.RemoteLogHandler;
import com.lanraria.siteremote.blackboard.Ref;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LogFileCommand extends Command{

	private RemoteLogHandler logManager;
    private int maxCountToSend;
    private int maxCountToSave;
    private List<Integer> ignoredLevels;
    private List<String> ignoredFacilities;
    /**
     * Written through getMessages and read again in complete. A missing bound is passed to
     * deleteMessages as -1.
     */
    private Ref<Long> firstSent = new Ref<Long>();
    private Ref<Long> lastSent = new Ref<Long>();

    public LogFileCommand(RemoteLogHandler logManager, int maxCountToSave, int maxCountToSend, 
    		List<Integer> ignoredLevels, List<String> ignoredFacilities) {
        super("sendLog", 1);
        this.logManager = logManager;
        this.ignoredFacilities = ignoredFacilities;
        this.ignoredLevels = ignoredLevels;
        this.maxCountToSave = maxCountToSave;
        this.maxCountToSend = maxCountToSend;
    }
	
    @Override
	public void complete(Object result, Object error) throws CommandException {
		super.complete(result, error);
		
		// The second argument is a tenth of maxCountToSave plus one, capped at 1000. For example,
		// 500 gives 51, while 20000 gives 2001, which is capped to 1000.
		logManager.limitMessagesTo(maxCountToSave, Math.min(maxCountToSave / 10 + 1, 1000));
        long l1 = firstSent.get() == null ? -1 : firstSent.get();
        long l2 = lastSent.get() == null ? -1 : lastSent.get();
        logManager.deleteMessages(l1, l2);
	}

    @Override
	public JSONArray getData() throws CommandException {
        List<RemoteLogHandler.LogMessage> log;
        
        JSONArray jsonMessages = null;
        try {
            do {
                log = logManager.getMessages(maxCountToSend,
                		new RemoteLogHandler.Predicate() {
							
							@Override
							public boolean call(RemoteLogHandler.LogMessage m) {
								return (ignoredLevels == null || !ignoredLevels.contains(m.level)) &&
										(ignoredFacilities == null || !ignoredFacilities.contains(m.facility));
							}
						}, firstSent, lastSent);
    
                // When no message in the range passes the filter, that range is deleted before the
                // next fetch, so the loop moves past it.
                if (log.size() <= 0) {
                    long l1 = firstSent.get() == null ? -1 : firstSent.get();
                    long l2 = lastSent.get() == null ? -1 : lastSent.get();
                    logManager.deleteMessages(l1, l2);
                }
            }
            while (log.size() == 0 && firstSent.get() != -1);

            // Returning null means there is nothing to send.
            if (log.size() <= 0) {
                return null;
            }
    
            // Messages are serialized with Gson and wrapped in an outer array, so the payload is a
            // one-element array holding the message list.
            jsonMessages = new JSONArray(defaultGson.toJson(log));    
	        JSONArray jsonArray = new JSONArray();
	        jsonArray.put(jsonMessages);
	
	        return jsonArray;
        } catch (JSONException e) {
			return null;
		}
    }
}
