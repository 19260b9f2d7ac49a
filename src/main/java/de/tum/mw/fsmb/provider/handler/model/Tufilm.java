/*
 * Gson target for one feed film entry; TufilmHandler copies each field into its table, treating
 * date as seconds.
 */
package de.tum.mw.fsmb.provider.handler.model;

public class Tufilm {
    public int uid;
    public String title;
    public String description;
    public int date;
    public String link;
    public String location;
    public String youtubeId;
    public String imageUrl;
}
