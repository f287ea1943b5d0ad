/*
 * Fetches a live cricket score JSON feed with Volley, stores each live match in the app database
 * and then asks a fragment to refresh. Executing the task checks the network, takes the fragment
 * from its weak reference and enqueues the request. The Volley response callback records status
 * and body and, on success, starts ScoreRefreshTask, which runs parseScores and recordMatch per
 * entry, prunes stored scores by the collected ids, reloads scores, then refreshes and releases
 * the fragment. The outer task finishes as soon as the request is queued, before any data arrives.
 * Exceptions at each stage are caught and dropped.
 */
package app.seltera.state;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import app.seltera.com.SelteraApplication;
import app.seltera.com.lockscreen.LockScreenRefresher;
import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.network.api.RawResponseRequest;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CricScoreFetchTask extends AsyncTask<String, Void, String>
{
	/**
	 * JSON field names read from each feed entry.
	 */
	private final String keyObjectId = "object_id";
	private final String keyScorecardText = "live_scorecard_text";
	private final String keyTeam1ShortName = "team1_short_name";
	private final String keyTeam1Abbreviation = "team1_abbreviation";
	private final String keyTeam2ShortName = "team2_short_name";
	private final String keyTeam2Abbreviation = "team2_abbreviation";
	private final String keyInternationalClass = "international_class_card";
	private final String keyScorecardLink = "live_scorecard_link";
	private final String keyLiveMatch = "live_match";
	/**
	 * Separators used to split scorecard text into two team halves and, for test matches, to cut
	 * the text where a parenthesised part begins.
	 */
	private final String versusSeparator = " v ";
	private final String vsSeparator = " vs ";
	private final String parenSeparator = " (";
	
	/**
	 * Ids of matches stored during this parse, each added once.
	 */
	private ArrayList<Integer> matchIds = new ArrayList<Integer>(2);
	private String responseBody;
	private boolean showResult;
	/**
	 * Stays 0 until a response arrives; only 200 leads to parsing.
	 */
	private int httpStatus = 0;
	/**
	 * Weak so the queued task does not keep the fragment alive; fragment holds a strong copy once
	 * taken.
	 */
	private WeakReference<Fragment> fragmentRef = null;
	private Fragment fragment = null;
	
	public CricScoreFetchTask(Fragment fragment, boolean showResult, boolean disableCaches)
	{
		super();		
		this.fragmentRef = new WeakReference<Fragment>(fragment);		
		this.showResult = showResult;
	}
	
	@Override
	protected void onPreExecute()
	{
	}
	
	@Override
	protected String doInBackground(String... dummy)
	{	
		try
		{	
			AnalyticsLogger analyticsInstance = AnalyticsLogger.getInstance();
			
			// Without a network no request is made, so stored scores are neither parsed nor
			// cleared.
			if (analyticsInstance.isNetworkAvailable())
			{
				if (this.fragmentRef != null)
				{
					// May be null if the fragment was already collected; refreshFragment tries the
					// weak reference again.
					this.fragment = fragmentRef.get();
				}
				
				// Only enqueues the request; the response comes later on a Volley callback, so
				// this method returns null before any data exists.
				requestFeed();
			}			
		}
		catch(Exception exe)
		{			
		}		
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		// Runs right after the request is queued, not after parsing, and always passes null.
		onScoresReady(result);
	}
	
	/**
	 * Creates the request for the live score JSON feed; the Volley callbacks handle the response.
	 */
	private void requestFeed()
	{
		// Drops any body left from an earlier response.
		this.responseBody = null;
		String url = "http://www.espncricinfo.com/ci/content/chrome/ls_jabber.json";		
		
		try 
		{	
			// 0 is the GET request method
			RawResponseRequest request = new RawResponseRequest(0, url, new Response.Listener<NetworkResponse>()
			{
				@Override
				public void onResponse(NetworkResponse response)
				{
					onFeedResponse(response);
				}

			}, new Response.ErrorListener() 
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					onFeedError(error);
				}
			})
			{
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError
				{
					// Sends the request with no extra headers.
					return new WeakHashMap<String, String>();
				}
			};

			// Not cached, so each run fetches current scores.
			request.setShouldCache(false);
			request.setRetryPolicy(AnalyticsLogger.getInstance().getDefaultRetryPolicy()); 
			// The tag labels this request in the shared queue.
			SelteraApplication.getInstance().addToRequestQueue(request, "cricscore_data");			
		}
		catch (Exception e)
		{			
		}
	}
	
	/**
	 * Volley callback for the feed request. Stores the response body in an in-memory variable and starts
	 * parsing it, or clears the scores when the response is unusable.
	 */
	private void onFeedResponse(NetworkResponse response)
	{
		try
		{
			if (response != null)
			{
				// Status and decoded body come from the same response; a null response only clears
				// the body, so the check below fails.
				this.httpStatus = response.statusCode;
				this.responseBody = RawResponseRequest.decodeBody(response);
			}
			else
			{
				this.responseBody = null;
			}			
			
			// Needs status 200 and a body over five characters; e.g. an empty array "[]" has
			// length 2, so the stored scores are cleared instead of parsed.
			if(this.httpStatus == 200 && this.responseBody != null && this.responseBody.length() > 5)
			{
				// Parsing and database work run on the thread pool rather than in this callback,
				// which Volley delivers on the main thread.
				new ScoreRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else 
			{
				AnalyticsLogger.getInstance().clearCricketScores();
			}
		}
		catch(Exception exe)
		{
			
		}
	}
	
	/**
	 * Volley error callback for the feed request. Stores the error response body in an in-memory variable (responseBody)
	 * @param error the request error
	 */
	private void onFeedError(VolleyError error)
	{
		try
		{
			if(error != null)
			{
				NetworkResponse response = error.networkResponse;
				
				if (response != null)
				{					
					this.httpStatus = response.statusCode;					
					// Only records the error's status and body; no parse or clear follows, so
					// stored scores stay as they were.
					String utf8String = new String(response.data, "utf-8");
					this.responseBody = utf8String;
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Parses the feed response and stores the json objects which correspond to live cricket matches into the database.
	 * If the response is an empty array, clears the stored cricket scores.
	 */
	@SuppressLint("DefaultLocale")
	private void parseScores()
	{
		JSONArray scoresArray = null;
		
		try
		{
			// The body must be a top-level JSON array; anything else throws and is dropped by the
			// outer catch, leaving stored scores untouched.
			scoresArray = new JSONArray(this.responseBody);
			
			if (scoresArray == null || scoresArray.length() <= 0)
			{
				// An empty array means no matches, so the stored cricket scores are cleared.
				AnalyticsLogger.getInstance().clearCricketScores();
				return;
			}
			
			try
			{				
				for (int i = 0; i < scoresArray.length(); i++)
				{
					try
					{
						// A non-object entry throws here; the per-entry catch skips it and the
						// loop goes on.
						JSONObject obj = (JSONObject) scoresArray.get(i);
						
						// Entries with five or fewer keys are skipped.
						if (obj == null || obj.length() <= 5)
						{
							continue;
						}
						
						String team1ShortName, team2ShortName, team1Abbreviation, team2Abbreviation;
						String scorecardText, scorecardLink, liveMatch, internationalClass;
						
						int id = 0;
						
						if (obj.optString(this.keyObjectId) != null)
						{
							try
							{
								// A missing key gives an empty string and a non-numeric value
								// throws; either way id stays 0, so several such matches share id
								// 0.
								id = Integer.parseInt(obj.optString(this.keyObjectId));
							}
							catch(Exception exe)
							{								
							}
						}
						
						team1ShortName = obj.optString(this.keyTeam1ShortName);
						team1Abbreviation = obj.optString(this.keyTeam1Abbreviation);
						team2ShortName = obj.optString(this.keyTeam2ShortName);
						team2Abbreviation = obj.optString(this.keyTeam2Abbreviation);
						scorecardText = obj.optString(this.keyScorecardText);
						scorecardLink = obj.optString(this.keyScorecardLink);
						liveMatch = obj.optString(this.keyLiveMatch);
						internationalClass = obj.optString(this.keyInternationalClass);
						
						// Only entries whose live_match equals Y, in any case, go on.
						if(liveMatch == null || liveMatch.equalsIgnoreCase("Y") == false)
						{
							continue;
						}
						
						// Requires scorecard text of at least 2 characters and a link of at least
						// 5.
						if(scorecardText == null || scorecardText.length() <= 1 || scorecardLink == null || scorecardLink.length() <= 4)
						{
							continue;
						}
						
						recordMatch(id, team1ShortName, team1Abbreviation, team2ShortName, team2Abbreviation, scorecardText, scorecardLink, internationalClass);
						
						// The contains check keeps each id once even when the feed repeats a
						// match.
						if(matchIds.contains(id) == false)
						{
							matchIds.add(id);
						}
					}
					catch(Exception exe)
					{						
					}
				}
				
				if(matchIds != null && matchIds.size() > 0)
				{
					// Ids go as ArrayList.toString text, e.g. "[101, 202]"; with no live match
					// stored this call is skipped and old scores are left in place.
					AnalyticsLogger.getInstance().removeStaleScores(matchIds.toString());
				}				
			}
			catch(Exception ex)
			{				
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Extracts each team's score from the scorecard text and stores the match into the database.
	 */
	private void recordMatch(int id, String team1ShortName, String team1Abbreviation, String team2ShortName, String team2Abbreviation, 
			String scorecardText, String scorecardLink, String internationalClass)
	{
		try
		{
			boolean isTest = false;
			
			// Only the exact substrings Test or test mark a test match; TEST would not.
			if(internationalClass.contains("Test") || internationalClass.contains("test"))
			{
				isTest = true;
			}
			
			String team1Name = null, team2Name = null;
			String internalTeam1ShortName = team1ShortName;
			String internalTeam2ShortName = team2ShortName;
			String internalScorecardText = scorecardText;
			
			String scorecardFragments[] = null;
			
			// " v " is tried before " vs ", and split treats the separator as a regular
			// expression, which is literal here since it has no special characters.
			if(internalScorecardText.contains(versusSeparator))
			{
				scorecardFragments = scorecardText.split(versusSeparator);
			}
			else if(internalScorecardText.contains(vsSeparator))
			{
				scorecardFragments = scorecardText.split(vsSeparator);
			}
			
			// Exactly two halves are needed; text without a separator, or text that splits into
			// three parts, goes to the single-text branch below.
			if(scorecardFragments != null && scorecardFragments.length == 2)
			{
				String team1Fragment = scorecardFragments[0];
				String team2Fragment = scorecardFragments[1];
				
				if(isTest == true)
				{
					// In a test the part from " (" on is cut; e.g. "IND 250/3 (85 ov)" becomes
					// "IND 250/3". An index of 0 is left alone.
					if(team1Fragment.contains(parenSeparator))
					{
						int parenIndex = team1Fragment.indexOf(parenSeparator);
						
						if(parenIndex > 0)
						{
							team1Fragment = team1Fragment.substring(0, parenIndex);
						}
					}
					
					if(team2Fragment.contains(parenSeparator))
					{
						int parenIndex = team2Fragment.indexOf(parenSeparator);
						
						if(parenIndex > 0)
						{
							team2Fragment = team2Fragment.substring(0, parenIndex);
						}
					}
				}
				
				// Each half may mention either team, so feed order need not match team1/team2.
				// E.g. "IND 250/3 v AUS 180" with short names IND and AUS gives team1Name "250/3"
				// and team2Name "180". An empty short name is contained in every string, so the
				// whole half is taken.
				if(team1Fragment.contains(internalTeam1ShortName))
				{
					String remainder = team1Fragment.replace(internalTeam1ShortName, "");
					
					if(remainder != null && remainder.length() > 0)
					{
						team1Name = remainder.trim();
					}
				}
				else if(team1Fragment.contains(internalTeam2ShortName))
				{
					String remainder = team1Fragment.replace(internalTeam2ShortName, "");
					
					if(remainder != null && remainder.length() > 0)
					{
						team2Name = remainder.trim();
					}
				}
				
				if(team2Fragment.contains(internalTeam2ShortName))
				{
					String remainder = team2Fragment.replace(internalTeam2ShortName, "");
					
					if(remainder != null && remainder.length() > 0)
					{
						team2Name = remainder.trim();
					}
				}
				else if(team2Fragment.contains(internalTeam1ShortName))
				{
					String remainder = team2Fragment.replace(internalTeam1ShortName, "");
					
					if(remainder != null && remainder.length() > 0)
					{
						team1Name = remainder.trim();
					}
				}
			}
			else 
			{
				// Single-team text: only one of the names gets a value, and the other stays null.
				if(isTest == true)
				{
					if(internalScorecardText.contains(parenSeparator))
					{
						int parenIndex = internalScorecardText.indexOf(parenSeparator);
						
						if(parenIndex > 0)
						{
							internalScorecardText = internalScorecardText.substring(0, parenIndex);
						}
					}
				}
				
				if(internalScorecardText.contains(internalTeam1ShortName))
				{
					String remainder = internalScorecardText.replace(internalTeam1ShortName, "");
					
					if(remainder != null && remainder.length() > 0)
					{
						team1Name = remainder.trim();
					}
				}
				else if(internalScorecardText.contains(internalTeam2ShortName))
				{
					String remainder = internalScorecardText.replace(internalTeam2ShortName, "");
					
					if(remainder != null && remainder.length() > 0)
					{
						team2Name = remainder.trim();
					}
				}
			}
			
			// Minute-precision timestamp in the device's default time zone.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String lastUpdatedStr = simpleDateFormat.format(Calendar.getInstance().getTime());
			
			// The original scorecardText is saved, not the test-trimmed copy.
			AppDatabase.getInstance().saveCricketScore(id, internalTeam1ShortName, team1Abbreviation, team1Name, internalTeam2ShortName, 
					team2Abbreviation, team2Name, scorecardText, scorecardLink, lastUpdatedStr);
		}
		catch (Exception exe)
		{
			
		}
	}
	
	/**
	 * Parses the fetched feed in the background, reloads the cricket scores and then refreshes the fragment.
	 */
	private class ScoreRefreshTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... dummy)
		{
			try
			{
				parseScores();
				
				// Scores are reloaded when a fragment reference exists or showResult is false.
				if(fragmentRef != null || CricScoreFetchTask.this.showResult == false)
				{
					AnalyticsLogger.getInstance().loadCricketScores();
				}
			}
			catch (Exception e)
			{				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the main thread after parsing and reloading have finished.
			refreshFragment(result);
		}
		
		/**
		 * Asks the fragment to refresh itself, then releases the fragment reference.
		 * @param result the background result
		 */
		protected void refreshFragment(String result)
		{
			try
			{
				// Falls back to the weak reference if doInBackground did not take the fragment.
				if(fragment == null && fragmentRef != null)
				{
					fragment = fragmentRef.get();
				}
				
				// instanceof is false for null, so a collected fragment is skipped without error.
				if(fragment instanceof LockScreenRefresher)
				{
					((LockScreenRefresher)fragment).refresh();
				}				
			}
			catch(Exception exe)
			{
				if(fragmentRef != null)
				{
					fragmentRef.clear();
					fragmentRef = null;
					fragment = null;
				}
				else 
				{
					fragmentRef = null;
					fragment = null;
				}
			}
			finally
			{
				// The outer task's fragment fields are cleared after every attempt, so a later
				// call finds nothing to refresh.
				if(fragmentRef != null)
				{
					fragmentRef.clear();
					fragmentRef = null;
					fragment = null;
				}
				else 
				{
					fragmentRef = null;
					fragment = null;
				}
			}
		}
	}
	
	/**
	 * Empty hook for subclasses; result is always null since doInBackground returns null.
	 */
	protected void onScoresReady(String result)
	{
		
	}
}
