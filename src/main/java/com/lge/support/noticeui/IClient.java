/*
 * Binder interface through which the notice UI tells a client how a permission request ended.
 * Proxy writes only the interface token and sends a one-way transaction. Stub checks the token and
 * calls onPermissionGranted or onPermissionDenied on the client's implementation. asInterface
 * returns the local object within one process and a Proxy otherwise.
 */
package com.lge.support.noticeui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback from the notice UI to a client that tried to bind a service lacking permissions. Both
 * methods are one-way, so the notice UI does not wait for the client.
 */
public abstract interface IClient extends IInterface
{
  public abstract void onPermissionGranted()
    throws RemoteException;

  public abstract void onPermissionDenied()
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IClient
  {
    /**
     * The class name itself, like IService's.
     */
    private static final String DESCRIPTOR = "com.lge.support.noticeui.IClient";
    /**
     * These codes are shared with the process that calls back. Renumbering breaks peers built
     * against the old values.
     */
    static final int TRANSACTION_onPermissionGranted = 1;
    static final int TRANSACTION_onPermissionDenied = 2;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the local object when it lives in this process, and
     * otherwise a new Proxy over the binder.
     */
    public static IClient asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IClient))) {
        return (IClient)iin;
      }
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // Answers a descriptor query without checking any token.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_onPermissionGranted:
      {
        // enforceInterface throws SecurityException when the token is not DESCRIPTOR, so a
        // transaction meant for another interface never reaches the callback.
        data.enforceInterface(DESCRIPTOR);
        // The reply is not touched, because a one-way call has no reply to write into.
        onPermissionGranted();
        return true;
      }
      case TRANSACTION_onPermissionDenied:
      {
        data.enforceInterface(DESCRIPTOR);
        onPermissionDenied();
        return true;
      }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
      implements IClient
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public void onPermissionGranted() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // One-way: no reply parcel, and the call returns before the client runs.
          this.mRemote.transact(Stub.TRANSACTION_onPermissionGranted, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          // Only the data parcel is recycled, because a one-way call obtains no reply parcel.
          _data.recycle();
        }
      }

      public void onPermissionDenied() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_onPermissionDenied, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }
}
