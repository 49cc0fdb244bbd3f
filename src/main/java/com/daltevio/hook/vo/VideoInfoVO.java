/*
 * Mutable record of one video's metadata and counters, filled through setters or the four-string
 * constructor. The sort comparators read its like count, play count and updated date.
 * getUpdatedText turns the updated date into a relative age for display, while viewDate is kept as
 * a separate date.
 */
package com.daltevio.hook.vo;

import java.util.Date;

public class VideoInfoVO {

    private String title;

    private String description;

    private String embedCode;

    private String pCode;

    private String thumbnail;

    private Date updated;

    private int duration;

    private int likes;

    private int plays;

    private Date viewDate;

    public VideoInfoVO() {
    }

    /**
     * pCode, updated, viewDate and the three counters stay at their defaults of null or zero.
     */
    public VideoInfoVO(String title, String description, String embedCode, String thumbnail) {
        this.title = title;
        this.description = description;
        this.embedCode = embedCode;
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmbedCode() {
        return embedCode;
    }

    public void setEmbedCode(String embedCode) {
        this.embedCode = embedCode;
    }

    public String getPCode() {
        return pCode;
    }

    public void setPCode(String pCode) {
        this.pCode = pCode;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public Date getUpdated() {
        return updated;
    }

    /**
     * Takes the whole seconds between updated and now and reports the largest unit that is at
     * least one, checking months, weeks, days, hours, minutes and seconds in that order. Each unit
     * is truncated, so 40 days gives "1 months ago", 10 days gives "1 weeks ago" and 90 minutes
     * gives "1 hour ago". A null date, or one at or after the current second, yields an empty
     * string.
     */
    public String getUpdatedText() {
        final String result;
        if (updated == null) {
            result = "";
        } else {
            long timeSpan;
            long oldTime = updated.getTime() / 1000;
            long curTime = System.currentTimeMillis() / 1000;
            timeSpan = curTime - oldTime;
            long diffMinute = timeSpan / 60;
            long diffHour = diffMinute / 60;
            long diffDay = diffHour / 24;
            long diffWeek = diffDay / 7;
            // Months are counted as 31-day blocks, so anything from 31 to 61 days reads as 1 month
            // and 62 days reads as 2.
            long diffMonth = diffDay / 31;

            if (diffMonth > 0) {
                result = diffMonth + " months ago";
            } else if (diffWeek > 0) {
                result = diffWeek + " weeks ago";
            } else if (diffDay > 0) {
                result = diffDay + " days ago";
            } else if (diffHour > 0) {
                result = diffHour + " hour ago";
            } else if (diffMinute > 0) {
                result = diffMinute + " minutes ago";
            } else if (timeSpan > 0) {
                result = timeSpan + " seconds ago";
            } else {
                result = "";
            }
        }
        return result;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public int getPlays() {
        return plays;
    }

    public void setPlays(int plays) {
        this.plays = plays;
    }

    public Date getViewDate() {
        return viewDate;
    }

    public void setViewDate(Date viewDate) {
        this.viewDate = viewDate;
    }
}
