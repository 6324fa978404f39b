/*
 * Stores keyed values in an SQLite table on Android. Each value is serialized to bytes and tagged
 * with a one-byte type code so it can be restored as the right class. Subclasses supply the table
 * name, SQL text, where clauses and content values. This base prefixes caller keys, opens a
 * DbSession per operation, runs the command and turns cursor rows back into BlackboardPair or
 * Expirable objects. For sync, it writes batches of changes together with the change-set version
 * they belong to under an internal key. It also reports rows selected by a minimum version and
 * removes deletion rows.
 */
package com.lanraria.siteremote.blackboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**Provides an Android specific implementation of a blackboard. Values are saved in a SQLite
 * database.
 */
public abstract class BlackboardBase implements BlackboardInterface
{

    /**
     * Type code stored for a null value; such rows carry null data, and GetItemFromReader yields a
     * null value for them without reading the blob.
     */
    protected final static byte                      mc_NullObjectType = -1;

    /**
     * Type code for any class not found in mk_TypeTable; its table slot is null, so the serializer
     * is asked to handle the type on its own, both when writing and when reading.
     */
    protected final static byte                      mc_ObjectType     = 13;

    /**
     * Indexed by type code: the class at an index is the one MapTypeToCode matches and the one
     * DeserializeValue hands to the serializer. Slots left unset stay null and are read as "let
     * the serializer detect it".
     */
    @SuppressWarnings ("rawtypes")
    protected final static Class<?>[]                mk_TypeTable;

    private static Logger                            Log               = Logger
                                                                               .getLogger("SiteRemote Client:Blackboard");
    static
    {
        // Sized 32 so codes 0 to 31 are valid indexes; the explicit null assignments only mark
        // slots that must stay empty.
        mk_TypeTable = new Class<?>[32];
        mk_TypeTable[0] = String[].class;
        mk_TypeTable[1] = byte[].class;
        mk_TypeTable[2] = Byte.class;
        mk_TypeTable[3] = Boolean.class;
        mk_TypeTable[9] = null;
        mk_TypeTable[6] = DateTime.class;
        mk_TypeTable[17] = Duration.class;
        mk_TypeTable[7] = Float.class;
        mk_TypeTable[8] = Double.class;
        mk_TypeTable[10] = Short.class;
        mk_TypeTable[11] = Integer.class;
        mk_TypeTable[12] = Long.class;
        // mc_ObjectType: any other type
        mk_TypeTable[13] = null;
        mk_TypeTable[16] = String.class;

        // Arrays
        int as_Index = 21;
        // Array classes take consecutive codes from 21: boolean[] 21, short[] 22, int[] 23, long[]
        // 24, float[] 25, double[] 26. Codes are written to the database with each value, so their
        // positions must not move.
        mk_TypeTable[as_Index++] = boolean[].class;
        mk_TypeTable[as_Index++] = short[].class;
        mk_TypeTable[as_Index++] = int[].class;
        mk_TypeTable[as_Index++] = long[].class;
        mk_TypeTable[as_Index++] = float[].class;
        mk_TypeTable[as_Index++] = double[].class;

        mk_TypeTable[30] = DateTime[].class;
        mk_TypeTable[31] = Duration[].class;
    }

    /**
     * Wildcards accepted in search patterns; ConvertSearchPattern maps '*' to the LIKE '%' and '?'
     * to '_'.
     */
    public static final char[]                       WildcardChars     =
                                                                               { '*', '?' };

    /**
     * Key prefix reserved for internal entries such as the sync version key.
     */
    public final static String                       SystemPath        =
                                                                               "__internal.";

    /**
     * Used internally. The sync version key consists of SyncVersionKeyBase followed by the key
     * prefix.
     */
    public final static String                       SyncVersionKeyBase =
                                                                               SystemPath
                                                                                       + "SyncVersion.";

    /**
     * Prepended to every key a caller passes; null when there is no prefix, never empty, because
     * the constructor turns "" into null.
     */
    protected final String                           keyPrefix;

    /**
     * Source of the writable database that OpenConnection opens for each owned session.
     */
    protected final SQLiteOpenHelper                 dbHelper;

    /**
     * Asked for a fresh serializer at the start of each operation; that one serializer is then
     * reused for every row of the operation.
     */
    protected final SerializerFactoryInterface       serializerFactory;

    /**
     * True only for the one-character pattern "*", not for "a*" or "**"; the argument must not be
     * null, since its length is read first.
     */
    protected static boolean IsStar(final String as_KeySearchPattern)
    {
        return as_KeySearchPattern.length() == 1
               && as_KeySearchPattern.charAt(0) == WildcardChars[0];
    }

    /**
     * Looks up the exact runtime class in mk_TypeTable: an Integer gives 11, a String 16, an int[]
     * 23. Unlisted classes and subclasses give mc_ObjectType (13), and null gives
     * mc_NullObjectType. Null slots never match, because the searched class is never null.
     */
    protected static byte MapTypeToCode(final Object ak_Value)
    {
        if (ak_Value == null)
        {
            return mc_NullObjectType;
        }

        final Class<?> clazz = ak_Value.getClass();
        final int idxObjectType = Arrays.asList(mk_TypeTable).indexOf(clazz);

        if (idxObjectType == -1)
        {
            return mc_ObjectType;
        }

        return (byte) idxObjectType;
    }

