/*
 * Lists warehouse parts with the view-holder pattern, one row per index across ten parallel lists,
 * with the row count coming from the names list. getView fills a new or recycled row with name,
 * barcode, code, rack, amount, owner and customer initials. It colors the row by whether the
 * inv_parts_in entry is "+", and sets a circular thumbnail from getRoundedRectBitmap. A tap on the
 * thumbnail opens InfoPart with the row's barcode. Because rows are reused, every call must reset
 * each field it touches, or a recycled row would keep the previous part's text or colors.
 */
package eu.raldeza.raldeza.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.menu.InfoPart;

import java.util.ArrayList;

public class WarehouseListAdapter extends ArrayAdapter<String>
{
    private final Activity context;
    /**
     * Parallel lists indexed by row position; each must hold at least as many entries as
     * inv_parts_name, which sets the row count. Photo entries may be null, and customer name
     * entries may be null or empty.
     */
    private final ArrayList<String> inv_parts_name, inv_parts_barcode,
            inv_parts_code, inv_parts_rack, inv_parts_amount, inv_parts_owner,
            inv_parts_photo, inv_parts_in, inv_customer_name, inv_customer_surname;

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    private static class ViewHolder {
        public TextView part_name;
        public TextView part_barcode;
        public TextView part_code;
        public TextView part_amount;
        public TextView part_owner;
        public TextView part_customer;
        public TextView part_shelf;
        public ImageView part_image;
        public ConstraintLayout tasks_background;
    }

    public WarehouseListAdapter(Activity context, ArrayList<String> inv_parts_name, ArrayList<String> inv_parts_barcode,
                                ArrayList<String> inv_parts_code, ArrayList<String> inv_parts_rack, ArrayList<String> inv_parts_amount,
                                ArrayList<String> inv_parts_owner, ArrayList<String> inv_parts_photo, ArrayList<String> inv_parts_in,
                                ArrayList<String> inv_customer_name, ArrayList<String> inv_customer_surname)
    {
        super(context, R.layout.adapters_invlist, inv_parts_name);
        this.context=context;
        this.inv_parts_name=inv_parts_name;
        this.inv_parts_barcode=inv_parts_barcode;
        this.inv_parts_code=inv_parts_code;
        this.inv_parts_rack=inv_parts_rack;
        this.inv_parts_amount=inv_parts_amount;
        this.inv_parts_owner=inv_parts_owner;
        this.inv_parts_photo=inv_parts_photo;
        this.inv_parts_in=inv_parts_in;
        this.inv_customer_name=inv_customer_name;
        this.inv_customer_surname=inv_customer_surname;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // ConvertView to null only the first time
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.adapters_invlist, null);
            viewHolder = new ViewHolder();

            viewHolder.tasks_background = convertView.findViewById(R.id.tasks_background);
            viewHolder.part_name = convertView.findViewById(R.id.part_name);
            // The barcode is shown in the view with id part_code, and the code in the view with id
            // part_shelft.
            viewHolder.part_barcode = convertView.findViewById(R.id.part_code);
            viewHolder.part_code = convertView.findViewById(R.id.part_shelft);
            viewHolder.part_amount = convertView.findViewById(R.id.part_amount);
            viewHolder.part_owner = convertView.findViewById(R.id.part_owner);
            viewHolder.part_shelf = convertView.findViewById(R.id.part_shelf);
            viewHolder.part_image = convertView.findViewById(R.id.part_photo);
            viewHolder.part_customer = convertView.findViewById(R.id.part_customer);

