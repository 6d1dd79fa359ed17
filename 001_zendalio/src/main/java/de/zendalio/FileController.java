package de.zendalio;

import de.vertico.starface.util.SoundConverter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileController {

    private final ModuleFileService fileService;
    private final ModuleLogger logger;

    @Autowired
    public FileController(ModuleFileService fileService, ModuleLogger logger) {
        this.fileService = fileService;
        this.logger = logger;
    }

    @CoreCommand(command = "DELETE_FILES", async = false)
    public void deleteFiles(DeleteFilesRequest request) {
        // An AtomicBoolean is used because the lambda below cannot assign a local variable; it
        // records whether any delete failed.
        final AtomicBoolean error = new AtomicBoolean();
        request.filenames.forEach(f -> {
            try {
                // Failures do not stop the loop: with files a, b, c where b fails, a and c are
                // still deleted and a single ApiException follows afterwards.
                fileService.deleteEntry(request.baseDir, f);
            } catch (IOException e) {
                logger.errorException(e);
                error.set(true);
            }
        });
        if (error.get()) {
            throw new ApiException();
        }
    }

    @ApiModel
    public static class DeleteFilesRequest {
        public String baseDir;
        public List<String> filenames;
    }

    @CoreCommand(command = "DOWNLOAD_FILE", async = false)
    public String downloadFile(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            logger.debug("Path is blank");
            throw new ApiException();
        }
        // Checks run in the order blank, inside module folders, exists, so a path outside the
        // folders gets the folder error whether or not the file exists.
        Path path = Paths.get(filePath);
        if (!fileService.isInModuleFolders(path)) {
            logger.warn("File is outside the module's folders");
            throw new ApiException().withFatal("File is outside the module's folders");
        }
        if (!Files.exists(path)) {
            logger.warn("File does not exist");
            throw new ApiException().withFatal("File does not exist");
        }
        String key = DownloadKeys.generateKey(path.toFile());
        // Only the file name goes into the URL while the file itself goes to generateKey; e.g.
        // /data/in/report.csv yields /download/report.csv?key=<key>.
        return "/download/" + path.getFileName().toString() + "?key=" + key;
    }

    @CoreCommand(command = "GET_DATA_FILES", async = false)
    public List<DataFile> getDataFiles(FileFilterRequest request) {
        try {
            return fileService.listFiles(request.baseDir, request.filter, request.includeDirs);
        } catch (FileFilters.InvalidFileFilterException e) {
            throw new ApiException().withFatal("Invalid file filter", ApiException.messageOf(e));
        } catch (IOException e) {
            logger.errorException(e);
            throw new ApiException();
        }
    }

    @CoreCommand(command = "GET_FILE_NAMES", async = false)
    public List<String> getFileNames(FileFilterRequest request) {
        try {
            return fileService.listFileNames(request.baseDir, request.filter, request.includeDirs);
        } catch (FileFilters.InvalidFileFilterException e) {
            throw new ApiException().withFatal("Invalid file filter", ApiException.messageOf(e));
        } catch (IOException e) {
            logger.errorException(e);
            throw new ApiException();
        }
    }

    @ApiModel
    public static class FileFilterRequest {
        public String baseDir;
        public String filter;
        public boolean includeDirs;
    }

    @CoreCommand(command = "WRITE_AUDIO_AS_SLN16", async = false)
    public void writeAudioAsSln16(WriteFileRequest request) {
        try {
            // Names already ending in .sln16 (case-sensitive) are stored as decoded, without
            // conversion.
            if (request.filename.endsWith(".sln16")) {
                fileService.writeDecodedFile(request.baseDir, request.filename, request.base64data);
            } else {
                //convert the audio
                Path tmpFile = fileService.createTempFile(request.base64data);
                try {
                    //change the file extension to sln16
                    String newFilename = StringUtils.substringBeforeLast(request.filename, ".") + ".sln16";
                    String ext = StringUtils.defaultIfBlank(StringUtils.substringAfterLast(request.filename, "."), "tmp");
                    Path out = new SoundConverter().convertToSln16(tmpFile.toFile(), ext).toPath();
                    fileService.moveFile(out, request.baseDir, newFilename);
                } finally {
                    // The decoded temp input is removed even when conversion or the move fails.
                    Files.deleteIfExists(tmpFile);
                }
            }
        } catch (IOException | InterruptedException e) {
            logger.errorException(e);
            throw new ApiException();
        }
    }

    @CoreCommand(command = "WRITE_FILE", async = false)
    public void writeFile(WriteFileRequest request) {
        try {
            fileService.writeDecodedFile(request.baseDir, request.filename, request.base64data);
        } catch (IOException e) {
            logger.errorException(e);
            throw new ApiException();
        }
    }

    @ApiModel
    public static class WriteFileRequest {
        public String baseDir;
        public String filename;
        public String base64data;
    }

    @CoreCommand(command = "WRITE_TEMP_FILE_FOR_DOWNLOAD", async = false)
    public String writeTempFileForDownload(TempFileRequest request) {
        try {
            Path tmpFile = fileService.createTempFile(request.base64data);
            // Lifetime, one-time download and delete-after-download come from the request; the
            // last argument is passed as null.
            String key = DownloadKeys.generateKey(tmpFile.toFile(), Duration.ofMillis(request.timeToLive), request.downloadOnce, request.deleteAfterDownload, null);
            return "/download/" + tmpFile.getFileName().toString() + "?key=" + key;
        } catch (IOException e) {
            logger.errorException(e);
            throw new ApiException();
        }
    }

    @ApiModel
    public static class TempFileRequest {
        /**
         * Initial values: empty data, download once, delete afterwards, and a lifetime of one
         * hour, i.e. 3,600,000 ms.
         */
        public String base64data = "";
        public boolean downloadOnce = true;
        public boolean deleteAfterDownload = true;
        public long timeToLive = Duration.ofHours(1).toMillis();
    }
}
