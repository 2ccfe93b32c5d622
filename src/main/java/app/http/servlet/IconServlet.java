/*
 * Serves the app's launcher drawable as a PNG download when the request path is exactly /icon.png,
 * and answers any other path with a 404 text body. service decodes the drawable through the shared
 * SettingsManager context and re-encodes it to PNG bytes in memory. It then hands those bytes to
 * sendBytes, which sets headers from the fixed name and streams them out.
 */
package app.http.servlet;

import app.util.FileNameEncoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlaren.tachograph.HttpServer.http.exception.ServletException;
import com.ixlaren.tachograph.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import http.HttpServlet;
import http.HttpRequest;
import http.HttpResponse;

import app.camera.SettingsManager;
import app.util.IoUtils;

/**
 * Return icon
 */
public class IconServlet extends HttpServlet {
    /**
     * The content type and the attachment name come from the file name "icon.png". Only the
     * input stream is closed here; the response output stream stays open.
     */
    private void sendBytes(byte[] fileBytes, HttpResponse response)
            throws IOException {
        // The MIME type is looked up from the fixed name's extension, not from the bytes; service
        // only ever passes PNG bytes here.
        String mimeType = getServletContext().getMimeType("icon.png");
        response.setContentType(mimeType);
        // The length is the in-memory byte count, so it matches exactly what IoUtils.copy writes.
        response.setContentLength(fileBytes.length);
        response.getHeaders().setHeader("Content-Disposition", "attachment; filename=" + FileNameEncoder.encode("icon.png"));
        OutputStream output = null;
        ByteArrayInputStream is = null;
        try {
            output = response.getOutputStream();
            is = new ByteArrayInputStream(fileBytes);
            IoUtils.copy(is, output);
            output.flush();
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    @Override
    public void service(HttpRequest request, HttpResponse response) throws ServletException {
        // substring(1) drops the first character of the translated path, so "/icon.png" yields
        // "icon.png" and matches; the comparison is case-sensitive.
        if ("icon.png".equals(request.getPathTranslated().substring(1))) {
            Resources res = SettingsManager.getInstance().getContext().getResources();
            Bitmap bt = BitmapFactory.decodeResource(res, R.drawable.icon);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality argument 0.
            bt.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] btByte = bos.toByteArray();
            try {
                sendBytes(btByte, response);
            } catch (IOException e) {
                // A write failure is only printed; the bitmap is still recycled below and no error
                // status is sent.
                e.printStackTrace();
            }
            // Recycling frees the decoded pixel memory, since the bitmap is not used after the
            // bytes are built.
            if (!bt.isRecycled()) bt.recycle();
            return;
        }
        response.setStatus("HTTP/1.1 404 Not Found");
        response.getWriter().print("File does not exist.");
    }
}
