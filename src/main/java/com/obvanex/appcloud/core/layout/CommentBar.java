/*
 * Builds a comment bar from an inflated layout that holds a comment list, a text input and a send
 * button. applyConfig must run before the button does anything, because it reads the visibility,
 * the JS function name and the suggestion texts, and then registers the click handler. Sending
 * passes the escaped text to that JS function through the activity's browser and then refills the
 * input with a random suggestion.
 */
package com.obvanex.appcloud.core.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.util.JsonUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论栏控件。
 * 
 * 
 */
public final class CommentBar extends LinearLayout {
	/**
	 * Suggestion texts used to prefill the input. Each applyConfig call appends to this list, so
	 * entries from earlier calls and any repeats stay in it.
	 */
	public List defaultComments = new ArrayList();

	/** 调用评论JS方法名 */
	public String commentJs;

	public AppcloudActivity activity;
	public LayoutInflater inflater;
	public LinearLayout commentList;
	public EditText commentInput;
	public Button sendButton;
	public boolean visible = false;

	public CommentBar(AppcloudActivity activity) {
		super(activity);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.comment_ui, null);

		commentList = (LinearLayout) layout.findViewById(R.id.comment_mlayout);
		commentInput = (EditText) layout.findViewById(R.id.comment_input);
		sendButton = (Button) layout.findViewById(R.id.comment_send);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams commentlistparam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		commentList.setLayoutParams(commentlistparam);
		layout.setLayoutParams(params);

		addView(layout);

	}

	/**
	 * 将评论栏的配置信息传递给控件。配置信息merge到内部。
	 */
	public final void applyConfig(JSONObject config) {
		if (config == null) {
			return;
		}
		// Falls back to the current value, so a config without the key keeps the earlier setting.
		visible = JsonUtils.getBoolean(config, "visible", visible);
		String[] defaults = null;
		try {
			// Strips brackets, backslashes and quotes and splits on commas, so a string such as
			// ["a","b"] yields a and b. A comma inside one text splits it in two. If the key is
			// missing, the exception is only printed and defaults stays null, so no suggestion is
			// added.
			defaults = config.getString("defaultComments").replace("[", "").replace("]", "").replace("\\", "").replace("\"", "")
					.split(",");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		commentList.setVisibility(visible ? View.VISIBLE : View.GONE);
		JSONObject commentBar = JsonUtils.getJSONObject(config, "commentBar");
		commentJs = JsonUtils.getString(commentBar, "commentJs", "");
		if (defaults != null) {
			for (int i = 0; i < defaults.length; i++) {
				defaultComments.add(defaults[i]);

			}
			fillRandomComment();
		}
		/** 注册发送按钮点击事件 **/
		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sendComment();
			}
		});
	}

	/**
	 * 发表评论
	 */
	public final void sendComment() {

		String value = commentInput.getEditableText().toString();
		// Encoding and then decoding turns each newline, encoded as %0A, into three spaces and
		// leaves other characters as typed; for example, a, newline, b becomes "a   b".
		value = URLEncoder.encode(value).toString().replace("%0A", "   ");
		value = URLDecoder.decode(value);
		// Whitespace-only input counts as empty: a toast is shown and no script runs.
		if (value.trim().equals("")) {
			Toast.makeText(activity, "\u8bf7\u8f93\u5165\u5185\u5bb9", 1500).show();
		} else {
			// 转义后作为JS字符串参数传入
			String escaped = value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
			// Backslashes are doubled first, so the backslashes added later for quotes and line
			// breaks are not doubled again; for example, it's becomes commentJs('it\'s').
			activity.mBrowserDiv.runScript("javascript:" + commentJs + "('" + escaped + "')");
			fillRandomComment();

		}
	}

	/**
	 * 填写随机评论
	 */
	private void fillRandomComment() {
		// With no suggestions configured, the input is left as it is.
		if (defaultComments.isEmpty()) {
			return;
		}
		Random random = new Random();
		commentInput.setText((defaultComments.get(random.nextInt(defaultComments.size()))).toString());
	}
}
