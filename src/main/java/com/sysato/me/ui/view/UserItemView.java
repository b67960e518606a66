/*
 * Renders one user cell with a circular avatar, a name and a delete button. Taps on the avatar or
 * the delete button go to a listener along with the cell's stored position. The same cell can
 * instead show an add or delete placeholder image. Those placeholder states clear the avatar tag,
 * so a later setUser reloads the thumbnail.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.UserInfo;

public class UserItemView extends RelativeLayout {

    private Context context;

    private CircleImageView itemIcon;
    private ImageView deleteButton;
    private TextView nameText;

    /**
     * This is the index reported to the listener. Callers set it through setPosition whenever the
     * cell is bound to a new entry, because the click handlers read it at click time.
     */
    private int position;

    private ItemActionListener actionListener;

    public interface ItemActionListener {

        public void onIconClick(int position);

        public void onDeleteClick(int position);
    }

    public UserItemView(Context context) {
        this(context, null, 0);
    }

    public UserItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        initViews();
    }

    private void initViews() {

        LayoutInflater.from(context).inflate(R.layout.user_item_view, this);

        itemIcon = (CircleImageView) findViewById(R.id.user_item_icon);
        itemIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while no listener is set.
                if (actionListener != null) {
                    actionListener.onIconClick(position);
                }
            }
        });
        deleteButton = (ImageView) findViewById(R.id.user_item_delete_btn);
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onDeleteClick(position);
                }
            }
        });
        nameText = (TextView) findViewById(R.id.user_item_name);

    }

    public void setDeleteEnable(boolean enable) {
        // INVISIBLE keeps the button's space, unlike GONE, so the layout does not shift when
        // delete mode is turned on or off.
        deleteButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setActionListener(ItemActionListener listener) {
        actionListener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUser(UserInfo user) {

        // user must be non-null here. The URL comparison ignores case. A matching tag skips the
        // reload, while a null tag, as left by the placeholder states, always starts a load.
        String tailUrl = (String) itemIcon.getTag();
        String url = user.getThumbnailUrl();
        if (null == tailUrl || !tailUrl.equalsIgnoreCase(url)) {
            ImageLoader.getInstance().cancelDisplayTask(itemIcon);
            ImageLoader.getInstance().displayImage(url, itemIcon, ImageLoaderConfig.userAvatarOptions);
            itemIcon.setTag(url);
        }

        nameText.setText(user.getDisplayName());
    }

    public void showAddState() {
        ImageLoader.getInstance().cancelDisplayTask(itemIcon);
        // Clearing the tag forces the next setUser to load its avatar, even if the URL equals the
        // one shown before.
        itemIcon.setTag(null);
        itemIcon.setImageResource(R.drawable.btn_add_member);
        nameText.setText("");
        deleteButton.setVisibility(INVISIBLE);
    }

    public void showDeleteState() {
        ImageLoader.getInstance().cancelDisplayTask(itemIcon);
        itemIcon.setTag(null);
        itemIcon.setImageResource(R.drawable.btn_delete_member);
        nameText.setText("");
        deleteButton.setVisibility(INVISIBLE);
    }
}
