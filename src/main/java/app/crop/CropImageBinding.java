/*
 * View binding for a layout whose root is itself the CropImageView, so getRootView and the
 * cropImageView field return the same view. The inflate overloads inflate the layout and then
 * delegate to bind.
 */
package app.crop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.canhub.cropper.CropImageView;

public final class CropImageBinding {

  @NonNull private final CropImageView rootView;

  @NonNull public final CropImageView cropImageView;

  private CropImageBinding(@NonNull CropImageView rootView,
      @NonNull CropImageView cropImageView) {
    this.rootView = rootView;
    this.cropImageView = cropImageView;
  }

  @NonNull
  public CropImageView getRootView() {
    return rootView;
  }

  @NonNull
  public static CropImageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a CropImageView fails here with ClassCastException.
    CropImageView cropImageView = (CropImageView) rootView;
    return new CropImageBinding((CropImageView) rootView, cropImageView);
  }

  @NonNull
  public static CropImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CropImageBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply layout params, and the child
    // is then added explicitly below.
    View root = inflater.inflate(com.canhub.cropper.R.layout.crop_image_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

}
