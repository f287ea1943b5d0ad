/*
 * Process-wide static state for the gallery, read and written directly by adapters and fragments:
 * flags for theme application and defaults, the shared download progress, and lists and caches of
 * themes, categories and groups.
 */
package app.seltera.gallery;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class GalleryState {
	/**
	 * GalleryAdapter sets this to true when a download ends or a theme is applied; nothing here
	 * resets it.
	 */
	public static boolean themeApplying = false;
	public static boolean defaultEnabled = true;
	public static int downloadProgress = 0;
	public static boolean showDefaults = true;
	public static WeakHashMap<String, ArrayList<ThemeItem>> themeCache = new WeakHashMap<>();
	public static ArrayList<String> categoryNames = new ArrayList<>();
	public static ArrayList<ThemeItem> themeList = new ArrayList<>();
	public static ArrayList<ThemeGroup> themeGroups = new ArrayList<>();
	public static ArrayList<ThemeGroup> themeGroupList = new ArrayList<>();
	public static List<Integer> downloadedIds = new ArrayList<>();
	public static List<Integer> appliedIds = new ArrayList<>();
	public static SparseArray<GalleryItem> sectionCache = new SparseArray<>();
}
