/*
 * Shows order-history rows from BuyurtmaTarixNote using the item_buy_tarix layout: the name, the
 * sum and the time. Each note's own turi picks the currency suffix: "0" gives сўм and anything
 * else gives $. The constructor takes no listeners; init supplies the click and long-click
 * listeners. Holders read those listener fields only when a row is pressed, so init may run after
 * the list is shown. Exceptions during binding are sent to Splash.XATOLIK_YOZISH.
 */
package com.ixteria.dur_novvot_dokon.Tarix.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.R;
import com.ixteria.dur_novvot_dokon.Splash;
import com.ixteria.dur_novvot_dokon.Tarix.Notes.BuyurtmaTarixNote;

import java.util.List;

public class BuyurtmaTovarTarixAdapter extends RecyclerView.Adapter<BuyurtmaTovarTarixAdapter.ViewHolder> {
    private List<BuyurtmaTarixNote> list;
    private ItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private Context context;

    public BuyurtmaTovarTarixAdapter(Context context, List<BuyurtmaTarixNote> listt) {
        this.list = listt;
        this.context = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_buy_tarix, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            BuyurtmaTarixNote n = list.get(position);
            holder.txt_nomi.setText(n.getNomi());
            // If turi is null, this throws and the catch runs. The summa and time views then keep
            // whatever text a recycled holder already had.
            if (n.getTuri().equals("0")) {
                holder.txt_summa.setText(n.getSumma_sum() + " сўм");
            } else {
                holder.txt_summa.setText(n.getSumma_sum() + " $");
            }


            holder.txt_vaqt.setText(n.getVaqti());
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, context);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Both listeners are replaced together, so passing null for one clears it.
     */
    public void init(ItemClickListener itemClickListener,OnItemLongClickListener itemLongClickListener){
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener=itemLongClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener{
        void onItemLongClicked(View view,int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AppCompatTextView txt_nomi;
        AppCompatTextView txt_vaqt;
        AppCompatTextView txt_summa;

        ViewHolder(View itemView) {
            super(itemView);
            txt_nomi = itemView.findViewById(R.id.txt_nomi);
            txt_summa = itemView.findViewById(R.id.txt_summa);
            txt_vaqt = itemView.findViewById(R.id.txt_vaqt);
            init(itemClickListener,itemLongClickListener);
            itemView.setOnClickListener(this::onClick);
            itemView.setOnLongClickListener(this::onLongClick);
        }

        @Override
        public void onClick(View view) {
            // There is no null check here, so init must have set a non-null click listener before
            // any row is tapped.
            itemClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            itemLongClickListener.onItemLongClicked(view, getAdapterPosition());
            // Returning true consumes the long press, so the ordinary click does not also fire.
            // The long-click listener must also be non-null by this point.
            return true;
        }
    }
}
