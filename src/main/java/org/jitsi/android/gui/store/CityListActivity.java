/*
 * Lets the user pick a city. onCreate reads the raw city resource line by line into cityList,
 * shows the user's stored default city as the current one, and binds the list to a ListView.
 * Tapping a row returns that city to the caller in the "name" extra with RESULT_OK, while the back
 * button finishes without setting a result.
 */
package org.jitsi.android.gui.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jitsi.service.osgi.OSGiActivity;
import org.jitsi.yundian.meilifang.R;

/**
 * 选择城市：列出 R.raw.china_city 的城市（每行一个），点击后以 name 返回
 */
public class CityListActivity extends OSGiActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Holds the trimmed, non-empty lines in file order. The adapter is built on this same list, so
	 * each list position is also an index into it.
	 */
	private List<String> cityList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_list);
		findViewById(R.id.rl_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("选择城市");
		((TextView) findViewById(R.id.tv_curr_city)).setText("当前城市：" + getUserSp().getString("city_default", ""));
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.china_city), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				// Lines that are blank or only whitespace are skipped, so they never become
				// selectable rows.
				if (line.trim().length() > 0) {
					cityList.add(line.trim());
				}
			}
			reader.close();
		} catch (IOException e) {
			// After a read error the list keeps the lines read so far, and the screen still opens.
			e.printStackTrace();
		}
		ListView city_list = (ListView) findViewById(R.id.city_list);
		city_list.setAdapter(new ArrayAdapter<String>(this, R.layout.city_list_item, R.id.name, cityList));
		city_list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position can index cityList directly because the ArrayAdapter was built on this same
		// list.
		setResult(RESULT_OK, new Intent().putExtra("name", cityList.get(position)));
		finish();
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
