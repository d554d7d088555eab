/*
 * Binds a list of UserInfo records to rows of list_item_manage_user, recycling each row through a
 * ViewHolder stored as its tag. getView fills the photo, name, a gender-and-birth line and a
 * last-measured line; the photo comes from loadUserPhoto, which reads a stored file or falls back
 * to a rotating set of five built-in pictures.
 */
package com.brilalor.ginie.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalor.ginie.R;

import java.util.List;

public class UserListAdapter extends ArrayAdapter<UserInfo> {
	private Context c;
	private int seq = 0;
	private int defaultUno;
	private int userPic[] = { R.drawable.ic_user01, R.drawable.ic_user02,
			R.drawable.ic_user03, R.drawable.ic_user04, R.drawable.ic_user05 };

	public UserListAdapter(Context context, List<UserInfo> dataList, int uno) {
		super(context, 0, dataList);
		c = context;
		defaultUno = uno;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		ViewHolder holder;

		if (itemView == null) {
			Typeface.createFromAsset(c.getAssets(), "fonts/MYRIADPRO-REGULAR.OTF");

			itemView = View.inflate(getContext(), R.layout.list_item_manage_user,
					null);
			holder = new ViewHolder();
			holder.manage_user_list_name = (TextView) itemView
					.findViewById(R.id.manage_user_list_name);
			holder.manage_user_list_etc = (TextView) itemView
					.findViewById(R.id.manage_user_list_etc);
			holder.manage_user_list_lastMeasured = (TextView) itemView
					.findViewById(R.id.manage_user_list_lastMeasured);
			holder.manage_user_list_image=(ImageView)itemView.findViewById(R.id.manage_user_list_image);

			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) itemView.getTag();
		}

		UserInfo item = getItem(position);
		
		holder.manage_user_list_image.setImageBitmap(loadUserPhoto(item.uno,false));
		holder.manage_user_list_name.setText(item.name);
		holder.manage_user_list_etc
				.setText((item.gender == 1 ? c.getResources().getString(R.string.strManageUserTitleGender_Mail) : c.getResources().getString(R.string.strManageUserTitleGender_Femail))+" "+item.birth);
		// last_measured 0 means no measurement yet and shows the no-data string; otherwise
		// DateUtils formats it as yyyy.MM.dd.
		if(item.last_measured>0)
		{
			holder.manage_user_list_lastMeasured.setText(String.format("%s : %s",c.getResources().getString(R.string.strCommonLastMeasured),DateUtils.getDateFromUnixTime(item.last_measured,"yyyy.MM.dd")));	
		}
		else
		{
			holder.manage_user_list_lastMeasured.setText(String.format("%s : %s",c.getResources().getString(R.string.strCommonLastMeasured),c.getResources().getString(R.string.useradd_last_nodata)));	
		}

		return itemView;
	}

	public Bitmap loadUserPhoto(long uno, boolean isnull)
	{
		// The home directory path and file name are joined with no separator; with isnull true, a
		// missing file returns null instead of a placeholder.
		Bitmap bitmap = UTILS.loadImageFromStorage(String.format("%s%s", UTILS.getHomeDirPath(), "user_" + uno + ".jpg"));
		if (!isnull && bitmap==null) {
			bitmap = BitmapFactory.decodeResource(c.getResources(), userPic[seq]);
			
		}
		// seq advances on every call, even when a stored photo is found, and persists across
		// getView calls, so a placeholder follows call order, not row position: calls 0 to 5 use
		// ic_user01 to ic_user05 and then ic_user01 again.
		seq++;
		if(seq > 4) seq = 0;
		return bitmap;
	}
	private class ViewHolder {
		TextView manage_user_list_name;
		TextView manage_user_list_etc;
		TextView manage_user_list_lastMeasured;
		ImageView manage_user_list_image;
	}

}
