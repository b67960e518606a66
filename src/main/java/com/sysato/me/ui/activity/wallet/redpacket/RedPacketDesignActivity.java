/*
 * Edits a red packet's blessing text. It reads the comment, cover and amount from the launching
 * intent's extras and shows the amount and the prefilled comment. The done button returns the
 * trimmed comment and the cover, unchanged, with RESULT_OK. The back button goes through
 * onBackPressed, so that path sets no result.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;

/**
 * 设计红包: 编辑红包的祝福语. 返回 red_packet_comment 和 (原样的) red_packet_cover.
 */
public class RedPacketDesignActivity extends WZActivity {

    private EditText commentInput;
    private WZMediaFile cover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet_design);

        // Every extra is optional. Without extras the comment stays blank, the cover is null and
        // the amount shows as 0.
        Bundle extras = getIntent().getExtras();
        String comment = extras == null ? null : extras.getString("red_packet_comment");
        cover = extras == null ? null : (WZMediaFile) extras.getSerializable("red_packet_cover");
        double amount = extras == null ? 0 : extras.getDouble("red_packet_amount");

        NavBarView navBar = (NavBarView) findViewById(R.id.nbv_red_packet_design_nav_bar);
        navBar.setTitle(R.string.red_packet_design_title);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.tv_red_packet_design_amount)).setText(
                String.format(getString(R.string.balance_format), amount));
        commentInput = (EditText) findViewById(R.id.et_red_packet_design_comment);
        if (comment != null) {
            commentInput.setText(comment);
        }
        findViewById(R.id.tv_red_packet_design_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra("red_packet_comment", commentInput.getText().toString().trim());
                // The cover goes back exactly as received, null included. The cast only selects
                // the Serializable overload of putExtra.
                data.putExtra("red_packet_cover", (java.io.Serializable) cover);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
