/*
 * An empty class with no fields or methods.
 */
package net.zaldavik.android.protocol;

public class BaseRequestXml {

}
