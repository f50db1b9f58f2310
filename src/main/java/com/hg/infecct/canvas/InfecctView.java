/*
 * One layout class that serves help screens and the high-score screen, and sets itself up by its
 * own view id when attached. Help layouts show other content when Config.isPSP() holds. The
 * high-score layout fills a score column and a name column from record store 162, sorted with the
 * highest score first. Attach and detach are both reported to Customer, and every draw pass calls
 * Menu.changeRootView. Clicks open the next help screen by tag, go back to the main menu, or open
 * the delete-highscore dialog.
 */
package com.hg.infecct.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.hg.infecct.Config;
import com.hg.infecct.Customer;
import com.hg.infecct.Main;
import com.hg.infecct.R;
import com.hg.infecct.menu.Menu;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InfecctView extends BaseLayout {

    /**
     * Holds "score name" strings. setHighScoreData appends to it and sorts it.
     */
    private ArrayList<String> highScoreList = new ArrayList<String>();

    public InfecctView(Context context) {
        super(context);
    }

    public InfecctView(Context context, AttributeSet attrset) {
        super(context, attrset);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Several layouts share this class, so the view's own id picks the setup. Ids not listed
        // get none.
        switch (getId()) {
            case R.id.menu_help01:
                if (Config.isPSP()) {
                    findViewById(R.id.menu_help01_screen_normal).setVisibility(View.GONE);
                    findViewById(R.id.menu_help01_screen_psp).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.layout_no_open_gates:
                if (Config.isPSP()) {
                    final View psptxt = findViewById(R.id.help_txt_p3_sony_xplay_1);                   
                    if (psptxt != null) {
                        psptxt.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.abshighscorelayout:
                setHighScoreData();
                break;
  
                
        }
        Customer.onAttachInfecctView(this);
        
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Customer.onDetachInfecctView(this);
    }

    @Override
    public void dispatchDraw(Canvas c) {
        // Exceptions from drawing or from Menu.changeRootView are caught and dropped, so they do
        // not end the UI thread.
        try {
            super.dispatchDraw(c);
            Menu.changeRootView();
        } catch (Exception e) {
        }
    }
    
    private void setHighScoreData() {
        // When the store exists, the "no scores" text is hidden and the list is filled. Otherwise
        // only that text is shown.
        if (Util.doesRecordStoreExist(162)) {
            findViewById(R.id.highscoretext).setVisibility(View.GONE);
            DataInputStream dis = Util.readRecordStore(162);
            try {
                // read top scores
                long i = 0;
                final String[] buffer = new String[2];
                try {
                    // Reads pairs of a long score and a UTF name until a read throws at the end of
                    // the stream. That exception is the normal way out, and the handler closes the
                    // stream and sorts.
                    while (true) {
                        buffer[0] = Long.toString(dis.readLong());
                        i+=8;
                        buffer[1] = dis.readUTF();
                        i+=buffer[1].getBytes().length;
                        highScoreList.add(buffer[0] + " " + buffer[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dis.close();

                    // highest score first, compared as numbers
                    Collections.sort(highScoreList, new Comparator<String>() {
                        public int compare(String a, String b) {
                            // The score is the text before the first space, parsed as a long. So
                            // "1200 Bob" sorts before "900 Ann", although as strings "900" would
                            // come first.
                            long scoreA = Long.parseLong(a.substring(0, a.indexOf(' ')));
                            long scoreB = Long.parseLong(b.substring(0, b.indexOf(' ')));
                            return scoreA < scoreB ? 1 : (scoreA > scoreB ? -1 : 0);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            String[] currHighscore;
            String scoreString = "";
            String userString = "";
            // fill highscore panel
            for(int i=0;i<highScoreList.size();i++){
                // split(" ") cuts at every space, so index 1 holds only the first word of a name
                // that contains spaces.
                currHighscore = highScoreList.get(i).split(" ");
                // Each entry adds one line to both columns so they stay aligned. The first entry
                // "1200 Bob" adds "\n 1200" and "\n 1. Bob".
                scoreString = scoreString.concat("\n " + currHighscore[0]);
                userString = userString.concat( "\n " + (i+1) + ". " + currHighscore[1] );
            }
            ((TextView)findViewById(R.id.higscorescores)).setText(scoreString);
            ((TextView)findViewById(R.id.higscorenames)).setText(userString);
            findViewById(R.id.higscorenames).setVisibility(View.VISIBLE);
            findViewById(R.id.higscorescores).setVisibility(View.VISIBLE);
            // The delete button becomes visible only when stored scores exist.
            findViewById(R.id.deleteHighscore).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.highscoretext).setVisibility(View.VISIBLE);
        }
    }

    public void onClick(View v) {
        int viewID = v.getId();
        switch(viewID){
        case R.id.gotoNextHelpScreen:
        	// The tag holds the target menu state after a "?". A tag of "?12" calls
        	// Menu.setMenuState(12). A null tag, or one without the "?", does nothing.
        	final String tag = (String)v.getTag();
            if (tag != null && tag.startsWith("?"))
                Menu.setMenuState(Integer.parseInt(tag.substring(1)));
        	break;
        case R.id.gotoMainMenu:
        	this.switchToLayout(R.layout.menu_main);
        	break;
        case R.id.deleteHighscore:
        	// Deletion itself is handled by the dialog this opens.
        	Main.instance.showDialog(Main.DIALOG_ID_DELETE_HIGHSCORE);
        	break;
        }
    }

}
