/*
 * Shows one system log entry per list row by reading ten parallel row lists at the row position,
 * plus a type table of three parallel lists (type key, short description, color) that is searched
 * for the row's type key. getView inflates a row once, keeps its views in a ViewHolder stored as
 * the view's tag, and rebinds them on every call, so anything it sets only in some cases must be
 * reset first. Colors and the indicator icon come from the type table. The ID text comes from the
 * parsed params string or from the type's short description, and IsTablet decides whether three
 * detail columns are hidden.
 */
package eu.raldeza.raldeza.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.raldeza.raldeza.R;

import java.util.ArrayList;

public class SysLogListAdapter extends BaseAdapter {

    private final Activity context;
    /**
     * Row data: each of these ten lists is read at the row position, and getCount() takes its size
     * from sys_type, so every other row list must be at least as long.
     */
    private final ArrayList<String> sys_type;
    private final ArrayList<String> sys_type_description;
    private final ArrayList<String> sys_scrap_id;
    private final ArrayList<String> sys_scrap_name;
    private final ArrayList<String> sys_descrpition;
    private final ArrayList<String> sys_client_name;
    private final ArrayList<String> sys_created_at;
    private final ArrayList<String> sys_created_by_name;
    private final ArrayList<Integer> sys_notified;
    private final ArrayList<String> sys_params;
    /**
     * Type table: these three lists share an index. The type loops are bounded by
     * sys_types_color's size, so sys_types_type must be at least that long. Color entries go to
     * Color.parseColor, which throws IllegalArgumentException on a string it cannot parse.
     */
    private final ArrayList<String> sys_types_type;
    private final ArrayList<String> sys_types_desc_short;

    private final ArrayList<String> sys_types_color;

    public SysLogListAdapter(Activity context, ArrayList<String> sys_type, ArrayList<String> sys_type_description, ArrayList<String> sys_scrap_id, ArrayList<String> sys_scrap_name, ArrayList<String> sys_descrpition, ArrayList<String> sys_client_name, ArrayList<String> sys_created_at, ArrayList<String> sys_created_by_name, ArrayList<Integer> sys_notified, ArrayList<String> sys_params, ArrayList<String> sys_types_type, ArrayList<String> sys_types_desc_short, ArrayList<String> sys_types_color) {
        this.context = context;
        this.sys_type = sys_type;
        this.sys_type_description = sys_type_description;
        this.sys_scrap_id = sys_scrap_id;
        this.sys_scrap_name = sys_scrap_name;
        this.sys_descrpition = sys_descrpition;
        this.sys_client_name = sys_client_name;
        this.sys_created_at = sys_created_at;
        this.sys_created_by_name = sys_created_by_name;
        this.sys_notified = sys_notified;
        this.sys_params = sys_params;
        this.sys_types_type = sys_types_type;
        this.sys_types_desc_short = sys_types_desc_short;
        this.sys_types_color = sys_types_color;
    }

