/*
 * Feeds a fixed list of ten language rows. Each row reuses convertView or inflates
 * language_list_item, then sets the flag image and language name for its position. Ids are
 * positions, observers are ignored because the data never changes, and getItem throws.
 */
package com.hg.infecct.menu.item;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.hg.infecct.Main;
import com.hg.infecct.R;

public class LanguageListAdapter implements ListAdapter {

    public LanguageListAdapter() {
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Observers are not kept, so the list is never told to refresh.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {}

    /**
     * Must match the switch cases 0 to 9; a position outside them leaves the row as it was
     * inflated or recycled.
     */
    @Override
    public int getCount() {
        return 10;
    }

    @Override
    public Object getItem(int position) {
        // Callers have to work with positions or ids, since any call here throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public boolean hasStableIds() {
        // Ids stay stable because each one equals its position in a list that never changes.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent; the list attaches the returned view itself.
            convertView = Main.instance.getLayoutInflater().inflate(R.layout.language_list_item, null);
        }

        // Recycled rows still carry the previous flag and text, so each case sets both.
        switch (position) {
            case 0:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_en);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_EN);
            	break;
            case 1:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_it);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_IT);
                break;
            case 2:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_de);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_DE);
                break;
            case 3:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_fr);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_FR);
                break;
            case 4:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_es);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_ES);
                break;
            case 5:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_pt);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_PT);
                break;
            case 6:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_tr);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_TR);
                break;
            case 7:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_zh);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_ZH);
                break;
            // Shares the flag of position 7 but shows a different name.
            case 8:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_zh);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_ZH_TW);
                break;
            case 9:
                ((ImageView) convertView.findViewById(R.id.lng_list_flag)).setImageResource(R.drawable.flag_ru);
                ((TextView) convertView.findViewById(R.id.lng_list_txt)).setText(R.string.T_LANGUAGE_RU);
                break;
        }

        return convertView;
    }

    /**
     * There is only one view type, so any convertView passed back is a language_list_item row.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Always false, in line with getCount returning ten.
        return false;
    }
}
