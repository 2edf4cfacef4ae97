/*
 * Holds a Context with a public canGoBack flag that starts false.
 */
package cn.solviza.inn.common;

import android.content.Context;

public class ContextHolder {
	Context context = null;
	public boolean canGoBack = false;

	public ContextHolder(Context context) {
		this.context = context;
	}
}
