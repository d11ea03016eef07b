/*
 * Fragment for the live room's "more" panel. It reads teacherid from its arguments and opens
 * either the live history screen or the reference screen, passing that id on.
 */
package com.selrevan.project.live;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrevan.project.R;

/**
 * 直播间"更多"：老师的直播历史和内参，参数teacherid
 */
public class MoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_more_fragment, container, false);
        // Arguments must be set; a missing key makes getInt return 0.
        final int teacherid = getArguments().getInt("teacherid");
        view.findViewById(R.id.tv_live_more_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LiveHistoryActivity.class);
                // Forwarded under the same "teacherid" key for the target activity to read.
                intent.putExtra("teacherid", teacherid);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.tv_live_more_reference).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LiveReferenceActivity.class);
                intent.putExtra("teacherid", teacherid);
                startActivity(intent);
            }
        });
        return view;
    }
}
