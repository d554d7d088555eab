/*
 * Screen for creating or editing one user record: name, birth date, phone, gender and a photo.
 * onCreate loads the record named by the "uno" intent extra, or starts a blank UserInfo when the
 * extra is missing or not positive, and fills the form for an existing record. One click listener
 * handles every view wired in onCreate. The photo dialog sends camera or gallery results through
 * onActivityResult into a square crop, and handleCrop writes the resized image to storage.
 * saveUserData copies the form back into the shared userInfo, checks name and birth, writes it
 * through the database adapter and returns to the user list.
 */
package com.brilalor.ginie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.pinball83.maskededittext.MaskedEditText;
import com.brilalor.ginie.util.BitmapUtil;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.PrefUtils;
import com.brilalor.ginie.util.Strings;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UserInfo;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class ManageUserAddActivity extends BaseMenuActivity {


    /* ********************************************************************************************************************
     *
     *   Variables
     *
     * ********************************************************************************************************************/
    public static final int REQUEST_SELECT_IMAGE = 100;

    /**
     * Static, so every instance shares the adapter made by the latest onCreate; each use opens it
     * and closes it again around its calls.
     */
    public static DbAdapter db;
    public PrefUtils        prefUtils;

    /**
     * Id taken from the intent; 0, which is also the default when the extra is absent, marks a new
     * user.
     */
    private long            uno;
    /**
     * Record being edited; the gender clicks and saveUserData write into it directly, so a gender
     * choice is held here until save.
     */
    private UserInfo        userInfo;

    /**
     * Kept so onActivityResult can dismiss the picture dialog once any result comes back.
     */
    private MaterialDialog  dialog;

    /* ********************************************************************************************************************
     *
     *   Life circle
     *
     * ********************************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_user_add);

        // Menu
        this.menuSetting();

        prefUtils = new PrefUtils(this);
        db = new DbAdapter(this);

        // Any id above 0 is read from the database; 0 or less gets an empty record.
        uno = getIntent().getLongExtra("uno", 0);
        if (uno > 0) {
            db.open();
            userInfo = db.getUserById(uno);
            db.close();
        }
        else {
            userInfo = new UserInfo();
        }

        ImageView  iv_userImage = (ImageView)findViewById(R.id.manage_user_image);
        ImageView  btn_set_image = (ImageView)findViewById(R.id.manage_user_add_image);
        CheckBox   mail = (CheckBox)findViewById(R.id.user_add_mail);
        CheckBox   femail = (CheckBox)findViewById(R.id.user_add_femail);
        TextView   btn_save = (TextView)findViewById(R.id.manage_user_btn_save);

        findViewById(R.id.btnHome).setOnClickListener(clickListener);
        findViewById(R.id.btnMenu).setOnClickListener(clickListener);

        iv_userImage.setOnClickListener(clickListener);
        btn_set_image.setOnClickListener(clickListener);
        btn_save.setOnClickListener(clickListener);
        mail.setOnClickListener(clickListener);
        femail.setOnClickListener(clickListener);


        // Use exist user data.
        if (uno>0) {
            // Shows the stored photo for this id, or falls back to the default drawable when no
            // file loads.
            iv_userImage.setImageBitmap(loadUserPhoto(userInfo.uno, R.drawable.user_add_pic_01));

            MaskedEditText  name = (MaskedEditText)findViewById(R.id.manage_user_input_name);
            MaskedEditText  birth = (MaskedEditText)findViewById(R.id.manage_user_input_birth);
            MaskedEditText  hp = (MaskedEditText)findViewById(R.id.manage_user_input_tel);

            // Gender 1 checks "mail"; any other value checks "femail".
            if (userInfo.gender==1) {
                mail.setChecked(true);
                femail.setChecked(false);
            }
            else {
                mail.setChecked(false);
                femail.setChecked(true);
            }

            name.setText(userInfo.name);
            birth.setText(userInfo.birth);
            hp.setText(userInfo.hp);

        }
    }

    @Override
    public void onBackPressed()
    {
        // While menuOut is set, the base class handles back; otherwise it returns to the user list
        // with no transition animation.
        if (menuOut) {
            super.onBackPressed();
        }
        else {
            Intent intent = new Intent(this, ManageUserActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }


    /* ********************************************************************************************************************
     *
     *   Click listener
     *
     * ********************************************************************************************************************/
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View vv) {
            int viewId = vv.getId();
            switch (viewId) {
                case R.id.btnMenu :
                    slideStart();
                    break;

                case R.id.btnHome :
                    Intent intent = new Intent(ManageUserAddActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    break;

                case R.id.manage_user_image :
                case R.id.manage_user_add_image :
                    show_pictureDialog();
                    break;


                // The two checkboxes act as a pair: clicking one unchecks the other and sets
                // gender to 1 or 0.
                case R.id.user_add_mail:
                    CheckBox  femail = (CheckBox)findViewById(R.id.user_add_femail);
                    femail.setChecked(false);
                    userInfo.gender = 1;
                    break;
                case R.id.user_add_femail:
                    CheckBox  mail = (CheckBox)findViewById(R.id.user_add_mail);
                    mail.setChecked(false);
                    userInfo.gender = 0;
                    break;

                case R.id.manage_user_btn_save:
                    saveUserData();
                    break;
            }
        }
    };

    /* ********************************************************************************************************************
     *
     *   Utility
     *
     * ********************************************************************************************************************/
    public void showToastMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    public void showToastMsgLong(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    // Load user photo
    public Bitmap loadUserPhoto(long uno, int defaultImage) {
        // Builds the same name handleCrop saves under, e.g. uno 5 gives the home directory path
        // followed by "user_5.jpg".
        String filePath = String.format("%s%s", UTILS.getHomeDirPath(), "user_" + uno + ".jpg");
        Bitmap bitmap = UTILS.loadImageFromStorage(filePath);

        // Passing 0 as defaultImage turns off the fallback, so the result can be null; handleCrop
        // relies on this.
        if (bitmap == null && defaultImage>0)
            bitmap = BitmapFactory.decodeResource(getResources(), defaultImage);

        return bitmap;
    }


    /* ********************************************************************************************************************
     *
     *   User Image
     *
     * ********************************************************************************************************************/
    final int CAMERA_REQUEST = 1001;

    // Dialog
    private void show_pictureDialog()
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).items(R.array.useradd_choise_picture)
             .itemsCallback(new MaterialDialog.ListCallback() {
                 @Override
                 public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    // which is the position in the useradd_choise_picture array: 0 camera, 1
                    // gallery, 2 delete.
                    if (which==0) {  // Camera
                        File file = new File(UTILS.getCameraTempFilePath());
                        Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full image to the temp file path, which
                        // onActivityResult reads back for cropping.
                        intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        startActivityForResult(intentPicture, CAMERA_REQUEST);
                    }
                    else if (which==1) {  // Gallery
                        // The gallery result comes back with request code Crop.REQUEST_PICK.
                        Crop.pickImage(ManageUserAddActivity.this);
                    }
                    else if (which==2) {  // Delete
                        // Removes the stored image for this id and puts back the default drawable
                        // straight away.
                        UTILS.deleteUserImage(userInfo.uno);
                        ImageView  iv_userImage = (ImageView)findViewById(R.id.manage_user_image);
                        iv_userImage.setImageResource(R.drawable.user_add_pic_01);
                    }
                 }
             });

        dialog = builder.build();
        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery results both lead to a square crop; the crop result then goes to
        // handleCrop.
        if ( resultCode==RESULT_OK && requestCode==CAMERA_REQUEST) {
            Uri source = Uri.fromFile(new File(UTILS.getCameraTempFilePath()));
            // Camera and gallery share the single "cropped" file in the cache directory, so each
            // crop overwrites the last.
            Uri destination = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
            Crop.of(source, destination).asSquare().start(this);
        }
        else if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_IMAGE) {
            // Nothing to do for this request
        }
        else if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            beginCrop(data.getData());
        }
        else if (requestCode == Crop.REQUEST_CROP) {
            // Runs for any result code so that handleCrop can report a crop error as well as a
            // success.
            handleCrop(resultCode, data);
        }

        // Dismissed after every result, including cancelled and unrelated ones.
        if (dialog != null) dialog.dismiss();
    }

    private void beginCrop(Uri source) {
        // Same cache target as the camera path.
        Uri destination = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(this);

    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            try {
                // Reads the cropped output, then passes it with 200 to BitmapUtil.resizeBitmap
                // before saving.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Crop.getOutput(result));
                Bitmap res = BitmapUtil.resizeBitmap(bitmap, 200);

                // The file name follows the loadUserPhoto pattern, so the reload below finds the
                // image just written.
                UTILS.saveToInternalSorage(res, "user_" + userInfo.uno + ".jpg");
                ImageView  iv_userImage = (ImageView)findViewById(R.id.manage_user_image);
                iv_userImage.setImageBitmap(loadUserPhoto(uno, 0));
            }
            catch (Exception e)
            {
                // Any failure in reading, resizing or saving ends here with one long toast.
                showToastMsgLong( getString(R.string.useradd_toast_msg4));
            }
        }
        else
        if (resultCode == Crop.RESULT_ERROR) {
            // A crop error shows the library's message; other non-OK results, such as a cancel,
            // are ignored.
            showToastMsg(Crop.getError(result).getMessage());
        }
    }


    /* ********************************************************************************************************************
     *
     *   Save user data
     *
     * ********************************************************************************************************************/
    private void saveUserData() {
        MaskedEditText name = (MaskedEditText)findViewById(R.id.manage_user_input_name);
        MaskedEditText hp = (MaskedEditText)findViewById(R.id.manage_user_input_tel);
        MaskedEditText birth = (MaskedEditText)findViewById(R.id.manage_user_input_birth);

        // All three fields are copied into userInfo before validation, so a failed check still
        // leaves the typed values in the record.
        userInfo.name  = Strings.nonNull(name.getText().toString());
        userInfo.birth = Strings.nonNull(birth.getText().toString());
        userInfo.hp    = Strings.nonNull(hp.getText().toString());

        // Name is checked before birth, so only the first empty field is reported; the phone field
        // is optional.
        if (userInfo.name.trim().equals("")) {
            showToastMsg( getString(R.string.useradd_toast_msg1) );
        }
        else
        if (userInfo.birth.trim().equals("")) {
            showToastMsg( getString(R.string.useradd_toast_msg2) );
        }
        else {

            db.open();
            // Used for both new and existing records; the returned uid is used for the image
            // rename and the default check.
            long uid = db.insertUserData(userInfo);

            // Rename Image
            if (userInfo.uno==0) {
                UTILS.renameUserImage(uid);
            }

            // When the returned id is 1, it is stored as the "defaultUno" preference, narrowed to
            // int.
            if (uid==1) {
                prefUtils.put("defaultUno", (int)uid);
            }

            // Closed before the toast and navigation, after every database call in this save.
            db.close();

            showToastMsg( getString(R.string.useradd_msg_saved) );

            Intent intent = new Intent(ManageUserAddActivity.this, ManageUserActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }

    }



}
