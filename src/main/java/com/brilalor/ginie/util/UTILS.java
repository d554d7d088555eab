/*
 * Static constants and helpers shared across the app: server URLs, storage paths, bitmap loading
 * and saving, skin-measurement scaling, date formatting and simple dialogs. The URL constants are
 * built once from Preference when the class loads. The measurement helpers form a pipeline:
 * getPercent turns a raw reading for an item index into a value clamped to that item's row of
 * axisArr. getBarPercent rescales that value to 0..100 for bars, and getPercentLV sorts it into
 * level 0, 1 or 2. makeHomeDirPath mutates the shared LOCAL_DATAIMAGE path.
 */
package com.brilalor.ginie.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.brilalor.ginie.R;
import com.brilalor.ginie.http.Preference;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UTILS {

    public final static String  LOCWEB_URL   			= "file:///android_asset/";
    public final static String  LOCWEB_URL_SMARTSCAN   	= "smartskin0.html";
    public final static String  LOCWEB_URL_MENU   		= "main.html";

    public static final int ACTIVITY_FINISH_CODE = 4;
    public static final int ACTIVITY_PARENT_REFRESH = 5;

    /**
     * Read once at class initialisation; a later change in Preference does not update this or any
     * URL built from it.
     */
    public static final String SERVER_IP = Preference.getServer();

    public static final int SERVER_PORT = Preference.getPort();

    /**
     * These URLs always use http, unlike PostCommon, which takes the protocol from Preference.
     */
    public final static String  WEB_URL   		= "http://"+UTILS.SERVER_IP+":"+UTILS.SERVER_PORT+"/mobile/?";
    public final static String  WEB_URL_MENU 	= "http://"+UTILS.SERVER_IP+":"+UTILS.SERVER_PORT+"/mobile/?";
    public final static String  SERVER_URL 	= "http://"+UTILS.SERVER_IP+":"+UTILS.SERVER_PORT+"/";

    public final static String  WEB_URL_HOTISUE   = "http://"+UTILS.SERVER_IP+":"+UTILS.SERVER_PORT+"/mobile/?f=iIssue"  ;
    public final static String  WEB_URL_RECOMM   = "http://"+UTILS.SERVER_IP+":"+UTILS.SERVER_PORT+"/mobile/?f=iElect"  ;
    public final static String  WEB_URL_SMARTSCAN   = "http://"+UTILS.SERVER_IP+":"+UTILS.SERVER_PORT+"/mobile/?f=mAbout&mnU=4"  ;
    public final static String  WEB_URL_NOTICE  = "http://"+UTILS.SERVER_IP+":"+UTILS.SERVER_PORT+"/mobile/?f=iNotice"  ;
    public final static String  WEB_URL_IMAGE  = "http://"+UTILS.SERVER_IP+":"+UTILS.SERVER_PORT+"/images/photo"  ;
    public final static String  WEB_URL_TROUBLEIMAGE  = WEB_URL_IMAGE+"/tr/";
    public final static String  WEB_URL_DATAIMAGE  = WEB_URL_IMAGE+"/us/";

    /**
     * Replaced by the external-storage home directory once makeHomeDirPath runs.
     */
    public static String   LOCAL_DATAIMAGE = "/data/data/com.brilalor.ginie/app_imageDir/";

    public final static String  API_URL     = "http://"+UTILS.SERVER_IP+":"+UTILS.SERVER_PORT+"/msg/?";

    public final static float   NEW_LOCALDB_VER = (float)2.0;

    /**
     * The leading dot makes the folder hidden by Unix naming convention.
     */
    public final static String  HOME_DIR         = ".ginie";
    public final static String  CAMERA_TEMP_FILE_NAME      = "camera_temp.jpg";

    public final static String DEVICE_SERIALNUMBER      = "00000000001A";
    public final static int DEVICE_VENDOR_ID = 0x10D0;
    public final static int DEVICE_VENDOR_ID1 = 0x10C4;
    public final static int DEVICE_PRODUCT_ID = 3;

    /**
     * Returns "<external storage>/.ginie/" with a trailing slash. Callers that add "/%s" produce a
     * doubled separator, which java.io.File collapses.
     */
    public static String getHomeDirPath() {
        File extStore = Environment.getExternalStorageDirectory();
        String path_CachePath = String.format("%s/%s/", extStore.getPath(), HOME_DIR);
        return path_CachePath;
    }

    /**
     * Always returns true: the mkdirs result is ignored, and the only visible effect is the
     * reassigned LOCAL_DATAIMAGE.
     */
    public static boolean makeHomeDirPath() {
        boolean passed = false;
        LOCAL_DATAIMAGE = UTILS.getHomeDirPath();
        File LocalTarget = new File(LOCAL_DATAIMAGE);
        if (!LocalTarget.exists())
            LocalTarget.mkdirs();
        passed = true;

        return passed;
    }

    public static String getCameraTempFilePath() {
        String path_temp = String.format("%s/%s", getHomeDirPath(), CAMERA_TEMP_FILE_NAME);
        return path_temp;
    }

    /**
     * For a 4000x3000 image and a 1000x750 request, the halves are 2000x1500. The loop doubles to
     * 2, then stops because 2000/2 is not greater than 1000, so 2 is returned. Images already
     * within the request keep 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,	int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // halved height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Two passes: the first reads only dimensions, so inSampleSize can shrink the real decode.
     * Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap loadImageFromStorage(String imgPath, int width, int height)
    {
        Bitmap b = null;
        File imgFile = new File(imgPath);
        if(imgFile.exists()){

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, width, height);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            b = BitmapFactory.decodeFile(imgPath, options);
        }
        return b;
    }

    public static Bitmap loadImageFromStorage(String imgPath)
    {
        Bitmap b = null;
        File imgFile = new File(imgPath);
        if(imgFile.exists()){
            b   = BitmapFactory.decodeFile(imgPath);
        }
        return b;
    }

    public static String saveToInternalSorage(Bitmap bitmapImage, String fn){
        // The file holds PNG data whatever extension fn has, and it goes into the external home
        // directory rather than app-private storage.
        String imgPath    = String.format("%s/%s", getHomeDirPath(), fn);
        File mypath=new File(imgPath);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so the quality value 100 has no effect. null is returned if
            // writing failed.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            Log.e("Save Photo PHOTO:", imgPath);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            imgPath = null;
        }
        return imgPath;
    }

    /**
     * Moves user_0.jpg to user_<uno>.jpg when it exists; a failed rename is silent because the
     * renameTo result is ignored.
     */
    public static void renameUserImage(long uno) {
        File from      = new File(String.format("%s/%s", getHomeDirPath(), "user_0.jpg"));
        File to      = new File(String.format("%s/%s", getHomeDirPath(), "user_"+uno+".jpg"));
        if(from.exists())
            from.renameTo(to);
    }

    /**
     * Does nothing when the file is absent; the delete result is ignored.
     */
    public static void deleteUserImage(long uno) {
        File from      = new File(String.format("%s/%s", getHomeDirPath(), "user_"+uno+".jpg"));

        if(from.exists())
            from.delete();
    }
    //////////////////////////////////////////////////////////////////

    public static final int POSITION_VALUES[] = { R.string.strPosTop, R.string.strPosEye, R.string.strPosSide,
            R.string.strPosNose, R.string.strPosBottom};

	public static final int WHEN_VALUES[] = {R.string.strMakeupBefore, R.string.strMakeupAfter};

    /**
     * Indexed by the 0..24 level from getWaterFixValue; any index outside 0..24 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String ATTR_WATER_CORRECT_VALUES[] = new String[]{
            "No Result","20% less", "21%","22%","23%", "24%", "25%","26%", "27%",
            "28%","29%","30%","31%","32%","33%","34%","35%","34%","36%","38%",
            "30%","32%","34%","36%","38% more"};

    /**
     * Has 25 entries, so valid indices run 0..24.
     */
    public static final String ATTR_OIL_CORRECT_VALUES[] = new String[]{
            "No Result","12% less","13%","14%","15%","16%","17%","18%","19%","20%",
            "21%","22%","23%","27%","31%","35%","34%","33%","32%","31%","30%",
            "29%","28%","27%","25%"
    };

    public static final String getOilLabel(int val){
        return ATTR_OIL_CORRECT_VALUES[val];
    }


    /**
     * Parses the first two characters: index 1 "20% less" gives 20, index 24 "38% more" gives 38,
     * and index 0 "No Result" fails to parse and gives 0.
     */
    public static final int getPercentWater(int val){
        //수분
        String temp = ATTR_WATER_CORRECT_VALUES[val];
        int ret = 0;
        try{
            temp = temp.substring(0,2);
            ret = Integer.parseInt(temp);
        }catch(Exception e){}
        return ret;
    }

    /**
     * Same two-character parse over the oil table: index 1 gives 12, index 0 gives 0, and an
     * out-of-range index throws.
     */
    public static final int getPercentOil(int val){
        //유분
        String temp = ATTR_OIL_CORRECT_VALUES[val];
        int ret = 0;
        try{
            temp = temp.substring(0,2);
            ret = Integer.parseInt(temp);

        }catch(Exception e){}
        return ret;
    }

    /**
     * Caps input at 240, with no lower bound. The arithmetic is integer before the float store:
     * 200 gives (56*5+144)*100/240 = 42400/240 = 176, and 240 gives 260. getPercent then clamps it
     * to 30..80.
     */
    public static final int getPercentColor(int val){
        //피부색
        val  = val>240? 240 : val;
        float temp = ((val-144)*5+144)*100/240;
        return (int)temp;
    }

    /**
     * Caps at 140 and divides in integers: 70 gives 50, and 150 gives 100.
     */
    public static final int getPercentPore(int val){
        //모공
        val  = val>140? 140:val;
        float temp = val*100/140;
        return (int)temp;
    }

    // Maps a raw water value (offset by 17) to its range index 1..24
    public static final int getWaterFixValue(int val){
        // Example: 10 becomes 27, which falls in 25<val<=32 and returns 4. Inputs below 4 (sum
        // under 21) or above 319 (sum over 336) return 0, which maps to "No Result".
        val += 17;
        int temp = 0;
        if(21<=val && 23>=val){
            temp = 1;
        }else if(23<val && 24>=val){
            temp = 2;
        }else if(24<val && 25>=val){
            temp = 3;
        }else if(25<val && 32>=val){
            temp = 4;
        }else if(32<val && 36>=val){
            temp = 5;
        }else if(36<val && 40>=val){
            temp = 6;
        }else if(40<val && 41>=val){
            temp = 7;
        }else if(41<val && 48>=val){
            temp = 8;
        }else if(48<val && 52>=val){
            temp = 9;
        }else if(52<val && 56>=val){
            temp = 10;
        }else if(56<val && 57>=val){
            temp = 11;
        }else if(57<val && 64>=val){
            temp = 12;
        }else if(64<val && 68>=val){
            temp = 13;
        }else if(68<val && 72>=val){
            temp = 14;
        }else if(72<val && 73>=val){
            temp = 15;
        }else if(73<val && 80>=val){
            temp = 16;
        }else if(80<val && 85>=val){
            temp = 17;
        }else if(85<val && 96>=val){
            temp = 18;
        }else if(96<val && 114>=val){
            temp = 19;
        }else if(114<val && 127>=val){
            temp = 20;
        }else if(127<val && 133>=val){
            temp = 21;
        }else if(133<val && 144>=val){
            temp = 22;
        }else if(144<val && 256>=val){
            temp = 23;
        }else if(256<val && 336>=val){
            temp = 24;
        }else{
            temp = 0;//없으면 0
        }
        return temp;
    }

    /**
     * Example for item 0 (bounds 20 and 48): a clamped value of 24 gives (24-20)*100/28, about
     * 14.3. The final clamp keeps the bar within 0..100.
     */
    public static float getBarPercent(float utilval, int item){
        float val = getPercent(utilval, item);

        float vmin = axisArr[item][0];
        float vmax = axisArr[item][3];

        float ret = ((val-vmin)*100/(vmax-vmin));
        if(ret < 0) ret = 0;
        if(ret > 100)ret = 100;
        return ret;
    }

    /**
     * The raw value is truncated to int before conversion. Item 3 has no case, so its value passes
     * through unchanged before clamping. An item above 5 throws when axisArr is indexed.
     */
    public static float getPercent(float val, int item){
        Log.d("GENIE TEST"," val = " + (int)val + " type = " + item);
        int ival = (int) val;
        switch(item){
            case 0:	val = getPercentWater(ival);break;
            case 1: val = getPercentOil(ival);break;
            case 2: val = getPercentPore(ival);break;
            case 4: val = getPercentColor(ival);break;
            case 5: val = getPercentWrinkle(ival);break;
        }

        Log.d("GENIE TEST","result val = " + val);

        // Clamps to columns 0 and 3 of the item's axisArr row. For water, a raw "No Result" gives
        // 0, which is raised to 20.
        float vmin = axisArr[item][0];
        float vmax = axisArr[item][3];

        if(val < vmin)val = vmin;
        if(val > vmax)val = vmax;
        return val;
    }

    /**
     * Expects a value already clamped by getPercent. The comparisons are strict, so values equal
     * to column 1 or column 2 fall into level 1. For example, water 30 against {20,26,34,48} gives
     * 1.
     */
    public static int getPercentLV(float val, int item){
        int lv = 0;
        if(val<axisArr[item][1]){
            lv = 0;
        }else if(val>axisArr[item][2]){
            lv = 2;
        }else{
            lv = 1;
        }
        return lv;
    }

    /**
     * Caps at 25 with no lower bound: 10 gives 1000/25 = 40, and anything above 25 gives 100.
     */
    public static final int getPercentWrinkle(int val){
        //주름
        val = val>25?25:val;
        float temp = ((val)*100)/25;
        return (int)temp;
    }

    /**
     * Formats month/day using the device's default time zone and locale.
     */
    public static String getDayString(long regdatemili) {
        Date 		regdate 	= new Date(regdatemili);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        return sdf.format(regdate);
    }

    /**
     * strFormat must be a valid SimpleDateFormat pattern, or the constructor throws
     * IllegalArgumentException; the default time zone is used.
     */
    public static String getDateStringFromUTC(long miliseconds, String strFormat) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(miliseconds);
        SimpleDateFormat format = new SimpleDateFormat(strFormat);
        String strDate = format.format(c.getTime());

        return strDate;
    }

    /**
     * One button that only closes the dialog; no callback is attached.
     */
    public static void alertMsg(String msg, Context c){
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(c);
        alert.setPositiveButton(R.string.strUtilsConst100, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        alert.setMessage(msg);
        alert.show();
    }

    /**
     * confirmTrueProc runs before the dialog closes and must not be null. confirmFalseProc runs
     * after the dismiss and may be null.
     */
    public static void confirm(final String msg, final Context c, final Runnable confirmTrueProc, final Runnable confirmFalseProc){
        new AlertDialog.Builder(c)
                .setMessage(msg)
                .setPositiveButton(R.string.strYes, new 	DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        confirmTrueProc.run();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.strNo, 	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(confirmFalseProc != null)
                            confirmFalseProc.run();
                    }
                }).show();
    }
    /**
     * Convenience overload with no action for the negative button.
     */
    public static void confirm(final String msg, final Context c, final Runnable confirmTrueProc){
        confirm(msg, c, confirmTrueProc, null);
    }

    public static final int[] troubleCates = new int[]{
            R.string.strUtilsConst140,R.string.strUtilsConst141,R.string.strUtilsConst142,
            R.string.strUtilsConst143,R.string.strUtilsConst144,R.string.strUtilsConst145,
            R.string.strUtilsConst146,R.string.strUtilsConst147,R.string.strUtilsConst148,
            R.string.strUtilsConst149,R.string.strUtilsConst150};

    /**
     * One row per item index used by getPercent (0 water, 1 oil, 2 pore, 4 color, 5 wrinkle, plus
     * 3). Columns are minimum, lower level threshold, upper level threshold and maximum.
     */
    public static final int[][] axisArr = new int[][]{
            {20,26,34,48},{12,19,34,45},{10,28,38,60},{25,31,32,45},{30,55,60,80},{20,37,50,70}
    };

    public static final int[][] axisArr6 = new int[][]{
            {20,26,34,48},{0,19,34,45},{16,28,38,50},{29,31,32,34},{48,55,60,67},{20,37,50,67}
    };

    public static final int[][] axisStrArr = new int[][]{
            {R.string.strUtilsConst101,R.string.strUtilsConst102,R.string.strUtilsConst103},
            {R.string.strUtilsConst101,R.string.strUtilsConst102,R.string.strUtilsConst103},
            {R.string.strUtilsConst112,R.string.strUtilsConst102,R.string.strUtilsConst105},
            {R.string.strUtilsConst106,R.string.strUtilsConst102,R.string.strUtilsConst107},
            {R.string.strUtilsConst108,R.string.strUtilsConst102,R.string.strUtilsConst109},
            {R.string.strUtilsConst110,R.string.strUtilsConst102,R.string.strUtilsConst111},
    };

    public static final int[][] aixDescStrArr = new int[][]{
            {R.string.strUtilsConst121,R.string.strUtilsConst122,R.string.strUtilsConst123},
            {R.string.strUtilsConst124,R.string.strUtilsConst125,R.string.strUtilsConst126},
            {R.string.strUtilsConst127,R.string.strUtilsConst128,R.string.strUtilsConst129},
            {R.string.strUtilsConst130,R.string.strUtilsConst131,R.string.strUtilsConst132},
            {R.string.strUtilsConst133,R.string.strUtilsConst134,R.string.strUtilsConst135},
            {R.string.strUtilsConst136,R.string.strUtilsConst137,R.string.strUtilsConst138},
    };

    public static final String[] unitArr = new String[]{"%","%","","'C","",""};

    public static final int[] BASE_VALUE = new int[]{0,0,0,0,0,0};
}
