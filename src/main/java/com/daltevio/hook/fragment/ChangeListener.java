/*
 * A no-argument callback that ChannelFragment implements to reload the videos it shows.
 */
package com.daltevio.hook.fragment;

public interface ChangeListener {
    public void onChange();
}
