/*
 * Gson target for the empty check; is_empty stays false when the key is absent.
 */
package com.midevio.ads.task;

/**
 * Reply of user/task: {"data":{"is_empty":true}}.
 */
public class EmptyBean {

    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        public boolean is_empty;
    }
}
