/*
 * Binds a list of Anons entries to rows for an Android list, using one of two row layouts
 * depending on whether the entry has an image. getItemViewType picks the layout, and getView
 * inflates or reuses the row through a ViewHolder and fills it. The thumbnail comes from the
 * item's cached bitmap, a local file, or a Firebase Storage download, in that order. Tapping a row
 * opens ShowAnons with the entry and the page type. The backing list is shared with the
 * ArrayAdapter base, so clearing it and notifying empties the list view.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Debug;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AnonseAdapter extends ArrayAdapter {
    static final String TAG = "AnonseAdapter";
    private int layoutResourceId;
    private int layoutResourceIdNoPic;
    private Context context;
    /**
     * Replaced in the constructor by the same list handed to super, so add, insert and remove on
     * the adapter and clearArrayList all act on one list.
     */
    private ArrayList data = new ArrayList();
    private ShowAnons.TypStrony typStrony;

    private final int VIEW_TYPE_NO_PIC = 0;
    private final int VIEW_TYPE_WITH_PIC = 1;

    public AnonseAdapter(ShowAnons.TypStrony typStrony, Context context, int layoutResourceId, int layoutResourceIdNoPic, ArrayList data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.layoutResourceIdNoPic = layoutResourceIdNoPic;
        this.context = context;
        this.data = data;
        this.typStrony = typStrony;
    }

    public ArrayList getData(){
        return data;
    }

    /**
     * Clears the shared list and refreshes the view; the fragment calls this before re-attaching
     * its database listener.
     */
    public void clearArrayList(){
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two types to match the two layouts, so the list only recycles a row into a position that
        // uses the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Relies on the item at position being an Anons; any other element type throws
        // ClassCastException.
        if (((Anons)data.get(position)).hasImage)
            return VIEW_TYPE_WITH_PIC;
        else
            return VIEW_TYPE_NO_PIC;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        final Anons item = (Anons)data.get(position);
        int viewType = getItemViewType(position);

        if(row == null)
        {
            // The context must be an Activity, since its inflater is taken by cast.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            switch (viewType) {
                case VIEW_TYPE_NO_PIC:
                    row = inflater.inflate(layoutResourceIdNoPic, parent, false);
                    break;
                case VIEW_TYPE_WITH_PIC:
                    row = inflater.inflate(layoutResourceId, parent, false);
                    break;
                default:
                    Log.d(TAG, "getView: viewType not correct: " + viewType);
                    row = inflater.inflate(layoutResourceId, parent, false);
            }

            holder = new ViewHolder();
            holder.miastoTextView = (TextView) row.findViewById(R.id.miastoTextView);
            holder.wiekTextView = (TextView) row.findViewById(R.id.wiekTextView);
            holder.imieTextView = (TextView) row.findViewById(R.id.anonsImieTextView);
            holder.timestampTextView = (TextView) row.findViewById(R.id.anonsTimeTextView);
            holder.messageTextView = (TextView) row.findViewById(R.id.anonsTextTextView);
            holder.imageView = (ImageView) row.findViewById(R.id.anonsImageView);
            holder.regionTextView = (TextView) row.findViewById(R.id.regionTextView);
            holder.anonsItemLayout = (RelativeLayout) row.findViewById(R.id.anonsItem);
            holder.kategoriaTextView = (TextView) row.findViewById(R.id.kategoriaTextView);
            holder.hasImageImageView = (ImageView) row.findViewById(R.id.hasImageImageView);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        // Built fresh on every bind so it captures the item now shown in this row rather than
        // whatever the recycled row showed before.
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: getTag: "+String.valueOf(item));
                Intent showAnonsIntent = new Intent(view.getContext(), ShowAnons.class);
                Bitmap tmpBitmap = item.dajBitmap(); //store current bitmap in tmpBitmap
                item.ustawBitmap(null); //zapisz mem big time
                showAnonsIntent.putExtra("anons", item);
                showAnonsIntent.putExtra("typStrony", typStrony);
                view.getContext().startActivity(showAnonsIntent);
                // Puts the bitmap back after the extra has been built without it, so the row keeps
                // its cached thumbnail.
                item.ustawBitmap(tmpBitmap); //restore bitmap again (after saving object)
            }
        };

        //memory leak solution: update viewholer picture from file or !new! download
        if (viewType == VIEW_TYPE_WITH_PIC) holder.imageView.setImageBitmap(null);
        // Stops the thumbnail download started for the item this recycled row showed earlier, so
        // that image cannot land in the row now showing a different item.
        if (holder.downloadToImageViewTask!=null) holder.downloadToImageViewTask.cancel();
        // Items flagged with an image but lacking a thumbnail path take the else branch and show
        // no indicator.
        if ((item.hasImage) && (item.serverThumbnailFile!=null))
        {
            // A recycled row may have hidden the indicator for an item without a thumbnail.
            holder.hasImageImageView.setVisibility(View.VISIBLE);
            if (item.dajBitmap()!=null){
                holder.imageView.setImageBitmap(item.dajBitmap());
            } else {
                File realFile = new File(context.getFilesDir(), item.getFileName(Anons.FileType.SERVER_THUMBNAIL_FILE));
                if (realFile.exists()) { //if there is local file:
                    //keep the bitmap in the item only when plenty of memory is left
                    if (getAvailableMemory()>500*1000*1000) {
                        Log.d(TAG, "getView: enough memory. ");
                        item.ustawBitmap(Rozne.fileToBitmap(realFile));
                    }

                    Log.d(TAG, "getView: realfile size: "+realFile.length());
                    Log.d(TAG, "getView: thumbnail: "+ item.serverThumbnailFile);
                    Log.d(TAG, "getView: mainfile: " + item.serverImageFile);
                    Log.d(TAG, "getView: realfile: " + realFile);

                    if (item.dajBitmap()!=null){
                        holder.imageView.setImageBitmap(item.dajBitmap());
                    } else {
                        holder.imageView.setImageBitmap(Rozne.fileToBitmap(realFile));
                    }

                } else { //if there is not local file: download
                    ImageFile imageFile = new ImageFile(item, context, Anons.FileType.SERVER_THUMBNAIL_FILE);
                    // The task is stored so the next bind of this row can cancel it.
                    holder.downloadToImageViewTask = imageFile.downloadToImageView(holder.imageView, FirebaseStorage.getInstance().getReference());
                }
            }
        }
        else //no pic
        {
            holder.hasImageImageView.setVisibility(View.GONE);
        }

        holder.anonsItemLayout.setOnClickListener(itemClickListener);
        holder.messageTextView.setOnClickListener(itemClickListener);
        holder.imageView.setOnClickListener(itemClickListener);

        holder.kategoriaTextView.setText(item.kategoria);
        holder.miastoTextView.setText(item.getMiasto());
        holder.regionTextView.setText(item.getRegion());

        // An age of 0 is treated as not given and shows an empty field.
        if (item.getWiek()!=0) holder.wiekTextView.setText(String.valueOf(item.getWiek())+" "+context.getString(R.string.lat));
        else holder.wiekTextView.setText("");

        holder.imieTextView.setText(item.getImie());

        holder.timestampTextView.setText(timestampToString(item.getTimestamp()));
        holder.messageTextView.setText(item.getText());

        return row;
    }

    public static String timestampToString(long timestamp){
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf;
        // 86400*500 ms is 12 hours. An entry 13 hours old shows day, month and time; one 2 hours
        // old shows only the time.
        if (currentTime - timestamp > (long)86400*500) {
            sdf = new SimpleDateFormat("dd MMM HH:mm");
        } else {
            sdf = new SimpleDateFormat("HH:mm");
        }
        Date resultdate = new Date(timestamp);
        return sdf.format(resultdate);
    }
    /**
     * Adds unused and not-yet-allocated Java heap, then subtracts native heap use. For example, a
     * max of 512 MB with 100 MB allocated, 40 MB of it free, and 30 MB native gives 512 - 60 - 30
     * = 422 MB.
     */
    double getAvailableMemory() {
        double heapSize=Runtime.getRuntime().totalMemory();
        double heapRemaining=Runtime.getRuntime().freeMemory();
        double nativeUsage=Debug.getNativeHeapAllocatedSize();
        double memoryAvailable = Runtime.getRuntime().maxMemory() - ( heapSize - heapRemaining ) - nativeUsage;
        Log.d(TAG, "getAvailableMemory: "+memoryAvailable);
        return memoryAvailable;
    }

    /**
     * Caches the row's view lookups. It also holds the pending thumbnail download so a later bind
     * of the same row can cancel it.
     */
    static class ViewHolder
    {
        TextView miastoTextView;
        TextView wiekTextView;
        TextView imieTextView;
        TextView timestampTextView;
        TextView messageTextView;
        ImageView imageView;
        ImageView hasImageImageView;
        TextView regionTextView;
        RelativeLayout anonsItemLayout;
        TextView kategoriaTextView;
        StorageTask downloadToImageViewTask;
    }

}
