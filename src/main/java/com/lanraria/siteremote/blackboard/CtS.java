/*
 * Builds blackboard keys by joining media and entry ids with fixed path segments:
 * GetContentKey("m1", "e7") gives "m1/d/e7", GetSetMethodKey("m1", "e7") gives
 * "m1/m/e7/SetMethod", and GetFeaturesKey takes no media id.
 */
package com.lanraria.siteremote.blackboard;

public final class CtS
{
    public static final String Data = "/d/";

    public static final String Features = "/dcf/";

    public static final String Meta = "/m/";
    public static String GetContentKey (String as_MediaId, String as_EntryId)
    {
        return as_MediaId + CtS.Data + as_EntryId;
    }
    public static String GetFeaturesKey (String as_EntryId)
    {
        return CtS.Features + as_EntryId;
    }
    public static String GetFileInfoKey (String as_MediaId, String as_EntryId)
    {
        return as_MediaId + CtS.Meta + as_EntryId;
    }
    public static String GetSetMethodKey (String as_MediaId, String as_EntryId)
    {
        return as_MediaId + CtS.Meta + as_EntryId + "/SetMethod";
    }
}
