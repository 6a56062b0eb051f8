/*
 * Shows one message thread and lets the user send text, media, shared files and forwarded messages
 * into it. The thread is a single member, the whole family (when currentNumber equals the family
 * id) or the "TiQuery" feedback thread. fillData reads SMSHISTORY rows into messages, oldest
 * first, and binds them through RecordsAdapter. onResume registers handler2 as
 * SmsBroadcastReceiver.handler so incoming changes reload the list or patch one row, and onPause
 * unregisters it. Every outgoing item is first stored with
 * SmsBroadcastReceiver.addMessageInDatabase and then handed to AsyncSendSMS, SendFeedback or
 * UploadMediaFile. Audio rows share playingHolders and mWakeLock through updatePlayback,
 * onMediaCompletion and stopAllMedia.
 */
package net.zaldavik.android.msg.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.zaldavik.android.AnalyticsHelper;
import net.zaldavik.android.BaseAppCompatActivity;
import net.zaldavik.android.CommonSettingsActivity;
import net.zaldavik.android.FamilyViewActivity;
import net.zaldavik.android.MemberInformationActivity;
import net.zaldavik.android.ProfileImageActivity;
import net.zaldavik.android.ZaldaVikSplashScreen;
import net.zaldavik.android.com.monitor.chat.media.AudioRecorder;
import net.zaldavik.android.com.monitor.chat.media.UploadFileManager;
import net.zaldavik.android.com.monitor.chat.media.UploadMediaFile;
import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetLocations;
import net.zaldavik.android.core.ZaldaVikFeedBack;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.monitor.util.StringConcat;
import net.zaldavik.android.msg.MMSHelper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.msg.UserEntryListView;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.PermissionManager;
import net.zaldavik.android.zoomimage.ViewImages;

/**
 * listView, listAdapter, setListAdapter and ensureList come from CustomListActivity; throughout
 * this class ensureList is called before listView is touched, so the list view is looked up before
 * first use.
 */
