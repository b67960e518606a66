/*
 * Keeps the activity being created or edited in publishInfo and writes each field into it as the
 * user leaves an input or finishes a picker. ActivityCreateActivity calls into it for every
 * control. Pickers are launched on that activity so their results return there, while date and
 * time are picked in dialogs here and stored at once. createPublishInfo or setPublishInfo must run
 * before any setter, because they all write through publishInfo. validateTimes checks the stored
 * times and reports the first problem as a toast.
 */
package com.sysato.me.ui.activity.log;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.intracircle.cnt.R;

import com.selnevo.image.model.ImagePickerConfig;
import com.sysato.me.model.response.PermissionGroup;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.SelectAdderssInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPickerActivity;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 创建/编辑活动页的编辑逻辑：把输入写进 PublishInfo，打开各个选择页（结果回到 ActivityCreateActivity 的
 * onActivityResult：1 权限，2 图片，3 封面，4 地点），检查时间，发布或取消。新建与修改的不同之处由子类决定。
 */
public abstract class ActivityEditor {

    protected final ActivityCreateActivity activity;
    /**
     * Null until createPublishInfo or setPublishInfo runs; the setters below dereference it.
     */
    protected PublishInfo publishInfo;

    protected ActivityEditor(ActivityCreateActivity activity) {
        this.activity = activity;
    }

    /** 新建草稿时可保存草稿、可设报名信息 */
    public abstract boolean isDraftSupported();

    /** 可设置可见范围 */
    public abstract boolean isPublishSupported();

    /** 发布（新建或修改） */
    public abstract void onPublishClick(View v);

    /** 返回 */
    public abstract void onCancelClick(View v);

    public PublishInfo createPublishInfo(UserInfo author) {
        publishInfo = PublishInfo.createPublishActivity(author);
        return publishInfo;
    }

    public void setPublishInfo(PublishInfo publishInfo, View v) {
        // Adopts an existing PublishInfo, so later edits change that same object.
        this.publishInfo = publishInfo;
    }

    public void release() {
        // Only hides the loading indicator on the owning activity.
        activity.dismissLoading();
    }

    public void setAllowInvite2(CompoundButton button, boolean checked) {
        publishInfo.getActivityInfo().setAllowInvite(checked);
    }

    public void setRecommendToFriends2(CompoundButton button, boolean checked) {
        publishInfo.getActivityInfo().setRecommendToFriends(checked);
    }

    public void setReview2(CompoundButton button, boolean checked) {
        publishInfo.getActivityInfo().setReview(checked);
    }

    public ImagePickerConfig createImageConfig() {
        // Builds a preview-only picker setup: images can be viewed and deleted but not newly
        // selected.
        ImagePickerConfig config = new ImagePickerConfig(activity.getResources().getDisplayMetrics());
        config.setViewMode(ImagePickerConfig.ViewMode.ViewAndDelete);
        config.setSelectable(false);
        config.setDefaultImage(activity.getResources().getDrawable(R.drawable.image_default_icon));
        config.setBackDrawable(activity.getResources().getDrawable(R.drawable.nav_back_btn_deprecated));
        config.setDeleteDrawable(activity.getResources().getDrawable(R.drawable.btn_image_preview_delete));
        config.setDoneText(activity.getString(R.string.btn_info_select_photo_done));
        config.setOriginImageText(activity.getString(R.string.tv_origin_image_info));
        config.setTitleBarColor(activity.getResources().getColor(R.color.nav_bar_bg));
        config.setTitleBarTranslucentColor(activity.getResources().getColor(R.color.nav_bar_bg_clarity));
        return config;
    }

    /** 选封面：裁成 54:25 的横幅 */
    public void pickCoverImage(View v, WZMediaFile current) {
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("pick_action", 4);
        activity.startActivityForResult(intent, 3);
    }

    /** 添加图片，最多 9 张 */
    public void pickImages(View v, ArrayList<WZMediaFile> selected, Integer maxCount) {
        // Example: with 3 images already attached and no maxCount, the picker is allowed 9 - 3 = 6
        // more.
        int count = publishInfo.getImages() != null ? publishInfo.getImages().size() : 0;
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("pick_action", 2);
        intent.putExtra("max_photo_count", (maxCount != null ? maxCount : 9) - count);
        activity.startActivityForResult(intent, 2);
    }

    public void selectAddress(View v, SelectAdderssInfo address) {
        Intent intent = new Intent(activity, SelectAddressActivity.class);
        // A null address is simply left out of the intent.
        if (address != null) {
            intent.putExtra("address", address);
        }
        activity.startActivityForResult(intent, 4);
    }

    public void setPermissions(View v, ArrayList<PermissionGroup> selectedGroups) {
        Intent intent = new Intent(activity, SetPermissionActivity.class);
        intent.putExtra("permissions", selectedGroups);
        activity.startActivityForResult(intent, 1);
    }

