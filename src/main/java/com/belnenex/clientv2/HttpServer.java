/*
 * Declares a Binder IPC interface that controls an HTTP server (port, running state, root path,
 * start), together with both ends of its wire protocol. Callers turn an IBinder into an HttpServer
 * through asInterface, which returns the local object when it lives in the same process and a
 * proxy otherwise. The proxy packs each call into a Parcel headed by the interface descriptor and
 * sends it with one of four transaction codes. The stub's onTransact checks the descriptor,
 * unpacks the arguments, calls the real method and writes the reply, so both sides must keep the
 * same descriptor string, codes and argument order.
 */
package com.belnenex.clientv2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HttpServer extends IInterface {

    int getPort() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void setRootPath(String path) throws RemoteException;

    void start() throws RemoteException;

    /**
     * Receiving side: an implementation extends this class and supplies the four methods, and
     * onTransact dispatches incoming calls to them.
     */
    abstract class HttpServerStub extends Binder implements HttpServer {


        public HttpServerStub() {
            // Registering itself under the descriptor lets queryLocalInterface find this object,
            // so in-process callers make direct calls without parceling.
            this.attachInterface(this, "com.belnenex.clientv2.IHttpServer");
        }

        /**
         * A null binder yields null. A local binder that implements HttpServer is returned as is;
         * any other binder is wrapped in a new proxy that marshals every call through transact.
         */
        public static HttpServer asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.belnenex.clientv2.IHttpServer");
            if (iin != null && iin instanceof HttpServer) {
                return (HttpServer) iin;
            }
            return new HttpServerProxy(obj);
        }

        public static HttpServer getDefaultImpl() {
            return HttpServerProxy.defaultImpl;
        }

        // Transact
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Each case must read arguments in the order the proxy wrote them. enforceInterface
            // rejects a parcel whose token is not this descriptor, and unknown codes fall through
            // to Binder's own handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.belnenex.clientv2.IHttpServer");
                    return true;
                }
                case TRANSACTION_setRootPath: {
                    data.enforceInterface("com.belnenex.clientv2.IHttpServer");
                    String _path = data.readString();
                    this.setRootPath(_path);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface("com.belnenex.clientv2.IHttpServer");
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface("com.belnenex.clientv2.IHttpServer");
                    boolean result = isRunning();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0, and the proxy treats any nonzero value as
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getPort: {
                    data.enforceInterface("com.belnenex.clientv2.IHttpServer");
                    int result = this.getPort();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }


        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are shared by stub and proxy, so
         * renumbering one side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_setRootPath = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_start = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isRunning = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPort = FIRST_CALL_TRANSACTION + 3;


        private static class HttpServerProxy implements HttpServer {
            private IBinder remote;
            /**
             * Fallback used only when transact returns false. It starts as null, and while it is
             * null the proxy reads the reply as usual.
             */
            public static HttpServer defaultImpl = null;

            HttpServerProxy(IBinder b) {
                remote = b;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void setRootPath(String path) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, so they are returned even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.belnenex.clientv2.IHttpServer");
                    _data.writeString(path);
                    // transact returns false when the remote side did not handle the code, and the
                    // call then goes to the default implementation if one is set. readException
                    // rethrows any exception the stub reported in place of writeNoException.
                    if (remote.transact(HttpServerStub.TRANSACTION_setRootPath, _data, _reply, 0) || HttpServerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().setRootPath(path);
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.belnenex.clientv2.IHttpServer");
                    if (remote.transact(HttpServerStub.TRANSACTION_start, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().start();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean bRunning = false;
                try {
                    _data.writeInterfaceToken("com.belnenex.clientv2.IHttpServer");
                    if (remote.transact(HttpServerStub.TRANSACTION_isRunning, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // Mirrors the stub's encoding: a reply of 1 gives true and 0 gives false.
                        bRunning = (0 != _reply.readInt());
                        return bRunning;
                    }
                    bRunning = getDefaultImpl().isRunning();
                    return bRunning;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getPort() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.belnenex.clientv2.IHttpServer");
                    if (remote.transact(HttpServerStub.TRANSACTION_getPort, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return getDefaultImpl().getPort();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }
}
