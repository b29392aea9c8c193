/*
 * Carries one learning plan as the API lists it, filled by Gson and read through getters only.
 */
package com.velnozo.dolphindict.business.objs.common;

/**
 * A learning plan (word book). isJoined is 1 when the user has joined it, joinTime the moment of
 * joining in ms; a price times priceOff of 0 means free.
 */
public class TrainNewBook {
    private int id;
    private String name;
    private String desc;
    private String cover;
    private int wordCount;
    private float level;
    private float price;
    /**
     * Multiplied with price: 20 with priceOff 0.5 comes to 10, and a 0 in either one makes the
     * plan free.
     */
    private float priceOff;
    /**
     * It is an int flag, not a boolean, so compare it with 1.
     */
    private int isJoined;
    private long joinTime;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getCover() {
        return cover;
    }

    public int getWordCount() {
        return wordCount;
    }

    public float getLevel() {
        return level;
    }

    public float getPrice() {
        return price;
    }

    public float getPriceOff() {
        return priceOff;
    }

    public int getIsJoined() {
        return isJoined;
    }

    public long getJoinTime() {
        return joinTime;
    }
}
