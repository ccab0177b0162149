// Stand-in for the messaging library's handler of an incoming message intent.
package messaging;

import android.content.Intent;

public interface IntentProcessor {
    void process(Intent intent);
}
