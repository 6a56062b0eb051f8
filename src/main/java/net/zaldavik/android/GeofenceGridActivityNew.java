/*
 * Lists the current family's geofence places in a two-column grid and routes add, edit, delete and
 * refresh actions. refreshPlaceList builds placeMaps, one map per stored place plus an add entry,
 * and the adapter and click listeners read it by position. The listener classes write
 * selectedPlaceId and selectedPlace into the activity's public fields. The three AsyncTasks read
 * those fields together with placeIds, which holds only the family id. Network work runs in these
 * AsyncTasks, and on a 200 result their onPostExecute rebuilds the grid or opens the editor.
 */
package net.zaldavik.android;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.zaldavik.android.core.AddPlace;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.ZaldavikStartup;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;
import net.zaldavik.android.monitor.core.CallService;

/**
 * Shows all configured geofence places in a grid.
 */
public class GeofenceGridActivityNew extends BaseAppCompatActivity {	
	
	/**
	 * Result of GeofenceDeleteRequest when authorization or the delete call does not return 200,
	 * so onPostExecute shows the unknown-error dialog.
	 */
	private static final int defaultResult = -1;
	/**
	 * Read from FamilyContant.appContext when the activity object is built, so that context must
	 * already be set; the delete and auth tasks use it for their dialog strings.
	 */
	public final Resources resources = FamilyContant.appContext.getResources();
	
	/**
	 * Id of the cell last tapped or picked from its menu; cleared on each resume and read by
	 * openPlaceEditor.
	 */
	public String selectedPlaceId;
	/**
	 * Place found by showDeleteConfirmation and sent by GeofenceDeleteRequest as the place to
	 * delete.
	 */
	public Place selectedPlace;
	
	public RecyclerView placesList;
	
	public LinearLayout placesLayout;
	public RelativeLayout normalPanel, alternatePanel;
	
	/**
	 * Ids passed to GetPlaces.sendPlacesRequest; onCreate fills it with the family id only.
	 */
	public final ArrayList placeIds = new ArrayList();
	
	/**
	 * Row maps with "rowid", "name" and "id" string keys, indexed the same as the adapter's
	 * positions.
	 */
	public ArrayList placeMaps;
	
