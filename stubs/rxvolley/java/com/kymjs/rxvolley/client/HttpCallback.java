/*
 * Stand-in for HttpCallback of the RxVolley library (com.kymjs), which no package registry
 * serves. Only the type is needed: PendingPost stores one and calls none of its members.
 */
package com.kymjs.rxvolley.client;

public class HttpCallback {
}
