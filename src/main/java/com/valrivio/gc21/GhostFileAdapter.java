/*
 * Binds a list of Ghost records to rows of a RecyclerView, with one inflated fragment_ghostfile
 * layout per row held in a ViewHolder. Each bind writes the file name, a checkpoint string, the
 * three ski settings, and the file size with its modification date, then gives the row an
 * alternating background and elevation. The checkpoint format is fixed when the adapter is built,
 * from the "showtime" preference, so a change of that setting needs a new adapter. A row click
 * hands the bound Ghost to the listener given at construction.
 */
package com.valrivio.gc21;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * GhostFileAdapter Liste --> Ghost-Dateien
 */

public class GhostFileAdapter extends RecyclerView.Adapter<GhostFileAdapter.ViewHolder> {

    private final GhostFileFragment.OnListFragmentInteractionListener mListener;
    private final int mColorEven;
    private final int mColorOdd;
    private final List<Ghost> mValues;
    /**
     * Read once in the constructor: true shows per-sector splits, false shows cumulative
     * checkpoint times through gc21.convertTime.
     */
    private final boolean mIsSector;
    /**
     * Shared by all adapters; fileDate is taken as milliseconds since the epoch and shown as
     * day.month.year hour:minute.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);

    public GhostFileAdapter(Context context, List<Ghost> items, GhostFileFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mColorEven = ResourcesCompat.getColor(context.getResources(),android.R.color.white, null);
        mColorOdd = ResourcesCompat.getColor(context.getResources(),R.color.scColorUltraLight, null);
        mIsSector = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showtime",false);
    }

    @Override
    public GhostFileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_ghostfile, parent, false);
        return new GhostFileAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GhostFileAdapter.ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mName.setText(mValues.get(position).fileName);

        String data = "";
        // Only validated ghosts have checkpoints and settings filled in, and time-attack ghosts
        // get an empty data string; the first checkpoint is read without a size check, so a
        // validated non-time-attack ghost needs at least one.
        if (holder.mItem.isValidated && !holder.mItem.mode.equals("MINIMODE_TIMEATTACK")) {
            if (!mIsSector) {
                data = gc21.convertTime(holder.mItem.checkpoints.get(0),false);
                for (int i = 1; i < holder.mItem.checkpoints.size(); i++) {
                    // A zero checkpoint ends the list, so later entries are not shown even if they
                    // are non-zero.
                    if (holder.mItem.checkpoints.get(i) != 0)
                        data += ("  " + gc21.convertTime(holder.mItem.checkpoints.get(i),false));
                    else break;
                }
            } else {
                // Sector mode shows each split in seconds with three decimals: checkpoints 12345,
                // 30000, 0 give "12.345  17.655", the first value as is and each later one minus
                // its predecessor.
                data = String.format(Locale.US,"%2.3f",(float)(holder.mItem.checkpoints.get(0))/1000);
                for (int i = 1; i < holder.mItem.checkpoints.size(); i++) {
                    if (holder.mItem.checkpoints.get(i) != 0)
                        data += ("  " + String.format(Locale.US,"%2.3f",(float)(holder.mItem.checkpoints.get(i) - holder.mItem.checkpoints.get(i-1))/1000));
                    else break;
                }
            }
        }
        holder.mData.setText(data);

        // Settings are carve, grip and speed in the order GhostValidate adds them, shown for
        // example as "(3-5-2)".
        if (holder.mItem.isValidated)
            holder.mSki.setText("("+String.valueOf(holder.mItem.settings.get(0))+"-"+ String.valueOf(holder.mItem.settings.get(1))+"-"+ String.valueOf(holder.mItem.settings.get(2))+")");
        else holder.mSki.setText("");

        Date date = new Date(mValues.get(position).fileDate);
        holder.mDate.setText(String.valueOf(mValues.get(position).fileSize) + " Bytes   " + formatter.format(date));

        // Both branches set colour and elevation because rows are recycled; setting them in only
        // one branch would leave a reused view with the previous row's look. Elevation is only set
        // from Lollipop on.
        if ( position % 2 == 0) {
            holder.mView.setBackgroundColor(mColorEven);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.mView.setElevation(10f);
            }
        } else {
            holder.mView.setBackgroundColor(mColorOdd);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.mView.setElevation(0f);
            }
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.mItem at click time, so a recycled holder reports the ghost it
                // currently shows; with a null listener clicks are ignored.
                if (null != mListener) {
                    mListener.onGhostFileListInteraction(holder.mItem);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the four text views of a row and the Ghost last bound to it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mName;
        public final TextView mData;
        public final TextView mSki;
        public final TextView mDate;
        public Ghost mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName =  view.findViewById(R.id.slvTextViewName);
            mData =  view.findViewById(R.id.slvTextViewData);
            mSki =  view.findViewById(R.id.slvTextViewSki);
            mDate = view.findViewById(R.id.slvTextViewDate);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }
    }
}
