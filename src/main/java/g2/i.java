package g2;

import android.content.Intent;

import com.mibeto.sms.ui.MainActivity;

/**
 * What a settings prompt opens: the settings intent (c) and the activity that shows the prompt (d).
 */
public final class i {
    public final Intent c;
    public final MainActivity d;

    public i(Intent c, MainActivity d) {
        this.c = c;
        this.d = d;
    }
}
