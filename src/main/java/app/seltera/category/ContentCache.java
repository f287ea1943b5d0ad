/*
 * Keeps two process-wide static maps keyed by int: AdPayload objects, and integer lists per
 * category.
 */
package app.seltera.category;

import android.util.SparseArray;

import java.util.ArrayList;

public class ContentCache {
    public static SparseArray<AdPayload> contentById = new SparseArray<>();
    public static SparseArray<ArrayList<Integer>> subCategoriesByCategory = new SparseArray<>();
}
