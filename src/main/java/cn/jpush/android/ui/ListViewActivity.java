/*
 * Builds a two-column grid of the item list from a serialized NotificationCallback extra named
 * "body", and leaves the activity without content when there is no intent.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import cn.jpush.android.data.NotificationCallback;

import java.util.List;

public class ListViewActivity extends Activity {

	private NotificationCallback body;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (null == getIntent()) {
			return;
		}
		
		body = (NotificationCallback) getIntent().getSerializableExtra("body");
		
		final ListViewActivity activity = this;
		GridView gridView = new GridView(activity.getApplicationContext());
		gridView.setNumColumns(2);
			
		// The same list object backs both the adapter and the click listener.
		List list = body.items;
		MessageAdapter adapter = new MessageAdapter(activity, Integer.MIN_VALUE, list);
		gridView.setAdapter(adapter);
			
		gridView.setOnItemClickListener(new MessageClickListener(activity, list));
		activity.setContentView(gridView);
	}
	
	
}
