/*
 * Builds a vertical enrollment form with one row per ActivityEnrollInfoItem, and each row edits a
 * clone of its item rather than the object passed in. Each row is an EnrollItemView that inflates
 * a choice, phone, image or free-text layout and wires listeners that write input back into its
 * clone's value or image list. The host passes an EnrollActionListener to setItems; the form calls
 * it to request a verification code or to pick images. The host then drives the phone row through
 * PhoneEnrollInfoView and reads results through getEnrollInfos, isAllFilled and isIdNumberValid,
 * which only see data after setItems has run.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.model.ImageItem;
import com.selnevo.image.viewpager.wrap.ImagePagerListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.ActivityEnrollInfo;
import com.sysato.me.model.vo.ActivityEnrollInfoItem;
import com.sysato.me.model.vo.ActivityEnrollInfoOption;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.util.IdCardUtils;
import com.sysato.me.util.MediaFileConverter;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.TextViewUtils;
import com.sysato.me.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityEnrollInfoEditCardView extends LinearLayout {

    /**
     * Set by setItems and possibly null, so every row checks it before calling out.
     */
    private EnrollActionListener        callback;
    /**
     * Clones backing the rows, in the same order as the rows that follow the top divider;
     * getEnrollInfos and the checks read only this list.
     */
    private List<ActivityEnrollInfoItem> items;

    /**
     * Row whose item is a phone field, exposed to the host so it can start the code countdown and
     * read the phone and code.
     */
    private PhoneEnrollInfoView phoneItemView;

    public ActivityEnrollInfoEditCardView(Context context) {
        this(context, null);
    }

    public ActivityEnrollInfoEditCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityEnrollInfoEditCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setOrientation(LinearLayout.VERTICAL);

        items = new ArrayList<ActivityEnrollInfoItem>();
    }

    /**
     * Rebuilds the form from scratch: old clones and views are dropped first, so with a null or
     * empty list the view ends up empty, with no divider either.
     */
    public void setItems(List<ActivityEnrollInfoItem> itemList, EnrollActionListener cb) {

        this.callback = cb;

        this.items.clear();
        this.removeAllViews();
        if (itemList != null && !itemList.isEmpty()) {

            // 添加Top Divider
            View topListDivider = new View(this.getContext());
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    this.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.list_divider_height));

            topListDivider.setBackgroundColor(this.getContext().getResources()
                    .getColor(R.color.list_divider));
            this.addView(topListDivider, params1);

            for (ActivityEnrollInfoItem key : itemList) {
                // The row and the items list share this clone, so edits made in a row are what
                // getEnrollInfos later returns.
                ActivityEnrollInfoItem item = key.clone();
                this.items.add(item);
                EnrollItemView view = new EnrollItemView(this.getContext());
                view.setItem(item);

                // If several items are phone fields, the last one's row is kept.
                if (item.isPhoneNumItem()) {
                    phoneItemView = view;
                }

                this.addView(view);
            }
        }
    }

    public PhoneEnrollInfoView getPhoneEnrollInfoView() {
        return phoneItemView;
    }

    /**
     * Wraps the live clones, so the result reflects every edit made so far.
     */
    public ActivityEnrollInfo getEnrollInfos() {
        return new ActivityEnrollInfo(items);
    }

    /**
     * Image items need at least one image and every other item a non-empty value; text is stored
     * trimmed, so whitespace-only input counts as empty. An empty form returns true.
     */
    public boolean isAllFilled() {
        for (ActivityEnrollInfoItem item : items) {
            if (item.isImageEnrollInfo()) {
                if (item.getImages() == null || item.getImages().isEmpty()) {
                    return false;
                }
            } else {
                if (TextUtils.isEmpty(item.getValue())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only ID_NUMBER items are checked, and an empty value fails too; a form with no such item
     * returns true.
     */
    public boolean isIdNumberValid() {
        for (ActivityEnrollInfoItem item : items) {
            if (item.getInfoType() == ActivityEnrollInfoItem.EnrollInfoType.ID_NUMBER) {
                if (TextUtils.isEmpty(item.getValue()) || !IdCardUtils.isValid(item.getValue())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * One form row; it implements both callback interfaces, but the phone methods rely on fields
     * that only setupPhoneItem assigns.
     */
    private class EnrollItemView extends LinearLayout implements ImageListCallback, PhoneEnrollInfoView {

        private ActivityEnrollInfoItem itemData;
        
        /**
         * Grid spacing and cell edge in pixels, computed on the first setImages call and reused
         * afterwards.
         */
        private int                    imagePadding;
        private int                    imageSize;

        /**
         * Non-null while a countdown runs; the phone text watcher reads it to keep the get-code
         * button disabled.
         */
        private Timer countdownTimer;
        private CountdownTask countdownTask;

        public EnrollItemView(Context context) {
            this(context, null);
        }

        public EnrollItemView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public EnrollItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * The type checks run in the same order as in setupByType (choice, then phone, then image,
         * else text), so the setup code always finds the views of the layout it inflated.
         */
        public void setItem(ActivityEnrollInfoItem item) {
            this.itemData = item;

            this.removeAllViews();
            if (item != null) {
                int layoutId = R.layout.layout_activity_enroll_info_fill_text_item;
                if (item.isOptionEnrollInfo()) {
                    layoutId = R.layout.layout_activity_enroll_info_fill_choice_item;
                } else if (item.isPhoneNumItem()) {
                    layoutId = R.layout.layout_activity_enroll_info_fill_phone_item;
                } else if (item.isImageEnrollInfo()) {
                    layoutId = R.layout.layout_activity_enroll_info_fill_image_item;
                }

                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                inflater.inflate(layoutId, this);

                setupByType();
            }
        }

        private void setupByType() {
            if (this.itemData.isOptionEnrollInfo()) {
                setupOptionItem();
            } else if (this.itemData.isPhoneNumItem()) {
                setupPhoneItem();
            } else if (this.itemData.isImageEnrollInfo()) {
                setupImageItem();
            } else {
                setupTextItem();
            }
        }

        private void setupTextItem() {
            // 300 bytes is the default limit; the NAME case below lowers it to 60 because the
            // switch runs afterwards.
            final BytesLimitEditText input = (BytesLimitEditText) findViewById(R.id.bet_enroll_info_input);
            final View clearButton = findViewById(R.id.iv_enroll_info_input_clear);

            input.setMaxBytes(300);
            input.setHint(itemData.getDisplayName(this.getContext()));
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Consumes only a hardware Enter key event; IME actions arrive with a null
                    // event and pass through to the default handling.
                    return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                }
            });
            input.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    clearButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);

                    // The trimmed text is stored as it changes, and the field itself is trimmed
                    // when focus leaves.
                    if (!hasFocus) {
                        String value = input.getText().toString().trim();
                        // setText fires afterTextChanged, which stores the same trimmed value
                        // again.
                        input.setText(value);
                        itemData.setValue(value);
                    }
                }
            });
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Keeps the item's value current on every keystroke, so the form can be read
                    // without waiting for focus to leave the field.
                    itemData.setValue(editable.toString().trim());
                }
            });

            switch (itemData.getInfoType()) {
                case NAME:
                    input.setMaxBytes(60);
                    break;
                case AGE:
                    TextViewUtils.setAgeInputType(input);
                    break;
                case ID_NUMBER:
                    TextViewUtils.setIdNumberInputType(input);
                    break;
                default:
                    break;
            }

            // Sets the initial state, because the focus listener only fires on later focus
            // changes.
            clearButton.setVisibility(input.isFocused() ? View.VISIBLE : View.INVISIBLE);
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The empty text passes through afterTextChanged, which resets the stored
                    // value to "".
                    input.setText("");
                }
            });
        }

        /**
         * Checkbox of the currently chosen option, or null; it lets at most one option of the row
         * be selected.
         */
        private View selectedOptionView;

        private void setupOptionItem() {
            ((TextView) this.findViewById(R.id.tv_enroll_info_title)).setText(itemData
                    .getDisplayName(this.getContext()));

            LinearLayout optionContainer = (LinearLayout) this
                    .findViewById(R.id.ll_enroll_info_option_containter);
            
            // Each option becomes its own clickable row; the item's value stays unset until the
            // user picks one.
            for (ActivityEnrollInfoOption option : itemData.getOptions()) {
                addOptionView(optionContainer, option);
            }
        }

        private EditText    phoneInput;
        private TextView    getCodeButton;
        private EditText    codeInput;
        private ImageView   bindCheckbox;

        /**
         * Shared by the get-code button and the bind checkbox, told apart by view id.
         */
        private class ButtonClickListener implements OnClickListener {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_activity_enroll_info_get_code_btn:
                        // The phone is stored before the callback runs; a true result disables the
                        // button until enableGetCode is called or the countdown ends.
                        itemData.setValue(phoneInput.getText().toString().trim());
                        if ((callback != null) && callback.verifyCode(itemData.getValue())) {
                            getCodeButton.setEnabled(false);
                        }
                        break;
                    case R.id.iv_activity_enroll_info_bind_phone_checkbox:
                        // Toggles the checkbox; isBindChecked reads this selected state.
                        bindCheckbox.setSelected(!bindCheckbox.isSelected());
                        break;
                    default:
                        break;
                }
            }
        }

        private void setupPhoneItem() {
            phoneInput = (EditText) findViewById(R.id.et_activity_enroll_info_phone_number);
            phoneInput.setHint(itemData.getDisplayName(this.getContext()));

            final View getCodeLayout = findViewById(R.id.ll_activity_enroll_info_get_code);
            getCodeButton = (TextView) findViewById(R.id.tv_activity_enroll_info_get_code_btn);

            final View codeLayout = findViewById(R.id.ll_activity_enroll_info_input_code);
            codeInput = (EditText) findViewById(R.id.et_activity_enroll_info_input_code);

            final View bindLayout = findViewById(R.id.ll_activity_enroll_info_bind_phone);
            bindCheckbox = (ImageView) findViewById(R.id.iv_activity_enroll_info_bind_phone_checkbox);

            ButtonClickListener clickListener = new ButtonClickListener();
            bindCheckbox.setOnClickListener(clickListener);
            getCodeButton.setOnClickListener(clickListener);

            // Read once and captured by the text watcher below, so later account changes are not
            // seen by it.
            final UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
            // With a bound phone the field is prefilled and the code and bind sections are hidden;
            // the text watcher is added later, so this setText does not trigger it.
            if (userInfo.isPhoneBinded()) {
                itemData.setValue(userInfo.getPhone());
                phoneInput.setText(userInfo.getPhone());

                getCodeLayout.setVisibility(View.GONE);
                codeLayout.setVisibility(View.GONE);
                bindLayout.setVisibility(View.GONE);
            } else {
                // Without a bound phone the button waits for a valid number, and binding is
                // selected by default.
                getCodeButton.setEnabled(false);
                bindCheckbox.setSelected(true);
            }

            phoneInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        String value = phoneInput.getText().toString().trim();
                        phoneInput.setText(value);
                        itemData.setValue(value);
                    }
                }
            });

            phoneInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String phoneNum = editable.toString().trim();
                    boolean isPhoneNumValid = PhoneUtils.isValidPhone(phoneNum);

                    // Shows the code section when the user has no bound phone, or typed a valid
                    // number different from the bound one; retyping the bound number exactly hides
                    // it again.
                    if (!userInfo.isPhoneBinded() || (isPhoneNumValid && !phoneNum.equals(userInfo.getPhone()))) {
                        getCodeLayout.setVisibility(View.VISIBLE);
                        codeLayout.setVisibility(View.VISIBLE);

                        // Stays disabled during a running countdown even if the number becomes
                        // valid.
                        getCodeButton.setEnabled(countdownTimer == null && isPhoneNumValid);
                    } else {
                        getCodeLayout.setVisibility(View.GONE);
                        codeLayout.setVisibility(View.GONE);
                        bindLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        private void setupImageItem() {
            ((TextView) this.findViewById(R.id.tv_enroll_info_title)).setText(itemData
                    .getDisplayName(this.getContext()));

            // Starts with an empty image list, which renders only the add button.
            setImages(null);
        }

        /**
         * Replaces the item's images with the given list (null clears it) and redraws the
         * four-column grid.
         */
        @Override
        public void setImages(List<WZMediaFile> imageList) {
            this.itemData.getImages().clear();
            if (imageList != null) {
                for (WZMediaFile media : imageList) {
                    this.itemData.addImage(media);
                }
            }

            Context context = this.getContext();
            
            LinearLayout imageContainer = (LinearLayout) this.findViewById(R.id.ll_enroll_info_image_container);
            imageContainer.removeAllViews();

            if (imagePadding == 0) {
                imagePadding = (int) context.getResources().getDimension(R.dimen.list_item_left_right_padding);
            }
            
            if (imageSize == 0) {
                // Screen width minus two outer paddings and three gaps between four cells, divided
                // by four; for a 1080 px screen and 30 px padding this is (1080 - 60 - 90) / 4 =
                // 232 px.
                imageSize = (DisplayUtils.getScreenWidth(context) - imagePadding * 2 - imagePadding * 3) / 4;
            }

            LinearLayout currentRow = null;
            int imageCount = 0;
            if (this.itemData.getImages() != null && !this. itemData.getImages().isEmpty()) {
                for (WZMediaFile media : this.itemData.getImages()) {
                    // Non-image media stay in the item but take no grid cell, so indexes count
                    // images only.
                    if (media.isImage()) {
                        // Example: the sixth image has imageCount 5, so it goes in row 1, column
                        // 1.
                        int row = imageCount / 4;

                        if (imageCount % 4 == 0) {
                            currentRow = addImageRow (imageContainer, row);
                        }

                        addImageCell(currentRow, imageCount, media);
                        imageCount += 1;
                    }
                }
            }

            // The add cell appears only when no image is shown; currentRow is then always null, so
            // a single row is created for it.
            if (imageCount < 1) {
                if (currentRow == null) {
                    currentRow = addImageRow(imageContainer, imageCount);
                }

                addImageCell(currentRow, imageCount, null);
            }
        }

        private LinearLayout addImageRow (LinearLayout parent, int row) {
            LinearLayout container = new LinearLayout(this.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every row after the first gets a top gap of one padding.
            if (row > 0) {
                params.topMargin = imagePadding;
            }

            parent.addView(container, params);

            return container;
        }

        private void addImageCell(LinearLayout parent, final int count, final WZMediaFile media) {
            ImageView imageView = new ImageView (this.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
            // Columns 1 to 3 get a left gap; column 0 sits flush with the container.
            if (count % 4 > 0) {
                params.leftMargin = imagePadding;
            }

            parent.addView(imageView, params);

            if (media != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The cast requires the row's context to be a FragmentActivity.
                        PhotoPreviewHelper launcher = new PhotoPreviewHelper((FragmentActivity) getContext(), true);

                        final ArrayList<ImageItem> imageList = new ArrayList<ImageItem>();
                        // Uses the same image-only filter as the grid, so count is the matching
                        // start position in the pager.
                        for (WZMediaFile mediaFile : EnrollItemView.this.itemData.getImages()) {
                            if (mediaFile.isImage()) {
                                ImageItem item = new ImageItem();
                                // The remote URL is preferred; local files get a file URI and
                                // carry forceUseOriginFile as their enabled flag.
                                if (!TextUtils.isEmpty(mediaFile.getUrl())) {
                                    item.uri = mediaFile.getUrl();
                                } else {
                                    item.uri = FileUtils.toFileUri(mediaFile.getLocalUrl());
                                    item.enabled = mediaFile.forceUseOriginFile;
                                }

                                imageList.add(item);
                            }
                        }

                        // Both after a deletion and on close, the grid is rebuilt from the pager
                        // items whose checked flag is false.
                        launcher.showViewPager(imageList, count,
                                new ImagePagerListener() {
                                    @Override
                                    public void onItemDeleted(int index) {
                                        reloadSelection();
                                    }

                                    @Override
                                    public void onFinish() {
                                        reloadSelection();
                                    }

                                    private void reloadSelection() {
                                        List<WZMediaFile> dataList = new ArrayList<WZMediaFile>();
                                        for (ImageItem item : imageList) {
                                            if (!item.checked) {
                                                dataList.add(MediaFileConverter.toMediaFile(item));
                                            }
                                        }

                                        // setImages clears the item's list and the grid before
                                        // adding the kept images back.
                                        EnrollItemView.this.setImages(dataList);
                                    }
                                });
                    }
                });

                // The thumbnail is loaded by the image loader using the shared display options.
                ImageLoader.getInstance().displayImage(media.getThumbnailUrl(), imageView, ImageLoaderConfig.imageOptions);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundResource(R.drawable.table_list_item_background);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            // Passes this row as the ImageListCallback so the host can send the
                            // chosen media back through setImages; the current list is passed as
                            // well.
                            callback.onImageAction(EnrollItemView.this, 1, itemData.getImages());
                        }
                    }
                });

                imageView.setImageResource(R.drawable.btn_publish_add_photo);
            }
        }

        private void addOptionView(LinearLayout container, final ActivityEnrollInfoOption option) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            // Inflated without a parent, so its layout params come from container.addView below.
            View v = inflater.inflate(R.layout.layout_activity_enroll_info_choice_option_item, null);

            final View checkbox = v.findViewById(R.id.iv_enroll_option_checkbox);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the selected option unselects it, and clicking another moves the
                    // selection; the value then becomes the option's id as text or "".
                    if (selectedOptionView == null) {
                        checkbox.setSelected(true);
                    } else {
                        if (selectedOptionView == checkbox) {
                            checkbox.setSelected(!checkbox.isSelected());
                        } else {
                            selectedOptionView.setSelected(false);
                            checkbox.setSelected(true);
                        }
                    }

                    if (checkbox.isSelected()) {
                        selectedOptionView = checkbox;
                        itemData.setValue(String.valueOf(option.id));
                    } else {
                        selectedOptionView = null;
                        itemData.setValue("");
                    }
                }
            });

            TextView titleTextView = (TextView) v.findViewById(R.id.tv_enroll_option_label);
            titleTextView.setText(option.name);

            container.addView(v);
        }

        /**
         * Any running countdown is cancelled first; a daemon timer then runs the task immediately
         * and every 1000 ms, starting from 60 seconds.
         */
        @Override
        public void startCountdown() {
            if (this.countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }

            this.countdownTimer = new Timer(true);
            this.countdownTask = new CountdownTask();
            this.countdownTask.secondsLeft = 60;
            this.countdownTimer.schedule(this.countdownTask, 0, 1000);
        }

        @Override
        public void enableGetCode() {
            // Valid only on the phone row, where setupPhoneItem assigned the button.
            this.getCodeButton.setEnabled(true);
        }

        @Override
        public String getPhone() {
            return phoneInput.getText().toString().trim();
        }

        @Override
        public String getCode() {
            return codeInput.getText().toString().trim();
        }

        @Override
        public boolean isBindChecked() {
            // True only when the account has no bound phone and the checkbox is selected.
            return !AccountManager.getInstance().getCurrentUser().isPhoneBinded() && bindCheckbox.isSelected();
        }

        @Override
        public boolean isPhoneChanged() {
            UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
            // An account without a bound phone always counts as changed; otherwise the typed
            // number is compared with the bound one.
            return !userInfo.isPhoneBinded() || !getPhone().equals(userInfo.getPhone());
        }

        /**
         * Runs on the timer thread and posts every UI change to the button; with 60 seconds to
         * start, the run at about 60 s reaches zero and restores the button.
         */
        private class CountdownTask extends TimerTask {
            private int secondsLeft;

            @Override
            public void run() {
                if (secondsLeft == 0) {
                    getCodeButton.post(new Runnable() {
                        @Override
                        public void run() {
                            getCodeButton.setEnabled(true);
                            getCodeButton.setText(R.string.get_verify_code);
                        }
                    });

                    // Clearing the field lets the phone text watcher enable the button again.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                } else {
                    getCodeButton.post(new Runnable() {
                        @Override
                        public void run() {
                            getCodeButton
                                    .setText(String.format(getContext().getString(R.string.time_countdown),
                                            secondsLeft));
                        }
                    });

                    secondsLeft -= 1;
                }
            }

        }

    }

    /**
     * verifyCode returns true when a code request was started, which disables the button;
     * onImageAction asks the host to pick images and report them back.
     */
    public interface EnrollActionListener {
        boolean verifyCode (String phoneNum);
        void onImageAction(ImageListCallback cb, int i, List<WZMediaFile> imageList);
    }

    /**
     * Lets the host send picked images back to the row that asked for them.
     */
    public interface ImageListCallback {
        void setImages(List<WZMediaFile> imageList);
    }

    /**
     * Returned by getPhoneEnrollInfoView so the host can drive the code countdown and read the
     * phone fields.
     */
    public interface PhoneEnrollInfoView {
        void startCountdown();
        void enableGetCode();
        String getPhone();
        String getCode();
        boolean isBindChecked();
        boolean isPhoneChanged();
    }

}
