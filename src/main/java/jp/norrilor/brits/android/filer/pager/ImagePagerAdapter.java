/*
 * Feeds a ViewPager with one zoomable image page per file entry held in an in-memory list.
 * instantiateItem inflates a page, tags it with its file so getItemPosition can find it again
 * after the list changes, and starts loading the image. destroyItem undoes the tag, the click
 * listener and the image load. Items change through addItem, removeItem and clear, and the adapter
 * does not notify the pager of these changes itself.
 */
package jp.norrilor.brits.android.filer.pager;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.service.image.ImageLoader;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePagerAdapter extends PagerAdapter {
  private Context context;
  private LayoutInflater inflater;
  private List<FileEntry> items = new ArrayList<>();
  private View.OnClickListener itemClickListener;
  // Longest side of the display in pixels, 0 if unknown
  private int screenSize = 0;

  public ImagePagerAdapter(Context context) {
    // Stored as the application context so the adapter does not hold on to the activity.
    this.context = context.getApplicationContext();
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (wm != null) {
      Display display = wm.getDefaultDisplay();
      Point size = new Point();
      display.getRealSize(size);
      // Example: a 1080 by 2340 display gives 2340.
      screenSize = Math.max(size.x, size.y);
    }
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public int getItemPosition(Object object) {
    // Pages whose file is no longer in the list return POSITION_NONE, so the pager destroys them.
    // The first match by isSame wins.
    FileEntry file = (FileEntry) ((View) object).getTag(R.id.file);
    int position = 0;
    for (FileEntry item : items) {
      if (item.isSame(file)) {
        return position;
      }
      position++;
    }
    return POSITION_NONE;
  }

  @Override
  public Object instantiateItem(final ViewGroup container, int position) {
    FileEntry file = getItem(position);
    View view = inflater.inflate(R.layout.pager_item_image, container, false);
    view.setTag(R.id.file, file);
    view.setOnClickListener(itemClickListener);
    PhotoView photoView = view.findViewById(R.id.image);
    // Taps on the photo arrive through PhotoView's tap listener and go to the page's click
    // listener. That field is read when the tap happens, so a later setOnItemClickListener call
    // still applies.
    photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
      @Override
      public void onViewTap(View view, float x, float y) {
        if (itemClickListener != null) {
          itemClickListener.onClick(view);
        }
      }
    });

    // Nothing is loaded for a null entry (position out of range), a non-image or a non-local file,
    // and the page then stays empty.
    if (file != null && file.isImage() && file.isLocal()) {
      // Caching is off both in memory and on disk, so each page decodes the file afresh.
      RequestOptions options = new RequestOptions().centerInside().diskCacheStrategy(DiskCacheStrategy.NONE)
          .skipMemoryCache(true);
      if (screenSize > 0) {
        // Override with a single size bounds both width and height, so with centerInside the
        // bitmap fits within a square of the longest screen side, for example 2340 by 2340.
        options = options.override(screenSize);
      }
      ImageLoader.with(context).load(file.toUri(context)).apply(options).transition(DrawableTransitionOptions.withCrossFade(200))
          .into(photoView);
    }

    container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    return view;
  }

  public void setOnItemClickListener(View.OnClickListener listener) {
    itemClickListener = listener;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    View view = (View) object;
    view.setOnClickListener(null);
    view.setTag(R.id.file, null);
    ImageView imageView = view.findViewById(R.id.image);
    if (imageView != null) {
      ImageLoader.with(context).clear(imageView);
    }
    container.removeView(view);
  }

  public void addItem(FileEntry item) {
    items.add(item);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    int id = view.getId();
    View targetView = ((View) object).findViewById(id);
    // A page matches either as the object itself or when the object contains this exact view under
    // its id.
    return targetView == view || view == object;
  }

  public FileEntry getItem(int position) {
    try {
      return items.get(position);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  public void removeItem(int position) {
    if (position < items.size()) {
      items.remove(position);
    }
  }

  public void clear() {
    items.clear();
  }
}
