/*
 * Builds popup rows that list a part's name, code and shelf from three parallel lists read at the
 * same position. The names list backs the ArrayAdapter, so its size sets the row count. Each call
 * inflates a fresh row and gives every row the same background colour.
 */
package eu.raldeza.raldeza.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.raldeza.raldeza.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class PopupAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> noshelf_same_name;
    private final ArrayList<String> noshelf_same_code;
    private final ArrayList<String> noshelf_same_shelf;

    public PopupAdapter(
            Activity context,
            ArrayList<String> noshelf_same_name,
            ArrayList<String> noshelf_same_code,
            ArrayList<String> noshelf_same_shelf
    ) {
        // The layout id given to the superclass is not the one getView inflates, because getView
        // builds its rows itself.
        super(context, R.layout.adapters_tasklist, noshelf_same_name);

        this.context = context;
        this.noshelf_same_name = noshelf_same_name;
        this.noshelf_same_code = noshelf_same_code;
        this.noshelf_same_shelf = noshelf_same_shelf;
    }

    @NotNull
    @SuppressLint("ResourceType")
    @Override
    public View getView(int position, View view, @NotNull ViewGroup parent)
    {
        // convertView is not reused: each call inflates a new row from the popup layout, so no
        // state carries over between rows.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint({"ViewHolder", "InflateParams"}) View rowView = inflater.inflate(R.layout.adapters_noshelftlist_popup, null, true);

        ConstraintLayout tasks_background = rowView.findViewById(R.id.tasks_background);
        TextView part_name = rowView.findViewById(R.id.part_name);
        TextView part_code = rowView.findViewById(R.id.part_code);
        TextView part_shelft = rowView.findViewById(R.id.part_shelft);

        part_name.setText(noshelf_same_name.get(position));
        part_code.setText(noshelf_same_code.get(position));
        // The shelf text is shown as stored, so a missing shelf appears as whatever string the
        // list holds for it.
        part_shelft.setText(noshelf_same_shelf.get(position));
        tasks_background.setBackgroundColor(Color.parseColor("#35FFFFFF"));

        return rowView;
    }
}
