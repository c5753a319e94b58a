/*
 * Binder interface through which the channel service reports a request's outcome. A Stub subclass
 * on the receiving side unpacks each incoming transaction in onTransact and calls ResponseSuccess
 * or ResponseFail; asInterface wraps a remote binder in Proxy, which writes the same arguments in
 * the same order and blocks on transact. Both sides share DESCRIPTOR and the transaction codes,
 * which must stay in step.
 */
package com.alibaba.mobileim.channel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for the answer to one channel request: success with the response body, or failure
 * with an error code.
 */
public interface IIChannelCallback extends IInterface {

    void ResponseSuccess(int cmdId, byte[] rspData) throws RemoteException;

    void ResponseFail(int cmdId, int errCode, byte[] rspData) throws RemoteException;

    /**
     * Base of a callback object; the channel service calls it back on its side.
     */
    public static abstract class Stub extends Binder implements IIChannelCallback {
        /**
         * Interface token: Proxy writes it first in every request and onTransact checks it with
         * enforceInterface, which throws SecurityException on a mismatch.
         */
        private static final String DESCRIPTOR = "com.alibaba.mobileim.channel.service.IIChannelCallback";

        /**
         * Codes are positional: FIRST_CALL_TRANSACTION is 1, so ResponseSuccess is 1 and
         * ResponseFail is 2; both processes must agree on them.
         */
        static final int TRANSACTION_ResponseSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_ResponseFail = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this is the object itself; a remote binder gets a Proxy.
         */
        public static IIChannelCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IIChannelCallback) {
                return (IIChannelCallback) iin;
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
            // Answers the framework's descriptor query, which getInterfaceDescriptor on a remote
            // binder relies on.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_ResponseSuccess: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                // A null array written by the proxy comes back as null, not as an empty array.
                byte[] _arg1 = data.createByteArray();
                ResponseSuccess(_arg0, _arg1);
                // Marks the reply as exception-free so the proxy's readException returns normally.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_ResponseFail: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                byte[] _arg2 = data.createByteArray();
                ResponseFail(_arg0, _arg1, _arg2);
                reply.writeNoException();
                return true;
            }
            }
            // Unknown codes fall through to Binder, which reports them as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IIChannelCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void ResponseSuccess(int cmdId, byte[] rspData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmdId);
                    _data.writeByteArray(rspData);
                    // Flags 0 make the call synchronous: the caller waits until the remote
                    // ResponseSuccess returns, then readException rethrows anything the far side
                    // wrote into the reply.
                    mRemote.transact(Stub.TRANSACTION_ResponseSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void ResponseFail(int cmdId, int errCode, byte[] rspData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmdId);
                    _data.writeInt(errCode);
                    // errCode sits between cmdId and the body, matching the Stub's read order for
                    // ResponseFail.
                    _data.writeByteArray(rspData);
                    mRemote.transact(Stub.TRANSACTION_ResponseFail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
