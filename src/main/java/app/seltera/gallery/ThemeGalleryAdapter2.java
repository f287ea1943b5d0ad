/*
 * Binds theme items into a horizontally scrolling row of cards, each with a preview image, a name,
 * an action button and a small icon slot used for delete or a new-item marker. Each button's text
 * and state come from the item's type, status and applied state, and from download keys kept in
 * AnalyticsLogger. Tapping applies a theme, opens a full gallery fragment for id 0, or starts a
 * ThemeDownloader whose DownloadProgressHandler reports back into onComplete and
 * onProgressUpdated. The static cachedSelection and defaultButton remember the last applied row so
 * applying another theme can flip it back. setThemeList must run before any tap, because it sets
 * selfRef and downloadHelper, which the click code reads.
 */
package app.seltera.gallery;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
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

/**
 * Acts as both the completion and the progress callback, so the DownloadProgressHandler built in
 * setThemeList reports straight back into this instance.
 */
public class ThemeGalleryAdapter2 extends RecyclerView.Adapter<ThemeGalleryAdapter2.ThemeViewHolder> implements DownloadProgressHandler.CompletionCallback, DownloadProgressHandler.ProgressCallback 
{
	 /**
	  * Both weak references are built from the arguments and never null here, so the strong
	  * activity and fragment fields end up holding the arguments; needsRefresh starts false so the
	  * first setThemeList reloads only on a new list.
	  */
	 public ThemeGalleryAdapter2(LockScreenActivity activity, Fragment fragObj, GalleryAdapter2 listener)
	 {
		 this.activityRef = new WeakReference<LockScreenActivity>(activity);
		 this.fragmentRef = new WeakReference<Fragment>(fragObj);
		 
		 if(this.activityRef != null)
		 {
			 this.activity = activityRef.get();
		 }
		 
		 if(this.fragmentRef != null)
		 {
			 this.fragment = fragmentRef.get();
		 }
		 
		 if(this.activity == null)
		 {
			 this.activity = activity;
		 }
		 
		 if(this.fragment == null)
		 {
			 this.fragment = fragObj;
		 }
		 
		 this.listener = listener;
		 needsRefresh = false;
	}
	        
