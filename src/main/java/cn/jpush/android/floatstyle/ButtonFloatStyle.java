package cn.jpush.android.floatstyle;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.floatmessage.style.MessageEventListener;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.scenarios.service.R;

import org.json.JSONObject;

/**
 * 浮窗样式基类：负责第一个按钮，以及「jg_float_news」样式第一张图的入参解析与（远程）视图绑定，
 * 数据经 {@link #setData(JSONObject, String)} 写入，在 {@link #onCreateView} / {@link #createRemoteViews} 中应用。
 */
abstract class ButtonFloatStyle extends AbstractJgFloatMessageStyle {

    /** 本类展示用 JSON，与基类 {@code setData} 内传入的负载一致，用于按钮、图片等局部解析 */
    private JSONObject styleData = new JSONObject();

    private String getClassTag() {
        return getClass().getSimpleName();
    }

    /**
     * Kept non-null, so the binders below can read it without null checks.
     */
    @Override
    public void setData(JSONObject data, String uniqueId) {
        super.setData(data, uniqueId);
        styleData = data != null ? data : new JSONObject();
    }

    @Override
    protected View onCreateView(Context context, MessageEventListener listener) {
        // The base view is built first. The button and image are then bound on top of it.
        View view = super.onCreateView(context, listener);
        bindButton(view, context, listener);
        bindImageView(view, context);
        return view;
    }

    @Override
    public RemoteViews createRemoteViews(Context context, MessageEventListener listener) {
        RemoteViews remote = super.createRemoteViews(context, listener);
        // If the base class gives no remote views, nothing is bound and null is passed on.
        if (remote == null) {
            return null;
        }
        bindButtonRemote(remote, listener);
        bindImageRemote(remote, context);
        return remote;
    }

    /**
     * Returns null for every style except jg_float_news, so only that style binds image 1. The
     * pair holds the image resource id and the image URL.
     */
    private Pair<Integer, String> getImage1Source() {
        if (!"jg_float_news".equals(getStyleKey())) {
            return null;
        }

        JSONObject data = styleData;
        int imgId = IFloatMessageStyle.optJgFloatImg1ResId(data);
        String imgUrl = IFloatMessageStyle.optJgFloatImg1ImageSrc(data);
        return Pair.create(imgId, imgUrl);
    }

    /** 第一张卡片图，本地索引 {@code 1} */
    private void bindImageView(View rootView, Context context) {
        if (rootView == null || context == null) {
            return;
        }
        Pair<Integer, String> imgParams = getImage1Source();
        if (imgParams == null) {
            return;
        }
        ImageView iv = rootView.findViewById(R.id.img_float_message_1);
        if (iv == null) {
            return;
        }
        int id = imgParams.first;
        String url = imgParams.second;
        // Skipped when there is neither a resource id nor a URL, which leaves the layout's own
        // image in place.
        if (id == 0 && (url == null || url.isEmpty())) {
            return;
        }
        bindCardImageView(iv, context, id, url);
    }

    /** 第一张卡片图，远程视图对应 {@code img_float_message_1}（索引 1） */
    private void bindImageRemote(RemoteViews remote, Context context) {
        if (remote == null || context == null) {
            return;
        }
        Pair<Integer, String> imgParams = getImage1Source();
        if (imgParams == null) {
            return;
        }
        int id = imgParams.first;
        String url = imgParams.second;
        if (id == 0 && (url == null || url.isEmpty())) {
            return;
        }
        bindRemoteCardImage(remote, context, R.id.img_float_message_1, id, url);
    }

    /** 主 ID R.id.btn_float_message_1 行内文案 R.id.btn_tv_float_message_1 */
    private void bindButton(View rootView, Context context, MessageEventListener listener) {
        if (rootView == null || context == null) {
            return;
        }
        View btn = rootView.findViewById(R.id.btn_float_message_1);
        TextView tv = rootView.findViewById(R.id.btn_tv_float_message_1);
        ImageView iconPlay = rootView.findViewById(R.id.iv_float_message_cta_play);
        if (btn == null || tv == null) {
            return;
        }

        JSONObject data = styleData;
        String label = IFloatMessageStyle.resolveJgFloatMessageButton1LabelText(data);
        // A null label keeps the layout's text and visibility. An empty label hides the button and
        // its text and returns early, so no colors or listeners are set.
        if (label != null) {
            if (label.isEmpty()) {
                btn.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                return;
            }
            tv.setText(label);
            tv.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
        }
        // 1. 按钮背景色（胶囊形，带水波纹）
        Integer bg = IFloatMessageStyle.optJgFloatMessageButton1BackgroundColorArgb(data);
        if (bg != null) {
            // 999dp is larger than half of any button height, so the corners become fully round.
            // For example, at density 3 the radius is 2997px.
            float pill = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    999f,
                    context.getResources().getDisplayMetrics());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(pill);
            shape.setColor(bg);
            // White at alpha 0x40, about 25%. The shape is also the mask, so the ripple stays
            // inside the pill.
            ColorStateList rippleColor = ColorStateList.valueOf(0x40FFFFFF);
            btn.setBackground(new RippleDrawable(rippleColor, shape, shape));
        }

