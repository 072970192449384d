/*
 * Asks the Google Play services advertising-id service for the device's advertising id and its
 * limit-ad-tracking flag. getAdvertisingIdInfo first checks that the service package is installed.
 * It then binds with a Connection and waits on that Connection's latch for the binder. With the
 * binder it makes two raw binder calls, one per value, and unbinds afterwards. Each call writes
 * the service's interface token into a pooled Parcel, transacts, rethrows any exception the
 * service sent back, and reads one reply value.
 */
package com.elmefen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising id from the device's advertising-id service (Google Play services),
 * through its binder interface.
 */
public class AdvertisingIdClient {

	private static final String SERVICE_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static final class AdInfo {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	/**
	 * Blocks until the service answers, so it must not run on the main thread. Throws where the
	 * device has no advertising-id service.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// Connection callbacks are delivered on the main thread, so waiting on the latch there
		// could only end in the ten-second timeout.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Cannot be called from the main thread");
		// Throws PackageManager.NameNotFoundException when the package is absent, before any bind
		// is tried.
		context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);

		Connection connection = new Connection();
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			throw new IOException("Advertising id service not available");
		try {
			IBinder binder = connection.getBinder();
			return new AdInfo(getId(binder), isLimitAdTrackingEnabled(binder));
		} finally {
			// Runs after both calls, whether they returned or threw, so a connect timeout or a
			// failed call still releases the binding.
			context.unbindService(connection);
		}
	}

	private static String getId(IBinder binder) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			// Throws the exception the service wrote into the reply, if any, before the result is
			// read.
			reply.readException();
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	private static boolean isLimitAdTrackingEnabled(IBinder binder) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			data.writeInt(1);
			// The second call code, one past the id's, asks for the tracking flag.
			binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
			reply.readException();
			return reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	private static final class Connection implements ServiceConnection {
		private final CountDownLatch connected = new CountDownLatch(1);
		private volatile IBinder binder;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = service;
			connected.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		/**
		 * Blocks the caller up to ten seconds for onServiceConnected; the latch also makes the
		 * binder written there visible here.
		 */
		IBinder getBinder() throws Exception {
			if (!connected.await(10, TimeUnit.SECONDS))
				throw new TimeoutException("Advertising id service did not connect");
			if (binder == null)
				throw new IOException("Advertising id service gave no binder");
			return binder;
		}
	}
}
