/*
 * Supplies the pages of a level-select gallery: 42 plates, where the first four are tutorial
 * screens with an image and text and the rest each hold a grid of GameData.PREVIEW_MAX_MAPS level
 * buttons. getView reuses a recycled view only when its kind (tutorial or level plate) matches the
 * position, then setViewData fills it and moves focus to the button for focusLevel, which starts
 * at GameData.curChallenge. getFocusedLevel runs the mapping backwards, turning the gallery's
 * selected plate and the focused button's id into a level index.
 */
package com.hg.infecct.menu.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.hg.infecct.Config;
import com.hg.infecct.Main;
import com.hg.infecct.R;
import com.hg.infecct.game.GameData;

public class LevelGalleryAdapter extends BaseAdapter
{
	private LevelGallery gallery;
	/**
	 * Inflated once when the adapter is built; getItem returns this same group for every position.
	 */
	private ViewGroup currentViewGroup  = (ViewGroup) Main.instance.getLayoutInflater().inflate(R.layout.levelselectplatelayout,null);
	/**
	 * Level index whose button takes focus when its plate is filled in by setViewData.
	 */
	private int focusLevel;
	
	public LevelGalleryAdapter(Context c, LevelGallery gallery)
	{	
		focusLevel = GameData.curChallenge;
		this.gallery = gallery;
	}

   public int getCount()
   {
      // Four tutorial plates plus 38 level plates.
      return 42;
   }

   public Object getItem(int position)
   {
      return currentViewGroup;
   }

   public long getItemId(int position)
   {
      return position;
   }

   // the first 4 gallery items are tutorial screens
   public int getActualPosition()
   {
      // The plate the gallery shows, not the one last built (a neighbour is built after it).
      // Negative on tutorial plates, e.g. position 6 gives plate 2.
      return gallery.getSelectedItemPosition() - 4;
   }
   
   /**
    * Returns plate * PREVIEW_MAX_MAPS + button offset, so with N maps per plate the third button
    * on plate 2 gives 2*N + 2. Returns -1 on tutorial plates, when nothing in the gallery has
    * focus, or when the focused view is not a map button.
    */
   public int getFocusedLevel()
   {
	   if (getActualPosition()>=0)
	   {
		   if (gallery.findFocus()!=null)
		   {
			   int focus = gallery.findFocus().getId();
			   // The subtraction gives the button's index only because the ids levelselectmap1 to
			   // levelselectmap8 are tested as one consecutive range.
			   if (focus>=R.id.levelselectmap1&&focus<=R.id.levelselectmap8)
				   return getActualPosition()*GameData.PREVIEW_MAX_MAPS +(focus-R.id.levelselectmap1);
		   }
	   }
	   return -1;
   }
   
   public int getFocusLevel()
   {
	   return focusLevel;
   }
   
   public void setFocusLevel(int level)
   {
	   focusLevel = level;
   }


  public View getView(int position, View convertView, ViewGroup parent)
  {
	  if(convertView==null)
	  {
		  if (position<4)
		  {
			  Main.checkLocale();
			  convertView = Main.instance.getLayoutInflater().inflate(R.layout.levelselectplatetutorial,null);
		  }
		  else
			  convertView = Main.instance.getLayoutInflater().inflate(R.layout.levelselectplatelayout,null);
	  }
	  else
	  {
		int newLayout;
		switch (position)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			newLayout = R.layout.levelselectplatetutorial;
			break;
			
		default:
			newLayout = R.layout.levelselectplatelayout;
			break;
		}
		
		// Only a level plate's root has an id, levelselect_plate.
		if ((convertView.getId() == R.id.levelselect_plate) != (newLayout == R.layout.levelselectplatelayout))
		{
			switch(newLayout)
			{
			case R.layout.levelselectplatetutorial:
			{
				convertView = Main.instance.getLayoutInflater().inflate(R.layout.levelselectplatetutorial,null);
			}
			break;			
			default:
			convertView = Main.instance.getLayoutInflater().inflate(R.layout.levelselectplatelayout,null);
			break;
			}
		}
	  }
	  
	  setViewData(position,  convertView);
	  // Every plate fills the whole gallery.
	  convertView.setLayoutParams (new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	  return convertView;
  }
  
  private void setViewData(int position,  View convertView)
  {

		System.gc();

	  // On a level plate these lookups find nothing; only the tutorial cases use them.
	  ImageView img = (ImageView) convertView.findViewById(R.id.tutorial_plate_imageview);
	  TextView txt = (TextView) convertView.findViewById(R.id.tutorial_plate_textview);
	  
	  switch (position)
	  {
	  case 0:
		  // The PSP configuration shows key-help text, and on plate 1 a different image.
		  if (Config.isPSP()) 
  		  {
			  img.setImageResource(R.drawable.helpscreens_01);
			  txt.setText(R.string.T_KEYS_01);
		  }
		  else
		  {
	
			  img.setImageResource(R.drawable.helpscreens_01);
			  txt.setText(R.string.T_CHOICE_TUTORIAL_TEXT1);
		  }
		  break;
	  case 1:
	  {	   	
		  if (Config.isPSP()) 
		  {
			  img.setImageResource(R.drawable.helpscreens_02_psp);
			  txt.setText(R.string.T_KEYS_02);
		  }
		  else
		  {				
			  img.setImageResource(R.drawable.helpscreens_02);
			  txt.setText(R.string.T_CHOICE_TUTORIAL_TEXT2);
		  }
	  }
	  break;
	  case 2:
		  img.setImageResource(R.drawable.helpscreens_03);
		  txt.setText(R.string.T_CHOICE_TUTORIAL_TEXT3);
		  break;
	  case 3:
		  img.setImageResource(R.drawable.helpscreens_04);
		  txt.setText(R.string.T_CHOICE_TUTORIAL_TEXT4);
		  break;
	  default://level preview plate
		  LevelImageButton bt;
		  // Defaults to the first button, so every level plate moves focus somewhere even when
		  // focusLevel lies on another plate.
		  View focus = convertView.findViewById(R.id.levelselectmap1);
		  int levelNumber;
		  for (int i = 0; i < GameData.PREVIEW_MAX_MAPS ; i++)
		  {
			  bt = (LevelImageButton) convertView.findViewById(R.id.levelselectmap1 + i);
			  // For example, position 6 and button i give (6 - 4) * PREVIEW_MAX_MAPS + i.
			  levelNumber = (position - 4) * GameData.PREVIEW_MAX_MAPS + i;
			  if (levelNumber == focusLevel) 
			  {
				  focus = bt;
			  }
			  // Buttons past challenge_count are made INVISIBLE, not GONE, so they still take
			  // their space and the grid keeps its shape.
			  if (levelNumber < GameData.challenge_count)
			  {
				  bt.setVisibility(View.VISIBLE);
				  bt.setLevelNumber(levelNumber);
			  }
			  else bt.setVisibility(View.INVISIBLE);
		  }	
		  // Runs for every plate built, including neighbours built after the shown one.
		  focus.requestFocus();
	  }
  }

}
