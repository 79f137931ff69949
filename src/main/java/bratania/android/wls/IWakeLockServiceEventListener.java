package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/** Listener for events of the wake lock service, usable across processes. */
public interface IWakeLockServiceEventListener extends IInterface {
	/**
	 * Invoked when a state changes.
	 * 
	 * @param waitThreadId
	 *            the state value.
	 * @throws RemoteException
	 *             if a remote call fails.
	 */
	void onStateChanged(int waitThreadId) throws RemoteException;

	/**
	 * Receives a message.
	 * 
	 * @param msg
	 *            a {@link Message}.
	 */
	void onMessage(Message msg) throws RemoteException;

	abstract static class Stub extends Binder implements IWakeLockServiceEventListener {
		private static final String DESCRIPTOR = "bratania.android.wls.IWakeLockServiceEventListener";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface returns it in the
			// same process.
			this.attachInterface(this, DESCRIPTOR);
		}// Stub()

		/** Cast an IBinder object into an IWakeLockServiceEventListener interface, generating a proxy if needed. */
		public static IWakeLockServiceEventListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process, the stub itself is returned and no IPC proxy is used.
			if (((iin != null) && (iin instanceof IWakeLockServiceEventListener))) {
				return ((IWakeLockServiceEventListener) iin);
			}
			return new Proxy(obj);
		}// asInterface()

		@Override
		public IBinder asBinder() {
			return this;
		}// asBinder()

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onStateChanged: {
				// Rejects any call whose interface token does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				int waitThreadId = data.readInt();
				onStateChanged(waitThreadId);
				return true;
			}
			case TRANSACTION_onMessage: {
				data.enforceInterface(DESCRIPTOR);
				Message msg;
				// A leading int says whether a Message follows: 0 means null. This must match the
				// order Proxy.onMessage writes in.
				if (0 != data.readInt()) {
					msg = Message.CREATOR.createFromParcel(data);
				} else {
					msg = null;
				}
				onMessage(msg);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}// onTransact()

		private static class Proxy implements IWakeLockServiceEventListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}// Proxy()

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}// getInterfaceDescriptor()

			@Override
			public void onStateChanged(int waitThreadId) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(waitThreadId);
					// One-way call with no reply parcel, so the caller does not wait for the
					// remote side to finish.
					mRemote.transact(Stub.TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}// try-finally
			}// onStateChanged()

			@Override
			public void onMessage(Message msg) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (null != msg) {
						data.writeInt(1);
						msg.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onMessage, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}// try-finally
			}// onMessage()

		}// class Proxy

		/**
		 * These transaction codes must stay the same on both ends, because onTransact dispatches
		 * on them.
		 */
		static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;

		static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

	}// class Stub
}// interface IWakeLockServiceEventListener
