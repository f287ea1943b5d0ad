package app.seltera.gallery;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Binds theme thumbnails to the grid. The list comes from GalleryState.themeGroups, or from
 * AppDatabase.defaultImageIds when that list is missing or small.
 */
public class ThemeGalleryAdapter extends RecyclerView.Adapter {

	/**
	 * Static, so one listener serves every adapter instance. setListener replaces it for all of
	 * them, and release() clears it for all of them.
	 */
	private static ItemClickListener listener;
	private int resId, itemType, currentId;
	private WeakReference<LockScreenActivity> activityRef = null;
	private LockScreenActivity activity = null;
	private View itemView = null;
	private Bitmap bitmap = null;
	private BitmapFactory.Options decodeOptions = null;
	private ThemeGroup item = null;
	private String imagePath = null;
	/**
	 * Static selection flags shared with the fragment. While set, they override each item's own
	 * check state when it is bound.
	 */
	public static boolean allSelected, noneSelected;

	public interface ItemClickListener {
		public void onItemClick(View v, int position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ThemeViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	public ThemeGalleryAdapter(LockScreenActivity context) {
		activityRef = new WeakReference<LockScreenActivity>(context);
		if (activityRef != null)
		activity = activityRef.get();
		if (activity == null)
			activity = context;
		decodeOptions = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, a sixteenth of the pixels. For example, a
        // 1080x1920 image becomes 270x480.
        decodeOptions.inSampleSize = 4;
		decodeOptions.inJustDecodeBounds = false;
	}

	public static final class ThemeViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		protected ImageView image, checkIcon;

		public ThemeViewHolder(View v) {
			super(v);
			image = (ImageView) v.findViewById(R.id.img);
			checkIcon = (ImageView) v.findViewById(R.id.img_check);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			checkIcon.setVisibility(View.GONE);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			listener.onItemClick(v, getLayoutPosition());
		}
	}

	public ThemeViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		// Clears any focused view before inflating. Failures here are ignored.
		try {
			View currFocus = activity.getCurrentFocus();
			if (currFocus != null)
				currFocus.clearFocus();
		} catch (Exception e) {
		}
		itemView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.customizegallery_adapter, parent, false);
		return new ThemeViewHolder(itemView);
	}

	public void bindItem(ThemeViewHolder customGallery, int i) {
		currentId = customGallery.getAdapterPosition();
		bitmap = null;
		// With no theme list, position i indexes the default image table directly.
		if (GalleryState.themeGroups == null || GalleryState.themeGroups.size() <= 0) {
			bitmap = BitmapFactory.decodeResource(AppConfig.appContext.getResources(),
					AppDatabase.defaultImageIds[i], decodeOptions);
		} else {
			item = null;
			item = GalleryState.themeGroups.get(i);
			if (item != null) {
				resId = item.getResId();
				itemType = item.getSelected();
				currentId = item.getId();
				if (resId > 0)
					bitmap = BitmapFactory.decodeResource(
							AppConfig.appContext.getResources(), resId, decodeOptions);
				else {
					imagePath = null;
					imagePath = item.getImagePath();
					// A file is decoded only when the logger reports it present locally. Otherwise
					// the cell keeps no bitmap.
					if (AnalyticsLogger.getInstance().hasLocalFile(imagePath)) {
						bitmap = BitmapFactory.decodeFile(imagePath,
								decodeOptions);
						if (bitmap == null) {
							// The image file is gone, so the theme is switched off
							if (!new File(imagePath).exists())
								deactivateTheme(item.getImageId(), item.getThemeId());
						}
					}
				}
				// noneSelected is checked first, so it wins when both flags are set. Otherwise an
				// item is checked if its selected value is 1 or its id is in downloadedIds.
				if (noneSelected)
					customGallery.checkIcon.setVisibility(View.GONE);
				else if (allSelected)
					customGallery.checkIcon.setVisibility(View.VISIBLE);
				else if (itemType == 1 || (GalleryState.downloadedIds != null && GalleryState.downloadedIds.contains(currentId)))
					customGallery.checkIcon.setVisibility(View.VISIBLE);
				else
					customGallery.checkIcon.setVisibility(View.GONE);
				customGallery.image.setTag(item);
			}
			item = null;
		}
		// Keeps only the top half of the image. For example, 270x480 is cropped to 270x240.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight() / 2);
			if (bitmap != null && !bitmap.isRecycled())
				customGallery.image.setImageBitmap(bitmap);
		}
		// The fragment's click handler reads this tag back as an Integer id.
		customGallery.itemView.setTag(currentId);
	}

	public void setListener(ItemClickListener listener) {
		ThemeGalleryAdapter.listener = listener;
	}

	@Override
	public int getItemCount() {
		// No entry falls back to the default image count, as bindItem does.
		if (GalleryState.themeGroups == null || GalleryState.themeGroups.size() <= 0)
			return AppDatabase.defaultImageIds.length;
		return GalleryState.themeGroups.size();
	}

	/**
	 * Sets activeStatus to 0 for the image row and the poster row. Errors are swallowed, so a
	 * failed update leaves both rows unchanged without notice.
	 */
	public void deactivateTheme(int themeId, int posterId) {
		SQLiteDatabase db = null;
		String whereClause = null;
		ContentValues values = null;
		try {
			db = AppDatabase.getInstance().ensureWritable(db);
			values = new ContentValues();
			values.put("activeStatus", 0);
			whereClause = "imageId='" + themeId + "'";
			db.update("bgtheme_images", values, whereClause, null);
			whereClause = "themeId='" + posterId + "'";
			db.update("bgtheme_posters", values, whereClause, null);
		} catch (Exception e) {
		} finally {
			db = null;
			whereClause = null;
			values = null;
		}
	}

	/**
	 * Clears views, the shared listener, and the last decoded bitmap. After this, calling bindItem
	 * would throw, because decodeOptions is null.
	 */
	public void release() {
		try {
			if (itemView != null)
				AnalyticsLogger.getInstance().releaseViews(itemView);
			itemView = null;
			listener = null;
			decodeOptions = null;
			item = null;
			imagePath = null;
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
			bitmap = null;
			if (activityRef != null)
				activityRef.clear();
			activityRef = null;
			activity = null;
		} catch (Exception e) {
		}
	}

}
