package com.talmevex.adsdk.base.common.f;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.talmevex.adsdk.base.common.AdvertisingIdInfo;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A mechanism which uses an Intent Service to determine the advertising
 * identifier from the Play Services process.
 */
final class ServiceAdIdProvider
{
	/**
	 * A direct implementation of the Android Advertising ID Service.
	 */
	static final class AdIdServiceProxy implements IInterface
	{
		private IBinder proxy;

		/**
		 * Proxy service class for delivering the advertising identifier.
		 *
		 * @param binder The IBinder which is to be connected to the Play Services.
		 */
		public AdIdServiceProxy(IBinder binder)
		{
			this.proxy = binder;
		}

		/** {@inheritDoc} */
		@Override
		public IBinder asBinder()
		{
			return this.proxy;
		}

		/**
		 * Extracts the advertising identifier from the proxy service.
		 *
		 * @return The advertising identifier.
		 * @throws RemoteException If the handshake cannot be finished.
		 */
		public final String getAdvertisingId() throws RemoteException
		{
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try
			{
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// Transaction code 1 returns the identifier; the reply must begin with an
				// exception header, which readException rethrows.
				this.proxy.transact(1, data, reply, 0);
				reply.readException();
				return reply.readString();
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}

		/**
		 * Checks whether LAT has/is enabled.
		 *
		 * @return Whether LAT has been enabled on this device.
		 * @throws RemoteException If the handshake cannot be finished.
		 */
		public final Boolean isLimitAdTrackingEnabled() throws RemoteException
		{
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try
			{
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// This extra int is written before transacting code 2; the reply int is nonzero
				// when the flag is enabled.
				data.writeInt(1);
				this.proxy.transact(2, data, reply, 0);
				reply.readException();
				return reply.readInt() != 0;
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}
	}

	/**
	 * A class for managing the binding of the Google Play advertising Intent service.
	 */
	static final class AdIdServiceConnection implements ServiceConnection
	{
		long timeoutMillis;
		boolean connected = false;
		/**
		 * Capacity one holds the single binder handed over from the connection callback to the
		 * waiting thread.
		 */
		final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

		/**
		 * Creates an instance of service connection with a timeout.
		 *
		 * @param millis The time to wait for the connection to happen.
		 */
		public AdIdServiceConnection(long millis)
		{
			this.timeoutMillis = millis;
		}

		/** {@inheritDoc} */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			try
			{
				// The callback arrives on the main looper, which is why the caller must not block
				// on that thread.
				this.binderQueue.put(service);
			}
			catch (InterruptedException ignored)
			{
			}
		}

		/** {@inheritDoc} */
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// just a stub
		}
	}

	/**
	 * Retrieves the advertising identifier data from Play Services.
	 *
	 * @param context   The application context.
	 * @param millis The time to wait for the connection to happen.
	 * @return The advertising identifier data or null if the service
	 *            returned no data.
	 * @throws IOException              If encountered while connecting.
	 * @throws IllegalStateException    If encountered main thread access.
	 * @throws Exception                If the Play Store is missing or the
	 *                                  service call fails.
	 */
	public static AdvertisingIdInfo queryService(Context context, long millis) throws Exception
	{
		// Blocking on the binder queue from the main thread would deadlock, since the connect
		// callback needs that thread.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("main thread cannot access Google Play Services info");
		// Throws NameNotFoundException when the store package is absent, before any binding is
		// tried.
		context.getPackageManager().getPackageInfo("com.android.vending", 0);
		AdIdServiceConnection adIdServiceConnection = new AdIdServiceConnection(millis);
		Intent serviceIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
		serviceIntent.setPackage("com.google.android.gms");
		if (!context.bindService(serviceIntent, adIdServiceConnection, Context.BIND_AUTO_CREATE))
			throw new IOException("connection to Google Play failed");
		try
		{
			// The flag guards against reusing a connection whose binder was already taken.
			if (adIdServiceConnection.connected)
				throw new IllegalStateException();
			adIdServiceConnection.connected = true;
			// poll returns null after the timeout; the proxy then fails with a
			// NullPointerException on its first transaction.
			IBinder binder =
				adIdServiceConnection.binderQueue.poll(adIdServiceConnection.timeoutMillis, TimeUnit.MILLISECONDS);
			AdIdServiceProxy proxy = new AdIdServiceProxy(binder);
			String advertisingId = proxy.getAdvertisingId();
			Boolean limitTracking = proxy.isLimitAdTrackingEnabled();
			// noinspection UnnecessaryUnboxing
			if (null == advertisingId || null == limitTracking)
				return null;
			return new AdvertisingIdInfo(advertisingId, limitTracking.booleanValue() ? "1" : "0");
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Unbinding runs on every path once bindService succeeded, including timeouts and
			// remote failures.
			context.unbindService(adIdServiceConnection);
		}
	}
}
