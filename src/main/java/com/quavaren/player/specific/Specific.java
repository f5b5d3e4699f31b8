package com.quavaren.player.specific;

/**
 * Values that differ per publisher build of the app.
 */
public class Specific {

	/**
	 * Project id sent with the package requests (Constants.PROJECT_ID).
	 */
	public static final String PROJECT_ID = "1";

	/**
	 * Landing page shown to a user with stored credentials.
	 */
	public static final String LANDING_PAGE_URL_USER_EXISTS = "https://www.reader.example/landing/user.html";

	// Dialog shown when a publication is not allowed for this user
	public static final String NOT_ALLOWED_TITLE = "Not available";
	public static final String NOT_ALLOWED_MESSAGE = "This publication is not included in your subscription.";
	public static final String NOT_ALLOWED_POSITIVE = "More info";
	public static final String NOT_ALLOWED_NEGATIVE = "Close";
	public static final String NOT_ALLOWED_LINK = "https://www.reader.example/subscriptions";

	// Dialog shown before the first start
	public static final String INITIAL_DIALOG_TITLE = "Welcome";
	public static final String INITIAL_DIALOG_MESSAGE = "The reader needs an internet connection to load your library.";
	public static final String INITIAL_DIALOG_POSITIVE = "Continue";
	public static final String INITIAL_DIALOG_NEGATIVE = "Exit";

	/**
	 * Google Play licence key of the publisher's app: placeholder, no real key.
	 */
	public static final String LICENSE_KEY = "PUBLISHER_LICENSE_KEY_PLACEHOLDER";
}
