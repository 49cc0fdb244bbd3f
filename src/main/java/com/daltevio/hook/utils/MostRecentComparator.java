/*
 * Sorts videos newest first by comparing the second video's updated date to the first's; a null
 * updated date on either video throws NullPointerException.
 */
package com.daltevio.hook.utils;

import com.daltevio.hook.vo.VideoInfoVO;

import java.util.Comparator;

public final class MostRecentComparator implements Comparator<VideoInfoVO> {

    @Override
    public int compare(VideoInfoVO first, VideoInfoVO second) {
        return second.getUpdated().compareTo(first.getUpdated());
    }
}
