/*
 * Holds one alert about a family member, with plain getters and setters and a toString for
 * logging.
 */
package net.zaldavik.android.protocol;

public class Alert {

	public String type;
	/**
	 * time, sequence and id are 0 until set, and the string fields are null.
	 */
	public long time;
	public String uuid;
	public String familyId;
	public String message;
	/**
	 * Stored and exposed through its accessors but left out of toString.
	 */
	public long sequence;
	public long id;
	public String msgType;
	public String memberName;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getmsgType() {
		return msgType;
	}

	public void setmsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberame(String memberName) {
		this.memberName = memberName;
	}

	/**
	 * Output order is type, uuid, familyId, memberName, time, message, msgType, id; an unset
	 * string prints as null, for example "type : null, uuid : u1, ...".
	 */
	@Override
	final public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("type : " + type);
		sb.append(", uuid : " + uuid);
		sb.append(", familyId : " + familyId);
		sb.append(", memberName : " + memberName);
		sb.append(", time : " + time);
		sb.append(", message : " + message);
		sb.append(", msgType : " + msgType);
		sb.append(", id : " + id);
		return sb.toString();
	}

}
