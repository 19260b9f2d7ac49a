/*
 * Plain data holder for one event with tags, times, full-day flag and location.
 */
package de.tum.mw.fsmb.provider.handler.model;

public class Event {
    public String[] tags;
    public String title;
    public String description;
    public int eventStart;
    public int eventEnd;
    public boolean fullDay;
    public String location;
}
