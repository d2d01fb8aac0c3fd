package m_com.com.demokot.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows each of the booking screen's buttons (tables, groups, products, units) as a grid cell.
 */
public class CustomAdapter extends BaseAdapter {
    ArrayList mButtons;

    public CustomAdapter(ArrayList buttons) {
        mButtons = buttons;
    }

    @Override
    public int getCount() {
        return mButtons.size();
    }

    @Override
    public Object getItem(int position) {
        return mButtons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (View) mButtons.get(position);
    }
}
