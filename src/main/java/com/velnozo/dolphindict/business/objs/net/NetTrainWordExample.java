/*
 * Carries one example sentence, built either by Gson or by the full constructor, and read through
 * getters.
 */
package com.velnozo.dolphindict.business.objs.net;

/**
 * An example sentence of a word; wordInExample is the word's form as it stands in the sentence.
 */
public class NetTrainWordExample {
    private int id;
    private String example;
    /**
     * For the word "run" in "She was running late", this holds "running", the text to look for in
     * example.
     */
    private String wordInExample;
    private String word;
    private String exampleZh;
    private long createTime;

    public NetTrainWordExample(int id, String example, String wordInExample, String word, String exampleZh, long createTime) {
        this.id = id;
        this.example = example;
        this.wordInExample = wordInExample;
        this.word = word;
        this.exampleZh = exampleZh;
        this.createTime = createTime;
    }

    public String getExample() {
        return example;
    }

    public String getWordInExample() {
        return wordInExample;
    }

    public String getWord() {
        return word;
    }

    public String getExampleZh() {
        return exampleZh;
    }
}
