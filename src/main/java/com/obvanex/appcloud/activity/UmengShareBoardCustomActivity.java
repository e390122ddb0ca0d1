/*
 * Shows a custom share board and returns the tapped target to the calling activity. The
 * "weixin_id" extra selects a layout with the two WeChat buttons, or otherwise one with two extra
 * filler areas. Every tap ends the activity with RESULT_OK and a "choice" extra from 0 to 6, or -1
 * for a filler or empty area.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obvanex.appcloud.app_appdiy3839.R;

public class UmengShareBoardCustomActivity extends Activity implements View.OnClickListener {

    private View mViewWeixin;
    private View mViewFriends;
    private View mViewQqzone;
    private View mViewSinaweibo;
    private View mViewTxweibo;
    private View mViewRenren;
    private View mViewMore;
    /**
     * Background and filler areas; tapping them returns choice -1, which the caller can treat as
     * dismissal.
     */
    private View mEmpty;
    private View mEmpty1;
    private View mEmpty2;
    private View mEmpty3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String weixinId = getIntent().getStringExtra("weixin_id");
        // Only this layout holds the WeChat views; the other layout supplies share_empty2 and
        // share_empty3 in their place.
        if(weixinId != null && weixinId.length() > 0){
            setContentView(R.layout.umeng_shareboard_custom_weixin);
            mViewWeixin = findViewById(R.id.share_weixin);
            mViewFriends = findViewById(R.id.share_friends);
            mViewWeixin.setOnClickListener(this);
            mViewFriends.setOnClickListener(this);
        }else{
            setContentView(R.layout.umeng_shareboard_custom);
            mEmpty2 = findViewById(R.id.share_empty2);
            mEmpty3 = findViewById(R.id.share_empty3);
            mEmpty2.setOnClickListener(this);
            mEmpty3.setOnClickListener(this);
        }

        // Both layouts must contain these ids, or findViewById returns null and the listener calls
        // below throw.
        mViewQqzone = findViewById(R.id.share_qqzone);
        mViewSinaweibo = findViewById(R.id.share_sinaweibo);
        mViewTxweibo = findViewById(R.id.share_txweibo);
        mViewRenren = findViewById(R.id.share_renren);
        mViewMore = findViewById(R.id.share_more);
        mEmpty = findViewById(R.id.empty);
        mEmpty1 = findViewById(R.id.share_empty1);

        mViewQqzone.setOnClickListener(this);
        mViewSinaweibo.setOnClickListener(this);
        mViewTxweibo.setOnClickListener(this);
        mViewRenren.setOnClickListener(this);
        mViewMore.setOnClickListener(this);
        mEmpty.setOnClickListener(this);
        mEmpty1.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Stays -1 for any view not listed below, such as the empty areas.
        int choice = -1;
        switch(v.getId()){
            case R.id.share_qqzone:
            {
                choice = 2;
            }
            break;
            case R.id.share_sinaweibo:
            {
                choice = 3;
            }
            break;
            case R.id.share_txweibo:
            {
                choice = 4;
            }
            break;
            case R.id.share_renren:
            {
                choice = 5;
            }
            break;
            case R.id.share_more:
            {
                choice = 6;
            }
            break;
            case R.id.share_weixin:
            {
                choice = 0;
            }
            break;
            case R.id.share_friends:
            {
                choice = 1;
            }
            break;
            default:
                break;
        }
        Intent intent = new Intent();
        intent.putExtra("choice", choice);
        // RESULT_OK is sent even for -1, so the caller must check the choice value rather than the
        // result code.
        this.setResult(RESULT_OK, intent);
        finish();

    }
}
