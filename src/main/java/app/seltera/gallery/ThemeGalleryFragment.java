/*
 * Shows theme images in a three-column grid where the user toggles which ones stay active, then
 * writes that choice to the database. The selection lives in shared state: the id list
 * GalleryState.downloadedIds, the two static flags ThemeGalleryAdapter.allSelected and
 * noneSelected, and the local selectedCount. Item taps, select-all and clear-all each update these
 * together. Apply starts a fake progress on the button and runs ApplyTask on the thread pool.
 * ApplyTask calls applyTheme to rewrite the active rows, then asks the lock activity to show its
 * lock fragment. When the progress handler reports completion, onComplete clears the applying flag
 * and disables the button.
 */
package app.seltera.gallery;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.DownloadProgressHandler;

import com.dd.processbutton.funlock.ProcessButton;
import com.dd.processbutton.funlock.SubmitProcessButton;

import java.lang.ref.WeakReference;

public class ThemeGalleryFragment extends Fragment implements
		View.OnClickListener, DownloadProgressHandler.CompletionCallback, DownloadProgressHandler.ProgressCallback {

	/**
	 * Static and set by newInstance, so it holds the most recently created fragment.
	 */
	public static ThemeGalleryFragment instance;
	private View rootView = null;
	private GridLayoutManager layoutManager = null;
	private DownloadProgressHandler progressHelper = null;
	private ThemeGalleryAdapter adapter = null;
	private SubmitProcessButton applyButton = null;
	private TextView selectAllButton = null, clearAllButton = null;
	RecyclerView recyclerView = null;
	/**
	 * Starts at the size of themeGroupList in onCreate and moves by one per item tap. Select-all
	 * sets it to appliedIds' size and clear-all sets it to 0.
	 */
	private int selectedCount;
	/**
	 * Set in applyTheme and cleared in onComplete. While it is true, an apply that is not
	 * select-all returns early.
	 */
	private boolean applying;
	private WeakReference<ThemeGalleryFragment> fragmentRef = null;
	private WeakReference<LockScreenActivity> activityRef = null;

	/**
	 * Clears both static flags so a new gallery starts in neither the "all" nor the "none" state.
	 */
	public static ThemeGalleryFragment newInstance(LockScreenActivity context) {
		ThemeGalleryAdapter.noneSelected = false;
		ThemeGalleryAdapter.allSelected = false;
		AnalyticsLogger.getInstance().loadThemeImages();
		instance = new ThemeGalleryFragment();
		instance.activityRef = new WeakReference<>(context);
		return instance;
	}

	/**
	 * When no reference was passed to newInstance, wraps getActivity() once and keeps it. The
	 * result can still be null if the fragment is detached or the activity was collected.
	 */
	private LockScreenActivity getLockActivity() {
		activityRef = (activityRef == null) ? new WeakReference<>((LockScreenActivity) getActivity()) : activityRef;
		return activityRef != null ? activityRef.get() : (LockScreenActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedCount = GalleryState.themeGroupList.size();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_customizegallery,
				container, false);
		recyclerView = (RecyclerView) rootView
				.findViewById(R.id.recyclerviewlayout);
		// Three spans with orientation 1, which is vertical, and no reverse layout.
		layoutManager = new GridLayoutManager(getLockActivity(), 3, 1, false);
		recyclerView.setLayoutManager(layoutManager);
		// Child views cannot take focus, so focus stays on the RecyclerView itself rather than
		// moving into grid items.
		recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		selectAllButton = (TextView) rootView.findViewById(R.id.btnSelectall);
		applyButton = (SubmitProcessButton) rootView.findViewById(R.id.btnapply);
		clearAllButton = (TextView) rootView.findViewById(R.id.btnclearall);
		selectAllButton.setOnClickListener(this);
		applyButton.setOnClickListener(this);
		clearAllButton.setOnClickListener(this);
		AnalyticsLogger.getInstance().applyRobotoFont(selectAllButton);
		AnalyticsLogger.getInstance().applyRobotoFont(clearAllButton);
		adapter = new ThemeGalleryAdapter(getLockActivity());
		recyclerView.setAdapter(adapter);
		// A visible check icon means the tapped item is selected, so a tap deselects it. Otherwise
		// the tap selects it. For example, with downloadedIds [3] and two appliedIds, selecting id
		// 7 gives [3, 7]; the size is 2, which equals 2, so allSelected becomes true.
		adapter.setListener(new ThemeGalleryAdapter.ItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				ImageView checkIcon = (ImageView) v.findViewById(R.id.img_check);
				// The item view's tag must hold an Integer id, or this cast throws. selectedFlag
				// stays 0 unless a selection happens below, and that includes the case where the
				// view has no check icon.
				int posterId = (Integer) v.getTag(),
						selectedFlag = 0;
				if (checkIcon != null) {
					if (checkIcon.isShown()) {
						// At least one theme has to stay selected
						if (selectedCount <= 1) {
							Toast.makeText(
									AppConfig.appContext,
									AppConfig.appContext
											.getString(R.string.selectatleast_onetheme),
									Toast.LENGTH_SHORT).show();
							// Returns before resetApplyButton and the themeGroups update, so a
							// refused deselect changes nothing.
							return;
						} else {
							ThemeGalleryAdapter.allSelected = false;
							selectedCount--;
							checkIcon.setVisibility(View.GONE);
							if (GalleryState.downloadedIds.contains(posterId)) {
								// The boxed cast calls remove(Object), so the id value is removed.
								// A plain int would make a List treat it as an index.
								GalleryState.downloadedIds.remove((Integer) posterId);
								if (GalleryState.downloadedIds.size() == 0) {
									ThemeGalleryAdapter.noneSelected = true;
								}
							}
						}
					} else {
						selectedCount++;
						ThemeGalleryAdapter.noneSelected = false;
						checkIcon.setVisibility(View.VISIBLE);
						if (!GalleryState.downloadedIds.contains(posterId)) {
							GalleryState.downloadedIds.add(posterId);
							if (GalleryState.downloadedIds.size() == GalleryState.appliedIds.size())
								ThemeGalleryAdapter.allSelected = true;
						}
						selectedFlag = 1;
					}
					// Re-enables the apply button if an earlier apply left progress on it.
					resetApplyButton();
				}
				// Writes the new flag onto the matching ThemeGroup by adapter position. A null
				// list, an index out of range or a null item is skipped.
				if (GalleryState.themeGroups != null) {
					if (GalleryState.themeGroups.size() > position) {
						ThemeGroup item = GalleryState.themeGroups.get(position);
						if (item != null)
							item.setSelected(selectedFlag);
					}
				}
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsLogger.getInstance().collectMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsLogger.getInstance().collectMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Exceptions from releasing views are dropped, so destroy finishes either way.
		try {
			AnalyticsLogger.getInstance().collectMemory();
			releaseViews();
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the adapter before detaching it from the RecyclerView, then drops every view and
	 * helper reference this fragment holds.
	 */
	public void releaseViews() {
		try {
			if (adapter != null)
				adapter.release();
			if (recyclerView != null)
				recyclerView.setAdapter(null);
			if (rootView != null)
				AnalyticsLogger.getInstance().releaseViews(rootView);
			recyclerView = null;
			layoutManager = null;
			progressHelper = null;
			clearAllButton = null;
			selectAllButton = null;
			applyButton = null;
			adapter = null;
		} catch (Exception e) {
		}
	}

	/**
	 * A null id string means apply all. doInBackground runs applyTheme off the main thread, and
	 * onPostExecute returns to the lock screen on the main thread. The result passed along is
	 * always null.
	 */
	private class ApplyTask extends AsyncTask<String, String, String> {
		private String themeIds;

		public ApplyTask(String themes)
		{
			this.themeIds = themes;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			applyTheme(themeIds);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			notifyApplied(result);
		}

		protected void notifyApplied(String result) {
			if (getLockActivity() != null)
				getLockActivity().showLockFragment(true, null, true);
		}
	}

	/**
	 * Unless allSelected is true, it returns early on a null string, one shorter than 3
	 * characters, or a running apply; the empty list "[]" has only 2 characters. It then zeroes
	 * activeStatus for every image and isenabled for every poster, then sets activeStatus to 1
	 * either on all images or on the listed ids.
	 */
	private void applyTheme(String selIds) {
		SQLiteDatabase db = null;
		try {
			if (!ThemeGalleryAdapter.allSelected && (selIds == null || selIds.length() < 3 || applying))
				return;
			applying = true;
			db = AppDatabase.getInstance().ensureWritable(db);
			db.execSQL("UPDATE bgtheme_images SET activeStatus='0';");
			db.execSQL("UPDATE bgtheme_posters SET isenabled='0';");
			if (ThemeGalleryAdapter.allSelected)
				db.execSQL("UPDATE bgtheme_images SET activeStatus='1';");
			else {
				// selIds is a list's toString(), e.g. "[1, 2]"; the brackets are cut off
				int len = selIds.length();
				// For "[4, 9]", the length is 6 and substring(1, 5) gives "4, 9", which produces
				// the clause "WHERE id IN (4, 9)".
				db.execSQL("UPDATE bgtheme_images SET activeStatus='1' "
						+ "WHERE id IN (" + selIds.substring(1, len - 1) + ");");
			}
			AnalyticsLogger.getInstance().saveInt("isdefaultenabled", 1);
			AnalyticsLogger.getInstance().loadThemes(false);
			AnalyticsLogger.getInstance().loadThemeImages();
			AnalyticsLogger.getInstance().logThemeApplied("Custom", "Custom");
		} catch (Exception e) {
		} finally {
			db = null;
			selIds = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSelectall:
			// Acts only when not already in the all-selected state. notifyDataSetChanged then
			// redraws every cell so the check icons follow the new list.
			if (!ThemeGalleryAdapter.allSelected) {
				if (GalleryState.downloadedIds != null) {
					// Select-all copies appliedIds into downloadedIds, also when the list is
					// empty.
					GalleryState.downloadedIds.clear();
					GalleryState.downloadedIds.addAll(GalleryState.appliedIds);
					selectedCount = GalleryState.appliedIds.size();
				}
				resetApplyButton();
				ThemeGalleryAdapter.allSelected = true;
				ThemeGalleryAdapter.noneSelected = false;
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.btnclearall:
			// The list and count are cleared only when the list has entries, but the flags are
			// always set to the "none" state and the grid is always redrawn.
			if (!ThemeGalleryAdapter.noneSelected) {
				if (GalleryState.downloadedIds != null
						&& GalleryState.downloadedIds.size() > 0) {
					GalleryState.downloadedIds.clear();
					selectedCount = 0;
				}
				resetApplyButton();
				ThemeGalleryAdapter.allSelected = false;
				ThemeGalleryAdapter.noneSelected = true;
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.btnapply:
			// Three outcomes: with nothing selected, only a toast is shown. With all selected, a
			// null id string is passed, which skips applyTheme's guard. Otherwise the list's
			// toString, such as "[2, 5]", is passed.
			if (ThemeGalleryAdapter.noneSelected)
				Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.selectatleast_onetheme),
						Toast.LENGTH_SHORT).show();
			else if (ThemeGalleryAdapter.allSelected) {
				// The same fragment serves as both completion and progress callback. v must be a
				// ProcessButton, which holds for the apply button.
				progressHelper = new DownloadProgressHandler(this, this);
				progressHelper.startFakeProgress((ProcessButton) v);
				// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
				// waiting in the default serial queue.
				new ApplyTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (GalleryState.downloadedIds != null) {
				ThemeGalleryAdapter.noneSelected = false;
				ThemeGalleryAdapter.allSelected = false;
				progressHelper = new DownloadProgressHandler(this, this);
				progressHelper.startFakeProgress((ProcessButton) v);
				new ApplyTask(GalleryState.downloadedIds.toString())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		}
	}

	@Override
	public void onComplete(ProcessButton button) {
		try {
			applying = false;
			AnalyticsLogger.getInstance().saveInt("isdefaultenabled", 1);
			Toast.makeText(AppConfig.appContext.getApplicationContext(), AppConfig.appContext.getString(R.string.toast_galleryupdated),
					Toast.LENGTH_LONG).show();
			button.setEnabled(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only when progress is non-zero, as after an apply, so it leaves an untouched button
	 * alone.
	 */
	private void resetApplyButton() {
		try {
			if (applyButton != null) {
				if (applyButton.getProgress() != 0) {
					applyButton.setProgress(0);
					applyButton.setEnabled(true);
					applyButton.setClickable(true);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onProgressUpdated() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Skips saving instance state.
	}
}
