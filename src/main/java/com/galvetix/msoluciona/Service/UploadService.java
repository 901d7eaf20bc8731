/*
 * Runs as a GCM network-manager task. When a worker is logged in and a network is reachable, it
 * starts an upload of all locally stored records.
 */
package com.galvetix.msoluciona.Service;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class UploadService extends GcmTaskService {

    public static final String TAG = UploadService.class.getSimpleName();

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {

        if (StorageService.sharedService().currentWorker(this) != null) {
            if (WebService.sharedService().connectionAvailable(this)) {
                // attempt to sync all local records if a connection is available
                WebService.sharedService().sync(this, null);
            }
        }

        // Zero is GcmNetworkManager.RESULT_SUCCESS. It is returned even when nothing ran, since
        // sync only queues requests that finish later.
        return 0;
    }

}
