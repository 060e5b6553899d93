/*
 * Shows one document attachment row: a serial number, a file type badge, the name and, while
 * editing, upload progress with retry and delete buttons. The object key and display name come
 * from the URL given at construction. User actions go out through DocAttachmentListener. A caller
 * drives the upload look with setUploadingStarted, setProgress, setUploadSuccess and
 * setUploadFailed. setEditingEnabled switches between a read-only row that opens the document on
 * tap and an editable row with controls.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;

/**
 * The view is built only from code with extra arguments, so it has no constructor for inflation
 * from XML.
 */
@SuppressLint("ViewConstructor")
public class DocAttachmentView extends LinearLayout {
	private final String url;
	private final DocAttachmentListener listener;
	private final File fileToUpload;
	private TextView serialNumView;
	private int serialNo;
	private LinearProgressIndicator progressBar;
	private TextView statusInfoView;
	private TextView fileNameView;
	private LinearLayout docLayout;
	private boolean editing;
	private ImageView retryButton;
	private ImageView deleteButton;
	private String fileName;
	private int uploadId;
	private ImageView icon;

	/**
	 * fileToUpload may be null. In edit mode it decides whether the progress bar and status text
	 * are shown.
	 */
	public DocAttachmentView(Context context, int serialNo, String url, File fileToUpload, DocAttachmentListener listener) {
		super(context);
		this.serialNo = serialNo;
		this.url = url;
		this.fileToUpload = fileToUpload;
		this.listener = listener;
		initViews();
	}

