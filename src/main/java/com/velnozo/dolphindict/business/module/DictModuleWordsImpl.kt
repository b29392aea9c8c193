/*
 * Looks up dictionary words through the API and keeps a local word book and search history in
 * LiteOrm tables. Saved words are matched by their lowercased form in wordLow and carry a status.
 * New rows are pending_insert, and deletion only sets pending_delete, which the word-book queries
 * filter out. fetchBWord and getSentenceAudio check the response cache before the network, while
 * the two FromNet methods copy server lists into the local tables.
 */
package com.velnozo.dolphindict.business.module

import com.google.gson.reflect.TypeToken
import com.velnozo.dolphindict.business.dao.obj.DbDictWordBook
import com.velnozo.dolphindict.business.dao.obj.DbDictWordSearchHistory
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.dict.Dict
import com.velnozo.dolphindict.business.objs.ui.Page
import com.velnozo.ttodo.model.LiteOrmFactory
import com.litesuits.orm.db.assit.QueryBuilder
import com.litesuits.orm.db.assit.WhereBuilder
import com.litesuits.orm.db.model.ColumnsValue
import com.litesuits.orm.db.model.ConflictAlgorithm
import io.reactivex.Observable
import java.net.URLEncoder

object DictModuleWordsImpl : DictModule() {

    private val BASE_JSON_URL = "https://api.wordbook.example/dict/"

    private val pagePath = "getPage.json"
    private val bWordPath = "getBDict.json"
    private val homeCoverPath = "getHomeCover.json"

    private val wordKey = "word"

    // Cached response first, then the network one; the first usable result wins
    override fun fetchBWord(word: String): Observable<Dict> {
        // The full URL, with the word URL-encoded, doubles as the cache key.
        val url = "$BASE_JSON_URL${bWordPath}?${wordKey}=${URLEncoder.encode(word)}"
        return Observable
            .concat(
            getCachedValue(url),
            doGet(url)
                .doOnNext { saveEncodedValue(url, it) }
        )
            .filter { it.isNotEmpty() }
            .flatMap { Observable.just(gson.fromJson(it, Dict::class.java)) }
            .flatMap { dict -> Observable.just(dict) }
            .firstElement()
            .toObservable()
    }

    override fun isWordSaved(word: String): Boolean {
        val qb = QueryBuilder(DbDictWordBook::class.java)
        // Case-insensitive: "Apple" matches a row whose wordLow is "apple".
        qb.whereEquals("wordLow", word.toLowerCase())
            .whereAppendAnd()
            .whereNoEquals("status", "pending_delete")
        val query =  LiteOrmFactory.getLiteOrm().query(qb)
        return query != null && query.size > 0
    }



    override fun getWord(word: String): Observable<Page> {
        return fetchWord(word)
            .flatMap { Observable.just(it) }
    }

    override fun getBWord(word: String): Observable<Dict> {
        return fetchBWord(word)
            .flatMap { Observable.just(it) }
    }

    override fun saveWord(word: String) {
        val dbDictWordBook = DbDictWordBook()
        // createTime is the column getSavedWords orders by; each call inserts a new row.
        dbDictWordBook.createTime = System.currentTimeMillis()
        dbDictWordBook.word = word
        dbDictWordBook.wordLow = word.toLowerCase()
        dbDictWordBook.status = "pending_insert"
        LiteOrmFactory.getLiteOrm().save(dbDictWordBook)
    }

    private fun fetchWord(word: String): Observable<Page> {
        val url = "$BASE_JSON_URL${pagePath}?${wordKey}=${URLEncoder.encode(word)}"
        // Unlike fetchBWord, this page lookup neither reads nor writes the cache.
        return doGet(url)
            .flatMap { Observable.just(gson.fromJson(it, Page::class.java)) }
            .flatMap { page -> Observable.just(page) }
    }

