/*
 * Binds a list of drawer items to rows that show each item's icon and name, reusing recycled rows
 * through a holder stored in the row's tag. Blocked items are tinted grey and lose their click
 * listener, while other items get back the text colours captured when the row was first inflated.
 */
package com.milelia.hector.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.milelia.hector.R;
import com.milelia.hector.model.DrawerItem;

import java.util.List;

public class CustomDrawerAdapter extends BaseAdapter {

    private List<DrawerItem> drawerItemList;
    private Context context;

    public CustomDrawerAdapter(Context context, List<DrawerItem> drawerItemList) {
        this.context = context;
        this.drawerItemList = drawerItemList;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view;

        // The item is read before the row is chosen, so a position outside the list throws here
        // whether or not a row is recycled.
        DrawerItem currentItem = drawerItemList.get(position);
        DrawerItemHolder drawerHolder;

        if (convertView == null) {
            // The context is cast to Activity to reach its inflater, so the adapter must be built
            // with an Activity context or this throws ClassCastException.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_drawer_item, parent, false);
            drawerHolder = new DrawerItemHolder(view);
            view.setTag(drawerHolder);
        } else {
            // Recycled rows always carry the holder set at inflation, so the tag cast cannot meet
            // another type.
            drawerHolder = (DrawerItemHolder) convertView.getTag();
            view = convertView;
        }

        drawerHolder.icon.setImageDrawable(currentItem.getIcon());
        drawerHolder.itemName.setText(currentItem.getItemName());

        // Blocked items get the grey menu colour on icon and text, and the row's click listener is
        // removed; a recycled row showing an unblocked item gets its colours and clicks back.
        if (currentItem.isBlocked()) {
            drawerHolder.icon.setColorFilter(ContextCompat.getColor(context, R.color.grey_item_menu));
            drawerHolder.itemName.setTextColor(ContextCompat.getColor(context, R.color.grey_item_menu));
            drawerHolder.rootView.setOnClickListener(null);
        } else {
            drawerHolder.icon.clearColorFilter();
            drawerHolder.itemName.setTextColor(drawerHolder.textColors);
            drawerHolder.rootView.setClickable(false);
        }

        return view;

    }

    /**
     * Caches the row's views and its original text colours so rebinding avoids repeated lookups.
     */
    private class DrawerItemHolder {
        TextView itemName;
        ColorStateList textColors;
        ImageView icon;

        View rootView;

        DrawerItemHolder(View rootView) {
            this.rootView = rootView;
            this.itemName = rootView.findViewById(R.id.drawer_itemName);
            this.textColors = itemName.getTextColors();
            this.icon = rootView.findViewById(R.id.drawer_icon);
        }
    }

    @Override
    public int getCount() {
        return this.drawerItemList.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return this.drawerItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids change when the list order changes.
        return position;
    }
}
