/*
 * Shows a photo in a full-screen, untitled window over a translucent dark background, with a mask
 * image drawn over it. The intent's "type" extra picks where the photo comes from: a bitmap passed
 * in "data" (1) or a path string in "data" handed to loadPhoto (0). After setContentView, a
 * handler polls every 100 ms until the mask has been laid out, then makes it a square as large as
 * its shorter side. The close button and the back key both finish the activity with the same
 * zoom-out exit animation.
 */
package com.brilalor.ginie;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilalor.ginie.util.ViewTouchImage;

public class MeasurePhotoActivity extends BaseActivity  implements View.OnClickListener{
    ViewTouchImage mImgCamera;
    ImageView mImgMask;
    int mState=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The background is black with partial alpha, so the screen underneath stays faintly
        // visible around the layout.
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#40000000")));

        setContentView(R.layout.measurephoto_detail);

        findViewById(R.id.imgClose).setOnClickListener(this);

        mImgCamera=(ViewTouchImage)findViewById(R.id.imgCamera);
        mImgMask = (ImageView) findViewById(R.id.imgCameraMask);
        // Any type other than 0 or 1 sets no image at all, leaving the view with whatever the
        // layout gives it.
        int type=getIntent().getIntExtra("type",0);
        if(type==1){
            Bitmap mBitmap=getIntent().getParcelableExtra("data");
            mImgCamera.setImageBitmap(mBitmap);
        }else if(type==0){
            mImgCamera.setImageBitmap(loadPhoto(getIntent().getStringExtra("data")));
        }

        // Width is 0 until the first layout pass, so the resize cannot run here and is deferred to
        // the polling handler.
        mhandlerWidth.sendEmptyMessageDelayed(0,100);
    }

    @Override
    protected void onDestroy(){
        // Drops any pending poll so the handler does not touch the mask after the activity is
        // gone.
        mhandlerWidth.removeMessages(0);
        super.onDestroy();
    }

    @Override
    public void onClick(View v){
        if(v.getId()==R.id.imgClose){
            finish();
            overridePendingTransition(0,R.anim.disappear_zoom_out);
        }
    }

    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(0,R.anim.disappear_zoom_out);
    }

    // Polls until the mask is laid out, then makes it square using the shorter side
    private Handler mhandlerWidth=new Handler(){
        @Override
        public void handleMessage(Message msg){
            // A width of 0 means layout has not happened yet, which sends control to the repost
            // branch below.
            int wid=mImgMask.getWidth();
            if(wid>0){
                // Clears any other queued poll once a real size is known, so the resize is applied
                // only once.
                mhandlerWidth.removeMessages(0);

                int hei=mImgMask.getHeight();

                // Takes the smaller side: a 600x400 mask becomes 400x400.
                if(wid>hei){
                    wid=hei;
                }

                RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)mImgMask.getLayoutParams();
                params.width=wid;
                params.height=wid;
                mImgMask.setLayoutParams(params);
            }else{
                mhandlerWidth.sendEmptyMessageDelayed(0,100);
            }
        }
    };
}
