/*
 * Defines the Binder contract of the channel service and the code that carries each call between
 * processes. A client wraps the service binder with Stub.asInterface and calls through Proxy,
 * which writes the descriptor token and the arguments into a pooled Parcel, sends them under a
 * fixed transaction code, waits for the reply and rethrows any exception it carries. In the
 * service, onTransact checks the token, reads the arguments back in the same order, calls the
 * abstract method and writes the result. Account, callback, listener and image packer objects
 * cross as binders, so the receiving side turns them back into interfaces with their own
 * asInterface and calls into the sender's process.
 */
package com.alibaba.mobileim.channel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alibaba.mobileim.channel.LoginParam;

import java.util.List;

/**
 * Binder interface of the channel service (InetIOService): accounts, login/logout, requests and
 * system listeners.
 */
public interface IInetIO extends IInterface {

    /**
     * All eight values pass through unchanged; len is sent as its own int after the byte array
     * rather than being derived from it.
     */
    void asyncCall(IEgoAccount ctx, int cmd, byte[] param, int len, int appId, int msgCollectionType,
            int srvAckRequested, IIChannelCallback callback) throws RemoteException;

    /**
     * param is a Parcelable LoginParam sent after a 1 or 0 presence flag, so null reaches the
     * service as null.
     */
    void login(IEgoAccount ctx, LoginParam param) throws RemoteException;

    /**
     * type is carried as a plain int; its meaning lies in the implementation.
     */
    void logout(IEgoAccount ctx, int type) throws RemoteException;

    void logoutCurrentAccount(int type) throws RemoteException;

    void quit(int type) throws RemoteException;

    /**
     * The returned account travels as a binder, and a null result reaches the caller as a null
     * binder.
     */
    IEgoAccount getEgoAccount(String egoId) throws RemoteException;

    IEgoAccount getLoginEgoAccount() throws RemoteException;

    /**
     * The listener goes as a binder, so the service ends up holding a reference it can call back
     * into the client's process.
     */
    void addWXSysListener(IWXSysListener listener, int appId) throws RemoteException;

    /**
     * The service side rebuilds the packer with IImageMsgPacker.Stub.asInterface: the object
     * itself when both run in one process, a Proxy otherwise.
     */
    void setImageMsgPacker(IImageMsgPacker packer) throws RemoteException;

    void introduceMe(String userId) throws RemoteException;

    /**
     * Carried with writeStringList and createStringArrayList, which keep element order and turn a
     * null list into null.
     */
    List<String> getBoundAppIds() throws RemoteException;

    void destryoInetIO() throws RemoteException;

    void setWxInBound() throws RemoteException;

    /**
     * Sent as an int, 1 for true and 0 for false.
     */
    boolean isWxInBound() throws RemoteException;

    void setCurrentConversationId(String conversationId) throws RemoteException;

    /**
     * Base of the service side implementation.
     */
    public static abstract class Stub extends Binder implements IInetIO {
        /**
         * Token that opens every request and is checked by enforceInterface; a mismatch makes the
         * service reject the call.
         */
        private static final String DESCRIPTOR = "com.alibaba.mobileim.channel.service.IInetIO";

        /**
         * Fifteen consecutive codes, FIRST_CALL_TRANSACTION + 0 through + 14, one per method;
         * Proxy sends and onTransact dispatches by the same constants, so both processes must
         * share this numbering.
         */
        static final int TRANSACTION_asyncCall = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_logoutCurrentAccount = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_quit = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getEgoAccount = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getLoginEgoAccount = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_addWXSysListener = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setImageMsgPacker = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_introduceMe = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getBoundAppIds = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_destryoInetIO = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setWxInBound = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_isWxInBound = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setCurrentConversationId = IBinder.FIRST_CALL_TRANSACTION + 14;

