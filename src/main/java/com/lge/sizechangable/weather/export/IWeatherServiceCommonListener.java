/*
 * Delivers a single int result from one process to another over Binder. A caller gets a Proxy from
 * Stub.asInterface, and its onResult writes the interface token and the int, then sends a one-way
 * transaction. The receiving Stub checks the token, reads the int and calls its own onResult. Both
 * sides must use the same code and field order.
 */
package com.lge.sizechangable.weather.export;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IWeatherServiceCommonListener extends IInterface
{
  public abstract void onResult(int result)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IWeatherServiceCommonListener
  {
    private static final String DESCRIPTOR = "com.lge.sizechangable.weather.export.IWeatherServiceCommonListener";
    static final int TRANSACTION_onResult = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IWeatherServiceCommonListener asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IWeatherServiceCommonListener))) {
        return (IWeatherServiceCommonListener)iin;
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
      // Answers the framework's descriptor query, so a peer can check which interface this binder
      // implements.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_onResult:
        data.enforceInterface(DESCRIPTOR);

        // Reads the single int that Proxy.onResult writes after the token.
        int _arg0 = data.readInt();
        onResult(_arg0);
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
      implements IWeatherServiceCommonListener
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

      public void onResult(int result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(result);
          // The call is one-way and reads no reply, so it returns once the data is handed off
          // rather than when the receiver finishes.
          this.mRemote.transact(Stub.TRANSACTION_onResult, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          // Recycling in finally returns the Parcel to the pool even when transact throws.
          _data.recycle();
        }
      }
    }
  }
}
