/*
 * Shows the current user's trouble entries in two lists: entries whose state is 0 go in one, all
 * others in the second. The header buttons lead home, to the slide menu, or to registering a new
 * entry. onCreate resolves the user number, binds the two adapters to the shared backing lists in
 * setList, and then fills those lists from the local database in loadData. The message handler
 * appends parsed server results into the same two lists. A successful registration opens the
 * returned entry in the detail screen and closes this activity.
 */
package com.brilalor.ginie;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalor.ginie.http.EventCode;
import com.brilalor.ginie.model.TroubleListRep;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.TroubleData;
import com.brilalor.ginie.util.TroubleListAdapter;
import com.brilalor.ginie.util.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class TroubleListActivity extends BaseMenuActivity implements View.OnClickListener {
    /**
     * Request code for the registration screen; onActivityResult compares against it to recognise
     * that result.
     */
    public static final int REQUEST_MENU_REG_TROUBLE = 55;

    ListView mListProgressView;
    ListView mListFinishView;
    TroubleListAdapter mAdapterProgress;
    TroubleListAdapter mAdapterFinish;
    
    /**
     * The backing lists exist from field initialisation so setList can hand them to the adapters
     * before any data arrives; they are only appended to, never reassigned, since the adapters
     * keep these exact objects.
     */
    List<TroubleData> mListDataProgress = new ArrayList<TroubleData>();
    List<TroubleData> mListDataFinish = new ArrayList<TroubleData>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trouble_list);

        isFinishWhenLogout = true;
        //사용자 정보
        long uno = getIntent().getLongExtra("", 0);
        // A missing or non-positive extra falls back to defaultUno, so mUno is set before
        // getUserInfo reads it.
        if (uno > 0) {
            mUno = uno;
        } else {
            mUno = defaultUno;
        }
        UserInfo userInfo = getUserInfo(mUno);
        TextView userTitle = (TextView)findViewById(R.id.title_user);
        userTitle.setText(getResources().getString(R.string.strUserTitle)+" : "+userInfo.name);

        findViewById(R.id.btnHome).setOnClickListener(this);
        findViewById(R.id.btnMenu).setOnClickListener(this);
        findViewById(R.id.btnReg).setOnClickListener(this);

        //하단 숏컷 버튼 셋팅
        menuSetting();

        mListProgressView = (ListView)findViewById(R.id.listProgress);
        mListFinishView = (ListView)findViewById(R.id.listFinish);
        // setList must run before loadData, which notifies the adapters created here.
        setList();
        
        loadData(0);
    }

    private void setList() {
        mListProgressView.setItemsCanFocus(false);
        mListProgressView.setCacheColorHint(Color.TRANSPARENT);
        mAdapterProgress = new TroubleListAdapter(this, mListDataProgress);
        mListProgressView.setAdapter(mAdapterProgress);
        
        mListFinishView.setItemsCanFocus(false);
        mListFinishView.setCacheColorHint(Color.TRANSPARENT);
        mAdapterFinish = new TroubleListAdapter(this, mListDataFinish);
        mListFinishView.setAdapter(mAdapterFinish);
    }
    
    /**
     * DB에서 mUno의 목록을 가져와 진행/완료 목록으로 나눈다.
     * @param idx 사용되지 않음
     */
    private void loadData(int idx) {
    	DbAdapter dbAdapter = new DbAdapter(this);
    	dbAdapter.open();
    	// The whole list is read before the adapter is closed, so the loop below does not touch
    	// the database.
    	List<TroubleData> list = dbAdapter.getTroubleDataList(mUno);
    	dbAdapter.close();
        
    	boolean isShowEmptyTrouble = false;
        for (int i=0; i<list.size(); i++) {
        	TroubleData item = list.get(i);
            // State 0 goes to the progress list; any other value, such as 1 or 2, goes to the
            // finished list.
            if (item.state == 0) {
                mListDataProgress.add(item);
            } else {
                mListDataFinish.add(item);
            }
            //사진없는 항목.
            if (item.imgurl == null || item.imgurl.equals("")) {
            	// One flag for the whole pass gives a single toast however many entries lack an
            	// image; for example, three entries with one empty imgurl still show one toast.
            	isShowEmptyTrouble = true;
            }
        }
        
        if (isShowEmptyTrouble) {
        	Toast.makeText(this, R.string.strTroubleNoData, Toast.LENGTH_LONG).show();
        }

        // Both adapters are notified once, after all rows are added.
        mAdapterProgress.notifyDataSetChanged();
        mAdapterFinish.notifyDataSetChanged();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both events hide the progress indicator. On success, xmlParserList fills the two lists
     * directly, and a false return shows the same no-data toast as loadData. The lists are not
     * cleared first, so parsed rows are added after any rows already loaded.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == EventCode.EVENT_TROUBLELIST_SERVER_ERROR) {
                hideProgress();
                Toast.makeText(TroubleListActivity.this, R.string.strServerConnectError, Toast.LENGTH_SHORT).show();
            } else if (msg.what == EventCode.EVENT_TROUBLELIST_SUCCESS) {
                hideProgress();
                TroubleListRep rep = (TroubleListRep)msg.obj;
                boolean success = rep.xmlParserList(mListDataProgress, mListDataFinish, TroubleListActivity.this);
                if (!success) {
                	Toast.makeText(TroubleListActivity.this, R.string.strTroubleNoData, Toast.LENGTH_LONG).show();
                }
                mAdapterProgress.notifyDataSetChanged();
                mAdapterFinish.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnMenu:
        	slideStart();
            break;
        case R.id.btnHome:
        	// Home replaces this screen with MainActivity; overridePendingTransition(0, 0) after
        	// finish suppresses the transition animation.
        	Intent intent = new Intent(this, MainActivity.class);
        	startActivity(intent);
        	finish();
    	    overridePendingTransition(0, 0);
        	break;
        case R.id.btnReg:
        	Intent intent1 = new Intent(this, RegTroubleActivity.class);
        	// Started for a result so the new entry comes back through onActivityResult.
        	startActivityForResult(intent1, REQUEST_MENU_REG_TROUBLE);
        	overridePendingTransition(R.anim.appear_from_left, 0);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any other result code leaves the list screen as it is; on RESULT_OK the returned intent
    	// must carry the entry under "data".
    	if (resultCode == RESULT_OK) {
    		switch (requestCode) {
    		case REQUEST_MENU_REG_TROUBLE:
				TroubleData tData = (TroubleData)data.getSerializableExtra("data");
				Intent intent = new Intent(this, TroubleDetailActivity.class);
				intent.putExtra("data", tData);
			    startActivity(intent);
			    overridePendingTransition(0, 0);
			    this.finish();
    			break;
    		}
    	}
    }
    
    @Override
    public void onBackPressed() {
        // While the slide menu is out, the default back handling runs; otherwise back behaves like
        // the home button.
        if (menuOut) {
            super.onBackPressed();
        } else {
        	Intent intent = new Intent(this, MainActivity.class);
        	startActivity(intent);
        	finish();
    	    overridePendingTransition(0, 0);
        }
    }
}