    /**
     * Creates a new instance of the BlackboardBase class.
     * 
     * @param helper The SQLite open helper to use for creating DB connections.
     * @param keyPrefix The key prefix to use or <b>null</b> for no prefix
     */
    public BlackboardBase(final SQLiteOpenHelper helper, final String keyPrefix,
                          final SerializerFactoryInterface ak_SerializerFactory)
    {
        super();

        if (helper == null)
        {
            throw new IllegalArgumentException("helper is null");
        }

        if (ak_SerializerFactory == null)
        {
            throw new IllegalArgumentException("ak_SerializerFactory");
        }

        this.dbHelper = helper;
        serializerFactory = ak_SerializerFactory;

        // An empty prefix is treated as no prefix, so the null checks in ToAbsoluteKey,
        // ToRelativeKey, FindExpired and RemoveExpired cover both cases.
        if (keyPrefix == null
            || keyPrefix.isEmpty())
        {
            this.keyPrefix = null;
        } else
        {
            this.keyPrefix = keyPrefix;
        }
    }

    /**
     * Returns the very same array, so data is stored as serialized; DecompressData is the matching
     * identity.
     */
    public static byte[] CompressData(final byte[] ak_Data)
    {
        return ak_Data;
    }

    public static byte[] DecompressData(final byte[] ak_Data)
    {
        return ak_Data;
    }

    /**
     * Serializes the value into bytes plus a type code, then delegates to the byte-level overload.
     * ApplyChanges passes its own connection here so every write joins its transaction.
     */
    private void InsertOrUpdate(final SQLiteDatabase connection, final String as_Key,
                                final Object ax_Value, final DateTime ak_ExpirationDate,
                                final BinarySerializerInterface ak_Serializer)
                                                                             throws IOException,
                                                                             BlackboardException
    {
        // The initial 0 is only a placeholder; SerializeValue always sets the real code before it
        // is read.
        final Ref<Byte> ao_ValueType = new Ref<Byte>((byte) 0);
        byte[] as_Data = SerializeValue(ao_ValueType, ax_Value, ak_Serializer);
        InsertOrUpdate(connection, as_Key, ao_ValueType.get(), as_Data, ak_ExpirationDate);
    }

    /** Insert a value into the database. */
    @SuppressWarnings ("boxing")
    private void InsertOrUpdate(final SQLiteDatabase ak_connection, final String as_Key,
                                final byte c_ValueType, final byte[] ak_Data,
                                final DateTime ak_ExpirationDate) throws BlackboardException
    {
        // Try update first. Otherwise: insert.
        final ContentValues ak_Values =
                                        GetInsertUpdateValues(as_Key, ak_Data, c_ValueType,
                                                              ak_ExpirationDate);

        // update returns the number of affected rows, so 0 means the key is new and an insert
        // follows. Android's insert returns -1 when it fails, which becomes a BlackboardException.
        if (ak_connection.update(GetTableName(), ak_Values, GetWhereClause(as_Key),
                                 GetWhereClauseArgs(as_Key)) <= 0)
        {
            if (ak_connection.insert(GetTableName(), null, ak_Values) <= 0)
            {
                throw new BlackboardException("Could not insert key " + as_Key
                                              + " into blackboard");
            }
        }
    }

    /**
     * Goes through Set, so an existing key is overwritten here, unlike the key-and-Expirable
     * overload, which rejects live duplicates.
     */
    public void Add(final BlackboardPair ar_Item) throws BlackboardException
    {
        Set(ar_Item.Key, ar_Item.Value);
    }