	/**
	 * Inflates the layout into this view. serialNumView and docLayout are looked up through the
	 * returned root and the other widgets through this, which is the same view tree.
	 */
	private void initViews() {
		View view = inflate(this.getContext(), R.layout.admin_doc_attachment_view, this);
		docLayout = view.findViewById(R.id.doc_layout);
		serialNumView = view.findViewById(R.id.doc_serial_num);
		icon = this.findViewById(R.id.doc_ic);
		TextView typeView = this.findViewById(R.id.doc_ic_type);
		fileNameView = this.findViewById(R.id.doc_file_name);
		statusInfoView = this.findViewById(R.id.upload_status_info);
		progressBar = this.findViewById(R.id.doc_upload_progress);
		progressBar.setMax(100);
		retryButton = this.findViewById(R.id.doc_retry_btn);
		deleteButton = this.findViewById(R.id.delete_btn);

		serialNumView.setText(serialNo + ")");

		// The key is rebuilt as "<customer>/<last URL segment>". The user sees the text after the
		// "_azud--" marker, e.g. ".../123_azud--Licence.pdf" shows "Licence.pdf".
		fileName =
				DriverDocUploadService.extractOriginalName(getDocKey());

		fileNameView.setText(fileName);
		String type;
		// The badge shows the upper-cased text after the last dot, so "scan.jpeg" shows "JPEG". A
		// name with no dot shows "PDF".
		if (fileName.contains(".")) {
			type = fileName.substring(fileName.lastIndexOf('.') + 1).toUpperCase();
		} else {
			type = "PDF";
		}
		typeView.setText(type);

		// A tap opens the URL only while docLayout is enabled, which refreshView allows only
		// outside edit mode.
		docLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onOpen(url);
				}
			}
		});

		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRetry(DocAttachmentView.this);
				}
			}
		});

		// Delete asks for confirmation first. Only the yes button reaches onDelete; the no button
		// has no action.
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppNavigator.getInstance().showConfirmDialog(getContext().getString(R.string.edit_driver_delete_alert_title),
						String.format(getContext().getString(R.string.edit_driver_delete_alert_msg), fileName),
						getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (listener != null) {
									listener.onDelete(DocAttachmentView.this);
								}
								dialog.dismiss();
							}
						}, getContext().getString(R.string.no), null, false);
			}
		});
	}

	/**
	 * In edit mode the row shows its serial number and delete button and cannot be opened.
	 * Progress and status appear only when there is a local file, and retry keeps whatever
	 * visibility the last upload state gave it. Outside edit mode every control is hidden, opening
	 * is enabled and the row gets a top margin of the dp8 dimension.
	 */
	private void refreshView() {
		FileLogger.debug("DocAttachmentView", "refreshView isEditing " + editing);
		LinearLayout.LayoutParams params = (LayoutParams) docLayout.getLayoutParams();

		if (editing) {
			serialNumView.setVisibility(VISIBLE);

			if (fileToUpload != null) {
				progressBar.setVisibility(VISIBLE);
				statusInfoView.setVisibility(VISIBLE);
			} else {
				progressBar.setVisibility(GONE);
				statusInfoView.setVisibility(GONE);
				retryButton.setVisibility(GONE);
			}

			deleteButton.setVisibility(VISIBLE);
			icon.setEnabled(false);
			fileNameView.setEnabled(false);
			docLayout.setEnabled(false);
			params.setMargins(0, 0, 0, 0);

		} else {
			serialNumView.setVisibility(GONE);
			progressBar.setVisibility(GONE);
			statusInfoView.setVisibility(GONE);
			retryButton.setVisibility(GONE);
			deleteButton.setVisibility(GONE);
			icon.setEnabled(true);
			fileNameView.setEnabled(true);
			docLayout.setEnabled(true);
			params.setMargins(0, BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8), 0, 0);

		}
		docLayout.setLayoutParams(params);
	}

	/**
	 * Turns the URL's last path segment into an S3 key under the logged-in customer's folder. A
	 * URL with no "/" is used whole as the segment. This matches
	 * DriverDocUploadService.buildKeyPath.
	 */
	public String getDocKey() {
		return UserManager.getLoginCustomerId("") + "/" + url.substring(url.lastIndexOf("/") + 1);
	}

	public File getFileToUpload() {
		return fileToUpload;
	}

	public int getSerialNo() {
		return serialNo;
	}

	public int getUploadId() {
		return uploadId;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Until this is first called, the widgets keep the visibility set in the layout, because
	 * refreshView runs only from here.
	 */
	public void setEditingEnabled(boolean isEditing) {
		this.editing = isEditing;
		refreshView();
	}

	/**
	 * The bar's maximum is 100, so val is a percentage, such as the "percent" sent by the upload
	 * service.
	 */
	public void setProgress(int val) {
		FileLogger.debug("DocAttachmentView", "setProgress fileName " + fileName);
		FileLogger.debug("DocAttachmentView", "setProgress val " + val);
		progressBar.setProgress(val);
	}

	public void setProgressColor(int colorRes) {
		progressBar.setIndicatorColor(ContextCompat.getColor(getContext(), colorRes));
	}

	public void setSerialNo(int serialNo) {
		this.serialNo = serialNo;
		serialNumView.setText(serialNo + ")");
	}

	/**
	 * Leaves the bar where it stopped but turns it red, shows the failure text and reveals retry.
	 */
	public void setUploadFailed() {
		FileLogger.debug("DocAttachmentView", "setUploadFailed");
		setProgressColor(R.color.text_color_red);
		progressBar.setVisibility(VISIBLE);
		statusInfoView.setVisibility(VISIBLE);
		statusInfoView.setText(R.string.edit_driver_attachments_upload_failed);
		statusInfoView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_red));
		retryButton.setVisibility(VISIBLE);
	}

	public void setUploadId(int uploadId) {
		this.uploadId = uploadId;
	}

	/**
	 * Forces the bar to 100, turns it green and hides retry.
	 */
	public void setUploadSuccess() {
		FileLogger.debug("DocAttachmentView", "setUploadSuccess");
		setProgressColor(R.color.hof_green);
		setProgress(100);
		progressBar.setVisibility(VISIBLE);
		statusInfoView.setVisibility(VISIBLE);
		statusInfoView.setText(R.string.edit_driver_attachments_upload_success);
		statusInfoView.setTextColor(ContextCompat.getColor(getContext(), R.color.hof_green));
		retryButton.setVisibility(GONE);
	}

	/**
	 * Resets the bar to 0 in blue for a new or retried upload and hides retry.
	 */
	public void setUploadingStarted() {
		FileLogger.debug("DocAttachmentView", "setUploadingStarted");
		setProgress(0);
		setProgressColor(R.color.text_color_blue);
		progressBar.setVisibility(VISIBLE);
		statusInfoView.setVisibility(VISIBLE);
		statusInfoView.setText(R.string.edit_driver_attachments_uploading);
		statusInfoView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_blue));
		retryButton.setVisibility(GONE);
	}

	/**
	 * onRetry and onDelete pass the row itself, so the listener can read its key, file, URL and
	 * serial number.
	 */
	public interface DocAttachmentListener {
		void onOpen(String fileUrl);

		void onDelete(DocAttachmentView view);

		void onRetry(DocAttachmentView view);
	}


}
