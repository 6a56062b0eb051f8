/*
 * Success listener for a location task that casts the result to Location and throws
 * NullPointerException when it is null, doing nothing otherwise.
 */
package net.zaldavik.android.protocol;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

class LocationSuccessListener implements OnSuccessListener {

	@Override
	public final void onSuccess(Object plocation) {
		Location location = (Location) plocation;
		if (location == null) {
			throw new NullPointerException();
		}
	}

}
