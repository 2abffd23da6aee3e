/*
 * Feeds an expandable list in which each group is a shelf task and its children are that task's
 * shelf names. Groups come from three parallel lists (name, date, initiator) and children from one
 * String array per group in tasks_shelf_shelfs; a null array gives a group with no children. Group
 * and child views are inflated only when no view is passed in and are rebound on every call, and
 * IDs are simply positions.
 */
package eu.raldeza.raldeza.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.raldeza.raldeza.R;

import java.util.ArrayList;

public class TasksShelfAdapter extends BaseExpandableListAdapter {

    private final Context context;

    private static ArrayList<String> tasks_shelf_name;
    private final ArrayList<String> tasks_shelf_date;
    private final ArrayList<String> tasks_shelf_iniciator;
    private static ArrayList<String[]> tasks_shelf_shelfs;


    public TasksShelfAdapter(Context context, ArrayList<String> tasks_shelf_name, ArrayList<String> tasks_shelf_date, ArrayList<String> tasks_shelf_iniciator, ArrayList<String[]> tasks_shelf_shelfs){
        this.context = context;
        this.tasks_shelf_name = tasks_shelf_name;
        this.tasks_shelf_date = tasks_shelf_date;
        this.tasks_shelf_iniciator = tasks_shelf_iniciator;
        this.tasks_shelf_shelfs = tasks_shelf_shelfs;
    }

    public int getGroupCount() {
        return this.tasks_shelf_name.size();
    }

    /**
     * A null entry counts as 0 children, so [["A1","A2"], null] gives counts 2 and 0. getChild and
     * getChildView index the array without a null check, so they rely on this count.
     */
    public int getChildrenCount(int groupPosition) {

        int return_child_count = 0;
        if(tasks_shelf_shelfs.get(groupPosition) != null){
            return_child_count = this.tasks_shelf_shelfs.get(groupPosition).length;
        } else {
            return_child_count = 0;
        }

        return return_child_count;
    }

    public Object getGroup(int groupPosition) {
        return this.tasks_shelf_name.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return this.tasks_shelf_shelfs.get(groupPosition)[childPosition];
    }

    /**
     * IDs are positions and hasStableIds returns false, so an ID does not follow its item when the
     * lists change.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * convertView is reused when given, and every text and the background are set on each call, so
     * nothing from a previous group remains.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapters_tasks_shelf, null);
        }

        ConstraintLayout tasks_background = convertView.findViewById(R.id.tasks_background);
        TextView shelf_name = convertView.findViewById(R.id.shelf_name);
        TextView shelf_initiator = convertView.findViewById(R.id.shelf_initiator);
        TextView shelf_date = convertView.findViewById(R.id.shelf_date);

        // Date and initiator are read at the group position, so those lists must be at least as
        // long as tasks_shelf_name.
        shelf_name.setText(tasks_shelf_name.get(groupPosition));
        shelf_initiator.setText(tasks_shelf_iniciator.get(groupPosition));
        shelf_date.setText(tasks_shelf_date.get(groupPosition));

        tasks_background.setBackgroundColor(Color.parseColor("#35ffffff"));

        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapters_tasks_shelf_child, null);
        }

        ConstraintLayout tasks_background = convertView.findViewById(R.id.tasks_background);
        TextView shelf_name = convertView.findViewById(R.id.shelf_name);
        shelf_name.setText(this.tasks_shelf_shelfs.get(groupPosition)[childPosition]);

        tasks_background.setBackgroundColor(Color.parseColor("#35ffffff"));

        return convertView;
    }

    /**
     * Returning true lets the list report taps on child rows.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
