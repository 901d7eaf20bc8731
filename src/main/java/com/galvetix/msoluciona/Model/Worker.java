/*
 * Holds the logged-in worker's id, number and name.
 */
package com.galvetix.msoluciona.Model;

public class Worker {
    public String id;
    public String number;
    public String name;
}
