/*
 * Sizes the left or right gate image on every measure pass. Margins are zeroed, the height becomes
 * the screen height, and the width becomes the screen width times a fraction parsed from a string
 * resource for each gate. FIT_XY then stretches the drawable into that size.
 */
package com.hg.infecct.menu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hg.infecct.Main;
import com.hg.infecct.R;

public class Gate extends ImageView {

	public Gate(Context context) {
		super(context);
	}

	public Gate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The parent must use margin layout params, or this cast fails.
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getLayoutParams();
		p.topMargin = 0;
		p.bottomMargin = 0;
		p.leftMargin = 0;
		p.rightMargin = 0;


		int originalW = getDrawable().getMinimumWidth();
		int originalH = getDrawable().getMinimumHeight();

		DisplayMetrics metrics = new DisplayMetrics();
		Main.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float relativeWidthL = Float.parseFloat(this.getResources().getString(R.raw.GATE_LEFT_RELATIVE_WIDTH));
		float relativeWidthR = Float.parseFloat(this.getResources().getString(R.raw.GATE_RIGHT_RELATIVE_WIDTH));	
		float relativeWidth = 0.0f;
		// Any id other than leftGate uses the right gate's fraction.
		if (this.getId() == R.id.leftGate) {
			relativeWidth = relativeWidthL;
		}
		else {
			relativeWidth = relativeWidthR;
		}

		// The height always fills the screen. The width is the screen fraction, for example
		// 800 px × 0.25 = 200 px.
		float scaleY = 1.0f*metrics.heightPixels / originalH; 
		float targetWidth = metrics.widthPixels*relativeWidth;
		
		int newWidth =  (int)(targetWidth);
		
		// Multiplying back by scaleY makes newHeight the screen height, up to float rounding.
		int newHeight = (int)(originalH*scaleY);
		
		setLayoutParams(p);

		// scale the gate to the screen height and the relative width
		if (newWidth != originalW || newHeight != originalH) {
			// When the size already matches, the measurement from super stands and the scale type
			// is left unchanged.
			setMeasuredDimension(newWidth, newHeight);
			setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
}
