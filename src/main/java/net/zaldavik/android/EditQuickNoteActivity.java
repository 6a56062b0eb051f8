/*
 * Shows the stored quick notes as editable rows and writes changes back to the QUICKNOTE table.
 * onCreate reads every stored row into addNoteRow and leaves the static noteTag at the last tag
 * read. onAddNewClicked bumps noteTag so a new blank row gets the next tag. Saving and deleting
 * both compare a row's tag with the last tag in the table to decide between update and insert, or
 * whether a delete is needed. pendingRow, shared with each row's text watcher, tracks the blank
 * row, and the watcher also drives the visibility of the save and delete buttons.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.LogWriter;

public class EditQuickNoteActivity extends BaseAppCompatActivity {
    /**
     * Static, so it outlives this activity and is shared by all instances; if the table is empty
     * onCreate leaves whatever value it already had, starting at 0.
     */
    public static int noteTag;
    public DatabaseInterface database = null;
    public LinearLayout noteContainer;
    public Button saveButton;
    /**
     * The row whose text is empty; the text watcher keeps at most one such row by removing the
     * previous one when another row becomes empty.
     */
    public View pendingRow;

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_edit_quicknote);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        noteContainer = findViewById(R.id.noteContainer);
        saveButton = findViewById(R.id.save_Button);
        database = DatabaseInterface.getInstance();
        Cursor cursor = null;
        try {
            // All-null arguments return every row; on an empty cursor moveToFirst leaves it after
            // last, so the loop body never runs.
            cursor = database.query("QUICKNOTE", null, null, null, null);
            if (cursor != null) {
                if(LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG,"cursor count : " + cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String noteList = cursor.getString(cursor.getColumnIndex("_notelist"));
                    String note_tag = cursor.getString(cursor.getColumnIndex("_notetag"));
                    // A non-numeric tag throws here; the catch below then stops loading the
                    // remaining rows, while finally still closes the cursor.
                    noteTag =  Integer.valueOf(note_tag);
                    if(LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG,"tag : " +note_tag + ", text : " +noteList);
                    // A stored row with empty text takes the pending-row branch of addNoteRow and
                    // is tagged with noteTag, which was just set to this same tag.
                    addNoteRow(noteList,note_tag);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AnalyticsHelper.setCurrentScreen2(this, "EditQuickNoteActivity");
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (database != null) {
            database.getClass();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_note, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == 16908332) {
            onBackPressed();
        } else if (itemId == R.id.item_save) {
            // A single ContentValues is reused for every row saved in this pass.
            ContentValues contentValues = new ContentValues();

            int viewCount = noteContainer.getChildCount();
            for (int index = 0; index < viewCount; index++) {
                View rowLayout = noteContainer.getChildAt(index);
                // Only LinearLayout children are note rows; any other child of the container is
                // skipped.
                if (rowLayout instanceof LinearLayout) {
                    LinearLayout editLyaout  = (LinearLayout) rowLayout;
                    // New rows carry an Integer tag and loaded rows a String tag; String.valueOf
                    // turns both into text, e.g. Integer 7 becomes "7".
                    String row_tag = String.valueOf(rowLayout.getTag());
                    if(LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG,"row tag : " + rowLayout.getTag() );
                    for (int jindex = 0; jindex < viewCount; jindex++) {
                        View editTextlayout = editLyaout.getChildAt(jindex);
                        if (editTextlayout instanceof EditText) {
                            EditText editText = (EditText) editTextlayout;
                            if(LogWriter.isLoggable(Log.DEBUG))
                                LogWriter.log(Log.DEBUG,"final text : " + editText
                                    .getText().toString());
                            String edittxt = editText.getText().toString();

                            Cursor cursor = null;
                            try {
                                // The table is queried again for each edit field, so a row
                                // inserted earlier in this save counts as stored when later rows
                                // are compared.
                                cursor = database.query("QUICKNOTE", null, null, null, null);
                                String latestTag = "";
                                if(LogWriter.isLoggable(Log.DEBUG))
                                    LogWriter.log(Log.DEBUG,"cursor count : " + cursor.getCount());
                                if (cursor != null) {
                                    if(LogWriter.isLoggable(Log.DEBUG))
                                        LogWriter.log(Log.DEBUG,"cursor count : " + cursor.getCount());
                                    cursor.moveToFirst();
                                    // ends on the tag of the last stored note
                                    while (!cursor.isAfterLast()) {
                                        // If the table is empty, latestTag stays "".
                                        latestTag = cursor.getString(cursor.getColumnIndex("_notetag"));
                                        cursor.moveToNext();
                                    }

                                }
                                // rows up to the last stored tag already exist and are updated, later ones are inserted
                                if(cursor.getCount() != 0 && Integer.valueOf(row_tag) <= Integer.valueOf(latestTag) ) {
                                    // Empty text is skipped, so clearing a stored note leaves its
                                    // stored text unchanged. Example: stored tags 1 to 3, a row
                                    // tagged "2" is updated where _notetag=2 and a row tagged "4"
                                    // is inserted. With an empty table getCount is 0, so the check
                                    // short-circuits before parsing "" and the row is inserted.
                                    if (!TextUtils.isEmpty(edittxt)) {
                                        contentValues.put("_notelist", edittxt);
                                        database.updateRows("QUICKNOTE", contentValues, "_notetag=" + row_tag);
                                    }
                                }
                                else {
                                    if (!TextUtils.isEmpty(edittxt)) {
                                        contentValues.put("_notelist", edittxt);
                                        contentValues.put("_notetag", row_tag);
                                        database.insertOrThrow("QUICKNOTE", contentValues);
                                    }
                                }
                            } catch (Exception e) {
                                LogWriter.logException(e);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
            }
            // Leaves the screen once every row has been processed.
            onBackPressed();

        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    public void onDeleteClicked(View view) {
        // The delete button's parent is the row layout, whose tag identifies the note.
        String tag = String.valueOf(((View) view.getParent()).getTag());
        // The row is removed from the screen before the database check, so it disappears even if
        // the delete below fails or is skipped.
        noteContainer.removeView((View) view.getParent());
        Cursor cursor= null;
        try {
            cursor = database.query("QUICKNOTE", null, null, null, null);
            String latestTag = "";
            if (cursor != null) {
                if(LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG,"cursor count : " + cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    latestTag = cursor.getString(cursor.getColumnIndex("_notetag"));
                    cursor.moveToNext();

                }
            }

            // only rows that were already stored need to be deleted from the database
            if (cursor.getCount() != 0 && Integer.valueOf(tag) <= Integer.valueOf(latestTag) ) {
                // Removes every stored row that carries this tag.
                database.deleteRows("QUICKNOTE", null, "_notetag=" + tag);
            }
        }
        catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void onAddNewClicked(View view) {
        // The tag is incremented before the row is built. Example: if the last loaded tag is 5,
        // the new row is tagged 6, which is above the last stored tag, so saving inserts it.
        noteTag++;
        addNoteRow(null,"");
        // Hiding the clicked view means this button adds only one row per screen visit.
        view.setVisibility(View.GONE);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public final void addNoteRow(final String text,final String notetag) {
        LayoutInflater layout = (LayoutInflater) getSystemService("layout_inflater");
        final View viewLayout = layout.inflate(R.layout.add_note, null);
        final ImageButton button = viewLayout.findViewById(R.id.itemDelete);
        final TextView textView = (EditText) viewLayout.findViewById(R.id.noteEditText);
        // A row with no text becomes the pending row, tagged with the Integer noteTag, and its
        // delete button is hidden but still takes up its space.
        if (text == null || text.isEmpty()) {
            pendingRow = viewLayout;
            viewLayout.setTag(noteTag);
            button.setVisibility(View.INVISIBLE);
        } else {
            textView.setText(text);
            // Loaded rows keep the String tag read from the table.
            viewLayout.setTag(notetag);
        }
        textView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            public void afterTextChanged(Editable editable) {
                // When a row becomes empty, the save and delete buttons are hidden and any other
                // empty row is removed, so at most one blank row remains. Typing text clears this
                // row's pending status and shows both buttons again.
                boolean isEmpty = editable.toString().isEmpty();
                if (isEmpty) {
                    saveButton.setVisibility(View.GONE);
                    button.setVisibility(View.INVISIBLE);
                    if (pendingRow != null && pendingRow != viewLayout) {
                        noteContainer.removeView(pendingRow);
                    }
                    pendingRow = viewLayout;
                } else {
                    if (pendingRow == viewLayout) {
                        pendingRow = null;
                    }
                    saveButton.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                }
            }
        });
        // Adding at childCount - 1 places the row before the container's last child. If the
        // container has no children, the index is -1 and the row is appended.
        noteContainer.addView(viewLayout, noteContainer.getChildCount() - 1);
    }
}
