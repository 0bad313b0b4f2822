// Stand-in for the Aviary editor SDK (no registry serves it): only the session Uri the app
// deletes when the editor is cancelled. The stand-in keeps no sessions, so no provider exists.
package com.aviary.android.feather.library.providers;

import android.content.Context;
import android.net.Uri;

public final class FeatherContentProvider {

    private FeatherContentProvider() {
    }

    public static final class SessionsDbColumns {

        private SessionsDbColumns() {
        }

        /**
         * content://&lt;app package&gt;.aviarycontentprovider/sessions/&lt;sessionId&gt;: the
         * authority is the app package plus the provider's name, so it is unique to the app, and
         * the path names the sessions table and then the session.
         */
        public static Uri getContentUri(Context context, String sessionId) {
            return Uri.parse("content://" + context.getPackageName() + ".aviarycontentprovider/sessions/" + sessionId);
        }
    }
}
