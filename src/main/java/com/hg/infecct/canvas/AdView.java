/*
 * Ad screen layout that enables input at construction and handles taps on the more-games banner
 * and the purchase button; a gate created later clears input again until its opening finishes.
 */
package com.hg.infecct.canvas;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.hg.android.mg.MoreGames;
import com.hg.infecct.Config;
import com.hg.infecct.Main;
import com.hg.infecct.R;

public class AdView extends BaseLayout {
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputAllowed(true);
	}

	public AdView(Context context) {
		super(context);
		setInputAllowed(true);
	}

	
	@Override
	public void onClick(final View v) {

		switch (v.getId()) {

			case R.id.moregames_banner:
				if (MoreGames.isMoreGamesAvailable()){
					// Passing no WebView makes MoreGames build its own WebView dialog for URLs
					// that are not market links.
					MoreGames.displayMoreGames(Main.instance, null);	
				}
				break;
			
			case R.id.purchase_game:
				Uri uri = Uri.parse(Config.buyLinkUrl);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				// NO_HISTORY keeps the opened screen out of the back stack once it is left, and
				// NEW_TASK starts it in its own task.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				getRootView().getContext().startActivity(myIntent);
				break;
				
			default:
				break;
		}
	}
	


	
}
