/*
 * Lets the user type a four-digit code on an on-screen dial pad and asks GroupManager to create a
 * face-to-face group with it. Each slot has a digit text, a layout shown while filled, and a lock
 * icon shown while empty. appendDigit fills the first empty slot, deleteDigit clears the last
 * filled one, and filling the fourth slot sends the code. GroupManager reports the outcome through
 * messageHandler: success opens the group detail screen with the group and the code, and failure
 * shows a message and clears all four slots.
 */
package com.sysato.me.ui.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.ui.base.WZActivity;

public class FaceToFaceCreateGroupActivity extends WZActivity implements View.OnClickListener {

	private GroupManager groupManager;

	private Button backButton;
	private TextView dialZero;
	private TextView dialOne;
	private TextView dialTwo;
	private TextView dialThree;
	private TextView dialFour;
	private TextView dialFive;
	private TextView dialSix;
	private TextView dialSeven;
	private TextView dialEight;
	private TextView dialNine;
	private TextView deleteKey;
	private ImageView lockOne;
	private ImageView lockTwo;
	private ImageView lockThree;
	private ImageView lockFour;
	private TextView digitOne;
	private TextView digitTwo;
	private TextView digitThree;
	private TextView digitFour;
	private LinearLayout digitLayoutOne;
	private LinearLayout digitLayoutTwo;
	private LinearLayout digitLayoutThree;
	private LinearLayout digitLayoutFour;
	/**
	 * This failure notice is shown by messageHandler and hidden again when a new first digit is
	 * typed.
	 */
	private TextView failedMessageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_to_face_create);

		this.clearLoadingState();

		groupManager = GroupManager.getInstance();
		// Paired with removeListener in onDestroy.
		groupManager.addListener(this.messageHandler);
	}

	@Override
	protected void onDestroy() {
		groupManager.removeListener(this.messageHandler);
		super.onDestroy();
	}

	/**
	 * Binds the back button, the eleven dial-pad keys and the four digit slots; only the back
	 * button and the keys get click listeners.
	 */
	private void clearLoadingState() {
		this.backButton = (Button) this.findViewById(R.id.create_group_face_to_face_back_btn);
		this.backButton.setOnClickListener(this);

		this.dialZero = (TextView) this.findViewById(R.id.dialpad_zero);
		this.dialZero.setOnClickListener(this);

		this.dialOne = (TextView) this.findViewById(R.id.dialpad_one);
		this.dialOne.setOnClickListener(this);

		this.dialTwo = (TextView) this.findViewById(R.id.dialpad_two);
		this.dialTwo.setOnClickListener(this);

		this.dialThree = (TextView) this.findViewById(R.id.dialpad_three);
		this.dialThree.setOnClickListener(this);

		this.dialFour = (TextView) this.findViewById(R.id.dialpad_four);
		this.dialFour.setOnClickListener(this);

		this.dialFive = (TextView) this.findViewById(R.id.dialpad_five);
		this.dialFive.setOnClickListener(this);

		this.dialSix = (TextView) this.findViewById(R.id.dialpad_six);
		this.dialSix.setOnClickListener(this);

		this.dialSeven = (TextView) this.findViewById(R.id.dialpad_seven);
		this.dialSeven.setOnClickListener(this);

		this.dialEight = (TextView) this.findViewById(R.id.dialpad_eight);
		this.dialEight.setOnClickListener(this);

		this.dialNine = (TextView) this.findViewById(R.id.dialpad_nine);
		this.dialNine.setOnClickListener(this);

		this.deleteKey = (TextView) this.findViewById(R.id.dialpad_delete);
		this.deleteKey.setOnClickListener(this);

		this.lockOne = (ImageView) this.findViewById(R.id.group_face_to_face_lock_btn_one);
		this.lockTwo = (ImageView) this.findViewById(R.id.group_face_to_face_lock_btn_two);
		this.lockThree = (ImageView) this.findViewById(R.id.group_face_to_face_lock_btn_three);
		this.lockFour = (ImageView) this.findViewById(R.id.group_face_to_face_lock_btn_four);

		this.digitOne = (TextView) this.findViewById(R.id.group_face_to_face_digital_one);
		this.digitTwo = (TextView) this.findViewById(R.id.group_face_to_face_digital_two);
		this.digitThree = (TextView) this.findViewById(R.id.group_face_to_face_digital_three);
		this.digitFour = (TextView) this.findViewById(R.id.group_face_to_face_digital_four);

		this.digitLayoutOne = (LinearLayout) this.findViewById(R.id.group_face_to_face_digital_layout_one);
		this.digitLayoutTwo = (LinearLayout) this.findViewById(R.id.group_face_to_face_digital_layout_two);
		this.digitLayoutThree = (LinearLayout) this.findViewById(R.id.group_face_to_face_digital_layout_three);
		this.digitLayoutFour = (LinearLayout) this.findViewById(R.id.group_face_to_face_digital_layout_four);

		this.failedMessageView = (TextView) this.findViewById(R.id.face_to_face_create_failed_message_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_group_face_to_face_back_btn: {
			finish();
		}
			break;
		case R.id.dialpad_one:
			this.appendDigit(1);
			break;
		case R.id.dialpad_two:
			this.appendDigit(2);
			break;
		case R.id.dialpad_three:
			this.appendDigit(3);
			break;
		case R.id.dialpad_four:
			this.appendDigit(4);
			break;
		case R.id.dialpad_five:
			this.appendDigit(5);
			break;
		case R.id.dialpad_six:
			this.appendDigit(6);
			break;
		case R.id.dialpad_seven:
			this.appendDigit(7);
			break;
		case R.id.dialpad_eight:
			this.appendDigit(8);
			break;
		case R.id.dialpad_nine:
			this.appendDigit(9);
			break;
		case R.id.dialpad_zero:
			this.appendDigit(0);
			break;
		case R.id.dialpad_delete:
			this.deleteDigit();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the digit text, shows its layout and hides its lock icon. When all four slots are
	 * already filled, no branch matches and the press is ignored, so a filled code is sent only
	 * once.
	 */
	private void appendDigit(int digitNum) {
		if (TextUtils.isEmpty(this.digitOne.getText())) {
			// Starting a new code clears the previous failure message.
			this.failedMessageView.setVisibility(View.GONE);
			this.digitLayoutOne.setVisibility(View.VISIBLE);
			this.digitOne.setText(String.valueOf(digitNum));
			this.lockOne.setVisibility(View.GONE);
		} else if (TextUtils.isEmpty(this.digitTwo.getText())) {
			this.digitLayoutTwo.setVisibility(View.VISIBLE);
			this.digitTwo.setText(String.valueOf(digitNum));
			this.lockTwo.setVisibility(View.GONE);
		} else if (TextUtils.isEmpty(this.digitThree.getText())) {
			this.digitLayoutThree.setVisibility(View.VISIBLE);
			this.digitThree.setText(String.valueOf(digitNum));
			this.lockThree.setVisibility(View.GONE);
		} else if (TextUtils.isEmpty(this.digitFour.getText())) {
			this.digitLayoutFour.setVisibility(View.VISIBLE);
			this.digitFour.setText(String.valueOf(digitNum));
			this.lockFour.setVisibility(View.GONE);

			// All four digits entered: request the face-to-face group
			this.showLoading();
			if (!TextUtils.isEmpty(getDigitCode())) {
				// The code is sent as an int, so leading zeros drop: pressing 0, 4, 2, 7 builds
				// "0427" and sends 427.
				groupManager.createFaceToFaceGroup(Integer.parseInt(getDigitCode()));
			}
		}
	}

	/**
	 * Searches from slot four down to slot one and restores the lock icon of the slot it clears;
	 * with all slots empty it does nothing.
	 */
	private void deleteDigit() {
		if (!TextUtils.isEmpty(this.digitFour.getText())) {
			this.digitFour.setText("");
			this.digitLayoutFour.setVisibility(View.GONE);
			this.lockFour.setVisibility(View.VISIBLE);
		} else if (!TextUtils.isEmpty(this.digitThree.getText())) {
			this.digitThree.setText("");
			this.digitLayoutThree.setVisibility(View.GONE);
			this.lockThree.setVisibility(View.VISIBLE);
		} else if (!TextUtils.isEmpty(this.digitTwo.getText())) {
			this.digitTwo.setText("");
			this.digitLayoutTwo.setVisibility(View.GONE);
			this.lockTwo.setVisibility(View.VISIBLE);
		} else if (!TextUtils.isEmpty(this.digitOne.getText())) {
			this.digitOne.setText("");
			this.digitLayoutOne.setVisibility(View.GONE);
			this.lockOne.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used after a failed request so the pad accepts a new code.
	 */
	private void resetDigits() {
		this.digitFour.setText("");
		this.digitLayoutFour.setVisibility(View.GONE);
		this.lockFour.setVisibility(View.VISIBLE);
		this.digitThree.setText("");
		this.digitLayoutThree.setVisibility(View.GONE);
		this.lockThree.setVisibility(View.VISIBLE);
		this.digitTwo.setText("");
		this.digitLayoutTwo.setVisibility(View.GONE);
		this.lockTwo.setVisibility(View.VISIBLE);
		this.digitOne.setText("");
		this.digitLayoutOne.setVisibility(View.GONE);
		this.lockOne.setVisibility(View.VISIBLE);
	}

	/**
	 * Joins the four slot texts in order, e.g. "1","2","3","4" gives "1234"; empty slots add
	 * nothing, so a partial code is shorter than four characters. It returns "" only if a slot's
	 * getText returns null.
	 */
	private String getDigitCode() {
		String digitCode = "";
		if (null != this.digitOne.getText() && null != this.digitTwo.getText()
			&& null != this.digitThree.getText() && null != this.digitFour.getText()) {
			digitCode = digitCode.concat(this.digitOne.getText().toString()).concat(this.digitTwo.getText().toString())
				.concat(this.digitThree.getText().toString()).concat(this.digitFour.getText().toString());
		}

		return digitCode;
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Face-to-face group created
			case 400018: {
				dismissLoading();
				// If obj is not a GroupInfo, only the loading state is dismissed and the entered
				// digits stay as they are.
				if (msg.obj instanceof GroupInfo) {
					GroupInfo groupInfo = (GroupInfo) msg.obj;
					Intent intent = new Intent(
						"com.sysato.me.ui.activity.account.FACE_TO_FACE_GROUP_DETAIL_INTRACIRCLE_MARKET");
					Bundle bundle = new Bundle();
					bundle.putSerializable("group_info", groupInfo);
					// Read before finish, while the slots still hold the entered digits, so the
					// detail screen gets the code as text with any leading zeros kept.
					bundle.putString("digital_code", getDigitCode());
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			}
				break;
			// Face-to-face group creation failed
			case 400019: {
				dismissLoading();
				failedMessageView.setVisibility(View.VISIBLE);
				// Resetting lets the next key press start a new code, and that first digit hides
				// the failure message again.
				resetDigits();
			}
				break;
			default:
				break;
			}
		}
	};
}
