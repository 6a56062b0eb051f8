/*
 * Shows the device's current position on a map, lists saved places the user is inside the range
 * of, and lets the user check in either at the current address or at one of those places. onResume
 * calls startLocationUpdates, which either asks for location permission or creates a
 * FusedLocationManager that feeds fixes to locationCallback. Each fix goes to updateLocation,
 * which copies it into the shared latitude, longitude and accuracy fields, rebuilds the place
 * list, redraws the map and starts a reverse-geocoding task that fills address; updates stop once
 * accuracy drops below 30 meters. A check-in opens CheckInDetailActivity and then, in order, runs
 * reportGpsEvent, sendCheckInMessage and uploadLocation, all of which read those same fields.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.protocol.GPSEvent;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.protocol.CheckinRequest;
import net.zaldavik.android.protocol.FusedLocationManager;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.PermissionManager;

public class CheckInActivity extends BaseAppCompatActivity
{
	/**
	 * Holds one vertical child per saved place currently in range; cleared and rebuilt on every
	 * updateLocation pass.
	 */
	public LinearLayout placesContainer;
	/**
	 * Wrap-content params with margins 0,5,10,0 and centered gravity, shared by every place child
	 * and its label.
	 */
	public LinearLayout.LayoutParams placeLayoutParams;
	/**
	 * Visible only while at least one saved place is within its range of the current fix.
	 */
	public LinearLayout nearbyPlacesLayout;
	public Button checkInButton;
	public EditText addressInput;

	/**
	 * Null until location permission is confirmed; created in startLocationUpdates or
	 * onRequestPermissionsResult and set back to null in onDestroy, which the location callback
	 * checks before redrawing.
	 */
	public FusedLocationManager locationManager = null;
	public LocationCallback locationCallback;
	/**
	 * Latest fix from the callback or from saved state; sendLocation treats null as no fix yet,
	 * and reportGpsEvent and uploadLocation read its speed, so they need it non-null.
	 */
	public Location lastLocation;
	/**
	 * Saved to and restored from the instance state under "requesting-location-updates".
	 */
	public Boolean requestingLocationUpdates;
	/**
	 * Time of day of the last fix, formatted with DateFormat.getTimeInstance and kept across
	 * instance-state saves.
	 */
	public String lastUpdatedTime;
	/**
	 * Copied from lastLocation in updateLocation; while both latitude and longitude are still 0.0,
	 * sendLocation refuses to check in.
	 */
	public double latitude = 0.0;
	public double longitude = 0.0;
	/**
	 * Accuracy radius in meters from Location.getAccuracy; it is the map circle radius, and a
	 * value below 30 stops updates and keeps the current-location menu item from restarting them.
	 */
	public float accuracy;

	/**
	 * Null until onMapReady runs; mapReady guards every use.
	 */
	public GoogleMap map;
	public boolean mapReady = false;
	/**
	 * Reverse-geocoded text written by CityAsyncTask.onPostExecute; empty until the first result,
	 * then used as the default check-in address and marker title.
	 */
	public String address = "";
	/**
	 * Set when the user cancels the settings change; onResume then stops restarting location
	 * updates.
	 */
	public boolean locationSettingsDeclined = false;
	public boolean permissionGranted = false;
	/**
	 * Makes the camera jump to the fix only once per request; updateLocation clears it and the
	 * current-location menu item sets it again.
	 */
	public boolean shouldMoveCamera = true;
	/**
	 * Raw Geocoder result, written on the CityAsyncTask background thread.
	 */
	public List addresses = null;
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Only request code 32 is handled: OK resumes updates on the existing locationManager,
		// which must be non-null here, and CANCELED records the refusal so onResume stops asking.
		if( requestCode == 32 ) {
			switch( resultCode ) {
				// All required changes were successfully made
				case Activity.RESULT_OK:
					if( LogWriter.isLoggable( Log.DEBUG ) )
						LogWriter.log( Log.DEBUG, "FusedLocationManager : User agreed to make required location settings changes." );
					locationManager.startLocationUpdates();
					break;
				// The user was asked to change settings, but chose not to
				case Activity.RESULT_CANCELED:
					if( LogWriter.isLoggable( Log.DEBUG ) )
						LogWriter.log( Log.DEBUG, "FusedLocationManager : User chose not to make required location settings changes." );
					locationSettingsDeclined = true;
					break;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_check_in );
		Toolbar toolbar = findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled( true );

		placesContainer = findViewById( R.id.places_container );
		placeLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		placeLayoutParams.setMargins( 0, 5, 10, 0 );
		placeLayoutParams.gravity = Gravity.CENTER;

		nearbyPlacesLayout = findViewById( R.id.nearby_places_layout );
		checkInButton = findViewById( R.id.checkInButton );
		addressInput = findViewById( R.id.address_input );

		// The map loads asynchronously, so map stays null and drawing is skipped until onMapReady
		// fires.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById( R.id.map );
		mapFragment.getMapAsync( new OnMapReadyCallback()
		{
			@Override
			public void onMapReady( GoogleMap googleMap )
			{
				map = googleMap;
				mapReady = true;
				map.getUiSettings().setZoomControlsEnabled( true );
				// Map type comes from the "key_map_type" preference, with MAP_TYPE_NORMAL as the
				// default.
				map.setMapType( CommonSettingsActivity.getIntPref( CheckInActivity.this, com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL, "key_map_type" ) );
			}
		} );

		if( true )
		{
			// Defaults first, then each key found in the saved bundle overwrites its default; a
			// missing key keeps the default.
			requestingLocationUpdates = false;
			lastUpdatedTime = "";
			// Update values using data stored in the Bundle.
			if( savedInstanceState != null )
			{
				if( savedInstanceState.keySet().contains( "requesting-location-updates" ) )
				{
					requestingLocationUpdates = savedInstanceState.getBoolean( "requesting-location-updates" );
				}
				if( savedInstanceState.keySet().contains( "location" ) )
				{
					lastLocation = savedInstanceState.getParcelable( "location" );
				}
				if( savedInstanceState.keySet().contains( "last-updated-time-string" ) )
				{
					lastUpdatedTime = savedInstanceState.getString( "last-updated-time-string" );
				}
				// Redraws from the restored fix at once; if the map is not ready yet, only the
				// place list and button are updated on this pass.
				updateLocation();
			}
		}

		android.os.Bundle extras = this.getIntent().getExtras();
		// An optional FAMILY_ID extra switches the active family, and the premium dialog is shown
		// only when that family exists and the limit check returns true.
		if( extras != null && extras.containsKey( "FAMILY_ID" ) )
		{
			String familyId = extras.getString( "FAMILY_ID" );
			if( TextUtils.isEmpty( familyId ) == false )
			{
				Boolean familyFound = DatabaseInterface.changeActiveFamily( familyId );
				if( familyFound )
				{//check if premium needed
					if( Helper.isFamilyLimitReached( "should" ) )
						Helper.showPremiumDialog( this, R.drawable.ic_people, getResources().getString( R.string.add_family_prem ) );
				}
			}
		}

		// A null fix means location is unavailable, so the user is prompted to enable location if
		// it is off, otherwise to grant permission; a real fix is stored and drawn.
		locationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult( LocationResult locationResult )
			{
				super.onLocationResult( locationResult );
				Location location = locationResult.getLastLocation();
				if( LogWriter.isLoggable( Log.INFO ) )
					LogWriter.log( Log.DEBUG, "FusedLocationManager : Location updated : " + location );
				if( location == null )
				{
					if( Helper.isLocationEnabled( CheckInActivity.this ) == false )
						Helper.showEnableLocationDialog( CheckInActivity.this );
					else
					{
						Helper.showLocationPermissionDialog( CheckInActivity.this );
					}
				} else
				{
					lastLocation = location;
					// A fix that arrives after onDestroy has nulled locationManager is stored but
					// not drawn.
					if( locationManager != null )
					{
						DateFormat df = DateFormat.getTimeInstance();
						lastUpdatedTime = df.format( new Date() );
						updateLocation();
					}
				}
			}
		};

		AnalyticsHelper.setCurrentScreen2( this, "CheckInActivity" );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the menu bar if it is present.
		getMenuInflater().inflate( R.menu.menu_check_in, menu );
		// The shared check-in menu also defines a sync item, which this screen removes.
		menu.removeItem( R.id.action_sync );
		return super.onCreateOptionsMenu( menu );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops updates before dropping the manager so the callback is no longer driven once the
		// activity is gone.
		if( locationManager != null )
		{
			locationManager.stopLocationUpdates();
			locationManager = null;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		if( id == 16908332 ) // android.R.id.home
		{
			finish();
		} else if( id == R.id.action_currentLocation )
		{
			// Restarts updates only while no good fix exists: accuracy 0 (none yet) or 45 restarts
			// them and recenters the camera, while 12 ignores the tap.
			if( accuracy <= 0 || accuracy >= 30 )
			{
				shouldMoveCamera = true;
				startLocationUpdates();
			}
		}
		return super.onOptionsItemSelected( item );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onPause()
	{
		super.onPause();
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
	{
		// granted as soon as any requested permission was granted
		for( int i = 0; i < grantResults.length; i++ )
		{
			if( grantResults[ i ] == PackageManager.PERMISSION_GRANTED )
			{
				permissionGranted = true;
				break;
			}
		}

		// Code 7 matches the one passed by startLocationUpdates; denial closes the screen because
		// it cannot work without location.
		switch( requestCode )
		{
			case 7:
				if( permissionGranted )
				{
					// Built with the same arguments as in startLocationUpdates, then the device's
					// location settings are checked.
					locationManager = new FusedLocationManager( this, 5 * 1000, locationCallback );
					locationManager.checkLocationSettings2();
				} else
				{
					finish();
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume restarts updates unless the user already refused the settings change.
		if( locationSettingsDeclined == false )
			startLocationUpdates();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Keys match those read back in onCreate.
		outState.putBoolean( "requesting-location-updates", requestingLocationUpdates );
		outState.putParcelable( "location", lastLocation );
		outState.putString( "last-updated-time-string", lastUpdatedTime );
		super.onSaveInstanceState( outState );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onStart()
	{
		super.onStart();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onStop()
	{
		super.onStop();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void sendLocation( View view )
	{
		// Checking in needs a fix, a network connection and non-zero coordinates, checked in that
		// order.
		if( lastLocation != null )
		{
			if( Connectivity.isConnected( this ) )
			{
				if( latitude == 0.0 && longitude == 0.0 )
					Toast.makeText( net.zaldavik.android.monitor.core.FamilyContant.appContext, R.string.retry_later, Toast.LENGTH_LONG ).show();
				else
				{
					reportGpsEvent();
					// Text typed by the user overrides the geocoded address.
					String address_string = this.address;
					if( TextUtils.isEmpty( addressInput.getText().toString() ) == false )
						address_string = addressInput.getText().toString();
					Intent checkInDetailIntent = new Intent( this, CheckInDetailActivity.class );
					checkInDetailIntent.putExtra( net.zaldavik.android.monitor.core.FamilyContant.tag, "Main Activity" );
					checkInDetailIntent.putExtra( "latitude", latitude );
					checkInDetailIntent.putExtra( "longitude", longitude );
					checkInDetailIntent.putExtra( "accuracy", accuracy );
					checkInDetailIntent.putExtra( "sender", "you" );
					checkInDetailIntent.putExtra( "address", address_string );
					checkInDetailIntent.putExtra( "notificationTime", System.currentTimeMillis() );
					startActivity( checkInDetailIntent );
					// The activity finishes before the message is sent; sendCheckInMessage and
					// uploadLocation still run afterwards and read this instance's fields.
					finish();
					// The "unable to get address" placeholder is sent as an empty address rather
					// than as text.
					if( address_string.equals( CheckInActivity.this.getResources().getString( R.string.unable_get_address ) ) )
						address_string = "";
					sendCheckInMessage( address_string );
					uploadLocation();
				}
			} else // Displays Settings options to change internet settings
			{
				Helper.showSettingsDialog( this );
			}
		} else
		{
			// Without a fix, the user is only prompted when the network location provider is
			// disabled.
			LocationManager lm = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			boolean gps_enabled = lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
			if( !gps_enabled )
				Helper.showEnableLocationDialog( this );
		}
	}

	public void startLocationUpdates()
	{
		// Without permission the request goes out with code 7 and updates start later in
		// onRequestPermissionsResult; with permission, an existing manager is reused.
		if( !PermissionManager.hasLocationPermission( CheckInActivity.this ) )
		{
			if( LogWriter.isLoggable( Log.DEBUG ) )
				LogWriter.log( Log.DEBUG, "FusedLocationManager : initializeFusedLocationManager not permitted" );
			PermissionManager.requestLocationPermission( CheckInActivity.this, 7 );
		} else
		{
			if( locationManager == null )
				locationManager = new FusedLocationManager( this, 5 * 1000, locationCallback );
			locationManager.checkLocationSettings2();
		}
	}

	public void sendCheckInMessage( String address )
	{
		// The JSON payload carries coordinates and accuracy as strings from the current fields.
		CheckinRequest checkinRequest = new CheckinRequest();
		checkinRequest.latitude = String.valueOf( latitude );
		checkinRequest.longitude = String.valueOf( longitude );
		checkinRequest.accuracy = String.valueOf( accuracy );
		checkinRequest.address = address;
		String msg = checkinRequest.toJson();
		// A readable version with a map link built from the same coordinates.
		String originalMessage = "CheckIn message : \n" + "Latitude : " + latitude + "\nLongitude : " + longitude + "\nAccuracy : " + accuracy + "\nhttp://maps.google.com/?q=" + latitude + "," + longitude + "\nAddress : " + address;
		if( LogWriter.isLoggable( Log.DEBUG ) )
			LogWriter.log( Log.INFO, "Check in message : " + msg );

		long senttime = System.currentTimeMillis();
		SMSData smsData = new SMSData( senttime, msg, 1 );
		smsData.status = 3;
		smsData.contact = net.zaldavik.android.monitor.util.Config.getString( "familyid" );
		smsData.type = 3;
		smsData.attachment = "checkin";
		// the readable text is stored with the message, the JSON text is what gets sent
		smsData.text = originalMessage;

		// The insert must come before the text swap below so the stored row keeps the readable
		// text; its row id is copied onto smsData before SendMsg sends the JSON.
		long id = net.zaldavik.android.msg.SmsBroadcastReceiver.addMessageInDatabase( smsData );
		smsData.messageId = id;
		smsData.text = msg;
		new SendMsg( smsData ).execute();
	}

	public void updateLocation()
	{
		// Does nothing without a fix, so the UI keeps its previous state.
		if( lastLocation != null )
		{
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();
			accuracy = lastLocation.getAccuracy();

			LatLng coordinate = new LatLng( latitude, longitude );
			Boolean isNearbyPlace = false;
			// Saved places for the active family; a null list leaves the previous place views in
			// place.
			ArrayList placeList = net.zaldavik.android.core.GetPlaces.getPlaces( Config.getFamilyId() );
			if( placeList != null )
			{
				// Cleared first so repeated fixes do not stack duplicate place views.
				placesContainer.removeAllViews();

				for( int i = 0; i < placeList.size(); i++ )
				{
					try
					{
						Place place = (Place) placeList.get( i );
						double lat = Double.valueOf( place.latitude );
						double lng = Double.valueOf( place.longitude );
						float[] results = new float[ 1 ];
						// Distance in meters lands in results[0] and is compared with the place's
						// range parsed as an integer: a place 80 m away with range "100" is shown,
						// one 150 m away is not.
						Location.distanceBetween( latitude, longitude, lat, lng, results );
						if( LogWriter.isLoggable( Log.INFO ) )
							LogWriter.log( Log.DEBUG, "Place name : " + place.name + " , Place range : " + place.range + " , distanceBetween : " + results[ 0 ] );
						if( results[ 0 ] < Integer.valueOf( place.range ) )
						{
							isNearbyPlace = true;
							LinearLayout place_child = new LinearLayout( this );
							place_child.setLayoutParams( placeLayoutParams );
							place_child.setOrientation( LinearLayout.VERTICAL );
							ImageView placeImage = new ImageView( this );
							LinearLayout.LayoutParams params;
							params = new LinearLayout.LayoutParams( 100, 100 );
							params.setMargins( 0, 5, 10, 0 );
							params.gravity = Gravity.CENTER;
							placeImage.setLayoutParams( params );
							// Image and label both take the list index as their id.
							placeImage.setId( i );
							placeImage.setPadding( 3, 3, 3, 3 );
							placeImage.setImageResource( R.drawable.maps_places );
							placeImage.setTag( place.address );
							place_child.addView( placeImage );

							TextView placeTextView = new TextView( this );
							placeTextView.setLayoutParams( placeLayoutParams );
							placeTextView.setId( i );
							placeTextView.setText( place.name );
							placeTextView.setGravity( Gravity.CENTER );
							placeTextView.setTextSize( 14 );
							placeTextView.getPaint().setShadowLayer( 2, 0, 0, getResources().getColor( R.color.black ) );
							placeTextView.setPadding( 4, 4, 4, 4 );
							place_child.addView( placeTextView );

							placesContainer.addView( place_child );

							// Tapping a place checks in at the current fix with the place name as
							// the address; unlike sendLocation, it also needs
							// CallService.connectivityListener to be set, and it does nothing when
							// both coordinates are 0.0.
							placeImage.setOnClickListener( new View.OnClickListener()
							{
								@Override
								public void onClick( View v )
								{
									if( lastLocation != null )
									{
										if( CallService.connectivityListener != null )
										{
											if( Connectivity.isConnected( CheckInActivity.this ) )
											{
												if( latitude != 0.0 || longitude != 0.0 )
												{
													reportGpsEvent();
													String address_string = place.name;
													Intent checkInDetailIntent = new Intent( CheckInActivity.this, CheckInDetailActivity.class );
													checkInDetailIntent.putExtra( net.zaldavik.android.monitor.core.FamilyContant.tag, "Main Activity" );
													checkInDetailIntent.putExtra( "latitude", latitude );
													checkInDetailIntent.putExtra( "longitude", longitude );
													checkInDetailIntent.putExtra( "accuracy", accuracy );
													checkInDetailIntent.putExtra( "sender", "you" );
													checkInDetailIntent.putExtra( "address", address_string );
													checkInDetailIntent.putExtra( "notificationTime", System.currentTimeMillis() );
													startActivity( checkInDetailIntent );
													finish();
													sendCheckInMessage( address_string );
													uploadLocation();
												}
											} else // Displays Settings options to change internet settings
											{
												Helper.showSettingsDialog( CheckInActivity.this );
											}
										}
									}
								}
							} );
						}
					} catch( Exception e )
					{
					}
				}
			}
			if( isNearbyPlace )
				nearbyPlacesLayout.setVisibility( View.VISIBLE );
			else
				nearbyPlacesLayout.setVisibility( View.GONE );

			if( mapReady )
			{
				// Clearing removes the previous marker and circle before they are redrawn for the
				// new fix.
				map.clear();
				if( TextUtils.isEmpty( address ) )
					map.addMarker( new MarkerOptions().position( coordinate ) );
				else
					map.addMarker( new MarkerOptions().position( coordinate ).title( this.address ) ).showInfoWindow();
				// Zoom level 16 is applied only on the first fix after a request, so later fixes
				// do not pull the camera away from where the user panned.
				if( shouldMoveCamera )
				{
					map.moveCamera( com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom( coordinate, 16 ) );
					shouldMoveCamera = false;
				}
				// The circle radius is the accuracy in meters, drawn with a translucent fill.
				map.addCircle( new CircleOptions().center( coordinate ).radius( accuracy ).strokeColor( getResources().getColor( R.color.updated ) ).strokeWidth( 2 ).fillColor( 0x668FBAF3 ) );
			}
			//Check In Button Setting
			String timeFormat = "<b> <font size='10' color='#ffffff'>" + getResources().getString( R.string.title_activity_checkin ) + "</font> </b><br />" + "<small>Accurate to xx meters</small>";
			// "xx" is replaced by the accuracy, so 12.5 gives "Accurate to 12.5 meters".
			checkInButton.setText( Html.fromHtml( timeFormat.replace( "xx", String.valueOf( accuracy ) ) ) );
			// Every fix starts a new reverse-geocoding task, whose result replaces address when it
			// finishes.
			new CityAsyncTask().execute( new Double[]{ latitude, longitude } );
			// Below 30 meters the fix is considered good enough and updates stop; onResume or the
			// menu item can start them again.
			if( locationManager != null && accuracy < 30 )
			{
				locationManager.stopLocationUpdates();
			}
		}
	}

	/**
	 * Sends the stored message over HTTPTransport off the main thread and shows the checked-in
	 * toast only when sending returns true.
	 */
	public class SendMsg extends AsyncTask< Void, Void, Boolean >
	{
		public SMSData smsData = null;

		public SendMsg( SMSData smsData )
		{
			this.smsData = smsData;
		}

		@Override
		public Boolean doInBackground( Void... params )
		{
			HTTPTransport httpTransport = new HTTPTransport( CheckInActivity.this );
			return httpTransport.sendSmsData( smsData );
		}

		@Override
		public void onPostExecute( Boolean result )
		{
			super.onPostExecute( result );
			if( result )
				Toast.makeText( net.zaldavik.android.monitor.core.FamilyContant.appContext, R.string.checked_in, Toast.LENGTH_LONG ).show();
		}
	}

	public class CityAsyncTask extends AsyncTask< Double, Void, String >
	{

		/**
		 * Returns the placeholder text when offline or when the geocoder finds nothing, and an
		 * empty string when connectivityListener is null or the addresses field is null.
		 */
		@Override
		public String doInBackground( Double... latLngs )
		{
			StringBuilder addressText = new StringBuilder();
			if( CallService.connectivityListener != null )
			{
				if( Connectivity.isConnected( CheckInActivity.this ) )
				{
					Geocoder geocoder = new Geocoder( CheckInActivity.this, Locale.getDefault() );
					try
					{
						// If this throws, the addresses field keeps the value it held before and
						// that value is used below.
						addresses = geocoder.getFromLocation( latLngs[ 0 ], latLngs[ 1 ], 1 );
					} catch( IOException e1 )
					{
					}
					if( addresses != null )
					{
						if( addresses.size() > 0 )
						{
							Address returnedAddress = (Address) addresses.get( 0 );
							String line1 = returnedAddress.getAddressLine( 0 );
							String line2 = returnedAddress.getAddressLine( 1 );
							String line3 = returnedAddress.getAddressLine( 2 );
							// Up to three address lines are joined with commas and line breaks,
							// e.g. "A,\nB,\nC".
							if( line1 != null )
								addressText.append( line1 ).append( "," );
							if( line2 != null )
								addressText.append( "\n" ).append( line2 ).append( "," );
							if( line3 != null )
								addressText.append( "\n" ).append( line3 );
						} else
							return net.zaldavik.android.monitor.core.FamilyContant.appContext.getResources().getString( R.string.unable_get_address );
					}
				} else
					return net.zaldavik.android.monitor.core.FamilyContant.appContext.getResources().getString( R.string.unable_get_address );
			}
			return addressText.toString();
		}

		@Override
		public void onPostExecute( String result )
		{
			super.onPostExecute( result );
			// Stores the result for the button handler and redraws the marker titled with it, line
			// breaks turned into spaces; the camera is not moved.
			address = result;
			if( mapReady )
			{
				map.clear();
				if( TextUtils.isEmpty( address ) )
					map.addMarker( new MarkerOptions().position( new LatLng( latitude, longitude ) ) );
				else
					map.addMarker( new MarkerOptions().position( new LatLng( latitude, longitude ) ).title( address.replace("\n", " ") ) ).showInfoWindow();
				map.addCircle( new CircleOptions().center( new LatLng( latitude, longitude ) ).radius( accuracy ).strokeColor( getResources().getColor( R.color.updated ) ).strokeWidth( 2 ).fillColor( 0x668FBAF3 ) );
			}
		}
	}
	///////////////

	public void reportGpsEvent()
	{
		// Builds the event from the shared fields and lastLocation, so lastLocation must be
		// non-null, which both callers check first.
		GPSEvent gpsEvent = new GPSEvent();
		gpsEvent.range = accuracy;
		gpsEvent.latitude = latitude;
		gpsEvent.longitude = longitude;
		gpsEvent.timestamp = System.currentTimeMillis() - 60 * 60;
		gpsEvent.speed = lastLocation.getSpeed();
		gpsEvent.battery = Helper.getBatteryLevel( net.zaldavik.android.monitor.core.FamilyContant.appContext );
		gpsEvent.charging = Helper.isCharging( net.zaldavik.android.monitor.core.FamilyContant.appContext );
		//Set LocationLive data into GpsEvent
		net.zaldavik.android.monitor.core.listener.GPSLiveCapture.captureForEvent( gpsEvent );

		// The event is saved only while CallService has an upload manager.
		if( CallService.uploadManager != null )
			CallService.uploadManager.saveEvent( gpsEvent );

		if( LogWriter.isLoggable( Log.INFO ) )
			LogWriter.log( Log.INFO, "getLocationData : " + gpsEvent.toString() );
	}

	public void uploadLocation()
	{
		// Sends the current fix, battery and charging state as strings, keyed by the "uuidFP"
		// config value as member id; lastLocation must be non-null for the speed.
		net.zaldavik.android.protocol.Location quickLoc = new net.zaldavik.android.protocol.Location();
		quickLoc.memberId = Config.getString( "uuidFP" );
		quickLoc.latitude = String.valueOf( latitude );
		quickLoc.longitude = String.valueOf( longitude );
		quickLoc.accuracy = String.valueOf( accuracy );
		quickLoc.time = String.valueOf( System.currentTimeMillis() );
		quickLoc.isCharging = String.valueOf( Helper.isCharging( net.zaldavik.android.monitor.core.FamilyContant.appContext ) );
		quickLoc.battery = String.valueOf( Helper.getBatteryLevel( net.zaldavik.android.monitor.core.FamilyContant.appContext ) );
		quickLoc.speed = String.valueOf( lastLocation.getSpeed() );
		net.zaldavik.android.core.GetQuickLocation.updateQuickLocation( quickLoc );
	}
}
