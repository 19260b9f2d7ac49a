/*
 * Plain data holder for one meal: name, price text and additions.
 */
package de.tum.mw.fsmb.provider.handler.model;

public class Meal {
    public String name;
    public String price;
    public String[] additions;
}
