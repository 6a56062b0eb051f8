package net.zaldavik.android.msg.ui;

import android.widget.ListAdapter;
import android.widget.ListView;

import net.zaldavik.android.BaseAppCompatActivity;
import net.zaldavik.android.R;

/**
 * An activity built around a ListView, in the manner of ListActivity but with the AppCompat
 * action bar and the user's theme. The content view must hold a ListView with the id
 * android.R.id.list; listView is set whenever the content changes. ensureList() sets the
 * conversation layout when no list exists yet, so the subclass calls it before using listView.
 */
public class CustomListActivity extends BaseAppCompatActivity {

	public ListView listView;
	public ListAdapter listAdapter;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		listView = (ListView) findViewById(android.R.id.list);
	}

	public void ensureList() {
		if (listView != null) {
			return;
		}
		setContentView(R.layout.activity_messenger_conversation);
	}

	public void setListAdapter(ListAdapter adapter) {
		synchronized (this) {
			ensureList();
			listAdapter = adapter;
			listView.setAdapter(adapter);
		}
	}
}
