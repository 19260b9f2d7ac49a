/*
 * Plain data holder for one day: number, link, opening time and meals.
 */
package de.tum.mw.fsmb.provider.handler.model;

public class DayMenu {
    public int day;
    public String link;
    public String openingTime;
    public Meal[] meals;
}
