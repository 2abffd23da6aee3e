/*
 * Lists order positions as rows of numbering label, barcode, seller name, shop order id and a
 * photo flag, read from five parallel string lists at one position. The row count comes from the
 * shop order id list. Views are recycled through a ViewHolder in the view's tag and every field is
 * reset on each bind. Tapping a row's numbering label opens InfoPart for that row's barcode with
 * tasks_price set to false.
 */
package eu.raldeza.raldeza.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.menu.InfoPart;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class PositionsMarkAdapter extends BaseAdapter {

    private final Activity context;

    private final ArrayList<String> new_orders_position_has_photo;
    private final ArrayList<String> new_orders_position_shop_order_id;
    private final ArrayList<String> new_orders_position_barcode;
    private final ArrayList<String> new_orders_position_numbering_label;
    private final ArrayList<String> new_orders_position_seller_name;

    public PositionsMarkAdapter(
            Activity context,
            ArrayList<String> new_orders_position_has_photo,
            ArrayList<String> new_orders_position_shop_order_id,
            ArrayList<String> new_orders_position_barcode,
            ArrayList<String> new_orders_position_numbering_label,
            ArrayList<String> new_orders_position_seller_name
    ){
        super();

        this.context = context;
        this.new_orders_position_has_photo = new_orders_position_has_photo;
        this.new_orders_position_shop_order_id = new_orders_position_shop_order_id;
        this.new_orders_position_barcode = new_orders_position_barcode;
        this.new_orders_position_numbering_label = new_orders_position_numbering_label;
        this.new_orders_position_seller_name = new_orders_position_seller_name;
    }

    @Override
    public int getCount() {
        // Only this list sets the number of rows, so the other four lists need at least as many
        // entries.
        return new_orders_position_shop_order_id.size();
    }

    @Override
    public Object getItem(int i) {
        // No item objects are exposed and every row reports id 0, so row data is reached only by
        // position in the lists.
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

            // Layout inflation and view lookups happen only for a new row; a recycled row reuses
            // the holder from its tag.
            holder = new ViewHolder();

            LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapters_positions_mark_in, null, true);

            holder.txt_mark_numbering = view.findViewById(R.id.mark_numbering);
            holder.txt_mark_barcode = view.findViewById(R.id.mark_barcode);
            holder.txt_mark_seller = view.findViewById(R.id.mark_seller);
            holder.txt_mark_order_id = view.findViewById(R.id.mark_order_id);
            holder.txt_mark_has_photo = view.findViewById(R.id.mark_has_photo);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.txt_mark_numbering.setText(new_orders_position_numbering_label.get(position));
        // The listener is replaced on every bind, so a recycled row opens the barcode for the
        // position it currently shows.
        holder.txt_mark_numbering.setOnClickListener(v -> {

            Intent intent = new Intent(context, InfoPart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // InfoPart receives the barcode under "tasks_barcode" and a false "tasks_price" flag,
            // unlike the shelf list, which sends only the barcode.
            intent.putExtra("tasks_barcode",  new_orders_position_barcode.get(position));
            intent.putExtra("tasks_price",  false);
            context.startActivity(intent);
        });
        holder.txt_mark_barcode.setText(new_orders_position_barcode.get(position));
        holder.txt_mark_seller.setText(new_orders_position_seller_name.get(position));
        // Prefixes the shop order id with a hash sign, so "45" is shown as "#45".
        holder.txt_mark_order_id.setText("#"+new_orders_position_shop_order_id.get(position));
        holder.txt_mark_has_photo.setText(new_orders_position_has_photo.get(position));
        // The same round background is applied to every row, whatever the photo flag text says.
        holder.txt_mark_has_photo.setBackground(context.getResources().getDrawable(R.drawable.round_logo_color));

        return view;
    }

    private static class ViewHolder{
        TextView txt_mark_numbering;
        TextView txt_mark_barcode;
        TextView txt_mark_seller;
        TextView txt_mark_order_id;
        TextView txt_mark_has_photo;
    }
}
