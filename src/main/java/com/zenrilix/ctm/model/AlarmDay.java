/*
 * Plain holder that pairs a request code with a day number.
 */
package com.zenrilix.ctm.model;

public class AlarmDay {
    private int requestCode;
    private int day;
    
    /**
     * Both fields are -1 until set.
     */
    public AlarmDay() {
        this.requestCode = -1;
        this.day = -1;
    }

    public AlarmDay(int requestCode, int day) {
        this.requestCode = requestCode;
        this.day = day;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
