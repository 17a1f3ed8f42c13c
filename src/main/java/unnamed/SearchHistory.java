package unnamed;

import android.content.Context;

/**
 * Keeps the last search text of the lists.
 */
public class SearchHistory {

    public static void save(Context context, String query) {
        // commit writes synchronously on the calling thread. Each save replaces the previous
        // query.
        context.getSharedPreferences("search_history", Context.MODE_PRIVATE).edit()
                .putString("last_query", query).commit();
    }
}
