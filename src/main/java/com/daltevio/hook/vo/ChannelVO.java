/*
 * Holds a titled list of videos together with its ChannelType. The two-argument constructor makes
 * the type channel. The fields are final, but the list reference is stored and returned as given,
 * so the caller and this object share one list.
 */
package com.daltevio.hook.vo;

import java.util.List;

public class ChannelVO {
    private final String title;

    private final ChannelType channelType;

    private final List<VideoInfoVO> videoList;

    public ChannelVO(String title, List<VideoInfoVO> videos) {
        this(title, videos, ChannelType.channel);
    }

    public ChannelVO(String title, List<VideoInfoVO> videos, ChannelType type) {
        this.channelType = type;
        this.title = title;
        this.videoList = videos;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getTitle() {
        return title;
    }

    public List<VideoInfoVO> getVideoList() {
        return videoList;
    }
}
