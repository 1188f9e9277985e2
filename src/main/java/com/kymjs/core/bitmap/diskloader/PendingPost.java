/*
 * Keeps a shared pool of holders, each pairing a request config with a callback, so holders are
 * reused instead of allocated each time. obtainPendingPost takes the most recently released holder
 * and overwrites its fields, or allocates a new one when the pool is empty. releasePendingPost
 * clears the link field and puts the holder back, up to a cap. Both synchronize on the pool list,
 * so calls from different threads do not interleave.
 */
package com.kymjs.core.bitmap.diskloader;

import com.kymjs.core.bitmap.client.BitmapRequestConfig;
import com.kymjs.rxvolley.client.HttpCallback;

import java.util.ArrayList;
import java.util.List;

final class PendingPost {

    private final static List<PendingPost> pendingPostPool = new ArrayList<>();

    BitmapRequestConfig config;
    HttpCallback callback;
    PendingPost next;

    private PendingPost(BitmapRequestConfig config, HttpCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    static PendingPost obtainPendingPost(
            BitmapRequestConfig config, HttpCallback callback) {
        synchronized (pendingPostPool) {
            int size = pendingPostPool.size();
            if (size > 0) {
                // Taking from the end of the ArrayList avoids shifting the remaining elements.
                PendingPost pendingPost = pendingPostPool
                        .remove(size - 1);
                pendingPost.config = config;
                pendingPost.callback = callback;
                pendingPost.next = null;
                return pendingPost;
            }
        }
        // Allocation happens outside the lock because it touches no shared state.
        return new PendingPost(config, callback);
    }

    static void releasePendingPost(PendingPost pendingPost) {
        // Cleared before pooling so a reused holder does not keep a reference to its old
        // neighbour.
        pendingPost.next = null;
        synchronized (pendingPostPool) {
            // Don't let the pool grow indefinitely
            if (pendingPostPool.size() < 1000) {
                pendingPostPool.add(pendingPost);
            }
        }
    }
}
