/*
 * Shows a list of part tasks, one row per entry of tasks_names, which is the list handed to
 * ArrayAdapter and so sets the row count; six more lists are read at the same position. getView
 * inflates a fresh row on every call, fills its texts, picks row colors from the priority and
 * checked-in values, and turns a Base64 photo into a circular thumbnail through
 * getRoundedRectBitmap. Tapping the photo starts InfoPart with that row's barcode.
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

public class TasksListAdapter extends ArrayAdapter<String> {

    private final Activity context;

    private final ArrayList<String> tasks_names;
    private final ArrayList<String> tasks_barcodes;
    private final ArrayList<String> tasks_code;
    private final ArrayList<String> tasks_shelft;
    private final ArrayList<String> tasks_photos;
    private final ArrayList<String> tasks_checked_in;
    private final ArrayList<String> tasks_priority;


    /**
     * Each of the seven lists must hold an entry at every position below the size of tasks_names.
     */
    public TasksListAdapter(Activity context, ArrayList<String> tasks_names, ArrayList<String> tasks_barcodes, ArrayList<String> tasks_code, ArrayList<String> tasks_shelft, ArrayList<String> tasks_photos, ArrayList<String> tasks_checked_in, ArrayList<String> tasks_priority) {
        super(context, R.layout.adapters_tasklist, tasks_names);
        this.context = context;
        this.tasks_names = tasks_names;
        this.tasks_barcodes = tasks_barcodes;
        this.tasks_code = tasks_code;
        this.tasks_shelft = tasks_shelft;
        this.tasks_photos = tasks_photos;
        this.tasks_checked_in = tasks_checked_in;
        this.tasks_priority = tasks_priority;
    }


    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the passed view is not used, so no color or
        // image from an earlier row carries over.
        View rowView=inflater.inflate(R.layout.adapters_tasklist, null,true);

        ConstraintLayout tasks_background = rowView.findViewById(R.id.tasks_background);
        TextView part_name = rowView.findViewById(R.id.part_name);
        // Variable names and view IDs differ: the barcode goes into R.id.part_code, the code into
        // R.id.part_shelft and the shelf into R.id.part_shelf.
        TextView part_barcode = rowView.findViewById(R.id.part_code);
        TextView part_code = rowView.findViewById(R.id.part_shelft);
        TextView part_shelf = rowView.findViewById(R.id.part_shelf);
        ImageView part_image = rowView.findViewById(R.id.part_photo);

        part_name.setText(tasks_names.get(position));
        part_barcode.setText(tasks_barcodes.get(position));
        part_code.setText(tasks_code.get(position));
        part_shelf.setText(tasks_shelft.get(position));

        // Checked in with any priority other than "normal" gives the red background, checked in
        // with "normal" gives the green one, and any checked_in value other than "yes" gives a
        // translucent white background with red text; for example, priority "high" with checked_in
        // "no" falls to the last case.
        if(tasks_priority.get(position).equals("normal") == false && tasks_checked_in.get(position).equals("yes")){
            tasks_background.setBackgroundColor(Color.parseColor("#d90429"));
            part_name.setTextColor(Color.parseColor("#ededed"));
            part_shelf.setTextColor(Color.parseColor("#ededed"));
        } else if(tasks_priority.get(position).equals("normal") && tasks_checked_in.get(position).equals("yes")){
            tasks_background.setBackgroundColor(Color.parseColor("#35b560"));
            part_name.setTextColor(Color.parseColor("#ededed"));
            part_shelf.setTextColor(Color.parseColor("#ededed"));
        } else{
            tasks_background.setBackgroundColor(Color.parseColor("#35ffffff"));
            part_name.setTextColor(Color.parseColor("#d90429"));
            part_shelf.setTextColor(Color.parseColor("#d90429"));
        }

        part_image.setOnClickListener(v -> {

            // The barcode is read when the photo is tapped, not when the row is built, so it
            // reflects the list at click time.
            String barcode = tasks_barcodes.get(position);
            Intent intent = new Intent(context, InfoPart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("tasks_barcode", barcode);
            context.startActivity(intent);

        });

        // tasks_photos holds Base64 image data. It is scaled to exactly 250x200 whatever its
        // aspect. If the bytes do not form an image, decodeByteArray returns null, nothing is
        // scaled and the row gets the bare circle.
        byte[] imageAsBytes = Base64.decode(tasks_photos.get(position).getBytes(), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        Bitmap resized = bmp == null ? null : Bitmap.createScaledBitmap(bmp,250,200,true);

        Bitmap converted_bm = getRoundedRectBitmap(resized);

        part_image.setImageBitmap(converted_bm);

        return rowView;


    }

    /**
     * Expects a 250x200 bitmap, because the same rect is used as source and destination. A null
     * bitmap leaves the circle alone. Returns null if an OutOfMemoryError occurs, and that null
     * goes straight to setImageBitmap.
     */
    private static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
        // Starts from a transparent 250x200 ARGB_8888 canvas and draws an opaque circle of radius
        // 100 centered at (100,100), which spans x 0 to 200, so the right 50 pixels stay
        // transparent. Under SRC_IN the photo takes the circle's place where they overlap, and the
        // gray shows only when no photo is drawn.
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(250,200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            int color = 0xff424242;
            Paint paint = new Paint();
            Rect rect = new Rect(0,0,250,200);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle(100, 100,100, paint);
            // SRC_IN mode keeps the bitmap's pixels only where the circle was drawn, so the photo
            // is clipped to the circle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawBitmap(bitmap, rect, rect, paint);

        } catch (NullPointerException e) {
        } catch (OutOfMemoryError m){}
        return result;
    }

}
