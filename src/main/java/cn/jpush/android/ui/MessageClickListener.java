/*
 * Handles a tap on an adapter row. The item at the tapped position must be a UrlMessage; its URL
 * is checked, the open is reported to the service, and a view intent starts the browser.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import cn.jpush.android.data.NetworkUtil;
import cn.jpush.android.data.UrlMessage;
import cn.jpush.android.service.ServiceInterface;

import java.util.List;

/**
 * Opens a tapped item (a UrlMessage) in the browser and reports it as opened.
 */
class MessageClickListener implements AdapterView.OnItemClickListener {

    final Activity activity;
    final List items;

    MessageClickListener(Activity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UrlMessage item = (UrlMessage) items.get(position);
        // An invalid URL ends the tap with no report and no intent.
        if (!NetworkUtil.isValidUrl(item.url)) {
            return;
        }
        // The report comes before the start, so the open is reported even if starting the activity
        // then fails.
        ServiceInterface.reportAction(item.messageId, 1000, activity);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
