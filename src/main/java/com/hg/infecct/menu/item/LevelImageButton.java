/*
 * Level button that shows a preview of its map. The two-argument constructor loads a tile bitmap
 * and a selector once, shared by all instances, and allocates a private background the tile's
 * size. On attach it paints the tile and GameData.drawPreviewMapLL for its level into that bitmap
 * and shows it, and onDraw overlays the selector while the button is focused. setLevelNumber must
 * run before attachment, since the number is read there; doClick, not touch, starts the level or
 * shows the locked dialog.
 */
package com.hg.infecct.menu.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.hg.infecct.Main;
import com.hg.infecct.R;
import com.hg.infecct.canvas.LevelSelectView;
import com.hg.infecct.game.GameData;

public class LevelImageButton extends ImageButton
{

	private int levelNumber;
	private Bitmap background;
	private int level;
	/**
	 * Static, so the decoded bitmaps are shared by every button and decoded only on first use.
	 */
	private static Bitmap tileMap;
	private static Bitmap selector;
	
	public LevelImageButton (Context c) {
		super(c);
	}
	
	public LevelImageButton (Context c, AttributeSet attrs) {
		super(c, attrs);
		initTileMap();
		background = Bitmap.createBitmap(tileMap.getWidth(), tileMap.getHeight(), Bitmap.Config.ARGB_4444);
	}	

	private void initTileMap()
	{
		if (tileMap == null)
			tileMap = BitmapFactory.decodeResource(Main.instance.getResources(), R.drawable.levelselectmapup);
		if (selector == null)
			selector = BitmapFactory.decodeResource(Main.instance.getResources(), R.drawable.s_levelselect_map);
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Caches the clamped level; doClick uses this cached value, so it reflects the number set
		// before the last attach.
		levelNumber = getLevelNumber();
		
		Canvas c  = new Canvas(background);
		
		c.drawBitmap(tileMap, 0, 0, null);
				
		GameData.drawPreviewMapLL(background, levelNumber);
				
		setImageBitmap(background);
	}
	
	public void recycleBitmaps()
	{
		// Leaves background null, so the button must not be attached to a window again after this.
		background.recycle();
		background = null;
		System.gc();
	}
	
	public void setLevelNumber(int levelNum)
	{
		level = levelNum;
	}
	
	public int getLevelNumber()
	{
		// Clamps to the last map index: with 30 maps, level 35 gives 29.
		return level < GameData.map.length ? level : GameData.map.length - 1;
	}
	
	public void doClick() 
	{
		GameData.curChallenge = levelNumber;
		// curChallenge is set before the lock check, so it changes even when the level turns out
		// to be locked.
		if (!GameData.isLevelLocked(GameData.curChallenge))
		{
			LevelSelectView lsv = (LevelSelectView) this.getRootView().findViewById(R.id.menu_levelselect);
			lsv.closeGate(14, this.getLevelNumber());
		} else 
		{
			// level locked dialog
			Main.instance.showDialog(Main.DIALOG_ID_LEVEL_LOCKED);
		}
	}



	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		// Consumes no touch events, so touches do nothing here; selection goes through doClick.
		return false;
		}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (isFocused()) 
		{
			// Drawn at the origin, on top of the preview image.
			canvas.drawBitmap(selector, 0, 0, null);
		}
	}
}
