package cn.jpush.android.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.jpush.android.data.NotificationCallback;

import java.util.List;

/**
 * Shows each item of a message (a NotificationCallback) by its text; the views are built in code,
 * so the layout resource is not used.
 */
final class MessageAdapter extends ArrayAdapter {

    MessageAdapter(Context context, int resource, List items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setPadding(10, 20, 10, 20);
        view.setText(((NotificationCallback) getItem(position)).messageContent);
        return view;
    }
}
