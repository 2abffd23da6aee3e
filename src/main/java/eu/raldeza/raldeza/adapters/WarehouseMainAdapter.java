/*
 * Builds the rows of a menu list from two parallel arrays, a title and an image resource id per
 * position, with the row count set by the titles array. Each call inflates a new menu row, fills
 * it from those arrays and hides its group_down image.
 */
package eu.raldeza.raldeza.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.raldeza.raldeza.R;

public class WarehouseMainAdapter extends ArrayAdapter<String>
{
    private final Activity context;
    private final String[] inventory_menu_titles;
    /**
     * Drawable resource ids matched to titles by index; this array must be at least as long as the
     * titles array.
     */
    private final Integer[] inventory_menu_images;

    public WarehouseMainAdapter(Activity context, String[] inventory_menu_titles, Integer[] inventory_menu_images)
    {
        super(context, R.layout.adapters_cartlist, inventory_menu_titles);
        this.context=context;
        this.inventory_menu_titles=inventory_menu_titles;
        this.inventory_menu_images=inventory_menu_images;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates adapters_menulist, not the adapters_cartlist passed to super; a new row is
        // built on each call and the view argument is ignored.
        View rowView=inflater.inflate(R.layout.adapters_menulist, null,true);

        TextView list_m_text = rowView.findViewById(R.id.list_m_text);
        ImageView list_m_image = rowView.findViewById(R.id.list_m_image);
        ImageView group_down = rowView.findViewById(R.id.group_down);

        group_down.setVisibility(View.GONE);

        list_m_text.setText(inventory_menu_titles[position]);
        list_m_image.setImageResource(inventory_menu_images[position]);

        return rowView;
    }
}