    public void onTopicFocusLost(View v) {
        publishInfo.setTitle(((TextView) v).getText().toString().trim());
    }

    public void onDescFocusLost(View v) {
        publishInfo.setTextContent(((TextView) v).getText().toString().trim());
    }

    /** 人数上限，空或 0 表示不限 */
    public void onMemberCountFocusLost(ActivityInfo info, View v) {
        // A given ActivityInfo takes precedence over the one inside publishInfo.
        ActivityInfo target = info != null ? info : publishInfo.getActivityInfo();
        String text = ((TextView) v).getText().toString().trim();
        int count = 0;
        // Empty text, and anything Integer.parseInt rejects such as "abc" or a value beyond int
        // range, stores 0, which means no limit.
        try {
            count = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            count = 0;
        }
        target.setMaxCount(count);
    }

    public void onPhoneFocusLost(ActivityInfo info, View v) {
        ActivityInfo target = info != null ? info : publishInfo.getActivityInfo();
        target.setPhoneNo(((TextView) v).getText().toString().trim());
    }

    public void pickStartDate(View v) {
        // Start and deadline open at the start time itself when unset; the end opens two hours
        // after it.
        pickTime((TextView) v, publishInfo.getActivityInfo().getStartTime(), 0, new TimeSetter() {
            public void set(String isoTime) {
                publishInfo.getActivityInfo().setStartTime(isoTime);
            }
        });
    }

    public void pickEndDate(View v) {
        pickTime((TextView) v, publishInfo.getActivityInfo().getEndTime(), 2, new TimeSetter() {
            public void set(String isoTime) {
                publishInfo.getActivityInfo().setEndTime(isoTime);
            }
        });
    }

    public void pickDeadlineDate(View v) {
        pickTime((TextView) v, publishInfo.getActivityInfo().getDeadline(), 0, new TimeSetter() {
            public void set(String isoTime) {
                publishInfo.getActivityInfo().setDeadline(isoTime);
            }
        });
    }

    /**
     * 开始、结束时间都要有，结束晚于开始；报名截止（有的话）不晚于结束。不通过时提示并返回 false。
     */
    public boolean validateTimes(View v) {
        ActivityInfo info = publishInfo.getActivityInfo();
        Date start = DateUtils.parseIsoDate(info.getStartTime());
        Date end = DateUtils.parseIsoDate(info.getEndTime());
        Date deadline = DateUtils.parseIsoDate(info.getDeadline());
        if (start == null) {
            ToastUtils.showToast(R.string.alert_activity_start_time);
            return false;
        }
        if (end == null) {
            ToastUtils.showToast(R.string.alert_activity_end_time);
            return false;
        }
        // Equal times fail too: an end that matches the start is rejected.
        if (!end.after(start)) {
            ToastUtils.showToast(R.string.alert_activity_end_before_start);
            return false;
        }
        // A deadline equal to the end passes and only a later one is rejected; a missing deadline
        // is allowed.
        if (deadline != null && deadline.after(end)) {
            ToastUtils.showToast(R.string.alert_activity_deadline_after_end);
            return false;
        }
        return true;
    }

    private interface TimeSetter {
        void set(String isoTime);
    }

    /**
     * 先选日期再选时间，存成 UTC 的 ISO 时间，页面上显示本地时间。没有设过时，从开始时间（未设则明天的整点）
     * 再加 hoursAfterStart 小时起选。
     */
    private void pickTime(final TextView view, String current, int hoursAfterStart, final TimeSetter setter) {
        final Calendar calendar = Calendar.getInstance();
        Date currentDate = DateUtils.parseIsoDate(current);
        Date startDate = DateUtils.parseIsoDate(publishInfo.getActivityInfo().getStartTime());
        // Starting point: the field's own value, else the start time plus hoursAfterStart, else
        // tomorrow at the current hour with minutes zeroed plus hoursAfterStart. Example: at 14:37
        // with nothing set, the end picker opens tomorrow at 16:00.
        if (currentDate != null) {
            calendar.setTime(currentDate);
        } else if (startDate != null) {
            calendar.setTime(startDate);
            calendar.add(Calendar.HOUR_OF_DAY, hoursAfterStart);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.add(Calendar.HOUR_OF_DAY, hoursAfterStart);
        }
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // Only the date changes here; hour and minute come from the time dialog that
                // follows, and nothing is stored if that dialog is dismissed.
                calendar.set(year, month, day);
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        // The stored value is in UTC with a literal Z while the field shows local
                        // time; at UTC+8, 14:00 local is stored as T06:00:00Z.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        setter.set(format.format(calendar.getTime()));
                        // kk shows the hour in 24-hour form, matching the 24-hour time dialog.
                        view.setText(DateFormat.format("yyyy-MM-dd kk:mm", calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
