package com.calrivik.tejoplus;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadow of ViewAnimator keeps the shown child apart from the real one, so
 * TextSwitcher.setText writes to a child that is not shown. This shadow, named in
 * robolectric.properties, implements nothing and lets ViewAnimator's real code run, as on a phone.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
