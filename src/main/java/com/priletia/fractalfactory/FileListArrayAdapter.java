package com.priletia.fractalfactory;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 *
 * This ArrayAdapter generates a view of a HeaderFile object for list view.
 */
public class FileListArrayAdapter extends ArrayAdapter<HeaderFile>{

	private final Activity context;
	private final List<HeaderFile> list;

	public FileListArrayAdapter(Activity context, List<HeaderFile> list) {
		super(context, R.layout.header_file_list_row, list);
		this.context = context;
		this.list = list;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent){
		View rowView = view;
		ViewHolder viewHolder = null;
		// Only a new row gets a ViewHolder; a recycled row reuses the holder already stored in its
		// tag, which the read below relies on.
		if(rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.header_file_list_row, null);
			viewHolder = new ViewHolder();
			viewHolder.fileName     = rowView.findViewById(R.id.fileName);
			viewHolder.thumbNail    = rowView.findViewById(R.id.thumbNail);
			rowView.setTag(viewHolder);
		}
		viewHolder = (ViewHolder)rowView.getTag();

		// Remove the four-character extension from the file name.
		String fName = list.get(position).getName();
		// Names shorter than four characters make substring throw. For example "spiral.dat" is
		// shown as "spiral".
		fName = fName.substring(0,fName.length()-4);
		viewHolder.fileName.setText(fName);

		viewHolder.thumbNail.setImageDrawable(list.get(position).getThumbNail());
		return rowView;
	}

	/**
	 * A ViewHolder saves references to actual views to reduce calls to findViewById().
	 */
	static class ViewHolder{
		protected TextView fileName;
		protected ImageView thumbNail;
	}
	
}
