/*
 * Each test builds a new "Core" module environment, a FileController over ModuleFileService, and
 * an embedded Tomcat that serves DownloadServlet on a random loopback port, so the download URLs
 * the controller returns can be fetched over HTTP. Requests use baseDir "%MODULE_DATA_DIR%/test",
 * which resolves to the "test" folder under the module's files directory. Tear-down stops Tomcat
 * and deletes the module's base directory. The tests cover writing, filtering, downloading and
 * deleting files, refusing paths outside the module folders, filter limits, and converting a WAV
 * file into raw 16 kHz mono samples.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.servlets.DownloadServlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileControllerTest {

    @TempDir
    Path dir;
    private Tomcat tomcat;
    private FileController controller;
    private ModuleDirectories directories;
    /**
     * The placeholder resolves under the module's files directory, as the absPath check further
     * down shows with "test/note.txt".
     */
    private final String baseDir = "%MODULE_DATA_DIR%/test";

    @BeforeEach
    void setUp() throws Exception {
        ModulesHost host = new ModulesHost();
        ModuleEnvironment env = host.env(host.instance(host.module("Core", 1), "Core", true));
        directories = new ModuleDirectories(env);
        controller = new FileController(new ModuleFileService(directories, env.getLogger(), null), env.getLogger());
        // The host's web container with its download route.
        tomcat = new Tomcat();
        tomcat.setBaseDir(dir.resolve("tomcat").toString());
        tomcat.setPort(0);
        // The address property binds the connector to loopback only.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "download", new DownloadServlet());
        context.addServletMappingDecoded(DownloadServlet.MAPPING, "download");
        tomcat.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // Removes the module's directories so the next test starts with no files.
        FileUtils.deleteDirectory(directories.getBaseDir());
    }

    private HttpResponse<byte[]> get(String path) throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
        // The body is read as bytes so downloads can be compared exactly with the written content.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private FileController.FileFilterRequest filter(String filter) {
        FileController.FileFilterRequest request = new FileController.FileFilterRequest();
        request.baseDir = baseDir;
        request.filter = filter;
        return request;
    }

    @Test
    void writeListDownloadAndDelete() throws Exception {
        byte[] content = "hello files".getBytes(StandardCharsets.UTF_8);
        FileController.WriteFileRequest write = new FileController.WriteFileRequest();
        write.baseDir = baseDir;
        write.filename = "note.txt";
        write.base64data = Base64.getEncoder().encodeToString(content);
        // The same request object is reused; only the filename changes, so both files get the same
        // bytes.
        controller.writeFile(write);
        write.filename = "other.log";
        controller.writeFile(write);

        // "*.txt" matches only note.txt, and "n*" below also matches only note.txt, so get(0) is
        // that file.
        assertEquals(List.of("note.txt"), controller.getFileNames(filter("*.txt")));
        DataFile listed = controller.getDataFiles(filter("n*")).get(0);
        assertEquals(content.length, listed.size);
        assertEquals(directories.getFilesDir().toPath().resolve("test/note.txt").toString(), listed.absPath);

        String url = controller.downloadFile(listed.absPath);
        // The URL has the form "/download/<name>?key=<key>".
        assertTrue(url.startsWith("/download/note.txt?key="));
        assertArrayEquals(content, get(url).body());
        // Changing the key gives 404, so the key must match exactly.
        assertEquals(404, get(url.replace("key=", "key=x")).statusCode());

        FileController.DeleteFilesRequest delete = new FileController.DeleteFilesRequest();
        delete.baseDir = baseDir;
        delete.filenames = List.of("note.txt");
        controller.deleteFiles(delete);
        // An empty filter lists every file still in the folder.
        assertEquals(List.of("other.log"), controller.getFileNames(filter("")));

        // A temp file offered once and deleted after its download.
        FileController.TempFileRequest temp = new FileController.TempFileRequest();
        temp.base64data = write.base64data;
        String tempUrl = controller.writeTempFileForDownload(temp);
        // "/download/" is 10 characters long, so this cuts out the file name between it and the
        // '?', e.g. "/download/a.tmp?key=k" gives "a.tmp"; the file lies in java.io.tmpdir.
        File tempFile = new File(System.getProperty("java.io.tmpdir"), tempUrl.substring(10, tempUrl.indexOf('?')));
        assertArrayEquals(content, get(tempUrl).body());
        // The second fetch gets 404 and the file is gone, so a temp file is served once and then
        // deleted.
        assertEquals(404, get(tempUrl).statusCode());
        assertFalse(tempFile.exists());
    }

    @Test
    void downloadOutsideTheModuleFoldersIsRefused() throws Exception {
        // Creates the files folder and a file "x" next to it, just outside the module's files
        // folder.
        Path filesDir = Files.createDirectories(directories.getFilesDir().toPath());
        Files.writeString(filesDir.resolveSibling("x"), "outside");
        // One path is plainly outside; the other starts with filesDir but "../" leads back out to
        // the sibling, and both must be refused.
        for (Path outside : List.of(Files.writeString(dir.resolve("x"), "outside"), filesDir.resolve("../x"))) {
            ApiException e = assertThrows(ApiException.class, () -> controller.downloadFile(outside.toString()));
            assertEquals("File is outside the module's folders", e.getInfoMessage());
        }
    }

    @Test
    void filterWithFourWildcardsIsRefused() {
        // Four '*' are one more than the three the details message allows.
        ApiException e = assertThrows(ApiException.class, () -> controller.getFileNames(filter("a*b*c*d*")));
        assertEquals("Invalid file filter", e.getInfoMessage());
        assertEquals("The file filter may contain at most 3 '*'.", e.getDetails());
        // A 201-character filter is refused as well.
        assertThrows(ApiException.class, () -> controller.getDataFiles(filter("x".repeat(201))));
    }

    @Test
    void wavIsConvertedToSln16() throws Exception {
        // 0.5 s of a stereo 22.05 kHz ramp: 8000 mono samples at 16 kHz.
        int frames = 11025;
        // Each frame takes 4 bytes: 2 channels of 16-bit samples.
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Both channels get the same value, so mixing down to mono keeps the ramp value i.
            pcm.putShort((short) i).putShort((short) i);
        }
        // 22.05 kHz, 16 bits, 2 channels, signed, little-endian, matching the buffer order above.
        AudioFormat format = new AudioFormat(22050f, 16, 2, true, false);
        File wav = dir.resolve("in.wav").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, frames), AudioFileFormat.Type.WAVE, wav);

        FileController.WriteFileRequest request = new FileController.WriteFileRequest();
        // An absolute path is passed here instead of the placeholder, so the output lands in the
        // JUnit temp folder.
        request.baseDir = dir.resolve("out").toString();
        request.filename = "greeting.wav";
        request.base64data = Base64.getEncoder().encodeToString(Files.readAllBytes(wav.toPath()));
        controller.writeAudioAsSln16(request);

        // The output takes the input's name with the extension .sln16.
        byte[] sln = Files.readAllBytes(dir.resolve("out/greeting.sln16"));
        // 11025 frames at 22050 Hz is 0.5 s, and 0.5 s at 16000 Hz is 8000 samples of 2 bytes
        // each.
        assertEquals(8000, sln.length / 2);
        ByteBuffer samples = ByteBuffer.wrap(sln).order(ByteOrder.LITTLE_ENDIAN);
        // Sample 4000 is at 0.25 s; at 22050 Hz that is input frame 5512.5, so the ramp value
        // there is 5512, with a tolerance of 1 for rounding in the resampler.
        assertEquals(5512, samples.getShort(4000 * 2), 1);
    }
}
