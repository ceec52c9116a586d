package com.milelia.hector.room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.milelia.hector.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of folders: each cell shows the folder's name and its number of notes, on the selected or
 * unselected background according to Category.isSelected(). The search filter shows a subset in
 * its own list and leaves the given list as it is.
 */
public class CategoriesAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    private final List<Category> categories;
    private List<Category> shownCategories;

    /**
     * @param isSelecting not kept: each cell draws its selection from its Category
     */
    public CategoriesAdapter(Context context, List<Category> categories, Boolean isSelecting) {
        this.mContext = context;
        this.categories = categories;
        this.shownCategories = new ArrayList<>(categories);
    }

    @Override
    public int getCount() {
        return shownCategories.size();
    }

    @Override
    public Category getItem(int position) {
        return shownCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return shownCategories.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.note_category_item, parent, false);
        }
        Category category = shownCategories.get(position);
        convertView.findViewById(R.id.constraintCategory).setBackgroundResource(category.isSelected()
                ? R.drawable.categ_cell_selected : R.drawable.categ_cell_unselected);
        ((TextView) convertView.findViewById(R.id.note_category_label)).setText(category.getCatlabel());
        ((TextView) convertView.findViewById(R.id.note_category_count)).setText(mContext.getResources()
                .getQuantityString(R.plurals.note_category_count, category.getNbTasks(), category.getNbTasks()));
        return convertView;
    }

    /**
     * Keeps the folders whose name contains the text, ignoring case.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String search = constraint.toString().toLowerCase();
                List<Category> found = new ArrayList<>();
                for (Category category : categories) {
                    if (category.getCatlabel().toLowerCase().contains(search)) {
                        found.add(category);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownCategories = (List<Category>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
