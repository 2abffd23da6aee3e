/*
 * Lists orders as rows showing an order id, a numbering label, a shop name, a creation date and an
 * item count, reading five parallel lists at one position. Row count comes from the order id list,
 * so the other lists must be at least that long. Rows are recycled through a ViewHolder stored in
 * the view's tag and every visible field is rewritten on each bind.
 */
package eu.raldeza.raldeza.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.raldeza.raldeza.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class PositionOrderAdapter extends BaseAdapter {

    private final Activity context;
    private final ArrayList<String> orders_shop_name;
    private final ArrayList<String> orders_order_id;
    private final ArrayList<String> orders_order_date;
    private final ArrayList<Integer> orders_order_items;
    /**
     * Held as integers and turned into text with toString when bound, so a null entry throws when
     * that row is shown.
     */
    private final ArrayList<Integer> orders_numbering_labels;
    public PositionOrderAdapter(
         Activity context,
         ArrayList<String> orders_shop_name,
         ArrayList<String> orders_order_id,
         ArrayList<String> orders_order_date,
         ArrayList<Integer> orders_order_items,
         ArrayList<Integer> orders_numbering_labels
    ){
        super();

        this.context = context;
        this.orders_shop_name = orders_shop_name;
        this.orders_order_id = orders_order_id;
        this.orders_order_date = orders_order_date;
        this.orders_order_items = orders_order_items;
        this.orders_numbering_labels = orders_numbering_labels;
    }

    @Override
    public int getCount() {
        // Only the order id list decides how many rows exist; shorter parallel lists would throw
        // IndexOutOfBoundsException on the last rows.
        return orders_order_id.size();
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed, and every row reports id 0, so callers must index the lists
        // by position themselves.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @NotNull
    @SuppressLint("ResourceType")
    @Override
    public View getView(int position, View view, @NotNull ViewGroup viewGroup)
    {
        final ViewHolder holder;

        if (view == null) {

            // The holder caches each findViewById result so later binds of a recycled view skip
            // the lookups.
            holder = new ViewHolder();

            LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapters_positions_mark, null, true);

            holder.img_position_ico = view.findViewById(R.id.position_ico);
            holder.img_position_indicator_ico = view.findViewById(R.id.position_indicator_ico);
            holder.txt_position_order = view.findViewById(R.id.position_order);
            holder.txt_position_order_count = view.findViewById(R.id.position_order_count);
            holder.txt_position_shop = view.findViewById(R.id.position_shop);
            holder.txt_position_created_at = view.findViewById(R.id.position_created_at);
            holder.txt_position_numbering = view.findViewById(R.id.position_numbering);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The background is reset on each bind so a recycled row carries no leftover styling.
        holder.img_position_ico.setBackgroundResource(R.drawable.borders_cube);
        // Prefixes the id with a hash sign, so id "123" is shown as "#123".
        holder.txt_position_order.setText("#"+orders_order_id.get(position));
        holder.txt_position_numbering.setText(orders_numbering_labels.get(position).toString());
        holder.txt_position_shop.setText(orders_shop_name.get(position));
        holder.txt_position_created_at.setText(orders_order_date.get(position));
        // Joins the localized label, a colon and a space, and the count; a count of 5 shows as the
        // label text followed by ": 5".
        holder.txt_position_order_count.setText(context.getString(R.string.text_all_ordered)+": "+(orders_order_items.get(position)));

        return view;
    }

    private static class ViewHolder{
        ConstraintLayout img_position_ico;
        ImageView img_position_indicator_ico;
        TextView txt_position_order;
        TextView txt_position_order_count;
        TextView txt_position_shop;
        TextView txt_position_created_at;
        TextView txt_position_numbering;
    }
}
