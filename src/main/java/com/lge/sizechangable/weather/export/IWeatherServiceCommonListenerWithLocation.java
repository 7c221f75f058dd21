/*
 * Delivers two kinds of int result, a general result and a location result, over Binder. A caller
 * gets a Proxy through Stub.asInterface, and each Proxy method writes the token and one int under
 * its own transaction code (1 for onResult, 2 for onGetLocation) and sends it one-way. The
 * receiving Stub dispatches on that code, checks the token, reads the int and calls the matching
 * method. Unknown codes fall through to Binder's default handling.
 */
package com.lge.sizechangable.weather.export;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IWeatherServiceCommonListenerWithLocation extends IInterface
{
  public abstract void onResult(int result)
    throws RemoteException;

  public abstract void onGetLocation(int result)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IWeatherServiceCommonListenerWithLocation
  {
    /**
     * Must match the token written by Proxy, or enforceInterface rejects the transaction.
     */
    private static final String DESCRIPTOR = "com.lge.sizechangable.weather.export.IWeatherServiceCommonListenerWithLocation";
    static final int TRANSACTION_onResult = 1;
    static final int TRANSACTION_onGetLocation = 2;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns the local object when caller and implementation share a process. Otherwise it
     * returns a Proxy that parcels each call, and null input gives null.
     */
    public static IWeatherServiceCommonListenerWithLocation asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IWeatherServiceCommonListenerWithLocation))) {
        return (IWeatherServiceCommonListenerWithLocation)iin;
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
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_onResult:
      {
        data.enforceInterface(DESCRIPTOR);

        int _arg0 = data.readInt();
        onResult(_arg0);
        return true;
      }
      // Code 2 carries the same single-int payload as code 1, so only the code tells the two
      // callbacks apart.
      case TRANSACTION_onGetLocation:
      {
        data.enforceInterface(DESCRIPTOR);

        int _arg0 = data.readInt();
        onGetLocation(_arg0);
        return true;
      }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
      implements IWeatherServiceCommonListenerWithLocation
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
          this.mRemote.transact(Stub.TRANSACTION_onResult, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onGetLocation(int result) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(result);
          // The call is one-way with a null reply, so the caller does not wait for onGetLocation
          // to run on the receiving side.
          this.mRemote.transact(Stub.TRANSACTION_onGetLocation, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }
}
