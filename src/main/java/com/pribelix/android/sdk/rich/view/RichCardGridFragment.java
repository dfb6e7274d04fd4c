/*
 * Fragment whose view is the rich card grid, with each card opening whichever activity class
 * RichCardGridOptions.richDetailActivity holds when the view is created.
 */
package com.pribelix.android.sdk.rich.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

    public class RichCardGridFragment extends Fragment {

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new RichCardGridUtils().buildCardGridView(getActivity(), RichCardGridOptions.richDetailActivity);
        }
    }
