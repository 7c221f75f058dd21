/*
 * Defines a Binder interface for a weather service, with its two halves. Proxy, on the client
 * side, writes each call into a Parcel in a fixed order and sends it under a transaction code.
 * Stub, on the service side, reads the same fields back in the same order in onTransact and calls
 * the matching abstract method, which a concrete service subclass implements. asInterface chooses
 * between them: a caller in the same process gets the service object itself and skips parcelling,
 * while a remote caller gets a Proxy. Writer and reader must agree on descriptor, code and field
 * order for every method, so a signature change has to be made on both sides at once.
 */
package com.lge.sizechangable.weather.export;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The weather service's own interface. Every call is two-way: the caller waits for the reply, in
 * which the stub reports success or an exception. Results arrive later through the listener.
 */
public abstract interface IWeatherService extends IInterface
{
  /**
   * cityIndexes travels as an int array. A null array is written and read back as null by Parcel's
   * int-array methods, so an implementation can receive null here as well as an empty array.
   */
  public abstract void reArrangeCities(IWeatherServiceCommonListener listener, int[] cityIndexes, String packageName)
    throws RemoteException;

  public abstract void getCurrentCityInfoFromDB(IWeatherInfoListener listener, String packageName)
    throws RemoteException;

  public abstract void requestCityByGeoLocation(IWeatherInfoListener listener, String packageName)
    throws RemoteException;

  public abstract void requestCityByLocationId(IWeatherInfoListener listener, String locationId, String packageName)
    throws RemoteException;

  /**
   * This is the one method with no listener and no package name. Its parcel holds only the
   * interface token, and its stub case reads nothing more.
   */
  public abstract void cancelRequest()
    throws RemoteException;

  public abstract void updateCities(IWeatherServiceCommonListener listener, String packageName)
    throws RemoteException;

  /**
   * This method takes a different listener type from updateCities. The stub unwraps the binder
   * through that type's own Stub.asInterface, so the two methods cannot share a transaction code.
   */
  public abstract void updateCitiesWithLocationListener(IWeatherServiceCommonListenerWithLocation listener, String packageName)
    throws RemoteException;

  public abstract void removeCity(IWeatherServiceCommonListener listener, int[] cityIndexes, String packageName)
    throws RemoteException;

  public abstract void removeCurrentCity(IWeatherServiceCommonListener listener, String packageName)
    throws RemoteException;

  public abstract void registPackageToUsingCurrentLocationList(IWeatherServiceCommonListener listener, String packageName)
    throws RemoteException;

  public abstract void unRegistPackageFromUsingCurrentLocationList(IWeatherServiceCommonListener listener, String packageName)
    throws RemoteException;

