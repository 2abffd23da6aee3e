/*
 * Shows a swipeable gallery of Base64-encoded images, one page each. Two parallel lists are read
 * at the same index: the image text and a marker. A "main" marker frames that page with a coloured
 * background and vertical padding. Each page is inflated, filled and added in instantiateItem,
 * then removed again in destroyItem by the view returned as its key.
 */
package eu.raldeza.raldeza.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import eu.raldeza.raldeza.R;

import java.util.ArrayList;

public class GalleryAdapter extends PagerAdapter {

    Context context;
    private final ArrayList<String> gallery_images;
    /**
     * Read at the same index as gallery_images, so it needs at least as many entries. Its size is
     * never checked.
     */
    private final ArrayList<String> gallery_main;
    LayoutInflater inflater;

    public GalleryAdapter(Context context, ArrayList<String> images, ArrayList<String> main) {
        this.context = context;
        this.gallery_images = images;
        this.gallery_main = main;

    }

    @Override
    public int getCount() {

        return gallery_images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image;
        inflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.adapters_gallery_item, container, false);

        image = itemView.findViewById(R.id.imageView);

        byte[] imageAsBytes = Base64.decode(gallery_images.get(position), Base64.DEFAULT);
        // Invalid Base64 makes decode throw. Valid text that holds no image decodes to null, and
        // the page is left blank.
        image.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

        // The 7 px top and bottom padding lets the background show as strips above and below the
        // image.
        if(gallery_main.get(position).equals("main")) { image.setBackgroundColor(Color.parseColor("#00c851")); image.setPadding(0, 7, 0, 7); }
        else { image.setBackgroundColor(Color.parseColor("#ffffff")); image.setPadding(0, 0, 0, 0); }


        // The returned view is the page key. isViewFromObject compares it by identity, and
        // destroyItem removes it.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
