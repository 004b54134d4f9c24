/*
 * Empty fragment with no layout or behavior of its own.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.support.v4.app.Fragment;

public class MileageRedemptionFragment extends Fragment {
}
