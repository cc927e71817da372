/*
 * List adapter that shows one examination name per row, inflating a tablet or phone row layout and
 * reusing rows through a ViewHolder stored as each row's tag.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ExaminationAdapter extends BaseAdapter {

    private Context context;
    private List<String> names;

    public ExaminationAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        // The caller's list is held, not copied, so names must be non-null and changes show after
        // notifyDataSetChanged.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a name when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View itemView;

        // Only new rows choose a layout by device type; a recycled row keeps the layout it was
        // inflated with, and its tag must be this adapter's ViewHolder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (MainActivity.isTablet(context)) {
                itemView = View.inflate(context, R.layout.examination_view, null);
            } else {
                itemView = View.inflate(context, R.layout.examination_view_phone, null);
            }
            viewHolder.nameView = (TextView) itemView.findViewById(R.id.examination_name);
            itemView.setTag(viewHolder);
        } else {
            itemView = convertView;
            viewHolder = (ViewHolder) itemView.getTag();
        }
        viewHolder.nameView.setText(names.get(position));

        return itemView;
    }

    public class ViewHolder {
        TextView nameView;
    }
}
