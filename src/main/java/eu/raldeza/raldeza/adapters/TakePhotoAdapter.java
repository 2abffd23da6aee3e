/*
 * Lists parts awaiting photos, one row per entry of seven parallel string lists read at the row
 * position, with the row count taken from part_id. getView inflates a row layout once, stores its
 * views in a ViewHolder tag and rebinds them on every call. It sets the code and barcode text,
 * shows the photo count on a red background when it is 0 and a green one otherwise, fills a
 * five-image quality rating, and builds the name from the auto params and the part name.
 */
package eu.raldeza.raldeza.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.raldeza.raldeza.R;

import java.util.ArrayList;

public class TakePhotoAdapter extends BaseAdapter {

    private final Activity context;
    private final ArrayList<String> part_code;
    private final ArrayList<String> part_barcode;
    private final ArrayList<String> part_photo_count;
    private final ArrayList<String> part_id;
    private final ArrayList<String> part_name;
    private final ArrayList<String> part_auto_params;
    private final ArrayList<String> part_edit_quality;

    /**
     * Parameters come in a different order from the fields: id, code, barcode, photo count, name,
     * auto params, quality. Every parameter has the same type, so a caller that swaps two of them
     * still compiles.
     */
    public TakePhotoAdapter(Activity context, ArrayList<String> part_id, ArrayList<String> part_code, ArrayList<String> part_barcode, ArrayList<String> part_photo_count, ArrayList<String> part_name, ArrayList<String> part_auto_params, ArrayList<String> part_edit_quality) {
        this.context = context;
        this.part_id = part_id;
        this.part_code = part_code;
        this.part_barcode = part_barcode;
        this.part_photo_count = part_photo_count;
        this.part_name = part_name;
        this.part_auto_params = part_auto_params;
        this.part_edit_quality = part_edit_quality;
    }

    public int getCount() {
        return part_id.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds the row's four texts and five rating images so findViewById runs only when a row is
     * first inflated.
     */
    private static class ViewHolder{

        TextView take_code;
        TextView take_barcode;
        TextView take_name;
        TextView take_photo;
        ImageView part_rate_1;
        ImageView part_rate_2;
        ImageView part_rate_3;
        ImageView part_rate_4;
        ImageView part_rate_5;

    }

    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;
        if (view == null){
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapters_take_photo, null, true);

            holder.take_code = view.findViewById(R.id.take_code);
            holder.take_barcode = view.findViewById(R.id.take_barcode);
            holder.take_name = view.findViewById(R.id.take_name);
            holder.take_photo = view.findViewById(R.id.take_photo);
            holder.part_rate_1 = view.findViewById(R.id.part_rate_1);
            holder.part_rate_2 = view.findViewById(R.id.part_rate_2);
            holder.part_rate_3 = view.findViewById(R.id.part_rate_3);
            holder.part_rate_4 = view.findViewById(R.id.part_rate_4);
            holder.part_rate_5 = view.findViewById(R.id.part_rate_5);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The code gets a " - " suffix, so "AB12" is shown as "AB12 - ".
        holder.take_code.setText(part_code.get(position)+" - ");
        holder.take_barcode.setText(part_barcode.get(position));
        holder.take_photo.setText(part_photo_count.get(position));

        // The count must be a decimal integer string, since Integer.parseInt throws
        // NumberFormatException on text such as "2.0". Both branches set a background, so a
        // recycled row never keeps the previous row's color; "0" gives #ff4444 and "3" gives
        // #35b560.
        if(Integer.parseInt(part_photo_count.get(position)) == 0){
            holder.take_photo.setBackgroundColor(Color.parseColor("#ff4444"));
        } else {
            holder.take_photo.setBackgroundColor(Color.parseColor("#35b560"));
        }

        // A quality of "1" to "5" fills that many of the five rating images, left to right. Any
        // other value, such as "0" or "", leaves all five empty, also on a recycled row.
        holder.part_rate_1.setImageResource(R.drawable.rating_0);
        holder.part_rate_2.setImageResource(R.drawable.rating_0);
        holder.part_rate_3.setImageResource(R.drawable.rating_0);
        holder.part_rate_4.setImageResource(R.drawable.rating_0);
        holder.part_rate_5.setImageResource(R.drawable.rating_0);

        // The five checks compare exact strings, so at most one of them matches; "3" fills images
        // one to three and empties four and five.
        if (part_edit_quality.get(position).equals("1")) {
            holder.part_rate_1.setImageResource(R.drawable.rating_1);
            holder.part_rate_2.setImageResource(R.drawable.rating_0);
            holder.part_rate_3.setImageResource(R.drawable.rating_0);
            holder.part_rate_4.setImageResource(R.drawable.rating_0);
            holder.part_rate_5.setImageResource(R.drawable.rating_0);
        }

        if (part_edit_quality.get(position).equals("2")) {
            holder.part_rate_1.setImageResource(R.drawable.rating_1);
            holder.part_rate_2.setImageResource(R.drawable.rating_1);
            holder.part_rate_3.setImageResource(R.drawable.rating_0);
            holder.part_rate_4.setImageResource(R.drawable.rating_0);
            holder.part_rate_5.setImageResource(R.drawable.rating_0);
        }

        if (part_edit_quality.get(position).equals("3")) {
            holder.part_rate_1.setImageResource(R.drawable.rating_1);
            holder.part_rate_2.setImageResource(R.drawable.rating_1);
            holder.part_rate_3.setImageResource(R.drawable.rating_1);
            holder.part_rate_4.setImageResource(R.drawable.rating_0);
            holder.part_rate_5.setImageResource(R.drawable.rating_0);
        }

        if (part_edit_quality.get(position).equals("4")) {
            holder.part_rate_1.setImageResource(R.drawable.rating_1);
            holder.part_rate_2.setImageResource(R.drawable.rating_1);
            holder.part_rate_3.setImageResource(R.drawable.rating_1);
            holder.part_rate_4.setImageResource(R.drawable.rating_1);
            holder.part_rate_5.setImageResource(R.drawable.rating_0);
        }

        if (part_edit_quality.get(position).equals("5")) {
            holder.part_rate_1.setImageResource(R.drawable.rating_1);
            holder.part_rate_2.setImageResource(R.drawable.rating_1);
            holder.part_rate_3.setImageResource(R.drawable.rating_1);
            holder.part_rate_4.setImageResource(R.drawable.rating_1);
            holder.part_rate_5.setImageResource(R.drawable.rating_1);
        }

        // Joined with a single space, so auto params "X" and name "Y" give "X Y".
        holder.take_name.setText(part_auto_params.get(position) + " " + part_name.get(position));

        return view;
    }
}
