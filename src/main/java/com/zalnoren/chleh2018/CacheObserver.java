package com.zalnoren.chleh2018;

/**
 * Something that watches the audio cache; the screen only keeps a field of this type.
 */
public interface CacheObserver {
}
