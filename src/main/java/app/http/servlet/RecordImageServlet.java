/*
 * Serves the stored picture named by the request path from the device's pictures directory, or
 * draws a substitute JPEG when that file is missing or empty. The name is checked to be a bare
 * file name before any path is built. For the substitute, a background drawable is copied into a
 * mutable bitmap and a centred red caption is painted on it. The caption is the "recording" text
 * when the requested number equals the largest xh in the files table, and the "lost" text
 * otherwise.
 */
package app.http.servlet;

import app.util.FileNameEncoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import com.ixlaren.tachograph.HttpServer.http.exception.ServletException;
import com.ixlaren.tachograph.R;
import com.ixlaren.tachograph.ToolUtils.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import http.HttpServlet;
import http.HttpRequest;
import http.HttpResponse;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import app.util.IoUtils;

/**
 * 录像图片获取
 */
public class RecordImageServlet extends HttpServlet {
    private void sendFile(File file, HttpResponse response)
            throws IOException {
        // Both the MIME type and the attachment name come from the on-disk name, for example
        // "12.jpg".
        String mimeType = getServletContext().getMimeType(file.getName());
        response.setContentType(mimeType);
        response.setContentLength(file.length());
        response.getHeaders().setHeader("Content-Disposition", "attachment; filename=" + FileNameEncoder.encode(file.getName()));
        OutputStream output = null;
        FileInputStream is = null;
        try {
            output = response.getOutputStream();
            is = new FileInputStream(file);
            IoUtils.copy(is, output);
            output.flush();
        } finally {
            IoUtils.closeQuietly(is);
            // The response output stream is closed here after the copy, unlike in IconServlet.
            IoUtils.closeQuietly(output);
        }
    }

    /**
     * Accepts only a bare name. It rejects "." and "..", any backslash, and anything File would
     * split into a parent; "a/b.jpg" has getName "b.jpg" and fails.
     */
    private static boolean isPlainFileName(String name) {
        return !".".equals(name) && !"..".equals(name)
                && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
    }

    @Override
    public void service(HttpRequest request, HttpResponse response) throws ServletException {
        String fileName = request.getPathTranslated().substring(1);
        if (!isPlainFileName(fileName)) {
            response.setStatus("HTTP/1.1 404 Not Found");
            response.getWriter().print("File does not exist.");
            return;
        }
        String realPath = DeviceUtils.getStorageFilePath(Environment.DIRECTORY_PICTURES, fileName);
        File imgFile = new File(realPath);
        // A zero-length file is treated like a missing one, so it also gets the drawn placeholder.
        if (!imgFile.exists() || imgFile.length() == 0) {
            String maxXh = AppDatabase.getInstance().queryString("select max(xh) maxxh from files", "maxxh");
            // xh is the part before the first dot, so "12.jpg" gives "12". A name without a dot
            // makes indexOf return -1, and substring then throws.
            String xh = fileName.substring(0, fileName.indexOf("."));
            Resources res = SettingsManager.getInstance().getContext().getResources();
            Bitmap bt = BitmapFactory.decodeResource(res, R.drawable.background);
            // Bitmaps from decodeResource are immutable, so a mutable RGB_565 copy is made for the
            // Canvas and the original is recycled at once.
            Bitmap btp = bt.copy(Bitmap.Config.RGB_565, true);
            if (!bt.isRecycled()) bt.recycle();
            Canvas canvasTemp = new Canvas(btp);
            Paint p = new Paint();
            Typeface font = Typeface.create("宋体", Typeface.BOLD);
            p.setAntiAlias(true);// 设置画笔的锯齿效果
            p.setColor(Color.RED);
            p.setTypeface(font);
            p.setTextSize(120);
            String str;
            // The numbers are compared as strings, ignoring case; maxXh is dereferenced, so the
            // query must return a non-null string.
            if (maxXh.equalsIgnoreCase(xh)) {//最新文件
                str = SettingsManager.getInstance().getContext().getResources().getString(R.string.record_isrecording);
            } else {
                str = SettingsManager.getInstance().getContext().getResources().getString(R.string.record_lost);
            }
            Rect rect = new Rect();
            p.getTextBounds(str, 0, str.length(), rect);
            // The x position centres the measured text width. The y position is the baseline at
            // half height, so the text sits just above the centre line.
            canvasTemp.drawText(str, btp.getWidth() / 2.0F - rect.width() / 2.0F,
                    btp.getHeight() / 2.0F, p);
            //send image
            OutputStream os = response.getOutputStream();
            // 100 is the highest JPEG quality. This path sets no content type or length header.
            btp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            try {
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!btp.isRecycled()) btp.recycle();
        } else {
            try {
                sendFile(imgFile, response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
