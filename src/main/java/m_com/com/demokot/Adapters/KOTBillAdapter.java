/*
 * Fills bill rows for KOT lines with eighteen text fields: KOT number, product and quantities,
 * then rate and gross, then discount and each tax rate followed by its amount, and finally the net
 * amount. getView inflates the row layout only when no recycled view is given and keeps the text
 * views in a ViewHolder tag, so later binds only reset the text. The TextView passed as the total
 * is kept in a public field.
 */
package m_com.com.demokot.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import m_com.com.demokot.Model.KOTBillData;
import m_com.com.demokot.R;

public class KOTBillAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<KOTBillData> billlist;
    Context cntxt;
    public TextView total;
    /**
     * Amounts use this pattern: always two decimals and at least one integer digit, so 12.5 shows
     * as 12.50 and 0.456 as 0.46. Rates go through String.valueOf instead and keep the number's
     * own text.
     */
    DecimalFormat form = new DecimalFormat("0.00");

    public KOTBillAdapter(Context c, List<KOTBillData> l, TextView tot) {

        inflater = LayoutInflater.from(c);
        this.billlist = l;
        cntxt = c;
        total = tot;
    }

    @Override
    public int getCount() {
        return billlist.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the bill line, so a caller of getItem must look the element up
        // in billlist itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final ViewHolder holder;
        // Finding all eighteen views happens only for a freshly inflated row; a recycled row
        // reuses the holder from its tag.
        if (v == null) {
            v = inflater.inflate(R.layout.kotbilllistview, null);
            holder = new ViewHolder();

            holder.tv1 = v.findViewById(R.id.row1);
            holder.tv2 = v.findViewById(R.id.row2);
            holder.tv3 = v.findViewById(R.id.row3);
            holder.tv4 = v.findViewById(R.id.row4);
            holder.tv5 = v.findViewById(R.id.row5);
            holder.tv6 = v.findViewById(R.id.row6);
            holder.tv7 = v.findViewById(R.id.row7);
            holder.tv8 = v.findViewById(R.id.row8);
            holder.tv9 = v.findViewById(R.id.row9);
            holder.tv10 = v.findViewById(R.id.row10);
            holder.tv11 = v.findViewById(R.id.row11);
            holder.tv12 = v.findViewById(R.id.row12);
            holder.tv13 = v.findViewById(R.id.row13);
            holder.tv14 = v.findViewById(R.id.row14);
            holder.tv15 = v.findViewById(R.id.row15);
            holder.tv16 = v.findViewById(R.id.row16);
            holder.tv17 = v.findViewById(R.id.row17);
            holder.tv18 = v.findViewById(R.id.row18);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        
        // Every field is set on each bind, so no text from the row that a recycled view showed
        // before remains.
        holder.tv1.setText(billlist.get(position).KOTNo);
        holder.tv2.setText(billlist.get(position).ProductName);
        holder.tv3.setText(String.valueOf(billlist.get(position).Qty));
        holder.tv4.setText(String.valueOf(billlist.get(position).CancelQty));
        holder.tv5.setText(String.valueOf(billlist.get(position).Qty));
        holder.tv6.setText(String.valueOf(billlist.get(position).Rate));
        holder.tv7.setText(String.valueOf(billlist.get(position).Gross));
        holder.tv8.setText(String.valueOf(billlist.get(position).DiscRate));
        // Discount, tax and net amounts go through the two-decimal format; the rates next to them
        // do not.
        holder.tv9.setText(form.format(billlist.get(position).Disc));
        holder.tv10.setText(String.valueOf(billlist.get(position).STRate));
        holder.tv11.setText(form.format(billlist.get(position).ST));
        holder.tv12.setText(String.valueOf(billlist.get(position).EdCessRate));
        holder.tv13.setText(form.format(billlist.get(position).EdCess));
        holder.tv14.setText(String.valueOf(billlist.get(position).SHEdCessRate));
        holder.tv15.setText(form.format(billlist.get(position).SHEdCess));
        holder.tv16.setText(String.valueOf(billlist.get(position).VATRate));
        holder.tv17.setText(form.format(billlist.get(position).VAT));
        holder.tv18.setText(form.format(billlist.get(position).Net));

        return v;
    }

    class ViewHolder {
        TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9, tv10, tv11, tv12, tv13, tv14, tv15, tv16, tv17, tv18;
    }
}
