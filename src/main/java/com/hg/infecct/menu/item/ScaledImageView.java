/*
 * Image view whose margins are multiplied by Config.scale once, when the scale exceeds 1 and the
 * layout params carry margins. Its measured size is multiplied by Config.scale on every measure
 * pass unless the scale is 1. Unlike ScaledImageButton it leaves the image matrix alone, so the
 * drawable is placed by the view's scale type within the enlarged bounds.
 */
package com.hg.infecct.menu.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hg.infecct.Config;

public class ScaledImageView extends ImageView {
	
	private boolean marginsCalculated = false;
	
	public ScaledImageView(Context context) {
		super(context);
	}
	
	public ScaledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// marginsCalculated stops repeated measures from compounding the margins; without margin
		// params the check simply repeats.
		if (Config.scale > 1.0f && !marginsCalculated && getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
			params.topMargin *= Config.scale; 
			params.bottomMargin *= Config.scale; 
			params.leftMargin *= Config.scale; 
			params.rightMargin *= Config.scale; 
			setLayoutParams(params);
			marginsCalculated = true;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (Config.scale != 1.0f)
			setMeasuredDimension((int) (Config.scale * getMeasuredWidth()), (int) (Config.scale * getMeasuredHeight()));
	}
}
