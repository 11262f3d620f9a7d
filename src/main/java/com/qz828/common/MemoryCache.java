/*
 * Keeps bitmaps in memory by string id behind soft references, so the garbage collector may drop
 * any of them and get then returns null.
 */
package com.qz828.common;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    /**
     * Access order only reorders entries; nothing evicts by size, so entries leave only through
     * clear.
     */
    private Map<String, SoftReference<Bitmap>> cache=Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<Bitmap>>(10, 1.5f, true));//Last argument true for LRU ordering

    public Bitmap get(String id){
        SoftReference<Bitmap> ref=cache.get(id);
        if(ref==null)
            return null;
        return ref.get();
    }

    public void put(String id, Bitmap bitmap){
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        cache.clear();
    }
}
