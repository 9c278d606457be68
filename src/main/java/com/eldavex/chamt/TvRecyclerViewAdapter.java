/*
 * RecyclerView adapter that lists TVInfo items with a logo, a name and a favourite toggle. It
 * keeps the full list in mValues and the shown list in mFilteredValues, and its Filter swaps the
 * shown list. An empty constraint shows everything and "fav" shows items whose id is in the
 * favourites set. "key=value" keeps one country, and a value containing ":" instead excludes the
 * listed countries. Logos are read by file name from the app's files directory, with a default
 * drawable as fallback. Clicks reach the two listeners through the TVInfo stored in each view's
 * tag by ViewHolder.initTag.
 */
package com.eldavex.chamt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldavex.chamt.data.Lg;
import com.eldavex.chamt.data.TVInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TvRecyclerViewAdapter extends RecyclerView.Adapter<TvRecyclerViewAdapter.ViewHolder> implements Filterable {

    private final List<TVInfo> mValues;
    private final OnTVClickListener mListener;
    private final OnTVFavClickListener mFavListener;
    private List<TVInfo> mFilteredValues;
    String logoFolder = "";
    /**
     * Item ids as strings; the reference passed to the constructor is stored as is, so changes the
     * caller makes to that set show up at the next bind.
     */
    Set<String> mFavList = null;

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String filterString = constraint.toString();
                List<TVInfo> filteredValues;

                if (filterString.isEmpty()) {
                    // The empty constraint returns mValues itself rather than a copy.
                    filteredValues = mValues;
                } else {
                    List<TVInfo> filteredList = new ArrayList<>();

                    if(filterString.equalsIgnoreCase("fav")){
                        for (TVInfo item : mValues) {
                            // The numeric id is turned into a string to match the set; this branch
                            // needs mFavList to be non-null.
                            if (mFavList.contains(item.id+""))
                                filteredList.add(item);
                        }
                    }
                    else{
                        // Constraint has the form "key=value"; a value with ":" lists countries to exclude
                        String[] parts = filterString.split("=");
                        // Only the part after "=" is used. For example, "c=:us:fr" splits into "",
                        // "us" and "fr", the empty part is skipped, and items with id_country "us"
                        // or "fr" are removed. "c=us" keeps only "us" items, ignoring case.
                        filterString = parts[1];

                        if (filterString.contains(":")) {

                            String[] filters = filterString.split(":");
                            Set<String> hset = new HashSet<>();

                            for(String s : filters){
                                if (!s.isEmpty())
                                    hset.add(s);
                            }

                            for (TVInfo item : mValues) {
                                // Exclusion is an exact, case-sensitive set lookup, unlike the
                                // single-country branch.
                                if (!hset.contains(item.id_country))
                                    filteredList.add(item);
                            }
                        } else {
                            for (TVInfo item : mValues) {
                                if (item.id_country.equalsIgnoreCase(filterString))
                                    filteredList.add(item);
                            }
                        }
                    }

                    filteredValues = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredValues;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // The cast needs an ArrayList, so the list passed to the constructor must be an
                // ArrayList, because an empty constraint returns it directly.
                mFilteredValues = (ArrayList<TVInfo>) results.values;
                // The whole list is redrawn, since rows may have been added or removed anywhere.
                notifyDataSetChanged();
            }
        };
    }

    public TvRecyclerViewAdapter(Context ctx, List<TVInfo> items, OnTVClickListener listener, OnTVFavClickListener favListener, Set<String> favList) {
        mValues = items;
        mFilteredValues = mValues;
        mListener = listener;
        mFavListener = favListener;
        mFavList = favList;
        // Logo files are looked up in the app's internal files directory.
        logoFolder = ctx.getFilesDir().getAbsolutePath();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_elem, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Shared by every row; the clicked view's tag tells which TVInfo was opened.
     */
    private View.OnClickListener openAction = new View.OnClickListener() {
        public void onClick(View v) {
            if (null != mListener) {
                try {
                    Lg.ifr("Open clicked for %s", v.getTag());
                    mListener.onTvOpen((TVInfo) v.getTag());
                } catch (Exception ignored) {
                }
            }
        }

    };

    private View.OnClickListener clickFavAction = new View.OnClickListener() {
        public void onClick(View v) {
            if (null != mFavListener) {
                try {
                    Lg.ifr("Fav clicked for %s", v.getTag());
                    // Only the favourite ImageView uses this listener, so the cast holds, and the
                    // callback can change that icon directly.
                    mFavListener.onTvFav((TVInfo) v.getTag(), (ImageView)v);
                } catch (Exception ignored) {
                }
            }
        }

    };

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // tvItem must be set before initTag, so a recycled holder's views carry this row's item
        // instead of a previous one.
        holder.tvItem = mFilteredValues.get(position);
        holder.initTag();
        holder.mIdView.setText(holder.tvItem.local_name);

        openImage(holder.tvItem.logo, holder.mTvLogo);

        holder.mTvLogo.setOnClickListener(openAction);
        holder.mIdView.setOnClickListener(openAction);
        holder.mFav.setOnClickListener(clickFavAction);

        // Both branches set an image because holders are reused and would otherwise keep the
        // previous row's icon.
        if (mFavList != null && mFavList.contains(holder.tvItem.id + "")) {
            holder.mFav.setImageResource(R.drawable.ic_fav_on);
        } else {
            holder.mFav.setImageResource(R.drawable.ic_fav_off);
        }

    }


    private void openImage(String name, ImageView view){
        boolean loaded = false;

        try {
            String dir = logoFolder  + File.separator;
            File f=new File(dir+name);
            if(f.exists() && f.isFile()){
                // decodeFile returns null for a file it cannot decode, and then the default icon
                // below replaces it.
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                view.setImageBitmap(b);

                loaded = b != null;
            }
        } catch (Exception e){}

        // Also covers a missing file and any exception while loading.
        if(!loaded)
            view.setImageResource(R.drawable.ic_tv_def);

    }



    @Override
    public int getItemCount() {
        // Counts the filtered list, so positions in onBindViewHolder index mFilteredValues.
        return mFilteredValues.size();
    }

    public interface OnTVClickListener {
        void onTvOpen(TVInfo item);
    }

    public interface OnTVFavClickListener {
        void onTvFav(TVInfo item, ImageView v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final ImageView mTvLogo;
        public final ImageView mFav;
        public TVInfo tvItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.tv_txt_name);
            mTvLogo = view.findViewById(R.id.tv_logo);
            mFav = view.findViewById(R.id.tv_fav);
        }

        public void initTag(){
            mTvLogo.setTag(tvItem);
            mIdView.setTag(tvItem);
            mFav.setTag(tvItem);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mIdView.getText() + "'";
        }
    }
}
