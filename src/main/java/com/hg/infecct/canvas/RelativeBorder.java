package com.hg.infecct.canvas;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.hg.infecctfree.R;

/**
 * This View is a FrameLayout, custom XML attributes set its padding relative to the measured size of this View.
 * Border values are fractions of the width (left, right) or height (top, bottom),
 * so a value of 0.01 gives a 1% border on that side.
 */
public class RelativeBorder extends FrameLayout {

	/**
	 * Stays true only until the first measure, so the padding from XML is captured once.
	 */
	private boolean firstMeasure = true;

	private float borderLeft = 0;
	private float borderRight = 0;
	private float borderTop = 0;
	private float borderBottom = 0;

	private int originalPaddingTop = 0;
	private int originalPaddingLeft = 0;
	private int originalPaddingRight = 0;
	private int originalPaddingBottom = 0;

    public RelativeBorder(Context context) {
    	super(context);
    }

    public RelativeBorder(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.com_hg_infecct_canvas_RelativeBorder);

    	int count = styledAttributes.getIndexCount();
    	// Indices are visited from last to first. A side set by an attribute visited later
    	// overwrites the value set earlier.
    	for (int i=count-1; i>=0; --i) {
    		int index = styledAttributes.getIndex(i);
    		switch (index) {
    			// all sides
    			case R.styleable.com_hg_infecct_canvas_RelativeBorder_border:
    					borderTop = styledAttributes.getFloat(index, 0.0f);
    					borderLeft = styledAttributes.getFloat(index, 0.0f);
    					borderRight = styledAttributes.getFloat(index, 0.0f);
    					borderBottom = styledAttributes.getFloat(index, 0.0f);
    					break;
    			// top and bottom
    			case R.styleable.com_hg_infecct_canvas_RelativeBorder_borderVertical:
    					borderTop = styledAttributes.getFloat(index, 0.0f);
    					borderBottom = styledAttributes.getFloat(index, 0.0f); break;
    			// left and right
    			case R.styleable.com_hg_infecct_canvas_RelativeBorder_borderHorizontal:
    					borderLeft = styledAttributes.getFloat(index, 0.0f);
    					borderRight = styledAttributes.getFloat(index, 0.0f); break;
    			case R.styleable.com_hg_infecct_canvas_RelativeBorder_borderTop:
    					borderTop = styledAttributes.getFloat(index, 0.0f); break;
    			case R.styleable.com_hg_infecct_canvas_RelativeBorder_borderLeft:
    					borderLeft = styledAttributes.getFloat(index, 0.0f); break;
    			case R.styleable.com_hg_infecct_canvas_RelativeBorder_borderRight:
    					borderRight = styledAttributes.getFloat(index, 0.0f); break;
    			case R.styleable.com_hg_infecct_canvas_RelativeBorder_borderBottom:
    					borderBottom = styledAttributes.getFloat(index, 0.0f); break;
    		}
    	}
    	styledAttributes.recycle();
   }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	int height = MeasureSpec.getSize(heightMeasureSpec);
     
    	// setPadding below changes getPadding*, so reading the padding again on each measure would
    	// add the border once more every pass.
    	if (firstMeasure) {
    		firstMeasure = false;
        	/*
        	 * It's best to measure padding before applying the relative border.
        	 * However we need the width and height first to determine the border.
        	 * So we store current padding once and reset to the previous values, then apply the border.
        	 */
    		originalPaddingTop = getPaddingTop();
    		originalPaddingLeft = getPaddingLeft();
    		originalPaddingRight = getPaddingRight();
    		originalPaddingBottom = getPaddingBottom();
    	}
    	
    	// The border scales with the spec size, not the original padding. For example, width 480
    	// with borderLeft 0.05 adds 24 px to the original left padding. A spec size of 0 adds
    	// nothing.
    	setPadding(originalPaddingLeft + (int)(width*borderLeft),
    				originalPaddingTop + (int)(height*borderTop),
    				originalPaddingRight + (int)(width*borderRight), 
    				originalPaddingBottom + (int)(height*borderBottom));
     }  

}
