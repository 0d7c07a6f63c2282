/* Stand-in for the netroid HTTP library: disk cache settings only (nothing is cached).
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid.cache;

import java.io.File;

public class DiskCache {

    private final File mRootDirectory;
    private final int mMaxCacheSizeInBytes;

    public DiskCache(File rootDirectory, int maxCacheSizeInBytes) {
        mRootDirectory = rootDirectory;
        mMaxCacheSizeInBytes = maxCacheSizeInBytes;
    }
}
