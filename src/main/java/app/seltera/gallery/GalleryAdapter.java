/*
 * Backs a RecyclerView of themes for one category. Position 0 shows the category title, and each
 * later position binds the theme at index position minus one, choosing its thumbnail source and
 * the label and enabled state of its action and delete buttons. Button taps are handled in the
 * static holder through the static current adapter. A tap either applies a theme and returns to
 * the lock screen, or starts a tracked download whose end is reported to onComplete. Download
 * state is kept in persisted keys read through AnalyticsLogger and in GalleryState, so a rebind
 * can restore a running download's progress label.
 */
package app.seltera.gallery;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.SaveFileTask;
import app.tasks.ThemeDownloader;
import app.seltera.com.R;
import app.seltera.com.lockscreen.LockScreenActivity;
import app.seltera.fragment_anim.FragmentTransitionAnimator;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;
import app.utils.DownloadProgressHandler;

import com.dd.processbutton.funlock.ProcessButton;
import com.dd.processbutton.funlock.SubmitProcessButton;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter implements DownloadProgressHandler.CompletionCallback, DownloadProgressHandler.ProgressCallback {
	/**
	 * Static handle to the latest constructed adapter. The static ThemeViewHolder reaches adapter
	 * state only through it, so creating a second adapter redirects every holder's clicks to the
	 * newer one. release sets it to null.
	 */
	private static GalleryAdapter current;
	/**
	 * Shared by all instances and set in the constructor; the click handler uses this and
	 * lockScreen to open the full gallery or return to the lock screen.
	 */
	private static Fragment galleryFragment;
	private static LockScreenActivity lockScreen;
	private ArrayList<ThemeItem> themes = null;
	private WeakReference<SubGalleryFragment> fragmentRef = null;
	private WeakReference<LockScreenActivity> activityRef = null;
	private View inflatedView = null;
	/**
	 * Scratch field for the theme being bound; bindHolder sets it back to null at the end of each
	 * theme bind.
	 */
	private ThemeItem selectedItem = null;
	/**
	 * Thumbnail Uri picked during one bind, cleared right after it is handed to the view.
	 */
	private Uri thumbUri = null;
	/**
	 * Theme whose tracked download is in flight; set by the click handler, read and cleared by
	 * onComplete.
	 */
	private ThemeItem pendingTheme = null;
	private ThemeItem selectedTheme = null;
	/**
	 * True from the start of a tracked download until onComplete. Together with the persisted
	 * isthemeimagesdownloading flag it blocks a second download.
	 */
	private boolean downloading = false;
	/**
	 * Holds at most the first applied theme seen while binding, so applyDefaultTheme can clear its
	 * applied state when another theme is applied.
	 */
	private ArrayList<ThemeItem> appliedThemes = null;
	private String categoryName;
	/**
	 * Built with this adapter as both its completion and progress callback.
	 */
	private DownloadProgressHandler downloadManager;

	/**
	 * The static fields take the weak references' targets, falling back to the arguments if those
	 * are null. Construction also makes this adapter the current one.
	 */
	public GalleryAdapter(LockScreenActivity lockScreenActivity, String categoryName, ArrayList<ThemeItem> items, SubGalleryFragment subGalleryFragment) {
		galleryFragment = subGalleryFragment;
		this.activityRef = new WeakReference<>(lockScreenActivity);
		this.fragmentRef = new WeakReference<>(subGalleryFragment);
		if (activityRef != null)
			lockScreen = activityRef.get();
		if (fragmentRef != null)
			galleryFragment = fragmentRef.get();
		if (lockScreen == null)
			lockScreen = lockScreenActivity;
		if (galleryFragment == null)
			galleryFragment = subGalleryFragment;
		this.categoryName = categoryName;
		this.themes = items;
		downloadManager = new DownloadProgressHandler(this, this);
		current = this;
		// bindHolder reloads this from the persisted progressValue when a download of a bound
		// theme is still recorded as running.
		GalleryState.downloadProgress = 0;
	}

	@Override
	public int getItemViewType(int index) {
		if (index == 0) {
			return 0;
		} else {
			return 3;
		}
	}

	@Override
	public int getItemCount() {
		// One extra slot for the header, so 4 themes give 5 rows. A null list gives 0 rows, so not
		// even the header is shown.
		return this.themes != null ? this.themes.size() + 1 : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only returns ThemeViewHolder instances.
		bindHolder((ThemeViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return buildHolder(parent, viewType);
	}

	public ThemeViewHolder buildHolder(ViewGroup parent, int viewType) {
		// Clears focus from the lock screen's focused view before inflating; any exception here,
		// including a null lockScreen, is swallowed.
		try {
			final View currentFocus = lockScreen.getCurrentFocus();
			if (currentFocus != null) {
				currentFocus.clearFocus();
			}
		} catch (Exception x) { }
		if (viewType == 0) {
			// inflatedView keeps only the last inflated row and is overwritten on each call.
			inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallerylefttext, parent, false);
		} else {
			inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_adapter, parent, false);
		}
		return new ThemeViewHolder(inflatedView, viewType);
	}

	/**
	 * Binds a header or theme row. Any exception while binding is swallowed by the outer catch,
	 * leaving the row in whatever state it had reached.
	 */
	public void bindHolder(ThemeViewHolder holder, int position) {
		try {
			if (position == 0) {
				holder.titleView.setText(this.categoryName);
				holder.itemView.setVisibility(View.VISIBLE);
				holder.titleView.setPadding(0, 0, 0, 16);
			} else {
				// Guards the index position - 1: with 3 themes, position 3 binds themes.get(2),
				// and a position of 4 would hide the row.
				if (themes == null || themes.size() < position) {
					holder.itemView.setVisibility(View.INVISIBLE);
				} else {
					selectedItem = this.themes.get(position - 1);
					if (selectedItem != null) {
						holder.deleteButton.setVisibility(View.GONE);
						holder.deleteButton.setEnabled(false);
						holder.deleteButton.setClickable(false);
						holder.itemView.setVisibility(View.VISIBLE);
						// Overwrites the adapter's category with the item's, so later header binds
						// and the offline-themes checks below use the last bound item's category.
						this.categoryName = selectedItem.getCategoryName();
						AnalyticsLogger.getInstance().openThemeShareLink(lockScreen, selectedItem.getName(), this.categoryName);
						// Thumbnail source priority: an existing local file; then a bundled
						// resource id above 0; then the remote URL, if the network is fast, the
						// URL is longer than 5 characters and downloading is allowed; otherwise
						// the default poster drawable.
						if (AnalyticsLogger.getInstance().hasLocalFile(selectedItem.getLocalPath())) {
							this.thumbUri = Uri.fromFile(new File(selectedItem.getLocalPath()));
						} else if (selectedItem.getResourceId() > 0) {
							// Builds a res-scheme Uri whose path is the numeric resource id, which
							// the Drawee view loads from app resources.
							this.thumbUri = new Uri.Builder().scheme("res").path(String.valueOf(selectedItem.getResourceId())).build();
						} else if(AnalyticsLogger.getInstance().isFastNetwork() && selectedItem.getImageUrl() != null && selectedItem.getImageUrl().length() > 5 && AnalyticsLogger.getInstance().canDownloadNow(false, true)) {
							this.thumbUri = Uri.parse(selectedItem.getImageUrl());
							// When storage is ready, the remote image is also saved to the item's
							// local path in the background, so the local-file branch can be taken
							// on later binds.
							if (AnalyticsLogger.getInstance().isStorageReady()) {
                                new SaveFileTask(selectedItem.getId(), selectedItem.getId(), selectedItem.getImageUrl(), selectedItem.getLocalPath(), true)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						} else {
							this.thumbUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.theme_poster2gdefault)).build();
						}
						if(holder.thumbView != null && this.thumbUri != null) {
							holder.thumbView.setImageURI(this.thumbUri);
						}
						this.thumbUri = null;
						holder.titleView.setText(selectedItem.getName());
						holder.titleView.setTag(selectedItem.getCategoryName());
						// For kind 1, being in the offline category or having a non-zero status
						// puts the button at full progress with an apply, applied or customize
						// label. Otherwise it gets the download label.
						if (selectedItem.getType() == 1) {
							if (categoryName.equalsIgnoreCase(AppConfig.appContext.getString(R.string.offlinethemes)) || selectedItem.getStatus() != 0) {
								holder.actionButton.setProgress(100);
								holder.deleteButton.setPadding(6, 6, 6, 6);
								// Applied state 1 marks the active theme. The first one bound is
								// kept in appliedThemes for applyDefaultTheme.
								if(selectedItem.getAppliedState() == 1) {
									try {
										if(this.appliedThemes == null) {
											ArrayList<ThemeItem> items = new ArrayList<>(1);
											items.add(selectedItem);
											this.appliedThemes = new ArrayList<>(1);
											this.appliedThemes.addAll(items);
										}
									} catch (Exception e) {}
									// Id 0 is labelled customize and stays clickable even when
									// applied; any other applied theme is disabled and shows the
									// applied label.
									if(selectedItem.getId() == 0) {
										holder.actionButton.setText(AppConfig.appContext.getText(R.string.customizethemes));
										holder.actionButton.setEnabled(true);
										holder.actionButton.setClickable(true);
									} else {
										holder.actionButton.setText(AppConfig.appContext.getText(R.string.applied));
										holder.actionButton.setEnabled(false);
										holder.actionButton.setClickable(false);
									}
									if(holder.actionButton.getCompleteDrawable() != null) {
										holder.actionButton.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_applied_fun));
									}
								} else {
									if(selectedItem.getId() == 0) {
										holder.actionButton.setText(AppConfig.appContext.getText(R.string.customizethemes));
									} else {
										holder.actionButton.setText(AppConfig.appContext.getText(R.string.apply));
									}
									holder.actionButton.setEnabled(true);
									holder.actionButton.setClickable(true);
									if(holder.actionButton.getCompleteDrawable() != null) {
										holder.actionButton.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_complete_fun));
									}
								}
								// Delete is offered only in the offline category, for a non-zero
								// id that is not applied. The button's tag carries the item for
								// the delete click.
								if ((categoryName.equalsIgnoreCase(AppConfig.appContext.getString(R.string.offlinethemes))
										&& (selectedItem.getId() != 0) && (selectedItem.getAppliedState() != 1))) {
									// option to delete/clear
									holder.deleteButton.setVisibility(View.VISIBLE);
									holder.deleteButton.setImageResource(R.drawable.ic_action_discard);
									holder.deleteButton.setTag(selectedItem);
									holder.deleteButton.setEnabled(true);
									holder.deleteButton.setClickable(true);
								} else {
									holder.deleteButton.setVisibility(View.GONE);
									holder.deleteButton.setEnabled(false);
									holder.deleteButton.setClickable(false);
								}
							} else {
								try {
									// The download label set here is the exact text the click
									// handler compares against before starting the background
									// fetch.
									holder.actionButton.setProgress(0);
									// theme not downloaded yet. option to download it
                                    holder.deleteButton.setVisibility(View.VISIBLE);
                                    holder.deleteButton.setPadding(0, 0, 0, 0);
                                    holder.deleteButton.setImageResource(R.drawable.newicon);
									holder.actionButton.setEnabled(true);
									holder.actionButton.setClickable(true);
									holder.actionButton.setText(AppConfig.appContext.getText(R.string.download));
								} catch (Exception e) {}
							}
						} else if(AnalyticsLogger.getInstance().getBoolean("isthemeimagesdownloading", false) 
								&& AnalyticsLogger.getInstance().getInt("downloadingthemeId", -1) == selectedItem.getId()
								&& AnalyticsLogger.getInstance().getInt("progressValue", 0) > 1) {
							// Reached when a download of this id is recorded as running with
							// progress above 1. For example, a progressValue of 40 shows 40 on a
							// disabled button. That button becomes DownloadProgressHandler's
							// current button, so later updates reach this rebound view.
							GalleryState.downloadProgress = AnalyticsLogger.getInstance().getInt("progressValue", 0);
							holder.actionButton.setProgress(GalleryState.downloadProgress);
							holder.actionButton.setText(AppConfig.appContext.getText(R.string.downloading));
							holder.actionButton.setEnabled(false);
							holder.actionButton.setClickable(false);
							DownloadProgressHandler.currentButton = holder.actionButton;
							if(holder.actionButton.getProgressDrawable() != null) {
								holder.actionButton.getProgressDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.purple_progress_fun));
							}
						} else if(AnalyticsLogger.getInstance().getInt("downloadedthemeId", -1) == selectedItem.getId()) {
							// Reached when this id is recorded as the last downloaded theme: the
							// button shows apply and is enabled.
							holder.actionButton.setText(AppConfig.appContext.getText(R.string.apply));
							holder.actionButton.setEnabled(true);
							holder.actionButton.setClickable(true);
							if(holder.actionButton.getCompleteDrawable() != null) {
								holder.actionButton.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_complete_fun));
							}
						} else {
							// No recorded download for this id: the progress is emptied and the
							// button made clickable, with its text left as the layout or an
							// earlier bind of this recycled holder set it.
							holder.actionButton.setProgress(0);
							holder.actionButton.setEnabled(true);
							holder.actionButton.setClickable(true);
						}
						// Both tags carry the item, so onClick and onComplete can tell which theme
						// a view belongs to.
						holder.actionButton.setTag(selectedItem);
						holder.thumbView.setTag(selectedItem);
						try {
							if (lockScreen != null) {
								lockScreen.endAppIndexing();
							}
						} catch (Exception e) {}
					} else {
						holder.itemView.setVisibility(View.INVISIBLE);
					}
					selectedItem = null;
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Holds the row views and handles both button clicks. Being static, it reaches adapter state
	 * only through GalleryAdapter.current and the static lockScreen and galleryFragment.
	 */
	public static final class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private SimpleDraweeView thumbView;
		private ImageView deleteButton;
		private TextView titleView;
		private SubmitProcessButton actionButton;

		public ThemeViewHolder(View v, int viewType) {
			super(v);
			// Header rows get only the title view; the other fields stay null, and the header
			// branch of bindHolder touches only titleView.
			if(viewType == 0) {
				titleView = (TextView) v.findViewById(R.id.listitem_name);
				AnalyticsLogger.getInstance().applyRobotoBoldFont(titleView);
			} else {
				titleView = (TextView) v.findViewById(R.id.tv_themetype);
				thumbView = (SimpleDraweeView) v.findViewById(R.id.img);
				deleteButton = (ImageView) v.findViewById(R.id.img_delete);
				actionButton = (SubmitProcessButton) v.findViewById(R.id.btnSend);
				// Sizes come from the screen: on a 1080 by 1920 screen, the button's minimum width
				// is 302 pixels and the thumbnail is 324 wide by 528 high.
				actionButton.setMinWidth((AppConfig.screenWidth * 28) / 100);
				thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				thumbView.setMaxHeight((int) (AppConfig.screenHeight * 27.5f / 100.0f));
				thumbView.getLayoutParams().height = (int) (AppConfig.screenHeight * 27.5f / 100.0f);
				thumbView.getLayoutParams().width = (AppConfig.screenWidth * 30) / 100;
				deleteButton = (ImageView) v.findViewById(R.id.img_delete);
				// Starts disabled; bindHolder enables it only for deletable offline items.
				deleteButton.setEnabled(false);
				deleteButton.setClickable(false);
				actionButton.setOnClickListener(this);
				deleteButton.setOnClickListener(this);
				AnalyticsLogger.getInstance().applyRobotoFont(titleView);
			}
		}

		@Override
		public void onClick(View v) {
			ThemeItem selectedTheme;
			switch (v.getId()) {
			case R.id.btnSend : {
				try {
					selectedTheme = (ThemeItem) v.getTag();
					if (selectedTheme != null) {
						// Kind 1 themes are applied directly, or for id 0 lead to the full
						// gallery; other kinds start a tracked download.
						if (selectedTheme.getType() == 1) {
							GalleryAdapter.current.selectedTheme = selectedTheme;
							// A kind 1 theme with status 0 whose button reads "download" is fetched
							// in the background, with no progress button or callback, before
							// it is applied.
							if(GalleryAdapter.current.selectedTheme.getStatus() == 0 && ((TextView) v).getText().toString().equals(AppConfig.appContext.getString(R.string.download))
									&& AnalyticsLogger.getInstance().isNetworkAvailable() && AnalyticsLogger.getInstance().isStorageReady() && AnalyticsLogger.getInstance().canDownloadNow(true, true)) {
								new ThemeDownloader(GalleryAdapter.current.selectedTheme.getId(), null, null, false, GalleryAdapter.current.selectedTheme.getImageUrl(), GalleryAdapter.current.selectedTheme.getLocalPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
							// Id 0 replaces this fragment with the full theme gallery, adding a
							// back-stack entry, but only while notifications are disabled.
							if(GalleryAdapter.current.selectedTheme.getId() == 0) {
								if(!AppConfig.notificationsEnabled) {
									ThemeGalleryFragment themeGalleryFragment = ThemeGalleryFragment.newInstance(lockScreen);
									FragmentTransaction myFragmentManager = lockScreen.getSupportFragmentManager().beginTransaction();
									FragmentTransitionAnimator fragmentTransitionAnimator = new FragmentTransitionAnimator(lockScreen, myFragmentManager, galleryFragment, themeGalleryFragment, R.id.myfragment);
									fragmentTransitionAnimator.replaceFragment(5, "Fragment_GalleryFull");
									fragmentTransitionAnimator.commitWithBackStack("Fragment_GalleryFull");
								}
							} else {
								// Applying resets the stored apply and background state for this
								// id, marks it applied, and clears the flag on the previously
								// applied theme via applyDefaultTheme. It then logs the theme and
								// returns to the lock screen.
								AnalyticsLogger.getInstance().resetApplyState();
								AnalyticsLogger.getInstance().resetBackground(GalleryAdapter.current.selectedTheme.getId(), 0);
								GalleryAdapter.current.selectedTheme.setAppliedState(1);
								GalleryAdapter.current.applyDefaultTheme();
								AnalyticsLogger.getInstance().logThemeApplied(GalleryAdapter.current.selectedTheme.getName(), GalleryAdapter.current.selectedTheme.getCategoryName());
								GalleryAdapter.current.appliedThemes = null;
								if(lockScreen != null) {
									lockScreen.showLockFragment(true, null, true);
									// release nulls current, so it must stay the last step that
									// uses it.
									GalleryAdapter.current.release();
								}
							}
						} else {
							// Only one tracked download at a time: the persisted flag covers
							// downloads started by earlier adapters, and the field covers this
							// one.
							if(AnalyticsLogger.getInstance().getBoolean("isthemeimagesdownloading", false) || GalleryAdapter.current.downloading) {
								Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.downloadinprogress), Toast.LENGTH_SHORT).show();
							} else {
								GalleryAdapter.current.pendingTheme = selectedTheme;
								if (GalleryAdapter.current.pendingTheme != null) {
									if(AnalyticsLogger.getInstance().isNetworkAvailable()) {
										if(AnalyticsLogger.getInstance().isStorageReady() && AnalyticsLogger.getInstance().canDownloadNow(true, true)) {
											// The tapped button becomes the handler's current
											// button, and the running state is persisted, so a
											// rebind or a new adapter can show the progress.
											DownloadProgressHandler.currentButton = null;
											DownloadProgressHandler.currentButton = (ProcessButton) v;
											AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", true);
											AnalyticsLogger.getInstance().saveInt("downloadingthemeId", GalleryAdapter.current.pendingTheme.getId());
											// Progress starts at 2, just above the threshold of 1
											// that bindHolder uses to detect a running download.
											GalleryState.downloadProgress = 2;
											v.setEnabled(false);
											v.setClickable(false);
											GalleryAdapter.current.pendingTheme.setStatus(2);
											GalleryAdapter.current.downloading = true;
											// actionButton is the same view as v here, since this
											// listener was set on it.
											GalleryAdapter.current.downloadManager.updateDownloadProgress(actionButton, 2, true);
											// Unlike the background fetch above, this downloader
											// gets the button and the handler, so the end of the
											// download is reported to onComplete.
											new ThemeDownloader(GalleryAdapter.current.pendingTheme.getId(), (SubmitProcessButton) v, GalleryAdapter.current.downloadManager, false, GalleryAdapter.current.pendingTheme.getImageUrl(), GalleryAdapter.current.pendingTheme.getLocalPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.downloadinitiating), Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}
				} catch (Exception ex) {}
			} break;
			// Hands the tagged item's id and name to a delete dialog, together with the current
			// adapter and its category.
			case R.id.img_delete : {
				try {
					selectedTheme = (ThemeItem) v.getTag();
					if(selectedTheme != null) {
						AnalyticsLogger.getInstance().showDeleteThemeDialog(lockScreen, selectedTheme.getId(), selectedTheme.getName(), current, current.categoryName);
					}
				} catch (Exception e) {}
			} break;
			}
		}
	}

	/**
	 * Called when a tracked download ends. The tapped button is switched to apply only if its tag
	 * still refers to the downloaded theme, since the holder may have been rebound to another
	 * theme.
	 */
	@Override
	public void onComplete(ProcessButton btnSend) {
		try {
			GalleryState.themeApplying = true;
			if(this.pendingTheme != null) {
				this.pendingTheme.setStatus(1);
				AnalyticsLogger.getInstance().logThemeDownload(this.pendingTheme.getName(), this.pendingTheme.getCategoryName());
				if(DownloadProgressHandler.currentButton != null) {
					ThemeItem selectedTheme = (ThemeItem) DownloadProgressHandler.currentButton.getTag();
					if (selectedTheme != null) {
						if(this.pendingTheme.getId() == selectedTheme.getId()) {
							DownloadProgressHandler.currentButton.setText(AppConfig.appContext.getText(R.string.apply));
							DownloadProgressHandler.currentButton.setEnabled(true);
							DownloadProgressHandler.currentButton.setClickable(true);
							if(DownloadProgressHandler.currentButton.getCompleteDrawable() != null) {
								DownloadProgressHandler.currentButton.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_complete_fun));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This cleanup runs even if the update above throws, so a new download can start and
		// rebinds stop showing progress.
		this.pendingTheme = null;
		this.downloading = false;
		AnalyticsLogger.getInstance().saveInt("downloadingthemeId", -1);
		AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", false);
		AnalyticsLogger.getInstance().saveBoolean("resetdownloadvars", true);
		AnalyticsLogger.getInstance().saveInt("progressValue", 0);
	}	

	public void loadItems() {
		// Rebinds every row from the current list.
		setThemes(this.themes);
	}

	/**
	 * Notifies both this adapter and current, which differ once a newer adapter exists. If current
	 * is null, the exception is caught after this adapter has been notified.
	 */
	public void setThemes(ArrayList<ThemeItem> arrayList) {
		try {
			this.themes = arrayList;
			notifyDataSetChanged();
			current.notifyDataSetChanged();
		} catch (Exception ex) {}
	}

	/**
	 * Marks a theme as being applied, turns off the persisted isdefaultenabled flag and clears the
	 * applied state of the theme kept in appliedThemes.
	 */
	private void applyDefaultTheme() {
		try {
			GalleryState.themeApplying = true;
			if (AnalyticsLogger.getInstance().getInt("isdefaultenabled", 1) == 1) {
				AnalyticsLogger.getInstance().saveInt("isdefaultenabled", 0);
			}
			if(this.appliedThemes != null) {
				ThemeItem selectedAppliedTheme = this.appliedThemes.get(0);
				if (selectedAppliedTheme != null) {
					selectedAppliedTheme.setAppliedState(0);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Drops this adapter's references to views, lists, the download handler and themes, and unsets
	 * current; the click handler calls it after returning to the lock screen.
	 */
	public void release() {
		try {
			if(this.inflatedView == null) {
				AnalyticsLogger.getInstance().releaseViews(this.inflatedView);
			}
			this.inflatedView = null;
			this.thumbUri = null;
			this.downloadManager = null;
			this.categoryName = null;
			current = null;
			this.selectedTheme = null;
			this.pendingTheme = null;
			this.appliedThemes = null;
			this.themes = null;
		} catch (Exception e) {}
	}

	/**
	 * Progress callbacks need no work from the adapter and are ignored.
	 */
	@Override
	public void onProgressUpdated() {
	}
}
