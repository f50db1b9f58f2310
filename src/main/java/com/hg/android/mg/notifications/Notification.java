package com.hg.android.mg.notifications;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * A notification MoreGames.Notifications may show to the user at a launch. It is open until it
 * closes itself for good; an open one counts launches and tells when it is due. Its state lives
 * in the preferences handed to init, under keys prefixed by its name.
 */
public abstract class Notification {

	/** the prefix of this notification's preference keys */
	private final String name;

	/** closed notifications are neither counted nor shown */
	private boolean closed = false;

	/** the preferences handed to init, where changes made later are stored */
	private SharedPreferences preferences;

	protected Notification(String name) {
		this.name = name;
	}

	/**
	 * Restores the state from the preferences and keeps them for storing later changes. With
	 * nothing stored yet, the notification is set up as at the first start and stored.
	 */
	public void init(SharedPreferences prefs) {
		preferences = prefs;
		if (prefs.contains(key("closed"))) {
			closed = prefs.getBoolean(key("closed"), false);
			readState(prefs);
		} else {
			setup();
			writeConfig(prefs);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Resets to the state of the first start: open, and counting from now. Subclasses reset
	 * their own state too and call this.
	 */
	public void setup() {
		closed = false;
	}

	/**
	 * Stores the state in the preferences.
	 */
	public void writeConfig(SharedPreferences prefs) {
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(key("closed"), closed);
		writeState(e);
		e.commit();
	}

	/**
	 * Closes the notification for good and stores that.
	 */
	protected void close() {
		closed = true;
		store();
	}

	/**
	 * Stores the state in the preferences handed to init, if init has run.
	 */
	protected void store() {
		if (preferences != null) {
			writeConfig(preferences);
		}
	}

	/**
	 * @return the preference key of the given attribute of this notification
	 */
	protected String key(String attribute) {
		return name + "." + attribute;
	}

	/** Restores the subclass' state from the preferences. */
	protected abstract void readState(SharedPreferences prefs);

	/** Puts the subclass' state into the editor; the caller commits. */
	protected abstract void writeState(SharedPreferences.Editor e);

	/**
	 * Counts one launch of the app, and stores it.
	 */
	public abstract void updateCounters();

	/**
	 * @return whether the notification is due to be displayed now
	 */
	public abstract boolean onRequestNotification();

	/**
	 * @return whether the notification may be displayed now even if it is not due
	 */
	public abstract boolean onRequestForcedNotification();

	/**
	 * Shows the notification to the user. May be called from any thread.
	 */
	public abstract void display(Activity activity);
}
