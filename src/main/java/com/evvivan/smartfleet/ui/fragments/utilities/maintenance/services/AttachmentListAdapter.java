/*
 * Builds list rows for attachment paths or URIs. Each row shows an icon chosen by file extension,
 * a display name, an optional delete button and an optional file size. The owner replaces the
 * whole list through setItems, and delete taps go to the listener set with setDeleteListener,
 * which receives the row's string. The two flags are fixed at construction and apply to every row.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class AttachmentListAdapter extends BaseAdapter {

	/**
	 * When true, each row shows its delete icon and forwards taps on it; when false, the icon is
	 * set to GONE.
	 */
	private final boolean canDelete;
	/**
	 * When true, each row shows the local file size or "--"; when false, the size view is set to
	 * GONE.
	 */
	private final boolean showSize;
	/**
	 * Raw list whose elements getItem casts to String, so any other element type fails with
	 * ClassCastException when its row is drawn. It stays null until setItems, and getCount then
	 * reports 0 rows.
	 */
	private List items;
	private OnAttachmentDeleteListener deleteListener;

	public AttachmentListAdapter(boolean canDelete, boolean showSize) {
		this.canDelete = canDelete;
		this.showSize = showSize;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public String getItem(final int position) {
		return (String) items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is, and every view in it is set again below.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.se_attachmet_list_cell, parent, false);
		}

		final String attachmentUri = getItem(position);
		((ImageView) view.findViewById(R.id.se_cell_attachment_type)).setImageResource(getAttachmentIcon(attachmentUri));

		String name;
		try {
			// The name is the last path segment, URL-decoded so "my%20file.pdf" shows as "my
			// file.pdf". A malformed escape such as a lone "%" throws IllegalArgumentException,
			// and the raw segment is shown instead.
			name = URLDecoder.decode(FilenameUtils.getName(attachmentUri));
		}
		catch (IllegalArgumentException e) {
			name = FilenameUtils.getName(attachmentUri);
		}
		// If decoding leaves a blank name, the raw segment is shown instead.
		if (AppUtils.isBlankString(name)) {
			name = FilenameUtils.getName(attachmentUri);
		}

		((TextView) view.findViewById(R.id.se_cell_attachment_name)).setText(name);
		final ImageView delete = (ImageView) view.findViewById(R.id.se_cell_attachment_delete);

		if (canDelete) {
			delete.setVisibility(View.VISIBLE);
			// The listener is read at tap time, so one set after the rows were drawn still
			// receives taps, and attachmentUri is the string bound to this row at this call.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (deleteListener != null) {
						deleteListener.onAttachmentDelete(attachmentUri);
					}
				}
			});
		}
		else {
			delete.setVisibility(View.GONE);
		}

		final TextView size = ((TextView) view.findViewById(R.id.se_cell_attachment_size));
		if (showSize) {
			// The item is treated as a local file path, so a remote URL or a missing file shows
			// "--".
			final File attachmentFile = new File(attachmentUri);
			if (attachmentFile.exists()) {
				size.setText(Formatter.formatFileSize(BaseApplication.getAppContext(), attachmentFile.length()));
			}
			else {
				size.setText("--");
			}
		}
		else {
			size.setVisibility(View.GONE);
		}

		return view;
	}

	private int getAttachmentIcon(final String attachmentUri) {
		// The extension is lowercased, so "Report.PDF" gets the PDF icon; a path with no extension
		// yields an empty string and falls to the default icon.
		final String extension = FilenameUtils.getExtension(attachmentUri).toLowerCase();

		switch (extension) {
			case "pdf":
				return R.drawable.sb_document_icon_pdf;
			case "xls":
			case "xlsx":
				return R.drawable.sb_document_icon_sheet;
			case "doc":
			case "docx":
				return R.drawable.sb_document_icon_word;
			default:
				return R.drawable.se_doc_attachment;
		}
	}

	public void setDeleteListener(final OnAttachmentDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setItems(final List items) {
		// Only the reference is stored, so later changes to the caller's list need another
		// setItems call or a notify before they are shown.
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Receives the exact item string of the tapped row.
	 */
	public interface OnAttachmentDeleteListener {
		void onAttachmentDelete(String attachment);
	}
}
