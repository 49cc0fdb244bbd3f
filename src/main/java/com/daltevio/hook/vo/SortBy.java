package com.daltevio.hook.vo;

public enum SortBy {
    /**
     * The first three have matching Most*Comparator classes in utils.
     */
    MostPopular, MostFavorite, MostRecent, WatchLater
}
