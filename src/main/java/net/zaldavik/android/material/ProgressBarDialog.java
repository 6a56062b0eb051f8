/*
 * Dialog subclass that inflates a progress layout into itself and replaces its window background;
 * the back key is ignored, so only code can close it.
 */
package net.zaldavik.android.material;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ProgressBarDialog extends Dialog {
    
    public final Context context;
    
    public ProgressBarDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
	public final void onBackPressed() {}
    
    @Override
	public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The window feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(1);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(((LayoutInflater) context.getSystemService(
                "layout_inflater")).inflate(2131558564, 
                (ViewGroup) findViewById(2131362434)));
    }
    
}
