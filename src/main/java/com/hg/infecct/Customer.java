/*
 * Adds language-selection behaviour to an InfecctView when it attaches and removes it on detach;
 * both hooks act only on the view whose id is languageselection, and the start hook selects the
 * main menu layout.
 */
package com.hg.infecct;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hg.infecct.canvas.InfecctView;
import com.hg.infecct.canvas.MyViewgroup;
import com.hg.infecct.menu.Menu;
import com.hg.infecct.menu.item.LanguageListAdapter;

public class Customer {
	public static void onDetachInfecctView(InfecctView iview){
		
		if (iview.getId() == R.id.languageselection){
			ListView languagelist = (ListView)iview.findViewById(R.id.languagelist);
			languagelist.setAdapter(null);
			languagelist.setOnItemClickListener(null);
		}
	}
	
	public static void onAttachInfecctView(final InfecctView iview){
		if (iview.getId() == R.id.languageselection){
			ListView languagelist = (ListView)iview.findViewById(R.id.languagelist);
			languagelist.setAdapter(new LanguageListAdapter());
			// A tap sets the language by list position, clears MyViewgroup.animStarted and moves
			// to the main menu through the gate animation.
			languagelist.setOnItemClickListener( new AdapterView.OnItemClickListener(){
				
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					Main.instance.buttonFeedback(view);
					 
					Main.setLanguage(position);
					MyViewgroup.animStarted = false;
					iview.switchToLayout(R.layout.menu_main);					
				}	
			});
			// The gotoMainMenu control is shown only when MyViewgroup.soundQuestion is set;
			// INVISIBLE keeps its space in the layout.
			if (MyViewgroup.soundQuestion){
				iview.findViewById(R.id.gotoMainMenu).setVisibility(View.VISIBLE);
				
			} else {
				iview.findViewById(R.id.gotoMainMenu).setVisibility(View.INVISIBLE);
			}
		} 
	}

	public static void onStartApplication() {
		Menu.setMenuState(R.layout.menu_main);
	}
}
