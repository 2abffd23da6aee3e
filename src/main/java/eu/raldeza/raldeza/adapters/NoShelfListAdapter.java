/*
 * Shows a list of parts as rows of name, barcode, code and a same-item count, reading five
 * parallel lists at the same row position. The names list is handed to ArrayAdapter, so its size
 * sets the row count and the other lists must be at least as long. Rows are recycled through a
 * ViewHolder kept in the view's tag. The shelf value picks the row colours, and tapping the count
 * opens InfoPart for that row's barcode.
 */
package eu.raldeza.raldeza.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.menu.InfoPart;

import java.util.ArrayList;

public class NoShelfListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> noshelf_names;
    private final ArrayList<String> noshelf_barcodes;
    private final ArrayList<String> noshelf_code;
    private final ArrayList<String> noshelf_same;
    private final ArrayList<String> noshelf_shelf;

    public NoShelfListAdapter(
            Activity context,
            ArrayList<String> noshelf_names,
            ArrayList<String> noshelf_barcodes,
            ArrayList<String> noshelf_code,
            ArrayList<String> noshelf_same,
            ArrayList<String> noshelf_shelf
    )
    {
        // Passing the names list as the backing data makes getCount follow its size; resource 0 is
        // never used because getView inflates its own layout.
        super(context, 0, noshelf_names);

        this.context = context;
        this.noshelf_names = noshelf_names;
        this.noshelf_barcodes = noshelf_barcodes;
        this.noshelf_code = noshelf_code;
        this.noshelf_same = noshelf_same;
        this.noshelf_shelf = noshelf_shelf;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();

            view = context.getLayoutInflater().inflate(R.layout.adapters_noshelflist, null);
            holder.tasks_background = view.findViewById(R.id.tasks_background);
            holder.part_name = view.findViewById(R.id.part_name);
            // The field names and view ids differ here: part_barcode holds the view with id
            // part_code, and part_code holds the one with id part_shelft.
            holder.part_barcode = view.findViewById(R.id.part_code);
            holder.part_code = view.findViewById(R.id.part_shelft);
            holder.part_same_count = view.findViewById(R.id.count_items);

            view.setTag(holder);
        } else {

            holder = (ViewHolder) view.getTag();
        }

        holder.part_name.setText(noshelf_names.get(position));
        holder.part_barcode.setText(noshelf_barcodes.get(position));
        holder.part_code.setText(noshelf_code.get(position));
        holder.part_same_count.setText(noshelf_same.get(position));
        // The shelf value is compared with the literal text "null": any other value, including an
        // empty string, takes the first colour pair, and only the exact text "null" takes the
        // second.
        if(!noshelf_shelf.get(position).equals("null"))
        {
            holder.tasks_background.setBackgroundColor(Color.parseColor("#D90429"));
            holder.part_name.setTextColor(Color.parseColor("#EDEDED"));
        } else {
            holder.tasks_background.setBackgroundColor(Color.parseColor("#35FFFFFF"));
            holder.part_name.setTextColor(Color.parseColor("#D90429"));
        }

        // The listener is set again on every bind, so a recycled row opens the barcode of the row
        // it now shows rather than the one it was first built for.
        holder.part_same_count.setOnClickListener(v -> {
            String barcode = noshelf_barcodes.get(position);

            Intent intent = new Intent(context, InfoPart.class);
            // FLAG_ACTIVITY_CLEAR_TASK takes effect together with FLAG_ACTIVITY_NEW_TASK, which
            // this intent does not add.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("tasks_barcode",  barcode);
            context.startActivity(intent);
        });

        return view;
    }

    static class ViewHolder {
        ConstraintLayout tasks_background;
        TextView part_name;
        TextView part_barcode;
        TextView part_code;
        TextView part_same_count;
    }
}
