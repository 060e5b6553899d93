package viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.BaseDriverViewModel;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The driver create flow's shared state: BaseDriverViewModel (driver record, document uploads)
 * under the names the create pages use, plus the additional-info flag. The edit flow's twin is
 * EditDriverViewModel.
 */
public class DriverViewModel extends BaseDriverViewModel {
    private boolean additionalInfo;

    public UserInfo getUserInfo() { return getDriver(); }
    public void setUser(UserInfo user) { setDriver(user); }
    public List<String> getDocumentUrls() { return getFileUrls(); }
    public List<String> getSelectedGroups() { return getFileUrls(); }
    public Map<String, TransferObserver> getTransferObservers() { return getObservers(); }
    public Map<String, File> getUploadFiles() { return getFiles(); }
    public boolean isUploadFailed() { return hasFailedUploads(); }
    public boolean isUploadInProgress() { return hasPendingUploads(); }
    public void observeUploadEvents(LifecycleOwner owner, Observer<UploadEvent> observer) { observeUploadStatus(owner, observer); }
    public boolean removeDocument(String key, String url) { return removeUpload(key, url); }
    public void uploadFile(File file, int serialNo) { startUpload(file, serialNo); }
    public String getTimezoneName(String tzName) { return resolveTimeZoneName(tzName); }
    /** Failed uploads are dropped so they can be started again. */
    public void resetUploadState() { clearFailed(); }
    /** After a successful create the uploaded documents belong to the driver: forget them. */
    public void clearState() { clearUploaded(); }
    /** Leaving without saving rolls back every upload. */
    public void discardChanges() { cancelAll(); }
    public void release() { cancelAll(); }

    public boolean isAdditionalInfo() { return additionalInfo; }
    public void setAdditionalInfo(boolean additionalInfo) { this.additionalInfo = additionalInfo; }
}
