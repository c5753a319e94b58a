/*
 * Defines a Binder callback interface with three one-way-in notifications: two integers, an
 * integer with a string, and two strings. Stub runs in the receiving process and turns each
 * incoming transaction back into a call on the implementing object. Proxy runs in the calling
 * process and packs each call's arguments into a Parcel. Both sides must write and read the
 * arguments in the same order under the same transaction code and descriptor. Each Proxy call
 * blocks until the receiver has run the method and replied.
 */
package com.alibaba.mobileim.channel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder listener for system events of the channel service: network type and strength, service state,
 * and account login/logout.
 */
public interface IWXSysListener extends IInterface {

    void onWXSysListener(int type, int value) throws RemoteException;

    void onWXInfoSysListener(int type, String info) throws RemoteException;

    void onWXAccountChangeListener(String account, String trueId) throws RemoteException;

    /**
     * Base of a system listener registered with the channel service.
     */
    public static abstract class Stub extends Binder implements IWXSysListener {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact, so both processes must use this exact string.
         */
        private static final String DESCRIPTOR = "com.alibaba.mobileim.channel.service.IWXSysListener";

        /**
         * Proxy sends these codes and onTransact switches on them, so the numbering must match in
         * both processes or calls reach the wrong method.
         */
        static final int TRANSACTION_onWXSysListener = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onWXInfoSysListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onWXAccountChangeListener = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface return this
            // object for callers in the same process, skipping Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this is the object itself; a remote binder gets a Proxy.
         */
        public static IWXSysListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so the implementation is
            // called directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWXSysListener) {
                return (IWXSysListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the framework's descriptor query without running any listener method.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onWXSysListener: {
                // Checks the token that Proxy wrote first; the two reads after it follow the order
                // Proxy wrote type and value.
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                onWXSysListener(_arg0, _arg1);
                // Tells the Proxy's readException that the call finished normally.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onWXInfoSysListener: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                String _arg1 = data.readString();
                onWXInfoSysListener(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onWXAccountChangeListener: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                onWXAccountChangeListener(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            }
            // Codes not handled here, such as ping and dump requests, go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWXSysListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onWXSysListener(int type, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(value);
                    // Flags 0 make this a two-way call, so the thread waits until the remote
                    // onTransact has returned.
                    mRemote.transact(Stub.TRANSACTION_onWXSysListener, _data, _reply, 0);
                    // Rethrows, in this process, an exception the remote side wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    // The finally block returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onWXInfoSysListener(int type, String info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(info);
                    mRemote.transact(Stub.TRANSACTION_onWXInfoSysListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onWXAccountChangeListener(String account, String trueId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(account);
                    _data.writeString(trueId);
                    mRemote.transact(Stub.TRANSACTION_onWXAccountChangeListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
