/*
 * Builds a button sized and styled by the device's screen-size class, carrying a header-data
 * object for whatever the button represents.
 */
package m_com.com.demokot.CustomControls;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.Button;

import m_com.com.demokot.Model.KOTHeaderData;
import m_com.com.demokot.R;

public class CustomButton extends Button {
    /**
     * Each button gets its own fresh object, so one button's data can be filled or replaced
     * without touching the others.
     */
    public KOTHeaderData data = new KOTHeaderData();
    public CustomButton(Context context) {
        super(context);
        // The mask keeps only the size bits of screenLayout, so the switch compares against the
        // four SCREENLAYOUT_SIZE values; small and normal screens get identical settings.
        int size = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                setWidth(150);
                setHeight(130);
                setTextSize(14);
                setBackgroundResource(R.drawable.custombutton);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                setWidth(150);
                setHeight(130);
                setTextSize(14);
                setBackgroundResource(R.drawable.custombutton);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                setWidth(150);
                setHeight(100);
                setTextSize(18);
                setBackgroundResource(R.drawable.custombutton);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                setWidth(180);
                setHeight(140);
                setTextSize(24);
                setBackgroundResource(R.drawable.custombutton);
                break;
            // Other size classes, such as undefined, keep the stock Button width, height, text
            // size and background.
            default:
        }
    }

}
