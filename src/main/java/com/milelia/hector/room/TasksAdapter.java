package com.milelia.hector.room;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.milelia.hector.R;
import com.milelia.hector.activity.EnregistrementDetailActivity;
import com.milelia.hector.util.IntentUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * List of notes. A long press starts selection mode; while selecting, a tap toggles a note, and
 * otherwise it opens the note's detail screen. Selection is kept on the Task objects themselves,
 * so the screen that passed the list sees it. The search filter shows a subset in its own list
 * and leaves the given list as it is.
 */
public class TasksAdapter extends RecyclerView.Adapter<TasksAdapter.TaskViewHolder> implements Filterable {

    /**
     * Told when selection mode starts (true) and when it ends (false).
     */
    public interface OnTasksAdapterListener {
        void selectionMode(TasksAdapter adapter, boolean selectionMode);
    }

    private final Context mContext;
    private final List<Task> tasks;
    private List<Task> shownTasks;
    private boolean selecting;
    private OnTasksAdapterListener listener;
    private static final String DATE_PATTERN = "dd/MM/yyyy HH:mm";

    /**
     * @param context an Activity: it starts the detail screen
     * @param tasks   the screen's notes, not modified by the adapter
     */
    public TasksAdapter(Context context, List<Task> tasks) {
        this.mContext = context;
        this.tasks = tasks;
        this.shownTasks = new ArrayList<>(tasks);
    }

    public void setOnTasksAdapterListener(OnTasksAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Unselects every note, leaves selection mode and tells the listener.
     */
    public void cancelSelection() {
        for (Task task : tasks) {
            task.setSelected(false);
        }
        selecting = false;
        notifyDataSetChanged();
        if (listener != null) {
            listener.selectionMode(this, false);
        }
    }

    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.note_task_item, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TaskViewHolder holder, int position) {
        final Task task = shownTasks.get(position);
        holder.tvDate.setText(new SimpleDateFormat(DATE_PATTERN).format(task.getDate()));
        holder.tvValues.setText(task.getTemp() + "   " + task.getHum() + "   " + task.getPress());
        holder.tvDesc.setText(task.getDesc());
        holder.itemView.setBackgroundColor(task.isSelected()
                ? ContextCompat.getColor(mContext, R.color.note_task_selected) : Color.TRANSPARENT);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selecting) {
                    toggle(task);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("task", task);
                    IntentUtil.goIntent(mContext, EnregistrementDetailActivity.class, bundle);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selecting) {
                    toggle(task);
                } else {
                    selecting = true;
                    task.setSelected(true);
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.selectionMode(TasksAdapter.this, true);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownTasks.size();
    }

    /**
     * Toggles a note in selection mode; unselecting the last one leaves selection mode.
     */
    private void toggle(Task task) {
        task.setSelected(!task.isSelected());
        for (Task t : tasks) {
            if (t.isSelected()) {
                notifyDataSetChanged();
                return;
            }
        }
        cancelSelection();
    }

    /**
     * Keeps the notes whose date, values or description contain the text, ignoring case.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on a worker thread, hence its own SimpleDateFormat.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
                String search = constraint.toString().toLowerCase();
                List<Task> found = new ArrayList<>();
                for (Task task : tasks) {
                    String text = dateFormat.format(task.getDate()) + " " + task.getTemp() + " "
                            + task.getHum() + " " + task.getPress() + " " + task.getDesc();
                    if (text.toLowerCase().contains(search)) {
                        found.add(task);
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
                shownTasks = (List<Task>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        final TextView tvDate;
        final TextView tvValues;
        final TextView tvDesc;

        TaskViewHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.note_task_date);
            tvValues = itemView.findViewById(R.id.note_task_values);
            tvDesc = itemView.findViewById(R.id.note_task_desc);
        }
    }
}
