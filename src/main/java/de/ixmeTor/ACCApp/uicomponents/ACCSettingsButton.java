/*
 * Compound button for settings screens that inflates its own title-and-summary layout into itself.
 * It fills both texts from the XML attributes it was declared with, and setSummaryText replaces
 * the summary later.
 */
package de.ixmeTor.ACCApp.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixmeTor.ACCApp.R;

/**
 * A class to create our own Custom Buttons which are usually used in the
 * settings screens.
 */
public class ACCSettingsButton extends RelativeLayout {

	public ACCSettingsButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Passing this as the root attaches the inflated children to this layout, which lets the
	    // findViewById calls below and in setSummaryText find the two TextViews.
	    layoutInflater.inflate(R.layout.acc_button_settings, this);
		
		// set content from attrs
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ACCSettingsButton);
		// Only attributes actually set in the XML are counted and visited, so an omitted title or
		// summary keeps the layout's own default text.
		int numberAttr = typedArray.getIndexCount();
		
		for (int i = 0; i < numberAttr; i++) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case R.styleable.ACCSettingsButton_ACCSettingsButton_summary:
				TextView summaryText = (TextView) findViewById(R.id.accButtonSettingsSummary);
				summaryText.setText(typedArray.getString(attr));
				break;
			case R.styleable.ACCSettingsButton_title:
				TextView titleText = (TextView) findViewById(R.id.accButtonSettingsTitle);
				titleText.setText(typedArray.getString(attr));
				break;
			default:
				break;
			}
		}
		// Recycling comes after the last getString call, because the array must not be read once
		// it is returned to the pool.
		typedArray.recycle();
	}
	
	public void setSummaryText(String summaryText) {
		TextView summaryTextView = (TextView) findViewById(R.id.accButtonSettingsSummary);
		summaryTextView.setText(summaryText);
	}

}
