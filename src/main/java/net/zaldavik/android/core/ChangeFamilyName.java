package net.zaldavik.android.core;

/**
 * Holds the new family name for the rename request that FamilyInformationActivity sends; that
 * request runs while holding this class's lock.
 */
public class ChangeFamilyName {

	public String name;

	public ChangeFamilyName(String name) {
		this.name = name;
	}
}
