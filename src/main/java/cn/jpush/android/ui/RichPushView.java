/*
 * Builds a full-screen card for a rich push notification entirely in code, without XML: a title
 * bar with icon and title, a scrolling body of detail lines, a caption, a message, a banner image
 * and a bar with two buttons. The constructor creates the whole view tree once, and the public
 * setters then fill, show or hide the parts by checking emptiness. showWebPage swaps the scrolling
 * body for a WebView. Icons and banners come from a local file path or, failing that, a URL
 * fetched on a LoadImageThread started by loadImageAsync. Asset names and fixed labels are looked
 * up by index in the table built when the class loads.
 */
package cn.jpush.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.data.NetworkUtil;
import cn.jpush.android.data.NotificationCallback;
import cn.jpush.android.core.NotificationInfo;

import java.io.IOException;
import java.util.Random;

public final class RichPushView extends LinearLayout {
	/**
	 * Filled once at class load. Each index has one fixed use: asset file names (8 to 11), labels
	 * (5, 6, 7, 12, 13), format patterns (0, 4, 14) and the web-view settings and bridge name (1,
	 * 2, 3).
	 */
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			// The decoded array keeps the same order as the literals, so the index constants used
			// below depend on this ordering.
			strings[index] = decode(encoded[index]);
		}
	}

	// Reverses the XOR obfuscation of the string literals above
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with one of five keys picked by its position modulo 5, so
			// positions 0 and 5 share a key. XOR is its own inverse, so the same routine would
			// encode as well.
			switch (i % 5) {
			case 0:
				key = 90;
				break;
			case 1:
				key = 109;
				break;
			case 2:
				key = 59;
				break;
			case 3:
				key = 113;
				break;
			default:
				key = 42;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal decoded strings share a single instance.
		return new String(chars).intern();
	}

	/**
	 * Tile images for the small image row built by addImageRow. Either stays null if its asset
	 * cannot be opened.
	 */
	private Bitmap tileBitmap = null;
	private Bitmap altBitmap = null;
	/**
	 * placement pattern index
	 */
	private int styleIndex = 0;
	/**
	 * The context that every child view is created with. WebJsBridge casts it to Activity, so
	 * showWebPage needs an activity context when given a file URL.
	 */
	private Context context;
	private int screenWidth;
	private float density;
	private LinearLayout rootLayout;
	private LinearLayout titleBar;
	private LinearLayout contentLayout;
	private ScrollView scrollView;
	private LinearLayout buttonBar;
	private LinearLayout imageLayout;
	private LinearLayout extraLayout;
	private TextView titleView;
	private TextView firstDetailView;
	private TextView secondDetailView;
	private TextView thirdDetailView;
	private TextView messageView;
	private TextView captionView;
	private TextView headerView;
	private Button leftButton;
	private Button rightButton;
	/**
	 * The icon and banner views are package-visible. RichPushHandler and LoadImageThread are
	 * handed this view and may reach them.
	 */
	ImageView iconView;
	ImageView bannerView;
	Bitmap iconBitmap;
	Bitmap bannerBitmap;
	Handler handler = new RichPushHandler(this);
	private WebView webView;
	/**
	 * Each row picks the two extra tiles in addImageRow: 0 means tileBitmap and 1 means altBitmap.
	 * The constructor picks one row at random.
	 */
	int patterns[][] = { { 0, 0 }, { 1, 1 }, { 0, 1 }, };
	private NotificationCallback message;

	public RichPushView(Context context, NotificationCallback message) {
		super(context, null);
		this.context = context;
		this.message = message;
		screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
		density = this.context.getResources().getDisplayMetrics().density;

		// Both assets share one try block. If the first open throws, altBitmap is never attempted
		// and both stay null. The failure is swallowed, so the view is still built.
		try {
			tileBitmap = BitmapFactory.decodeStream(this.context.getAssets()
					.open(strings[11]));
			altBitmap = BitmapFactory.decodeStream(this.context.getAssets()
					.open(strings[9]));
		} catch (IOException e) {

		}

		Random random = new Random();
		// nextInt(3) yields 0, 1 or 2, one value for each row of patterns.
		styleIndex = random.nextInt(patterns.length);
		LayoutParams param;
		LayoutParams childParam;
		LayoutParams headerParam;
		// Set up main RichPushView
		{
			param = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			this.setLayoutParams(param);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setPadding(5, 5, 5, 5);
		}
		// Set up RichPush content
		{
			// Root layout
			{
				rootLayout = new LinearLayout(this.context);
				rootLayout.setOrientation(LinearLayout.VERTICAL);
				rootLayout.setGravity(Gravity.CENTER);
				rootLayout.setPadding(1, 1, 1, 1);
				rootLayout.setBackgroundColor(Color.rgb(117, 117, 117));
				// The first param object, which fills the parent both ways, belongs to rootLayout
				// from here on. Every later section builds a fresh LayoutParams instead of
				// changing this one.
				this.addView(rootLayout, param);
			}
			// A fixed 75-pixel height, not scaled by density. The 72 by 72 icon below is also in
			// raw pixels.
			param = new LayoutParams(LayoutParams.FILL_PARENT, 75);
			// Title bar with icon & title
			{
				titleBar = new LinearLayout(this.context);
				titleBar.setBackgroundColor(Color.rgb(0, 160, 200));
				titleBar.setPadding(5, 5, 5, 5);
				titleBar.setOrientation(LinearLayout.HORIZONTAL);
				titleBar.setGravity(Gravity.CENTER);
				rootLayout.addView(titleBar, param);

				childParam = new LayoutParams(72, 72);
				// Icon
				iconView = new ImageView(this.context);
				iconView.setScaleType(ImageView.ScaleType.FIT_XY);
				// This default icon from the assets stays in place until showIcon replaces it. A
				// missing asset leaves the view empty.
				try {
					Bitmap icon = BitmapFactory
							.decodeStream(this.context.getAssets().open(
									strings[10]));
					if (icon != null) {
						iconView.setImageBitmap(icon);
					}
				} catch (IOException e) {

				}

				titleBar.addView(iconView, childParam);

				childParam = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				// Title
				titleView = new TextView(this.context);
				titleView.setMaxEms(10);
				titleView.setMaxLines(1);
				titleView.setSingleLine(true);

				titleView.setTextColor(Color.BLACK);
				titleView.setPadding(15, 0, 0, 0);
				titleView.setTextSize(20);

				titleBar.addView(titleView, childParam);
			}
			param = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			// ScrollView for content
			{
				scrollView = new ScrollView(this.context);
				// Weight 1 makes the scroll area take all the height left over between the title
				// bar and the button bar.
				param.weight = 1;
				rootLayout.addView(scrollView, param);
			}
			param = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Content layout
			{
				contentLayout = new LinearLayout(this.context);
				contentLayout.setOrientation(LinearLayout.VERTICAL);

				scrollView.addView(contentLayout, param);
			}
			param = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Here headerView and captionView share one LayoutParams object. The 1-pixel top
			// margin set next applies to both, and any later change to it affects both.
			headerParam = param;
			// Section header
			{
				param.setMargins(0, 1, 0, 0);

				headerView = new TextView(this.context);
				headerView.setPadding(20, 5, 0, 5);
				headerView.setBackgroundColor(Color.rgb(229, 229, 229));
				headerView.setText(strings[6]);
				headerView.setTextColor(Color.BLACK);
				headerView.setTextSize(15);

				contentLayout.addView(headerView, param);
			}
			param = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Details area
			{
				param.setMargins(0, 1, 0, 0);

				LinearLayout inside = new LinearLayout(this.context);
				inside.setBackgroundColor(Color.rgb(247, 248, 249));
				inside.setGravity(Gravity.CENTER);
				contentLayout.addView(inside, param);

				// All three detail lines share one wrap-content LayoutParams.
				childParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				LayoutParams extraParam = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				// Weight 1 lets the details column take the spare width next to extraLayout.
				// extraLayout has its own unweighted params.
				extraParam.weight = 1;

				LinearLayout details = new LinearLayout(this.context);
				details.setOrientation(LinearLayout.VERTICAL);
				inside.addView(details, extraParam);

				firstDetailView = new TextView(this.context);
				firstDetailView.setPadding(20, 10, 5, 5);
				firstDetailView.setTextColor(Color.BLACK);
				firstDetailView.setTextSize(12);

				details.addView(firstDetailView, childParam);

				secondDetailView = new TextView(this.context);
				secondDetailView.setPadding(20, 5, 5, 5);
				secondDetailView.setTextColor(Color.BLACK);
				secondDetailView.setTextSize(12);

				details.addView(secondDetailView, childParam);

				thirdDetailView = new TextView(this.context);
				thirdDetailView.setPadding(20, 5, 5, 10);
				thirdDetailView.setTextColor(Color.BLACK);
				thirdDetailView.setTextSize(12);

				details.addView(thirdDetailView, childParam);

				LayoutParams extraLayoutParam = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				extraParam.weight = 1;

				extraLayout = new LinearLayout(this.context);
				extraLayout.setOrientation(LinearLayout.VERTICAL);
				extraLayout.setGravity(Gravity.CENTER);
				extraLayout.setPadding(0, 0, 100, 0);

				inside.addView(extraLayout, extraLayoutParam);

				// The image row goes into extraLayout, so setExtraVisible(false) hides the row and
				// its count label together.
				addImageRow(extraLayout);
			}

			{

				captionView = new TextView(this.context);
				captionView.setBackgroundColor(Color.rgb(229, 229, 229));
				captionView.setTextSize(15);
				captionView.setPadding(20, 5, 5, 5);
				captionView.setTextColor(Color.BLACK);
				captionView.setText(strings[5]);

				// Reuses headerParam, so the caption gets the same 1-pixel top margin as the
				// section header.
				contentLayout.addView(captionView, headerParam);
			}
			param = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);

			// Message text
			{
				param.setMargins(0, 1, 0, 0);

				messageView = new TextView(this.context);
				messageView.setBackgroundColor(Color.rgb(247, 248, 249));
				messageView.setTextSize(12);
				messageView.setPadding(20, 20, 20, 20);
				messageView.setTextColor(Color.BLACK);

				contentLayout.addView(messageView, param);
			}
			param = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			// Image area
			{
				imageLayout = new LinearLayout(this.context);
				imageLayout.setOrientation(LinearLayout.VERTICAL);
				imageLayout.setGravity(Gravity.CENTER);
				imageLayout.setPadding(0, 20, 0, 0);

				contentLayout.addView(imageLayout, param);

				// Banner
				childParam = new LayoutParams((int) (220 * density),
						(int) (300 * density));
				bannerView = new ImageView(this.context);
				bannerView.setScaleType(ScaleType.FIT_XY);
				try {
					Bitmap banner = BitmapFactory
							.decodeStream(this.context.getAssets().open(
									strings[8]));
					if (banner != null) {
						bannerView.setImageBitmap(banner);
					}
				} catch (IOException e) {

				}

				imageLayout.addView(bannerView, childParam);
			}
		}

		param = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Button bar
		{
			buttonBar = new LinearLayout(this.context);
			buttonBar.setBackgroundColor(Color.rgb(0, 160, 200));
			buttonBar.setPadding(5, 5, 5, 5);
			buttonBar.setOrientation(LinearLayout.HORIZONTAL);
			buttonBar.setGravity(Gravity.CENTER);
			rootLayout.addView(buttonBar, param);

			// Left button
			int width = screenWidth / 2;
			childParam = new LayoutParams(width, LayoutParams.WRAP_CONTENT);

			leftButton = new Button(this.context);
			leftButton.setText(strings[7]);

			buttonBar.addView(leftButton, childParam);

			// Right button
			rightButton = new Button(this.context);
			rightButton.setText(strings[12]);

			buttonBar.addView(rightButton, childParam);
		}
	}

	/**
	 * Adds one horizontal row of tile images and a count label under it. The row holds three
	 * tileBitmap cells when that bitmap loaded, then two cells chosen by patterns[styleIndex]. It
	 * needs tileBitmap, altBitmap and styleIndex to be set first, which is why the constructor
	 * loads them before building the layout.
	 */
	private void addImageRow(LinearLayout parent) {
		LayoutParams param;
		LinearLayout row;
		ImageView cell;

		param = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		row = new LinearLayout(this.context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		parent.addView(row, param);

		if (tileBitmap != null) {
			for (int i = 0; i < 3; i++) {
				cell = new ImageView(this.context);
				cell.setImageBitmap(tileBitmap);
				row.addView(cell, param);
			}
		}

		int pattern[] = patterns[styleIndex];

		if (pattern.length == 2) {
			cell = new ImageView(context);
			// Pattern {0, 1}, for example, gives a tileBitmap cell and then an altBitmap cell. A
			// null bitmap just leaves that ImageView empty.
			cell.setImageBitmap(pattern[0] == 0 ? tileBitmap : altBitmap);
			row.addView(cell, param);

			cell = new ImageView(context);
			cell.setImageBitmap(pattern[1] == 0 ? tileBitmap : altBitmap);
			row.addView(cell, param);
		} else {
			for (int i = 0; i < 2; i++) {
				cell = new ImageView(this.context);
				cell.setImageBitmap(altBitmap);
				row.addView(cell, param);
			}
		}

		Random random = new Random();

		TextView text = new TextView(this.context);
		text.setPadding(10, 5, 5, 5);
		text.setTextSize(15);
		// nextInt(2000) returns 0 to 1999, so the label number falls between 200 and 2199. It is
		// picked anew for each view.
		int randomValue = random.nextInt(2000) + 200;
		text.setText(String.valueOf(randomValue) + strings[13]);
		parent.addView(text, param);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Needs a non-null info, because its fields are read directly. A local path wins over the URL.
	 * A path returns true even when decoding fails, and then the asset icon stays. With no path,
	 * an invalid URL returns false, although the icon has already been made visible.
	 */
	public boolean showIcon(NotificationInfo info) {
		if (iconView == null) {
			return false;
		}

		iconView.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(info.iconPath)) {
			Bitmap image = BitmapFactory.decodeFile(info.iconPath);
			if (image != null) {
				iconView.setImageBitmap(image);
			}
			return true;
		}

		if (!NetworkUtil.isValidUrl(info.iconUrl)) {
			return false;
		}

		// Slot 0 marks the icon target for the background load. The method returns before the
		// image arrives.
		loadImageAsync(info.iconUrl, 0);

		return true;
	}

	/**
	 * An empty or null title collapses the view with GONE, so the icon is centred alone in the
	 * title bar. The text is still set either way.
	 */
	public void setTitle(String title) {

		if (titleView == null) {
			return;
		} else if (!TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}

		titleView.setText(title);
	}

	/**
	 * The detail is passed as the only argument to the format pattern at index 14. When the detail
	 * is null or empty the line is hidden, but the text is still formatted and set.
	 */
	public void setFirstDetail(String detail) {
		String format = strings[14];

		if (firstDetailView == null) {
			return;
		} else {
			if (!TextUtils.isEmpty(detail)) {
				firstDetailView.setVisibility(View.VISIBLE);
			} else {
				firstDetailView.setVisibility(View.GONE);
			}
		}

		firstDetailView.setText(String.format(format, detail));
	}

	public void setSecondDetail(String detail) {
		String format = strings[4];

		if (secondDetailView == null) {
			return;
		} else {
			if (!TextUtils.isEmpty(detail)) {
				secondDetailView.setVisibility(View.VISIBLE);
			} else {
				secondDetailView.setVisibility(View.GONE);
			}
		}

		secondDetailView.setText(String.format(format, detail));
	}

	public void setThirdDetail(String detail) {
		String format = strings[0];

		if (thirdDetailView == null) {
			return;
		} else {
			if (!TextUtils.isEmpty(detail)) {
				thirdDetailView.setVisibility(View.VISIBLE);
			} else {
				thirdDetailView.setVisibility(View.GONE);
			}
		}

		thirdDetailView.setText(String.format(format, detail));
	}

	/**
	 * The caption above the message is shown or hidden together with the message, so an empty
	 * message removes both rows.
	 */
	public void setMessage(String message) {
		if (messageView == null) {
			return;
		}

		if (!TextUtils.isEmpty(message)) {
			messageView.setVisibility(View.VISIBLE);
			if (captionView != null) {
				captionView.setVisibility(View.VISIBLE);
			}
		} else {
			messageView.setVisibility(View.GONE);
			if (captionView != null) {
				captionView.setVisibility(View.GONE);
			}
		}

		messageView.setText(message);
	}

	/**
	 * Works like showIcon but targets the banner. A local bannerPath is preferred over bannerUrl.
	 */
	public boolean showBanner(NotificationInfo info) {
		if (bannerView == null) {
			return false;
		}

		bannerView.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(info.bannerPath)) {
			Bitmap image = BitmapFactory.decodeFile(info.bannerPath);
			if (image != null) {
				bannerView.setImageBitmap(image);
			}
			return true;
		}

		if (!NetworkUtil.isValidUrl(info.bannerUrl)) {
			return false;
		}

		loadImageAsync(info.bannerUrl, 1);

		return true;
	}

	public void setExtraVisible(boolean shown) {
		if (extraLayout != null) {
			extraLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hides the title bar and drops every child of the scrolling body, including the header,
	 * details, caption, message and banner. The fields still point at those views, so the setters
	 * keep updating them, but they are no longer shown. Does nothing when contentLayout is null.
	 */
	public void showWebPage(String url, boolean showLeftButton,
			boolean nonInitTip) {
		StringBuilder builder = new StringBuilder(strings[2]);
		builder.append(url);

		// Load web page
		if (contentLayout != null) {
			titleBar.setVisibility(View.GONE);
			contentLayout.removeAllViews();

			LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			param.weight = 1;

			webView = new WebView(context);
			// The cache is cleared and caching is turned off, so every load fetches the page
			// again.
			webView.clearCache(true);

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDefaultTextEncodingName(strings[1]);
			settings.setSupportZoom(true);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			// Only the message's own local page gets the native bridge; a remote page does not.
			if (URLUtil.isFileUrl(url)) {
				webView.addJavascriptInterface(
						new WebJsBridge(context, message), strings[3]);
			}

			// showWebPage sets this client without a listener. setPageListener can replace it
			// later.
			webView.setWebViewClient(new WebPageClient(message));

			webView.loadUrl(url);
			webView.requestFocus();

			contentLayout.addView(webView, param);

			// Only the left button's visibility depends on the caller. The right button is always
			// shown on a web page.
			leftButton.setVisibility(showLeftButton ? View.VISIBLE : View.GONE);
			rightButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Destroys the WebView but keeps the reference. Calling it before showWebPage does nothing.
	 */
	public void destroyWebView() {
		if (webView != null) {
			webView.destroy();
		}
	}

	public void setLeftButtonListener(View.OnClickListener listener) {
		if (leftButton != null) {
			leftButton.setOnClickListener(listener);
		}
	}

	public void setRightButtonListener(View.OnClickListener listener) {
		if (rightButton != null) {
			rightButton.setOnClickListener(listener);
		}
	}

	/**
	 * The boolean from showIcon is dropped, and so is the one from showBanner below.
	 */
	public void bindHeader(NotificationInfo info) {
		showIcon(info);
	}

	public void bindBody(NotificationInfo info) {
		showBanner(info);
	}

	public void setContent(String content) {
		setMessage(content);
	}

	/**
	 * Loads into the banner slot without changing the banner's visibility. An invalid URL is
	 * ignored quietly.
	 */
	public void setImageUrl(String url) {
		if (NetworkUtil.isValidUrl(url)) {
			loadImageAsync(url, 1);
		}
	}

	/**
	 * Positive text goes on the right button and negative text on the left, the same pairing as
	 * setActionListener.
	 */
	public void setPositiveText(String text) {
		rightButton.setText(text);
	}

	public void setNegativeText(String text) {
		leftButton.setText(text);
	}

	/** The colour around the page. */
	public void setBackgroundStyle(int color) {
		setBackgroundColor(color);
	}

	/**
	 * The listener is captured, not checked. A null listener only fails when a button is clicked.
	 */
	public void setActionListener(PushCallback listener) {
		setLeftButtonListener(v -> listener.onCancel());
		setRightButtonListener(v -> listener.onAcknowledge());
	}

	/**
	 * Only works after showWebPage has created the WebView. It replaces the client set there with
	 * one that also carries the listener.
	 */
	public void setPageListener(RichPageListener listener) {
		if (webView != null) {
			webView.setWebViewClient(new WebPageClient(message, listener));
		}
	}

	/**
	 * Each call starts a new thread. Slot 0 is the icon and slot 1 the banner, as the callers here
	 * use them.
	 */
	private void loadImageAsync(String url, int which) {
		new LoadImageThread(this, url, which).start();
	}
}
