package app.seltera.apps;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class AppCache {

    //Holds the apps grouped by category
    public static WeakHashMap<String, ArrayList<AppItem>> appsByCategory = new WeakHashMap<>();
    /**
     * Order of this list sets the order of sections on screen; SectionAdapter removes empty
     * categories from it.
     */
    public static ArrayList<String> categories = new ArrayList<>();

    public static AppItem recommender = null;

    //Package names whose icons are preloaded at once
    public static ArrayList<String> packageNames = new ArrayList<>();

    public static boolean ready = false;

}
