/*
 * Holds a tab's tag, its class and its argument Bundle; the constructor leaves fragment null.
 */
package com.rensatra.eclear.Component;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class TabInfo {
	public String tag;
	public Class clss;
	public Bundle args;
	public Fragment fragment;

	public TabInfo(String tag, Class clazz, Bundle args) {
		this.tag = tag;
		this.clss = clazz;
		this.args = args;
	}

}
