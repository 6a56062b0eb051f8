/*
 * Shows the current family's places as a two-column grid, with an "Add Place" tile always at the
 * end, and routes taps to the place overview, the map, the editor or a delete flow. The on-screen
 * rows live in placeMaps, rebuilt from GetPlaces on each resume and after a refresh or delete.
 * Editing is allowed straight away in admin mode; otherwise a password dialog stores the typed
 * password under "adminpassword" and runs SendAuthRequest, which opens the editor only on a 200
 * result. RefreshPlaces and GeofenceDeleteRequest do their network work off the UI thread and
 * reload the grid when the result is 200.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zaldavik.android.core.AddPlace;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.protocol.Place;
import net.zaldavik.android.util.Connectivity;

public class GeofenceGridActivity extends BaseAppCompatActivity
{
    /**
     * Rows behind the grid, one map per tile with keys "rowid", "name" and "id". Click handlers
     * index into it by adapter position, so it must be rebuilt together with the adapter.
     */
    public ArrayList<HashMap<String, String>> placeMaps;
    public MenuItem refreshMenuItem;
    /**
     * Id of the tile the user last acted on: a place address, "addPlaceID", or null after
     * onResume. openEditPlace reads it to decide which place to open.
     */
    public String selectedPlaceId;
    /**
     * Place object resolved just before the delete dialog opens; GeofenceDeleteRequest sends it to
     * the server.
     */
    public Place selectedPlace;
    public RelativeLayout emptyLayout;
    public RelativeLayout contentLayout;
    public LinearLayout placesLayout;
    public RecyclerView recyclerView;
    public final Resources resources = FamilyContant.appContext.getResources();
    /**
     * Holds only the current family id, set in onCreate. It is the argument for
     * GetPlaces.sendPlacesRequest in both the refresh and delete tasks.
     */
    public final ArrayList placeList = new ArrayList();
    public final static int NO_RESULT = 0;

    @Override
    public final void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setSubtitle(Helper.getFamilyNameById(Config.getFamilyId()));

        // Cleared first so the list always holds exactly one element, the family id, even if
        // onCreate runs again.
        placeList.clear();
        placeList.add(Config.getFamilyId());

        emptyLayout = findViewById(R.id.emptyLayout);
        contentLayout = findViewById(R.id.contentLayout);
        placesLayout = findViewById(R.id.lv_places_wrapper);
        recyclerView = findViewById(R.id.recycler_view);

        Button mapButton = findViewById(R.id.button_map);
        Button emptyButton = findViewById(R.id.empty_button);

        mapButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                Intent intent = new Intent(GeofenceGridActivity.this, AllGeofencesOnMapActivity.class);
                startActivity(intent);
            }
        });

        // The button on the empty-state layout starts adding a place, asking for the password
        // first when not in admin mode.
        emptyButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                boolean isAdminMode = CommonSettingsActivity.isAdminMode();
                if(isAdminMode)
                {
                    openEditPlace();
                }
                else
                {
                    showPasswordDialog();
                }
            }
        });

        int numberOfColumns = 2;
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, numberOfColumns);
        recyclerView.setLayoutManager(layoutManager);

        Bundle instance2 = getIntent().getExtras();

        // Launched with the extra "fromWhere" equal to "AlertHistory" (any case), the activity
        // jumps straight into the add/edit flow. With no extras, or without that key, this branch
        // is skipped.
        if(instance2!=null && instance2.containsKey("fromWhere") && instance2.getString("fromWhere").equalsIgnoreCase("AlertHistory"))
        {
            boolean isAdminMode = CommonSettingsActivity.isAdminMode();
            if(isAdminMode)
            {
                openEditPlace();
            }
            else
            {
                showPasswordDialog();
            }
        }

        AnalyticsHelper.setCurrentScreen2(GeofenceGridActivity.this, "GeofenceGridActivity");
    }

    public final boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_geofence_grid, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Always returns true, so every menu item counts as handled here, including ones with no
     * branch of their own.
     */
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            onBackPressed();
        }
        else if (itemId == R.id.menu_places_refresh)
        {
            // Network work runs only when CallService's connectivity listener exists and a network
            // is available; with no network the settings dialog is shown instead.
            if(CallService.connectivityListener != null)
            {
                boolean isRunning = Connectivity.isNetworkAvailable(GeofenceGridActivity.this);

                if (isRunning)
                {
                    // The item is kept so RefreshPlaces.onPostExecute can collapse and clear this
                    // spinner action view; it must be set before the task starts.
                    refreshMenuItem = item;
                    item.setActionView(R.layout.actionbar_refresh);
                    refreshMenuItem.expandActionView();
                    new RefreshPlaces().execute();
                }
                else
                {
                    Helper.showSettingsDialog(GeofenceGridActivity.this);
                }
            }
            else
            {
                String tag = FamilyContant.tag;
            }
            // Runs right away against the places already stored, not after the refresh completes;
            // RefreshPlaces only reloads the grid.
            updateLayoutVisibility();
        }
        else if (itemId == R.id.menu_places_add)
        {
            // When the place limit is reached, the premium dialog is shown and no editor or
            // password dialog opens.
            boolean hasReachedLimit = Helper.isPlaceLimitReached();

            if(hasReachedLimit)
            {
                Helper.showPremiumDialog(GeofenceGridActivity.this, R.drawable.icon_place, getResources().getString(R.string.pp_place_legend));
            }
            else
            {
                boolean isAdminMode = CommonSettingsActivity.isAdminMode();
                if(isAdminMode)
                {
                    openEditPlace();
                }
                else
                {
                    showPasswordDialog();
                }
            }

        }
        return true;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Reset so openEditPlace, when reached from the toolbar or the empty button, is not
        // steered by a tile chosen before leaving this screen.
        selectedPlaceId = null;
        // Reloading on every resume picks up places added, changed or deleted in the screens this
        // activity starts.
        loadPlaces();
        updateLayoutVisibility();
    }

    /**
     * Rebuilds placeMaps from the locally stored places, builds a fresh adapter, and hooks the
     * tile and tile-menu handlers to it. A null list still produces a grid with the single "Add
     * Place" tile.
     */
    public final void loadPlaces()
    {
        ArrayList placeList = GetPlaces.getPlaces(Config.getFamilyId());
        GeofenceGridAdapter placeAdapter;

        if(placeList != null)
        {
            // The wrapper is shown only for two or more places; with exactly one place it stays
            // hidden.
            if(placeList.size() > 1)
            {
                placesLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                placesLayout.setVisibility(View.GONE);
            }

            LogWriter.log(Log.DEBUG, "places size : "+placeList.size());
            // The loop runs size + 1 times. With 2 places, rowids 0 and 1 map to the places and
            // rowid 2 becomes the "Add Place" tile, matching the position the adapter treats as
            // the add tile.
            placeMaps= new ArrayList<>();

            //add place last
            for (int place_counter = 0; place_counter<= placeList.size(); place_counter++)
            {
                HashMap<String,String> map=new HashMap<>();
                map.put("rowid",""+place_counter);

                if(place_counter == placeList.size())
                {
                    map.put("name", "Add Place");
                    map.put("id","addPlaceID");
                    placeMaps.add(map);
                }
                else
                {
                    map.put("name", ((Place)placeList.get(place_counter)).name);
                    LogWriter.log(Log.DEBUG, "Place.NAME_KEY : "+((Place)placeList.get(place_counter)).name);
                    // A place's address is its id here; it is what the click handlers pass on as
                    // "placeid" and look up with GetPlaces.findPlace.
                    map.put("id", ((Place)placeList.get(place_counter)).address);
                    LogWriter.log(Log.DEBUG, "Place.ID_KEY : "+((Place)placeList.get(place_counter)).address);
                    placeMaps.add(map);
                }
            }

            placeAdapter = new GeofenceGridAdapter(GeofenceGridActivity.this, placeMaps);
            recyclerView.setAdapter(placeAdapter);
        }
        else
        {
            //add only the add place button at least
            ArrayList<HashMap<String,String>> allPlacesMap = new ArrayList<>();

            // Same add-tile row the loop appends, so position 0 is the add tile when no places are
            // stored.
            HashMap<String,String> placeMap=new HashMap<>();
            placeMap.put("rowid","0");
            placeMap.put("name", "Add Place");
            placeMap.put("id","addPlaceID");
            allPlacesMap.add(placeMap);
            placeMaps = allPlacesMap;

            placeAdapter = new GeofenceGridAdapter(GeofenceGridActivity.this, allPlacesMap);
            recyclerView.setAdapter(placeAdapter);
            placesLayout.setVisibility(View.GONE);
        }

        // Listeners are attached after setAdapter; they run only on clicks, by which time they are
        // in place.
        placeAdapter.itemClickListener = new GeofenceGridAdapter.OnItemClickListener()
        {
            public final void onItemClick(int position)
            {
                HashMap<String,String> selectedPlace = placeMaps.get(position);
                selectedPlaceId = selectedPlace.get("id");

                String extraPlaceIds = Helper.getExtraPlacesIds();

                // A substring check on the extra-places id string: any tile whose id appears
                // inside it gets the premium dialog instead of opening. This check runs before the
                // add-tile check.
                if(extraPlaceIds.contains(selectedPlaceId))
                {
                    Helper.showPremiumDialog(GeofenceGridActivity.this, R.drawable.geofence_premium, getResources().getString(R.string.pp_place_legend));
                    return;
                }

                // The add tile goes through the same limit, admin and password checks as the
                // toolbar's add item.
                if(selectedPlaceId.equalsIgnoreCase("addPlaceID"))
                {
                    boolean hasReachedLimit = Helper.isPlaceLimitReached();

                    if(hasReachedLimit)
                    {
                        Helper.showPremiumDialog(GeofenceGridActivity.this, R.drawable.geofence_premium, getResources().getString(R.string.pp_place_legend));
                    }
                    else
                    {
                        boolean isAdminMode = CommonSettingsActivity.isAdminMode();

                        if(isAdminMode)
                        {
                            openEditPlace();
                        }
                        else
                        {
                            showPasswordDialog();
                        }
                    }
                    return;
                }

                // Any other tile opens its overview screen, keyed by the place address.
                Intent i = new Intent(GeofenceGridActivity.this, GeofencePlaceOverviewActivity.class);
                LogWriter.log(Log.DEBUG, "selected place id  : " + selectedPlaceId + ", name : "+selectedPlace.get("name"));
                i.putExtra("placeid", selectedPlaceId);
                startActivity(i);
            }
        };

        // Handles the per-tile toolbar menu. The add tile's toolbar is hidden by the adapter, so
        // these positions refer to real places.
        placeAdapter.menuItemClickListener = new GeofenceGridAdapter.OnMenuItemClickListener()
        {
            public final void onMenuItemClick2(MenuItem item, int position)
            {
                HashMap<String,String> selectedPlace = placeMaps.get(position);
                selectedPlaceId = selectedPlace.get("id");

                // The map item opens the place editor for selectedPlaceId, after the same premium,
                // admin and password gates as a tile tap.
                if(item.getItemId() == R.id.menu_places_map)
                {
                    String extraPlaceIds = Helper.getExtraPlacesIds();

                    if(extraPlaceIds.contains(selectedPlaceId))
                    {
                        Helper.showPremiumDialog(GeofenceGridActivity.this, R.drawable.geofence_premium, getResources().getString(R.string.pp_place_legend));
                        return;
                    }

                    boolean isAdminMode = CommonSettingsActivity.isAdminMode();

                    if(isAdminMode)
                    {
                        openEditPlace();
                    }
                    else
                    {
                        showPasswordDialog();
                    }
                }
                else if(item.getItemId() == R.id.menu_geofence_delete)
                {
                    // Resolved now because the delete task runs later and reads this field from a
                    // background thread.
                    GeofenceGridActivity.this.selectedPlace = GetPlaces.findPlace(selectedPlaceId, Config.getFamilyId());

                    LayoutInflater inflater = LayoutInflater.from(GeofenceGridActivity.this);
                    @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.edittext_dialog_view, null);

                    AlertDialog.Builder alert = new AlertDialog.Builder(GeofenceGridActivity.this);
                    alert.setTitle(R.string.confirm_tracking_geofence_deletion_dialog_title);

                    boolean isAdminMode = CommonSettingsActivity.isAdminMode();

                    // The password field is added to the dialog only outside admin mode. The view
                    // is still inflated either way so the EditText lookup below never fails.
                    if(!isAdminMode)
                    {
                        alert.setView(view);
                    }

                    EditText text = view.findViewById(R.id.editTextDialogUserInput);

                    if(!isAdminMode)
                    {
                        text.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    alert.setCancelable(true);

                    if(isAdminMode)
                    {
                        alert.setMessage(R.string.confirm_tracking_geofence_deletion_dialog_content);
                    }
                    else
                    {
                        alert.setMessage(R.string.confirm_tracking_geofence_deletion_dialog_content_password);
                    }

                    // Yes runs the delete only with connectivity. Outside admin mode the typed
                    // password is first stored under "adminpassword"; an empty password just
                    // closes the dialog and deletes nothing.
                    alert.setPositiveButton(R.string.button_caption_yes, new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            if(CallService.connectivityListener != null)
                            {
                                boolean isRunning = Connectivity.isNetworkAvailable(GeofenceGridActivity.this);

                                if (isRunning)
                                {
                                    boolean isAdminMode = CommonSettingsActivity.isAdminMode();

                                    if(!isAdminMode)
                                    {
                                        String passWordToDelete = text.getText().toString();

                                        if (LogWriter.isLoggable(Log.DEBUG))
                                        {
                                            LogWriter.log(Log.DEBUG, "passwordToDelete :: ***");
                                        }

                                        if (!TextUtils.isEmpty(passWordToDelete))
                                        {
                                            Config.setString("adminpassword", passWordToDelete);
                                            new GeofenceDeleteRequest().execute();
                                        }
                                        else
                                        {
                                            dialog.cancel();
                                        }
                                    }
                                    else
                                    {
                                        new GeofenceDeleteRequest().execute();
                                    }
                                }
                                else
                                {
                                    Helper.showSettingsDialog(GeofenceGridActivity.this);
                                }
                            }
                            else
                            {
                                String tag = FamilyContant.tag;
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.button_caption_cancel, new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            }
        };
    }

    /**
     * Swaps between the empty-state layout and the grid using Helper.hasPlaces, independent of
     * what the grid currently holds.
     */
    public final void updateLayoutVisibility()
    {
        if (!Helper.hasPlaces())
        {
            emptyLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
        else
        {
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for the admin password before editing. On OK, a non-empty password is stored under
     * "adminpassword" and SendAuthRequest runs when the network is available; an empty entry
     * closes the dialog with no request.
     */
    public final void showPasswordDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(GeofenceGridActivity.this);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.edittext_dialog_view, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(GeofenceGridActivity.this);
        alert.setTitle(resources.getString(R.string.edit_groups_list_dialog_title));
        // The message ends with the account email taken from Config so the user knows which
        // password is expected.
        alert.setMessage(getResources().getString(R.string.edit_groups_list_dialog_content)+" : "+ Config.getString2("emailid"));
        alert.setCancelable(false);
        alert.setView(view);
        alert.setIcon(R.drawable.alert37x37);
        // Set an EditText view to get user input
        final EditText text = view.findViewById(R.id.editTextDialogUserInput);
        text.setSingleLine(true);
        text.setHint("Password");
        text.setTransformationMethod(PasswordTransformationMethod.getInstance());

        alert.setPositiveButton(resources.getString(R.string.button_caption_ok), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                // The keyboard is hidden first so it does not stay over the progress dialog that
                // follows.
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); // hide the virtual keyboard
                manager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                String password2Auth = text.getText().toString();

                if (!TextUtils.isEmpty(password2Auth))
                {
                    Config.setString("adminpassword", password2Auth);
                    //authenticate to server
                    if(CallService.connectivityListener != null)
                    {
                        boolean isRunning = Connectivity.isNetworkAvailable(GeofenceGridActivity.this);

                        if (isRunning)
                        {
                            new SendAuthRequest().execute();
                        }
                        else
                        {
                            Helper.showSettingsDialog(GeofenceGridActivity.this);
                        }
                    }
                    else
                    {
                        String tag = FamilyContant.tag;
                    }
                }
            }
        });

        alert.setNegativeButton(resources.getString(R.string.button_caption_cancel), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog =  alert.create();
        alertDialog.show();
    }

    /**
     * Opens the place editor. A null id is still passed as "placeid"; only the add tile's id,
     * compared ignoring case, is left out, so the editor gets no "placeid" extra for a new place.
     */
    public final void openEditPlace()
    {
        Intent i = new Intent(GeofenceGridActivity.this, GeofenceEditPlaceActivity.class);
        if (selectedPlaceId==null || !selectedPlaceId.equalsIgnoreCase("addPlaceId"))
        {
            i.putExtra("placeid", selectedPlaceId);
        }
        startActivity(i);
    }

    /**
     * Re-downloads the family's places. The result is the status code from sendPlacesRequest, and
     * only 200 triggers a grid reload.
     */
    public class RefreshPlaces extends AsyncTask<Void, Void, Integer>
    {
        public final Integer doInBackground(Void... nothing)
        {
            new GetPlaces();
            int resultPlaces = GetPlaces.sendPlacesRequest(placeList);

            if (LogWriter.isLoggable(Log.DEBUG))
            {
                LogWriter.log(Log.DEBUG, "RefreshPlaces result : " + resultPlaces);
            }
            return resultPlaces;
        }

        public final void onProgressUpdate(Void... nothing) { }

        public final void onPostExecute(Integer result)
        {
            // Runs whatever the result, so the spinner set up in onOptionsItemSelected is always
            // removed.
            refreshMenuItem.collapseActionView();
            refreshMenuItem.setActionView(null);

            if(result == 200)
            {
                loadPlaces();
            }
        }
    }

    /**
     * Authorizes, sends a delete request for selectedPlace, then re-downloads the places. Returns
     * the final download status, or -1 if authorization or the delete did not return 200.
     */
    public class GeofenceDeleteRequest extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * Created with the task, which must therefore be constructed on the UI thread as AsyncTask
         * requires.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(GeofenceGridActivity.this);

        public final void onPreExecute()
        {
            progressDialog.setTitle(R.string.progress_dialog_message_authenticating);
            progressDialog.setMessage(resources.getString(R.string.progress_dialog_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        public final Integer doInBackground(Integer... nothing)
        {
            // Authorization must succeed first; for non-admin users the password was stored under
            // "adminpassword" just before this task started.
            int resultAuth = Shortcuts.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG))
            {
                LogWriter.log(Log.DEBUG, "resultAuth : " + resultAuth);
            }

            int resultPlace;
            if (resultAuth == 200)
            {
                Config.getFamilyId();
                // The second argument, 3, is the request mode passed to AddPlace for this delete
                // request.
                AddPlace place = new AddPlace(selectedPlace, 3);
                resultPlace = place.sendPlaceRequest(Config.getFamilyId());
                if (LogWriter.isLoggable(Log.DEBUG))
                {
                    LogWriter.log(Log.DEBUG, "result : " + resultPlace);
                }

                // After a 200 delete, the task returns the refresh's own status, so a failed
                // refresh shows the failure message even though the delete went through.
                if(resultPlace == 200)
                {
                    new GetPlaces();
                    int resultPlaces = GetPlaces.sendPlacesRequest(placeList);
                    return resultPlaces;
                }
            }
            return -1;
        }

        public final void onProgressUpdate(Integer... nothing) { }

        /**
         * Reloads and reports success only for 200; every other value, including -1, shows the
         * failure dialog. The progress dialog is dismissed only while the activity is still alive.
         */
        public final void onPostExecute(Integer result)
        {
            if(result == 200)
            {
                loadPlaces();
                Helper.showMessageDialog(1, GeofenceGridActivity.this, resources.getString(R.string.progress_dialog_message_sent), resources.getString(R.string.places_deleted));
            }
            else
            {
                Helper.showMessageDialog(2, GeofenceGridActivity.this, resources.getString(R.string.progress_dialog_message_sent), resources.getString(R.string.place_send_failed));
            }

            if (!Helper.isActivityGone(GeofenceGridActivity.this) && progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            updateLayoutVisibility();
        }
    }

    /**
     * Checks the admin password against the server before editing. A 200 result opens the editor
     * for the current selectedPlaceId; anything else shows a wrong-password toast.
     */
    public class SendAuthRequest extends AsyncTask<Void, Void, Integer>
    {
        public final ProgressDialog progressDialog = new ProgressDialog(GeofenceGridActivity.this);

        public final void onPreExecute()
        {
            progressDialog.setTitle(resources.getString(R.string.progress_dialog_message_authenticating));
            progressDialog.setMessage(resources.getString(R.string.progress_dialog_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        public final Integer doInBackground(Void... nothing)
        {
            int result = Shortcuts.authorize(2, false);
            if (LogWriter.isLoggable(Log.DEBUG))
            {
                LogWriter.log(Log.DEBUG, "result : " + result);
            }
            return result;
        }

        public final void onProgressUpdate(Void... nothing) { }

        /**
         * The toast uses the application context so it can still appear if this activity has
         * already finished.
         */
        public final void onPostExecute(Integer result)
        {
            if(result == 200)
            {
                //move to edit place page
                openEditPlace();
            }
            else
            {
                Toast.makeText(FamilyContant.appContext, R.string.wrong_password, Toast.LENGTH_LONG).show();
            }
            //hide progress
            if (!Helper.isActivityGone(GeofenceGridActivity.this) && progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    }
}
