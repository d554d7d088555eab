/*
 * Full-screen detail view for one record: it draws the same six-property polygon chart as the
 * analysis screen, current record against reference. It also writes each property's value with its
 * level name and description. Both records come from the launching intent, and a tap anywhere on
 * the body or a back press closes it without a transition.
 */
package com.brilalor.ginie;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalor.ginie.util.DataInfo;
import com.brilalor.ginie.util.UTILS;

public class DetailMeasureActivity extends BaseMenuActivity implements View.OnClickListener{
    LinearLayout mLayoutGraph;

    DataInfo mData      = new DataInfo();
    DataInfo mBaseData  = new DataInfo();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_detail);

        // Both extras are required, because viewGraph reads each of them.
        mData       = (DataInfo) getIntent().getSerializableExtra("data");
        mBaseData   = (DataInfo) getIntent().getSerializableExtra("basedata");


        // Any tap on the body closes the screen through onClick.
        findViewById(R.id.measureDetailBody).setOnClickListener( this );
        mLayoutGraph = (LinearLayout) findViewById(R.id.layoutGraph);
        showResult();
    }

    private void showResult() {
        viewGraph();

    }

    private void viewGraph() {

        float[] values      = new float[6];
        float[] basevalues  = new float[6];

        for(int i=0;i<6;i++) {
            // Same scaling as the analysis screen: a bar percentage divided by 100, so 75 gives
            // 0.75.
            values[i]       = UTILS.getBarPercent(mData.getProp(i ),  i ) / 100.0F;
            basevalues[i]   = UTILS.getBarPercent(mBaseData.getProp(i ),  i ) / 100.0F;
        }

        PolyGraphView poly = new PolyGraphView( this,  values, basevalues );
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        mLayoutGraph.addView( poly, layoutParams );

        for(int i=1;i<=6 ;i++) {
            TextView txtView = (TextView) findViewById(getResources().getIdentifier("txtValue"+i, "id", getPackageName()));
            // The level comes from the truncated percentage and indexes both the level name row
            // and the description row for that property, so it must fall within those rows.
            int lv = UTILS.getPercentLV((int) mData.getPropPercent(i-1), i-1);
            // Each line reads: value, unit, level name in parentheses, then the description.
            txtView.setText( (int) mData.getPropPercent(i-1)   + UTILS.unitArr[i-1] +" (" + getResources().getString(UTILS.axisStrArr[i-1][lv]) +") "+ getResources().getString(UTILS.aixDescStrArr[i-1][lv])  );
        }
    }


    @Override
    public void onClick(View v) {
        finish();
        overridePendingTransition( 0, 0 );
    }

    @Override
    public void onBackPressed() {
        if( menuOut ) {
            super.onBackPressed();
        }
        else {
            finish();
            overridePendingTransition( 0, 0 );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
