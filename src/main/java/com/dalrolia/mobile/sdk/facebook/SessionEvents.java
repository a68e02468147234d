/*
 * Static registry of Facebook session listeners: code adds listeners here, and each fire method
 * calls every listener of its kind in the order added, on the caller's thread.
 */
package com.dalrolia.mobile.sdk.facebook;

import java.util.LinkedList;

/** Tells the listeners added here about Facebook sign-in and logout. */
public class SessionEvents {
	/**
	 * Nothing here removes a listener, so each one added stays for the life of the process.
	 */
	private static final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
