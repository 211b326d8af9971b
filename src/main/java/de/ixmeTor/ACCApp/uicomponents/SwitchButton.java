/*
 * Two-image toggle view: a horizontal row of two ImageViews whose pictures swap between an on
 * arrangement and an off arrangement whenever either image is tapped. The state starts on and is
 * kept only in isOn, which onClick flips before redrawing.
 */
package de.ixmeTor.ACCApp.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.ixmeTor.ACCApp.R;

/**
 * Implements a switch button.
 */
public class SwitchButton extends LinearLayout implements View.OnClickListener {
	private boolean isOn;
	private ImageView leftImage, rightImage;

	public SwitchButton(Context context) {
		super(context);
		initSwitchView(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSwitchView(context);
	}

	private void initSwitchView(Context context) {
		isOn = true;

		setOrientation(LinearLayout.HORIZONTAL);

		leftImage = new ImageView(context);
		rightImage = new ImageView(context);

		leftImage.setImageResource(R.drawable.ein);
		rightImage.setImageResource(R.drawable.button);

		leftImage.setOnClickListener(this);
		rightImage.setOnClickListener(this);

		addView(leftImage);
		addView(rightImage);
	}

	@Override
	public void onClick(View v) {
		isOn = !isOn;
		// Called directly to repaint the images. The framework also calls it on drawable-state
		// changes, and those calls simply reapply the images for the current isOn.
		drawableStateChanged();
	}

	@Override
	protected void drawableStateChanged() {
		// The superclass call must stay so that the layout's own drawable state is still updated.
		super.drawableStateChanged();

		if (isOn) {
			leftImage.setImageResource(R.drawable.ein);
			rightImage.setImageResource(R.drawable.button);
		} else {
			leftImage.setImageResource(R.drawable.button);
			rightImage.setImageResource(R.drawable.aus);
		}
	}
}
