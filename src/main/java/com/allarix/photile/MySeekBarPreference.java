/*
 * Stores the slider's position as an int preference. The bar runs from 0 to maximum minus minimum,
 * so the value is progress plus minimum. Nothing is saved while dragging: onStopTrackingTouch
 * offers the new value to the change listener and persists it only if the listener accepts it.
 */
package com.allarix.photile;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A slider that keeps an int from minimum to maximum, shown as its summary with labelSuffix.
 */
public class MySeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private final int mMin;
	private final int mMax;
	private final String mSuffix;
	private int mValue;

	public MySeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MySeekBarPreference);
		mMin = a.getInt(R.styleable.MySeekBarPreference_minimum, 0);
		mMax = a.getInt(R.styleable.MySeekBarPreference_maximum, 100);
		String suffix = a.getString(R.styleable.MySeekBarPreference_labelSuffix);
		// The leading space lets a suffix such as px read as "100 px" in the summary.
		mSuffix = (suffix == null) ? "" : " " + suffix;
		a.recycle();
		setWidgetLayoutResource(R.layout.slider_preference_widget);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Restoring reads the stored int and falls back to the minimum when none is stored.
		setValue(restorePersistedValue ? getPersistedInt(mMin) : (Integer) defaultValue);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar bar = (SeekBar) view.findViewById(R.id.slider_preference_widget);
		// With minimum 40 and maximum 200 the bar spans 0 to 160, and a progress of 110 means a
		// value of 150.
		bar.setMax(mMax - mMin);
		bar.setProgress(mValue - mMin);
		bar.setOnSeekBarChangeListener(this);
	}

	private void setValue(int value) {
		mValue = value;
		persistInt(value);
		// Every set also rewrites the summary, so the summary always shows the stored value.
		setSummary(value + mSuffix);
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	/**
	 * The value is kept when the finger lifts, so the wallpaper redraws once a move.
	 */
	public void onStopTrackingTouch(SeekBar bar) {
		if (callChangeListener(bar.getProgress() + mMin)) setValue(bar.getProgress() + mMin);
	}
}