    /** Add a key value pair. If the key already exists, an exception will be thrown. */
    public void Add(final String as_Key, final Expirable ar_Value) throws BlackboardException
    {
        // Serializing before connecting means a value that cannot be serialized fails without
        // opening the database.
        final String as_TmpKey = ToAbsoluteKey(as_Key);
        if (as_TmpKey == null)
            throw new IllegalArgumentException("as_Key");

        final BinarySerializerInterface ak_Serializer = serializerFactory.Create();
        final Ref<Byte> ao_ValueType = new Ref<Byte>(null);
        byte[] as_Data = SerializeValue(ao_ValueType, ar_Value.Value, ak_Serializer);

        // Try insert first. If the key already exists but has expired, update it instead.
        final DbSession ak_DbSession = Connect();
        try
        {
            final ContentValues ak_Values =
                                            GetInsertUpdateValues(as_TmpKey, as_Data,
                                                                  ao_ValueType.get(),
                                                                  ar_Value.ExpirationTime);

            // A failed insert usually means the key is taken. The row is then replaced only if
            // CreateSelectExpiredCommand returns a row for this key and the update changes exactly
            // one row. A live key, or any other outcome, ends in IllegalArgumentException after
            // the cursor is closed.
            if (ak_DbSession.Connection.insert(GetTableName(), null, ak_Values) <= 0)
            {
                // An expired key can be inserted
                final Cursor ak_Resp =
                                       ak_DbSession.Connection.rawQuery(CreateSelectExpiredCommand(as_TmpKey),
                                                                        null);
                try
                {
                    if (ak_Resp.moveToFirst())
                    {
                        final int i_Updated =
                                              ak_DbSession.Connection.update(GetTableName(),
                                                                             ak_Values,
                                                                             GetWhereClause(as_TmpKey),
                                                                             GetWhereClauseArgs(as_TmpKey));
                        if (i_Updated == 1)
                        {
                            return;
                        }
                    }

                } finally
                {
                    ak_Resp.close();
                }
                throw new IllegalArgumentException("Duplicate keyas_Key");
            }
        } finally
        {
            ak_DbSession.Close();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void ApplyChanges(final long l_CurrentSetVersion,
                             final Iterable<BlackboardPair> changedPairs)
                                                                         throws BlackboardException
    {
        // Writes a batch of changes and then the version they belong to, all in one transaction on
        // one connection. A null value deletes the key; any other value goes through
        // InsertOrUpdate. A pair that fails is logged and skipped, so the rest of the batch and
        // the version record are still written.
        final BinarySerializerInterface ak_Serilaizer = serializerFactory.Create();

        final DbSession ak_DBSession = Connect();
        try
        {
            ak_DBSession.beginTransaction();

            try
            {
                for (final BlackboardPair kk : changedPairs)
                {
                    final String as_TmpKey = ToAbsoluteKey(kk.Key);
                    final Expirable ax_Item = kk.Value;

                    try
                    {
                        Log.info(String
                                        .format("ApplyChanges - inserted/updated Key='%s', Value='%s'",
                                                as_TmpKey,
                                                     ax_Item.Value == null ? "null"
                                                                          : ax_Item.Value
                                                                                    .toString()));

                        // Here a null value removes the row, whereas Set stores a null value as a
                        // row of type mc_NullObjectType.
                        if (ax_Item.Value == null)
                        {
                            // A null value deletes the key
                            final String as_Command = CreateDeleteCommand(as_TmpKey);
                            ak_DBSession.Connection.execSQL(as_Command);
                        } else
                        {
                            InsertOrUpdate(ak_DBSession.Connection, as_TmpKey, ax_Item.Value,
                                           ax_Item.ExpirationTime, ak_Serilaizer);
                        }
                    } catch (final Exception ex)
                    {
                        Log.error(
                                  "Failed to apply some value ("
                                                     + ax_Item.Value.getClass()
                                                             + "): "
                                                     + ex.getMessage(), ex);
                    }
                }

                // Remember the version
                final String as_TmpKey = SyncVersionKeyBase + keyPrefix;
                // Stored under SyncVersionKeyBase plus the raw prefix, not passed through
                // ToAbsoluteKey; TryGetAppliedVersion and RemoveAppliedVersion use the same
                // unexpanded key. Prefix "dev." gives "__internal.SyncVersion.dev."; with no
                // prefix, string concatenation gives "__internal.SyncVersion.null".
                InsertOrUpdate(ak_DBSession.Connection, as_TmpKey,
                                Long.valueOf(l_CurrentSetVersion),
                                Expirable.NeverExpiredTime, ak_Serilaizer);
            } catch (final Exception ex)
            {
                // Ending without setTransactionSuccessful rolls back the whole batch, including
                // pairs already written. Only failures outside the per-pair catch, such as writing
                // the version, reach this path.
                ak_DBSession.Connection.endTransaction();
                throw new BlackboardException("Could not apply changes", ex);
            }
            // DbSession.endTransaction marks success first, so this commits the batch and the
            // version together.
            ak_DBSession.endTransaction();
        } finally
        {
            ak_DBSession.Close();
        }
    }

    /**
     * Writes only when the value changes. With 5 stored and 5 passed it returns false and writes
     * nothing. With 5 stored and 6 passed, a null on either side or a missing key, it calls
     * SetValue (no expiry) and returns true. Equality uses equals, so arrays only match when they
     * are the same instance.
     */
    @Override
    public boolean CmpNSetValue(final String as_Key, final Object ax_NewValue)
                                                                              throws BlackboardException
    {
        final Ref<Object> ao_OldValue = new Ref<Object>();

        if (TryGetValue(as_Key, ao_OldValue)
            && ax_NewValue != null
            && ao_OldValue.get() != null
            && ao_OldValue.get().equals(ax_NewValue))
        {
            return false;
        }

        SetValue(as_Key, ax_NewValue);
        return true;
    }

    /**
     * Overridable hook; the default opens an owned connection that DbSession.Close will close.
     */
    protected DbSession Connect()
    {
        return new DbSession(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean ContainsKey(final String as_Key)
    {
        // With no prefix a null key stays null and is rejected; with a prefix a null key checks
        // the prefix itself.
        final String as_TmpKey = ToAbsoluteKey(as_Key);
        if (as_TmpKey == null)
        {
            throw new IllegalArgumentException("key");
        }

        final DbSession ak_DBSession = Connect();
        try
        {
            final String as_Command = CreateContainsKeyCommand(as_TmpKey);
            final Cursor c_Value = ak_DBSession.Connection.rawQuery(as_Command, null);
            try
            {
                // The command is expected to return one row whose first column is a count;
                // anything above zero means the key exists.
                c_Value.moveToFirst();
                return c_Value.getInt(0) > 0;
            } finally
            {
                c_Value.close();
            }
        } finally
        {
            ak_DBSession.Close();
        }
    }

    /**
     * Turns a '*'/'?' pattern into a LIKE pattern and reports through the two refs whether
     * wildcards were found and whether the pattern was the lone "*". Patterns without wildcards,
     * and "*" itself, come back unchanged.
     */
    protected String ConvertSearchPattern(String as_SearchPattern,
                                          final Ref<Boolean> ar_HasWildcards,
                                          final Ref<Boolean> ar_IsStar)
    {
        /** The search pattern needs to be converted for LIKE operator and escaped */

        if (this.keyPrefix == as_SearchPattern)
        {
            // Shortcut: getting all elements with prefix
            ar_IsStar.set(false);
            ar_HasWildcards.set(false);

            // Reached only when the pattern is the same String object as the prefix, since ==
            // compares references. Without a prefix the result is null. With prefix "dev." it is
            // "dev.%", and wildcards are reported as present.
            if (this.keyPrefix == null)
            {
                // get all (for not prefixed blackboard)
                return null;
            } else
            {
                // get all with prefix
                ar_HasWildcards.set(true);
                return this.keyPrefix + '%';
            }

        }

        ar_IsStar.set(false);
        // Any '*' or '?' counts as a wildcard; a null pattern counts as having none and is
        // returned as null.
        ar_HasWildcards.set((as_SearchPattern != null)
                            && StringUtils.indexOfAny(as_SearchPattern, WildcardChars) != -1);

        if (ar_HasWildcards.get())
        {
            ar_IsStar.set(IsStar(as_SearchPattern));

            // '/' acts as the escape character and is doubled first, so the escapes added next are
            // not escaped again. Then %, _ and [ are escaped. The wildcards are converted last, so
            // the % and _ they produce stay active. Example: "a_b*" becomes "a/_b%".
            if (!ar_IsStar.get())
            {
                // Escape any characters that the LIKE operator uses
                as_SearchPattern = StringUtils.replace(as_SearchPattern, "/", "//");
                as_SearchPattern = StringUtils.replace(as_SearchPattern, "%", "/%");
                as_SearchPattern = StringUtils.replace(as_SearchPattern, "_", "/_");
                as_SearchPattern = StringUtils.replace(as_SearchPattern, "[", "/[");

                as_SearchPattern = StringUtils.replaceChars(as_SearchPattern, WildcardChars[0], '%');
                as_SearchPattern = StringUtils.replaceChars(as_SearchPattern, WildcardChars[1], '_');
            }
        }

        return as_SearchPattern;
    }

    /**
     * Subclasses build the SQL text. Commands whose rows go to GetItemFromReader or
     * GetPairFromReader must return the columns in the order key, data, type code, expiration
     * millis; CreateSelectChangesCommand adds the version as column 4.
     */
    protected abstract String CreateContainsKeyCommand(String as_Key);

    protected abstract String CreateDeleteAllCommand(String as_SearchPattern);

    protected abstract String CreateDeleteCommand(String as_Key);

    protected abstract String CreateDeleteExpiredCommand(String as_SearchPattern);

    protected abstract String CreateDeleteNullsWhereClause(Long l_MaxVersionNumber);

    protected abstract String CreateMaxVersionCommand(String key);

    protected abstract String CreateSelectAllCommand(String as_SearchPattern);

    protected abstract String CreateSelectChangesCommand(String as_SearchPattern,
                                                         Long l_MinCurrentSetVersion);

    protected abstract String CreateSelectCountCommand();

    protected abstract String CreateSelectExpiredCommand(String as_SearchPattern);

    protected abstract String CreateSelectKeysCommand();

    protected abstract String CreateSelectValueCommand(String as_Key);

    protected abstract String CreateSelectValuesCommand();

    /**
     * The type code indexes mk_TypeTable. Code 11 gives Integer.class, which directs the
     * serializer. Codes 9, 13 and unassigned codes give null, so the serializer works from the
     * bytes alone. A code larger than the table length is read as mc_ObjectType. Any serializer
     * failure becomes a BlackboardException.
     */
    protected Object DeserializeValue(final byte c_ValueType, final byte[] as_Data,
                                      final BinarySerializerInterface ak_Serializer)
                                                                                    throws BlackboardException
    {
        final Class<?>[] items = mk_TypeTable;
        final Class<?> ot_ObjectType =
                                       items[(c_ValueType > items.length ? mc_ObjectType
                                                                        : c_ValueType)];

        try
        {
            if (ot_ObjectType != null)
            {
                // Known type
                return ak_Serializer.Deserialize(ot_ObjectType, as_Data);
            } else
            {
                // Any other type: let the serializer detect it
                return ak_Serializer.Deserialize(as_Data);
            }
        } catch (final Exception ex)
        {
            throw new BlackboardException("Could not deserialize a value: " + ex.getMessage(), ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Iterable<BlackboardPair> FindAll(final String as_SearchPattern)
    {
        // The pattern is prefixed like a key, so with prefix "dev." the pattern "*" becomes
        // "dev.*". A null pattern means the prefix alone, or is rejected when there is no prefix.
        final String as_TmpSearchPattern = ToAbsoluteKey(as_SearchPattern);
        if (as_TmpSearchPattern == null)
        {
            throw new IllegalArgumentException("as_KeySearchPattern");
        }

        final BinarySerializerInterface ak_Serializer = serializerFactory.Create();
        final List<BlackboardPair> ak_Result = new ArrayList<BlackboardPair>();
        final DbSession ak_DBSession = Connect();

        try
        {
            final String as_Command = CreateSelectAllCommand(as_TmpSearchPattern);
            final Cursor ak_Resp = ak_DBSession.Connection.rawQuery(as_Command, null);
            try
            {
                if (ak_Resp.moveToFirst())
                {
                    do
                    {
                        try
                        {
                            // A row that fails to deserialize is logged and left out, so the other
                            // rows are still returned.
                            final BlackboardPair ar_Item = GetPairFromReader(ak_Resp, ak_Serializer);
                            ak_Result.add(ar_Item);
                        } catch (final Exception ex)
                        {
                            // Exceptions should always be handled to keep this method reliable
                            Log.warn("Failed to read a value. Ex: " + ex.getMessage(), ex);
                        }
                    }
                    while (ak_Resp.moveToNext());
                }
            } catch (final Exception ex)
            {
                // Cursor failures end the search; the values read so far are returned
            } finally
            {
                ak_Resp.close();
            }
        } finally
        {
            ak_DBSession.Close();
        }
        return ak_Result;
    }

    /** {@inheritDoc} */
    @Override
    public Iterable<BlackboardPair> FindExpired() throws BlackboardException
    {
        // With prefix "dev." the expired search is limited by the pattern "dev.*"; without a
        // prefix the command receives null.
        final String as_SearchPattern =
                                        (this.keyPrefix != null) ? this.keyPrefix + '*' : null;

        final BinarySerializerInterface ak_Serializer = serializerFactory.Create();
        final List<BlackboardPair> ak_Result = new ArrayList<BlackboardPair>();

        final DbSession ak_DBSession = Connect();
        try
        {
            final String as_Command = CreateSelectExpiredCommand(as_SearchPattern);
            final Cursor ak_Resp = ak_DBSession.Connection.rawQuery(as_Command, null);
            try
            {
                if (ak_Resp.moveToFirst())
                {
                    do
                    {
                        final BlackboardPair ar_Item = GetPairFromReader(ak_Resp, ak_Serializer);
                        ak_Result.add(ar_Item);
                    }
                    while (ak_Resp.moveToNext());
                }
            } catch (final Exception ex)
            {
                // Unlike FindAll, one unreadable row aborts the whole call with a
                // BlackboardException.
                throw new BlackboardException("Failed to read values: " + ex.getMessage(), ex);
            } finally
            {
                ak_Resp.close();
            }
        } finally
        {
            ak_DBSession.Close();
        }
        return ak_Result;
    }

    protected Expirable GetItemFromReader(final Cursor ak_Resp,
                                          final BinarySerializerInterface ak_Serializer)
                                                                                        throws BlackboardException
    {
        // Column 2 holds the type code; reading it as int and narrowing to byte keeps -1 for null
        // values.
        final byte c_ValueType = (byte) ak_Resp.getInt(2);
        // Column 3 holds the expiration as epoch milliseconds.
        final DateTime k_ExpirationDate = new DateTime(ak_Resp.getLong(3));

        Object o_Data;
        if (c_ValueType == mc_NullObjectType)
        {
            o_Data = null;
        } else
        {
            // Column 1 holds the serialized bytes as they were written.
            final byte[] o_DecompressedData = ak_Resp.getBlob(1);
            o_Data = DeserializeValue(c_ValueType, o_DecompressedData, ak_Serializer);
        }

        final Expirable ar_Item = new Expirable(o_Data, k_ExpirationDate);
        return ar_Item;
    }

    protected String GetKeyFromReader(final Cursor ak_Resp)
    {
        // Column 0 holds the absolute key, which is cut back to the caller's relative form.
        final String as_Key = ToRelativeKey(ak_Resp.getString(0));
        return as_Key;
    }

    /** {@inheritDoc} */
    @Override
    public Expirable GetN(final String key)
    {
        // Returns null both for a missing key and for any read failure, because TryGet swallows
        // exceptions.
        final Ref<Expirable> v = new Ref<Expirable>(null);
        if (TryGet(key, v))
        {
            return v.get();
        }
        return null;
    }

    @SuppressWarnings ("unchecked")
    @Override
    public <T> T GetNValue(final String key)
    {
        // The cast is unchecked; null comes back for a missing key, a failed read and a stored
        // null alike.
        final Ref<Object> v = new Ref<Object>(null);
        if (TryGetValue(key, v))
        {
            return (T) v.get();
        }
        return null;
    }

    protected BlackboardPair GetPairFromReader(final Cursor ak_Resp,
                                               final BinarySerializerInterface ak_Serializer)
                                                                                             throws BlackboardException
    {
        // Reads the key from column 0 and the value and expiry from columns 1 to 3 of the cursor's
        // current row.
        final String as_RelativeKey = GetKeyFromReader(ak_Resp);
        final Expirable ar_Item = GetItemFromReader(ak_Resp, ak_Serializer);

        final BlackboardPair ak_Result = new BlackboardPair(as_RelativeKey, ar_Item);
        return ak_Result;
    }

    protected abstract String GetTableName();

    protected abstract ContentValues GetInsertUpdateValues(String as_Key, byte[] o_Data,
                                                           byte c_ValueType,
                                                           DateTime k_ExpirationDate);

    /** {@inheritDoc} */
    @Override
    public Collection<String> Keys()
    {
        // Keys come back relative. A row failure is not caught here; it propagates after the
        // cursor and the session are closed.
        final DbSession ak_DBSession = Connect();
        try
        {
            final List<String> ak_Result = new ArrayList<String>();

            final String as_Command = CreateSelectKeysCommand();
            final Cursor ak_Resp = ak_DBSession.Connection.rawQuery(as_Command, null);

            try
            {
                if (ak_Resp.moveToFirst())
                {
                    do
                    {
                        final String as_Key = GetKeyFromReader(ak_Resp);
                        ak_Result.add(as_Key);
                    }
                    while (ak_Resp.moveToNext());
                }
            } finally
            {
                ak_Resp.close();
            }
            return ak_Result;
        } finally
        {
            ak_DBSession.Close();
        }
    }

    /** Method is called when the insert operation fails. Can be used to log additional information. */
    protected void OnInsertFailed(final String as_Key, final byte[] ae_Data, final byte c_ValueType,
                                  final DateTime k_ExpirationDate, final Exception ex)
                                                                                                   throws BlackboardException
    {
        // The default rethrows: a BlackboardException as it is, anything else wrapped. An override
        // that returns normally makes Set finish without an exception.
        if (ex instanceof BlackboardException)
        {
            throw (BlackboardException) ex;
        } else
        {
            throw new BlackboardException(ex.getMessage(), ex);
        }
    }

    /**
     * Each call asks the helper for the writable database; DbSession.Close closes it again for
     * owned sessions.
     */
    protected SQLiteDatabase OpenConnection()
    {
        return dbHelper.getWritableDatabase();
    }

    public void Remove(final String key, final boolean expandKey)
    {
        // Pass false for keys that are already absolute, such as the sync version key; true
        // prefixes the key as callers give it.
        final String as_TmpKey = expandKey ? ToAbsoluteKey(key) : key;

        if (as_TmpKey == null)
        {
            throw new IllegalArgumentException("key");
        }

        final DbSession ak_DBSession = Connect();
        try
        {
            ak_DBSession.Connection.execSQL(CreateDeleteCommand(as_TmpKey));
        } finally
        {
            ak_DBSession.Close();
        }
    }

    @Override
    public void Remove(final String as_Key)
    {
        Remove(as_Key, true);
    }

    /** {@inheritDoc} */
    @Override
    public void RemoveAll(final String as_SearchPattern)
    {
        // With prefix "dev." the pattern "*" becomes "dev.*", so only this blackboard's keys
        // match.
        final String as_TmpSearchPattern = ToAbsoluteKey(as_SearchPattern);
        if (as_TmpSearchPattern == null)
        {
            throw new IllegalArgumentException("keySearchPattern");
        }

        final DbSession ak_DBSession = Connect();
        try
        {
            // The delete runs inside a transaction. A RuntimeException ends it without marking
            // success, which rolls the delete back before the exception is rethrown.
            ak_DBSession.beginTransaction();
            try
            {
                ak_DBSession.Connection.execSQL(CreateDeleteAllCommand(as_TmpSearchPattern));
            } catch (final RuntimeException ex)
            {
                ak_DBSession.Connection.endTransaction();
                throw ex;
            }
            ak_DBSession.endTransaction();
        } finally
        {
            ak_DBSession.Close();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void RemoveAppliedVersion()
    {
        // false because the version key is stored already absolute; see ApplyChanges.
        Remove(SyncVersionKeyBase + keyPrefix, false);
    }

    /**
     * Remove the deletion changes selected by <b>l_MaxVersionNumber</b>.
     */
    public int RemoveDeletionChanges(final Long l_MaxVersionNumber)
    {
        // Returns the row count that delete reports for CreateDeleteNullsWhereClause. The initial
        // -1 is never returned, because a failure is rethrown.
        int rowCount = -1;
        final DbSession ak_DBSession = Connect();
        try
        {
            ak_DBSession.beginTransaction();

            try
            {
                rowCount = ak_DBSession.Connection
                                        .delete(GetTableName(),
                                                CreateDeleteNullsWhereClause(l_MaxVersionNumber),
                                                null);
            } catch (final RuntimeException ex)
            {
                ak_DBSession.Connection.endTransaction();
                throw ex;
            }
            ak_DBSession.endTransaction();
            return rowCount;

        } finally
        {
            ak_DBSession.Close();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void RemoveExpired()
    {
        // Same prefix pattern as FindExpired, so only expired rows of this prefix are deleted;
        // without a prefix the command receives null.
        final String as_SearchPattern =
                                        (this.keyPrefix != null) ? this.keyPrefix + '*' : null;

        final DbSession ak_DBSession = Connect();
        try
        {
            final String as_Command = CreateDeleteExpiredCommand(as_SearchPattern);
            // Begun directly on the connection; DbSession.endTransaction below still commits it,
            // as both act on the same connection.
            ak_DBSession.Connection.beginTransaction();
            try
            {
                ak_DBSession.Connection.execSQL(as_Command);
            } catch (final RuntimeException ex)
            {
                ak_DBSession.Connection.endTransaction();
                throw ex;
            }
            ak_DBSession.endTransaction();
        } finally
        {
            ak_DBSession.Close();
        }
    }

    /**
     * Reports the type code through oc_ValueType and returns the bytes. A null value gives null
     * data. A listed type, such as Long with code 12, is serialized with its class. An
     * mc_ObjectType value is serialized without one.
     */
    protected byte[] SerializeValue(final Ref<Byte> oc_ValueType, final Object ax_Value,
                                    final BinarySerializerInterface ak_Serializer)
                                                                                  throws BlackboardException
    {
        byte[] o_Data;
        final byte c_ValueType = MapTypeToCode(ax_Value);
        oc_ValueType.set(c_ValueType);

        if (oc_ValueType.get() == mc_NullObjectType)
        {
            o_Data = null;
        } else
        {
            try
            {
                if (oc_ValueType.get() != mc_ObjectType)
                {
                    o_Data = ak_Serializer.Serialize(ax_Value.getClass(), ax_Value);
                } else
                {
                    o_Data = ak_Serializer.Serialize(ax_Value);
                }
            } catch (final Exception ex)
            {
                throw new BlackboardException("Could not serialize this value: " + ex.getMessage(),
                                              ex);
            }
        }

        return o_Data;
    }

    /** Insert a key and value with custom expiration value. */
    @Override
    public void Set(final String key, final Object ax_Value, final Duration k_Expiry)
                                                                                     throws BlackboardException
    {
        // The expiry is relative to now: a Duration of 60000 ms makes the value expire one minute
        // after this call.
        final DateTime k_ExpirationDate = DateTime.now().plus(k_Expiry.getMillis());
        final Expirable ar_Item = new Expirable(ax_Value, k_ExpirationDate);
        Set(key, ar_Item);
    }

    /** {@inheritDoc} */
    @Override
    public void Set(final String as_Key, final Expirable ar_Item) throws BlackboardException
    {
        // A null key is rejected when there is no prefix; with a prefix it addresses the prefix
        // itself.
        final String as_TmpKey = ToAbsoluteKey(as_Key);
        if (as_TmpKey == null)
            throw new IllegalArgumentException("key");

        final BinarySerializerInterface ak_Serializer = serializerFactory.Create();
        final Ref<Byte> oc_ValueType = new Ref<Byte>(null);

        // May throw an exception
        byte[] o_Data = SerializeValue(oc_ValueType, ar_Item.Value, ak_Serializer);

        // The failure is held until the session has been closed and only then passed to
        // OnInsertFailed, so the connection is closed before any exception leaves.
        Exception ox_InsertException = null;

        final DbSession ak_DBSession = Connect();
        try
        {
            InsertOrUpdate(ak_DBSession.Connection, as_TmpKey, oc_ValueType.get(), o_Data,
                            ar_Item.ExpirationTime);
        } catch (final Exception e)
        {
            ox_InsertException = e;
        } finally
        {
            ak_DBSession.Close();
        }

        if (ox_InsertException != null)
        {
            OnInsertFailed(as_TmpKey, o_Data, oc_ValueType.get(), ar_Item.ExpirationTime,
                            new BlackboardException("Failed to set blackboard key '" + as_TmpKey
                                                    + "'.\n'"
                                                    + ox_InsertException.getMessage(),
                                                    ox_InsertException));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void SetValue(final String as_Key, final Object ax_Value)
                                                                    throws BlackboardException
    {
        // Values set this way use Expirable.NeverExpiredTime.
        final Expirable ar_Item = new Expirable(ax_Value, Expirable.NeverExpiredTime);
        Set(as_Key, ar_Item);
    }

    /** {@inheritDoc} */
    @Override
    public boolean TryGet(final String as_Key, final Ref<Expirable> ar_Value)
    {
        if (ar_Value == null)
            throw new IllegalArgumentException("outItem should not be null.");

        return TryGet(as_Key, true, ar_Value);
    }

    private boolean TryGet(String as_Key, final boolean expandKey,
                           final Ref<Expirable> ar_Value)
    {
        // Callers inside this class pass false for the sync version key, which is stored
        // unprefixed.
        final String as_TmpKey = expandKey ? ToAbsoluteKey(as_Key) : as_Key;
        if (as_TmpKey == null)
            throw new IllegalArgumentException("key");

        final BinarySerializerInterface ak_Serializer = serializerFactory.Create();
        // Every Throwable, including SQL and deserialization errors, turns into a miss with
        // ar_Value set to null.
        try
        {
            final DbSession ak_DBSession = Connect();
            try
            {
                final String as_Command = CreateSelectValueCommand(as_TmpKey);
                // An empty command from the subclass means the key cannot be looked up; the method
                // reports a miss without querying.
                if (!StringUtils.isEmpty(as_Command))
                {
                    final Cursor ak_Data = ak_DBSession.Connection.rawQuery(as_Command, null);
                    try
                    {
                        if (ak_Data.moveToFirst())
                        {
                            final Expirable ao_Item =
                                                      GetItemFromReader(ak_Data, ak_Serializer);
                            // Assignments to ar_Value must never fail.
                            ar_Value.set(ao_Item);
                            return true;
                        }
                    } finally
                    {
                        ak_Data.close();
                    }
                }
            } finally
            {
                ak_DBSession.Close();
            }
        } catch (final Throwable ex)
        {
            // To simplify handling, ignore any exceptions.
        }
        // Assignments to ar_Value must never fail.
        ar_Value.set(null);
        return false;
    }

    @Override
    public boolean TryGetAppliedVersion(final Ref<Long> ao_VersionNumber)
    {
        final Ref<Expirable> ao_AppliedVersion = new Ref<Expirable>(null);
        boolean _Return = false;
        // The unexpanded version key is read; a missing key yields -1, otherwise the stored Long.
        if (!TryGet(SyncVersionKeyBase + keyPrefix, false, ao_AppliedVersion))
        {
            ao_VersionNumber.set(-1L);
            _Return = false;
        } else
        {
            ao_VersionNumber.set((Long) ao_AppliedVersion.get().Value);
            _Return = true;
        }
        return _Return;
    }

    public boolean TryGetChanges(final Long ax_MinCurrentSetVersion,
                                 final Ref<Long> ao_CurrentSetVersion,
                                 final Ref<Collection<BlackboardPair>> ao_Changes)
    {
        // -1 remains when neither the change rows nor the max-version query yield a version.
        ao_CurrentSetVersion.set(-1L);

        final BinarySerializerInterface ak_Serializer = serializerFactory.Create();
        final List<BlackboardPair> ak_Result = new ArrayList<BlackboardPair>();

        final DbSession ak_DBSession = Connect();
        try
        {
            // The raw prefix, not a pattern, is passed together with ax_MinCurrentSetVersion, and
            // the subclass chooses the rows to report; each row must carry its version in column
            // 4.
            final String as_Command =
                                      CreateSelectChangesCommand(this.keyPrefix,
                                                                 ax_MinCurrentSetVersion);
            final Cursor ak_Data = ak_DBSession.Connection.rawQuery(as_Command, null);

            try
            {
                if (ak_Data.moveToFirst())
                {
                    do
                    {
                        try
                        {
                            final BlackboardPair ar_Item =
                                                           GetPairFromReader(ak_Data, ak_Serializer);
                            ak_Result.add(ar_Item);

                            // Keeps the highest version among the rows read: versions 3, 7 and 5
                            // give 7. A row whose pair cannot be read fails before this line, so
                            // its version is not counted.
                            final Long l_Version = ak_Data.getLong(4);
                            if (l_Version > ao_CurrentSetVersion.get())
                            {
                                ao_CurrentSetVersion.set(l_Version);
                            }
                        } catch (final Exception ex)
                        {
                            // Values that cannot be read are skipped
                            Log.debug("Exception in TryGetChanges: " + ex.getMessage(), ex);
                        }
                    }
                    while (ak_Data.moveToNext());
                }
            } finally
            {
                ak_Data.close();
            }

            // With no readable changes, the current version is still reported, taken from the
            // first column of CreateMaxVersionCommand's first row.
            if (ak_Result.size() == 0)
            {
                final String as_MaxVersionCommand = CreateMaxVersionCommand(this.keyPrefix);
                final Cursor ak_Resp =
                                       ak_DBSession.Connection.rawQuery(as_MaxVersionCommand,
                                                                        null);
                try
                {
                    if (ak_Resp.moveToFirst())
                    {
                        ao_CurrentSetVersion.set(Long.valueOf(ak_Resp.getLong(0)));
                    }
                } finally
                {
                    ak_Resp.close();
                }
            }
        } finally
        {
            ak_DBSession.Close();
        }

        // ao_Changes always receives the list, empty when nothing was read; the return value says
        // whether it holds anything.
        ao_Changes.set(ak_Result);
        return ak_Result.size() != 0;
    }

    @SuppressWarnings ("unchecked")
    @Override
    public <T> boolean TryGetValue(final String as_Key, final Ref<T> ao_Value)
    {
        if (ao_Value == null)
            throw new IllegalArgumentException("outValue should not be null.");

        final Ref<Expirable> ao_Item = new Ref<Expirable>(null);
        // A key that exists with a null value still returns true and sets null, so true does not
        // imply a non-null value.
        if (TryGet(as_Key, ao_Item))
        {
            try
            {
                ao_Value.set((T) ao_Item.get().Value);
                return true;
            } catch (final Exception ex)
            {
                // To simplify handling: ignore any exceptions.
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Collection<Expirable> Values() throws BlackboardException
    {
        // Only values are read, not keys. Unlike FindAll, a failing row aborts the call.
        final BinarySerializerInterface ak_Serializer = serializerFactory.Create();

        final DbSession ak_DBSession = Connect();
        try
        {
            final List<Expirable> ak_Result = new ArrayList<Expirable>();
            final String as_Command = CreateSelectValuesCommand();

            final Cursor ak_Data = ak_DBSession.Connection.rawQuery(as_Command, null);
            try
            {
                if (ak_Data.moveToFirst())
                {
                    do
                    {
                        final Expirable ar_Item = GetItemFromReader(ak_Data, ak_Serializer);
                        ak_Result.add(ar_Item);
                    }
                    while (ak_Data.moveToNext());
                }
            } finally
            {
                ak_Data.close();
            }
            return ak_Result;
        } finally
        {
            ak_DBSession.Close();
        }
    }

    /**
     * With prefix "dev.", "a" becomes "dev.a" and null becomes "dev.". Without a prefix the key
     * passes through, so null stays null and callers reject it.
     */
    private String ToAbsoluteKey(final String key)
    {
        if (this.keyPrefix == null)
        {
            return key;
        } else if (key == null)
        {
            // No key: the prefix alone
            return this.keyPrefix;
        } else
        {
            return this.keyPrefix + key;
        }
    }

    /**
     * Drops as many leading characters as the prefix has, e.g. "dev.a" to "a", without checking
     * that the key starts with the prefix.
     */
    private String ToRelativeKey(final String absoluteK)
    {
        if (this.keyPrefix == null)
        {
            return absoluteK;
        } else
        {
            return absoluteK.substring(this.keyPrefix.length());
        }
    }

    protected abstract String GetWhereClause(String key);

    protected abstract String[] GetWhereClauseArgs(String key);

    /**
     * Goes through RemoveAll, so "*" is prefixed and only this prefix's keys are deleted.
     */
    public void clear()
    {
        RemoveAll("*");
    }

    /**
     * Returns the first column of the first row produced by CreateSelectCountCommand.
     */
    public int size()
    {
        final DbSession ak_DBSession = Connect();
        try
        {
            final String as_Command = CreateSelectCountCommand();
            final Cursor ak_Data = ak_DBSession.Connection.rawQuery(as_Command, null);
            try
            {
                ak_Data.moveToFirst();
                return ak_Data.getInt(0);
            } finally
            {
                ak_Data.close();
            }
        } finally
        {
            ak_DBSession.Close();
        }
    }

    /**
     * Wraps one connection for one operation. A session built from a connection is shared, and
     * Close leaves that connection open. A session built from the owner opens its own connection
     * and closes it in Close.
     */
    protected class DbSession
    {
        public final SQLiteDatabase Connection;
        public final boolean        IsShared;

        public DbSession(final SQLiteDatabase ak_Connection)
        {
            super();
            this.Connection = ak_Connection;
            IsShared = true;
        }

        public DbSession(final BlackboardBase owner)
        {
            Connection = owner.OpenConnection();
            IsShared = false;
        }

        public void beginTransaction()
        {
            Connection.beginTransaction();
        }

        public void Close()
        {
            if (IsShared)
            {
                return;
            } else
            {
                Connection.close();
            }
        }

        /**
         * Marks success before ending, so this commits; rollback paths call
         * Connection.endTransaction directly instead.
         */
        public void endTransaction()
        {
            Connection.setTransactionSuccessful();
            Connection.endTransaction();
        }

        public SQLiteDatabase getConnection()
        {
            return Connection;
        }
    }
}
