/*
 * Shows a list of Press_royh_list rows in a RecyclerView, one TextView per row holding getNomi(),
 * and narrows them with a text filter. The constructor list is kept in temp_array and menu_lists
 * as the full set, while mData is the list currently bound to rows. CustomFilter searches the full
 * set on a background thread, and publishResults swaps the matches into mData and filters before
 * redrawing. Row taps go to the ItemClickListener given through setClickListener, along with the
 * adapter position.
 */
package com.ixteria.dur_novvot_dokon.MainMenuWindow.royh;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.R;

import java.util.ArrayList;
import java.util.List;

public class Press_royh_adapter extends RecyclerView.Adapter<Press_royh_adapter.ViewHolder> implements Filterable {

    /**
     * Rows currently bound; starts as the constructor list and is replaced by each published
     * filter result.
     */
    private List<Press_royh_list> mData;
    /**
     * Null until a non-empty query is published, and set back to null after an empty one;
     * getItemCount and getItem switch on it.
     */
    List<Press_royh_list> filters = null;
    List<Press_royh_list> menu_lists;
    List<Press_royh_list> temp_array;
    CustomFilter customFilter;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public Press_royh_adapter(List<Press_royh_list> data) {
        this.mData = data;
        // All three fields point at the same list here, and temp_array is never reassigned, so
        // every later search runs over the full set rather than the previous matches.
        temp_array = data;
        menu_lists = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_royh, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Press_royh_list item = mData.get(position);
        holder.txt_nomi.setText(item.getNomi());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (filters == null) {
            return mData.size();
        } else {
            return filters.size();
        }
    }

    @Override
    public Filter getFilter() {
        if (customFilter == null) customFilter = new CustomFilter();
        return customFilter;
    }

    public Object getItem(int position) {
        if (filters == null) {
            // With no active query, mData and menu_lists are the same list, so these positions
            // line up with the bound rows.
            return menu_lists.get(position);
        } else {
            return filters.get(position);
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txt_nomi;
        ViewHolder(View itemView) {
            super(itemView);
            txt_nomi = itemView.findViewById(R.id.txt_nomi);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap does nothing until setClickListener has been called.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }


    class CustomFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            FilterResults results = new FilterResults();
            // Matching is a case-insensitive substring test, since both sides are upper-cased:
            // "ab" finds a row named "Cab". A null or empty query returns the whole full list.
            if (chars != null && chars.length() > 0) {
                chars = chars.toString().toUpperCase();
                // Found into a local list: filters is read by getItemCount on the main thread and
                // is set only in publishResults.
                List<Press_royh_list> found = new ArrayList<>();
                for (int i = 0; i < temp_array.size(); i++) {
                    if (temp_array.get(i).getNomi().toUpperCase().contains(chars)) {
                        Press_royh_list list = temp_array.get(i);
                        found.add(list);
                    }
                }
                results.count = found.size();
                results.values = found;
            } else {
                results.count = temp_array.size();
                results.values = temp_array;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread. filters gets the same list only for a non-empty query, so
            // getItemCount reports the match count then and the full size otherwise.
            mData = (ArrayList<Press_royh_list>) results.values;
            filters = constraint != null && constraint.length() > 0 ? mData : null;
            notifyDataSetChanged();
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }



}
