/*
 * Serializable description of a content source, made of its naming and code strings, an opt-out
 * flag and a ChannelType. Both constructors set the ChannelType, which has no setter afterwards;
 * the no-argument constructor makes it channel. All other fields start null or false and are
 * filled through setters. equals and hashCode use the same five fields, so equal providers hash
 * alike and can serve as keys in hash-based collections.
 */
package com.daltevio.hook.vo;

import java.io.Serializable;

public class ProviderVO implements Serializable {

    private String contentName;

    private String pcode;

    private String embedCode;

    private String relatedMedia;

    private String defaultUrl;

    private boolean optOut;

    /**
     * Fixed at construction and left out of equals and hashCode, so two providers that differ only
     * in type compare equal.
     */
    private ChannelType channelType;

    public ProviderVO() {
        this(ChannelType.channel);
    }

    public ProviderVO(ChannelType type) {
        this.channelType = type;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public void setDefaultUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    public String getPcode() {
        return pcode;
    }

    public void setPcode(String pcode) {
        this.pcode = pcode;
    }

    public String getRelatedMedia() {
        return relatedMedia;
    }

    public void setRelatedMedia(String relatedMedia) {
        this.relatedMedia = relatedMedia;
    }

    public String getEmbedCode() {
        return embedCode;
    }

    public void setEmbedCode(String embedCode) {
        this.embedCode = embedCode;
    }

    public boolean getOptOut() {
        return optOut;
    }

    public void setOptOut(boolean optOut) {
        this.optOut = optOut;
    }

    /**
     * Starts as equal and turns false at the first mismatch among contentName, defaultUrl, pcode,
     * relatedMedia and optOut, with two nulls counting as a match. The same reference is always
     * equal, and a non-ProviderVO or null is never equal. Providers that differ only in embedCode
     * or channelType compare equal, and since the check uses instanceof, subclasses can match too.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = true;
        if (this != o) {
            if (!(o instanceof ProviderVO)) {
                isEqual = false;
            } else {
                ProviderVO that = (ProviderVO) o;
                if (contentName != null ? !contentName.equals(that.contentName) : that.contentName != null) {
                    isEqual = false;
                }
                else if (defaultUrl != null ? !defaultUrl.equals(that.defaultUrl) : that.defaultUrl != null) {
                    isEqual = false;
                }
                else if (pcode != null ? !pcode.equals(that.pcode) : that.pcode != null) {
                    isEqual = false;
                }
                else if (relatedMedia != null ? !relatedMedia.equals(that.relatedMedia) : that.relatedMedia != null) {
                    isEqual = false;
                }
                else if (optOut != that.optOut) {
                    isEqual = false;
                }
            }
        }
        return isEqual;
    }

    /**
     * Folds the five fields that equals compares into one hash with the usual 31 multiplier,
     * counting null as 0 and optOut as 1 or 0. For example, all strings null with optOut true
     * gives 31*0+1 = 1.
     */
    @Override
    public int hashCode() {
        int result = contentName != null ? contentName.hashCode() : 0;
        result = 31 * result + (defaultUrl != null ? defaultUrl.hashCode() : 0);
        result = 31 * result + (pcode != null ? pcode.hashCode() : 0);
        result = 31 * result + (relatedMedia != null ? relatedMedia.hashCode() : 0);
        result = 31 * result + (optOut ? 1 : 0);
        return result;
    }
}
