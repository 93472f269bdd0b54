/*
 * Describes an ad slot by app id, app sign, slot id, slot type and a task type number. A Slot is
 * built through the nested Builder, whose constructor copies each field once. After that, Slot and
 * Builder are separate, so later changes to the Builder don't reach a Slot already built. Every
 * field stays public and mutable afterwards through its setter.
 */
package com.midevio.ads.task;

public class Slot {
    public String appId;
    public String appsign;
    public String slotId;
    public String slotType;
    /**
     * Defaults to 1; the Builder holds the same default, so a built Slot keeps 1 unless the
     * Builder's public field or setTaskType changes it.
     */
    public int taskType=1;
    public String getAppId() {
        return appId;
    }

    public String getAppsign() {
        return appsign;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getSlotType() {
        return slotType;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppsign(String appsign) {
        this.appsign = appsign;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setSlotType(String slotType) {
        this.slotType = slotType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public Slot(Builder builder) {
        appId = builder.appId;
        appsign = builder.appsign;
        slotId = builder.slotId;
        slotType = builder.slotType;
        taskType = builder.taskType;
    }

    /**
     * Fluent setters for the four strings; taskType has no fluent setter and can only be set by
     * assigning the Builder's public field.
     */
    public static class Builder{
        public String appId;
        public String appsign;
        public String slotId;
        public String slotType;
        public int taskType = 1;
        public Builder appId(String val){
            this.appId=val;
            return this;
        }
        public Builder appsign(String val){
            this.appsign=val;
            return this;
        }
        public Builder slotId(String val){
            this.slotId=val;
            return this;
        }
        public Builder slotType(String val){
            this.slotType=val;
            return this;
        }
        /**
         * Each call creates a new Slot from the Builder's current values, so one Builder can
         * produce several Slots.
         */
        public Slot builder(){
            return new Slot(this);
        }
    }

}
