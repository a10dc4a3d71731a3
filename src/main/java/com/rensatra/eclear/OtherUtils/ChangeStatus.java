/*
 * Enumerates three states, UNCHANGED, HIGH and LOW, with no data.
 */
package com.rensatra.eclear.OtherUtils;

public enum ChangeStatus {
	UNCHANGED, HIGH, LOW
}
