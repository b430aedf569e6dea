/*
 * Binds cart rows to the item_korzina layout, showing the name, block count, quantity times price,
 * time, and the row total with a currency suffix chosen by the row's turi. It keeps the caller's
 * own list, so the caller's changes appear after a notify call. Row clicks are passed to an
 * optional ItemClickListener together with the adapter position.
 */
package com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Korzina;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.Decimal_formatter;
import com.ixteria.dur_novvot_dokon.R;

import java.util.List;

public class KorzinaAdapter extends RecyclerView.Adapter<KorzinaAdapter.ViewHolder> {

    /**
     * Held by reference and not copied; Fragment_korzina refills this same list and then notifies
     * the adapter.
     */
    private List<KorzinaNote> mData;
    private Context context;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    KorzinaAdapter(Context context, List<KorzinaNote> data) {
        this.context = context;
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.item_korzina, parent, false);
        return new ViewHolder(view);

    }

    // binds the data to the TextViews in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        KorzinaNote korzinaNote = mData.get(position);

        holder.txt_ko_nomi.setText(korzinaNote.getTovar_nomi());
        holder.txt_blok_soni.setText("Блокдаги сони: " + korzinaNote.getTovar_blokdagi_soni());
        // Shows quantity and price as stored, so soni "3" and narxi "15000" give "3 x 15000".
        holder.txt_ko_xisob.setText(korzinaNote.getSoni() + " x " + korzinaNote.getNarxi());
        holder.txt_ko_sana.setText(korzinaNote.getVaqti());
        // A turi of "1" adds $ and "0" adds сўм to the formatted total; for any other value this
        // text is not set here, so a reused view keeps whatever it showed before.
        if (korzinaNote.getTuri().equals("1")){
            holder.txt_ko_tovar_summ.setText(Decimal_formatter.getDecimalFormattedString(korzinaNote.getSummaa_sum())
                    + "$");
        }else if(korzinaNote.getTuri().equals("0")){
            holder.txt_ko_tovar_summ.setText(Decimal_formatter.getDecimalFormattedString(korzinaNote.getSummaa_sum())
                    + "сўм");
        }


    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView txt_ko_nomi, txt_blok_soni, txt_ko_xisob, txt_ko_tovar_summ, txt_ko_sana;

        ViewHolder(View itemView) {
            super(itemView);

            txt_ko_nomi = itemView.findViewById(R.id.txt_ko_nomi);
            txt_blok_soni = itemView.findViewById(R.id.txt_blok_soni);
            txt_ko_xisob = itemView.findViewById(R.id.txt_ko_xisob);
            txt_ko_tovar_summ = itemView.findViewById(R.id.txt_ko_tovar_summ);
            txt_ko_sana = itemView.findViewById(R.id.txt_ko_sana);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick (View view){
            // getAdapterPosition can return RecyclerView.NO_POSITION while the data is changing,
            // and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the hosting fragment implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
