/*
 * Adapts alert-history rows from a database cursor into a RecyclerView list of cards, each with a
 * small map, a message, icons and action buttons. loadAlerts turns each cursor row into an Alert
 * and appends it to alerts, and onBindViewHolder parses each alert's message text by type
 * (checkin, Panic, speed, or place arrive/depart) to fill the card. When a load returns a full
 * page of 20 or more rows, one extra footer row is added at the end; its load-more click is passed
 * to itemClickListener. Long-pressing a card turns on a selection mode backed by checkedStates,
 * which is keyed by alert id. Card and button clicks open detail screens through the static start
 * helpers. Outside admin mode, the geofence editor is reached only after a password check run by
 * SendAuthRequest.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.msg.ui.MessengerConversationActivityNew;
import net.zaldavik.android.protocol.Alert;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.util.ImageLoader;
import net.zaldavik.android.util.RoundedImageView;

public class AlertListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * True when the last non-empty load had at least 20 rows; it adds one item past the end of
	 * alerts, which getItemViewType reports as type 2.
	 */
	public boolean hasFooter;
	public final ImageLoader imageLoader;
	public final Context context;
	/**
	 * Set by loadAlerts to the same list object as alerts, so the two fields always refer to one
	 * list after loading.
	 */
	public ArrayList alertList;
	public ArrayList alerts;
	/**
	 * Maps an alert id (boxed long) to a Boolean checked flag; onBindViewHolder fills in false the
	 * first time an id is bound.
	 */
	public final HashMap checkedStates = new HashMap<>();
	/**
	 * While true, bound cards show their checkbox, and a card click toggles that checkbox instead
	 * of opening a detail screen.
	 */
	public boolean selectionMode = false;
	/**
	 * Starts as the current time in milliseconds as text; loadAlerts overwrites it with the time
	 * of each row it reads, so it ends up holding the last row's time.
	 */
	public String lastAlertTime = "" + System.currentTimeMillis();
	public int cursorCount = 0;
	/**
	 * The constructor casts the given activity to this type, so the adapter can only be created
	 * from an AlertHistoryActivity.
	 */
	public final AlertHistoryActivity historyActivity;
	public OnItemClickListener itemClickListener;
	
	/**
	 * ofWhat identifies which tab the cursor belongs to; loadAlerts compares it with the
	 * activity's current tabIndex.
	 */
	public AlertListAdapter(FragmentActivity context, Cursor cursor, int ofWhat) {
		this.imageLoader = new ImageLoader(context);
		this.context = context;
		this.historyActivity = (AlertHistoryActivity) context;
		this.alerts = new ArrayList<>();
		loadAlerts(cursor, ofWhat);
	}
	
	/**
	 * Notifies removal of every current item, including the footer, then empties the list, drops
	 * the footer and deletes the stored history selected by onWhat.
	 */
	public final void clearHistory(int onWhat) {
		notifyItemRangeRemoved(0, getItemCount());
		alerts.clear();
		hasFooter = false;
		DatabaseInterface.deleteGeofenceHistory(onWhat);
	}
	
	/**
	 * Removes the first in-memory alert with this id, if one exists, then deletes the matching
	 * SMSHISTORY row for the current family whether or not an in-memory match was found.
	 */
	public final void deleteAlert(long alertId) {
		for (int i = 0; i < this.alerts.size(); i++) {
			if (alertId == ((Alert) this.alerts.get(i)).id) {
				notifyItemRemoved(i);
				this.alerts.remove(i);
				break;
			}
		}
		
		// The delete runs while holding the lock on the DatabaseInterface class, so it is
		// serialised with any other code that locks on that class.
		synchronized (DatabaseInterface.class) {
			DatabaseInterface.getInstance();
			// alertId is a long, so the clause contains only its digits, for example
			// "_familyid=<family> and _id= 42".
			String where = "_familyid=" + Config.getFamilyId() + " and _id= " + alertId;
			int deleted = DatabaseInterface.deleteRows("SMSHISTORY", null, where);
			if (deleted > 0) {
				if (LogWriter.isValidLevel(Log.INFO)) {
					LogWriter.Log(Log.INFO, "reocrd delete.. :" + deleted);
				}
			} else if (LogWriter.isValidLevel(Log.ERROR)) {
				LogWriter.Log(Log.ERROR, "fail to delete alert");
			}
		}
	}
	
	@Override
	public final int getItemCount() {
		int itemCount = alerts.size();
		
		if (hasFooter) {
			itemCount++;
		}
		
		if (LogWriter.isValidLevel(Log.INFO))
			LogWriter.Log(Log.DEBUG, "getItemCount itemCount : " + itemCount + ", isWithFooter : " + hasFooter);
		
		return itemCount;
	}
	
	@Override
	public final int getItemViewType(int position) {
		if (LogWriter.isValidLevel(Log.INFO))
			LogWriter.Log(Log.DEBUG, "getItemViewType position : " + position);
		
		boolean isFooter = hasFooter && position == getItemCount() - 1;
		return isFooter ? 2 : 1;
	}
	
	/**
	 * Appends one Alert per cursor row to alerts without clearing earlier entries, so successive
	 * calls build up pages of alerts.
	 */
	public final void loadAlerts(Cursor cursor, int ofWhat) {
		if (LogWriter.isValidLevel(Log.INFO)) {
			StringBuilder sb = new StringBuilder();
			sb.append("ofWhat :: ").append(ofWhat).append(",  tabIndex :: ").append(this.historyActivity.tabIndex);
			sb.append(" cursor.isClosed() : ").append(cursor.isClosed());
			sb.append("cursor count : ").append(cursor.getCount());
			LogWriter.Log(Log.DEBUG, sb.toString());
		}
		
		// For an empty or closed cursor, the progress is dismissed and the footer dropped only if
		// this load is for the tab currently shown; loads for other tabs change nothing.
		if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
			if (ofWhat == this.historyActivity.tabIndex) {
				this.historyActivity.dismissProgressAndRefresh();
				this.hasFooter = false;
			}
		} else {
			this.cursorCount = cursor.getCount();
			// A load of 20 rows enables the footer, and 19 rows or fewer disables it.
			this.hasFooter = cursor.getCount() >= 20;
			cursor.moveToFirst();
			
			do {
				if (LogWriter.isValidLevel(Log.DEBUG)) {
					String str = "-> message type : " + cursor.getString(cursor.getColumnIndex("_msgtype")) + " and type : " + cursor.getString(cursor.getColumnIndex("_type"));
					LogWriter.Log(Log.DEBUG, str);
				}
				
				Alert entry = new Alert();
				entry.type = cursor.getString(cursor.getColumnIndex("_msgtype"));
				entry.familyId = Config.getFamilyId();
				
				// For geofence and speed alerts, the _number column holds the member uuid
				// directly.
				if (!entry.type.equalsIgnoreCase("checkin") && !entry.type.equalsIgnoreCase("Panic")) {
					entry.uuid = cursor.getString(cursor.getColumnIndex("_number"));
					entry.memberName = GetFamilyMembers.getMemberName(entry.uuid, entry.familyId);
				} else {
					// For checkin and panic alerts, a _number equal to the family id means this
					// device's own alert; the uuid is then replaced with the stored uuidFP, and
					// the displayed name becomes "You".
					entry.uuid = cursor.getString(cursor.getColumnIndex("_number")).equals(Config.getFamilyId()) ? Config.getString2("uuidFP") : cursor.getString(cursor.getColumnIndex("_number"));
					entry.memberName = entry.uuid.equals(Config.getString2("uuidFP")) ? "You" : GetFamilyMembers.getMemberName(entry.uuid, entry.familyId);
				}
				
				entry.time = cursor.getLong(cursor.getColumnIndex("time"));
				this.lastAlertTime = "" + entry.time;
				entry.message = cursor.getString(cursor.getColumnIndex("_text"));
				entry.msgType = cursor.getString(cursor.getColumnIndex("_type"));
				entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
				
				// The _placeid column is read only for place alerts; for speed, checkin and panic
				// alerts, sequence keeps the Alert's default value.
				if (!entry.type.equalsIgnoreCase("speed") && !entry.type.equalsIgnoreCase("checkin") && !entry.type.equalsIgnoreCase("Panic"))
					entry.sequence = cursor.getLong(cursor.getColumnIndex("_placeid"));
				
				alerts.add(entry);
				
			} while (cursor.moveToNext());
		}
		this.alertList = alerts;
	}
	
	/**
	 * Receives clicks on the footer's load-more button.
	 */
	public interface OnItemClickListener {
		void onItemClick(View view);
	}
	
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		if (LogWriter.isValidLevel(Log.INFO)) {
			LogWriter.Log(Log.DEBUG, "onCreateViewHolder viewType : " + viewType);
		}
		
		RecyclerView.ViewHolder viewHolder = null;
		if (viewType == 1) {
			View v = (LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.content_alert_item, viewGroup, false));
			viewHolder = new CustomViewHolder(v);
		} else {
			View v = (LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.load_more_item, viewGroup, false));
			viewHolder = new FooterViewHolder(v);
		}
		return viewHolder;
	}
	
	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (LogWriter.isValidLevel(Log.INFO)) {
			LogWriter.Log(Log.DEBUG, "onBindViewHolder position : " + position);
		}
		
		if (viewHolder instanceof FooterViewHolder) {
			FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
			if (hasFooter) {
				footerViewHolder.loadMoreButton.setVisibility(View.VISIBLE);
			} else {
				footerViewHolder.loadMoreButton.setVisibility(View.GONE);
			}
		} else if (viewHolder instanceof CustomViewHolder) {
			CustomViewHolder customViewHolder = (CustomViewHolder) viewHolder;
			// Footer positions never reach this branch because they get a FooterViewHolder, so
			// position always indexes alerts here.
			Alert entry = (Alert) alerts.get(position);
			final String alertType = entry.type;
			final String uuid = entry.uuid;
			final String messageName = entry.memberName;
			final long messageTime = entry.time;
			String message = entry.message;
			final String msgReadUnread = entry.msgType;
			long ID = entry.id;
			long placeId = entry.sequence;
			final String relativeTimestamp = Helper.formatRelativeTimestamp(messageTime);
			
			// Hidden by default; the checkbox is shown again further down only while selectionMode
			// is on.
			customViewHolder.checkBox.setVisibility(View.GONE);
			
			if (!checkedStates.containsKey(ID)) {
				checkedStates.put(ID, false);
			}
			
			// The old listener is removed first, so restoring the checked state of a recycled
			// holder does not write into checkedStates for the alert it showed before.
			customViewHolder.checkBox.setOnCheckedChangeListener(null);
			boolean checked = (boolean) checkedStates.get(ID);
			
			if (checked) {
				customViewHolder.checkBox.setChecked(true);
			} else {
				customViewHolder.checkBox.setChecked(false);
			}
			
			if (LogWriter.isValidLevel(Log.DEBUG)) {
				StringBuilder sb = new StringBuilder();
				sb.append("uuid : ");
				sb.append(uuid);
				sb.append(", time : ");
				sb.append(messageTime);
				sb.append(", msg : ");
				sb.append(message);
				sb.append(", alertType : ");
				sb.append(alertType);
				sb.append(", ID : ");
				sb.append(ID);
				sb.append(", msgUnread : ");
				sb.append(msgReadUnread);
				LogWriter.Log(Log.DEBUG, sb.toString());
			}
			customViewHolder.senderName.setText(messageName);
			
			double latitude = 0;
			double longitude = 0;
			String accuracy = "";
			// accuracy read from a panic message, empty when the message has none
			String accuracy2 = "";
			String address = "";
			String content = null;
			// a panic alert shows the map only when its message carries a location
			boolean canShowInMap = false;
			
			if (alertType.equalsIgnoreCase("checkin")) {
				// Takes the text between each label and the character before the next label; for
				// "Latitude : 12.5 Longitude : 7.25 Accuracy : 30.0 http:...", this gives "12.5",
				// "7.25" and "30.0".
				String latitude1 = message.substring(message.indexOf("Latitude : ") + 11, message.indexOf("Longitude") - 1);
				String longitude1 = message.substring(message.indexOf("Longitude : ") + 12, message.indexOf("Accuracy") - 1);
				String accuracy1 = message.substring(message.indexOf("Accuracy : ") + 11, message.indexOf("http:") - 1);
				
				String address1 = "";
				if (message.contains("Address")) {
					// The address is everything after "Address : " (10 characters) up to the end
					// of the message.
					address1 = message.substring(message.indexOf("Address : ") + 10, message.length());
				}
				
				LogWriter.Log(Log.DEBUG, "lat1 : " + latitude1 + " , lng1 : " + longitude1 + " , range1 : " + accuracy1 + " , addName1 : " + address1);
				latitude = Double.valueOf(latitude1);
				longitude = Double.valueOf(longitude1);
				// The accuracy is truncated to a whole number as text, so "30.0" becomes "30".
				accuracy = String.valueOf(Double.valueOf(accuracy1).intValue());
				address = (TextUtils.isEmpty(address1) ? "" : address1);
				
				customViewHolder.locationLabel.setVisibility(View.VISIBLE);
				customViewHolder.addressText.setVisibility(View.VISIBLE);
				
				if (!TextUtils.isEmpty(address)) {
					customViewHolder.addressText.setText(address);
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("Latitude: ");
					// With no address, each coordinate is floored to five decimals, so 12.3456789
					// is shown as 12.34567.
					sb.append((double) Math.floor(latitude * 100000) / 100000);
					sb.append("\nLongitude: ");
					sb.append((double) Math.floor(longitude * 100000) / 100000);
					customViewHolder.addressText.setText(sb.toString());
				}
			} else if (alertType.equalsIgnoreCase("Panic")) {
				customViewHolder.locationLabel.setVisibility(View.GONE);
				customViewHolder.addressText.setVisibility(View.GONE);
				// A panic alert starts with accuracy "0"; its real accuracy, if the message has
				// one, goes into accuracy2 below.
				accuracy = "0";
			} else {
				customViewHolder.locationLabel.setVisibility(View.GONE);
				customViewHolder.addressText.setVisibility(View.GONE);
				
				// Speed and place messages are comma-separated, with fields 1 to 3 holding
				// latitude, longitude and accuracy; for example, "80,12.5,7.25,15.7" gives 12.5,
				// 7.25 and "15". Missing fields fall back to 0.
				String[] locInfo = message.split(",");
				int size = locInfo.length;
				latitude = size > 1 ? Double.valueOf(locInfo[1]) : 0;
				longitude = size > 2 ? Double.valueOf(locInfo[2]) : 0;
				accuracy = size > 3 ? String.valueOf(Double.valueOf(locInfo[3]).intValue()) : "0";
			}
			
			LatLng mLatlng = new LatLng(latitude, longitude);
			
			if (alertType.equalsIgnoreCase("checkin")) {
				String location = this.context.getResources().getString(R.string.checked_in_near_by_range);
				// The string resource holds the placeholder xxxxxx, which is replaced with the
				// whole-number accuracy.
				content = location.replace("xxxxxx", accuracy);
			} else if (alertType.equalsIgnoreCase("speed")) {
				String[] speedLimit = message.split(",");
				if (speedLimit.length > 0) {
					String limit = speedLimit[0];
					// Field 0 of the message is the speed limit. When the unit preference is 1,
					// the value is divided by 1.6 and shown in mph, so "80" becomes "50.0 mph";
					// otherwise the raw value is shown in km/h.
					int speedUnit = CommonSettingsActivity.getIntPref(FamilyContant.appContext, 0, "key_speed_unit");
					
					if (speedUnit == 1) {
						limit = (TextUtils.isEmpty(limit) ? "0" : String.valueOf(Double.valueOf(limit) / 1.6));
						content = context.getString(R.string.set_limit) + " " + limit + " " + context.getResources().getString(R.string.mph);
					} else {
						content = context.getString(R.string.set_limit) + " " + limit + " " + context.getResources().getString(R.string.kmh);
					}
				} else {
					content = "Loading...";
				}
			} else if (alertType.equalsIgnoreCase("Panic")) {
				// Splits the message into its first line and the rest; if the first line contains
				// "Panic message", the rest becomes the displayed part.
				String[] str = message.split("\n", 2);
				int index = str[0].contains("Panic message") ? 1 : 0;
				
				canShowInMap = str[index].contains("Latitude:") || str[index].contains("My Location :");
				
				// The accuracy is the text right after "Accuracy:" up to the first space, so
				// "Accuracy:25 m" gives "25".
				if (str[index].contains("Accuracy:")) {
					int startIndex = str[index].indexOf("Accuracy:") + 9;
					String result = str[index].substring(startIndex).split(" ")[0];
					result = result.split("\n")[0];
					accuracy2 = result;
				}
				content = str[index];
				if (canShowInMap) {
					try {
						// The coordinates come from the text after "q=" past the first line; for
						// "...?q=12.5,7.25", this gives latitude 12.5 and longitude 7.25. Any
						// parse error is logged, and the map point stays at 0,0 with the untrimmed
						// content.
						String[] latitudeLongitude = message.split("\n", 2)[1].split("q=", 2)[1].split(",", 2);
						
						if (latitudeLongitude != null && latitudeLongitude.length >= 1) {
							double latStr = Double.parseDouble(latitudeLongitude[0]);
							double lonStr = Double.parseDouble(latitudeLongitude[1]);
							mLatlng = new LatLng(latStr, lonStr);
							
							// Once the coordinates are parsed, the shown text is cut at the first
							// "\nLatitude:" or "\nMy Location :", so the location lines do not
							// appear in the card.
							content = str[index].split("\nLatitude:", 2)[0].split("\nMy Location :", 2)[0];
						}
						
					} catch (Exception e) {
						LogWriter.logException(e);
					}
				}
				// Panic text is shown in full over as many lines as it needs.
				customViewHolder.messageText.setSingleLine(false);
				customViewHolder.messageText.setMaxLines(Integer.MAX_VALUE);
				customViewHolder.messageText.setEllipsize(null);
				customViewHolder.iconView.setVisibility(View.GONE);
			} else {
				content = "Loading...";
				// Place alerts show "Loading..." unless a place id is set; type "in" then reads
				// "arrived <place>", and "out" reads "departed <place>", using the place looked up
				// for the current family.
				if (placeId != 0L) {
					Place place = GetPlaces.findPlace(String.valueOf(placeId), Config.getFamilyId());
					if (alertType.equalsIgnoreCase("in"))
						content = context.getString(R.string.arrived) + " " + (place != null ? place.name : null);
					else if (alertType.equalsIgnoreCase("out"))
						content = context.getString(R.string.departed) + " " + (place != null ? place.name : null);
				}
			}
			
			customViewHolder.messageText.setText(content);
			imageLoader.displayImage(customViewHolder.avatar, uuid);
			customViewHolder.timeText.setText(relativeTimestamp);
			
			// Only checkin cards get the view button, and only place alerts show the arrive or
			// depart icon.
			if (alertType.equalsIgnoreCase("checkin")) {
				customViewHolder.iconView.setVisibility(View.GONE);
				customViewHolder.viewButton.setVisibility(View.VISIBLE);
			} else if (alertType.equalsIgnoreCase("speed")) {
				customViewHolder.iconView.setVisibility(View.GONE);
				customViewHolder.viewButton.setVisibility(View.GONE);
			} else if (alertType.equalsIgnoreCase("Panic")) {
				customViewHolder.viewButton.setVisibility(View.GONE);
			} else {
				customViewHolder.iconView.setVisibility(View.VISIBLE);
				customViewHolder.viewButton.setVisibility(View.GONE);
				if (alertType.equalsIgnoreCase("in")) {
					customViewHolder.iconView.setImageResource(R.drawable.ic_place_arrive);
				} else {
					customViewHolder.iconView.setImageResource(R.drawable.ic_place_depart);
				}
			}
			
			final String finalAddress = address;
			final double finalLatitude = latitude;
			final double finalLongitude = longitude;
			final String finalAccuracy = accuracy;
			final String finalAccuracy2 = accuracy2;
			final LatLng finalLatLng = mLatlng;
			
			MapView mapView = customViewHolder.mapView;
			// Panic alerts without a location skip the map and dismiss the progress at once. Every
			// other card recreates and resumes its MapView on each bind, and the progress is
			// dismissed once the map is ready and drawn.
			if (alertType.equalsIgnoreCase("Panic") && !canShowInMap) {
				mapView.setVisibility(View.GONE);
				this.historyActivity.dismissProgressAndRefresh();
			} else if (mapView != null) {
				mapView.setVisibility(View.VISIBLE);
				mapView.onCreate(null);
				mapView.onResume();
				mapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						googleMap.clear();
						googleMap.getUiSettings().setAllGesturesEnabled(false);
						googleMap.getUiSettings().setZoomControlsEnabled(false);
						googleMap.addMarker(new MarkerOptions().position(finalLatLng));
						googleMap.moveCamera(CameraUpdateFactory.newLatLng(finalLatLng));
						Circle circle = googleMap.addCircle(new CircleOptions()
								.center(finalLatLng)
								.strokeWidth(0f)
								.fillColor(0x668FBAF3));
						
						// The circle radius is in metres and uses the panic accuracy when one was
						// found, or else the general accuracy; for example, "25" draws a 25 m
						// circle.
						circle.setRadius(Double.valueOf(finalAccuracy2.isEmpty() ? finalAccuracy : finalAccuracy2));
						historyActivity.dismissProgressAndRefresh();
					}
				});
			}
			
			if (LogWriter.isValidLevel(Log.INFO)) {
				LogWriter.Log(Log.DEBUG, "message read msgType : " + msgReadUnread);
			}
			
			// Checkin alerts count as unread when their type column is "2", and all other alerts
			// when it is "9".
			if (alertType.equalsIgnoreCase("checkin")) {
				if (msgReadUnread.equals("2")) {
					customViewHolder.unreadView.setVisibility(View.VISIBLE);
				} else {
					customViewHolder.unreadView.setVisibility(View.GONE);
				}
			} else {
				if (msgReadUnread.equals("9")) {
					customViewHolder.unreadView.setVisibility(View.VISIBLE);
				} else {
					customViewHolder.unreadView.setVisibility(View.GONE);
				}
			}
			// Outside selection mode, a card click opens details; in selection mode, the listener
			// set further down replaces this one.
			if (!selectionMode) {
				customViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (alertType.equalsIgnoreCase("checkin")) {
							// Checkins open the check-in detail screen with the parsed values.
							// Panic alerts open the same screen with their map point only when the
							// map is visible, and otherwise show a toast. All other alerts open
							// the alert info screen.
							startCheckInDetail(AlertListAdapter.this, "ZaldaVikNotificationCheckin", finalLatitude, finalLongitude, Float.parseFloat(finalAccuracy), messageTime, messageName, finalAddress);
						} else {
							if (alertType.equalsIgnoreCase("Panic")) {
								if (customViewHolder.mapView.getVisibility() == View.VISIBLE) {
									startCheckInDetail(AlertListAdapter.this, "Panic", finalLatLng.latitude, finalLatLng.longitude, Float.parseFloat(!finalAccuracy2.isEmpty() ? finalAccuracy2 : finalAccuracy), messageTime, messageName, finalAddress);
								} else {
									Toast.makeText(context, R.string.pannic_other_location_meaasage, Toast.LENGTH_SHORT).show();
								}
							} else {
								startAlertInfo(AlertListAdapter.this, ID, uuid, alertType);
							}
						}
					}
				});
			}
			
			// The action row is hidden only for panic alerts whose map is hidden, meaning no
			// location could be shown.
			int visibility = View.VISIBLE;
			if (alertType.equalsIgnoreCase("Panic")) {
				if (mapView.getVisibility() != View.VISIBLE) {
					visibility = View.GONE;
				}
			}
			customViewHolder.actionsLayout.setVisibility(visibility);
			
			// The detail button repeats the card-click routing, so it still works while selection
			// mode has changed the card's click listener.
			customViewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (alertType.equalsIgnoreCase("checkin")) {
						startCheckInDetail(AlertListAdapter.this, "ZaldaVikNotificationCheckin", finalLatitude, finalLongitude, Float.parseFloat(finalAccuracy), messageTime, messageName, finalAddress);
					} else {
						if (alertType.equalsIgnoreCase("Panic")) {
							if (customViewHolder.mapView.getVisibility() == View.VISIBLE) {
								startCheckInDetail(AlertListAdapter.this, "Panic", finalLatLng.latitude, finalLatLng.longitude, Float.parseFloat(!finalAccuracy2.isEmpty() ? finalAccuracy2 : finalAccuracy), messageTime, messageName, finalAddress);
							} else {
								Toast.makeText(context, R.string.pannic_other_location_meaasage, Toast.LENGTH_SHORT).show();
							}
						} else {
							startAlertInfo(AlertListAdapter.this, ID, uuid, alertType);
						}
					}
				}
			});
			
			customViewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// In admin mode, the geofence editor opens directly; otherwise, a password
					// dialog for the account email must be passed first.
					if (CommonSettingsActivity.isAdminMode()) {
						startGeofenceEdit(AlertListAdapter.this, finalLatLng);
					} else {
						final LayoutInflater inflater = LayoutInflater.from(context);
						final View layout = inflater.inflate(R.layout.passcode_confirm_dlg, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(context.getString(R.string.authrization));
						builder.setMessage(context.getString(R.string.please_enter_password) + " : " + Config.getString2("emailid"));
						builder.setCancelable(false);
						builder.setView(layout);
						builder.setIcon(R.drawable.ic_security_black_24dp);
						final EditText text = (EditText) layout.findViewById(R.id.edt_password);
						text.setSingleLine(true);
						text.setHint("Password");
						text.setTransformationMethod(PasswordTransformationMethod.getInstance());
						
						builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.getWindowToken(), 0);
								String pwd = text.getText().toString();
								
								if (!TextUtils.isEmpty(pwd)) {
									// The entered password is stored before the request is sent.
									// The request runs only when a connectivity listener exists
									// and the device is online; when offline, the settings dialog
									// is shown instead.
									Config.setString("adminpassword", pwd);
									
									if (CallService.connectivityListener != null) {
										if (Connectivity.isConnected(context)) {
											new SendAuthRequest(finalLatLng).execute();
										} else {
											Helper.showSettingsDialog(context);
										}
									}
								}
							}
						});
						builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.create().show();
					}
				}
			});
			
			// A card for this device's own alert (uuid equal to uuidFP) has no message button, so
			// only other members' alerts can be replied to.
			if (uuid.equals(Config.getString2("uuidFP"))) {
				customViewHolder.messageButton.setVisibility(View.GONE);
			} else {
				customViewHolder.messageButton.setVisibility(View.VISIBLE);
				customViewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// open msg
						Intent intent = new Intent(context, MessengerConversationActivityNew.class);
						intent.putExtra("sms_number", uuid);
						context.startActivity(intent);
					}
				});
			}
			
			// Stores the new state and recomputes selectionMode: it becomes true as soon as any
			// stored value is true, and stays false if every value is false. When the last
			// selection is cleared, a full rebind hides the checkboxes and restores normal card
			// clicks.
			customViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					checkedStates.put(ID, b);
					
					for (boolean selected : (Collection<Boolean>) checkedStates.values()) {
						if (selected) {
							selectionMode = true;
							break;
						} else {
							selectionMode = false;
						}
					}
					if (!selectionMode) {
						notifyDataSetChanged();
					}
				}
			});
			
			if (selectionMode) {
				customViewHolder.checkBox.setVisibility(View.VISIBLE);
				// In selection mode, tapping a card flips its checkbox, which runs the
				// checked-change listener above.
				customViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customViewHolder.checkBox.setChecked(!customViewHolder.checkBox.isChecked());
					}
				});
			}
			
			customViewHolder.cardView.setLongClickable(true);
			// A long press turns on selection mode, checks this card and rebinds every item, so
			// all cards show their checkboxes.
			customViewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					selectionMode = true;
					customViewHolder.checkBox.setChecked(true);
					notifyDataSetChanged();
					return true;
				}
			});
		}
	}
	
	/**
	 * Looks up each card view once at creation. The button text colour is white for the night
	 * theme and the primary colour otherwise.
	 */
	public class CustomViewHolder extends RecyclerView.ViewHolder {
		public final RoundedImageView avatar;
		public final TextView senderName;
		public final TextView timeText;
		public final TextView messageText;
		public final ImageView iconView;
		public final TextView locationLabel;
		public final TextView addressText;
		public final CheckBox checkBox;
		public final CardView cardView;
		public final TextView unreadView;
		public final MapView mapView;
		public final Button messageButton;
		public final Button viewButton;
		public final Button detailButton;
		public final RelativeLayout actionsLayout;
		
		public CustomViewHolder(View intemView) {
			super(intemView);
			
			this.avatar = (RoundedImageView) intemView.findViewById(R.id.avatar);
			this.senderName = (TextView) intemView.findViewById(R.id.sender_name);
			this.timeText = (TextView) intemView.findViewById(R.id.tv_time);
			this.messageText = (TextView) intemView.findViewById(R.id.message_text);
			this.locationLabel = (TextView) intemView.findViewById(R.id.location_label);
			this.addressText = (TextView) intemView.findViewById(R.id.address_text);
			this.iconView = (ImageView) intemView.findViewById(R.id.action_icon);
			this.checkBox = (CheckBox) intemView.findViewById(R.id.checkBox);
			this.cardView = (CardView) intemView.findViewById(R.id.card_view);
			this.mapView = (MapView) intemView.findViewById(R.id.map);
			this.viewButton = (Button) intemView.findViewById(R.id.btn_view);
			this.detailButton = (Button) intemView.findViewById(R.id.btn_detail);
			this.messageButton = (Button) intemView.findViewById(R.id.btn_message);
			this.unreadView = (TextView) intemView.findViewById(R.id.tv_unread);
			this.actionsLayout = (RelativeLayout) intemView.findViewById(R.id.actions);
			
			if (BaseAppCompatActivity.themeResId == R.style.NightTheme) {
				this.viewButton.setTextColor(context.getResources().getColor(R.color.white));
				this.detailButton.setTextColor(context.getResources().getColor(R.color.white));
				this.messageButton.setTextColor(context.getResources().getColor(R.color.white));
			} else {
				this.viewButton.setTextColor(context.getResources().getColor(BaseAppCompatActivity.colorPrimary));
				this.detailButton.setTextColor(context.getResources().getColor(BaseAppCompatActivity.colorPrimary));
				this.messageButton.setTextColor(context.getResources().getColor(BaseAppCompatActivity.colorPrimary));
			}
		}
	}
	
	/**
	 * The Intent is built with the application context but started from the adapter's context,
	 * which must be an Activity for the slide transition cast.
	 */
	public static void startCheckInDetail(AlertListAdapter context, String notification, double lat, double lon, float accuracy, long time, String name, String address) {
		Intent intent = new Intent(FamilyContant.appContext, CheckInDetailActivity.class);
		intent.putExtra(FamilyContant.tag, notification);
		intent.putExtra("latitude", lat);
		intent.putExtra("longitude", lon);
		intent.putExtra("accuracy", accuracy);
		intent.putExtra("sender", name);
		intent.putExtra("notificationTime", time);
		intent.putExtra("address", address);
		context.context.startActivity(intent);
		((Activity) context.context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public static void startAlertInfo(AlertListAdapter context, long alertId, String familyMember, String type) {
		Intent intent = new Intent(context.context, AlertInfoActivity.class);
		intent.putExtra("ALERT_ID", alertId);
		// ALERT_TYPE is always "geofence"; the alert's own type is passed separately as
		// SPEED_TYPE.
		intent.putExtra("ALERT_TYPE", "geofence");
		intent.putExtra("MEMBER_UUID", familyMember);
		intent.putExtra("SPEED_TYPE", type);
		context.context.startActivity(intent);
		((Activity) context.context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public static void startGeofenceEdit(AlertListAdapter context, LatLng placeLatLng) {
		// Passes the alert's map point as _latitude and _longitude to the geofence editor.
		Intent intent = new Intent(context.context, GeofenceEditPlaceActivity.class);
		intent.putExtra("_latitude", placeLatLng.latitude);
		intent.putExtra("_longitude", placeLatLng.longitude);
		context.context.startActivity(intent);
	}
	
	/**
	 * The footer's load-more button forwards its click to itemClickListener whenever a listener
	 * has been set.
	 */
	public class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public final Button loadMoreButton;
		
		public FooterViewHolder(View v) {
			super(v);
			
			this.loadMoreButton = (Button) v.findViewById(R.id.load_more);
			loadMoreButton.setOnClickListener(this);
		}
		
		@Override
		public final void onClick(View v) {
			if (itemClickListener != null) {
				getAdapterPosition();
				itemClickListener.onItemClick(v);
			}
		}
	}
	
	/**
	 * Shows a non-cancelable progress dialog, runs Shortcuts.authorize off the main thread, then
	 * opens the geofence editor on status 200 or shows an invalid-password toast for any other
	 * status.
	 */
	public class SendAuthRequest extends AsyncTask<Void, Void, Integer> {
		public final LatLng location;
		public final ProgressDialog progressDialog;
		
		public SendAuthRequest(LatLng placeLatLng) {
			this.progressDialog = new ProgressDialog(context);
			this.location = placeLatLng;
		}
		
		@Override
		public final void onPreExecute() {
			this.progressDialog.setTitle(context.getString(R.string.loading));
			this.progressDialog.setMessage(context.getString(R.string.please_wait));
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
		
		@Override
		public final Integer doInBackground(Void... arg0) {
			int status = Shortcuts.authorize(2, false);
			if (LogWriter.isValidLevel(Log.DEBUG)) {
				LogWriter.Log(Log.DEBUG, "result : " + status);
			}
			return status;
		}
		
		@Override
		public final void onProgressUpdate(Void... a) {
		}
		
		@Override
		public final void onPostExecute(Integer result) {
			int status = result;
			if (status == 200) {
				startGeofenceEdit(AlertListAdapter.this, this.location);
			} else {
				Toast.makeText(FamilyContant.appContext, R.string.invalid_password2, Toast.LENGTH_LONG).show();
			}
			// The dialog is dismissed only if the hosting activity is still present, because the
			// task can finish after that activity has gone.
			if (!Helper.isActivityGone(((Activity) context))) {
				if (this.progressDialog != null && this.progressDialog.isShowing()) {
					this.progressDialog.dismiss();
				}
			}
		}
	}
}
