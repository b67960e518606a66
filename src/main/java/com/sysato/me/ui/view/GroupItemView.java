/*
 * List row for a group that shows its thumbnail in a circular image view and its name. The
 * constructor inflates the row layout once, and setGroupInfo then decides from the icon view's tag
 * whether a new image load is needed before setting the name.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.GroupInfo;

public class GroupItemView extends RelativeLayout {
    
    private CircleImageView iconView;
    private TextView nameText;
    
    /**
     * Kept so that initView, which the constructor calls, can inflate with the same context.
     */
    private Context context;
    
    public GroupItemView(Context context) {
        this(context, null, 0);
    }

    public GroupItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this.context = context;
        
        initView();
    }
    
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.list_item_group, this);
        iconView = (CircleImageView)findViewById(R.id.group_item_icon);
        nameText = (TextView)findViewById(R.id.group_item_name_tv);
    }
    
    public void setGroupInfo(GroupInfo info) {
        String iconUrl = (String)iconView.getTag();
        // info must not be null, since its thumbnail URL is read before anything else.
        String newIconUrl = info.getThumbnailUrl();
        
        // A load starts only when the tag is null or differs from the new URL, ignoring case; a
        // matching tag skips both the cancel and the display call and keeps the current image.
        if ( iconUrl == null || !iconUrl.equalsIgnoreCase(newIconUrl)) {
            ImageLoader.getInstance().cancelDisplayTask(iconView);
            // Display options come from the shared ImageLoaderConfig.groupAvatarOptions.
            ImageLoader.getInstance().displayImage(newIconUrl, iconView, ImageLoaderConfig.groupAvatarOptions);
        }
        
        nameText.setText(info.getName());
    }
}
