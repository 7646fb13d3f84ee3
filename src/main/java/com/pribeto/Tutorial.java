/*
 * Walks the user through a ViewPager tutorial whose next buttons jump to positions 1, 2 and 3.
 * Both skip and done store tutorial_done as true in the app's private shared preferences and then
 * finish. Each start opens a Flurry session and logs a Tutorial page view, and each stop ends that
 * session.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pribeto.adapters.TutorialPagerAdapter;
import com.pribeto.handheld_20131127.R;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class Tutorial extends Activity {

	TutorialPagerAdapter adapter;
	ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		adapter = new TutorialPagerAdapter();
		
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(adapter);
		// The pager always opens on the first page.
		pager.setCurrentItem(0);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// This session start is paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_id));
		
		HashMap<String,String> flurryParams = new HashMap<String,String>();
		flurryParams.put("page_name", "Tutorial");
		FlurryAgent.logEvent("PageView",flurryParams);
		FlurryAgent.onPageView();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public void skip_clicked(View v)
	{
		SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("tutorial_done", true);
		// commit writes synchronously, so the flag is saved before finish closes the screen.
		editor.commit();
		
		finish();
	}
	
	public void next1_clicked(View v)
	{
		pager.setCurrentItem(1);
	}
	
	public void next2_clicked(View v)
	{
		pager.setCurrentItem(2);
	}
	
	public void next3_clicked(View v)
	{
		pager.setCurrentItem(3);
	}
	
	/**
	 * Makes the same preference write as skip_clicked, so either path marks the tutorial as seen.
	 */
	public void done_clicked(View v)
	{
		SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_prefs), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("tutorial_done", true);
		editor.commit();
		
		finish();
	}
}
