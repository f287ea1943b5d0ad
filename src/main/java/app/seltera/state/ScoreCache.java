package app.seltera.state;

import java.util.ArrayList;

/**
 * The list is static and shared process-wide, and this class adds no synchronization. 2 is only
 * the initial capacity.
 */
public class ScoreCache
{
	/**
	 * The in-memory store for the latest cricket scores.
	 */
	public static ArrayList<CricketScore> panels = new ArrayList<CricketScore>(2);	
}
