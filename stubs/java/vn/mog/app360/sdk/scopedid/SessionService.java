// Stand-in for App360 SDK's SessionService (not served by any registry): its Session type.
package vn.mog.app360.sdk.scopedid;

public class SessionService {
	public static class Session {
		final ScopedUser user;

		Session(ScopedUser user) {
			this.user = user;
		}

		@Override
		public String toString() {
			return "Session[" + user + "]";
		}
	}
}
