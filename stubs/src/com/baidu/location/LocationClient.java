/*
 * Stand-in for the Baidu location SDK (not served by any registry): a plain stand-in for the
 * device's positioning that reports Android's last known location, from LocationManager, to the
 * listeners, with its coordinates as the address.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Reports one fix to the listeners, on the main thread. */
	public void start() {
		started = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = locate();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = option.openGps
				? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
				: new String[] {LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			Location last = null;
			try {
				last = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// no permission: no fix
			}
			if (last != null) {
				String address = option.needAddress
						? String.format(Locale.US, "%.6f,%.6f", last.getLatitude(), last.getLongitude()) : null;
				return new BDLocation(last.getLatitude(), last.getLongitude(), address);
			}
		}
		return new BDLocation(0, 0, null);
	}
}
