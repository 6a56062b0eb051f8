/*
 * An empty response type with no fields or parsing.
 */
package net.zaldavik.android.protocol;

class AddPlaceResponse {
    public AddPlaceResponse() {}
}
