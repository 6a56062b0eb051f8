/*
 * A dialog preference that lets the user tick several entries and keeps the chosen entry values as
 * a set of strings. Ticks made while the dialog is open change only pendingValues, and changed
 * records whether any tick altered it. Closing with a positive result hands the pending set to the
 * change listener, and the set is copied into selectedValues only if the listener accepts. Unless
 * the preference is persistent, the selected set is saved in a SavedState parcel as a string
 * array.
 */
package net.zaldavik.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;

import java.util.HashSet;
import java.util.Set;

import net.zaldavik.android.monitor.util.LogWriter;

public class MultiSelectListPreference extends DialogPreference {
	public CharSequence[] entries;
	public CharSequence[] entryValues;

	public final HashSet<String> selectedValues = new HashSet<>();

	public final HashSet<String> pendingValues = new HashSet<>();
	public boolean changed;

	public static class SavedState extends Preference.BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
		public HashSet<String> selectedValues = new HashSet<>();

		public SavedState(Parcel in) {
			super(in);
			String[] values = in.createStringArray();

			for (String x : values) {
				this.selectedValues.add(x);
			}
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public final void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeStringArray(selectedValues.toArray(new String[0]));
		}
	}

	public MultiSelectListPreference(Context context) {
		super(context, null);
	}

	@Override
	public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// entries and entryValues are public fields that start null, so both must be set before
		// the dialog opens; entries gives the labels and entryValues the stored strings at the
		// same index.
		if (entries == null || entryValues == null) {
			throw new IllegalStateException(
					"MultiSelectListPreference requires an entries array and an entryValues array.");
		}

		boolean[] _selectedValues = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++) {
			CharSequence entry = entryValues[i];
			_selectedValues[i] = selectedValues.contains(entry.toString());
		}

		builder.setMultiChoiceItems(entries, _selectedValues,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (isChecked) {
							// changed only ever turns true here, so ticking and then unticking the
							// same item still counts as a change.
							changed |= pendingValues
									.add(entryValues[which].toString());
						}
						else {
							changed |= pendingValues.remove(entryValues[which].toString());
						}
					}
				});
		// This runs before the dialog is shown, so each opening starts from the committed
		// selection and drops edits from a cancelled opening.
		pendingValues.clear();
		pendingValues.addAll(selectedValues);
	}

	@Override
	public final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && changed) {
			if (callChangeListener(pendingValues)) {
				selectedValues.clear();
				selectedValues.addAll(pendingValues);
			}
		}
		// Cleared on every close, accepted or not, so the next opening starts with no recorded
		// change.
		changed = false;
	}

	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		// Duplicate default values collapse into one set element.
		CharSequence[] defaultValues = a.getTextArray(index);
		final int valueCount = defaultValues.length;
		HashSet<String> result = new HashSet<>();
		for (int i = 0; i < valueCount; i++) {
			result.add(defaultValues[i].toString());
		}

		return result;
	}

	@Override
	public final Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		// The saved state shares this set rather than copying it.
		myState.selectedValues = selectedValues;
		return myState;
	}

	@Override
	public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (LogWriter.isLoggable(android.util.Log.DEBUG)) {
			LogWriter.log(android.util.Log.DEBUG, "onSetInitialValue : "+defaultValue);
		}
		// restoreValue is not consulted, and a null default leaves the current selection as it is.
		if (defaultValue != null) {
			Set<String> result = (Set<String>) defaultValue;
			selectedValues.clear();
			selectedValues.addAll(result);
		}
	}

}
