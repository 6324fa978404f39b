/*
 * Turns each ChecklistItemModel into a checklist_item row, filling its icon, header, description
 * and state image from the model's resource IDs.
 */
package com.lanraria.quickstart;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanraria.android.full.R;
import com.lanraria.util.Log;

import java.util.List;

public class ChecklistAdapter extends ArrayAdapter<ChecklistItemModel> {

    public ChecklistAdapter(Context context, int resource, List<ChecklistItemModel> items) {
        super(context, resource, items);
    }

    /**
     * Inflates a row only when no recycled view is passed, and sets all four widgets every time so
     * a reused row shows no stale data. An unknown resource ID raises Resources.NotFoundException,
     * which is logged. Widgets after the failing one keep their previous content, and the row is
     * still returned.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.checklist_item, null);
        }

        ChecklistItemModel item = getItem(position);

        try {
            ImageView imageIcon = (ImageView) view.findViewById(R.id.checklist_item_icon);
            imageIcon.setImageResource(item.getIcon());

            TextView t = (TextView) view.findViewById(R.id.checklist_item_header);
            t.setText(item.getHeader());

            t = (TextView) view.findViewById(R.id.checklist_item_description);
            t.setText(item.getDescription());

            imageIcon = (ImageView) view.findViewById(R.id.checklist_item_state_image);
            imageIcon.setImageResource(item.getState());

        } catch (Resources.NotFoundException exception) {
            Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 0, exception.getMessage(), exception);
        }

        return view;
    }
}
