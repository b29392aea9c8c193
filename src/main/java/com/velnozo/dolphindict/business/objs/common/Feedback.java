/*
 * Carries one feedback message, built through its setters rather than parsed from a reply.
 */
package com.velnozo.dolphindict.business.objs.common;

/**
 * A feedback message; userId stays null when nobody is logged in.
 */
public class Feedback {
    private String content;
    private String email;
    /**
     * It is an Integer rather than an int, so it can stay null, which a primitive could not.
     */
    private Integer userId;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
