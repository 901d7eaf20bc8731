/*
 * Holds one work record, filled field by field from the record table.
 */
package com.galvetix.msoluciona.Model;

public class Record {
    public String client;
    public String client_name;
    public String comment;
    public String entry;
    public String exit;
    public String id;
    public boolean isLocal;
    public String worker;
}
