package net.zaldavik.android.protocol;

/**
 * One location fix of a member, every value kept as the string the server sent. The parsers fill
 * it from the keys "uuid" (memberId), "familyid", "lat", "long", "range" (accuracy, metres),
 * "speed", "battery" (percent), "charging" (isCharging), "CNT" (count) and "time" (epoch ms).
 * A key that is missing leaves its field null.
 */
public class Location {

	public String memberId;
	public String familyId;
	public String latitude;
	public String longitude;
	public String accuracy;
	public String speed;
	public String battery;
	public String isCharging;
	public String count;
	public String time;

	public final String getmMemberId() {
		return memberId;
	}

	public final String getmFamilyId() {
		return familyId;
	}

	public final String getmLatitude() {
		return latitude;
	}

	public final String getmLongitude() {
		return longitude;
	}

	public final String getmAccuracy() {
		return accuracy;
	}

	public final String getmSpeed() {
		return speed;
	}

	public final String getmBatteryPercentage() {
		return battery;
	}

	public final String getmChargingType() {
		return isCharging;
	}

	public final String getmCNT() {
		return count;
	}

	public final String getmTime() {
		return time;
	}
}
