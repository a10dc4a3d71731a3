/*
 * Callback that receives a string result and returns a string.
 */
package com.rensatra.eclear.OtherUtils;

public interface CallReturn {
	public String onCallCompleted(String result);
}
