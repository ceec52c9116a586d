/*
 * Feeds a grid of registered devices read from the database. The entry flagged as the first item
 * draws as an "add" tile, and every other entry shows its name, a blue or grey look from its
 * state, and a delete icon while editing. A delete click is only forwarded to the listener, with
 * the record taken from the icon's tag. updateHectorFound and cleanState write state changes
 * through HectorManager and refresh the grid. removeHector also deletes the device's temperature,
 * humidity and pressure rows before dropping the record.
 */
package com.milelia.hector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.util.PrefManager;

import java.util.List;

public class HectorAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * May stay null, and in that case delete clicks do nothing.
     */
    private MyHectorGridViewAdapterListener myHectorGridViewAdapterListener;

    private List<Hector> deviceList;
    private PrefManager prefManager;
    /**
     * Controls the delete icons, and is changed only through setEditingMode, which redraws the
     * grid.
     */
    private boolean isEditing;

    public HectorAdapter(Context c, List<Hector> deviceList, PrefManager prefManager) {
        this.mContext = c;
        this.deviceList = deviceList;
        this.prefManager = prefManager;
    }

    public void setMyHectorGridViewAdapterListener(MyHectorGridViewAdapterListener myHectorGridViewAdapterListener) {
        this.myHectorGridViewAdapterListener = myHectorGridViewAdapterListener;
    }

    @Override
    public int getCount() {
        // A null list reports zero items, so the grid asks for no views.
        return this.deviceList != null ? this.deviceList.size() : 0;
    }

    @Override
    public Hector getItem(int position) {
        return this.deviceList != null ? this.deviceList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        View rootView;
        ImageView ivHector;
        ImageView ivDeleteCube;
        ImageView dotDashed;
        TextView nameHector;
        TextView stateHector;
        TextView addHector;
        TextView plusSignGridViewItem;

        ViewHolder(View v) {
            this.rootView = v;
            this.ivHector = rootView.findViewById(R.id.hectorIvGridViewItem);
            this.dotDashed = rootView.findViewById(R.id.ivDotDashedGridItem);
            this.ivDeleteCube = rootView.findViewById(R.id.ivDeleteCubeGridViewItem);
            this.nameHector = rootView.findViewById(R.id.hectorNameGridViewItem);
            this.stateHector = rootView.findViewById(R.id.hectorStateGridViewItem);
            this.addHector = rootView.findViewById(R.id.addHectorGridViewItem);
            this.plusSignGridViewItem = rootView.findViewById(R.id.plusSignGridViewItem);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        Hector hector = getItem(position);

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.gridview_myhector_item, parent, false);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

            // The listener is attached once per inflated view and reads the tag at click time, so
            // a recycled view deletes the record it currently shows. The instanceof check ignores
            // clicks before any record was tagged.
            viewHolder.ivDeleteCube.setOnClickListener(view -> {
                        if (view.getTag() != null && view.getTag() instanceof Hector && myHectorGridViewAdapterListener != null) {
                            myHectorGridViewAdapterListener.delete(this, (Hector) view.getTag());
                        }
                    }
            );

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The add tile hides the device image and delete icon and keeps the name and state views
        // INVISIBLE, which holds the tile's layout size.
        if (hector.isFirstItemInList()) {
            viewHolder.ivHector.setVisibility(View.GONE);
            viewHolder.nameHector.setVisibility(View.INVISIBLE);
            viewHolder.stateHector.setVisibility(View.INVISIBLE);
            viewHolder.addHector.setVisibility(View.VISIBLE);
            viewHolder.plusSignGridViewItem.setVisibility(View.VISIBLE);
            viewHolder.ivDeleteCube.setVisibility(View.GONE);
        } else {
            adaptHectorItemColor(viewHolder, hector);
            viewHolder.nameHector.setText(hector.getName());
            viewHolder.nameHector.setVisibility(View.VISIBLE);
            viewHolder.plusSignGridViewItem.setVisibility(View.GONE);
            viewHolder.addHector.setVisibility(View.GONE);
            // Outside editing mode the icon keeps its previous tag, but it is GONE and cannot be
            // clicked.
            if (isEditing) {
                viewHolder.ivDeleteCube.setVisibility(View.VISIBLE);
                viewHolder.ivDeleteCube.setTag(hector);
            } else {
                viewHolder.ivDeleteCube.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private void adaptHectorItemColor(ViewHolder viewHolder, Hector hector) {

        // A false state draws the grey image and dashed outline and shows the state text, while a
        // true state draws blue and hides that text.
        if (!hector.getState()) {
            viewHolder.dotDashed.setColorFilter(ContextCompat.getColor(this.mContext, R.color.grey_hector));
            viewHolder.ivHector.setImageResource(R.drawable.hector_item_gridview_grey);
            viewHolder.stateHector.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dotDashed.setColorFilter(ContextCompat.getColor(this.mContext, R.color.blue_add_hector));
            viewHolder.ivHector.setImageResource(R.drawable.hector_item_gridview);
            viewHolder.stateHector.setVisibility(View.INVISIBLE);
        }

        viewHolder.ivHector.setVisibility(View.VISIBLE);
    }

    /**
     * The search starts at index 1, so index 0 is never compared. A miss also returns 0. For
     * example, with entries at 1 and 2 holding addresses X and Y, address Y gives 2 and address Z
     * gives 0.
     */
    private int getItemPosition(String address) {
        for (int i = 1; i < getCount(); i++) {
            if (this.deviceList.get(i).getMac_address().equals(address)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The found device's id is matched against the stored MAC address. A miss lands on entry 0,
     * and nothing changes if that entry is the first-item tile.
     */
    public void updateHectorFound(com.calnolio.hectorlibrary.Hector hector) {
        int position = getItemPosition(hector.getId());
        String name = hector.getName();
        Hector cHector = getItem(position);

        if (!cHector.isFirstItemInList()) {
            cHector.setName(name);
            cHector.setState(true);
            // When the stored count differs from 1, the record is switched to Celsius and 1 is
            // written back through setUpdateDegreeModeOnlyOneTime.
            if (prefManager.getDegreeUpdatedCount() != 1) {
                cHector.setCelsiusMode(true);
                prefManager.setUpdateDegreeModeOnlyOneTime(1);
            }
            HectorManager.insertOrReplace(mContext, cHector);
            notifyDataSetChanged();
        }
    }

    /**
     * Marks every device entry disconnected and saves it, skipping the add tile. The grid is
     * refreshed once per saved entry.
     */
    public void cleanState() {
        for (Hector hector : this.deviceList) {
            if (!hector.isFirstItemInList()) {
                hector.setState(false);
                HectorManager.insertOrReplace(mContext, hector);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Measurements are deleted before the device record. The list entry is removed by object, and
     * the first-item tile is never removed.
     */
    public void removeHector(int position) {

        Hector hector = getItem(position);

        if (!hector.isFirstItemInList()) {
            TemperatureManager.removeByHectorId(mContext, hector.getId());
            HumidityManager.removeByHectorId(mContext, hector.getId());
            PressureManager.removeByHectorId(mContext, hector.getId());
            HectorManager.remove(mContext, hector);
            this.deviceList.remove(hector);
            notifyDataSetChanged();
        }
    }

    /**
     * Lets the owner decide how to confirm and perform a delete requested from the grid's delete
     * icon.
     */
    public interface MyHectorGridViewAdapterListener {
        void delete(HectorAdapter myHectorGridViewAdapter, Hector hector);
    }

    public void setEditingMode(boolean editingMode) {
        this.isEditing = editingMode;
        notifyDataSetChanged();
    }
}
