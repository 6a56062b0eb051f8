/*
 * Shows every place of the current family on a map as a marker with a circle for its range, plus a
 * horizontal strip of icon buttons for the same places. onCreate builds the toolbar, the strip's
 * shared layout params and four scaled marker bitmaps. onResume asks the map fragment for the map,
 * and the ready callback clears the map and the strip and rebuilds both from GetPlaces for
 * Config.getFamilyId(). Tapping a strip icon or a marker's info window focuses or opens that
 * place, unless its id is in Helper.getExtraPlacesIds(), which shows a premium dialog instead.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.util.ArrayList;

import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.protocol.Place;

public class AllGeofencesOnMapActivityNew extends BaseAppCompatActivity implements View.OnClickListener, GoogleMap.OnInfoWindowClickListener {

	/**
	 * Null until the onMapReady callback assigns it, so reads of it sit behind a mapReady check or
	 * inside that callback.
	 */
	public GoogleMap map;

	/**
	 * Holds the most recently added marker; the ready callback and each strip icon's click handler
	 * overwrite it before calling showInfoWindow on it.
	 */
	public Marker selectedMarker = null;
	/**
	 * Set to true only in onMapReady and never set back to false here, so once a map has arrived,
	 * later onResume calls neither request the map nor reload the places.
	 */
	public boolean mapReady = false;

	public HorizontalScrollView scrollView;
	public LinearLayout placesContainer;
	/**
	 * One instance is shared by every strip container, icon and label created in the ready
	 * callback.
	 */
	public LinearLayout.LayoutParams itemLayoutParams;

	/**
	 * Home, work and school marker images, each scaled to 100 by 130 in onCreate; used both for
	 * map markers and for strip icons.
	 */
	public Bitmap categoryIconOne;
	public Bitmap categoryIconTwo;
	public Bitmap categoryIconThree;

	public Bitmap defaultIcon;

	@Override
	public void onClick(View v) {
		// Only the two arrow images are registered here; post queues fullScroll on the view so it
		// runs after any pending layout of the strip.
		switch (v.getId()) {
			case R.id.places_scroll_up:
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
					}
				});
				break;
			case R.id.places_scroll_down:
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
					}
				});
				break;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fences_map_new);

		// On API 23 and above, the status bar switches to dark icons and takes the window
		// background color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Window window = getWindow();
			View decorView = window.getDecorView();
			new WindowInsetsControllerCompat(window,decorView).setAppearanceLightStatusBars(true);
			window.setStatusBarColor(getResources().getColor(R.color.window_background));
		}


		final MaterialToolbar toolbar = findViewById(R.id.toolbar_top);
		MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
		materialShapeDrawable.setTint(getResources().getColor(2131100921));
		toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_cancel_24));
		// Rebuilds the drawable's shape so only its bottom two corners are rounded, with radius
		// 40.
		materialShapeDrawable.setShapeAppearanceModel(
				materialShapeDrawable.getShapeAppearanceModel()
						.toBuilder()
						.setBottomRightCorner(CornerFamily.ROUNDED,40)
						.setBottomLeftCorner(CornerFamily.ROUNDED,40)
						.build());

		toolbar.setBackground(materialShapeDrawable);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// The home button is handled in onOptionsItemSelected, which calls onBackPressed.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

        placesContainer = (LinearLayout) findViewById(R.id.places_container_new);

		itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are left 0, top 5, right 10, bottom 0, spacing strip items apart horizontally.
		itemLayoutParams.setMargins(0, 5, 10, 0);
		itemLayoutParams.gravity = Gravity.CENTER;

		View layoutHeader = (View) findViewById(R.id.toolbar_layout);
		layoutHeader.setBackgroundColor(getResources().getColor(R.color.window_background));

		scrollView = (HorizontalScrollView) findViewById(R.id.places_scroll_icons_new);

		ImageView up_button = (ImageView) findViewById(R.id.places_scroll_up);
		up_button.setOnClickListener(this);

		ImageView down_button = (ImageView) findViewById(R.id.places_scroll_down);
		down_button.setOnClickListener(this);

		categoryIconOne = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(R.drawable.home_icon_marker), 100, 130, false);
		categoryIconTwo = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(R.drawable.work_icon_marker), 100, 130, false);
		categoryIconThree = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(R.drawable.school_icon_marker), 100, 130, false);

		defaultIcon = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(R.drawable.default_place_icon_marker), 100, 130, false);

		AnalyticsHelper.setCurrentScreen2(this, "AllGeofencesOnMapActivityNew");
	}

	@Override
	public final void onInfoWindowClick(Marker marker) {
		// Resolves the place by comparing the marker title with each trimmed place name, ignoring
		// case; the marker title is that same trimmed name, and when two places share a name the
		// first in list order wins.
		String markerTitle = marker.getTitle();
		String placeId = "";

		// Places are fetched again at click time rather than read from what the map was built
		// with.
		ArrayList<Place> places = GetPlaces.getPlaces(Config.getFamilyId());
		for (Place place : places) {
			if (markerTitle.equalsIgnoreCase(place.name.trim())) {
				placeId = place.address;

				break;
			}
		}

		// If no name matched, placeId keeps its initial value and that value goes through the same
		// premium check.
		if (!Helper.getExtraPlacesIds().contains(placeId)) {
			Intent geofenceIntent = new Intent(this, GeofencePlaceOverviewActivityNew.class);
			geofenceIntent.putExtra("placeid", placeId);
			startActivity(geofenceIntent);
		} else {
			Helper.showPremiumDialog(this, R.drawable.default_place_icon_marker, this.getResources().getString(R.string.extra_place_group_name));
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		// Returns true for every item, so no item reaches the superclass handler.
		return true;
	}

	@Override
	public final void onResume() {

		super.onResume();

		final AllGeofencesOnMapActivityNew activity = this;

		// Requests the map until the first callback has set mapReady.
		if (!mapReady) {
			FragmentManager myFM = getSupportFragmentManager();
			SupportMapFragment mapFragment = (SupportMapFragment) myFM.findFragmentById(R.id.geofence_map);
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					activity.map = googleMap;
					activity.mapReady = true;

					googleMap.getUiSettings().setZoomControlsEnabled(true);
					map.moveCamera(CameraUpdateFactory.zoomTo(13));

					// mapReady was set just above, so the map is always cleared here, removing
					// earlier markers and circles before the rebuild.
					if (mapReady) {
						map.clear();
					}

					// Emptied first so strip items are not appended twice when the map is rebuilt.
					placesContainer.removeAllViews();

					ArrayList<Place> places = GetPlaces.getPlaces(Config.getFamilyId());

					// A null or empty list leaves both the map and the strip empty.
					if (places != null && places.size() > 0) {
						for (int i = 0; i < places.size(); i++) {
							// Any exception for one place, such as an unparsable coordinate or a
							// null field, is caught and that place is skipped; if it fails before
							// its views are added, it gets no strip item either.
							try {
								String placeid = places.get(i).address;
								String name = places.get(i).name.trim();
								// Labels are cut to at most 8 characters: a 15-character name
								// keeps its first 8, while a name such as "Gym" stays whole.
								String visibleName = name.substring(0, Math.min(name.length(), 8));
								String longitude = places.get(i).longitude;
								String latitude = places.get(i).latitude;
								String radius = places.get(i).range;

								Double lat = Double.parseDouble(latitude);
								Double lng = Double.parseDouble(longitude);

								LatLng latLng = new LatLng(lat, lng);

								Bitmap bitmap = defaultIcon;

								// Pick the marker icon from the first word of the name that matches a category
								String[] markerNameArray = name.split(" ");
								// The test is whether the category string contains the lowercased
								// word, so any word that is a substring of that string matches;
								// two adjacent spaces produce an empty word, which every string
								// contains, so it selects the home icon.
								outerloop:
								for (String word : markerNameArray) {
									if (getResources().getString(R.string.places_list_home).contains(word.toLowerCase())) {
										bitmap = categoryIconOne;

										break outerloop;
									} else if (getResources().getString(R.string.places_list_work).contains(word.toLowerCase())) {
										bitmap = categoryIconTwo;

										break outerloop;
									} else if (getResources().getString(R.string.places_list_school).contains(word.toLowerCase())) {
										bitmap = categoryIconThree;

										break outerloop;
									}
								}

								if (mapReady) {
									// The title is the trimmed name, which onInfoWindowClick
									// matches against to find the place.
									selectedMarker = map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))).title(name).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
									// Radius is the place's range parsed as a double, in meters as
									// CircleOptions expects; the fill color has alpha 0x66, so the
									// map shows through.
									CircleOptions circleOptions = new CircleOptions().center(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))).strokeColor(getResources().getColor(R.color.colorPrimary)).strokeWidth(3).fillColor(0x668FBAF3).radius(Double.parseDouble(radius));

									map.addCircle(circleOptions);
									// Set again on each pass, always to this activity.
									map.setOnInfoWindowClickListener(activity);

									// Only the first place centers the camera and opens its info
									// window; later places overwrite selectedMarker without
									// showing theirs.
									if (i == 0) {
										map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
										selectedMarker.showInfoWindow();
									}
								}


								LinearLayout layoutImageButton = new LinearLayout(activity);
								layoutImageButton.setLayoutParams(itemLayoutParams);
								layoutImageButton.setOrientation(LinearLayout.VERTICAL);

								ImageView imgIcon = new ImageView(activity);
								imgIcon.setLayoutParams(itemLayoutParams);
								// The icon and its label both get the index i as their id.
								imgIcon.setId(i);
								imgIcon.setPadding(3, 3, 3, 3);
								imgIcon.setImageBitmap(bitmap);
								// The tag holds the place id, while the click handler reads the
								// captured placeid local.
								imgIcon.setTag(placeid);

								layoutImageButton.addView(imgIcon);

								TextView nameIcon = new TextView(activity);
								nameIcon.setLayoutParams(itemLayoutParams);
								nameIcon.setId(i);
								nameIcon.setText(visibleName);
								nameIcon.setGravity(Gravity.CENTER);
                                nameIcon.setTypeface(ResourcesCompat.getFont(activity, R.font.sf_pro_text_medium));
								nameIcon.setTextSize(14.0f);
								nameIcon.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
								nameIcon.getPaint().setShadowLayer(2, 0, 0, getResources().getColor(R.color.colorPrimaryDark));
								nameIcon.setPadding(4, 4, 4, 4);
								layoutImageButton.addView(nameIcon);


								placesContainer.addView(layoutImageButton);

								// The handler captures this iteration's name, coordinates and
								// placeid, so each icon acts on its own place.
								imgIcon.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										boolean premium = Helper.getExtraPlacesIds().contains(placeid);
										if (!premium) {
											if (mapReady) {
												// Repeats the category match from the build pass and
												// adds a fresh marker at the place on each click,
												// rather than reusing the marker added earlier.
												String markerNameArray[] = name.split(" ");
												boolean contains = false;
												outerLoop:
												for (String word : markerNameArray) {
													if (getResources().getString(R.string.places_list_home).contains(word.toLowerCase())) {
														selectedMarker = map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))).title(name).icon(BitmapDescriptorFactory.fromBitmap(categoryIconOne)));
														contains = true;

														break outerLoop;
													} else if (getResources().getString(R.string.places_list_work).contains(word.toLowerCase())) {
														selectedMarker = map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))).title(name).icon(BitmapDescriptorFactory.fromBitmap(categoryIconTwo)));
														contains = true;

														break outerLoop;
													} else if (getResources().getString(R.string.places_list_school).contains(word.toLowerCase())) {
														selectedMarker = map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))).title(name).icon(BitmapDescriptorFactory.fromBitmap(categoryIconThree)));
														contains = true;

														break outerLoop;
													}
												}

												// No word matched a category, so the marker gets the
												// default icon, the same fallback the build pass
												// uses.
												if (!contains) {
													selectedMarker = map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))).title(name).icon(BitmapDescriptorFactory.fromBitmap(defaultIcon)));
												}

												selectedMarker.showInfoWindow();

												// Pans to the place over 2000 milliseconds with no
												// completion callback.
												map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))), 2000, null);
											}
										} else {
											// Ids listed by getExtraPlacesIds get the premium
											// dialog instead of map focus, the same rule as
											// onInfoWindowClick.
											Helper.showPremiumDialog(activity, R.drawable.default_place_icon_marker, activity.getResources().getString(R.string.extra_place_group_name));
										}
									}
								});
							} catch (Exception e) {
								continue;
							}
						}
					}
				}
			});
		}
	}
}
