/*
 * A layout that, once built, starts a worker thread which runs the game's loading steps a single
 * time and then steps through splash images "splash1", "splash2" and so on. When no next image
 * exists, the worker starts the game. The worker counts a timeout down by 100 on every loop pass.
 * After loading is done, a tap or key press sets that timeout to zero so the next splash shows at
 * once. Every view change is posted to the UI thread of Main.instance.
 */
package com.hg.infecct.canvas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hg.infecct.HG;
import com.hg.infecct.Main;
import com.hg.infecct.game.Game;
import com.hg.infecct.game.Sound;
import com.hg.infecct.util.Gfx;
import com.hg.infecctfree.R;

public class DefaultView extends RelativeLayout implements View.OnKeyListener, View.OnClickListener {

    /**
     * Loading comes first, during the initial five-second countdown. Each splash after that stays
     * for about three seconds.
     */
    public class SplashThread extends Thread {

        private View parent;
        private boolean alive;
        /**
         * Set only after onLoad returns without throwing. The outer view checks it before letting
         * input skip ahead.
         */
        public boolean loaded = false;
        /**
         * Remaining display time in milliseconds. Zero or less moves to the next splash on the
         * next pass.
         */
        public int timeout;
        /**
         * Number of the last splash drawable asked for. 0 means none of the numbered ones has been
         * shown yet.
         */
        private int splashID;

        public SplashThread(View splash) {
            parent = splash;
            alive = true;
            splashID = 0;
            timeout = 5 * 1000;
        }

        @Override
        public void run() {
            while (alive)
                try {
                    // Passes after loading sleep 100 ms, so this subtraction tracks elapsed time.
                    // Example: from 5000, a load taking 1200 ms leaves 5000 - 100 - 1200 = 3700,
                    // about 37 more passes before splash1 appears.
                    timeout -= 100;
                    if (timeout <= 0) {
                        try {
                            splashID++;
                            // Reflection fails once splashN has no drawable. With splash1 and
                            // splash2 present, the lookup of "splash3" throws and the catch below
                            // starts the game.
                            final int resID = R.drawable.class.getField("splash" + splashID).getInt(null);
                            final ImageView v = (ImageView)parent.findViewById(com.hg.infecct.R.id.img_splash);
                            // Views may only be changed on the UI thread, so the image swap is
                            // posted there.
                            if (v != null)
                                Main.instance.runOnUiThread(new Runnable() { public void run() { v.setImageResource(resID); } });
                            timeout = 3 * 1000;
                            // Goes straight back to the loop head, so the fresh 3000 ms countdown
                            // begins at once.
                            continue;
                        } catch (Throwable tr) {
                            // Clearing alive ends the loop, so Game.onStartApplication is reached
                            // a single time.
                            alive = false;
                            // start without splashes
                            Game.onStartApplication();
                            tr.printStackTrace();
                        }
                        continue;
                    }
                    // The first pass runs onLoad. If onLoad throws, loaded stays false and the
                    // next pass tries again.
                    if (loaded)
                        Thread.sleep(100);
                    else {
                        try {
                            long t = System.currentTimeMillis();
                            onLoad();
                            final TextView v = (TextView)parent.findViewById(com.hg.infecct.R.id.txt_please_wait);
                            if (v != null)
                                Main.instance.runOnUiThread(new Runnable() { public void run() { v.setVisibility(View.INVISIBLE); } });
                            // The load time counts against the first splash's display time.
                            timeout -= (int)(System.currentTimeMillis() - t);
                            loaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {}            
        }
         
        /**
         * Loads in a fixed order: the graphics table, sounds, saved options, then the language if
         * HG.languageID is at least 0 after the options load, game data, images, and the finished
         * hook. Garbage collection is requested after the heavy steps.
         */
        public void onLoad() {
            Gfx.readGraphicsTable(com.hg.infecct.R.raw.gt);
            Sound.prepareSounds(Main.instance);
            Main.loadOptions();
            if (HG.languageID >= 0)
                Main.setLanguage(HG.languageID);
            Game.onLoad();
            System.gc();
            Gfx.loadImages(true);
            Game.onLoadingFinished();
            System.gc();
        }
    } // SplashThread

    /**
     * Given this view so it can find the splash image and the wait text among its children.
     */
    private SplashThread thread = new SplashThread(this);

    public DefaultView(Context context, AttributeSet attrset) {
        super(context, attrset);
        // Started in the constructor, so loading begins as soon as the layout is inflated.
        thread.start();
        setOnClickListener(this);
        setOnKeyListener(this);
    }

    public void onClick(View v) {
        // Ignored until loading is done, so a tap cannot skip the load step.
        if (thread.loaded)
            thread.timeout = 0;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (thread.loaded)
                    thread.timeout = 0;
                break;
            case KeyEvent.ACTION_MULTIPLE: break;
            case KeyEvent.ACTION_UP: break;
        }
        // Consumes every key event. Only ACTION_DOWN can skip a splash.
        return true;
    }
}
