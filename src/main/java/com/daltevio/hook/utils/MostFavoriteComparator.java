/*
 * Sorts videos by like count in descending order, returning a positive value when the second video
 * has more likes, so the most-liked come first.
 */
package com.daltevio.hook.utils;

import com.daltevio.hook.vo.VideoInfoVO;

import java.util.Comparator;

public final class MostFavoriteComparator implements Comparator<VideoInfoVO> {

    @Override
    public int compare(VideoInfoVO first, VideoInfoVO second) {
        return second.getLikes() > first.getLikes() ? 1 : (second.getLikes() < first.getLikes() ? -1 : 0);
    }
}
