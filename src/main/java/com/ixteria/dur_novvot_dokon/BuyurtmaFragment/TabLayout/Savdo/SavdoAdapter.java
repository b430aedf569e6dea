package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.Decimal_formatter;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of products for sale with name filtering. mData is what gets bound to rows; temp_array
 * is the full list used as the source for filtering.
 */
public class SavdoAdapter extends RecyclerView.Adapter<SavdoAdapter.ViewHolder> implements Filterable {

    private List<SavdoNote> mData;
    private List<SavdoNote> temp_array;
    private ItemClickListener mClickListener;
    CustomFilter customFilter;
    Context context;
    ArrayList<SavdoNote> filters = null;

    // data is passed into the constructor
    SavdoAdapter(List<SavdoNote> temp_array) {
        this.temp_array = temp_array;

        // Both fields start out as the same list as the fragment's list_products, so clearing or
        // refilling that list also changes what is shown here.
        this.mData = temp_array;
    }

    // inflates the row layout from xml when needed
    @Override
    public SavdoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_sotuv, parent, false);

        return new SavdoAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        SavdoNote savdoNote = mData.get(i);

        String tovar_nomi = savdoNote.getTovar_nomi();
        String zak_soni = savdoNote.getZak_soni();
        String narxi_s = savdoNote.getNarxi_s();
        String narxi_val = savdoNote.getNarxi_val();

        viewHolder.txt_s_nomi.setText(tovar_nomi);
        String format = Decimal_formatter
                .getDecimalFormattedString(narxi_s) + " " + viewHolder.itemView.getContext().getString(R.string.som);
        viewHolder.txt_s_narx_som.setText(format);
        viewHolder.txt_s_narx_val.setText(narxi_val + " $");

        // zak_soni comes from the SQL sum and is "0" when nothing is ordered. In that case the
        // count label is hidden.
        if (zak_soni.equals("0")) {
            viewHolder.txt_sotib_olingan.setVisibility(View.GONE);
        } else {
            viewHolder.txt_sotib_olingan.setVisibility(View.VISIBLE);
            viewHolder.txt_sotib_olingan.setText("Дона: " + zak_soni);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // While a filter is active, the count comes from filters. publishResults also points mData
        // at that same list, so the two agree.
        if (filters == null) {
            return mData.size();
        } else {
            return filters.size();
        }
    }

    @Override
    public Filter getFilter() {
        if (customFilter == null) {
            customFilter = new CustomFilter();
        }
        return customFilter;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txt_s_nomi, txt_sotib_olingan, txt_s_narx_som, txt_s_narx_val;

        ViewHolder(View itemView) {
            super(itemView);
            txt_s_nomi = itemView.findViewById(R.id.txt_s_nomi);
            txt_sotib_olingan = itemView.findViewById(R.id.txt_sotib_olingan);
            txt_s_narx_som = itemView.findViewById(R.id.txt_s_narx_som);
            txt_s_narx_val = itemView.findViewById(R.id.txt_s_narx_val);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                if (mClickListener != null && (getAdapterPosition() >= 0)) {
                    // The note is taken from mData, which is the filtered list while a search is
                    // active. That keeps the tapped row and the note in step.
                    mClickListener.onItemClick(view, mData.get(getAdapterPosition()), getPosition());
                }
            } catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, context);
            }
        }
    }


    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the hosting fragment implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, SavdoNote savdoNote, int position);
    }

    class CustomFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // Matching is a case-insensitive substring test on the product name. An empty query
            // restores the full list. This runs on a worker thread, so it builds a local list and
            // leaves the fields that getItemCount reads to publishResults.
            if (charSequence != null && charSequence.length() > 0) {
                charSequence = charSequence.toString().toUpperCase();
                ArrayList<SavdoNote> filters = new ArrayList<>();
                for (int i = 0; i < temp_array.size(); i++) {
                    if (temp_array.get(i).getTovar_nomi().toUpperCase().contains(charSequence)) {
                        SavdoNote note = temp_array.get(i);
                        filters.add(note);
                    }
                }

                results.count = filters.size();
                results.values = filters;
            } else {
                results.count = temp_array.size();
                results.values = temp_array;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The cast is unchecked; the results are either the ArrayList built above or
            // temp_array itself, which clears filters.
            mData = (ArrayList<SavdoNote>) filterResults.values;
            filters = filterResults.values == temp_array ? null : (ArrayList<SavdoNote>) mData;
            notifyDataSetChanged();
        }
    }
}
