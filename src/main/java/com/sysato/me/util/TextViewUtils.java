/*
 * Turns web addresses, email addresses and phone numbers in a TextView into clickable links with
 * custom scheme prefixes, then removes the link underlines by laying one span over the whole text.
 * It also limits what can be typed into age and ID-number fields. addAutoLinks calls
 * applyAutoLinkSpan last, once the link spans exist.
 */
package com.sysato.me.util;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.text.method.DigitsKeyListener;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

public class TextViewUtils
{
    public static void addAutoLinks(TextView textView)
    {
        // Turning off the built-in auto-link mask stops the TextView from adding its own default
        // links, so only the three Linkify passes below apply.
        textView.setAutoLinkMask(0);
        
        // 将TextView中的Url文本变为可以点击的超链接。
        Linkify.addLinks(textView, 
                Patterns.WEB_URL, 
                "intracircle://forward_network/?url=", 
                Linkify.sUrlMatchFilter, 
                null);
        
        // 将TextView中的Email地址文本变为可以点击的超链接。
        Linkify.addLinks(textView, 
                Patterns.EMAIL_ADDRESS, 
                "mailto:", 
                null, 
                null);
        
        // 将TextView中的电话号码文本变为可以点击的超链接。
        Linkify.addLinks(textView, 
                Patterns.PHONE, 
                "intracircle://dialing_phone/?phone_num=", 
                Linkify.sPhoneNumberMatchFilter, 
                Linkify.sPhoneNumberTransformFilter);
        
        // 去掉TextView中超链接的下划线。
        applyAutoLinkSpan(textView);
    }
    
    public static void applyAutoLinkSpan(TextView textView)
    {
        // Only Spannable text can take the span; otherwise the method does nothing.
        if (textView.getText() instanceof Spannable)
        {
            Spannable spannableString = (Spannable) textView.getText();
            // The span runs from 0 to the full length, so the no-underline drawing covers every
            // link range.
            spannableString.setSpan(new WZAutoLinkSpan(), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }
    }
    
    // 年龄：只能输入数字，最多 3 位。
    public static void setAgeInputType(TextView textView)
    {
        textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // setFilters replaces any earlier filters; typing "1234" stops at "123".
        textView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
    }
    
    // 身份证号：数字和末位的 X，最多 18 位。
    public static void setIdNumberInputType(TextView textView)
    {
        textView.setKeyListener(DigitsKeyListener.getInstance("0123456789xX"));
        textView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
    }
    
    // 不显示下划线的链接样式。
    private static class WZAutoLinkSpan extends UnderlineSpan 
    {
        @Override
        public void updateDrawState(TextPaint ds) 
        {
            // Only the underline flag is cleared on the paint.
            ds.setUnderlineText(false);
        }
    }
}
