/*
 * Radio button with no indicator graphic and no text style, with centred text and with margins and
 * measured size multiplied by Config.scale. Margins are scaled only when scale exceeds 1, and only
 * once, guarded by marginsCalculated, because onMeasure runs repeatedly and would otherwise
 * compound them. The measured size is scaled on every pass whenever scale is not 1.
 */
package com.hg.infecct.menu.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.hg.infecct.Config;

public class ProfileSelectionButton extends RadioButton {
	
	private boolean marginsCalculated = false;
	
	public ProfileSelectionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setButtonDrawable(new ColorDrawable(Color.TRANSPARENT)); // no button gfx
		setTextAppearance(getContext(), 0); // no style
		setGravity(Gravity.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (Config.scale > 1.0f && !marginsCalculated) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
			// Integer fields truncate: a margin of 5 at scale 1.5 becomes 7.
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
