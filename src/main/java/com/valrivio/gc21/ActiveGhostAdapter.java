/*
 * Binds a list of Ghost records to rows of a RecyclerView, one row per ghost, showing track and
 * weather, the player name with three setting values, and the formatted time. onCreateViewHolder
 * inflates a row and its ViewHolder caches the three text views. onBindViewHolder fills them for a
 * position, shades even and odd rows differently, and wires a click that passes the row's ghost to
 * the listener.
 */
package com.valrivio.gc21;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Ghost} and makes a call to the
 * specified {@link ActiveGhostFragment.OnListFragmentInteractionListener}.
 */
public class ActiveGhostAdapter extends RecyclerView.Adapter<ActiveGhostAdapter.ViewHolder> {

    /**
     * Kept exactly as passed in; getItemCount and onBindViewHolder both index straight into it.
     */
    private final List<Ghost> mValues;
    private final ActiveGhostFragment.OnListFragmentInteractionListener mListener;
    /**
     * Both row colours are resolved once here, so binding does no resource lookups.
     */
    private final int mColorEven;
    private final int mColorOdd;

    public ActiveGhostAdapter(Context context, List<Ghost> items, ActiveGhostFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mColorEven = ResourcesCompat.getColor(context.getResources(), android.R.color.white, null);
        mColorOdd = ResourcesCompat.getColor(context.getResources(), R.color.scColorUltraLight, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_activeghost, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so that the click handler reports whichever ghost the recycled
        // holder shows at click time, rather than one captured when the listener was created.
        holder.mItem = mValues.get(position);
        holder.mTrack.setText(gc21.convertTrack(mValues.get(position).track) + " - " + gc21.convertWeather(mValues.get(position).weather));
        // Reads settings indexes 0 to 2, so each ghost must carry at least three settings or this
        // throws IndexOutOfBoundsException; e.g. name "Max" with settings [1, 4, 2] shows "Max
        // (1-4-2)".
        holder.mNick.setText(mValues.get(position).name + " (" + mValues.get(position).settings.get(0) + "-" + mValues.get(position).settings.get(1) + "-" + mValues.get(position).settings.get(2) + ")");
        holder.mTime.setText(gc21.convertTime(mValues.get(position).time, false));
        // Even positions (0, 2, 4) get white with elevation 10 and odd positions get the light
        // colour with elevation 0; setElevation exists only from Lollipop on, so older devices get
        // the colour alone.
        if ((position % 2) == 0) {
            holder.mView.setBackgroundColor(mColorEven);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.mView.setElevation(10);
            }
        }
        else {
            holder.mView.setBackgroundColor(mColorOdd);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.mView.setElevation(0);
            }
        }

        // A new listener is set on each bind, replacing the one from the holder's previous row; it
        // does nothing while the listener is null.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onActiveGhostListInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the three text views once per inflated row so rebinding does not search the view
     * tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTrack;
        public final TextView mNick;
        public final TextView mTime;
        public Ghost mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTrack = view.findViewById(R.id.aglTextViewTrack);
            mNick = view.findViewById(R.id.aglTextViewNick);
            mTime = view.findViewById(R.id.aglTextViewTime);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTrack.getText() + "/" + mNick.getText() + "/" + mTime.getText() + "/'";
        }
    }
}
