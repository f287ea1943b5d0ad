package app.seltera.webview;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.org.chromium.customtab.ActionBroadcastReceiver;
import app.seltera.com.BaseActivity;
import app.seltera.com.R;
import app.utils.AdvancedWebView;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import com.bumptech.glide.Glide;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Of the WebViewListener callbacks, only updateUrl does any work here; the others are empty.
 */
public class WebActivity extends BaseActivity implements AdvancedWebView.WebViewListener {
	
    /**
     * Swaps the web view for a full-screen video container, forwards load progress, and creates a
     * new view for each popup window.
     */
    private class ChromeClient extends WebChromeClient {
    	private View loadingView;

		@SuppressWarnings("deprecation")
		@Override
        public void onShowCustomView (View view, int requestedOrientation, CustomViewCallback callback) {
            // The older callback with an orientation is sent to the two-argument version, so the
            // requested orientation is not used.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is shown at a time. A second request is refused at once by
            // telling its callback it is hidden, and the first view stays on screen.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            webView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            videoContainer.addView(view);
            // Kept so that onHideCustomView can report back to the same caller.
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // Nothing is undone when no custom view is showing, so a hide without a matching show
            // does nothing.
            if (customView == null)
                return;

            webView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);

            customView.setVisibility(View.GONE);
            videoContainer.removeView(customView);
            // This reverses onShowCustomView. customView is cleared last, so the next show request
            // is accepted.
            customViewCallback.onCustomViewHidden();

            customView = null;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
        	if (progressBar != null) {
        		// Progress runs from 0 to 100. Every update above 95, for example 96 and then 100,
        		// calls startRewardTimer again, and rewardGiven keeps the reward to one.
        		progressBar.setProgress(progress);
        		
        		//Reward the user. 
        		if (progress > 95.0) {
        			startRewardTimer();
        		}
        	}
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // Each popup gets its own tag number, so the second popup is tagged "aks_advwv_2".
            windowCount++;

            // Create the new Window
            AdvancedWebView newWebView = new AdvancedWebView(activityRef.get());
            newWebView. setTag("aks_advwv_"+windowCount);
            // The popup view is laid full size over the root layout. It gets a fresh ViewClient,
            // and the webClient field now points to that client.
            rootLayout.addView(newWebView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            webClient = new ViewClient();
            newWebView.setWebViewClient(webClient);

            // Notify the host application that a new WebView was just created
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            // Setting the view on the WebViewTransport and sending the message delivers the popup
            // content into the new view. Returning true tells the WebView that a window was
            // created.
            resultMsg.sendToTarget();

            return true;
        }
        
        @Override
        public View getVideoLoadingProgressView() {
        	// Inflated on first use and then reused for every video.
        	if (null == loadingView) {
        		LayoutInflater inflater = LayoutInflater.from(activityRef.get());
        		loadingView = inflater.inflate(R.layout.webview_video_progress, null);
        	}
        	
        	return loadingView;
        }
    }

