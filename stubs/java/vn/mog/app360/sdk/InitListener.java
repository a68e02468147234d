// Stand-in for App360 SDK's InitListener (not served by any registry).
package vn.mog.app360.sdk;

public interface InitListener {
	void onSuccess();

	void onFailure(Exception e);
}
