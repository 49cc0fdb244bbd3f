/*
 * Sorts videos by play count in descending order, returning a positive value when the second video
 * has more plays, so the most-played come first.
 */
package com.daltevio.hook.utils;

import com.daltevio.hook.vo.VideoInfoVO;

import java.util.Comparator;

public final class MostPopularComparator implements Comparator<VideoInfoVO> {

    @Override
    public int compare(VideoInfoVO first, VideoInfoVO second) {
        return second.getPlays() > first.getPlays() ? 1 : (second.getPlays() < first.getPlays() ? -1 : 0);
    }
}
