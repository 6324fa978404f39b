/*
 * Defines a Binder interface with four void calls, heartbeat, resume, suspend and watchProcess,
 * plus the stub and proxy that carry them across processes. A service implements the abstract
 * stub, and a client passes the IBinder it receives to asInterface. asInterface returns the local
 * object in the same process and a proxy otherwise. The proxy writes the interface token and any
 * argument into a Parcel and calls transact with a fixed code. The stub's onTransact checks the
 * token, calls the matching method and writes a success reply. Both sides rely on the same
 * descriptor string and code numbers.
 */
package com.lanraria.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WatchDogService2 extends IInterface
{
    abstract class WatchDogServiceStub extends Binder implements WatchDogService2
    {
        public WatchDogServiceStub()
        {
            // Registers this object under the descriptor so queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, "com.lanraria.core.WatchDogServiceInterface");
        }

        /**
         * Returns the proxy's shared static fallback, which is null until assigned.
         */
        public static WatchDogService2 getDefaultImpl()
        {
            return WatchDogServiceProxy.defaultImpl;
        }

        /**
         * Casts an IBinder object into a WatchDogService2
         * interface, generating a proxy if needed.
         */
        public static WatchDogService2 asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // A non-null result means the binder lives in this process, so it is used without
            // marshalling.
            IInterface iin = obj.queryLocalInterface("com.lanraria.core.WatchDogServiceInterface");
            if (((iin != null) && (iin instanceof WatchDogService2)))
            {
                return ((WatchDogService2)iin);
            }
            // Otherwise each call is marshalled through a new proxy wrapping the remote binder.
            return new WatchDogServiceProxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the system's descriptor query with the interface name.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.lanraria.core.WatchDogServiceInterface");
                    return true;
                }
                case 1: // heartbeat
                {
                    // Rejects a parcel whose leading token does not match the descriptor by
                    // throwing SecurityException.
                    data.enforceInterface("com.lanraria.core.WatchDogServiceInterface");
                    this.heartbeat();
                    // Marks the reply as successful so the proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                case 2: // resume
                {
                    data.enforceInterface("com.lanraria.core.WatchDogServiceInterface");
                    this.resume();
                    reply.writeNoException();
                    return true;
                }
                case 3: // suspend
                {
                    data.enforceInterface("com.lanraria.core.WatchDogServiceInterface");
                    this.suspend();
                    reply.writeNoException();
                    return true;
                }
                case 4: // watchProcess
                {
                    data.enforceInterface("com.lanraria.core.WatchDogServiceInterface");
                    int _arg0;
                    // The pid is read in the same order the proxy wrote it, right after the token.
                    _arg0 = data.readInt();
                    this.watchProcess(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class WatchDogServiceProxy implements WatchDogService2
        {
            WatchDogServiceProxy(IBinder remote)
            {
                mRemote = remote;
            }

            /**
             * Remote binder that every proxy call is sent through.
             */
            private IBinder mRemote;


            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void suspend() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lanraria.core.WatchDogServiceInterface");
                    // Flags 0 make this a blocking call with a reply; false means the remote side
                    // did not handle code 3.
                    boolean _status = mRemote.transact(3, _data, _reply, 0);
                    // A false result is forwarded to defaultImpl when one is set; otherwise the
                    // reply is read as usual.
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().suspend();
                        return;
                    }
                    // Rethrows an exception that the stub side wrote into the reply, or returns
                    // when writeNoException was written.
                    _reply.readException();
                }
                finally
                {
                    // Both parcels come from a pool and are given back even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resume() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lanraria.core.WatchDogServiceInterface");
                    boolean _status = mRemote.transact(2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().resume();
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void watchProcess(int pid) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lanraria.core.WatchDogServiceInterface");
                    // The pid follows the token, matching the read order in onTransact.
                    _data.writeInt(pid);
                    boolean _status = mRemote.transact(4, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().watchProcess(pid);
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void heartbeat() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lanraria.core.WatchDogServiceInterface");
                    boolean _status = mRemote.transact(1, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().heartbeat();
                        return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by all proxy instances and consulted only when transact returns false.
             */
            public static WatchDogService2 defaultImpl;
        }
    }
    void suspend() throws RemoteException;
    void resume() throws RemoteException;
    void watchProcess(int pid) throws RemoteException;
    void heartbeat() throws RemoteException;
}