    /**
     * Sends any link that is not http or https to another app, and loads every other link in the
     * same view.
     */
    private class ViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView aView, String url) {
        	Intent aIntent = null;
        	
        	try {
	        	if (url != null) {
	    			// Any other scheme, such as "intent:" or "mailto:", is parsed as an intent
	    			// URI. A parse failure is caught below and falls through to loadUrl.
	    			if (!url.startsWith("http://") && !url.startsWith("https://")) {
	    				aIntent = new Intent();
	    				aIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
	    				if (aIntent != null) {
	    					aIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	    					// Adding BROWSABLE and clearing the component and selector means the
	    					// intent resolves only to activities that accept browsable links. It
	    					// never reaches a component named inside the URI.
	    					aIntent.setComponent(null);
	    					if (Build.VERSION.SDK_INT >= 15) {
	    						aIntent.setSelector(null);
	    					}
	    					aView.stopLoading();
	    					PackageManager manager = getPackageManager();
	    					// If an app handles the intent, that app is started. If not,
	    					// browser_fallback_url is loaded only when it is longer than 4
	    					// characters and has an http or https scheme. Either way the method
	    					// returns true, so the WebView never tries to load the raw link
	    					// itself.
	    					ResolveInfo info = manager.resolveActivity(aIntent, PackageManager.MATCH_DEFAULT_ONLY);
	
	    					if (info != null) {
	    						startActivity(aIntent);
	    					} else {
	    						String fallbackUrl = aIntent.getStringExtra("browser_fallback_url");
	    						String fallbackScheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
	    						if (fallbackUrl != null && fallbackUrl.length() > 4
	    								&& ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme))) {
	    							aView.loadUrl(fallbackUrl);
	    						}
	    					}
	
	    					return true;
	    				}
	    			}
	        	}    	
        	} catch (Exception e) {
        	}    		
    		
            // When skipNextLoad is set, this one load is skipped and the flag is reset, so the
            // flag affects a single navigation only.
            if (!skipNextLoad) {
            	aView.loadUrl(url);
            }
            skipNextLoad = false; 
            return true;
        }

        @Override
        public void onPageStarted(WebView aView, String url, Bitmap icon) {
            super.onPageStarted(aView, url, icon);
        }

        @Override
        public void onPageFinished(WebView aView, String url) {
        }

        @Override
        public void onLoadResource(WebView aView, String url) {
            if (url.contains("www.youtube.com/embed/")) {

            }
        }
    }

    /**
     * A vertical fling hides or shows the action bar. The listener never consumes the event.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    	
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// Either event can be null, and then the fling is ignored.
        	if (e1 == null || e2 == null) {
        		return false; 
        	}
        	
        	// Multi-touch flings are ignored, so pinch gestures do not toggle the bar.
        	if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
        		return false; 
        	}
        	
        	try {
        		if (actionBar == null) {
        			actionBar = getActionBar();
        		}
        		
        		float deltaY = 0f;
	        	deltaY = e1.getY() - e2.getY();
            	// An upward fling of more than 25 px hides the bar: e1.y 500 and e2.y 450 give
            	// deltaY 50. A downward fling of more than 25 px shows it. Anything within 25 px
            	// does neither.
            	if (deltaY > 25.0f) {
	        		actionBar.hide();
	        	} else {
	        		deltaY = e2.getY() - e1.getY();
	            	if (deltaY > 25.0f) {
        		    	actionBar.show();	
	            	}
	        	}
        	} catch (Exception e) {
        	}        	
        	
            // Returning false lets the WebView still handle the fling and scroll.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	            return false;
        }
    }

	/**
	 * Steps run in this order: layout, action bar, extras, hidden ad container, web view setup,
	 * gesture detector, page-view log, and the ad for sponsored pages. Any exception ends onCreate
	 * silently.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	setContentView(R.layout.activity_webview);
        
        	//Set-up the action bar. 
        	try {
	    		// The action bar is set up in its own try, so a missing action bar does not stop
	    		// the rest of onCreate.
	    		actionBar = getActionBar();
	    		actionBar.setHomeButtonEnabled(true);
	    		actionBar.setDisplayHomeAsUpEnabled(true);
	    		actionBar.setTitle("");    		
        	} catch (Exception e) {
        	}
        
        	// The static activeActivity exposes this instance to other code until onDestroy clears
        	// it.
        	activeActivity = activityRef.get();
	        isActive = true;
	        
	        Intent aIntent = getIntent();
	        if (aIntent != null) {
		        Bundle extras = aIntent.getExtras();
		        if (extras != null) {
		        	// Missing extras keep their defaults: false for both flags and null for url.
		        	isDownload = extras.getBoolean("is_dl", false);
		        	isSponsor = extras.getBoolean("is_sponsor", false);
		            url = extras.getString("url",  null);
		        }
	        }
	        
	        adContainer = (RelativeLayout) findViewById(R.id.ad_view);
		    adContainer.setVisibility(View.GONE);
	        
	        //Lets set up the webview now. 
	        setupWebView();
	        
	        // When url was null, webView is still null here, so this line throws. The outer catch
	        // then ends onCreate, and the logging and the ad are skipped.
	        if (webView.getGestureDetector() == null) {
				webView.setGestureDetector(new GestureDetector(new GestureListener()));
			}
	        
	        AnalyticsLogger.getInstance().logPageView(activityRef.get(), false);
	        
	        if (isSponsor) {
	        	loadAd();
	        }
	        
        } catch (Exception e) {
        }
    }
    
    /**
     * Called from onCreate and again from refreshAd. Each call adds another video container to
     * rootLayout and installs fresh clients on the same web view.
     */
    @SuppressWarnings("deprecation")
	private void setupWebView() {
    	try {
	        // With no url there is nothing to show, so the activity finishes.
	        if (url != null) {
	        	rootLayout = (RelativeLayout) findViewById(R.id.ll_parent);
	            webView = (AdvancedWebView) findViewById(R.id.webView);  
	           	progressBar = (NumberProgressBar) rootLayout.findViewById(R.id.numberbar1);
	        	progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
	        
	        	// A full-size container, hidden until ChromeClient shows fullscreen video in it.
	        	videoContainer = new FrameLayout(activityRef.get());
		        rootLayout.addView(videoContainer, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		        videoContainer.setVisibility(View.GONE);
	         
		        webClient = new ViewClient();
		        webView.setWebViewClient(webClient);

		        WebSettings settings = webView.getSettings();
		        settings.setJavaScriptEnabled(true);
		        settings.setDomStorageEnabled(true); 	      
		        // These two settings together send window.open calls to
		        // ChromeClient.onCreateWindow.
		        settings.setSupportMultipleWindows(true); 
		        settings.setJavaScriptCanOpenWindowsAutomatically(true);
		        settings.setAppCacheEnabled(true);
		        settings.setSaveFormData(true);
	            settings.setLoadWithOverviewMode(true);		        
	            settings.setUseWideViewPort(true);
		        
		        if (Build.VERSION.SDK_INT >= 17) {
		            settings.setAllowUniversalAccessFromFileURLs(false);
		        	// On API 17 and above, media may autoplay without a user gesture, and file
		        	// URLs may not access other origins.
		        	webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		        }
		        
		        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		        
		        chromeClient = new ChromeClient();
		        webView.setWebChromeClient(chromeClient);
		        webView.setGestureDetector(new GestureDetector(new GestureListener()));
		        // Registers this activity to receive updateUrl and the other listener callbacks.
		        webView.setListener(activityRef.get(), this);
		        
		        //Check if this is an intent. 
	        	if (url != null && url.startsWith("intent://")) {
	    			try {
	    				Intent aIntent = new Intent();
	    				aIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
	    				if (aIntent != null) {
	    					aIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	    					aIntent.setComponent(null);
	    					if (Build.VERSION.SDK_INT >= 15) {
	    						aIntent.setSelector(null);
	    					}
	    					PackageManager manager = getPackageManager();
	    					ResolveInfo info = manager.resolveActivity(aIntent, PackageManager.MATCH_DEFAULT_ONLY);

	    					if (info != null) {
	    						startActivity(aIntent);
	    					} else {
	    						String fallbackUrl = aIntent.getStringExtra("browser_fallback_url");
	    						String fallbackScheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
	    						if (fallbackUrl != null && fallbackUrl.length() > 4
	    								&& ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme))) {
	    							webView.loadUrl(fallbackUrl);
	    						}
	    					}

	    				}
	        		} catch (URISyntaxException e1) {
	    			}	    			
	    		} else {
		    		if (url != null) {
		    			webView.loadUrl(url);
	    			}
		    	} 
	        } else {
	        	finish(); 
	        }
    	} catch (Exception e) {
    	}
    }
      
    @Override 
    public void updateUrl(String aUrl, Bitmap aVal) {
    	// Records the latest page url if it is longer than 6 characters. Refresh, open-in-browser
    	// and share all use this url. The bitmap is ignored.
    	if (aUrl != null && aUrl.length() > 6) {
    		url = aUrl;
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action runs in its own try, and the method returns true whatever happens.
        switch(item.getItemId()) {
        	case android.R.id.home:
        		//This is the up to parent button. 
        		finish(); 
        		break;
        	case R.id.img_refresh:
        		try {
            		if (webView != null) {
            			// Reloads the last url recorded by updateUrl or refreshAd.
            			webView.loadUrl(url);
            		}
            	} catch (Exception e) {	
            	}
        		break;
        	case R.id.img_browser:
        		try {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			// NEW_TASK starts the external browser in its own task.
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        			startActivity(intent);
        		} catch (Exception e) {
        		}
            	break;
        	case R.id.img_share:
        		try {
        			String aFormatStr = "See More: %s\n\nDownload Seltera App: %s"; 
        			String lURL = "https://download.example/app"; 
        			String yURL = lURL; 
        			String shareUrl = String.format(aFormatStr, this.url, yURL);
        			// The share text uses ActionBroadcastReceiver.sharedUrl instead of this.url
        			// when it is longer than 4 characters.
        			if (ActionBroadcastReceiver.sharedUrl != null && ActionBroadcastReceiver.sharedUrl.length() > 4) {
        				shareUrl = String.format(aFormatStr, ActionBroadcastReceiver.sharedUrl, lURL);
        			}
        			
        			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        			sharingIntent.setType("text/plain");
        			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
        			startActivity(Intent.createChooser(sharingIntent, "Share Story"));       		
        		} catch (Exception e) {
        		}
            	break; 
        }
        
        return true; 
    }
    
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent event) { 
        // Back logs the event and finishes the activity without stepping back through web history.
        // super still receives the key.
        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
        	AnalyticsLogger.getInstance().openLockScreen(isDownload);
        	finish();
        }
    
        return super.onKeyDown(aKeyCode, event); 
    }        

    /**
     * Does nothing unless the activity is active. Recommendations are fetched for the web_url
     * string resource, the result arrives later in the listener, and showAd is called only when a
     * usable recommendation is found.
     */
    private void loadAd() {
    	try {
    		if (!isActive) {
	    		return; 
	    	}
    		
	    	OBRequest request = new OBRequest(getString(R.string.web_url), "SDK_3");
	        
	        Outbrain.fetchRecommendations(request, new RecommendationsListener() {
	            @Override
	            public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response) {
	            	if (response != null) {
	            		ArrayList<OBRecommendation> outbrainAds = response.getAll();
	            		
	            		int totalCount = 0; 
	            		if (outbrainAds != null) {
	            			totalCount = outbrainAds.size();
	            		}
	            		
	            		if (outbrainAds != null && totalCount > 0) {
	            			outbrainAd = outbrainAds.get(0);
	            			// Takes the first non-null entry among the first three. A list of
	            			// [null, rec] picks index 1, and three nulls give no ad.
	            			if (outbrainAd == null && totalCount > 1) {
	                			outbrainAd = outbrainAds.get(1);
	                			if (outbrainAd == null && totalCount > 2) {
	                    			outbrainAd = outbrainAds.get(2);
	                    		}
	                		}
	            			
	            			if (outbrainAd != null) {
	            				showAd(); 
		                	}
	            		}
	            	}
	            }
	            
	            @Override
	            public void onOutbrainRecommendationsFailure(Exception error) {
	            	// A failed fetch clears outbrainAd, so refreshAd has no recommendation to
	            	// open.
	            	outbrainAd = null;
            	}
	        });
    	} catch (Exception e) {
    	}    		
    }
    
    @SuppressWarnings("deprecation")
	private void showAd() {
    	try {
    		if (adView != null && adContainer != null) {
    			((ViewGroup)adView).removeAllViews();
    			adContainer.removeView(adView); 
    			adView = null;
    		}
    	} catch (Exception e) {
    	}    		
    	
    	try {
    		if (!isActive) {
	    		return; 
	    	}
			
	    	if (outbrainAd != null) {
			    //Add the outbrain ad to this section now. 
			  	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	        
			  	  if (adContainer != null) {
			        // Inflated without a parent and then added to adContainer just below.
			        adView = inflater.inflate(
			        		R.layout.outbrain_bannerlayout, 
			        		null, 
			                false);
			  	  }
			        
			     if (adView != null) {
					adContainer.addView(adView);
			    		
					adContainer.setVisibility(View.VISIBLE);
				    	
				    RelativeLayout recommView = (RelativeLayout) adView.findViewById(R.id.ob_recomm);
				    	
				    TextView title = (TextView) adView.findViewById(R.id.ob_ad_title);
				    ImageView adImage = (ImageView) adView.findViewById(R.id.ob_ad_view);
	    				
				    // Glide loads the thumbnail into the image view. The title is rendered from
				    // the HTML content.
				    String imageUrl = outbrainAd.getThumbnail().getUrl();
		            Glide.with(activityRef.get())
		                    .load(imageUrl)
		                    .into(adImage);
	    				
				    title.setText(Html.fromHtml(outbrainAd.getContent()));

					AnalyticsLogger.getInstance().applySemiboldFont(title);
					
					// Tapping the banner opens the recommendation through refreshAd when the
					// network is available, and shows an error dialog when it is not.
					adView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (AnalyticsLogger.getInstance().isNetworkAvailable()) {
									refreshAd(); 
								} else {
									AnalyticsLogger.getInstance().createErrorDialog(activityRef.get(), "General");
								}
							}
					});
					
					
					recommView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens a fixed page in a new WebActivity, with NEW_TASK because the
							// application context is used.
							Intent intent = new Intent(getApplicationContext(), WebActivity.class);
					  		intent.putExtra("url", "http://www.fentario.com/what-is/default/en-mobile"); 
					  		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					  		startActivity(intent);
						}
			    	});

					if (outbrainAd != null && isActive) {
						final Handler handler = new Handler();
						final Runnable refreshtask = new Runnable() {
							@Override
							public void run() {
								loadAd();	
							}
						};
					}
			     }
	      } 
    	} catch (Exception e) {
    	}    		
    }
    
    /**
     * Outbrain.getUrl gives the recommendation's url. It replaces url, setupWebView loads it in
     * this view, and loadAd then fetches the next banner. This depends on outbrainAd already being
     * set by loadAd.
     */
    private void refreshAd() {
    	try {
    		url = Outbrain.getUrl(outbrainAd);
	        if (url != null && url.length() > 4) {
	        	if (adContainer == null) {
	        		adContainer = (RelativeLayout) findViewById(R.id.ad_view);
	        	}
	        	setupWebView();
	        	loadAd(); 	        	
    		}
    	} catch (Exception e) {	
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// isActive is set again here, so loadAd and grantReward work after the activity returns to
    	// the foreground.
    	isActive = true;
    	if (webView != null) {
    		webView.onResume();
    	}
    }
    
    /**
     * Called when the activity is coming into the foreground. 
     */
    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }
    
    /**
     * Called when the activity has stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The timer is cancelled so a reward cannot fire while the activity is hidden. grantReward
        // also checks isActive.
        isActive = false;
	    
        if (rewardTimer != null) {
        	rewardTimer.cancel();
        	rewardTimer = null;
        }
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The web view is paused and released only after the activity is destroyed.
    	AnalyticsLogger.getInstance().collectMemory();
    	isActive = false;
	    
	    if (webView != null) {
    		webView.onPause();
    		webView.release();
    	}
	    
	    if (rewardTimer != null) {
        	rewardTimer.cancel();
        	rewardTimer = null;
        }
	    
    	// Clears the static reference set in onCreate.
    	activeActivity = null;
    }
    
    /**
     * Two paths reach the reward: a scroll listener on API 23 and above, and a 6-second timer.
     * Both run only for sponsored pages and both end in grantReward.
     */
    private void startRewardTimer() {
    	try {
          	if (isSponsor) {
          		if (Build.VERSION.SDK_INT >= 23) {
		        	webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
		        	  @Override
		        	  public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		        		  try {
		        			  // The rendered height is halved. A content height of 2000 at scale
		        			  // 1.5 gives 3000 / 2 = 1500, so with an 800 px view the reward fires
		        			  // once scrollY reaches 700.
		        			  int halfContentHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale()) / 2;
		        			  int height = webView.getMeasuredHeight();
		        			  if (webView.getScrollY()+height >= halfContentHeight) {
		        				  if (isSponsor && !rewardGiven) {
		        					  grantReward();
		        				  }
		        			  }
		        		  } catch (Exception e) {
		        		  }
		        	  }
		        	});
          		}
          	}
		} catch (Exception e) {
		}
      	
    	try {
    		if (isSponsor) {
		        // The interval equals the total time, so the timer does nothing until onFinish
		        // runs once after 6 seconds.
		        rewardTimer = new CountDownTimer(6000, 6000) {
		            @Override
		            public void onTick(long millisUntilFinished) {
		                //Nothing to do here. 
		            }
		 
		            @Override
		            public void onFinish() {
		            	try {
		            		if (isSponsor && !rewardGiven) {
		            			grantReward();
		            		}
		            		
		            		if (rewardTimer != null) {
		            			rewardTimer.cancel();
		            			rewardTimer = null;
		            		}
		        	    } catch (Exception e) {
		        	    }
		            }
		        };
		        rewardTimer.start();
    		}
	    } catch (Exception e) {
	    }
    }
    
    private void grantReward() {
	    try {
	    	// The reward is given only while active and only once per activity instance, because
	    	// rewardGiven is set after crediting.
	    	if (isSponsor && !rewardGiven && isActive) {	    	
	    		AppConfig.isDebugBuild = true; 
	    		AnalyticsLogger.getInstance().incrementUnlockCount(); 
	    		AnalyticsLogger.getInstance().runSyncTasks("left", 10);
	    		rewardGiven = true;

	    		Toast.makeText(getApplicationContext(), "uCoins has been credited", Toast.LENGTH_SHORT).show();
	    	}
	    } catch (Exception e) {
	    }
    }
    
    @Override
	public void onPageLoaded(String url) {
		
	}

	@Override
	public void onDownloadStart(String url, String useragent,
			String contentDisposition, String mimetype, long contentLength) {
		
	}

	@Override
	public void onWebError(int errorCode, String description, String failingUrl) {
		
	}

	@Override
	public void onPageUpdate(String url) {
		
	}

    /**
     * Stays null until setupWebView runs with a non-null url.
     */
    private AdvancedWebView webView = null;
    private ViewClient webClient;
    private static ChromeClient chromeClient;

    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout videoContainer;

    private RelativeLayout adContainer;
    private RelativeLayout rootLayout;
    private ActionBar actionBar; 
    
    private String url = null;
    
    private boolean skipNextLoad = false;
    private int windowCount = 0;
    /**
     * A static field, set in onCreate and cleared in onDestroy.
     */
    public static Activity activeActivity = null;
    private NumberProgressBar progressBar = null;
    
    /**
     * A weak self-reference, used wherever a Context or activity is needed.
     */
    private WeakReference <WebActivity> activityRef = new WeakReference <WebActivity> (this);
    
    //isSponsor - True if this is a sponsored ad. 
    private boolean isDownload = false;
    private boolean isSponsor  = false; 
    
    //Variables related to outbrain. 
    private OBRecommendation outbrainAd = null;
    private View adView = null; 
    
    //Used to control the timers. 
    private CountDownTimer rewardTimer = null;
    /**
     * True between onStart or onResume and onStop or onDestroy. It gates loadAd, showAd and
     * grantReward.
     */
    private boolean isActive = false;
    /**
     * Set only by grantReward and never reset, which limits the reward to one.
     */
    private boolean rewardGiven = false;
}
