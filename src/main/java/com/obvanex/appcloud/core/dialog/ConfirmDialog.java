/*
 * Custom dialog with a title, a message and two text buttons. It is configured by setContent, by
 * setFromJson or by showResend. Each button stores a JavaScript function name, leftJs or rightJs.
 * A click dismisses the dialog and then runs that name through the activity's utilApi.
 * callJavascript casts context to AppcloudActivity inside its try block, so with any other Context
 * the click only dismisses and prints the exception.
 */
package com.obvanex.appcloud.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * 自定义弹出框
 */
public final class ConfirmDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView titleView;
    private TextView msgView;
    private TextView leftButton;
    private TextView rightButton;
    private View buttonLine;
    /**
     * Function names run by the left and right buttons. An empty or null value means a click only
     * dismisses.
     */
    private String leftJs;
    private String rightJs;

    private static final Pattern FUNCTION_NAME = Pattern
            .compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    public ConfirmDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        this.context = context;
        setContentView(R.layout.dialog_confirm);

        titleView = (TextView) findViewById(R.id.txt_title);
        msgView = (TextView) findViewById(R.id.txt_content);
        leftButton = (TextView) findViewById(R.id.txt_left);
        rightButton = (TextView) findViewById(R.id.txt_right);
        buttonLine = findViewById(R.id.view_btn_line);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        Window dialogWindow = getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth();
        lp.gravity = Gravity.CENTER;
        // The dialog is centred at 80% of display width, so a 1080-pixel display gives 864.
        lp.width = (int) (width * 0.8F);
        getWindow().setAttributes(lp);
    }

    /**
     * Sets fixed cancel and resend labels. The stored js names are left unchanged.
     */
    public final void showResend() {
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setText("取消");
        rightButton.setVisibility(View.VISIBLE);
        buttonLine.setVisibility(View.VISIBLE);
        rightButton.setText("重发");
        msgView.setText("重发该消息");
    }

    public final View getRightButton() {
        return rightButton;
    }

    public final void setContent(String title, String message, String leftBtnText, String leftJs, String rightBtnText,
                           String rightJs) {
        this.leftJs = leftJs;
        this.rightJs = rightJs;

        // An empty title or button label leaves that view's visibility as it was, while the
        // message is always replaced.
        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        msgView.setText(message);
        if (!TextUtils.isEmpty(leftBtnText)) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(leftBtnText);
        }
        if (!TextUtils.isEmpty(rightBtnText)) {
            rightButton.setVisibility(View.VISIBLE);
            buttonLine.setVisibility(View.VISIBLE);
            rightButton.setText(rightBtnText);
        }
    }

    /**
     * 设置弹框展示的文字
     */
    public final boolean setFromJson(String jsonString) {
        boolean isOK = false;
        try {
            // Parsing comes first, so bad JSON changes no view and returns false.
            JSONObject json = new JSONObject(jsonString);
            // A missing section hides its view, so a JSON with only "msg" hides the title and both
            // buttons.
            applyTextConfig(titleView, json.optJSONObject("title"));
            applyTextConfig(leftButton, json.optJSONObject("leftbutton"));
            applyTextConfig(rightButton, json.optJSONObject("rightbutton"));
            applyTextConfig(msgView, json.optJSONObject("msg"));
            JSONObject jo = json.optJSONObject("leftbutton");
            if (jo != null) {
                // optString gives "" when "js" is absent, so that button then only dismisses.
                leftJs = jo.optString("js");
            }

            jo = json.optJSONObject("rightbutton");
            if (jo != null) {
                rightJs = jo.optString("js");
                // The divider shows whenever a rightbutton object exists, even one whose empty
                // text hides the button.
                buttonLine.setVisibility(View.VISIBLE);
            }
            isOK = true;
        } catch (JSONException e) {
            // 容错
        }
        return isOK;
    }

    /**
     * 分别应用json中的三项：text，bgcolor，textcolor
     */
    private static void applyTextConfig(TextView tv, JSONObject json) {
        if (json == null) {
            tv.setVisibility(View.GONE);
            return;
        }

        // 文字，内容为空时，此控件隐藏
        String text = json.optString("text");
        // Empty text hides the view even when colours are given, and the colours are then skipped.
        if (TextUtils.isEmpty(text)) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);

        // 背景颜色
        String color = json.optString("bgcolor");
        if (!TextUtils.isEmpty(color)) {
            int bgColor = AppConstants.parseColor(color);
            tv.setBackgroundColor(bgColor);
        }

        // 文字颜色
        color = json.optString("textcolor");
        if (!TextUtils.isEmpty(color)) {
            int textColor = AppConstants.parseColor(color);
            tv.setTextColor(textColor);
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_left:
                // The dialog is dismissed before the script runs, so the script sees it closed.
                this.dismiss();
                if (!TextUtils.isEmpty(leftJs)) {
                    callJavascript(leftJs);
                }
                break;

            case R.id.txt_right:
                this.dismiss();
                if (!TextUtils.isEmpty(rightJs)) {
                    callJavascript(rightJs);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 以javascript:链接的形式执行js方法
     */
    private void callJavascript(String js) {
        // A name that does not match FUNCTION_NAME, such as "f()", is ignored.
        if (js != null && FUNCTION_NAME.matcher(js).matches()) {
            String url = "javascript:" + js + "()";
            JSONObject json = new JSONObject();
            try {
                json.put("href", url);
                json.put("target", "");
                AppcloudActivity activity = (AppcloudActivity) context;
                activity.mInterfaceList.utilApi.open(json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
