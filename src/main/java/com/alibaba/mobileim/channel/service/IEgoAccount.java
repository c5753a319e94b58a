/*
 * Carries calls for reading and setting one account's session values across processes over Android
 * Binder. These values are account and id strings chosen by index, online and login state, several
 * strings, times, a cloud flag and a sign key/value pair. A caller turns an IBinder into an
 * IEgoAccount with asInterface. In the same process that returns the local Stub object, so calls
 * are direct; otherwise it returns a Proxy that writes the arguments into a Parcel, calls transact
 * with a numeric code and reads the reply. On the other side Stub.onTransact switches on that
 * code, checks the interface token, reads the arguments in the order the Proxy wrote them, calls
 * the concrete method and writes the reply. Both sides must agree on the descriptor string, the
 * code numbers and each method's parcel layout, so any change has to be made in both places.
 */
package com.alibaba.mobileim.channel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call through a Proxy crosses a process boundary
 * and can fail in transport; a concrete Stub subclass supplies the real behaviour.
 */
public abstract interface IEgoAccount extends IInterface {
	/**
	 * The index is passed through as a plain int with no range check in this code, so what an
	 * out-of-range or negative index returns is decided by the implementing Stub.
	 */
	public abstract String getAccount(int index) throws RemoteException;

	public abstract String getId(int index) throws RemoteException;

	/**
	 * The Proxy writes id first and index second, and onTransact reads them in that same order;
	 * swapping the order on only one side would make the receiver read string data as an int.
	 */
	public abstract void setId(String id, int index)
			throws RemoteException;

	/**
	 * Crosses the process boundary as a single byte via writeByte/readByte, so the value is
	 * limited to the Java byte range, -128 to 127.
	 */
	public abstract byte getOnlineState() throws RemoteException;

	public abstract void setOnlineState(byte state) throws RemoteException;

	public abstract int getLoginState() throws RemoteException;

	/**
	 * Sent over the wire as an int, 1 for true and 0 for false; the Proxy reads any nonzero int
	 * back as true.
	 */
	public abstract boolean isLoginSuccess() throws RemoteException;

	public abstract String getWebTokenNew() throws RemoteException;

	public abstract String getWebToken() throws RemoteException;

	public abstract void setWebTokenNew(String token)
			throws RemoteException;

	/**
	 * Time values travel as raw 64-bit longs with no conversion on either side, so the receiver
	 * gets exactly the number the sender passed.
	 */
	public abstract long getServerTime() throws RemoteException;

	public abstract void setServerTime(long time) throws RemoteException;

	public abstract void setClientLocalTime(long time)
			throws RemoteException;

	public abstract String getAuthUrl() throws RemoteException;

	public abstract String getLoginToken() throws RemoteException;

	/**
	 * The single string argument is forwarded unchanged; this layer adds no validation, and a null
	 * string is written and read back as null by Parcel.
	 */
	public abstract void updateTokenAfterBindPhone(String value)
			throws RemoteException;

	public abstract void restoreTokenFromDB(String value)
			throws RemoteException;

	public abstract String getCloudQToken() throws RemoteException;

	public abstract void setCloudQToken(String token)
			throws RemoteException;

	public abstract String getCloudUniqKey() throws RemoteException;

	public abstract void setCloudUniqKey(String key)
			throws RemoteException;

	public abstract String getCloudToken() throws RemoteException;

	public abstract void setCloudToken(String token)
			throws RemoteException;

	public abstract long getCloudGetQStatBTime() throws RemoteException;

	public abstract void setCloudGetQStatBTime(long time)
			throws RemoteException;

	/**
	 * Encoded as an int in the reply, nonzero meaning true, like isLoginSuccess.
	 */
	public abstract boolean isCloudOpened() throws RemoteException;

	/**
	 * The Proxy writes the flag as int 1 or 0, and onTransact turns any nonzero int back into
	 * true.
	 */
	public abstract void setCloudIsOpened(boolean opened)
			throws RemoteException;

