/*
 * Renders each string of the list as a button in a row of the given layout. On tap, it returns
 * that string to the hosting activity's caller under the "wynik" extra and finishes the activity.
 * The context must be an Activity, because both inflation and the result go through a cast to it.
 * Rows are recycled through a ViewHolder stored in the view tag.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Used to inflate a row for a list item.
 */
public class WybierzMiastoAdapter extends ArrayAdapter {

    static final String TAG = "WybierzMiastoAdapter";
    private int layoutResourceId;
    private Context context;
    /**
     * The constructor replaces this with the same list given to the superclass, so getData and the
     * adapter's own count see one list.
     */
    private ArrayList data = new ArrayList();

    public WybierzMiastoAdapter(Context context, int layoutResourceId, ArrayList data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    public ArrayList getData() {
        return data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        final String item = (String)data.get(position);

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();

            holder.miastoButton = (Button) row.findViewById(R.id.miastoButton);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // A new listener is built on each call, so a recycled row's button returns the item at its
        // current position, not the one it was first inflated for.
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent wracamIntent = new Intent();
                // The result code is RESULT_CANCELED. The caller therefore has to read "wynik"
                // without checking for RESULT_OK.
                wracamIntent.putExtra("wynik", item);
                ((Activity) context).setResult(Activity.RESULT_CANCELED, wracamIntent);
                ((Activity)context).finish();


            }
        };

        holder.miastoButton.setOnClickListener(itemClickListener);
        holder.miastoButton.setText(item);


        return row;
    }

    static class ViewHolder {
        Button miastoButton;
    }
}