        public Stub() {
            // Lets queryLocalInterface return this object, so in-process callers skip the Proxy
            // and the Parcel copying.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this is the object itself; a remote binder gets a Proxy.
         */
        public static IInetIO asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInetIO) {
                return (IInetIO) iin;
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
            // Standard query from Binder asking which interface this object implements; the answer
            // is the descriptor string.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_asyncCall: {
                // Verifies the token before reading, so a Parcel built for another interface
                // throws SecurityException instead of being misread.
                data.enforceInterface(DESCRIPTOR);
                // The reads below must keep the Proxy's write order: account binder, cmd, byte
                // array, len, appId, msgCollectionType, srvAckRequested, callback binder. Swapping
                // any two ints would silently hand each value to the wrong parameter.
                IEgoAccount _arg0 = IEgoAccount.Stub.asInterface(data.readStrongBinder());
                int _arg1 = data.readInt();
                // createByteArray reads the length prefix and the bytes written by writeByteArray;
                // a null array written as null comes back as null.
                byte[] _arg2 = data.createByteArray();
                int _arg3 = data.readInt();
                int _arg4 = data.readInt();
                int _arg5 = data.readInt();
                int _arg6 = data.readInt();
                IIChannelCallback _arg7 = IIChannelCallback.Stub.asInterface(data.readStrongBinder());
                asyncCall(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                // A void method still writes the no-exception marker, because the Proxy always
                // calls readException.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_login: {
                data.enforceInterface(DESCRIPTOR);
                IEgoAccount _arg0 = IEgoAccount.Stub.asInterface(data.readStrongBinder());
                // A nonzero flag means a LoginParam follows and is rebuilt through its CREATOR;
                // zero means the caller passed null.
                LoginParam _arg1 = 0 != data.readInt() ? LoginParam.CREATOR.createFromParcel(data) : null;
                login(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_logout: {
                data.enforceInterface(DESCRIPTOR);
                IEgoAccount _arg0 = IEgoAccount.Stub.asInterface(data.readStrongBinder());
                int _arg1 = data.readInt();
                logout(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_logoutCurrentAccount: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                logoutCurrentAccount(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_quit: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                quit(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getEgoAccount: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                IEgoAccount _result = getEgoAccount(_arg0);
                reply.writeNoException();
                // A null account is sent as a null binder rather than skipped, so the Proxy always
                // has a binder slot to read.
                reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                return true;
            }
            case TRANSACTION_getLoginEgoAccount: {
                data.enforceInterface(DESCRIPTOR);
                IEgoAccount _result = getLoginEgoAccount();
                reply.writeNoException();
                reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                return true;
            }
            case TRANSACTION_addWXSysListener: {
                data.enforceInterface(DESCRIPTOR);
                IWXSysListener _arg0 = IWXSysListener.Stub.asInterface(data.readStrongBinder());
                int _arg1 = data.readInt();
                addWXSysListener(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setImageMsgPacker: {
                data.enforceInterface(DESCRIPTOR);
                IImageMsgPacker _arg0 = IImageMsgPacker.Stub.asInterface(data.readStrongBinder());
                setImageMsgPacker(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_introduceMe: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                introduceMe(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getBoundAppIds: {
                data.enforceInterface(DESCRIPTOR);
                List<String> _result = getBoundAppIds();
                reply.writeNoException();
                // An empty list and a null list stay distinct across the call.
                reply.writeStringList(_result);
                return true;
            }
            case TRANSACTION_destryoInetIO: {
                data.enforceInterface(DESCRIPTOR);
                destryoInetIO();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setWxInBound: {
                data.enforceInterface(DESCRIPTOR);
                setWxInBound();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isWxInBound: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = isWxInBound();
                reply.writeNoException();
                // Booleans have no Parcel slot of their own here, so true becomes 1 and false 0.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_setCurrentConversationId: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                setCurrentConversationId(_arg0);
                reply.writeNoException();
                return true;
            }
            }
            // Codes outside the fifteen above go to Binder, which returns false for anything it
            // does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IInetIO {
            /**
             * Binder of the service process; every method transacts on it and asBinder hands it
             * out.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void asyncCall(IEgoAccount ctx, int cmd, byte[] param, int len, int appId, int msgCollectionType,
                    int srvAckRequested, IIChannelCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null account is sent as a null binder so the service still reads one
                    // binder slot at this position.
                    _data.writeStrongBinder(ctx != null ? ctx.asBinder() : null);
                    _data.writeInt(cmd);
                    _data.writeByteArray(param);
                    _data.writeInt(len);
                    _data.writeInt(appId);
                    _data.writeInt(msgCollectionType);
                    _data.writeInt(srvAckRequested);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes this a synchronous transaction: despite the method's name, the
                    // caller waits until the service's asyncCall has returned.
                    mRemote.transact(Stub.TRANSACTION_asyncCall, _data, _reply, 0);
                    // Rethrows here any exception the service's onTransact recorded, so failures
                    // surface in the caller.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void login(IEgoAccount ctx, LoginParam param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(ctx != null ? ctx.asBinder() : null);
                    // The 1 or 0 flag tells onTransact whether to run LoginParam.CREATOR; writing
                    // the object without it would break the read order.
                    if (param != null) {
                        _data.writeInt(1);
                        param.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logout(IEgoAccount ctx, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(ctx != null ? ctx.asBinder() : null);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logoutCurrentAccount(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_logoutCurrentAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void quit(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_quit, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IEgoAccount getEgoAccount(String egoId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(egoId);
                    mRemote.transact(Stub.TRANSACTION_getEgoAccount, _data, _reply, 0);
                    _reply.readException();
                    // The returned binder is rewrapped here, so the caller gets either the
                    // service's own account object or a proxy to it.
                    return IEgoAccount.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IEgoAccount getLoginEgoAccount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLoginEgoAccount, _data, _reply, 0);
                    _reply.readException();
                    return IEgoAccount.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addWXSysListener(IWXSysListener listener, int appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    _data.writeInt(appId);
                    mRemote.transact(Stub.TRANSACTION_addWXSysListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setImageMsgPacker(IImageMsgPacker packer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the binder crosses; the packer stays in this process and the service
                    // calls back into it for sizes and format.
                    _data.writeStrongBinder(packer != null ? packer.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setImageMsgPacker, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void introduceMe(String userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userId);
                    mRemote.transact(Stub.TRANSACTION_introduceMe, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<String> getBoundAppIds() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBoundAppIds, _data, _reply, 0);
                    _reply.readException();
                    // Reads the list written by writeStringList in the Stub; a null list sent by
                    // the service returns null.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void destryoInetIO() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token; the service reads nothing before calling
                    // destryoInetIO.
                    mRemote.transact(Stub.TRANSACTION_destryoInetIO, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setWxInBound() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setWxInBound, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isWxInBound() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isWxInBound, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching the Stub's 1 or 0 encoding.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCurrentConversationId(String conversationId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString also carries null, so a null conversationId reaches the service
                    // as null.
                    _data.writeString(conversationId);
                    mRemote.transact(Stub.TRANSACTION_setCurrentConversationId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
