/*
 * Reloads documents through MediaViewModel.loadDocumentsAsync when watched content changes, on the
 * given Handler; changes whose URI has no path are ignored.
 */
package app.files.model;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

class DocumentObserver extends ContentObserver {

    final MediaViewModel loader;

    DocumentObserver(MediaViewModel loader, Handler handler) {
        super(handler);
        this.loader = loader;
    }

    @Override
    public void onChange(boolean bSelfChange, Uri uri) {
        super.onChange(bSelfChange, uri);
        if (uri.getPath() == null) {
            return;
        }
        loader.loadDocumentsAsync();
    }
}
