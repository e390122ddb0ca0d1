/*
 * Adapter that turns a caller-owned list of MessageInfo into chat rows of four kinds: time
 * separators, goods offers, the user's own messages and other participants' messages.
 * getItemViewType picks the kind from each message's type string and, for ordinary messages, from
 * whether the sender matches chatInfo's user id. getView first decides whether the message shows
 * its timestamp by comparing it with the previous message. It then inflates or reuses the matching
 * layout through a tagged holder. Taps leave the adapter through MessageActionListener (resend,
 * send goods) and through SchemaProcesser for goods-card links.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.beans.ChatInfo;
import com.obvanex.appcloud.core.appui.beans.MessageInfo;
import com.obvanex.appcloud.core.dialog.ConfirmDialog;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.CircleCropTransform;
import com.obvanex.appcloud.util.SchemaProcesser;
import com.obvanex.appcloud.util.SmileyParser;
import com.obvanex.appcloud.util.TimeUtil;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

	Context context;
	MessageActionListener listener;

	/**
	 * Used in goods-card click handlers without a null check, so it must be set before such a card
	 * is tapped.
	 */
	SchemaProcesser urlHandler;

	private LayoutInflater inflater;
	/**
	 * Same list object the caller passed in; getCount and getMessage read it directly.
	 */
	private List<MessageInfo> messages;
	/**
	 * May be null. Then every ordinary message is treated as the user's own, and the own-avatar
	 * load receives null.
	 */
	private ChatInfo chatInfo;

	public ChatAdapter(Context context, List<MessageInfo> messages) {
		this.context = context;
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
	}

	public final void setListener(MessageActionListener listener) {
		this.listener = listener;
	}

	public final void setUrlHandler(SchemaProcesser urlHandler) {
		this.urlHandler = urlHandler;
	}

	public final void setChatInfo(ChatInfo chatInfo) {
		this.chatInfo = chatInfo;
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	public final MessageInfo getMessage(int position) {
		return this.messages.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Four layouts, matching the values 0 to 3 returned by getItemViewType.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 0;
		// A null type is rewritten to "data" on the message itself, so later reads in getView see
		// "data".
		if (getMessage(position).getType() == null) {
			getMessage(position).setType("data");
		}
		if (getMessage(position).getType().equals("time")) {
			type = 2;
		} else if(getMessage(position).getType().equals("goods")){
			type = 3;
		}else {
			// For example, with chatInfo user id u1, a message from u2 gets type 1 (left layout)
			// and one from u1 gets type 0 (right layout).
			if (chatInfo != null
					&& !getMessage(position).getFrom().equals(
							chatInfo.getUserId())) {
				type = 1;
			} else {
				type = 0;
			}
		}
		return type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MessageInfo info = getMessage(position);
		// The time is hidden only when diffMinutes against the previous message is under 5 and the
		// flag is already false. If it returns 3 and the flag is false, the time stays hidden.
		// Once a message's flag becomes true it stays true, and the first row always shows its
		// time.
		if (position - 1 >= 0) {
			if (TimeUtil.diffMinutes(
					info.getTime(),
					getMessage(position - 1).getTime()) < 5
					&& !info.isShowTime()) {
				info.setShowTime(false);
			} else {
				info.setShowTime(true);
			}
		} else {
			info.setShowTime(true);
		}

		if (getItemViewType(position) == 2) {
			TimeViewHolder timeHolder = null;
			// The holder stored in the tag lets reused rows skip findViewById. Reuse depends on
			// the list handing back a view of the same type.
			if (convertView == null) {
				timeHolder = new TimeViewHolder();
				convertView = inflater.inflate(R.layout.item_time, null);
				timeHolder.time = (TextView) convertView
						.findViewById(R.id.tv_time);
				convertView.setTag(timeHolder);
			} else {
				timeHolder = (TimeViewHolder) convertView.getTag();
			}
			timeHolder.time.setText(TimeUtil.formatChatTime(info
					.getTime()));
		} else if (getItemViewType(position) == 3) {
			GoodsViewHolder goodsHolder = null;
			if (convertView == null) {
				goodsHolder = new GoodsViewHolder();
				convertView = inflater.inflate(R.layout.item_goods, null);
				goodsHolder.time = (TextView) convertView
						.findViewById(R.id.tv_time);
				goodsHolder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				goodsHolder.price = (TextView) convertView
						.findViewById(R.id.tv_price);
				goodsHolder.sendButton = (TextView) convertView
						.findViewById(R.id.tv_send);
				goodsHolder.image = (ImageView) convertView
						.findViewById(R.id.iv_img);

				convertView.setTag(goodsHolder);
			} else {
				goodsHolder = (GoodsViewHolder) convertView.getTag();
			}
			goodsHolder.time
					.setText(TimeUtil.formatChatTime(info
							.getTime()));
			// Goods rows show their time regardless of the showTime flag.
			goodsHolder.time.setVisibility(View.VISIBLE);

			goodsHolder.title.setText(info.getGoodsTitle());
			goodsHolder.price.setText(info.getGoodsPrice());
			
			Glide.with(context).load(info.getGoodsImg())
					.into(goodsHolder.image);
			
			// A new listener is attached on each bind so a reused row sends its current message.
			goodsHolder.sendButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(listener!=null){
						listener.sendGoods(info);
					}					
				}});
		}else {

			MessageViewHolder messageHolder = null;
			// Type 0 uses item_right and is the only kind that looks up the progress and resend
			// views.
			if (getItemViewType(position) == 0) {
				if (convertView == null) {
					messageHolder = new MessageViewHolder();
					convertView = inflater.inflate(R.layout.item_right, null);
					messageHolder.time = (TextView) convertView
							.findViewById(R.id.tv_time);
					messageHolder.name = (TextView) convertView
							.findViewById(R.id.tv_name);
					messageHolder.avatar = (ImageView) convertView
							.findViewById(R.id.iv_avatar);

					messageHolder.textContainer = (LinearLayout) convertView
							.findViewById(R.id.ll_text);
					messageHolder.text = (TextView) convertView
							.findViewById(R.id.tv_text);

					messageHolder.otherContainer = (LinearLayout) convertView
							.findViewById(R.id.ll_other);
					messageHolder.title = (TextView) convertView
							.findViewById(R.id.tv_title);
					messageHolder.price = (TextView) convertView
							.findViewById(R.id.tv_price);
					messageHolder.otherImage = (ImageView) convertView
							.findViewById(R.id.iv_other);

					messageHolder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.progress_bar);

					messageHolder.resendButton = (ImageView) convertView
							.findViewById(R.id.iv_resend);

					convertView.setTag(messageHolder);
				} else {
					messageHolder = (MessageViewHolder) convertView.getTag();
				}

				if (info.isShowTime()) {
					messageHolder.time.setText(TimeUtil
							.formatChatTime(info.getTime()));
					messageHolder.time.setVisibility(View.VISIBLE);
				} else {
					messageHolder.time.setVisibility(View.GONE);
				}

				messageHolder.name.setText(info.getFrom());
				// The sender name is filled in but hidden on the user's own messages.
				messageHolder.name.setVisibility(View.GONE);

				// The avatar comes from chatInfo's user header, cropped to a circle.
				Glide.with(context)
						.load(chatInfo == null ? null : chatInfo.getUserHeader())
						.transform(new CircleCropTransform(context))
						.into(messageHolder.avatar);
				// Status -1 shows the resend button, 0 shows the progress bar, and any other value
				// hides both.
				if (info.getStatus() == -1) {
					messageHolder.resendButton.setVisibility(View.VISIBLE);
					messageHolder.progressBar.setVisibility(View.GONE);
					messageHolder.resendButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// One dialog is shared by all rows and created on the first
									// resend tap. showResend runs only then. Each tap replaces the
									// right button's listener, so confirming resends the message
									// now at the tapped row's position.
									if(dialog==null){
										dialog=new ConfirmDialog(context);
										dialog.showResend();
									}
									dialog.getRightButton().setOnClickListener(
											new View.OnClickListener() {
												public void onClick(View v) {
													dialog.dismiss();
													if (listener != null) {
														listener.reSend(position,
																getMessage(position));
													}
												}
											});
									dialog.show();
								}
							});
				} else if (info.getStatus() == 0) {
					messageHolder.progressBar.setVisibility(View.VISIBLE);
					messageHolder.resendButton.setVisibility(View.GONE);
				} else {
					messageHolder.progressBar.setVisibility(View.GONE);
					messageHolder.resendButton.setVisibility(View.GONE);
				}

				// "data" shows smiley-parsed text, "image" hides both containers, and any other
				// type shows a goods card whose tap opens windowPrefix plus the message href.
				if (info.getType().equals("data")) {
					messageHolder.text.setText(SmileyParser.getInstance()
							.toSmileySpannable(info.getText()));
					messageHolder.textContainer.setVisibility(View.VISIBLE);
					messageHolder.otherContainer.setVisibility(View.GONE);
				} else if (info.getType().equals("image")) {
					messageHolder.textContainer.setVisibility(View.GONE);
					messageHolder.otherContainer.setVisibility(View.GONE);
				} else {
					messageHolder.price.setText(info.getGoodsPrice());
					messageHolder.title.setText(info.getGoodsTitle());
					Glide.with(context).load(info.getGoodsImg()).into(messageHolder.otherImage);
					messageHolder.otherContainer.setVisibility(View.VISIBLE);
					messageHolder.textContainer.setVisibility(View.GONE);
					messageHolder.otherContainer.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									urlHandler.handleHref(AppConstants.windowPrefix
											+ info.getHref());
								}
							});
				}
			} else {
				// Type 1 uses item_left. Its holder leaves progressBar and resendButton null, and
				// message status is not shown.
				if (convertView == null) {
					messageHolder = new MessageViewHolder();
					convertView = inflater.inflate(R.layout.item_left, null);
					messageHolder.time = (TextView) convertView
							.findViewById(R.id.tv_time);
					messageHolder.name = (TextView) convertView
							.findViewById(R.id.tv_name);
					messageHolder.avatar = (ImageView) convertView
							.findViewById(R.id.iv_avatar);

					messageHolder.textContainer = (LinearLayout) convertView
							.findViewById(R.id.ll_text);
					messageHolder.text = (TextView) convertView
							.findViewById(R.id.tv_text);
					
					messageHolder.otherContainer = (LinearLayout) convertView
							.findViewById(R.id.ll_other);
					messageHolder.title = (TextView) convertView
							.findViewById(R.id.tv_title);
					messageHolder.price = (TextView) convertView
							.findViewById(R.id.tv_price);
					messageHolder.otherImage = (ImageView) convertView
							.findViewById(R.id.iv_other);
					
					

					convertView.setTag(messageHolder);
				} else {
					messageHolder = (MessageViewHolder) convertView.getTag();
				}

				if (info.isShowTime()) {
					messageHolder.time.setText(TimeUtil
							.formatChatTime(info.getTime()));
					messageHolder.time.setVisibility(View.VISIBLE);
				} else {
					messageHolder.time.setVisibility(View.GONE);
				}

				// The name keeps the visibility from item_left, since this branch never changes
				// it.
				messageHolder.name.setText(info.getFrom());

				// Other participants all get the app's bundled icon as their avatar, not a
				// per-sender image.
				Glide.with(context)
						.load(Integer.valueOf(R.drawable.icon))
						.transform(new CircleCropTransform(context))
						.into(messageHolder.avatar);

				if (info.getType().equals("data")) {
					messageHolder.text.setText(SmileyParser.getInstance()
							.toSmileySpannable(info.getText()));
					messageHolder.textContainer.setVisibility(View.VISIBLE);
					messageHolder.otherContainer.setVisibility(View.GONE);
				} else if (info.getType().equals("image")) {
					messageHolder.textContainer.setVisibility(View.GONE);
					messageHolder.otherContainer.setVisibility(View.GONE);
				} else {
					messageHolder.price.setText(info.getGoodsPrice());
					messageHolder.title.setText(info.getGoodsTitle());
					Glide.with(context).load(info.getGoodsImg()).into(messageHolder.otherImage);
					messageHolder.otherContainer.setVisibility(View.VISIBLE);
					messageHolder.textContainer.setVisibility(View.GONE);
					messageHolder.otherContainer.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									urlHandler.handleHref(AppConstants.windowPrefix
											+ info.getHref());
								}
							});
				}
			}

		}

		return convertView;
	}

	/**
	 * reSend is called after the resend confirmation with the row position and message. sendGoods
	 * is called from a goods row's send button.
	 */
	public interface MessageActionListener {
		void reSend(int position, MessageInfo message);

		void sendGoods(MessageInfo info);
	}

	/**
	 * Created lazily on the first resend tap and then reused for all rows.
	 */
	ConfirmDialog dialog;

	public final class TimeViewHolder {
		public TextView time;
	}

	/**
	 * Fields are filled once when the layout is inflated. progressBar and resendButton are set
	 * only for type-0 rows.
	 */
	public final class MessageViewHolder {
		public TextView time;
		public TextView name;
		public ImageView avatar;

		public LinearLayout textContainer;
		public TextView text;
		
		public LinearLayout otherContainer;
		
		public TextView title;
		public TextView price;
		public ImageView otherImage;
		

		public ProgressBar progressBar;
		public ImageView resendButton;

	}

	public final class GoodsViewHolder {

		public TextView time;
		public TextView title;

		public TextView price;
		public TextView sendButton;
		public ImageView image;
	}
}
