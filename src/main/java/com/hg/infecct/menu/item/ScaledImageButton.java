/*
 * Image button that scales its margins, measured size and image by Config.scale, and can clip its
 * background to a triangle. The constructor reads the background_mask attribute. onMeasure, after
 * sizing, builds the clipping path once from three points whose fractions of width and height come
 * from string resources. draw then paints the background under that clip before the normal onDraw
 * and dispatchDraw. Because the path is built on the first measure and never rebuilt, later size
 * changes keep the first triangle.
 */
package com.hg.infecct.menu.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.hg.infecct.Config;
import com.hg.infecctfree.R;

public class ScaledImageButton extends ImageButton {

	/**
	 * The only mask values recognised; any other value leaves the background unclipped.
	 */
	private static String BG_MASK_ARROW_LEFT = "arrow_left";
	private static String BG_MASK_ARROW_RIGHT = "arrow_right";
	
	private boolean marginsCalculated = false;
	private Path clipping_path;
	private String background_mask;
	
	
	public ScaledImageButton(Context context) {
		super(context);
	}
	
	public ScaledImageButton(Context context, AttributeSet attrs) {		
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.com_hg_infecct_menu_item_ScaledImageButton);
		int numValues = typedArray.getIndexCount();

		int attr;
		// Only background_mask is read. Other attributes are ignored.
		for (int i = --numValues; i >= 0; --i) {
			switch (attr = typedArray.getIndex(i)) {
				case R.styleable.com_hg_infecct_menu_item_ScaledImageButton_background_mask:
					background_mask = typedArray.getString(attr);
					break;
				default:
					break;
			}
		}
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When the params carry no margins, nothing is scaled and the flag stays false, so the
		// check repeats on each measure.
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
		if (Config.scale != 1.0f) {
			setMeasuredDimension((int) (Config.scale * getMeasuredWidth()), (int) (Config.scale * getMeasuredHeight()));
			// Scales the drawable along with the view; ScaleType.MATRIX makes the ImageView draw
			// through this matrix instead of fitting the image.
			getImageMatrix().setScale(Config.scale, Config.scale);
			setScaleType(ScaleType.MATRIX);
		}
		
		// Uses the measured size after scaling, and runs once because clipping_path is then set.
		if (background_mask != null && clipping_path == null) {
			if (ScaledImageButton.BG_MASK_ARROW_LEFT.equals(background_mask)) {
				float w = getMeasuredWidth();
				float h = getMeasuredHeight();
				
				// Each resource holds a fraction of the size: a fraction of 0.5 on a width of 120
				// puts x1 at 60.
				float x1 = w * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_LEFT_SHAPE_X1));
				float y1 = h * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_LEFT_SHAPE_Y1));
				float x2 = w * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_LEFT_SHAPE_X2));
				float y2 = h * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_LEFT_SHAPE_Y2));
				float x3 = w * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_LEFT_SHAPE_X3));
				float y3 = h * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_LEFT_SHAPE_Y3));
				
				clipping_path = new Path();
				clipping_path.moveTo(x1, y1);
				clipping_path.lineTo(x2, y2);
				clipping_path.lineTo(x3, y3);
				// Returning to the first point closes the triangle.
				clipping_path.lineTo(x1, y1);
			}
			else if (ScaledImageButton.BG_MASK_ARROW_RIGHT.equals(background_mask)) {
				float w = getMeasuredWidth();
				float h = getMeasuredHeight();
				
				// Same construction as the left arrow, with its own three points.
				float x1 = w * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_RIGHT_SHAPE_X1));
				float y1 = h * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_RIGHT_SHAPE_Y1));
				float x2 = w * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_RIGHT_SHAPE_X2));
				float y2 = h * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_RIGHT_SHAPE_Y2));
				float x3 = w * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_RIGHT_SHAPE_X3));
				float y3 = h * Float.parseFloat(getResources().getString(com.hg.infecct.R.raw.ARROW_RIGHT_SHAPE_Y3));
				
				clipping_path = new Path();
				clipping_path.moveTo(x1, y1);
				clipping_path.lineTo(x2, y2);
				clipping_path.lineTo(x3, y3);
				clipping_path.lineTo(x1, y1);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		final Drawable background = getBackground();
		if (background != null) {
			final int scrollX = getScrollX();
			final int scrollY = getScrollY();
			// Bounds are reset on every draw to the view's current size.
			background.setBounds(0, 0, getRight() - getLeft(), getBottom() - getTop());
			if (clipping_path != null) {
				canvas.save();
				// REPLACE swaps out the canvas's current clip instead of intersecting with it; the
				// save lets the later restore bring that clip back.
				canvas.clipPath(clipping_path, Region.Op.REPLACE); // alle bereiche außerhalb des keilflächigen clippings werden ausgeschlossen
			}
			// The bitwise or is zero only when both scroll offsets are zero, which skips the
			// translate pair.
			if ((scrollX | scrollY) == 0) {
				background.draw(canvas);
			} else {
				canvas.translate(scrollX, scrollY);
				background.draw(canvas);
				canvas.translate(-scrollX, -scrollY);
			}
			if (clipping_path != null) {
				canvas.restore(); // remove clipping
			}
		}

		onDraw(canvas);
		dispatchDraw(canvas);
	}
}
