package com.hg.infecct.canvas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.hg.infecct.Config;
import com.hg.infecct.R;
import com.hg.infecct.util.Device;

/**
 * Root of the purchase screen (layout menu_purchase): its buy button opens the store page and
 * its back button returns to the main menu through the gates.
 */
public class PurchaseView extends BaseLayout {

	public PurchaseView(Context context) {
		super(context);
	}

	public PurchaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gotoMainMenu:
			this.switchToLayout(R.layout.menu_main);
			break;
		case R.id.purchase_game:
			// Main.onCreate always sets buyLinkUrl.
			Device.doPlatformRequest(Config.buyLinkUrl);
			break;
		}
	}
}
