/*
 * Maps numeric camera type ids to view types with localized labels. fromTypeId turns an id into a
 * constant, getTypeConstant gives the id back, and getName returns a label that is resolved once,
 * when the enum is first loaded.
 */
package com.evvivan.smartfleet.utility;

import com.evvivan.smartfleet.R;
import app.BaseApplication;

public enum CameraViewType {

    UNKNOWN(0,R.string.safetycam_unknown_view),
    ROAD_FACING(1,R.string.safetycam_road_view),
    DRIVER_FACING(2,R.string.safetycam_driver_view),
    REAR_CAMERA(3,R.string.safetycam_rear_view),
    AUX_CAMERA(4,R.string.safetycam_aux_view),
    SIDE_CAMERA(5,R.string.safetycam_side_view);

    private final String textRes;

    /**
     * Id 0 and any id outside 1–5 give UNKNOWN, so this never returns null.
     */
    public static CameraViewType fromTypeId(int typeId){

        switch (typeId){

            case 1:
                return ROAD_FACING;
            case 2:
                return DRIVER_FACING;
            case 3:
                return REAR_CAMERA;
            case 4:
                return AUX_CAMERA;
            case 5:
                return SIDE_CAMERA;
            default:
                return UNKNOWN;
        }

    }

    private final int camType;

    CameraViewType(int camType,int textRes) {
        this.camType = camType;
        // getString runs once for each constant during enum initialization. The application
        // context must therefore exist before the enum is first used, and each label keeps the
        // text it had at that moment.
        this.textRes = BaseApplication.getAppContext().getString(textRes);
    }

    public String getName(){
        return textRes;
    }

    public int getTypeConstant() {
        return camType;
    }

}