    public int getCount() {
        return sys_type.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        public ImageView indicator_ico;
        public ConstraintLayout sys_ico;
        public ImageView sys_not;
        TextView txt_sys_scrap_id;
        TextView txt_sys_scrap_name;
        TextView txt_sys_type_description;
        TextView txt_sys_client_name;
        TextView txt_sys_description;
        TextView txt_sys_created_at;
        TextView txt_sys_created_by_name;
    }

    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapters_syslogs, null, true);

            holder.sys_ico = view.findViewById(R.id.sys_ico);
            holder.indicator_ico = view.findViewById(R.id.indicator_ico);
            holder.sys_not = view.findViewById(R.id.sys_not);
            holder.txt_sys_scrap_id = view.findViewById(R.id.sys_scrap_id);
            holder.txt_sys_scrap_name = view.findViewById(R.id.sys_scrap_name);
            holder.txt_sys_type_description = view.findViewById(R.id.sys_type_description);
            holder.txt_sys_client_name = view.findViewById(R.id.sys_client_name);
            holder.txt_sys_description = view.findViewById(R.id.sys_description);
            holder.txt_sys_created_at = view.findViewById(R.id.sys_created_at);
            holder.txt_sys_created_by_name = view.findViewById(R.id.sys_created_by_name);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // On a screen under 7 inches the type description, client name and description are hidden,
        // and the ID and name text take the color of the matching type; nothing in getView makes
        // the three views visible again.
        if(!IsTablet()){
            holder.txt_sys_type_description.setVisibility(View.GONE);
            holder.txt_sys_client_name.setVisibility(View.GONE);
            holder.txt_sys_description.setVisibility(View.GONE);
            for(int s = 0; s < sys_types_color.size(); s++){
                // If several type entries share a key, the last match wins because later
                // iterations overwrite the color.
                if(sys_type.get(position).equals(sys_types_type.get(s))){
                    holder.txt_sys_scrap_id.setTextColor(Color.parseColor(sys_types_color.get(s)));
                    holder.txt_sys_scrap_name.setTextColor(Color.parseColor(sys_types_color.get(s)));
                }
            }
        }

        // Reset before the type loop because the holder may come from a recycled row: a row whose
        // type index was above 8 left a tint on indicator_ico, and clearColorFilter removes it so
        // a fixed icon is not tinted.
        holder.sys_ico.setBackgroundResource(R.drawable.borders_cube);
        holder.indicator_ico.clearColorFilter();

        for(int sa = 0; sa < sys_types_color.size(); sa++) {
            if (sys_type.get(position).equals(sys_types_type.get(sa))) {
                // The icon is chosen by the matching entry's position in the type table, not by
                // its key, so the table order decides which of the nine fixed drawables a type
                // gets.
                if(sa == 0) {holder.indicator_ico.setImageResource(R.drawable.sys_part_price);}
                if(sa == 1) {holder.indicator_ico.setImageResource(R.drawable.sys_add_ico);}
                if(sa == 2) {holder.indicator_ico.setImageResource(R.drawable.sys_remove_ico);}
                if(sa == 3) {holder.indicator_ico.setImageResource(R.drawable.sys_return_ico);}
                if(sa == 4) {holder.indicator_ico.setImageResource(R.drawable.sys_problem_ico);}
                if(sa == 5) {holder.indicator_ico.setImageResource(R.drawable.sys_car_ico);}
                if(sa == 6) {holder.indicator_ico.setImageResource(R.drawable.sys_user_ico);}
                if(sa == 7) {holder.indicator_ico.setImageResource(R.drawable.sys_inv_not_ico);}
                if(sa == 8) {holder.indicator_ico.setImageResource(R.drawable.sys_inv_req_ico);}

                // Type indexes past the nine fixed icons share one round drawable tinted with the
                // type's color; for example, a match at index 10 shows the round shape in
                // sys_types_color.get(10).
                if(sa > 8) {
                    holder.indicator_ico.setImageResource(R.drawable.round);
                    holder.indicator_ico.setColorFilter(Color.parseColor(sys_types_color.get(sa)));
                }



                // These two colors are set on every device, even where both views were just
                // hidden.
                holder.txt_sys_type_description.setTextColor(Color.parseColor(sys_types_color.get(sa)));
                holder.txt_sys_client_name.setTextColor(Color.parseColor(sys_types_color.get(sa)));
            }
        }


        // Any nonzero value shows the notification marker; 0 hides it, which also clears it on a
        // recycled row.
        if (sys_notified.get(position) != 0){
            holder.sys_not.setVisibility(View.VISIBLE);
        } else {
            holder.sys_not.setVisibility(View.GONE);
        }

        String params_string[];
        String params_id[];
        String sys_price = "";


        // Takes the part of sys_params before the first '|', splits it on ':' and keeps the second
        // piece, so "p:12.50|q:3" gives "12.50". A null, empty or "null" string is skipped, and a
        // first segment with no ':' throws ArrayIndexOutOfBoundsException, which is swallowed, so
        // sys_price stays empty in all these cases.
        try {
            if(sys_params.get(position) != null){
                if(!sys_params.get(position).equals("")){
                    if(!sys_params.get(position).equals("null")){
                        params_string = sys_params.get(position).split("\\|");
                        params_id = params_string[0].split(":");

                        sys_price = params_id[1];
                    }
                }
            }
        } catch (Exception e){

        }

        // The price is appended only for the two cart types. Otherwise the ID text is replaced by
        // the short description of the matching type, and is empty for a type not in the table.
        if(!sys_price.equals("") && (sys_type.get(position).equals("part_add_to_cart") || sys_type.get(position).equals("part_remove_from_cart"))){
            holder.txt_sys_scrap_id.setText("ID: " + sys_scrap_id.get(position) + " (" + sys_price + ")");
        } else {
            holder.txt_sys_scrap_id.setText("");

            for (int s = 0; s < sys_types_desc_short.size(); s++) {
                if (sys_type.get(position).equals(sys_types_type.get(s))) {
                    holder.txt_sys_scrap_id.setText("" + sys_types_desc_short.get(s));

                }
            }

        }

        holder.txt_sys_scrap_name.setText(sys_scrap_name.get(position));
        holder.txt_sys_type_description.setText(sys_type_description.get(position));
        holder.txt_sys_client_name.setText(sys_client_name.get(position));
        holder.txt_sys_description.setText(sys_descrpition.get(position));
        holder.txt_sys_created_at.setText(sys_created_at.get(position));
        holder.txt_sys_created_by_name.setText(sys_created_by_name.get(position));


        return view;
    }

    /**
     * Estimates the diagonal in inches from each axis's pixel count divided by its physical dots
     * per inch, and 7.0 or more counts as a tablet. For example, 1200x1920 pixels at 213 dpi gives
     * about 5.63 by 9.01 inches, a diagonal near 10.6, so the result is true. It queries the
     * display on each call, and getView calls it once per row.
     */
    public boolean IsTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // heightPixels is an int but ydpi is a float, so the division runs in floating point and
        // keeps the fraction.
        float y = dm.heightPixels / dm.ydpi;
        float x = dm.widthPixels / dm.xdpi;
        double screenInches = Math.sqrt(x * x + y * y);

        boolean is_Tablet;

        if(screenInches >= 7.0){
            is_Tablet = true;
        }
        else{
            is_Tablet = false;
        }

        return is_Tablet;
    }
}
