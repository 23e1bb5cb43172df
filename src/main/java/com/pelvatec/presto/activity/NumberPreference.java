package com.pelvatec.presto.activity;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * An EditTextPreference that stores a float (android:inputType="numberDecimal") or an int
 * (android:inputType="number"), so that getFloat and getInt can read it. Text that isn't a number
 * leaves the stored value as it was.
 */
public class NumberPreference extends EditTextPreference {

	public NumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isDecimal() {
		return (getEditText().getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		return isDecimal() ? String.valueOf(getPersistedFloat(0)) : String.valueOf(getPersistedInt(0));
	}

	@Override
	protected boolean persistString(String value) {
		try {
			return isDecimal() ? persistFloat(Float.parseFloat(value)) : persistInt(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
