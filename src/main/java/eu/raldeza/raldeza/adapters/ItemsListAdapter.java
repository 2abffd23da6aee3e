/*
 * Fills a flat list from five parallel string lists indexed by row position: name, barcode, code,
 * shelf and Base64 photo. Only the name list is handed to ArrayAdapter, so the row count comes
 * from it and the other four lists must be at least as long. Each row is built fresh with fixed
 * colours and a circular 250x200 thumbnail. Tapping the photo opens InfoPart with that row's
 * barcode.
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

public class ItemsListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    /**
     * Only this list sets the row count. The four lists after it are read at the same index
     * without bounds checks.
     */
    private final ArrayList<String> tasks_names;
    private final ArrayList<String> tasks_barcodes;
    private final ArrayList<String> tasks_code;
    private final ArrayList<String> tasks_shelft;
    private final ArrayList<String> tasks_photos;


    public ItemsListAdapter(Activity context, ArrayList<String> tasks_names, ArrayList<String> tasks_barcodes, ArrayList<String> tasks_code, ArrayList<String> tasks_shelft, ArrayList<String> tasks_photos) {
        // The layout id given to super is unused for drawing, because getView inflates its own
        // row.
        super(context, R.layout.adapters_tasklist, tasks_names);
        this.context=context;
        this.tasks_names=tasks_names;
        this.tasks_barcodes = tasks_barcodes;
        this.tasks_code=tasks_code;
        this.tasks_shelft=tasks_shelft;
        this.tasks_photos=tasks_photos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The recycled view argument is ignored, and a new row is inflated on every call, so no
        // state carries over between rows.
        View rowView= ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapters_tasklist, null,true);

        final ConstraintLayout tasks_background = rowView.findViewById(R.id.tasks_background);
        TextView part_name = rowView.findViewById(R.id.part_name);
        // View ids and names don't match: the barcode goes to the view with id part_code, and the
        // code goes to part_shelft.
        TextView part_barcode = rowView.findViewById(R.id.part_code);
        TextView part_code = rowView.findViewById(R.id.part_shelft);
        TextView part_shelf = rowView.findViewById(R.id.part_shelf);

        ImageView part_image = rowView.findViewById(R.id.part_photo);

        part_name.setText(tasks_names.get(position));
        part_barcode.setText(tasks_barcodes.get(position));
        part_code.setText(tasks_code.get(position));
        part_shelf.setText(tasks_shelft.get(position));

        // The background and text colours are fixed here, with no priority or check-in colouring
        // as in CartListAdapter.
        tasks_background.setBackgroundColor(Color.parseColor("#35ffffff"));

        part_name.setTextColor(Color.parseColor("#d90429"));
        part_shelf.setTextColor(Color.parseColor("#d90429"));

        part_image.setOnClickListener(v -> {
            // position is captured from this getView call, so the barcode is looked up by that
            // index when the photo is tapped.
            String barcode = tasks_barcodes.get(position);
            final Intent intent = new Intent(context, InfoPart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("tasks_barcode",barcode);
            context.startActivity(intent);
        });

        // Same photo pipeline as CartListAdapter: Base64 is decoded and stretched to 250x200 to
        // match getRoundedRectBitmap; text that decodes to no image gives the bare circle.
        byte[] imageAsBytes = Base64.decode(tasks_photos.get(position).getBytes(), Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        Bitmap resized = bm == null ? null : Bitmap.createScaledBitmap(bm, (250), (200), true);
        Bitmap converted_bm = getRoundedRectBitmap(resized);
        part_image.setImageBitmap(converted_bm);

        return rowView;
    }

    /**
     * Same drawing as in CartListAdapter: a fixed 250x200 output, the source drawn with SRC_IN
     * over the full rect so it shows inside the circle only, the circle alone for a null source,
     * and null on OutOfMemoryError.
     */
    private static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
        Bitmap result = null;
        try {
            // The output is always 250x200, independent of the source size.
            result = Bitmap.createBitmap(250, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            int color = -12434878;
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, (250), (200));

            paint.setAntiAlias(true);
            // The transparent fill ensures that only the circle drawn next counts as destination
            // for SRC_IN.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // Radius 100 at (100,100) covers x 0..200, leaving the right 50 px of the bitmap
            // transparent.
            canvas.drawCircle(100, 100, 100, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setTextAlign(Paint.Align.CENTER); //for text
            // For a null source this throws NullPointerException, which is caught, and the plain
            // circle is returned.
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (NullPointerException | OutOfMemoryError e) { } return result;
    }

}