	public abstract long getCloudExpire() throws RemoteException;

	public abstract void setCloudExpire(long expire) throws RemoteException;

	public abstract long getCloudTokenTime() throws RemoteException;

	public abstract void setCloudTokenTime(long time)
			throws RemoteException;

	public abstract String getSignValue() throws RemoteException;

	public abstract String getSignKey() throws RemoteException;

	/**
	 * Key is written before value, and onTransact reads them back in that order into
	 * setSignWebToken.
	 */
	public abstract void setSignWebToken(String signKey,
			String signValue) throws RemoteException;

	/**
	 * Server-side base class: a subclass implements the interface methods in the owning process
	 * and is handed out as an IBinder, and onTransact turns each incoming code into a call on
	 * those methods.
	 */
	public static abstract class Stub extends Binder implements IEgoAccount {
		/**
		 * The interface token string; the Proxy writes this same text at the head of each request
		 * and onTransact enforces it, and both sides use it as a literal, so a change must reach
		 * every copy.
		 */
		private static final String DESCRIPTOR = "com.alibaba.mobileim.channel.service.IEgoAccount";
		/**
		 * Transaction codes 1 to 34; the Proxy sends the same numbers as literals, checked one by
		 * one to match, so renumbering a constant without changing the Proxy literal would route
		 * calls to the wrong method.
		 */
		static final int TRANSACTION_getAccount = 1;
		static final int TRANSACTION_getId = 2;
		static final int TRANSACTION_setId = 3;
		static final int TRANSACTION_getOnlineState = 4;
		static final int TRANSACTION_setOnlineState = 5;
		static final int TRANSACTION_getLoginState = 6;
		static final int TRANSACTION_isLoginSuccess = 7;
		static final int TRANSACTION_getWebTokenNew = 8;
		static final int TRANSACTION_getWebToken = 9;
		static final int TRANSACTION_setWebTokenNew = 10;
		static final int TRANSACTION_getServerTime = 11;
		static final int TRANSACTION_setServerTime = 12;
		static final int TRANSACTION_setClientLocalTime = 13;
		static final int TRANSACTION_getAuthUrl = 14;
		static final int TRANSACTION_getLoginToken = 15;
		static final int TRANSACTION_updateTokenAfterBindPhone = 16;
		static final int TRANSACTION_restoreTokenFromDB = 17;
		static final int TRANSACTION_getCloudQToken = 18;
		static final int TRANSACTION_setCloudQToken = 19;
		static final int TRANSACTION_getCloudUniqKey = 20;
		static final int TRANSACTION_setCloudUniqKey = 21;
		static final int TRANSACTION_getCloudToken = 22;
		static final int TRANSACTION_setCloudToken = 23;
		static final int TRANSACTION_getCloudGetQStatBTime = 24;
		static final int TRANSACTION_setCloudGetQStatBTime = 25;
		static final int TRANSACTION_isCloudOpened = 26;
		static final int TRANSACTION_setCloudIsOpened = 27;
		static final int TRANSACTION_getCloudExpire = 28;
		static final int TRANSACTION_setCloudExpire = 29;
		static final int TRANSACTION_getCloudTokenTime = 30;
		static final int TRANSACTION_setCloudTokenTime = 31;
		static final int TRANSACTION_getSignValue = 32;
		static final int TRANSACTION_getSignKey = 33;
		static final int TRANSACTION_setSignWebToken = 34;

		/**
		 * attachInterface registers this object under the descriptor, so queryLocalInterface in
		 * the same process returns it and asInterface can skip the Proxy.
		 */
		public Stub() {
			attachInterface(this,
					"com.alibaba.mobileim.channel.service.IEgoAccount");
		}

