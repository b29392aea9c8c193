/*
 * Wraps the API's learning endpoints. Each method builds a url or a JSON body, sends it through
 * the inherited doGet or doPost, and parses the reply text with Result.parse. Most methods hand
 * back the whole Result, so the caller checks isOk and reads msg. Only getLearnWord unwraps the
 * Result, and it turns an error reply into onError. Learning goes one word at a time: getLearnWord
 * yields the recordId that submitLearn then reports the answer to.
 */
package com.velnozo.dolphindict.business.module

import com.google.gson.reflect.TypeToken
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.business.objs.common.TrainTodayInfo
import com.velnozo.dolphindict.business.objs.net.NetLearnWord
import io.reactivex.Observable
import java.lang.reflect.Type

/**
 * Plans, the words to learn and the learning records of the API.
 */
object LearnModule : BaseModule() {

    private val baseUrl = "https://api.wordbook.example/learn/"

    /**
     * Builds the type List<type> for Gson, because List::class.java alone would lose the element
     * type and leave the items untyped.
     */
    private fun listType(type: Type) = TypeToken.getParameterized(List::class.java, type).type

    fun getPlans(): Observable<Result<List<TrainNewBook>>> {
        return doGet(baseUrl + "getPlans.json")
            .map { Result.parse<List<TrainNewBook>>(it, listType(TrainNewBook::class.java)) }
    }

    fun getJoinedBooks(): Observable<Result<List<TrainNewBook>>> {
        return doGet(baseUrl + "getJoinedPlans.json")
            .map { Result.parse<List<TrainNewBook>>(it, listType(TrainNewBook::class.java)) }
    }

    fun joinPlan(planId: Int): Observable<Result<String>> {
        return doPost((baseUrl + "joinPlan.json").appendQuery("planId", planId))
            .map { Result.parse<String>(it, String::class.java) }
    }

    fun quitPlan(planId: Int): Observable<Result<String>> {
        return doPost((baseUrl + "quitPlan.json").appendQuery("planId", planId))
            .map { Result.parse<String>(it, String::class.java) }
    }

    /**
     * count words of the plan from offset start.
     */
    fun loadWords(planId: Int, start: Int, count: Int): Observable<Result<List<String>>> {
        val url = (baseUrl + "getPlanWords.json").appendQuery("planId", planId)
            .appendQuery("start", start).appendQuery("count", count)
        // Query parameters are appended in the order planId, start, count.
        return doGet(url).map { Result.parse<List<String>>(it, listType(String::class.java)) }
    }

    /**
     * The plan's next word: a new one while any is left, then the longest-unseen review. orderBy
     * "random" picks the new word at random instead of in the plan's order.
     */
    fun getLearnWord(bookId: Int, orderBy: String?): Observable<NetLearnWord> {
        var url = (baseUrl + "getLearnWord.json").appendQuery("planId", bookId)
        // A null orderBy leaves the parameter out, so new words come in the plan's order.
        if (orderBy != null) url = url.appendQuery("orderBy", orderBy)
        return doGet(url).map { Result.parse<NetLearnWord>(it, NetLearnWord::class.java).orThrow().data }
    }

    /**
     * isCorrect is 1 for a right answer; skip 1 marks a skipped word.
     */
    fun submitLearn(word: String, bookId: Int, recordId: Int, isCorrect: Int, answer: String, skip: Int = 0): Observable<Result<String>> {
        // All six values go as one JSON object. skip defaults to 0, so a normal answer need not
        // pass it. Pass the recordId that getLearnWord gave for this word.
        val body = jsonBody("word" to word, "bookId" to bookId, "recordId" to recordId,
            "isCorrect" to isCorrect, "answer" to answer, "skip" to skip)
        return doPost(baseUrl + "submitLearn.json", body)
            .map { Result.parse<String>(it, String::class.java) }
    }

    fun getTodayInfo(): Observable<Result<TrainTodayInfo>> {
        return doGet(baseUrl + "getTodayInfo.json")
            .map { Result.parse<TrainTodayInfo>(it, TrainTodayInfo::class.java) }
    }

    /**
     * One record per day learned in the last 30 days.
     */
    fun getTrainHistory(): Observable<Result<List<TrainTodayInfo>>> {
        return doGet(baseUrl + "getTrainHistory.json")
            .map { Result.parse<List<TrainTodayInfo>>(it, listType(TrainTodayInfo::class.java)) }
    }
}
