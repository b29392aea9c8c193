/*
 * Carries what DictModule.getWord emits for a word, read through getters only.
 */
package com.velnozo.dolphindict.business.objs.ui;

import com.velnozo.dolphindict.business.objs.net.NetTrainWordExample;

import java.util.List;

/**
 * A word's page: the word and its example sentences.
 */
public class Page {
    private String word;
    private List<NetTrainWordExample> examples;

    public String getWord() {
        return word;
    }

    public List<NetTrainWordExample> getExamples() {
        return examples;
    }
}
