/*
 * Base class for helpers that take over part of an AppcloudActivity's work. The activity
 * constructor copies the activity's schema processor, its layout and that layout's page container
 * into fields that subclasses share. release() is a hook for subclasses to let go of what they
 * hold.
 */
package com.obvanex.appcloud.core.appui.clazz;

import com.obvanex.appcloud.util.SchemaProcesser;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.LayoutPosition;
import com.obvanex.appcloud.core.layout.PageContainer;

/**
 * 处理AppcloudActivity分支代码的帮助类基类。
 */
public abstract class ActivityHelper {

	public AppcloudActivity activity;
	protected SchemaProcesser schemaProcessor;
	protected PageContainer layoutConfig;
	protected LayoutPosition layout;

	/** 处理结束标记，子类结束时调用markFinished()设置此标记 */
	private boolean finished = false;

	/**
	 * Leaves every field null, so a subclass using this constructor must set the activity and the
	 * other fields itself.
	 */
	public ActivityHelper() {
	}

	public ActivityHelper(AppcloudActivity activity) {
		this.activity = activity;
		schemaProcessor = activity.mSchemaProcesser;
		layoutConfig = activity.mLayout.pageContainer;
		layout = activity.mLayout;
	}

	public final void markFinished() {
		finished = true;
	}

	/**
	 * Lets go of what the helper holds; subclasses that hold views or tasks override it.
	 */
	public void release() {
	}

}
