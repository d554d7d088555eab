/*
 * Screen for the stored users. It lists them from DbAdapter, shows the selected one on a board,
 * and lets that user be made the default, edited, deleted, measured or analyzed. getUserInfo loads
 * the list on a worker thread, then on the UI thread builds the adapter and picks the default or
 * first user through changeUserBoard. changeUserBoard is the only place that sets selectedUno, and
 * every action button works on that value. The default is kept in PrefUtils under "defaultUno" as
 * an int and mirrored into the inherited defaultUno. Home and back go to MainActivity, and each
 * navigation finishes this screen.
 */
package com.brilalor.ginie;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilalor.ginie.util.DateUtils;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.PrefUtils;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UserInfo;
import com.brilalor.ginie.util.UserListAdapter;

import java.io.File;
import java.util.List;

public class ManageUserActivity extends BaseMenuActivity {
    private MaterialDialog dialog;
    public PrefUtils prefUtils;
    /**
     * A single static adapter that each operation opens before use and closes right after.
     */
    public static DbAdapter db;
    /**
     * -1 means no user is selected; it is reset to -1 after a delete until getUserInfo selects
     * someone again.
     */
    private long selectedUno = -1;
    private TextView tv_defaultUser;
    private TextView btn_set_default;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_user);
        menuSetting();

        prefUtils = new PrefUtils(ManageUserActivity.this);
        db = new DbAdapter(ManageUserActivity.this);

        findViewById(R.id.btnHome).setOnClickListener(headerClickListener);
        findViewById(R.id.btnMenu).setOnClickListener(headerClickListener);

        tv_defaultUser = (TextView) findViewById(R.id.manage_user_top_defaultUser);
        btn_set_default = (TextView) findViewById(R.id.manage_user_set_default);
        TextView btn_modify = (TextView) findViewById(R.id.manage_user_modify);
        TextView btn_delete = (TextView) findViewById(R.id.manage_user_delete);
        TextView btn_measure = (TextView) findViewById(R.id.manage_user_btn_measure);
        TextView btn_anal = (TextView) findViewById(R.id.manage_user_btn_analyze);
        ImageView btn_add = (ImageView) findViewById(R.id.manage_user_btn_add);

        btn_set_default.setOnClickListener(clickListener);
        btn_modify.setOnClickListener(clickListener);
        btn_delete.setOnClickListener(clickListener);
        btn_measure.setOnClickListener(clickListener);
        btn_anal.setOnClickListener(clickListener);
        btn_add.setOnClickListener(clickListener);

        getUserInfo();

    }

    @Override
    public void onBackPressed() {
        // While menuOut is set, the superclass back handling runs instead of leaving for
        // MainActivity.
        if (menuOut) super.onBackPressed();
        else {
            Intent mainIntent = new Intent(ManageUserActivity.this, MainActivity.class);
            startActivity(mainIntent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        public void onClick(View vv) {
            int viewId = vv.getId();
            switch (viewId) {
                case R.id.btnHome:
                    Intent intent = new Intent(ManageUserActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    break;
                case R.id.btnMenu:
                    slideStart();
                    break;
            }
        }
    };


    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View vv) {
            int viewId = vv.getId();
            // With no selection, only the add button works; every other button just shows strMsg1.
            if (selectedUno < 0 && viewId != R.id.manage_user_btn_add) {
                showToastMsg(getString(R.string.strMsg1));
            } else {
                switch (viewId) {
                    case R.id.manage_user_set_default:
                        // The preference holds an int, so the long uno is cast here, and the
                        // comparisons in deleteUser and changeUserBoard use the same cast to match
                        // it. The label and button are toggled directly because changeUserBoard is
                        // not called again.
                        prefUtils.put("defaultUno", (int) selectedUno);
                        tv_defaultUser.setVisibility(View.VISIBLE);
                        btn_set_default.setVisibility(View.GONE);
                        leftMenuChangeBoard(selectedUno);
                        break;
                    case R.id.manage_user_modify:

                        Intent modifyIntent = new Intent(ManageUserActivity.this, ManageUserAddActivity.class);
                        // The "uno" extra tells ManageUserAddActivity which user to edit; the add
                        // button starts it without this extra.
                        modifyIntent.putExtra("uno", selectedUno);
                        startActivity(modifyIntent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.manage_user_delete:
                        deleteUser(selectedUno);
                        break;
                    case R.id.manage_user_btn_measure:



                        // Checks the attached devices with the same vendor and product ID test as
                        // MainActivity, because this screen has no receiver tracking the
                        // connection. The first match is enough.
                        boolean mConnect = false;
                        UsbManager mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                        for (UsbDevice usbDevice : mManager.getDeviceList().values()) {
                            if ((usbDevice.getVendorId() == UTILS.DEVICE_VENDOR_ID1 || usbDevice.getVendorId() == UTILS.DEVICE_VENDOR_ID) && usbDevice.getProductId() == UTILS.DEVICE_PRODUCT_ID) {
                                mConnect = true;
                                break;
                            }
                        }
                        if (mConnect) {
                            Intent prepareIntent = new Intent(ManageUserActivity.this, PrepareActivity.class);
                            prepareIntent.putExtra("uno", selectedUno);
                            startActivity(prepareIntent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else {
                            Toast.makeText(ManageUserActivity.this, getResources().getString(R.string.strDeviceDisconnectOtherStart1) + "\n" + getResources().getString(R.string.strDeviceDisconnectOtherStart2), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.manage_user_btn_analyze:
                        Intent analyzeIntent = new Intent(ManageUserActivity.this, AnalyzeActivity.class);
                        analyzeIntent.putExtra("uno", selectedUno);
                        startActivity(analyzeIntent);
                        overridePendingTransition(0, 0);
                        finish();

                        break;
                    case R.id.manage_user_btn_add:
                        Intent addIntent = new Intent(ManageUserActivity.this, ManageUserAddActivity.class);
                        startActivity(addIntent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // position indexes userInfoList directly, which works because the adapter was built
            // from that same list in getUserInfo.
            changeUserBoard(userInfoList.get(position));

            try {
                // getChildCount covers only the rows currently laid out, so only those are reset
                // to white before the tapped row is highlighted. Any exception from the colour
                // lookups is ignored, and the selection made above still stands.
                for (int i = 0; i < av.getChildCount(); i++) {
                    View alphaView = av.getChildAt(i);
                    alphaView.setBackgroundColor(ManageUserActivity.this.getResources().getColor(R.color.text_white));
                }

                v.setBackgroundColor(ManageUserActivity.this.getResources().getColor(R.color.result_list_bg_sel));
            } catch (Exception e) {}
        }
    };


    public void showToastMsg(String msg) {
        Toast.makeText(ManageUserActivity.this, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * autoDismiss(false) keeps the indeterminate dialog open until hideProgressDialog. It is
     * stored in the same dialog field that deleteUser later reuses for its confirmation.
     */
    public void showProgressDialog(String msg) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content(msg)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .autoDismiss(false);
        dialog = builder.build();
        dialog.show();
    }



    public void hideProgressDialog() {
        try {
            // Exceptions are swallowed, so a dialog that is null or already gone does not stop the
            // caller.
            dialog.dismiss();
        } catch (Exception e) {}
    }


    /**
     * Looks for "user_<uno>.jpg" in the home directory, for example "user_7.jpg" for uno 7. If
     * that loads nothing, the drawable is decoded instead, but only when defaultImage is positive,
     * so passing 0 can return null.
     */
    public Bitmap loadUserPhoto(long uno, int defaultImage) {
        Bitmap bitmap = UTILS.loadImageFromStorage(String.format("%s%s", UTILS.getHomeDirPath(), "user_" + uno + ".jpg"));
        if (bitmap == null && defaultImage > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), defaultImage);
        }
        return bitmap;
    }

    /**
     * Copies the chosen uno into the inherited defaultUno so it matches the preference just
     * written; the database is opened and closed around the lookup.
     */
    public void leftMenuChangeBoard(long selectedUno) {
        db.open();
        defaultUno = selectedUno;
        db.getUserById(selectedUno);


        db.close();
    }

    /**
     * Asks for confirmation, and only the positive button acts. It removes the user row, that
     * user's data and the photo file. If this user was the default, the preference and defaultUno
     * are set to 0. The selection is then cleared and the list reloaded.
     */
    private void deleteUser(final long uid) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content(R.string.useradd_delete_msg)
                .positiveText(R.string.strYes)
                .negativeText(R.string.strNo)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        switch (which) {
                            case POSITIVE:

                                db.open();
                                db.deleteUserData(uid);
                                db.deleteDataByUid(uid);
                                db.close();

                                File fdelete = new File(String.format("%s%s", UTILS.getHomeDirPath(), "user_" + uid + ".jpg"));
                                if (fdelete.exists()) {
                                    fdelete.delete();
                                }
                                // Example: deleting uid 3 while the stored default is 3 resets the
                                // default to 0; deleting uid 5 leaves it at 3.
                                if ((int) uid == prefUtils.getValue("defaultUno", 0)) {
                                    prefUtils.put("defaultUno", 0);
                                    defaultUno = 0;
                                    leftMenuChangeBoard(0);
                                }
                                selectedUno = -1;
                                getUserInfo();

                                break;
                        }

                    }
                });
        dialog = builder.build();
        dialog.show();
    }

    private List<UserInfo> userInfoList;

    private void getUserInfo() {
        showProgressDialog(getString(R.string.strMsg3));
        // Read once into a final local so both the worker thread and the UI runnable see the same
        // value; within this method it shadows the inherited defaultUno.
        final int defaultUno = prefUtils.getValue("defaultUno", 0);

        new Thread() {
            public void run() {
                // The database read runs off the main thread, and the views are touched only
                // inside runOnUiThread; userInfoList is assigned before that runnable is posted.
                db.open();
                userInfoList = db.getUserList(0);
                db.close();


                ManageUserActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ListView listView = (ListView) findViewById(R.id.manage_user_list);
                        ListAdapter adapter = new UserListAdapter(ManageUserActivity.this, userInfoList, defaultUno);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(onItemClickListener);
                        // With a stored default, that user is looked up by id, and any exception
                        // leaves the board as it was. Without one, the first listed user is shown.
                        // An empty list leaves selectedUno unchanged, so it stays -1 after the
                        // last user is deleted.
                        if (defaultUno > 0) {
                            try {
                                db.open();
                                UserInfo sel = db.getUserById(defaultUno);
                                changeUserBoard(sel);
                                db.close();
                            } catch (Exception e) {}
                        } else {
                            if (userInfoList.size() >= 1) {
                                changeUserBoard(userInfoList.get(0));
                            }
                        }
                        hideProgressDialog();
                    }
                });
            }
        }.start();
    }

    /**
     * Must run on the UI thread. It sets selectedUno, which gates every action button, then fills
     * the photo, name and last-measured text.
     */
    private void changeUserBoard(UserInfo userInfo) {
        selectedUno = userInfo.uno;
        ImageView iv_userImage = (ImageView) findViewById(R.id.manage_user_image);
        TextView tv_lastMeasure = ((TextView) findViewById(R.id.manage_user_top_lastMeasured));
        TextView tv_name = ((TextView) findViewById(R.id.manage_user_top_name));
        iv_userImage.setImageBitmap(loadUserPhoto(selectedUno, R.drawable.user_add_pic_01));
        tv_name.setText(userInfo.name);
        // A positive last_measured is treated as Unix time and shown as yyyy.MM.dd; zero or less
        // shows the no-data string.
        if (userInfo.last_measured > 0) {
            tv_lastMeasure.setText(String.format("%s : %s", getString(R.string.strCommonLastMeasured), DateUtils.getDateFromUnixTime(userInfo.last_measured, "yyyy.MM.dd")));
        } else {
            tv_lastMeasure.setText(String.format("%s : %s", getString(R.string.strCommonLastMeasured), getString(R.string.useradd_last_nodata)));
        }
        // Shows the "default user" label for the current default and the set-default button for
        // any other user, so the two are never visible together.
        if ((int) userInfo.uno == prefUtils.getValue("defaultUno", 0)) {
            tv_defaultUser.setVisibility(View.VISIBLE);
            btn_set_default.setVisibility(View.GONE);
        } else {
            tv_defaultUser.setVisibility(View.GONE);
            btn_set_default.setVisibility(View.VISIBLE);
        }



    }


}
