/*
 * Carries a weather result, with an optional WeatherInfo, and a location result between processes
 * over Binder. A caller turns a remote IBinder into this interface with Stub.asInterface and calls
 * the returned Proxy, which writes the interface token and arguments into a Parcel and sends it
 * one-way. The receiver subclasses Stub, whose onTransact reads the same fields in the same order
 * and calls the matching abstract method. Both sides must agree on the transaction codes and field
 * order, or the receiver reads the wrong values.
 */
package com.lge.sizechangable.weather.export;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IWeatherInfoListener extends IInterface
{
  public abstract void onResult(int result, WeatherInfo weather)
    throws RemoteException;

  public abstract void onGetLocation(int result)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IWeatherInfoListener
  {
    /**
     * Every Proxy call writes this string as the interface token, and onTransact checks it with
     * enforceInterface, so both ends must use exactly this text.
     */
    private static final String DESCRIPTOR = "com.lge.sizechangable.weather.export.IWeatherInfoListener";
    static final int TRANSACTION_onResult = 1;
    static final int TRANSACTION_onGetLocation = 2;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns the object itself when the binder lives in this process and implements this
     * interface, so calls skip parceling. Otherwise it wraps the binder in a Proxy, and null input
     * gives null.
     */
    public static IWeatherInfoListener asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IWeatherInfoListener))) {
        return (IWeatherInfoListener)iin;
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

        WeatherInfo _arg1 = null;
        // A flag of 0 means the sender passed null, so the WeatherInfo stays null. Any other value
        // means a parceled WeatherInfo follows.
        if (data.readInt() != 0) {
          _arg1 = WeatherInfo.CREATOR.createFromParcel(data);
        }
        onResult(_arg0, _arg1);
        return true;
      }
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
      implements IWeatherInfoListener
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

      public void onResult(int result, WeatherInfo weather) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(result);
          if (weather != null) {
            _data.writeInt(1);
            weather.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // FLAG_ONEWAY with a null reply makes the call return without waiting for the receiver,
          // so the receiver's exceptions are not reported back here.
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
          this.mRemote.transact(Stub.TRANSACTION_onGetLocation, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }
}
