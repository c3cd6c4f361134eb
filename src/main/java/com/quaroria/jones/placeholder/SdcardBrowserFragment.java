/*
 * An empty support-library Fragment with no views or behaviour of its own.
 */
package com.quaroria.jones.placeholder;

import android.support.v4.app.Fragment;

public class SdcardBrowserFragment extends Fragment {
}
