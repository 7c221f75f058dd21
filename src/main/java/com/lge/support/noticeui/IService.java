/*
 * Binder interface with four getters: the permission list, the activity to start, the UI provider
 * packed into a Bundle, and whether disclosure UI must be shown. Proxy sends each getter as a
 * two-way transaction carrying only the token, and reads the result after readException. Stub
 * writes writeNoException and then the result, so in every reply the exception header comes first.
 * A nullable Parcelable result travels behind a 0/1 presence int, and the boolean travels as an
 * int.
 */
package com.lge.support.noticeui;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Handed out by a service in place of its real binder while permissions are missing. The client
 * reads from it which activity to start, for which permissions and with which provider. Every
 * call is two-way: the caller waits for the reply.
 */
public abstract interface IService extends IInterface
{
  public abstract List<String> getPermissions()
    throws RemoteException;

  public abstract ComponentName getRequestPermissionActivityName()
    throws RemoteException;

  public abstract Bundle getUiProviderAsBundle()
    throws RemoteException;

  public abstract boolean isNeedToShowDisclosureUIForBindService()
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IService
  {
    /**
     * The class name itself, because clients compare the binder's descriptor with
     * IService.class.getName().
     */
    private static final String DESCRIPTOR = "com.lge.support.noticeui.IService";
    /**
     * These codes are shared with remote peers. Renumbering breaks peers built against the old
     * values.
     */
    static final int TRANSACTION_getPermissions = 1;
    static final int TRANSACTION_getRequestPermissionActivityName = 2;
    static final int TRANSACTION_getUiProviderAsBundle = 3;
    static final int TRANSACTION_isNeedToShowDisclosureUIForBindService = 4;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the local object when it lives in this process, and
     * otherwise a new Proxy over the binder.
     */
    public static IService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IService))) {
        return (IService)iin;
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
      case TRANSACTION_getPermissions:
      {
        data.enforceInterface(DESCRIPTOR);
        List<String> _result = getPermissions();
        reply.writeNoException();
        // writeStringList also encodes a null list, which createStringArrayList on the proxy reads
        // back as null.
        reply.writeStringList(_result);
        return true;
      }
      case TRANSACTION_getRequestPermissionActivityName:
      {
        data.enforceInterface(DESCRIPTOR);
        ComponentName _result = getRequestPermissionActivityName();
        reply.writeNoException();
        // A leading int says whether a ComponentName follows; 0 means null.
        if (_result != null) {
          reply.writeInt(1);
          // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value. The proxy reads it
          // with ComponentName.CREATOR after the presence int.
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case TRANSACTION_getUiProviderAsBundle:
      {
        data.enforceInterface(DESCRIPTOR);
        Bundle _result = getUiProviderAsBundle();
        reply.writeNoException();
        if (_result != null) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case TRANSACTION_isNeedToShowDisclosureUIForBindService:
      {
        data.enforceInterface(DESCRIPTOR);
        boolean _result = isNeedToShowDisclosureUIForBindService();
        reply.writeNoException();
        // Written as 1 or 0. The proxy treats any nonzero value as true.
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      }
      // Other codes go to Binder's default handling, which returns false for codes it does not
      // know.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
      implements IService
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

      public List<String> getPermissions() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getPermissions, _data, _reply, 0);
          _reply.readException();
          // Read only after readException has consumed the header, because the stub writes the
          // list behind it.
          return _reply.createStringArrayList();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public ComponentName getRequestPermissionActivityName() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getRequestPermissionActivityName, _data, _reply, 0);
          _reply.readException();
          // The presence int is read first, and a ComponentName is unparcelled only when it is
          // nonzero, mirroring the stub's 1/0 branch.
          return (_reply.readInt() != 0) ? ComponentName.CREATOR.createFromParcel(_reply) : null;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public Bundle getUiProviderAsBundle() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getUiProviderAsBundle, _data, _reply, 0);
          _reply.readException();
          // Same presence-int layout as the ComponentName. A 0 means the service returned no
          // Bundle.
          return (_reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_reply) : null;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public boolean isNeedToShowDisclosureUIForBindService() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_isNeedToShowDisclosureUIForBindService, _data, _reply, 0);
          _reply.readException();
          return _reply.readInt() != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
