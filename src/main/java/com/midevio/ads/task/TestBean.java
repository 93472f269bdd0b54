/*
 * Gson target that keeps only task_uuid from the reply's data object and ignores its other keys.
 */
package com.midevio.ads.task;

/**
 * Reply of task/add_test: {"data":{"task_uuid":"..."}}.
 */
public class TestBean {

    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        public String task_uuid;

        public String getTask_uuid() {
            return task_uuid;
        }
    }
}
