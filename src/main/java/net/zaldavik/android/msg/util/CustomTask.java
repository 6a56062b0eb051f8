/*
 * A base AsyncTask whose background step returns null and whose only added behaviour is closing an
 * attached progress dialog once the task finishes; subclasses override doInBackground and may set
 * progressDialog before the task runs.
 */
package net.zaldavik.android.msg.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

public class CustomTask extends AsyncTask<Object, Object, Object> {
    /**
     * Set by the caller before execution; onPostExecute dismisses it if it is still showing and
     * then clears it, so a later call finds null and skips the dialog.
     */
    public ProgressDialog progressDialog = null;

    public CustomTask() {}

    @Override
    public Object doInBackground(Object... params) {
        return null;
    }

    @Override
    public final void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (progressDialog != null) {
            try {
                if (!Helper.isActivityGone(null)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            }
            progressDialog = null;
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
