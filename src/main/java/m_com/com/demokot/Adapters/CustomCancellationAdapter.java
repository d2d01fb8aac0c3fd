/*
 * Binds a list of cancellation rows to list items in alternating colors, each showing the product
 * name, the ordered quantity and the cancel quantity, with a button. A view is inflated only when
 * none is recycled, and its child views are cached in a ViewHolder stored as the view's tag.
 * Pressing a row's button writes that row's full quantity into its CancelQty unless its Narration
 * is non-empty, so the edits stay in the same list objects the adapter was given.
 */
package m_com.com.demokot.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import m_com.com.demokot.Model.KotCancellationData;
import m_com.com.demokot.R;

public class CustomCancellationAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    List<KotCancellationData> list;
    Context cntxt;

    public CustomCancellationAdapter(Context c, List<KotCancellationData> l) {

        mInflater = LayoutInflater.from(c);
        this.list = l;
        cntxt = c;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the list element, so a caller of getItem gets an
        // Integer and must index the list on its own.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means there is nothing to recycle, so the four child views are found once
        // and cached; otherwise the holder comes back from the tag.
        if (v == null) {
            v = mInflater.inflate(R.layout.cancellationproductlistview, null);
            holder = new ViewHolder();

            holder.tv1 = v.findViewById(R.id.row1);
            holder.tv2 = v.findViewById(R.id.row2);
            holder.tv3 = v.findViewById(R.id.row3);
            holder.cancel = v.findViewById(R.id.row4);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // The background is set on every bind because a recycled view would otherwise keep the
        // colour of the row it showed before.
        if (position % 2 == 0) {
            //even
            v.setBackgroundColor(Color.parseColor("#f5f5f5"));
        } else {
            //odd
            v.setBackgroundColor(Color.parseColor("#afeeee"));
        }
        holder.tv1.setText(list.get(position).ProductName);
        holder.tv2.setText(String.valueOf(list.get(position).Qty));
        holder.tv3.setText(String.valueOf(list.get(position).CancelQty));

        // Only the clicked row is checked. An empty Narration sets its CancelQty to its full Qty;
        // any other Narration (taken up) shows the toast. The list item itself is changed, so the
        // value survives rebinding.
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double r = list.get(position).Qty;
                for (KotCancellationData k : list) {
                    // The match is by reference, not equals; r is that row's Qty, so for example a
                    // Qty of 3.0 puts "3.0" in the third column.
                    if (k == list.get(position)) {
                        if (k.Narration.equals("")) {
                            holder.tv3.setText(String.valueOf(r));
                            list.get(position).CancelQty = r;
                        } else {
                            Toast.makeText(cntxt, "Taken up products cannot be cancelled", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        return v;
    }

    class ViewHolder {
        TextView tv1, tv2, tv3;
        Button cancel;
    }
}
