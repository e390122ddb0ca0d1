/*
 * Replacement for the iComet client library's ICometCallback: what the stream brings.
 */
package com.kyleduo.icomet;

import com.kyleduo.icomet.message.Message;

public interface ICometCallback {

	void onDataMsgArrived(Message.Content content);

	void onMsgArrived(Message msg);

	void onErrorMsgArrived(Message msg);

	void onMsgFormatError();
}
