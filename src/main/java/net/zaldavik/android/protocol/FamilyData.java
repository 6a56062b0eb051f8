/*
 * Holds per-family settings as strings; statuses default to "-1", notify and sound to "0".
 */
package net.zaldavik.android.protocol;

public class FamilyData {

	public String familyName = "";
	public String memberStatus = "-1";
	public String placeStatus = "-1";
	public String alertStatus = "-1";
	public String notifyEnabled = "0";
	public String soundEnabled = "0";
	public String precision = "3";
	public String frequency = "2";

}
