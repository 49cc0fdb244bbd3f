/*
 * Sorts three videos with the three comparators in Constants and checks each order by joining
 * their titles. Plays and likes use the int extremes so that an ordering computed by subtraction
 * would overflow and come out wrong.
 */
package com.daltevio.hook.utils;

import static org.junit.Assert.assertEquals;

import com.daltevio.hook.Constants;
import com.daltevio.hook.vo.VideoInfoVO;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ComparatorsTest {

    private static VideoInfoVO video(String title, int plays, int likes, long updated) {
        VideoInfoVO video = new VideoInfoVO(title, "", title, "");
        video.setPlays(plays);
        video.setLikes(likes);
        video.setUpdated(new Date(updated));
        return video;
    }

    private static String order(List<VideoInfoVO> videos) {
        StringBuilder titles = new StringBuilder();
        for (VideoInfoVO video : videos) {
            titles.append(video.getTitle());
        }
        return titles.toString();
    }

    @Test
    public void sortMostRecentPopularAndFavouriteFirst() {
        List<VideoInfoVO> videos = Arrays.asList(
                video("a", 5, Integer.MIN_VALUE, 2000), video("b", Integer.MAX_VALUE, 3, 1000),
                video("c", -5, Integer.MAX_VALUE, 3000));
        // Newest update first: 3000, 2000, 1000 gives c, a, b.
        videos.sort(Constants.mostRecentComparator);
        assertEquals("cab", order(videos));
        // Most plays first: MAX_VALUE, 5, -5 gives b, a, c. A subtraction such as -5 minus
        // MAX_VALUE would wrap to a positive number and swap them.
        videos.sort(Constants.mostPopularComparator);
        assertEquals("bac", order(videos));
        // Most likes first: MAX_VALUE, 3, MIN_VALUE gives c, b, a.
        videos.sort(Constants.mostFavoriteComparator);
        assertEquals("cba", order(videos));
    }
}
