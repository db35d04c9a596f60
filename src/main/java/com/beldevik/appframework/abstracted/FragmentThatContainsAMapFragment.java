/*
 * Empty Fragment subclass; it adds no behavior to the androidx Fragment.
 */
package com.beldevik.appframework.abstracted;

import androidx.fragment.app.Fragment;

public class FragmentThatContainsAMapFragment extends Fragment {
}
