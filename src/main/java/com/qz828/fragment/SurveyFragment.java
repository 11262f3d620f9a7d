/*
 * Declares an empty support Fragment that adds no behaviour of its own.
 */
package com.qz828.fragment;

import android.support.v4.app.Fragment;

public class SurveyFragment extends Fragment{}
