/*
 * Builds a tappable element from JSON settings: loadConfig merges keys into an ElementData, and
 * refreshAppearance turns that data into a background colour or image, an icon placed around a
 * single-line label, text colour, shadow and font, and for some elements RelativeLayout rules. Two
 * flags drive the look: checked (selected) and touchActive (pressed). setChecked and
 * setTouchActive change them and redraw. Images missing from the cache are downloaded, and each
 * result is applied only if the flag it belongs to still matches when the download ends. The frame
 * intercepts every touch, so the label never gets one; a finished press reports viewId to the
 * leave listener and fires the ClickHandler, which queues the configured script and dispatches
 * href.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.core.appui.NoFocusButton;
import com.obvanex.appcloud.core.event.ClickHandler;
import com.obvanex.appcloud.core.event.ItemSelectListener;
import com.obvanex.appcloud.core.event.TaskRunner;
import com.obvanex.appcloud.core.model.ElementData;
import com.obvanex.appcloud.net.AsyncImageLoader;
import com.obvanex.appcloud.net.NetCallbacks;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.AppIconLoader;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.util.UrlParser;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ElementView extends FrameLayout {
    /**
     * Holds every setting that loadConfig reads. refreshAppearance, the touch handler and the size
     * helpers read only from here, so a change to these fields shows after the next
     * refreshAppearance.
     */
    public ElementData elementData;
    public ClickHandler clickHandler;
    /**
     * The only child view. It carries the text and the compound icon, and its selected state picks
     * the text colour from the ColorStateList set in refreshAppearance.
     */
    public TextView label;

    private Context context;
    /**
     * Raw screen coordinates of the last ACTION_DOWN. ACTION_CANCEL uses them to measure how far
     * the finger moved.
     */
    private float downX;
    private float downY;
    /**
     * Set only by consume(). It is private and nothing here clears it, so once set, a checked view
     * can be pressed again on every later touch.
     */
    private boolean consumed = false;
    /**
     * Selected state. In refreshAppearance it picks foreColor over bgColor, the fore image over
     * the background image and the toggle icon over the normal icon. It also blocks pressing
     * unless consumed is set.
     */
    private boolean checked = false;
    /**
     * Told the element's viewId just before each click fired from a touch. A null value means no
     * one is told.
     */
    private ItemSelectListener leaveCallback = null;
    /**
     * -1 means no anchor. Only layouts 4 and 5 in refreshAppearance read these ids, so they must
     * be set before that call for a RIGHT_OF rule to be added.
     */
    public int leftAnchorId = -1;
    public int nextAnchorId = -1;
    /**
     * Pressed state. ACTION_DOWN sets it and the end of each gesture clears it. While it is true
     * the normal icon is held back and the click icon is shown.
     */
    boolean touchActive = false;

    public ElementView(Context context) {
        super(context);
        this.context = context;
        // Both constructors go through initViews. This one builds a plain Button label that
        // ellipsizes at the end.
        initViews(false);
    }

    public ElementView(Context context, Boolean isfous) {
        super(context);
        this.context = context;
        // isfous is a boxed Boolean, so passing null throws NullPointerException when initViews
        // unboxes it.
        initViews(isfous);
    }

    // Whether the given screen point lies inside the visible area of the view
    private static boolean isPointInView(float x, float y, View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) x, (int) y);
    }

    private void initViews(Boolean isfous) {
        checked = false;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Centres the label both ways inside the frame. setIconDrawable later changes this gravity
        // for some textAlign values.
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        // Constructs view
        elementData = new ElementData(context);

        if (isfous) {
            // A TextView marquee scrolls only while the view is focused or selected. This label is
            // made focusable for that, and setChecked also marks it selected.
            label = new NoFocusButton(context);
            label.setFocusable(true);
            label.setFocusableInTouchMode(true);
            label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll without end.
            label.setMarqueeRepeatLimit(-1);

            if (label.isFocused()){
                label.requestFocus(8);
            }
        } else {
            label = new Button(context);
            label.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Single-line mode applies to both labels. Both ellipsize settings above act only on a
        // single line of text.
        label.setSingleLine();
        // Drops the Button's own background so the frame's colour or image set in
        // refreshAppearance shows through.
        label.setBackgroundDrawable(null);
        addView(label, lp);

        // click() on this handler runs onClick below. Both the ACTION_UP and ACTION_CANCEL paths
        // of the touch listener call it.
        clickHandler = new ClickHandler();
        clickHandler.setClickListener(new ClickHandler.ClickListener() {
            @Override
            public void onClick() {
                // Read when the click happens, not when the view is built, so a later loadConfig
                // still takes effect. The context must be an AppcloudActivity, or these casts
                // throw ClassCastException.
                final String callback = elementData.onClickCallback;
                if (callback != null) {
                    ((AppcloudActivity) context).mBrowserDiv.loadingIndicator.post(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            ((AppcloudActivity) context).mBrowserDiv.runScript(callback);
                        }
                    });
                }

                // Only this exact href goes without a target. Every other href, including null,
                // goes together with the target.
                if ("internal:layout.goBackToWindow()".equals(elementData.href)) {
                    ((AppcloudActivity) context).mSchemaProcesser.dispatchHref(elementData.href, null);
                } else {
                    final String href = elementData.href;
                    String target = elementData.target;
                    ((AppcloudActivity) context).mSchemaProcesser.dispatchHref(href, target);
                }
            }
        });

        // This listener gets every touch because onInterceptTouchEvent keeps events from the
        // label. Its return value of true keeps the rest of the gesture coming here.
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int eventType = event.getAction();
                switch (eventType) {
                    case MotionEvent.ACTION_DOWN:
                        // Stored as raw screen coordinates so they can be compared with the raw
                        // cancel point, whatever the view's position.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        // An unchecked view always becomes pressed. A checked view becomes pressed
                        // only after consume(), so a touch on a selected element otherwise never
                        // leads to a click.
                        if (!isChecked())
                            setTouchActive(true);
                        else if (isConsumed()) {
                            setTouchActive(true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    // A lift fires the click wherever the finger ends, provided the press began
                    // here. The listener is told before the handler runs.
                    case MotionEvent.ACTION_UP:
                        if (touchActive) {
                            if (null != leaveCallback) {
                                leaveCallback.onItemSelected(elementData.viewId);
                            }
                            clickHandler.click();
                        }
                        // Clearing the pressed state redraws the view without the click icon.
                        // setTouchActive ignores the call if the flag is already false.
                        setTouchActive(false);
                        break;
                    // On cancel the click still fires, but only in the cases tested below.
                    case MotionEvent.ACTION_CANCEL:
                        float upX = event.getRawX();
                        float upY = event.getRawY();

                        if (touchActive) {
                            // mXX is the cancel point's distance from the screen origin, e.g. (3,
                            // 4) gives 5. It is 0 only when both raw coordinates are 0, and that
                            // case fires the click with no other test.
                            int mXX = (int) Math.sqrt(Math.pow(upX, 2) + Math.pow(upY, 2));
                            // x is the distance moved since the down event. For example, down at
                            // (100, 200) and cancel at (103, 204) give 5, which is then compared
                            // with the touch slop.
                            float x = (float) Math.sqrt(Math.pow(upX - downX, 2) + Math.pow(upY - downY, 2));
                            if (0 == mXX) {
                                if (null != leaveCallback) {
                                    leaveCallback.onItemSelected(elementData.viewId);
                                }
                                clickHandler.click();
                            } else if (x < ViewConfiguration.getTouchSlop()) {
                                // A small move is not enough on its own: the cancel point must
                                // also lie inside the view's visible rectangle.
                                if (isPointInView(event.getRawX(), event.getRawY(), view)) {
                                    if (null != leaveCallback) {
                                        leaveCallback.onItemSelected(elementData.viewId);
                                    }
                                    clickHandler.click();
                                }
                            }
                        }
                        setTouchActive(false);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Returning true for every event routes the whole gesture to this frame, so the label, a
     * Button, never handles touches itself.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Merges JSON into elementData. Most reads pass the current value as the default, so a missing
     * key keeps what an earlier call set. A null params returns the data unchanged. The same
     * elementData object is always returned.
     */
    public ElementData loadConfig(JSONObject params) {
        if (null != params) {
            elementData.singleton = JsonUtils.get(params, "singleton",
                    elementData.singleton);
            elementData.identifier = JsonUtils.get(params, "identifier",
                    elementData.identifier);
            elementData.type = JsonUtils.get(params, "type", elementData.type);
            elementData.context = JsonUtils.get(params, "context", elementData.context);
            elementData.viewId = JsonUtils.get(params, "viewId", elementData.viewId);

            // A negative identifier falls back to type, or to context when type is also negative.
            // For example, identifier -1, type -1 and context 3 give identifier 3.
            if (elementData.identifier < 0) {
                if (elementData.type >= 0) {
                    elementData.identifier = elementData.type;
                } else {
                    elementData.identifier = elementData.context;
                }
            }

            elementData.href = JsonUtils.get(params, "href", elementData.href);
            elementData.onLeaveCallback = JsonUtils.get(params, "onLeaveCallback",
                    elementData.onLeaveCallback);
            elementData.target = JsonUtils.get(params, "target", elementData.target);
            elementData.defaultTarget = JsonUtils.get(params, "default_target",
                    elementData.defaultTarget);
            elementData.onClickCallback = JsonUtils.get(params, "onClickCallback",
                    elementData.onClickCallback);
            elementData.buttonType = JsonUtils.get(params, "buttonType",
                    elementData.buttonType);
            // Colours change only when their key is present. The value AppConstants.parseColor
            // returns is stored, and -2 is treated by this class as no colour.
            if (params.has("bgColor")) {
               elementData.bgColor = AppConstants.parseColor(JsonUtils
                       .get(params, "bgColor", (String) null));
            }
            if (params.has("foreColor")) {
                elementData.foreColor = AppConstants.parseColor(JsonUtils
                        .get(params, "foreColor", (String) null));
            }
            
            elementData.bgImage = JsonUtils.get(params, "bgImg", elementData.bgImage);

            elementData.text = JsonUtils.get(params, "text", elementData.text);
            if (null != elementData.text)
                elementData.text = elementData.text.trim();


            if (params.has("textColor")) {
                elementData.textColor = AppConstants.parseColor(JsonUtils
                        .get(params, "textColor", (String) null));
            }

            if(params.has("textActiveColor")){
            elementData.textActiveColor = AppConstants.parseColor(JsonUtils
                    .get(params, "textActiveColor", (String) null));}

            // -2 here means no active colour was given, so the selected text keeps the normal
            // colour. For example, textColor 0xFF000000 with no textActiveColor makes both
            // ColorStateList entries 0xFF000000.
            if(elementData.textActiveColor == -2)
                elementData.textActiveColor = elementData.textColor;

            elementData.textAlign = JsonUtils.get(params, "textAlign",
                    elementData.textAlign);
            elementData.layout = JsonUtils.get(params, "layout", elementData.layout);
            elementData.visible = JsonUtils.get(params, "visible", elementData.visible);

            elementData.icon = JsonUtils.get(params, "icon", elementData.icon);
            elementData.toggleIcon = JsonUtils.get(params, "toggleIcon", elementData.toggleIcon);
            elementData.clickIcon = JsonUtils.get(params, "clickIcon", elementData.toggleIcon);

            // The fore image falls back to bgImage when the key is missing, or when its value is
            // null or shorter than four non-blank characters. For example, "" or "a.p" both give
            // bgImage.
            elementData.foreImage = JsonUtils.get(params, "foreImg", elementData.bgImage);
            if(null == elementData.foreImage || elementData.foreImage.trim().length() < 4)
                elementData.foreImage = elementData.bgImage;
            
            // Both refreshAppearance and getContentWidth use maxEms + 1, so the label and the size
            // estimate agree.
            elementData.maxEms = JsonUtils.get(params, "maxEms", elementData.maxEms);

            // The default is not the current value, so a config without this key resets the gap to
            // 2 dp for uriType2 and to 6 dp for every other identifier.
            elementData.iconTextPadding = DensityUtils.dpToPx(JsonUtils.get(params,
                    "iconTextPadding", elementData.identifier == AppConstants.uriType2 ? 2 : 6));

            if (params.has("padding")) {
                // The array is read in top, right, bottom, left order. An array that JsonUtils.get
                // returns with fewer than four entries throws ArrayIndexOutOfBoundsException here.
                JSONArray jsonArray = params.optJSONArray("padding");
                int[] padding = JsonUtils.get(jsonArray);
                if (null != padding) {
                    elementData.padding = new ElementData.Spacing();
                    elementData.padding.top = DensityUtils.dpToPx(padding[0]);
                    elementData.padding.right = DensityUtils.dpToPx(padding[1]);
                    elementData.padding.bottom = DensityUtils.dpToPx(padding[2]);
                    elementData.padding.left = DensityUtils.dpToPx(padding[3]);

                    // The extra 5 is added after dpToPx, so it is in pixels and does not scale
                    // with density.
                    if (elementData.context == AppConstants.uriType1) {
                        elementData.padding.right += 5;
                        elementData.padding.left += 5;
                    }
                }
            }

            if (params.has("margin")) {
                // Margin uses the same top, right, bottom, left order as padding, without the
                // extra 5 pixels.
                JSONArray jsonArray = params.optJSONArray("margin");
                int[] margin = JsonUtils.get(jsonArray);
                if (null != margin) {
                    elementData.margin = new ElementData.Spacing();
                    elementData.margin.top = DensityUtils.dpToPx(margin[0]);
                    elementData.margin.right = DensityUtils.dpToPx(margin[1]);
                    elementData.margin.bottom = DensityUtils.dpToPx(margin[2]);
                    elementData.margin.left = DensityUtils.dpToPx(margin[3]);
                }
            }

            if (params.has("textShadow")) {
                // The shadow array holds the colour, read by getElement without an index, then
                // offsetX at 1, offsetY at 2 and blur at 3. These are the values setShadowLayer
                // takes in refreshAppearance.
                JSONArray jsonArray = JsonUtils.get(params, "textShadow", (JSONArray) null);
                if (null != jsonArray) {
                    // TextShadow is created through the elementData instance, so it is an inner
                    // class tied to that data object. BoxShadow below is not.
                    elementData.textShadow = elementData.new TextShadow();
                    elementData.textShadow.blur = JsonUtils.getElement(jsonArray, 3);
                    elementData.textShadow.offsetX = JsonUtils.getElement(jsonArray, 1);
                    elementData.textShadow.offsetY = JsonUtils.getElement(jsonArray, 2);
                    elementData.textShadow.color = AppConstants.parseColor(
                            JsonUtils.getElement(jsonArray)
                    );
                }
            }

            if (params.has("boxShadow")) {
                JSONArray jsonArray = JsonUtils.get(params, "boxShadow", (JSONArray) null);
                if (null != jsonArray) {
                    elementData.boxShadow = new ElementData.BoxShadow();
                    elementData.boxShadow.blur = JsonUtils.getElement(jsonArray, 3);
                    elementData.boxShadow.offsetX = JsonUtils.getElement(jsonArray, 1);
                    elementData.boxShadow.offsetY = JsonUtils.getElement(jsonArray, 2);
                    elementData.boxShadow.color = AppConstants.parseColor(
                            JsonUtils.getElement(jsonArray)
                    );
                }
            }

            // Both icon sizes default to 0 on every call rather than to their current values, so a
            // config without these keys clears earlier sizes.
            elementData.iconHeight = DensityUtils.dpToPx(JsonUtils.get(params,
                    "iconHeight", 0));
            elementData.iconWidth = DensityUtils.dpToPx(JsonUtils.get(params,
                    "iconWidth", 0));
            
            if (params.has("font")) {
                JSONArray jsonArray = JsonUtils.get(params, "font", (JSONArray) null);
                if (null != jsonArray) {
                    elementData.font = new ElementData.Font();
                    elementData.font.family = JsonUtils.getElement(jsonArray);
                    // Size defaults to 12 and style to 0. The style is passed as is to
                    // Typeface.create, so it must be a Typeface style value.
                    elementData.font.size = JsonUtils.get(jsonArray, 1, 12);
                    elementData.font.style = JsonUtils.get(jsonArray, 2, 0);
                }
            }

            // border is [width dp (default 0), radius dp (default 12), {color: [top, right, bottom,
            // left]}]. The third entry may be left out.
            if (params.has("border")) {
                JSONArray jsonArray = JsonUtils.get(params, "border", (JSONArray) null);
                if (null != jsonArray) {
                    elementData.border = new ElementData.Border();
                    elementData.border.width = DensityUtils.dpToPx(JsonUtils
                            .get(jsonArray, 0, 0));

                    elementData.border.radius = DensityUtils.dpToPx(JsonUtils
                            .get(jsonArray, 1, 12));

                    // A missing third entry gives null and leaves the border without colours. A
                    // third entry that is not a JSONObject throws ClassCastException.
                    JSONObject borderParam = (JSONObject) jsonArray.opt(2);
                    JSONArray colorsArray = borderParam == null ? null : borderParam
                            .optJSONArray("color");
                    int[] colors = JsonUtils.get(colorsArray);
                    // Colours are kept only when there are at least four of them. Spacing is
                    // reused here as a holder for four side colours.
                    if (colors != null && colors.length >= 4) {
                        elementData.border.color = new ElementData.Spacing();
                        elementData.border.color.top = colors[0];
                        elementData.border.color.right = colors[1];
                        elementData.border.color.bottom = colors[2];
                        elementData.border.color.left = colors[3];
                    }
                }
            }

            if (params.has("minHeight")) {
                // minHeight changes only when the key is present. If it is absent the old value
                // stays, and refreshAppearance and setBackgroundBitmap use it only when positive.
                elementData.minHeight = DensityUtils.dpToPx(JsonUtils.get(params, "minHeight", -1));
            }
        }
        return elementData;
    }

    /**
     * Rebuilds the whole look from elementData and the two state flags, in this order: background,
     * icon, text style, RelativeLayout rules, id, visibility and frame padding. It runs again on
     * each change of pressed or checked state, so every step must be safe to repeat.
     */
    public void refreshAppearance() {
        // Clears the old background first, so a branch that sets nothing leaves the view without
        // an image, and the colour below stays under no image.
        setBackgroundDrawable(null);
        // 默认背景色
        if(-2 != elementData.foreColor && !(elementData.buttonType == 0) && checked == true)
        	setBackgroundColor(elementData.foreColor);
        else if(-2 != elementData.bgColor && !(elementData.buttonType == 0) && checked == false)
            setBackgroundColor(elementData.bgColor);

        // 背景图
        Bitmap bgBitmap = null;
        Bitmap bgBitmapType0 = null;
        // Both styles are set to styleOne here, so the style tests in the loader conditions below
        // are false and only a cache miss starts a download.
        int bgStyle = AppConstants.styleOne;
        int foreStyle = AppConstants.styleOne;
        // An unchecked view with a local background path loads the file through AppIconLoader
        // after the prefix is stripped, and skips the cache and any download.
        if (!(elementData.buttonType == 0) && UrlParser.isNonEmpty(elementData.bgImage) &&
                elementData.bgImage.startsWith(AppConstants.localPrefix) && !checked) {
            String filePath = elementData.bgImage.substring(AppConstants.localPrefix.length());
            Drawable bgDrawable = AppIconLoader.loadDrawable(context, filePath);
            setBackgroundDrawable(bgDrawable);
        } else {
            // 默认背景图片显示
            if (!(elementData.buttonType == 0) && UrlParser.isNonEmpty(elementData.bgImage)) {
                // The cached bitmap is shown only while unchecked, but it is kept in bgBitmap for
                // the cache-miss test below even when checked.
                bgBitmap = ImageCache.getInstance(context).getBitmap(
                        elementData.bgImage);
                if (!checked)
                    setBackgroundBitmap(bgBitmap);
            }

            // 选中图片显示
            if (!(elementData.buttonType == 0) && elementData.bgImage != null &&
                    elementData.bgImage.startsWith(AppConstants.localPrefix) && checked) {
                // A local selected image takes the place of the background while checked.
                String image = elementData.foreImage != null && elementData.foreImage.startsWith(AppConstants.localPrefix)
                        ? elementData.foreImage : elementData.bgImage;
                String filePath = image.substring(AppConstants.localPrefix.length());
                Drawable bgDrawable = AppIconLoader.loadDrawable(context, filePath);
                setBackgroundDrawable(bgDrawable);
            } else {
                // The cached fore image is shown only while checked. It stays in bgBitmapType0 for
                // the cache-miss test below.
                if (!(elementData.buttonType == 0) && elementData.foreImage != null && elementData.foreImage.length() > 0) {
                    bgBitmapType0 = ImageCache.getInstance(context).getBitmap(
                            elementData.foreImage);
                    if (checked)
                        setBackgroundBitmap(bgBitmapType0);
                }

                // Downloads the background after a cache miss. The callback checks isChecked when
                // the download ends, so an image that arrives after the view became checked is not
                // shown.
                if ((!(elementData.buttonType == 0) && bgBitmap == null) || bgStyle != AppConstants.styleOne) {
                    new AsyncImageLoader(context, null, true, 0,
                            0, false, new NetCallbacks.DownloadCallback() {
                        @Override
                        public void onComplete(Object bitmap, Object tag) {
                            Bitmap loadedBitmap = (Bitmap) bitmap;
                            if ((loadedBitmap != null) && !isChecked()) {
                                setBackgroundBitmap(loadedBitmap);
                            }
                        }
                    }).execute(new String[]{elementData.bgImage});
                }

                // Downloads the fore image after a cache miss. It is applied only if the view is
                // checked when the download ends.
                if ((!(elementData.buttonType == 0) && bgBitmapType0 == null) || foreStyle != AppConstants.styleOne) {
                    new AsyncImageLoader(context, null,
                            true, 0, 0, false,
                            new NetCallbacks.DownloadCallback() {
                                @Override
                                public void onComplete(Object result, Object tag) {
                                    Bitmap loadedBitmap = (Bitmap) result;
                                    if ((loadedBitmap != null)
                                            && isChecked()) {
                                        setBackgroundBitmap(loadedBitmap);

                                    }
                                }
                            }).execute(new String[]{elementData.foreImage});
                }
            }
        }

        Bitmap icon = null;
        Bitmap toggleIcon = null;
        Bitmap clickIcon = null;

        // Icons follow the state: the normal icon when neither checked nor pressed, the toggle
        // icon when checked, and the click icon when pressed and unchecked. A local normal icon
        // ends the icon steps here, so the toggle and click icons are handled only when the normal
        // icon is not a local path.
        if (UrlParser.isNonEmpty(elementData.icon)
                && elementData.icon
                .startsWith(AppConstants.localPrefix)) {
            String filePath = elementData.icon.substring(AppConstants.localPrefix.length());
            Drawable drawable = AppIconLoader.loadDrawable(context, filePath);
            if (drawable != null && !touchActive && !(checked)) {
                setIconDrawable(drawable);
            }
        } else {

            if (UrlParser.isNonEmpty(elementData.icon)) {
                icon = ImageCache.getInstance(context).getBitmap(
                        elementData.icon);
                if (((!(checked)) && (!touchActive)) && icon != null) {
                    setIconBitmap(icon);
                }
            } else if ((elementData.iconWidth > 0)
                    || (elementData.iconHeight > 0)) {
                // With no icon string but a configured icon size, a bundled resource stands in as
                // the normal icon.
                Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.bg_unpress);
                if (defaultIcon != null && !touchActive && !(checked)) {
                    setIconBitmap(defaultIcon);
                }
            }

            // A local toggle icon is loaded from the file and shown only while checked.
            if (UrlParser.isNonEmpty(elementData.toggleIcon)
                    && elementData.toggleIcon
                    .startsWith(AppConstants.localPrefix)) {
                String filePath = elementData.toggleIcon.substring(AppConstants.localPrefix.length());
                Drawable drawable = AppIconLoader.loadDrawable(context, filePath);
                if (drawable != null && (checked)) {
                    setIconDrawable(drawable);
                }
            } else {

                if (UrlParser.isNonEmpty(elementData.toggleIcon)) {
                    toggleIcon = ImageCache.getInstance(context).getBitmap(
                            elementData.toggleIcon);
                    if (((checked)) && toggleIcon != null) {
                        setIconBitmap(toggleIcon);
                    }
                }

                // A local click icon is shown only while pressed and unchecked. It is reached only
                // when the toggle icon is not a local path.
                if (UrlParser.isNonEmpty(elementData.clickIcon)
                        && elementData.clickIcon
                        .startsWith(AppConstants.localPrefix)) {
                    String filePath = elementData.clickIcon.substring(AppConstants.localPrefix.length());
                    Drawable drawable = AppIconLoader.loadDrawable(context, filePath);
                    if (drawable != null && touchActive && !(checked)) {
                        setIconDrawable(drawable);
                    }
                } else {

                    if (UrlParser.isNonEmpty(elementData.clickIcon)) {
                        clickIcon = ImageCache.getInstance(context).getBitmap(
                                elementData.clickIcon);
                        if (!(checked) && touchActive && clickIcon != null) {
                            setIconBitmap(clickIcon);
                        }
                    }
                    // Each icon whose cached bitmap is null is downloaded. Every callback
                    // re-checks the state when the download ends, so the result does not replace
                    // the icon of a state the view has since left.
                    if (icon == null) {
                        new AsyncImageLoader(context, null, icon == null, 0, 0,
                                false, new NetCallbacks.DownloadCallback() {

                            @Override
                            public void onComplete(Object bitmap, Object tag) {
                                Bitmap loadedBitmap = (Bitmap) bitmap;
                                if ((loadedBitmap != null) && !isChecked()) {
                                    setIconBitmap(loadedBitmap);
                                }
                            }
                        }).execute(new String[]{elementData.icon});
                    }
                    if (toggleIcon == null) {
                        new AsyncImageLoader(context, null, toggleIcon == null, 0,
                                0, false, new NetCallbacks.DownloadCallback() {

                            @Override
                            public void onComplete(Object bitmap, Object tag) {
                                Bitmap loadedBitmap = (Bitmap) bitmap;
                                if ((loadedBitmap != null) && (checked)) {
                                    setIconBitmap(loadedBitmap);
                                }
                            }
                        }).execute(new String[]{elementData.toggleIcon});
                    }

                    if (clickIcon == null) {
                        new AsyncImageLoader(context, null, toggleIcon == null, 0,
                                0, false, new NetCallbacks.DownloadCallback() {

                            @Override
                            public void onComplete(Object bitmap, Object tag) {
                                Bitmap loadedBitmap = (Bitmap) bitmap;
                                if ((loadedBitmap != null) && touchActive) {
                                    setIconBitmap(loadedBitmap);
                                }
                            }
                        }).execute(new String[]{elementData.clickIcon});
                    }
                }
            }
        }

        // Sets text style
        label.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected},
                        new int[]{}}, new int[]{
                elementData.textActiveColor,
                elementData.textColor}));

        // The shadow is set only when configured, using the blur, offsets and colour read from the
        // textShadow array in loadConfig.
        if (null != elementData.textShadow) {
            label.setShadowLayer(elementData.textShadow.blur,
                    elementData.textShadow.offsetX,
                    elementData.textShadow.offsetY,
                    elementData.textShadow.color);
        }

        if (null != elementData.font) {
            // setTextSize with a single argument takes the size in scaled pixels, so font.size is
            // not converted with dpToPx as the other sizes are.
            label.setTextSize(elementData.font.size);
            label.setTypeface(Typeface.create(elementData.font.family,
                    elementData.font.style));
        }

        // One em more than configured, the same + 1 that getContentWidth uses for its estimate.
        label.setMaxEms(elementData.maxEms + 1);

        if (null != elementData.text)
            label.setText(elementData.text);

        label.setCompoundDrawablePadding(elementData.iconTextPadding);
        // The label keeps no padding of its own. The element's padding is applied to the frame at
        // the end of this method.
        label.setPadding(0, 0, 0, 0);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        if (elementData.minHeight > 0) {
            label.setMinHeight(elementData.minHeight);
        }

        // Only identifier 1 or buttonType 2 get RelativeLayout params, so such elements must sit
        // in a RelativeLayout. Other elements keep the layout params they already have.
        if (elementData.identifier == 1 || elementData.buttonType == 2) {

            RelativeLayout.LayoutParams myLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // layout 0 adds no rule, 1 and 2 pin to the parent's left or right edge, and 3 centres
            // in the parent. Values 4 and 5 add RIGHT_OF rules for the anchor ids that are not -1.
            switch (elementData.layout) {
                case 0:
                    break;
                case 1:
                    myLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                case 2:
                    myLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case 3:
                    myLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    break;
                case 4:
                    if (-1 != leftAnchorId) {
                        myLayoutParams.addRule(
                                RelativeLayout.RIGHT_OF,
                                leftAnchorId);
                    }

                case 5:
                    if (-1 != nextAnchorId) {
                        myLayoutParams.addRule(RelativeLayout.RIGHT_OF,
                                nextAnchorId);
                    }
                    break;
            }

            if (null != elementData.margin) {
                myLayoutParams.setMargins(elementData.margin.left,
                        elementData.margin.top, elementData.margin.right,
                        elementData.margin.bottom);
            }

            // Every element placed this way is also centred vertically, whatever its layout value.
            myLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            setLayoutParams(myLayoutParams);
        }

        // The view's id becomes viewId, which lets other elements name it as an anchor in their
        // RIGHT_OF rules.
        setId(elementData.viewId);
        // An invisible element is GONE, so it takes no space in the layout.
        setVisibility((elementData.visible == true) ? View.VISIBLE : View.GONE);

        if (null != elementData.padding) {
            setPadding(elementData.padding.left, elementData.padding.top,
                    elementData.padding.right, elementData.padding.bottom);
        }
    }

    /**
     * Estimates the width from one wide glyph's width times maxEms + 1, plus horizontal padding.
     * Side icons also add their width and gap. It reads font and padding without a null check, so
     * both must be configured first.
     */
    public int getContentWidth() {
        int scrollWidth = 0;

        if (elementData.textAlign == 1 || elementData.textAlign == 3) {
            // With textAlign 1 or 3 the icon sits below or above the text and adds no width. For
            // example, a glyph width of 20, maxEms 3 and padding 10 on each side give 20 * 4 + 20
            // = 100.
            scrollWidth = DensityUtils.textWidth("汗",
                    elementData.font.size) * (elementData.maxEms + 1) + elementData.padding.left
                    + elementData.padding.right;
        } else {
            scrollWidth = DensityUtils.textWidth("汗",
                    elementData.font.size) * (elementData.maxEms + 1) + elementData.iconWidth + elementData.padding.left
                    + elementData.padding.right + elementData.iconTextPadding;
        }

        return scrollWidth;
    }

    /**
     * Height is the icon height plus vertical padding, plus the text height. The full text height
     * counts only for stacked layouts (textAlign 1 or 3), and half of it counts otherwise. Like
     * the width helper, it needs font and padding set.
     */
    private int getContentHeight() {
        int fitHeight = 0;
        if (elementData.textAlign == 1 || elementData.textAlign == 3) {
            fitHeight = elementData.iconHeight
                    + DensityUtils.textHeight((float) elementData.font.size)
                    + elementData.padding.top
                    + elementData.padding.bottom;
        } else {
            fitHeight =
                    elementData.iconHeight + elementData.padding.top + elementData.padding.bottom + (DensityUtils
                            .textHeight((float) elementData.font.size) / 2);
        }
        return fitHeight;
    }

    /**
     * The bitmap is fitted before it becomes the background. For uriType5 it is cropped to the
     * estimated content size. Otherwise it is fitted with width 0 and the height chosen below.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        if (elementData.identifier == AppConstants.uriType5) {
            int fitHeight = getContentHeight();
            int fitWith = getContentWidth();
            Bitmap roundedBitmap = DensityUtils.cropBitmap(bitmap,
                    fitWith, fitHeight);
            setBackgroundDrawable(new BitmapDrawable(context.getResources(),
                    roundedBitmap));
        } else {
            // A positive minHeight sets the background height, and the content height estimate is
            // used only when minHeight is not positive.
            int fitHeight = elementData.minHeight;
            if (fitHeight <= 0) {
                fitHeight = getContentHeight();
            }
            Bitmap fitBitmap = DensityUtils.fitBitmap(bitmap, 0,
                    fitHeight);
            setBackgroundDrawable(new BitmapDrawable(context.getResources(),
                    fitBitmap));
        }
    }

    /**
     * Scales the bitmap to the configured icon width and height, smooths it with anti-aliasing,
     * and places it through setIconDrawable.
     */
    public void setIconBitmap(Bitmap bitmap) {
        int fitWidth = elementData.iconWidth;
        int fitHeight = elementData.iconHeight;
        Bitmap fitBitmap = DensityUtils.fitBitmap(bitmap, fitWidth,
                fitHeight);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                fitBitmap);
        bitmapDrawable.setAntiAlias(true);

        setIconDrawable(bitmapDrawable);
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so bounds are set to the intrinsic size
     * first and then shifted for some alignments. A null drawable is ignored.
     */
    private void setIconDrawable(Drawable drawable) {
        if (drawable != null) {
            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) label
                    .getLayoutParams();

            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            // textAlign sets the icon position: 0 adds none, 1 puts it below the text, 2 and 5 to
            // the right with right gravity, 3 above, and 4 on the left with left gravity.
            switch (elementData.textAlign) {
                case 0:
                    break;

                case 1:

                    // With no text, the icon is moved up by half the text height. For example, a
                    // text height of 20 gives bounds from -10 to the icon height - 10.
                    if (elementData.text == null) {
                        int offsetY = (int) (DensityUtils
                                .textHeight((float) elementData.font.size) * 0.5);
                        drawable.setBounds(0, 0 - offsetY,
                                drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight() - offsetY);
                    }
                    label.setCompoundDrawables(null, null, null, drawable);
                    break;

                case 2:
                    label.setCompoundDrawables(null, null, drawable, null);
                    contentParams.gravity = Gravity.RIGHT
                            | Gravity.CENTER_VERTICAL;
                    break;

                case 5:
                    label.setCompoundDrawables(null, null, drawable, null);
                    contentParams.gravity = Gravity.RIGHT
                            | Gravity.CENTER_VERTICAL;
                    break;

                case 3:
                    // For a top icon, the space left over from minHeight is split so the icon
                    // moves down by half of it. For example, minHeight 100, text height 20, icon
                    // height 30, padding 10 and 10, and gap 6 give 24, so the offset is 12.
                    int extraHeightTop = elementData.minHeight
                            - DensityUtils
                            .textHeight(elementData.font.size)
                            - (elementData.text != null ? drawable
                            .getIntrinsicHeight() : 0)
                            - elementData.padding.top
                            - elementData.padding.bottom
                            - elementData.iconTextPadding;

                    int offsetY1 = extraHeightTop > 0 ? extraHeightTop / 2 : 0;
                    drawable.setBounds(
                            new Rect(0, offsetY1, drawable
                                    .getIntrinsicWidth(), drawable
                                    .getIntrinsicHeight() + offsetY1));
                    label.setCompoundDrawables(null, drawable, null, null);
                    break;

                // With no text, the icon is shifted right by half the width of one glyph.
                case 4:
                    label.setCompoundDrawables(null, null, drawable, null);
                    contentParams.gravity = Gravity.LEFT
                            | Gravity.CENTER_VERTICAL;
                    if (elementData.text == null) {
                        int offsetX = (int) (DensityUtils.textWidth("汗",
                                elementData.font.size) * 0.5);
                        drawable.setBounds(offsetX, 0, offsetX
                                + drawable.getIntrinsicWidth(), drawable
                                .getIntrinsicHeight());
                    }
                    // This second call replaces the right-side drawable set just above, so the
                    // icon ends up on the left.
                    label.setCompoundDrawables(drawable, null, null, null);
                    break;
            }
        }
    }

    /**
     * Only stores the id. It takes effect at the next refreshAppearance, and only for layout 4 or
     * 5.
     */
    public void setLeftAnchorId(int value) {
        this.leftAnchorId = value;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Created with no Looper argument, so it handles messages on the thread that built the view,
     * after the current work on that thread ends.
     */
    private Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshAppearance();
                    break;
            }
        }
    };

    /**
     * Setting the same value again returns at once, with no redraw.
     */
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        // The selected state makes the label's ColorStateList pick textActiveColor, and it also
        // lets the marquee label scroll.
        label.setSelected(checked);
        // Unlike setTouchActive, the redraw is queued through the handler and does not run inside
        // this call.
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * Called from the touch listener. It redraws at once so the click icon appears or goes away
     * during the gesture, and a repeated value is ignored.
     */
    public void setTouchActive(boolean touchActive) {
        if (this.touchActive == touchActive) {
            return;
        }
        this.touchActive = touchActive;
        label.setPressed(touchActive);
        refreshAppearance();
    }

    public boolean isConsumed() {
        return consumed;
    }

    /**
     * One-way switch. After it, ACTION_DOWN on a checked view sets the pressed state, so the view
     * can be clicked again.
     */
    public void consume() {
        consumed = true;
    }

    /**
     * A full redraw happens only when there was no text before. setIconDrawable positions icons
     * differently with and without text, while a change from one text to another only updates the
     * label.
     */
    public void setLabelText(String text) {
        boolean refresh = false;

        if (null == elementData.text)
            refresh = true;

        elementData.text = text;
        label.setText(elementData.text);

        if (refresh)
            refreshAppearance();
    }

    /**
     * The listener gets viewId on every click fired from a touch, before the ClickHandler runs.
     */
    public void setLeaveCallback(ItemSelectListener callback) {
        leaveCallback = callback;
    }
}
