/*
 * Preference row whose widget is a SeekBar. The bar's range comes from the android:max XML
 * attribute, and the XML default is read by onGetDefaultValue. The current position lives in the
 * value field, which is written to storage when it is first set and again on each user drag that
 * the change listener accepts. onBindView copies max, value and the enabled state onto the bar
 * every time the row is bound.
 */
package de.ixmeTor.ACCApp.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import de.ixmeTor.ACCApp.R;

/**
 * A preference with a SeekBar from 0 to android:max that stores its position as an int.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private final int max;
	private int value;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute is read by namespace, and when it is absent the result is 100, so the bar
		// then spans 0 to 100.
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		setWidgetLayoutResource(R.layout.seek_bar_preference);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, value still holds 0 from construction, so a missing stored entry yields
		// 0. Otherwise defaultValue is expected to be the Integer returned by onGetDefaultValue.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		// The value is persisted at once, so a default also lands in storage the first time the
		// row is set up.
		persistInt(value);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarPrefSeekBar);
		seekBar.setMax(max);
		seekBar.setProgress(value);
		seekBar.setEnabled(isEnabled());
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The setProgress call in onBindView arrives with fromUser false and is ignored. A user
		// move is kept only if the change listener returns true; otherwise the bar shows the new
		// position while value and storage keep the old one.
		if (fromUser && callChangeListener(progress)) {
			value = progress;
			persistInt(value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
