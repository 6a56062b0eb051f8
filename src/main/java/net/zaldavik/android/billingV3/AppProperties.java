/*
 * Declares a class with no fields and no behavior beyond its no-argument constructor.
 */
package net.zaldavik.android.billingV3;

public class AppProperties {
    public AppProperties() {
    }
}
