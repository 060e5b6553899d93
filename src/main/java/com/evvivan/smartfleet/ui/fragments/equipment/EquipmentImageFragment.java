/*
 * Shows one equipment item's photo and lets the user replace it. onCreate reads the equipment from
 * the arguments, and onCreateView builds the views and calls refreshImageState. That either loads
 * a cached signed URL or has EquipmentImagePicker fetch one, which arrives on handler. A picked
 * file goes to onImageSelected: a comm task fetches a presigned upload URL, uploadImageFile PUTs
 * the bytes with Volley, and loadPresignedImage then signs a read URL with S3 on a worker thread.
 * Glide displays that URL, and the media link and signed URL are saved on the equipment. onCreate
 * must run before onCreateView, because the views read the equipment.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import org.joda.time.DateTime;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.AppNavigator;
import app.BaseApplication;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchEquipmentImageUrlCommTask;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EquipmentImageFragment extends FleetBaseFragment implements View.OnClickListener, EquipmentImagePicker.ImageSelectionListener
{
	private ImageView imageView;
	private EmptyDataLayout emptyLayout;
	private TextView changePhotoButton;
	private CircularProgressDrawable swipeRefresh;
	private EquipmentImagePicker imagePicker;
	/**
	 * Set in onCreate from the "ARG_EQUIPMENT" argument. onImageSelected and loadPresignedImage
	 * update its media link and source tag.
	 */
	private EtEquipment equipment;

	/**
	 * Kept as a field so the success branch of its own callback can read the presigned upload URL.
	 */
	private FetchEquipmentImageUrlCommTask uploadTask;
	/**
	 * Runs on the main looper and receives the signed URL in msg.obj from
	 * EquipmentImagePicker.fetchPreSignedUrl. A blank URL leaves the view as it is.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(@NonNull Message msg)
		{
			String signedUrl = (String) msg.obj;
			if(!AppUtils.isBlankString(signedUrl))
			{
				loadEquipmentImage(signedUrl);
			}
		}
	};
	@Override
	public void initViews()
	{

	}

	@Override
	public String getLogTag()
	{
		return "EquipmentImageFragment";
	}

	@Override
	public String getAnalyticsName()
	{
		return "Equipment";
	}

	@Override
	public void onImageSelected(String filePath)
	{
		FileLogger.debug("EquipmentImageFragment", "onFileAttached " + filePath);
		AppNavigator.getInstance().showLoading(R.string.et_equipment_image_uploading_msg);
		// The extension decides the MIME type. For example, "/storage/DCIM/pump.jpg" gives "jpg"
		// and then "image/jpeg"; an unknown extension gives a null type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		FileLogger.debug("EquipmentImageFragment", "onFileAttached thread " + Thread.currentThread());
		// The upload name is the text after the last slash, so "/storage/DCIM/pump.jpg" sends
		// "pump.jpg". The same mimeType is later used as the PUT content type.
		uploadTask = new FetchEquipmentImageUrlCommTask(equipment.getEquipmentId(),
			filePath.substring(filePath.lastIndexOf("/") + 1),
			mimeType,
			new CommunicationHandler()
			{
				@Override
				public void handleMessage(@NonNull Message msg)
				{
					// 0 means presigning failed and 1 means it succeeded. Any other code is
					// ignored and the loading dialog stays open.
					switch(msg.what)
					{
					case 0:
						AppNavigator.getInstance().hideLoading();
						AppNavigator.getInstance()
							.showErrorDialog(R.string.error, R.string.et_equipment_image_uploading_failed,
								AppNavigator.ERROR_STYLE);
						FileLogger.debug("EquipmentImageFragment", "Presigning failed");
						break;
					case 1:
						FileLogger.debug("EquipmentImageFragment", "Presigning success");
						String presignedUrl = uploadTask.getPreSignedUploadUrl();
						uploadImageFile(presignedUrl, new File(filePath), mimeType,
							new Response.Listener()
							{
								@Override
								public void onResponse(Object response)
								{
									onUploadSuccess((String) response);
								}

								public void onUploadSuccess(String response)
								{
									FileLogger.debug("EquipmentImageFragment", "Image Upload success " + response);
									// The empty layout shows progress while a read URL is signed
									// and loaded.
									emptyLayout.showLoading(R.string.et_equipment_image_view_progress);
									emptyLayout.setVisibility(View.VISIBLE);
									AppNavigator.getInstance().hideLoading();
									AppNavigator.getInstance().showStatusNotification(R.drawable.tick_mark_green,
										BaseApplication.getAppContext().getString(R.string.success) + "!",
										BaseApplication.getAppContext().getString(R.string.et_equipment_image_uploading_success), null, null,
										AppNavigator.DEFAULT_STYLE, 10000L);
									// The presigned URL carries its signature in the query string.
									// Cutting at the first "?" leaves the plain object URL that
									// createPresignedUrl parses.
									loadPresignedImage(presignedUrl.substring(0, presignedUrl.indexOf("?")));
								}
							},
							new Response.ErrorListener()
							{
								@Override
								public void onErrorResponse(VolleyError error)
								{
									AppNavigator.getInstance().hideLoading();
									AppNavigator.getInstance()
										.showErrorDialog(R.string.error, R.string.et_equipment_image_uploading_failed,
											AppNavigator.ERROR_STYLE);
									FileLogger.debug("EquipmentImageFragment", "Image Upload failed " + error.getMessage());
								}
							});
						break;
					}
				}
			});
		CommunicationService.getInstance().enqueue(uploadTask);
	}

	private void loadPresignedImage(String objectKey)
	{
		// Each call gets its own worker thread. shutdown lets the submitted task finish, after
		// which the thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler mainHandler = new Handler(Looper.getMainLooper());

		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The credentials provider and S3 client are built on the worker thread, off the
				// UI thread.
				CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(BaseApplication.getAppContext(),
					"us-west-2:00000000-0000-0000-0000-000000000000", Regions.US_WEST_2);

				AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_WEST_2));

				String resolvedUrl;
				try
				{
					// Any failure while signing becomes null, which ends in resetEmptyState below.
					resolvedUrl = createPresignedUrl(s3Client, objectKey);
				}
				catch(Exception e)
				{
					FileLogger.error("EquipmentImageFragment", "Error while getting pre-signed url.", e);
					resolvedUrl = null;
				}
				// The signed URL grants access, so only its presence is logged
				FileLogger.debug("EquipmentImageFragment", "preSignedUrlGet " + (resolvedUrl != null));
				String signedUrl = resolvedUrl;

				// View and Glide work is posted back to the main thread.
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A null activity means the fragment is detached, so the views are not
						// touched.
						if(getActivity() == null)
						{
							return;
						}

						if(signedUrl != null)
						{
							imageView.setImageTintList(null);
							imageView.setPadding(0, 0, 0, 0);
							RequestOptions options = new RequestOptions()
								.dontAnimate()
								.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
								.transform(new CenterCrop(), new RoundedCorners(16));

							Glide.with(BaseApplication.getAppContext())
								.load(signedUrl)
								.apply(options)
								.listener(new RequestListener<Drawable>()
								{
									@Override
									public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
									{
										emptyLayout.setVisibility(View.GONE);
										ArrayList<String> mediaLinks = new ArrayList<>();
										mediaLinks.add("\"" + objectKey + "\"");
										equipment.setMediaLinks(String.valueOf(mediaLinks));
										// Caching the signed URL as the source tag lets
										// refreshImageState load it directly instead of fetching a
										// new one.
										equipment.setSourceTag(signedUrl);
										// Returning false lets Glide still place the drawable into
										// the ImageView.
										return false;
									}

									@Override
									public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
									{
										emptyLayout.resetEmptyState();
										return false;
									}
								})
								.into(imageView);
						}
						else
						{
							emptyLayout.resetEmptyState();
						}
					}
				});
			}
		});
		executor.shutdown();
	}

	private String createPresignedUrl(AmazonS3Client s3Client, String imageUrl) {
		if (AppUtils.isBlankString(imageUrl)) {
			return null;
		}

		// Extract the bucket name and the object key from the image URL
		int bucketEndIndex = imageUrl.indexOf(".s3");
		int schemeEndIndex = imageUrl.indexOf("://");
		String bucketName = imageUrl.substring(schemeEndIndex + 3, bucketEndIndex);
		String objectKey = imageUrl.substring(imageUrl.lastIndexOf(".com/") + 5);

		// Set the presigned URL to expire after a certain period.
		GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucketName, objectKey);
		request.setMethod(HttpMethod.GET);
		// The read URL stops working two hours after it is created.
		request.setExpiration(DateTime.now().plusHours(2).toDate());

		// Generate the presigned URL.
		URL presignedUrl = s3Client.generatePresignedUrl(request);

		return presignedUrl != null ? presignedUrl.toString() : null;
	}

	@SuppressLint("CheckResult")
	private void loadEquipmentImage(String imgUrl)
	{
		FileLogger.debug("EquipmentImageFragment", "loadEquipmentImage");
		imageView.setImageTintList(null);
		imageView.setPadding(0, 0, 0, 0);
		RequestOptions options = new RequestOptions()
			.dontAnimate()
			.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
			.transform(new CenterCrop(), new RoundedCorners(16));

		// The spinner drawable shows while loading, and the placeholder image shows if loading
		// fails.
		Glide.with(BaseApplication.getAppContext())
			.load(new QueryStrippedUrl(imgUrl))
			.placeholder(swipeRefresh)
			.error(R.drawable.empty_image_placeholder)
			.apply(options)
			.addListener(EquipmentImagePicker.createImageLoadListener(imageView))
			.into(imageView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The picker is created in onCreateView, so results that arrive before then are ignored.
		if(imagePicker != null)
		{
			imagePicker.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.equipment_profile_pic_btn)
		{
			// Below API 29, reading the picked file needs the storage permission. Without it this
			// click only asks for the permission and does not open the picker.
			if(Build.VERSION.SDK_INT < 29 && !PermissionUtils.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				// request permission
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5002);
			}
			else
			{
				imagePicker.showBottomSheet();
			}
		}
	}

	@SuppressLint("MissingInflatedId")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_equipment_image, container, false);
		TextView titleText = v.findViewById(R.id.equipment_profile_pic_title);
		// equipment must already be set by onCreate.
		titleText.setText(equipment.getName());

		imageView = v.findViewById(R.id.equipment_profile_pic);
		changePhotoButton = v.findViewById(R.id.equipment_profile_pic_btn);
		emptyLayout = v.findViewById(R.id.equipment_profile_pic_loading_view);
		emptyLayout.setup(R.drawable.error_icon, R.string.et_equipment_image_view_failed, true);
		// Hidden until an upload succeeds or a load fails.
		emptyLayout.setVisibility(View.GONE);
		// This spinner drawable is the Glide placeholder. start makes it animate while the image
		// loads.
		swipeRefresh = new CircularProgressDrawable(v.getContext());
		swipeRefresh.setStrokeWidth(UiUtils.dpToPx(4));
		swipeRefresh.setCenterRadius(UiUtils.dpToPx(20));
		swipeRefresh.setBackgroundColor(Color.WHITE);
		swipeRefresh.setColorSchemeColors(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light),
			ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent),
			ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));
		swipeRefresh.start();

		changePhotoButton.setOnClickListener(this);

		imagePicker = new EquipmentImagePicker(this, this);
		refreshImageState();
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// From API 33 the typed getSerializable is used; older versions need the cast.
			equipment = requireArguments().getSerializable("ARG_EQUIPMENT", EtEquipment.class);
		}
		else
		{
			equipment = (EtEquipment) requireArguments().getSerializable("ARG_EQUIPMENT");
		}
	}

	private void refreshImageState()
	{
		// A non-blank first media link means a photo exists. Otherwise the button only offers to
		// select one.
		if(!AppUtils.isBlankString(equipment.getFirstMediaLink()))
		{
			changePhotoButton.setText(R.string.et_equipment_image_change_photo);
			String sourceTag = equipment.getSourceTag();
			if(AppUtils.isBlankString(sourceTag))
			{
				EquipmentImagePicker.fetchPreSignedUrl(equipment.getFirstMediaLink(), handler);
			}
			else
			{
				loadEquipmentImage(sourceTag);
			}
		}
		else
		{
			changePhotoButton.setText(R.string.et_equipment_image_select_photo);
		}
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.et_equipment_image_title);
	}

	private void uploadImageFile(String url, File file, String contentType, Response.Listener success, Response.ErrorListener error)
	{
		try
		{
			FileInputStream fileInputStream = new FileInputStream(file);
			// Create a byte array for the file's contents
			byte[] fileBytes = new byte[(int) file.length()];

			// Read the file into the byte array
			fileInputStream.read(fileBytes);
			fileInputStream.close();

			// The raw bytes are sent as the PUT body to the presigned URL, with the same MIME type
			// in both the body type and the Content-Type header.
			StringRequest request = new StringRequest(Request.Method.PUT, url, success, error)
			{
				@Override
				public byte[] getBody() {
					return fileBytes;
				}

				@Override
				public String getBodyContentType() {
					return contentType;
				}

				@Override
				public Map getHeaders()
				{
					Map<String, String> headers = new HashMap<>();
					headers.put("Content-Type", contentType);
					return headers;
				}
			};

			AppUtils.getRequestQueue().add(request);
		}
		catch (IOException e)
		{
			// A read failure goes to the same error listener as a network failure, so the user
			// sees the same error dialog.
			error.onErrorResponse(new VolleyError("Failed to read the file: " + e.getMessage()));
		}
	}
}
