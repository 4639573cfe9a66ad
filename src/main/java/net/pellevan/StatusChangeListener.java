/*
 * Callback interface with one method, statusChanged, taking no arguments.
 */
package net.pellevan;

public interface StatusChangeListener {

	public void statusChanged();
}