    override fun getSavedWord(page: Int, pageSize: Int, orderBy: String): Observable<List<String>> {
        return Observable.defer {
            val qb = QueryBuilder(DbDictWordBook::class.java)
                .whereNoEquals("status", "pending_delete")
                .orderBy(orderBy)
                .limit(page * pageSize, pageSize)
            val list = LiteOrmFactory.getLiteOrm().query(qb).mapNotNull { it.word }
            Observable.just(list)
        }
    }

    /**
     * The dictionary entries of count saved words from offset index, in the order of saving.
     */
    fun getSavedWords(index: Int, count: Int): Observable<Result<List<Dict>>> {
        return Observable.defer {
            val qb = QueryBuilder(DbDictWordBook::class.java)
                .whereNoEquals("status", "pending_delete")
                .orderBy("createTime")
                .limit(index, count)
            Observable.fromIterable(LiteOrmFactory.getLiteOrm().query(qb).mapNotNull { it.word })
        }
            .concatMap { fetchBWord(it) }
            .toList()
            .map { Result<List<Dict>>(it) }
            .toObservable()
    }

    /**
     * Rows are marked pending_delete rather than removed. isWordSaved and getSavedWord skip them.
     * The match is on the lowercased word, as in isWordSaved.
     */
    override fun markWordDeleted(word: String) {
        val whereBuilder = WhereBuilder(DbDictWordBook::class.java,
            "wordLow=?", arrayOf(word.toLowerCase()))

        val cv = ColumnsValue(mapOf(Pair("status", "pending_delete")))

        // Every row with that wordLow is marked, so "Apple" and "apple" saved separately both
        // change.
        LiteOrmFactory.getLiteOrm().update(whereBuilder, cv, ConflictAlgorithm.Ignore)
    }

    override fun fetchSavedWordFromNet(): Observable<Boolean> {
        val url = BASE_JSON_URL + "userCollection.json"
        return doGet(url)
            .flatMap { Observable.just(gson.fromJson(it, Array<String>::class.java).toList()) }
            .flatMap { words ->
                words.forEach { saveWord(it) }
                Observable.just(true)
            }
    }

    override fun getSearchedWord(page: Int, pageSize: Int, orderBy: String): Observable<List<String>> {
        return Observable.defer {
            // No status filter is applied here, so every history row takes part in paging.
            val qb = QueryBuilder(DbDictWordSearchHistory::class.java)
                .orderBy(orderBy)
                .limit(page * pageSize, pageSize)
            val list = LiteOrmFactory.getLiteOrm().query(qb).mapNotNull { it.word }
            Observable.just(list)
        }
    }

    override fun fetchSearchHistoryFromNet(): Observable<Boolean> {
        val url = BASE_JSON_URL + "userSearchHistory.json"
        return doGet(url)
            .flatMap { Observable.just(gson.fromJson(it, Array<String>::class.java).toList()) }
            .flatMap { words ->
                words.forEach {
                    val history = DbDictWordSearchHistory()
                    history.word = it
                    // Each row gets its own currentTimeMillis, which may be equal for several
                    // words saved in one batch.
                    history.createTime = System.currentTimeMillis()
                    LiteOrmFactory.getLiteOrm().save(history)
                }
                Observable.just(true)
            }
    }

    override fun getSentenceAudio(text: String): Observable<String> {
        val path = "getSentenceAudio.json?sentence=${URLEncoder.encode(text)}"
        val url = "$BASE_JSON_URL${path}"
        // There is no firstElement here, so on a cache hit the cached value is emitted and the
        // network reply follows, which also refreshes the cache.
        return Observable.concat(
            getCachedValue(url),
            doGet(url)
                .doOnNext { saveEncodedValue(url, it) }
        )
            .flatMap {
                Observable.just(gson.fromJson<Result<String>>(it,
                    TypeToken.getParameterized(Result::class.java, String::class.java).type))
            }
            .flatMap { Observable.just(it.data) }
    }

    override fun clearAll() {
        // Both tables are emptied outright, pending rows included, rather than marked
        // pending_delete.
        LiteOrmFactory.getLiteOrm().deleteAll(DbDictWordBook::class.java)
        LiteOrmFactory.getLiteOrm().deleteAll(DbDictWordSearchHistory::class.java)
    }
}
