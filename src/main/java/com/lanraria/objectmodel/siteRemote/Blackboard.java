package com.lanraria.objectmodel.siteRemote;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.json.Deserializer;
import com.lanraria.lang.KeyValuePair;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.blackboard.BinarySerializer;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.BlackboardPair;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONTokener;

@RPCInterface("siteRemote.blackboard")
public class Blackboard {
	private ActivityProvider activityProvider;
	
	@Inject
	public Blackboard(ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}
    
    
    private BlackboardInterface getBlackBoard() {
    	BlackboardManagerInterface blackBoardManager = getBlackBoardManager();
    	if(blackBoardManager == null)
    		return null;
    	
    	return blackBoardManager.Get(null);
    }

    private BlackboardManagerInterface getBlackBoardManager() {
    	LanraRiaApplication application;
    	
    	application = (LanraRiaApplication)activityProvider.getActivity().getApplication();
    	
    	return application.blackboardManager;
    }

    /// <summary>
    /// Removes the given path from the blackboard.
    /// </summary>
    public void remove(String path) {
    	BlackboardInterface blackBoard = getBlackBoard();
    	if(blackBoard == null)
    		return;
    	
    	blackBoard.Remove(path);
    }
    
    /// <summary>
    /// Gets all blackboard entries found for the given path.
    /// </summary>
    public ArrayList<KeyValuePair> getAll(String path) {
        try
        {
        	Log.i("Blackboard", "getting all for path: " + path);
        	
	        BlackboardInterface blackBoard = getBlackBoard();
	        if(blackBoard == null)
	        	return null;
	        
	        Log.i("Blackboard", "blackboard != null");

	        Iterable<BlackboardPair> results = blackBoard.FindAll(path);

	        
	        ArrayList<KeyValuePair> retVal = new ArrayList<KeyValuePair>();
	        for(BlackboardPair pair : results)
	            retVal.add(new KeyValuePair(pair.Key, pair.Value.Value));
	        
	        return retVal;
        } catch(Exception e)
        {
        	Log.e("BlackBoard", "Blackboard exception: " + e.getMessage());
        	return null;
        }
    }

    /// <summary>
    /// Sets a blackboard value.
    /// </summary>
    /// <param name="keyValuePair">A key value pair representing the value and its key.</param>
    public void set(KeyValuePair keyValuePair) {
    	BlackboardInterface blackBoard = getBlackBoard();
    	if(blackBoard == null)
    		return;

        try
        {
            blackBoard.SetValue(keyValuePair.key, keyValuePair.value);
        }
        catch (BlackboardException ex)
        {
        }
    }

    /// <summary>
    /// Deserializes the JSON value as the given type and stores it under the key.
    /// </summary>
    /// <param name="key">The key of the value to write.</param>
    /// <param name="jsonValue">The value encoded as json.</param>
    /// <param name="valueType">Class name to decode incoming json with: one of the blackboard's own value types.</param>
    public void set(String key, String jsonValue, String valueType) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, JSONException {
    	Class<?> t;
    	Object o;

    	t = Class.forName(valueType, false, Blackboard.class.getClassLoader());
    	if (!BinarySerializer.IsKnownType(t))
    		throw new ClassNotFoundException(valueType);
    	o = Deserializer.Deserialize(t, new JSONTokener(jsonValue).nextValue());
    	
    	set(new KeyValuePair(key, o));
    }

}
