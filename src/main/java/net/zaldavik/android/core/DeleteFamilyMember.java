package net.zaldavik.android.core;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.protocol.DeleteMemberRequest;

/**
 * Removes one member from a family on the server; the own uuid means leaving the family. The
 * callers check the admin password first when it is someone else, and do the local clean-up.
 */
public class DeleteFamilyMember {

	private final String memberId;
	private final String familyId;

	/**
	 * The member is removed from the active family.
	 */
	public DeleteFamilyMember(String memberId) {
		this(memberId, Config.getFamilyId());
	}

	public DeleteFamilyMember(String memberId, String familyId) {
		this.memberId = memberId;
		this.familyId = familyId;
	}

	/**
	 * Returns the status code: 200 = removed, the HTTP status when it is not 200, -1 on an
	 * exception. Nothing is changed locally.
	 */
	public final int deleteMember() {
		int result = -1;
		try {
			DeleteMemberRequest request = new DeleteMemberRequest();
			request.familyId = familyId;
			request.authId = Config.getString("authid");
			request.members.add(memberId);
			String content = request.toJson();

			String url = "https://api.service.example/family/api/deviceprofile/deletemember";
			result = new JsonPost("DeleteMember").send(url, content, "member : " + memberId + ", familyid : " + familyId);
		} catch (Exception e) {
			result = JsonPost.failed(e);
		}
		return result;
	}
}