	/**
	 * Reloads when the list is a different instance (compared by reference, not content) or when
	 * position is 1 and needsRefresh is set; for example the same list passed with position 2
	 * skips notifyDataSetChanged even if a refresh is pending. Arrow listeners are attached again
	 * on every call, and any exception is swallowed.
	 */
	public void setThemeList(String type, ArrayList<ThemeItem> themesList, int position, android.support.v7.widget.RecyclerView themeRecycler, final ImageView rightView, final ImageView leftView)
    {
		try
		{
			if(this.themes != themesList || (position==1 && needsRefresh))
			{
				selfRef = this;
				downloadHelper = new DownloadProgressHandler(this, this);
				recyclerView = themeRecycler;
				// Scrolls back to the first card before the data changes, so a refreshed list is
				// shown from its start.
				if(this.needsRefresh && position==1)
					recyclerView.smoothScrollToPosition(0);
				this.themeType = type;
				this.themes = themesList;
				notifyDataSetChanged();
				// Cleared only after the notify, so one pending refresh is consumed by exactly one
				// reload.
				this.needsRefresh = false;
			}
			
			// Three or fewer cards hide both arrows; longer lists leave the arrows' visibility as
			// it was.
			if(this.themes != null && this.themes.size() <= 3)
			{
				rightView.setVisibility(View.INVISIBLE);
				leftView.setVisibility(View.INVISIBLE);
			}
			
			rightView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					try {
			    		
			    		// The arrow's tag must hold the row's LinearLayoutManager; if not, the
			    		// cast fails and the tap is silently ignored by the catch.
			    		LinearLayoutManager lm = (LinearLayoutManager) v.getTag();
			    		int lastVisibleItemPosition = lm.findLastCompletelyVisibleItemPosition();
			    		int firstVisibleItemPosition = lm.findFirstCompletelyVisibleItemPosition();
			    		int scrollingCount = lm.getItemCount();
			    		
			    		// Moves one past the last fully visible card, e.g. with cards 0 to 2 fully
			    		// visible it scrolls to 3. Arrow visibility below uses the positions read
			    		// before this scroll starts.
			    		recyclerView.smoothScrollToPosition(lastVisibleItemPosition+1);
			    		
			    		if(firstVisibleItemPosition == 0)
			    			leftView.setVisibility(View.INVISIBLE);
			    		else
			    			leftView.setVisibility(View.VISIBLE);
			    		
			    		// With 10 items the right arrow hides once the last fully visible position
			    		// is 9.
			    		if(lastVisibleItemPosition >= (scrollingCount-1))
			    			rightView.setVisibility(View.INVISIBLE);
			    		else
			    			rightView.setVisibility(View.VISIBLE);
			    		
					} catch (Exception arrowEx) {}
				}
		    });
			
			leftView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
			    		LinearLayoutManager lm = (LinearLayoutManager) v.getTag();
			    		int lastVisibleItemPosition = lm.findLastCompletelyVisibleItemPosition();
			    		int firstVisibleItemPosition = lm.findFirstCompletelyVisibleItemPosition();
			    		int scrollingCount = lm.getItemCount();
			    		
		    			// Moves one before the first fully visible card, e.g. from first position
		    			// 4 to 3.
		    			recyclerView.smoothScrollToPosition(firstVisibleItemPosition-1);
			    		
			    		if(firstVisibleItemPosition == 0)
			    			leftView.setVisibility(View.INVISIBLE);
			    		else
			    			leftView.setVisibility(View.VISIBLE);
			    		
			    		if(lastVisibleItemPosition >= (scrollingCount-1))
			    			rightView.setVisibility(View.INVISIBLE);
			    		else
			    			rightView.setVisibility(View.VISIBLE);
			    		
					} catch (Exception leftEx) {}
				}
		    });
		} catch (Exception galleryEx) {}
    }
	
	@Override
	public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		// Clears focus from whatever view in the activity holds it before a new row is created; a
		// failure here does not stop inflation.
		try {
			View currentFocus = activity.getCurrentFocus();
			if(currentFocus != null)
				currentFocus.clearFocus();
		} catch (Exception tmpEx) {}
		
		currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_adapter, parent, false);
        return new ThemeViewHolder(currentView);
	}

	@Override
	public void onBindViewHolder(ThemeViewHolder holder, int position) {
		
		try
		{
			// A null entry keeps its slot but renders as an invisible card.
			currentTheme = themes.get(position);
			
			if(currentTheme != null)
			{
				holder.itemView.setVisibility(View.VISIBLE);
				holder.deleteBtn.setVisibility(View.GONE);
				holder.deleteBtn.setEnabled(false);
				holder.deleteBtn.setClickable(false);
				
				imageUri = null;
				
				// The preview source is chosen in order: a local file, a bundled resource id, a
				// remote URL, then the default poster. A remote URL is used only on a fast
				// network, when it is longer than 5 characters and canDownloadNow allows it.
				if(AnalyticsLogger.getInstance().hasLocalFile(currentTheme.getLocalPath()))
					imageUri = Uri.fromFile(new File(currentTheme.getLocalPath()));
				else if(currentTheme.getResourceId() > 0)
					imageUri = new Uri.Builder().scheme("res").path(String.valueOf(currentTheme.getResourceId()))
					.build();
				else if(AnalyticsLogger.getInstance().isFastNetwork()
						&& (currentTheme.getImageUrl() != null && currentTheme.getImageUrl().length() > 5) && AnalyticsLogger.getInstance().canDownloadNow(hasImage, true))
				{
					imageUri = Uri.parse(currentTheme.getImageUrl());
					
					// Saves the remote image to the item's local path when storage is ready, so a
					// later bind can take the local-file branch.
					if(AnalyticsLogger.getInstance().isStorageReady())
						new SaveFileTask(currentTheme.getId(),currentTheme.getId(),currentTheme.getImageUrl(),currentTheme.getLocalPath(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				} else {
					// Once false, hasImage stays false for this adapter and is passed to
					// canDownloadNow on later binds.
					hasImage=false;
					imageUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.theme_poster2gdefault))
					.build();
				}
				
				if(holder.imageView != null && imageUri != null)
					holder.imageView.setImageURI(imageUri);

				// A list holding only the id 0 item, with showMakeOwnThemeFlag off, shows the
				// offline label instead of the item's name.
				if(currentTheme.getId() == 0 && themes.size() == 1 && !ThemeGalleryFragment2.showMakeOwnThemeFlag)
				{
					holder.themeName.setText(AppConfig.appContext.getString(R.string.offlinethemes));
				} else
					holder.themeName.setText(currentTheme.getName());
					
				imageUri = null;
				
				// For type 1, a card in the offline list or with a non-zero status is treated as
				// ready to apply; a status of 0 elsewhere shows a download button.
				if((currentTheme.getType() == 1))
				{
					// Themes listed offline or with any non-zero status are treated as already available
					if(themeType.equalsIgnoreCase(AppConfig.appContext.getString(R.string.offlinethemes)) || (currentTheme.getStatus() != 0)) {
						
						// Progress 100 puts the button in its complete state, which is the
						// drawable recoloured below.
						holder.btnAction.setProgress(100);
						holder.deleteBtn.setPadding(6, 6, 6, 6);
						
						if(currentTheme.getAppliedState() == 1) {
							
							// Records only the first applied card bound since the last clear,
							// along with its button. Both are static and shared by every adapter
							// instance, and updateDefaultButton later uses them to reset that
							// card.
							if(cachedSelection == null) {
								
								ArrayList<ThemeItem> cachedData = new ArrayList<ThemeItem>(1);
								cachedData.add(currentTheme);
								cachedSelection = new ArrayList<ThemeItem>(1);
								cachedSelection.addAll(cachedData);
								defaultButton = holder.btnAction; 
							}
							
							// The id 0 item keeps a clickable customize button whenever other
							// themes exist or the flag is on; otherwise it shows as applied and is
							// disabled.
							if(currentTheme.getId() == 0 && (this.themes.size() > 1 || ThemeGalleryFragment2.showMakeOwnThemeFlag)) {
								
								holder.btnAction.setText(AppConfig.appContext.getText(R.string.customizethemes));
								holder.btnAction.setEnabled(true);
								holder.btnAction.setClickable(true);
							} else
							{
								holder.btnAction.setText(AppConfig.appContext.getText(R.string.applied));
								holder.btnAction.setEnabled(false);
								holder.btnAction.setClickable(false);
							}
							
							if(holder.btnAction.getCompleteDrawable() != null)
								holder.btnAction.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_applied_fun));
							
						} else
						{
							if(currentTheme.getId() == 0 && (this.themes.size() > 1 || ThemeGalleryFragment2.showMakeOwnThemeFlag)) {
								holder.btnAction.setText(AppConfig.appContext.getText(R.string.customizethemes));
							} else
								holder.btnAction.setText(AppConfig.appContext.getText(R.string.apply));
							
							holder.btnAction.setEnabled(true);
							holder.btnAction.setClickable(true);
							
							if(holder.btnAction.getCompleteDrawable() != null)
								holder.btnAction.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_complete_fun));
						}
						
						// A delete icon is offered only in the offline list, for a non-zero id
						// that is not currently applied.
						if(themeType.equalsIgnoreCase(AppConfig.appContext.getString(R.string.offlinethemes)) && currentTheme.getId() != 0 && currentTheme.getAppliedState() != 1)
						{
							holder.deleteBtn.setVisibility(View.VISIBLE);
							holder.deleteBtn.setImageResource(R.drawable.ic_action_discard);
							holder.deleteBtn.setTag(currentTheme);
							holder.deleteBtn.setEnabled(true);
							holder.deleteBtn.setClickable(true);
						} else
						{
							holder.deleteBtn.setVisibility(View.GONE);
							holder.deleteBtn.setEnabled(false);
							holder.deleteBtn.setClickable(false);
						}
					
					} else
					{
						// The icon slot is reused as a new-item marker with no padding; it stays
						// disabled from the start of this bind, so tapping it does nothing.
						try {
							holder.btnAction.setProgress(0);
							holder.deleteBtn.setVisibility(View.VISIBLE);
							holder.deleteBtn.setPadding(0, 0, 0, 0);
							holder.deleteBtn.setImageResource(R.drawable.newicon);
							holder.btnAction.setEnabled(true);
							holder.btnAction.setClickable(true);
							holder.btnAction.setText(AppConfig.appContext.getText(R.string.download));
						} catch(Exception tEx) {}
					}
						
				} else
				{
					// For other types, the persisted keys decide. A card shows downloading only
					// when the flag is set, its id matches downloadingthemeId and progressValue is
					// above 1. For example, the value 2 written when a download starts qualifies.
					if(AnalyticsLogger.getInstance().getBoolean("isthemeimagesdownloading", false)
							&& (AnalyticsLogger.getInstance().getInt("downloadingthemeId", -1) == currentTheme.getId()) && (AnalyticsLogger.getInstance().getInt("progressValue", 0) > 1))
					{
						GalleryState.downloadProgress = AnalyticsLogger.getInstance().getInt("progressValue", 0);
						holder.btnAction.setProgress(GalleryState.downloadProgress);
						holder.btnAction.setText(AppConfig.appContext.getText(R.string.downloading));
						holder.btnAction.setEnabled(false);
						holder.btnAction.setClickable(false);
						
						if(holder.btnAction.getProgressDrawable() != null)
							holder.btnAction.getProgressDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.purple_progress_fun));
						
						// Reattach the running download's progress to this row's button
						DownloadProgressHandler.currentButton = holder.btnAction;
						
					} else if(AnalyticsLogger.getInstance().getInt("downloadedthemeId", -1) == currentTheme.getId()) {
						
						// A match on downloadedthemeId means this item's download already
						// finished, so it can be applied.
						holder.btnAction.setText(AppConfig.appContext.getText(R.string.apply));
						holder.btnAction.setEnabled(true);
						holder.btnAction.setClickable(true);
						
						if(holder.btnAction.getCompleteDrawable() != null)
							holder.btnAction.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_complete_fun));
						
					} else {
						
						holder.btnAction.setProgress(0);
						holder.btnAction.setText(AppConfig.appContext.getText(R.string.download));
						holder.btnAction.setEnabled(true);
						holder.btnAction.setClickable(true);
					}
				}
				
				// The tags carry the item so clicks can recover it, and so onComplete can check
				// that the tracked button still shows the downloaded theme.
				holder.btnAction.setTag(currentTheme);
				holder.imageView.setTag(currentTheme);
					
			} else
				holder.itemView.setVisibility(View.INVISIBLE);
			
			// currentTheme is meaningful only during a single bind.
			currentTheme = null;
			
		} catch(Exception bindEx) {}
	}

	@Override
	public int getItemCount() {
		// Returns 0 after reset or before any list is set, so the row shows no cards.
		if(themes != null)
			return themes.size();
		
		return 0;
	}
	
	/**
	 * Marks pendingTheme as downloaded and logs it. The tracked button switches to apply only if
	 * its tag still has the same id, since a recycled button may now show another theme. The
	 * persisted download keys after the try are reset even when something inside fails. The
	 * mBtnText argument is not read.
	 */
	@Override
	public void onComplete(ProcessButton mBtnText) {
		
		try
		{
			GalleryState.themeApplying = true;
			if(pendingTheme != null)
				pendingTheme.setStatus(1);
			
			if(pendingTheme != null) {
				AnalyticsLogger.getInstance().logThemeDownload(pendingTheme.getName(), pendingTheme.getCategoryName());
				
				if(DownloadProgressHandler.currentButton != null)
				{
					ThemeItem t = (ThemeItem) DownloadProgressHandler.currentButton.getTag();
					
					if(t != null && pendingTheme.getId() == t.getId())
					{
						DownloadProgressHandler.currentButton.setText(AppConfig.appContext.getText(R.string.apply));
						DownloadProgressHandler.currentButton.setEnabled(true);
						DownloadProgressHandler.currentButton.setClickable(true);
						
						if(DownloadProgressHandler.currentButton.getCompleteDrawable() != null)
							DownloadProgressHandler.currentButton.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_complete_fun));
					}
				}
				
				addToOfflineThemes();
			}
			
		} catch(Exception complete) {  complete.printStackTrace();  }
		
		// Resetting downloadingthemeId to -1 and progressValue to 0 means no card is bound as
		// downloading afterwards, since that needs a value above 1.
		downloading=false;
		AnalyticsLogger.getInstance().saveInt("downloadingthemeId", -1);
		AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", false);
		AnalyticsLogger.getInstance().saveBoolean("resetdownloadvars", true);
		AnalyticsLogger.getInstance().saveInt("progressValue", 0);
	}
	
	/**
	 * Adds pendingTheme to the cached offline list, keyed by the offline label, unless an equal
	 * item is already there. It then flags a refresh and asks the listener to reload. Nothing
	 * happens when the cache is null.
	 */
	private void addToOfflineThemes()
	{
		try
		{
			if(GalleryState.themeCache != null)
			{
				ArrayList<ThemeItem> offlineData = GalleryState.themeCache.get(AppConfig.appContext.getString(R.string.offlinethemes));
				
				if(!offlineData.contains(pendingTheme))
					offlineData.add(pendingTheme);
				
				GalleryState.themeCache.put(AppConfig.appContext.getString(R.string.offlinethemes), offlineData);
				
				needsRefresh = true;
				if(listener != null)
					listener.refreshItems();
			}
		} catch(Exception offlineEx) {}
	}
	
	/**
	 * Resets the previously applied card, then marks the tapped button. When isdefaultenabled is 1
	 * (its default), the key is cleared and only an id 0 cached card is reset. Otherwise the
	 * cached card is reset whatever its id. For example, applying id 7 while id 3 is cached and
	 * the key is 0 sets item 3 unapplied with an apply button, and the tapped button shows applied
	 * and disabled.
	 */
	private void updateDefaultButton(final SubmitProcessButton mBtnText, int themeid)
	{
		try
		{
			GalleryState.themeApplying = true;
			
			if (AnalyticsLogger.getInstance().getInt("isdefaultenabled", 1) == 1)
			{
				needsRefresh = true;
				AnalyticsLogger.getInstance().saveInt("isdefaultenabled", 0);
				
				if(cachedSelection != null) {
					
					// The cached list always holds exactly one item, as built in onBindViewHolder.
					ThemeItem updateTheme = cachedSelection.get(0);
					if(updateTheme != null && updateTheme.getId() == 0)
					{
						updateTheme.setAppliedState(0);
						if(defaultButton != null) {
							defaultButton.setText(AppConfig.appContext.getText(R.string.customizethemes));
							defaultButton.setEnabled(true);
							defaultButton.setClickable(true);
							if(defaultButton.getCompleteDrawable() != null)
								defaultButton.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_complete_fun));
						}
					}
				}
	 		} else
			{
				if(cachedSelection != null) {
					
					ThemeItem updateTheme = cachedSelection.get(0);
					if(updateTheme != null)
					{
						updateTheme.setAppliedState(0);
						if(updateTheme.getId() == 0)
						{
							needsRefresh = true;
							AnalyticsLogger.getInstance().saveInt("isdefaultenabled", 0);
						}
						if(defaultButton != null) {
							if(updateTheme.getId()==0)
								defaultButton.setText(AppConfig.appContext.getText(R.string.customizethemes));
							else
								defaultButton.setText(AppConfig.appContext.getText(R.string.apply));
							
							defaultButton.setEnabled(true);
							defaultButton.setClickable(true);
							if(defaultButton.getCompleteDrawable() != null)
								defaultButton.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_complete_fun));
						}
					}
				}
			}
			
			if(mBtnText!=null)
			{
				// Id 0 keeps a clickable customize button; any other id shows as applied and
				// cannot be tapped again.
				if(themeid == 0) 
				{ 
					mBtnText.setText(AppConfig.appContext.getText(R.string.customizethemes)); 
					mBtnText.setEnabled(true);
					mBtnText.setClickable(true);
				} else { 
					mBtnText.setText(AppConfig.appContext.getText(R.string.applied));
					mBtnText.setEnabled(false);
					mBtnText.setClickable(false);
				}
				
				if(mBtnText.getCompleteDrawable() != null)
					mBtnText.getCompleteDrawable().setColor(AppConfig.appContext.getResources().getColor(R.color.green_applied_fun));
			}
			
			// Flags a refresh only when a listener exists to reload the row.
			if(listener != null)
			{
				GalleryState.themeApplying = true;
				needsRefresh = true;
			}
							
		} catch(Exception defaultEx) {}
	}
						
	/**
	 * Caches one card's views and handles taps on its action and icon buttons; outer state is
	 * reached through selfRef, which setThemeList sets.
	 */
	public final class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private TextView themeName;
		private SimpleDraweeView imageView;
    	private ImageView deleteBtn;
		private SubmitProcessButton btnAction;
		
		public ThemeViewHolder(View itemView) {
			super(itemView);
			
			themeName = (TextView) itemView.findViewById(R.id.tv_themetype);
			imageView = (SimpleDraweeView) itemView.findViewById(R.id.img);
			deleteBtn = (ImageView) itemView.findViewById(R.id.img_delete);
			// Disabled by default; binding enables it only for deletable offline cards.
			deleteBtn.setEnabled(false);
			deleteBtn.setClickable(false);
			btnAction = (SubmitProcessButton) itemView.findViewById(R.id.btnSend);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			// Sizes scale from AppConfig values: with screenHeight 1000 the image is 275 px high, and
			// with screenWidth 720 it is 216 px wide and the button at least 201 px wide.
			imageView.setMaxHeight((int) (AppConfig.screenHeight * 27.5F / 100.0F));
			imageView.getLayoutParams().height=(int) (AppConfig.screenHeight * 27.5F / 100.0F);
			imageView.getLayoutParams().width=(AppConfig.screenWidth*30/100);
			btnAction.setMinWidth((AppConfig.screenWidth*28/100));
			
			// One listener serves both buttons, and onClick tells them apart by view id.
			btnAction.setOnClickListener(this);
			deleteBtn.setOnClickListener(this);
			
			AnalyticsLogger.getInstance().applyRobotoFont(themeName);
		}
		
		@Override
		public void onClick(View v) 
        {
        	switch(v.getId())
            {
    		    case R.id.btnSend:
    		    
    		    	try
    		    	{
    		    		ThemeItem currentItem = (ThemeItem) v.getTag();
    		    		if(currentItem != null)
    		    		{
    		    			// Type 1 items are applied or open the customize gallery; other types
    		    			// go through the tracked download path.
    		    			if(currentItem.getType() == 1) 
    	        			{
    		    				selfRef.selectedTheme = currentItem;
    	        				
    	        				// A type 1 theme with status 0 whose button reads "download" is
    	        				// fetched in the background first when network and storage allow,
    	        				// without a progress button.
    	        				if((selfRef.selectedTheme.getStatus() == 0) && ((TextView) v).getText().toString().equals(AppConfig.appContext.getString(R.string.download))
    	        						&& (AnalyticsLogger.getInstance().isNetworkAvailable() && (AnalyticsLogger.getInstance().canDownloadNow(true, true) && (AnalyticsLogger.getInstance().isStorageReady()))))
    	        				{
    	        					// Passes no button and no progress handler, unlike the tracked
    	        					// download below.
    	        					new ThemeDownloader(selfRef.selectedTheme.getId(), null, null, false, selfRef.selectedTheme.getImageUrl(), selfRef.selectedTheme.getLocalPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	        				}
    	        				
    	        				// The id 0 item opens the full gallery fragment, added to the back
    	        				// stack, only when notifications are disabled; otherwise the tap
    	        				// only records the selection.
    	        				if(selfRef.selectedTheme.getId() == 0)
    		        			{
    	        					
    	        					if(!AppConfig.notificationsEnabled)
    	        					{
    	        						ThemeGalleryFragment newFragment = ThemeGalleryFragment.newInstance(activity);
    	        						FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
    	        						FragmentTransitionAnimator fragment_anim =  new FragmentTransitionAnimator(activity,ft,fragment,newFragment,R.id.myfragment);
    	                                fragment_anim.replaceFragment(5, "Fragment_GalleryFull");
    	                                fragment_anim.commitWithBackStack("Fragment_GalleryFull");
    	        					}
    	        						
    		        			} else {
    		        				// Any other id is applied. The stored apply state and
    		        				// background are reset, the item is marked applied and the old
    		        				// card is flipped back. The static cache is then cleared so
    		        				// the next bind records the new card. After reset, selfRef is
    		        				// null, so taps fail silently inside the catch until
    		        				// setThemeList runs again.
    		        				AnalyticsLogger.getInstance().resetApplyState();
    		        				AnalyticsLogger.getInstance().resetBackground(selfRef.selectedTheme.getId(), 0);
    		        				selfRef.selectedTheme.setAppliedState(1);
    		        				updateDefaultButton((SubmitProcessButton) v, selfRef.selectedTheme.getId());
    		        				AnalyticsLogger.getInstance().logThemeApplied(selfRef.selectedTheme.getName(), selfRef.selectedTheme.getCategoryName());
    		        				cachedSelection = null;
    		        				defaultButton = null;
    		        				if(activity != null) { 
    		        					activity.showLockFragment(true, null, true);
    		        					selfRef.reset();
    		        				}
    		        			}
    	        					
    	        			} else
    	        			{
    	        				// A tracked download starts only when none is flagged in storage
    	        				// and this adapter is not downloading; otherwise a toast says one
    	        				// is in progress.
    	        				if(!AnalyticsLogger.getInstance().getBoolean("isthemeimagesdownloading", false)
    	        					&& !selfRef.downloading)
    							{
									selfRef.pendingTheme = currentItem;
									if(selfRef.pendingTheme != null)
									{
										if(AnalyticsLogger.getInstance().isNetworkAvailable())
				 						{	
				 							// Without ready storage or download permission from
				 							// canDownloadNow, the tap does nothing and shows no
				 							// message.
				 							if(AnalyticsLogger.getInstance().isStorageReady() && (AnalyticsLogger.getInstance().canDownloadNow(true, true)))
				 							{	
								 				DownloadProgressHandler.currentButton = null;
								 				DownloadProgressHandler.currentButton = (ProcessButton) v;
								 				// Progress 2 is written and persisted before the
								 				// download starts, which is above the threshold of
								 				// 1, so a rebind of this card shows it as
								 				// downloading.
								 				GalleryState.downloadProgress = 2;
								 				AnalyticsLogger.getInstance().saveBoolean("isthemeimagesdownloading", true);
								 				AnalyticsLogger.getInstance().saveInt("downloadingthemeId", selfRef.pendingTheme.getId());
								 				AnalyticsLogger.getInstance().saveInt("progressValue", GalleryState.downloadProgress);
								 				v.setEnabled(false);
								 				v.setClickable(false);
								 				selfRef.pendingTheme.setStatus(2);
								 				selfRef.downloading=true;
								 				// btnAction is this holder's action button, which is
								 				// the tapped view v, so the first progress step
								 				// lands on the button just disabled.
								 				selfRef.downloadHelper.updateDownloadProgress(btnAction, 2, true);
												// downloadHelper was built with this adapter as both
												// callbacks, so this download's completion arrives
												// in onComplete with pendingTheme still set.
												new ThemeDownloader(selfRef.pendingTheme.getId(),(SubmitProcessButton) v, selfRef.downloadHelper, false, selfRef.pendingTheme.getImageUrl(), selfRef.pendingTheme.getLocalPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									            Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.downloadinitiating), Toast.LENGTH_LONG).show();
				 							}
											
				 						} else
			 							{
			 								Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.internetrequired), Toast.LENGTH_SHORT).show();
			 							}
									}
    							} else
    							{
    								Toast.makeText(AppConfig.appContext, AppConfig.appContext.getString(R.string.downloadinprogress), Toast.LENGTH_SHORT).show();
    							}
									
    	        			}
    					}
    		    		
    		    	} catch(Exception themeButton) {}
    		    	
    		    	break;
    		    
				case R.id.img_delete:
					
					try 
					{
						// The tag is the item set when the delete icon was enabled during binding.
						ThemeItem selectedTheme = (ThemeItem) v.getTag();
						
						if(selectedTheme != null)
							AnalyticsLogger.getInstance().showDeleteThemeDialog(activity, selectedTheme.getId(), selectedTheme.getName(), listener, selfRef.themeType);
						
					} catch (Exception e) {}
					
					break;
					
				default:
					break;
            }
		}
	}
	
	/**
	 * Only flags a refresh; the reload happens on the next setThemeList call with position 1.
	 */
	@Override
	public void onProgressUpdated() {
		this.needsRefresh = true;
	}
	
	/**
	 * Drops the list, the selections, the helper, the listener and selfRef, while keeping the
	 * activity and fragment. The static cachedSelection and defaultButton are cleared too, so all
	 * instances lose them.
	 */
	private void reset()
	{
		try
		{
			themes = null;
			themeType = null;
			cachedSelection = null;
			selectedTheme = null;
			pendingTheme = null;
			defaultButton = null;
			downloadHelper = null;
			listener = null;
			recyclerView = null;
			selfRef = null;
			
		} catch(Exception resetEx) {}
	}

	/**
	 * Compared by reference in setThemeList to decide whether to reload.
	 */
	private ArrayList<ThemeItem> themes = null;
	private String themeType = null;
	/**
	 * Set to this in setThemeList and read by the holders, so it is null until then and again
	 * after reset.
	 */
	private ThemeGalleryAdapter2 selfRef = null;
	private WeakReference<Fragment> fragmentRef = null;
	private WeakReference<LockScreenActivity> activityRef = null;
	private LockScreenActivity activity = null;
	private Fragment fragment = null;
	private View currentView = null;
	/**
	 * Static, so the applied card recorded by one adapter instance is seen by others.
	 */
	private static ArrayList<ThemeItem> cachedSelection = null;
	private ThemeItem currentTheme = null;
	private Uri imageUri = null;
	/**
	 * Holds the applied card's button so updateDefaultButton can change its text and state later.
	 */
	private static SubmitProcessButton defaultButton = null;
	/**
	 * Starts true; only the default-poster branch changes it, and only to false.
	 */
	private boolean hasImage = true;
	/**
	 * The item of the tracked download, read by onComplete and addToOfflineThemes.
	 */
	private ThemeItem pendingTheme = null; 
	private ThemeItem selectedTheme = null;
	private DownloadProgressHandler downloadHelper = null;
	private RecyclerView recyclerView = null;
	private GalleryAdapter2 listener;
	/**
	 * Blocks a second tracked download from this instance until onComplete clears it.
	 */
	private boolean downloading = false;
	/**
	 * Set by completion, progress and apply events, and consumed by setThemeList when position is
	 * 1.
	 */
	private boolean needsRefresh = false;
}
