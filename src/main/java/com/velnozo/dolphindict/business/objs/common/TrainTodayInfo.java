/*
 * Carries one day's learning statistics. Gson fills it through the empty constructor, while the
 * full constructor and the setters let code build or adjust a record itself.
 */
package com.velnozo.dolphindict.business.objs.common;

/**
 * One day's learning record: createDate is the day's start in ms, learnedTimeLong the time spent
 * in ms.
 */
public class TrainTodayInfo {
    private long createDate;
    private int learnedNewWord;
    private int learnedOldWord;
    /**
     * In milliseconds, so 90000 stands for one and a half minutes.
     */
    private long learnedTimeLong;
    private int correctWord;

    public TrainTodayInfo() {
    }

    /**
     * Arguments follow the field order. learnedNewWord and learnedOldWord are both ints, so the
     * compiler cannot catch them swapped, and the same holds for correctWord.
     */
    public TrainTodayInfo(long createDate, int learnedNewWord, int learnedOldWord, long learnedTimeLong, int correctWord) {
        this.createDate = createDate;
        this.learnedNewWord = learnedNewWord;
        this.learnedOldWord = learnedOldWord;
        this.learnedTimeLong = learnedTimeLong;
        this.correctWord = correctWord;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public int getLearnedNewWord() {
        return learnedNewWord;
    }

    public void setLearnedNewWord(int learnedNewWord) {
        this.learnedNewWord = learnedNewWord;
    }

    public int getLearnedOldWord() {
        return learnedOldWord;
    }

    public void setLearnedOldWord(int learnedOldWord) {
        this.learnedOldWord = learnedOldWord;
    }

    public long getLearnedTimeLong() {
        return learnedTimeLong;
    }

    public void setLearnedTimeLong(long learnedTimeLong) {
        this.learnedTimeLong = learnedTimeLong;
    }

    public int getCorrectWord() {
        return correctWord;
    }

    public void setCorrectWord(int correctWord) {
        this.correctWord = correctWord;
    }
}
