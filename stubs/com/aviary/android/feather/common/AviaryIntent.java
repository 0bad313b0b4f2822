// Stand-in for the Aviary editor SDK (no registry serves it): the intent the app starts as the
// editor's content service.
package com.aviary.android.feather.common;

import android.content.Context;
import android.content.Intent;

public final class AviaryIntent {

    private AviaryIntent() {
    }

    /**
     * An explicit Intent for the editor's content service in the app's own package. No such
     * service is shipped, so startService with it returns null and starts nothing; callers pass
     * apiSecret and extra, which it does not use.
     */
    public static Intent createCdsInitIntent(Context context, String apiSecret, String extra) {
        return new Intent().setClassName(context, "com.aviary.android.feather.cds.AviaryCdsService");
    }
}
