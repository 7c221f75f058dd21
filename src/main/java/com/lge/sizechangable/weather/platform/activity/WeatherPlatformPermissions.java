/*
 * Activity that, when created, passes WeatherPlatform.sPermissions and a new NoticeUiDeveloper to
 * NoticeUIHelper.requestNoticeMessage and does nothing else itself.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lge.sizechangable.weather.platform.service.WeatherPlatform;
import com.lge.sizechangable.weather.platform.util.NoticeUiDeveloper;
import com.lge.support.noticeui.NoticeUIHelper;

public class WeatherPlatformPermissions  extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NoticeUIHelper.requestNoticeMessage(this,
				WeatherPlatform.sPermissions, 
				new NoticeUiDeveloper());

	}

}
