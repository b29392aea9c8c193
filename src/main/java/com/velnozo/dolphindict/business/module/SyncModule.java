/*
 * Runs the two pulls, first the collection and then the search history, one after the other on the
 * calling thread, for the background sync.
 */
package com.velnozo.dolphindict.business.module;

/**
 * Pulls the logged-in user's collection and search history from the API into the local tables.
 */
public class SyncModule {

    private static final SyncModule instance = new SyncModule();

    public static SyncModule getInstance() {
        return instance;
    }

    /**
     * Returns once both lists are stored. The replies are delivered on the main thread, so this
     * must run off it (SyncService's worker thread).
     */
    public void sync() {
        // blockingFirst rethrows an error, so a failed collection pull leaves the search history
        // unpulled.
        DictModuleWordsImpl.INSTANCE.fetchSavedWordFromNet().blockingFirst();
        DictModuleWordsImpl.INSTANCE.fetchSearchHistoryFromNet().blockingFirst();
    }
}
