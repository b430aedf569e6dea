/*
 * Shows payment-history rows from TolovTarixNote using the tolov_tarix_item layout: the shop name,
 * one line joining three amounts, and the time. An optional click listener is set through
 * setClickListener. Holders read it when a row is tapped, so it can be attached after the adapter
 * is built. Exceptions during binding are sent to Splash.XATOLIK_YOZISH.
 */
package com.ixteria.dur_novvot_dokon.Tarix.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;
import com.ixteria.dur_novvot_dokon.Tarix.Notes.TolovTarixNote;

import java.util.List;

public class TolovTarixAdapter extends RecyclerView.Adapter<TolovTarixAdapter.ViewHolder> {
    private List<TolovTarixNote> list;
    private TolovTarixAdapter.ItemClickListener mClickListener;
    Context context;

    public TolovTarixAdapter(Context context, List<TolovTarixNote> listt) {
        this.list = listt;
        this.context = context;
    }

    @Override
    public TolovTarixAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tolov_tarix_item, parent, false);
        return new TolovTarixAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TolovTarixAdapter.ViewHolder holder, int position) {
        try {
            TolovTarixNote n = list.get(position);
            holder.txt_nomi.setText(n.getDokon_nomi());
            // The amounts are joined as stored, without formatting or adding them up, and a null
            // field prints as "null". For example, sum "100", val "2" and plastik "50" give "100
            // сум + 2 $ + 50 сум + ".
            holder.txt_summa.setText(n.getSumma_sum() + " сум + " + n.getSumma_val() + " $ + " + n.getSumma_plastik() + " сум + ");
            holder.txt_vaqt.setText(n.getVaqti());
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, context);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txt_nomi, txt_vaqt, txt_summa;

        ViewHolder(View itemView) {
            super(itemView);
            txt_nomi = itemView.findViewById(R.id.txt_nomi);
            txt_summa = itemView.findViewById(R.id.txt_summa);
            txt_vaqt = itemView.findViewById(R.id.txt_vaqti);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps made before setClickListener is called are ignored.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * This method is package-private, so only classes in the Adapter package can attach a
     * listener.
     */
    void setClickListener(TolovTarixAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
