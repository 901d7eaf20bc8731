/*
 * Stand-in for Google Play services' periodic task (no registry here serves it): the task that
 * GcmNetworkManager runs every period seconds, built with the Builder members the app calls.
 */
package com.google.android.gms.gcm;

public class PeriodicTask {

    final Class<? extends GcmTaskService> service;
    final String tag;
    final boolean updateCurrent;
    final long period;

    private PeriodicTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        updateCurrent = builder.updateCurrent;
        period = builder.period;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private boolean updateCurrent;
        private long period;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setPeriod(long period) {
            this.period = period;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
