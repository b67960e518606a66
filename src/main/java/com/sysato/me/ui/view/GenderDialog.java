/*
 * Choice dialog with three rows, each selecting a SexType. selectGender moves a single visible
 * check mark between the rows and records the current value in gender. A row click selects and
 * reports only when the value changes, and it dismisses the dialog either way. Callers can call
 * selectGender before showing to mark the present value, and set a GenderSelectListener to receive
 * changes.
 */
package com.sysato.me.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.SexType;

public class GenderDialog extends Dialog implements View.OnClickListener {

    private GenderSelectListener listener;

    private RelativeLayout maleRow;
    private RelativeLayout femaleRow;
    private RelativeLayout secretRow;

    private ImageView maleCheck;
    private ImageView femaleCheck;
    private ImageView secretCheck;

    /**
     * The check mark currently shown. It stays null until the first selectGender call, so that
     * call has nothing to hide.
     */
    private ImageView selectedCheck;

    private SexType gender;

    public GenderDialog(Context context) {
        this(context, R.style.custom_dialog);
    }

    public GenderDialog(Context context, int theme) {
        super(context, R.style.custom_dialog);

        initViews();
    }

    public void setListener(GenderSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Updates the state without notifying the listener, so it can preset the dialog. The type must
     * not be null, because switching on a null enum throws; any other value falls back to the
     * secret row.
     */
    public void selectGender(SexType type) {
        gender = type;
        if (selectedCheck != null) {
            selectedCheck.setVisibility(View.INVISIBLE);
        }

        switch (type) {
            case MALE:
                selectedCheck = maleCheck;
                break;
            case FEMALE:
                selectedCheck = femaleCheck;
                break;
            case SECRET:
                selectedCheck = secretCheck;
                break;
            default:
                selectedCheck = secretCheck;
                break;
        }

        selectedCheck.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        setContentView(R.layout.dialog_select_gender);

        maleRow = (RelativeLayout) findViewById(R.id.select_gender_male);
        maleRow.setOnClickListener(this);

        maleCheck = (ImageView) findViewById(R.id.select_gender_male_selected);

        femaleRow = (RelativeLayout) findViewById(R.id.select_gender_female);
        femaleRow.setOnClickListener(this);

        femaleCheck = (ImageView) findViewById(R.id.select_gender_female_selected);

        secretRow = (RelativeLayout) findViewById(R.id.select_gender_secret);
        secretRow.setOnClickListener(this);

        secretCheck = (ImageView) findViewById(R.id.select_gender_secret_selected);
    }

    @Override
    public void onClick(View v) {
        // Clicking the row that is already selected skips the listener: with gender MALE, a tap on
        // the male row only dismisses. While gender is still null, any row notifies.
        switch (v.getId()) {
            case R.id.select_gender_male:
                if (gender != SexType.MALE) {
                    selectGender(SexType.MALE);
                    notifyListener();
                }

                break;
            case R.id.select_gender_female:
                if (gender != SexType.FEMALE) {
                    selectGender(SexType.FEMALE);
                    notifyListener();
                }

                break;
            case R.id.select_gender_secret:
                if (gender != SexType.SECRET) {
                    selectGender(SexType.SECRET);
                    notifyListener();
                }

                break;
        }

        // Runs for every click, including repeat selections.
        dismiss();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onGenderSelected(gender);
        }
    }

    public interface GenderSelectListener {
        void onGenderSelected(SexType newGender);
    }
}
