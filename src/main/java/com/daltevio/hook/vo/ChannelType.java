/*
 * Marks a video list as viewing history or a regular channel.
 */
package com.daltevio.hook.vo;

public enum ChannelType {history, channel}