        // 2. 文字色
        Integer textColor = IFloatMessageStyle.optJgFloatMessageButton1TextColorArgb(data);
        if (textColor != null) {
            tv.setTextColor(textColor);
        }

        Integer iconTint = IFloatMessageStyle.optJgFloatMessageButton1IconColorArgb(data);
        if (iconPlay != null && iconTint != null) {
            iconPlay.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        // Taken from the text view, so the description also covers layout text when no label was
        // supplied.
        CharSequence btnDesc = tv.getText();
        if (btnDesc != null && btnDesc.length() > 0) {
            btn.setContentDescription(btnDesc);
        }
        // 按下期间禁止父容器拦截触摸事件
        btn.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Every ancestor is told to stop intercepting until the finger is lifted, so a
                    // scrolling or swiping parent does not steal the tap. The listener returns
                    // false, so clicks still fire.
                    for (ViewParent p = v.getParent(); p instanceof ViewGroup; p = p.getParent()) {
                        ((ViewGroup) p).requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    for (ViewParent p = v.getParent(); p instanceof ViewGroup; p = p.getParent()) {
                        ((ViewGroup) p).requestDisallowInterceptTouchEvent(false);
                    }
                    break;
                default:
                    break;
            }
            return false;
        });
        if (listener != null) {
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Auto-dismiss is cancelled first so the float is not removed while
                            // the click is handled. The event code 4 matches the remote
                            // PendingIntent.
                            cancelAutoDismiss();
                            listener.onEvent(MessageEventListener.EVENT_TYPE_MESSAGE_BTN1_CLICK);
                        }
                    });
        }
    }

    private void bindButtonRemote(RemoteViews remote, MessageEventListener listener) {
        if (remote == null) {
            return;
        }
        JSONObject data = styleData;

        String label = IFloatMessageStyle.resolveJgFloatMessageButton1LabelText(data);
        if (label != null) {
            if (label.isEmpty()) {
                // Each RemoteViews call is guarded on its own, so one unsupported call does not
                // stop the rest from binding.
                try {
                    remote.setViewVisibility(R.id.btn_float_message_1, View.GONE);
                    remote.setViewVisibility(R.id.btn_tv_float_message_1, View.GONE);
                } catch (Throwable t) {
                    Logger.debug(getClassTag(), "bindJgFloatMessageButton1Remote: GONE btn1/footer", t);
                }
                return;
            }
            try {
                remote.setTextViewText(R.id.btn_tv_float_message_1, label);
                remote.setViewVisibility(R.id.btn_tv_float_message_1, View.VISIBLE);
                remote.setViewVisibility(R.id.btn_float_message_1, View.VISIBLE);
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindJgFloatMessageButton1Remote: setText", t);
            }
        }

        Integer textColor = IFloatMessageStyle.optJgFloatMessageButton1TextColorArgb(data);
        if (textColor != null) {
            try {
                remote.setInt(R.id.btn_tv_float_message_1, "setTextColor", textColor);
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindJgFloatMessageButton1Remote: setTextColor", t);
            }
        }

        Integer bg = IFloatMessageStyle.optJgFloatMessageButton1BackgroundColorArgb(data);
        if (bg != null) {
            try {
                // The button's background is cleared and the color is drawn by a tinted ImageView
                // instead. If that fails, the button's own background color is set directly.
                remote.setInt(R.id.btn_float_message_1, "setBackgroundResource", 0);
                // 用 ImageView 承载背景色调
                remote.setImageViewResource(
                        R.id.iv_float_message_btn_bg, R.drawable.jg_bg_float_btn_tint);
                remote.setInt(R.id.iv_float_message_btn_bg, "setColorFilter", bg);
                remote.setViewVisibility(R.id.iv_float_message_btn_bg, View.VISIBLE);
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindJgFloatMessageButton1Remote: set btn1 bg ImageView", t);
                try {
                    remote.setInt(R.id.btn_float_message_1, "setBackgroundColor", bg);
                } catch (Throwable t2) {
                    Logger.debug(getClassTag(), "bindJgFloatMessageButton1Remote: setBackgroundColor fallback", t2);
                }
            }
        } else {
            try {
                // Without a color the tint layer is hidden, so the layout's button background
                // shows.
                remote.setViewVisibility(R.id.iv_float_message_btn_bg, View.GONE);
            } catch (Throwable t) {
                // 忽略
            }
        }

        Integer iconTint = IFloatMessageStyle.optJgFloatMessageButton1IconColorArgb(data);
        if (iconTint != null) {
            try {
                remote.setInt(R.id.iv_float_message_cta_play, "setColorFilter", iconTint);
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindJgFloatMessageButton1Remote: setColorFilter icon", t);
            }
        }

        if (listener != null) {
            PendingIntent pi = listener.getEventPendingIntentRemoteViews(MessageEventListener.EVENT_TYPE_MESSAGE_BTN1_CLICK);
            if (pi != null) {
                try {
                    remote.setOnClickPendingIntent(R.id.btn_float_message_1, pi);
                } catch (Throwable t) {
                    Logger.debug(getClassTag(), "bindJgFloatMessageButton1Remote: setOnClickPendingIntent", t);
                }
            }
        }
    }

}