		/**
		 * Returns null for a null binder and the local object when the binder belongs to this
		 * process. Any other binder gets a new Proxy, created on each call.
		 */
		public static IEgoAccount asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface localInterface = binder
					.queryLocalInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
			// A local interface registered under the same descriptor but not implementing
			// IEgoAccount fails this test and falls through to a Proxy, which avoids a
			// ClassCastException.
			if ((localInterface != null)
					&& ((localInterface instanceof IEgoAccount))) {
				return (IEgoAccount) localInterface;
			}
			return new Proxy(binder);
		}

		/**
		 * The Stub is itself the Binder, so it returns itself; the Proxy's asBinder returns the
		 * remote binder instead.
		 */
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Returns true for every code it handles and hands unknown codes to Binder.onTransact.
		 * Each handled case writes its reply fields in the exact order the matching Proxy method
		 * reads them.
		 */
		public boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			switch (code) {
			default:
				return super.onTransact(code, data, reply,
						flags);
			case TRANSACTION_setSignWebToken:
				// enforceInterface reads and checks the token the Proxy wrote first, and it
				// rejects a parcel carrying another descriptor. It must come before the argument
				// reads, because the token sits ahead of them in the parcel.
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String signKeyArg = data.readString();
				String signValueArg = data.readString();
				setSignWebToken(signKeyArg, signValueArg);
				// Written even for void methods, because every Proxy method calls readException on
				// the reply and expects this header to be there.
				reply.writeNoException();
				return true;
			case TRANSACTION_getSignKey:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String signKey = getSignKey();
				reply.writeNoException();
				// The no-exception header comes before the result, because the Proxy consumes the
				// header with readException before it calls readString.
				reply.writeString(signKey);
				return true;
			case TRANSACTION_getSignValue:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String signValue = getSignValue();
				reply.writeNoException();
				reply.writeString(signValue);
				return true;
			case TRANSACTION_setCloudTokenTime:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				// Longs are read with readLong to match the Proxy's writeLong; reading any other
				// width would misalign the parcel.
				long cloudTokenTimeArg = data.readLong();
				setCloudTokenTime(cloudTokenTimeArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getCloudTokenTime:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				long cloudTokenTime = getCloudTokenTime();
				reply.writeNoException();
				reply.writeLong(cloudTokenTime);
				return true;
			case TRANSACTION_setCloudExpire:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				long cloudExpireArg = data.readLong();
				setCloudExpire(cloudExpireArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getCloudExpire:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				long cloudExpire = getCloudExpire();
				reply.writeNoException();
				reply.writeLong(cloudExpire);
				return true;
			case TRANSACTION_setCloudIsOpened:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				int cloudOpenedFlag = data.readInt();
				// Any nonzero int becomes true; the Proxy sends 1 for true and 0 for false, so 1
				// gives true and 0 gives false.
				boolean cloudOpenedArg = 0 != cloudOpenedFlag;
				setCloudIsOpened(cloudOpenedArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_isCloudOpened:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				boolean cloudOpened = isCloudOpened();
				reply.writeNoException();
				// Booleans are sent as int 1 or 0, because the Proxy reads an int and treats
				// nonzero as true.
				int cloudOpenedValue;
				if (cloudOpened)
					cloudOpenedValue = 1;
				else
					cloudOpenedValue = 0;
				reply.writeInt(cloudOpenedValue);
				return true;
			case TRANSACTION_setCloudGetQStatBTime:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				long qStatBTimeArg = data.readLong();
				setCloudGetQStatBTime(qStatBTimeArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getCloudGetQStatBTime:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				long qStatBTime = getCloudGetQStatBTime();
				reply.writeNoException();
				reply.writeLong(qStatBTime);
				return true;
			case TRANSACTION_setCloudToken:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				// A null token sent by the Proxy comes back from readString as null and is passed
				// to setCloudToken as null.
				String cloudTokenArg = data.readString();
				setCloudToken(cloudTokenArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getCloudToken:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String cloudToken = getCloudToken();
				reply.writeNoException();
				reply.writeString(cloudToken);
				return true;
			case TRANSACTION_setCloudUniqKey:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String cloudUniqKeyArg = data.readString();
				setCloudUniqKey(cloudUniqKeyArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getCloudUniqKey:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String cloudUniqKey = getCloudUniqKey();
				reply.writeNoException();
				reply.writeString(cloudUniqKey);
				return true;
			case TRANSACTION_setCloudQToken:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String cloudQTokenArg = data.readString();
				setCloudQToken(cloudQTokenArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getCloudQToken:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String cloudQToken = getCloudQToken();
				reply.writeNoException();
				reply.writeString(cloudQToken);
				return true;
			case TRANSACTION_restoreTokenFromDB:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				// The string is read and passed on unchanged; any parsing of it belongs to the
				// implementing method.
				String restoreArg = data.readString();
				restoreTokenFromDB(restoreArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_updateTokenAfterBindPhone:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String bindPhoneArg = data.readString();
				updateTokenAfterBindPhone(bindPhoneArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getLoginToken:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String loginToken = getLoginToken();
				reply.writeNoException();
				reply.writeString(loginToken);
				return true;
			case TRANSACTION_getAuthUrl:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String authUrl = getAuthUrl();
				reply.writeNoException();
				reply.writeString(authUrl);
				return true;
			case TRANSACTION_setClientLocalTime:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				// The long is forwarded as received; no clock adjustment happens in this dispatch
				// code.
				long clientLocalTime = data.readLong();
				setClientLocalTime(clientLocalTime);
				reply.writeNoException();
				return true;
			case TRANSACTION_setServerTime:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				long serverTimeArg = data.readLong();
				setServerTime(serverTimeArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getServerTime:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				long serverTime = getServerTime();
				reply.writeNoException();
				reply.writeLong(serverTime);
				return true;
			case TRANSACTION_setWebTokenNew:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String webTokenNewArg = data.readString();
				setWebTokenNew(webTokenNewArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getWebToken:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String webToken = getWebToken();
				reply.writeNoException();
				reply.writeString(webToken);
				return true;
			case TRANSACTION_getWebTokenNew:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				String webTokenNew = getWebTokenNew();
				reply.writeNoException();
				reply.writeString(webTokenNew);
				return true;
			case TRANSACTION_isLoginSuccess:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				boolean loginSuccess = isLoginSuccess();
				reply.writeNoException();
				// Same 1/0 encoding as the cloud flag; the Proxy's isLoginSuccess decodes it.
				int loginSuccessValue;
				if (loginSuccess)
					loginSuccessValue = 1;
				else
					loginSuccessValue = 0;
				reply.writeInt(loginSuccessValue);
				return true;
			case TRANSACTION_getLoginState:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				int loginState = getLoginState();
				reply.writeNoException();
				reply.writeInt(loginState);
				return true;
			case TRANSACTION_setOnlineState:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				// A single byte, matching the Proxy's writeByte, so the parcel position stays
				// aligned.
				byte onlineStateArg = data.readByte();
				setOnlineState(onlineStateArg);
				reply.writeNoException();
				return true;
			case TRANSACTION_getOnlineState:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				byte onlineState = getOnlineState();
				reply.writeNoException();
				reply.writeByte(onlineState);
				return true;
			case TRANSACTION_setId:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				// Reads the string then the int, mirroring Proxy.setId. For example setId("abc",
				// 1) arrives as the token, then "abc", then 1, and is dispatched as setId("abc",
				// 1).
				String idValue = data.readString();
				int idSlot = data.readInt();
				setId(idValue, idSlot);
				reply.writeNoException();
				return true;
			case TRANSACTION_getId:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				// The index comes straight from the caller's parcel and is passed to getId without
				// bounds checking.
				int index = data.readInt();
				String id = getId(index);
				reply.writeNoException();
				reply.writeString(id);
				return true;
			case TRANSACTION_getAccount:
				data
						.enforceInterface("com.alibaba.mobileim.channel.service.IEgoAccount");
				// Same layout as getId: token, then one int index, and a single string in the
				// reply.
				int accountIndex = data.readInt();
				String account = getAccount(accountIndex);
				reply.writeNoException();
				reply.writeString(account);
				return true;
			// Handled without enforceInterface and without calling any interface method. It writes
			// only the descriptor string to the reply, so a caller can learn which interface this
			// binder serves.
			case 1598968902: {
				reply.writeString("com.alibaba.mobileim.channel.service.IEgoAccount");
				return true;
			}
			}
		}

		private static class Proxy implements IEgoAccount {
			/**
			 * The remote binder that every call goes through; it is set once in the constructor
			 * and never replaced.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			/**
			 * Returns the wrapped remote binder rather than the Proxy, so passing it to
			 * asInterface again yields another Proxy for the same remote object.
			 */
			public IBinder asBinder() {
				return this.mRemote;
			}

			/**
			 * Answers from the constant without a transaction.
			 */
			public String getInterfaceDescriptor() {
				return "com.alibaba.mobileim.channel.service.IEgoAccount";
			}

			public String getAccount(int index) throws RemoteException {
				// Parcels are taken from Android's pool with obtain and must be given back with
				// recycle, which the finally block does on every path.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					data.writeInt(index);
					// Code 1 matches TRANSACTION_getAccount. Flags 0 makes the call synchronous,
					// so it blocks until the stub has written the reply.
					this.mRemote.transact(1, data, reply, 0);
					// Reads the header the stub wrote with writeNoException and rethrows an
					// exception reported from the remote side. It must come before readString,
					// which expects that header to be consumed.
					reply.readException();
					String result = reply.readString();
					return result;
				} finally {
					// Runs even when transact or readException throws, so neither pooled parcel is
					// leaked on failure.
					reply.recycle();
					data.recycle();
				}
			}

			public String getId(int index) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					data.writeInt(index);
					// Code 2 matches TRANSACTION_getId; the layout is token, one int, and a string
					// in the reply.
					this.mRemote.transact(2, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setId(String id, int index)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// String first, then the index, matching the read order in onTransact's setId
					// case.
					data.writeString(id);
					data.writeInt(index);
					// Code 3 is TRANSACTION_setId; the reply carries only the exception header,
					// which the next line checks.
					this.mRemote.transact(3, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public byte getOnlineState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(4, data, reply, 0);
					reply.readException();
					// Reads one byte, matching writeByte on the stub side.
					byte result = reply.readByte();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setOnlineState(byte state) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					data.writeByte(state);
					// Code 5 is TRANSACTION_setOnlineState; the byte written above is the whole
					// payload after the token.
					this.mRemote.transact(5, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public int getLoginState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(6, data, reply, 0);
					reply.readException();
					// The login state comes back as a full int with no mapping in this layer.
					int result = reply.readInt();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public boolean isLoginSuccess() throws RemoteException {
				// The result stays false unless the reply int is nonzero; an exception from
				// readException leaves the method before any return value is produced.
				boolean success = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(7, data, reply, 0);
					reply.readException();
					int flag = reply.readInt();
					// Nonzero means true: a reply of 1 gives true, and 0 keeps the default false.
					if (0 != flag)
						success = true;
					return success;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getWebTokenNew() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// Code 8 is getWebTokenNew; code 9 below is the separate getWebToken, and the
					// two must not be swapped.
					this.mRemote.transact(8, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getWebToken() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(9, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setWebTokenNew(String token)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// The token string is the only argument; a null is carried through as null.
					data.writeString(token);
					this.mRemote.transact(10, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public long getServerTime() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(11, data, reply, 0);
					reply.readException();
					// The 64-bit server time is read directly from the reply with no conversion.
					long result = reply.readLong();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setServerTime(long time) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// Written as a full long, so values outside int range survive the trip.
					data.writeLong(time);
					this.mRemote.transact(12, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setClientLocalTime(long time)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					data.writeLong(time);
					// Code 13 is TRANSACTION_setClientLocalTime, separate from code 12 used by
					// setServerTime.
					this.mRemote.transact(13, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getAuthUrl() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(14, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getLoginToken() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// Code 15 is TRANSACTION_getLoginToken; the stub answers with one string after
					// the exception header.
					this.mRemote.transact(15, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void updateTokenAfterBindPhone(String value)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// The value is written as one string and onTransact reads exactly one string
					// for code 16.
					data.writeString(value);
					this.mRemote.transact(16, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void restoreTokenFromDB(String value)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// Same layout as updateTokenAfterBindPhone, but code 17, so the two methods
					// stay distinct only by their code numbers.
					data.writeString(value);
					this.mRemote.transact(17, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getCloudQToken() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(18, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setCloudQToken(String token)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					data.writeString(token);
					// Code 19 is TRANSACTION_setCloudQToken, which pairs with getter code 18.
					this.mRemote.transact(19, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getCloudUniqKey() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(20, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setCloudUniqKey(String key)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// The key is the only payload after the token for code 21.
					data.writeString(key);
					this.mRemote.transact(21, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getCloudToken() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(22, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setCloudToken(String token)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					data.writeString(token);
					// Code 23 is TRANSACTION_setCloudToken; getCloudToken uses 22.
					this.mRemote.transact(23, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public long getCloudGetQStatBTime() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(24, data, reply, 0);
					reply.readException();
					// The timestamp comes back as a long for code 24.
					long result = reply.readLong();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setCloudGetQStatBTime(long time)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					data.writeLong(time);
					// Code 25 pairs with getter code 24 for the same value.
					this.mRemote.transact(25, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public boolean isCloudOpened() throws RemoteException {
				boolean opened = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(26, data, reply, 0);
					reply.readException();
					// The stub wrote 1 or 0 here; any nonzero value is taken as opened.
					int flag = reply.readInt();
					if (0 != flag)
						opened = true;
					return opened;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setCloudIsOpened(boolean opened)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// Encodes true as 1 and false as 0, which onTransact decodes with a nonzero
					// test.
					data.writeInt(opened ? 1 : 0);
					this.mRemote.transact(27, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public long getCloudExpire() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(28, data, reply, 0);
					reply.readException();
					// The expiry is returned as the raw long the implementation produced; this
					// layer does not interpret it.
					long result = reply.readLong();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setCloudExpire(long expire) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					data.writeLong(expire);
					// Code 29 is TRANSACTION_setCloudExpire; the long written above is its only
					// argument.
					this.mRemote.transact(29, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public long getCloudTokenTime() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(30, data, reply, 0);
					reply.readException();
					// Code 30 reply: one long after the exception header.
					long result = reply.readLong();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setCloudTokenTime(long time)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					data.writeLong(time);
					// Code 31 pairs with getter code 30 for the same long value.
					this.mRemote.transact(31, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getSignValue() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(32, data, reply, 0);
					reply.readException();
					// Code 32 returns the sign value; code 33 below returns the sign key, and the
					// two are set together through setSignWebToken.
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public String getSignKey() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					this.mRemote.transact(33, data, reply, 0);
					reply.readException();
					// One string after the exception header, as onTransact writes for code 33.
					String result = reply.readString();
					return result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void setSignWebToken(String signKey, String signValue)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.alibaba.mobileim.channel.service.IEgoAccount");
					// Key then value, the order onTransact's code 34 case reads them back in.
					data.writeString(signKey);
					data.writeString(signValue);
					// Code 34 is the highest transaction code here; it carries both strings in one
					// call.
					this.mRemote.transact(34, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
