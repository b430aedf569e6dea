package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Brend;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.R;

import java.util.List;

import static com.ixteria.dur_novvot_dokon.Splash.Mal_ulanish;
import static com.ixteria.dur_novvot_dokon.Splash.XATOLIK_YOZISH;
import static com.ixteria.dur_novvot_dokon.Splash.tb_tovar;

public class GruppaAdapter extends RecyclerView.Adapter<GruppaAdapter.ViewHolder> {
    private List<GruppaNote> mData;
    private ItemClickListener mClickListener;
    Context context;

    // data is passed into the constructor
    GruppaAdapter(List<GruppaNote> data, Context context) {
        this.mData = data;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_brend, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GruppaNote note = mData.get(position);
        String soni = "";
        try {
            // Counts products in the group by running one query for each bound row. The id is
            // concatenated into the SQL without quotes.
            Cursor cr = Mal_ulanish(context).getData("SELECT Id FROM " + tb_tovar + " WHERE gruppa_id = "+note.getId());
            // With zero matching products the count text is left empty rather than showing "0".
            if (cr.getCount() > 0) {
                soni = cr.getCount()+"";
            }
            cr.close();

        } catch (Exception e) {
            XATOLIK_YOZISH(e, context);
        }
        holder.txt_brend.setText(note.getNomi());
        holder.txt_tovar_soni.setText(soni);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txt_brend;
        TextView txt_tovar_soni;
        ViewHolder(View itemView) {
            super(itemView);
            txt_brend = itemView.findViewById(R.id.txt_nomi);
            txt_tovar_soni = itemView.findViewById(R.id.txt_tovar_soni);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) during layout changes; the listener
            // receives it without any check.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the parent fragment implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