public class MessengerConversationActivity extends CustomListActivity implements View.OnClickListener,
		ActionBar.OnNavigationListener {

	/**
	 * Installed as SmsBroadcastReceiver.handler in onResume and removed in onPause, so it only
	 * reacts while this screen is in front. what 1 reloads the whole list, what 5 changes the type
	 * of one loaded message in place, and what 101 is only logged.
	 */
	public Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (LogWriter.isLoggable(Log.DEBUG)) {
				Shortcuts.log(new StringBuilder("BlockedSMSLogListView: Handler Msg: "), message.what, Log.DEBUG);
			}
			int what = message.what;
			if (what == 1) {
				// The scroll state must be saved before fillData, because fillData replaces the
				// adapter and jumps to the last row; the saved first row and pixel offset are what
				// get restored below.
				saveScrollState();
				// size is taken before fillData, so it is the old message count, which is compared
				// with the old last visible row.
				int size = messages != null ? messages.size() : 0;
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "mLastScrollPosition: " + mLastScrollPosition + ", mFirstPosition:" + mFirstScrollPosition
							+ ", total record:" + size + ", bottom view:" + listView.getBottom() + ", total child"
							+ listView.getCount());
				}
				fillData();
				SmsBroadcastReceiver.clearNotification(MessengerConversationActivity.this);
				// If the user was looking at the newest message (for example 20 messages with last
				// visible position 19), the list follows to the new last row; otherwise the
				// earlier first row and its offset are restored so reading is not interrupted.
				if (mLastScrollPosition != size - 1) {
					if (mFirstScrollPosition != -1) {
						ensureList();
						listView.setSelectionFromTop(mFirstScrollPosition, mLastTopPosition);
					}
				} else {
					ensureList();
					listView.setSelection(messages.size() - 1);
				}
			} else if (what == 5) {
				SMSData updated = (SMSData) message.obj;
				// Walks backward from the newest message and stops at the first item whose
				// messageId matches; only the in-memory type changes here, and the adapter is
				// redrawn so the status icon follows.
				for (int i = messages.size() - 1; i >= 0; i--) {
					SMSData item = (SMSData) messages.get(i);
					if (item.messageId != updated.messageId) {
						continue;
					}
					if (LogWriter.isLoggable(Log.DEBUG)) {
						Shortcuts.log(new StringBuilder("id- ").append(item.messageId).append("=").append(updated.messageId)
								.append(", Index:").append(i).append(" :msg :").append(item.text).append(", Type: "),
								updated.type, 3);
					}
					item.type = updated.type;
					break;
				}
				if (recordsAdapter != null) {
					recordsAdapter.notifyDataSetChanged();
				}
			} else if (what == 101 && LogWriter.isLoggable(Log.DEBUG)) {
				Shortcuts.log(new StringBuilder("Exit timer fired isActive:"), isActive, Log.DEBUG);
			}
		}
	};
	/**
	 * Constant 3, used as the status of new text messages and as the condition in
	 * AsyncSendSMS.doInBackground, so that branch always runs.
	 */
	public final int sendMode = 3;
	public String outputFileUri;
	/**
	 * Set in onCreate, so it always refers to the most recently created instance.
	 */
	public static MessengerConversationActivity currentInstance;

	/**
	 * Fills serializedMessage with the plain text for each loaded message that has none. getView
	 * does the same lazily, so a row shows the text whichever of the two runs first.
	 */
	public class updateSilySerialization extends Thread {

		@Override
		public final void run() {
			super.run();
			try {

				Iterator<SMSData> it = messages.iterator();
				SMSData data = null;

				while (it.hasNext()) {
					data = it.next();
					if (data.serializedMessage == null) {
						data.serializedMessage = data.text;
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * True from onResume or onRestart until onPause or onStop; static so code outside this
	 * activity can read it.
	 */
	public static boolean isActive = false;
	/**
	 * Ids from the "forward_text" extra. onResume consumes them once and then sets this to null,
	 * so a later resume does not forward them again.
	 */
	public long[] forwardMessageIds;

	public interface ROW_TYPE {
	}

	/**
	 * Positions checked in the list's multi-choice mode; recreated in onCreateActionMode and
	 * cleared in onDestroyActionMode.
	 */
	public SparseBooleanArray selectedItems;
	public ActionMode actionMode;

	public AdView adView;
	public PowerManager.WakeLock mWakeLock;
	public View titleView;
	public View iconView;
	public View subtitleView;
	/**
	 * The "uuidFP" configuration value; onCreate loads this user's own avatar only when it is
	 * non-empty.
	 */
	public final String myNumber = Config.getString2("uuidFP");
	/**
	 * Display keys in navigation order, starting with "All"; onNavigationItemSelected indexes this
	 * list and then looks up the Member in memberByKey.
	 */
	public final ArrayList memberKeys = new ArrayList();
	/**
	 * Maps a display name to its Member. Because names are the keys, two members with the same
	 * name both get entries in memberKeys but resolve to the later Member.
	 */
	public final HashMap memberByKey = new HashMap();
	/**
	 * Member photos keyed by member uuid, filled in onCreate.
	 */
	public final HashMap memberBitmaps = new HashMap();
	/**
	 * Member names keyed by uuid; getView uses it to label incoming rows with the sender's name.
	 */
	public final HashMap memberNames = new HashMap();
	public final Resources resources = FamilyContant.appContext.getResources();
	/**
	 * Holders whose row created a MediaPlayer. stopAllMedia releases their players; the list
	 * itself is only emptied in onCreate.
	 */
	public final ArrayList playingHolders = new ArrayList();

	/**
	 * The conversation key: a member uuid, the family id for the group thread, or "TiQuery". It is
	 * static, so it is shared by every instance and by the static helpers.
	 */
	public static String currentNumber = Config.getFamilyId();

	public String mFamilyId = Config.getFamilyId();
	public String contactName = "";
	public MessengerConversationActivity currentActivity = null;
	public Bitmap mMyAvatar = null;
	public Bitmap mContactAvatar = null;
	public Bitmap mLargeContactAvatar = null;
	public UserEntryListView mUserEntry = null;
	public EditText searchInput = null;
	public RecordsAdapter recordsAdapter = null;
	/**
	 * When non-empty at onCreate, the search box starts open; showSearch and hideSearch both reset
	 * it to "".
	 */
	public static String searchFilter = "";

	/**
	 * Each edit re-runs the adapter's PTypeFilter with the new text, so the list narrows as the
	 * user types.
	 */
	public final TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence searchFor, int start, int before, int count) {
			if (recordsAdapter != null) {
				recordsAdapter.getFilter().filter(searchFor.toString());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};

	/**
	 * The list behind recordsAdapter, oldest message first. fillData replaces it with a new list
	 * on every reload, and onDestroy clears it and sets it to null.
	 */
	public ArrayList messages = null;
	public AppCompatEditText messageInput = null;

	// manage scroll state
	public int mLastScrollPosition = -1;
	/**
	 * -1 means no position has been saved; onResume, handler2 and onRestoreInstanceState only
	 * restore the position when it is not -1.
	 */
	public int mFirstScrollPosition = -1;
	/**
	 * Pixel offset of the first visible row's top edge, passed to setSelectionFromTop together
	 * with mFirstScrollPosition.
	 */
	public int mLastTopPosition = 0;
	/**
	 * Number of newest rows fillData loads. The load-more header adds 50 each time, for example
	 * 50, then 100, then 150.
	 */
	public int pageSize = 50;

	/**
	 * Header button that is created lazily in fillData and only attached when a query returned
	 * exactly pageSize rows.
	 */
	public Button loadMoreButton = null;

	public class SentBrodcastReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "PMSG ==> sent report Intent: " + intent);
			}
			intent.getAction();
			throw null;
		}
	}

	/**
	 * Handles the results of the pickers started from the options menu: request 1 is the camera, 2
	 * the audio recorder, 4 the gallery, 5 the audio picker, 6 the contact picker and 7 the file
	 * picker. Each media branch copies or reuses the file, stores a type 129 message with a
	 * subType (1 image, 2 audio, 5 file), then starts an UploadMediaFile for it.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		Shortcuts.log(new StringBuilder().append(toString()).append("onActivityResult: requestCode:").append(requestCode)
				.append(", mNumber:").append(currentNumber).append(", mOutputFile:"), outputFileUri, 4);

		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {

				// A camera started with EXTRA_OUTPUT may return no data Uri, so the Uri saved by
				// the camera menu action in outputFileUri is used instead.
				Uri uri = ((result != null) ? result.getData() : null);

				if (uri == null) {
					if (outputFileUri != null) {
						uri = Uri.parse(outputFileUri);
					}
				}

				final DocumentFile file;
				if (outputFileUri != null) {
					file = DocumentFile.fromSingleUri(currentActivity, uri);
				} else {
					file = null;
				}
				if (LogWriter.isLoggable(Log.INFO)) {
					LogWriter.log(Log.DEBUG, " URI : " + uri + " , file exists : " + file.exists());
				}

				if (uri != null) {
					// timestampExtra carries the file size in bytes; getView later shows it
					// divided by 1024 as "KB".
					final SMSData selectedFile = new SMSData(System.currentTimeMillis(), "", 129);
					selectedFile.contact = currentNumber;
					// attachment is stored as the _msgtype column, and the family thread in
					// fillData selects only rows whose _msgtype is 'all', so this marks the
					// message as belonging to the group conversation.
					if (selectedFile.contact.equalsIgnoreCase(Config.getFamilyId())) {
						selectedFile.attachment = "all";
					}
					selectedFile.sender = outputFileUri;

					selectedFile.subType = 1;
					selectedFile.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(outputFileUri));

					selectedFile.timestampExtra = file.length();
					selectedFile.status = 3;
					// The id returned by the insert becomes messageId, which UploadFileManager
					// lookups and updateMessageType use later to find this row.
					selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);

					final UploadMediaFile uploadobject = new UploadMediaFile("/agtalk/", file, selectedFile, false);
					uploadobject.execute();
				}

			} else if (LogWriter.isLoggable(Log.DEBUG)) {
				Shortcuts.log("Unknown Activity Result from mediaImport: ", resultCode, Log.DEBUG);
			}

		}
		// getContactPhoneNumbers returns one number or a comma-separated list. With several
		// numbers the user picks some in a dialog and they are appended to the input as "a, b, ";
		// with one number a contact card text is built instead.
		if (requestCode == 6 && resultCode == RESULT_OK && result != null && result.getData() != null) {
			messageInput.setText("");
			String dest = PhoneNumberUtils.stripSeparators(net.zaldavik.android.msg.Helper.getContactPhoneNumbers(result.getData(), this));
			if (dest.contains(",")) {
				final ArrayList selectedNumbers = new ArrayList();
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle(2131952398);

				final String[] choiceList = dest.split(",");
				CharSequence[] items = new CharSequence[choiceList.length];
				for (int i = 0; i < choiceList.length; i++) {
					items[i] = choiceList[i];
				}

				alert.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
						if (isChecked) {
							// selectedNumbers keeps the numbers in the order they were ticked;
							// unticking removes the first equal entry.
							selectedNumbers.add(choiceList[which]);
						} else {
							selectedNumbers.remove(choiceList[which]);
						}
					}
				});
				alert.setPositiveButton(getString(2131952250), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String tmpNumber = "";
						for (Object selectedVal : selectedNumbers) {
							tmpNumber += selectedVal + ", ";
						}
						messageInput.setText(messageInput.getText() + tmpNumber);
					}
				});
				alert.create().show();
			} else {

				// The input is filled with a two-line "Name : ... / Number : ..." card. When a
				// contact name is found, the card is sent at once through the same path as the
				// send button; otherwise it stays in the input for the user to edit.
				String name = net.zaldavik.android.msg.Helper.getContactName(this, dest);
				messageInput.setText("Name : " + name + "\n" + "Number : " + dest);
				if (!TextUtils.isEmpty(name)) {
					final String smstext = messageInput.getText().toString().trim();
					if (LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.log(Log.DEBUG,
								StringConcat.builder("smstext = ", smstext, " length = ").append(smstext.length()).toString());
					}
					long timestamp = System.currentTimeMillis();
					final SMSData selectedFile = new SMSData(timestamp, smstext, 1);
					selectedFile.status = sendMode;
					selectedFile.contact = currentNumber;

					if (selectedFile.contact.equalsIgnoreCase(mFamilyId)) {
						selectedFile.attachment = "all";
					}
					selectedFile.type = 3;
					selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);
					recordsAdapter.add(selectedFile);
					recordsAdapter.notifyDataSetChanged();
					if (LogWriter.isLoggable(Log.DEBUG)) {
						Shortcuts.log(new StringBuilder("android_im_button :: mNumber : ").append(currentNumber).append(", type : "),
								selectedFile.type, 3);
					}
					final AsyncSendSMS task = new AsyncSendSMS(selectedFile);
					task.execute();

					ensureList();
					listView.setSelection(messages.size() - 1);
					messageInput.setText("");
				}
			}
		}
		// The recorder returns its file path in the "output" extra. The recording is copied into
		// the audio directory, and the temporary file is only scheduled for deletion when the
		// process exits.
		if (requestCode == 2 && result != null) {
			Uri srcUri = Uri.parse(result.getStringExtra("output"));
			if (srcUri != null) {
				DocumentFile dstFile = net.zaldavik.android.msg.Helper.getAudioDir().createFile("audio/*", new File(srcUri.getPath()).getName());
				try {
					net.zaldavik.android.msg.Helper.copyUri(srcUri, dstFile.getUri());
					new File(srcUri.getPath()).deleteOnExit();
				} catch (Exception e) {
				}

				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "Recorded audio size :: " + dstFile.length() / 1024 + " KB");
				}

				final SMSData selectedFile = new SMSData(System.currentTimeMillis(), "", 129);

				selectedFile.contact = currentNumber;
				if (selectedFile.contact.equalsIgnoreCase(Config.getFamilyId())) {
					selectedFile.attachment = "all";
				}
				String pcknme = getApplicationContext().getPackageName() + ".provider";
				// sender holds a FileProvider content Uri built from the copied file's path;
				// getView and the media click handler later parse this string to play or open the
				// file.
				selectedFile.sender = FileProvider.getUriForFile(this, pcknme, new File(dstFile.getUri().getPath())).toString();
				selectedFile.subType = 2;
				selectedFile.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(dstFile.getName()));
				selectedFile.timestampExtra = dstFile.length();
				selectedFile.status = 3;
				selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);

				final UploadMediaFile uploadobject = new UploadMediaFile("/agtalk/", dstFile, selectedFile, false);
				uploadobject.execute();

			}
		} else if (requestCode == 5 && result != null && result.getData() != null) {
			// Sent audio from storage
			Uri srcUri = result.getData();
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "Pick audio : " + srcUri + " , " + URLUtil.guessFileName(srcUri.toString(), null, null));
			}
			if (srcUri != null) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "Pick audio : " + srcUri);
				}
				// The picked audio keeps its MIME type but gets the name "Audio_" plus the current
				// milliseconds, so repeated picks of the same source do not clash.
				final DocumentFile source = DocumentFile.fromSingleUri(currentActivity, srcUri);
				final DocumentFile destFile = net.zaldavik.android.msg.Helper.getAudioDir().createFile(source.getType(), "Audio_" + System.currentTimeMillis());

				try {
					net.zaldavik.android.msg.Helper.copyUri(source.getUri(), destFile.getUri());
				} catch (Exception e) {
				}

				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "Pick audio size :: " + destFile.length() / 1024 + " KB");
				}

				final SMSData selectedFile = new SMSData(System.currentTimeMillis(), "", 129);

				selectedFile.contact = currentNumber;
				if (selectedFile.contact.equalsIgnoreCase(Config.getFamilyId())) {
					selectedFile.attachment = "all";
				}

				String pcknme = getApplicationContext().getPackageName() + ".provider";
				selectedFile.sender = FileProvider.getUriForFile(this, pcknme, new File(destFile.getUri().getPath())).toString();
				selectedFile.subType = 2;
				selectedFile.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(destFile.getName()));
				selectedFile.timestampExtra = destFile.length();
				selectedFile.status = 3;
				selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);

				final UploadMediaFile uploadobject = new UploadMediaFile("/agtalk/", destFile, selectedFile, false);
				uploadobject.execute();

			}
		} else if (requestCode == 4 && result != null && result.getData() != null) {
			Uri srcUri = result.getData();
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "Image uri : " + srcUri);
			}
			if (srcUri != null) {
				// The whole gallery branch is inside one try, so any failure here drops the image
				// without a message to the user.
				try {
					final DocumentFile source = DocumentFile.fromSingleUri(currentActivity, srcUri);
					if (LogWriter.isLoggable(Log.INFO)) {
						LogWriter.log(Log.DEBUG, MessengerConversationActivity.class.getCanonicalName() + " :: imageFilePath : " + source.getUri().getPath() + " , " + source.exists());
					}
					// The gallery copy is named "TiImage_" plus the current milliseconds and keeps
					// the MIME type reported for the source.
					final DocumentFile destFile = Helper.getImageDirectory().createFile(source.getType(), "TiImage_" + System.currentTimeMillis());

					try {
						net.zaldavik.android.msg.Helper.copyUri(source.getUri(), destFile.getUri());
					} catch (Exception e) {
					}

					if (LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.log(Log.DEBUG, "Gallery photo size :: " + destFile.length() / 1024 + " KB");
					}

					final SMSData selectedFile = new SMSData(System.currentTimeMillis(), "", 129);

					selectedFile.contact = currentNumber;
					if (selectedFile.contact.equalsIgnoreCase(Config.getFamilyId())) {
						selectedFile.attachment = "all";
					}

					String pcknme = currentActivity.getApplicationContext().getPackageName() + ".provider";
					selectedFile.sender = FileProvider.getUriForFile(currentActivity, pcknme, new File(destFile.getUri().getPath())).toString();
					selectedFile.subType = 1;
					selectedFile.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(destFile.getName()));
					selectedFile.timestampExtra = destFile.length();
					selectedFile.status = 3;
					selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);

					// start Upload Service
					final UploadMediaFile uploadobject = new UploadMediaFile("/agtalk/", destFile, selectedFile, false);
					uploadobject.execute();

				} catch (Exception e) {
				}
			}

		} else if (requestCode == 7 && result != null && result.getData() != null) {
			Uri srcUri = result.getData();
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "File uri : " + srcUri);
			}
			if (srcUri != null) {
				final DocumentFile source = DocumentFile.fromSingleUri(currentActivity, srcUri);
				final DocumentFile fileDir = net.zaldavik.android.msg.Helper.getAudioDir();
				final String sourceType = source.getType();
				final long timestamp = System.currentTimeMillis();
				// The display name from OpenableColumns is appended after "TiFile_<millis>.", so
				// the picked name, including its extension, ends the new file name and drives the
				// MIME lookup below.
				Cursor cursor = getContentResolver().query(srcUri, null, null, null, null);
				int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
				cursor.moveToFirst();
				final DocumentFile destFile = fileDir.createFile(sourceType, "TiFile_" + timestamp + "." + cursor.getString(nameIndex));

				try {
					net.zaldavik.android.msg.Helper.copyUri(source.getUri(), destFile.getUri());

					if (LogWriter.isLoggable(Log.DEBUG)) {
						LogWriter.log(Log.DEBUG, "File size :: " + destFile.length() / 1024 + " KB");
					}

				} catch (Exception e) {
				}

				final SMSData selectedFile = new SMSData(System.currentTimeMillis(), "", 129);

				selectedFile.contact = currentNumber;
				if (selectedFile.contact.equalsIgnoreCase(Config.getFamilyId())) {
					selectedFile.attachment = "all";
				}

				String pcknme = currentActivity.getApplicationContext().getPackageName() + ".provider";
				selectedFile.sender = FileProvider.getUriForFile(currentActivity, pcknme, new File(destFile.getUri().getPath())).toString();
				selectedFile.subType = 5;

				String fileSubject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(destFile.getName()));
				selectedFile.subject = fileSubject;

				// A file whose extension has no known MIME type is rejected with a toast before
				// anything is stored. The copy already made stays in the directory, and the return
				// also skips the scroll at the end of this method.
				if (fileSubject == null || TextUtils.isEmpty(fileSubject)) {
					Toast.makeText(this, 2131952515, Toast.LENGTH_LONG).show();
					return;
				}

				// The visible text becomes the extension followed by " file", for example "pdf
				// file".
				selectedFile.text = MMSHelper.getFileExtension(destFile.getName()) + " file";
				selectedFile.timestampExtra = destFile.length();
				selectedFile.status = 3;
				selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);

				final UploadMediaFile uploadobject = new UploadMediaFile("/agtalk/", destFile, selectedFile, false);
				uploadobject.execute();

			}
		}

		// After any result the list is scrolled to its last row. The scroll is posted so it runs
		// after the list has laid out the current adapter.
		ensureList();
		if (listView != null) {
			ensureList();
			listView.post(new Runnable() {
				@Override
				public void run() {
					ensureList();
					listView.setSelectionFromTop(messages.size() - 1, 0); // Scroll to last item
				}
			});
		}
	}

	/**
	 * Clearing the text here makes searchWatcher filter with an empty string, which restores the
	 * full message list in the adapter.
	 */
	public final void showSearch() {
		searchInput.setVisibility(View.VISIBLE);
		searchInput.requestFocus();
		searchInput.setText("");
		ensureList();
		listView.setTextFilterEnabled(true);
		searchFilter = "";
		setSoftInputVisible(this, searchInput, true);
	}

	/**
	 * Hides the box, resets the filter text through searchWatcher and closes the keyboard.
	 */
	public final void hideSearch() {
		searchInput.setVisibility(View.GONE);
		searchInput.setText("");
		searchFilter = "";
		ensureList();
		listView.setTextFilterEnabled(false);
		setSoftInputVisible(this, searchInput, false);
	}

	/**
	 * SHOW_FORCED opens the keyboard even when the user has not touched the field; hiding goes
	 * through the field's window token.
	 */
	public static void setSoftInputVisible(Context context, EditText input, boolean focus) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (focus) {
			imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}

	/**
	 * Keeps the first and last visible positions and the top pixel of the first child. For
	 * example, first visible 12 with top -30 restores row 12 scrolled 30 pixels above the list
	 * top.
	 */
	public final void saveScrollState() {
		mFirstScrollPosition = listView.getFirstVisiblePosition();
		mLastScrollPosition = listView.getLastVisiblePosition();
		View v = listView.getChildAt(0);
		mLastTopPosition = (v == null) ? 0 : v.getTop();
	}

	/**
	 * The first back press closes an open search box. A later one stops audio playback and
	 * navigates to the parent activity.
	 */
	@Override
	public final void onBackPressed() {
		setSoftInputVisible(this, messageInput, false);
		if (searchInput.getVisibility() == View.VISIBLE) {
			hideSearch();

		} else {
			stopAllMedia();
			NavUtils.navigateUpFromSameTask(this);
			super.onBackPressed();

		}
	}

	/**
	 * Handles clicks for views registered with this activity: the download layout, the media icon,
	 * the send button, the message input (ignored) and the toolbar title, subtitle and icon tagged
	 * in onCreate, which all reach the default branch.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case 2131362180: {
				// download media layout
				final SMSData data = getMessageFromView(v);
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "onClick : download media layout SMSData : " + data);
				}
				if (data != null) {
					// The download layout hides itself. When its tag is a row holder, that row's
					// progress bar is shown and passed to the task so the download can report
					// progress there.
					v.setVisibility(View.GONE);
					UploadMediaFile downloadobject = new UploadMediaFile(null, null, data, false);
					if (v.getTag() instanceof ViewHolder) {

						ProgressBar progressBar = ((ViewHolder) v.getTag()).progressBar;
						progressBar.setVisibility(View.VISIBLE);
						downloadobject.progressBar = progressBar;

					}

					downloadobject.execute();
				}
				break;
			}
			case 2131362216:
				break;
			case 2131362324: {
				// media icon: open link or attached file
				final SMSData data = getMessageFromView(v);
				if (data != null) {
					if (data.subType == 4) {
						String link = "";
						String text = data.text;
						try {
							link = text.substring(text.indexOf("http"), text.length());
							int spaceIndex = link.indexOf(' ');
							if (spaceIndex >= 0) {
								link = link.substring(0, spaceIndex);
							}
						} catch (Exception e) {
							LogWriter.logException(e);
						}
						if (!TextUtils.isEmpty(link)) {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(link));
							startActivity(intent);
						}
						break;
					}
					// Other media with a stored file is opened with ACTION_VIEW through a
					// FileProvider Uri, with the MIME type taken from the extension of the sender
					// string.
					if (!TextUtils.isEmpty(data.sender)) {
						DocumentFile file = ViewImages.getMediaFile(this, data);
						if (file != null) {
							String pcknme = getApplicationContext().getPackageName() + ".provider";
							Uri uri = FileProvider.getUriForFile(this, pcknme, new File(file.getUri().getPath()));
							intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setDataAndType(uri,
									MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(data.sender)));
							startActivity(intent);
						}
					}
				}
				break;
			}
			case 2131362897:
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "android_im_button :: onclick : ");
				}
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "button mSendMessage : " + messageInput.getText().toString());
				}

				// The raw text must be non-empty and the trimmed text as well, so whitespace-only
				// input is only logged.
				if (!TextUtils.isEmpty(messageInput.getText().toString())) {
					final String smstext = messageInput.getText().toString().trim();
					if (TextUtils.isEmpty(smstext)) {
						if (LogWriter.isLoggable(Log.DEBUG)) {
							LogWriter.log(Log.DEBUG, "tmpSMSText = null");
						}
					} else {
						if (LogWriter.isLoggable(Log.DEBUG)) {
							LogWriter.log(Log.DEBUG,
									StringConcat.builder("smstext = ", smstext, " length = ").append(smstext.length()).toString());
						}
						long timestamp = System.currentTimeMillis();
						final SMSData selectedFile = new SMSData(timestamp, smstext, 1);
						selectedFile.status = sendMode;
						selectedFile.contact = currentNumber;

						if (selectedFile.contact.equalsIgnoreCase(mFamilyId)) {
							selectedFile.attachment = "all";
						}
						// Messages in the TiQuery thread are tagged "feedback", which is the only
						// _msgtype fillData selects for that thread.
						if (currentNumber.equals("TiQuery")) {
							selectedFile.attachment = "feedback";
						}

						selectedFile.type = 3;
						// TiQuery feedback must be 15 to 1000 characters after trimming. For
						// example, a 14-character text shows a toast and is neither stored nor
						// sent.
						if (currentNumber.equals("TiQuery")) {
							int length = smstext.length();
							if (length < 15) {
								Toast.makeText(this, 2131951945, Toast.LENGTH_LONG).show();
								return;
							} else if (length > 1000) {
								Toast.makeText(this, 2131951944, Toast.LENGTH_LONG).show();
								return;
							}
						}
						// The message is stored and added to the adapter before sending, so it
						// appears at once with type 3 while the send runs in the background.
						selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);
						recordsAdapter.add(selectedFile);
						recordsAdapter.notifyDataSetChanged();
						if (currentNumber.equals("TiQuery")) {
							new SendFeedback(selectedFile).execute();
						} else {
							if (LogWriter.isLoggable(Log.DEBUG)) {
								Shortcuts.log(new StringBuilder("android_im_button :: mNumber : ").append(currentNumber).append(", type : "),
										selectedFile.type, 3);
							}
							final AsyncSendSMS task = new AsyncSendSMS(selectedFile);
							task.execute();
						}

						ensureList();
						listView.setSelection(messages.size() - 1);
						messageInput.setText("");
					}
				}
				break;
			// Header clicks do nothing in the TiQuery and family threads. Title or subtitle opens
			// member information only when this user's own last location is known, because the
			// activity is started inside that check.
			default:
				Shortcuts.log(new StringBuilder("mNumber : "), currentNumber, Log.DEBUG);
				if (currentNumber.equals("TiQuery") || currentNumber.equals(Config.getFamilyId())) {
					break;
				}
				if (v.getTag().equals("tagTitle") || v.getTag().equals("tagSubTitle")) {
					intent = new Intent(this, MemberInformationActivity.class);
					intent.putExtra("MEMBER_UUID", currentNumber);

					LatLng latLng = GetLocations.findLastLatLng(Config.getString2("uuidFP"));
					if (latLng != null) {
						intent.putExtra("CURRENT_LAT", latLng.latitude);
						intent.putExtra("CURRENT_LNG", latLng.longitude);
						startActivity(intent);
					}
				} else if (v.getTag().equals("tagIcon")) {
					intent = new Intent(this, ProfileImageActivity.class);
					intent.putExtra("memberID", currentNumber);
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Sends one stored text message over HTTP in the background. The outcome is only logged;
	 * neither the message's type nor its status is changed here.
	 */
	public class AsyncSendSMS extends AsyncTask<Object, Void, Object> {
		public SMSData sms = null;

		public AsyncSendSMS(SMSData selectedFile) {
			sms = selectedFile;
		}

		@Override
		public final Object doInBackground(Object... params) {
			if (LogWriter.isLoggable(Log.DEBUG)) {
				Shortcuts.log(new StringBuilder("sendSMS ==> mNumber : ").append(sms.contact).append(", type : "), sms.type, Log.DEBUG);
			}
			if (sendMode == 3) {
				Context applicationContext = currentActivity.getApplicationContext();
				if (LogWriter.isLoggable(Log.DEBUG)) {
					Shortcuts.log(new StringBuilder("sendFBMessage :: mNumber : ").append(sms.contact).append(", type : "), sms.type, Log.DEBUG);
				}
				if (new HTTPTransport(applicationContext).sendSmsData(sms) && LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "sendFBMessage :: sendMessage");
				}
			}
			return null;
		}

		@Override
		public final void onPostExecute(Object result) {
			super.onPostExecute(result);

		}
	}

	@Override
	public final void onConfigurationChanged(Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);

		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "onConfigurationChanged");
		}
	}

	/**
	 * Download layouts carry the row holder as their tag, while media icons and message texts
	 * carry the SMSData itself; any other tag yields null.
	 */
	public static SMSData getMessageFromView(View v) {
		SMSData selectedFile = null;
		if (v.getTag() instanceof ViewHolder) {
			selectedFile = ((ViewHolder) v.getTag()).data;
		} else if (v.getTag() instanceof SMSData) {
			selectedFile = (SMSData) v.getTag();
		}
		return selectedFile;
	}

	/**
	 * Adapter over the same list object as messages (items) plus visibleItems, which is either
	 * that list or the last filter result. getCount, getItemViewType and getView all read
	 * visibleItems, so an active search changes what positions refer to.
	 */
	public class RecordsAdapter extends ArrayAdapter<SMSData> implements View.OnLongClickListener, View.OnClickListener {
		// The enclosing activity, for the click listeners RecordsAdapter$2 and $3.
		public final MessengerConversationActivity outer = MessengerConversationActivity.this;
		public PTypeFilter filter;
		public SparseBooleanArray selectedPositions = new SparseBooleanArray();
		public final ArrayList items;
		public ArrayList visibleItems;

		public class PTypeFilter extends Filter {
			@Override
			public final FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList filteredItems = new ArrayList();

				if (constraint != null && constraint.toString().length() > 0) {

					for (int i = 0; i < items.size(); i++) {
						SMSData item = (SMSData) items.get(i);
						if (item.text.toLowerCase().contains(constraint.toString().toLowerCase())) {
							filteredItems.add(item);
						}
					}
					results.values = filteredItems;
					results.count = filteredItems.size();
				} else {
					synchronized (items) {

						results.values = items;
						results.count = items.size();
					}
				}
				return results;
			}

			@Override
			public final void publishResults(CharSequence constraint, FilterResults results) {
				// Swapping visibleItems and notifying is all that changes, so clearing the search
				// restores every item without reloading.
				visibleItems = (ArrayList) results.values;
				notifyDataSetChanged();
			}
		}

		public RecordsAdapter(Context context, ArrayList items) {
			super(context, 2131558480, items);
			this.items = items;
			this.visibleItems = items;
			setNotifyOnChange(false); // we notify on change ourself
		}

		@Override
		public final int getCount() {
			return visibleItems.size();
		}

		@Override
		public final int getViewTypeCount() {
			// ListView needs every getItemViewType result to lie in 0 to 5, so
			// SMSData.getLayoutType must stay in that range.
			return 6;
		}

		@Override
		public final int getItemViewType(final int position) {
			return ((SMSData) visibleItems.get(position)).getLayoutType();
		}

		@Override
		public final void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "notifyDataSetChanged()");
			}
		}

		@Override
		public final Filter getFilter() {
			if (filter == null) {
				filter = new PTypeFilter();
			}

			return filter;
		}

		/**
		 * Builds a holder and inflates a layout only for a new row, then binds text, media, time
		 * and status for both new and recycled rows. Layout types 0, 2 and 4 use the left bubble
		 * and a sender label; 1, 3 and 5 use the right bubble. Types 2 to 5 add a media icon and
		 * progress bar; 4 and 5 add the audio seek bar and timers; 1, 3 and 5 add a status icon.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View rowView;

			long l1 = System.currentTimeMillis();
			// Guards positions past the end of visibleItems, which can happen when a filter has
			// just shortened the list.
			if (position > visibleItems.size() - 1) {
				return null;
			}
			if (convertView == null) {
				// The bubble backgrounds depend on the current theme resource.
				int msg_right = BaseAppCompatActivity.themeResId == 2132017827 ? 2131231227 : 2131231226;
				int msg_left = BaseAppCompatActivity.themeResId == 2132017827 ? 2131231247 : 2131231246;
				SMSData data = (SMSData) visibleItems.get(position);
				final ViewHolder holder;
				if (convertView == null) {
					final int row_type = data.getLayoutType();
					holder = new ViewHolder();

					if (LogWriter.isLoggable(Log.DEBUG)) {
						Shortcuts.log("row_type ::-->> ", row_type, Log.DEBUG);
					}

					if (row_type == 0) {

						final LayoutInflater inflater = (LayoutInflater) MessengerConversationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(2131558483, parent, false);

						holder.data = data;
						holder.timeText = (TextView) rowView.findViewById(2131363040);
						holder.messageText = (TextView) rowView.findViewById(2131363037);
						holder.senderText = (TextView) rowView.findViewById(2131363038);
						LinearLayout messageLayout = (LinearLayout) rowView.findViewById(2131362947);
						messageLayout.setBackgroundResource(msg_left);

					} else if (row_type == 1) {

						final LayoutInflater inflater = (LayoutInflater) MessengerConversationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(2131558486, parent, false);

						holder.data = data;
						holder.timeText = (TextView) rowView.findViewById(2131363040);
						holder.messageText = (TextView) rowView.findViewById(2131363037);
						holder.statusIcon = (ImageView) rowView.findViewById(2131362548);
						holder.senderText = (TextView) rowView.findViewById(2131363038);
						LinearLayout messageLayout = (LinearLayout) rowView.findViewById(2131362947);
						messageLayout.setBackgroundResource(msg_right);
					} else if (row_type == 2) {
						final LayoutInflater inflater = (LayoutInflater) MessengerConversationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(2131558484, parent, false);

						holder.data = data;
						holder.timeText = (TextView) rowView.findViewById(2131363040);
						holder.messageText = (TextView) rowView.findViewById(2131363037);
						holder.mediaIcon = (ImageView) rowView.findViewById(2131362324);
						holder.senderText = (TextView) rowView.findViewById(2131363038);
						holder.progressBar = (ProgressBar) rowView.findViewById(2131362727);
						LinearLayout messageLayout = (LinearLayout) rowView.findViewById(2131362947);
						messageLayout.setBackgroundResource(msg_left);
					} else if (row_type == 3) {
						final LayoutInflater inflater = (LayoutInflater) MessengerConversationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(2131558485, parent, false);

						holder.data = data;
						holder.timeText = (TextView) rowView.findViewById(2131363040);
						holder.messageText = (TextView) rowView.findViewById(2131363037);
						holder.statusIcon = (ImageView) rowView.findViewById(2131362548);
						holder.mediaIcon = (ImageView) rowView.findViewById(2131362324);
						holder.senderText = (TextView) rowView.findViewById(2131363038);
						holder.progressBar = (ProgressBar) rowView.findViewById(2131362727);
						LinearLayout messageLayout = (LinearLayout) rowView.findViewById(2131362947);
						messageLayout.setBackgroundResource(msg_right);
					} else if (row_type == 5) {
						final LayoutInflater inflater = (LayoutInflater) MessengerConversationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(2131558482, parent, false);

						holder.seekBar = (SeekBar) rowView.findViewById(2131361992);
						if (BaseAppCompatActivity.themeResId == 2132017827) {
							holder.seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
						} else {
							holder.seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
						}

						holder.positionText = (TextView) rowView.findViewById(2131361990);
						holder.durationText = (TextView) rowView.findViewById(2131361991);

						holder.data = data;
						holder.timeText = (TextView) rowView.findViewById(2131363040);
						holder.messageText = (TextView) rowView.findViewById(2131363037);
						holder.progressBar = (ProgressBar) rowView.findViewById(2131362727);
						holder.statusIcon = (ImageView) rowView.findViewById(2131362548);
						holder.mediaIcon = (ImageView) rowView.findViewById(2131362324);
						holder.senderText = (TextView) rowView.findViewById(2131363038);
						LinearLayout messageLayout = (LinearLayout) rowView.findViewById(2131362947);

						messageLayout.setBackgroundResource(msg_right);
					} else if (row_type == 4) {
						final LayoutInflater inflater = (LayoutInflater) MessengerConversationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(2131558481, parent, false);

						holder.seekBar = (SeekBar) rowView.findViewById(2131361992);
						if (BaseAppCompatActivity.themeResId == 2132017827) {
							holder.seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
						} else {
							holder.seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
						}
						holder.positionText = (TextView) rowView.findViewById(2131361990);
						holder.durationText = (TextView) rowView.findViewById(2131361991);

						holder.data = data;
						holder.timeText = (TextView) rowView.findViewById(2131363040);
						holder.messageText = (TextView) rowView.findViewById(2131363037);
						holder.progressBar = (ProgressBar) rowView.findViewById(2131362727);
						holder.mediaIcon = (ImageView) rowView.findViewById(2131362324);
						holder.senderText = (TextView) rowView.findViewById(2131363038);
						LinearLayout messageLayout = (LinearLayout) rowView.findViewById(2131362947);
						messageLayout.setBackgroundResource(msg_left);

					} else {
						rowView = convertView;
					}
					// Text colours follow the theme: one colour for the message text under the
					// theme id checked here, otherwise the primary colour for sender names and a
					// second colour for messages.
					if (BaseAppCompatActivity.themeResId == 2132017827) {
						if (holder.messageText != null) {
							holder.messageText.setTextColor(MessengerConversationActivity.this.getResources().getColor(2131100919));
						}
					} else {
						if (holder.senderText != null) {
							holder.senderText.setTextColor(MessengerConversationActivity.this.getResources().getColor(BaseAppCompatActivity.colorPrimary));
						}
						if (holder.messageText != null) {
							holder.messageText.setTextColor(MessengerConversationActivity.this.getResources().getColor(2131099681));
						}
					}

					// The holder travels in the row's tag, so recycled rows of the same view type
					// reuse their looked-up child views.
					rowView.setTag(holder);
				} else {
					((ViewHolder) convertView.getTag()).data = data;
					rowView = convertView;
				}
			} else {
				rowView = convertView;
			}

			final SMSData data = (SMSData) visibleItems.get(position);
			final ViewHolder holder = (ViewHolder) rowView.getTag();
			final int row_type = data.getLayoutType();
			final int type = data.type;

			if (LogWriter.isLoggable(Log.DEBUG)) {
				StringBuilder builder = StringConcat.builder("getyView: ", position, ": message:").append(data.text)
						.append(": type:").append(type).append(": CT:").append(data.subject).append(": msgType:")
						.append(data.attachment).append(", total Size:");
				Shortcuts.logSize(visibleItems, builder, Log.DEBUG);
			}
			final TextView messageText = holder.messageText;
			if (messageText != null) {
				// Sizes come from the "key_font_size" preference with a default of 14; the time
				// text is 3 smaller and the sender label 2 smaller, for example 14, 11 and 12.
				messageText.setTextSize(CommonSettingsActivity.getIntPref(MessengerConversationActivity.this, 14, "key_font_size"));
			}
			final TextView timeText = holder.timeText;
			if (timeText != null) {
				timeText.setTextSize(CommonSettingsActivity.getIntPref(MessengerConversationActivity.this, 14, "key_font_size") - 3);
			}
			final ImageView statusIcon = holder.statusIcon;
			final ImageView mediaIcon = holder.mediaIcon;

			// Call entries get fixed labels by side: right-side rows mark type 7 as outgoing,
			// left-side rows mark 6 and 8 as incoming and missed. This overwrites data.text in
			// memory.
			if (row_type != 0 && row_type != 2 && row_type != 4) {
				if (type == 7) {
					data.text = ":==| Outgoing Call";
				}
			} else {
				if (type == 6) {
					data.text = ":==> Incoming Call";
				} else if (type == 8) {
					data.text = ":==X Miss Call";
				}

				if (holder.senderText != null) {
					if (currentNumber.equals("TiQuery")) {
						holder.senderText.setText("Team Hearthly");
					} else {
						// In the family thread each row's contact is its own _number (set in
						// fillData), so the label is the actual sender's name from memberNames.
						holder.senderText.setText((CharSequence) memberNames.get(data.contact));
					}
					holder.senderText.setTextSize(CommonSettingsActivity.getIntPref(MessengerConversationActivity.this, 14, "key_font_size") - 2);
				}
			}

			final long l2 = System.currentTimeMillis();

			messageText.setTag(data);

			// Types 128 to 135 are the media message types; only they show the media icon and the
			// download area.
			if (type >= 128 && type <= 135) {
				if (mediaIcon != null) {
					mediaIcon.setOnClickListener(this);
					mediaIcon.setTag(data);
					mediaIcon.setVisibility(View.VISIBLE);
					// For audio, a temporary MediaPlayer reads the duration on each bind. For
					// example, 125000 ms gives 125 seconds, shown as "02:05".
					if (data.subType == 2) {

						try {
							MediaPlayer player = MediaPlayer.create(MessengerConversationActivity.this, Uri.parse(data.sender));
							int duration = player.getDuration() / 1000;
							player.release();

							int minutes = duration / 60;
							int seconds = duration % 60;
							if (LogWriter.isLoggable(Log.INFO)) {
								LogWriter.log(Log.DEBUG, "Audio duration : " + seconds + " sec");
							}
							holder.durationText.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
						} catch (Exception e) {

							LogWriter.logException(e);

						}
						// Tapping the audio icon pauses a playing player. Otherwise it resumes the
						// existing player or, when there is none, stops all other playback,
						// creates a player, registers it in playingHolders and sets the seek bar
						// maximum in milliseconds to match getCurrentPosition.
						mediaIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (holder.mediaPlayer != null && holder.mediaPlayer.isPlaying()) {
									holder.mediaPlayer.pause();
									updatePlayback(holder);
									return;
								}
								if (holder.mediaPlayer == null) {
									stopAllMedia();
									try {
										holder.mediaPlayer = MediaPlayer.create(MessengerConversationActivity.this, Uri.parse(data.sender));
									} catch (Exception e) {
										LogWriter.logException(e);
									}
									if (holder.mediaPlayer == null) {
										return;
									}
									playingHolders.add(holder);
									// On completion the row is reset through onMediaCompletion and
									// the player is released and set to null, so the next tap
									// creates a fresh player.
									holder.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(MediaPlayer mediaPlayer) {
											onMediaCompletion(holder);
											if (holder.mediaPlayer == null) {
												return;
											}
											try {
												holder.mediaPlayer.release();
											} catch (Exception ignore) {
											}
											holder.mediaPlayer = null;
										}
									});
									holder.seekBar.setMax(holder.mediaPlayer.getDuration());
								}
								holder.mediaPlayer.start();
								updatePlayback(holder);
							}
						});

					} else if (!net.zaldavik.android.msg.Helper.setMediaThumbnail(currentActivity, mediaIcon, data)) {
						mediaIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								stopAllMedia();
							}
						});
					}
				}
				final View downloadLayout = (LinearLayout) rowView.findViewById(2131362180);
				final TextView downloadSize = (TextView) rowView.findViewById(2131362181);

				downloadLayout.setVisibility(View.GONE);
				downloadSize.setVisibility(View.GONE);

				// Media types 133 and 134 mark media still to be fetched (130 is a failed send).
				// 132 always becomes 131. For 133 or 134 with a subType other than 1, 2 or 5, the
				// type becomes 131, since nothing here can be downloaded. Each change is also
				// written with updateMessageType, so it survives the next fillData.
				final int currentType = data.type;
				if (currentType != 133 && currentType != 134) {
					if (currentType == 132) {
						data.type = 131;
						DatabaseInterface.updateMessageType(data.messageId, 131);
					}
				} else {
					if (data.subType != 1 && data.subType != 2 && data.subType != 5) {
						data.type = 131;
						DatabaseInterface.updateMessageType(data.messageId, 131);
					} else if (UploadFileManager.getUploadFile(data.messageId) == null) {
						downloadLayout.setVisibility(View.VISIBLE);

						if (data.timestampExtra > 0) {
							downloadSize.setVisibility(View.VISIBLE);
							downloadSize.setText(data.timestampExtra / 1024 + " KB");
						} else {
							downloadSize.setVisibility(View.GONE);
						}

						downloadLayout.setOnClickListener(MessengerConversationActivity.this);
						downloadLayout.setTag(holder);
					}

					if (data.type == 134) {
						data.type = 133;
						DatabaseInterface.updateMessageType(data.messageId, 133);
					}
				}
				// A running transfer is pointed at this row and message, so its progress updates
				// reach the view currently showing it.
				final UploadMediaFile myFile = UploadFileManager.getUploadFile(data.messageId);
				if (myFile != null) {
					data.bindView(rowView);
					myFile.message = data;
					myFile.updateProgress();
				}
				messageText.setText("[" + MMSHelper.getMediaTypeName(data.subType) + "]");
			} else if (mediaIcon != null) {
				// remove media icon if data is not MMS
				mediaIcon.setVisibility(View.GONE);
			}

			final long l3 = System.currentTimeMillis();

			// serializedMessage is computed once per SMSData and reused on later binds.
			if (data.serializedMessage == null) {
				data.serializedMessage = data.text;
			}
			final long l4 = System.currentTimeMillis();
			messageText.setText(data.serializedMessage);
			if (TextUtils.isEmpty(messageText.getText().toString())) {
				messageText.setVisibility(View.GONE);
			} else
				messageText.setVisibility(View.VISIBLE);
			final long time = data.time;
			final long l5 = System.currentTimeMillis();

			// address is reused to cache the relative time string, with ", " turned into a line
			// break, for example "Yesterday, 10:30 AM" becomes two lines. Because it is cached,
			// the relative text only advances when fillData creates new SMSData objects.
			if (data.address == null) {
				data.address = DateUtils.getRelativeDateTimeString(currentActivity, time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString();
				data.address = data.address.replaceAll(", ", "\n");
			}

			timeText.setText(data.address);

			// Text and media types share icons in pairs: 1 and 128, 5 and 135, 3 and 129, 4 and
			// 130. SendFeedback writes 5 on HTTP 200 and 4 otherwise; every other type gets -1.
			if (statusIcon != null) {
				int icon;
				switch (type) {
					case 1:
					case 128:
						icon = 2131231076;
						break;
					case 5:
					case 135:
						icon = 2131231075;
						break;
					case 3:
					case 129:
						icon = 2131231077;
						break;
					case 4:
					case 130:
						icon = 2131231042;
						break;
					default:
						icon = -1;
						break;
				}
				statusIcon.setImageResource(icon);
			}
			final long l6 = System.currentTimeMillis();
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "Process time: after_load:" + (l2 - l1) + ", after_mms:" + (l3 - l1) + ", after_serialization:" + (l4 - l1) + ", after_smily:" + (l5 - l1)
						+ ", after_data:" + (l6 - l1));
			}
			// Binding the last row of the visible list marks the whole conversation read, and in
			// the TiQuery thread feedback is marked read on every bind.
			if (position == visibleItems.size() - 1) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "getview setAllMsgRead");
				}
				DatabaseInterface.setAllMsgRead(MessengerConversationActivity.this, currentNumber, Config.getFamilyId());
			}

			if (currentNumber.equals("TiQuery")) {
				DatabaseInterface.setAllFeedbackRead(MessengerConversationActivity.this, currentNumber);
			}
			return rowView;
		}

		/**
		 * Builds the option list from the message type: call entries get one option, media types
		 * 131, 128 and 135 get six, failed types 4 and 130 get four, and the rest get five. Only
		 * the first option, which copies data.text to the clipboard, is acted on.
		 */
		@Override
		public final boolean onLongClick(View v) {
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "onLongClick: id[" + v.getId() + "]");
			}
			final SMSData data = getMessageFromView(v);
			saveScrollState();

			final int msgtype = data.type;
			CharSequence[] options;
			if (msgtype == 6 || msgtype == 8 || msgtype == 7) {
				options = new CharSequence[]
						{
								resources.getString(2131951872)
						};
			} else if (msgtype == 131 || msgtype == 128 || msgtype == 135) {
				options = new CharSequence[]
						{
								resources.getString(2131951872),
								resources.getString(2131951959),
								resources.getString(2131951843),
								resources.getString(2131952532),
								resources.getString(2131952419),
								resources.getString(2131951921)
						};
			} else if (msgtype == 4 || msgtype == 130) {
				options = new CharSequence[]
						{
								resources.getString(2131951872),
								resources.getString(2131952369),
								resources.getString(2131951843),
								resources.getString(2131952532)
						};
			} else {
				options = new CharSequence[]
						{
								resources.getString(2131951872),
								resources.getString(2131951959),
								resources.getString(2131951843),
								resources.getString(2131952532),
								resources.getString(2131952419)
						};
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity);

			alert.setTitle(2131952131);
			alert.setItems(options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					if (which == 0) {
						// Copy
						ClipboardManager clipMan = (ClipboardManager) currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						clipMan.setPrimaryClip(ClipData.newPlainText("message", data.text));
					}
				}
			});
			alert.create().show();

			return true;
		}

		/**
		 * Opens ViewImages for the tapped message, passing its id, contact and _msgtype value; it
		 * is the listener the media icon gets first in getView.
		 */
		@Override
		public final void onClick(View v) {
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "Onclick: id[" + v.getId() + "]");
			}
			final SMSData data;

			data = getMessageFromView(v);

			if (data != null) {
				Intent resultIntent = new Intent(currentActivity, ViewImages.class);
				resultIntent.putExtra("msgID", data.messageId);
				resultIntent.putExtra("msgSender", data.contact);
				resultIntent.putExtra("msgType", data.attachment);

				startActivity(resultIntent);
			}

		}
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint({"NewApi"})
	@Override
	public final void onCreate(Bundle paramBundle) {
		// Sets up the window, reads the intent extras, resolves the conversation and its name,
		// builds the toolbar and header click targets, member maps, avatars, ads, search box and
		// input buttons, and stores any shared files as outgoing images. The message list itself
		// is loaded later, in onResume.
		super.onCreate(paramBundle);
		Window window = getWindow();
		View decorView = window.getDecorView();
		WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, decorView);

		// Dark status bar icons are used in light mode and light icons in night mode.
		boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
		if (isNightMode) {
			wic.setAppearanceLightStatusBars(false);
		} else {
			wic.setAppearanceLightStatusBars(true);
		}
		window.setStatusBarColor(getResources().getColor(2131100920));

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but not acquired; updatePlayback acquires it while audio plays, and
		// onMediaCompletion, updatePlayback and onStop release it.
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Hearthly:MsgCon");

		long start = System.currentTimeMillis();
		currentInstance = this;
		playingHolders.clear();
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "onCreate");
		}
		currentActivity = this;

		// An explicit family id different from the active one switches the active family in the
		// database before anything is read.
		if (getIntent().hasExtra("familyid")) {
			mFamilyId = getIntent().getStringExtra("familyid");
			if (mFamilyId != null && !mFamilyId.equals(Config.getFamilyId())) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					Shortcuts.log(new StringBuilder("Family id switch : "), mFamilyId, Log.DEBUG);
				}
				DatabaseInterface.changeActiveFamily(mFamilyId);
			}
		}
		if (getIntent().hasExtra("sms_type") || getIntent().hasExtra("sms_number")) {
			FamilyViewActivity.locationSettingsShown = true;
		}
		final int type = getIntent().getIntExtra("sms_type", 0);
		// A missing "sms_number" extra falls back to the family id, which opens the group
		// conversation.
		currentNumber = getIntent().getStringExtra("sms_number");

		final ArrayList<Uri> sharedImageList;
		sharedImageList = getIntent().getParcelableArrayListExtra("shared_files");
		forwardMessageIds = getIntent().getLongArrayExtra("forward_text");

		if (currentNumber == null) {
			currentNumber = mFamilyId;
		}

		if (LogWriter.isLoggable(Log.DEBUG)) {
			Shortcuts.log("mMyNumber :: ", myNumber, Log.DEBUG);
		}

		// The stored user entry's phone field is used as the contact name. When it is empty, the
		// member name is used, then a fixed label for TiQuery, then "All members".
		this.mUserEntry = net.zaldavik.android.core.DatabaseInterface.findUserByNumber(MessengerConversationActivity.this, currentNumber);
		if (this.mUserEntry == null) {
			this.mUserEntry = new UserEntryListView();
			this.mUserEntry.email = currentNumber;
		}
		if (this.mUserEntry != null) {
			this.contactName = this.mUserEntry.phone;
		}
		if (TextUtils.isEmpty(this.contactName)) {
			this.contactName = GetFamilyMembers.getMemberName(currentNumber, Config.getFamilyId());
		}
		if (TextUtils.isEmpty(this.contactName) && currentNumber.equals("TiQuery")) {
			this.contactName = "Team Hearthly";
		} else if (TextUtils.isEmpty(this.contactName)) {
			this.contactName = "All members";
		}

		ensureList();

		ensureList();

		listView.setDividerHeight(0);
		Toolbar toolbar = (Toolbar) findViewById(2131363012);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(contactName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
		materialShapeDrawable.setTint(getResources().getColor(2131100919));
		toolbar.setNavigationIcon(ContextCompat.getDrawable(currentActivity, 2131231141));
		materialShapeDrawable.setShapeAppearanceModel(materialShapeDrawable.getShapeAppearanceModel().toBuilder()
				.setBottomRightCorner(CornerFamily.ROUNDED, 40.0F)
				.setBottomLeftCorner(CornerFamily.ROUNDED, 40.0F)
				.build());
		toolbar.setBackground(materialShapeDrawable);
		toolbar.setTitleTextColor(getResources().getColor(2131099681));
		toolbar.setSubtitleTextColor(getResources().getColor(2131099681));
		if (!currentNumber.equals("TiQuery")) {
			getSupportActionBar().setSubtitle(Helper.getFamilyNameById(Config.getFamilyId()));
		}
		View viewById = findViewById(2131362395);
		int primaryColor = getResources().getColor(BaseAppCompatActivity.colorPrimary);
		viewById.setBackgroundColor(primaryColor);

		Bitmap memberPhoto = GetFamilyMembers.getMemberPhoto(currentNumber, Config.getFamilyId());

		// The TiQuery and family threads replace the member photo with fixed drawables scaled to
		// 50 dp before it is rounded into the toolbar icon.
		if (currentNumber.equals("TiQuery")) {
			memberPhoto = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(FamilyContant.appContext.getResources(), 2131231298), Helper.dpToPx(50), Helper.dpToPx(50), true);

		} else if (currentNumber.equalsIgnoreCase(Config.getFamilyId())) {

			Bitmap icon = Helper.getDrawableBitmap(2131231008);

			memberPhoto = Bitmap.createScaledBitmap(icon, Helper.dpToPx(50), Helper.dpToPx(50), true);

		}
		if (memberPhoto != null) {

			Bitmap myimage2 = FamilyViewActivity.roundBitmapWithBorder(memberPhoto, 0, 70, 10, FamilyContant.appContext);
			BitmapDrawable contactPulseButtonBackground = new BitmapDrawable(resources, myimage2);
			getSupportActionBar().setIcon(contactPulseButtonBackground);
		}

		// The toolbar's title, subtitle and icon views are found by child position (0, 2 and 3)
		// under the content root and tagged, so their clicks reach the default branch of onClick.
		// If the view tree differs, the exception is only logged.
		try {
			final ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			final ViewGroup innerRoot;
			innerRoot = (ViewGroup) root.getChildAt(0);
			final ViewGroup actionBarHolder = (ViewGroup) innerRoot.getChildAt(0);
			if (actionBarHolder != null) {

				titleView = actionBarHolder.getChildAt(0);

				iconView = actionBarHolder.getChildAt(3);

				subtitleView = actionBarHolder.getChildAt(2);

				if (iconView != null) {
					iconView.setTag("tagIcon");
					iconView.setOnClickListener(this);
				}
				if (titleView != null) {
					titleView.setTag("tagTitle");
					titleView.setOnClickListener(this);
				}

				if (subtitleView != null) {
					subtitleView.setTag("tagSubTitle");
					subtitleView.setOnClickListener(this);
				}

			}
		} catch (Exception e) {
			LogWriter.logException(e);

		}

		ensureList();
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		ensureList();
		// Checked rows are tracked by position in selectedItems; the action mode shows no items
		// and handles no clicks.
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				if (checked) {
					selectedItems.put(position, checked);
				} else {
					selectedItems.delete(position);

				}

			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				actionMode = mode;
				selectedItems = new SparseBooleanArray();
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				selectedItems.clear();
				actionMode = null;
			}
		});
		final ArrayList keys = memberKeys;
		final HashMap memberByKeyList = memberByKey;
		keys.clear();
		memberByKeyList.clear();

		// The "All" entry comes first and maps to a Member whose uuid is the family id, so
		// navigation index 0 opens the group thread.
		keys.add("All");

		Member allMember = new Member();
		allMember.name = "All";
		allMember.uuid = mFamilyId;

		memberByKeyList.put("All", allMember);

		Bitmap imageBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(currentActivity.getResources(), 2131231298), Helper.dpToPx(40), Helper.dpToPx(40), true);

		ArrayList<Member> memberList = new ArrayList<Member>();
		memberList = GetFamilyMembers.getMemberList(Config.getFamilyId());
		if (memberList != null && memberList.size() > 0) {

			int unreadSmsCountNumber;
			String memberName2;
			String memberNumber2;
			Bitmap memberPhoto2;

			// Each family member adds its name to memberKeys and its Member, photo and name to the
			// maps. The unread count is only logged.
			for (Member member : memberList) {
				memberName2 = member.name;
				memberNumber2 = member.uuid;
				memberPhoto2 = member.getPhoto();
				unreadSmsCountNumber = DatabaseInterface.getMessageCount(memberNumber2);
				if (LogWriter.isLoggable(Log.DEBUG)) {
					Shortcuts.log("unreadSmsCountNumber : ", unreadSmsCountNumber, Log.DEBUG);
				}

				keys.add(memberName2);
				memberByKeyList.put(memberName2, member);
				this.memberBitmaps.put(memberNumber2, memberPhoto2);
				this.memberNames.put(memberNumber2, memberName2);

			}

		}

		// The contact photo is scaled to 100 and 48 pixel copies, and the own photo to 48, before
		// the source bitmaps are recycled; onDestroy recycles the copies.
		Bitmap contactPhoto = GetFamilyMembers.getMemberPhoto(currentNumber, Config.getFamilyId());
		mContactAvatar = contactPhoto;
		if (contactPhoto != null) {

			mLargeContactAvatar = Bitmap.createScaledBitmap(contactPhoto, 100, 100, true);
			mContactAvatar = Bitmap.createScaledBitmap(mContactAvatar, 48, 48, true);
			contactPhoto.recycle();
		}

		if (!TextUtils.isEmpty(myNumber)) {
			mMyAvatar = GetFamilyMembers.getMemberPhoto(Config.getString2("uuidFP"), Config.getFamilyId());

		}
		Bitmap myPhoto = mMyAvatar;
		if (myPhoto != null) {

			mMyAvatar = Bitmap.createScaledBitmap(myPhoto, 48, 48, true);
			myPhoto.recycle();
		}

		if (LogWriter.isLoggable(Log.DEBUG)) {
			Shortcuts.log("smstype: ", type, Log.DEBUG);
		}

		final RelativeLayout adLayout = (RelativeLayout) findViewById(2131361910);
		// When ads are enabled, the container height comes from the splash screen's screen height;
		// a failure to load only logs.
		if (Helper.areAdsEnabled()) {

			try {

				adLayout.setVisibility(View.VISIBLE);

				int adMobHeight = Helper.getAdmobContainerHeight(ZaldaVikSplashScreen.screenHeight);
				ViewGroup.LayoutParams layoutParams = adLayout.getLayoutParams();
				layoutParams.height = adMobHeight;
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				adLayout.setLayoutParams(layoutParams);
				adView = (AdView) findViewById(2131361905);
				AdRequest adRequest = new AdRequest.Builder().build();

				adView.loadAd(adRequest);

			} catch (Exception e) {

				if (LogWriter.isLoggable(Log.ERROR)) {
					LogWriter.log(Log.DEBUG, "ads load fail.");
				}
			}
		} else {
			adLayout.setVisibility(View.GONE);
		}

		ImageView sendMessageButton = (ImageView) findViewById(2131362897);
		sendMessageButton.setOnClickListener(this);
		ImageView conversationAttachButton = (ImageView) findViewById(2131362215);

		// The attach button is shown only on API level 22 and below.
		if (Build.VERSION.SDK_INT > 22) {

			conversationAttachButton.setVisibility(View.GONE);
		} else {
			conversationAttachButton.setVisibility(View.VISIBLE);
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		searchInput = (EditText) findViewById(2131362816);
		if (!TextUtils.isEmpty(searchFilter)) {
			showSearch();
		} else {
			hideSearch();
		}
		searchInput.addTextChangedListener(searchWatcher);

		try {

			LinearLayout conversationContainer = (LinearLayout) findViewById(2131362121);
			if (BaseAppCompatActivity.themeResId == 2132017827) {
				conversationContainer.setBackgroundColor(Color.parseColor("#000000"));
			} else {

				conversationContainer.setBackgroundColor(getResources().getColor(2131099847));
			}

		} catch (Exception e) {
		}

		// Each shared Uri is copied into the image directory and sent as a type 129 image to this
		// conversation. A source without a MIME type gets "<millis>.<extension of its name>",
		// otherwise just "<millis>", and the upload gets an empty path instead of "/agtalk/".
		if (sharedImageList != null && sharedImageList.size() > 0) {

			Shortcuts.logSize(sharedImageList, new StringBuilder("SharedFiles List Size : "), Log.DEBUG);
			for (int i = 0; i < sharedImageList.size(); i++) {
				final Uri sharedImageUri = sharedImageList.get(i);

				LogWriter.log(Log.DEBUG, "SharedFiles Uri : " + sharedImageUri.getPath());
				if (!TextUtils.isEmpty(sharedImageUri.getPath())) {

					final DocumentFile source = DocumentFile.fromSingleUri(this, sharedImageUri);
					final DocumentFile destFile = Helper.getImageDirectory().createFile(source.getType(), source.getType() == null ? System.currentTimeMillis() + "." + MMSHelper.getFileExtension(source.getName()) : String.valueOf(System.currentTimeMillis()));

					LogWriter.log(Log.DEBUG, "SharedFiles file : " + destFile.getUri().getPath() + " , " + "fileType : " + destFile.getType());

					try {
						net.zaldavik.android.msg.Helper.copyUri(source.getUri(), destFile.getUri());
					} catch (Exception e) {
					}

					final SMSData selectedFile = new SMSData(System.currentTimeMillis(), "", 129);

					selectedFile.contact = currentNumber;
					String pcknme = currentActivity.getApplicationContext().getPackageName() + ".provider";
					selectedFile.sender = FileProvider.getUriForFile(currentActivity, pcknme, new File(destFile.getUri().getPath())).toString();
					selectedFile.subType = 1;
					selectedFile.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(destFile.getName()));
					selectedFile.timestampExtra = destFile.length();
					selectedFile.status = 3;
					if (currentNumber.equalsIgnoreCase(mFamilyId)) {
						selectedFile.attachment = "all";
					}
					selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);

					final UploadMediaFile uploadobject = new UploadMediaFile("", destFile, selectedFile, false);
					uploadobject.execute();

				}
			}

		}

		AnalyticsHelper.setCurrentScreen2(this, "MessengerConversationActivity");
	}

	/**
	 * Per-row view references, plus a per-row MediaPlayer and a Handler that drives the one-second
	 * playback ticks in updatePlayback.
	 */
	public class ViewHolder {
		public SMSData data = null;
		public ImageView mediaIcon = null;

		public ImageView statusIcon = null;

		public TextView messageText = null;

		public TextView timeText = null;

		public TextView senderText = null;

		public ProgressBar progressBar;

		public MediaPlayer mediaPlayer;

		// audio
		public SeekBar seekBar;
		public TextView durationText;
		public TextView positionText;
		public final Handler handler = new Handler();

		@Override
		public final void finalize() throws Throwable {
			super.finalize();
			data = null;
			mediaIcon = null;
			statusIcon = null;
			messageText = null;
			timeText = null;
			senderText = null;
			progressBar = null;
			// audio
			mediaPlayer = null;
			seekBar = null;
			durationText = null;
			positionText = null;

		}
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu paramMenu) {
		// The TiQuery thread removes two entries, one of them the export item handled under the
		// same id in onOptionsItemSelected.
		getMenuInflater().inflate(2131689492, paramMenu);

		if (currentNumber.equals("TiQuery")) {
			paramMenu.removeItem(2131361900);
			paramMenu.removeItem(2131361870);

		}

		return super.onCreateOptionsMenu(paramMenu);
	}

	/**
	 * Recycles the avatars, removes the load-more header, detaches every holder from its message's
	 * view, clears messages and the adapter, sets handler2 to null and destroys the ad view.
	 * onPause runs before this, so its check of handler2 sees the handler before it is set to
	 * null.
	 */
	@Override
	public final void onDestroy() {
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "onDestroy");
		}

		if (mContactAvatar != null && !mContactAvatar.isRecycled()) {
			mContactAvatar.recycle();
			mContactAvatar = null;
		}

		if (mLargeContactAvatar != null && !mLargeContactAvatar.isRecycled()) {
			mLargeContactAvatar.recycle();
			mLargeContactAvatar = null;
		}

		if (mMyAvatar != null && !mMyAvatar.isRecycled()) {
			mMyAvatar.recycle();
			mMyAvatar = null;
		}

		ensureList();

		listView.removeHeaderView(loadMoreButton);

		loadMoreButton = null;

		if (messages != null) {
			SMSData tmp;
			final Iterator itr = messages.iterator();
			while (itr.hasNext()) {
				tmp = (SMSData) itr.next();

				if (tmp.view != null && tmp.view.getTag() instanceof ViewHolder) {
					ViewHolder holder = (ViewHolder) tmp.view.getTag();

					holder.mediaIcon = null;
					holder.statusIcon = null;
					holder.data = null;
					holder.messageText = null;
					holder.timeText = null;
					holder.senderText = null;
					holder.progressBar = null;
					holder.mediaPlayer = null;

					holder.seekBar = null;
					holder.durationText = null;
					holder.positionText = null;

					tmp.view = null;
				}
			}

			messages.clear();
			messages = null;
		}
		if (recordsAdapter != null) {
			recordsAdapter.clear();
			recordsAdapter = null;

		}
		handler2 = null;

		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	/**
	 * Menu actions start the matching picker with the request code handled in onActivityResult, or
	 * run clear, export and search directly; every case still falls through to the superclass.
	 */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case 2131361851:
				// record audio
				if (Build.VERSION.SDK_INT >= 23
						&& ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					PermissionManager.requestAudioPermission(this);
				} else {
					try {
						Intent i = new Intent(FamilyContant.appContext, AudioRecorder.class);
						startActivityForResult(i, 2);
					} catch (Exception noapp) {
						Toast.makeText(FamilyContant.appContext, 2131952349, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 2131361859: {
				// camera
				intent = new Intent();
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				final Date d = new Date();
				final String f = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss", Locale.US).format(d);
				final DocumentFile file = Helper.getImageDirectory().createFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(".jpg"), f + ".jpg");
				if (file == null) {
					break;
				}
				String packname = getApplicationContext().getPackageName() + ".provider";
				final Uri uri = FileProvider.getUriForFile(this, packname, new File(file.getUri().getPath()));
				outputFileUri = uri.toString();
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, (Parcelable) uri);

				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "Importing New Picture: " + outputFileUri + " , " + "name : " + file.getName());
				}
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(intent, 1);
				}
				break;
			}
			// The title names the group, TiQuery or member thread. Confirming only finishes the
			// activity.
			case 2131361866: {
				// clear conversation
				String title = currentNumber.equals(Config.getFamilyId()) ? "All member" : (currentNumber.equals("TiQuery") ? "Team Hearthly" : GetFamilyMembers.getMemberName(currentNumber, Config.getFamilyId()));

				AlertDialog.Builder deleteAlert = new AlertDialog.Builder(this);
				deleteAlert.setTitle(getString(2131951877));
				deleteAlert.setMessage(resources.getString(2131951873) + " '" + title + "'?");
				deleteAlert.setCancelable(true);
				deleteAlert.setNegativeButton(getString(2131951791), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				deleteAlert.setPositiveButton(getString(2131952078), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				});
				deleteAlert.create().show();

				break;
			}
			// Writes every stored row for this number, with no page limit, as one line per message
			// into a new text file in app storage, then shares it through a chooser. Any error
			// outside the per-row try sets fnee to null, so nothing is shared.
			case 2131361870: {
				// export conversation as text file and share it
				final String subject = "Conversation with " + contactName;
				DocumentFile fnee = null;
				OutputStream ostream = null;
				Cursor cursor = null;
				try {
					fnee = DocumentFile.fromFile(FamilyContant.appContext.getFilesDir())
							.createFile("text/plain", "Converstion" + System.currentTimeMillis() + ".txt");
					ostream = getContentResolver().openOutputStream(fnee.getUri());

					if (messages != null) {
						DatabaseInterface dbInterface = DatabaseInterface.getInstance();
						String[] columnnames = {"_id", "_number", "time", "_text", "_type", "_file",
								"_mmsct", "_msgtype", "_delivertime", "_network", "_mediasize"};

						// formatAbbreviatedId may return a pattern containing "%", which is then
						// matched with LIKE instead of equality.
						String number = Helper.formatAbbreviatedId(currentNumber);
						if (number.contains("%")) {
							cursor = dbInterface.query("SMSHISTORY",
									columnnames, "_number LIKE " + DatabaseUtils.sqlEscapeString(number), null, "time DESC");
						} else {
							cursor = dbInterface.query("SMSHISTORY",
									columnnames,
									"_number=" + DatabaseUtils.sqlEscapeString(number),
									null,
									"time DESC");
						}
						// The query is newest first, so starting at the last row and moving back
						// writes the file oldest first.
						if (cursor != null && cursor.moveToLast()) {
							cursor.getCount();

							do {
								try {
									SMSData data = new SMSData(cursor.getLong(cursor.getColumnIndex("time")),
											cursor.getString(cursor.getColumnIndex("_text")),
											cursor.getInt(cursor.getColumnIndex("_type")));
									data.sender = cursor.getString(cursor.getColumnIndex("_file"));
									data.messageId = cursor.getLong(cursor.getColumnIndex("_id"));
									data.subject = cursor.getString(cursor.getColumnIndex("_mmsct"));
									data.attachment = cursor.getString(cursor.getColumnIndex("_msgtype"));
									if (data.subject == null) {
										data.subject = "";
									}
									if (data.attachment == null) {
										data.attachment = "";
									}
									data.threadId = cursor.getLong(cursor.getColumnIndex("_delivertime"));
									data.status = cursor.getInt(cursor.getColumnIndex("_network"));
									data.timestampExtra = cursor.getLong(cursor.getColumnIndex("_mediasize"));

									// Each line is "hh:mmaa, MMM dd" followed by " - Me:" for
									// types 0, 2, 131, 6 and 8, or " - <contact>: " for other
									// types. Then comes the text, or "<MMS>" for types 131 and
									// 128, and CRLF.
									final String str = DateFormat.format("hh:mmaa, MMM dd", new Date(data.time)).toString();
									ostream.write(str.getBytes());
									if (data.type != 0
											&& data.type != 2
											&& data.type != 131
											&& data.type != 6
											&& data.type != 8) {
										ostream.write(new StringBuilder().append(" - ").append(contactName).toString().getBytes());
										ostream.write(": ".getBytes());

									} else {
										ostream.write(" - Me:".getBytes());
									}
									if (data.type == 131 || data.type == 128) {
										ostream.write("<MMS>".getBytes());
									} else {
										ostream.write(data.text.getBytes());
									}
									ostream.write("\r\n".getBytes());
								} catch (Exception e) {
								}
							} while (cursor.moveToPrevious());
						}
					}
				} catch (Exception e2) {
					fnee = null;
				} finally {
					if (cursor != null) {
						cursor.close();

					}
					try {
						if (ostream != null) {
							ostream.close();
						}
					} catch (IOException ioe) {
					}
				}
				if (fnee != null) {
					final Intent intn = new Intent(Intent.ACTION_SEND);
					intn.setType("text/plain");
					intn.putExtra(Intent.EXTRA_SUBJECT, subject);
					String pcknme = getApplicationContext().getPackageName() + ".provider";
					intn.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, pcknme, new File(fnee.getUri().getPath())));
					startActivity(Intent.createChooser(intn, "Send eMail.."));
				}

				break;
			}
			// The gallery result comes back as request 4, audio as 5, the contact pick as 6 and
			// the file pick as 7.
			case 2131361873:
				// gallery
				try {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(intent, 4);
				} catch (Exception e) {
				}
				break;

			case 2131361889:
				// pick audio
				try {
					intent = new Intent();
					intent.setType("audio/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, "Select Audio"), 5);
				} catch (Exception e) {
				}
				break;

			case 2131361890:
				// contact
				if (!PermissionManager.hasContactsPermission(this)) {
					PermissionManager.requestContactsPermission(this);
				} else {

					try {
						intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, 6);
					} catch (Exception e) {
						Toast.makeText(FamilyContant.appContext, 2131952496, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 2131361891:
				// file manager
				try {
					intent = new Intent();

					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("application/*");
					startActivityForResult(Intent.createChooser(intent, "Select File"), 7);
				} catch (Exception e) {
				}
				break;

			case 2131361898:
				// search
				if (searchInput.getVisibility() == View.GONE) {
					showSearch();
				} else {
					hideSearch();
				}

				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Pauses ads, unregisters handler2 only if another instance has not already replaced it, saves
	 * the unsent input text into the stored user entry's name field, and saves the scroll
	 * position.
	 */
	@Override
	public final void onPause() {
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "onPause");
		}
		if (adView != null) {
			adView.pause();
		}

		if (handler2.equals(SmsBroadcastReceiver.handler)) {
			SmsBroadcastReceiver.handler = null;
		}
		isActive = false;

		UserEntryListView userEntry = net.zaldavik.android.core.DatabaseInterface.findUserByNumber(MessengerConversationActivity.this, currentNumber);
		if (userEntry != null) {
			userEntry.name = messageInput.getText().toString();
			net.zaldavik.android.core.DatabaseInterface.updateUserEntry(currentNumber, userEntry, MessengerConversationActivity.this);
		}
		saveScrollState();
		super.onPause();
	}

	/**
	 * Re-launches the action that asked for the permission only when exactly one result was
	 * returned and it was granted; other codes go to the superclass.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 3:

				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, 6);
					} catch (Exception e) {
						Toast.makeText(FamilyContant.appContext, 2131952496, Toast.LENGTH_LONG).show();
					}

				}
				break;

			case 1:
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						Intent i = new Intent(FamilyContant.appContext, AudioRecorder.class);
						startActivityForResult(i, 2);
					} catch (Exception noapp) {
						Toast.makeText(FamilyContant.appContext, 2131952349, Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
	}

	@Override
	public final void onRestart() {
		super.onRestart();
		isActive = true;
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "onRestart");
		}
	}

	/**
	 * Reads the keys written in onSaveInstanceState; a missing key gives 0, which is then restored
	 * as the top row.
	 */
	@Override
	public final void onRestoreInstanceState(Bundle paramBundle) {
		super.onRestoreInstanceState(paramBundle);
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "onRestoreInstanceState");
		}

		mFirstScrollPosition = paramBundle.getInt("lastTopScrollPosition");

		mLastTopPosition = paramBundle.getInt("lastTopPosition");

		mLastScrollPosition = paramBundle.getInt("lastScrollPosition");

		if (mFirstScrollPosition != -1) {
			ensureList();
			listView.setSelectionFromTop(mFirstScrollPosition,
					mLastTopPosition);
		}
	}

	/**
	 * Reloads the list on every resume, handles forwarded messages once, restores the scroll
	 * position, registers handler2 and puts back the draft text saved by onPause. messageInput is
	 * looked up after fillData, so fillData must not use it.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "onResume");
		}

		if (adView != null) {
			adView.resume();
		}
		fillData();
		messageInput = (AppCompatEditText) findViewById(2131362216);
		View emoticonView = findViewById(2131362776);

		messageInput.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

		if (this.forwardMessageIds != null) {
			String remoteFamilyId = this.getIntent().getStringExtra("familyidOfMessage");
			if (remoteFamilyId == null) {
				remoteFamilyId = Config.getFamilyId();
			}
			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG,
						StringConcat.builder("Familyid of message : ", remoteFamilyId, " and configFid : ")
								.append(Config.getFamilyId()).toString());
			}
			for (int i = 0; i < this.forwardMessageIds.length; i++) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG,
							StringConcat.builder("Element for forward : ", i, " ").append(this.forwardMessageIds[i]).toString());
				}
				// Each forwarded message is read from its source family and re-sent here: images
				// (subType 1) are re-encoded as PNG, audio, subType 3 and files (2, 3, 5) are
				// copied, plain text (subType 0, except "checkin" and "Panic") is sent again, and
				// anything else only shows a toast. All of them are still added to the adapter.
				SMSData selectedFile = DatabaseInterface.getMessageById(remoteFamilyId, this.forwardMessageIds[i]);
				if (selectedFile != null) {
					selectedFile.configKey = remoteFamilyId;
					final int subType = selectedFile.subType;
					if (subType == 1) {
						Bitmap imageBitmap = MMSHelper.getMmsImage(this, selectedFile, false);

						if (LogWriter.isLoggable(Log.DEBUG)) {
							Shortcuts.log(new StringBuilder("selecteditem.mFilePath : "), selectedFile.sender, Log.DEBUG);
						}
						final DocumentFile dstFile = Helper.getImageDirectory().createFile(selectedFile.subject, "" + System.currentTimeMillis());

						try {
							Helper.saveBitmapAsPng(imageBitmap, dstFile);
						} catch (Exception fnee1) {
						}
						selectedFile.time = System.currentTimeMillis();
						selectedFile.contact = currentNumber;
						if (selectedFile.contact.equalsIgnoreCase(Config.getFamilyId())) {
							selectedFile.attachment = "all";
						} else {
							selectedFile.attachment = "";
						}
						String packagename = this.getApplicationContext().getPackageName() + ".provider";
						selectedFile.sender = FileProvider.getUriForFile(this, packagename, new File(dstFile.getUri().getPath())).toString();
						selectedFile.timestampExtra = dstFile.length();
						selectedFile.type = 129;
						// configKey is switched from the source family to the current one before
						// the copy is stored, so the new row belongs to this family.
						selectedFile.configKey = Config.getFamilyId();
						selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);

						final UploadMediaFile uploadobject = new UploadMediaFile("/agtalk/", dstFile, selectedFile, false);
						uploadobject.execute();

					} else if (subType == 2 || subType == 3 || subType == 5) {

						final DocumentFile srcFile = DocumentFile.fromSingleUri(currentActivity, Uri.parse(selectedFile.sender));
						final DocumentFile dstFile = net.zaldavik.android.msg.Helper.getAudioDir().createFile(srcFile.getType(), "" + System.currentTimeMillis());

						try {
							net.zaldavik.android.msg.Helper.copyUri(srcFile.getUri(), dstFile.getUri());
						} catch (Exception e) {
						}

						selectedFile.time = System.currentTimeMillis();
						selectedFile.contact = new String(currentNumber);
						if (selectedFile.contact.equalsIgnoreCase(Config.getFamilyId())) {
							selectedFile.attachment = "all";
						} else {
							selectedFile.attachment = "";
						}
						selectedFile.sender = dstFile.getUri().toString();
						selectedFile.timestampExtra = dstFile.length();
						selectedFile.type = 129;
						selectedFile.configKey = Config.getFamilyId();
						selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);

						final UploadMediaFile uploadobject = new UploadMediaFile("/agtalk/", dstFile, selectedFile, false);
						uploadobject.execute();
					} else if (subType == 0 && !selectedFile.subject.equals("checkin") && !selectedFile.subject.equals("Panic")) {
						selectedFile.time = System.currentTimeMillis();
						selectedFile.contact = currentNumber;
						if (selectedFile.contact.equalsIgnoreCase(Config.getFamilyId())) {
							selectedFile.attachment = "all";
						} else {
							selectedFile.attachment = "";
						}
						selectedFile.type = 3;
						selectedFile.configKey = Config.getFamilyId();
						selectedFile.messageId = SmsBroadcastReceiver.addMessageInDatabase(selectedFile);

						final AsyncSendSMS task = new AsyncSendSMS(selectedFile);
						task.execute();
					} else {
						Toast.makeText(currentActivity, 2131952432, Toast.LENGTH_LONG).show();
					}
					if (this.recordsAdapter != null) {
						this.recordsAdapter.add(selectedFile);
						this.recordsAdapter.notifyDataSetChanged();
					}
				}
			}
			this.forwardMessageIds = null;
		}

		// The position saved in onPause or restored from the bundle is reapplied after the fresh
		// load.
		if (mFirstScrollPosition != -1) {
			ensureList();
			listView.setSelectionFromTop(mFirstScrollPosition, mLastTopPosition);
		}

		SmsBroadcastReceiver.handler = handler2;
		isActive = true;

		UserEntryListView userEntry = net.zaldavik.android.core.DatabaseInterface.findUserByNumber(MessengerConversationActivity.this, currentNumber);
		if (userEntry != null) {

			// The draft kept in the user entry's name field by onPause is put back into the input.
			messageInput.setText(userEntry.name);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle paramBundle) {
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "onSaveInstanceState");
		}
		super.onSaveInstanceState(paramBundle);
		// The scroll state is read from the list first, so the bundle always carries the current
		// position.
		saveScrollState();
		paramBundle.putInt("lastTopScrollPosition", mFirstScrollPosition);
		paramBundle.putInt("lastTopPosition", mLastTopPosition);
		paramBundle.putInt("lastScrollPosition", mLastScrollPosition);
	}

	@Override
	public final boolean onSearchRequested() {

		// Toggles the in-list search box; returning false keeps the system search from opening.
		if (searchInput.getVisibility() == View.GONE) {

			showSearch();
		} else {
			hideSearch();
		}

		return false;
	}

	@Override
	public final boolean onNavigationItemSelected(int paramInt, long paramLong) {
		if (LogWriter.isLoggable(Log.DEBUG)) {
			Shortcuts.log("onNavigationItemSelected : ", paramInt, Log.DEBUG);
		}
		// Only navigation indexes below the "maxfamilyfp" setting switch the conversation. Higher
		// ones show the premium dialog and move the selection back to the active family.
		if (paramInt < Integer.parseInt(Config.getString2("maxfamilyfp"))) {

			// The index goes through memberKeys to the Member, so index 0 picks the "All" entry
			// with the family id as uuid.
			currentNumber = ((Member) this.memberByKey.get(this.memberKeys.get(paramInt))).uuid;
			this.mContactAvatar = ((Member) this.memberByKey.get(this.memberKeys.get(paramInt))).getPhoto();
			final String mMemberName = ((Member) this.memberByKey.get(this.memberKeys.get(paramInt))).name;
			if (LogWriter.isLoggable(Log.DEBUG)) {
				Shortcuts.log(new StringBuilder("mNumber : "), currentNumber, Log.DEBUG);
			}
			DatabaseInterface.setAllMsgRead(this, currentNumber, Config.getFamilyId());
			if (LogWriter.isLoggable(Log.DEBUG)) {
				Shortcuts.log("position ::", paramInt, Log.DEBUG);
			}
			Bitmap memberPhoto = null;
			if (mMemberName.equals("All")) {
				memberPhoto = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(currentActivity.getResources(), 2131231298), Helper.dpToPx(40), Helper.dpToPx(40), true);

			} else {

				memberPhoto = Bitmap.createScaledBitmap(mContactAvatar, Helper.dpToPx(40), Helper.dpToPx(40), true);
			}

			fillData();

		} else {
			Helper.showPremiumDialog(this, 2131231130, getResources().getString(2131951938));
			getSupportActionBar().setSelectedNavigationItem(DatabaseInterface.getFamilyList(1).indexOf(Config.getFamilyId()));

		}
		return true;
	}

	/**
	 * Reloads the conversation from SMSHISTORY. Any open action mode is closed and a fresh list
	 * and adapter are built. The newest pageSize rows are read back to front so messages ends
	 * oldest first, and the list is scrolled to the last row.
	 */
	public final void fillData() {
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "FillData...");
		}

		Cursor cursor = null;
		if (this.recordsAdapter != null) {
			if (actionMode != null) actionMode.finish();
			this.recordsAdapter.clear();
			this.recordsAdapter = null;
		}

		this.messages = new ArrayList();
		DatabaseInterface dbInterface = DatabaseInterface.getInstance();
		String[] columnnames = {"_id", "_number", "time", "_text", "_type", "_file", "_mmsct", "_msgtype", "_mediasize",
				"_network"};
		String selection = "";
		String table = "SMSHISTORY";
		String order = "time DESC";
		int cusrorSize = 0;
		try {
			String number = Helper.formatAbbreviatedId(currentNumber);

			if (LogWriter.isLoggable(Log.DEBUG)) {
				LogWriter.log(Log.DEBUG, "num : " + number + " and config fid : " + mFamilyId);
			}

			// A "%" pattern or a single member id selects that number's rows in the active family,
			// excluding the group, in, out, speed, Panic and checkin kinds. The family id selects
			// group rows, and TiQuery selects every feedback row.
			if (number.contains("%")) {
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "fill data : contain % ");
				}
				selection = "_number LIKE " + DatabaseUtils.sqlEscapeString(number) + " AND _msgtype!='all' AND _familyid= " + Config.getFamilyId()
						+ " AND _msgtype!='in' AND _msgtype!='out' AND _msgtype!='speed'  AND _msgtype!='Panic' AND _msgtype!='checkin' ";
				cursor = dbInterface.query(table,
						columnnames, selection, null, order + (pageSize > 0 ? " limit " + pageSize : ""));
			} else if (number.equals(mFamilyId)) {
				selection = "_familyid= " + Config.getFamilyId() + " and  _msgtype='all'";
				cursor = dbInterface.query(table,
						columnnames, selection, null, order + (pageSize > 0 ? " limit " + pageSize : ""));
			} else if (number.equals("TiQuery")) {
				selection = "_msgtype='feedback'";
				cursor = dbInterface.query(table,
						columnnames, selection, null, order + (pageSize > 0 ? " limit " + pageSize : ""));
			} else {
				selection = "_number=" + DatabaseUtils.sqlEscapeString(number) + " AND _msgtype!='all' AND _familyid= " + Config.getFamilyId()
						+ " AND _msgtype!='in' AND _msgtype!='out' AND _msgtype!='speed'  AND _msgtype!='Panic' AND _msgtype!='checkin' ";
				cursor = dbInterface.query(table,
						columnnames,
						selection,
						null,
						order + (pageSize > 0 ? " limit " + pageSize : ""));
			}

			// The query is newest first with a limit, so starting at the last row and moving back
			// gives oldest to newest. For example, with 120 stored rows and pageSize 50, rows 71
			// to 120 end up in ascending order.
			if (cursor != null && cursor.moveToLast()) {
				cusrorSize = cursor.getCount();
				if (LogWriter.isLoggable(Log.DEBUG)) {
					LogWriter.log(Log.DEBUG, "cursor size : " + cusrorSize);
				}
				do {
					try {
						SMSData data = new SMSData(cursor.getLong(cursor.getColumnIndex("time")),
								cursor.getString(cursor.getColumnIndex("_text")),
								cursor.getInt(cursor.getColumnIndex("_type")));
						data.sender = cursor.getString(cursor.getColumnIndex("_file"));
						data.messageId = cursor.getLong(cursor.getColumnIndex("_id"));
						data.subject = cursor.getString(cursor.getColumnIndex("_mmsct"));
						data.attachment = cursor.getString(cursor.getColumnIndex("_msgtype"));
						// Only the group thread keeps each row's own _number, so getView can label
						// the real sender; other threads use currentNumber for every row.
						if (number.equals(mFamilyId)) {
							data.contact = cursor.getString(cursor.getColumnIndex("_number"));
						} else {
							data.contact = currentNumber;
						}
						if (data.subject == null) {
							data.subject = "";
						} else {
							// subType is derived from the stored MIME type; rows without one keep
							// the constructor's subType and get an empty subject.
							data.subType = MMSHelper.getMediaTypeFromMime(data.subject);
						}
						if (data.attachment == null) {
							data.attachment = "";
						}
						data.timestampExtra = cursor.getLong(cursor.getColumnIndex("_mediasize"));
						data.status = cursor.getInt(cursor.getColumnIndex("_network"));
						if (data.type == 6) {
							data.text = ":==> Incoming Call";
						} else if (data.type == 8) {
							data.text = ":==X Miss Call";
						} else if (data.type == 7) {
							data.text = ":==| Outgoing Call";
						}
						this.messages.add(data);
					} catch (Exception e) {
					}

				} while (cursor.moveToPrevious());

				new updateSilySerialization().start();
			}
		} catch (Exception e) {
			LogWriter.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		recordsAdapter = new RecordsAdapter(this, messages);
		ensureList();
		// The header is detached on every reload and only re-added when the page came back full.
		listView.removeHeaderView(loadMoreButton);
		if (loadMoreButton != null) loadMoreButton.setVisibility(View.GONE);
		// A full page means there may be more rows. For example, with exactly 50 stored rows the
		// button still appears; a tap loads 100, gets 50, and the button goes away.
		if (cusrorSize == pageSize) {

			if (loadMoreButton == null) {
				loadMoreButton = new Button(this);
				loadMoreButton.setText(2131952142);
				loadMoreButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						pageSize += 50;
						fillData();
					}
				});
			}
			try {
				// The adapter is cleared before addHeaderView because older ListView versions only
				// accept headers before an adapter is set.
				setListAdapter(null);

				if (loadMoreButton != null) {
					ensureList();
					listView.addHeaderView(loadMoreButton);
					loadMoreButton.setVisibility(View.VISIBLE);
					loadMoreButton.setTextColor(getResources().getColor(2131100919));

				}
			} catch (Exception e) {
			}
		}

		final RecordsAdapter adapter = this.recordsAdapter;
		// listAdapter and the list's adapter are set together under the activity lock.
		synchronized (this) {
			ensureList();
			this.listAdapter = adapter;
			listView.setAdapter(adapter);
		}
		ensureList();
		listView.setSelected(true);

		// Jumps to the newest loaded row; with no rows the selection is left alone.
		if (cusrorSize > 0) {
			ensureList();
			listView.setSelection(cusrorSize - 1);
		}

		recordsAdapter.notifyDataSetChanged();

	}

	/**
	 * Stops all audio, marks the screen inactive and releases the wake lock if playback still held
	 * it.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		if (LogWriter.isLoggable(Log.DEBUG)) {
			LogWriter.log(Log.DEBUG, "onStop");
		}

		stopAllMedia();
		isActive = false;
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			System.out.println("POWER MANAGER mWakeLock released <--");
		}

	}

	/**
	 * Shows the current playback position as minutes and seconds, for example 75300 ms as "01:15";
	 * without a player it shows "00:00".
	 */
	public static void updateDurationText(ViewHolder holder) {

		if (holder.mediaPlayer != null) {

			int dur = holder.mediaPlayer.getCurrentPosition() / 1000;
			int minutes = dur / 60;
			int seconds = dur % 60;
			holder.positionText.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
		} else {
			holder.positionText.setText("00:00");
		}
	}

	/**
	 * While playing, it updates the seek bar and time and re-posts itself every 1000 ms on the
	 * row's handler, holding the wake lock. Once playback has stopped, it pauses, sets the icon
	 * back to the play drawable and releases the lock, which ends the loop.
	 */
	public final void updatePlayback(final ViewHolder holder) {
		if (holder.mediaPlayer != null) {

			holder.seekBar.setProgress(holder.mediaPlayer.getCurrentPosition());
			updateDurationText(holder);
			if (holder.mediaPlayer.isPlaying()) {

				Runnable notification = new Runnable() {
					public void run() {
						updatePlayback(holder);
					}
				};

				holder.handler.postDelayed(notification, 1000);
				if (mWakeLock != null && !mWakeLock.isHeld()) {
					mWakeLock.acquire();
					System.out.println("POWER MANAGER mWakeLock acquired -->");
				}
			} else {
				holder.mediaPlayer.pause();
				holder.mediaIcon.setImageDrawable(ContextCompat.getDrawable(this, 2131231107));
				holder.seekBar.setProgress(holder.mediaPlayer.getCurrentPosition());
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
					System.out.println("POWER MANAGER mWakeLock released <--");
				}
			}
		}
	}

	/**
	 * Moves the seek bar to the end, resets the icon on the UI thread and the position text, and
	 * releases the wake lock. The caller releases the player afterwards.
	 */
	public final void onMediaCompletion(final ViewHolder holder) {

		if (LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "on complete media...");
		}
		if (holder.mediaPlayer != null) {
			holder.seekBar.setProgress(holder.mediaPlayer.getDuration());
			runOnUiThread(new Runnable() {
				public void run() {

					holder.mediaIcon.setImageResource(2131231107);
				}
			});
		}
		if (holder.positionText != null) {
			holder.positionText.setText("00:00");
		}

		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			System.out.println("POWER MANAGER mWakeLock released <--");
		}

	}

	/**
	 * Stops and releases every registered player and sets each holder's reference to null, so a
	 * later tap in that row creates a new player; an error on one holder is logged and the loop
	 * continues.
	 */
	public final void stopAllMedia() {
		for (int i = 0; i < playingHolders.size(); i++) {
			try {

				ViewHolder ph = (ViewHolder) playingHolders.get(i);
				try {
					if (ph.mediaPlayer != null) {
						if (ph.mediaPlayer.isPlaying()) {
							ph.mediaPlayer.stop();
						}
						ph.mediaPlayer.release();
					}
					ph.mediaPlayer = null;
				} catch (Exception e) {
					LogWriter.logException(e);
					ph.mediaPlayer = null;
				}
			} catch (Exception e) {
				LogWriter.logException(e);
			}

		}
	}

	/**
	 * Posts the feedback text in the background and returns the HTTP result.
	 */
	public class SendFeedback extends AsyncTask<Void, Void, Integer> {

		public SMSData sms = null;

		public SendFeedback(SMSData selectedFile) {
			sms = selectedFile;
		}

		@Override
		public final Integer doInBackground(Void... params) {
			int result = new ZaldaVikFeedBack(sms.text).sendFeedback();
			if (LogWriter.isLoggable(Log.DEBUG)) {
				Shortcuts.log("feedback result : ", result, Log.DEBUG);
			}
			return result;
		}

		@Override
		public final void onPostExecute(Integer result) {
			// HTTP 200 stores type 5 and any other result stores type 4. Only the database row
			// changes; the in-memory item keeps its type until the next fillData.
			if (result == 200) {
				DatabaseInterface.updateMessageType(sms.messageId, 5);
			} else {
				DatabaseInterface.updateMessageType(sms.messageId, 4);
			}

			if (recordsAdapter != null) {
				recordsAdapter.notifyDataSetChanged();
			}
		}
	}
}
