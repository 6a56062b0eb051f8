package net.zaldavik.android.core;

/**
 * Looks up the family that already lists a member under this member e-mail (typed or taken from
 * the account picker). A 200 means the server has put this device in that family; the callers
 * then log in (Authorize type 3) or fetch the members.
 */
public class AutoFamilyDetails {

	private final String memberEmailId;

	public AutoFamilyDetails(String memberEmailId) {
		this.memberEmailId = memberEmailId;
	}

	/**
	 * Returns the status code: 200 = family found, the HTTP status when it is not 200, -1 on an
	 * exception. Nothing is stored locally.
	 */
	public final int fetchFamilyDetails() {
		int result = -1;
		try {
			String content = EmailVerification.body(memberEmailId);

			String url = "https://api.service.example/family/api/authorize/autofamily";
			result = new JsonPost("AutoFamilyDetails").send(url, content, "content : " + content);
		} catch (Exception e) {
			result = JsonPost.failed(e);
		}
		return result;
	}
}
