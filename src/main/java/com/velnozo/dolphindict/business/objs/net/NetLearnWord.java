/*
 * Carries the reply of getLearnWord, filled by Gson and read through getters.
 */
package com.velnozo.dolphindict.business.objs.net;

import com.velnozo.dolphindict.business.objs.dict.Dict;

import java.util.List;

/**
 * The next word to learn in a plan. recordId names the learning record an answer is submitted to;
 * from is 0 for a new word, 1 for a review.
 */
public class NetLearnWord {
    private String word;
    private int bookId;
    private int recordId;
    /**
     * It is an int, so test it against 0 and 1 rather than as a flag.
     */
    private int from;
    private String explain;
    /**
     * It stays null when the reply has no entry, because Gson leaves missing fields unset.
     */
    private Dict dict;
    private List<NetTrainWordExample> examples;

    public String getWord() {
        return word;
    }

    public int getBookId() {
        return bookId;
    }

    public int getRecordId() {
        return recordId;
    }

    public int getFrom() {
        return from;
    }

    public String getExplain() {
        return explain;
    }

    public Dict getDict() {
        return dict;
    }

    public List<NetTrainWordExample> getExamples() {
        return examples;
    }
}
