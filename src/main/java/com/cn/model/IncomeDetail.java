/*
 * Holds one income record: a description, the time it was earned and an amount. parseFromJSON is
 * the only place that builds one from server data. Unlike the other models in this package, it
 * neither extends DataSupport nor is Serializable, so it is never stored locally or passed by
 * serialization.
 */
package com.cn.model;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收入记录类
 */
public class IncomeDetail {

    /**
     * 描述
     */
    private String description;

    /**
     * 收入时间
     */
    private Date incomeTime;

    /**
     * 金额
     */
    private double amount;

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the incomeTime
     */
    public Date getIncomeTime() {
        return incomeTime;
    }

    /**
     * @param incomeTime
     *            the incomeTime to set
     */
    public void setIncomeTime(Date incomeTime) {
        this.incomeTime = incomeTime;
    }

    /**
     * @return the amount
     */
    public double getAmount() {
        return amount;
    }

    /**
     * @param amount
     *            the amount to set
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Reads title into the description, create_time into the income time and amount into the
     * amount. All three keys are required, and one missing or mistyped key fails the whole record.
     */
    public static IncomeDetail parseFromJSON(JSONObject obj) {
        IncomeDetail item = new IncomeDetail();
        try {
            Calendar cal = Calendar.getInstance();
            item.setDescription(obj.getString("title"));
            // create_time is read as milliseconds since the epoch. A value of 1000 therefore means
            // one second past 1970, so a timestamp counted in seconds would show dates near 1970.
            cal.setTimeInMillis(obj.getLong("create_time"));
            item.setIncomeTime(cal.getTime());
            item.setAmount(obj.getDouble("amount"));
        } catch (JSONException e) {
            // On failure the stack trace is printed rather than passed to Logger, and null is
            // returned, so callers must skip null records.
            e.printStackTrace();
            item = null;
        }
        return item;
    }

}
