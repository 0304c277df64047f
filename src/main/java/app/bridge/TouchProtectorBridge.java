/*
 * Carries calls between two processes over a binder. BridgeStub is the receiving side: onTransact
 * reads each call's arguments from the Parcel and dispatches them to the abstract methods that the
 * service implements. Proxy is the calling side: it writes the arguments in exactly the order
 * onTransact reads them. asInterface chooses between the stub and a Proxy. Every reply starts with
 * the exception status and is followed by the result, if any.
 */
package app.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The binder interface between the accessibility service (process ":tpas") and TPBridgeService
 * (main process). Calls from another process travel as Parcels, as an AIDL stub would send them.
 */
public interface TouchProtectorBridge extends IInterface {

    boolean isEnabled() throws RemoteException;

    void refresh() throws RemoteException;

    void setValue(String key, String value) throws RemoteException;

    boolean scheduleHide(int action, int keyCode, int repeatCount, boolean isDelayed, long time) throws RemoteException;

    void notifyEvent(String name) throws RemoteException;

    Map<String, String> getStatus() throws RemoteException;

    abstract class BridgeStub extends Binder implements TouchProtectorBridge {

        /**
         * The Proxy writes this as the interface token and onTransact checks it, so both sides
         * must use the same string.
         */
        private static final String DESCRIPTOR = "app.bridge.TouchProtectorBridge";

        /**
         * The codes run consecutively, and onTransact's range check assumes IS_ENABLED is the
         * lowest and GET_STATUS the highest. A new code must stay inside that range.
         */
        private static final int IS_ENABLED = FIRST_CALL_TRANSACTION;
        private static final int REFRESH = FIRST_CALL_TRANSACTION + 1;
        private static final int SET_VALUE = FIRST_CALL_TRANSACTION + 2;
        private static final int SCHEDULE_HIDE = FIRST_CALL_TRANSACTION + 3;
        private static final int NOTIFY_EVENT = FIRST_CALL_TRANSACTION + 4;
        private static final int GET_STATUS = FIRST_CALL_TRANSACTION + 5;

        public BridgeStub() {
            // Registering the stub under DESCRIPTOR lets queryLocalInterface return it directly to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The stub itself in its own process, a proxy that marshals the calls in any other.
         */
        public static TouchProtectorBridge asInterface(IBinder binder) {
            if (binder == null) return null;
            // A binder from another process has no local interface, so the caller falls through to
            // a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof TouchProtectorBridge) return (TouchProtectorBridge) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor and without an interface token
            // check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface are left to Binder's default handling.
            if (code < IS_ENABLED || code > GET_STATUS) return super.onTransact(code, data, reply, flags);
            // Fails with a SecurityException when the caller's token differs from DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case IS_ENABLED: {
                    boolean result = isEnabled();
                    // The status goes first because Proxy.call runs readException before reading
                    // the result.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                } break;
                case REFRESH: {
                    refresh();
                    reply.writeNoException();
                } break;
                case SET_VALUE: {
                    setValue(data.readString(), data.readString());
                    reply.writeNoException();
                } break;
                case SCHEDULE_HIDE: {
                    // Java evaluates arguments left to right, so the fields are read in the order
                    // they were written: action, keyCode, repeatCount, isDelayed as an int, then
                    // time.
                    boolean result = scheduleHide(data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                } break;
                case NOTIFY_EVENT: {
                    notifyEvent(data.readString());
                    reply.writeNoException();
                } break;
                case GET_STATUS: {
                    Map<String, String> result = getStatus();
                    reply.writeNoException();
                    reply.writeMap(result);
                } break;
            }
            return true;
        }

        private static class Proxy implements TouchProtectorBridge {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // A proxy's binder is the remote one, not this object.
                return remote;
            }

            private interface Arguments {
                void write(Parcel data);
            }

            private interface Result<T> {
                T read(Parcel reply);
            }

            private <T> T call(int code, Arguments arguments, Result<T> result) throws RemoteException {
                // Both Parcels come from a pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    arguments.write(data);
                    // Flags of 0 make the call synchronous, so it blocks until the remote
                    // onTransact returns.
                    remote.transact(code, data, reply, 0);
                    // Rethrows here any exception the remote side wrote into the reply.
                    reply.readException();
                    return result.read(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                // Booleans travel as ints, and any nonzero value means true.
                return call(IS_ENABLED, data -> {}, reply -> reply.readInt() != 0);
            }

            @Override
            public void refresh() throws RemoteException {
                // Void calls read nothing after the status and return null.
                call(REFRESH, data -> {}, reply -> null);
            }

            @Override
            public void setValue(String key, String value) throws RemoteException {
                call(SET_VALUE, data -> {
                    data.writeString(key);
                    data.writeString(value);
                }, reply -> null);
            }

            @Override
            public boolean scheduleHide(int action, int keyCode, int repeatCount, boolean isDelayed, long time) throws RemoteException {
                return call(SCHEDULE_HIDE, data -> {
                    data.writeInt(action);
                    data.writeInt(keyCode);
                    data.writeInt(repeatCount);
                    data.writeInt(isDelayed ? 1 : 0);
                    data.writeLong(time);
                }, reply -> reply.readInt() != 0);
            }

            @Override
            public void notifyEvent(String name) throws RemoteException {
                call(NOTIFY_EVENT, data -> data.writeString(name), reply -> null);
            }

            @Override
            public Map<String, String> getStatus() throws RemoteException {
                return call(GET_STATUS, data -> {}, reply -> {
                    Map<String, String> status = new HashMap<>();
                    // readMap fills the given HashMap and uses this class's loader to read the
                    // values.
                    reply.readMap(status, getClass().getClassLoader());
                    return status;
                });
            }
        }
    }
}
