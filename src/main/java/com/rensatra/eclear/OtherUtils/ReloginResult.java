/*
 * Callback that receives the result string of one re-login attempt.
 */
package com.rensatra.eclear.OtherUtils;

// For Re-Login
public interface ReloginResult {
    void reloginResult(String result);
}
