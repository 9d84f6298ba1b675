/*
 * Wraps a Bundle as an event object; the public field and getBundle both give the same Bundle.
 */
package eu.melvono.scientific.funplayer;

import android.os.Bundle;

public class FunPlayerMessageEvent {

    public final Bundle bundle;

    public FunPlayerMessageEvent(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

}
