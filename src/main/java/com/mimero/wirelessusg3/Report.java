package com.mimero.wirelessusg3;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable report. Fields default to empty strings, the creation time and sex 0, so
 * getters only return null if a setter was given null.
 */
public class Report implements Serializable {
    protected String name = new String("");
    protected String id = new String("");
    protected Date birthDate = new Date();
    protected int sex = 0;

    public String getName()  {
        return name;
    }

    public void setSex(int p) {
        sex = p;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getBirthDate() {
        return this.birthDate;
    }

    public int getSex() {
        return sex;
    }
}
