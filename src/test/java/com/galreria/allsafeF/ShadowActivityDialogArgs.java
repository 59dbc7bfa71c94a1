/*
 * Sends Activity's three managed-dialog calls to the framework's own Activity code instead of
 * ShadowActivity's. Each @Implementation method forwards through the ActivityDirect reflector
 * interface, whose @Direct methods run the unshadowed method on the same Activity instance.
 */
package com.galreria.allsafeF;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric 4.18.1's ShadowActivity.showDialog(int, Bundle) calls onCreateDialog(int) and never
 * onCreateDialog(int, Bundle). This shadow routes managed dialogs back to the real framework code.
 */
@Implements(Activity.class)
public class ShadowActivityDialogArgs extends ShadowActivity {
    /**
     * Robolectric injects the Activity being shadowed; every reflector call targets this instance,
     * so the framework code sees the Activity's own dialog state.
     */
    @RealObject Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // @Direct is required: a plain reflector call would be intercepted by this shadow again
        // and recurse without end.
        return reflector(ActivityDirect.class, real).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDirect.class, real).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDirect.class, real).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }
}