            convertView.setTag(viewHolder);
        } else {
            // Recycle existing ViewHolder
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //Fill TextViews with the values from the data source
        viewHolder.part_name.setText(inv_parts_name.get(position));
        viewHolder.part_barcode.setText(inv_parts_barcode.get(position));
        viewHolder.part_code.setText(inv_parts_code.get(position));
        viewHolder.part_shelf.setText(inv_parts_rack.get(position));
        // The amount gets a fixed unit suffix, so "3" shows as "3 vnt.".
        viewHolder.part_amount.setText(inv_parts_amount.get(position)+" vnt.");
        viewHolder.part_owner.setText(inv_parts_owner.get(position));

        try {
            // Initials appear only when both name and surname are non-empty: with "Ana" and "Kim"
            // the row reads the text_client string followed by ": A. K.". A null entry throws on
            // equals and lands in the catch, which clears the text just as the else branch does.
            if (!inv_customer_name.get(position).equals("") && !inv_customer_surname.get(position).equals("") &&
                    inv_customer_name.get(position).length() > 0 && inv_customer_surname.get(position).length() > 0) {
                char customer_name_f_l = inv_customer_name.get(position).charAt(0);
                char customer_name_l_l = inv_customer_surname.get(position).charAt(0);
                viewHolder.part_customer.setText(context.getString(R.string.text_client) + ": "+ customer_name_f_l + ". " + customer_name_l_l + ".");
            } else {
                // Cleared explicitly so a recycled row does not keep the previous customer's
                // initials.
                viewHolder.part_customer.setText("");
            }
        } catch (Exception e){
            viewHolder.part_customer.setText("");
        }

        // Any value other than exactly "+", including "", takes the else branch. Both branches set
        // the background and the same four text colors, so a recycled row is fully repainted. The
        // barcode and code text colors are set in neither branch.
        if (inv_parts_in.get(position).equals("+"))
        {
            // Rows marked "+" get a solid green background with light gray text.
            viewHolder.tasks_background.setBackgroundColor(Color.parseColor("#35b560"));
            viewHolder.part_name.setTextColor(Color.parseColor("#ededed"));
            viewHolder.part_shelf.setTextColor(Color.parseColor("#ededed"));
            viewHolder.part_amount.setTextColor(Color.parseColor("#ededed"));
            viewHolder.part_owner.setTextColor(Color.parseColor("#ededed"));
        }
        else {
            // Other rows have no background, with red name and shelf and green amount and owner.
            viewHolder.tasks_background.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.part_name.setTextColor(Color.parseColor("#d90429"));
            viewHolder.part_shelf.setTextColor(Color.parseColor("#d90429"));
            viewHolder.part_amount.setTextColor(Color.parseColor("#35b560"));
            viewHolder.part_owner.setTextColor(Color.parseColor("#35b560"));
        }

        // A new listener replaces the old one on each call, so a recycled row opens the barcode of
        // its current position, not the one it first showed.
        viewHolder.part_image.setOnClickListener(v -> {
            String barcode = inv_parts_barcode.get(position);
            Intent i = new Intent(context, InfoPart.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("tasks_barcode", barcode);
            context.startActivity(i);
        });


        // Each photo should be Base64 image data; the 250x200 scale must match the canvas size in
        // getRoundedRectBitmap. A part without photos (null) or with text that decodes to no image
        // is not scaled, and the row gets the bare circle.
        byte[] imageAsBytes = inv_parts_photo.get(position) == null ? new byte[0] : Base64.decode(inv_parts_photo.get(position).getBytes(), Base64.DEFAULT); //Decode image string to image
        Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        Bitmap resized_bm = bm == null ? null : Bitmap.createScaledBitmap(bm, 250,200,true);
        Bitmap converted_bm = getRoundedRectBitmap(resized_bm);
        viewHolder.part_image.setImageBitmap(converted_bm);

        return convertView;
    }

    /**
     * Draws the source with SRC_IN so it shows inside the circle only. A null source leaves the
     * circle alone. Returns null on OutOfMemoryError, so setImageBitmap then clears the image.
     */
    private static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
        Bitmap result = null;
        try
        {
            // Draws a 250x200 canvas to match the scale in getView, with a circle of radius 100
            // centered at (100,100) that leaves the rightmost 50 pixels transparent. SRC_IN then
            // keeps the photo only inside the circle.
            result = Bitmap.createBitmap(250, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            int color = 0xff424242;
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, 250, 200);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle(100,100,100, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawBitmap(bitmap, rect, rect, paint);

        } catch (NullPointerException e) {
        } catch (OutOfMemoryError o) {
        }
        return result;
    }

}
