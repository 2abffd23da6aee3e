/*
 * Shows a swipeable gallery of Base64-encoded images, one page each. A parallel marker list, read
 * at the same index, decides whether a page's status label is shown. Only an exact "main" marker
 * reveals the label. The background is white either way, and each image is fitted and centred
 * inside its page. Pages are inflated and added in instantiateItem, keyed by their view, and
 * removed in destroyItem.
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
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import eu.raldeza.raldeza.R;

import java.util.ArrayList;

public class GalleryAdapterMobile extends PagerAdapter {

    Context context;
    private final ArrayList<String> gallery_images;
    /**
     * Must have at least as many entries as gallery_images, since getCount uses only the image
     * list.
     */
    private final ArrayList<String> gallery_main;
    LayoutInflater inflater;

    public GalleryAdapterMobile(Context context, ArrayList<String> images, ArrayList<String> main) {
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
        inflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.adapters_gallery_item_mobile, container, false);

        TextView imageStatus = itemView.findViewById(R.id.imageStatus);
        ImageView image = itemView.findViewById(R.id.imageView);

        byte[] imageAsBytes = Base64.decode(gallery_images.get(position), Base64.DEFAULT);
        // Invalid Base64 throws in decode. Data that is not an image decodes to null and leaves
        // the page empty.
        image.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

        // Unlike GalleryAdapter, the main page is marked by the status label rather than a
        // coloured frame.
        if(gallery_main.get(position).equals("main")) { image.setBackgroundColor(Color.parseColor("#ffffff")); imageStatus.setVisibility(View.VISIBLE); }
        else { image.setBackgroundColor(Color.parseColor("#ffffff")); imageStatus.setVisibility(View.GONE); }

        // FIT_CENTER keeps the whole image visible at its own aspect ratio inside the view.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The view itself is returned as the page key, matched by identity in isViewFromObject and
        // removed in destroyItem.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
