/*
 * Feeds an expandable list from two string-keyed maps. Groups are looked up by their position as
 * text, and children by "g_child_c". Each inner map repeats those positions as key prefixes, so
 * group 0 uses keys like "0_buyer_names" and its child 2 uses keys like "0_2_barcode".
 * getGroupCount and getChildrenCount size the list, and the two view methods read the inner maps
 * to fill, colour and wire each row. Child photos are decoded from Base64 and cut to a circle by
 * getRoundedRectBitmap. Tapping a photo opens InfoPart with the part's barcode, and tapping the
 * shelf badge calls ClientCart.Visual.openSameShalfOrders.
 */
package eu.raldeza.raldeza.adapters;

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
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.menu.ClientCart;
import eu.raldeza.raldeza.menu.InfoPart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CartListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Keyed by group position as text ("0", "1", ...). Each inner map's keys start with that same
     * position.
     */
    private HashMap<String, HashMap<String, String>> ParentItem;
    /**
     * Keyed "g_child_c", for example "1_child_3". Each inner map's keys start with "g_c_", for
     * example "1_3_barcode".
     */
    private HashMap<String, HashMap<String, String>> ChildItem;
    private Window window;

    public CartListAdapter(Context context, HashMap<String, HashMap<String, String>> parentItem, HashMap<String, HashMap<String, String>> childItem, Window window) {
        this.context = context;
        this.ParentItem = parentItem;
        this.ChildItem = childItem;
        this.window = window;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int children_size = 0;
        // Group 2 reads ParentItem["2"]["2_buyer_items"]. A missing group, a missing key or
        // non-numeric text all give 0 children instead of an exception.
        try { children_size = Integer.parseInt(ParentItem.get(""+groupPosition).get(groupPosition+"_buyer_items")); } catch (Exception ignored){ }
        return children_size;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the row's whole inner map, or null when no entry was stored under that key.
        return ChildItem.get(groupPosition+"_child_"+childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position inside the group, so children of different groups share ids.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row keeps its old state, which is why every visibility, text and background
        // below is set on each branch.
        if(convertView == null){
            // called when child Views are created afresh
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapters_tasklist, null);
        }

        final ConstraintLayout tasks_background = convertView.findViewById(R.id.tasks_background);
        final TextView part_name = convertView.findViewById(R.id.part_name);
        // The view ids don't match the variable names: the barcode goes to the view with id
        // part_code, and the part code goes to part_shelft.
        final TextView part_barcode = convertView.findViewById(R.id.part_code);
        final TextView part_code = convertView.findViewById(R.id.part_shelft);
        final TextView part_shelf = convertView.findViewById(R.id.part_shelf);

        final ImageView part_image = convertView.findViewById(R.id.part_photo);

        final RelativeLayout count_shelf_notification = convertView.findViewById(R.id.count_shelf_notification);
        final TextView count_shelf = convertView.findViewById(R.id.count_shelf);

        // For group 0, child 2, this reads "0_2_part_names" from ChildItem["0_child_2"]. A missing
        // row map throws NullPointerException here.
        part_name.setText(ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_part_names"));
        part_barcode.setText(ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_barcode"));
        part_code.setText(ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_part_code"));

        // An empty shelf hides the shelf label, and the rest of the row stays visible.
        if(ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_shelf").equals("")){ part_shelf.setText(""); part_shelf.setVisibility(View.GONE); }
        else { part_shelf.setText(ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_shelf")); part_shelf.setVisibility(View.VISIBLE); }

        /** Po kliki na policka z istim raflovima se otvarja dialog za tezi porachki */
        if(ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_shelf_same").equals("-1") || ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_shelf_same").equals("0")) {
            // A "_shelf_same" value of "-1" or "0" means no badge. Its text is reset to "0" so a
            // recycled row shows no stale count.
            count_shelf_notification.setVisibility(View.GONE);
            count_shelf.setText("0");
        } else  {
            count_shelf_notification.setVisibility(View.VISIBLE);
            // Even with a nonzero count, a row without a shelf gets no badge.
            if(ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_shelf").equals("")) { count_shelf_notification.setVisibility(View.GONE); count_shelf.setText("0"); }
            else {
                // The badge joins the shelf's first dash-separated segment with the count. For
                // example, shelf "A3-12" with shelf_same "4" gives "A3-4".
                String shelf_total = ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_shelf").split("-")[0]+"-"+ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_shelf_same");
                count_shelf.setText(shelf_total);
            }
        }

        // The listener is attached even when the badge is hidden. It passes only the first shelf
        // segment, and any exception, such as one from a null shelf, is swallowed.
        count_shelf_notification.setOnClickListener(view -> {
            try { ClientCart.Visual.openSameShalfOrders(ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_shelf").split("-")[0]); } catch (Exception ignored) { }
        });

        // A checked-in part ("yes") gets one colour when its priority is anything but "normal" and
        // a second colour when it is "normal". Every other row gets the translucent default.
        if(!ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_part_priority").equals("normal") && ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_part_checked_in").equals("yes")) { tasks_background.setBackgroundColor(Color.parseColor("#d90429")); }
        else if (ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_part_priority").equals("normal") && ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_part_checked_in").equals("yes")) { tasks_background.setBackgroundColor(Color.parseColor("#35b560"));  }
        else { tasks_background.setBackgroundColor(Color.parseColor("#35ffffff")); }

        // The barcode is read from the map when the photo is tapped, not when the row is bound.
        part_image.setOnClickListener(v -> {
            String barcode = ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition+"_"+childPosition+"_barcode");
            final Intent intent = new Intent(context, InfoPart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("tasks_barcode",barcode);
            context.startActivity(intent);
        });

        // The photo arrives as Base64 text. It is stretched to 250x200 whatever its aspect ratio,
        // matching the canvas in getRoundedRectBitmap. Text that decodes to no image (an empty
        // one, for a part without photos) is not scaled, and the row gets the bare circle.
        byte[] imageAsBytes = Base64.decode(ChildItem.get(groupPosition+"_child_"+childPosition).get(groupPosition + "_" + childPosition + "_part_photos").getBytes(), Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        Bitmap resized = bm == null ? null : Bitmap.createScaledBitmap(bm, (250), (200), true);
        Bitmap converted_bm = getRoundedRectBitmap(resized);
        part_image.setImageBitmap(converted_bm);

        return convertView;
    }


    @Override
    public int getGroupCount() {
        // The count is the map size, so group keys must run "0" to "n-1" without gaps, or the
        // lookups by position find nothing.
        return ParentItem.size();
    }

    @Override
    public Object getGroup(int i) {
        return ParentItem.get(""+i);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // If the inflater were null, convertView would stay null and the findViewById calls below
        // would throw.
        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                convertView = layoutInflater.inflate(R.layout.adapters_cartlist, null);
            }
        }

        final ConstraintLayout part_photo = convertView.findViewById(R.id.part_photo);
        final TextView client_names = convertView.findViewById(R.id.client_name);
        final TextView client_item = convertView.findViewById(R.id.client_items);
        final TextView client_created = convertView.findViewById(R.id.client_created_at);
        final ImageView client_seen = convertView.findViewById(R.id.client_seen);

        final TextView part_shelf_1 = convertView.findViewById(R.id.part_shelf_1);
        final TextView part_shelf_2 = convertView.findViewById(R.id.part_shelf_2);
        final TextView part_shelf_3 = convertView.findViewById(R.id.part_shelf_3);
        final TextView part_shelf_4 = convertView.findViewById(R.id.part_shelf_4);
        final TextView part_shelf_5 = convertView.findViewById(R.id.part_shelf_5);
        try {
            // "_buyer_shelfs" is comma-separated, and at most five shelves are shown. For example,
            // "A1,B2" shows two labels and hides three. An empty string splits into one empty
            // entry, so the first label is visible but blank. If the key is missing, the exception
            // is caught and the five labels keep a recycled row's state.
            List list = Arrays.asList(ParentItem.get(""+groupPosition).get(groupPosition+"_buyer_shelfs").split(","));
            ArrayList<String> listShelfs = new ArrayList<>(list);
            int size = listShelfs.size();

            part_shelf_1.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
            part_shelf_2.setVisibility(size > 1 ? View.VISIBLE : View.GONE);
            part_shelf_3.setVisibility(size > 2 ? View.VISIBLE : View.GONE);
            part_shelf_4.setVisibility(size > 3 ? View.VISIBLE : View.GONE);
            part_shelf_5.setVisibility(size > 4 ? View.VISIBLE : View.GONE);

            part_shelf_1.setText(size > 0 ? listShelfs.get(0) : "");
            part_shelf_2.setText(size > 1 ? listShelfs.get(1) : "");
            part_shelf_3.setText(size > 2 ? listShelfs.get(2) : "");
            part_shelf_4.setText(size > 3 ? listShelfs.get(3) : "");
            part_shelf_5.setText(size > 4 ? listShelfs.get(4) : "");

        } catch (Exception e){
            e.printStackTrace();
        }


        try {
            // The seen icon appears only for exactly "yes". A missing group or key hides it
            // through the catch.
            if(ParentItem.get(""+groupPosition).get(groupPosition+"_buyer_seen").equals("yes")) { client_seen.setVisibility(View.VISIBLE); } else { client_seen.setVisibility(View.GONE); }
        } catch ( Exception e ) { client_seen.setVisibility(View.GONE); }

        // This lookup is outside any try block, so a missing "_buyer_priority" makes the switch
        // throw NullPointerException. Unknown values fall through to the plain border.
        switch (ParentItem.get(""+groupPosition).get(groupPosition + "_buyer_priority")) {
            case "normal": part_photo.setBackgroundResource(R.drawable.borders_cube_blue);
                break;
            case "waiting": part_photo.setBackgroundResource(R.drawable.borders_cube_red);
                break;
            case "courrier": part_photo.setBackgroundResource(R.drawable.borders_cube_black);
                break;
            case "eshop": part_photo.setBackgroundResource(R.drawable.borders_cube_yellow);
                break;
            default: part_photo.setBackgroundResource(R.drawable.borders_cube);
                break;
        }

        client_names.setText(ParentItem.get(""+groupPosition).get(groupPosition+"_buyer_names"));
        // Shows the raw "_buyer_items" text, the same value that getChildrenCount parses, after a
        // localized label.
        client_item.setText(context.getString(R.string.text_all_waiting_items) + ": " + ParentItem.get(""+groupPosition).get(groupPosition + "_buyer_items"));
        client_created.setText(ParentItem.get(""+groupPosition).get(groupPosition + "_buyer_created_at"));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Always produces a 250x200 ARGB_8888 bitmap. The source is drawn with SRC_IN over the same
     * rect, so only its pixels inside the circle show. A larger source is cropped, not scaled.
     * A null source leaves the circle alone; returns null on OutOfMemoryError.
     */
    private static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
        Bitmap result = null;
        try {
            // The output is always freshly allocated at 250x200, whatever size the source has.
            result = Bitmap.createBitmap(250, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            int color = -12434878;
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, (250), (200));

            paint.setAntiAlias(true);
            // Clearing to fully transparent makes the circle the only opaque area for SRC_IN to
            // keep.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The circle's centre (100,100) and radius 100 span x 0..200, so the rightmost 50 px
            // of the 250-wide bitmap stay transparent.
            canvas.drawCircle(100, 100, 100, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paint.setTextAlign(Paint.Align.CENTER); //for text
            // A null source throws NullPointerException here, which is caught, so the filled
            // circle alone is returned.
            canvas.drawBitmap(bitmap, rect, rect, paint);

        } catch (NullPointerException | OutOfMemoryError e) { } return result;
    }}
