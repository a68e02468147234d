// Stand-in for App360 SDK's ScopedUser (not served by any registry): the user of the current
// session.
package vn.mog.app360.sdk.scopedid;

public class ScopedUser {
	final String scopedId;

	ScopedUser(String scopedId) {
		this.scopedId = scopedId;
	}

	public static ScopedUser getCurrentUser() {
		SessionService.Session session = SessionManager.getCurrentSession();
		return session == null ? null : session.user;
	}

	@Override
	public String toString() {
		return "ScopedUser[" + scopedId + "]";
	}
}
