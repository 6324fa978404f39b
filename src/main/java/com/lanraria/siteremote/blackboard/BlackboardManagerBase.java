/*
 * Hands out blackboards per key prefix and keeps one shared list of change subscriptions. Get
 * builds a tracked board through CreateTracked when the prefix starts with the tracked prefix and
 * a plain one through Create otherwise; subclasses supply both. When any subscription concerns the
 * prefix, the board is wrapped in an ObservableBlackboard that receives its own copy of the
 * matching subscriptions with prefixes rewritten relative to the board. Every access to the list
 * locks on the list itself.
 */
package com.lanraria.siteremote.blackboard;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public abstract class BlackboardManagerBase implements BlackboardManagerInterface
{

    public final String tableName;
    
    protected final BlackboardDbOpenHelper dbHelper;

    /**
     * Contains no two equal entries, because AddChangeHandler skips one equal to an existing
     * entry.
     */
    private List<BlackboardChangeHandlerInfo> handlerInfos;

    protected final String trackedPrefix;	
	protected final SerializerFactoryInterface serializerFactory;
    
    public BlackboardManagerBase (BlackboardDbOpenHelper ak_ProviderFactory, String as_TableName, SerializerFactoryInterface ak_SerializerFactory)
    {
        this(ak_ProviderFactory, as_TableName, ak_SerializerFactory, null);
    }

    /**
     * @param trackedBoardsPrefix
     *            Keys with this prefix are served by tracked blackboards
     */
    public BlackboardManagerBase (
            BlackboardDbOpenHelper ak_ProviderFactory,
            String as_TableName,
            SerializerFactoryInterface ak_SerializerFactory,
            String trackedBoardsPrefix)
    {
        if (ak_ProviderFactory == null)
            throw new IllegalArgumentException ("ak_ProviderFactory");

        if (StringUtils.isEmpty (as_TableName))
            throw new IllegalArgumentException (as_TableName);

        if (ak_SerializerFactory == null)
            throw new IllegalArgumentException ("ak_SerializerFactory");
        this.dbHelper = ak_ProviderFactory;
        this.tableName = as_TableName;
        this.serializerFactory = ak_SerializerFactory;
        this.handlerInfos = new ArrayList <BlackboardChangeHandlerInfo> ();

        // trackedPrefix is null when StringUtils.isEmpty holds for the argument. NeedTracked and RemoveExpired
        // then skip tracked boards.
        this.trackedPrefix = StringUtils.isEmpty (trackedBoardsPrefix) ? null : trackedBoardsPrefix;
    }

    @Override public void AddChangeHandler (String as_KeyPrefix, EnumSet<BlackboardChangeType> ae_ChangeTypes,
            BlackboardChangeHandler ak_Handler)
    {
        BlackboardChangeHandlerInfo ak_HandlerInfo = new BlackboardChangeHandlerInfo (as_KeyPrefix, ae_ChangeTypes, ak_Handler);
        synchronized (this.handlerInfos)
        {
            // contains uses equals, so adding the same handler, prefix and types twice keeps a
            // single entry.
            if (!this.handlerInfos.contains (ak_HandlerInfo))
                this.handlerInfos.add (ak_HandlerInfo);
        }
    }

    protected abstract BlackboardInterface Create (String as_KeyPrefix);

    protected abstract TrackedBlackboardInterface CreateTracked (String as_KeyPrefix);

    /**
     * Rewrites subscriptions into the board's key space. Example with board prefix "dev/":
     * subscription "dev/cpu" becomes "cpu", subscription "d" becomes "" and covers the whole
     * board, and subscription "net/" is dropped.
     */
    private List<BlackboardChangeHandlerInfo> GetMatchedInfos (String as_KeyPrefix)
    {
        synchronized (this.handlerInfos)
        {
            // When the list is empty or StringUtils.isEmpty holds for the prefix, all handlers apply: a
            // copy is returned, as the board iterates it while handlers are added or removed.
            if (this.handlerInfos.size () == 0 || StringUtils.isEmpty (as_KeyPrefix))
                return new ArrayList<BlackboardChangeHandlerInfo> (this.handlerInfos);

            List<BlackboardChangeHandlerInfo> ln_HandlerInfos = new ArrayList<BlackboardChangeHandlerInfo> (this.handlerInfos.size ());
            for (BlackboardChangeHandlerInfo ak_HandlerInfo : this.handlerInfos)
            {
                // A subscription prefix equal to the board prefix takes this branch and becomes
                // "".
                if (ak_HandlerInfo.Prefix.startsWith (as_KeyPrefix))
                    ln_HandlerInfos.add (
                            new BlackboardChangeHandlerInfo (
                                    ak_HandlerInfo.Prefix.substring (as_KeyPrefix.length ()),
                                    ak_HandlerInfo.Types,
                                    ak_HandlerInfo.Handler));
                else if (as_KeyPrefix.startsWith (ak_HandlerInfo.Prefix))
                    ln_HandlerInfos.add (new BlackboardChangeHandlerInfo ("", ak_HandlerInfo.Types, ak_HandlerInfo.Handler));
            }

            return ln_HandlerInfos;
        }
    }

    private boolean NeedTracked (String as_KeyPrefix)
    {
        // Example with tracked prefix "t/": "t/x" gives a tracked board, while "u/", "" and null
        // give plain ones.
        return this.trackedPrefix != null && !StringUtils.isEmpty (as_KeyPrefix) && as_KeyPrefix.startsWith (this.trackedPrefix);
    }

    /**
     * The tracked board is cleaned first, then the unprefixed board; both come through GetTracked
     * and Get, so they are wrapped for observation like any other board.
     */
    public void RemoveExpired () throws BlackboardException
    {
        if (this.trackedPrefix != null)
            GetTracked (this.trackedPrefix).RemoveExpired ();

        Get (null).RemoveExpired ();
    }

    @Override public BlackboardInterface Get (String as_KeyPrefix)
    {
        BlackboardInterface ak_Blackboard;
        if (NeedTracked (as_KeyPrefix))
            ak_Blackboard = CreateTracked (as_KeyPrefix);
        else
            ak_Blackboard = Create (as_KeyPrefix);

        List<BlackboardChangeHandlerInfo> ln_HandlerInfos = GetMatchedInfos (as_KeyPrefix);
        // With no matching subscription the bare board is returned, without a wrapper.
        if (ln_HandlerInfos.size () == 0)
            return ak_Blackboard;

        return new ObservableBlackboard (ak_Blackboard, ln_HandlerInfos);
    }

    @Override public TrackedBlackboardInterface GetTracked (String as_KeyPrefix)
    {
        // Unlike Get, a tracked board is built whatever the prefix.
        TrackedBlackboardInterface ak_Blackboard = CreateTracked (as_KeyPrefix);
        List<BlackboardChangeHandlerInfo> ln_HandlerInfos = GetMatchedInfos (as_KeyPrefix);
        if (ln_HandlerInfos.size () == 0)
            return ak_Blackboard;

        return new ObservableBlackboard (ak_Blackboard, ln_HandlerInfos);
    }

    @Override public void RemoveChangeHandler (BlackboardChangeHandler ak_BlackboardChangeHandler)
    {
        synchronized (this.handlerInfos)
        {
            // Matches are collected first and removed afterwards, since removing from an ArrayList
            // inside its for-each loop throws ConcurrentModificationException.
            List<BlackboardChangeHandlerInfo> ln_Infos = new ArrayList<BlackboardChangeHandlerInfo> ();
            for (BlackboardChangeHandlerInfo ak_HandlerInfo : this.handlerInfos)
            {
                if (ak_HandlerInfo.Handler == ak_BlackboardChangeHandler)
                    ln_Infos.add (ak_HandlerInfo);
            }

            this.handlerInfos.removeAll (ln_Infos);
        }
    }

    @Override public void RemoveChangeHandler (String as_KeyPrefix, EnumSet<BlackboardChangeType> ae_ChangeTypes,
            BlackboardChangeHandler ak_Handler)
    {
        // A null prefix is normalised to "" by the info constructor, so it finds an entry added
        // with a null or empty prefix; at most one entry exists to remove.
        BlackboardChangeHandlerInfo ak_HandlerInfo = new BlackboardChangeHandlerInfo (as_KeyPrefix, ae_ChangeTypes, ak_Handler);
        synchronized (this.handlerInfos)
        {
            int an_Index = this.handlerInfos.indexOf (ak_HandlerInfo);
            if (an_Index != -1)
                this.handlerInfos.remove (an_Index);
        }
    }
}
