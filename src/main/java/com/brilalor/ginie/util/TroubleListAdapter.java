/*
 * Binds a list of TroubleData records to row_trouble views: thumbnail, name, category, comment and
 * date. The context must be a BaseActivity, because the constructor and getView both cast it, and
 * the list is kept by reference rather than copied. Tapping a row reads the record back from the
 * row's tag, starts TroubleDetailActivity with it without a transition animation, and finishes the
 * hosting activity.
 */
package com.brilalor.ginie.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalor.ginie.BaseActivity;
import com.brilalor.ginie.R;
import com.brilalor.ginie.TroubleDetailActivity;

import java.util.List;

public class TroubleListAdapter extends BaseAdapter {
    private List<TroubleData> listdata;
    private LayoutInflater inflater=null;
    public ImageLoader imageSmallLoader;
    public long 	   mUno;  // User Number
    private Context     mContext;
    public TroubleListAdapter(Context context, List<TroubleData> _listData) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listdata = _listData;
        imageSmallLoader = new ImageLoader(context.getApplicationContext(),100);
        imageSmallLoader.setDefaultId(R.drawable.default_photo);
        // Throws ClassCastException if the adapter is built with a context that is not a
        // BaseActivity.
        mUno   = ((BaseActivity) context).mUno;
        mContext = context;
    }

    public int getCount() {
        return listdata.size();
    }

    /**
     * Returns the position as an Integer, not the TroubleData record; callers needing the record
     * must use the list itself.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // Recycles convertView when given. Inflating with a null parent means the root layout
        // params from row_trouble are not applied.
        if(convertView==null)
            vi = inflater.inflate(R.layout.row_trouble, null);

        final TroubleData data = listdata.get(position);
        ImageView imgThumb = (ImageView)vi.findViewById(R.id.imgThumb);
        // The photo key is imgurl with "_" appended; a null imgurl becomes the key "null_".
        Bitmap mPhoto = ((BaseActivity)mContext).loadPhoto(data.imgurl+"_");
        imgThumb.setImageBitmap(mPhoto);

        TextView txtName 			= (TextView)vi.findViewById(R.id.txtName);
        txtName.setText(data.name);

        TextView txtCate 			= (TextView)vi.findViewById(R.id.txtCate);
        txtCate.setText(data.cate);

        TextView txtComment 			= (TextView)vi.findViewById(R.id.txtComment);
        txtComment.setText(data.comment);

        TextView txtDate 			= (TextView)vi.findViewById(R.id.txtDate);
        txtDate.setText(data.regdate);

        // The listener takes the record from the clicked view's tag instead of the outer data
        // variable, so a recycled row opens the record it was most recently bound to.
        final View.OnClickListener _clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity base   = (Activity) mContext;
                TroubleData data = (TroubleData)v.getTag();
                Intent intent = new Intent(base, TroubleDetailActivity.class);
                intent.putExtra("data",data);
                base.startActivity( intent );
                // Zero resources suppress the transition animation. finish() removes the list
                // screen, so back does not return to it.
                base.overridePendingTransition(0, 0);
                base.finish();
            }
        };

        // Must be reset on every bind, because recycled views still carry the previous row's
        // record.
        vi.setTag (data);
        vi.setOnClickListener (_clickListener);

        return vi;
    }
}
