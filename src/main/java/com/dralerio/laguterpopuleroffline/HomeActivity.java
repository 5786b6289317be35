/*
 * Builds its screen in code with no layout. onCreate resolves each title from its string resource
 * into a plain list adapter, and a tap starts the activity at the same position.
 */
package com.dralerio.laguterpopuleroffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the tapped one. It is the
 * screens' parent for Up (R.array.activity_000_classes).
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * SCREENS and TITLES are parallel arrays. Entry i of one must match entry i of the other,
	 * since the tapped list position picks the class to start.
	 */
	private static final Class<?> [] SCREENS = { Audio581100.class, Audio581106.class, Audio597477.class };

	private static final int [] TITLES = { R.string.Audio581100_activity_title, R.string.Audio581106_activity_title,
			R.string.Audio597477_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String [] titles = new String[TITLES.length];

		for(int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		startActivity(new Intent(this, SCREENS[position]));
	}
}
