/*
 * Callback interface with a single logout method taking no arguments and returning nothing.
 */
package com.rensatra.eclear.OtherUtils;

public interface Logout {
	abstract void logout();
}
