package net.zaldavik.android.models;

/**
 * Marker row that the timeline and location history adapters put above each run of items that
 * share a date. It carries nothing: the adapters keep the label for each header themselves.
 */
public class DateHeader {

    public DateHeader() {
    }
}
