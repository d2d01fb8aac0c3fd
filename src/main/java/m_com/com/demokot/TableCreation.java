/*
 * Shows the table creation layout under an action bar with a blue background, a "Table Creation"
 * title and the up button enabled; no other behaviour is defined in this class.
 */
package m_com.com.demokot;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class TableCreation extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tablecreation);

        ActionBar actionBar = getSupportActionBar();
        // Custom views are enabled on the action bar, but none is set in this method.
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1e90ff")));
        actionBar.setTitle("Table Creation");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

}
