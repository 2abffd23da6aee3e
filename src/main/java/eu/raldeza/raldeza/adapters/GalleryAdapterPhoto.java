/*
 * Shows a list of Base64 strings as swipeable pages: instantiateItem inflates a fresh item view,
 * decodes the string at its position into a bitmap and adds the view to the pager, and destroyItem
 * removes it again. The page view itself is the key object the pager keeps, which is why
 * isViewFromObject compares by identity.
 */
package eu.raldeza.raldeza.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import eu.raldeza.raldeza.R;

import java.util.ArrayList;

/**
 * Pager over Base64-encoded images for the photo editor popup: page i shows gallery_images[i], with
 * no main-photo marking. Same item layout as GalleryAdapter.
 */
public class GalleryAdapterPhoto extends PagerAdapter {

    Context context;
    private final ArrayList<String> gallery_images;
    LayoutInflater inflater;

    public GalleryAdapterPhoto(Context context, ArrayList<String> images) {
        this.context = context;
        // The list is held as given, so getCount follows later changes to it, though the pager
        // only notices them after notifyDataSetChanged.
        this.gallery_images = images;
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
        // The inflater is fetched from the application context on every call; the field only keeps
        // the latest one.
        inflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.adapters_gallery_item, container, false);

        ImageView image = itemView.findViewById(R.id.imageView);

        // Base64.decode throws IllegalArgumentException on text that is not Base64, and
        // BitmapFactory returns null for bytes it cannot decode, which leaves the ImageView
        // without a bitmap.
        byte[] imageAsBytes = Base64.decode(gallery_images.get(position), Base64.DEFAULT);
        image.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

        // FIT_CENTER keeps the photo's aspect ratio; the popup's dark background shows around it.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
