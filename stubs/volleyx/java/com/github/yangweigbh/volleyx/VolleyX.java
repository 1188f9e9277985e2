/*
 * Stand-in for VolleyX (com.github.yangweigbh.volleyx), a small library that turns Volley
 * requests into RxJava 1 Observables, which no package registry serves. Written from this app's
 * callers: init(Context), from(Request<String>) and the shared DEFAULT_REQUESTQUEUE.
 */
package com.github.yangweigbh.volleyx;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

public class VolleyX {
    /** The queue every from() sends through. Callers may stop() it; the next init() restarts it. */
    public static RequestQueue DEFAULT_REQUESTQUEUE;

    private static volatile boolean running;

    /**
     * Leaves DEFAULT_REQUESTQUEUE running: builds it on first use (as Volley.newRequestQueue
     * does, with a disk cache and HurlStack), and starts it again if it was stopped since.
     */
    public static synchronized void init(Context context) {
        if (DEFAULT_REQUESTQUEUE == null) {
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            DEFAULT_REQUESTQUEUE = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack())) {
                @Override
                public void start() {
                    super.start();
                    running = true;
                }

                @Override
                public void stop() {
                    running = false;
                    super.stop();
                }
            };
        }
        if (!running) {
            DEFAULT_REQUESTQUEUE.start();
        }
    }

    /**
     * Each subscription sends a new copy of request (a Volley request cannot be queued twice, and
     * retry() subscribes again): same method and url, and headers, body, content type, priority
     * and retry policy read from request when Volley needs them. The response body is parsed as a
     * StringRequest does, emitted once, then the observable completes; a failure ends it with the
     * VolleyError. Unsubscribing cancels the copy.
     */
    public static Observable<String> from(final Request<String> request) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                final StringRequest copy = new StringRequest(request.getMethod(), request.getUrl(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                subscriber.onError(error);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return request.getHeaders();
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        return request.getBody();
                    }

                    @Override
                    public String getBodyContentType() {
                        return request.getBodyContentType();
                    }

                    @Override
                    public Priority getPriority() {
                        return request.getPriority();
                    }

                    @Override
                    public RetryPolicy getRetryPolicy() {
                        return request.getRetryPolicy();
                    }
                };
                copy.setShouldCache(request.shouldCache());
                subscriber.add(Subscriptions.create(copy::cancel));
                DEFAULT_REQUESTQUEUE.add(copy);
            }
        });
    }
}
