package com.apptimize;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

class ViewUtils2 {

	@SuppressLint("NewApi")
	public static boolean isClipChildren(ViewGroup view){
		return view.getClipChildren();
	}
}