  /**
   * A concrete service extends this class and implements the eleven interface methods. Incoming
   * transactions reach those methods only through onTransact below.
   */
  public static abstract class Stub extends Binder
    implements IWeatherService
  {
    /**
     * Every Proxy call writes this string as its interface token, and every stub case except the
     * descriptor query checks it. attachInterface and queryLocalInterface also use it as the key,
     * so both processes must use exactly this string.
     */
    private static final String DESCRIPTOR = "com.lge.sizechangable.weather.export.IWeatherService";
    /**
     * These codes are shared with remote peers. Renumbering breaks peers built against the old
     * values.
     */
    static final int TRANSACTION_reArrangeCities = 1;
    static final int TRANSACTION_getCurrentCityInfoFromDB = 2;
    static final int TRANSACTION_requestCityByGeoLocation = 3;
    static final int TRANSACTION_requestCityByLocationId = 4;
    static final int TRANSACTION_cancelRequest = 5;
    static final int TRANSACTION_updateCities = 6;
    static final int TRANSACTION_updateCitiesWithLocationListener = 7;
    static final int TRANSACTION_removeCity = 8;
    static final int TRANSACTION_removeCurrentCity = 9;
    static final int TRANSACTION_registPackageToUsingCurrentLocationList = 10;
    static final int TRANSACTION_unRegistPackageFromUsingCurrentLocationList = 11;

    /**
     * attachInterface records this object under DESCRIPTOR. That is what lets queryLocalInterface
     * in asInterface return the object directly when caller and service share a process.
     */
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. Returns the local object when the binder belongs to this
     * process and implements IWeatherService. Otherwise it wraps the binder in a new Proxy, and
     * each call with a remote binder creates a fresh one.
     */
    public static IWeatherService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check means a local object registered under the same descriptor but of
      // another type falls through to a Proxy instead of causing a bad cast.
      if ((iin != null) && ((iin instanceof IWeatherService))) {
        return (IWeatherService)iin;
      }
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Each case checks the token, reads the arguments in the order the matching Proxy method wrote
     * them, calls the implementation, and then writes an empty success reply. An exception from
     * the implementation leaves the case before writeNoException, so success is never reported for
     * a call that threw.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // IBinder.INTERFACE_TRANSACTION: answers a descriptor query without checking any token.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_reArrangeCities:
      {
        // enforceInterface throws SecurityException when the token at the head of the parcel is
        // not DESCRIPTOR. A transaction meant for another interface therefore never reaches
        // reArrangeCities.
        data.enforceInterface(DESCRIPTOR);

        // readStrongBinder returns null when the caller passed no listener, and asInterface then
        // returns null too. Implementations must therefore accept a null listener.
        IWeatherServiceCommonListener _arg0 = IWeatherServiceCommonListener.Stub.asInterface(data.readStrongBinder());
        int[] _arg1 = data.createIntArray();
        String _arg2 = data.readString();
        reArrangeCities(_arg0, _arg1, _arg2);
        // The caller's readException consumes this header and returns normally. Nothing follows
        // it, because every method here returns void.
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getCurrentCityInfoFromDB:
      {
        data.enforceInterface(DESCRIPTOR);

        IWeatherInfoListener _arg0 = IWeatherInfoListener.Stub.asInterface(data.readStrongBinder());
        String _arg1 = data.readString();
        getCurrentCityInfoFromDB(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_requestCityByGeoLocation:
      {
        data.enforceInterface(DESCRIPTOR);

        IWeatherInfoListener _arg0 = IWeatherInfoListener.Stub.asInterface(data.readStrongBinder());
        String _arg1 = data.readString();
        requestCityByGeoLocation(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_requestCityByLocationId:
      {
        data.enforceInterface(DESCRIPTOR);

        IWeatherInfoListener _arg0 = IWeatherInfoListener.Stub.asInterface(data.readStrongBinder());
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        requestCityByLocationId(_arg0, _arg1, _arg2);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_cancelRequest:
      {
        data.enforceInterface(DESCRIPTOR);

        // Only the token precedes this call, matching the Proxy method, which writes no arguments.
        cancelRequest();
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_updateCities:
      {
        data.enforceInterface(DESCRIPTOR);

        IWeatherServiceCommonListener _arg0 = IWeatherServiceCommonListener.Stub.asInterface(data.readStrongBinder());
        String _arg1 = data.readString();
        updateCities(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_updateCitiesWithLocationListener:
      {
        data.enforceInterface(DESCRIPTOR);

        // The binder is unwrapped as IWeatherServiceCommonListenerWithLocation, the only case that
        // uses this listener type.
        IWeatherServiceCommonListenerWithLocation _arg0 = IWeatherServiceCommonListenerWithLocation.Stub.asInterface(data.readStrongBinder());
        String _arg1 = data.readString();
        updateCitiesWithLocationListener(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_removeCity:
      {
        data.enforceInterface(DESCRIPTOR);

        IWeatherServiceCommonListener _arg0 = IWeatherServiceCommonListener.Stub.asInterface(data.readStrongBinder());
        int[] _arg1 = data.createIntArray();
        String _arg2 = data.readString();
        removeCity(_arg0, _arg1, _arg2);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_removeCurrentCity:
      {
        data.enforceInterface(DESCRIPTOR);

        IWeatherServiceCommonListener _arg0 = IWeatherServiceCommonListener.Stub.asInterface(data.readStrongBinder());
        String _arg1 = data.readString();
        removeCurrentCity(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_registPackageToUsingCurrentLocationList:
      {
        data.enforceInterface(DESCRIPTOR);

        IWeatherServiceCommonListener _arg0 = IWeatherServiceCommonListener.Stub.asInterface(data.readStrongBinder());
        String _arg1 = data.readString();
        registPackageToUsingCurrentLocationList(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_unRegistPackageFromUsingCurrentLocationList:
      {
        data.enforceInterface(DESCRIPTOR);

        IWeatherServiceCommonListener _arg0 = IWeatherServiceCommonListener.Stub.asInterface(data.readStrongBinder());
        String _arg1 = data.readString();
        unRegistPackageFromUsingCurrentLocationList(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      }
      // Codes not handled above go to Binder's default handling. That covers the framework's own
      // codes and returns false for the rest.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * The client-side half. Each method obtains two pooled parcels, writes the token and then the
     * arguments in the order the stub reads them, makes a blocking transaction, checks the reply
     * for an exception, and recycles both parcels.
     */
    private static class Proxy
      implements IWeatherService
    {
      /**
       * The service's binder. asBinder returns it rather than the proxy, so two proxies over the
       * same service yield the same binder.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      /**
       * Answered locally without a transaction. The stub's INTERFACE_TRANSACTION case returns the
       * same string when it is asked remotely.
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public void reArrangeCities(IWeatherServiceCommonListener listener, int[] cityIndexes, String packageName) throws RemoteException
      {
        // The finally block returns both parcels to the pool even when transact or readException
        // throws, so a failed call does not leak them.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null listener is sent as a null binder, and the stub then passes a null listener to
          // the implementation.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          // The array comes before the package name because the stub calls createIntArray before
          // readString. Reversing the order on one side only would misread the parcel.
          _data.writeIntArray(cityIndexes);
          _data.writeString(packageName);
          // Flag 0: waits for the reply, and readException rethrows what the stub reported.
          this.mRemote.transact(Stub.TRANSACTION_reArrangeCities, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void getCurrentCityInfoFromDB(IWeatherInfoListener listener, String packageName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          _data.writeString(packageName);
          this.mRemote.transact(Stub.TRANSACTION_getCurrentCityInfoFromDB, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void requestCityByGeoLocation(IWeatherInfoListener listener, String packageName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          _data.writeString(packageName);
          this.mRemote.transact(Stub.TRANSACTION_requestCityByGeoLocation, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void requestCityByLocationId(IWeatherInfoListener listener, String locationId, String packageName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          // locationId must come before packageName. The stub reads two strings in a row, so
          // swapping them here would silently exchange the values instead of failing.
          _data.writeString(locationId);
          _data.writeString(packageName);
          this.mRemote.transact(Stub.TRANSACTION_requestCityByLocationId, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void cancelRequest() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Nothing follows the token, so the stub's cancelRequest case reads no arguments.
          this.mRemote.transact(Stub.TRANSACTION_cancelRequest, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void updateCities(IWeatherServiceCommonListener listener, String packageName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          _data.writeString(packageName);
          this.mRemote.transact(Stub.TRANSACTION_updateCities, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void updateCitiesWithLocationListener(IWeatherServiceCommonListenerWithLocation listener, String packageName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          _data.writeString(packageName);
          this.mRemote.transact(Stub.TRANSACTION_updateCitiesWithLocationListener, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same parcel layout as reArrangeCities, differing only in the transaction code, so the code
       * alone decides which operation the service runs.
       */
      public void removeCity(IWeatherServiceCommonListener listener, int[] cityIndexes, String packageName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          _data.writeIntArray(cityIndexes);
          _data.writeString(packageName);
          this.mRemote.transact(Stub.TRANSACTION_removeCity, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void removeCurrentCity(IWeatherServiceCommonListener listener, String packageName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          _data.writeString(packageName);
          this.mRemote.transact(Stub.TRANSACTION_removeCurrentCity, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void registPackageToUsingCurrentLocationList(IWeatherServiceCommonListener listener, String packageName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          _data.writeString(packageName);
          this.mRemote.transact(Stub.TRANSACTION_registPackageToUsingCurrentLocationList, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void unRegistPackageFromUsingCurrentLocationList(IWeatherServiceCommonListener listener, String packageName) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          _data.writeString(packageName);
          this.mRemote.transact(Stub.TRANSACTION_unRegistPackageFromUsingCurrentLocationList, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
