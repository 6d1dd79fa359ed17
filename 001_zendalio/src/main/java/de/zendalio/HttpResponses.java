package de.zendalio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Path;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class HttpResponses {
    public static void saveResponseBody(HttpURLConnection connection, Path responseFile) throws IOException {
        // A null connection returns without creating the file. Otherwise an existing file is
        // overwritten.
        if (connection == null) {
            return;
        }
        // HttpURLConnection throws IOException here for error status codes, so no file content is
        // written in that case.
        try (InputStream inputStream = connection.getInputStream();
             FileOutputStream outputStream = new FileOutputStream(responseFile.toFile())) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Formats HTTP error details and logs them as an error-level message through the provided logger
     *
     * @param logger   The ModuleLogger instance to use for logging
     * @param request  The HTTP request that resulted in failure
     * @param response The HTTP response containing error details
     */
    public static void logFailedResponse(ModuleLogger logger, Request request, Response response) throws IOException {
        // Only status, message, URL and headers are logged. The response body is neither read nor
        // closed here.
        String formattedHeaders = formatHeaders(response.headers());
        String errorMessage = formatErrorReport(
                response.code(),
                response.message(),
                request.url().toString(),
                formattedHeaders);

        logger.error(errorMessage);
    }

    /**
     * Transforms default Headers.toString() output for readability
     *
     * @param headers okhttp3.Headers object will be transformed
     * @return Formatted headers string
     */
    private static String formatHeaders(Headers headers) {
        // nicely formatted headers
        return headers.toString()
                .replace(", ", "\n\t")
                .replace("=[", " = [")
                .trim();
    }

    /**
     * Creates a formatted error report from HTTP response details.
     *
     * @param code      HTTP response status code
     * @param message   HTTP response message
     * @param url       Request URL that failed
     * @param responseHeaders Formatted response headers
     * @return Formatted error report string
     */
    private static String formatErrorReport(int code, String message, String url, String responseHeaders) {
        // The tab before the headers indents the first header. formatHeaders indents the rest with
        // "\n\t", so "a=[1], b=[2]" prints as "a = [1]" and "b = [2]" on two tab-indented lines.
        return String.format("""
                Transcription request failed
                ----------------------------------------
                Code:    %d
                Message: %s
                URL:     %s
                Headers:
                	%s
                ----------------------------------------""", code, message, url, responseHeaders);
    }

}
