// Stand-in for App360 SDK's SessionManager (not served by any registry): keeps the current session,
// made on this device without App360's server.
package vn.mog.app360.sdk.scopedid;

import java.util.UUID;

public class SessionManager {
	private static SessionService.Session sCurrent;

	public interface SessionCallback {
		void onSuccess();

		void onFailure(Exception e);
	}

	public static SessionService.Session getCurrentSession() {
		return sCurrent;
	}

	/** Makes a session for the scoped id, or for a new anonymous user when it is null. */
	public static void createSession(String scopedId, SessionCallback callback) {
		sCurrent = new SessionService.Session(new ScopedUser(scopedId != null ? scopedId
				: UUID.randomUUID().toString()));
		callback.onSuccess();
	}
}
