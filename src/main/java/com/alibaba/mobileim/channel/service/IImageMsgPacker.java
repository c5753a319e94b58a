/*
 * Defines the Binder contract through which another process supplies image sizes and a default
 * image format, plus the two halves that carry it across processes. The implementing side extends
 * Stub, whose onTransact unpacks each incoming Parcel, calls the matching method and writes the
 * result back. The calling side gets a Proxy from asInterface, which packs the arguments, sends
 * them with a transaction code and unpacks the reply. Both halves must agree on the descriptor,
 * the codes and the order of values inside each Parcel.
 */
package com.alibaba.mobileim.channel.service;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface that gives the channel service the image sizes and format used to build image
 * message urls.
 */
public interface IImageMsgPacker extends IInterface {

    /**
     * A null result is allowed: the Stub writes a 0 flag instead of the Rect, and the Proxy
     * returns null.
     */
    Rect getOriImageSize() throws RemoteException;

    /**
     * oriSize may be null on either side; its presence travels as a leading 1 or 0 int before the
     * Rect fields.
     */
    Rect getPreImageSize(Rect oriSize) throws RemoteException;

    /**
     * The String travels through writeString/readString, which also carry null.
     */
    String getDefaultImageFormat() throws RemoteException;

    /**
     * Base of an image packer handed to the channel service.
     */
    public static abstract class Stub extends Binder implements IImageMsgPacker {
        /**
         * Written as the first token of every request and checked by enforceInterface; both
         * processes must use the same value or every call fails.
         */
        private static final String DESCRIPTOR = "com.alibaba.mobileim.channel.service.IImageMsgPacker";

        /**
         * Each method is identified on the wire only by its offset from FIRST_CALL_TRANSACTION, so
         * both processes must hold the same numbering.
         */
        static final int TRANSACTION_getOriImageSize = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getPreImageSize = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDefaultImageFormat = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds
            // it when the caller shares the process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this is the object itself; a remote binder gets a Proxy.
         */
        public static IImageMsgPacker asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IImageMsgPacker) {
                return (IImageMsgPacker) iin;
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
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getOriImageSize: {
                // Throws SecurityException if the request's token is not DESCRIPTOR, before any
                // arguments are read.
                data.enforceInterface(DESCRIPTOR);
                Rect _result = getOriImageSize();
                // The no-exception marker must come before the result, because the Proxy calls
                // readException before reading anything else.
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_getPreImageSize: {
                data.enforceInterface(DESCRIPTOR);
                Rect _arg0 = 0 != data.readInt() ? Rect.CREATOR.createFromParcel(data) : null;
                Rect _result = getPreImageSize(_arg0);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_getDefaultImageFormat: {
                data.enforceInterface(DESCRIPTOR);
                String _result = getDefaultImageFormat();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            }
            // Unknown codes go to Binder, which handles its own standard transactions and
            // otherwise returns false.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IImageMsgPacker {
            /**
             * The binder of the other process; every call transacts on it.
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
            public Rect getOriImageSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so the caller blocks until the other
                    // side's onTransact has written the reply.
                    mRemote.transact(Stub.TRANSACTION_getOriImageSize, _data, _reply, 0);
                    // Rethrows on this side any exception the Stub wrote into the reply in place
                    // of the no-exception marker.
                    _reply.readException();
                    return 0 != _reply.readInt() ? Rect.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    // Both Parcels come from the shared pool and go back in finally, so a
                    // RemoteException or a bad reply does not leak them.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Rect getPreImageSize(Rect oriSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (oriSize != null) {
                        _data.writeInt(1);
                        oriSize.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getPreImageSize, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt() ? Rect.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getDefaultImageFormat() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDefaultImageFormat, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
