// A plain stand-in for the MPAndroidChart renderer, not the real library: one point of a data set,
// its x and y.
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + y;
    }
}
