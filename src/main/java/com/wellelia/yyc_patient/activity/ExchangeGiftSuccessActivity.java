/*
 * Confirms a gift-pack claim and offers two buttons. One returns to the home page through
 * TaskManager. The other opens ExchangeGiftDetailActivity for the same exchange, passing on the
 * exchange id, goods type and image this screen was started with, plus booCanJump false.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.TaskManager;

public class ExchangeGiftSuccessActivity extends BaseActivity implements View.OnClickListener
{
    // 兑换id
    private int intExchangeId = 0;
    // 商品类型
    private int intGoodsType = 1;
    // 商品图片
    private String strGoodsImg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_gift_success);
        this.setTitleView();
        this.getBundle();
        this.initView();
    }

    @Override
    public void setTitleView()
    {
        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText("领取礼包");
    }

    /**
     * 获取从上一个页面传递过来的数据
     */
    private void getBundle()
    {
        Intent mIntent = getIntent();
        // Missing extras give id 0 and goods type 1; the image becomes null.
        this.intExchangeId = mIntent.getIntExtra("intExchangeId", 0);
        this.intGoodsType = mIntent.getIntExtra("intGoodsType", 1);
        this.strGoodsImg = mIntent.getStringExtra("strGoodsImg");
    }

    /**
     * 初始化控件
     */
    private void initView()
    {
        findViewById(R.id.btn_return_homepage).setOnClickListener(this);
        findViewById(R.id.btn_check_exchange_detail).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_return_homepage:// 返回首页
                TaskManager.returnHomepage();
                break;
            case R.id.btn_check_exchange_detail:// 查看兑换详情
                Intent mIntent = new Intent();
                mIntent.putExtra("intExchangeId", this.intExchangeId);
                mIntent.putExtra("intGoodsType", this.intGoodsType);
                mIntent.putExtra("strGoodsImg", this.strGoodsImg);
                // booCanJump false makes the detail screen hide its arrow and ignore taps on the
                // goods row. finish then removes this screen, so going back from the details does
                // not return here.
                mIntent.putExtra("booCanJump", false);
                PageJumpingManager.jumpByJudgeLoginState(this, ExchangeGiftDetailActivity.class, mIntent);
                this.finish();
                break;
        }
    }
}
