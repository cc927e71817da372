package com.mimero.wirelessusg3;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable report. Fields default to empty strings, the creation time and priority 0, so
 * getters only return null if a setter was given null.
 */
public class Report implements Serializable {
    protected String title = new String("");
    protected String body = new String("");
    protected Date date = new Date();
    protected int priority = 0;

    public String getTitle()  {
        return title;
    }

    public void setPriority(int p) {
        priority = p;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getDate() {
        return this.date;
    }

    public int getPriority() {
        return priority;
    }
}
