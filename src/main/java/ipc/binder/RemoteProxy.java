package ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for binder client proxies. Each request parcel starts with the descriptor token so the
 * remote side can check the interface.
 */
public class RemoteProxy implements IInterface {

    private final IBinder mRemote;
    private final String mInterfaceDescriptor;

    protected RemoteProxy(IBinder remote, String interfaceDescriptor) {
        mRemote = remote;
        mInterfaceDescriptor = interfaceDescriptor;
    }

    protected final Parcel createRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(mInterfaceDescriptor);
        return data;
    }

    /**
     * data is always recycled here, and the caller owns the returned reply. On a RemoteException or
     * a RuntimeException, including one rethrown by readException, reply is recycled before it
     * propagates.
     */
    protected final Parcel transactAndRead(int requestNum, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            mRemote.transact(requestNum, data, reply, 0);
            reply.readException();
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    @Override
    public final IBinder asBinder() {
        return mRemote;
    }

}
