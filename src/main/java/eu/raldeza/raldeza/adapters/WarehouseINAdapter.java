/*
 * Shows parts in a list, one row per index across five parallel lists of names, barcodes, codes,
 * shelves and Base64 photo strings, with the row count taken from the names list. getView fills
 * each row's texts and sets a circular thumbnail built by getRoundedRectBitmap. Tapping the
 * thumbnail opens InfoPart with that row's barcode.
 */
package eu.raldeza.raldeza.adapters;

import android.app.Activity;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.menu.InfoPart;

import java.util.ArrayList;

public class WarehouseINAdapter extends ArrayAdapter<String>
{
    private final Activity context;
    /**
     * Parallel lists read at the same index; each must hold at least as many entries as
     * tasks_names, because getView indexes all of them by a position that ranges over tasks_names.
     */
    private final ArrayList<String> tasks_names, tasks_barcodes, tasks_code, tasks_shelft, tasks_photos;

    public WarehouseINAdapter(Activity context, ArrayList<String> tasks_names,ArrayList<String> tasks_barcodes, ArrayList<String> tasks_code, ArrayList<String> tasks_shelft, ArrayList<String> tasks_photos)
    {
        // Passing tasks_names as the adapter's data makes its size the row count.
        super(context, R.layout.adapters_tasklist, tasks_names);
        this.context=context;
        this.tasks_names=tasks_names;
        this.tasks_barcodes=tasks_barcodes;
        this.tasks_code=tasks_code;
        this.tasks_shelft=tasks_shelft;
        this.tasks_photos=tasks_photos;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and the recycled view argument is not reused, so
        // nothing from an earlier row carries over.
        View rowView=inflater.inflate(R.layout.adapters_tasklist, null,true);

        ConstraintLayout tasks_background = rowView.findViewById(R.id.tasks_background);
        TextView part_name = rowView.findViewById(R.id.part_name);
        // The barcode is shown in the view with id part_code, and the code (next line) in the view
        // with id part_shelft; the local names follow the data, not the ids.
        TextView part_barcode = rowView.findViewById(R.id.part_code);
        TextView part_code = rowView.findViewById(R.id.part_shelft);
        TextView part_shelf = rowView.findViewById(R.id.part_shelf);
        ImageView part_image = rowView.findViewById(R.id.part_photo);

        // Alpha 0x35 over white gives every row the same faint, translucent background.
        tasks_background.setBackgroundColor(Color.parseColor("#35ffffff"));

        part_name.setText(tasks_names.get(position));
        part_barcode.setText(tasks_barcodes.get(position));
        part_code.setText(tasks_code.get(position));
        part_shelf.setText(tasks_shelft.get(position));

        // The lambda captures this call's position, so a tap sends the barcode of the row it was
        // built for; InfoPart receives it under the extra key "tasks_barcode".
        part_image.setOnClickListener(v -> {
            String barcode = tasks_barcodes.get(position);
            Intent i = new Intent(context, InfoPart.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("tasks_barcode", barcode);
            context.startActivity(i);
        });


        // Each photo entry should be a Base64-encoded image; decodeByteArray returns null for bytes
        // it cannot decode, and that null is not scaled, so the row gets the bare circle.
        byte[] imageAsBytes = Base64.decode(tasks_photos.get(position).getBytes(), Base64.DEFAULT); //Decode image string to image
        Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        Bitmap resized_bm = bm == null ? null : Bitmap.createScaledBitmap(bm, 250,200,true);
        Bitmap converted_bm = getRoundedRectBitmap(resized_bm);
        part_image.setImageBitmap(converted_bm);

        return rowView;
    }

    /**
     * Draws the source with SRC_IN so it shows inside the circle only. A null source leaves the
     * circle alone. Returns null on OutOfMemoryError, so the image view then gets no bitmap.
     */
    private static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
        Bitmap result = null;
        try {
            // The 250x200 canvas matches the scale used in getView; the circle centered at
            // (100,100) with radius 100 spans x 0 to 200 and the full height, so the rightmost 50
            // pixels stay transparent.
            result = Bitmap.createBitmap(250, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            int color = 0xff424242;
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, 250, 200);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle(100, 100, 100, paint);
            // After the circle is drawn, SRC_IN keeps the source bitmap only where the circle
            // already has alpha, which clips the photo to the circle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawBitmap(bitmap, rect, rect, paint);

        } catch (NullPointerException e) {
        } catch (OutOfMemoryError o) {

        }
        return result;
    }
}
