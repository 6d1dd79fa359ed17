/*
 * Uploads a local file to OneDrive through Microsoft Graph in resumable chunks. uploadFile checks
 * the file size, gets a Graph client and turns every failure into false, while uploadToOneDrive
 * picks the drive, opens an upload session for the target path and streams the file. The personal
 * drive is used only when a user is signed in and it is requested; otherwise the drive of the root
 * SharePoint site is used.
 */
package de.zendalio;

import com.microsoft.graph.core.models.UploadResult;
import com.microsoft.graph.core.tasks.LargeFileUploadTask;
import com.microsoft.graph.drives.item.items.item.createuploadsession.CreateUploadSessionPostRequestBody;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OneDriveUploader {
    private final AzureSessionStore settings;
    private final ModuleLogger log;
    private final AzureGraphClientFactory graphFactory;

    /**
     * 5 MiB (5,242,880 bytes) per request; a 12 MiB file goes up in three chunks of 5, 5 and 2
     * MiB.
     */
    private static final long CHUNK_SIZE = 5 * 1024 * 1024;
    /**
     * Passed as the retry count to LargeFileUploadTask.upload.
     */
    private static final int MAX_RETRIES = 3;

    @Autowired
    public OneDriveUploader(AzureSessionStore settings, ModuleLogger log, AzureGraphClientFactory factory) {
        this.settings = settings;
        this.log = log;
        this.graphFactory = factory;
    }

    /**
     * Builds a new Graph client factory from the context instead of sharing an injected one.
     */
    public OneDriveUploader(AzureModuleContext moduleContext) {
        this.settings = moduleContext.getSettings();
        this.log = moduleContext.getLogger();
        this.graphFactory = new AzureGraphClientFactory(moduleContext);
    }

    public boolean uploadFile(String targetFolder, Path sourcePath, boolean usePersonalOneDrive) {

        long filesize;
        try {
            filesize = Files.size(sourcePath);
        } catch (IOException ex) {
            log.errorException(ex);
            return false;
        }
        // An empty file counts as uploaded: true is returned without contacting Graph.
        if (filesize == 0) {
            log.trace("Skipping file, because size is 0");
            return true;
        }

        GraphServiceClient client;
        try {
            // A failure to build the client and a null client both end in false, with no upload
            // attempted.
            client = graphFactory.getGraphClient();
        } catch (MalformedURLException | ExecutionException | InterruptedException ex) {
            log.errorException(ex);
            return false;
        }
        if (client == null) {
            log.trace("graph is null. Not logged in?");
            return false;
        }

        log.trace("Onedrive target folder " + targetFolder);
        UploadResult<DriveItem> uploadResult;
        try {
            uploadResult = uploadToOneDrive(targetFolder, sourcePath, filesize, client, usePersonalOneDrive);
        } catch (Exception ex) {
            log.trace("Upload failed");
            log.errorException(ex);
            return false;
        }

        // Success needs a created item with a non-empty ID; a null result from uploadToOneDrive
        // also lands in the failure branch.
        if (uploadResult != null && uploadResult.itemResponse != null && uploadResult.itemResponse.getId() != null && !uploadResult.itemResponse.getId().isEmpty()) {
            log.trace("Upload succeeded");
            return true;
        } else {
            log.trace("Upload failed");
            return false;
        }
    }

    private UploadResult<DriveItem> uploadToOneDrive(String targetFolder, Path sourcePath, long fileSize, GraphServiceClient client, boolean usePersonalOneDrive) throws Exception {
        // Example: folder Calls and file rec.wav give Calls/rec.wav; a blank folder puts the file
        // at the drive root.
        var remoteFileName = StringUtils.isBlank(targetFolder) ? "" : targetFolder + "/";
        remoteFileName += sourcePath.getFileName().toString();
        log.trace("Upload file " + sourcePath.getFileName().toString() + " to " + remoteFileName);


        Drive drive;

        // A request for the personal drive is ignored unless a user is signed in.
        if (settings.isUserAuthenticated() && usePersonalOneDrive) {
            log.trace("Using personal OneDrive");
            drive = client.me().drive().get();
        } else {
            log.trace("Using SharePoint");
            drive = client.sites().bySiteId("root").drive().get();
        }

        if (drive == null || drive.getId() == null) {
            log.trace("drive is null");
            return null;
        }

        var requestBody = new CreateUploadSessionPostRequestBody();
        requestBody.setItem(new DriveItemUploadableProperties());

        // address the item by its path relative to the drive root
        var id = "root:/" + remoteFileName + ":";
        // With the example above the item ID is root:/Calls/rec.wav:, so the session targets that
        // path on the chosen drive.
        UploadSession uploadSession = client.drives().byDriveId(drive.getId()).items().byDriveItemId(id).createUploadSession().post(requestBody);
        if (uploadSession == null) {
            log.trace("upload session is null");
            return null;
        }

        // The stream is closed once upload returns or throws; exceptions propagate to uploadFile,
        // which returns false.
        try (var fileStream = Files.newInputStream(sourcePath)) {
            LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<>(client.getRequestAdapter(), uploadSession, fileStream, fileSize, CHUNK_SIZE, DriveItem::createFromDiscriminatorValue);

            return largeFileUploadTask.upload(MAX_RETRIES, null);
        }
    }
}
