package com.pribelix.android.sdk.rich.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

    public class RichCardGridFragment extends Fragment {

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Unlike the activity, the fragment opens the detail class set in
            // RichCardGridOptions.richDetailActivity.
            GridView gridView = new RichCardGridUtils().buildCardGridView(getActivity(), RichCardGridOptions.richDetailActivity);
            return gridView;
        }
    }
