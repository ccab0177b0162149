/*
 * Passes WebView downloads to the system DownloadManager and forwards the page's cookies and user
 * agent, so files tied to a session download as they would inside the page. The file name comes
 * from the Content-Disposition header when it yields one, and from URLUtil's guess otherwise. The
 * file is saved to the public Downloads folder, with a notification once it completes.
 */
package app.ui.listeners;

import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.mibeto.sms.R;
import com.mibeto.sms.ui.MainActivity;

import androidx.core.content.ContextCompat;

public final class DownloadStartListener implements DownloadListener
{
    public final MainActivity activity;

    public DownloadStartListener(final MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength)
    {
        final MainActivity activity = this.activity;
        final DownloadManager downloadManager = activity.downloadManager;
        // Without a download manager the download is dropped and no message is shown.
        if(downloadManager == null)
        {
            return;
        }
        // Up to Android 9, writing to the public Downloads folder needs the storage permission;
        // without it the user is only told, and no permission request is made here.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(activity, R.string.error_needs_storage_permission, Toast.LENGTH_LONG).show();
            return;
        }
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        final String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", userAgent);
        String fileName = "";
        if(!TextUtils.isEmpty(contentDisposition))
        {
            // Example: attachment; filename="docs/a.pdf" splits into two parts. The second part
            // becomes docs/a.pdf once the key, quotes and spaces are stripped, and lastPathSegment
            // reduces it to a.pdf. Only the second part is read, so a name given in a later part
            // is not used.
            final String[] disposition = contentDisposition.split(";");
            if(disposition.length > 1)
            {
                fileName = lastPathSegment(disposition[1].replace("filename=", "").replace("\"", "").trim());
            }
        }
        // This also covers a header name that reduced to empty, such as filename="..".
        if(TextUtils.isEmpty(fileName))
        {
            fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        }
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadManager.enqueue(request);
    }

    // Returns the part of the name after the last path separator, or an empty string for "." and ".."
    private static String lastPathSegment(final String name)
    {
        final String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        return ".".equals(base) || "..".equals(base) ? "" : base;
    }
}
