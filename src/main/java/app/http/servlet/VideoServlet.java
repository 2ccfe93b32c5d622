/*
 * Serves a recorded MP4 from the device's movies directory for a download name of the form
 * "/<base>_<rest>". Only the text between the leading character and the first underscore picks the
 * file; the rest is kept only as the attachment name. A missing underscore, an empty base, a base
 * that is not a bare file name, or a missing file each return a 404 text body.
 */
package app.http.servlet;

import android.os.Environment;

import com.ixlaren.tachograph.HttpServer.http.exception.ServletException;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import http.HttpServlet;
import http.HttpRequest;
import http.HttpResponse;

import app.util.IoUtils;

/**
 * 视频请求
 */
public class VideoServlet extends HttpServlet {
    private void sendVideoFile(File file, String pathTranslated, HttpResponse response)
            throws IOException {
        String mimeType = getServletContext().getMimeType(file.getName());
        response.setContentType(mimeType);
        response.setContentLength(file.length());
        // The attachment name is the requested path minus its first character, for example
        // "12c_<yyyymmdd>_081530.mp4", not the on-disk "12c.mp4".
        response.getHeaders().setHeader("Content-Disposition", "attachment; filename=" + pathTranslated.substring(1));
        OutputStream output = null;
        FileInputStream is = null;
        try {
            output = response.getOutputStream();
            is = new FileInputStream(file);
            IoUtils.copy(is, output);
            output.flush();
        } finally {
            IoUtils.closeQuietly(is);
            // Closing the response output stream here ends the body after the copy.
            IoUtils.closeQuietly(output);
        }
    }

    private static boolean isPlainFileName(String name) {
        return !".".equals(name) && !"..".equals(name)
                && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
    }

    @Override
    public void service(HttpRequest request, HttpResponse response) throws ServletException {
        // The search starts at index 1 so the leading character is skipped.
        int underscore = request.getPathTranslated().indexOf("_", 1);
        // -1 means there is no underscore; 1 means a path like "/_..." with an empty base.
        if (underscore == -1 || underscore <= 1) {
            response.setStatus("HTTP/1.1 404 Not Found");
            response.getWriter().print("File does not exist.");
            return;
        }
        String baseName = request.getPathTranslated().substring(1, underscore);
        // The check runs on the full name that will be opened, so a base such as ".." or "a/b" is
        // refused.
        if (!isPlainFileName(baseName + ".mp4")) {
            response.setStatus("HTTP/1.1 404 Not Found");
            response.getWriter().print("File does not exist.");
            return;
        }
        String realPath = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_MOVIES, baseName + ".mp4");
        File videoFile = new File(realPath);
        if (!videoFile.exists()) {
            response.setStatus("HTTP/1.1 404 Not Found");
            response.getWriter().print("File does not exist.");
            return;
        }
        try {
            sendVideoFile(videoFile, request.getPathTranslated(), response);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
