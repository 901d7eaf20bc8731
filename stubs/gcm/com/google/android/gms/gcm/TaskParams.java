/*
 * Stand-in for Google Play services' task parameters (no registry here serves it): the tag of the
 * task being run.
 */
package com.google.android.gms.gcm;

public class TaskParams {

    final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }
}
