/*
 * Plain data holder for one departure: type, time, line and destination.
 */
package de.tum.mw.fsmb.provider.handler.model;

public class Departure {
    public String type;
    public int time;
    public String line;
    public String destination;
}
