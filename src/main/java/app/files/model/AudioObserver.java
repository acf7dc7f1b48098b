/*
 * Reloads the audio list through MediaViewModel.loadAudioAsync when watched content changes, on
 * the given Handler; changes whose URI has no path are ignored.
 */
package app.files.model;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

class AudioObserver extends ContentObserver {

    final MediaViewModel loader;

    AudioObserver(MediaViewModel loader, Handler handler) {
        super(handler);
        this.loader = loader;
    }

    @Override
    public void onChange(boolean bSelfChange, Uri uri) {
        super.onChange(bSelfChange, uri);
        if (uri.getPath() == null) {
            return;
        }
        loader.loadAudioAsync();
    }
}
