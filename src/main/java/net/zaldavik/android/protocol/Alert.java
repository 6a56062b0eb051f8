package net.zaldavik.android.protocol;

public class Alert {

	public String type;
	public long time;
	public String uuid;
	public String familyId;
	public String message;
	public long sequence;
	public long id;
	public String msgType;
	public String memberName;

	/**
	 * Debug text only. sequence is not included in the output.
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
