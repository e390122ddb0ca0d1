/*
 * Application entry activity that adds no behaviour to its parent's onCreate.
 */
package com.obvanex.appcloud.app_appdiy3839;

import android.os.Bundle;

import com.obvanex.appcloud.activity.AppcloudMainActivity;

public class AppMain extends AppcloudMainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
