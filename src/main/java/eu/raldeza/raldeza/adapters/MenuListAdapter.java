/*
 * Supplies the rows of a two-level expandable menu, with parent titles taken from a list and child
 * titles looked up in a map keyed by the parent title. Group rows show a title and an icon from
 * MenuIcons at the same index, and only group 0 shows the expand indicator. Only group 0 can
 * report children, so only its child rows are built, each with an icon from MenuChildIcons at the
 * child index. The list and arrays are held by reference and read on every call.
 */
package eu.raldeza.raldeza.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.raldeza.raldeza.R;

import java.util.HashMap;
import java.util.List;

public class MenuListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Group order and group count come from this list; each entry is also the key used to find
     * that group's children in ChildItem.
     */
    private final List<String> ParentItem;
    private final HashMap<String, List<String>> ChildItem;
    /**
     * Indexed by group position, so it needs at least as many entries as ParentItem.
     */
    private final Integer[] MenuIcons;
    /**
     * Indexed by child position of group 0 only, so it needs at least as many entries as that
     * group's child list.
     */
    private final Integer[] MenuChildIcons;

    public MenuListAdapter(
            Context context,
            List<String> ParentItem,
            HashMap<String, List<String>> ChildItem,
            Integer[] MenuIcons,
            Integer[] MenuChildIcons
    )
    {
        this.context = context;
        this.ParentItem = ParentItem;
        this.ChildItem = ChildItem;
        this.MenuIcons = MenuIcons;
        this.MenuChildIcons = MenuChildIcons;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only group 0 can expand: any other group reports 0 even when ChildItem holds a list for
        // it, and group 0 also reports 0 when its title has no entry in the map.
        int return_child_count;
        if (groupPosition == 0 && this.ChildItem.get(this.ParentItem.get(groupPosition)) != null){
            return_child_count = this.ChildItem.get(this.ParentItem.get(groupPosition)).size();
        } else {
            return_child_count = 0;
        }
        return return_child_count;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks the child list up by the group's title on each call, so renaming a parent entry
        // without changing its map key loses its children.
        return this.ChildItem.get(this.ParentItem.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions; together with hasStableIds this means ids follow position,
        // not content.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(
            int groupPosition,
            final int childPosition,
            boolean isLastChild,
            View convertView,
            ViewGroup parent
    ) {
        final String menu_ListText = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.adapters_menulist_child, null);
        }

        TextView list_m_text = convertView.findViewById(R.id.list_m_text);
        ImageView list_m_image = convertView.findViewById(R.id.list_m_image);
        list_m_text.setText(menu_ListText);
        // Child icons are set only for group 0, which matches getChildrenCount letting only that
        // group have children.
        if (groupPosition == 0)
        {            list_m_image.setImageResource(MenuChildIcons[childPosition]);
        }
        return convertView;
    }

    @Override
    public int getGroupCount() {
        return this.ParentItem.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.ParentItem.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                convertView = layoutInflater.inflate(R.layout.adapters_menulist, null);
            }
        }

        TextView list_m_text = convertView.findViewById(R.id.list_m_text);
        ImageView list_m_image = convertView.findViewById(R.id.list_m_image);
        ImageView list_group = convertView.findViewById(R.id.group_down);
        // The down-arrow indicator is visible only on group 0, the one group that can expand, and
        // hidden with GONE elsewhere.
        if(groupPosition == 0) {
            list_group.setVisibility(View.VISIBLE);
        } else {
            list_group.setVisibility(View.GONE);
        }

        list_m_text.setText(this.ParentItem.get(groupPosition));
        list_m_image.setImageResource(MenuIcons[groupPosition]);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
