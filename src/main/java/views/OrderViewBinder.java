/*
 * A single static bind call picks a drawable and a title string for a DeviceType, then applies
 * them to whichever of the given views are non-null. A null or unlisted type clears the name but
 * leaves both pictures as they were. The description view is hidden on every call.
 */
package views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.DeviceType;

/**
 * Fills the summary of the device or cable being ordered: its name and picture, and the larger
 * preview of the picture where the screen has one. No description text exists for the device
 * types, so the description view is hidden.
 */
public final class OrderViewBinder {

    /**
     * Only the static bind method is used, so no instances are created.
     */
    private OrderViewBinder() {
    }

    public static void bind(DeviceType type, TextView name, TextView desc, ImageView image, ImageView preview) {
        // -1 means no match; both ids stay -1 for a null or unlisted type.
        int nameRes = -1;
        int imageRes = -1;
        // A null type skips the switch, which would otherwise throw NullPointerException.
        if (type != null) {
            switch (type) {
                // Example: OBD puts the installation_landing_obd picture on image and preview, and
                // the order_device_obd_title text on name.
                case OBD:
                    imageRes = R.drawable.installation_landing_obd;
                    nameRes = R.string.order_device_obd_title;
                    break;
                case HARDWIRED:
                    imageRes = R.drawable.installation_landing_hardwired;
                    nameRes = R.string.order_device_hardwired_title;
                    break;
                case JBUS_6PIN:
                    imageRes = R.drawable.installation_landing_jbus;
                    nameRes = R.string.order_device_jbus_generic_title;
                    break;
                case ASSET_700:
                    imageRes = R.drawable.installation_landing_700;
                    nameRes = R.string.order_device_asset_long_life_title;
                    break;
                case ASSET_2830:
                    imageRes = R.drawable.installation_landing_2830;
                    nameRes = R.string.order_device_asset_recharge_title;
                    break;
                // The flat and round extension cables share one picture and one title.
                case CABLE_OBD_II_EXTENSION_FLAT:
                case CABLE_OBD_II_EXTENSION_ROUND:
                    imageRes = R.drawable.cable_obd_extension;
                    nameRes = R.string.order_cable_obd_two;
                    break;
                case CABLE_OBD_II_Y:
                    imageRes = R.drawable.cable_obd_y;
                    nameRes = R.string.order_cable_obd_two_y;
                    break;
                // Each six-pin and nine-pin J-Bus cable variant has its own drawable and string,
                // so no two of these cases share a title.
                case CABLE_JBUS_6PIN_PUSH:
                    imageRes = R.drawable.cable_6pin_push;
                    nameRes = R.string.order_cable_jbus_6pin_standard;
                    break;
                case CABLE_JBUS_6PIN_TLY:
                    imageRes = R.drawable.cable_6pin_tly;
                    nameRes = R.string.order_cable_jbus_6pin_tly;
                    break;
                case CABLE_JBUS_9PIN_T1_PUSH:
                    imageRes = R.drawable.cable_9pin_type1_push;
                    nameRes = R.string.order_cable_jbus_9pin_type1_standard;
                    break;
                case CABLE_JBUS_9PIN_T1_TL:
                    imageRes = R.drawable.cable_9pin_type1_tl;
                    nameRes = R.string.order_cable_jbus_9pin_type1_tl;
                    break;
                case CABLE_JBUS_9PIN_T1_TLY:
                    imageRes = R.drawable.cable_9pin_type1_tly;
                    nameRes = R.string.order_cable_jbus_9pin_type1_tly;
                    break;
                case CABLE_JBUS_9PIN_T2_TL:
                    imageRes = R.drawable.cable_9pin_type2_tl;
                    nameRes = R.string.order_cable_jbus_9pin_type2_tl;
                    break;
                case CABLE_JBUS_9PIN_T2_TLY:
                    imageRes = R.drawable.cable_9pin_type2_tly;
                    nameRes = R.string.order_cable_jbus_9pin_type2_tly;
                    break;
                case CABLE_OBD_CAM:
                    imageRes = R.drawable.order_cable_cam;
                    nameRes = R.string.order_cable_obd_cam;
                    break;
                case CABLE_OBD_AI_CAM:
                    imageRes = R.drawable.order_cable_cam_ai;
                    nameRes = R.string.order_cable_obd_cam_ai;
                    break;
                case VEHICLE_BATTERY_KIT_CAM:
                    imageRes = R.drawable.order_cam_battery_kit;
                    nameRes = R.string.order_cam_battery_kit;
                    break;
                case EVVIVAN_CAM:
                    imageRes = R.drawable.safetycam_ic_cam;
                    nameRes = R.string.order_device_cam;
                    break;
                case EVVIVAN_AI_CAM:
                    imageRes = R.drawable.order_ai_cam;
                    nameRes = R.string.order_device_cam_ai;
                    break;
                // Any other type leaves both ids at -1.
                default:
                    break;
            }
        }

        // Any view argument may be null, for screens that lack that view.
        if (name != null) {
            if (nameRes != -1) {
                name.setText(nameRes);
            } else {
                // Clears text left from an earlier bind of the same view.
                name.setText(null);
            }
        }
        if (desc != null) {
            // Hidden on every call, whatever the type.
            desc.setVisibility(View.GONE);
        }
        // Without a match the images are not touched, so a previous picture stays visible.
        if (imageRes != -1) {
            if (image != null) {
                image.setImageResource(imageRes);
            }
            // The preview shows the same drawable as the main picture.
            if (preview != null) {
                preview.setImageResource(imageRes);
            }
        }
    }
}
