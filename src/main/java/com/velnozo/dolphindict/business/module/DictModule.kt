/*
 * Lists the dictionary operations as one abstract type. The calls that answer asynchronously
 * return Observables, and the saves and checks return directly to the caller.
 */
package com.velnozo.dolphindict.business.module

import com.velnozo.dolphindict.business.objs.dict.Dict
import com.velnozo.dolphindict.business.objs.ui.Page
import io.reactivex.Observable

/**
 * The dictionary's calls: entries from the API, the saved words and the search history kept in
 * the local tables. DictModuleWordsImpl is the implementation.
 */
abstract class DictModule : BaseModule() {

    abstract fun fetchBWord(word: String): Observable<Dict>

    abstract fun isWordSaved(word: String): Boolean

    abstract fun getWord(word: String): Observable<Page>

    abstract fun getBWord(word: String): Observable<Dict>

    abstract fun saveWord(word: String)

    abstract fun getSavedWord(page: Int, pageSize: Int, orderBy: String): Observable<List<String>>

    abstract fun markWordDeleted(word: String)

    /**
     * SyncModule.sync blocks on this and then on fetchSearchHistoryFromNet, in that order, waiting
     * for the first item of each.
     */
    abstract fun fetchSavedWordFromNet(): Observable<Boolean>

    abstract fun getSearchedWord(page: Int, pageSize: Int, orderBy: String): Observable<List<String>>

    abstract fun fetchSearchHistoryFromNet(): Observable<Boolean>

    abstract fun getSentenceAudio(text: String): Observable<String>

    abstract fun clearAll()
}
