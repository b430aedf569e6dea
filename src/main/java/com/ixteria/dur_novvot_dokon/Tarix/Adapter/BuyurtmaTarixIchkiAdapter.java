/*
 * Shows a cart history as a RecyclerView list, one row per KorzinaNote, using the
 * item_buy_tarix_ichki layout. Each row shows the product name, the time, a "quantity x formatted
 * price" line and a total. The total's currency suffix comes from a "turi" value in the
 * "byt_tarix" shared preferences rather than from the note. The holder caches its text views and
 * passes taps to the listener given to the constructor. Exceptions raised inside the try blocks
 * are sent to Splash.XATOLIK_YOZISH with the adapter's context.
 */
package com.ixteria.dur_novvot_dokon.Tarix.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Korzina.KorzinaNote;
import com.ixteria.dur_novvot_dokon.Decimal_formatter;
import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;

import java.util.List;

public class BuyurtmaTarixIchkiAdapter extends RecyclerView.Adapter<BuyurtmaTarixIchkiAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so changes made to it appear only after the caller
     * notifies the adapter.
     */
    private List<KorzinaNote> list;
    private ItemClickListener itemClickListener;
    private Context context;

    public BuyurtmaTarixIchkiAdapter(Context context, List<KorzinaNote> list, ItemClickListener listener) {
        this.list = list;
        this.itemClickListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_buy_tarix_ichki, parent, false);
        return new ViewHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        KorzinaNote n = list.get(position);
        holder.txt_trx_nomi.setText(n.getTovar_nomi());
        holder.txt_trx_sana.setText(n.getVaqti());

        // The price is formatted outside both try blocks, so any exception thrown here is not
        // caught by this method.
        String btSumma = Decimal_formatter.getDecimalFormattedString(n.getNarxi());

        try {

            // For example, soni "3" gives "3 x " followed by the formatted price.
            holder.txt_trx_xisob.setText(n.getSoni() + " x " + btSumma);
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, context);
            holder.txt_trx_xisob.setText(n.getSoni() + " x " + btSumma);
        }

        try {

            // The preference is read again on every bind. Only "0" gives the сўм suffix; any other
            // value, including the "" default when the key is missing, gives "$". For example,
            // summa "1500" with turi "0" shows "1500 сўм ".
            SharedPreferences pref = context.getSharedPreferences("byt_tarix", Context.MODE_PRIVATE);

            String turi = pref.getString("turi", "");
            if (turi.equals("0"))
                holder.txt_trx_tovar_summ.setText(n.getSummaa_sum() + " сўм ");
            else
                holder.txt_trx_tovar_summ.setText(n.getSummaa_sum() + " $");
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, context);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txt_trx_firma, txt_trx_xisob, txt_trx_nomi, txt_trx_sana, txt_trx_tovar_summ;
        ItemClickListener itemClickListener;

        ViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            txt_trx_nomi = itemView.findViewById(R.id.txt_trx_nomi);
            txt_trx_sana = itemView.findViewById(R.id.txt_trx_sana);
            txt_trx_xisob = itemView.findViewById(R.id.txt_trx_xisob);
            txt_trx_tovar_summ = itemView.findViewById(R.id.txt_trx_tovar_summ);


            itemView.setOnClickListener(this);
            this.itemClickListener = listener;
        }

        @Override
        public void onClick(View view) {
            // A null listener means taps are ignored. getAdapterPosition() can return
            // RecyclerView.NO_POSITION (-1) while the row is being removed.
            if (itemClickListener != null)
                itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
