// Stand-in for MPAndroidChart (com.github.mikephil.charting): a small working replacement, only the members this app calls.
package com.github.mikephil.charting.components;

/** The chart's description text. */
public class Description extends ComponentBase {
    /**
     * Only stored; never drawn here.
     */
    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }
}
