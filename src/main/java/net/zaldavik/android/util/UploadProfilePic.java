package net.zaldavik.android.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import net.zaldavik.android.com.monitor.httphelper.CustomMultiPartEntity;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.monitor.util.URLUtils;

/**
 * This task downloads the profile picture when action is PROFILE_PIC_ACTION.DOWNLOAD and uploads
 * file for any other action. It registers itself in UploadProfilePicManager.tasks while it runs.
 */
public class UploadProfilePic extends AsyncTask<Void, Long, Boolean> {
	public DocumentFile file;
	public long fileSize = 0;
	public long taskId = 0;
	public int action = 2;
	public final String profileId;

	public interface PROFILE_PIC_ACTION {
		int DOWNLOAD = 1;
	}

	/**
	 * This sends a HEAD request and returns the Content-Length. It returns -1 when the length is
	 * unknown or the request throws an IOException.
	 */
	public static int getRemoteFileSize(URL url) {
		HttpURLConnection conn = null;
		int length = -1;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("HEAD");
			// This sends the request. An error status throws here, so the method returns -1
			// instead of reading a length.
			conn.getInputStream();
			if(LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.INFO, "HttpURLConnection length : " + conn.getContentLength());
			}
			length = conn.getContentLength();
		} catch (IOException e) {
			LogWriter.logException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return length;
	}

	/**
	 * file may be null. In that case fileSize stays 0.
	 */
	public UploadProfilePic(DocumentFile file, final int action, final String profileId) {
		if(file != null) {
			this.fileSize = file.length();
		}
		this.action = action;
		this.taskId = System.currentTimeMillis();
		this.profileId = profileId;
		this.file = file;
	}

	public final boolean uploadFile(String url, DocumentFile file) {
		if (!file.exists()) {
			if(LogWriter.isLoggable(Log.WARN)) {
				LogWriter.log(Log.WARN, "File [" + file + "] not exists... returining..");
			}
			return false;
		}

		boolean result = false;
		try {
			if(LogWriter.isLoggable(Log.INFO)) {
				// the auth id is masked before logging
				LogWriter.log(Log.INFO, "File upload url:[" + url.replaceAll("authid=[^&]*", "authid=***") + "]");
			}
			if(LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.INFO, "File Name:[" + file.getName() + "] File size: " + (file.length() / 1024f) + " KB");
			}

			HttpsURLConnection httpUrlConnection = (HttpsURLConnection) new URL(URLUtils.serverUrl(url)).openConnection();

			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setUseCaches(false); // Don't use a cached Copy
			httpUrlConnection.setConnectTimeout(15000);
			httpUrlConnection.setReadTimeout(30000);
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			// The boundary "*****" must match the literal boundary lines written below, or the
			// server cannot split the parts.
			httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
			httpUrlConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");

			CustomMultiPartEntity.ProgressListener progress = new CustomMultiPartEntity.ProgressListener() {

				@Override
				public long getLength() {
					return file.length();
				}

				@Override
				public void onProgress(final long num) {
					reportProgress(num);
				}

				@Override
				public void onStart() {
				}
			};

			CustomMultiPartEntity.CountingOutputStream outputStream =
					new CustomMultiPartEntity.CountingOutputStream(httpUrlConnection.getOutputStream(), progress);
			// The body has two parts in order: a fixed form field, then the file bytes with their
			// own disposition and type headers.
			outputStream.writeBytes("--*****\r\n");
			outputStream.writeBytes("Content-Disposition: form-data; name=\"param_name\"\r\n\r\n");
			outputStream.writeBytes("value\r\n");
			outputStream.writeBytes("--*****\r\n");
			outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
			outputStream.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(file.getName()) + "\r\n\r\n");

			InputStream fInStream =
					FamilyContant.appContext.getContentResolver().openInputStream(file.getUri());

			// read file and write it into form...
			int bufferSizeRead;
			byte[] buffer = new byte[1024];
			while ((bufferSizeRead = fInStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bufferSizeRead);
			}

			fInStream.close();
			// The closing boundary ends with "--" and must come after the last file byte.
			outputStream.writeBytes("\r\n--*****--\r\n");

			outputStream.flush();
			outputStream.close();

			// Reading the status code sends the request and waits for the reply. Only 2xx
			// responses count as success.
			int responseCode = httpUrlConnection.getResponseCode();
			if(LogWriter.isLoggable(Log.ERROR)) {
				LogWriter.log(Log.ERROR, "File upload response: " + responseCode);
			}
			result = (responseCode >= 200 && responseCode < 300);

		} catch (Exception exception) {
			if(LogWriter.isLoggable(Log.ERROR)) {
				LogWriter.log(Log.ERROR, "File not uploaded using http: " + exception);
			}
			if(LogWriter.isLoggable(Log.ERROR)) {
				LogWriter.logException(exception);
			}
		}
		return result;
	}

	@Override
	public final void onProgressUpdate(Long... values) {

		// This rounds the transferred bytes to the nearest whole percent of fileSize. For example,
		// 1023 of 2048 bytes gives 49.95 + 0.5, which truncates to 50.
		int status = (int) (values[0] * 100.0 / fileSize + 0.5);

		if(LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.DEBUG, "updateProgress : " + status);
		}

	}

	public static class UploadProfilePicManager {
		/**
		 * Entries are added in onPreExecute and removed in onPostExecute, both of which AsyncTask
		 * runs on the main thread.
		 */
		public static final HashMap<Long, UploadProfilePic> tasks = new HashMap<Long, UploadProfilePic>();

	}
	/**
	 * Report progress from background task to main thread
	 *
	 * @param progress number of bytes transferred so far
	 */
	private void reportProgress(final long progress) {
		// publishProgress hands the byte count to onProgressUpdate on the main thread.
		publishProgress(progress);
	}

	public final boolean downloadProfilePic() {
		String contactId = profileId;
		boolean result = false;
		try {
			String families = "";
			ArrayList<String> familyList = DatabaseInterface.getFamilyList(1);
			// Non-empty family ids are joined with commas and empty ones are skipped. For example,
			// "12", "", "34" becomes "12,34".
			for(int i = 0; i < familyList.size(); i++) {
				String fid = familyList.get(i);
				if(!TextUtils.isEmpty(fid)) {
					if(!TextUtils.isEmpty(families))
						families += ("," + fid);
					else families = fid;
				}
			}
			if(LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.DEBUG, "families : " + families);
			}
			// The name comes from profileId. For example, "42" becomes "profile_42.jpg".
			final String fileName = "profile_" + contactId + ".jpg";
			String downloadUrl = "https://uf.service.example/family/df?" +
					"filename=" + URLEncoder.encode(fileName) + "&" +
					"authid=" + Config.getString("authid") + "&" +
					"familyid=" + Config.getFamilyId();

			if(!TextUtils.isEmpty(families)) {
				downloadUrl += "&families="+families;
			}
			// the auth id is masked before logging
			LogWriter.log(Log.INFO, "Final Download URL: " + downloadUrl.replaceAll("authid=[^&]*", "authid=***"));
			URL url = new URL(URLUtils.serverUrl(downloadUrl));

			DocumentFile file = Helper.getProfilePhotoDirectory().findFile(fileName);
			if (file != null && file.exists()) {
				final int contentLength = getRemoteFileSize(url);
				final int sdcardFilSsize = (int) file.length();
				LogWriter.log(Log.INFO, "tryGetFileSizefromURL : " + contentLength + " Bytes , sdcardFilSsize : " + sdcardFilSsize + " Bytes");

				// A local copy counts as current when the remote size is within 2 bytes of it. For
				// example, a 1000-byte local file matches remote sizes 998 through 1002.
				if(contentLength >= (sdcardFilSsize - 2) && contentLength <= (sdcardFilSsize + 2)) {
					LogWriter.log(Log.INFO, "Profile pic already available in SDcard...");
					return true;
				}
				// This is reached only when the sizes differ. A failed HEAD request also yields
				// -1, so it deletes the local copy too.
				if (contentLength <= 0)
				{
					// file not available in server.. delete local file...
					file.delete();
					return false;
				}
				// surely differ in file size...
			} else {
				LogWriter.log(Log.INFO, "Profile pic not available in SDcard... downloading...");
			}

			if (SmsBroadcastReceiver.handler != null) SmsBroadcastReceiver.handler.sendEmptyMessage(71);

			// A missing local file also gets here, so the server size is always checked before
			// downloading.
			if (getRemoteFileSize(url) <= 0) return false;

			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.connect();

			final String destinationFilename = "profile_" + contactId + ".jpg";
			DocumentFile profileDirectory = Helper.getProfilePhotoDirectory();
			String extension = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
			String mimeType = null;
			if (extension != null) {
				mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
			this.file = profileDirectory.createFile(mimeType, destinationFilename);
			// The body is read through a second connection opened by url.openStream().
			// urlConnection is used only for the response code that gets logged.
			InputStream in = new BufferedInputStream(url.openStream());
			OutputStream os = FamilyContant.appContext.getContentResolver().openOutputStream(this.file.getUri());

			byte[] buffer = new byte[1024];
			long totalCount = 0;

			long updateCount = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {

				totalCount += count;
				updateCount += count;
				// A progress report is sent once more than 10000 bytes have built up since the
				// last one. With 1024-byte reads, that is about every tenth read (10240 bytes).
				if (updateCount > 10000) {
					updateCount = 0;
					reportProgress(totalCount);
				}
				os.write(buffer, 0, count);
			}
			LogWriter.log(Log.INFO, "total count : " + totalCount);

			// the download counts as done once all bytes are written
			result = true;
			LogWriter.log(Log.INFO, "DownloadFile: result:" + urlConnection.getResponseCode());

			os.flush();
			os.close();
			in.close();

			return result;
		} catch (FileNotFoundException e1) {
			LogWriter.log(Log.ERROR, "Invalid link");
			LogWriter.logException(e1);
		} catch (MalformedURLException e1) {
			LogWriter.log(Log.ERROR, "Invalid link");
			LogWriter.logException(e1);
		} catch (IOException e1) {
			LogWriter.log(Log.ERROR, "Network error");
			LogWriter.logException(e1);
		} catch (Exception e1) {
			LogWriter.logException(e1);
		}
		return result;
	}

	@Override
	public final Boolean doInBackground(Void... params) {

		// To set the background thread to use least CPU when running
		Helper.lockCpu();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		boolean status = false;

		try {
			if (LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.DEBUG, "ProfilePic : PROFILE_PIC_ACTION : " + action);
			}
			if(action == PROFILE_PIC_ACTION.DOWNLOAD) {
				status = downloadProfilePic();
			} else {
				status = uploadProfilePic();
			}
		} catch (Exception e) {
			LogWriter.logException(e);
		} finally {
			Helper.unlockCpu();
		}
		return status;
	}

	@Override
	public final void onPostExecute(Boolean result) {

		boolean status = result;
		int tosshandlermessage;

		if (status) {
			if(LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.DEBUG, "onPostExecute : successfully");
			}
			tosshandlermessage = 68;

		} else {
			if(LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.DEBUG, "updateProgress : Error");
			}
			tosshandlermessage = 73;

		}
		if (SmsBroadcastReceiver.handler != null) SmsBroadcastReceiver.handler.sendEmptyMessage(tosshandlermessage);


		if(LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.INFO, "UploadFile: remove id : " + taskId);
		}
		// The task is removed whether it succeeded or failed.
		UploadProfilePicManager.tasks.remove(taskId);
		Helper.scanMediaFiles(net.zaldavik.android.msg.Helper.getAppDir());
	}

	public final boolean uploadProfilePic() {
		boolean result = false;
		try {
			String families = "";
			ArrayList<String> familyList = DatabaseInterface.getFamilyList(1);
			for(int i = 0; i < familyList.size(); i++) {
				String fid = familyList.get(i);
				if(!TextUtils.isEmpty(fid)) {
					if(!TextUtils.isEmpty(families))
						families += ("," + fid);
					else families = fid;
				}
			}
			if(LogWriter.isLoggable(Log.INFO)) {
				LogWriter.log(Log.DEBUG, "families : " + families);
			}
			String uploadUrl = "https://uf.service.example/family/udf" + "?authid=" + Config.getString("authid") +
					"&familyid=" + Config.getFamilyId();
			if(!TextUtils.isEmpty(families)) {
				uploadUrl += "&families="+families;
			}
			if (SmsBroadcastReceiver.handler != null) SmsBroadcastReceiver.handler.sendEmptyMessage(71);
			result = uploadFile(uploadUrl, file);
		} catch (Exception e1) {
			LogWriter.logException(e1);
		}
		return result;
	}

	@Override
	public final void onPreExecute() {
		super.onPreExecute();
		UploadProfilePicManager.tasks.put(taskId, this);
		if(LogWriter.isLoggable(Log.INFO)) {
			LogWriter.log(Log.INFO, "UploadFile: put : " + this);
		}
	}
}
