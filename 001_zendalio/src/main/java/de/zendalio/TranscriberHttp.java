package de.zendalio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP plumbing shared by the file transcribers. Failures surface as unchecked exceptions that
 * ErrorMapper classifies: an error answer as HttpStatusException with its status, a transport
 * failure as UncheckedIOException around the original IOException.
 */
final class TranscriberHttp {

    static final MediaType WAV = MediaType.get(AbstractTranscriber.WAV_MIME_TYPE);

    private TranscriberHttp() {
    }

    /** Sends the request and returns the body of a 2xx answer. */
    static String execute(OkHttpClient client, Request request, String provider) {
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new HttpStatusException(provider + " returned HTTP " + response.code() + " for "
                        + request.url().encodedPath() + ": " + StringUtils.abbreviate(body, 300), response.code());
            }
            return body;
        } catch (IOException e) {
            throw new UncheckedIOException(provider + " not reachable (" + request.url().host() + "): " + e.getMessage(), e);
        }
    }

    /** The configured base URL without trailing slashes, or the fallback when it is blank. */
    static String baseUrl(String configured, String fallback) {
        String url = StringUtils.isBlank(configured) ? fallback : configured.trim();
        return StringUtils.stripEnd(url, "/");
    }

    /** A form with the audio file under {@code fileField} and every profile param as a text field. */
    static MultipartBody.Builder form(String fileField, Path file, Map<String, Object> params) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(fileField, file.getFileName().toString(), RequestBody.create(file.toFile(), WAV));
        if (params != null) {
            params.forEach((key, value) -> {
                if (value != null && StringUtils.isNotBlank(String.valueOf(value))) {
                    form.addFormDataPart(key, String.valueOf(value));
                }
            });
        }
        return form;
    }
}
