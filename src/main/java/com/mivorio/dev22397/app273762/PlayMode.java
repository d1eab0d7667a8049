/*
 * Whether an episode is streamed or first downloaded into the cache.
 */
package com.mivorio.dev22397.app273762;

/**
 * How Play plays an episode: streamed, or downloaded into the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
