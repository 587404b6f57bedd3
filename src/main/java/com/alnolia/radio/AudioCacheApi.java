package com.alnolia.radio;

/**
 * The audio cache as bound clients see it; AudioCacheService implements it.
 */
public interface AudioCacheApi {
}
