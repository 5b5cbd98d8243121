/*
 * Holds one alarm as stored in the alarms table, with its days in dayList.
 */
package com.zenrilix.ctm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An alarm on a line at a stop. An id of -1 marks an alarm not stored yet; hour is 0-23 and each
 * AlarmDay holds a Calendar.DAY_OF_WEEK value.
 */
public class Alarm {
    private int id = -1;
    private String name;
    private int hour;
    private int minute;
    private int amPm;
    private String stopCode;
    private String lineCode;
    private String stopText;
    /**
     * New alarms start enabled.
     */
    private boolean enabled = true;
    /**
     * Starts empty, so a new alarm has a list to add days to without calling setDayList.
     */
    private List<AlarmDay> dayList = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getAmPm() {
        return amPm;
    }

    public void setAmPm(int amPm) {
        this.amPm = amPm;
    }

    public String getStopCode() {
        return stopCode;
    }

    public void setStopCode(String stopCode) {
        this.stopCode = stopCode;
    }

    public String getLineCode() {
        return lineCode;
    }

    public void setLineCode(String lineCode) {
        this.lineCode = lineCode;
    }

    public String getStopText() {
        return stopText;
    }

    public void setStopText(String stopText) {
        this.stopText = stopText;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the live list: adding to it changes this alarm's days.
     */
    public List<AlarmDay> getDayList() {
        return dayList;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here; a null argument
     * leaves dayList null.
     */
    public void setDayList(List<AlarmDay> dayList) {
        this.dayList = dayList;
    }
}
