// Stand-in for MPAndroidChart (com.github.mikephil.charting): a small working replacement, only the members this app calls.
package com.github.mikephil.charting.components;

/** The chart's legend. */
public class Legend extends ComponentBase {
}