	/**
	 * Menu item that RefreshPlaces spins; set just before the task is executed.
	 */
	public MenuItem refreshMenuItem;
	
	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up to create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart()
	 * !
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.grid_activity_black_theme);

		// From API 23 the status bar gets dark icons on the same surface color the toolbar is
		// tinted with.
		if (Build.VERSION.SDK_INT >= 23) {
			Window w = getWindow();
			View decor = w.getDecorView();

			WindowInsetsControllerCompat windowInsets = new WindowInsetsControllerCompat(w, decor);
			windowInsets.setAppearanceLightStatusBars(true);

			w.setStatusBarColor(getResources().getColor(R.color.material_black_theme_surface_1));
		}

		MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.app_toolbar);
		MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
		materialShapeDrawable.setTint(getResources().getColor(R.color.material_black_theme_surface_1));
		toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp));
		// Only the two bottom corners are reshaped, with size 40, giving the tinted toolbar
		// background its lower edge.
		ShapeAppearanceModel shapeAppearanceModel = materialShapeDrawable.getShapeAppearanceModel().toBuilder()
				.setBottomRightCorner(0, 40)
				.setBottomLeftCorner(0, 40)
				.build();
		materialShapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
		toolbar.setBackground(materialShapeDrawable);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		String title = Helper.getFamilyNameById(Config.getFamilyId());
		getSupportActionBar().setSubtitle(title);

		
		// Cleared first so the list holds exactly one entry, the current family id, which both
		// places requests use.
		placeIds.clear();
		placeIds.add(Config.getFamilyId());
		
		normalPanel = (RelativeLayout) findViewById(R.id.normal_panel);
		alternatePanel = (RelativeLayout) findViewById(R.id.alternate_panel);
		
		placesLayout = (LinearLayout) findViewById(R.id.places_linear_layout);
		
		placesList = (RecyclerView) findViewById(R.id.places_list_new);
		
		Button btnAdd = (Button) findViewById(R.id.addplace);

		Button btnOpenMap = (Button) findViewById(R.id.btnOpenMap);

		btnOpenMap.setOnClickListener(new OpenMapClickListener(this));
		btnAdd.setOnClickListener(new AddPlaceClickListener(this));

		// Two columns per row.
		RecyclerView.LayoutManager lm = new GridLayoutManager(this, 2);
		placesList.setLayoutManager(lm);

		Bundle extras = getIntent().getExtras();
		// When opened with fromWhere equal to AlertHistory, ignoring case, the editor flow starts
		// at once, behind the password dialog outside admin mode.
		if (extras != null && extras.containsKey("fromWhere") && "AlertHistory".equalsIgnoreCase(extras.getString("fromWhere"))) {
			if ((! ChildSettingPreference.isAdminMode())) {
				showPasswordDialog();
			}else {
				openPlaceEditor();
			}
		}
		
		AnalyticsHelper.setCurrentScreen2(this, "GeofenceGridActivityNew");
	}
	
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.map_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
			
		// The place limit is checked before the password, so a user at the limit sees the premium
		// dialog and is never asked for it.
		case R.id.menu_add_place:
			if (Helper.isPlaceLimitReached()) {
				Helper.showPremiumDialog(this, R.drawable.locked_big, getResources().getString(R.string.geofence_place_limit_alert_msg));
			} else {
				if ((! ChildSettingPreference.isAdminMode())) {
					showPasswordDialog();
				}else {
					openPlaceEditor();
				}
			}
			break;

		case R.id.menu_place_refresh:
			if (CallService.connectivityListener != null) {
				//check if there is any connection
				if (Connectivity.isConnected(this)) {
					// Stored before execute() because the task's onPreExecute and onPostExecute
					// use it for the spinning icon.
					refreshMenuItem = item;
					new RefreshPlaces().execute();
				} else {
					Helper.showSettingsDialog(this);
				}
			}
			// Runs at once rather than after the refresh task completes.
			updatePanelVisibility();
			break;

		default:
			break;
		}
		
		// Every item counts as handled, including unknown ids.
		return true;
	}
	
	
	/**
	 * Resets the selection and reloads the places each time the activity comes to the foreground.
	 */
	@Override
	public final void onResume() {
		super.onResume();

		// The selection is dropped on every return to the screen, so openPlaceEditor then sends a
		// null placeid extra unless a cell is tapped again.
		selectedPlaceId = null;
		refreshPlaceList();
		updatePanelVisibility();
	}
	
	
	public final void refreshPlaceList() {
		
		// Places come from GetPlaces for the current family id; a null result leads to the branch
		// that shows only the add cell.
		ArrayList<Place> places = GetPlaces.getPlaces(Config.getFamilyId());
		
		GeofenceGridAdapterNew adapter;
		
		if (places != null) {
			// The places layout is shown only with two or more places; zero or one place hides it.
			if (places.size() > 1) {
				placesLayout.setVisibility(View.VISIBLE);
			} else {
				placesLayout.setVisibility(View.GONE);
			}
			
			LogWriter.log(Log.DEBUG, "places size : " + places.size());
			
			placeMaps = new ArrayList();

			// one entry per place plus a trailing "Add Place" entry
			for (int i = 0; i <= places.size(); i++) {
				// The loop runs up to size inclusive: with 2 places it builds rows "0" and "1"
				// from the places and row "2" as the add entry with id "addPlaceID".
				HashMap item = new HashMap<>();
				item.put("rowid", "" + i);

				if (i == places.size()) {
					item.put("name", "Add Place");
					item.put("id", "addPlaceID");
					placeMaps.add(item);
				} else {
					item.put("name", places.get(i).name);
					LogWriter.log(Log.DEBUG, "Place.NAME_KEY : " + places.get(i).name);

					// The place's address field serves as the row id, which the click listeners
					// pass on as placeid.
					item.put("id", places.get(i).address);
					LogWriter.log(Log.DEBUG, "Place.ID_KEY : " + places.get(i).address);

					placeMaps.add(item);
				}
			}
			
			adapter = new GeofenceGridAdapterNew(this, placeMaps);
			
			placesList.setAdapter(adapter);
		} else {
			// With no place list the grid still gets a single add entry so the user can create the
			// first place.
			ArrayList<HashMap> dummyPlaceMaps = new ArrayList();
			HashMap item = new HashMap();
			item.put("rowid", "0");
			item.put("name", "Add Place");
			item.put("id", "addPlaceID");
			dummyPlaceMaps.add(item);
			placeMaps = dummyPlaceMaps;

			adapter = new GeofenceGridAdapterNew(this, dummyPlaceMaps);
			
			placesList.setAdapter(adapter);

			placesLayout.setVisibility(View.GONE);
		}

		// Listeners are attached after setAdapter; each rebuild creates a new adapter, so they
		// must be set again every time.
		adapter.onItemClickListener = new PlaceItemClickListener(this);
		adapter.onMenuItemClickListener = new PlaceMenuClickListener(this);
	}
	
	
	public final void updatePanelVisibility() {
		// The normal panel shows when there are no places and the alternate panel otherwise;
		// exactly one of the two is visible.
		if (! Helper.hasPlaces()) {
			normalPanel.setVisibility(View.VISIBLE);
			alternatePanel.setVisibility(View.GONE);
		} else {
			normalPanel.setVisibility(View.GONE);
			alternatePanel.setVisibility(View.VISIBLE);
		}
	}
	
	
	public final void showPasswordDialog() {
		View passwordInputView = LayoutInflater.from(this).inflate(R.layout.password_input_edit_text, null);
		MaterialAlertDialogBuilder passwordDialog = new MaterialAlertDialogBuilder(this);
		passwordDialog.setView(passwordInputView);
		final EditText txtPassword = (EditText) passwordInputView.findViewById(R.id.txtAuthorizationPassword);
		MaterialButton btnCencel = (MaterialButton) passwordInputView.findViewById(R.id.btnPopupCencel);
		MaterialButton btnSubmit = (MaterialButton) passwordInputView.findViewById(R.id.btnPopupSubmit);
		TextView txtNSPInfo = (TextView) passwordInputView.findViewById(R.id.nspInfoTxt);
		final TextInputLayout passwordInputLayout = (TextInputLayout) passwordInputView.findViewById(R.id.passwordInputLayout);
		
		// The account email from Config is shown above the password field.
		txtNSPInfo.setText(Config.getString2("emailid"));
		txtPassword.setSingleLine(true);
		txtPassword.setHint(getResources().getString(R.string.defender_present_password));
		txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Not cancelable, so only the submit and cancel buttons close it; submit stores the
		// password and starts SendAuthRequest.
		final AlertDialog alertD = passwordDialog.create();
		alertD.setCancelable(false);
		btnSubmit.setOnClickListener(new PasswordSubmitClickListener(this, txtPassword, alertD, passwordInputLayout));
		btnCencel.setOnClickListener(new CloseDialogClickListener(alertD));
		
		alertD.show();
	}
	
	
	public final void openPlaceEditor() {
		Intent intent = new Intent(GeofenceGridActivityNew.this, GeofenceEditPlaceActivity.class);
		
		// The add entry's sentinel id is compared ignoring case, so it skips the placeid extra;
		// any other value, including null, is passed as placeid.
		if (selectedPlaceId != null && selectedPlaceId.equalsIgnoreCase("addPlaceId")) {
			//do nothing
		} else {
			intent.putExtra("placeid", selectedPlaceId);
		}
		
		startActivity(intent);
	}
	
	
	public static void showDeleteConfirmation(final GeofenceGridActivityNew activity, String placeId, boolean hasPassword) {
		// Looked up before any dialog appears because GeofenceDeleteRequest sends selectedPlace,
		// not the id.
		activity.selectedPlace = GetPlaces.findPlace(placeId, Config.getFamilyId());
		
		// The password variant reuses the password layout, hiding the lock icon and showing the
		// delete title and a message chosen by admin mode.
		if (hasPassword) {
			LayoutInflater layoutInflater = LayoutInflater.from(activity);
			
			View passwordInputView = layoutInflater.inflate(R.layout.password_input_edit_text, null);
			MaterialAlertDialogBuilder passwordDialog = new MaterialAlertDialogBuilder(activity);
			
			passwordDialog.setView(passwordInputView);
			
			final EditText txtPassword = (EditText) passwordInputView.findViewById(R.id.txtAuthorizationPassword);
			
			Button btnCencel = (Button) passwordInputView.findViewById(R.id.btnPopupCencel);
			Button btnSubmit = (Button) passwordInputView.findViewById(R.id.btnPopupSubmit);
			TextView txtNSPInfo = (TextView) passwordInputView.findViewById(R.id.nspInfoTxt);
			TextView txtPasswordInfo = (TextView) passwordInputView.findViewById(R.id.popupInfoTxt);
			TextView msg = (TextView) passwordInputView.findViewById(R.id.popupMessageTxt);
			ImageView lockIcon = (ImageView) passwordInputView.findViewById(R.id.popupLockIcon);
			final TextInputLayout passwordInputLayout = (TextInputLayout) passwordInputView.findViewById(R.id.passwordInputLayout);

			txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			
			txtNSPInfo.setText(Config.getString2("emailid"));
			
			lockIcon.setVisibility(View.GONE);
			txtPasswordInfo.setVisibility(View.VISIBLE);
			txtPasswordInfo.setText(R.string.delete_confirmation_tittle);
			msg.setVisibility(View.VISIBLE);
			// Admin mode gets the plain confirmation text; otherwise the text asking for the
			// password.
			msg.setText((ChildSettingPreference.isAdminMode()) ? R.string.delete_place_confirmation_text : R.string.delete_place_confirmation_text_need_pass);
			
			final AlertDialog alertD = passwordDialog.create();
			
			// Not cancelable, so the dialog ends only through submit, which runs
			// DeleteConfirmClickListener, or through cancel.
			alertD.setCancelable(false);
			
			btnSubmit.setOnClickListener(new DeleteConfirmClickListener(activity, txtPassword, alertD, passwordInputLayout));
			btnCencel.setOnClickListener(new DismissDialogClickListener(alertD));
			alertD.show();
		} else {
			// Without a password the standard cancelable dialog is used; its delete button runs
			// DeleteConfirmListener.
			MaterialAlertDialogBuilder ad = new MaterialAlertDialogBuilder(activity);
			ad.setTitle(R.string.delete_confirmation_tittle);
			// basically just define the buttons for confirmation and create the dialog
			ad.setCancelable(true).setMessage(R.string.delete_place_confirmation_text).setPositiveButton(R.string.delete, new DeleteConfirmListener(activity)).setNegativeButton(R.string.cancel, new CancelDialogClickListener()).show();
		}
	}


	// deletes the selected place and reloads the places
	public class GeofenceDeleteRequest extends AsyncTask<Integer, Void, Integer> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute only when the activity is still
		 * alive and the dialog is showing.
		 */
		public AlertDialog progressDialog;

		/**
		 * The system calls this to perform work in a worker thread and delivers
		 * it the parameters given to AsyncTask.execute()
		 *
		 * @return the result returned by the server
		 */
		@Override
		public final Integer doInBackground(Integer... arg0) {
			//removed place and update place on demand

			int result = defaultResult;

			// Authorization must return 200 before the delete is sent; any other code leaves
			// result at defaultResult.
			int resultAuth = Authorize.authorize(2, false);

			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "resultAuth : " + resultAuth);
			}

			if (resultAuth == 200) {
				// The place set by showDeleteConfirmation goes to AddPlace here, so it must have
				// been looked up beforehand.
				AddPlace addPlace = new AddPlace(selectedPlace, 3);
				result = addPlace.sendPlaceRequest(Config.getFamilyId());

				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "result : " + result);
				}

				// After a 200 delete the returned code is the places reload's code, so the success
				// dialog needs both calls to return 200.
				if (result == 200) {
					new GetPlaces();
					result = GetPlaces.sendPlacesRequest(placeIds);
				} else {
					result = defaultResult;
				}
			}

			return result;
		}


		@Override
		public final void onProgressUpdate(Void... arg0) { }


		// The system calls this to perform work in the UI thread and delivers
		// the result from doInBackground()
		@Override
		public final void onPostExecute(Integer result) {
			// Example: auth 200, delete 200 and reload 200 rebuild the grid and show the success
			// message; any other code shows the unknown-error message.
			if (result == 200) {
				refreshPlaceList();

				Helper.showMessageDialog(1, GeofenceGridActivityNew.this, resources.getString(R.string.geofence_title), resources.getString(R.string.delete_success));
			} else {
				Helper.showMessageDialog(2, GeofenceGridActivityNew.this, resources.getString(R.string.geofence_title), resources.getString(R.string.unknown_error));
			}

			if (!Helper.isActivityGone(GeofenceGridActivityNew.this) && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Run on success and failure alike.
			updatePanelVisibility();
		}


		@Override
		public final void onPreExecute() {
			progressDialog = CustomProgressDialog.showProgressDialog(GeofenceGridActivityNew.this, resources.getString(R.string.pleasewait));
		}

	}


	// checks the entered admin password before opening the place editor
	public class SendAuthRequest extends AsyncTask<Void, Void, Integer> {

		/**
		 * Shown while authorizing; dismissed under the same activity and showing checks as in the
		 * delete task.
		 */
		public AlertDialog progressDialog;

		/**
		 * The system calls this to perform work in a worker thread and delivers
		 * it the parameters given to AsyncTask.execute()
		 *
		 * @return the result returned by the server
		 */
		@Override
		public final Integer doInBackground(Void... voids) {

			// Returns the authorization code unchanged; onPostExecute treats only 200 as a correct
			// password.
			int resultAuth = Authorize.authorize(2, false);

			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "result : " + resultAuth);
			}

			return resultAuth;
		}


		@Override
		public final void onProgressUpdate(Void... arg0) { }


		// The system calls this to perform work in the UI thread and delivers
		// the result from doInBackground()
		@Override
		public final void onPostExecute(Integer result) {
			// Only 200 opens the editor; any other code shows the password-mismatch toast and the
			// editor stays closed.
			if (result == 200) {
				openPlaceEditor();
			} else {
				Toast.makeText(FamilyContant.appContext  ,R.string.geofence_password_mismatch,Toast.LENGTH_LONG).show();
			}

			if (!Helper.isActivityGone(GeofenceGridActivityNew.this) && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}


		@Override
		public final void onPreExecute() {
			progressDialog = CustomProgressDialog.showProgressDialog(GeofenceGridActivityNew.this, resources.getString(R.string.pleasewait));
		}

	}


	// reloads the places from the server while spinning the refresh icon
	public class RefreshPlaces extends AsyncTask<Void, Void, Integer> {
		/**
		 * Image view inflated from the refresh action layout, shown as the menu item's action view
		 * while spinning.
		 */
		public final ImageView iv;
		public final Animation rotation;
		
		/**
		 * Built on the UI thread in onOptionsItemSelected, so inflation and animation loading
		 * happen before the task starts.
		 */
		public RefreshPlaces() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        this.iv = (ImageView) inflater.inflate(R.layout.refresh_action_view, null);
	        rotation = AnimationUtils.loadAnimation(GeofenceGridActivityNew.this, R.anim.rotate);
		}
		
		/**
		 * The system calls this to perform work in a worker thread and delivers
		 * it the parameters given to AsyncTask.execute()
		 *
		 * @return the result returned by the server
		 */
		@Override
		public final Integer doInBackground(Void... voids) {

			GetPlaces places = new GetPlaces();
			int result = places.sendPlacesRequest(placeIds);
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "RefreshPlaces result : " + result);
			}
			// Returned as is; only 200 triggers a grid rebuild.
			return result;
		}


		@Override
		public final void onProgressUpdate(Void... arg0) { }


		// The system calls this to perform work in the UI thread and delivers
		// the result from doInBackground()
		@Override
		public final void onPostExecute(Integer result) {
			// The spinner is stopped and removed whatever the result, so a failed refresh leaves
			// the list unchanged and the icon still.
			refreshMenuItem.getActionView().clearAnimation();
			refreshMenuItem.collapseActionView();
			refreshMenuItem.setActionView(null);
			
			if (result == 200) {
				refreshPlaceList();
			}
		}


		@Override
		public final void onPreExecute() {
        	super.onPreExecute();
        	// Repeats until onPostExecute clears the animation.
        	rotation.setRepeatCount(Animation.INFINITE);
            iv.startAnimation(rotation);
            // The spinning view replaces the refresh icon in the menu item until the task ends.
            refreshMenuItem.setActionView(iv);
            refreshMenuItem.expandActionView();
		}
	}
	
}
